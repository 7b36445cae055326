package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.DataSourceCubeImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.IntermediateSource;
import com.ralnoro.iquery.metadata.business.impl.QualifiedColumnImpl;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.MediatedResourceManager;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is a replacement mediator for the resources that are located as
 * data sources inside the map. The job of this mediator is to replace
 * the resource in the data source with the resource that the metadata
 * utility replaced the original data source's physical resource with.
 * 
 */
public class DataSourceReplacementMediator
{
    private Map _physicalResourceToDataSourceListMapping = null;
    private Map _physicalResourceGlobalReplacementMapping = null;
    private List _originalDataSourceResources = null;
    private InformationMap _map = null;
    private List _reasonsUnableToProcess = new ArrayList();
    private Logger _logger = null;
    private MediatedResourceManager _mediatedResourceManager  = null;
    private PhysicalResourceTargetInformation _physicalResourceTargetInformation = null;
    private boolean _dataSourcesValidated = false;
    
    /**
     * NOTE: only Tables, QualifiedColumns, and Cubes are supported
     * 
     * @param map the information map that we will be affecting
     * @param dataSourceResources
     * @param logger - may be null
     * @param mrm
     * @throws MetadataException
     */
    public DataSourceReplacementMediator(InformationMap map, List dataSourceResources, Logger logger, MediatedResourceManager mrm) throws MetadataException
    {
        _originalDataSourceResources = dataSourceResources;
        _map = map;
        _logger = logger;
        _physicalResourceToDataSourceListMapping = new HashMap();
        _mediatedResourceManager = mrm;
        _physicalResourceTargetInformation = new PhysicalResourceTargetInformation(mrm,_logger);
        createPhysicalResourceGlobalReplacementMapping();
        createDataSourceMappings();
    }
    
    private void createPhysicalResourceGlobalReplacementMapping()
    {
        
        // Keyed by mediator identity, not equals, so two mediators with equal content still get
        // separate entries.
        _physicalResourceGlobalReplacementMapping = new IdentityHashMap();   
        
        // retrieve the sources; only those that are replaced get mapped
        List sources = _physicalResourceTargetInformation.getSources();
        
        Iterator iter = sources.iterator();
        
        while(iter.hasNext())
        {
            ReplacementMediator source = (ReplacementMediator)iter.next();
            
            // Only replaced sources with a non-null global target get an entry; later steps treat
            // a missing entry as "not replaced".
            if (_physicalResourceTargetInformation.isReplaced(source)) {
            
	            // get the global target for the source
	            PhysicalResource target = _physicalResourceTargetInformation.getGlobalMapping(source);
	            
	            if (target != null) { 
	                _physicalResourceGlobalReplacementMapping.put(source,target);
	            }
            }
            
        }

    }

    
    /**
     * Only sets the flag; both public entry points call it once before doing their work.
     */
    public void validateDataSources() throws MetadataException
    {
        _dataSourcesValidated = true;
    }

    
    
    private void addPhysicalResourceToDataSourceListMapping(
            PhysicalResource source,
            IntermediateSource target)
	{
	    // A null target would put a null entry into a list that callers walk and cast.
	    if (target == null)
	    {
	        throw new IllegalArgumentException("Error: Null target data source");
	    }
	    
	    // Keeps one list per physical resource; a data source already in the list is not added
	    // again, so the lists hold no duplicates.
	    List targets = (List) _physicalResourceToDataSourceListMapping.get(source);
	    
	    if (targets == null)
	    {
	        targets = new ArrayList();
	        targets.add(target);
	        _physicalResourceToDataSourceListMapping.put(source, targets);
	    }
	    else if (!targets.contains(target))
	    {
	        targets.add(target);
	    }
	}
    
    /**
     * Returns the physical table or column behind a data source table or qualified column; for any
     * other type the result is null.
     */
    private PhysicalResource getPhysicalResource(IntermediateSource source){

        PhysicalResource returnValue =  null;
        
        if (source instanceof DataSourceTable )
        {
            DataSourceTable dsTable = (DataSourceTable) source;
            PhysicalResource omaTable = dsTable.getTable();
            
            returnValue = omaTable;
        }
        else if(source instanceof QualifiedColumn)
        {
            QualifiedColumn qc = (QualifiedColumn) source;
            PhysicalResource omaColumn = qc.getColumn();
            returnValue = omaColumn;
        }

        return returnValue;

    }

