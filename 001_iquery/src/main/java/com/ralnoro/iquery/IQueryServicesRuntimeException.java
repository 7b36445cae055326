package com.ralnoro.iquery;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.iquery.util.impl.ResourceMessageFormatter;
import com.ralnoro.text.LocalizableException;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Unchecked counterpart of IQueryServicesException with the same message formatter logic; it has
 * no reasons or SAS log, and its getDetailMessage delegates to IQueryServicesException.
 */
@SASScope("ALL")
@SubjectToChange
public class IQueryServicesRuntimeException extends RuntimeException implements LocalizableToStringInterface {

    private static final long serialVersionUID = 1L;

    /**
    * Create exception with a detail message.
    */
    public IQueryServicesRuntimeException(String message) {
        super(message);
    }

    /**
     * This constructor permits an exception to be constructed with both a
     * message and an underlying cause for the exception.
     *
     * @param msg the message to be associated with the exception (and
     * subsequently thrown)
     * @param cause  the throwable that serves as the original cause of this
     * exception.
     */
    public IQueryServicesRuntimeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
    * Create exception with a new message holder.
    */
    @SASScope
    public IQueryServicesRuntimeException(MessageFormatter message) {
        _formattedMessage = message;    // Set message
    }

    /**
     * This constructor permits an exception to be constructed with both a
     * message and an underlying cause for the exception.
     *
     * @param message the message to be associated with the exception (and
     * subsequently thrown)
     * @param cause  the throwable that serves as the original cause of this
     * exception.
     */
    @SASScope
    public IQueryServicesRuntimeException(MessageFormatter message, Throwable cause)
    {
        // The formatter replaces the detail message, so super(cause) is used and the Throwable's
        // own message is ignored while the formatter is set.
        super(cause);
        _formattedMessage = message; // Set message
    }

    private MessageFormatter _formattedMessage = null;

    @SASScope
    public static MessageFormatter newMessage(ClassLoader classLoader, // NO_UCD
            String bundleName, String resourceName, Object[] args) {
        return new ResourceMessageFormatter(classLoader, bundleName, resourceName, args);
    }

    @SASScope
    public static MessageFormatter newMessage(String bundleName, String resourceName, Object[] args) {
        return new ResourceMessageFormatter(bundleName, resourceName, args);
    }

    @SASScope
    public static MessageFormatter newMessage(RBBase rb, String resourceName, Object[] args) {
        return new RBMessageFormatter(rb, resourceName, args);
    }

    /**
    * Set message.
    * @param message New message
    */
    @SASScope
    public void setMessage(MessageFormatter message) {
        _formattedMessage = message;    // Set message
    }

    /**
    *
    * {@inheritDoc}
    */
    @Override
    public String getMessage() {
        return getMessage(null);    // Use default locale
    }

    /**
     *
     * @param locale The locale that should be used to translate messages
     * @return The exception message as of raised in the requested locale
     */
    @SASScope
    public String getMessage(Locale locale) {
        String message = null;
        // Same fallback as IQueryServicesException.getMessage: formatter errors are turned into
        // text, and a null string message falls back to the cause's message.
        if (_formattedMessage != null) {
            try {
                message = _formattedMessage.getMessage(locale);
            } catch (IllegalArgumentException iae) {
                message = _formattedMessage.getMessageInfo() + ", " + iae.getLocalizedMessage(); //$NON-NLS-1$
            } catch (MissingResourceException mre) {
                message = _formattedMessage.getMessageInfo() + ", " + mre.getLocalizedMessage(); //$NON-NLS-1$
            }
        } else {
            message = super.getMessage();
            if (message != null)
                return message;
            Throwable cause = getCause();
            message = toMessage(cause, locale);
        }
        return message;
    }

    /**
     * Returns the full error message, including any reasons.
     *
     * This is equivalent to <code>getDetailMessage(null, 0, ex)</code>.
     * @return the full error message, including any reasons.
     */
    @SASScope
    public String getDetailMessage() {
        return IQueryServicesException.getDetailMessage(null, 0, this);
    }

