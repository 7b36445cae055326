package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// TODO when traversing the relational metadata, or even the
// OLAP metadata, we should keep path information so that
// we can later optimize away, for instance,
// "table.column" to "column" when possible.
class ResourceLocator {

    BusinessModel _businessModel;
    BusinessModel _businessModelToUseForThisResource;
    ResourceScope _scope;
    ExpressionIdentifierList _exprList;
    List _errors;

    private static final String RESOURCE_RESOLUTION_ERROR =
        "ResourceLocator.ResourceResolutionError.txt";

    private static final String INVALID_RESOURCE_ERROR =
        "ResourceLocator.InvalidResourceError.txt";

    private static final String METADATA_ERROR =
        "ResourceLocator.MetadataException.txt";

    private static final String GENERIC_ERROR =
        "ResourceLocator.GenericError.txt";

    ResourceLocator(
            BusinessModel businessModel,
            ExpressionIdentifierList exprList,
            ResourceScope scope) {
        _businessModel = businessModel;
        _exprList = exprList;
        _scope = scope;
        _errors = new ArrayList();
    }

    // Package-level entry point: resolves every resource identifier in the list.
    static void resolveResources(
            BusinessModel businessModel,
            ExpressionIdentifierList exprList,
            ResourceScope scope) throws MetadataException
    {
        new ResourceLocator(businessModel, exprList, scope).resolveResources();
    }

    private void resolveResources() throws MetadataException {

        List resourceIdentifierList = _exprList.getResourceIdentifiers();
        Iterator resourceIdentifierIter = resourceIdentifierList.iterator();
        while (resourceIdentifierIter.hasNext()) {
            // cur is declared outside the try block so the MetadataException handler can still
            // name the identifier that failed. Errors are collected rather than thrown, so every
            // identifier is tried before any failure is reported.
            ResourceIdentifier cur = null;
            try {
                cur = (ResourceIdentifier) resourceIdentifierIter.next();
                resolveResource(cur);
            }
            catch (ResourceIdentificationException rie) {
                _errors.addAll(rie.getErrors());
            }
            catch (MetadataException me) {
                _errors.add(generateMetadataError(me.getMessage(), cur));
            }
        }

        // Verify that all resources were located
        if (_errors.size() > 0) {
            throw new ResourceIdentificationException(
                    getMessageFormatter(GENERIC_ERROR), _errors);
        }
    }

    /*
     * Check to see if the root level resource in the given resource
     * identifier path exists and if it does, set _businessModelToUseForThisResource
     * accordingly and then return the resource identifier stripped of the root.
     *
     * Example: Business model = Sales Model
     *
     * Query: "Sales Model".Salesperson.Last name
     *
     * "Sales Model".Salesperson.Last name => Salesperson.Last name
     *
     */
    private ResourceIdentifier determineBusinessModelToUse(
            ResourceIdentifier resourceIdentifier) throws ResourceIdentificationException, MetadataException {
        ResourceIdentifier bmIdentifier = resourceIdentifier;
        while (bmIdentifier.hasParent())
            bmIdentifier = bmIdentifier.getParent();

        // By default _businessModelToUseForThisResource is the enclosing one
        _businessModelToUseForThisResource = _businessModel;

        // check to see if there is a match for the BM indicated
        _businessModelToUseForThisResource =
            getMatchingBusinessModel(bmIdentifier.getResourceString());
        // When the root names a model in the chain, the root is dropped. Its child becomes the new
        // root with no parent, so later steps see one level less. For "Sales
        // Model".Salesperson.Last name, the root is "Sales Model" and the result is
        // Salesperson.Last name. A root with no child is kept and resolved as an ordinary name.
        if (_businessModelToUseForThisResource != null && bmIdentifier.hasChild()) {
            ResourceIdentifier child = bmIdentifier.getChild();
            child.setParent(null);
            if (resourceIdentifier == bmIdentifier)
                resourceIdentifier = child;
        } else
            _businessModelToUseForThisResource = _businessModel;

        return resourceIdentifier;
    }

