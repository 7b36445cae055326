package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.QualifiedLevelImpl;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.NamedSet;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A Hierarchy implementation that is backed by an OMR hierarchy object. OMAHierarchy
 * also supports an unresolved state, in which its child resources and owning dimension
 * are held locally.
 */


public class OMAHierarchy extends OMAResourceImpl implements Hierarchy {
	
    /**
     * Implemented by levels, named sets and calculated members so a restored hierarchy can point
     * them back at itself.
     */
    interface ChildOfHierarchy
    {
        public void setOwningHierarchy(OMAHierarchy restoredHierarchy) ;
    };


	private static final long serialVersionUID = 1L;
	private com.ralnoro.metadata.remote.Hierarchy _omrHierarchy = null;	
	private OMADimension _owningDimensionWhenUnresolved = null; // Used to resolve the dimension later on.
	private List _qualifiedLevels = new ArrayList();
	private String _hierAllMember = null;
	private String _uniqueNameOfHierAllMember = null;
	private MetadataInterface _metadata = null;
	private OlapServerMember _defaultMember = null;
	private OlapServerMember _topMember = null;
	private boolean _isDataLoaded = false;
	private AllLevel _allLevel ;
	// support for calculated members
	private List<OMACalculatedMember> _calMembers=new ArrayList<OMACalculatedMember>();
    private List<OMANamedSet> _namedSets=new ArrayList<OMANamedSet>();
	

	private final static Logger _OMALogger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.oma");
	private final static Logger _logger = Logger.getLogger(OMAHierarchy.class);
    /** Construct an unresolved OMAHierarchy.
     * 
     */
    public OMAHierarchy()
    {
        
    }
    
	/**
	 * Constructor.  Provide the repository object that defines and backs this class.
	 */	
	public OMAHierarchy(com.ralnoro.metadata.remote.Hierarchy omrHierarchy, SessionContextInterface omrSessionCtx, MetadataServerInterface omsProxy) throws MetadataException {
		super(omrHierarchy, omrSessionCtx, omsProxy);
		_omrHierarchy = omrHierarchy;
	}	
	
	/**
	 * Returns the definition element name: "ReposHierarchy". 
	 */
	@Override
    protected String getDefinitionElementName() {
		return "ReposHierarchy";		
	}
		

	/**
     * {@inheritDoc}
     */
	public String getHierarchyName() throws MetadataException {
		return getLabel();
	}

	/**
     * {@inheritDoc}
     */
	public String getHierarchyCaption() throws MetadataException {
		return getDescription();
	}

	/**
     * {@inheritDoc}
     */
	public List getLevels() throws MetadataException {
		return getLevels(true);
	}
    
