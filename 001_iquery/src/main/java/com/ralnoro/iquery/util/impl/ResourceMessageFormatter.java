package com.ralnoro.iquery.util.impl;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A MessageFormatter whose template is a resource of a named java.util.ResourceBundle, loaded by
 * the given class loader (or this class's) for each locale the message is asked in.
 */
public class ResourceMessageFormatter extends MessageFormatter
{
  /** The class loader that finds the bundle, may be null. */
  private final ClassLoader _classLoader;
  /** The base name of the bundle. */
  private final String _bundleName;
  /** The name (key) of the template in the bundle. */
  private final String _resourceName;

  /**
   * Creates the formatter for a bundle found by the given class loader.
   * @param classLoader the class loader that finds the bundle; null for this class's loader
   * @param bundleName the base name of the bundle
   * @param resourceName the key of the template
   * @param args the arguments for the template, may be null
   */
  public ResourceMessageFormatter(final ClassLoader classLoader, final String bundleName,
      final String resourceName, final Object[] args)
  {
    super(args);
    _classLoader = classLoader;
    _bundleName = bundleName;
    _resourceName = resourceName;
  }

  /**
   * Creates the formatter for a bundle found by this class's loader.
   * @param bundleName the base name of the bundle
   * @param resourceName the key of the template
   * @param args the arguments for the template, may be null
   */
  public ResourceMessageFormatter(final String bundleName, final String resourceName, final Object[] args)
  {
    this(null, bundleName, resourceName, args);
  }

  /**
   * Gets the template from the bundle in the given locale, or null if the bundle or key is missing.
   */
  @Override
  protected String getTemplate(Locale locale)
  {
    if (_bundleName == null || _resourceName == null) {
      return null;
    }
    Locale useLocale = (locale == null) ? Locale.getDefault() : locale;
    // ResourceBundle.getBundle does not accept a null loader, so null is replaced by this class's
    // own loader.
    ClassLoader loader = (_classLoader != null) ? _classLoader : ResourceMessageFormatter.class.getClassLoader();
    try {
      // The bundle is looked up again on every call, so each locale gets its own bundle, with the
      // usual fallback to parent and default locales.
      ResourceBundle bundle = ResourceBundle.getBundle(_bundleName, useLocale, loader);
      return bundle.getString(_resourceName);
    }
    catch (MissingResourceException mre) {
      return null;
    }
  }

  /**
   * Gets the bundle name, the resource name and the arguments, for a message whose template is
   * not found.
   */
  @Override
  public String getMessageInfo()
  {
    StringBuilder info = new StringBuilder();
    // Gives for example "bundle/key [a, 2]". A null name shows as "null".
    info.append(_bundleName).append('/').append(_resourceName);
    if (_messageArguments != null) {
      info.append(' ').append(Arrays.asList(_messageArguments));
    }
    return info.toString();
  }
}
