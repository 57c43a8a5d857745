/*
 * Turns byte arrays into strings using a named charset, UTF-8 by default. Null input gives null,
 * and an unsupported charset is rethrown as an unchecked IllegalStateException carrying the
 * charset name.
 */
package org.apache.commons.a.a;

import java.io.UnsupportedEncodingException;

public class d
{
    private static IllegalStateException a(final String charsetName, final UnsupportedEncodingException ex) {
        return new IllegalStateException(charsetName + ": " + ex);
    }
    
    public static String a(final byte[] bytes) {
        return a(bytes, "UTF-8");
    }
    
    public static String a(final byte[] bytes, final String charsetName) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        }
        catch (UnsupportedEncodingException ex) {
            throw a(charsetName, ex);
        }
    }
}
