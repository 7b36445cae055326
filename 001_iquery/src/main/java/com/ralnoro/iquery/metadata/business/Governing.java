package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

/**
	Business rules describe the "rules of the map", for. ex.,
    the syntax-level properties we need to govern on the model
    (or the governing classes might be rules of the domain to
    output only female doctors, etc.)	
*/
@SASScope("ALL") @SubjectToChange
public interface Governing extends BusinessRule {
    /**
     * Event name fired when the output observation limit changes; listeners compare against this
     * exact text.
     */
    @SASScope("ALL") @SubjectToChange
    final static String EVENT_OUTPUT_OBS_CHANGED = "The governing's limit on output observations changed.";
    /**
     * Event name fired when the input observation limit changes; listeners compare against this
     * exact text.
     */
    @SASScope("ALL") @SubjectToChange
    final static String EVENT_INPUT_OBS_CHANGED = "The governing's limit on input observations changed.";
    /**
     * Event name for a change to the execution time limit, which is counted in seconds.
     */
    @SASScope
    final static String EVENT_EXECTION_TIME_LIMIT_CHANGED = "The governing's limit on execution seconds changed.";
    /**
     * Redeclared so callers can clone a Governing rule without a cast; it may throw if cloning is
     * not supported.
     */
    @SASScope
    public Object clone() throws CloneNotSupportedException;    
    /**
     * Copies state from another business model object into this rule and can fail with a
     * MetadataException.
     */
    @SASScope
    public void copy(BusinessModelObject source) throws MetadataException;
    /**
        Retrieve the maximum number of rows to retrieve from a partiular query.
        
        @return The maximum number of rows to retrieve from a partiular query.
    */
    @SASScope("ALL") @SubjectToChange
    public int getOutputObservations();
    /**
        Set the maximum number of rows to retrieve from a partiular query.
    */
    @SASScope("ALL") @SubjectToChange
    public void setOutputObservations(int observations) throws MetadataException;
    /**
        Retrieve the maximum number of input rows to scan while
        checking for output rows.
    */
    @SASScope("ALL") @SubjectToChange
    public int getInputObservations();
    /**
        Set the maximum number of input rows to scan while
        checking for output rows.
    */
    @SASScope("ALL") @SubjectToChange
    public void setInputObservations(int observations) throws MetadataException;
}
