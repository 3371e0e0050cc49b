/*
 * Seals and opens byte arrays with one fixed AES key in GCM mode. encrypt draws a fresh IV per
 * call and prepends it; decrypt reads the IV back from the first 12 bytes and checks the 128-bit
 * tag over the rest.
 */
package com.ixtefen.android.vodka.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of everything the SDK exchanges with the voice servers (HTTP bodies and
 * TCP payloads): AES-128-GCM with a random 12-byte IV written before the ciphertext.
 */
public final class EncryptionUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "vodka-voice-key!".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtil() {
    }

    public static byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each message, since GCM must never reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        // Output layout is the IV, then the ciphertext with the 16-byte tag appended by doFinal: a
        // 5-byte input gives 12 + 5 + 16 = 33 bytes.
        return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
    }

    /** Fails (AEADBadTagException) on data that encrypt did not produce or that was altered. */
    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // Rejects null and anything no longer than the IV; 28 bytes (IV plus a bare tag) still
        // passes here and decrypts to an empty array.
        if (data == null || data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /** Encrypts the UTF-8 bytes of a JSON string. */
    public static byte[] encryptJson(String json) throws GeneralSecurityException {
        return encrypt(json.getBytes(StandardCharsets.UTF_8));
    }
}
