package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import org.apache.log4j.Logger;

/**
 * Mediator of the library in a chain that starts from a column of the map. Its candidates are
 * the libraries that can replace it, like any library; its choice gives the tables among which
 * the data source table of the column is looked for.
 */
public class LogicalLibraryReplacementMediator extends LogicalResourceReplacementMediator {

    /**
     * Package-private: only code in this package creates the mediator; candidates are found as for
     * any library.
     */
    LogicalLibraryReplacementMediator(BasicResource source,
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
        return "LLRM" + (isGlobalReplacementMediator() ? "_GLOBAL" : "");
    }
}