    /**
     * {@inheritDoc}
     */
    public List getLevels(boolean includeAllLevel) throws MetadataException
    {
        if (isUnresolved()) {
            // An unresolved hierarchy only knows the levels that were added to it locally.
           return new ArrayList(_qualifiedLevels);
        }    
        List outLevels = new ArrayList();
        if (includeAllLevel) {
            // the AllLevel object is only created when somebody asks for it (since in some application
            // cases it may not be needed)
            if (_allLevel == null) {
                // Double-checked creation: only one AllLevel is built per hierarchy even when
                // several threads first ask at once. The field is not volatile, so the outer check
                // only saves the lock on later calls.
                synchronized (this) {
                    if (_allLevel== null)
                        _allLevel = new AllLevel(this);
                }
            }
            outLevels.add(_allLevel);
        }
        // Get the data out of OMR and create the return data.        
        try {
            // Get the levels
            List omrLevels = new ArrayList(_omrHierarchy.getLevels());
            if (_OMALogger.isDebugEnabled()) {
                Object[] msgArgs = {String.valueOf(omrLevels.size()), getHierarchyName()};
                _logger.debug(IQMetadataResourceBundle.getMessageString("HierarchyImplGetOMRLevels.fmt.txt", msgArgs));
            }
            // Process the level items
            int size = omrLevels.size();
            for (int i=0; i<size; i++) {
                Object objLevel = omrLevels.get(i);
                if (_OMALogger.isDebugEnabled()) {
                    Object[] msgArgs = {objLevel.toString(), objLevel.getClass().getName()};
                    _logger.debug(IQMetadataResourceBundle.getMessageString("HierarchyImplGetLevels.fmt.txt", msgArgs));
                }
                // OMR may return objects of other types in the level association; those are
                // skipped, so the result can hold fewer entries than omrLevels.
                if (objLevel instanceof com.ralnoro.metadata.remote.Level) {
                    com.ralnoro.metadata.remote.Level omrLevel = (com.ralnoro.metadata.remote.Level) objLevel;
                    // Passing false keeps new levels out of _qualifiedLevels while it is being
                    // rebuilt; the whole list is swapped in after the loop.
                    OMAQualifiedLevel qLevel = getRepresentativeLevel(omrLevel, false);
                    outLevels.add(qLevel);
                }
            }
        } catch (MdException e) {
            error(e);

        } catch (RemoteException e) {
            error(e);

        }
        
        // The cached list is replaced by this call's result, so levels added earlier through
        // getRepresentativeLevel or getEquivalentLevel are dropped unless OMR also returns them.
        // When includeAllLevel is true the cache starts with the AllLevel, so later name lookups
        // must skip entries that are not OMAQualifiedLevel.
        _qualifiedLevels = outLevels;
        return new ArrayList(_qualifiedLevels);

    }

	/**
	 * Get the representative OMANamedSet for this named set. If this named set was already converted then this method will
	 * return the existing OMANamedSet and not create a new one.
	 */       
	public OMANamedSet getRepresentativeNamedSet(NamedSet omrNamedSet) throws MetadataException {
		OMANamedSet out = null;
		String label =null;
		try {
			label = omrNamedSet.getName();
		} catch (RemoteException e) {
			error(e);
		}
		if(_namedSets != null)
		{
		    int size = _namedSets.size();
    		for (int i=0; i<size; i++) {
    			OMANamedSet namedSet = _namedSets.get(i);
    			// Matching is by label, ignoring case, against the OMR name. If reading the name
    			// failed, label is null, nothing matches, and a new named set is created and added
    			// on each call.
    			if ( namedSet.getLabel().equalsIgnoreCase(label)) {
    				out =namedSet;
    				break;
    			}
    		}
		}
		if (out == null) {
			out = new OMANamedSet(omrNamedSet, this, getMetadataServer());
			_namedSets.add(out);
		}
		return out;
	}
	
	/**
	 * Get the representative OMAQualifiedLevel for this level. If this level was already converted then this method will
	 * return the existing QualifiedLevel and not create a new one.

	 */
	public OMAQualifiedLevel getRepresentativeLevel(Level jomaLevel, boolean addToManagedLevels) throws MetadataException {
		OMAQualifiedLevel out = null;
		try {
			// The lookup covers only the current _qualifiedLevels cache; with addToManagedLevels
			// false, repeated calls for an uncached level each build a new object.
			out = getLevelWithName(jomaLevel.getName());
			if (out == null) {
				out = newQualifiedLevel(jomaLevel);
				if (addToManagedLevels) {
					_qualifiedLevels.add(out);
				}
			}
		} catch (RemoteException e) {
			error(e);
		}
		return out;
	}
	
	
	/**
	 * Returns the level of this hierarchy with the same label as the given level, creating
	 * a new one if none matches.
	 */
	public OMAQualifiedLevel getEquivalentLevel(QualifiedLevelImpl v1Level) throws MetadataException {
		OMAQualifiedLevel out = null;
		
		String name= v1Level.getLabel();
		// Called only for its side effect of refreshing _qualifiedLevels from OMR when resolved,
		// so the name lookup below sees every real level.
		getLevels();
		// _qualifiedLevels now contains a level for each real level in this hierarchy
		out = getLevelWithName(name);
		
		// A resolved hierarchy hands back a new level that is not cached, so two calls with the
		// same unknown label give two distinct objects. An unresolved one keeps it, and the second
		// call finds the first.
		if (out == null) {
			  out= new OMAQualifiedLevel(this,name);
       	      if (isUnresolved())
       	      {
       	          if (_qualifiedLevels == null)
       	          	_qualifiedLevels = new ArrayList();
       	          _qualifiedLevels.add(out);

       	      }              
		}

		return out;
	}
	
