/*
 * Adapts a remote metadata Level to the QualifiedLevel interface, taking session, owning dimension
 * and cube name from the wrapped OMAHierarchy. It can be built from a remote Level, or by name
 * alone, in which case it is marked unresolved and holds no remote object. Member lists come from
 * building an OlapServerCube over the owning schema's metadata interface and searching its
 * dimensions, hierarchies and levels by case-insensitive name. The unique name of the hierarchy's
 * all member is read by loadData from the first hierarchy of the remote level. Equality and
 * hashing combine the owning hierarchy with the label compared without regard to case.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wraps a JOMA Level and implements the QualifiedLevel business model definition
 * interface on top of the JOMA object.
 *
 */
public class OMAQualifiedLevel
    extends OMAResourceImpl
    implements QualifiedLevel,
    OMAHierarchy.ChildOfHierarchy
{
    private static final long serialVersionUID = 1L;

    /**
     * Owning hierarchy, the source of session, owning dimension, cube name and resource container;
     * replaced by setOwningHierarchy or setUnresolvedParentResource, and must be non-null before
     * any method that delegates to it is called.
     */
    private OMAHierarchy _hierarchy;
    /**
     * Remote level backing this object; null when the object was created by name, so every method
     * that reads it first calls unresolvedCheck.
     */
    private Level _jomaLevel;

    private static final Logger _logger = Logger.getLogger(OMAQualifiedLevel.class);

    /**
     * Leaves both fields null, so an owning hierarchy has to be supplied afterwards before
     * delegating methods are usable.
     */
    public OMAQualifiedLevel() {
        super();
    }

    public OMAQualifiedLevel(OMAHierarchy hierarchy,
                             Level jomaLevel,
                             MetadataServerInterface metadataServer) throws MetadataException {
        // hierarchy.getSession() runs before any check, so a null hierarchy fails here; the null
        // check on jomaLevel only happens after the superclass has received it.
        super(jomaLevel, hierarchy.getSession(), metadataServer);

        if (jomaLevel == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(
                "QualifiedLevelImplLevelRequired.txt"));
        }

        _hierarchy = hierarchy;
        _jomaLevel = jomaLevel;
    }

    /**
     * Builds a level known only by its name, with no remote object behind it.
     */
    public OMAQualifiedLevel(OMAHierarchy hierarchy, String levelName) throws MetadataException {
        super(hierarchy.getSession(), levelName);

        _hierarchy = hierarchy;
        _jomaLevel = null;
        // Marks the level unresolved so the unresolvedCheck guards stop methods that would
        // otherwise dereference the null _jomaLevel.
        setUnresolved();
    }

    //
    // QualifiedLevel
    //

    public Hierarchy getOwningHierarchy() throws MetadataException {
        return _hierarchy;
    }

    public void setOwningHierarchy(OMAHierarchy hier) {
        _hierarchy = hier;
    }

    //
    // LevelItem
    //

    public String getLevelName() throws MetadataException {
        return this.getLabel();
    }

    /**
     * Builds a bracketed MDX-style name; for example dimension Time, hierarchy Time, one hierarchy
     * and level text Year gives [Time].[Year], while dimension Sales with hierarchy Fiscal gives
     * [Sales].[Fiscal].[Year].
     */
    public String getLevelUniqueName() throws MetadataException {
        Dimension dimension = getOwningDimension();
        List hierarchies = dimension.getHierarchies();

        String dimName = _hierarchy.getDimensionName();
        String hierName = _hierarchy.getHierarchyName();

        StringBuffer uniqueName = new StringBuffer();
        uniqueName.append("[");

        // The short form needs both conditions: the dimension and hierarchy names match ignoring
        // case, and the dimension has exactly one hierarchy; otherwise the dimension name is
        // prefixed.
        if (dimName.equalsIgnoreCase(hierName) && hierarchies.size() == 1) {
            //[HierarchyName].[LevelName]
            uniqueName.append(hierName);
        }
        else {
            //[DimensionName].[HierarchyName].[LevelName]
            uniqueName.append(dimName);
            uniqueName.append("].[");
            uniqueName.append(hierName);
        }

        uniqueName.append("].[");
        // The level part comes from this object's toString(), not from getLevelName().
        uniqueName.append(this.toString());
        uniqueName.append("]");

        return uniqueName.toString();
    }

    public String getLevelCaption() throws MetadataException {
        return this.getDescription();
    }

    /**
     * Navigates dimension, cube and schema to obtain a MetadataInterface, then searches a fresh
     * OlapServerCube for a level matching this one by name; it returns an empty list rather than
     * null whenever nothing is found.
     */
    public List getMembers() throws MetadataException {
        List members = null;
        Dimension dim;
        MetadataInterface metadata = null;

        dim = this.getOwningDimension();
        if (dim != null) {
            Cube owningCube = dim.getOwningCube();
            if (owningCube != null) {
                OlapSchema olapSchema = owningCube.getOwningOlapSchema();
                // Each failure to reach the schema's metadata reports the cube name with the same
                // no-credentials message text.
                if (olapSchema == null) {
                    Object[] msgArgs = {this.getCubeName(),
                        IQMetadataResourceBundle.getStringResource(
                        "OLAPServerUtilitiesNoCredentials.txt")};
                    ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

                    throw new MetadataException(formatter.toString());
                }

                Connection conn = ((OMAOlapSchema)olapSchema).getConnection();
                if (conn == null) {
                    Object[] msgArgs = {this.getCubeName(),
                        IQMetadataResourceBundle.getStringResource(
                        "OLAPServerUtilitiesNoCredentials.txt")};
                    ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

                    throw new MetadataException(formatter.toString());
                }

                if (olapSchema instanceof OMAOlapSchema) {
                    metadata = ((OMAOlapSchema)olapSchema).getMetadata();
                }
                else {
                    Object[] msgArgs = {this.getCubeName(),
                        IQMetadataResourceBundle.getStringResource(
                        "OLAPServerUtilitiesNoCredentials.txt")};
                    ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

                    throw new MetadataException(formatter.toString());
                }

            }

            String cubename = getCubeName();

            /* If we are still null then register the error... */
            if (metadata == null) {
                // Reached with metadata still null when the owning dimension has no owning cube,
                // since the block that sets it is then skipped.
                Object[] msgArgs = {cubename,
                    IQMetadataResourceBundle.getStringResource(
                    "OLAPServerUtilitiesUnableToConnect.txt")};
                ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

                throw new MetadataException(formatter.toString());
            }

            /* Otherwise perform the request for the cube... */
            OlapServerCube cube = new OlapServerCube(metadata, cubename);

            /* Search for the dimension, hierarchy and level */
            List dimensions = cube.getDimensions();
            // Shared by all three loops so that the search ends at the first matching level; later
            // matches with the same names are never looked at.
            boolean found = false;
            Iterator dimIt = dimensions.iterator();
            while (dimIt.hasNext() && !found) {
                OlapServerDimension dimension = (OlapServerDimension)dimIt.next();

                /* processed for safety ... to ensure that we have the
                 * appropriate dimension ...
                 */
                dimension.setOwningDimension(this.getOwningDimension());

                /* Search within this dimension for the hierarchy ... */
                List hierarchies = dimension.getHierarchies();
                Iterator hierIt = hierarchies.iterator();
                while (hierIt.hasNext() && !found) {
                    OlapServerHierarchy olapHierarchy = (OlapServerHierarchy)hierIt.
                        next();
                    // The hierarchy is matched by name alone, ignoring case, in every dimension of
                    // the cube, so a same-named hierarchy in an earlier dimension wins.
                    if (olapHierarchy.getHierarchyName().equalsIgnoreCase(_hierarchy.
                        getHierarchyName())) {
                        olapHierarchy.setOwnDimension(dimension.getOwningDimension());

                        /* Search for the level within this hierarchy ... */
                        List levels = olapHierarchy.getLevels();
                        Iterator levelIt = levels.iterator();
                        while (levelIt.hasNext() && !found) {
                            OlapServerLevel level = (OlapServerLevel)levelIt.next();
                            String olapName = level.getLevelName();
                            String thisName = this.toString();

                            /* processed for safety ... to ensure that we have
                             * the appropriate dimension ...
                             */
                            level.setOwningDimension(this.getOwningDimension());
                            level.setOwningHierarchy(olapHierarchy.
                                                     getOwningHierarchy());

                            /* If this level was found then return the stored
                             * members ...
                             */
                            if (olapName.equalsIgnoreCase(thisName)) {
                                // The members come from the server-side level object, not from the
                                // remote Level this class wraps.
                                members = level.getMembers();
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        else {
            // With no owning dimension there is nothing to search; the error is logged and the
            // method falls through to return an empty list.
            if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
                _logger.error(IQMetadataResourceBundle.getStringResource(
                    "OLAPServerUtilitiesNoDimension.txt"));
            }
        }

        // A missing level, hierarchy or member list all end here: an error is logged and an empty
        // list is returned in place of null.
        if (members == null) {
            if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
                _logger.error(IQMetadataResourceBundle.getStringResource(
                    "HierarchyImplErrorInMember.txt"));
            }

            members = new ArrayList();
        }

        return members;
    }

    /**
     * Returns the remote level's cardinality; if the remote call fails, error(e) is invoked and,
     * should it return normally, 0 is the result.
     */
    public int getLevelNumber() throws MetadataException {
        this.unresolvedCheck();

        int levelNumber = 0;
        try {
            levelNumber = _jomaLevel.getCardinality();
        }
        catch (RemoteException e) {
            this.error(e);
        }

        return levelNumber;
    }

    //
    // for QualifiedLevel
    //
    public String getSasFormat() throws MetadataException {

        return null;
    }

    @Override
    protected String getDefinitionElementName() {

        return "ReposLevel";
    }

    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel model) throws MetadataException {
        // Delegates with recursive set to true; the four-argument overload has an empty body, so
        // neither form changes anything.
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel model,
                                boolean recursive) throws MetadataException {
        // This method does nothing here.
    }

    public String getDimensionName() throws MetadataException {
        return this.getOwningDimension().getLabel();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        int dimType = this.getOwningDimension().getDimensionType();

        return (dimType == 1);
    }

    public Dimension getOwningDimension() throws MetadataException {
        return _hierarchy.getOwningDimension();
    }

    public String getCubeName() throws MetadataException {
        return _hierarchy.getCubeName();
    }

    /**
     * Reads the unique name from the remote level; after a RemoteException handled by error(e)
     * without throwing, null is returned.
     */
    public String getUniqueName() throws MetadataException {
        this.unresolvedCheck();

        String uniqueName = null;
        try {
            uniqueName = _jomaLevel.getUniqueName();
        }
        catch (RemoteException e) {
            this.error(e);
        }

        return uniqueName;
    }

    public String getUniqueNameWithHierarchyAllMember() throws
        MetadataException {
        // loadData runs whenever isDataLoaded is false and itself tests the same flag, so the
        // returned field is whatever that run left in place.
        if (!this.isDataLoaded) {
            this.loadData();
        }

        return uniqueNameOfHierAllMember;
    }

    public String getIdentityString() {
        // Formats the identity as the literal QualifiedLevel, the label and a dash through a
        // three-argument message pattern.
        String[] msgArgs = {"QualifiedLevel", this.getLabel(), "-"};
        String msg = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",
            msgArgs);
        return msg;
    }

    public int getExpressionType() {
        return 3;
    }

    /**
     * Two levels are equal when same() holds for their hierarchies and their labels match ignoring
     * case; subclasses pass the instanceof test too.
     */
    public boolean equals(Object obj) {
        boolean rc = false;
        if (obj instanceof OMAQualifiedLevel) {
            OMAQualifiedLevel that = (OMAQualifiedLevel)obj;
            if (same(that._hierarchy, this._hierarchy)
                && sameIgnoreCase(that.getLabel(), this.getLabel())) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Example: a label Ab gives labelHash 31*97+98 = 3105, so the hash is 19+3105 = 3124 before
     * the hierarchy term; a null label or hierarchy just skips its term.
     */
    public int hashCode() {
        int hashCode = 19;

        // The label hash folds letter case the same way equals does, so labels differing only
        // in case hash alike.
        String label = getLabel();
        if (label != null) {
            int labelHash = 0;
            for (int i = 0; i < label.length(); i++) {
                labelHash = 31 * labelHash
                    + Character.toLowerCase(Character.toUpperCase(label.charAt(i)));
            }
            hashCode += labelHash;
        }

        if (_hierarchy != null) {
            // Mixes in the owning hierarchy's own hashCode, so two equal levels hash alike only
            // when their hierarchies do too.
            hashCode = hashCode * 7 + _hierarchy.hashCode();
        }

        return hashCode;
    }

    //
    // OMAResourceImpl methods
    //

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The owning hierarchy doubles as the resource container for OMAResourceImpl.
        return this._hierarchy;
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Levels";
    }

    /**
     * Local class variable that would contain the UniqueName of the Hierarchy
     * All Member.
     */
    private String hierAllMember = null;
    /**
     * Result of loadData returned by getUniqueNameWithHierarchyAllMember; null until loadData has
     * completed without an error.
     */
    private String uniqueNameOfHierAllMember = null;
    /**
     * Guard checked both by loadData and by its caller before loading.
     */
    private boolean isDataLoaded = false;

    /**
     * Takes the all member of the first hierarchy of the remote level; when that value is null or
     * empty it builds [hierarchy].[caption], taking the caption from an AllMemberCaption property
     * or else from All plus the hierarchy name.
     */
    private void loadData() throws MetadataException {
        if (!isDataLoaded) {
            this.unresolvedCheck();

            try {
                // The remote level must belong to at least one hierarchy; an empty list makes
                // get(0) throw IndexOutOfBoundsException, which neither catch handles.
                List listHiers = new ArrayList(_jomaLevel.getHierarchies());
                com.ralnoro.metadata.remote.Hierarchy omrHier = (
                    com.ralnoro.metadata.remote.Hierarchy)listHiers.get(0);
                hierAllMember = omrHier.getAllMember();

                // Example: for hierarchy Geo with no AllMemberCaption property the result is
                // [Geo].[All Geo]; with that property defaulting to Everything it is
                // [Geo].[Everything].
                if ( (hierAllMember == null) || (hierAllMember.equalsIgnoreCase(""))) {
                    // Find the Allmember Caption property as its not set...
                    StringBuffer nameBuffer = new StringBuffer();
                    nameBuffer.append("[");
                    nameBuffer.append(omrHier.getName());
                    nameBuffer.append("].[");

                    String allMemberCaption = null;
                    try {
                        List<Object> properties = AssociationListUtil.get(omrHier.getProperties());
                        boolean found = false;

                        // Stops at the first property named AllMemberCaption, ignoring case, and
                        // uses its default value as the caption.
                        for (int i = 0, size = properties.size(); i < size & !found; i++) {
                            Property propertyO = (Property)properties.get(i);

                            if (propertyO.getPropertyName().equalsIgnoreCase(
                                "AllMemberCaption")) {
                                found = true;
                                allMemberCaption = propertyO.getDefaultValue();
                            }
                        }
                    }
                    catch (RemoteException ex) {
                        // Failures reading the properties go to error(); if it returns normally,
                        // the caption stays null and the All-plus-name fallback is used.
                        this.error(ex);
                    }
                    catch (MdException e) {
                        this.error(e);
                    }

                    // If no AllMemberCaption property exists the caption is "All " and the
                    // hierarchy name.
                    nameBuffer.append(allMemberCaption != null ? allMemberCaption : "All " + omrHier.getName());
                    nameBuffer.append("]");

                    hierAllMember = nameBuffer.toString();
                }

                // Reached only when neither remote lookup threw, so a failed load leaves the
                // published unique name null.
                uniqueNameOfHierAllMember = hierAllMember;
            }
            catch (MdException e) {
                this.error(e);
            }
            catch (RemoteException e) {
                this.error(e);
            }
        }
    }

    public String getType() {
        return getMessage("Type.Level.txt");
    }

    /* *****************************************************************************
     * PhysicalResource Implementation Methods
     *******************************************************************************/
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.QualifiedLevel;
    }

    /**
     * A QualifiedLevel doesn't know how to read the child Qualified Levels.
     *
     * @param type ignored.
     * @return null.
     * @exception MetadataException
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    /**
     * Provide our owning hierarchy, if it has been set.
     *
     * @return see description.
     */
    public PhysicalResource getParentResource() throws MetadataException {
        // Returns the hierarchy field as is, so it is null for a level made with the no-argument
        // constructor until an owner is set.
        return getOwningHierarchy();
    }

    /**
     * There should be no child resources added to a QualifiedLevel
     *
     * @param childResource ignored.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws
        MetadataException {
        // Null parents and parents that are not OMAHierarchy are ignored silently; the current
        // owning hierarchy stays unchanged.
        if ( (parentResource == null) || (!(parentResource instanceof OMAHierarchy))) {
            // Only a hierarchy can be the parent of a level.
        }
        else {
            this.setOwningHierarchy((OMAHierarchy)parentResource);
        }
    }
}
