// Stand-in for the platform's general helpers.
package com.ralnoro.util;

/** General helpers. */
public final class Util
{
    private Util()
    {
    }

    /** Whether two objects are equal, two nulls being equal. */
    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether two objects differ, two nulls being equal. */
    public static boolean unequal(Object a, Object b)
    {
        return !equal(a, b);
    }
}
