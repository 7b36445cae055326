package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * BasicResource extends IQModelImplUtilities and acts as a general description of the
 * object being represented.  It stores the metadata type, label for the metadata, metadata id,
 * and optionally the PhysicalResource that is associated with this object.
 *
 * This object also contains a set of attributes, name value pairs that are used to describe this class.  For example
 * a column will use its underlying SAS name from Column.getSasName() as its label.
 *
 * Equality is handled by checking the metadata id and type.  If there is an underlying PhysicalResource, that is
 * also verified to be the same.
 *
 */
public class BasicResource extends IQModelImplUtilities implements Comparable
{
    private static final String ATTRIBUTE_TYPE = "Type";
    private static final String ATTRIBUTE_LABEL = "Label";
    private static final String ATTRIBUTE_ID = "Id";
    private static final String ATTRIBUTE_PHYSICALRESOURCETYPE = "PhysicalResourceType";
    
    private String _label = null;
    private String _id = null;
    private String _type = null;
    private Map _attributes = new HashMap();
    private Map _relationships = new HashMap();

    private PhysicalResource _underlyingResource = null;

     private static final Map _nlsComparatorCache = Collections.synchronizedMap(new HashMap());
    /**
     * Constructs a BasicResource from an optional backing physical resource.  The label, type,
     * physical resource type and id are taken from the resource; if there is a backing OMA object,
     * its id and attributes are copied as well.
     *
     * @param resourceObject an optional backing physical resource, can be <strong>null</strong>.
     */
    public BasicResource(PhysicalResource resourceObject) throws MetadataException
    {
        if (resourceObject != null)
        {
            // The Column check must come first, because a column's label is its SAS name rather
            // than the generic resource label.
            _underlyingResource = resourceObject;

            if(_underlyingResource instanceof Column)
            {
                setLabel(((Column)_underlyingResource).getSasName());
            }
            else
                setLabel(_underlyingResource.getLabel());

            ExternalResourceType type = ExternalResourceType.getType(_underlyingResource);
            setType(type.getMetadataType(_underlyingResource));
            // Stored under a key that no setter syncs to a field, so getPhysicalResourceType reads
            // it back from this map.
            _attributes.put(ATTRIBUTE_PHYSICALRESOURCETYPE, type);

            try
            {
                CMetadata rmtjOMAObj = this.getRepositoryObject(_underlyingResource);
                // With a backing repository object, its id wins and its attributes are merged in,
                // and any Id, Label or Type among them overwrites the values set above.
                if (!(rmtjOMAObj == null))
                {
                    setId(rmtjOMAObj.getId());
                    addAttributes(rmtjOMAObj.getAttrs());
                }
                else
                {
                    // Without a repository object the identity string stands in as the id, so
                    // every constructed instance with a resource gets an id.
                    setId(_underlyingResource.getIdentityString());
                   
                }
            }
            catch (RemoteException e)
            {
                // Only RemoteException is wrapped; the label and type set above remain on the
                // half-built object, which is then discarded.
                throw new MetadataException(null, e);
            }
        }
    }

    public Map getAttributes()
    {
        return Collections.unmodifiableMap(_attributes);
    }

    public Object getAttribute(String key)
    {
        return _attributes.get(key);
    }

    /**
     * Keeps the Id, Label and Type fields in step with the attribute map, so either path can be
     * used to change them.
     */
    public void setAttribute(String key, Object value)
    {
        _attributes.put(key, value);
        // The value is cast to String, so a non-String value under these three keys throws
        // ClassCastException after it has already been put into the map.
        if(key.equals(ATTRIBUTE_ID))
        {
            _id = (String)value;
            
        }
        if(key.equals(ATTRIBUTE_LABEL))
        {
            _label = (String)value;
            
        }
        if(key.equals(ATTRIBUTE_TYPE))
            _type = (String)value;
    }

    public void addAttributes(Map attributes)
    {
        // The whole map is merged first, then the three known keys are copied into their fields,
        // so a later call overrides earlier values.
        _attributes.putAll(attributes);
        if (attributes.containsKey(ATTRIBUTE_ID))
        {
            _id = (String)attributes.get(ATTRIBUTE_ID);
            
        }
        if (attributes.containsKey(ATTRIBUTE_LABEL))
        {
            _label = (String)attributes.get(ATTRIBUTE_LABEL);
          
        }
        if (attributes.containsKey(ATTRIBUTE_TYPE))
            _type = (String)attributes.get(ATTRIBUTE_TYPE);
    }