    /**
     * Builds the physical-resource to data-source lookup from the data sources given to the
     * constructor. A table entry also records each of its columns that has a physical column; a
     * column with no physical column is skipped.
     */
    private void createDataSourceMappings() throws MetadataException
	{
	    Iterator iter = _originalDataSourceResources.iterator();
	    
	    while(iter.hasNext())
	    {
	        IntermediateSource ds = (IntermediateSource) iter.next();
	        
	        if (ds instanceof DataSourceTable)
	        {
	            DataSourceTable dst = (DataSourceTable) ds;
	            Table table = dst.getTable();
	            addPhysicalResourceToDataSourceListMapping(table,(IntermediateSource)dst);
	            
	            List columns = dst.getColumns();
	            Iterator cIter = columns.iterator();
	            
	            while(cIter.hasNext())
	            {
	                QualifiedColumn col = (QualifiedColumn)cIter.next();
	                Column physicalColumn = col.getColumn();	                
	                
	                if (physicalColumn != null)
	                {
	                    addPhysicalResourceToDataSourceListMapping(physicalColumn,(IntermediateSource)col);
	                }
	                
	            }
	            
	        }
	        else if (ds instanceof DataSourceCube)
	        {
	            DataSourceCube dsc = (DataSourceCube)ds;
	            Cube cube = dsc.getCube();
	            addPhysicalResourceToDataSourceListMapping(cube,(IntermediateSource)dsc);
	        }
	        else if (ds instanceof QualifiedColumn)
	        {
	            QualifiedColumn qc = (QualifiedColumn)ds;
	            Column column = qc.getColumn();
	            addPhysicalResourceToDataSourceListMapping(column,(IntermediateSource)qc);
	        }
	        
	        
	    }
	    
	}

    
    /**
     * Replaces the parent resources of those that have been replaced
     * @throws MetadataException
     */
    private void replaceParentPhysicalResources(final List successReasons) throws MetadataException
    {
        
        // Keys are mediators, so the sort runs over mediators; the copy keeps the identity map
        // itself unsorted.
        List resources = new ArrayList(_physicalResourceGlobalReplacementMapping.keySet());
        Collections.sort(resources, new MediatedResourceResolutionComparator());

        // Store only those resources that are 1 level below the system level.
        List physicalResourcesToProcess = new ArrayList();

        for (Iterator iter = resources.iterator(); iter.hasNext();) {
            BasicResourceReplacementMediator sMediator = 
                (BasicResourceReplacementMediator)iter.next();
            
            // Only those resources with the following type are valid
            ExternalResourceType resourceType = sMediator.getObjectType();
            // Only server and schema level mediators are taken; these are replaced in the map as a
            // whole, before tables and columns.
            if ( 
                    resourceType == ExternalResourceType.WorkspaceServer ||
                    resourceType == ExternalResourceType.RelationalSchema ||
                    resourceType == ExternalResourceType.DatabaseSchema ||
                    resourceType == ExternalResourceType.OLAPServer ||
                    resourceType == ExternalResourceType.OLAPSchema ) {
                
                physicalResourcesToProcess.add(sMediator);
            }
            
        }
        
        // Re-keyed by the source's physical resource, because processResourceReplacementChanges
        // looks things up by resource, not by mediator.
        Map  toProcess = new HashMap();
        
        for (Iterator iter = physicalResourcesToProcess.iterator(); iter.hasNext();) {
            BasicResourceReplacementMediator sMediator = 
                (BasicResourceReplacementMediator)iter.next();
            PhysicalResource sResource = 
                sMediator.getSourceObject().getPhysicalResource();

            toProcess.put(
                    sResource, 
                    _physicalResourceGlobalReplacementMapping.get(sMediator));
        }
        
        // The map-level update runs only on InformationMapImpl; for other map types the server and
        // schema entries are still dropped below.
        if (_map instanceof InformationMapImpl)
        {
            ((InformationMapImpl) _map).processResourceReplacementChanges(toProcess,_logger);
        }
        
        // Server and schema entries are removed once handed to the map, so replaceQualifiedObjects
        // does not pass them a second time.
        for (Iterator iter = physicalResourcesToProcess.iterator(); iter.hasNext();) {
            _physicalResourceGlobalReplacementMapping.remove(iter.next());
        }
        

    }
    
    
    private void replaceQualifiedObjects(final List successReasons) throws MetadataException
    {
        
        List resources = _physicalResourceTargetInformation.getSources();
        Collections.sort(resources, new MediatedResourceResolutionComparator());
        // Ascending sort then reverse, so the later resolution order is walked first; the list
        // from getSources is sorted in place.
        Collections.reverse(resources);

        // Copied so entries can be dropped as they are handled; whatever is left is handed to the
        // information map after the loop. Keys are mediators, not physical resources.
        Map toProcess = new HashMap(_physicalResourceGlobalReplacementMapping);
        List oDataSources = null;
        
        for (Iterator iter = resources.iterator(); iter.hasNext();) {
            BasicResourceReplacementMediator sMediator = 
                (BasicResourceReplacementMediator)iter.next();
            
            //	In the case of a logical source, do not process it here
            if (sMediator instanceof LogicalResourceReplacementMediator) {
                continue;
            }

            PhysicalResource sResource = 
                sMediator.getSourceObject().getPhysicalResource();
            
            // Process only those resources that are valid for processing
            // the datasource would not be there for those
            if (isValidDataSourcePhysicalResource(sResource)) {
                
            
                PhysicalResource tResource = 
                    (PhysicalResource) _physicalResourceGlobalReplacementMapping.get(sMediator);
    
                // No global target means the resource was not replaced, so it must not reach the
                // map-level update either.
                if (tResource == null) {
                    // What it means here is that the global target information
                    // is this resource was not replaced.  So remove it and continue
                    // on with the next item in the list
                    toProcess.remove(sMediator);
                    continue;
                }
    
                if (sResource != tResource)
                {
                	
                    // Sometimes, the source resource it not the resource that is in the
                    // parent datasource mapping.  We have to convert it to the resource
                    // in that mapping.
                    if (sResource instanceof IntermediateSource) {
                    	
                        PhysicalResource pr = getPhysicalResource((IntermediateSource)sResource);
                        
                        // for the ability of having the source replaced after the transaction fails to 
                        // propagate to the dataSource, need to verify if the source can be replaced
                        // or not.  If it cannot, continue and remove it from the list of replaced 
                        // objects.
                        if (pr == tResource) {
	                            
	                          toProcess.remove(sMediator);// no more need to handle it
	                          continue;
	                      }

	                    oDataSources = new ArrayList();
	                    oDataSources.add(sResource);
                        sResource = pr;
                       
                    }else{ 
                        
                        // This may return an empty list, and the empty list is stored in the
                        // mapping; the loop below then does nothing.
                        oDataSources = getDataSourcesForPhysicalResource(sResource);
                    }

                    // Need to build a list of object pairs - needed to support ReplaceResource
                    List tReplacements = new ArrayList();
                    tReplacements.add(new Object[]{sResource,tResource});
                    

	                // If the source/target are tables, add in the parent objects so that 
	                // DataSourceTableImpl can replace the tables as well as the columns
                	if (sMediator.getObjectType() == ExternalResourceType.Table) {
                		
                		BasicResourceReplacementMediator pMediator = sMediator.getParent();
                		
	                	PhysicalResource prLibSource = pMediator.getSourceObject().getPhysicalResource();
	                	PhysicalResource prLibTarget = 
	                		_physicalResourceTargetInformation.getTarget(pMediator);
	            		
	                	tReplacements.add(new Object[]{prLibSource,prLibTarget});
	                }
                	
                    int numOfTRes = tReplacements.size();
                	
	                // Log the source/target information before doing the replacement
                    if (_logger != null)
                    {
                    	String sourceLabel = sResource.getLabel();
                    	String targetLabel = tResource.getLabel();
                    	
                    	// If we are processing a table, add the library info to the log message
                    	if (numOfTRes == 2) {
                    		Object [] st = (Object []) tReplacements.get(1);
                    		sourceLabel = ((PhysicalResource)st[0]).getLabel() + "." + sourceLabel;
                    		targetLabel = ((PhysicalResource)st[1]).getLabel() + "." + targetLabel;
                    	}
                    	
                        _logger.info(IQMetadataResourceBundle.getMessageString(
                                "DataSourceReplacementMediator.ReplacingDataSource.fmt.txt",
                                new Object[] {
                                        sourceLabel, 
                                        targetLabel }));
                    }

                    Object [] st;
                    Iterator iterator = oDataSources.iterator(); 
                    while(iterator.hasNext()){
                    	
                        IntermediateSource oDataSource = (IntermediateSource) iterator.next();

                        // This is a sanity check in case the source is updated 
                        // after the transaction fails to perform the replacement.  In this case,
                        // the datasource will be current, so we will not attempt to perform the replacement
                        if (oDataSource != tResource)
                        {

                            //*******************************************************************
                        	// ReplaceResource must be called for each reference needing replacement
                            // so that the data source table will remove temporary columns as needed.
                        	//
                        	// This replaces the source with the target internally in the data source
                        	// It does NOT do it within the map
                            //*******************************************************************
	                        for (int index=0; index < numOfTRes; index++)
	                        {
                        		st = (Object []) tReplacements.get(index);
	                        	BusinessModelResourceReferencer dmrr = (BusinessModelResourceReferencer)oDataSource;
	                        	// The last argument is passed as true, and the pairs are applied
	                        	// in list order: first the resource itself, then its library.
	                        	dmrr.replaceResource(
	                                (BusinessModelResource)st[0],(BusinessModelResource) st[1],_map,true);
	                        }
                    	}

                    }

                    // If the global replacement, remove it from the list
                    if (_physicalResourceTargetInformation.isGloballyReplaced(sMediator)) {
                    	toProcess.remove(sMediator); 
                    }
                    

                }else {
                	
                    // If the global replacement, remove it from the list
                    if (_physicalResourceTargetInformation.isGloballyReplaced(sMediator)) {
                        toProcess.remove(sMediator);
                    }
                }
                
            }
            
          
        }
        
        // If we're within the Information Map code, do some additional things
        if (_map instanceof InformationMapImpl)
        {
            
            Map map = new HashMap();
            Iterator iter = toProcess.keySet().iterator();
            while (iter.hasNext()) {
                
                BasicResourceReplacementMediator sMediator = 
                    (BasicResourceReplacementMediator)iter.next();

                PhysicalResource sResource = 
                    sMediator.getSourceObject().getPhysicalResource();
          
                // The map key changes from mediator to physical resource here; if two mediators
                // share one physical resource, the later one wins.
                map.put(sResource, toProcess.get(sMediator));
                
            }
            
            ((InformationMapImpl) _map).processResourceReplacementChanges(map,_logger);
        }

    }
    
