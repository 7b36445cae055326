// Stand-in for the platform's interface of objects that render themselves for a locale.
package com.ralnoro.util;

import java.util.Locale;

/** An object whose text form depends on the locale it is shown in. */
public interface LocalizableToStringInterface
{
    /** The text of this object for the given locale. */
    String toString(Locale locale);
}