	private OMAQualifiedLevel getLevelWithName(String namedLevel) throws MetadataException
	{
		OMAQualifiedLevel out = null;
		OMAQualifiedLevel qLevel = null;
		if(_qualifiedLevels != null)
		{
		    int size = _qualifiedLevels.size();
    		for (int i=0; i<size; i++) {
    			Object oLevel =_qualifiedLevels.get(i);
    			if (oLevel instanceof OMAQualifiedLevel){	
    				qLevel = (OMAQualifiedLevel)oLevel;
        			// Matching ignores case, so labels differing only in case count as the same
        			// level.
        			if (qLevel.getLabel().equalsIgnoreCase(namedLevel))   {
        				out = qLevel;
        				break;				
        			}
    			}
    		}
		}
		return out;
	}
	
	/** permits Qualified Level objects to replace all use of query.Level objects so that all
	 * clients in IQueryResource-land deal truly in the IQueryQualifiedLevel domain.
	 */
	private OMAQualifiedLevel newQualifiedLevel(Level jomaLevel) throws MetadataException {
		OMAQualifiedLevel out = new OMAQualifiedLevel(this, jomaLevel, getMetadataServer());
		return out;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultMember() throws MetadataException {
		unresolvedCheck();
		String name = null;			
		try {
			name = _omrHierarchy.getDefaultMember();
		} catch (RemoteException e) {
			error(e);
		}
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAllMember() throws MetadataException {
		unresolvedCheck();
		
		StringBuilder nameBuffer = new StringBuilder(500);
		// Get the member from this hierarchy
		try {
			nameBuffer.append(_omrHierarchy.getAllMember());				
		} catch (RemoteException e) {
			error(e);
		}	
		// The owning dimension's hierarchies are fetched even when OMR supplies the all member;
		// the dimension must be reachable either way.
		Dimension owningDimension = getOwningDimension();
		List olapHierarchies = owningDimension.getHierarchies();
		// Build the name from the hierarchy if no all member is set.
		if (nameBuffer.length()==0) {
			
			String dim  = getDimensionName();
			String hierName = getHierarchyName();

			// Use the unique name, except for a simple dimension with a single
			// hierarchy of the same name.
			if (!dim.equalsIgnoreCase(hierName) || olapHierarchies.size()!=1)
				nameBuffer.append(getUniqueName());
			else
				nameBuffer.append("["+hierName+"]");
			
			// Add the "All Member" caption set up on the object.
			String allMemberCaption = null;
			try {				
				List<Object> properties = AssociationListUtil.get(_omrHierarchy.getProperties());
				boolean found = false;
				// The non-short-circuit & still stops the loop correctly, because both operands
				// are plain booleans with no side effects; the first AllMemberCaption property
				// wins.
				for(int i = 0, size = properties.size(); i < size & !found; i++)
				{
				    Property property = (Property) properties.get(i);
				    if(property.getPropertyName().equalsIgnoreCase("AllMemberCaption"))
				    {
				        found = true;
				        allMemberCaption = property.getDefaultValue();
				    }
				}
			} catch (RemoteException ee) {
				error(ee);
			}catch(MdException e)
			{
			    error(e);
			}
			// If no AllMemberCaption property exists, the caption is "All " and the hierarchy name.
			nameBuffer.append(".[").append(allMemberCaption != null ? allMemberCaption : "All " + hierName).append("]");

		}
		return nameBuffer.toString();
	}	
	
    /**
     * load data
     */
    private void loadData() throws MetadataException {
        if (!_isDataLoaded)
        {	
            unresolvedCheck();
            // The all-member name is computed once and cached; later changes in OMR are not
            // reflected until a new instance is made.
            _hierAllMember = getAllMember();
			_uniqueNameOfHierAllMember=_hierAllMember;
            _isDataLoaded = true;
        }
    }	
	public String getDimensionName() throws MetadataException {
		Dimension dim = getOwningDimension();
		return dim.getLabel();
	}
	
	/**
	 * Set the owning dimension OMA before this hierarchy has a chance to resolve against
	 * OMR.
	 *
	 * After the hierarchy is resolved, the dimension is taken from the OMR.
	 */
	public void setOwningDimension(OMADimension inputOwningDimension) {
		_owningDimensionWhenUnresolved = inputOwningDimension;
	}


	public boolean isInMeasureDimension() throws MetadataException {
		return false;
	}

	/**
	 * Gets the dimension for the OMR.  When unresolved, the dimension set via
	 * setOwningDimension is returned; otherwise the representative dimension of the
	 * OMR hierarchy's owning dimension is looked up.
	 */
	public Dimension getOwningDimension() throws MetadataException {
		// When unresolved, this is whatever setOwningDimension stored and may be null.
		OMADimension outDimension = _owningDimensionWhenUnresolved;
		if (!isUnresolved()) {
			try {							  
				com.ralnoro.metadata.remote.Dimension omrDimension = _omrHierarchy.getOwningDimension(); 
				// Once resolved, the locally set dimension is ignored and OMR is the only source.
				outDimension = (OMADimension)getReposObject(omrDimension);
			} catch (MdException e) {
				error(e);
			} catch (RemoteException e) {
				error(e);
			}
		}			
		return outDimension;
	}

	
    @Override
	public OMAResourceImpl getResourceContainer() throws MetadataException
    {
        // For OMA, the dimension contains Hierarchies.
        return (OMAResourceImpl) getOwningDimension();
    }
		
    @Override
	public String getRelationshipNameFromKnownConstrainer()
    {
        return "Hierarchies";
    }
    @Override
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException
    {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // pick off the child objects residing as related items
        _qualifiedLevels = rilsHolder.consumeObjects("Levels", OMAQualifiedLevel.class);
        _namedSets = rilsHolder.consumeObjects("NamedSets", OMANamedSet.class);
        _calMembers = rilsHolder.consumeObjects("CalculatedMembers", OMACalculatedMember.class);
        // point the children back at this hierarchy
        setHierarchyLinks(_qualifiedLevels) ;
        setHierarchyLinks(_namedSets);
        setHierarchyLinks(_calMembers);
    }    
    /**
     * Every element must implement ChildOfHierarchy; the loop sets each child's owner to this
     * hierarchy.
     */
    private <T extends ChildOfHierarchy> void setHierarchyLinks(List<T> omaObjects)
    {
        int size = omaObjects.size();
        for (int i=0; i<size; i++) 
        {
            T omaObject = omaObjects.get(i);
            omaObject.setOwningHierarchy(this);
        }
    }
    @SuppressWarnings("rawtypes")
    @Override
	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping)
    {
          noteRelationshipsWithOtherUnresolvedResources(mapping,  "Levels", _qualifiedLevels);
          noteRelationshipsWithOtherUnresolvedResources(mapping, "NamedSets", _namedSets);
          noteRelationshipsWithOtherUnresolvedResources(mapping,  "CalculatedMembers", _calMembers);
    }
    
    public String getCubeName() throws MetadataException {
    	Dimension dim = getOwningDimension();
    	Cube cube = dim.getOwningCube();
    	return cube.getLabel();
	
    }

	/**
     * {@inheritDoc}
     */
    public String getHierarchyUniqueName() throws MetadataException {
        return getUniqueName();
    }
    /**
     * {@inheritDoc}
     */
    public String getUniqueName() throws MetadataException {
        unresolvedCheck();
        String uniqueName = null;
        try
        {
            uniqueName = _omrHierarchy.getUniqueName();
        }
        catch (RemoteException e)
        {
            error(e);
        }
        return uniqueName;
    }
    /**
     * {@inheritDoc}
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        if (!_isDataLoaded) loadData();
        return _uniqueNameOfHierAllMember;
    }
    /**
     * {@inheritDoc}
     */
    public synchronized Member getMember(int memberFlag) throws MetadataException {
        // 1 = default member, 2 = top level member
        if (memberFlag != 1 
                && memberFlag != 2)
            throw new MetadataException(getMessageFormatter("HierarchyImplInvalidParameter.txt"));
        // Each flag has its own cached member, top or default.
        OlapServerMember cached = (memberFlag == 2) ? _topMember : _defaultMember;
        if (cached == null) {
            unresolvedCheck();
            Dimension dim = getOwningDimension();
            OLAPServerUtilities olapServerUtil =null;
            // The OLAP metadata handle is fetched once per instance from the shared utility, using
            // the dimension seen on first use.
            if (_metadata == null) {
                olapServerUtil = OLAPServerUtilities.getInstance();
                olapServerUtil.setOlapMetadata(dim);
                _metadata = olapServerUtil.getOlapMetadata();
            }
            try {
                Filter filter = new Filter();
                String uniqueName = this.getUniqueName();
                String cubeName = getCubeName();
                filter.setCubeName(cubeName);
                filter.setUniqueHierarchyName(uniqueName);
                HierarchyInterface[] hierarchies = _metadata.getHierarchies(filter);
                MemberInterface member = null;
                if (memberFlag == 2)
                    member = hierarchies[0].getTopMember();
                else
                    member = hierarchies[0].getDefaultMember();
                cached = new OlapServerMember(member);
                cached.setOwningDimension(getOwningDimension());
                if (memberFlag == 2)
                    _topMember = cached;
                else
                    _defaultMember = cached;
            } catch (OLAPException e) {
                error(getMessageFormatter("OMAHierarchy.getMemberError.txt", new Object[] {getHierarchyName()}), e);
            }
        }
        return cached;
    }

	/**
	 * inherit doc.
	 */
	public int getExpressionType() {
		// Fixed expression type for hierarchies; callers compare against this constant.
		return 3;
	}	
	
	@Override
    public String getType()
	{
		return getMessage("Type.Hierarchy.txt");
	}


	//////////////// Interface implementations for Container Resources
	/**
	 * Gets the resource type: always Hierarchy for this implementation of Hierarchy
	 */
	@Override
    public ExternalResourceType getResourceType() {
		return ExternalResourceType.Hierarchy;
	}
	
	/**
	 * Gets the child OMA resources of the given type: levels, calculated members or named sets.
	 * @param type
	 * @return
	 */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        ArrayList resources = new ArrayList();
		
		// Level and QualifiedLevel requests both return the levels without the All level; other
		// types give an empty list.
		if(type == ExternalResourceType.Level || type == ExternalResourceType.QualifiedLevel)
	    {
	        // The level list returned here does not include the "All" level.
	        // Note: some of the resources in the level list can be QualifiedLevels and
	        // others can be non-qualified levels.
	        resources.addAll(getLevels(false));
	    }
	    else if(type == ExternalResourceType.CalculatedMember)
	    {
	        resources.addAll(getCalculatedMembers());
	    }
	    else if(type == ExternalResourceType.NamedSet)
	    {
	        resources.addAll(getNamedSets());
	    }
	    resources.trimToSize();
	    
	    return resources;
	}
    
