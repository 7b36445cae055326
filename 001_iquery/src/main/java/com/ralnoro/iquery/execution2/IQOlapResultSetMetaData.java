package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataEntityInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.SchemaInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IQOlapResultSetMetaData extends AbstractIQResultSetMetaData {
	@NonNull
	private final Map<DataItem, List<DrillPath>> _drilledElementsMap;

	@NonNull
	private String _cubeName;

	/** map to map from MetadataEntityInterface to DataItem */
	@NonNull
	private final Map<MetadataEntityInterface, DataItem> _metadataEntityToDataItemCache;

	@NonNull
	private MetadataInterface _metadataInterface;

	@NonNull
	private OLAPDataSetInterface _olapDataset;

	@NonNull
	private final ResultSetMetadataInterface _resultMetadataInterface;

	@NonNull
	private final List<DataItem> _rowList;

	@NonNull
	private final List<DataItem> _colList;

	@NonNull
	private final List<DataItem> _slicerList;

    private final static Logger _logger = Logger.getLogger(IQOlapResultSetMetaData.class);

	/**
	 * Creates an instance of IQOlapResultSetMetaData
	 * @param olapDataSet
	 * @param businessQuery
	 * @throws ExecutionException
	 */
	@SuppressWarnings("null")
	public IQOlapResultSetMetaData(@NonNull OLAPDataSetInterface olapDataSet, @NonNull BusinessQuery businessQuery) throws ExecutionException {
	    _drilledElementsMap = new LinkedHashMap<>();
	    _metadataEntityToDataItemCache = new LinkedHashMap<>();

		if (businessQuery == null) {
			throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQOlapResultSetMetadataNoBusinessQuery.txt"));
		}

		_olapDataset = olapDataSet;

		try {
            //Get metadata interfaces and cube name
            _metadataInterface = _olapDataset.getDatabaseMetadata();
            _resultMetadataInterface = _olapDataset.getResultSetMetadata();
            _cubeName = _olapDataset.getCubeName();

            //set up the dataItemLists
            _rowList = buildListOfDataItemByAxis(1, businessQuery);
            _colList = buildListOfDataItemByAxis(0, businessQuery);
            _slicerList = buildListOfDataItemByAxis(-1, businessQuery);

            //build dataitempath
            AxisInterface[] rowArray = _resultMetadataInterface.getAxes(1, -1);
            AxisInterface[] colArray = _resultMetadataInterface.getAxes(0, -1);
            AxisInterface[] slicerArray = _resultMetadataInterface.getAxes(-1, -1);

            buildDataItemPath(1, rowArray, businessQuery);
            buildDataItemPath(0, colArray, businessQuery);
            buildDataItemPath(-1, slicerArray, businessQuery);
        } catch (OLAPException e) {
            // Wraps OLAP failures so callers only deal with ExecutionException.
            throw new ExecutionException(null, e);
        }

	}

	/**
	 * Build up a dataitempath for a particular axis type.
	 * @param axisType -1 0 1
	 * @param axesArray
	 * @param businessQuery
	 * @throws OLAPException
	 * @throws ExecutionException
	 */
	private void buildDataItemPath(int axisType, AxisInterface[] axesArray, BusinessQuery businessQuery) throws OLAPException, ExecutionException {
		if (axesArray == null || axesArray.length == 0 || axesArray[0] == null) {
			print("No axes present");
			return;
		}

		// Only the first axis of each kind is read; an absent or empty axis array leaves no drill
		// data for that axis type.
		AxisInterface axis = axesArray[0]; //Only the first axis is used
		TupleInterface[] tuples = axis.getTuples(0, -1);

		//Find the maximum tuple depth in the axis
		int maxTupleDepth = axis.getMaximumTupleDepth();

		//Get the dimensions for each axis from the result tuples
		String[] dimensionNames = axis.getDimensionNames();
		if (dimensionNames == null) {
			print("Dimension names array is null for  " + axisType);
			return;
		} else if (dimensionNames.length == 0) {
			print("No dimension present for " + axisType);
			return;
		}

		// dump dimension names for this axis
		print("\n\n" + "  Dimension names on axis " + axisType + " are: ");
		for (int u = 0; u < dimensionNames.length; u++) {
			print("    " + (u + 1) + ". " + dimensionNames[u]);
		}


		// Not all tuples may be present at each level because of non-balanced hierarchies. In order to process this complete set of tuples properly, we need to reset the tupleLevel based on the span.
		// Otherwise, we will receive empty level tuples that get compared as equal and not the proper tuple composition.
		for (int i = 0; i < maxTupleDepth; i++) {
			// i runs over tuple depth but indexes dimension-sized data, so tuples deeper than the
			// dimension count are skipped; the check allows i equal to the length, so one level
			// past the last dimension is still read.
			if (i <= dimensionNames.length) {	// avoid exceeding dimension count, may occur if this is an incomplete result set
				Object[] tupleElements = OLAPUtil.getTupleElementsForLevel(i, tuples);
				for (int j = 0; j < tupleElements.length; j++) {
					TupleElementInterface element = (TupleElementInterface) tupleElements[j];
					// Totals and subtotals are not mapped to data items
					if ((element.getType() != TupleElementType.TOTAL) && (element.getType() != TupleElementType.SUBTOTAL) ) {
						DataItem dataItem = findDataItemFromUniqueName(element, axisType, businessQuery);
						if( dataItem != null) {
							//Check from the level depth whether the element has been drilled into
							int elementLevelDepth = element.getLevelDepth();
							boolean isDrilled = false;
							// A level depth above 1 always counts as drilled; on the slicer depth
							// is counted from 0, so depth 1 also counts there.
							if(elementLevelDepth > 1) {
								isDrilled = true;
							} else {
								if(axisType == -1) { //need to check from 0
									if(elementLevelDepth > 0) {
										isDrilled = true;
									}
								}
							}
							if(isDrilled)
							{
								buildDrilledLevels(axisType, element, dataItem);
							}
						}
					}
					// Span is checked for every element, totals and subtotals included, since they
					// still take up tuple levels.
					int span = element.getSpan();
					if (span > 1) {
						//If the element is a total/subtotal and its child is an empty slot
						//then only one row will be returned
						if ((element.getType() == TupleElementType.TOTAL) || (element.getType() == TupleElementType.SUBTOTAL)) {
							int elementIndex = element.getTupleElementIndex();
							TupleInterface parentTuple = element.getTuple();
							// A total or subtotal whose next element in the same tuple has span 0
							// stands for a single row, so the remaining elements of the level are
							// left unread and the level index is not advanced past the span.
							if (((elementIndex + 1) < parentTuple.getTupleDepth()) && parentTuple.getElement(elementIndex + 1).getSpan() == 0) {
								break;
							}
						}

						// If span is greater than 1, we will need to skip tuples to keep incrementing the tuple level based on span.
						i += span - 1;
						break;
					}
				}
			}
		}		
		

	}
	/**
	 * Builds the drill paths that hold information on the drillable levels with their parent hierarchy etc
	 * and stores them for the data item
	 * @param axis
	 * @param tupleElement
	 * @param dataItem
	 * @throws ExecutionException
	 */
	private void buildDrilledLevels(int axis, TupleElementInterface tupleElement, DataItem dataItem)
			throws ExecutionException {
		try {
			String tupleName = tupleElement.getName();
			print("Drilled tuple element=" + tupleName);
			//check to make sure we have not already put this data item in the map
			if (_cubeName != null && _metadataInterface != null && dataItem != null && !_drilledElementsMap.containsKey(dataItem)) {
				Filter filter = new Filter();
				// Asks for the member itself plus all its ancestors, so the drill path covers
				// every level from the top down to the drilled member.
				filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
				filter.setUniqueMemberName(tupleName);
				filter.setCubeName(_cubeName);
				MemberInterface[] members = _metadataInterface.getMembers(filter, 0, -1);
				// Filters are reused objects; resetting clears the criteria so stale settings do
				// not linger.
				filter.reset();
				//make sure the level of all members is ascending -- we should have got a sorted array out but lets sort it anyway
				sort(members);
				List<DrillPath> drillPathsForDataItem = new ArrayList<>();
				for (MemberInterface member : members) {
					LevelInterface level = member.getLevel();
					boolean isAllLevel = OLAPUtil.isAllLevel(level);

					// The All member is left out only when more than two members came back, so a
					// short chain of All member plus one child still yields a path for the All
					// level.
					if(isAllLevel && members.length > 2) {
						print("All member for " + level.getHierarchy().getName());
					} else {
						HierarchyInterface hierarchy = level.getHierarchy();
						DimensionInterface dimension = hierarchy.getDimension();
						LevelInterface levels[] = hierarchy.getLevels();
						//If there is more than one level, we support a drill path
						if(levels.length > 1) {
							IQOlapDrillPath drillPath = new IQOlapDrillPath(level, hierarchy, dimension, tupleElement, member);
							drillPathsForDataItem.add(drillPath);
						}
					}
				}

				_drilledElementsMap.put(dataItem, drillPathsForDataItem);
			}
		}
		catch (OLAPException e) {
			// The trace is printed and the failure rethrown, so construction stops at the first
			// metadata error.
			e.printStackTrace();
			throw new ExecutionException(null, e);
		}

	}

	/**
	 * Sorts the members by level
	 * @param members
	 */
	private void sort(MemberInterface[] members) {
		// Sorting by level puts the ancestors first, so drill paths are stored top level down.
		Arrays.sort(members, MemberLevelComparator.defaultInstance);
	}

	/**
	 * @param axisList
	 * @return the drill paths of all data items in the list
	 */
	private List<DrillPath> buildDrillForAxis(List<DataItem> axisList) {
		List<DrillPath> returnList = new ArrayList<>();
		for(DataItem dataItem: axisList) {
			List<DrillPath> drillForDataItem = getDrillPaths(dataItem);
			returnList.addAll(drillForDataItem);
		}
		return returnList;
	}

	/**
	 * Takes in the axis number and returns the list of Data Items for which
	 * there is an area on the embedded visualization
	 *
	 * @param axisNumber -The axis number takes in the following values--
	 *  ROWS(1)
	 *  COLUMNS(0)
	 *  SLICER(-1)
	 * 
	 * @return list of data items
	 * @throws ExecutionException
	 */
	@NonNull
    private List<DataItem> buildListOfDataItemByAxis(int axisNumber, BusinessQuery businessQuery) throws ExecutionException {
        List<DataItem> dataItems;

        try {
    		switch(axisNumber) {
        		case 1:
        		    dataItems = businessQuery.getResultItems(Role.ROW);
                    print("Data items in rows: " + dataItems.size());
        			break;

        		case 0:
                    dataItems = businessQuery.getResultItems(Role.COLUMN);
                    print("Data items in columns: " + dataItems.size());
        			break;

        		case -1:
        		    List<DataItem> slicerList = businessQuery.getResultItems(Role.BACKGROUND);
        		    List<DataItem> hiddenList = businessQuery.getResultItems(Role.HIDDEN);

        		    // Slicer and hidden items may overlap
        		    dataItems = new ArrayList<>(slicerList.size() + hiddenList.size());
        		    dataItems.addAll(slicerList);
        		    dataItems.addAll(hiddenList);

                    print("Data items on slicer: " + dataItems.size());
        			break;

        		default:
        			throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQOlapResultSetMetadataBadAxis.txt"));
			}
        } catch (MetadataException e) {
            throw new ExecutionException(null, e);
        }
		return dataItems;
	}

	/**
	 * Finds data item which belongs to an axis for a tupleElement and returns it
	 * @param tupleElement
	 * @param axisType--The axisType arg has the following valid values--
	 *  ROWS(1)
	 *  COLUMNS(0)
	 *  SLICER(-1)
	 * @param businessQuery belonging to the query
	 *
	 * @return axisDataItem for the tuple element
	 * @throws ExecutionException Is thrown in case the metadata lookup fails,
	 * no data item is found on a non-slicer axis or if the axisType is not valid
	 */
	private DataItem findDataItemFromUniqueName(TupleElementInterface tupleElement, int axisType, BusinessQuery businessQuery) throws ExecutionException {
		DataItem foundDataItem = null;

		List<DataItem> axisList;

		switch(axisType){
			case 1:
				axisList = _rowList;
				break;
			case 0:
				axisList = _colList;
				break;
			case -1:
				axisList = _slicerList;
				break;
			default:
				throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQOlapResultSetMetadataBadAxis.txt"));
		}

		try {
			TupleElementType tupleType = tupleElement.getType();
			TupleInterface parentTuple = tupleElement.getTuple();
			AxisInterface tupleAxis = parentTuple.getAxis();
			int tupleElementIndex = tupleElement.getTupleElementIndex();
			String tupleElementName = tupleElement.getName();
			String[] dimensionNames = tupleAxis.getDimensionNames();
			TupleElementInterface[] tupleElements = parentTuple.getElements(0, -1);

			// Sum the spans of the preceding elements to find the dimension of this element
			int relativeIndex = 0;
			for (int i = 0; i < tupleElementIndex; i++) {
				relativeIndex += tupleElements[i].getSpan();
			}
			String dimensionName = dimensionNames[relativeIndex];

			print(tupleAxis.getAxisNumber() + ". tupleElement: '" + tupleElement.getLabel() + "', " +
					  "axisType=" + axisType + ", " +
					  "index=" + tupleElementIndex + ", " +
					  "name= " + tupleElementName + ", " +
					  "uniqueLevelName=" + tupleElement.getUniqueLevelName() + ", " +
					  "isMeasure=" + (tupleType == TupleElementType.MEASURE));
			print("    dimension name='" + dimensionName + "'");

			foundDataItem = findInternalDataItem(axisList, tupleElement, dimensionName, businessQuery, axisType);

			if (foundDataItem == null) {
                print("    *** no data item found ***");
            } else {
    			addTupleNameDataItem(tupleElement, foundDataItem);

    			if (tupleType == TupleElementType.MEASURE) {
    				addMeasureDataItem(dimensionName, tupleElementName, foundDataItem);
    			} else {
    				addTupleUniqueLevelNameDataItem(tupleElement, foundDataItem);
    				addHierarchyDataItem(dimensionName, foundDataItem);
    			}
            }
        } catch (OLAPException ex) {
            throw new ExecutionException(null, ex);
        } catch (MetadataException e) {
            throw new ExecutionException(null, e);
        }

		return foundDataItem;
	}

    /**
     * Cache the hierarchy found by dimension name in the metadata
     *
     * @param dimensionName used to lookup hierarchy
     * @param foundDataItem to which the hierarchy is being mapped
     * @throws OLAPException
     */
    private void addHierarchyDataItem(String dimensionName, DataItem foundDataItem) throws OLAPException {
        Filter filterByDimensionName = new Filter();
        filterByDimensionName.setCubeName(_cubeName);
        filterByDimensionName.setDimensionName(dimensionName);
        print("    find Dimension by dimensionName='" + dimensionName + "'");
        DimensionInterface dimension = _metadataInterface.getDimension(filterByDimensionName);

        filterByDimensionName.reset();
        print("    ==> Dimension found: " + dimension);

        if (dimension != null) {
            int dimType = dimension.getType();

            print("    Dimension " + dimension.getLabel() + ", " +
                            "name='" + dimension.getName() + "', " +
                            "unique name='" + dimension.getUniqueName() + "', " +
                            "dimType=" + dimType + ", " +
                            "dim=" + dimension.getName());

            print("    find Hierarchies by dimensionName='" + dimensionName + "'");
            filterByDimensionName.setCubeName(_cubeName);
            filterByDimensionName.setDimensionName(dimensionName);
            HierarchyInterface[] hierarchies =_metadataInterface.getHierarchies(filterByDimensionName);
            filterByDimensionName.reset();

            if (hierarchies != null && hierarchies.length > 0) {
                print("    ==> hierarchies = [" + hierarchies.length + "]");

                for (HierarchyInterface hierarchy : hierarchies) {
                    print("    Hierarchy " + hierarchy.getLabel() + ", " +
                                    "name='" + hierarchy.getName() + "', " +
                                    "unique name='" + hierarchy.getUniqueName() + "'");

                    DataItem hierarchyDataItem = metadataEntityToDataItem(hierarchy);
                    print("    ==> found hierarchy DataItem: " + hierarchyDataItem);

                    // The first data item cached for a hierarchy is kept; later data items on the
                    // same hierarchy do not replace it.
                    if (hierarchyDataItem == null) {
                        // Add hierarchy to cache
                        addMetadataEntityToDataItem(hierarchy, foundDataItem);
                        print("    Cached hierarchy '" + hierarchy.getName() + "' data item: " + foundDataItem);
                    }
                }
            }
        } else {
            print("    ==> * hierarchies not found *");
        }
	}

	/**
	 * Cache the measure object in the metadata
     *
	 * @param dimensionName
	 * @param tupleElementName
	 * @param foundDataItem
	 * @throws MetadataException
	 * @throws OLAPException
	 */
    private void addMeasureDataItem(String dimensionName, String tupleElementName, DataItem foundDataItem) throws MetadataException, OLAPException {
        //get measure here.
        StructureOfDataItem structure = foundDataItem.getStructure();
        // 1. If it is BMO Measure, use structure instead
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            // Collects every physical measure under the data item, with 65535 passed as the search
            // flag argument, and caches each by its unique name.
            List<Measure> bmoMeasures = foundDataItem.getResources(Measure.class, 65535);

            for (Measure measure : bmoMeasures) {
                print("    ==> found BMO Measure=" + measure);
                String measureUniqueName = measure.getMeasureUniqueName();
                _addMeasureDataItem(measureUniqueName, foundDataItem);
            }
        } else {
            // 2. Otherwise use the tuple element name as the unique measure name
            _addMeasureDataItem(tupleElementName, foundDataItem);
        }
	}

	/**
	 * @param measureUniqueName
	 * @param foundDataItem
	 * @throws OLAPException 
	 */
	private void _addMeasureDataItem(String measureUniqueName, DataItem foundDataItem) throws OLAPException {
		
		print( "    find Measure by unique measure name='" + measureUniqueName + "'");
		Filter filter = new Filter();
		filter.setCubeName(_cubeName);
		filter.setUniqueMeasureName(measureUniqueName);
		MeasureInterface measureI = _metadataInterface.getMeasure(filter);
		filter.reset();
		
		print("    ==> Measure found=" + measureI);
		
		if (measureI != null) {
			print("    Measure " + measureI.getLabel() + ", " +
					  "name='" + measureI.getName() + "', " +
					  "unique name='" + measureI.getUniqueName() + "'");

			DataItem measureDataItem = metadataEntityToDataItem(measureI);
			print( "    ==> found measure DataItem: " + measureDataItem);
			
			
			// First writer wins here too, so a measure shared by several data items maps to the
			// one found first.
			if (measureDataItem == null) {
				// Add measure to cache of results
				print( "    Cached measure '" + measureI.getUniqueName() + "' data item : " + foundDataItem);
				
				addMetadataEntityToDataItem(measureI, foundDataItem);
			}
		}
	}

	/**
	 * @param tupleElement
	 * @param foundDataItem
	 * @throws OLAPException 
	 */
	private void addTupleUniqueLevelNameDataItem(TupleElementInterface tupleElement, DataItem foundDataItem) throws OLAPException {
		String tupleElementUniqueLevelName = tupleElement.getUniqueLevelName();
		print("    Check unique level name='" + tupleElementUniqueLevelName + "'");
		
		DataItem uniqueLevelNameDataItem = stringToDataItem(tupleElementUniqueLevelName);
		
		print ("    ==> found DataItem: " + uniqueLevelNameDataItem);
		
		// The string cache is also first-writer-wins per unique level name.
		if (uniqueLevelNameDataItem == null) {
			// Add unique level name to cache
			print("    Caching unique level name='" + tupleElementUniqueLevelName + "' data item: " + foundDataItem);
			
			addStringToDataItem(tupleElementUniqueLevelName, foundDataItem);
		}
	}

	/**
	 * @param tupleElement
	 * @param foundDataItem
	 * @throws OLAPException
	 */
	private void addTupleNameDataItem(TupleElementInterface tupleElement, DataItem foundDataItem) throws OLAPException {
		String tupleElementName = tupleElement.getName();
		print("    Check tuple element name='" + tupleElementName + "'");
		
		DataItem tupleElementNameToDataItem = stringToDataItem(tupleElementName);

		print("    ==> found DataItem: " + tupleElementNameToDataItem);
		
		if (tupleElementNameToDataItem == null) {
			// Add tuple name to cache of results
			print("    Caching tuple element name='" + tupleElementName + "' data item: " + foundDataItem);
			
			addStringToDataItem(tupleElementName, foundDataItem);
		}
	}

	/**
	 * @param dataItems
	 * @param tupleElement
	 * @param dimensionName
	 * @param businessQuery
	 * @param axisType
	 * @return the matching data item, or null on the slicer axis if none matches
	 * @throws OLAPException 
	 * @throws ExecutionException 
	 * @throws MetadataException 
	 */
	private DataItem findInternalDataItem(List<DataItem> dataItems, TupleElementInterface tupleElement, String dimensionName, BusinessQuery businessQuery, int axisType 
			) throws MetadataException, ExecutionException, OLAPException {
		boolean isFound = false;
		DataItem foundDataItem = null;
		boolean isMeasure = tupleElement.getType() == TupleElementType.MEASURE;

		String tupleElementLabel = tupleElement.getLabel();
		String tupleElementName = tupleElement.getName();
		
		BusinessModel businessModel = businessQuery.getBusinessModel();
		
		for (DataItem tdi : dataItems) {
			String tdiDimensionName;
            boolean found = false;
            StructureOfDataItem structure = tdi.getStructure();
            
            if (isMeasure) {
            	String measureName;
            	
                if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
                    measureName = tdi.getLabel();
					print("    - using data item label based measure name '" + measureName + "': " + tdi.getIdentityString());
                } else {
                    measureName = tdi.getResultSetID();
					print("    - using data item rsid based measure name '" + measureName + "': " + tdi.getIdentityString());
                }
                
                // Builds a bracketed unique measure name to compare with the tuple element name; a
                // label "Sales" and dimension "Measures" give "[Measures].[Sales]". The measure's
                // own data item is matched by its label, others by result set ID.
                String tdiMeasureName = "[" + dimensionName + "].[" + measureName + ']';
                
				print("    Check tuple element name '" + tupleElementName + "' against '" + tdiMeasureName + "'");

                found = tdiMeasureName.equals(tupleElementName);
			} else {
                tdiDimensionName = BusinessQueryOLAPUtil.getDimensionName(businessModel, tdi);
				print("    Check tuple dimension name '" + dimensionName + "' against data item dimension name '" + tdiDimensionName + "': " + tdi.getIdentityString());
				
                // endsWith lets a qualified data item dimension name match the bare dimension name
                // from the axis; the first data item in list order that matches wins.
                found = tdiDimensionName != null && tdiDimensionName.endsWith(dimensionName);
            }
            
            if (found) {
            	foundDataItem = tdi;
            	break;
            }
		}
		
		if (foundDataItem != null) {
			isFound = true;	//Found what we need so lets get out
		}
		
        print( "    ==> axisDataItem: " + foundDataItem);

		// Rows and columns require a match and throw; the slicer returns null because an item
		// there may belong to the Hidden role.
		if (! isFound) {
		    // Error condition
            print("    * error condition *");
            print("Data item was not found for " + tupleElementLabel);

            // On the slicer a missing data item is tolerated; the item may belong to the Hidden role.
            if (axisType != -1) {
                throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQOlapResultSetMetadataNoDataItem.txt") + tupleElementLabel);
            }
		}
		
		return foundDataItem;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution2.AbstractIQResultSetMetaData#getAllDrillPaths()
	 */
	@Override
	public Map<Integer, List<DrillPath>> getAllDrillPaths() throws ExecutionException {
		Map<Integer, List<DrillPath>> drilledAll = new LinkedHashMap<>();
		//Row drill
		List<DrillPath> rowDrill = buildDrillForAxis(_rowList);
		drilledAll.put(1, rowDrill);
		//Col Drill
		List<DrillPath> colDrill = buildDrillForAxis(_colList);
		drilledAll.put(0, colDrill);
		//Slicer Drill
		List<DrillPath> slicerDrill = buildDrillForAxis(_slicerList);
		drilledAll.put(-1, slicerDrill);

		return drilledAll;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution2.AbstractIQResultSetMetaData#getDataItem(java.lang.Object)
	 */
	@Override
	public DataItem getDataItem(Object uniquePhysicalObject) {
        DataItem dataItem = null;
		
		if (uniquePhysicalObject instanceof MetadataEntityInterface) {
			MetadataEntityInterface metadataEntity = (MetadataEntityInterface) uniquePhysicalObject;

			dataItem = metadataEntityToDataItem(metadataEntity);
		} else if (uniquePhysicalObject instanceof TupleElementInterface) {
			TupleElementInterface tuple = (TupleElementInterface) uniquePhysicalObject;
            // dataItem is always null at this point, so the check always passes; the unique level
            // name is tried before the element name.
            if (dataItem == null) {
				String uniqueLevelName = getUniqueLevelName(tuple);
				if (uniqueLevelName != null) {
	            	dataItem = stringToDataItem(uniqueLevelName);
	            }
            }
            
            if (dataItem == null) {
				String tupleName = getName(tuple);
				if (tupleName != null) {
	            	dataItem = stringToDataItem(tupleName);
	            }
            }
		}

		// If we still haven't found it, then extract a key and look up based on that key
        if (dataItem == null) {
        	String dataItemLookupKey = getDataItemLookupKey(uniquePhysicalObject);
        	if (dataItemLookupKey != null) {
            	dataItem = stringToDataItem(dataItemLookupKey);
            }
        }
        
        // Try other methods if we still haven't found one
        if (dataItem == null) {
            dataItem = super.getDataItem(uniquePhysicalObject);
        }

        return dataItem;
	}

	/**
	 * @param uniquePhysicalObject
	 * @return dataItemLookupKey
	 */
	private String getDataItemLookupKey(Object uniquePhysicalObject) {
		String key = null;

		// Schemas and cubes are never turned into a key, since they map to no single data item.
		if (uniquePhysicalObject != null &&
				!((uniquePhysicalObject instanceof SchemaInterface) || (uniquePhysicalObject instanceof CubeInterface))) {
			// 1. If the object is a bean, then get unique name
			// 2. convert the object to string and attempt to look up in the metadata to see if it was unique name
			if (uniquePhysicalObject instanceof DimensionInterface) {
				DimensionInterface dim = (DimensionInterface) uniquePhysicalObject;
				try {
					// A dimension is keyed by its default hierarchy, matching how hierarchies are
					// cached in addHierarchyDataItem.
					HierarchyInterface defaultHierarchy = dim.getDefaultHierarchy();
					if (defaultHierarchy != null) {
						key = defaultHierarchy.getUniqueName();
					}
				} catch (OLAPException e) {
					_logger.warn("Could not get measure unique name for '" + uniquePhysicalObject + "':" + e.getLocalizedMessage());
				}
			} else if (uniquePhysicalObject instanceof HierarchyInterface) {
				HierarchyInterface hier = (HierarchyInterface) uniquePhysicalObject;
				try {
					key = hier.getUniqueName();
				} catch (OLAPException e) {
					_logger.warn("Could not get measure unique name for '" + uniquePhysicalObject + "':" + e.getLocalizedMessage());
				}
			} else if (uniquePhysicalObject instanceof LevelInterface) {
				LevelInterface lev = (LevelInterface) uniquePhysicalObject;
				try {
					key = lev.getUniqueName();
				} catch (OLAPException e) {
					_logger.warn("Could not get measure unique name for '" + uniquePhysicalObject + "':" + e.getLocalizedMessage());
				}
			} else if (uniquePhysicalObject instanceof MemberInterface) {
				MemberInterface mem = (MemberInterface) uniquePhysicalObject;
				try {
					// A member is keyed by its level's unique name, the same key stored for tuple
					// elements.
					LevelInterface level = mem.getLevel();
					if (level != null) {
						key = level.getUniqueName();
					}
				} catch (OLAPException e) {
					_logger.warn("Could not get measure unique name for '" + uniquePhysicalObject + "':" + e.getLocalizedMessage());
				}
			} else if (uniquePhysicalObject instanceof MeasureInterface) {
				MeasureInterface mea = (MeasureInterface) uniquePhysicalObject;
				try {
					key = mea.getUniqueName();
				} catch (OLAPException e) {
					_logger.warn("Could not get measure unique name for '" + uniquePhysicalObject + "':" + e.getLocalizedMessage());
				}
			}

			// The string form is tried as a member, level, hierarchy, then dimension name,
			// stopping at the first hit; each lookup logs and yields null on failure instead of
			// throwing.
			if (key == null) {
				String toString = String.valueOf(uniquePhysicalObject);
				key = lookupAsUniqueMemberName(toString);
				if (key == null) {
					key = lookupAsUniqueLevelName(toString);
					if (key == null) {
						key = lookupAsUniqueHierarchyName(toString);
						if (key == null) {
							key = lookupAsUniqueDimensionName(toString);
						}
					}
				}
			}
		}

		return key;
	}

	/**
	 * @param uniqueMemberName possibly a unique member name
	 * @return unique level name
	 */
	private String lookupAsUniqueMemberName(String uniqueMemberName) {
		String uniqueLevelName = null;
		Filter filter = new Filter();
		filter.setCubeName(_cubeName);
		filter.setUniqueMemberName(uniqueMemberName);
		try {
			MemberInterface[] members = _metadataInterface.getMembers(filter, 0, -1);
			if (members != null && members.length > 0) {
				// Only the first matching member's level is used.
				LevelInterface level = members[0].getLevel();
				uniqueLevelName = level.getUniqueName();
			}
		} catch (OLAPException e) {
			_logger.warn("Could not get member with unique member name '" + uniqueMemberName + "': " + e.getLocalizedMessage());
		}
		filter.reset();
		return uniqueLevelName;
	}

	/**
	 * @param uniqueLevelName possibly a unique level name
	 * @return unique level name
	 */
	private String lookupAsUniqueLevelName(String uniqueLevelName) {
		String uniqueLevelNameOut = null;
		Filter filter = new Filter();
		filter.setCubeName(_cubeName);
		filter.setUniqueLevelName(uniqueLevelName);
		try {
			LevelInterface[] levels = _metadataInterface.getLevels(filter);
			if (levels != null && levels.length > 0) {
				LevelInterface level = levels[0];
				uniqueLevelNameOut = level.getUniqueName();
			}
		} catch (OLAPException e) {
			_logger.warn("Could not get level with unique level name '" + uniqueLevelName + "':" + e.getLocalizedMessage());
		}
		filter.reset();
		return uniqueLevelNameOut;
	}

	/**
	 * @param uniqueHierarchyName possibly a unique hierarchy name
	 * @return unique hierarchy name
	 */
	private String lookupAsUniqueHierarchyName(String uniqueHierarchyName) {
		String uniqueHierarchyNameOut = null;
		Filter filter = new Filter();
		filter.setCubeName(_cubeName);
		filter.setUniqueHierarchyName(uniqueHierarchyName);
		try {
			HierarchyInterface[] hiers = _metadataInterface.getHierarchies(filter);
			if (hiers != null && hiers.length > 0) {
				HierarchyInterface hier = hiers[0];
				uniqueHierarchyNameOut = hier.getUniqueName();
			}
		} catch (OLAPException e) {
			_logger.warn("Could not get hierarchy with unique hierarchy name '" + uniqueHierarchyName + "':" + e.getLocalizedMessage());
		}
		filter.reset();
		return uniqueHierarchyNameOut;
	}

	/**
	 * @param uniqueDimensionName possibly a unique dimension name
	 * @return unique name of the dimension's default hierarchy
	 */
	private String lookupAsUniqueDimensionName(String uniqueDimensionName) {
		String uniqueHierarchyNameOut = null;
		Filter filter = new Filter();
		filter.setCubeName(_cubeName);
		filter.setUniqueDimensionName(uniqueDimensionName);
		try {
			DimensionInterface[] dims = _metadataInterface.getDimensions(filter);
			if (dims != null && dims.length > 0) {
				// The first dimension that has a default hierarchy supplies the key.
				for (DimensionInterface dim : dims) {
					HierarchyInterface defaultHierarchy = dim.getDefaultHierarchy();
					if (defaultHierarchy != null) {
						uniqueHierarchyNameOut = defaultHierarchy.getUniqueName();
						break;
					}
				}
			}
		} catch (OLAPException e) {
			_logger.warn("Could not get default hierarchy for dimension with unique dimension name '" + uniqueDimensionName + "':" + e.getLocalizedMessage());
		}
		filter.reset();
		return uniqueHierarchyNameOut;
	}

	private String getName(TupleElementInterface tuple) {
		String uniqueLevelName = null;
		try {
			uniqueLevelName = tuple.getName();
		} catch (OLAPException e) {
			_logger.warn("Could not get tuple element name: " + e.getLocalizedMessage());
		}
		return uniqueLevelName;
	}

	private String getUniqueLevelName(TupleElementInterface tuple) {
		String uniqueLevelName = null;
		try {
			uniqueLevelName = tuple.getUniqueLevelName();
		} catch (OLAPException e) {
			_logger.warn("Could not get tuple element unique level name: " + e.getLocalizedMessage());
		}
		return uniqueLevelName;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution2.AbstractIQResultSetMetaData#getDrillPaths(com.ralnoro.iquery.metadata.business.DataItem)
	 */
	@SuppressWarnings("null")
    @Override
	@NonNull
	public List<DrillPath> getDrillPaths(DataItem dataItem) {
		List<DrillPath> returnList;
		// Data items never drilled get an immutable empty list; a recorded list is returned as
		// stored, not copied.
		if(_drilledElementsMap.containsKey(dataItem)) {
			returnList = _drilledElementsMap.get(dataItem);
		} else {
			returnList = Collections.emptyList();
		}
		return returnList;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution2.AbstractIQResultSetMetaData#getDrillPaths(int)
	 */
	@Override
	@NonNull
	public List<DrillPath> getDrillPaths(int axis) throws ExecutionException {
		List<DrillPath> returnList;
		switch(axis){
			case 1:
				returnList = buildDrillForAxis(_rowList);
				print("Drilled Level for Data item in rows: " + returnList.size());
				break;

			case 0:
				returnList = buildDrillForAxis(_colList);
				print("Drilled Level for Data item in rows: " + returnList.size());
				break;

			case -1:
				returnList = buildDrillForAxis(_slicerList);
				print("Drilled Level for Data item in rows: " + returnList.size());
				break;

			default:
				throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQOlapResultSetMetadataBadAxis.txt"));
		}

		return returnList;
	}

	@NonNull
	public List<HierarchyInterface> getPhysicalHierarchies(){
		List<HierarchyInterface> list=new ArrayList<>();
		// Lists only hierarchies and measures that were cached against a data item, in the order
		// first cached.
		for(MetadataEntityInterface metadataEntity : _metadataEntityToDataItemCache.keySet()){
			if(metadataEntity instanceof HierarchyInterface){
				list.add((HierarchyInterface) metadataEntity);
			}
		}
		return list;
	}
	@NonNull
	public List<MeasureInterface> getPhysicalMeasures(){
		List<MeasureInterface> list=new ArrayList<>();
		for(MetadataEntityInterface metadataEntity : _metadataEntityToDataItemCache.keySet()){
			if(metadataEntity instanceof MeasureInterface){
				list.add((MeasureInterface) metadataEntity);
			}
		}
		return list;
	}

	/**
	 * @param metadataEntity
	 * @param dataItem
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	private void addMetadataEntityToDataItem( MetadataEntityInterface metadataEntity, DataItem dataItem) {
		_metadataEntityToDataItemCache.put(metadataEntity, dataItem);
	}

	/**
	 * @param metadataEntity
	 * @return the cached data item, or null
	 * @see java.util.Map#get(java.lang.Object)
	 */
	private DataItem metadataEntityToDataItem( MetadataEntityInterface metadataEntity) {
		DataItem dataItem = _metadataEntityToDataItemCache.get(metadataEntity);
		return dataItem;
	}

	/**
	 * @return the OLAP data set this metadata was built from
	 */
	OLAPDataSetInterface getOlapDataSetInterface() {
		return _olapDataset;
	}

	@Override
	public boolean isDrillable() {
		// This result set always reports itself as drillable, even when no drill paths were found.
		return true;
	}

	/**
	 * Writes a debug statement.
	 */
	private void print(String text) {
		MDXGenerationUtil.applyDebugStatement(text, getClass());
	}
}
