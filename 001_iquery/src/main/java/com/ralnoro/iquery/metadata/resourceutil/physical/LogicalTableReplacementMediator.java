package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Mediator of the data source table in a chain that starts from a column of the map. Its
 * candidates are the tables of the library chosen by its parent that some data source table of
 * the map uses (or is to use, after its own replacement): a column can only move to a data source
 * of the map. Each candidate is a {@link LogicalTableBasicResource} that knows the mediator of that
 * data source table.
 */
public class LogicalTableReplacementMediator extends LogicalResourceReplacementMediator {

    /**
     * A table that a data source table of the map uses, with the mediator that chooses the table
     * of that data source.
     */
    public static class LogicalTableBasicResource extends BasicResource {

        /** The mediator whose source is the data source table using this table. */
        private final BasicResourceReplacementMediator _modifyingMediator;

        /**
         * @param table the table
         * @param modifyingMediator the mediator of the data source table that uses it
         * @throws MetadataException if the table cannot be described
         */
        public LogicalTableBasicResource(BasicResource table, BasicResourceReplacementMediator modifyingMediator)
            throws MetadataException {
            // Only the physical resource of the given table is carried over, not the wrapper
            // passed in.
            super(table.getPhysicalResource());
            _modifyingMediator = modifyingMediator;
        }

        /**
         * @return the mediator whose source is the data source table using this table
         */
        public BasicResourceReplacementMediator getModifyingMediator() {
            return _modifyingMediator;
        }
    }

    LogicalTableReplacementMediator(BasicResource source,
                                    BasicResourceRelationshipUtility relationships,
                                    BasicResourceReplacementMapping replacements,
                                    ExternalResourceType type,
                                    ModelResourceToBasicResourcelMappingManager mgr,
                                    Logger logger) {
        super(source, relationships, replacements, type, mgr, logger);
    }

    /**
     * The tables found as usual are kept when a data source table of the map uses them, wrapped
     * with the mediator of that data source table.
     */
    @Override
    protected void populateReplacements() throws MetadataException {
        // Candidates are first found as for any table, then filtered and wrapped below.
        super.populateReplacements();
        // A null list stays null; only a list that exists is filtered.
        if (_replacementList != null) {
            List wrapped = new ArrayList(_replacementList.size());
            for (Iterator it = _replacementList.iterator(); it.hasNext();) {
                BasicResource candidate = (BasicResource) it.next();
                BasicResourceReplacementMediator modifying = findModifyingMediator(candidate);
                // A table that no data source table of the map uses is dropped, so the list may
                // end up empty.
                if (modifying != null) {
                    wrapped.add(new LogicalTableBasicResource(candidate, modifying));
                }
            }
            // Kept candidates stay in the order the parent class found them.
            _replacementList = wrapped;
        }
    }

    /**
     * Finds the mediator of a data source table of the map whose table is (or is to become) the
     * candidate; a global mediator is preferred.
     */
    private BasicResourceReplacementMediator findModifyingMediator(BasicResource candidate) throws MetadataException {
        BasicResourceReplacementMediator found = null;
        // The search stops at the first matching global mediator; among local matches the last one
        // found is kept, since each match replaces the one before.
        for (Iterator it = _origMapping.getMediators().iterator(); it.hasNext() && (found == null || !found.isGlobalReplacementMediator());) {
            Object obj = it.next();
            // Logical mediators are skipped: they are chains from columns, not data source tables,
            // and this one would otherwise be among them.
            if (obj instanceof BasicResourceReplacementMediator && !(obj instanceof LogicalResourceReplacementMediator)) {
                BasicResourceReplacementMediator mediator = (BasicResourceReplacementMediator) obj;
                PhysicalResource source = mediator.getSourceObject().getPhysicalResource();
                if (mediator.getObjectType() == ExternalResourceType.Table && source instanceof DataSourceTable) {
                    // A pending replacement counts first, so a data source table that is to move
                    // to the candidate matches it.
                    BasicResource tableOfDataSource = mediator.getReplacementObject();
                    if (tableOfDataSource == null) {
                        // With no replacement chosen, the data source table's current table is
                        // used.
                        tableOfDataSource = mediator.getSourceObject();
                    }
                    if (_relationships.isEqual(tableOfDataSource, candidate, false)) {
                        found = mediator;
                    }
                }
            }
        }
        return found;
    }

    @Override
    String _toString() {
        return "LTRM" + (isGlobalReplacementMediator() ? "_GLOBAL" : "");
    }
}
