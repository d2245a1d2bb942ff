/*
 * Runs a key exchange and then an encrypted transfer between two radios. The sender sends 0x01
 * plus its X.509-encoded ECDH public key on curve secp128r2, and the receiver answers with 0x02
 * plus its own key. Both sides derive the same secret and use it directly as an AES key. The
 * sender then sends the ciphertext in chunks tagged 0x03 and 0x04, which the receiver joins and
 * decrypts. Each side waits through a data listener on Resources.localDevice, kept in the listener
 * field, that removes itself after handling its final message.
 */
package com.dalverix.crypto;

import com.dalverix.Resources;
import com.digi.xbee.api.RemoteDigiMeshDevice;
import com.digi.xbee.api.exceptions.XBeeException;
import com.digi.xbee.api.listeners.IDataReceiveListener;
import com.digi.xbee.api.models.XBeeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class CryptoResource {
    /**
     * Each lambda reads this field in its finally block to unregister itself, so it must still
     * hold that lambda at that point; Test uses a fresh instance per exchange.
     */
    IDataReceiveListener listener;

    /**
     * Only starts the exchange: it sends this side's key and registers a listener, and that
     * listener encrypts and sends the data once the reply arrives.
     */
    public void encryptAndSend(byte[] data, RemoteDigiMeshDevice remoteDevice) throws GeneralSecurityException, XBeeException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "BC");
        generator.initialize(ECNamedCurveTable.getParameterSpec("secp128r2"));
        KeyPair keyPair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
        // The agreement stays open here; the lambda below finishes it with the remote key.
        agreement.init(keyPair.getPrivate());

        // 0x01 followed by our public key starts the exchange
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(0x01);
        outputStream.writeBytes(keyPair.getPublic().getEncoded());

        Resources.localDevice.sendData(remoteDevice, outputStream.toByteArray());

        Cipher cipher = Cipher.getInstance("AES", "BC");

        listener = xBeeMessage -> {
            // Reference comparison: only messages whose device object is the same instance as
            // remoteDevice are handled, and others pass through untouched.
            if (xBeeMessage.getDevice() == remoteDevice) {
                var remoteData = xBeeMessage.getData();
                // 0x02 carries the remote side's public key
                if (remoteData[0] == 0x02) {
                    try {
                        KeyFactory factory = KeyFactory.getInstance("ECDH", "BC");
                        // Drops the type byte; the rest is the remote public key in X.509 form.
                        PublicKey remoteKey = factory.generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(remoteData, 1, remoteData.length)));
                        agreement.doPhase(remoteKey, true);

                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"));
                        byte[] encryptedData = cipher.doFinal(data);

                        ByteArrayInputStream buffer = new ByteArrayInputStream(encryptedData);

                        // Send the ciphertext in 73-byte chunks: 0x03 for more to come, 0x04 for the last one
                        while (buffer.available() > 0) {
                            ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
                            // Worked example: 150 ciphertext bytes go out as 0x03 plus 73 bytes,
                            // 0x03 plus 73 bytes, then 0x04 plus the last 4; exactly 73 bytes go
                            // out as a single 0x04 message.
                            if (buffer.available() > 73) {
                                messageBuffer.write(0x03);
                            } else messageBuffer.write(0x04);

                            messageBuffer.writeBytes(buffer.readNBytes(73));

                            Resources.localDevice.sendData(remoteDevice, messageBuffer.toByteArray());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even if derivation or sending fails, so this listener handles at
                        // most one 0x02 reply.
                        Resources.localDevice.removeDataListener(listener);
                    }
                }
            }
        };

        Resources.localDevice.addDataListener(listener);
    }

    /**
     * Handles a 0x01 message. It derives the secret at once from the peer key inside it and
     * prepares a decrypting cipher. It then registers a chunk-collecting listener and only after
     * that sends back 0x02 with its own key, so chunks sent in response find the listener in
     * place.
     */
    public void replyWithKey(XBeeMessage message) throws Exception {
        byte[] key = message.getData();
        System.out.println(key.length);
        RemoteDigiMeshDevice remoteDevice = (RemoteDigiMeshDevice) message.getDevice();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "BC");
        generator.initialize(ECNamedCurveTable.getParameterSpec("secp128r2"));
        KeyPair keyPair = generator.generateKeyPair();

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
        agreement.init(keyPair.getPrivate());

        KeyFactory factory = KeyFactory.getInstance("ECDH", "BC");
        agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(key, 1, key.length))), true);

        Cipher cipher = Cipher.getInstance("AES", "BC");
        // generateSecret resets the agreement, so take the secret once
        byte[] secret = agreement.generateSecret();
        System.out.println(secret.length);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();


        listener = xBeeMessage -> {
            var data = xBeeMessage.getData();
            if (xBeeMessage.getDevice() == remoteDevice) {

                // 0x03 chunks are only stored; 0x04 adds the last chunk and decrypts the whole
                // buffer; other type bytes are ignored.
                if (data[0]==0x03) {
                    buffer.writeBytes(Arrays.copyOfRange(data, 1, data.length));
                } else if (data[0] == 0x04) {
                    buffer.writeBytes(Arrays.copyOfRange(data, 1, data.length));

                    try {
                        System.out.println(new String(cipher.doFinal(buffer.toByteArray())));
                    } catch (IllegalBlockSizeException | BadPaddingException e) {
                        e.printStackTrace();
                    } finally {
                        Resources.localDevice.removeDataListener(listener);
                    }
                }
            }
        };

        Resources.localDevice.addDataListener(listener);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byteBuffer.write(0x02);
        byteBuffer.write(keyPair.getPublic().getEncoded());
        Resources.localDevice.sendData(remoteDevice, byteBuffer.toByteArray());
    }

    /**
     * Prints, for each named curve, its encoded public key length and shared secret length. It
     * agrees each key pair with its own public key just to get a secret of the right size, and a
     * failing curve is printed and skipped.
     */
    @Test
    public void keyInfo() {
        Security.addProvider(new BouncyCastleProvider());
        var curves = ECNamedCurveTable.getNames();
        while (curves.hasMoreElements()) {
            var curve = ECNamedCurveTable.getParameterSpec(curves.nextElement().toString());
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "BC");
                generator.initialize(curve);
                KeyPair kp = generator.generateKeyPair();
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
                agreement.init(kp.getPrivate());
                agreement.doPhase(kp.getPublic(), true);
                System.out.println(curve.getName() + " has a " + kp.getPublic().getEncoded().length + " byte long public key.");
                System.out.println("Shared secret is " + agreement.generateSecret().length + " bytes long.");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
