package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import org.apache.log4j.Logger;

/**
 * Mediator of a qualified column of the map. Its candidates are the columns of the table chosen by
 * its parent {@link LogicalTableReplacementMediator} that have the SAS type of the column; the
 * data source replacement then moves the column to the qualified column of that table's data
 * source.
 */
public class LogicalColumnReplacementMediator extends LogicalResourceReplacementMediator {

    /**
     * Package-private: only code in this package creates the mediator; finding candidates is
     * inherited unchanged.
     */
    LogicalColumnReplacementMediator(BasicResource source,
                                     BasicResourceRelationshipUtility relationships,
                                     BasicResourceReplacementMapping replacements,
                                     ExternalResourceType type,
                                     ModelResourceToBasicResourcelMappingManager mgr,
                                     Logger logger) {
        super(source, relationships, replacements, type, mgr, logger);
    }

    @Override
    String _toString() {
        // Builds its own label without calling the parent's, so it carries no "LOGICAL_" prefix.
        return "LCRM" + (isGlobalReplacementMediator() ? "_GLOBAL" : "");
    }
}
