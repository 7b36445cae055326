package com.ralnoro.iquery;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.iquery.util.impl.ResourceMessageFormatter;
import com.ralnoro.text.LocalizableException;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.RBBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * Checked exception that carries an optional localizable message formatter, an immutable list of
 * reasons and at most one SAS log, and renders the whole cause chain with getDetailMessage.
 */
@SASScope("ALL")
@SubjectToChange
public class IQueryServicesException extends Exception implements LocalizableToStringInterface {

    private static final long serialVersionUID = 1L;

    /** base information */
    @SASScope
    public static final int DETAILED_MSG_BASE_SUPPORT = 0x0000;
    /** Includes any reasons stored with this object. */
    @SASScope
    public static final int DETAILED_MSG_INCLUDE_REASONS = 0x0001;
    /** Includes the combined SAS logs found by getSASLog(). */
    @SASScope
    public static final int DETAILED_MSG_INCLUDE_SAS_LOGS = 0x0002;
    /** Includes the stack trace of the outermost
     * ChainedException. */
    @SASScope
    public static final int DETAILED_MSG_INCLUDE_STACK_TRACE = 0x0004;
    /** Includes all the information (can produce a lengthy message). */
    @SASScope
    public static final int DETAILED_MSG_ALL_SUPPORT = DETAILED_MSG_INCLUDE_REASONS
            | DETAILED_MSG_INCLUDE_SAS_LOGS | DETAILED_MSG_INCLUDE_STACK_TRACE;

    private static final String NEWLINE = "\n";
    private static final String INDENTATION = "  ";

    @SASScope
    protected final List<Reason> _reasons;

    public IQueryServicesException(String message) {
        super(message);
        _formattedMessage = null;
        _reasons = Collections.emptyList();
    }

    @SASScope
    public IQueryServicesException(String message, List<Reason> reasons) {
        super(message);
        _formattedMessage = null;
        _reasons = (reasons != null) ? Collections.unmodifiableList(reasons) : Collections.<Reason> emptyList();
    }

    public IQueryServicesException(String message, Throwable cause) {
        super(message, cause);
        _formattedMessage = null;
        _reasons = Collections.emptyList();
    }

    @SASScope
    public IQueryServicesException(MessageFormatter message) {
        _formattedMessage = message;
        _reasons = Collections.emptyList();
    }

    @SASScope
    public IQueryServicesException(MessageFormatter message, List<Reason> reasons) {
        _formattedMessage = message;
        _reasons = (reasons != null) ? Collections.unmodifiableList(reasons) : Collections.<Reason> emptyList();
    }

    @SASScope
    public IQueryServicesException(MessageFormatter message, Throwable cause) {
        super(cause);
        _formattedMessage = message;
        _reasons = Collections.emptyList();
    }

    private MessageFormatter _formattedMessage = null;

