package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

/**
 * Names the resource bundle that holds the messages of this package.
 */
final class Messages {

    /**
     * Holds only a static accessor and is never instantiated.
     */
    private Messages() {
    }

    /**
     * @return the base name of the metadata resource bundle
     */
    static String getBundleName() {
        // Gives the metadata bundle's base name, so this package's messages are read from that
        // bundle.
        return IQMetadataResourceBundle.defaultBundle.getBaseName();
    }
}
