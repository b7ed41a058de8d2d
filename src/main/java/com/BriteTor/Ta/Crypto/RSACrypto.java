package com.BriteTor.Ta.Crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/** The client's RSA key pair for the session-key exchange: the public key goes out as X.509 DER, the SEED key comes back RSA/ECB/PKCS1Padding-encrypted and byte-reversed. */
public class RSACrypto {
    private static KeyPair keyPair;

    public static void CreateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public static byte[] GetPublicKeyByteArray() {
        return keyPair.getPublic().getEncoded();
    }

    public static void ReverseMemory(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    /** The plain bytes, or null when they cannot be decrypted with the private key. */
    public static byte[] Decoding(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
