/*
 * Derives a symmetric key from up to three text parts and uses it to encrypt text to Base64 or
 * decrypt it back, with optional URL encoding. hashToBytes builds the key, and the encrypt method
 * and both decrypt methods call it with the same three arguments. A value therefore only decrypts
 * with the same defaultKey, folder and customKey it was encrypted with. All three cipher methods
 * catch every exception, log it and return null. decodeXor is a standalone character decoder
 * unrelated to the cipher path.
 */
package app.launcher;

import android.util.Base64;

import com.pririra.util.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    // Decodes from the end, XOR-ing the characters alternately with two keys
    public static String decodeXor(String str) {
        // The walk starts at the last character and moves toward the start in pairs: the last
        // character is XOR-ed with 123, the one before it with 107, and so on. For length 3,
        // indexes 2, 1 and 0 use 123, 107 and 123. An empty string never enters the loop and comes
        // back empty.
        int encryptKey = 107;
        int decryptKey = 123;
        int len = str.length();

        char[] buf = new char[len];
        int idx = len - 1;

        while (idx >= 0) {
            char ch1 = str.charAt(idx);
            int nextIdx = idx - 1;

            char decrypted1 = (char) (ch1 ^ decryptKey);
            buf[idx] = decrypted1;

            // This break only happens for odd lengths, when the final single character at index 0
            // has no partner.
            if (nextIdx < 0) break;

            idx = nextIdx - 1;
            char ch2 = str.charAt(nextIdx);

            char decrypted2 = (char) (ch2 ^ encryptKey);
            buf[nextIdx] = decrypted2;
        }

        return new String(buf);
    }
    /**
     * Writes the input to the debug log, then decrypts Base64 text with the derived key. A blank
     * input, a key that cannot be built, or a padding or Base64 error each end in null, because
     * every exception is logged and swallowed.
     */
    public static String decryptBase64(String input, String defaultKey, String folder, String customKey) {
        Logger.debug(TextDecoder.decode(""),
                new StringBuilder(LaunchController.unscramble("")).append(input).toString());

        try {
            byte[] bytes = hashToBytes(defaultKey, folder, customKey);
            SecretKeySpec secretKey = new SecretKeySpec(bytes, TextDecoder.decode(""));

            Cipher cipher = Cipher.getInstance(LaunchController.unscramble(""));
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // The cipher is set up before this check, so a blank input still costs a key
            // derivation before null is returned.
            if (!StringUtils.isBlank(input)) {
                byte[] encryptedData = Base64.decode(input, Base64.NO_WRAP);
                byte[] decryptedData = cipher.doFinal(encryptedData);
                // new String uses the platform default charset, which matches the getBytes call in
                // encryptBase64.
                return new String(decryptedData);
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }

        return null;
    }
    /**
     * Works like decryptBase64 but does not log the input. When urlEncoded is true it URL-decodes
     * the input before the Base64 step, so it reverses encryptBase64 called with the same flag.
     */
    public static String decryptBase64Url(String input, String defaultKey, String folder, String customKey, boolean urlEncoded) {
        try {
            byte[] hashToBytes = hashToBytes(defaultKey, folder, customKey);
            SecretKeySpec secretKeySpec = new SecretKeySpec(hashToBytes, TextDecoder.decode(""));
            Cipher instance = Cipher.getInstance(LaunchController.unscramble(""));
            instance.init(Cipher.DECRYPT_MODE, secretKeySpec);
            if (!urlEncoded) {
                if (!StringUtils.isBlank(input)) {
                    return new String(instance.doFinal(Base64.decode(input, Base64.NO_WRAP)));
                }
            } else if (!StringUtils.isBlank(input)) {
                return new String(instance.doFinal(Base64.decode(URLDecoder.decode(input, TextDecoder.decode("")), Base64.NO_WRAP)));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }
    // Joins the parts, hashes the upper-cased text and turns the hex digest back into key bytes
    public static byte[] hashToBytes(String defaultKey, String folder, String customKey) {

        StringBuilder sb = new StringBuilder();
        // With a blank defaultKey the folder stands alone and the first separator is left out;
        // otherwise defaultKey, a separator and folder are joined. The second separator and
        // customKey are always appended, and a null part is appended as the text null.
        if (StringUtils.isBlank(defaultKey)) {
            sb.append(folder);
        } else {
            sb.append(defaultKey);
            sb.append(LaunchController.unscramble(""));
            sb.append(folder);
        }
        sb.append(TextDecoder.decode(""));
        sb.append(customKey);
        String hexDigest = null;


        // Upper-casing makes the key insensitive to the case of its inputs; toUpperCase uses the
        // default locale.
        String upperCase = sb.toString().toUpperCase();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(LaunchController.unscramble(""));
            messageDigest.update(upperCase.getBytes());

            byte[] digest = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Adding 256 forces a three-digit hex number, so substring(1) keeps exactly two
                // digits with a leading zero. For example, byte 0x0A gives 10+256=266, which is
                // 10a, and the result is 0a.
                stringBuffer.append(Integer.toString((digest[i] & 0xff) + 256, 16).substring(1));
            }
            hexDigest = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }

        // If the digest algorithm is unavailable, keyBytes stays null. SecretKeySpec then throws
        // on the null key, and the callers catch that and return null.
        byte[] keyBytes = null;


        if (hexDigest != null) {
            // The hex round trip yields the raw digest bytes again, one byte per two hex digits;
            // the splits array only holds each pair while it is parsed.
            keyBytes = new byte[hexDigest.length() / 2];


            String[] splits = new String[hexDigest.length() / 2];
            int index2 = 0;
            for (int i = 0; i < hexDigest.length(); i += 2) {

                splits[index2] = hexDigest.substring(i, i + 2);
                keyBytes[index2] = (byte) Integer.parseInt(splits[index2], 16);
                index2++;
            }
        }

        return keyBytes;
    }

    /**
     * Encrypts the input and returns it as Base64 with no line wraps (flag 2 is Base64.NO_WRAP),
     * URL-encoded when urlEncoded is true. A null input throws inside the try, so it returns null
     * like any other failure.
     */
    public static String encryptBase64(String input, String defaultKey, String folder, String customKey, boolean urlEncoded) {
        String base64EncodedString = null;
        try {
            byte[] hashToBytes = CryptoUtil.hashToBytes(defaultKey, folder, customKey);
            SecretKeySpec secretkey = new SecretKeySpec(hashToBytes, LaunchController.unscramble(""));
            Cipher instance = Cipher.getInstance(TextDecoder.decode(""));
            instance.init(Cipher.ENCRYPT_MODE, secretkey);
            if (!urlEncoded) {
                base64EncodedString = Base64.encodeToString(instance.doFinal(input.getBytes()), 2);
            } else {
                base64EncodedString = URLEncoder.encode(Base64.encodeToString(instance.doFinal(input.getBytes()), 2), LaunchController.unscramble(""));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return base64EncodedString;
    }
}