    /**
     * This method is responsible for processing the cube data sources.
     * It simply updates the DataSourceCube object with the label of the
     * cube that is replaced
     *
     */
    private void replaceDSCLabel(final List successReasons) throws MetadataException
	{
	    List<DataSourceCubeImpl> dscs = _map.getObjects(false, DataSourceCubeImpl.class);
	    for (DataSourceCubeImpl dsCube : dscs) {
	        Cube cube = dsCube.getCube();
	        
		    // Warn when the OLAP cube has not been built
		    if (cube instanceof OMACube
                  && !((OMACube) cube).isOLAPCubeBuilt()) {
	            String[] msgArgs1 = {cube.getLabel()};
	            if (_logger != null) {
	                _logger.warn(IQDataServicesResourceBundle.getMessageString(
	                    "OLAPConnectionInfoUtilBadCube.fmt.txt", msgArgs1));
	            }
			}
		    
            // Label matches?        
	        String dsCubeLabel = dsCube.getLabel();
	        // Assumes every DataSourceCubeImpl has a cube and a label; a null cube would fail on
	        // this line.
	        String cubeLabel = cube.getLabel();
	        
	        // Case-insensitive, so a difference only in letter case leaves the label as it is.
	        if (!dsCubeLabel.equalsIgnoreCase(cubeLabel)) {  // Replace label
	            dsCube.setLabel(cubeLabel);
	        }	        
	    }    
	}

