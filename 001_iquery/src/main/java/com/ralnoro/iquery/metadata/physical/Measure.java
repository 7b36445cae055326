package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A measure of an OLAP cube.
 */
public interface Measure extends OlapItem {

    /**
     * Returns the name of the measure.
     */
    String getMeasureName() throws MetadataException;

    /**
     * Returns the caption of the measure.
     */
    String getMeasureCaption() throws MetadataException;

    /**
     * Returns the MDX unique name of the measure.
     */
    String getMeasureUniqueName() throws MetadataException;

    /**
     * Returns the SAS format of the measure, or null if it has none.
     */
    String getSasFormat() throws MetadataException;
}
