/*
 * Encrypts and decrypts length-prefixed strings in packets with the SEED block cipher from Bouncy
 * Castle, under the key given to init. init has to run before any read or write of an encrypted
 * string. Every crypt call builds a fresh padded cipher, so the key is the only state kept between
 * calls. An encrypted field is a WORD byte count followed by that many ciphertext bytes. A zero
 * count reads as "", and a null string is written as a zero count with no bytes.
 */
package com.BriteTor.Ta.Crypto;

import com.BriteTor.Ta.ByteBuffer;
import com.BriteTor.Ta.TPacket;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Encrypted strings under one 16-byte session key: WORD ciphertext length + SEED/ECB/PKCS7 of the UTF-16LE (W) or UTF-8 (A) bytes. */
public class SeedXUtil {
    private byte[] key;

    public void init(byte[] key) {
        // The key is copied, so later changes to the caller's array do not alter it.
        this.key = key.clone();
    }

    private byte[] crypt(boolean encrypt, byte[] in) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
        cipher.init(encrypt, new KeyParameter(key));
        // getOutputSize gives an upper bound. The real length is what processBytes and doFinal
        // report; for example, 5 plain bytes pad to one 16-byte block.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        try {
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            return Arrays.copyOf(out, n + cipher.doFinal(out, n));
        } catch (InvalidCipherTextException e) {
            // Bad padding on decryption surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private String readEnc(TPacket p, Charset charset) {
        byte[] data = new byte[p.readWORD()];
        // A packet shorter than the announced length throws instead of decrypting a partial
        // buffer.
        if (!p.Read(data, data.length)) throw new IndexOutOfBoundsException("packet underflow");
        return data.length == 0 ? "" : new String(crypt(false, data), charset);
    }

    private void writeEnc(String s, Charset charset, ByteBuffer b, boolean withLength) {
        byte[] data = s == null ? new byte[0] : crypt(true, s.getBytes(charset));
        // The prefix is the ciphertext length, not the string length.
        if (withLength) b.write((short) data.length);
        b.write(data);
    }

    public String readEncStringW(TPacket p) { return readEnc(p, StandardCharsets.UTF_16LE); }

    public String readEncStringA(TPacket p) { return readEnc(p, StandardCharsets.UTF_8); }

    /** A plain (writeA) string. */
    public String readStringAnsi(TPacket p) { return p.ReadA(); }

    public void writeEncStringA(String s, TPacket p) { writeEnc(s, StandardCharsets.UTF_8, p, true); }

    public void writeEncStringW(String s, TPacket p) { writeEnc(s, StandardCharsets.UTF_16LE, p, true); }

    /** withLength false writes the ciphertext alone. */
    public void writeEncStringW(String s, ByteBuffer b, boolean withLength) { writeEnc(s, StandardCharsets.UTF_16LE, b, withLength); }
}
