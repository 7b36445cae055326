/*
 * Replaces the physical resources an information map depends on, such as servers, tables, columns
 * and data sources, with other resources, and reports what was swapped. A constructor either reads
 * a fresh map from a brief map through InformationMapImpl.readInNewMap or keeps a map it is given.
 * It then calls initialize(), which collects the replaceable resources, decides whether the map is
 * relational or OLAP, and builds a MediatedResourceManager over those resources. Callers check
 * their choices with validateReplacementSelections, apply them with
 * replaceMapExternalDependencies, and can read the source-to-target pairs from
 * getMapOfReplacments. dispose() drops the resource list and manager, and most public methods call
 * pulseCheck to rebuild them on next use.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.DataSourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class InformationMapResourceReplacementManager {

    /**
     * Used only by dispose, and only when no instance logger was supplied.
     */
    private static final Logger _clsLogger = Logger.getLogger(InformationMapResourceReplacementManager.class);
    
    private BriefInformationMap _briefMap = null;
    private IntelligentQueryMetadataServiceInterface _iqService = null;
    private InformationMap _map = null;
    private SessionContextInterface _session = null;
    /**
     * Replaceable external resources after mode filtering; a null value also marks the disposed
     * state that pulseCheck tests for.
     */
    private List _mapExternalResources = null;
    /**
     * Chooses which resource types populateReplaceableResources drops and how getMapOfReplacments
     * gathers source and target pairs.
     */
    private boolean _useGlobalReplacement = false;
    private boolean _relationalDataStructure = false;
    private MediatedResourceManager _resourceManager = null;
    /**
     * When true, initialize skips building the data source list, and validateReplacementSelections
     * builds it on demand.
     */
    private boolean _lightMapRead = false;
    private boolean _doResolveExternalResources = true;
    /**
     * DataSource resources followed by QualifiedColumn resources, passed to the
     * DataSourceReplacementMediator; null until populateDataSourceList runs.
     */
    private List _dataSourceResources;

    
    /**
     * Same as the full constructor with externalResourcesOnly set to false.
     */
    public InformationMapResourceReplacementManager (BriefInformationMap map,
                                                     SessionContextInterface session,
                                                     IntelligentQueryMetadataServiceInterface service,
                                                     Logger logger,
                                                     boolean useGlobalReplacement,
                                                     boolean doResolveExternalResources)  throws MetadataException {

        this (map, session, service, logger, useGlobalReplacement, doResolveExternalResources, false);
    }

    /**
     * A light read is tied to global replacement here, because _lightMapRead copies
     * useGlobalReplacement. The structure flag is read from the brief map before the full map is
     * read in.
     */
    public InformationMapResourceReplacementManager (BriefInformationMap map,
                                                     SessionContextInterface session,
                                                     IntelligentQueryMetadataServiceInterface service,
                                                     Logger logger,
                                                     boolean useGlobalReplacement,
                                                     boolean doResolveExternalResources,
                                                     boolean externalResourcesOnly)  throws MetadataException {
        
        _useGlobalReplacement = useGlobalReplacement;
        _logger = logger;
        _briefMap = map;
        _iqService = service;
        _session = session;
        _lightMapRead = useGlobalReplacement;
        _doResolveExternalResources = doResolveExternalResources;
        try {
            // Only a starting value; determineMapType may change it during initialize.
            _relationalDataStructure = map.getStructure().isRelational();
        }
        catch (RemoteException re) {
           MetadataException me = new MetadataException(null, re);
           me.initCause(re);
           throw me;
        }
        catch (ServiceException e) {
            MetadataException me = new MetadataException(null, e);
            me.initCause(e);
            throw me;
        }

        // Passes externalResourcesOnly and doResolveExternalResources through to control how much
        // of the map is read and whether its external references are resolved.
        InformationMapFactory.Results results = InformationMapImpl.readInNewMap(
                map,
                service,
                session,
                externalResourcesOnly,
                doResolveExternalResources);

        _map = results.getMap();
        
        initialize();
    }

    
    /**
     * Works on the caller's map instead of reading a new one; _doResolveExternalResources keeps
     * its default of true.
     */
    public InformationMapResourceReplacementManager (InformationMap map,
                                                     SessionContextInterface session,
                                                     IntelligentQueryMetadataServiceInterface service,
                                                     Logger logger,
                                                     boolean useGlobalReplacement)  throws MetadataException {
        
        _useGlobalReplacement = useGlobalReplacement;
        _logger = logger;
        _briefMap = map.getBriefMap();
        _iqService = service;
        _session = session;
        _lightMapRead = useGlobalReplacement;
        _relationalDataStructure = map.getStructure().isRelational();
        // keep handle to map, don't create new
        _map = map;

        initialize();
    }

    
    /**
     * To resolve external dependencies, and store this information
     * 
     * @throws MetadataException
     */
    private void initialize() throws MetadataException {

        // Must run before the manager is built, because it fills _mapExternalResources, which the
        // MediatedResourceManager constructor receives.
        determineMapType();

        _resourceManager = new MediatedResourceManager(_session, _iqService, _map.getRepository(), _mapExternalResources, _useGlobalReplacement, _logger);
        // Passes the flag as settled by determineMapType, not the value seen by the constructor.
        _resourceManager.setRelationalData(_relationalDataStructure);

    }

    /**
     * Only a map currently flagged as not relational is examined again. If its brief map says
     * OLAP, it stays OLAP. Otherwise the external resources are scanned for a workspace server
     * (relational) or an OLAP server (OLAP). If neither is found, relational is assumed.
     */
    private void determineMapType()
            throws MetadataException {
        // Determine whether the map is relational or OLAP by looking at the
        // map's external dependencies for a workspace server or an OLAP server.
        try {
            populateReplaceableResources();
            // Light reads defer this list; validateReplacementSelections fills it when it finds it
            // null.
            if (!_lightMapRead)
            populateDataSourceList();
            if (!_relationalDataStructure) {
                // a map marked as OLAP stays OLAP
                if (_briefMap != null && _briefMap.getStructure().isOLAP()) {
                    _relationalDataStructure = false;
                }
                else {
                    boolean bfoundStructure = false;
                    Iterator iter = _mapExternalResources.iterator();
                    // Stops at the first workspace or OLAP server, and other software servers are
                    // passed over. For example, [OMATable, OMASASOlapServer,
                    // OMASASWorkspaceServer] ends at the OLAP server and leaves the flag false.
                    while (iter.hasNext() && !bfoundStructure) {
                        PhysicalResource res = (PhysicalResource) iter.next();
                        if (res instanceof OMASoftwareServer) {
                            if (res instanceof OMASASWorkspaceServer) {
                                _relationalDataStructure = true; // relational
                                bfoundStructure = true;
                            }
                            else if (res instanceof OMASASOlapServer) {
                                _relationalDataStructure = false; // olap
                                bfoundStructure = true;
                            }
                        }
                    }
                    // For example, a list holding only OMATable entries reaches this branch and
                    // the map is treated as relational.
                    if (!bfoundStructure) {
                        if (_logger != null) {
                            _logger.debug("InformationMapResourceReplacement: Assuming Relational Structure for map");
                        }
                        _relationalDataStructure = true;
                    }
                }
            }

        }
        catch (RemoteException re) {
            MetadataException me = new MetadataException(null, re);
            me.initCause(re);
            throw me;
        }
        catch (ServiceException e) {
            MetadataException me = new MetadataException(null, e);
            me.initCause(e);
            throw me;
        }
    }


    
    /**
     * The session comes from the map itself, and the light-read choice is independent of global
     * replacement. _relationalDataStructure is never set here, so it starts false, and
     * determineMapType decides it from the brief map or the servers found.
     */
    public InformationMapResourceReplacementManager(InformationMap infoMap, 
                                                    IntelligentQueryMetadataServiceInterface service,
                                                    Logger logger,
                                                    boolean useGlobalReplacement,
                                                    boolean lightMapRead,
                                                    boolean doResolveExternalResources)
            throws MetadataException {

        _logger = logger;
        _map = infoMap;
        _useGlobalReplacement = useGlobalReplacement;
        _briefMap = infoMap.getBriefMap();
        _iqService = service;
        _session = infoMap.getSession();
        _lightMapRead = lightMapRead;
        _doResolveExternalResources = doResolveExternalResources;
        
        initialize();
    }

    private void populateReplaceableResources()
    throws MetadataException {
    
        // Requires _map to be an InformationMapImpl; any other implementation fails this cast.
        _mapExternalResources = ((InformationMapImpl)_map).getReplaceableObjects();

        // drop the table and column resources that are not replaced in this mode
        ListIterator it = _mapExternalResources.listIterator();
        while(it.hasNext()) {
            Object obj = it.next();
            // Global mode drops DataSourceTable and QualifiedColumn entries. Otherwise OMATable
            // and InMemoryTable entries are dropped and data source tables stay.
            boolean remove = _useGlobalReplacement?
                             ((obj instanceof DataSourceTable) || (obj instanceof QualifiedColumn)):
                             ((obj instanceof OMATable) || (obj instanceof InMemoryTable));
           if (remove) {
               it.remove();
            }
        }
    }
    
    private void populateDataSourceList()
    throws MetadataException {

        List dsResources = _map.getResources(DataSource.class, 65535);
        List qcResources = _map.getResources(QualifiedColumn.class, 65535);
        
        // Capacity is sized to both lists together, so the combined list does not need to grow
        // while the two are added.
        _dataSourceResources = new ArrayList(dsResources.size() + qcResources.size()); 
        _dataSourceResources.addAll(dsResources);
        _dataSourceResources.addAll(qcResources);

    }
    
    /**
     * True only after a validation pass that found no reasons; replaceMapExternalDependencies uses
     * it to skip validating again.
     */
    private boolean _validatedSelections = false;
    private DataSourceReplacementMediator _dataSourceMediator = null;
    
    /**
     * Validates the replacement selections against the map's data sources and
     * throws a MetadataException listing the reasons if any cannot be processed.
     */
    public void validateReplacementSelections()  throws MetadataException {
        // Rebuilds the resource list and manager if dispose ran.
        pulseCheck();
        
        // validate the selections against the old resources
        // (notice that the map is left as is)
        _validatedSelections  = false;
        
        // Reads the map again from the brief map with externalResourcesOnly false, then builds the
        // data source list from it, and logs a warning that the map was reloaded.
        if (_lightMapRead && _map == null) {
            InformationMapFactory.Results results = InformationMapImpl.readInNewMap(_briefMap, _iqService, _session, !_lightMapRead, _doResolveExternalResources);
            _map = results.getMap();
            populateDataSourceList();
            if (_logger != null) {
                _logger.warn(IQMetadataResourceBundle.getStringResource("InformationMapResourceReplacementManager.reloadingmap.txt"));
            }
        }
        // Covers light reads, where initialize skipped building this list.
        if (_dataSourceResources == null) {
            populateDataSourceList();
        }
        // new DataSourceReplacementMediator
        _dataSourceMediator = new DataSourceReplacementMediator (_map, _dataSourceResources, _logger, _resourceManager);

        // validate selections
        _dataSourceMediator.validateDataSources();
        
        // Test any unable to process reasons and if present notify caller appropriately using an exception
        List<Reason> reasons = _dataSourceMediator.getReasonsUnableToProcess();
        // Each reason is logged at debug level. The first reason fills the base message, and the
        // whole list is carried by the thrown MetadataException.
        if (reasons.isEmpty() == false) {
        	if (_logger != null && _logger.isDebugEnabled()) {
        		for (Reason reason : reasons) {
        			_logger.debug(reason.getReasonString());
        		}
        	}
            MessageFormatter baseMessage =IQMetadataResourceBundle.getMessageFormatter(
                    "InformationMapResourceReplacementManager.unableToProcessReasons.fmt.txt",new Object[]{reasons.get(0)});
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, true);
            MetadataException me = new MetadataException(reasonListFormatter, reasons);
            throw me;
        }
        _validatedSelections = true;
    }

    /**
     * Validates first only if no validation has succeeded yet. The flag is not cleared afterwards,
     * so a second call reuses the same mediator without validating again.
     */
    public List replaceMapExternalDependencies() throws MetadataException {

        
        if (!_validatedSelections) {
            validateReplacementSelections();  // assume list up do date
        }
        
        return _dataSourceMediator.processReplacements();
    }
     
    /**
     * Builds a HashMap from source resource to target resource, keeping only pairs where both are
     * non-null. If one source appears more than once, the entry visited later overwrites the
     * earlier one. Global mode walks the manager's increasing-importance list of mediator lists.
     * Otherwise it walks, for each ExternalResourceType, the replacement hierarchies and takes the
     * last mediator of each.
     */
    public Map getMapOfReplacments() throws MetadataException 
    {

        pulseCheck();
        Map replacements = new HashMap();
        
        if (_useGlobalReplacement) {
            
            List resources = _resourceManager.getIncreasingImportanceMediatedResourceList();
       
            Iterator iter = resources.iterator();
    
            while (iter.hasNext()) {
                List objects = (List) iter.next();
                Iterator oIter = objects.iterator();
                while (oIter.hasNext()) {
                    BasicResourceReplacementMediator med = (BasicResourceReplacementMediator) oIter.next ();
                    PhysicalResource[] values = med.getMappingValue();
                    // getMappingValue is read as a pair, with the source at index 0 and the target
                    // at index 1.
                    PhysicalResource source = values [0];
                    if (source != null) {
                        PhysicalResource target = values[1];
                        if (target != null) {
                            replacements.put(source, target);
                        }
                    }
                }
            }
        }
        else {
            Enumeration types = ExternalResourceType.enumeration();
            while (types.hasMoreElements()){
                ExternalResourceType type = (ExternalResourceType) types.nextElement();
                List typeList = _resourceManager.getListOfReplacementHierarchyByLowestType(type);
                Iterator iter = typeList.iterator();
                while (iter.hasNext()) {
                    List items = (List) iter.next();
                    // An empty hierarchy gives lastIndex -1 and is skipped.
                    int lastIndex = items.size()-1;
                    if (lastIndex >= 0){
                        // note that we grab the last one has it is of the lowest type and will contain the resource we want
                        BasicResourceReplacementMediator brrm = (BasicResourceReplacementMediator)items.get(lastIndex);
                        PhysicalResource source = brrm.getPhysicalSourceObject();
                        if (source != null) {
                            // The target is held as a replacement object and unwrapped to its
                            // physical resource, and both steps may yield null.
                            BasicResource targetResource = brrm.getReplacementObject();
                            if (targetResource != null) {
                                PhysicalResource target = targetResource.getPhysicalResource();
                                if (target != null) {
                                    replacements.put(source, target);
                                }
                            }
                        }
                    }
                }
            }
        }
        return replacements;
    }

    public MediatedResourceManager getResourceManager()
    throws MetadataException 
    {
        // Ensures a disposed manager is rebuilt instead of returning null.
        pulseCheck();
        return _resourceManager;
    }
    
    public boolean isRelationalDataStructure() throws MetadataException 
    {
        // Does not call pulseCheck; the value was settled during initialize.
        return _relationalDataStructure;
    }
    
    public boolean isOLAPDataStructure() throws MetadataException 
    {
        return !(isRelationalDataStructure());
    }

    public BriefInformationMap save(String description) throws MetadataException
    {
        BriefInformationMap briefMap = null;
        // Returns null when there is no map to save.
        if (_map != null)
        briefMap = _map.save(description);
        return briefMap;
            
    }
    
    /**
     * refresh defines if to re-aquire the list of external resources
     * it is expensive.
     * 
     * @param doRefreshExternalResources
     * @return
     * @throws MetadataException
     */
    public List getMapExternalResources (boolean doRefreshExternalResources)
    throws MetadataException
    {
        pulseCheck();
        
        // Reading and filtering again is the expensive path; without it the list from the last
        // initialize or refresh is returned.
        if (doRefreshExternalResources) {
            populateReplaceableResources();
        }
    
        // Returns the field itself, so changes made by a caller are seen by this object.
        return _mapExternalResources;
    }
    
    
    /**
     * reload all PhysicalResources in the InformationMap and obtain a list of
     * those that are unresolved.
     * Note this call is expensive.
     * use the getMapUnresolvedResources() for most cases.
     *
     * @param doRefreshExternalResources
     * @return
     * @throws MetadataException
     */
    public List<PhysicalResource> getMapUnresolvedResources (boolean doRefreshExternalResources)
    throws MetadataException 
    {
        pulseCheck();
        
        List<PhysicalResource> urRes = null;
        
        // Walks every PhysicalResource in the map and keeps those reporting isUnresolved;
        // otherwise the map's own unresolved list is returned.
        if (doRefreshExternalResources) {
            urRes = new ArrayList<PhysicalResource> ();
            List<PhysicalResource> resources = _map.getResources(PhysicalResource.class, 65535);
            if (resources != null && !resources.isEmpty()) {
                for (int i=0; i<resources.size(); i++) {
                    Object obj = resources.get(i);
                    if (obj instanceof PhysicalResource) {
                        PhysicalResource ph = (PhysicalResource) obj; 
                        if (ph.isUnresolved()) {
                            urRes.add(ph);
                        }
                    }
                }
            }
        }
        else {
            urRes = _map.getUnresolvedResources();
        }
        
        return urRes;
    }
    
    /**
     * Gives the same result as calling the overload with false.
     */
    public List getMapUnresolvedResources()
    throws MetadataException 
    {
        pulseCheck();
        return _map.getUnresolvedResources();
    }
    
    public void dispose() throws MetadataException
    {
        // Falls back to the class logger because _logger may be null.
        if (_logger != null) 
            _logger.debug("dispose has been called on " + this.toString());
        else
            _clsLogger.debug("dispose has been called on " + this.toString());
            
        // Only the list and manager are cleared. _map, the mediator and _validatedSelections are
        // kept, so replaceMapExternalDependencies after a successful validation uses the old
        // mediator without calling pulseCheck.
        _mapExternalResources = null;
        _resourceManager = null;
    }
    /**
     * this ensures that if the object has been disposed of, we reconstruct it
     * 
     * @throws MetadataException
     */
    private void pulseCheck ()
    throws MetadataException
    {
        // A null list means dispose ran, so initialize rebuilds the list and manager and decides
        // the structure flag again.
        if (_mapExternalResources == null) {
            initialize();
        }
    }
    

    /**
     * Instance logger supplied by the constructors; it may be null, and each use checks for null
     * first.
     */
    private Logger _logger = null;
}
