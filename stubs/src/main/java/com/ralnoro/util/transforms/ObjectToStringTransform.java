// Stand-in for the platform's transform of values to display text for a locale.
package com.ralnoro.util.transforms;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a value into text for a locale: dates and times with the locale's medium format,
 * numbers with its number format, collections and arrays item by item, anything else with
 * toString().
 */
public class ObjectToStringTransform
{
    private final Locale _locale;

    public ObjectToStringTransform(Locale locale)
    {
        _locale = locale == null ? Locale.getDefault() : locale;
    }

    /** The text of the value ("" for null). */
    public Object transform(Object value)
    {
        if (value == null)
            return "";
        if (value instanceof java.sql.Time)
            return DateFormat.getTimeInstance(DateFormat.MEDIUM, _locale).format((Date) value);
        if (value instanceof java.sql.Date)
            return DateFormat.getDateInstance(DateFormat.MEDIUM, _locale).format((Date) value);
        if (value instanceof Date)
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, _locale).format((Date) value);
        if (value instanceof Number)
        {
            NumberFormat f = NumberFormat.getNumberInstance(_locale);
            f.setMaximumFractionDigits(340);
            return f.format(value);
        }
        if (value instanceof Collection)
            return join(((Collection<?>) value).toArray());
        if (value instanceof Object[])
            return join((Object[]) value);
        return value.toString();
    }

    private String join(Object[] items)
    {
        StringBuilder b = new StringBuilder();
        for (Object o : items)
        {
            if (b.length() > 0)
                b.append(", ");
            b.append(transform(o));
        }
        return b.toString();
    }
}
