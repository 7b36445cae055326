package com.ralnoro.iquery.util.impl;

import com.ralnoro.util.RBBase;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * A MessageFormatter whose template is the resource of a given name in an RBBase resource bundle,
 * looked up again for each locale the message is asked in.
 */
public class RBMessageFormatter extends MessageFormatter
{
  /** The bundle that holds the template. */
  private final RBBase _bundle;
  /** The name (key) of the template in the bundle. */
  private final String _resourceName;

  /**
   * Creates the formatter.
   * @param bundle the resource bundle holding the template
   * @param resourceName the key of the template in the bundle
   * @param args the arguments for the template, may be null
   */
  public RBMessageFormatter(final RBBase bundle, final String resourceName, final Object[] args)
  {
    super(args);
    _bundle = bundle;
    _resourceName = resourceName;
  }

  /**
   * Gets the template from the bundle in the given locale, or null if the bundle has no such key.
   */
  @Override
  protected String getTemplate(Locale locale)
  {
    if (_bundle == null || _resourceName == null) {
      return null;
    }
    // A null locale is taken as the default locale, so the lookup never receives null.
    Locale useLocale = (locale == null) ? Locale.getDefault() : locale;
    // A key the bundle lacks gives a null template rather than an exception, and getMessageInfo
    // can then describe the message.
    try {
      Object value = _bundle.getResourceAsObject(_resourceName, String.class, useLocale);
      return (value == null) ? null : value.toString();
    }
    catch (MissingResourceException mre) {
      return null;
    }
  }

  /**
   * Gets the resource name and the arguments, for a message whose template is not found.
   */
  @Override
  public String getMessageInfo()
  {
    StringBuilder info = new StringBuilder();
    info.append(_resourceName);
    if (_messageArguments != null) {
      // Gives for example "key [a, 2]". Without arguments it is only the resource name.
      info.append(' ').append(Arrays.asList(_messageArguments));
    }
    return info.toString();
  }
}
