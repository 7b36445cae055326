/*
 * Presents a repository dimension as a physical Dimension resource. It reads hierarchies, levels,
 * owning cube and type either from the wrapped remote dimension or, when the resource is
 * unresolved, from lists held locally. Most accessors first call isUnresolved() or
 * unresolvedCheck() before choosing between those two sources. The local lists are filled while
 * reading external references or through addUnresolvedChildResource, and each hierarchy or level
 * added that way is pointed back at this dimension through setOwningDimension. getUniqueName is
 * computed once by loadData and cached in _uniqueName.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * @see com.ralnoro.iquery.metadata.physical.Dimension
 * @see OMAResourceImpl
 */
public class OMADimension extends OMAResourceImpl implements Dimension {
    private static final long serialVersionUID = 1L;
	/**
	 * Remote dimension behind every resolved lookup; it stays null when the no-argument
	 * constructor is used, so the resolved paths depend on the other constructor having run.
	 */
	com.ralnoro.metadata.remote.Dimension _omrDimension = null;

    /**
     * Cube given to setOwningCube; getOwningCube returns it unchanged while unresolved and uses it
     * to choose among several remote cubes once resolved.
     */
    private OMACube _owningCube = null;

    /**
     * Hierarchies known while the dimension is unresolved; consumeExternalReferenceRelatedItems
     * and readExternalReferenceV1 replace the whole list, and addUnresolvedChildResource appends
     * to it.
     */
    private List _unresolvedHierarchiesWhenUnresolved = new ArrayList();

    /**
     * Levels known while unresolved; only readExternalReferenceV1 and addUnresolvedChildResource
     * fill it.
     */
    private List _unresolvedLevelsWhenUnresolved = new ArrayList();
    /**
     * Cached result of loadData, meaningful only once _isDataLoaded is true.
     */
    private String _uniqueName = null;
    private boolean _isDataLoaded = false;

    /**
     * Constructor.
     * 
     * @param omrDimension the repository Dimension from which to construct the OMADimension object
     * @param session the SessionContextInterface to use as the session context
     * @param metadataServer the MetadataServerInterface to use as the metadata server
     * @throws MetadataException when an error occurs during the retrieval
     */
    public OMADimension(com.ralnoro.metadata.remote.Dimension omrDimension,
            SessionContextInterface session, MetadataServerInterface metadataServer)
            throws MetadataException {
        super(omrDimension, session, metadataServer);
        _omrDimension = omrDimension;

    }

    /**
     * Constructor without a repository Dimension.
     */
    public OMADimension() {
        super();
    }

    /*
     * Returns the name of the metadata definition element for this resource.
     */
    @Override
    protected String getDefinitionElementName() {
        return "ReposDimension";
    }

    // =============================================================================================
    // PUBLIC INTERFACE
    // =============================================================================================
    /**
     * Returns the dimension name
     * 
     * @see Dimension
     */
    public String getDimensionName() throws MetadataException {
        return getLabel();
    }

    /**
     * Returns the dimension unique name
     */
    public String getDimensionUniqueName() throws MetadataException {
        unresolvedCheck();

        String name = null;
        try {
            // Read from the remote dimension on every call, unlike getUniqueName, which takes its
            // value from the first hierarchy and caches it.
            name = _omrDimension.getUniqueName();
        } catch (RemoteException e) {
            error(e);
        }

        return name;
    }

    /**
     * Returns the dimension caption
     * 
     * @see Dimension
     */
    public String getDimensionCaption() throws MetadataException {
        return getDescription();
    }

