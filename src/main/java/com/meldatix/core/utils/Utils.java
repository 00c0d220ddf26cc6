package com.meldatix.core.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public final class Utils {

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The queries and results files use AES-256, which older JVMs allow only with the unlimited
     * policy installed.
     */
    public static boolean isValidJavaVersion() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
