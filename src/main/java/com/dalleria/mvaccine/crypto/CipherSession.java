package com.dalleria.mvaccine.crypto;

import java.io.UnsupportedEncodingException;

/**
 * Handles encryption and decryption of string data.
 */
public final class CipherSession {

    /** Key string used for cipher operations. */
    String key = "";

    /** Initialization vector string used for cipher operations. */
    String iv = "";

    /** Buffer that holds the encrypted data after encryption. */
    byte[] encrypted;

    /** Buffer that holds the decrypted data after decryption. */
    byte[] decrypted;

    /**
     * Decodes an XOR-obfuscated string.
     *
     * <p>
     * The algorithm XORs alternating characters with keys {@code 0x24} and
     * {@code 0x44}, processing from the end of the string to the beginning.
     * </p>
     *
     * @param encoded the obfuscated string to decode
     * @return the decoded string
     */
    public static String decode(String encoded) {
        int len = encoded.length();
        char[] buf = new char[len];
        int idx = len - 1;
        while (idx >= 0) {
            char ch = encoded.charAt(idx);
            int nextIdx = idx - 1;
            buf[idx] = (char) (ch ^ 0x44);
            if (nextIdx < 0) {
                break;
            }
            ch = encoded.charAt(nextIdx);
            idx = nextIdx - 1;
            buf[nextIdx] = (char) (ch ^ 0x24);
        }
        return new String(buf);
    }

    /**
     * Decrypts the internal buffer and returns the result as a string.
     *
     * @return the decrypted string, or an empty string if the charset is unsupported
     */
    public String decryptToString() {
        AesCipher aes = new AesCipher();
        String result = "";
        try {
            decrypted = aes.decrypt(encrypted, key.getBytes(), iv.getBytes());
        } catch (CryptoException ce) {
            ce.printStackTrace();
        }

        try {
            result = new String(decrypted, CharsetNames.decode(""));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
        return result;
    }

    /**
     * Encrypts the given string and stores the result.
     *
     * <p>
     * The input string is first converted to bytes and encrypted; it is then
     * encrypted a second time with the result discarded, and the stored
     * encrypted data is decrypted into the decrypted buffer.
     * </p>
     *
     * @param plainText the plaintext string to encrypt
     */
    public void process(String plainText) {
        byte[] input = plainText.getBytes();
        AesCipher aes = new AesCipher();
        try {
            encrypted = aes.encrypt(input, key.getBytes(), iv.getBytes());
            aes.encrypt(input, key.getBytes(), iv.getBytes());
            decrypted = aes.decrypt(encrypted, key.getBytes(), iv.getBytes());
        } catch (CryptoException ce) {
            ce.printStackTrace();
        }
    }
}
