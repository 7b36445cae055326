// Stand-in for the platform's generator of globally unique ids.
package com.ralnoro.util;

import java.util.UUID;

/** Makes globally unique ids. */
public final class Guid
{
    private Guid()
    {
    }

    /** A new unique id: 32 upper-case hexadecimal digits, usable inside names. */
    public static String makeGuid()
    {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