    @SASScope
    public static MessageFormatter newMessage(ClassLoader classLoader, String bundleName, // NO_UCD
            String resourceName, Object[] args) {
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

    @SASScope
    public void setMessage(MessageFormatter message) {
        _formattedMessage = message;
    }

    @Override
    @SASScope
    public String getMessage() {
        return getMessage(null);
    }

    /**
     * Returns the full error message, including any reasons.
     *
     * This is equivalent to <code>getDetailMessage(null, 0, ex)</code>.
     * @return the full error message, including any reasons.
     */
    @SASScope
    public String getDetailMessage() {
        return getDetailMessage(null, 0, this);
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
        return getDetailMessage(locale, 0, this);    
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
        return getDetailMessage(locale, flags, this);    
    }

    //We only need to output the root message once.
    @SASScope
    public static String getDetailMessage(Locale locale, int flags, Throwable exception) {
    	Throwable topException = exception;
    	int displayflags = flags;
    	// Holds every message already written, so a message repeated further down the chain is
    	// printed once; the root message goes in first so the top and middle links are tested
    	// against it.
    	List msgArray = new ArrayList(); 
    	String text = null;
    	Throwable rootException = ChainedException.getRootException(topException);
        StringBuilder builder = new StringBuilder();
        boolean getTrace = false;
        if ((displayflags & DETAILED_MSG_INCLUDE_STACK_TRACE) != 0)
			getTrace = true;
		String rootExceptionMessage = IQueryServicesException.getMessage(rootException, locale);
		msgArray.add(rootExceptionMessage);
		
		boolean isChainedException = true;		
		// Without a cause chain, or when the top message equals the root message, only the root
		// block is written and the top header, top trace and intermediate links are skipped.
		if( topException == rootException ) {
			isChainedException = false;
		} else {
			String topExceptionMessage = IQueryServicesException.getMessage(topException, locale);
			if (msgArray.contains(topExceptionMessage)){//the message is the same as the root message;
				isChainedException = false;
			}else{// the message differs from the root message, continue.
				msgArray.add(topExceptionMessage);
				text = toMessageString(topException, topExceptionMessage);
			}
		}
		
		//print stack from top to root.
         StackTraceElement[] topTrace = null;
	     if(isChainedException) {//build the top exception stack trace and print it.	 	
		    builder.append(NEWLINE + IQDataServicesResourceBundle.getStringResource("IQueryServicesException.TopException.txt") + NEWLINE).append("[ " + text + " ]" + NEWLINE);
	        if( getTrace == false){
	        	builder.append(NEWLINE);
	        }else{
	        	topTrace = topException.getStackTrace();
	        	for (int i = 0; i < topTrace.length; i++) {
	        		builder.append("\tat " + topTrace[i] + "\n");
	        	}
	        	builder.append(NEWLINE);
	        }
	        //print reasons of top exception 	
	        builder.append(outputReasons(topException, locale, displayflags));
	        //build the rest exception stack trace and print it.
	        Throwable next = null;
	        // Walks from the first target down to the root but stops before the root, which is
	        // written separately below; a link whose message was already seen is shown only if it
	        // carries reasons, with a blank message.
	        for (next = ChainedException.getTargetException(topException); next != null && next != rootException; next = ChainedException.getTargetException(next)) {
	        	String message = IQueryServicesException.getMessage(next, locale);
	        	if (!msgArray.contains(message)){//a message not printed yet.
	        		msgArray.add(message);
	                builder.append("[ " + toMessageString(next, message) + " ]" + NEWLINE).append(outputReasons(next, locale, displayflags));
	        	}
	        	else if(next instanceof IQueryServicesException){  //print reasons
	        	     List<Reason> reasons=((IQueryServicesException)next).getReasons();
	        	     if (reasons.size()>0){
	                	builder.append("[ " + toMessageString(next, " ") + " ]" + NEWLINE).append(outputReasons(next, locale, displayflags));
	        	     }	        	
	        	}
	        }
	        // Size above one means at least the top message was added beside the root, so a blank
	        // line separates the chain from the root header.
	        if( msgArray.size()>1 ){
	        	builder.append(NEWLINE);
	        }
        	builder.append(IQDataServicesResourceBundle.getStringResource("IQueryServicesException.RootException.txt") + NEWLINE);
	     } 
	     //build the root exception stack trace and print it.	 
		 text = toMessageString(rootException, rootExceptionMessage);
		 builder.append( "[ " + text + " ]" + NEWLINE);
			if (getTrace) {
			 //print the stack trace.
			StackTraceElement[] nextTrace = rootException.getStackTrace();
			// Trims the frames the root trace shares with the top trace, compared from the
			// outermost frame inward. For a root trace of 10 frames whose last 4 equal the top
			// trace's last 4, m ends at 5, frames 0 to 5 are printed and the summary line reports
			// 4 common frames.
			int m = nextTrace.length - 1;
			int n=0;
			// topTrace is set only when the chain was printed and traces were requested; otherwise
			// the full root trace is written.
			if(topTrace!=null){
				n = topTrace.length - 1;
	            while (m >= 0 && n >=0 && nextTrace[m].equals(topTrace[n])) {
	                m--; n--;
	            }
	            int framesInCommon = nextTrace.length - 1 - m;
	            for (int i=0; i<=m; i++){
	            	builder.append("\tat " + nextTrace[i] + "\n");
	            }
	            if (framesInCommon != 0){
	            	builder.append("\t... " + framesInCommon + " " +IQDataServicesResourceBundle.getStringResource("IQueryServicesException.NextedMessage.txt") + "\n");
	            }
			}else{
	        	for (int i = 0; i < nextTrace.length; i++) {
	        		builder.append("\tat " + nextTrace[i] + "\n");
	        	}
			}
        	builder.append(NEWLINE);
	       }
	     //print root exception's reasons and SAS logs;
	     builder.append(outputReasons(rootException, locale, displayflags));
	     builder.append(outputLog(displayflags, rootException));

		 String returnValue= builder.toString();
		 builder = null;
		 return returnValue;
    }

    /**
     * Formats "ClassName: message", or only the class name when msg is null.
     */
    private static String toMessageString(Throwable throwable, String msg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(throwable.getClass().getName());
        if (msg != null) {
            buffer.append(": ").append(msg); //$NON-NLS-1$
        }
        return buffer.toString();
    }

    /**
     * Returns an empty string when the reasons flag is off, the exception is of another type or it
     * has no reasons; reasons whose string is null are skipped but the header is still written.
     */
    private static String outputReasons(Throwable exception, Locale locale, int flags) {
        StringBuilder builder  = new StringBuilder();
    	if( (flags & DETAILED_MSG_INCLUDE_REASONS) != 0 && exception instanceof IQueryServicesException ) {
    		List<Reason> reasons = ((IQueryServicesException)exception).getReasons();
    		if( !reasons.isEmpty() ) {
                builder.append(INDENTATION).append(IQDataServicesResourceBundle.getStringResource("IQueryServicesException.Reasons.txt")).append( NEWLINE );
    			for (Reason iter: reasons) {
                    String message = iter.getReasonString(locale);
    				if (message != null)
    					builder.append(INDENTATION).append(" ").append(message).append(NEWLINE);
    			}
                builder.append( NEWLINE );
    		}
    	}
    	return builder.toString();
    }

    /**
     * Uses getSASLog(true, true), so the log combines those of the IQueryServicesException causes;
     * each log line is indented and empty lines are dropped by the tokenizer.
     */
    private static String outputLog(int flags, Throwable exception) {
        StringBuilder builder = new StringBuilder();
    	if( ( flags & DETAILED_MSG_INCLUDE_SAS_LOGS ) != 0 && exception instanceof IQueryServicesException ) {
    		String saslog = ((IQueryServicesException)exception).getSASLog(true, true);
    		if(saslog != null) {
    	        String logText = IQDataServicesResourceBundle.getStringResource("IQueryServicesException.SASLOG.txt");
                builder.append(INDENTATION).append(logText).append(NEWLINE);
                StringTokenizer st = new StringTokenizer(saslog, NEWLINE, false);
                while (st.hasMoreTokens()) {
                    builder.append(INDENTATION).append(st.nextToken()).append(NEWLINE);
                }
                builder.append("   /* =================================== */").append(NEWLINE).append(NEWLINE);
    		}
    	}
    	return builder.toString();
    }

	/**
	 * Package-level twin of IQueryServicesRuntimeException.toMessage; returns null for a null
	 * throwable.
	 */
	static String getMessage(Throwable throwable, Locale locale) {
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
	
    @SASScope
    public String getMessage(Locale locale) {
        String message = null;
        // A formatter that cannot build the text, through bad arguments or a missing resource,
        // yields its message info plus the error text instead of throwing out of getMessage.
        if (_formattedMessage != null) {
            try {
                message = _formattedMessage.getMessage(locale);
            } catch (IllegalArgumentException iae) {
                message = _formattedMessage.getMessageInfo() + ", " + iae.getLocalizedMessage(); //$NON-NLS-1$
            } catch (MissingResourceException mre) {
                message = _formattedMessage.getMessageInfo() + ", " + mre.getLocalizedMessage(); //$NON-NLS-1$
            }
        } else {
            // When no formatter is set, a plain string message wins; only if it is null is the
            // message taken from the cause.
            message = super.getMessage();
            if (message != null) {
                return message;
            }
            Throwable cause = getCause();
            message = IQueryServicesRuntimeException.toMessage(cause, locale);
        }
        return message;
    }

    @Override
    @SASScope
    public String toString() {
        return toString(null);
    }

    @SASScope
    public String toString(Locale locale) {
        StringBuffer buffer = new StringBuffer();
        IQueryServicesRuntimeException.toStringBuffer(this, buffer, locale);
        return buffer.toString();
    }

    @SASScope
    public Throwable getRootException() {
        return ChainedException.getRootException(this);
    }

    @SASScope
    public Throwable getTargetException() {
        return ChainedException.getTargetException(this);
    }

    @Override
    @SASScope
    public synchronized Throwable initCause(Throwable cause) {
        Throwable currCause = getCause();
        // Passing the current cause again returns this instead of failing, since
        // Throwable.initCause rejects a second call once a cause is set.
        if (currCause != null && cause == currCause) {
            return this;
        }
        return super.initCause(cause);
    }

    /**
     * @return the reasons for the exception.
     */
    public List<Reason> getReasons() {
        return _reasons;
    }

    /**
     * @return the first reason code.
     * @deprecated Please use getReasons() to retrieve all reason codes.
     */
    @Deprecated
    public Reason getFirstReason() {
        Reason outReason = null;
        if (!_reasons.isEmpty()) {
            outReason = _reasons.get(0);
        }
        return outReason;
    }

    /**
     * @param reasonCode A reason code to look for.
     * @param subreasonCode A sub reason code to look for.
     * @return Whether this set of reason codes exists in any of its reasons; false otherwise.
     */
    public boolean hasReasonWithCodes(int reasonCode, int subreasonCode) {
        for (Reason reason : _reasons) {
            if (reason.getReason() == reasonCode && reason.getSubReason() == subreasonCode) {
                return true;
            }
        }
        return false;
    }

    private String _sasLog;

    @SASScope
    public void setSASLog(String sasLog) {
    	// A null log is ignored; a second non-null log throws IllegalStateException, so the log is
    	// set at most once.
    	if (sasLog == null) {  // Just ignore null log
    		return;
    	}
        if (_sasLog != null) {
            throw new IllegalStateException(IQDataServicesResourceBundle.getStringResource("IQueryServicesException.setSASLog.txt")); //$NON-NLS-1$
        }
        _sasLog = sasLog;
    }

    public String getSASLog() {
        return getSASLog(false, false);
    }

	/**
	 * Retrieves the SAS log of this exception.
	 * 
	 * <p>
	 * If searchCauses is true, the chain of target exceptions is walked until an
	 * IQueryServicesException other than this object is found, and its log is
	 * retrieved recursively with the same arguments.
	 * 
	 * <p>
	 * If such a log is found and combineLogs is true, this object's log is appended
	 * to it (separated by a new line character) unless it is already contained in it.
	 * If combineLogs is false, the found log is returned. If no log is found, this
	 * object's log is returned.
	 * 
	 * @param searchCauses if true, then searches the chain of target exceptions
	 * @param combineLogs if true, then combine the found log and this object's log.
	 * Otherwise return only the found log, or this object's log if none is found.
	 * 
	 * @return SAS log, or null if none was set
	 * @see #setSASLog(String)
	 */
    public String getSASLog(boolean searchCauses, boolean combineLogs) {
    	String rootLog = null;
    	String returnedLog;
    	if (searchCauses) {
    		Throwable walk = getTargetException();
    		// Skips causes that are not IQueryServicesException; reaching this object again or the
    		// end of the chain leaves rootLog null.
    		while (walk != null && walk != this && !(walk instanceof IQueryServicesException)) {
    			walk = ChainedException.getTargetException(walk);
    		}
    		if (walk == this || !(walk instanceof IQueryServicesException)) {
    			rootLog = null;
    		} else {
    			rootLog = ((IQueryServicesException)walk).getSASLog(searchCauses, combineLogs);
    		}
    	}
    	if (rootLog != null) {
    		if (combineLogs) {
    			StringBuffer combined = new StringBuffer();
    			combined.append(rootLog);
    			// Appends this object's log only when the cause log does not already contain it,
    			// adding a newline first when the cause log does not end with one.
    			if (_sasLog != null && combined.indexOf(_sasLog) == -1) {
    				if (!rootLog.endsWith(NEWLINE)) {
    					combined.append(NEWLINE);
    				}
    				combined.append(_sasLog);
    			}
    			returnedLog = combined.toString();
    		} else {
    			returnedLog = rootLog;
    		}
    	} else {
    		returnedLog = _sasLog;
    	}
    	return returnedLog;
    }
}
