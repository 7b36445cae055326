package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Settings of the instructions that submit code for a query to the workspace server.
 */
public final class SubmitInstructionFactory {

    /**
     * System property that turns on dual result sets: results that carry both the formatted
     * and the raw value of each cell.
     */
    public static final String DUAL_RESULT_SET_PROPERTY = IQSystemProperties.PREFIX + "dualResultSet"; //$NON-NLS-1$

    private SubmitInstructionFactory() {
    }

    /**
     * Tells whether the results of a query carry both formatted and raw values.
     *
     * @param dataSelection the query
     * @return true if dual result sets are turned on (and there is a query)
     */
    public static boolean isDualResultSetEnabled(DataSelection dataSelection) {
        // Without a query, dual result sets are off whatever the property says.
        return dataSelection != null && IQSystemProperties.isBooleanPropertyEnabled(DUAL_RESULT_SET_PROPERTY);
    }
}