    /**
     * the purpose of this method is to add columns to the data source table
     * that are part of the newly selected table.  This is necessary because the
     * data source table may have columns that aren't in the selected table
     * that need to be swapped out
     * 
     * @param dsts - data source tables
     * @param successReasons
     * @throws MetadataException
     */
    private void addNewDSTColumns(final List dsts, final List successReasons) throws MetadataException
    {
        // get the new physical resource that we will be using
        // do it via the mediators -- non-unique physical mediators are not 
        // included in the list  
        Map globalMediators = _physicalResourceTargetInformation.getGlobalMediators();
        List processedTables = new ArrayList();
        Iterator iter = globalMediators.keySet().iterator();
        while (iter.hasNext()) {
            BasicResourceReplacementMediator sMediator = (BasicResourceReplacementMediator)iter.next();
            if (ExternalResourceType.Table == sMediator.getObjectType()) {
                // Get the new table that we are moving to
                PhysicalResource tTable = _physicalResourceTargetInformation.getTarget(sMediator);
                // in some cases the table isn't really changing type (e.g. a new library)
                if (tTable instanceof OMATable )
                {
                    OMATable tOMATable = (OMATable) tTable;
                    // make sure we haven't already processed this table
                    // we don't know for sure which of the globalMediators is first encountered, but 
                    // once a data source table is updated, it doesn't need to be updated again
                    if (!processedTables.contains(tOMATable))
                    {
                        // need to examine all of the data source tables to see which one uses the newly replaced table
                        ListIterator it = dsts.listIterator();
                        while (it.hasNext())
                        {
                            DataSourceTableImpl dst = (DataSourceTableImpl)it.next();
                            // Matched by reference, so only a data source table holding this exact
                            // table object is updated.
                            if (dst.getTable() == tOMATable)
                            {
                                // since the data source table is the table, handle the columns
                                updateQualifiedColumns(dst,  tOMATable);
                            }
                        }
                    }
                    processedTables.add(tTable);
                }
            }
        }
        // now we've processed the tables, process the columns
        // what we want here is to go through each data source table and
        // see what PhysicalColumns they are using
        // then find qualified columns in the data source table that are
        // physically equivalent to those columms
        // and then if the table is marked as a dstImpl.getColumnsAreManaged
        // swap those qualified columns into the column list
        processedTables.clear(); // no longer need it
        ListIterator it = dsts.listIterator();
        while (it.hasNext()) {
            DataSourceTableImpl dstImpl = (DataSourceTableImpl)it.next();
            // Columns are resynced first, so the omitted list no longer holds columns that are
            // gone; then every omitted column the table still uses is kept again.
            if (dstImpl.getColumnsAreManaged() ) {
                // resync removes columns that no longer exist, we need to add back in 
                // those that do exist and are omitted
                dstImpl.resyncColumnManagerColumnsWithPhysColumns(_logger);
                List dstUsedPhysicalCols = dstImpl.getUsedPhysicalColumns();
                ColumnManager colMgr = dstImpl.getColumnMgr();
                List omittedCols = colMgr.getOmittedColumns();
                boolean oneKept = false;
                Iterator itCols = omittedCols.iterator();
                while (itCols.hasNext()) {
                    Column omittedCol = (Column)itCols.next();
                    if (dstUsedPhysicalCols.contains(omittedCol)) {
                        colMgr.keep(omittedCol);
                        oneKept = true;
                    }
                }
                // The column manager is set back only if it was changed.
                if (oneKept) {
                    dstImpl.setColumnMgr(colMgr);       
                }
            }
            // Runs for every data source table, whether or not its columns are managed.
            dstImpl.addUnusedColumns();
        }            
    }
    
