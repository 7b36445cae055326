package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An object that carries extended attributes: an entity of name/value pairs that applications
 * keep with it.
 */
@SASScope("ALL")
@SubjectToChange
public interface ExtendedAttributes {

    /** @return the extended attributes, or null */
    @SASScope("ALL")
    public EntityInterface getExtendedAttributes();

    /**
     * @param attrEntity the extended attributes
     * @throws MetadataException if the object may not be changed
     */
    @SASScope("ALL")
    public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException;
}