    /**
     * Returns the hierarchies
     * 
     * @see Dimension
     */
    public List getHierarchies() throws MetadataException {
        List outHierarchies = null;

        // Resolved: hierarchies are fetched remotely and mapped to local resources through
        // getReposObjects. Unresolved: the locally held list is passed through ListUtils.newList.
        if (!isUnresolved()) {

            try {
                outHierarchies = getReposObjects(_omrDimension.getHierarchies());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        } else
            outHierarchies = ListUtils.newList(_unresolvedHierarchiesWhenUnresolved);
        return outHierarchies;
    }

    /**
     * Returns the levels corresponding to this dimension
     * 
     * @see Dimension
     */
    public List getLevels() throws MetadataException {
        // Starts as the local level list object itself, which is what the method returns while
        // unresolved; it is replaced only on the resolved path.
        List outLevels = _unresolvedLevelsWhenUnresolved;

        if (!isUnresolved()) {

            try {
                outLevels = getReposObjects(_omrDimension.getLevels());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return outLevels;
    }

    /**
     * Returns the default hierarchy
     * 
     * @see Dimension
     */
    public String getDefaultHierarchy() throws MetadataException {
        unresolvedCheck();
        String hierarchyName = null;
        try {
            List hierarchies = _omrDimension.getHierarchies();
            // The first remote hierarchy is taken as the default; with no hierarchies, or a null
            // first entry, the result stays null. loadData applies the same rule but falls back to
            // a bracketed dimension name.
            if (hierarchies.size() > 0) {
                Hierarchy omrHier = (Hierarchy) hierarchies.get(0);
                if (omrHier != null) {
                    hierarchyName = omrHier.getUniqueName();
                }
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return hierarchyName;
    }

    /**
     * Return the dimension type.
     * 
     * @see Dimension
     */
    public int getDimensionType() throws MetadataException {
        // Any type name other than TIME, MEASURES or GEO, compared ignoring case, keeps the value
        // 2. For example, "time" gives 0 and "Geo" gives 4. isInMeasureDimension tests for the 1
        // produced by MEASURES.
        int dimType = 2;
        try {
            unresolvedCheck();
            String dimTypeName = _omrDimension.getDimensionType();
            if (dimTypeName.equalsIgnoreCase("TIME")) {
                dimType = 0;
            } else if (dimTypeName.equalsIgnoreCase("MEASURES")) {
                dimType = 1;
            } else if (dimTypeName.equalsIgnoreCase("GEO")) {
                dimType = 4;
            }
        } catch (RemoteException e) {
            error(e);
        }
        return dimType;
    }

    public Cube getOwningCube() throws MetadataException {
        // While unresolved, the cube passed to setOwningCube is returned as it is.
        OMACube outCube = _owningCube;
        if (!isUnresolved()) // the cubes list could be more than 1, in which
        // case we use _owningCube to disambiguate
        {
            try {
                // With exactly one remote cube it is used directly, and with several the one
                // matching _owningCube is chosen. With several cubes and no _owningCube, or with
                // no cubes at all, omrCube stays null and the result is null.
                List cubes = new ArrayList(_omrDimension.getCubes());
                com.ralnoro.metadata.remote.Cube omrCube = null;
                if (cubes.size() == 1) {
                    omrCube = (com.ralnoro.metadata.remote.Cube) cubes.get(0);
                } else if (cubes.size() > 1 && _owningCube != null) {
                    CMetadata mObj = _owningCube.getOMAObject();
                    String mId = null;
                    if (null != mObj) {
                        mId = mObj.getId();
                    }
                    // If no cube matches, the loop ends with omrCube on the last element, and that
                    // cube is returned. For example, cubes A and B with an owning cube whose id
                    // matches neither gives B.
                    for (int i = 0; i < cubes.size(); i++) {
                        omrCube = (com.ralnoro.metadata.remote.Cube) cubes.get(i);
                        boolean equal;
                        // Ids are compared ignoring case. Names, also ignoring case, are compared
                        // only when the owning cube has no remote object or its id is null.
                        if (mId != null)
                            equal = mId.equalsIgnoreCase(omrCube.getId());
                        else
                            equal = omrCube.getName().equalsIgnoreCase(_owningCube.getCubeName());

                        if (equal) {
                            break;
                        }
                    }
                }
                if (omrCube != null) {
                    outCube = (OMACube) getReposObject(omrCube);
                } else {
                    outCube = null;
                }
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return outCube;
    }

    /**
     * @see PhysicalResourceImpl#getResourceContainer
     */
    @Override
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The container is null whenever getOwningCube finds no cube.
        return (OMAResourceImpl) getOwningCube();
    }

    /**
     * @see ResourceImpl#getRelationshipNameFromKnownConstrainer
     */
    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "Dimensions";
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }

    private void loadData() throws MetadataException {
        // _isDataLoaded is set only after the name has been computed without a remote exception. A
        // failed attempt therefore leaves the flag false, and the next getUniqueName call tries
        // again.
        if (!_isDataLoaded) {
            unresolvedCheck();
            try {
                String defaultHierarchyUniqueName = null;
                List hierarchies = _omrDimension.getHierarchies();
                if (hierarchies.size() > 0) {
                    Hierarchy defaultHierarchy = (Hierarchy) hierarchies.get(0);
                    if (defaultHierarchy != null) {
                        defaultHierarchyUniqueName = defaultHierarchy.getUniqueName();
                    }
                }

                /*
                 * Use the default hierarchy's unique name; without one, build it from the dimension name.
                 */
                if (null == defaultHierarchyUniqueName) {
                    // Example: a dimension named Product with no hierarchies gets the unique name
                    // "[Product]".
                    _uniqueName = "[" + _omrDimension.getName() + "]";
                } else {
                    _uniqueName = defaultHierarchyUniqueName;
                }
                _isDataLoaded = true;
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
    }

    public boolean isInMeasureDimension() throws MetadataException {
        // True exactly when the remote type name is MEASURES, the only name mapped to 1.
        return (getDimensionType() == 1);
    }

    public Dimension getOwningDimension() throws MetadataException {
        return this;
    }

    public String getCubeName() throws MetadataException {
        Cube cube = getOwningCube();
        // Relies on getOwningCube returning a cube, since getLabel is called on the result
        // directly.
        return cube.getLabel();
    }

    public String getUniqueName() throws MetadataException {
        // Only the first call contacts the repository; later calls return the cached value.
        if (!_isDataLoaded) {
            loadData();
        }
        return _uniqueName;
    }

    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        // Returns the remote unique name, not the cached hierarchy-based value from getUniqueName.
        return getDimensionUniqueName();
    }

    // Unresolved functions
    /**
     * We override the method in OMAResourceImpl which handles specific types of items that are encountered in the
     * resources "related items" section
     */
    @Override
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // RULE: we reify the hierarchies list
        // RULE: set this dimension as owner on each of the referenced Hierarchies
        _unresolvedHierarchiesWhenUnresolved = rilsHolder.consumeObjects("Hierarchies", OMAHierarchy.class);

        // Must run after the assignment so that the newly read hierarchies, not the previous list,
        // get this dimension as owner.
        setHierarchyToDimensionLinks();
    }

    private void setHierarchyToDimensionLinks() {
        for (Iterator it = _unresolvedHierarchiesWhenUnresolved.iterator(); it.hasNext();) {
            OMAHierarchy unresolvedHierarchy = (OMAHierarchy) it.next();
            unresolvedHierarchy.setOwningDimension(this);
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        // Only hierarchies are registered as relationships with other unresolved resources; the
        // unresolved level list is not passed here.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Hierarchies",
                _unresolvedHierarchiesWhenUnresolved);
    }

    @Override
    protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException {
        super.readExternalReferenceV1(thisElement, readingContext);
        // Hierarchies come from ReposHierarchy elements directly under this element, and levels
        // come from ReposLevel elements. Each list read replaces its field, and every entry is
        // then pointed back at this dimension.
        this._unresolvedHierarchiesWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(
                thisElement, readingContext, "ReposHierarchy", new Class[] { OMAHierarchy.class });

        for (Iterator it = _unresolvedHierarchiesWhenUnresolved.iterator(); it.hasNext();) {
            OMAHierarchy unresolvedHierarchy = (OMAHierarchy) it.next();
            unresolvedHierarchy.setOwningDimension(this);
        }

        this._unresolvedLevelsWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(
                thisElement, readingContext, "ReposLevel", new Class[] { OMALevel.class });

        for (Iterator it = _unresolvedLevelsWhenUnresolved.iterator(); it.hasNext();) {
            OMALevel unresolvedLevel = (OMALevel) it.next();
            unresolvedLevel.setOwningDimension(this);
        }
    }

    public void setOwningCube(OMACube inputOwningCube) {
        _owningCube = inputOwningCube;
    }

    @Override
    public String getType() {
        return getMessage("Type.Dimension.txt");
    }

    /**
     * Returns the external resource type (see ExternalResourceType)
     */
    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Dimension;
    }

    /**
     * Returns the child resources of this dimension, which are its hierarchies regardless of the requested type.
     * 
     * @throws MetadataException
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // The type argument is not consulted: hierarchies are returned for every requested type,
        // and levels never are.
        return getHierarchies();
    }

    /**
     * Returns the resource container (ie, parent) for this resource. Returns null if the resource does not have a
     * resource container
     */
    public PhysicalResource getParentResource() throws MetadataException {
        return getOwningCube();
    }

    /**
     * Add a hierarchy or level as a child resource
     * 
     * @param childResource
     * @throws MetadataException
     */
    public void addUnresolvedChildResource(PhysicalResource childResource)
            throws MetadataException {
        // Null input and resources that are neither hierarchy nor level are ignored without error.
        // contains() prevents duplicates, so adding the same child twice keeps one entry and sets
        // its owner once.
        if (null != childResource) {
            if (childResource instanceof OMAHierarchy) {
                if (!_unresolvedHierarchiesWhenUnresolved.contains(childResource)) {
                    _unresolvedHierarchiesWhenUnresolved.add(childResource);
                    ((OMAHierarchy) childResource).setOwningDimension(this);
                }
            } else if (childResource instanceof OMALevel) {
                if (!_unresolvedLevelsWhenUnresolved.contains(childResource)) {
                    _unresolvedLevelsWhenUnresolved.add(childResource);
                    ((OMALevel) childResource).setOwningDimension(this);
                }
            }
        }
    }

    /**
     * Set the resource container for this resource. Only an OMACube is accepted; any other resource is ignored.
     * 
     * @param parentResource
     * @throws MetadataException
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource)
            throws MetadataException {
        // Any other parent, including null, leaves the current owning cube unchanged.
        if (null != parentResource && parentResource instanceof OMACube) {
            setOwningCube((OMACube) parentResource);
        }
    }
}
