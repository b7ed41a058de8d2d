package com.BriteTor.Ta.Network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decryption of the values a tomms:// link carries. */
public class NetworkGateway {
    /** AES/ECB/PKCS5Padding, key = first 16 bytes of SHA-256(UTF-8 key), text = URL-safe Base64; throws on bad input. */
    public static String decryptAES(String key, String cipherText) throws Exception {
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
