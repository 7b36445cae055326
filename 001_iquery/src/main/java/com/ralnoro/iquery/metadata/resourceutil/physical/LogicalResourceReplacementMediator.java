package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import org.apache.log4j.Logger;

/**
 * Base of the mediators of the chains that start from a column of the map: the library, the data
 * source table and the qualified column. These replace the logical objects of the map (a column
 * moves to the matching column of another data source table), so the data source replacement
 * handles them apart from the physical resources.
 */
public abstract class LogicalResourceReplacementMediator extends BasicResourceReplacementMediator {

    /**
     * Package-private: only the mediators of this package extend and create it.
     */
    LogicalResourceReplacementMediator(BasicResource source,
                                       BasicResourceRelationshipUtility relationships,
                                       BasicResourceReplacementMapping replacements,
                                       ExternalResourceType type,
                                       ModelResourceToBasicResourcelMappingManager mgr,
                                       Logger logger) {
        super(source, relationships, replacements, type, mgr, logger);
    }

    @Override
    String _toString() {
        // The prefix appears only for subclasses that keep this method; the shown subclasses
        // replace it.
        return "LOGICAL_" + super._toString();
    }
}
