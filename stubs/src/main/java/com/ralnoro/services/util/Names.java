// Stand-in for the platform's checks of SAS names (filerefs, librefs, member names).
package com.ralnoro.services.util;

/** Checks of names: a name is a letter or underscore, then letters, digits or underscores. */
public final class Names
{
    private Names()
    {
    }

    /**
     * Whether the text is a valid fileref (at most 8 characters).
     * @param throwIfInvalid throw IllegalArgumentException instead of answering false
     */
    public static boolean validateSASFilerefName(String name, boolean throwIfInvalid)
    {
        return validate(name, 8, "fileref", throwIfInvalid);
    }

    /** Whether the text is a valid libref (at most 8 characters). */
    public static boolean validateSASLibrefName(String name, boolean throwIfInvalid)
    {
        return validate(name, 8, "libref", throwIfInvalid);
    }

    /** Whether the text is a valid member (table) name (at most 32 characters). */
    public static boolean validateSASMemberName(String name, boolean throwIfInvalid)
    {
        return validate(name, 32, "member name", throwIfInvalid);
    }

    private static boolean validate(String name, int maxLength, String what, boolean throwIfInvalid)
    {
        boolean ok = name != null && name.length() > 0 && name.length() <= maxLength;
        if (ok)
        {
            char c = name.charAt(0);
            ok = c == '_' || (c < 128 && Character.isLetter(c));
            for (int i = 1; ok && i < name.length(); i++)
            {
                c = name.charAt(i);
                ok = c == '_' || (c < 128 && Character.isLetterOrDigit(c));
            }
        }
        if (!ok && throwIfInvalid)
            throw new IllegalArgumentException("Not a valid " + what + ": " + name);
        return ok;
    }
}