    public PhysicalResource getParentResource() throws MetadataException
    {
        return getOwningDimension();
    }   
    
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException
    {
        if (null != childResource)
        {
            if (  childResource instanceof OMAQualifiedLevel
                ||childResource instanceof OMALevel        )
            {
                if(_qualifiedLevels == null)
                    _qualifiedLevels = new ArrayList();
                // Duplicates are ignored using equals, so adding the same child twice keeps one
                // entry. Only qualified levels get their owner set here.
                if(!_qualifiedLevels.contains(childResource))
                    _qualifiedLevels.add(childResource);
                if(childResource instanceof OMAQualifiedLevel)
                    ((OMAQualifiedLevel)childResource).setOwningHierarchy(this);
            }
            else if (  childResource instanceof OMACalculatedMember)
            {
                if(_calMembers == null)
                    _calMembers = new ArrayList();
                if(!_calMembers.contains(childResource))
                    _calMembers.add((OMACalculatedMember) childResource);
            }
            else if (  childResource instanceof OMANamedSet)
            {
                if(_namedSets == null)
                    _namedSets = new ArrayList();
                if(!_namedSets.contains(childResource))
                    _namedSets.add((OMANamedSet) childResource);            
            }
            
        }
    }
    
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException 
    {
        // Parents of any other type are ignored without error.
        if(parentResource != null && parentResource instanceof OMADimension)
            setOwningDimension((OMADimension) parentResource);
    }

