package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ROLAP metadata factory to create ROLAP metadata elements such as axes,
 * tuples, dimensions, hierarchies, levels, members, tuple elements, measures,
 * cubes, etc.
 */
public class ROLAPMetadataFactory extends AbstractMetadataFactory {

	static final Logger _logger = Logger.getLogger(ROLAPMetadataFactory.class);
    
    public static final String CUBE_TYPE_BIQ_ROLAP_V93 = "ROLAP SAS v9.3 BIQ"; //$NON-NLS-1$
	
	/**
	 * Create a new result set metadata.
	 * 
	 * @return The result set metadata.
	 * @throws OLAPException
	 * 
	 */
	public ResultSetMetadata newRolapMetadata() throws OLAPException {
		ResultSetMetadata rolapRsmd = newResultSetMetadata(null);
		return rolapRsmd;
	}
	
	/**
	 * Builds an axis for a ROLAP cellset.
	 */
	public AxisInterface buildAxis(ROLAPBuilderInformation.AxisInformation axisInfo,
			String catalogName, String schemaName, String cubeName,
			NamedNode tupleElementNodes,
			Map<String, Integer> dataItemAggregationMap,
			Map<String, ResultColumnDef> resultsColumnDefs
			) throws OLAPException, SQLException, ExecutionException {
		
		// The axis index is passed through unchanged to newAxis and only used here and in the
		// debug message.
		int axisIndex = axisInfo.getAxisIndex();

		List<Tuple> axisTuples = new ArrayList<Tuple>();

		printNode("Starting node: ", tupleElementNodes, "  ", true); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Parent elements holds one member (elements) of a tuple (only one element if the axis is
		// such as Measures, Dim1.h1.M1... or Dim1.h1.M1, Measures, Dim1.h1.M1...)
		List<NamedNode> parentElementNodes = new ArrayList<NamedNode>();
		// The list starts empty and is filled and emptied again by the recursion, so after the
		// call it holds nothing.
		buildAxisTuples( 
				axisInfo, catalogName, schemaName, cubeName, 
				tupleElementNodes, parentElementNodes,
				axisTuples);
		
		for( Tuple tuple : axisTuples ) {
			printTuple("Tuple: ", tuple, "  ", true); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Header and name arrays are read after buildAxisTuples because building tuple elements
		// adds hierarchy, dimension and level names to axisInfo.
		String[] axisHeaders = axisInfo.getAxisHeaders();

		int tupleCount = axisTuples.size();
		String[] dimensionsNames = axisInfo.getDimensionsNames();
		String[] hierarchiesNames = axisInfo.getHierarchiesNames();
		String[] uniqueLevelNames = axisInfo.getUniqueLevelNames();
		if (_logger.isDebugEnabled())
			_logger.debug("Built " + tupleCount + " tuples for axis at index " + axisIndex); //$NON-NLS-1$ //$NON-NLS-2$
		
		return newAxis(axisIndex, axisTuples, axisHeaders, 
				dimensionsNames, hierarchiesNames,
				uniqueLevelNames);
	}
	
	/**
	 * Debug-only dump of a node tree; when debug is off the tree is not walked at all.
	 */
	private void printNode(String tag, NamedNode node, String indent, boolean recurse) {
		if( _logger.isDebugEnabled() ) {
			if( node != null ) {
				_logger.debug(tag + node + " path: '" + node.getPath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				List<NamedNode> children = node.getChildren();
				if( recurse && children != null ) {
					for(NamedNode child : children ) {
						printNode(indent + "+ child: ", child, indent + "  ", recurse); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			else {
				_logger.debug(tag + node);
			}
		}
	}
	
	/**
	 * Debug-only dump of a tuple and, if recurse is set, each of its elements from index 0 up to
	 * the tuple depth.
	 */
	private void printTuple(String tag, Tuple tuple, String indent, boolean recurse) throws OLAPException {
		if( _logger.isDebugEnabled() ) {
			if( tuple != null ) {
				int tupleDepth = tuple.getTupleDepth();
				int tupleIndex = tuple.getTupleIndex();
				_logger.debug(tag + tuple + ", tupleIndex=" + tupleIndex + ", tupleDepth=" + tupleDepth); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				TupleElementInterface[] elements = tuple.getElements(0, tupleDepth);
				if( recurse && elements != null ) {
					for(TupleElementInterface element : elements ) {
						printTupleElement(indent + "+ element: ", element, indent + "  ", recurse); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			else {
				_logger.debug(tag + tuple);
			}
		}
	}

	private void printTupleElement(String tag, TupleElementInterface element, String indent, boolean recurse) throws OLAPException {
		if( _logger.isDebugEnabled() ) {
			if( element != null ) {
				_logger.debug(tag + "(" + element.getClass().getSimpleName()  //$NON-NLS-1$
						+ ": name='" + element.getName() + "'" //$NON-NLS-1$ //$NON-NLS-2$
						+ ", label='" + element.getLabel() + "'" //$NON-NLS-1$ //$NON-NLS-2$
						+ ", type=" + element.getType() //$NON-NLS-1$
						+ ", index=" + element.getTupleElementIndex() //$NON-NLS-1$
						+ ", min=" + element.getMinimumCoordinate() //$NON-NLS-1$
						+ ", max=" + element.getMaximumCoordinate() //$NON-NLS-1$
						+ ", span=" + element.getSpan() //$NON-NLS-1$
						+ ", spanDepth=" + element.getSpanDepth() //$NON-NLS-1$
						+ ", levelDepth=" + element.getLevelDepth() //$NON-NLS-1$
						+ ", uniqueLevelName='" + element.getUniqueLevelName() + "'" //$NON-NLS-1$ //$NON-NLS-2$
						+ ", children=" + element.getChildCount() //$NON-NLS-1$
						+ ", isContextual=" + element.isContextual() //$NON-NLS-1$
						+ ")" //$NON-NLS-1$
				);
			}
			else {
				_logger.debug(tag + element);
			}
		}
	}

	/**
	 * Recursively builds each tuple for the axis.
	 * 
	 * Some axes are looking like that:
	 * Columns: 
	 * Mesures example:
	 * [MEASURES].[Quantity],  [MEASURES].[Sales_Sum]
	 * All measures dimension:
	 * [MEASURES].[Dimension 1].[Measure 1], [MEASURES].[Dimension 1 (2)].[Measure 2] 
	 * Other hierarchies (sample data):
	 * [Product line].[Level 1].[Product line].[Line 1 name]
	 * 
	 * For example, [MEASURES].[Dimension 1].[Measure 1], [MEASURES].[Dimension 1 (2)].[Measure 2] has
	 * to be built in that order:
	 * Node root > Node measure1 > Node hierarchy1 > Node level1 > Node member1 > returns Tuple measure1
	 * Node root > Node measure2 > Node hierarchy2 > Node level2 > Node member2 > returns Tuple measure2
	 * 
	 * Each tuple will have two elements:
	 * Tuple measure1 [MEASURES].[Measure 1] TupleElementMeasure
	 * Tuple measure1 [Product line].[Line 1 name] TupleElementRegular
	 * 
	 * @param axisInfo The axis information.
	 * @param catalogName The catalog name.
	 * @param schemaName The schema name.
	 * @param cubeName The cube name.
	 * @param node The current node being constructed.
	 * @param axisTuples All tuples for the specified axis.
	 * 
	 * @throws OLAPException
	 * @throws SQLException
	 * 
	 */
	public void buildAxisTuples(
			ROLAPBuilderInformation.AxisInformation axisInfo,
			String catalogName, String schemaName, String cubeName,
			NamedNode node, List<NamedNode> parentElementNodes,
			List<Tuple> axisTuples
			) throws OLAPException, SQLException, ExecutionException {

		// The root node is never pushed, so parentElementNodes holds exactly the path from the
		// first child below the root down to the current node; its size is the tuple depth.
		if( node.getParent() != null ) {
			parentElementNodes.add(node);
		}
		
		if( node.hasChildren() ) {
			for( NamedNode child : node.getChildren() ) {
				buildAxisTuples( 
						axisInfo, catalogName, schemaName, cubeName, 
						child, parentElementNodes,
						axisTuples
						);
				
				// Remove last NamedNode as the siblings will be created in next iteration
				parentElementNodes.remove(parentElementNodes.size() - 1);
			}
		}
		else {
			// A leaf with an empty path can only be a root without children, so the loop below
			// iterates over nothing and no tuple is produced for an empty axis.
			if( parentElementNodes.isEmpty()) {
				// Skip the root node and construct the siblings 
				List<NamedNode> children = node.getChildren();
				for( Iterator<NamedNode> childrenIt = children.iterator(); childrenIt.hasNext();) {
					NamedNode child = childrenIt.next();
					
					buildAxisTuples( 
							axisInfo, catalogName, schemaName, cubeName, 
							child, parentElementNodes,
							axisTuples
							);

					// Remove last NamedNode as the siblings will be created in next iteration
					parentElementNodes.remove(parentElementNodes.size() - 1);
				}
			}
			else {
				// One element per node on the path: for root > m1 > h1 > l1 > mem1 the path holds
				// four nodes and the tuple gets four elements, indexed 0 to 3.
				TupleElementInterface tupleElements[] = new TupleElementInterface[parentElementNodes.size()];
				int elementIndex = 0;
				for( NamedNode namedNodes : parentElementNodes ) {

					// The element index is the node's depth below the root, so axisInfo must
					// describe its elements in the same order as the tree levels.
					boolean isMeasure = axisInfo.isElementIndexMeasure(elementIndex);
					TupleElementInterface tupleElement;
					if( isMeasure ) {
						tupleElement = newMeasureTupleElement(axisInfo, elementIndex, namedNodes);
					}
					else {
							tupleElement = newRegularTupleElement(axisInfo, elementIndex, namedNodes);
					}

					tupleElements[elementIndex] = tupleElement;
					elementIndex++;
				}

				// A tuple is emitted only at a leaf, so the axis gets one tuple per leaf, in
				// depth-first order of the tree.
				Tuple tuple = newTuple(tupleElements);
				axisTuples.add(tuple);
			}
		}
	}

	/**
	 * Builds a non-measure tuple element whose coordinates span from this node's leaf offset to
	 * its last leaf's offset, and records its hierarchy, dimension and level names on axisInfo
	 * once each.
	 */
	private TupleElementInterface newRegularTupleElement(ROLAPBuilderInformation.AxisInformation axisInfo,
			int elementIndex, NamedNode namedNodes) throws ExecutionException, OLAPException {
		
		// Regular tuple element
		boolean isGrouped = false;

		// The tuple level depth ([dim].[Level1] -> level 1, [dim].[Level1].[Level2] -> level 2
		int tupleLevelDepth = elementIndex;
		
		// Name path: [dim].[Time]
		String columnName = axisInfo.getElementId(elementIndex);

		String hierarchyName = ROLAPNamesUtil.getHierarchyName(columnName);

		String dimensionName = ROLAPNamesUtil.getDimensionName(columnName);
		String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(dimensionName, hierarchyName);

		// Tuples are not labeled (but dimensions and hierarchies are).
		// Get tuple labels from internal tuple elements
		String tupleLabel = ROLAPNamesUtil.getTupleLabel(namedNodes);

		// Get tuple type from internal tuple element
		TupleElementType type = namedNodes.getType();

		// Get tuple name from internal tuple element
		String tupleName = ROLAPNamesUtil.getTupleName(namedNodes);
		String allMemberName = ROLAPNamesUtil.getAllMemberName(columnName);
		String allMemberUniqueName = ROLAPNamesUtil.getMemberUniqueName(hierarchyName, allMemberName);
		String memberLevelName = ROLAPNamesUtil.getMemberLevelName(columnName);
		String memberLevelUniqueName = ROLAPNamesUtil.getMemberLevelUniqueName(hierarchyName, memberLevelName);

		// Get tuple unique name from internal NamedNode elements
		String tupleUniqueName = ROLAPNamesUtil.getTupleUniqueName(isGrouped, namedNodes, allMemberUniqueName, tupleName);
		
		// Span is always 1 here; min and max differ only when the node has several leaves below
		// it.
		TupleElementInterface tupleElement = newTupleElement(
				// Regular
				type, 
				tupleUniqueName, tupleLabel,
				// Start and stop coordinates: use the internal tuple elements start and stop
				namedNodes.getLeafOffset(), namedNodes.getLastLeaf().getLeafOffset(), 
				// Single span (begin at -> below the level, same level)
				1, 
				memberLevelUniqueName, tupleLevelDepth);


		// Some node informations might be missing for unuseful measure such
		// as ...[Measures], [Profit]. [Measures] is it a level?

		// Hierarchy
		if( !inHieararchyNames(axisInfo, hierarchyUniqueName) ) {
			axisInfo.addHierarchyName(hierarchyUniqueName);
		}

		// Dimension
		if( !inDimensionNames(axisInfo, dimensionName) ) {
			axisInfo.addDimensionName(dimensionName);
		}

		// Level
		if( !inUniqueLevelNames(axisInfo, memberLevelUniqueName) ) {
			axisInfo.addUniqueLevelName(memberLevelUniqueName);
		}
		
		return tupleElement;
	}

	/**
	 * Builds a measure tuple element under fixed Measures dimension, hierarchy and level names, so
	 * every measure on the axis shares one hierarchy and one level.
	 */
	private TupleElementInterface newMeasureTupleElement(ROLAPBuilderInformation.AxisInformation axisInfo,
			int elementIndex,
			NamedNode namedNodes) throws OLAPException {
		
		// Measure tuple element
		
		// The tuple level depth ([dim].[Level1] -> level 1, [dim].[Level1].[Level2] -> level 2
		int tupleLevelDepth = elementIndex;

		// The name of the measure [MEASURES].[Tuple dimension 1]
		String nodeName = namedNodes.getName();

		// Use predefined strings for measure
		String measuresDimName = "Measures"; //$NON-NLS-1$
		String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(measuresDimName, "Measures"); //$NON-NLS-1$
		String tupleUniqueLevelName = ROLAPNamesUtil.getMeasuresLevelUniqueName(measuresDimName, "MeasuresLevel"); //$NON-NLS-1$
		String tupleUniqueName = ROLAPNamesUtil.getMeasureUniqueName(measuresDimName, nodeName);

		// The name of the measure [My measure label]
		String tupleLabel = ROLAPNamesUtil.getTupleLabel(namedNodes);

		// Get tuple type from internal tuple element
		TupleElementType type = namedNodes.getType();

		TupleElementInterface tupleElement = newTupleElement(
				// Measure
				type, 
				tupleUniqueName, tupleLabel,
				// Start and stop coordinates: use the internal tuple elements start and stop
				namedNodes.getLeafOffset(), namedNodes.getLastLeaf().getLeafOffset(), 
				// Single span (begin at -> below the level, same level)
				1, 
				tupleUniqueLevelName, tupleLevelDepth);

		// Some node informations might be missing for unuseful measure such
		// as ...[Measures], [Profit]. [Measures] is it a level?

		// Hierarchy
		if( !inHieararchyNames(axisInfo, hierarchyUniqueName) ) {
			axisInfo.addHierarchyName(hierarchyUniqueName);
		}

		// Dimension
		if( !inDimensionNames(axisInfo, measuresDimName) ) {
			axisInfo.addDimensionName(measuresDimName);
		}

		// Level
		if( !inUniqueLevelNames(axisInfo, tupleUniqueLevelName) ) {
			axisInfo.addUniqueLevelName(tupleUniqueLevelName);
		}
		
		return tupleElement;
	}

	/**
	 * Arrays.asList never returns null, so the null check only guards nothing; a null array from
	 * axisInfo would throw before it.
	 */
	private boolean inHieararchyNames(ROLAPBuilderInformation.AxisInformation axisInfo, String uniqueHierarchyName) {
		List<String> names = Arrays.asList(axisInfo.getHierarchiesNames());
		boolean found = (names != null) && names.contains(uniqueHierarchyName);
		return found;
	}

	private boolean inDimensionNames(ROLAPBuilderInformation.AxisInformation axisInfo, String uniqueDimensionName) {
		List<String> names = Arrays.asList(axisInfo.getDimensionsNames());
		boolean found = (names != null) && names.contains(uniqueDimensionName);
		return found;
	}

	private boolean inUniqueLevelNames(ROLAPBuilderInformation.AxisInformation axisInfo, String uniqueLevelName) {
		List<String> names = Arrays.asList(axisInfo.getUniqueLevelNames());
		boolean found = (names != null) && names.contains(uniqueLevelName);
		return found;
	}

	/**
	 * Recursively builds each member and if necessary the relationship for ROLAP members.
	 * 
	 * All members names are not fully qualified with dimension, level, and member name.
	 * There are built as follow:
	 * 	- Dimension name: Hierarchy name
	 * 	- Hierarchy name: the hierarchy item name or Measures if measure
	 *  - Level name: the level name. If "Member", the all member unique name is used (or <id>.[(All)]
	 *  - Member name: the name of the node
	 * @param axisInfo
	 * @param catalogName
	 * @param schemaName
	 * @param cubeName
	 * @param namedNodes
	 * @throws OLAPException
	 * @throws SQLException
	 */
	public void buildAxisMembers(
			ROLAPBuilderInformation.AxisInformation axisInfo,
			String catalogName, String schemaName, String cubeName,
			NamedNode namedNodes,
			Map<String, Integer> dataItemAggregationMap,
			Map<String, ResultColumnDef> resultsColumnDefs
			) throws OLAPException, SQLException, ExecutionException {
		
		// Create one level zero metadata for all members hierarchies.
		// add this metadata level with ".[(All)]"
		// Add each parent/child Level metadata level (level1, level2, level3)
		// Add each member (level out of bound [Level2].[(All)] is bound to the level
		// depth where the hierarchy belongs)
		Date mintDate = new Date(System.currentTimeMillis());

		buildAxisMembers( 
				axisInfo, catalogName, schemaName, 
				cubeName, namedNodes, 0, dataItemAggregationMap, resultsColumnDefs, null, mintDate);
	}
	
	/**
	 * Walks the node tree depth first; memberParent is null only for the root call, which adds
	 * nothing and keeps elementIndex at 0 so the first child is element 0.
	 */
	private void buildAxisMembers(
			ROLAPBuilderInformation.AxisInformation axisInfo,
			String catalogName, String schemaName, String cubeName,
			NamedNode namedNodes,
			int elementIndex,
			Map<String, Integer> dataItemAggregationMap,
			Map<String, ResultColumnDef> resultsColumnDefs,
			String memberParent,
			Date mintDate
			) throws OLAPException, SQLException, ExecutionException {

		String memberUniqueName;
		// at index 0 we know that there is nothing to add except children
		if( memberParent == null ) {
			// do not increment element index
			memberUniqueName = ""; //$NON-NLS-1$
		}
		else {
			boolean isMeasure = axisInfo.isElementIndexMeasure(elementIndex);
			if( isMeasure ) {
				memberUniqueName = addMeasureMembers(axisInfo, catalogName, schemaName, cubeName,
						dataItemAggregationMap, resultsColumnDefs, mintDate, elementIndex, namedNodes
						);
			}
			else {
				memberUniqueName = addRegularMembers(axisInfo, catalogName, schemaName, cubeName,
						resultsColumnDefs, mintDate, elementIndex, namedNodes);
			}
			
			// Children see elementIndex one higher, matching the depth-to-index mapping used in
			// buildAxisTuples.
			elementIndex = elementIndex + 1;
		}
		
		if( namedNodes.hasChildren() ) {
			List<NamedNode> children = namedNodes.getChildren();
			for( NamedNode child : children ) {
				buildAxisMembers(axisInfo, catalogName, schemaName, cubeName, 
						child, elementIndex, dataItemAggregationMap,
						resultsColumnDefs, memberUniqueName, mintDate);
			}
		}
	}

	/**
	 * Adds the dimension, hierarchy, All level, All member, regular level and member for a
	 * non-measure node, creating each only when the cache lacks it, and returns the member unique
	 * name.
	 */
	private String addRegularMembers(ROLAPBuilderInformation.AxisInformation axisInfo,
			String catalogName, String schemaName, String cubeName,
			Map<String, ResultColumnDef> resultsColumnDefs, Date mintDate, int elementIndex, NamedNode namedNodes)
			throws ExecutionException, OLAPException {
		// Regular members
		boolean isGrouped = false;
		
		MetadataCache metadataCache = getMetadataCache();
		
		String columnName = axisInfo.getElementId(elementIndex);

		// The column definition may be missing; the label helpers and getDimensionType receive
		// null in that case.
		ResultColumnDef resultColumnDef = resultsColumnDefs.get(columnName);

		String dimensionName = ROLAPNamesUtil.getDimensionName(columnName);
		String dimensionUniqueName = ROLAPNamesUtil.getDimensionUniqueName(dimensionName);
		String hierarchyName = ROLAPNamesUtil.getHierarchyName(columnName);
		String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(dimensionName, hierarchyName);

		DimensionInterface dimension = 
			metadataCache.getDimension(catalogName, schemaName, cubeName, dimensionUniqueName);
		if (dimension == null) {
			String dimensionLabel = ROLAPNamesUtil.getDimensionLabel(axisInfo, namedNodes, columnName, resultColumnDef, dimensionName);
			int dimensionType = getDimensionType(resultColumnDef);
			
			// Determinate the dimension type based on the sas column type
			dimension = newDimension(catalogName, schemaName, cubeName,
					dimensionUniqueName, dimensionName, dimensionLabel, dimensionName, dimensionType, hierarchyUniqueName, -1 /* depth unknown */, mintDate);
			metadataCache.add(dimension);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New dimension: " + dimension.getUniqueName()); //$NON-NLS-1$
			}
		}
		
		// For each hierarchy we add the AllLevel and  AllMembers because they are 
		// automatically added by the ROLAP server.
		// Measures is a special case that doesn't have AllLevel and AllMember   
		// If (Measures) then there is only one level and member added bellow otherwise
		// create All level and All member
		String allMemberName = ROLAPNamesUtil.getAllMemberName(columnName);
		String allMemberUniqueName = ROLAPNamesUtil.getMemberUniqueName(hierarchyName, allMemberName);
		HierarchyInterface hierarchy = 
			metadataCache.getHierarchy(catalogName, schemaName, cubeName, hierarchyUniqueName);
		if (hierarchy == null) {
			String hierarchyLabel = ROLAPNamesUtil.getHierarchyLabel(axisInfo, namedNodes, columnName, resultColumnDef, hierarchyName);
			hierarchy = newHierarchy(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
					hierarchyName, hierarchyLabel, hierarchyName, 0 /* kind: normal */, -1 /* index unknown */,
					allMemberUniqueName /* defaultMemberName */, allMemberUniqueName, mintDate);
			metadataCache.add(hierarchy);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New hierarchy: " + hierarchy.getUniqueName()); //$NON-NLS-1$
			}
		}
		
		String memberLevelName = ROLAPNamesUtil.getMemberLevelName(columnName);
		String memberLevelUniqueName = ROLAPNamesUtil.getMemberLevelUniqueName(hierarchyName, memberLevelName);

		// Add the level Zero, All
		String allLevelName = ROLAPNamesUtil.getAllLevelName(columnName);
		String allLevelUniqueName = ROLAPNamesUtil.getAllLevelUniqueName(hierarchyName, allLevelName);
		LevelInterface allLevel = 
			metadataCache.getLevel(catalogName, schemaName, cubeName, dimensionUniqueName, allLevelUniqueName);
		if (allLevel == null) {
			int allLevelDepth = 0;
			String allLevelLabel = ROLAPNamesUtil.getAllLevelLabel(axisInfo, namedNodes, columnName, resultColumnDef, allLevelName);
			// The All level is created with type 2 and depth 0; the regular level below uses type
			// 1 and depth 1, so every regular hierarchy is exactly two levels deep.
			allLevel = newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName, allLevelUniqueName,
					allLevelName, allLevelLabel, columnName, 2 /* type: All */, 0 /* depth:0 */, -1 /* index unknown */, mintDate);
			metadataCache.add(allLevel);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New all level: " + allLevel.getUniqueName()); //$NON-NLS-1$
			}
		}
		
		// Add the all member (All)
		MemberInterface allMember = metadataCache.getMember(catalogName, schemaName, cubeName, dimensionUniqueName, allMemberUniqueName); 
		if (allMember == null) {
			int allMemberDepth = 0;
			String allMemberLabel = ROLAPNamesUtil.getAllMemberLabel(axisInfo, namedNodes, columnName, resultColumnDef, allMemberName);
			allMember = newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
					allLevelUniqueName, 0 /* AllLevel depth:0 */, allMemberUniqueName, allMemberName, allMemberLabel,
					columnName, 2 /* type: All */, null, -1 /* member index unknown */, mintDate);
			metadataCache.add(allMember);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New all member: " + allMember.getUniqueName() + //$NON-NLS-1$
					", parent member=" + null + ", level=" + allLevelUniqueName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Add the all level/all member relationship
			metadataCache.addLevelMember(allLevel, allMember);
		}
		
		// Add the regular level (level not root and not leaf)
		LevelInterface memberLevel = 
			metadataCache.getLevel(catalogName, schemaName, cubeName, dimensionUniqueName, memberLevelUniqueName);
		if (memberLevel == null) {
			int memberLevelDepth = 1;
			String memberLevelLabel = ROLAPNamesUtil.getMemberLevelLabel(axisInfo, namedNodes, columnName, resultColumnDef);
			memberLevel = newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName, memberLevelUniqueName,
					memberLevelName, memberLevelLabel, columnName, 1 /* Regular */, 1 /* Depth */, -1 /* index unknown */, mintDate);
			metadataCache.add(memberLevel);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New regular level: " + memberLevel.getUniqueName()); //$NON-NLS-1$
			}
		}
		
		String memberName = ROLAPNamesUtil.getMemberName(namedNodes);
		// With isGrouped false, members of one column with the same name share a unique name, so a
		// repeated value reuses the cached member instead of creating a second one.
		String memberUniqueName = ROLAPNamesUtil.getMemberUniqueName(isGrouped, namedNodes, allMemberUniqueName, memberName);
		MemberInterface member = 
			metadataCache.getMember(catalogName, schemaName, cubeName, dimensionUniqueName, memberUniqueName); 
		if (member == null) {
			// depth is going to be shared for all regular members
			int memberDepth = 1;
			String memberLabel = ROLAPNamesUtil.getMemberLabel(namedNodes);
			String parentMemberUniqueName;
			
			if( isGrouped ) {
				// Parent member is allMember when there is no data for this node
				// defaultParentName=[hierarchy].[(All)]
				parentMemberUniqueName = ROLAPNamesUtil.getParentMemberUniqueName(namedNodes, allMemberUniqueName);
			}
			else {
				// isGrouped is always false in this method, so every regular member hangs directly
				// under the All member.
				parentMemberUniqueName = allMemberUniqueName;
			}
			
			member = newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
					memberLevelUniqueName, memberDepth, memberUniqueName, memberName, memberLabel, memberLabel,
					1 /* type: Regular */, parentMemberUniqueName, -1 /* member index unknown */, mintDate);
			metadataCache.add(member);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New regular member: " + member.getUniqueName() + //$NON-NLS-1$
					", parent member=" + parentMemberUniqueName + ", level=" + memberLevelUniqueName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Add new level/member relationships in cache
			metadataCache.addLevelMember(memberLevel, member);
			// Links the All member as parent of the new member, matching parentMemberUniqueName
			// above.
			metadataCache.addMemberMember(allMember, member);
		}
		return memberUniqueName;
	}

	/**
	 * Adds the shared Measures dimension, hierarchy and level, then a member and a measure for
	 * this node, each only if not cached; the node name serves as column, member and measure name.
	 */
	private String addMeasureMembers(ROLAPBuilderInformation.AxisInformation axisInfo, 
			String catalogName, String schemaName, String cubeName,
			Map<String, Integer> dataItemAggregationMap,
			Map<String, ResultColumnDef> resultsColumnDefs, Date mintDate, int elementIndex, NamedNode node)
			throws OLAPException {
		// Measure members
		MetadataCache metadataCache = getMetadataCache();
		
		String columnName = node.getName();

		ResultColumnDef resultColumnDef = resultsColumnDefs.get(columnName);

		String dimensionName = "Measures"; //$NON-NLS-1$
		String dimensionUniqueName = ROLAPNamesUtil.getDimensionUniqueName(dimensionName);
		String hierarchyName = "Measures"; //$NON-NLS-1$
		String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(dimensionName, hierarchyName);

		String memberName = node.getName();
		String memberUniqueName = ROLAPNamesUtil.getMemberUniqueName(dimensionName, memberName);

		DimensionInterface dimension = 
			metadataCache.getDimension(catalogName, schemaName, cubeName, dimensionUniqueName);
		if (dimension == null) {
			String dimensionLabel = ROLAPNamesUtil.getMeasuresDimensionLabel(dimensionName);
			// Measure [(User.MDI when measure global): Measures] is a dimension with one hierarchy with one level in the axis
			dimension = newDimension(
					catalogName, schemaName, cubeName, dimensionUniqueName, dimensionName,
					dimensionLabel, dimensionName, 2, // type: Measure 
					hierarchyUniqueName, -1 /* depth unknown */, mintDate);
			metadataCache.add(dimension);
		}
		// Add the measures hierarchy
		HierarchyInterface hierarchy = 
			metadataCache.getHierarchy(catalogName, schemaName, cubeName, hierarchyUniqueName);
		if (hierarchy == null) {
			String hierarchyLabel = ROLAPNamesUtil.getMeasuresHierarchyLabel(hierarchyName);
			// The first measure seen becomes the hierarchy's default member, since the hierarchy
			// is created only once per cube in the cache.
			String hierDefaultMemberUniqueName = memberUniqueName;
			hierarchy = newHierarchy(
					catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName, 
					hierarchyName, hierarchyLabel, hierarchyName, 0 /* kind: normal */,
					-1 /* index unknown */, hierDefaultMemberUniqueName, null /* defaultMemberUniqueName */, mintDate);
			metadataCache.add(hierarchy);
		}
		
		// Add the all measures level which is an auto generated level
		String measuresLevelName = "MeasuresLevel"; //$NON-NLS-1$
		String measuresLevelUniqueName = ROLAPNamesUtil.getMeasuresLevelUniqueName(dimensionName, measuresLevelName);
		LevelInterface memberLevel = 
			metadataCache.getLevel(catalogName, schemaName, cubeName, dimensionUniqueName, measuresLevelUniqueName);
		if (memberLevel == null) {
			int memberLevelDepth = 1; 
			String measuresLevelLabel = ROLAPNamesUtil.getMeasuresLevelLabel(measuresLevelName);
			memberLevel = newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
					measuresLevelUniqueName, measuresLevelName, measuresLevelLabel, null,
					1 /* Regular */, 1 /* Depth when no Measures */, -1 /* index unknown */, mintDate);
			metadataCache.add(memberLevel);
		}
		
		MemberInterface member = 
			metadataCache.getMember(catalogName, schemaName, cubeName, dimensionUniqueName, memberUniqueName); 
		// Create one level measure not root and not leaf
		if (member == null) {
			// Elements in node or table
			int memberDepth = elementIndex;
			String memberLabel = node.getLabel();
			member = newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
					measuresLevelUniqueName, memberDepth, memberUniqueName, memberName, memberLabel, null /* dsMember */,
					3 /* type: Measure */, null /* parentUniqueName */, 0 /* member index unknown */, mintDate);
			metadataCache.add(member);
			if (_logger.isDebugEnabled()) {
				_logger.debug("New member: " + member.getUniqueName() +
						", parent member=" + null + ", level=" + measuresLevelUniqueName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			metadataCache.addLevelMember(memberLevel, member);
		}
		
		String measureName = node.getName();
		MeasureInterface measure = metadataCache.getMeasure(catalogName, schemaName, cubeName, measureName);
		if (measure == null) {
			 // Expect unique measure name to be "Measures"."Profit"
			String measureUniqueName = ROLAPNamesUtil.getMeasureUniqueName(dimensionName, measureName);
			// Aggregation is null when the measure is not in the map; it is passed on as null.
			Integer aggregation = dataItemAggregationMap.get(measureName);
			// Without a column definition, description, format, unit, precision, scale and data
			// type are all passed as null.
			String measureDesc = resultColumnDef == null ? null : resultColumnDef.getDesc();
			String format = resultColumnDef == null ? null : resultColumnDef.getFormat();
			String unit = resultColumnDef == null ? null : resultColumnDef.getUnit();
			Integer precision = resultColumnDef == null ? null : resultColumnDef.getPrecision();
			Integer scale = resultColumnDef == null ? null : resultColumnDef.getScale();
			Class dataType = resultColumnDef == null ? null : resultColumnDef.getDataType();
			String measureLabel = ROLAPNamesUtil.getMeasureLabel(axisInfo, node, measureName, resultColumnDef, measureName);

			measure = newMeasure(catalogName, schemaName, cubeName, measureUniqueName, measureName,
					measureLabel, measureDesc, aggregation, dataType, unit, scale, precision, format, mintDate);
			metadataCache.add(measure);
		}
		
		return memberUniqueName;
	}
	
	/**
	 * Maps the column's IQ type to a dimension type: 4 to 8 give 1, anything else, a null type or
	 * a missing column definition gives 3.
	 */
	private int getDimensionType(ResultColumnDef resultColumnDef) {
		int dimensionType;
		if (resultColumnDef == null) {
			dimensionType = 3; // IDimension.DIMTYPE_nontimeDimension
		}
		else {
			Integer iqType = resultColumnDef.getIQType();
			if (iqType != null) {
				switch (iqType.intValue()) {
				// date and time related column types
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					dimensionType = 1; // IDimension.DIMTYPE_timeDimension
					break;
				default:
					dimensionType = 3; // IDimension.DIMTYPE_nontimeDimension
				}
			}
			else {
				dimensionType = 3; // IDimension.DIMTYPE_nontimeDimension
			}
		}
		return dimensionType;
	}
	
	/**
	 * Builds a tuple element from the given values only; the element's other fields stay at their
	 * defaults.
	 */
	public TupleElementInterface newTupleElement(
			TupleElementType type, String name, String label,
			int minCoord, int maxCoord, int span, String uniqueLevelName, int levelDepth
			) throws OLAPException {
		TupleElement tupleElement = new TupleElement();
		
		tupleElement.setUniqueLevelName( uniqueLevelName );
		tupleElement.setName( name );
		tupleElement.setLabel( label );
		tupleElement.setLevelDepth( levelDepth );
		
		tupleElement.setType( type );
		tupleElement.setMinimumCoordinate( minCoord );
		tupleElement.setMaximumCoordinate( maxCoord );
		tupleElement.setSpan( span );

		return tupleElement;
	}
	
	public Tuple newTuple(TupleElementInterface tupleElements[]) throws OLAPException {

		Tuple tuple = new Tuple(tupleElements);
		return tuple;
	}

	/**
	 * This method builds the cube object.  
	 * There is one cube object per report.
	 * 
	 * @param catalogName catalog name.
	 * @param schemaName schema name.
	 * @param cubeName cube definition name.
	 * @param cubeLabel user friendly label.
	 * @return a cube object.
	 * @throws OLAPException
	 */
	public CubeInterface buildCube(String catalogName, String schemaName, String cubeName, String cubeLabel) throws OLAPException {
		// One timestamp is given to every object created in this call.
		Date mintDate = new Date(System.currentTimeMillis());
		MetadataCache metadataCache = getMetadataCache();
		
		// The schema is created before the cube so the cube is cached under an existing schema;
		// both are reused when already cached, so repeated calls return the same cube.
		SchemaInterface schema = metadataCache.getSchema(catalogName, schemaName); 
		if (schema == null) {
			schema = newSchema(catalogName, schemaName, schemaName);
			metadataCache.add(schema);
		}
		
		CubeInterface cube = 
			metadataCache.getCube(catalogName, schemaName, cubeName);
		
		if (cube == null) {
			cube = newCube(catalogName, schemaName, cubeName, cubeLabel, null,
					CUBE_TYPE_BIQ_ROLAP_V93, false, mintDate);
			metadataCache.add(cube);
		}
		return cube;
	}
}