    //Setter and getter for particular known attributes.

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
        _attributes.put(ATTRIBUTE_ID, _id);
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
         _label = label;
        _attributes.put(ATTRIBUTE_LABEL, _label);
    }

    public Map getRelationships()
    {
        return Collections.unmodifiableMap(_relationships);
    }

    public void addRelationship(String key, Object value)
    {
        // Values are kept per key in insertion order, and a value already present under that key
        // (by equals) is not added again.
        List rels = (List)_relationships.get(key);
        if(rels == null)
            rels = new ArrayList();

        if(rels.contains(value) == false)
            rels.add(value);

        _relationships.put(key, rels);
    }

    public String getType()
    {
        return _type;
    }
    public void setType(String type)
    {
        _type = type;

        _attributes.put(ATTRIBUTE_TYPE, _type);
    }

    /**
     * Retrieves an OMA repository object from the underlying
     * physical resource representation.
     * @param omaResource the physical resource to get the repository object for
     * @return OMA object, can be null
     */
    private CMetadata getRepositoryObject(PhysicalResource omaResource) throws RemoteException
    {
        // Only JFS and OMA implementations can yield a repository object; any other resource type
        // returns null.
        Object repositoryObject = null;

        if (omaResource instanceof com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl)
        {
            MetadataInterface mi =
                    ((JFSResourceImpl)omaResource).getMetadataInterface();
            if (mi != null)
            {
                repositoryObject = mi.getRepositoryEntity();
            }
        }
        else if (omaResource instanceof com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl)
        {
            repositoryObject = ((OMAResourceImpl)omaResource).getOMAObject();
        }

        return (CMetadata)repositoryObject;
    }

    /**
     * Equality of the object is based on type and id, and on whether both
     * represent the same underlying resource.
     */
    public boolean equals(Object obj)
    {
        if(null == obj)
            return false;
        if(this == obj)
            return true;

        if(obj instanceof  BasicResource)
        {
            BasicResource basicObj = (BasicResource)obj;
            // Type is compared by reference, not with equals, so two equal-content type strings
            // that are distinct instances make the objects unequal.
            if(basicObj.getType() == this.getType())
            {
                if(same(basicObj._id, _id) && same(basicObj._underlyingResource, _underlyingResource))
                    return true;
            }
        }
        return false;
    }

    /**
     * Override calculation of hashcode to help maintain the equality contract.
     * @return int representing the hashcode for this object.
     */
    public int hashCode()
    {
        //Pick any start value
        int result = 167;
        //Deal with 0 case for nullable arg
        result = 13 * result + (_id == null ? 0: _id.hashCode());
        result = 13 * result + (_type == null ? 0: _type.hashCode());
        result = 13 * result + (_underlyingResource == null ? 0 : _underlyingResource.hashCode());

        // The constant term changes no distribution; it only shifts every hash by the same amount.
        result = 13 * result + 7;

        return result;
    }

    public String toString()
    {
        //sort
        List keys = new ArrayList(_attributes.keySet());
        // Sorting requires mutually comparable keys; a non-String key in the attribute map would
        // make toString throw.
        Collections.sort(keys);

        Map linkedResources = new LinkedHashMap();
        
        Iterator iter = keys.iterator();

        while(iter.hasNext())
        {
            Object element = iter.next();
            linkedResources.put(element, _attributes.get(element));
        }

        return "BasicResource: " + linkedResources;
    }

    public PhysicalResource getPhysicalResource()
    {
        return _underlyingResource;
    }

    public boolean isUnresolved()
    {
    	boolean isUnresolved = false;
    	
    	if(_underlyingResource instanceof BusinessModelObject){
    		BusinessModelObject bmo = (BusinessModelObject)_underlyingResource;
    		isUnresolved = bmo.isUnresolved();
    		if(!isUnresolved){
    			List resources = bmo.getResources(OMAResource.class, 0);
    			
    			// combine the JFSResources into the OMA resources so both are checked
    		    List jfsRes = bmo.getResources(JFSResource.class, 0);
    			// JFS resources are merged into the OMA list without duplicates so a resource
    			// found both ways is checked only once.
    			addButNoDuplicates(resources, jfsRes);
    			
    			Iterator it = resources.iterator();
    			PhysicalResource phyRes;
    			
    			// Stops at the first unresolved physical resource.
    			while(it.hasNext() && !isUnresolved){
    				phyRes = (PhysicalResource) it.next();
    				isUnresolved = phyRes.isUnresolved();
    			}
    		}
    	}
    	else
    		isUnresolved = _underlyingResource.isUnresolved();
    	
    	return isUnresolved;
    }
    
    public ExternalResourceType getPhysicalResourceType()
    {
        return (ExternalResourceType)_attributes.get(ATTRIBUTE_PHYSICALRESOURCETYPE);
    }  
   public int compareTo(Object other)
    {
        // Any non-BasicResource argument, or a null label on this object, yields -1, so the
        // ordering is not symmetric in those cases.
        int returnValue = -1;
        if(other == this)
            returnValue = 0;
        else if (other == null)
            returnValue = 1;
        else if(other instanceof  BasicResource)
        {
            String label = this.getLabel();
            //Sanity check
            if (label != null)
            {
                BasicResource br = (BasicResource)other;
                //Lexically compare to the default locale
                com.ralnoro.nls.collator.SASStringComparator comparator = getSASComparator();
                // The comparator is shared across threads through the cache, so each use locks it.
                synchronized (comparator)
                {
                    returnValue = comparator.compare(label, br.getLabel());
                }
            }
        }
        return returnValue;
    }

    private com.ralnoro.nls.collator.SASStringComparator getSASComparator()
    {
        com.ralnoro.nls.collator.SASStringComparator comparator = null;
        Locale locale = Locale.getDefault();
        // Comparators are cached per default locale; a change of default locale creates and caches
        // a new one.
        synchronized (_nlsComparatorCache)
        {
            comparator = (com.ralnoro.nls.collator.SASStringComparator)
                                            _nlsComparatorCache.get(locale);
            if (comparator == null)
            {
                comparator = com.ralnoro.nls.collator.SASCollatorFactory.createCollator(locale);
                _nlsComparatorCache.put(locale, comparator);
            }
        }
        return comparator;
    }

}
