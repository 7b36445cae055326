package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A facility for localizable formatting of messages.
 * This feature allows localization and easy string replacement, or enhancements
 * for later information display about the message being formatted.
 * Arguments in the message template are in these formats: {0}, {1}...{n}
 */
public abstract class MessageFormatter implements LocalizableToStringInterface {

  /**
   * This may be null. In that case the template is returned as is, and MessageFormat quoting and
   * placeholders are left untouched.
   */
  protected Object [] _messageArguments;
  /**
   * The protected constructor. Clients of this class do not instantiate 
   * MessageFormatters. Rather, they use one of the public static methods
   * getMessageFormatter() to get this object.
   *
   */
  protected MessageFormatter (final Object []messageArguments)
  {
    _messageArguments = messageArguments;
  }
  
  /**
   * Formats a message, given a template and its arguments in a localized fashion.
   * If no locale is specified, the default is used. 
   * @param template The message template.
   * @param arguments The arguments for insertion into the template.
   * @param locale A ResourceBundle-specific Locale.
   */
  private String format (String template, Object [] arguments, Locale locale)
  {
    if (locale == null)
    {
      locale = Locale.getDefault ();
    }
    String message = null;

    if (arguments == null)
    {
      // Without arguments the template is not parsed, so "{0}" or doubled quotes come back
      // literally.
      message = template;
    }
    else
    {
      MessageFormat format = new MessageFormat (template, locale);
      // Some of the arguments need special consideration, because the code is 
      // globalized, and the format is passed into a Java call.
      // These are localized before calling format the message.
      Object [] localizedArguments = new Object [arguments.length];

      for (int i=0; i<arguments.length; i++) 
      {
        Object argument = arguments[i];
        // Order matters: the more specific localizable types come before the generic Throwable
        // branch. Otherwise their locale-aware messages would be lost.
        if (argument instanceof IQueryServicesException) 
        {
          localizedArguments[i] = ((IQueryServicesException)argument).getMessage (locale);
        }
        else if (argument instanceof IQueryServicesRuntimeException) 
        {
          localizedArguments[i] = ((IQueryServicesRuntimeException)argument).getMessage (locale);
        }
        else if (argument instanceof LocalizableString)
        {
          localizedArguments[i] = ((LocalizableString)argument).getText (locale);
        }
        else if (argument instanceof LocalizableToStringInterface)
        {
          // MessageFormatter itself implements this interface, so a nested formatter is rendered
          // in the same locale.
          localizedArguments[i] = ((LocalizableToStringInterface)argument).toString (locale);
        }
        else if (argument instanceof PromptDefinitionInterface)
        {
          localizedArguments[i] = ((PromptDefinitionInterface)argument).getPromptLabel (locale);
        }
        else if (argument instanceof ExpressionInterface)
        {
          try
          {
            localizedArguments[i] = StringExpressionUtil.getInstance().getReadableText ((ExpressionInterface)argument, locale);
          }
          catch (MetadataException me)
          {
            // If the readable text cannot be built, the raw expression is kept and formatted
            // through its toString.
            localizedArguments[i] = argument;
          }
        }
        else if (argument instanceof PromptDefinitionInterface)
        {
          localizedArguments[i] = ((PromptDefinitionInterface)argument).getPromptLabel (locale);
        }
        else if (argument instanceof Throwable) 
        {
          // We need to set the default locale. The localization of the default is based on
          // the default system locale. It is the only way to format 
          // the exception in the "current locale" since getLocalizedMessage has no arguments.
          // java Exceptions are not always localized. The below is best effort. Localizable
          // Exceptions go down the "if" clause. For the rest, the default locale is assumed.
          synchronized (java.util.Locale.class) {
            final java.util.Locale saveLocale = java.util.Locale.getDefault (); 
            try {
              java.util.Locale.setDefault (locale);
              localizedArguments[i] = ((Throwable) argument).getLocalizedMessage ();
            }
            finally {
              // The previous default is restored even if getLocalizedMessage throws.
              java.util.Locale.setDefault (saveLocale);
            }
          }
        }
        else
        {
          localizedArguments[i] = argument;
        }
      }
      try 
      {
        // A null FieldPosition is accepted by MessageFormat.format here.
        message = format.format (localizedArguments, new StringBuffer (), null).toString ();
      }
      catch (IllegalArgumentException e) 
      {
        // On a formatting failure the details go to stderr and message stays null, so the caller
        // receives null rather than an exception.
        System.err.println (e);
        System.err.println ("locale = " + locale);
        System.err.println ("template = " + template);
        System.err.println ("localized Args:");
        for (int i=0; i<localizedArguments.length; i++)
        {
          final Object obj = localizedArguments[i];
          System.err.println ("object [" + i + "]: " + obj + " (" + (obj == null ? "null" : obj.getClass ().getName ()) + ")");
        }
      }
    }
    
    return message;
  }

  /**
   * Gets the message template for the given Locale, or null if none is found.
   */
  protected abstract String getTemplate (Locale locale);
  
   /** 
    * Gets the message info (template or dump of objects for messages not found in the resource bundle).
    * Used when and only when a message template has not been found, so that
    * it is possible to debug if a localized message cannot be provided.
    */
  public abstract String getMessageInfo();

  /**
    * Gets the message formatted in the supplied locale
    * @param locale refers to the locale used for the conversion
    */

   public String toString (Locale locale)
   {
     return getMessage (locale);
   }

  /**
    * Gets the message formatted in the default locale (set by user.language property)
    */
    @Override
    public String toString ()
    {
      return getMessage (null);
    }
  
    /**
    * Gets the message formatted in a specified locale
    * @param locale refers to the locale used for the conversion. Can be null (set to default)
    */
    public String getMessage (Locale locale)
    {
      String template = getTemplate (locale);
      // fall back to the message info when no template is found
      if (template == null) template = getMessageInfo();
      String message = format (template, _messageArguments, locale);
      return message;
    }
}
