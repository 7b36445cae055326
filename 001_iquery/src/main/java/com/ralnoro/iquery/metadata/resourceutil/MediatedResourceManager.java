package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.LogicalResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.OriginatingPhysicalResourceToBasicMapping;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceObjectRelationshipUtility;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manages the mediators that choose the replacements of the resources a map refers to. For each
 * resource of the map a mapping is made to the basic resources of the resource and of its
 * ancestors (unless global replacement is asked for, where each resource stands alone), with a
 * chain of mediators from the top level down to the resource. Several chains can hold mediators
 * for the same source resource: the first one made is the global mediator of that source, and the
 * others follow its choice. At the start each mediator chooses its own source, when that is one of
 * its candidates.
 */
public class MediatedResourceManager {

    private static final Logger _clsLogger = Logger.getLogger(MediatedResourceManager.class);

    private final Logger _logger;
    private final boolean _useGlobalReplacement;
    private boolean _relationalData = true;

    private final PhysicalResourceObjectRelationshipUtility _physicalRelationships;
    private final ModelResourceToBasicResourcelMappingManager _mappingManager;
    private final BasicResourceRelationshipUtility _basicRelationships;
    private final BasicResourceReplacementMapping _replacements = new BasicResourceReplacementMapping();

    /** The mediator chains, one per resource of the map, each from the top level down. */
    private final List<List<BasicResourceReplacementMediator>> _chains = new ArrayList<List<BasicResourceReplacementMediator>>();

    /** The global mediator of each source resource. */
    private final Map<BasicResource, BasicResourceReplacementMediator> _globalMediators = new LinkedHashMap<BasicResource, BasicResourceReplacementMediator>();