    public List<CalculatedMember> getCalculatedMembers()  throws MetadataException 
    {
        List<CalculatedMember> calMembers ;        
        // Unresolved hierarchies return a copy of the locally added members; resolved ones always
        // query OMR and ignore the local list.
        if (isUnresolved()) 
            calMembers = new ArrayList<CalculatedMember>( _calMembers);
        else 
        {
            calMembers =new ArrayList<CalculatedMember>();
            // Get the data out of OMR and create the return data.        
            try {
              calMembers.addAll(getReposObjects(_omrHierarchy.getCalculatedMembers()));
                if (_OMALogger.isDebugEnabled()) 
                {
                    _logger.debug("Got " + calMembers.size() + " calculated members back from OMR for hierarchy "+ getHierarchyName());
                }                

            } catch (MdException e) 
            {
                error(e);

            } catch (RemoteException e) 
            {
                error(e);

            }
            
        }
        return calMembers;
    }

    public List<com.ralnoro.iquery.metadata.physical.NamedSet> getNamedSets()  throws MetadataException 
    {
        List<com.ralnoro.iquery.metadata.physical.NamedSet> namedSets ;        
        if (isUnresolved()) 
            namedSets =new ArrayList<com.ralnoro.iquery.metadata.physical.NamedSet>( _namedSets);
        else 
        {
            namedSets =new ArrayList<com.ralnoro.iquery.metadata.physical.NamedSet>();
            // Get the data out of OMR and create the return data.        
            try {
                List omrNamedSets =new ArrayList( _omrHierarchy.getNamedSets());
                for ( Iterator it= omrNamedSets.iterator(); it.hasNext();)
                {
                    Object obj = it.next();
                    if (obj instanceof NamedSet)
                    {
                        NamedSet omrNamedSet = (NamedSet) obj;
                        // Reuses a cached OMANamedSet with the same label, so repeated calls
                        // return the same objects.
                        OMANamedSet omaNamedSet = getRepresentativeNamedSet(omrNamedSet);
                        namedSets.add(omaNamedSet);
                    }
                }
                if (_OMALogger.isDebugEnabled()) 
                {
                    _logger.debug("Got " + namedSets.size() + " named set objects back from OMR for hierarchy "+ getHierarchyName());
                }                
               
            } catch (MdException e) 
            {
                error(e);

            } catch (RemoteException e) 
            {
                error(e);

            }
            
        }
        return namedSets;
    }
}
