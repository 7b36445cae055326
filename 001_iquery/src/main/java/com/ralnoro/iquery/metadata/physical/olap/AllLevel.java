package com.ralnoro.iquery.metadata.physical.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The "All" level of a hierarchy: the level above the top regular level that holds only the all
 * member. The metadata repository does not describe it, so its names are asked of the OLAP
 * server through the server utilities when they are given; without them the level takes the
 * conventional MDX name "(All)" under the hierarchy.
 */
public class AllLevel extends AbstractModelItem implements Level {

    private static final Logger _logger = Logger.getLogger(AllLevel.class);

    /** The conventional name of an all level. */
    private static final String ALL_LEVEL_NAME = "(All)";

    /** The hierarchy the level tops. */
    private Hierarchy _hierarchy;

    /** The utilities that reach the OLAP server of the cube, null until set. */
    private transient OLAPServerUtilities _olapServerUtilities;

    /** The level as the OLAP server reports it, null until asked for. */
    private transient LevelInterface _serverLevel;

    /**
     * Builds an all level to be read from a saved map.
     */
    public AllLevel() {
        // the hierarchy is read afterwards
    }

    /**
     * Builds the all level of a hierarchy.
     *
     * @param hierarchy the hierarchy
     */
    public AllLevel(Hierarchy hierarchy) {
        _hierarchy = hierarchy;
    }

    /**
     * Returns the hierarchy the level tops.
     *
     * @return the hierarchy
     */
    public Hierarchy getOwningHierarchy() {
        return _hierarchy;
    }

    /**
     * Sets the utilities through which the level asks the OLAP server for its names.
     *
     * @param olapServerUtilities the utilities, connected to the server of the cube
     */
    public synchronized void setOLAPServerUtilities(OLAPServerUtilities olapServerUtilities) {
        // Compared by identity. A different utilities object drops the cached server level, so the
        // next lookup asks the new server. Passing the same object keeps the cache.
        if (_olapServerUtilities != olapServerUtilities) {
            _olapServerUtilities = olapServerUtilities;
            _serverLevel = null;
        }
    }

    /**
     * The all level as the OLAP server reports it, or null when no server utilities are set or
     * the server does not know it.
     */
    private synchronized LevelInterface getServerLevel() throws MetadataException {
        // The server is asked only while the cache is empty. A failed lookup leaves it null, so
        // later calls ask again. With no hierarchy, such as before a saved map is consumed, the
        // result is null and no server is asked.
        if (_serverLevel == null && _olapServerUtilities != null && _hierarchy != null) {
            try {
                _serverLevel = _olapServerUtilities.getLevelFromOlapServer(_hierarchy.getCubeName(), _hierarchy.getDimensionName(),
                    _hierarchy.getHierarchyUniqueName(), null);
            } catch (MetadataException e) {
                // A lookup failure is only logged. Callers then fall back to the conventional
                // names.
                if (_logger.isDebugEnabled()) {
                    _logger.debug("All level of " + _hierarchy + " not found on the server", e);
                }
            }
        }
        return _serverLevel;
    }

    public String getLevelName() throws MetadataException {
        String out = null;
        LevelInterface serverLevel = getServerLevel();
        if (serverLevel != null) {
            try {
                out = serverLevel.getName();
            } catch (OLAPException e) {
                // If error returns, out stays null and the conventional name is used below.
                error(e);
            }
        }
        // The name is "(All)" when no server gives a name.
        return (out != null) ? out : ALL_LEVEL_NAME;
    }

    public String getLevelUniqueName() throws MetadataException {
        String out = null;
        LevelInterface serverLevel = getServerLevel();
        if (serverLevel != null) {
            try {
                out = serverLevel.getUniqueName();
            } catch (OLAPException e) {
                error(e);
            }
        }
        if (out == null) {
            // For a hierarchy named "[Time].[Fiscal]", this gives "[Time].[Fiscal].[(All)]".
            // Unlike getLevelName, this throws when there is no hierarchy.
            out = getHierarchy().getHierarchyUniqueName() + ".[" + ALL_LEVEL_NAME + "]";
        }
        return out;
    }

