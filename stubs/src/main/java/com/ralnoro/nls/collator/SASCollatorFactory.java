// Stand-in for the national language support collator factory: hands out a comparator for a locale.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Locale;

/** Makes string comparators from the JDK's collation of a locale. */
public final class SASCollatorFactory
{
    private SASCollatorFactory()
    {
    }

    /** A comparator ordering strings as the locale's collation does. */
    public static SASStringComparator createCollator(Locale locale)
    {
        return new SASStringComparator(Collator.getInstance(locale));
    }
}