    /**
     * Only tables whose columns are not managed are trimmed here; managed ones were handled in
     * addNewDSTColumns.
     */
    private void removeDSTColumns(final List dsts, final List successReasons) throws MetadataException
    {
        ListIterator it = dsts.listIterator();
        while (it.hasNext())
        {
            DataSourceTableImpl dstImpl = (DataSourceTableImpl)it.next();
            // This runs after replaceLogicalObjects, so unresolved columns are removed only after
            // logical columns have been swapped.
            if (dstImpl.getColumnsAreManaged() == false)
            {
                dstImpl.removedUnusedUnresolvedColumns();
            }
        }
    }
    /**
     * We have the logical table (data source table) 
     * and we have the physical table.
     * The data source table has a list of qualified columns.
     * Each qualified column references a physical column from the logical table
     * Presumably, the qualified column also references a physical column from the
     * physical table as well.  By definition, the qualified column is referencing the
     * wrong physical column, so we need to change it to reference the physical
     * column that is physically equivalent in qualified column of the new table.
     * @param logicalTable
     * @param phyTable
     * @throws MetadataException
     */
    private void updateQualifiedColumns(DataSourceTableImpl logicalTable, Table phyTable) throws MetadataException 
    {
        List phyColumns = phyTable.getColumns();
        
        List qColumns = logicalTable.getColumns();
        ListIterator qcIt = qColumns.listIterator();
        // iterate over all of the qualified columns
        while (qcIt.hasNext())
        {
            QualifiedColumnImpl qc = (QualifiedColumnImpl) qcIt.next();
            Column rPhyCol = null;
            // iterate over all of the physical columns in the physical table
            // until we find the physical column that is equivalent to the 
            // physical column of the qualified column
            ListIterator pcIt = phyColumns.listIterator();
            // Stops at the first physically equivalent column, so column order decides which one
            // is used when there are several matches.
            while (pcIt.hasNext() && rPhyCol == null)
            {
                Column pc = (Column) pcIt.next();
                if (qc.isPhysicallyEquivalent(pc))
                {
                    rPhyCol = pc;
                }
            }
            // now we know which new physical column represents the one owned by the qualified column
            // we need to replace the physical column on the qualified column with the NEW physical column
            // Not only do we need to keep things consistent internally (i.e. change the physical column referenced by the qualified column)
            // We need to change it in the overall map  e.g. on the query item, the groupby, and the filter

            {
                Column qculColumn = qc.getColumn();
                if (rPhyCol == null) {
                
                    //if the column is in an invalid table, it may not belong to the table passed in.
                    if (qculColumn.isUnresolved() && qculColumn.getOwningTable().equals(phyTable)) {
                        
                        rPhyCol = qculColumn;
                        
                    }else {
                    // if it's still null cuz the new table doesn't have the column (which may be very common)
                    // we need to create another unresolved column (one with template info
                    OMAColumn uColumn = (OMAColumn)ExternalResourceType.Column.createUnresolvedPhysicalResource();
                    uColumn.setUnresolvedProperties(qculColumn);
                    uColumn.setUnresolvedParentResource(phyTable);
                    rPhyCol = uColumn;
                    }
                }
                // Compared by reference; the replacement is done only when the column really
                // changes.
                if (qculColumn != rPhyCol)
                {
                    // the replace resource will replace the qculColumn in the qualifiedColumn with the rPhyCol               
                    // and will call replace resource on the parent information object. so all of the using business items will
                    // also be updated
                    qc.replaceResource(qculColumn, rPhyCol, _map,true);
                }
            }
        }
    }

