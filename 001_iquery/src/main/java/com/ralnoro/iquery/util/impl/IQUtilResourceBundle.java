package com.ralnoro.iquery.util.impl;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * An IQUtilResourceBundle gives access to IQDataServices resources.
 */
@SASScope
public class IQUtilResourceBundle extends RBBase
{
   /**
    * The logger name is this literal string, so log configuration must refer to it exactly as
    * written rather than to this class's name.
    */
   private static final Logger _logger = Logger.getLogger ("IQDataServicesResourceBundle.class");
   
   /**
    * Gets a facility for localizable formatting of messages.
    * The message strings should be located in the default ResourceBundle.
    * This feature allows localization and easy string replacement, or 
    * enhancements for later information display about the message being 
    * formatted. <br> 
    * @param resourceName The name of the resource in the default ResourceBundle
    * @param args The arguments for replacement in the resource message template
    * @return A ResourceBundle-based MessageFormatter
    */
   @SASScope
   static public MessageFormatter getMessageFormatter (final String resourceName, final Object[] args)
   {
     // This reads defaultBundle, which is declared further down; the static methods run only after
     // class initialization has set it.
     return new RBMessageFormatter (defaultBundle, resourceName, args);
   }
 
   /**
    * Gets a facility for localizable formatting of messages.
    * The message strings should be located in the default ResourceBundle.
    * This feature allows localization and easy string replacement, or 
    * enhancements for later information display about the message being 
    * formatted. <br> 
    * @param resourceName The name of the resource in the default ResourceBundle
    * @return A ResourceBundle-based MessageFormatter
    */
   @SASScope
   static public MessageFormatter getMessageFormatter (final String resourceName)
   {
     return getMessageFormatter (resourceName, null);
   }

   /** 
    * Gets a facility for localizable formatting of messages.
    * @param expr an ExpressionInterface object 
    * @return A ResourceBundle-based MessageFormatter for rendering the expression
    */
   @SASScope
   static public MessageFormatter getMessageFormatter (final ExpressionInterface expr)
   {
     // The pattern "{0}" is used as the resource key, and the formatter is handed the expression
     // as its only argument for rendering.
     return getMessageFormatter ("{0}", new Object[]{expr});
   }
 
   /**
    * This is the shared instance behind every static lookup. It is built with the protected
    * no-argument constructor.
    */
   private static IQUtilResourceBundle defaultBundle = new IQUtilResourceBundle ();
   private static final String EMPTY_STR = "";

   /**
    * The default constructor. 
    */
   @SASScope
   protected IQUtilResourceBundle ()
   {
   }
   
   /**
    * Constructor.
    * 
    * @param source  The path to the file with other resources, specified as a string.
    */
   @SASScope
   public IQUtilResourceBundle (String source)
   {
       super(source);
   }
   
   /**
    * Constructor.
    * 
    * @param source  The source of the resource bundle.
    * @param locale  The desired locale of the resource bundle.
    */
   @SASScope
   public IQUtilResourceBundle (String source, Locale locale)
   {
       super (source);
       // The bundle for the given locale is loaded right away instead of waiting for the first
       // lookup.
       _getResources (locale);
   }
   
   /**
    * Gets a resource value by key from the default Locale.
    * 
    * @param classKey  The class part of the key.
    * @param subKey  The sub-key part of the key.
    * @return The value of the resource.
    */
   @SASScope
   public static String getStringResource (String classKey, String subKey)
   {
       // Keys are joined with no separator, so "Foo" and "bar" look up "Foobar".
       String key = classKey + subKey;
       String result = defaultBundle._getStringResource (key);
       if (result == null) {
           // A missing key yields an empty string, never null, so callers may format or measure
           // the result directly.
           result = EMPTY_STR;
       }
       return result;
   }
   
   /**
    * Gets a resource value by key from the default Locale.
    * 
    * @param key  The key of the resource.
    * @return The value of the resource.
    */
   @SASScope
   public static String getStringResource (String key)
   {
       String result = defaultBundle._getStringResource (key);
       if (result == null) {
           result = EMPTY_STR;
       }
       return result;
   }
   
