// Stand-in for the platform's password string encoder: reversible {scheme}-tagged encodings of passwords.
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a password as {@code {scheme}text} and decodes it back. Scheme sas001 is the base64 of
 * the UTF-8 bytes; scheme sas002 first mixes each byte with a key stream. Both are reversible
 * obfuscations, not encryption.
 */
public final class SasPasswordString
{
    private static final byte[] KEY = "ralnoro-sas002-stand-in".getBytes(StandardCharsets.US_ASCII);

    private SasPasswordString()
    {
    }

    /** Whether the text carries an encoding tag such as {@code {sas001}}. */
    public static boolean isEncoded(String text)
    {
        return text != null && text.startsWith("{") && text.indexOf('}') > 1;
    }

    /**
     * The password encoded with the given scheme (sas001 or sas002, any case).
     * @throws SasPasswordEncodingException for an unknown scheme or a null password
     */
    public static String encode(String scheme, String password) throws SasPasswordEncodingException
    {
        if (password == null)
            throw new SasPasswordEncodingException("No password to encode.");
        String s = scheme == null ? "" : scheme.trim().toLowerCase();
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        if (s.equals("sas002"))
            bytes = mix(bytes);
        else if (!s.equals("sas001"))
            throw new SasPasswordEncodingException("Unknown password encoding " + scheme);
        return "{" + s + "}" + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The password that the encoded text stands for.
     * @throws SasPasswordEncodingException if the text is not an encoded password
     */
    public static String decode(String encoded) throws SasPasswordEncodingException
    {
        if (!isEncoded(encoded))
            throw new SasPasswordEncodingException("Not an encoded password.");
        int close = encoded.indexOf('}');
        String s = encoded.substring(1, close).toLowerCase();
        byte[] bytes;
        try
        {
            bytes = Base64.getDecoder().decode(encoded.substring(close + 1));
        }
        catch (IllegalArgumentException e)
        {
            throw new SasPasswordEncodingException("Not an encoded password.", e);
        }
        if (s.equals("sas002"))
            bytes = mix(bytes);
        else if (!s.equals("sas001"))
            throw new SasPasswordEncodingException("Unknown password encoding " + s);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] in)
    {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
            out[i] = (byte) (in[i] ^ KEY[i % KEY.length] ^ (i * 31));
        return out;
    }
}
