// Stand-in for the national language support string comparator: compares strings by a locale's collation.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares strings as the collation of its locale orders them. Not thread-safe: callers that share
 * one lock it.
 */
public class SASStringComparator implements Comparator<String>
{
    private final Collator _collator;

    SASStringComparator(Collator collator)
    {
        _collator = collator;
    }

    public int compare(String a, String b)
    {
        return _collator.compare(a, b);
    }
}
