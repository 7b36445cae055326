package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Implementation of a NamedSet that can be used for semantic resource resolution.
 *
 */
public class OMANamedSet extends OMAResourceImpl implements NamedSet
		, OMAHierarchy.ChildOfHierarchy
{
	private static final long serialVersionUID = 1L;

	/** OMA representation of this NamedSet. */
	private com.ralnoro.metadata.remote.NamedSet _omrNamedSet = null;
	
	/** Owning Hierarchy for this NamedSet. */
	private OMAHierarchy _hierarchy = null;
	
	public OMANamedSet() {}
	
	/**
	* Create an OMANamedSet as a 'pointer' during semantic resolution.
	* @param hierarchy The (already resolved) owning Hierarchy.
	* @param namedSetName Name of the NamedSet.
	* @throws MetadataException If creation of the NamedSet failed.
	*/
	public OMANamedSet(OMAHierarchy hierarchy, String namedSetName) throws MetadataException {
		super(hierarchy.getSession(), namedSetName);
		
		_hierarchy = hierarchy;
		setUnresolved();
	}
	
	/**
	* Create an OMANamedSet corresponding to a SAS om object.
	* @param omrObject OMR object to use.
	* @param omaHierarchy The (already resolved) owning Hierarchy.
	* @throws MetadataException If creation of the NamedSet failed.
	*/
	public OMANamedSet(com.ralnoro.metadata.remote.NamedSet omrObject, OMAHierarchy omaHierarchy, MetadataServerInterface metadataServer) throws MetadataException {
		super(omrObject, omaHierarchy.getSession(), metadataServer);
		_omrNamedSet = omrObject;
		_hierarchy = omaHierarchy;
	}
	
	/**
	 * Overrides Resource.getType().
	 */
	public String getType() {
		return getMessage("Type.NamedSet.txt");
	}
	
	@Override
	protected String getDefinitionElementName() {
		return "ReposNamedSet";
	}
	
	/**
	 * Cube, dimension and all-member lookups all go through the owning hierarchy, so each needs it
	 * to be set.
	 */
	public String getCubeName() throws MetadataException {
		return getOwningHierarchy().getCubeName();
	}
	
	public String getDimensionName() throws MetadataException {
		return getOwningHierarchy().getDimensionName();
	}

	public void setOwningHierarchy(OMAHierarchy hierarchy) {
		_hierarchy = hierarchy;
	}

	/**
	 * Returns the hierarchy set at construction or through setOwningHierarchy, whether or not this
	 * set is resolved. It may be null for an instance made with the no-argument constructor.
	 */
	public Hierarchy getOwningHierarchy() throws MetadataException {
		return _hierarchy;
	}
	
	/**
	 * While unresolved, the list has only the pointer hierarchy. Once resolved, it lists every
	 * hierarchy the repository associates with this set. When a remote call fails and error()
	 * returns, the list may be empty.
	 */
	public List<Hierarchy> getOwningHierarchies() throws MetadataException {
		ArrayList<Hierarchy> outHierarchies = new ArrayList<Hierarchy>();
		
		if (isUnresolved()) {
			outHierarchies.add(_hierarchy);
		}
		else {
			try {
				outHierarchies.addAll(getReposObjects(_omrNamedSet.getAssociatedHierarchies()));
			}
			catch (MdException e) {error(e);}
			catch (RemoteException e) {error(e);}
		}
		
		// The returned list is sized to its contents.
		outHierarchies.trimToSize();
		return outHierarchies;
	}
 
	public Dimension getOwningDimension() throws MetadataException {
		return getOwningHierarchy().getOwningDimension();
	}
	
	public String getUniqueName() throws MetadataException {
		unresolvedCheck();
		String uniqueName = null;
		try {
			uniqueName = _omrNamedSet.getUniqueName();
		} catch ( RemoteException e ) {
			error( e );
		}
		return uniqueName;
	}

	public String getUniqueNameWithHierarchyAllMember()	throws MetadataException {
		return getOwningHierarchy().getUniqueNameWithHierarchyAllMember();
	}

	public boolean isInMeasureDimension() throws MetadataException {
		return false;
	}
	
	/**
	 * The expression type is returned directly as 3, while the level and measure get theirs from
	 * ExpressionUtil.getExprType.
	 */
	public int getExpressionType() {
		return 3;
	}

	/**
	 * The cast requires the owning hierarchy to be an OMAHierarchy. It may hold a null hierarchy
	 * unchanged.
	 */
	public OMAResourceImpl getResourceContainer() throws MetadataException {
		return (OMAHierarchy) getOwningHierarchy();
	}

	@Override
	public String getRelationshipNameFromKnownConstrainer() {
		return "NamedSets";
	}
	
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.NamedSet;
	}
	
	/*
	 * Override just to add the ModelVersion stuff.
	 */
	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
		// The external reference is written first, then the model version is raised to VERSION_93,
		// so any document that refers to a named set carries at least that version.
		super.writeExternalReference(thisElement, writingContext);
		writingContext.adjustModelVersion(ModelVersion.VERSION_93);
	}
	
	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#addUnresolvedChildResource(PhysicalResource childResource)
	*/
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		//this does nothing, because NamedSets have no child resources
	}

	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getChildResources(ExternalResourceType type)
	*/
	public List getChildResources(ExternalResourceType type)
			throws MetadataException {
		// Returns an empty list, not null as the level and measure do, so callers may iterate
		// without a null check.
		return Collections.EMPTY_LIST;
	}

	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getParentResource()
	*/
	public PhysicalResource getParentResource() throws MetadataException {
		return getOwningHierarchy();
	}

	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#setUnresolvedParentResource(PhysicalResource parentResource)
	*/
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
		// Only an OMAHierarchy parent replaces the owning hierarchy. A null parent or one of
		// another type leaves it unchanged.
		if(parentResource != null) {
			if(parentResource instanceof OMAHierarchy) {
				setOwningHierarchy((OMAHierarchy) parentResource);
			}
		}
	}

}
