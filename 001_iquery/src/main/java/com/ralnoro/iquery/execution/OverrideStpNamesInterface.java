package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.execution.instructions.StpNames;

/**
 * Implemented by objects (strategies, code generators, query containers) that carry the names
 * to give the data files and filerefs of the stored processes run for a query.
 */
public interface OverrideStpNamesInterface {

    /**
     * Returns the stored process names.
     *
     * @return the names, or null for the default naming
     */
    StpNames getStpNames();

    /**
     * Sets the stored process names.
     *
     * @param stpNames the names, or null for the default naming
     */
    void setStpNames(StpNames stpNames);
}
