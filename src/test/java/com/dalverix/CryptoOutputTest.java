/*
 * Captures what the crypto code prints to System.out and checks it for the expected key sizes and
 * the agreement message.
 */
package com.dalverix;

import static org.junit.Assert.assertTrue;

import com.dalverix.crypto.CryptoResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptoOutputTest {

    /**
     * Unlike Runnable, lets the captured call throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    private static String output(Action action) throws Exception {
        var out = System.out;
        var buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void aliceAndBobAgree() throws Exception {
        var output = output(() -> CryptoTest.main(new String[0]));
        assertTrue(output, output.contains("Alice has a 16 byte shared key."));
        assertTrue(output, output.contains("Alice and Bob have the same shared secret!"));
    }

    @Test
    public void keyInfoGivesSecp128r2Sizes() throws Exception {
        var output = output(() -> new CryptoResource().keyInfo());
        assertTrue(output, output.contains("secp128r2 has a 56 byte long public key.\nShared secret is 16 bytes long."));
    }
}
