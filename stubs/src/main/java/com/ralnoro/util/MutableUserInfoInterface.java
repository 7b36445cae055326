// Stand-in for the prompt framework's user information: named values a caller attaches to a prompt or prompt values.
package com.ralnoro.util;

import java.util.Set;

/** Named values attached to an object by its users. */
public interface MutableUserInfoInterface
{
    /** The value of the name, or null. */
    Object get(String name);

    /** Sets the value of the name; a null value removes it. */
    void put(String name, Object value);

    /** Whether a value is set for the name. */
    boolean contains(String name);

    /** Removes the value of the name; returns the old one. */
    Object remove(String name);

    /** The names that have a value. */
    Set<String> getNames();
}
