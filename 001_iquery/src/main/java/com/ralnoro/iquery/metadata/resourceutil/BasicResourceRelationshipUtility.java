package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.MappingChangedListener;
import com.ralnoro.services.information.MetadataServerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the relationships between logical business objects in
 * the business model, whether those resources are runtime resources or
 * metadata entities.
 * The logic within this class exposes the ability to query direct physical relationships,
 * get the children for a specific logical business object and type and to get a list of
 * all direct replacements for a specific logical item.
 *
 */
public class BasicResourceRelationshipUtility
{
    private Set _logicalObjlisteners;
    private ModelResourceToBasicResourcelMappingManager _mappingManager = null;
    private MetadataServerInterface _server = null;

    private BasicResourceResourceResolutionTypeComparator _comparator = null;

    public BasicResourceRelationshipUtility(ModelResourceToBasicResourcelMappingManager mgr, MetadataServerInterface server)
    {
        _mappingManager = mgr;
        _server = server;
        _comparator = new BasicResourceResourceResolutionTypeComparator();
    }

   /**
     * Get the parent for this BasicResource, following the physical relationships
     * of the mapped physical resource.
     *
     * @return the parent resource, or null if there is none.
     */
    public BasicResource getParent(BasicResource child) throws MetadataException
    {
            BasicResource parent = null;
            // Both ends map through the physical layer, so a child with no physical mapping, or a
            // parent with no BasicResource mapping, yields null.
            PhysicalResource oma_child = _mappingManager.getPhysicalResourceMapping(child);
            if(oma_child != null)
            {
                PhysicalResource oma_parent = _mappingManager.getRelationshipUtility().getParent(oma_child);
                if(oma_parent != null)
                {
                    parent = _mappingManager.getMappedBasicResource(oma_parent);
                }
            }
            return parent;
    }

    /**
     * Returns a list of the child objects of the specified parent derived from the
     * physical resources. This is accomplished by looking up the physical
     * child resources associated with the parent object and mapping them back
     * to BasicResources.
     *
     * @param parent object to get child elements for.
     * @param type the child type to be retrieved.
     * @param restrictingObject object whose physical resource restricts the children returned.
     * @return list of child elements
     */
    public List getChildren(BasicResource parent, ExternalResourceType type, BasicResource restrictingObject) throws MetadataException
    {

        List returnChildren = new ArrayList();
        PhysicalResource oma_parent = _mappingManager.getPhysicalResourceMapping(parent);
        if(oma_parent != null)
        {
            // restrictingObject must not be null, since its physical resource is read
            // unconditionally.
            List physicalList = _mappingManager.getRelationshipUtility().getChildren(oma_parent, type, restrictingObject.getPhysicalResource());
            // The mapped list replaces the empty default; with no physical parent an empty list is
            // returned.
            returnChildren = _mappingManager.getMappedBasicResources(physicalList);
        }

        return returnChildren;
    }

    /**
     * Return the resourceType for the specified LO.  This is
     * simply a wrapper around ExternalResourceType.getType() on the mapped physical resource.
     *
     * @param sourceObject
     * @return ExternalResourceType
     */
    public ExternalResourceType getResourceType(BasicResource sourceObject)
    {
        ExternalResourceType returnValue = null;

        PhysicalResource res = _mappingManager.getPhysicalResourceMapping(sourceObject);

        if(res != null)
        {
            returnValue = ExternalResourceType.getType(res);
        }

        return returnValue;
    }

    public List getDirectReplacementObjects(BasicResource sourceObject) throws MetadataException
    {
        PhysicalResource physicalObject = _mappingManager.getPhysicalResourceMapping(sourceObject);
        // The physical object is passed even when null; how that is handled depends on the
        // relationship utility.
        List omaReplacements = _mappingManager.getRelationshipUtility().getDirectReplacments(physicalObject, _server);
        List returnList = _mappingManager.getMappedBasicResources(omaReplacements);

        return returnList;
    }

    public void addLogicalMappingChangedListener(MappingChangedListener listener)
    {
        if (_logicalObjlisteners == null)
            _logicalObjlisteners = new LinkedHashSet();
        // A LinkedHashSet keeps listeners in registration order and drops repeated registrations.
        _logicalObjlisteners.add(listener);
    }

    public void removeLogicalMappingChangedListener(MappingChangedListener listener)
    {
        if (_logicalObjlisteners != null)
            _logicalObjlisteners.remove(listener);
    }

    public Collection getLogicalMappingListeners()
    {
        Collection listeners = null;

        if(_logicalObjlisteners != null)
            listeners = _logicalObjlisteners;
        else
            listeners = Collections.EMPTY_LIST;

        return listeners;
    }

    /**
     * Compare two LogicalObjects for equality.
     * @return true if both objects are considered equal
     */
    public boolean isEqual(BasicResource sourceObject, BasicResource lo, boolean validateParents) throws MetadataException
    {
        boolean same = false;

       // When exactly one argument is null the result stays false without any lookup.
       if ((sourceObject == null && lo == null) || (sourceObject != null && lo != null))
            {
                PhysicalResource oS = _mappingManager.getPhysicalResourceMapping(sourceObject);
                PhysicalResource oT =  _mappingManager.getPhysicalResourceMapping(lo);

                // Physical equality is used only when both map to physical resources; otherwise
                // BasicResource.equals decides, and two nulls count as equal.
                if ((oS != null) && (oT != null))
                    same = _mappingManager.getRelationshipUtility().isEqual(oS, oT, validateParents);
                else
                    same = sourceObject == null ? lo == null : sourceObject.equals(lo);
            }
        return same;
    }

    public BasicResourceResourceResolutionTypeComparator getTypeComparator()
    {
        return _comparator;
    }

    /*
    * Encapsulates a comparator that will query the known ExternalResourceType order.
    */
    private class BasicResourceResourceResolutionTypeComparator extends IQModelImplUtilities implements Comparator<BasicResource>
    {
        /**
         * Compares its two arguments for order.  Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.<p>
         *
         * @param o1 the first object to be compared.
         * @param o2 the second object to be compared.
         * @return a negative integer, zero, or a positive integer as the
         * 	       first argument is less than, equal to, or greater than the
         *	       second.
         */
        public int compare(BasicResource o1, BasicResource o2)
        {
            // Identical references, including two nulls, compare as equal; nulls sort before any
            // resource.
            if (o1 == o2)
              //null handling, this is here to make sure the contract for comparator is followed:
                // compare(x, y) == -compare(y, x) for all x and y
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                    return 1;

            return doCompare(o1, o2);
        }

        /**
         * Call ExternalResourceType's compareTo() method on the resource types of both objects.
         */
        private int doCompare(BasicResource lo1, BasicResource lo2)
        {
            ExternalResourceType type1 = BasicResourceRelationshipUtility.this.getResourceType(lo1);
            ExternalResourceType type2 = BasicResourceRelationshipUtility.this.getResourceType(lo2);

            // Resources without a mapped physical resource have a null type and sort first;
            // otherwise the ExternalResourceType order decides.
            if (type1 == type2)
                  return 0;
              else
              {
                  if (type1 == null)
                      return -1;
                  else
                  {
                      if (type2 == null)
                          return 1;
                      else
                          return type1.compareTo(type2) ;
                  }
              }
        }
    }
}
