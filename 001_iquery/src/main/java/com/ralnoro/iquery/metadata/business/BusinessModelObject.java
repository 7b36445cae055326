package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

/**
 * An object that belongs to a business model: a data source, a business item or a business
 * rule. It has an identity within its model, refers to resources, and can be persisted with its
 * model. It is also a resource itself, which other objects (of this or of models based on it)
 * refer to and which a model can replace by another. It listens to the changes of the objects
 * it is based on.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessModelObject extends ModelItemWithIdentity, BusinessModelResource, BusinessModelResourceReferencer,
        PropertyChangeListener {

    /**
     * @return the model this object belongs to, or null if it belongs to none.
     */
    @SASScope("ALL")
    public BusinessModel getBusinessModel();

    /**
     * @return true if the object has been added to its business model.
     */
    @SASScope("ALL")
    public boolean isContainedInBusinessModel();

    /**
     * @return true if the object no longer belongs to a model that holds it.
     */
    @SASScope("ALL")
    public boolean isOrphaned();

    /**
     * @return true if the identifier of the object is legal and unique in its model.
     */
    @SASScope("ALL")
    public boolean isIDOK();

    /**
     * @return true if the object may not be changed.
     */
    @SASScope("ALL")
    public boolean isReadOnly();

    /**
     * @return the label of the object.
     */
    @SASScope("ALL")
    public String getLabel();

    /**
     * @return the description of the object.
     */
    @SASScope("ALL")
    public String getDescription();

    /**
     * @return when the object was created.
     */
    @SASScope("ALL")
    public Date getCreated();

    /**
     * @return when the object was last changed.
     */
    @SASScope("ALL")
    public Date getUpdated();

    /**
     * @return the extended attributes of the object, or null.
     */
    @SASScope("ALL")
    public EntityInterface getExtendedAttributes();

    /**
     * @param attrEntity the extended attributes of the object.
     * @throws MetadataException if the object may not be changed.
     */
    @SASScope("ALL")
    public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException;

    /**
     * @return true if the object may be persisted.
     */
    @SASScope("ALL")
    public boolean isPersistable();

    /**
     * @return the reasons the object may not be persisted; empty if it may.
     */
    @SASScope("ALL")
    public List getReasonsNotPersistable();

    /**
     * @return a copy of the object.
     * @throws CloneNotSupportedException if the object cannot be copied.
     */
    @SASScope("ALL")
    public Object clone() throws CloneNotSupportedException;
}
