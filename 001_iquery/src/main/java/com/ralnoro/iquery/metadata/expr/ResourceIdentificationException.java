package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * This exception is thrown when errors are encountered resolving an expression
 * into identifiers during resource identification and replacement.
 */
@SASScope("ALL")
@SubjectToChange
public class ResourceIdentificationException extends MetadataException
{

    /**
     * Constructs a ResourceIdentificationException with a message
     * describing the error.
     *   
     * @param msg
     * The message describing the error
     * @param scope 
     *              The scope being resolved for
     * @param startIndex 
     *              the index of the text string where the problem starts
     * @param endIndex 
     *              the index of the text string where the problem ends
     */
    @SASScope()
    public ResourceIdentificationException(MessageFormatter msg, 
                                           ResourceScope scope, int startIndex, int endIndex)
    {
        super(msg);
        this._errors = new ArrayList();
        // Wraps the single problem as a one-element error list, so getErrors() gives the same
        // shape from both constructors.
        this._errors.add(new ResourceIdentificationError(msg, scope, startIndex, endIndex));        
    }


    /**
     * Constructs a ResourceIdentificationException with a message
     * describing the error.
     *  
     * @param msg
     * The message describing the error
     * @param errors
     * The list of ResourceIdentificationError objects
     */
    @SASScope()
    public ResourceIdentificationException(MessageFormatter msg, List errors)
    {
        super(msg);
        // Stores the caller's list itself, with no copy. It may be null, and then getErrors()
        // returns null.
        this._errors = errors;
        
    }

    /**
     * Retrieve the error collection
     * @return List The errors on finding resources for 
     * a specified string expression based on a specified
     * scope.  The return type is a List of 
     * ResourceIdentificationError objects.
     * 
     */
    @SASScope("ALL")
    @SubjectToChange  
    public List getErrors()
    {
        // Returns the live list, so changes made by a caller show up in this exception.
        return this._errors;
    }

    private static final long serialVersionUID = 1L;

    private List _errors;
}
