package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Describes an aggregate (summary) function found in an expression text, such as SUM or
 * COUNT. It is the second keyword of an aggregate node, after the name as it was written.
 */
public class AggregateDefinition {

    /** The summary functions of SAS SQL, by their upper-case names. */
    private static final Set AGGREGATES = new HashSet(Arrays.asList(new String[] {
            "AVG", "MEAN", "COUNT", "FREQ", "N", "NMISS", "MAX", "MIN", "SUM", "CV", "CSS", "PRT", //$NON-NLS-1$ ...
            "RANGE", "STD", "STDERR", "SUMWGT", "T", "USS", "VAR" }));

    private final String _functionKeyword;

    private AggregateDefinition(String functionKeyword) {
        _functionKeyword = functionKeyword;
    }

    /**
     * Returns the definition of the aggregate function with the given name, in any case.
     *
     * @param name the function name as written
     * @return the definition, or null when the name is not that of an aggregate function
     */
    public static AggregateDefinition forName(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.trim().toUpperCase(Locale.ENGLISH);
        // Each call returns a new definition. Unknown names, including the empty string, give
        // null.
        return AGGREGATES.contains(upper) ? new AggregateDefinition(upper) : null;
    }

    /**
     * Returns the name of the function in upper case, whatever case it was written in.
     *
     * @return e.g. "FREQ" for "freq"
     */
    public String getFunctionKeyword() {
        return _functionKeyword;
    }

    public String toString() {
        return _functionKeyword;
    }
}