   /**
    * Gets a resource value by key from the default Locale
    * and returns it as an int.  If it is not found or is not
    * an integer number, 0 is returned.
    * 
    * @param key  The key of the resource.
    * @return The value of the resource.
    */
   @SASScope
   public static int getIntResource (String key)
   {
      return getIntResource (key, 0);
   }
   
   
   /**
    * Gets a resource value by key from the default Locale
    * and returns it as an int.  If it is not found or is not
    * an integer number, notFoundReturnValue is returned.
    * 
    * @param key  The key of the resource.
    * @param notFoundReturnValue - is the value returned if the resource isn't found
    * @return The value of the resource.
    */
   @SASScope
   public static int getIntResource (String key, int notFoundReturnValue)
   {
       // This sentinel is always overwritten: by the parse, or by the fallback in a catch block.
       int result = Integer.MIN_VALUE;
      
       try {
           String strValue = getStringResource (key);
           // A missing key gives "", which parseInt rejects, so the NumberFormatException branch
           // is what turns a missing key into notFoundReturnValue.
           result = Integer.parseInt(strValue);  
       }
       catch (MissingResourceException mre) {
           result = notFoundReturnValue;
           _logger.debug ("Missing Resource (" + key + ")");
       }
       catch (NumberFormatException nfe) {
           result = notFoundReturnValue;
           _logger.debug ("Numeric format exception " + nfe.getMessage ());
       }
      
       return result;
   }

   /**
    * @return The ResourceBundle in the default Locale.
    */
   @SASScope
   public static ResourceBundle getResources ()
   {
       return defaultBundle._getResources ();
   }
   
   /**
    * @param key   The message's key.
    * @param args  The arguments (substitution values) for the message.
    */
   @SASScope
   public static String getMessageString(String key, Object[] args)
   {
       String pattern = getStringResource (key);
       // A missing key gives an empty pattern and so an empty message. A malformed pattern throws
       // IllegalArgumentException to the caller.
       return MessageFormat.format (pattern, args);
   }
   
   /**
    * Gets a resource value by key.
    * 
    * @param classKey  The class part of the key.
    * @param subKey  The sub-key part of the key.
    * @return The value of the resource.
    */
   @SASScope
   public String getString (String classKey, String subKey)
   {
       String key = classKey + subKey;
       // This instance's own bundle is tried first. If it has no value, the default bundle is
       // used, which gives "" rather than null.
       String result = _getStringResource (key);
       if (result == null) {
           result = getStringResource (key);
       }
       return result;
   }
   
   /**
    * Gets a resource value by key.
    * 
    * @param key  The key of the resource.
    * @return The value of the resource.
    */
   @SASScope
   public String getString (String key)
   {
        String result = _getStringResource (key);
        if (result == null) {
           result = getStringResource (key);
        }
        return result;
   }
   
   /**
    * Gets a resource value by key and returns it as an int.
    * If it is not found or it is not an integer number,
    * 0 is returned.
    * 
    * @param key  The key of the resource.
    * @return The value of the resource.
    */
   @SASScope
   public int getInt (String key)
   {
      return getInt (key, 0);
   }
   
   /**
    * Gets a resource value by key and returns it as an int.
    * If it is not found or it is not an integer number,
    * notFoundReturnValue is returned.
    * @param key  The key of the resource.
    * @param notFoundReturnValue - is the value returned if the resource isn't found
    * @return The value of the resource.
    */
   @SASScope
   public int getInt (String key, int notFoundReturnValue)
   {
      int result = Integer.MIN_VALUE;
      
      try {
         String strValue = getString (key);
         // The empty check catches the "" returned for a missing key, so it maps to
         // notFoundReturnValue without going through a parse failure.
         if (strValue.length () > 0) {
            result = Integer.parseInt(strValue);
         }
         else {
            result = notFoundReturnValue;
         }
      }
      catch (MissingResourceException mre) {
         result = notFoundReturnValue;
         _logger.debug ("Missing Resource (" + key + ")");
      }
      catch (NumberFormatException nfe) {
         result = notFoundReturnValue;
         _logger.debug ("Numeric format exception " + nfe.getMessage ());
      }
      return result;
   }
   
   /**
    * Gets the ResourceBundle provided originally by this class.
    */
   @SASScope
   public ResourceBundle getResourceBundle ()
   {
       return _getResources ();
   }
   
   /**
    * Formats the message found under key in this bundle, else the default bundle, with the given
    * arguments.
    */
   @SASScope
   public String messageString(String key, Object[] args)
   {
       // Reads this instance's resources first, then the default bundle.
       String pattern = getString (key);
       return MessageFormat.format (pattern, args);
   }

   /**
    * Gets a resource value by key from a specified Locale.
    * 
    * @param key    The key of the resource.
    * @param locale The Locale in which this should be localized.
    * @return The value of the resource.
    */
   public static String getStringResource (String key, Locale locale)
   {
       // A locale-specific lookup still falls back to "" when nothing is found, the same as the
       // default-locale variants.
       String result = defaultBundle._getStringResource (key, locale);
       if (result == null) {
           result = EMPTY_STR;
       }
       return result;
   }
   
   /**
    * @param key    The message's key.
    * @param args   The arguments (substitution values) for the message.
    * @param locale The Locale in which this should be localized.
    */
   public static String getMessageString(String key, Object[] args, Locale locale)
   {
       String pattern = getStringResource (key, locale);
       return MessageFormat.format (pattern, args);
   }

}
