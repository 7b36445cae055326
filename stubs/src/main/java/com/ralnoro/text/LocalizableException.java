// Stand-in for the platform's exception whose message can be rendered for a given locale.
package com.ralnoro.text;

import com.ralnoro.util.ChainedException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An exception whose message is a key in a resource bundle (with optional arguments), rendered
 * for the locale asked for. Without a bundle the key is the message text itself.
 */
public class LocalizableException extends ChainedException
{
    private static final long serialVersionUID = 1L;

    private final String _bundleName;
    private final String _key;
    private final Object[] _args;

    public LocalizableException() { this(null, null, null, null); }
    public LocalizableException(String message) { this(null, message, null, null); }
    public LocalizableException(String message, Throwable cause) { this(null, message, null, cause); }
    public LocalizableException(Throwable cause) { this(null, cause == null ? null : cause.toString(), null, cause); }

    /**
     * @param bundleName base name of the resource bundle that holds the message, or null
     * @param key the message key (or the message itself when bundleName is null)
     * @param args arguments for the message pattern, or null
     * @param cause the wrapped throwable, or null
     */
    public LocalizableException(String bundleName, String key, Object[] args, Throwable cause)
    {
        super(key, cause);
        _bundleName = bundleName;
        _key = key;
        _args = args == null ? null : args.clone();
    }

    @Override
    public String getMessage()
    {
        return getMessage(Locale.getDefault());
    }

    @Override
    public String getLocalizedMessage()
    {
        return getMessage(Locale.getDefault());
    }

    /** The message rendered for the given locale. */
    public String getMessage(Locale locale)
    {
        if (_key == null)
            return null;
        String pattern = _key;
        if (_bundleName != null)
        {
            try
            {
                pattern = ResourceBundle.getBundle(_bundleName, locale == null ? Locale.getDefault() : locale,
                        getClass().getClassLoader()).getString(_key);
            }
            catch (MissingResourceException e)
            {
                pattern = _key;
            }
        }
        if (_args == null || _args.length == 0)
            return pattern;
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(_args);
    }
}
