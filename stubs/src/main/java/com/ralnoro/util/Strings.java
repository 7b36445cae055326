// Stand-in for the platform's string helpers.
package com.ralnoro.util;

/** String helpers. */
public final class Strings
{
    private Strings()
    {
    }

    /**
     * Replaces every occurrence of target that lies wholly within the characters start..end
     * (inclusive, clipped to the string) with replacement.
     */
    public static String replace(String s, int start, int end, String target, String replacement)
    {
        if (s == null || target == null || target.length() == 0)
            return s;
        int from = Math.max(0, start);
        int to = Math.min(end, s.length() - 1);
        if (from > to)
            return s;
        String rep = replacement == null ? "" : replacement;
        StringBuilder out = new StringBuilder(s.length());
        out.append(s, 0, from);
        int i = from;
        while (i <= to)
        {
            if (i + target.length() - 1 <= to && s.startsWith(target, i))
            {
                out.append(rep);
                i += target.length();
            }
            else
            {
                out.append(s.charAt(i));
                i++;
            }
        }
        out.append(s, to + 1, s.length());
        return out.toString();
    }

    /**
     * Whether two strings are equal, optionally ignoring case and optionally ignoring leading
     * and trailing blanks. Two nulls are equal; a null never equals a string.
     */
    public static boolean equal(String a, String b, boolean ignoreCase, boolean trim)
    {
        if (a == null || b == null)
            return a == b;
        String x = trim ? a.trim() : a;
        String y = trim ? b.trim() : b;
        return ignoreCase ? x.equalsIgnoreCase(y) : x.equals(y);
    }
}