    private void replaceLogicalObjects(final List successReasons) throws MetadataException
    {
        // Each entry is a chain of mediators, from the top of the hierarchy down to the column;
        // the last element is the column mediator.
        List logicalMediators = 
            _mediatedResourceManager.getListOfReplacementHierarchyByLowestType(ExternalResourceType.Column);
        Iterator iter = logicalMediators.iterator();
        while (iter.hasNext())
        {
            List mediatorList = (List) iter.next();
            
            if (mediatorList.isEmpty() == false)
            {
                Object mediator = mediatorList.get(mediatorList.size() - 1);
                
                if (mediator instanceof LogicalColumnReplacementMediator)
                {
                    LogicalColumnReplacementMediator lColMediator = 
                        (LogicalColumnReplacementMediator)mediator;
                    
                    ReplacementMediator brMedParent = lColMediator.getParent();
                    if (brMedParent instanceof LogicalTableReplacementMediator)
                    {
	                    LogicalTableReplacementMediator lTabMediator = 
	                        (LogicalTableReplacementMediator)brMedParent;
	                    
	                    
	                    // this is the new pair of objects that we want to pass in
	                    // as the replacement in the mediators
	                    // we are really looking for the replacementDataSourceTable
	                    // once we get that, we find it in the information map
	                    // and replace it with the updated replacementTable
	                    BasicResource brColTarget = lColMediator.getReplacementObject();
	                    if (brColTarget != null)
	                    {
	                        PhysicalResource prColTarget = brColTarget.getPhysicalResource();
	                        if (prColTarget instanceof Column)
	                        {
	                            BasicResource brColSource = lColMediator.getSourceObject();
	                            PhysicalResource prColSource = brColSource.getPhysicalResource();
	                            if (prColSource instanceof QualifiedColumn)
	                            {
		                            BasicResource targetParentTable = 
		                                lTabMediator.getReplacementObject();
		                            
		                            if (targetParentTable instanceof 
	                                        LogicalTableReplacementMediator.LogicalTableBasicResource)
	                                {
		                                LogicalTableReplacementMediator.LogicalTableBasicResource ltbr = 
	                                        (LogicalTableReplacementMediator.LogicalTableBasicResource)targetParentTable;
		                                BasicResourceReplacementMediator brrm = 
		                                    ltbr.getModifyingMediator();
		                                BasicResource br = brrm.getSourceObject();
		                                PhysicalResource pr = br.getPhysicalResource();
		                                
		                                if (pr instanceof DataSourceTable)
		                                {
		                                    DataSourceTableImpl tLogicalTable = (DataSourceTableImpl)pr;
		                                    QualifiedColumn targetQC = 
		                                        tLogicalTable.getQualifiedColumn((Column)prColTarget);
		                                    // now that we know we have a replacement qualified column
		                                    // we swap the QC in the information map
		                                    if (prColSource.equals(targetQC) == false)
		                                    {
		                                        replaceQualifiedColumnInTheMap((QualifiedColumn)prColSource, targetQC);
		                                    }
		                                }
	                                } 
	                            }
	                        }
	                    }
                    } else {
                        if (_logger != null) {
                            // Logged only at debug level; this column is skipped and the loop goes
                            // on.
                            _logger.debug(MessageFormat.format("Cannot process mediator {0} because parent mediator {1} is not a LogicalTableReplacementMediator (it was a {2})" , lColMediator, brMedParent, brMedParent.getClass().getSimpleName()));
                        }
                    }
                }
            }
        }
    }

    
    /**
     * This code performs the actual replacement on the resources in the data
     * sources.
     * @return the list of success reasons
     */
    public List processReplacements() throws MetadataException
    {
        // Add each reason as a "SuccessReason" so that the transaction knows that
        // the replacement mediator played a part in the transaction
        List successReasons = new ArrayList();
                
        // Validate the data sources, if they haven't been already
        if (_dataSourcesValidated == false)
        {
            validateDataSources();
        }
        
        // The trace steps log the map's XML before the replacements and after each one; the XML is
        // built only when trace is on.
        logXMLChanges("Map XML: No Changes: ");
  
        // Order matters: servers and schemas first, then data sources and physical objects, then
        // column management. Each step uses the results of the one before.
        replaceParentPhysicalResources(successReasons);
        logXMLChanges("Map XML: Server/Schema updates: ");

        replaceQualifiedObjects(successReasons);
        logXMLChanges("Map XML: Replace DS/Physical updates: ");
       
        StructureOfData structureOfData = _map.getStructure();
        // Relational maps get column handling; OLAP maps only get cube labels synced; any other
        // structure gets neither.
        if (structureOfData.isRelational()) {
            List dsts = _map.getObjects(false, DataSourceTableImpl.class);
            addNewDSTColumns(dsts, successReasons);
            logXMLChanges("Map XML: Add new table data source column management:  "); 
            replaceLogicalObjects(successReasons);
            logXMLChanges("Map XML: Replace logical objects management:  ");
            removeDSTColumns(dsts,successReasons);
            logXMLChanges("Map XML: Remove table data source column management:  ");
        } else if (structureOfData.isOLAP()) {
            replaceDSCLabel(successReasons);
        }

        // display the success reasons that we were able to process
        if (_logger != null && _logger.isTraceEnabled()) {
            Iterator iter = successReasons.iterator();
            while (iter.hasNext()) {
                Reason successReason = (Reason) iter.next();
                _logger.trace("Success Reason: " + successReason.getReasonString());
            }
        }


        // No method in this class adds to this list, so the returned list is always empty.
        return successReasons;
    }
    /**
     * we are replacing a QC with a QC at the Information Map Level
     * this means that we have to call replaceResource on the parent 
     * object of the qualified column.  Technically, we have a list of 
     * the information objects that need to be replaced, but since this
     * code is not in the information map, just iterate over them all
     * @param oldResource
     * @param newResource
     * @throws MetadataException
     */
    private void replaceQualifiedColumnInTheMap(QualifiedColumn oldResource, QualifiedColumn newResource) throws MetadataException
    {
        // Deep search over every business item; each one is asked to do the replacement, even if
        // it does not use the column.
        List allBusinessItems = _map.getObjects(true, BusinessItem.class); // deep
        Iterator it = allBusinessItems.iterator();
        while (it.hasNext())
        {
            BusinessModelObject bmo = (BusinessModelObject)it.next();
            bmo.replaceResource(oldResource, newResource, _map, true);
        }        
    }
    