    /**
     * Returns the full error message, including any reasons.
     *
     * This is equivalent to <code>getDetailMessage(locale, 0, ex)</code>.
     * @param locale The locale to use when searching for localized descriptions for reasons.
     * The default locale is used if you pass null for locale.
     * @return the full error message, including any reasons.
     */
    @SASScope
    public String getDetailMessage(Locale locale) {
        return IQueryServicesException.getDetailMessage(locale, 0, this);
    }

    /**
     * Returns the full error message, including any reasons and if requested, all the SAS logs.
     *
     * This is equivalent to <code>getDetailMessage(locale, flags, ex)</code>.
     * @param locale The locale to use when searching for localized descriptions for reasons.
     * The default locale is used if you pass null for locale.
     * @param flags A combination of flags that control what information to return.
     * <ul>
     *   <li><code>DETAILED_MSG_BASE_SUPPORT</code> - base information</li>
     *   <li><code>DETAILED_MSG_INCLUDE_REASONS</code> - Includes any reasons stored with this object.</li>
     *   <li><code>DETAILED_MSG_INCLUDE_SAS_LOGS</code> - Includes the combined SAS logs found by getSASLog().</li>
     *   <li><code>DETAILED_MSG_INCLUDE_STACK_TRACE</code> - Includes the stack trace of the outermost
     *   ChainedException.</li>
     * </ul>
     * @return the full error message, including any reasons and if requested SAS logs.
     */
    @SASScope
    public String getDetailMessage(Locale locale, int flags) {
        return IQueryServicesException.getDetailMessage(locale, flags, this);  
    }

    @Override
    @SASScope
    public String toString() {
    return toString(null);  // Use default locale
    }

    /**
     * {@link LocalizableToStringInterface#toString(Locale)}
     */
    @SASScope
    public String toString( java.util.Locale locale )
    {
        StringBuffer buffer = new StringBuffer();
        toStringBuffer(this, buffer, locale);
        return buffer.toString();
    }



    @SASScope
    public Throwable getRootException()
    {
        return ChainedException.getRootException( this );
    }


    @SASScope
    public Throwable getTargetException()
    {
        return ChainedException.getTargetException( this );
    }


    /**
     * Re-setting the same cause is a no-op returning this; a different cause still goes through
     * Throwable.initCause and its checks.
     */
    @Override
    @SASScope
    public synchronized Throwable initCause( Throwable cause )
    {
        Throwable currCause = getCause();
        if( currCause != null && cause == currCause )
            return this;

        return super.initCause( cause );
    }




    /**
     * Appends the name classname and message (if present) of the
     * <code>throwable</code> to the supplied stringbuffer.
     *
     * @param throwable the exception which is to be converted to a string
     * representation.
     * @param stringBuffer  the StringBuffer to which the string representation
     * is to be appended.
     * @param locale the locale which is to be used to translate messages
     * @return The supplied string buffer or a new StringBuffer if the supplied
     * one was <code>null</code>.
     */
    @SASScope
    protected static StringBuffer toStringBuffer( Throwable throwable, StringBuffer stringBuffer,
                                                  java.util.Locale locale )
    {
    // A null buffer is replaced by a new one, so callers must use the returned buffer rather than
    // the argument.
    if( stringBuffer == null )
        {
        stringBuffer = new StringBuffer();
    }

    stringBuffer.append( throwable.getClass().getName() );

    String message = toMessage(throwable, locale);

    if( message != null )
    {
        stringBuffer.append( ": " ); //$NON-NLS-1$
        stringBuffer.append( message );
    }

    return stringBuffer;
}

    @SASScope
    protected static String toMessage(Throwable throwable, java.util.Locale locale) {
        String message = null;
        if(throwable instanceof IQueryServicesException){
            message = ((IQueryServicesException)throwable).getMessage(locale);
        }else if(throwable instanceof IQueryServicesRuntimeException){
            message = ((IQueryServicesRuntimeException)throwable).getMessage(locale);
        }else if( throwable instanceof LocalizableException){
            if(locale == null)
                message = ((LocalizableException)throwable).getMessage();
            else
                message = ((LocalizableException)throwable).getMessage(locale);
        }else if( throwable != null ) {
            message = throwable.getLocalizedMessage();
        }

        return message;
    }
}
