// Stand-in for the platform's special prompt values.
package com.ralnoro;

/** Special values a prompt may have instead of ordinary ones. */
public enum SpecialValues
{
    /** Every value: the prompt does not restrict anything. */
    ALL
}