    /**
     * This code is used for trace logging only<br>
     * it logs the XML in the InformationMap with the supplied message<br>
     * because we want this code to be as fast as possible when not<br>
     * trace logging the following code does not getXML until it knows<br>
     * we want it
     * @param message
     */
    private void logXMLChanges (String message) {
        try {
            // Checks trace first so toXML is called only when its output will be logged.
            if (_logger != null && _logger.isTraceEnabled() && message != null) {
                _logger.trace (message + _map.toXML(0));
            }
        }catch (MetadataException me) {
            // no error, just don't log it.
            _logger.trace("Could not log " + message + " because of following exception: " + me.getLocalizedMessage()); 
        }
    }
    
    
	/**
     * Finds data sources which reference res
     * 
     * @param res the resource
     * @return a list of data sources
     * @throws MetadataException
     */
    private List getDataSourcesForPhysicalResource(PhysicalResource res)
            throws MetadataException {
        
        List returnValue = null;

        // For a resource type that cannot be a data source, the result is null instead of an empty
        // list.
        if (isValidDataSourcePhysicalResource(res)) {
	          returnValue = (List) _physicalResourceToDataSourceListMapping
	                  .get(res);
	          // The list is kept in the mapping, so data sources found here are added to the
	          // shared lookup too.
	          if (returnValue == null) {
	              returnValue = new ArrayList();
	              _physicalResourceToDataSourceListMapping.put(res, returnValue);
	          }
	  
	          boolean isRRI = false;
	          if (res instanceof ResourceRelationshipInterface) {
	              isRRI = true;
	          }
	  
	          // Kickoff the search for each of the data sources
	          Iterator iter = _originalDataSourceResources.iterator();
	          // returnValue is never null here, so the loop runs through every data source.
	          while (iter.hasNext() && (returnValue != null)) {
	              IntermediateSource ds = (IntermediateSource) iter.next();
	  
	              // Ok, this is a bit dirty, but we need to downcast in order to get the
	              // physical resource
	              PhysicalResource dsPhysical = null;
	              if (ds instanceof DataSourceTable) {
	                  DataSourceTable dst = (DataSourceTable) ds;
	                  dsPhysical = dst.getTable();
	              } else if (ds instanceof DataSourceCube) {
	                  DataSourceCube dsc = (DataSourceCube) ds;
	                  dsPhysical = dsc.getCube();
	              } else if (ds instanceof QualifiedColumn) {
	                  QualifiedColumn qC = (QualifiedColumn) ds;
	                  dsPhysical = qC.getColumn();
	              } else {
	                  // A data source that is not a table, cube or qualified column stops the
	                  // whole search with an exception.
	                  throw new MetadataException(
	                          getMessageFormatter(
	                                  "DataSourceReplacementMediator.unableToProcessType.fmt.txt",
	                                  new Object[] { ds.getClass() }));
	              }
	  
	              // At this point, we should have a non-null physical resource
	              if (dsPhysical != null) {
	  
	                  // Decide which is the best object to call the PhysicallyEquivalent call on
	                  boolean isPhyEq = false;
	                  // Equivalence is checked from res when it can do so; otherwise it is checked
	                  // from the data-source side.
	                  if (isRRI) {
	                      if (((ResourceRelationshipInterface) res)
	                              .isPhysicallyEquivalent(dsPhysical)) {
	                          isPhyEq = true;
	                      }
	                  } else if (dsPhysical instanceof ResourceRelationshipInterface) {
	                      if (((ResourceRelationshipInterface) dsPhysical)
	                              .isPhysicallyEquivalent(res)) {
	                          isPhyEq = true;
	                      }
	                  }
	                  
	                  // Only physically equivalent data sources are added
	                  if (isPhyEq) {
	                      // if the item in the datasource has no parent resource 
	                      // then it matches no matter what!
	                      // e.g. if that item is a server!!
	                      if(dsPhysical instanceof ResourceRelationshipInterface) {
	                      
		                      ResourceRelationshipInterface dsPhysicalRelation = 
		                          (ResourceRelationshipInterface)dsPhysical;
		                  
		                      // A data source with a parent must also match on every parent up to
		                      // the root; one without a parent matches as it is.
		                      if (dsPhysicalRelation.hasParentResource()) {
		                          // If no parents, they must be equivalent.  If the parents aren't
		                          // have the same object refs, then the two objects are not the same object
		                          if (validateParentsEquivalent(dsPhysical, res)) {
		                              if (!returnValue.contains(ds)){
		                              	returnValue.add(ds);
		                              } 
		                          }
		                      } else {
		                          if (!returnValue.contains(ds)){
		                          	returnValue.add(ds);
		                          }
		                      }                   
	                      }
	                  }
	              }
	          }

	          // The data source was not found for the physical resource.
	          if (returnValue == null) {
	              Logger log = Logger.getLogger(getClass());
	              log.debug("DataSourceReplacementMediator: Unable to find DataSource for: " + res + ", Class=" + res.getClass().getName());
	          }
        }  
	    
	    return returnValue;
	}

    
    /**
     * Verify whether the resource may be used as a data source in the
     * information map. Servers, libraries, OLAP schemas, measures,
     * dimensions, levels, hierarchies, JFS resources, calculated members
     * and named sets may not.
     * 
     * @param res the resource
     * @return false if res is an invalid resource, otherwise, true.
     */
    private boolean isValidDataSourcePhysicalResource(PhysicalResource res) {
        
        boolean returnValue = true;

        // Workspace server
        if (res instanceof OMASASWorkspaceServer) {
            returnValue = false;
          
        // Library
        } else if (res instanceof OMASASLibrary) {
            returnValue = false;
           
        // OLAP Server
        } else if (res instanceof OMASASOlapServer) {
            returnValue = false;

        // Measures
        } else if (res instanceof OMAMeasure) {
            returnValue = false;

        // OLAP Schema
        } else if (res instanceof OMAOlapSchema) {
            returnValue = false;
            
        // Dimension
        } else if (res instanceof OMADimension) {
            returnValue = false;

        // Level
        } else if (res instanceof Level) {
            returnValue = false;

        // Hierarchies
        } else if (res instanceof OMAHierarchy) {
            returnValue = false;
            
        // JFS resource
        } else if (res instanceof JFSResource) {
            returnValue = false;
            
        // Calculated Member
        } else if (res instanceof OMACalculatedMember) {
            returnValue = false;
            
        // Named Set  
        } else if (res instanceof OMANamedSet) {
            returnValue = false;
        }         

        return returnValue;
    }

