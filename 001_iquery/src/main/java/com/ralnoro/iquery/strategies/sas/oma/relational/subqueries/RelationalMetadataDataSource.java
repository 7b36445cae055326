package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A class which allocates libraries for metadata.
 */
public class RelationalMetadataDataSource extends MetadataDataSource {

	/** the data selection processor */
	private DataSelectionProcessorAbstract _dataSelectionProcessor;

	/** extra libname statements */
	private final Collection<String> _libnameStatements = new ArrayList();
	
	/**
	 * Create a MetadataDataSource for the given data selection processor.
	 */
	public RelationalMetadataDataSource(DataSelectionProcessorAbstract dataSelectionProcessor)
	{
		super();
		_dataSelectionProcessor = dataSelectionProcessor;
	}

	/**
	 * Override to add extra libraries.
	 */
	public void initializeData() throws MetadataException, GenerationException {

		// get all the data selections according to the data selection organizer
		Collection dsList = new LinkedHashSet();
		// A LinkedHashSet keeps the organizer order and drops duplicates, so the main selection is
		// added only if it is not already a subquery.
		dsList.addAll(_dataSelectionProcessor.getAllSubqueries());
		dsList.add(_dataSelectionProcessor.getDataSelection());
		EffectiveObjectsCache effectiveObjectsCache = _dataSelectionProcessor.getEffectiveObjectsCache();

		Iterator iter = dsList.iterator();
		while (iter.hasNext()) {
			DataSelection dataSelection = (DataSelection) iter.next();
			
			// super
			super.initializeDataForOneModel(dataSelection, effectiveObjectsCache);

			// add libname for create table data selection
			if (dataSelection instanceof CreateTableDataSelection) {
				CreateTableDataSelection createTableDataSelection = (CreateTableDataSelection) dataSelection;

				// get the accessing schema name
				RelationalSchema accessingSchema = createTableDataSelection.getRelationalSchemaForCreation();

				/* handle only sas library */
				if (accessingSchema instanceof SASLibrary) {
					/* preassigned libraries need no libname statement */
					if (!((SASLibrary) accessingSchema).isPreassigned()) {
						// Preassigned libraries are skipped because they are already allocated.
						// The main selection's read-only access property is applied to each
						// statement.
						_libnameStatements.add(((SASLibrary) accessingSchema).getLibnameStatement(false,
								_dataSelectionProcessor.getDataSelection().getQueryProperty(BusinessQueryProperty.LIBRARY_ACCESS_READONLY)));
					}
				}
				/* Not handled error */
				else {
					throw new GenerationException(IQDataServicesResourceBundle
							.getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));
				}
			}
			
			// initialize all contained data selections
			else if (dataSelection instanceof SetOperationDataSelection) {
				SetOperationDataSelection setOperationDataSelection = (SetOperationDataSelection) dataSelection;

				List setSelections = setOperationDataSelection.getDataSelections();

				Iterator iterator = setSelections.iterator();
				while (iterator.hasNext()) {
					DataSelection setSelection = (DataSelection) iterator.next();

					// Only the direct members of a set operation are initialized here. Nested
					// members are initialized only if they are also in dsList.
					super.initializeDataForOneModel(setSelection, effectiveObjectsCache);
				}
			}
		}
	}
	
	/**
	 * Extends it to add the extra created libnames.
	 */
	public List<String> getLibraryAllocationStatements() throws GenerationException {
		// Order matters: created table libnames come first, then the inherited allocations, then
		// the processor's libnames, then query table text. This way later statements can rely on
		// libraries allocated earlier.
		List<String> allocList = new ArrayList();

		// add extra libname statements
		allocList.addAll(_libnameStatements);
		
		// super
		allocList.addAll(super.getLibraryAllocationStatements());

		allocList.addAll(_dataSelectionProcessor.getLibnameStatements());
				
		// add in-memory query tables text
		String inMemoryQueryTableText = _dataSelectionProcessor.getQueryTablesText();
		// A null or empty query tables text adds no entry.
		if (inMemoryQueryTableText != null && inMemoryQueryTableText.length() > 0) {
			allocList.add(inMemoryQueryTableText);
		}

		// Returns a fresh list, so callers may change it without touching this object.
		return new ArrayList(allocList);
	}
	
}
