package com.ralnoro.iquery.execution;

import java.util.Locale;

/**
 * Implemented by objects (strategies, code generators, query containers, execution contexts)
 * that carry a computational locale overriding the locale of the query they work on.
 */
public interface OverrideLocaleInterface {

    /**
     * Returns the overriding computational locale.
     *
     * @return the locale, or null when the query's own locale applies
     */
    Locale getComputationalLocale();

    /**
     * Sets the overriding computational locale.
     *
     * @param overrideComputationalLocale the locale, or null to use the query's own locale
     */
    void setComputationalLocale(Locale overrideComputationalLocale);
}