    /**
	 * This method links back up the parents of a data source resource and the
	 * resource to validate that they are the same resource and that all of the
	 * parents are the same as well.
	 * 
	 * @param dsPhysical the resource in the data source
	 * @param res the physical resource in question
	 * @return true if all of the parents are equivalent, otherwise false
	 */
	private boolean validateParentsEquivalent(PhysicalResource dsPhysical,
	                                          PhysicalResource res)
	    throws MetadataException
	{
	    boolean returnValue = false;
	                                            
	    // Easy case - the resources are the same resource
	    if (dsPhysical == res)
	    {
	        returnValue = true;
	    }
	    // One of the resources is null
	    else if ((dsPhysical == null) || (res == null))
	    {
	        returnValue = false;
	    }
	    // Neither of the resources are null
	    else
	    {
	        // Look at the parent of the datasource resource and go up to the 
	        // owning resource
	        ResourceRelationshipInterface a = (ResourceRelationshipInterface) dsPhysical;
	        ResourceRelationshipInterface b = (ResourceRelationshipInterface) res;
	        
	        // Only the data-source side decides whether there is a parent; if it has none, the
	        // pair counts as equivalent whatever res has.
	        if(a.hasParentResource()) {
	            // At least one of them has a parent resource
	            PhysicalResource aParent = 
	                a.getParentResource();
	            PhysicalResource bParent = 
	                b.getParentResource();

	            // Parents must be physically equivalent at each level, checked from the
	            // data-source side, until the chain ends.
	            if (aParent != null)
	            {
	                // At least one of the parents are the same objects
	                if
	                (
	                    ((ResourceRelationshipInterface)aParent).isPhysicallyEquivalent(bParent)
	                )
	                {
	                    // Now verify that all the way up to the root
	                    returnValue = validateParentsEquivalent(aParent,bParent); 
	                }
	            }
	            else if (bParent == null)
	            {
	                // They both have no parent objects
	                returnValue = true;
	            }
	
	        } else {
	            // No parents, so they are equivalent
	            returnValue = true;
	        }
	    }

	    return returnValue;
	}

	/**
	 * Return a list of reasons for why we were unable to process them
	 * @return the list of reasons
	 */
	public List getReasonsUnableToProcess() throws MetadataException
	{
	    // Validate the data sources, if they haven't been already
		if (_dataSourcesValidated == false)
		{
			validateDataSources();
		}
		
		
		// Nothing in this class adds to this list, so it stays empty.
		return _reasonsUnableToProcess;
	}
	
	
	protected static MessageFormatter getMessageFormatter(String key)
	{
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

	protected static MessageFormatter getMessageFormatter(
	    String key,
	    Object[] args)
	{
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}

}
