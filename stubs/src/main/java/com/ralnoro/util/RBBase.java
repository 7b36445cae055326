// Stand-in for the platform's resource bundle base class: reads strings from a properties bundle.
package com.ralnoro.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of the resource bundles. Without a source, an instance reads the properties bundle
 * named after its own (sub)class, e.g. {@code com/x/FooResourceBundle.properties}; with a source,
 * it reads the bundle of that base name (a dotted name, or a path with '/' and an optional
 * {@code .properties} suffix). Bundles are loaded per locale on first use and kept.
 */
public class RBBase
{
    private final String _baseName;
    private final Map<Locale, ResourceBundle> _bundles = new HashMap<Locale, ResourceBundle>();

    /** A bundle named after the class of this instance. */
    protected RBBase()
    {
        _baseName = getClass().getName();
    }

    /**
     * A bundle on other resources.
     * @param source the base name of the resources; null means the class's own bundle
     */
    public RBBase(String source)
    {
        _baseName = (source == null || source.trim().length() == 0) ? getClass().getName() : normalize(source.trim());
    }

    private static String normalize(String source)
    {
        String name = source;
        if (name.endsWith(".properties"))
            name = name.substring(0, name.length() - ".properties".length());
        if (name.startsWith("/"))
            name = name.substring(1);
        return name.replace('/', '.');
    }

    /** The base name of the bundle this instance reads. */
    public String getBaseName()
    {
        return _baseName;
    }

    /** The resources for the default locale. */
    protected ResourceBundle _getResources()
    {
        return _getResources(Locale.getDefault());
    }

    /**
     * The resources for the given locale, loaded on first use; an empty bundle when there is no
     * properties file of this base name.
     */
    protected ResourceBundle _getResources(Locale locale)
    {
        Locale loc = (locale == null) ? Locale.getDefault() : locale;
        synchronized (_bundles)
        {
            ResourceBundle bundle = _bundles.get(loc);
            if (bundle == null)
            {
                ClassLoader loader = getClass().getClassLoader();
                if (loader == null)
                    loader = ClassLoader.getSystemClassLoader();
                try
                {
                    // Properties files only: the base name is often the name of the RBBase subclass itself,
                    // which is no ResourceBundle class.
                    bundle = ResourceBundle.getBundle(_baseName, loc, loader,
                        ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                }
                catch (MissingResourceException e)
                {
                    bundle = new EmptyBundle();
                }
                _bundles.put(loc, bundle);
            }
            return bundle;
        }
    }

    /** The string of the given key in the default locale, or null if there is none. */
    protected String _getStringResource(String key)
    {
        return _getStringResource(key, Locale.getDefault());
    }

    /** The string of the given key in the given locale, or null if there is none. */
    protected String _getStringResource(String key, Locale locale)
    {
        if (key == null)
            return null;
        ResourceBundle bundle = _getResources(locale);
        if (!bundle.containsKey(key))
            return null;
        Object value = bundle.getObject(key);
        return value == null ? null : value.toString();
    }

    /**
     * The resource of the given key in the given locale, as the given type: a String resource is
     * returned as it is, and converted to Integer, Long, Double or Boolean when one of those is
     * asked for. Returns null when the key is not in the bundle.
     * @throws ClassCastException if the resource cannot be had as the type asked for
     */
    public Object getResourceAsObject(String key, Class<?> type, Locale locale)
    {
        if (key == null)
            return null;
        ResourceBundle bundle = _getResources(locale);
        if (!bundle.containsKey(key))
            return null;
        Object value = bundle.getObject(key);
        if (value == null || type == null || type.isInstance(value))
            return value;
        String text = value.toString().trim();
        if (type == String.class)
            return value.toString();
        if (type == Integer.class)
            return Integer.valueOf(text);
        if (type == Long.class)
            return Long.valueOf(text);
        if (type == Double.class)
            return Double.valueOf(text);
        if (type == Boolean.class)
            return Boolean.valueOf(text);
        throw new ClassCastException("Resource " + key + " of " + _baseName + " is a "
                + value.getClass().getName() + ", not a " + type.getName());
    }

    /** A bundle with no keys, for a base name that has no properties file. */
    private static final class EmptyBundle extends ResourceBundle
    {
        @Override
        protected Object handleGetObject(String key)
        {
            return null;
        }

        @Override
        public Enumeration<String> getKeys()
        {
            return Collections.emptyEnumeration();
        }
    }
}