    private void resolveResource(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {

        resourceIdentifier = determineBusinessModelToUse(resourceIdentifier);
        // A prompt resource in business scope is resolved as a business resource.
        if (resourceIdentifier.isPromptResource() && _scope.isBusiness())
            resolveBusinessResource(resourceIdentifier);
        // If this resource is marked as a physical resource and the physical scope
        // is true then resolve it as a physical resource.
        // Need to check that the physical scope is true so that if
        // it was mistakenly identified as a physical resource the error will
        // be handled as a business resource below.
        else if (resourceIdentifier.isPhysicalResource() && _scope.isPhysical())
            resolvePhysicalResource(resourceIdentifier);
        // We aren't sure if this resource is a business resource or a physical
        // resource, so try it as a business resource first and fall back to a
        // physical resource when the physical scope allows it.
        else if (_scope.isBusiness())
            try {
                resolveBusinessResource(resourceIdentifier);
            } catch (ResourceIdentificationException ex) {
                if (_scope.isPhysical())
                    resolvePhysicalResource(resourceIdentifier);
                else
                    throw ex;
            }
        // If scope is physical then resolve a physical resource.
        else if (_scope.isPhysical())
            resolvePhysicalResource(resourceIdentifier);
    }

    private void resolveBusinessResource(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {

        BusinessModelResource businessItem = null;
        String resourceString = resourceIdentifier.getResourceString();

        // An unqualified name is looked up through the whole chain and the nearest model wins. A
        // qualified name is looked up only in the model its parent names. If no model matches that
        // name, the lookup fails and a resolution error is raised.
        if (! resourceIdentifier.hasParent()) {
            // Use businessModelToUseForThisResource here not businessModel
            BusinessModelChain chain = new BusinessModelChain(_businessModelToUseForThisResource);

            while (chain.hasBusinessModel()) {
                BusinessModel curBusinessModel = chain.getBusinessModel();

                businessItem =
                    curBusinessModel.getBusinessItemByID(resourceString);

                // We've got the item or we've checked all the Business Models
                if (null != businessItem) {
                    break;
                }
            }
        } else {
            BusinessModel businessModel = getMatchingBusinessModel(
                    resourceIdentifier.getParent().getResourceString());
            if (businessModel != null) {
                businessItem =
                    businessModel.getBusinessItemByID(resourceString);
            }
        }

        if (null != businessItem) {
            resourceIdentifier.setResource(
                    new Resource(businessItem));
        } else
            throw generateResourceResolutionError(resourceIdentifier);
    }

    private void resolvePhysicalResource(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {
        // First try to resolve this as a relational resource.
        // If that fails then try to resolve it as an OLAP resource.
    try {
        resolveRelationalResource(resourceIdentifier);
    } catch (ResourceIdentificationException ex) {
        resolveOLAPResource(resourceIdentifier);
    }
    }

    private void resolveRelationalResource(ResourceIdentifier resourceIdentifier)
        throws ResourceIdentificationException, MetadataException {

        // A relational identifier is a column or a table.
        // Try to resolve a column first; if that fails
        // try to resolve a table.
    try {
        resolveColumn(resourceIdentifier);
    } catch (ResourceIdentificationException ex) {
        resolveTable(resourceIdentifier);
    }
    }

    private void resolveColumn(ResourceIdentifier resourceIdentifier)
        throws ResourceIdentificationException, MetadataException {

        // A column needs a table qualifier. A bare name fails here, so resolveRelationalResource
        // goes on to try it as a table.
        if (! resourceIdentifier.hasParent())
            throw generateResourceResolutionError(resourceIdentifier);
        else {
            ResourceIdentifier tableIdentifier = resourceIdentifier;
            // Walk up to the root identifier, which names the table.
            while (tableIdentifier.hasParent())
                tableIdentifier = tableIdentifier.getParent();
            // Now see if we can resolve the table
            resolveTable(tableIdentifier);
            // Get the table
            Resource parentResource = tableIdentifier.getResource();
            if ((parentResource != null) &&
                (parentResource.getBusinessModelResource() instanceof DataSourceTable)) {
                DataSourceTable table = (DataSourceTable) parentResource.getBusinessModelResource();
                // table.column
                QualifiedColumn column = getMatchingColumn(table, tableIdentifier);
                resourceIdentifier.setResource(new Resource(column));
            } else // Otherwise throw an error
                throw generateResourceResolutionError(resourceIdentifier);
        }
    }

    private void resolveTable(ResourceIdentifier resourceIdentifier)
        throws ResourceIdentificationException, MetadataException {
        DataSource table = null;
        String resourceString = resourceIdentifier.getResourceString();

        if (!resourceIdentifier.hasParent()) {
            // Look for tables in the entire chain so that
            // extended tables are recognized.
            BusinessModelChain chain = new BusinessModelChain(_businessModelToUseForThisResource);

            while (chain.hasBusinessModel()) {
                BusinessModel curBusinessModel = chain.getBusinessModel();

                table = curBusinessModel.getDataSourceByID(resourceString);

                // We've got the table or we've checked all the BMs in the chain
                if (null != table)
                    break;
            }
        } else {
            BusinessModel businessModel = getMatchingBusinessModel(
                    resourceIdentifier.getParent().getResourceString());
            if (businessModel != null) {
                table = businessModel.getDataSourceByID(resourceString);
            }
        }

        if (table == null)
            throw generateResourceResolutionError(resourceIdentifier);
        else
            resourceIdentifier.setResource(new Resource(table));
    }

    private BusinessModel getMatchingBusinessModel(String businessModelID)
        throws MetadataException {

        BusinessModelChain chain = new BusinessModelChain(_businessModelToUseForThisResource);
        BusinessModel match = null;

        while (chain.hasBusinessModel()) {
            BusinessModel curBusinessModel = chain.getBusinessModel();
            // Business-model IDs are compared case-sensitively with equals, unlike the column,
            // dimension, hierarchy, level and measure matches, which all ignore case. The search
            // starts from _businessModelToUseForThisResource and walks its base models, so it
            // depends on determineBusinessModelToUse having set that field for the current
            // identifier.
            if (curBusinessModel.getID().equals(businessModelID)) {
                match = curBusinessModel;
                break;
            }
        }

        return match;
    }

    // We already know the tableIdentifier is resolvable.  If we
    // are called on this then we have it.
    private QualifiedColumn getMatchingColumn(DataSourceTable table,
            ResourceIdentifier tableIdentifier)
        throws ResourceIdentificationException, MetadataException {
        QualifiedColumn column = null;
        ResourceIdentifier resourceIdentifier = tableIdentifier.getChild();

        // build a label from the identifiers below the table
        StringBuffer columnLabel = new StringBuffer();
        while (resourceIdentifier != null) {
            columnLabel.append(resourceIdentifier.getResourceString());
            resourceIdentifier = resourceIdentifier.getChild();
            if (resourceIdentifier != null) {
                columnLabel.append('.');
            }
        }

        // Match by label first, then by SAS name.
        etc:
        {
            for (Iterator labelIter = table.getColumns().iterator(); labelIter.hasNext();)
            {
                QualifiedColumn curColumn = (QualifiedColumn)labelIter.next();

                if (columnLabel.toString().equalsIgnoreCase(curColumn.getLabel()))
                {
                    column = curColumn;
                    break;
                }
            }
            label:
            if (null == column) {
                for (Iterator sasNameIter = table.getColumns().iterator(); sasNameIter.hasNext();)
                {
                    QualifiedColumn curColumn = (QualifiedColumn)sasNameIter.next();

                    if (columnLabel.toString().equalsIgnoreCase(curColumn.getSasName()))
                    {
                        column = curColumn;
                        break label;
                    }
                }
            }
        }

        if (column == null)
            throw generateResourceResolutionError(tableIdentifier);

        return column;
    }

    private void resolveOLAPResource(ResourceIdentifier resourceIdentifier)
        throws ResourceIdentificationException, MetadataException {
        // The classification is by depth. A root is a dimension, depth two is a hierarchy, and
        // depth four is a level. A depth-two name that is not a hierarchy is retried as a measure.
        // Depth-four identifiers are caught by isMeasure before isLevel, so they resolve as
        // measures, never as levels. Deeper paths match no branch and are left unresolved without
        // an error.
        if (isDimension(resourceIdentifier)) {
            resolveDimension(resourceIdentifier);

        } else if (isHierarchy(resourceIdentifier)) {
            try {
                resolveHierarchy(resourceIdentifier);
            } catch (ResourceIdentificationException ex) {
                if (isMeasure(resourceIdentifier)) {
                    resolveMeasure(resourceIdentifier);
                } else
                    throw ex;
            }
        } else if (isMeasure(resourceIdentifier)) {
            resolveMeasure(resourceIdentifier);
        } else if (isLevel(resourceIdentifier)) {
            resolveLevel(resourceIdentifier);
        }
    }

    private boolean isDimension(ResourceIdentifier resourceIdentifier) {
        return resourceIdentifier != null && !resourceIdentifier.hasParent();
    }

    private boolean isHierarchy(ResourceIdentifier resourceIdentifier) {
        return resourceIdentifier != null
                && isDimension(resourceIdentifier.getParent());
    }

    private boolean isLevel(ResourceIdentifier resourceIdentifier) {
        return resourceIdentifier != null
                && isHierarchy(resourceIdentifier.getParent());
    }

    private boolean isMeasure(ResourceIdentifier resourceIdentifier) {
        return resourceIdentifier != null
                && (isDimension(resourceIdentifier.getParent()) || isLevel(resourceIdentifier
                        .getParent()));
    }

    private void resolveDimension(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {
        DataSourceCube cube;
        // TODO need to get cube that contains resourceIdentifier...
        // TODO this is a workaround that assumes only one cube.
        List<DataSourceCube> cubes =
            _businessModelToUseForThisResource.getObjects(true, DataSourceCube.class);
        if (cubes != null && cubes.size() != 0) {
            String resourceString = resourceIdentifier.getResourceString();

            cube = cubes.get(0);
            // need to match the literal dimension with the dimension in the
            // cube
            Dimension dimension = null;
            for (Iterator dimensionsIter = cube.getDimensions().iterator();
                    dimensionsIter.hasNext();)
            {
                Dimension tmp = (Dimension) dimensionsIter.next();
                if (resourceString.equalsIgnoreCase(tmp.getLabel()))
                {
                    dimension = tmp;
                    break;
                }
            }
            if (dimension == null) {
                throw generateResourceResolutionError(resourceIdentifier);
            } else {
                resourceIdentifier.setResource(new Resource(dimension));
            }
        } else {
            throw generateResourceResolutionError(resourceIdentifier);
        }

    }

    private void resolveHierarchy(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {
        String resourceString = resourceIdentifier.getResourceString();
        ResourceIdentifier parent = resourceIdentifier.getParent();
        // The parent must resolve as a dimension first. Its failure propagates as the error for
        // the parent, not for this identifier.
        resolveDimension(parent);
        Dimension dimension = (Dimension) parent.getResource() .getBusinessModelResource();
        Hierarchy hierarchy = null;
        for (Iterator hierarchyIter = dimension.getHierarchies().iterator();
                hierarchyIter.hasNext();)
        {
            Hierarchy tmp = (Hierarchy) hierarchyIter.next();
            if (resourceString.equalsIgnoreCase(tmp.getLabel()))
            {
                hierarchy = tmp;
                break;
            }
        }
        if (hierarchy == null) {
            throw generateResourceResolutionError(resourceIdentifier);
        } else {
            resourceIdentifier.setResource(new Resource(hierarchy));
        }

    }

    private void resolveMeasure(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {
        // TODO get correct cube that measure belongs to
        // TODO this is a workaround that assumes only one cube.
        List<DataSourceCube> cubes =
            _businessModelToUseForThisResource.getObjects(true, DataSourceCube.class);
        if (cubes != null && cubes.size() != 0) {
            String resourceString = resourceIdentifier.getResourceString();

            // need to match the measure to a measure in the cube...
            Measure measure = null;
            List<Measure> measures = cubes.get(0).getMeasures();
            for (Measure m : measures) {
                if (resourceString.equalsIgnoreCase(m.getLabel())) {
                    measure = m;
                    break;
                }
            }

            if (measure == null) {
                throw generateResourceResolutionError(resourceIdentifier);
            } else {
                resourceIdentifier.setResource(new Resource(measure));
            }
        } else {
            throw generateResourceResolutionError(resourceIdentifier);
        }

        // TODO handle Measure as child of the hierarchy
    }

    private void resolveLevel(ResourceIdentifier resourceIdentifier)
    throws ResourceIdentificationException, MetadataException {
        String resourceString = resourceIdentifier.getResourceString();
        ResourceIdentifier parent = resourceIdentifier.getParent();
        // The parent must resolve as a hierarchy, which in turn resolves the grandparent as a
        // dimension.
        resolveHierarchy(parent);
        Hierarchy hierarchy = (Hierarchy) parent.getResource().getBusinessModelResource();
        Level level = null;
        for (Iterator hierarchyIter = hierarchy.getLevels().iterator();
                hierarchyIter.hasNext();)
        {
            Level tmp = (Level) hierarchyIter.next();
            if (resourceString.equalsIgnoreCase(tmp.getLabel()))
            {
                level = tmp;
                break;
            }
        }
        if (level == null) {
            throw generateResourceResolutionError(resourceIdentifier);
        } else {
            resourceIdentifier.setResource(new Resource(level));
        }

    }

    /**
     * Message arguments are the metadata message, the deepest identifier, and the start and end
     * indices of the given identifier.
     */
    private ResourceIdentificationException generateMetadataError(
            String msg, ResourceIdentifier resourceIdentifier) throws MetadataException {
        return new ResourceIdentificationException(
                getMessageFormatter(METADATA_ERROR, new Object[] {
                    msg,
                    getMostNestedIdentifier(resourceIdentifier).toString(),
                    new Integer(resourceIdentifier.getStartIndex()),
                    new Integer(resourceIdentifier.getEndIndex())}),
                    _scope,
                    resourceIdentifier.getStartIndex(),
                    resourceIdentifier.getEndIndex());
    }

    private ResourceIdentificationException generateResourceResolutionError(
            ResourceIdentifier resourceIdentifier) throws MetadataException {
        return new ResourceIdentificationException(
                getMessageFormatter(RESOURCE_RESOLUTION_ERROR, new Object[] {
                    getMostNestedIdentifier(resourceIdentifier).toString(),
                    new Integer(resourceIdentifier.getStartIndex()),
                    new Integer(resourceIdentifier.getEndIndex())}),
                    _scope,
                    resourceIdentifier.getStartIndex(),
                    resourceIdentifier.getEndIndex());
    }

    private ResourceIdentificationException generateInvalidResourceError(
            ResourceIdentifier resourceIdentifier) {
        return new ResourceIdentificationException(
                getMessageFormatter(INVALID_RESOURCE_ERROR, new Object[] {
                    getMostNestedIdentifier(resourceIdentifier).toString(),
                    new Integer(resourceIdentifier.getStartIndex()),
                    new Integer(resourceIdentifier.getEndIndex())}),
                    _scope,
                    resourceIdentifier.getStartIndex(),
                    resourceIdentifier.getEndIndex());
    }

    /**
     * Follows the child links to the deepest identifier, so error messages name the full path from
     * the given node down. The argument must be non-null.
     */
    private ResourceIdentifier getMostNestedIdentifier(
            ResourceIdentifier resourceIdentifier) {
        ResourceIdentifier last = resourceIdentifier;
        while (last.hasChild()) {
            last = last.getChild();
        }
        return last;
    }

    /**
     * Iterates a business model followed by its base models, nearest first. hasBusinessModel must
     * be called before each getBusinessModel, and it advances on every call after the first, so
     * calling it twice in a row skips a model.
     */
    static class BusinessModelChain {

        BusinessModel next;
        int cursor;

        BusinessModelChain(BusinessModel model) {
            this.next = model;
            cursor = 0;
        }

        /**
         * The first call after construction or after getBusinessModel leaves next alone, so the
         * starting model is itself visited. Each later call advances to the base model before
         * testing. A chain A -> B -> null is visited as A, B, and then hasBusinessModel returns
         * false.
         */
        boolean hasBusinessModel() {
            if (cursor != 0)
                next = next.getBaseModel();

            return next != null;
        }

        BusinessModel getBusinessModel() {
            cursor += 1;
            return next;
        }
    }

// MESSAGE SUPPORT
    protected static String getMessage(String key) {
        return IQMetadataResourceBundle.getStringResource(key);
    }

    protected static String getMessage(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageString(key, args);
    }

    protected static MessageFormatter getMessageFormatter(String key) {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }

    protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }

}
