package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * A resource that knows where it stands among the external resources: its parent (the table of
 * a column, the library of a table, the server of a library ...), its children of a given type,
 * and whether it is physically the same as another resource.
 */
public interface ResourceRelationshipInterface {

    /** @return the type of this resource */
    public ExternalResourceType getResourceType();

    /** @return true if this resource has a parent resource */
    public boolean hasParentResource();

    /**
     * @return the parent resource, or null
     * @throws MetadataException if it cannot be read
     */
    public PhysicalResource getParentResource() throws MetadataException;

    /** @return true if this resource can have child resources */
    public boolean hasChildResources();

    /**
     * @param type the type of children wanted
     * @return the child resources of that type
     * @throws MetadataException if they cannot be read
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException;

    /**
     * @param usingType the type of the resources that use this one
     * @return the search that finds the resources of that type using this one
     * @throws MetadataException if it cannot be built
     */
    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException;

    /**
     * @param resource another resource
     * @return true if both stand for the same physical resource
     * @throws MetadataException if it cannot be determined
     */
    public boolean isPhysicallyEquivalent(PhysicalResource resource) throws MetadataException;
}
