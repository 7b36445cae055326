package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * An IQMetadataResourceBundle gives access to the resources (messages and labels) of the metadata
 * layer. The static methods read the default bundle of this class; instances made with a source
 * name read that bundle first (the server properties and format description files name theirs).
 */
@SASScope
public class IQMetadataResourceBundle extends RBBase
{
  private static final Logger _logger = Logger.getLogger(IQMetadataResourceBundle.class);

  /** The string returned for a resource that is not found, so that callers never get null. */
  private static final String EMPTY_STR = "";

  /**
   * The shared instance behind every static lookup; also handed to the formatters of reasons.
   */
  @SASScope
  public static final IQMetadataResourceBundle defaultBundle = new IQMetadataResourceBundle();

  /**
   * The default constructor, for the default bundle.
   */
  @SASScope
  protected IQMetadataResourceBundle()
  {
  }

  /**
   * Creates a bundle on other resources.
   * @param source the base name of the file with the other resources
   */
  @SASScope
  public IQMetadataResourceBundle(String source)
  {
    super(source);
  }

  /**
   * Creates a bundle on other resources, loaded at once for the given locale.
   * @param source the base name of the file with the other resources
   * @param locale the locale to load
   */
  @SASScope
  public IQMetadataResourceBundle(String source, Locale locale)
  {
    super(source);
    // Only this constructor loads the resources at once; the other one that takes a source does
    // not.
    _getResources(locale);
  }

  /**
   * Gets a facility for localizable formatting of a message of the default bundle.
   * @param resourceName the key of the message template
   * @param args the arguments for the template, may be null
   * @return a bundle-based MessageFormatter
   */
  @SASScope
  public static MessageFormatter getMessageFormatter(final String resourceName, final Object[] args)
  {
    // The formatter is always built on the default bundle, never on a bundle made with a source
    // name.
    return new RBMessageFormatter(defaultBundle, resourceName, args);
  }

  /**
   * Gets a facility for localizable formatting of a message of the default bundle that has no
   * arguments.
   * @param resourceName the key of the message
   * @return a bundle-based MessageFormatter
   */
  @SASScope
  public static MessageFormatter getMessageFormatter(final String resourceName)
  {
    return getMessageFormatter(resourceName, null);
  }

  /**
   * Gets a facility for localizable rendering of an expression.
   * @param expr the expression
   * @return a MessageFormatter that renders the expression's readable text
   */
  @SASScope
  public static MessageFormatter getMessageFormatter(final ExpressionInterface expr)
  {
    // The literal "{0}" is passed where a resource name goes, with the expression as its only
    // argument.
    return getMessageFormatter("{0}", new Object[] { expr });
  }

  /**
   * Gets a resource value by key from the default locale.
   * @param key the key of the resource
   * @return the value, or an empty string if it is not found
   */
  @SASScope
  public static String getStringResource(String key)
  {
    String result = defaultBundle._getStringResource(key);
    // A missing key gives "", so callers cannot tell a missing resource from an empty one.
    return (result == null) ? EMPTY_STR : result;
  }

  /**
   * Gets a resource value by key from the given locale.
   * @param key the key of the resource
   * @param locale the locale; null for the default one
   * @return the value, or an empty string if it is not found
   */
  @SASScope
  public static String getStringResource(String key, Locale locale)
  {
    // A null locale uses the lookup without a locale, not Locale.getDefault().
    String result = (locale == null) ? defaultBundle._getStringResource(key)
        : defaultBundle._getStringResource(key, locale);
    return (result == null) ? EMPTY_STR : result;
  }

  /**
   * Gets a resource value by a key in two parts, joined with nothing between.
   * @param classKey the class part of the key
   * @param subKey the sub-key part of the key
   * @return the value, or an empty string if it is not found
   */
  @SASScope
  public static String getStringResource(String classKey, String subKey)
  {
    // The parts are joined with nothing between: "Cardinality." and "UNKNOWN.txt" give
    // "Cardinality.UNKNOWN.txt".
    return getStringResource(classKey + subKey);
  }

  /**
   * Formats the message found under key in the default bundle with the given arguments.
   * @param key the key of the message template
   * @param args the arguments
   * @return the formatted message
   */
  @SASScope
  public static String getMessageString(String key, Object[] args)
  {
    // The static format uses the default locale. A missing key gives an empty template, so the
    // result is "". Single quotes in templates act as escapes and must be doubled.
    return MessageFormat.format(getStringResource(key), args);
  }

  /**
   * Formats the message found under key in the default bundle, in the given locale.
   * @param key the key of the message template
   * @param args the arguments
   * @param locale the locale; null for the default one
   * @return the formatted message
   */
  @SASScope
  public static String getMessageString(String key, Object[] args, Locale locale)
  {
    Locale useLocale = (locale == null) ? Locale.getDefault() : locale;
    // The locale is used both to find the template and to format numbers and dates in the
    // arguments.
    return new MessageFormat(getStringResource(key, useLocale), useLocale).format(args);
  }

  /**
   * Gets a resource value as an int; 0 if it is not found or not a number.
   * @param key the key of the resource
   * @return the value
   */
  @SASScope
  public static int getIntResource(String key)
  {
    try {
      // A missing key reads as "", which fails to parse, so 0 means either "0" or not found.
      // Spaces around the digits are allowed.
      return Integer.parseInt(getStringResource(key).trim());
    }
    catch (NumberFormatException nfe) {
      _logger.debug("Numeric format exception " + nfe.getMessage());
      return 0;
    }
  }

  /**
   * @return the ResourceBundle of the default bundle in the default locale.
   */
  @SASScope
  public static ResourceBundle getResources()
  {
    return defaultBundle._getResources();
  }

  /**
   * Gets a resource value by key from this bundle, falling back on the default bundle.
   * @param key the key of the resource
   * @return the value, or an empty string if neither has it
   */
  @SASScope
  public String getString(String key)
  {
    String result = null;
    try {
      // A bundle made with a source name may lack the key and throw; that counts as not found.
      result = _getStringResource(key);
    }
    catch (MissingResourceException mre) {
      _logger.debug("Missing Resource (" + key + ")");
    }
    // A null or missing value falls back to the default bundle, which gives "" if it lacks the key
    // too.
    return (result == null) ? getStringResource(key) : result;
  }
}
