/*
 * Checks locally that two ECDH key pairs on curve secp128r2 derive the same shared secret. It then
 * turns each copy into an AES key and readies one cipher to encrypt and one to decrypt, but
 * encrypts nothing. Both sides run the same steps that CryptoResource runs over the radio.
 */
package com.dalverix;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoTest {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        KeyPairGenerator agen = KeyPairGenerator.getInstance("ECDH", "BC");
        KeyPairGenerator bgen = KeyPairGenerator.getInstance("ECDH", "BC");

        agen.initialize(ECNamedCurveTable.getParameterSpec("secp128r2"));
        bgen.initialize(ECNamedCurveTable.getParameterSpec("secp128r2"));

        KeyPair akp = agen.generateKeyPair();
        KeyPair bkp = bgen.generateKeyPair();

        KeyAgreement aagreement = KeyAgreement.getInstance("ECDH", "BC");
        KeyAgreement bagreement = KeyAgreement.getInstance("ECDH", "BC");

        aagreement.init(akp.getPrivate());
        bagreement.init(bkp.getPrivate());

        // Each side finishes with the other's public key; true marks the last phase, as two-party
        // ECDH needs only one.
        aagreement.doPhase(bkp.getPublic(), true);
        bagreement.doPhase(akp.getPublic(), true);

        Cipher acipher = Cipher.getInstance("AES", "BC");
        Cipher bcipher = Cipher.getInstance("AES", "BC");

        byte[] ashared = aagreement.generateSecret();
        byte[] bshared = bagreement.generateSecret();

        System.out.println("Alice has a " + ashared.length + " byte shared key.");
        System.out.println("Bob has a " + bshared.length + " byte shared key.");

        if (Arrays.equals(ashared, bshared)) {
            System.out.println("Alice and Bob have the same shared secret!");
        } else {
            System.err.println("Something went wrong, Alice and Bob don't have the same shared secret.");
        }

        // The raw secret is the AES key, so the init calls below succeed only if its length is a
        // valid AES key size of 16, 24 or 32 bytes.
        SecretKeySpec akeyspec = new SecretKeySpec(ashared, "AES");
        SecretKeySpec bkeyspec = new SecretKeySpec(bshared, "AES");

        acipher.init(Cipher.ENCRYPT_MODE, akeyspec);
        bcipher.init(Cipher.DECRYPT_MODE, bkeyspec);
    }
}
