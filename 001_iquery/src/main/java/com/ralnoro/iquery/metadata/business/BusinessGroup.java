package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A named group of objects of a business model, of a given {@link Type}: measures shown
 * together, or filters offered together. A group may hold other groups.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessGroup extends BusinessModelObject, LocalizableModelObject {

    /**
     * The kinds of business group.
     */
    @SASScope("ALL")
    public enum Type {
        /** Measures that are shown together; the group may not hold other groups. */
        GROUPED_MEASURES,
        /** Filters that are offered together, one of them applied at a time. */
        ELASTIC_FILTER
    }

    /** @return the kind of group */
    @SASScope("ALL")
    public Type getType();

    /** @return the objects of the group, in order; a copy the caller may change */
    @SASScope("ALL")
    public List<BusinessModelObject> getItems();

    /**
     * Replaces the objects of the group.
     * @param items the objects, in order
     * @throws MetadataException if the group may not be changed or an object is not of its model
     */
    @SASScope("ALL")
    public void setItems(List<BusinessModelObject> items) throws MetadataException;

    /** @return the groups held by this group */
    @SASScope("ALL")
    public List<BusinessGroup> getContainedGroups();

    /**
     * @param object a model object
     * @param recursive whether the groups held by this group are searched too
     * @return true if the group holds the object
     */
    @SASScope("ALL")
    public boolean contains(BusinessModelObject object, boolean recursive);
}
