/*
 * Checks a data selection before generation. A valid selection returns with no effect; an invalid
 * one has each reason logged at ERROR and then causes a GenerationException that carries a message
 * built from all the reasons and the reason list itself.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class can do a check on
 * a give DataSelection and determine if it is valid.    
 */
public class DataSelectionValidationUtil {

    private static final Logger _logger = Logger.getLogger(DataSelectionValidationUtil.class);
    /**
     * Reasons are written to the SummaryROLAPGeneration logger, so they share that class's logging
     * category rather than this class's.
     */
    private static final Logger _rolapLogger = Logger.getLogger(SummaryROLAPGeneration.class);

    public static void checkValid(DataSelection dataSelection)throws GenerationException {
        
        if (!dataSelection.isValid()) {
            List<Reason> reasons = dataSelection.getReasonsNotValid();  
            for( Reason reason : reasons )
            {
                String reasonMessage = reason.getReasonString();
                if( _rolapLogger.isEnabledFor( Level.ERROR ) )
                    _rolapLogger.error( reasonMessage );
            }

            //the generation exception carries all the reasons
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("SQLGeneration.checkValid.invalid.txt");
            // The base message is combined with every reason, so one exception reports all the
            // problems at once, not just the first.
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage,reasons,false);

            GenerationException e = new GenerationException( reasonListFormatter , reasons);

            throw(e);
        }
    }
    
       

}