    /**
     * Builds the mediators for the resources of a map.
     *
     * @param session the session of the user
     * @param service the metadata service that finds candidate servers and schemas
     * @param repository the repository of the map, whose server is searched for candidates; may be
     *            null
     * @param externalResources the resources the map refers to
     * @param useGlobalReplacement whether each resource is replaced alone, without its ancestors
     * @param logger may be null
     * @throws MetadataException if the mediators cannot be built
     */
    public MediatedResourceManager(SessionContextInterface session,
                                   IntelligentQueryMetadataServiceInterface service,
                                   RepositoryInterface repository,
                                   List externalResources,
                                   boolean useGlobalReplacement,
                                   Logger logger) throws MetadataException {
        _logger = logger;
        _useGlobalReplacement = useGlobalReplacement;
        MetadataServerInterface metadataServer = null;
        try {
            if (repository != null) {
                // A null repository leaves the metadata server null, and it is passed on as null
                // to the basic resource relationships.
                metadataServer = (MetadataServerInterface) repository.getServer();
            }
        } catch (ServiceException e) {
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
        // Built in this order because each utility takes the one made before it.
        _physicalRelationships = new PhysicalResourceObjectRelationshipUtility(session, service, logger);
        _mappingManager = new ModelResourceToBasicResourcelMappingManager(_physicalRelationships);
        _basicRelationships = new BasicResourceRelationshipUtility(_mappingManager, metadataServer);

        if (externalResources != null) {
            for (Iterator it = externalResources.iterator(); it.hasNext();) {
                Object obj = it.next();
                // Entries that are not physical resources are skipped without error.
                if (obj instanceof PhysicalResource) {
                    OriginatingPhysicalResourceToBasicMapping mapping = new OriginatingPhysicalResourceToBasicMapping((PhysicalResource) obj,
                        _physicalRelationships, _mappingManager, _basicRelationships, _replacements, useGlobalReplacement, logger);
                    _mappingManager.addMapping(mapping);
                    List chain = new ArrayList(mapping.getMediatorList());
                    // Empty chains are left out, so every kept chain has a last mediator for
                    // getListOfReplacementHierarchyByLowestType.
                    if (!chain.isEmpty()) {
                        _chains.add(chain);
                    }
                }
            }
        }
        // Global mediators must be known before any source is chosen, so that a global choice
        // reaches the mediators listening to it.
        designateGlobalMediators();
        chooseSources();
    }

    /**
     * The first mediator of each source resource is its global mediator; the others follow it. A
     * mediator of the physical resources comes before the logical ones (of the chains that start
     * from a column), whose candidates only stand for the tables of the map's data sources.
     */
    private void designateGlobalMediators() {
        List<BasicResourceReplacementMediator> ordered = new ArrayList<BasicResourceReplacementMediator>();
        List<BasicResourceReplacementMediator> logical = new ArrayList<BasicResourceReplacementMediator>();
        // Chains are walked in the order of the map's resources, each top level first, so within
        // each group the earliest mediator met for a source becomes its global one.
        for (List<BasicResourceReplacementMediator> chain : _chains) {
            for (BasicResourceReplacementMediator mediator : chain) {
                (mediator instanceof LogicalResourceReplacementMediator ? logical : ordered).add(mediator);
            }
        }
        // Logical mediators go last, so a physical mediator of the same source, when there is one,
        // always becomes the global one.
        ordered.addAll(logical);
        for (BasicResourceReplacementMediator mediator : ordered) {
            BasicResource source = mediator.getSourceObject();
            BasicResourceReplacementMediator global = _globalMediators.get(source);
            if (global == null) {
                mediator.setGlobalReplacmentMediator(true);
                _globalMediators.put(source, mediator);
            } else if (global != mediator) {
                global.addGlobalMappingChangedListener(mediator);
            }
        }
    }

    /**
     * Each global mediator at the top of a chain chooses its own source; the choice flows down to
     * the children and over to the local mediators.
     */
    private void chooseSources() throws MetadataException {
        // First pass: only top-level global mediators without a choice pick their own source.
        for (BasicResourceReplacementMediator mediator : _globalMediators.values()) {
            if (mediator.getParent() == null && mediator.getReplacementObject() == null) {
                mediator.setReplacementEqualToSource();
            }
        }
        // Second pass, chains top level first: a mediator picks its source only when it is top
        // level or its parent already has a replacement. Each chain lists parents first, so a
        // parent set in this pass is settled before its child. A mediator whose parent has no
        // replacement keeps none.
        for (List<BasicResourceReplacementMediator> chain : _chains) {
            for (BasicResourceReplacementMediator mediator : chain) {
                if (mediator.getReplacementObject() == null && (mediator.getParent() == null
                        || mediator.getParent().getReplacementObject() != null)) {
                    mediator.setReplacementEqualToSource();
                }
            }
        }
        // Falls back to the class logger when none was given.
        Logger logger = (_logger != null) ? _logger : _clsLogger;
        if (logger.isDebugEnabled()) {
            logger.debug("Mediated resources: " + _chains);
        }
    }

    /**
     * @param relationalData whether the map reads relational data (else OLAP data)
     */
    public void setRelationalData(boolean relationalData) {
        _relationalData = relationalData;
    }

    /**
     * @return whether the map reads relational data
     */
    public boolean isRelationalData() {
        return _relationalData;
    }

    /**
     * @return whether each resource is replaced alone, without its ancestors
     */
    public boolean isUseGlobalReplacement() {
        return _useGlobalReplacement;
    }

    /**
     * @return the replacements chosen by the global mediators
     */
    public BasicResourceReplacementMapping getReplacementMapping() {
        return _replacements;
    }

    /**
     * Returns all the mediators: the chains one after the other, each top level first.
     *
     * @return the mediators
     */
    public List getMediators() {
        // A mediator shared by several chains appears once for each of them.
        List out = new ArrayList();
        for (List<BasicResourceReplacementMediator> chain : _chains) {
            out.addAll(chain);
        }
        return out;
    }

    /**
     * Returns the global mediator of the source of the given mediator.
     *
     * @param mediator a mediator
     * @return the global mediator of its source, the mediator itself when it is global
     */
    public BasicResourceReplacementMediator getGlobalMediator(BasicResourceReplacementMediator mediator) {
        BasicResourceReplacementMediator out = _globalMediators.get(mediator.getSourceObject());
        // A mediator whose source has no global mediator here stands for itself.
        return (out != null) ? out : mediator;
    }

    /**
     * Returns the mediators grouped by type, the least important first: one list for each type
     * from the columns up to the servers, and within a list the mediators that follow a global one
     * before the global ones. Reading the choices in this order lets the global choice of a source
     * come last.
     *
     * @return the lists of mediators
     */
    public List getIncreasingImportanceMediatedResourceList() {
        List<ExternalResourceType> types = new ArrayList<ExternalResourceType>();
        // Inserting each kind at the front reverses the resolution order, so stored processes and
        // the items of cubes come before the servers.
        for (Enumeration e = ExternalResourceType.enumeration(); e.hasMoreElements();) {
            types.add(0, (ExternalResourceType) e.nextElement());
        }
        List out = new ArrayList();
        for (ExternalResourceType type : types) {
            List<BasicResourceReplacementMediator> locals = new ArrayList<BasicResourceReplacementMediator>();
            List<BasicResourceReplacementMediator> globals = new ArrayList<BasicResourceReplacementMediator>();
            // contains drops mediators met again through another chain, keeping their first
            // position.
            for (Iterator it = getMediators().iterator(); it.hasNext();) {
                BasicResourceReplacementMediator mediator = (BasicResourceReplacementMediator) it.next();
                if (mediator.getObjectType() == type) {
                    if (mediator.isGlobalReplacementMediator()) {
                        if (!globals.contains(mediator)) {
                            globals.add(mediator);
                        }
                    } else if (!locals.contains(mediator)) {
                        locals.add(mediator);
                    }
                }
            }
            // Kinds with no mediators add no empty list.
            if (!locals.isEmpty() || !globals.isEmpty()) {
                List group = new ArrayList(locals);
                group.addAll(globals);
                out.add(group);
            }
        }
        return out;
    }

    /**
     * Returns the mediator chains whose lowest (last) mediator is of the given type, each from
     * the top level down.
     *
     * @param type the type of the lowest resource
     * @return new lists of the chains
     */
    public List getListOfReplacementHierarchyByLowestType(ExternalResourceType type) {
        List out = new ArrayList();
        for (List<BasicResourceReplacementMediator> chain : _chains) {
            // Every kept chain has at least one mediator, as the constructor stores no empty
            // chain.
            BasicResourceReplacementMediator lowest = chain.get(chain.size() - 1);
            if (lowest.getObjectType() == type) {
                // Each chain is copied, so callers can change the returned lists without touching
                // the manager's chains.
                out.add(new ArrayList<BasicResourceReplacementMediator>(chain));
            }
        }
        return out;
    }
}
