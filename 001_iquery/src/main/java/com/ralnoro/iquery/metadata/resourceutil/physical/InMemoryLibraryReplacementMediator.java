package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Mediator of a library defined in memory. Such a library is not in the metadata repository, so
 * no repository library can be found to replace it: its only candidate is itself, and the tables
 * below it are looked for among its own tables.
 */
public class InMemoryLibraryReplacementMediator extends BasicResourceReplacementMediator {

    /**
     * Package-private: only code in this package creates the mediator.
     */
    InMemoryLibraryReplacementMediator(BasicResource source,
                                       BasicResourceRelationshipUtility relationships,
                                       BasicResourceReplacementMapping replacements,
                                       ExternalResourceType type,
                                       ModelResourceToBasicResourcelMappingManager mgr,
                                       Logger logger) {
        super(source, relationships, replacements, type, mgr, logger);
    }

    /**
     * The only candidate is the library itself.
     */
    @Override
    protected void populateReplacements() throws MetadataException {
        // A new list on every call, so repeated calls never leave older candidates or add the
        // library twice.
        _replacementList = new ArrayList();
        _replacementList.add(getSourceObject());
        if (_logger != null && _logger.isTraceEnabled()) {
            _logger.trace("\tIn-memory library keeps itself: " + getSourceObject().getLabel());
        }
    }

    @Override
    String _toString() {
        // The suffix tells a global mediator apart from a local one in logs.
        return "IMLRM" + (isGlobalReplacementMediator() ? "_GLOBAL" : "");
    }
}
