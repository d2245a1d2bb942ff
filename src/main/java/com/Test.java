/*
 * Opens the local DigiMesh radio on the serial port named by the first argument at 9600 baud. It
 * publishes the radio and its network through the static fields of Resources, which CryptoResource
 * reads. A data listener answers each incoming key-exchange request. When network discovery
 * finishes, the console lists the devices found and sends an encrypted line to the one the user
 * picks by index.
 */
package com;

import com.dalverix.Resources;
import com.dalverix.crypto.CryptoResource;
import com.digi.xbee.api.DigiMeshDevice;
import com.digi.xbee.api.DigiMeshNetwork;
import com.digi.xbee.api.RemoteDigiMeshDevice;
import com.digi.xbee.api.RemoteXBeeDevice;
import com.digi.xbee.api.exceptions.XBeeException;
import com.digi.xbee.api.listeners.IDiscoveryListener;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Test {

    public static void main(String[] args) throws Exception {

        Security.addProvider(new BouncyCastleProvider());

        DigiMeshDevice localDevice = new DigiMeshDevice(args[0], 9600);
        localDevice.open();
        // Set before any listener or discovery callback runs, since CryptoResource sends data and
        // registers listeners through these fields.
        Resources.localDevice = localDevice;
        Resources.network = (DigiMeshNetwork) localDevice.getNetwork();

        localDevice.addDataListener(xBeeMessage -> {
            System.out.println(Arrays.toString(xBeeMessage.getData()));
            System.out.println(xBeeMessage.getDataString());
            // 0x01 marks an incoming public key that starts a key exchange
            if (xBeeMessage.getData()[0] == 0x01) {
                try {
                    // A fresh instance per request gives each exchange its own key pair and its
                    // own listener field.
                    new CryptoResource().replyWithKey(xBeeMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Resources.network.addDiscoveryListener(new IDiscoveryListener() {
            @Override
            public void deviceDiscovered(RemoteXBeeDevice remoteXBeeDevice) {
                System.out.println("found " + remoteXBeeDevice);
            }

            @Override
            public void discoveryError(String s) {
                System.err.println(s);
            }

            @Override
            public void discoveryFinished(String s) {
                System.out.println("discovery finished, " + s);
                try {
                    // Runs inside the discovery callback, so the list it prints is the one
                    // discovery just built; with true it keeps reading input until the program
                    // exits.
                    console(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Resources.network.startDiscoveryProcess();
    }

    /**
     * Numbers devices from 0 in list order, so entering 1 picks the second device printed; any
     * non-numeric line ends the program through System.exit(0).
     */
    public static void console(boolean loop) throws Exception {
        List<RemoteXBeeDevice> devices = Resources.network.getDevices();

        int i = 0;
        for (var device : devices) {
            System.out.println(i + ": " + device);
            i++;
        }

        while (loop) {
            System.out.println("Enter a number to talk to someone, or enter anything else to leave.");
            Scanner scanner = new Scanner(System.in);
            String choice = scanner.nextLine();
            try {
                int number = Integer.parseInt(choice);

                RemoteDigiMeshDevice target = (RemoteDigiMeshDevice) devices.get(number);

                System.out.println("Now enter something to say.");
                // Returns once the public key is sent and a listener is registered; the encrypted
                // text goes out later, when the target answers with its key.
                new CryptoResource().encryptAndSend(scanner.nextLine().getBytes(), target);
            } catch (GeneralSecurityException | XBeeException e) {
                e.printStackTrace();
            } catch (NumberFormatException e){
                System.exit(0);
            }
        }
    }
}
