package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;

/**
 * Support for values that a filter shows under one text (its formatted value) but applies under
 * another (its hidden, unformatted value). Instances are made by
 * {@link HiddenValueSupportFactory#getInstance()}.
 */
@SASScope
public class HiddenValueSupport {

    /**
     * Creates the support; use {@link HiddenValueSupportFactory#getInstance()}.
     */
    HiddenValueSupport() {
        // Package-private, so instances come only through the factory in this package.
        super();
    }
}