    /**
     * Returns the caption of the level, its name when the server gives none.
     *
     * @return the caption
     * @throws MetadataException if the server cannot be asked
     */
    public String getLevelCaption() throws MetadataException {
        String out = null;
        LevelInterface serverLevel = getServerLevel();
        if (serverLevel != null) {
            try {
                out = serverLevel.getLabel();
            } catch (OLAPException e) {
                error(e);
            }
        }
        // With no server label, the caption is the server name or "(All)".
        return (out != null) ? out : getLevelName();
    }

    private Hierarchy getHierarchy() throws MetadataException {
        if (_hierarchy == null) {
            // Building this message does not recurse: getIdentityString goes through getLabel,
            // which never needs the hierarchy.
            throw new MetadataException(IQMetadataResourceBundle.getMessageString("AllLevel.NoHierarchy.fmt.txt",
                new Object[] { getIdentityString() }));
        }
        return _hierarchy;
    }

    public String getUniqueName() throws MetadataException {
        return getLevelUniqueName();
    }

    /**
     * The all level is named by the all member of its hierarchy where there is one.
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        String allMember = getHierarchy().getAllMember();
        // A hierarchy without an all member falls back to the level unique name, e.g.
        // "[Time].[Fiscal].[(All)]".
        return (allMember != null) ? allMember : getLevelUniqueName();
    }

    public String getCubeName() throws MetadataException {
        return getHierarchy().getCubeName();
    }

    public String getDimensionName() throws MetadataException {
        return getHierarchy().getDimensionName();
    }

    public Dimension getOwningDimension() throws MetadataException {
        return getHierarchy().getOwningDimension();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        return getHierarchy().isInMeasureDimension();
    }

    /**
     * Levels are character expressions, like the levels of the repository.
     */
    public int getExpressionType() {
        return ExpressionUtil.getExprType(java.sql.Types.CHAR);
    }

    public String getLabel() {
        // On a metadata failure, the label stays "(All)" and the failure is only logged. So
        // toString, getDescription and getIdentityString never throw from here.
        String out = ALL_LEVEL_NAME;
        try {
            out = getLevelCaption();
        } catch (MetadataException e) {
            _logger.warn(e.getMessage(), e);
        }
        return out;
    }

    public String getDescription() {
        return getLabel();
    }

    @Override
    public String getIdentityString() {
        // "-" stands for the hierarchy when none is set yet.
        String[] messageArguments = { "AllLevel", getLabel(), (_hierarchy == null) ? "-" : _hierarchy.getLabel() };
        return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", messageArguments);
    }

    public String toString() {
        return getLabel();
    }

    /**
     * Replaces the hierarchy when it is the old resource.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replaces the hierarchy when it is the old resource.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        Hierarchy hierarchy = (Hierarchy) Utils.replaceResource(_hierarchy, oldResource, newResource, model, recursive);
        // The cached server level was asked for the old hierarchy, so it is dropped only when the
        // hierarchy really changes.
        if (hierarchy != _hierarchy) {
            _hierarchy = hierarchy;
            _serverLevel = null;
        }
    }

    @Override
    protected String getDefinitionElementName() {
        return "AllLevel";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Saved under "Hierarchy", the same name consumeRelatedObjects reads back.
        writeRelatedObject(_hierarchy, thisElement, writingContext, "Hierarchy");
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The utilities and the server level are transient and are not read back, so a level read
        // from a map uses the "(All)" names until utilities are set.
        _hierarchy = (Hierarchy) riHolder.consumeObject("Hierarchy");
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // A level without a hierarchy references nothing.
        if (_hierarchy != null) {
            intoList.add(_hierarchy);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _hierarchy = (Hierarchy) replace(_hierarchy, oldObject, newObject);
    }
}
