package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * The choice of a replacement for one source resource among its candidates.
 */
public interface ObjectReplacementInterface {

    /**
     * @return the resource to replace
     */
    BasicResource getSourceObject();

    /**
     * @return the type of the resource to replace
     */
    ExternalResourceType getObjectType();

    /**
     * @return the candidates that can replace the source
     * @throws MetadataException if the candidates cannot be found
     */
    List getReplacementObjects() throws MetadataException;

    /**
     * @return the chosen replacement, or null if none is chosen
     * @throws MetadataException if the candidates cannot be found
     */
    BasicResource getReplacementObject() throws MetadataException;

    /**
     * Chooses the candidate that is the same resource as the given one, or none when no single
     * candidate is.
     *
     * @param replacement the wanted replacement
     * @throws MetadataException if the candidates cannot be found
     */
    void setReplacementObject(BasicResource replacement) throws MetadataException;
}
