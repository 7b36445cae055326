package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.instructions.StpNames;

import java.util.Locale;

/**
 * Implemented by results that take settings of the query after they were built: the
 * computational locale the values were computed in and the names of the stored processes that
 * ran for the query.
 */
public interface ResultSetUpdateInterface {

    /**
     * Sets the locale the result's values were computed in.
     *
     * @param computationalLocale the locale, or null for the default locale
     */
    void setComputationalLocale(Locale computationalLocale);

    /**
     * Returns the locale the result's values were computed in.
     *
     * @return the locale, or null when none was set
     */
    Locale getComputationalLocale();

    /**
     * Sets the names of the stored processes that ran for the query.
     *
     * @param stpNames the stored process names, or null
     */
    void setStpNames(StpNames stpNames);

    /**
     * Returns the names of the stored processes that ran for the query.
     *
     * @return the stored process names, or null when none were set
     */
    StpNames getStpNames();
}
