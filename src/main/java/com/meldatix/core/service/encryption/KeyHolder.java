/*
 * Loads the public key once, from a DER resource, and uses it for the hybrid layout described
 * below. decrypt unwraps the AES key from the RSA block, takes the next 16 bytes as the IV and
 * decrypts the rest. encrypt draws a fresh key and IV on each call and writes the three parts in
 * the same order. The other methods hand out a copy of the key bytes and a hex SHA-256 of any
 * data.
 */
package com.meldatix.core.service.encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Holds the vendor's RSA public key. Both ciphers write [an AES-256 key under RSA, 256 bytes]
 * [16-byte IV][AES-256-CBC of the data]: the vendor's files are opened with the public key, and
 * the results are encrypted to it, so only the vendor's private key opens them.
 */
@Component
public class KeyHolder {
    private static final String KEY_RESOURCE = "/public-key.der";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final int RSA_BLOCK = 256;
    private static final int IV_LENGTH = 16;
    private static final int AES_KEY_LENGTH = 32;

    private final SecureRandom random = new SecureRandom();
    private final byte[] material;
    private final PublicKey publicKey;

    public KeyHolder() throws IOException, GeneralSecurityException {
        // If the resource cannot be read or does not hold an X.509 RSA key, the constructor throws
        // and the bean cannot be built.
        try (InputStream in = KeyHolder.class.getResourceAsStream(KEY_RESOURCE)) {
            material = in.readAllBytes();
        }
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(material));
    }

    public byte[] getPublicKeyMaterial() {
        // Returns a copy, so callers cannot change the bytes the key was built from.
        return material.clone();
    }

    public String sha256(byte[] data) {
        try {
            // Gives lowercase hex of the 32-byte digest, which is 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens data that the vendor encrypted with its private key.
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        // Only the first 256 bytes go to RSA, and they yield the AES key; the layout assumes a
        // 256-byte RSA block, as a 2048-bit key gives.
        byte[] key = rsa.doFinal(data, 0, RSA_BLOCK);
        // For a 1,040-byte input, bytes 256 to 271 are the IV and bytes 272 to 1,039, which is 768
        // bytes or 48 AES blocks, are the ciphertext.
        return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(data, RSA_BLOCK, RSA_BLOCK + IV_LENGTH), data, RSA_BLOCK + IV_LENGTH);
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] key = new byte[AES_KEY_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // A new key and IV on every call mean two encryptions of the same data differ.
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PKCS#1 padding makes the wrapped key fill one whole RSA block, which is the 256 bytes
        // that decrypt skips.
        out.writeBytes(rsa.doFinal(key));
        out.writeBytes(iv);
        out.writeBytes(aes(Cipher.ENCRYPT_MODE, key, iv, data, 0));
        return out.toByteArray();
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int offset) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Processes the data from the offset to its end: encrypt passes 0, and decrypt passes the
        // 272-byte header. PKCS5 padding grows a 100-byte input to 112 bytes.
        return aes.doFinal(data, offset, data.length - offset);
    }
}
