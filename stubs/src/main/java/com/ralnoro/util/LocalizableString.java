// Stand-in for the platform's localizable string: a text per locale, with a default locale.
package com.ralnoro.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A text held per locale, with an optional default locale. Asked for a locale it has no text
 * for, it answers with the text of the same language, then of its default locale, then null.
 */
public class LocalizableString implements Cloneable, java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Locale, String> _texts = new LinkedHashMap<Locale, String>();
    private Locale _defaultLocale;

    public LocalizableString()
    {
    }

    /** A string with the given text for the given locale, which also becomes its default locale. */
    public LocalizableString(String text, Locale locale)
    {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        setText(text, loc);
        _defaultLocale = loc;
    }

    /** The text for the locale (see the class comment for the fallbacks), or null. */
    public synchronized String getText(Locale locale)
    {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        String text = _texts.get(loc);
        if (text == null && loc.getCountry().length() > 0)
            text = _texts.get(new Locale(loc.getLanguage()));
        if (text == null)
            for (Map.Entry<Locale, String> e : _texts.entrySet())
                if (e.getKey().getLanguage().equals(loc.getLanguage()))
                {
                    text = e.getValue();
                    break;
                }
        if (text == null && _defaultLocale != null)
            text = _texts.get(_defaultLocale);
        return text;
    }

    /** Sets the text for the locale; a null text clears it. */
    public synchronized void setText(String text, Locale locale)
    {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        if (text == null)
            _texts.remove(loc);
        else
            _texts.put(loc, text);
    }

    /** Drops the text of the locale. */
    public synchronized void clearText(Locale locale)
    {
        _texts.remove(locale == null ? Locale.getDefault() : locale);
    }

    /** Drops the texts of all locales (the default locale stays). */
    public synchronized void clearAll()
    {
        _texts.clear();
    }

    /** The locales that have a text, in the order they were first set (a copy). */
    public synchronized List<Locale> getLocales()
    {
        return new ArrayList<Locale>(_texts.keySet());
    }

    public synchronized Locale getDefaultLocale()
    {
        return _defaultLocale;
    }

    public synchronized void setDefaultLocale(Locale locale)
    {
        _defaultLocale = locale;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object clone() throws CloneNotSupportedException
    {
        LocalizableString copy = (LocalizableString) super.clone();
        copy._texts = (LinkedHashMap<Locale, String>) _texts.clone();
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        if (!(o instanceof LocalizableString))
            return false;
        LocalizableString other = (LocalizableString) o;
        synchronized (other)
        {
            return _texts.equals(other._texts) && java.util.Objects.equals(_defaultLocale, other._defaultLocale);
        }
    }

    @Override
    public synchronized int hashCode()
    {
        return _texts.hashCode();
    }

    /** The text of the default locale (or of the JVM's default locale). */
    @Override
    public String toString()
    {
        String text = getText(getDefaultLocale());
        return text == null ? "" : text;
    }
}
