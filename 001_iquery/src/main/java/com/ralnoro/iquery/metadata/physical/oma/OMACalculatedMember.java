package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This class implements a Calculated Member Item within a Hierarchy in a cube,
 * using the OMA metadata object model.
 */
public class OMACalculatedMember extends OMAResourceImpl implements
        CalculatedMember, OMAHierarchy.ChildOfHierarchy {

    private static final long serialVersionUID = 1L;
    private com.ralnoro.metadata.remote.CalculatedMember _omrCalculatedMember;
    // internal object to save hierarchy if resource is unresolved:
    private OMAHierarchy _owningHierarchyWhenUnresolved;

    /**
     * Default constructor.
     *
     */
    public OMACalculatedMember() {
        super();
        _omrCalculatedMember = null;
        _owningHierarchyWhenUnresolved = null;
    }

    /**
     * Constructor setting values.
     *
     * @param omrObject theMdObject representing this object
     * @param inputSession the session in which to insert new metadata objects
     * @param metadataServer the MetadataServer on which to insert new objects
     * @throws com.ralnoro.iquery.metadata.MetadataException
     */
    public OMACalculatedMember(
            com.ralnoro.metadata.remote.CalculatedMember omrObject,
            SessionContextInterface inputSession,
            MetadataServerInterface metadataServer
    ) throws MetadataException {
        super(omrObject, inputSession, metadataServer);
        _omrCalculatedMember = omrObject;
    }

    @Override
    public String getType() {
        return getMessage("Type.CalculatedMember.txt");
    }

    /**
     * @return The name of the XML element that defines this definition.
     */
    @Override
    protected String getDefinitionElementName() {
        return "ReposCalculatedMember";
    }

    public String getCubeName() throws MetadataException {
        // getOwningHierarchy can return null, in which case this call throws NullPointerException.
        Hierarchy hierarchy = getOwningHierarchy();
        return hierarchy.getCubeName();
    }

    public String getDimensionName() throws MetadataException {
        Dimension dim = getOwningDimension();
        return dim.getDimensionName();
    }

    public Dimension getOwningDimension() throws MetadataException {
        // Relies on the owning hierarchy being known; a null hierarchy fails here as well.
        return getOwningHierarchy().getOwningDimension();
    }

    public Hierarchy getOwningHierarchy() throws MetadataException {

        // find the hierarchy that owns this item:
        com.ralnoro.metadata.remote.Hierarchy omrHierarchy;
        OMAHierarchy oHierarchy = null;

        // An unresolved member has no remote object to ask, so the hierarchy stored by
        // setOwningHierarchy is returned, which is null if none was set.
        if (isUnresolved()) {
            oHierarchy = _owningHierarchyWhenUnresolved;
        } else {

            try {
                // The owning hierarchy comes from the repository and is mapped to its OMA wrapper;
                // if that fails, error is called and the method can return null.
                omrHierarchy = _omrCalculatedMember.getOwningHierarchy();
                // use the metadata object model to find the corresponding OMA object:
                oHierarchy = (OMAHierarchy) getReposObject(omrHierarchy);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return oHierarchy;
    }

    /**
     * Sets the owning hierarchy returned while this resource is unresolved.
     *
     * @param hierarchy containing the item.
     */
    public void setOwningHierarchy(OMAHierarchy hierarchy) {
        _owningHierarchyWhenUnresolved = hierarchy;
    }

    public String getUniqueName() throws MetadataException {
        // The unique name exists only on the resolved remote object.
        unresolvedCheck();
        String uniqueName = null;
        try {
            uniqueName = _omrCalculatedMember.getUniqueName();
        } catch (RemoteException e) {
            // After error is called the method returns null if error does not throw.
            error(e);
        }
        return uniqueName;
    }

    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        return getOwningHierarchy().getUniqueNameWithHierarchyAllMember();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        return false;
    }

    public int getExpressionType() {
        return 3;
    }

    @Override
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The owning hierarchy is the container of this resource; the cast holds because
        // getOwningHierarchy only yields OMAHierarchy objects.
        return (OMAHierarchy) getOwningHierarchy();
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "CalculatedMembers";
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.CalculatedMember;
    }

    @Override
    protected void writeExternalReference(
            Element thisElement, final WritingContext writingContext)
            throws MetadataException {
        super.writeExternalReference(thisElement, writingContext);
        // Writing a reference to a calculated member raises the model version of the written
        // output to at least VERSION_93.
        writingContext.adjustModelVersion(ModelVersion.VERSION_93);
    }

    public void addUnresolvedChildResource(PhysicalResource resource) throws MetadataException {
        // does nothing, since CalculatedMembers have no children
    }

    public List getChildResources(ExternalResourceType resourceType) throws MetadataException {
        // CalculatedMembers have no children
        return Collections.EMPTY_LIST;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return getOwningHierarchy();
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Any other parent type, or null, is ignored and leaves the stored hierarchy unchanged.
        if (parentResource != null && parentResource instanceof OMAHierarchy) {
            setOwningHierarchy((OMAHierarchy) parentResource);
        }
    }
}
