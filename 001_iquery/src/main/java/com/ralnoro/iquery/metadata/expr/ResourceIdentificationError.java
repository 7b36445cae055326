package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableToStringInterface;

import java.util.Locale;

/**
 * This object represents a string representation of an expression 
 * that is in error during resource identification
 */
@SASScope("ALL")
@SubjectToChange  
public class ResourceIdentificationError implements LocalizableToStringInterface
{
    /**
     * Create a ResourceIdentificationError
     *   
     * @param errorMessage
     * @param scope ResourceScope
     * @param startIndex
     * @param endIndex
     */
    @SASScope()
    public ResourceIdentificationError(
        MessageFormatter errorMessage, 
        ResourceScope scope, 
        int startIndex, 
        int endIndex
        )
    {
        // Fields are stored as given. The message may be null, and the indexes are not checked.
        this._errorMessage = errorMessage;
        this._scope = scope;
        this._startIndex = startIndex;
        this._endIndex = endIndex;
    }
    
    /**
     * Get the error message
     */
    @SASScope("ALL")
    @SubjectToChange  
    public MessageFormatter getErrorMessage()
    {
        return this._errorMessage;
    }
    
    /**
     * Get the resource scope
     */
    @SASScope("ALL")
    @SubjectToChange  
    public ResourceScope getScope()
    {
        return this._scope;
    }
    
    /**
     * Get the text string offset of the error
     */
    @SASScope("ALL")
    @SubjectToChange  
    public int getStartIndex()
    {
        return this._startIndex;
    }
    
    /**
     * Get the end text string offset of the error
     */
    @SASScope("ALL")
    @SubjectToChange  
    public int getEndIndex()
    {
        return this._endIndex;
    }

    /**
     * Do a String representation
     */
    @Override
    @SASScope()
    public String toString()
    {
        // Uses the null locale. This returns null, not a string, when there is no message.
        return this.toString(null);
    }

    /**
     * Do a localized String representation
     */
    @SASScope()
    public String toString(final Locale locale)
    {
        if (this._errorMessage == null)
        {
            // Returns null rather than an empty string when there is no message.
            return null;
        }
        return this._errorMessage.toString(locale);
    }

    private ResourceScope _scope;
    private int _startIndex;
    private int _endIndex;
    private MessageFormatter _errorMessage;
}//ResourceIdentificationError
