/*
 * Signals failures while retrieving query data, such as a missing query or strategy or a failed
 * result set fetch. Each constructor passes its arguments unchanged to the matching
 * IntelligentQueryException constructor, which keeps the message, cause and reasons.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

@SASScope("ALL")
@SubjectToChange
public class DataRetrievalException extends IntelligentQueryException {
    /**
     * Fixed serialization version; changing it stops older serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    @SASScope
    public DataRetrievalException(String message) {
        super(message);
    }

    /**
     * Cause comes first here, but after the message in the MessageFormatter variant.
     */
    @SASScope
    public DataRetrievalException(Throwable rootCause, String message) {
        super(rootCause, message);
    }

    @SASScope
    public DataRetrievalException(MessageFormatter message, Exception e) {
        super(message, e);
    }

    @SASScope
    public DataRetrievalException(MessageFormatter messageRef) {
        super(messageRef);
    }
    
    @SASScope
    public DataRetrievalException(MessageFormatter messageRef, List<Reason> reasons) {
        super(messageRef, reasons);
    }
}
