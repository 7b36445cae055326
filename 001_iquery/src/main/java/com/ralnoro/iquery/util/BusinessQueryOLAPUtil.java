/*
 * Static helpers that turn business-model data items into OLAP (MDX) text, names and numeric
 * classification codes, and that open and release server metadata and data-set handles for a
 * query. Most lookups dispatch on the runtime type of a data item's expression. Physical OLAP
 * items answer directly, OLAP-aware string expressions use their own accessors, and other
 * resource-aware string expressions fall back to extended attributes, usage or generated ROLAP
 * names. Connections come from one private factory method that fixes the retrieval policy.
 * Metadata interfaces and data sets stay tied to the connection that made them and go back to it
 * through releaseMetadataInterface and releaseOLAPDataSet. A last group of methods rewrites
 * dimension and hierarchy references inside filter strings when a model resource is replaced.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPNamesUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
 * Holds no instance state and all members are static, so callers invoke its methods on the class
 * itself.
 */
@SASScope("ALL")
@SubjectToChange
public class BusinessQueryOLAPUtil {
	/**
	 * The logger is looked up by the literal string "BusinessQueryOLAPUtil.class", not by the
	 * class object, so log configuration must name exactly that string.
	 */
	@SASScope
	private static final Logger _logger = Logger
			.getLogger("BusinessQueryOLAPUtil.class");

	/**
	 * Keys of the extended attributes that describe ROLAP-sourced items in OLAP terms. The methods
	 * below pass the same text as string literals, so a change here must also be made at those
	 * call sites.
	 */
	protected static final String EXTENDED_ATTRIBUTE_IS_MEASURE = "SAS.IQ.IS_MEASURE";
	@SASScope
	protected static final String EXTENDED_ATTRIBUTE_DIMENSION_NAME = "SAS.IQ.DIMENSION_NAME";
	@SASScope
	protected static final String EXTENDED_ATTRIBUTE_DIMENSION_TYPE = "SAS.IQ.DIMENSION_TYPE";
	@SASScope
	protected static final String EXTENDED_ATTRIBUTE_HIERARCHY_NAME = "SAS.IQ.HIERARCHY_NAME";

	/**
	 * Collects Reason objects for duplicate labels, but only for OLAP-structured selections; any
	 * other structure gets an empty list. Metadata and generation failures are logged as warnings
	 * and the list is returned as it stands, so no failure reaches the caller.
	 */
	public static List getInvalidLabels(DataSelection ds) {
		List reasons = new ArrayList();
		if (ds.getStructure().equals(StructureOfData.OLAP)) {
			try {
				OLAPUtilities.findDuplicateLabels(ds, reasons);
			} catch (MetadataException e) {
				_logger.warn("Invalid Label: " + e.getLocalizedMessage(), e);
			} catch (GenerationException e) {
				_logger.warn("Invalid Label: " + e.getLocalizedMessage(), e);
			}
		}

		return reasons;
	}

	/**
	 * Produces the pre-filter MDX clause that restricts the cube for this selection, or an empty
	 * string when the selection is not OLAP. The cube name is wrapped in spaces and brackets, so a
	 * cube named Sales is passed as " [Sales] " to PreFilterDLLGeneration. That generator also
	 * gets OLAPValues built from the result items.
	 */
	public static String getCubeRestrictions(DataSelection dataSelection)
			throws GenerationException {
		String cubeRestrictions = "";
		OLAPValues olapValues = null;

		if (dataSelection.getStructure().isOLAP()) {
			DataSourceCube cube;
			String cubeName = null;
			// Only the first cube in the returned list is consulted.
			List<DataSourceCube> cubes = dataSelection.getObjects(true,DataSourceCube.class);
			if ((cubes != null) && (cubes.size() > 0)) {
				cube = cubes.get(0);
				if (cube != null) {
					try {
						cubeName = cube.getCubeName();
					} catch (MetadataException e) {
						GenerationException ge = new GenerationException(null, e);

						throw ge;
					}

				}
			}

			// An empty cube list, a null first entry and a cube that reports no name all end here
			// with the same error.
			if (cubeName == null) {
				GenerationException ge = new GenerationException(
						getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));

				throw ge;
			}

			try {
				MetadataInterface metaInterface = null;

				// Metadata and execution failures are both rewrapped as GenerationException
				// without a message of their own, with the original exception kept as the cause.
				try {
					metaInterface = getMetadataInterface(dataSelection);
				} catch (MetadataException e) {
					GenerationException ge = new GenerationException(null, e);

					throw ge;
				} catch (ExecutionException e) {
					GenerationException ge = new GenerationException(null, e);

					throw ge;
				}

				List<DataItem> resultItems = dataSelection.getResultItems();

				// OLAPValues holds resources that must be freed; the finally block below releases
				// it even when MDX generation throws.
				olapValues = new OLAPValues(metaInterface, resultItems,
						dataSelection);

				if (olapValues != null) {
					PreFilterDLLGeneration preFilterDLL = new PreFilterDLLGeneration();

					// Model and values must both be set before generateFullFilterMDX runs;
					// getPreFilterClause then returns the text that call produced.
					preFilterDLL.setModel(dataSelection);
					preFilterDLL.setOLAPValues(olapValues);

					String cubeNameMdx = " [" + cubeName + "] ";

					preFilterDLL.generateFullFilterMDX(cubeNameMdx);

					cubeRestrictions = preFilterDLL.getPreFilterClause();
				}
			} finally {
				if (olapValues != null) {
					olapValues.release();
				}
			}

			// Runs only when generation succeeded, because an exception from the block above skips
			// it.
			MDXGenerationUtil.applyDebugStatement("Cube Restrictions: "
					+ cubeRestrictions,
					com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
		}

		return cubeRestrictions;
	}

	/**
	 * Translates one data item into the MDX fragment that selects it. Dimensions, hierarchies and
	 * levels become a members set, written as a unique name followed by ".MEMBERS". Calculated
	 * members, named sets and measures become their unique names. Resource-aware string
	 * expressions are expanded by putting each referenced resource's MDX into the text. A
	 * fraction-of-total expression or an unrecognised type yields the empty string, and helpers
	 * that only log their failures can make the result null. MetadataException from the expression
	 * is rethrown as GenerationException.
	 */
	@SASScope
	public static String buildOLAPExpression(DataItem dataItem,
			MetadataInterface metaI) throws GenerationException {
		String returnValue = "";

		try {
			ExpressionInterface expression = dataItem.getExpression();

			// Branch order matters: the first instanceof test that matches wins, so an expression
			// that implements several of these types is handled as the earliest one listed.
			if (expression instanceof Dimension) {
				returnValue = getDimensionExpression((Dimension) expression);
			} else if (expression instanceof OMACalculatedMember) {
				OMACalculatedMember calcMem = (OMACalculatedMember) expression;

				returnValue = calcMem.getUniqueName();
			} else if (expression instanceof OMANamedSet) {
				OMANamedSet namedSet = (OMANamedSet) expression;

				// If the named set's unique name cannot be read, the failure is logged and the
				// result stays the empty string.
				try {
					returnValue = namedSet.getUniqueName();

				} catch (com.ralnoro.iquery.metadata.MetadataException e) {
					_logger.error(e.getLocalizedMessage());
				}
			} else if (expression instanceof Hierarchy) {
				// The starting level may be null when it cannot be read, and it is passed to
				// getHierarchyExpression as is.
				String startingLevelName = getStartingLevel(dataItem);

				returnValue = getHierarchyExpression((Hierarchy) expression,
						startingLevelName, metaI);
			} else if (expression instanceof Level) {
				returnValue = getLevelExpression((Level) expression);
			} else if (expression instanceof Measure) {
				returnValue = getMeasureExpression((Measure) expression);
			} else if (expression instanceof FractionOfTotalExpression) {
				_logger.warn(IQDataServicesResourceBundle
						.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
			} else if (expression instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				// Maps each referenced model resource to the MDX text that stands in for it;
				// getText below applies the map. The map exists only for this call, and resources
				// of a type not handled below get no entry.
				WeakHashMap resourceToMDXMap = new WeakHashMap();
				List resources = resourceExp.getResources(
						BusinessModelResource.class,
						65535);

				for (int i = 0; i < resources.size(); i++) {
					BusinessModelResource bmaResource = (BusinessModelResource) resources
							.get(i);

					if (bmaResource instanceof DataItem) {
						DataItem di = (DataItem) bmaResource;

						// Recurses for nested data items, so an item built on another item is
						// expanded to that item's full MDX. A failure inside the recursion
						// surfaces as GenerationException from this call.
						resourceToMDXMap.put(di, buildOLAPExpression(di,
								metaI));
					} else if (bmaResource instanceof Dimension) {
						Dimension physDimension = (Dimension) bmaResource;
						String dimName = getPhysDimensionName(physDimension);

						resourceToMDXMap.put(physDimension, dimName);
					} else if (bmaResource instanceof Hierarchy) {
						Hierarchy physHierarchy = (Hierarchy) bmaResource;
						String hierName = getPhysHierarchyName(physHierarchy);

						resourceToMDXMap.put(physHierarchy, hierName);
					} else if (bmaResource instanceof OMANamedSet) {
						// Named sets and calculated members are not mapped to themselves. Their
						// owning hierarchy is mapped to its unique name instead, and a failed
						// lookup is logged and adds no entry.
						OMANamedSet namedSet = (OMANamedSet) bmaResource;
						try {
							Hierarchy physHierarchy = namedSet
									.getOwningHierarchy();
							String hierName = getPhysHierarchyName(physHierarchy);

							resourceToMDXMap.put(physHierarchy, hierName);
						} catch (com.ralnoro.iquery.metadata.MetadataException e) {
							_logger.error(e.getLocalizedMessage());
						}
					} else if (bmaResource instanceof OMACalculatedMember) {
						OMACalculatedMember calcMember = (OMACalculatedMember) bmaResource;

						try {
							Hierarchy physHierarchy = calcMember
									.getOwningHierarchy();
							String hierName = getPhysHierarchyName(physHierarchy);

							resourceToMDXMap.put(physHierarchy, hierName);
						} catch (com.ralnoro.iquery.metadata.MetadataException e) {
							_logger.error(e.getLocalizedMessage());
						}
					} else if (bmaResource instanceof Level) {
						Level physLevel = (Level) bmaResource;
						String levelName = getPhysLevelName(physLevel);

						resourceToMDXMap.put(physLevel, levelName);
					} else if (bmaResource instanceof Measure) {
						Measure physMeasure = (Measure) bmaResource;
						String measureName = getPhysMeasureName(physMeasure);

						resourceToMDXMap.put(physMeasure, measureName);
					}
				}

				returnValue = resourceExp.getText(resourceToMDXMap);
			}
		} catch (MetadataException e) {
			Object[] msgArgs2 = { dataItem, e,
					getMessageFormatter("BusinessqueryMetaExcepExpress.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException ee = new GenerationException(msF, e);

			throw ee;
		}

		return returnValue;
	}

	/**
	 * Gives a role to each result item that has none and leaves items that already have a role
	 * untouched. A first pass counts how many result items, assigned or not, share each hierarchy
	 * name, and it collects the unassigned ones. A second pass places them. Non-measures alternate
	 * between COLUMN and ROW. A measure that is alone under its hierarchy name goes to BACKGROUND.
	 * A measure that shares its name follows an earlier ROW placement of that name and otherwise
	 * goes to COLUMN.
	 */
	public static void cleanUpNullRolesInQuery(BusinessQuery model)
			throws MetadataException {
		List resultItems = model.getResultItems();
		Iterator iterator = resultItems.iterator();
		List unassigned = new ArrayList();
		List columns = new ArrayList();
		List rows = new ArrayList();
		List pages = new ArrayList();
		List backgrounds = new ArrayList();
		// dimensionCount is keyed by hierarchy name, and that name may be null, which HashMap
		// accepts. dimensionLocation records only roles handed out by this method, not roles that
		// items already had.
		Map dimensionCount = new HashMap();
		Map dimensionLocation = new HashMap();

		while (iterator.hasNext()) {
			DataItem resultItem = (DataItem) iterator.next();
			String dimensionName = getHierarchyName(model.getBusinessModel(),
					resultItem);

			Integer count = (Integer) dimensionCount.get(dimensionName);

			if (count == null) {
				dimensionCount.put(dimensionName, Integer.valueOf(1));
			} else {
				int increment = count.intValue() + 1;

				dimensionCount.put(dimensionName, increment);
			}

			Role _role = model.getResultItemRole(resultItem);

			if (_role == null) {
				unassigned.add(resultItem);
			}
		}

		// Nothing needs placing when every item already has a role; the debug message is the only
		// effect.
		if (unassigned.size() == 0) {
			MDXGenerationUtil
					.applyDebugStatement(
							"All dataItems contain a valid role...  no action taken",
							com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);

			return;
		}

		iterator = unassigned.iterator();

		while (iterator.hasNext()) {
			DataItem resultItem = (DataItem) iterator.next();
			String dimensionName = getHierarchyName(model.getBusinessModel(),
					resultItem);

			StructureOfDataItem structure = resultItem.getStructure();
			// The first pass counted this item under the same name, so the lookup finds an entry.
			int count = ((Integer) dimensionCount.get(dimensionName))
					.intValue();

			if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
				// For a name counted more than once, dimensionLocation can only hold COLUMN or ROW
				// here, because BACKGROUND is recorded only for names counted once. A measure
				// therefore follows a previous ROW placement and otherwise lands in COLUMN.
				if (count > 1) {
					Role role = (Role) dimensionLocation.get(dimensionName);

					if ((role != null) && (role != Role.COLUMN)) {
						if (role == Role.ROW) {
							rows.add(resultItem);
							dimensionLocation.put(dimensionName, Role.ROW);
							model.setResultItemRole(resultItem, Role.ROW);
						} else if (role == Role.PAGE) {
							pages.add(resultItem);
							dimensionLocation.put(dimensionName, Role.PAGE);
							model.setResultItemRole(resultItem, Role.PAGE);
						}
					} else {
						columns.add(resultItem);
						dimensionLocation.put(dimensionName, Role.COLUMN);
						model.setResultItemRole(resultItem, Role.COLUMN);
					}
				} else {
					// A measure that is the only item under its hierarchy name goes to the
					// background.
					dimensionLocation.put(dimensionName, Role.BACKGROUND);
					backgrounds.add(resultItem);
					model.setResultItemRole(resultItem, Role.BACKGROUND);
				}

			} else {
				// Non-measures balance the axes using only items placed by this call. Columns win
				// whenever they are not longer than rows, so three unassigned non-measures get
				// COLUMN, ROW, COLUMN.
				if (columns.size() <= rows.size()) {
					columns.add(resultItem);
					dimensionLocation.put(dimensionName, Role.COLUMN);
					model.setResultItemRole(resultItem, Role.COLUMN);
				} else {
					rows.add(resultItem);
					dimensionLocation.put(dimensionName, Role.ROW);
					model.setResultItemRole(resultItem, Role.ROW);
				}
			}
		}
	}

	/**
	 * Returns the locale reported by an OLAP connection opened for the selection's model, and
	 * falls back to the selection's computational locale when the connection reports none. A null
	 * selection fails the instanceof test and throws, as does a non-OLAP selection. A failure to
	 * build the connection also throws; its cause is logged and not chained.
	 */
	@SASScope
	public static Locale getConnectionLocale(DataSelection dataSelection)
			throws ExecutionException {
		Locale locale = null;

		if (dataSelection instanceof DataSelection) {
			try {
				if (!dataSelection.getStructure().isOLAP()) {
					String stringResource = IQDataServicesResourceBundle
							.getStringResource("ConnectionLocaleProvider.txt");

					throw new ExecutionException(stringResource);
				}

				BusinessModel businessModel = dataSelection.getBusinessModel();
				// Uses the private factory method below, which applies a fixed retrieval policy
				// and looks the cube up on the business model.
				OLAPConnectionResource olapConnection = OLAPConnectionResource(
						businessModel, dataSelection);

				locale = olapConnection.getConnectionLocale(businessModel);
			} catch (GenerationException e) {
				_logger.error(e.getLocalizedMessage(), e);

				String stringResource = IQDataServicesResourceBundle
						.getStringResource("ConnectionLocaleProvider.txt");

				throw new ExecutionException(stringResource);
			}

			if (locale == null) {
				locale = dataSelection.getComputationalLocale();
			}

		} else {
			String stringResource = IQDataServicesResourceBundle
					.getStringResource("ConnectionLocaleProvider.txt");

			throw new ExecutionException(stringResource);
		}

		return locale;
	}

	/**
	 * Returns a new list, in input order, of the items that pass a check of their hierarchy's
	 * structure on the OLAP server. Calculated items and items whose expression is not a Hierarchy
	 * pass through unchanged. Hierarchy items are kept or dropped by the structure code of the
	 * server's hierarchy. The model, cube and metadata interface are taken from the first item, so
	 * every item is checked against that item's cube.
	 */
	public static List filterOutRaggedDataItems(List dataItems)
			throws MetadataException {
		List returnList = new ArrayList();
		BusinessModel businessModel = null;
		DataSourceCube dsCube = null;
		MetadataInterface olapMeta = null;
		String cubeName = null;

		// An empty list is an error, not an empty result.
		if (dataItems.size() == 0) {
			throw new MetadataException(
					getMessageFormatter("BusinessQueryOLAPUtilRaggedEmptyDataItemList.txt"));
		}

		DataItem di = (DataItem) dataItems.get(0);

		try {
			if (di == null) {
				throw new MetadataException(
						getMessageFormatter("BusinessQueryOLAPUtilRaggedNullDataItemList.txt"));
			}

			businessModel = di.getBusinessModel();
			dsCube = OLAPConnectionInfoUtil.getCube(businessModel);
			cubeName = dsCube.getCubeName();
			// This metadata interface is released in the finally block of the second try below. It
			// is the last call in this block, so a failure earlier in the block leaves nothing to
			// release.
			olapMeta = getMetadataInterface(businessModel);
		} catch (GenerationException ge) {
			MessageFormatter messageFormatter = getMessageFormatter("BusinessQueryOLAPNoConnection.txt");

			_logger.error(di.getIdentityString());
			_logger.error(messageFormatter.toString(), ge);

			MetadataException me = new MetadataException(messageFormatter, ge);

			throw me;
		} catch (IQueryServicesException e) {
			String stringResource = IQDataServicesResourceBundle
					.getStringResource("OLAPStrategyNoMetadataI.txt");

			_logger.error(di.getIdentityString());
			_logger.error(stringResource, e);

			MetadataException ee = new MetadataException(e, stringResource);

			throw ee;
		}

		try {
			String cubeType = dsCube.getCubeType();
			Iterator it = dataItems.iterator();

			while (it.hasNext()) {
				di = (DataItem) it.next();

				if (di.isCalculatedItem()) {
					returnList.add(di);
				} else {
					Object obj = di.getExpression();

					if (obj instanceof Hierarchy) {
						Hierarchy hierarchyObj = (Hierarchy) obj;
						String hierName = getPhysHierarchyName(hierarchyObj);

						try {
							Filter filter = new Filter();

							filter.setCubeName(cubeName);
							filter.setUniqueHierarchyName(hierName);

							// Filters by cube name and unique hierarchy name and takes the first
							// hierarchy returned; that hierarchy's server structure decides
							// whether the item is kept.
							HierarchyInterface[] hierarchies = olapMeta
									.getHierarchies(filter);
							HierarchyInterface hierarchy = hierarchies[0];
							int hierStruct = hierarchy.getStructure();

							// structure 2 is always dropped, structure 3 is kept only for ODCS cubes
							if ((hierStruct != 2)
									&& ((hierStruct != 3) || (cubeType.equalsIgnoreCase("ODCS")))) {

								returnList.add(di);
							}
						} catch (OLAPException oe) {
							// A server error stops the whole filtering with MetadataException, and
							// no partial list is returned.
							MessageFormatter messageFormatter = getMessageFormatter("BusinessQueryOLAPNoConnection.txt");

							_logger.error(di.getIdentityString());
							_logger.error(messageFormatter.toString(), oe);

							MetadataException me = new MetadataException(
									messageFormatter, oe);

							throw me;
						}
					} else {
						returnList.add(di);
					}
				}
			}
		} finally {
			// Released even when a server error stops the loop.
			if (olapMeta != null) {
				releaseMetadataInterface(olapMeta);
			}
		}

		return returnList;
	}

	/**
	 * Dimension-name lookup for expressions that are not physical OLAP items. OLAP-aware string
	 * expressions answer directly. Other resource-aware expressions and column-structured items
	 * read the DIMENSION_NAME extended attribute. Without that attribute, columns get a ROLAP name
	 * derived from their result-set ID, measures get a localized message text, and any other
	 * structure gets null. Every other expression type throws MetadataException.
	 */
	private static String gatherDimensionName(BusinessModel businessModel,
			DataItem dataItem, ConnectionInterface connection,
			Locale computationalLocale) throws MetadataException {
		ExpressionInterface expression = dataItem.getExpression();
		String returnValue = null;

		// Tested before the general resource-aware case so that the OLAP-aware variant always uses
		// its own dimension name.
		if (expression instanceof OLAPResourceAwareStringExpression) {
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expression;

			returnValue = olapRASE.getDimName();
		} else if ((expression instanceof ResourceAwareStringExpression)
				|| (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)) {
			String attributeValue = getExtendedAtributeValue(dataItem,
					"SAS.IQ.DIMENSION_NAME");

			if (attributeValue != null) {
				returnValue = attributeValue;
			} else {
				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ."
						+ dataItem.getIdentityString()
						+ " "
						+ expression.toString());

				if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) {
					returnValue = ROLAPNamesUtil.getDimensionName(dataItem
							.getResultSetID());
				} else if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
					// The message is localized with the computational locale passed in, not the
					// JVM default.
					returnValue = getMessage("BusinessqueryOLAPMeasure.txt",
							computationalLocale);
				}
			}
		} else {
			MessageFormatter messageFormatter = getMessageFormatter("BusinessQueryOLAPNoExpressionSet.txt");

			_logger.error(expression.getClass().getCanonicalName() + " "
					+ dataItem.getIdentityString());
			_logger.error(messageFormatter.toString());

			throw new MetadataException(messageFormatter);
		}

		return returnValue;
	}

	/**
	 * Hierarchy name for expressions that are not physical items. OLAP-aware string expressions
	 * compute it from the locale and the model. Plain resource-aware expressions read the
	 * HIERARCHY_NAME extended attribute and log a warning when it is missing. Every other
	 * expression type yields null without an error.
	 */
	private static String gatherHierarchyName(Locale computationalLocale,
			BusinessModel businessModel, DataItem dataItem)
			throws MetadataException {
		String returnValue = null;
		Object obj = dataItem.getExpression();

		if (obj instanceof OLAPResourceAwareStringExpression) {
			OLAPResourceAwareStringExpression OLAPRASE = (OLAPResourceAwareStringExpression) obj;

			return OLAPRASE.getHierName(computationalLocale, businessModel);
		}

		if ((obj instanceof ResourceAwareStringExpression)) {
			returnValue = getExtendedAtributeValue(dataItem,
					"SAS.IQ.HIERARCHY_NAME");
			if (returnValue == null) {
				Object[] msgArgs2 = { dataItem.getIdentityString(),
						getMessage("BusinessQueryOLAPInvalidROLAPItem.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
						msgArgs2);

				_logger.warn(msF.toString());
			}
		}

		return returnValue;
	}

	/**
	 * Prefers the cube of the OLAP item behind the data item. When getOlapItem finds none, for
	 * example for a string expression with several resources, the model's cube is used. Connection
	 * failures during that fallback become MetadataException.
	 */
	public static String getCubeName(BusinessModel businessModel,
			DataItem dataItem) throws MetadataException {
		OlapItem olapItem = getOlapItem(dataItem);

		if (olapItem == null) {
			try {
				return OLAPConnectionInfoUtil.getCube(businessModel)
						.getCubeName();
			} catch (GenerationException ge) {
				MessageFormatter message = getMessageFormatter("BusinessQueryOLAPNoConnection.txt");

				_logger.error(dataItem.getIdentityString());
				_logger.error(message.toString(), ge);

				MetadataException me = new MetadataException(message, ge);

				throw me;
			}
		}

		return olapItem.getCubeName();
	}

	/**
	 * Builds the members set of the first real level of the dimension's default hierarchy. The
	 * loop stops at the hierarchy whose unique name equals the default name, ignoring case, or at
	 * the first hierarchy when there is no default. If no hierarchy matches, the last one examined
	 * is used. An AllLevel at the top is skipped, so levels [All, Year, Month] give Year's unique
	 * name plus ".MEMBERS". Metadata failures are logged and return null.
	 */
	private static String getDimensionExpression(Dimension dimension) {
		StringBuilder buildExpression = new StringBuilder();
		String defaultHierarchyName = null;

		try {
			defaultHierarchyName = dimension.getDefaultHierarchy();

			List hierarchies = dimension.getHierarchies();
			Iterator iterator = hierarchies.iterator();
			Hierarchy hierarchy = null;

			while (iterator.hasNext()) {
				hierarchy = (Hierarchy) iterator.next();

				String uniqueName = hierarchy.getHierarchyUniqueName();

				if ((defaultHierarchyName != null)
						&& (!defaultHierarchyName.equalsIgnoreCase(uniqueName)))
					continue;
				break;
			}

			List levels = null;

			levels = hierarchy.getLevels();

			Level topLevel = (Level) levels.get(0);

			if ((topLevel instanceof AllLevel)) {
				topLevel = (Level) levels.get(1);
			}

			String levelUniqueName = null;

			levelUniqueName = topLevel.getUniqueName();

			buildExpression.append(levelUniqueName).append(".MEMBERS");
		} catch (MetadataException e) {
			String message = IQDataServicesResourceBundle
					.getStringResource("MDXGenerationHierException.txt");

			_logger.warn(dimension.getIdentityString());
			_logger.warn(message, e);

			return null;
		}

		return buildExpression.toString();
	}

	/**
	 * Convenience overload that passes no connection.
	 */
	public static String getDimensionName(BusinessModel businessModel,
			DataItem dataItem) throws MetadataException {
		return getDimensionName(businessModel, dataItem, null);
	}

	/**
	 * Dimension name of a data item. Physical OLAP items report their own name. Fraction-of-total
	 * and time measures report the model's local measure name with its brackets removed.
	 * Everything else goes through gatherDimensionName.
	 */
	@SASScope
	public static String getDimensionName(BusinessModel businessModel,
			DataItem dataItem, ConnectionInterface connection)
			throws MetadataException {
		String returnValue = null;
		Object obj = dataItem.getExpression();
		Locale computationalLocale = businessModel.getComputationalLocale();

		if ((obj instanceof OlapItem)) {
			OlapItem olapItem = (OlapItem) obj;

			returnValue = olapItem.getDimensionName();
		}

		else if (((obj instanceof FractionOfTotalExpression))
				|| ((obj instanceof TimeExpressionMeasure)))
		{
			returnValue = MDXGenerationUtil.getLocalMeasure(businessModel,
					null);

			// Strips at most one leading "[" and one trailing "]", so "[Measures]" becomes
			// "Measures" and any inner brackets are kept.
			if (returnValue.substring(0, 1).equals("["))
				returnValue = returnValue.substring(1);
			if (returnValue.substring(returnValue.length() - 1).equals("]")) {
				returnValue = returnValue.substring(0, returnValue.length() - 1);
			}
		}

		else {
			returnValue = gatherDimensionName(businessModel, dataItem,
					connection, computationalLocale);
		}

		return returnValue;
	}

	/**
	 * Classifies an expression by a numeric code. Dimension, Hierarchy, Level, NamedSet and
	 * CalculatedMember give 3, Measure gives 2, OLAP-aware string expressions report their own
	 * code, and any other object that is not a resource-aware expression gives 4. A general
	 * resource-aware expression gives 2 when it references anything measure-like. Otherwise the
	 * result depends on whether the server properties find an aggregate function in its text, and
	 * with no server properties the method throws MetadataException.
	 */
	public static int getDimensionType(BusinessModel businessModel, Object obj)
			throws MetadataException {
		int returnValue;
		if ((!(obj instanceof Dimension)) && (!(obj instanceof Hierarchy))
				&& (!(obj instanceof Level)) && (!(obj instanceof NamedSet))
				&& (!(obj instanceof CalculatedMember))) {
			if ((obj instanceof Measure)) {
				returnValue = 2;
			} else if ((obj instanceof OLAPResourceAwareStringExpression)) {
				OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) obj;

				returnValue = olapRASE.getDimType();
			} else if ((obj instanceof ResourceAwareStringExpression)) {
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) obj;

				List resources = resourceExp.getResources(
						BusinessModelResource.class,
						65535);
				boolean isMeasure = false;

				// Scans the referenced resources and stops at the first Measure or physical OLAP
				// item, whose measure-dimension flag then decides the result alone. A data item
				// stops the scan only when it counts as a measure, meaning code 2, aggregate usage
				// or a user-typed aggregation; otherwise the scan moves on to the next resource.
				for (int i = 0; i < resources.size(); i++) {
					BusinessModelResource bmaResource = (BusinessModelResource) resources
							.get(i);

					if ((bmaResource instanceof Measure)) {
						isMeasure = true;

						break;
					}if ((bmaResource instanceof OlapItem)) {
						isMeasure = ((OlapItem) bmaResource)
								.isInMeasureDimension();

						break;
					}if ((bmaResource instanceof DataItem)) {
						DataItem da = (DataItem) bmaResource;

						// Recursion goes through the DataItem overload, so the nested item's
						// extended attributes are taken into account.
						if (getDimensionType(da, da.getExpression()) == 2) {
							isMeasure = true;

							break;
						}if (da.getUsage().equals(DataItemActionType.USAGE_AGGREGATE)) {
							isMeasure = true;

							break;
						}if (da.containsUserTypedAggregation()) {
							isMeasure = true;

							break;
						}
					}
				}

				if (isMeasure) {
					returnValue = 2;
					return returnValue;
				}

				ExpressionInterface expr = (ExpressionInterface) obj;
				// With no measure references found, the expression text is resolved against
				// business and physical scope and searched for an aggregate function. Text that
				// contains one gives 2 and plain text gives 3.
				ServerProperties sp = businessModel.getServerProperties();

				if (sp != null) {
					String text = StringExpressionUtil.getInstance().getText(
							expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
							businessModel);

					boolean hasEmbeddedAgg = sp.containsAggregateFunction(text);

					if (hasEmbeddedAgg) {
						returnValue = 2;
					} else {
						returnValue = 3;
					}

					_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ."
							+ obj.getClass().getCanonicalName());

					return returnValue;

				}

				// Reached only when the model has no server properties, so the aggregate test
				// cannot run.
				Object[] msgArgs2 = {
						obj.toString(),
						"This is an unusual use of BusinessQueryOLAPUtil." };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
						msgArgs2);

				_logger.error(obj.getClass().getCanonicalName());
				_logger.error(msF.toString());

				throw new MetadataException(msF);
			} else {
				returnValue = 4;
			}
		} else {
			returnValue = 3;
		}
		return returnValue;
	}

	/**
	 * Variant that also looks at the data item. OLAP-aware string expressions and physical items
	 * use the model-level overload. Other resource-aware expressions and column-structured items
	 * read DIMENSION_TYPE from the extended attributes, and without it fall back to usage:
	 * aggregate usage gives 2 and anything else gives 3.
	 */
	@SASScope
	public static int getDimensionType(DataItem dataItem, Object obj)
			throws MetadataException {
		int returnValue;
		if ((obj instanceof OLAPResourceAwareStringExpression)) {
			returnValue = getDimensionType(dataItem.getBusinessModel(), obj);
		} else if ((obj instanceof ResourceAwareStringExpression)
				|| (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)) {
			String attributeValue = getExtendedAtributeValue(dataItem,
					"SAS.IQ.DIMENSION_TYPE");

			if (attributeValue != null) {
				// The attribute must be an integer string. Only blankness was checked, and the
				// value comes back untrimmed, so " 2" or any other non-numeric text makes parseInt
				// throw NumberFormatException.
				returnValue = Integer.parseInt(attributeValue);
			} else {
				if (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
					returnValue = 2;
				} else {
					returnValue = 3;
				}

				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ."
						+ dataItem.getIdentityString()
						+ " "
						+ obj.toString());
			}
		} else {
			returnValue = getDimensionType(dataItem.getBusinessModel(), obj);
		}
		return returnValue;
	}

	/**
	 * Asks the shared OLAPServerUtilities instance for the hierarchy's MDX, starting at the given
	 * level, and appends ".MEMBERS". The metadata interface is stored on that shared instance just
	 * before the call and stays there for later callers. A null answer throws MetadataException.
	 */
	private static String getHierarchyExpression(Hierarchy hierarchy,
			String startingLevelName, MetadataInterface metaI)
			throws MetadataException {
		StringBuilder buildExpression = new StringBuilder();
		OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();

		olapServerUtil.setMetadataInterace(metaI);

		String hierName = null;

		hierName = olapServerUtil.getHierarchyExpression(hierarchy,
				startingLevelName);

		if (hierName == null) {
			MessageFormatter messageFormatter = getMessageFormatter("BusinessqueryOLAPNullHier.txt");

			_logger.error(hierarchy.getIdentityString());
			_logger.error(messageFormatter.toString());

			throw new MetadataException(messageFormatter);
		}

		buildExpression.append(hierName).append(".MEMBERS");

		return buildExpression.toString();
	}

	/**
	 * Hierarchy name of a data item, which cleanUpNullRolesInQuery uses to group items. A
	 * dimension yields the unique name of its first listed hierarchy, not its default one, or its
	 * dimension name when it has no hierarchies. A qualified level yields its owning hierarchy's
	 * unique name. Hierarchies, named sets, calculated members and measures yield their own unique
	 * names, and other OLAP items yield null. Fraction-of-total and time measures return the local
	 * measure name with its brackets kept, unlike getDimensionName.
	 */
	public static String getHierarchyName(BusinessModel businessModel,
			DataItem dataItem) throws MetadataException {
		Locale computationalLocale = businessModel.getComputationalLocale();
		String returnValue = null;
		Object obj = dataItem.getExpression();

		if ((obj instanceof OlapItem)) {
			OlapItem olapItem = (OlapItem) obj;
			if ((olapItem instanceof Dimension)) {
				Dimension dimension = (Dimension) olapItem;

				returnValue = dimension.getDimensionName();

				List hierarchies = dimension.getHierarchies();

				if ((hierarchies != null) && (hierarchies.size() > 0)) {
					Hierarchy defaultHierarchy = (Hierarchy) hierarchies.get(0);

					returnValue = defaultHierarchy.getUniqueName();
				}
			} else if ((olapItem instanceof Hierarchy)) {
				returnValue = olapItem.getUniqueName();
			} else if ((olapItem instanceof QualifiedLevel)) {
				QualifiedLevel qLevel = (QualifiedLevel) olapItem;
				Hierarchy hierarchy = qLevel.getOwningHierarchy();

				returnValue = hierarchy.getUniqueName();
			} else if ((olapItem instanceof OMANamedSet)) {
				OMANamedSet namedSet = (OMANamedSet) olapItem;
				returnValue = namedSet.getUniqueName();

			} else if ((olapItem instanceof CalculatedMember)) {
				CalculatedMember namedSet = (CalculatedMember) olapItem;
				returnValue = namedSet.getUniqueName();
			} else if ((olapItem instanceof Measure)) {
				Measure measure = (Measure) olapItem;
				returnValue = measure.getUniqueName();
			}
		} else if (((obj instanceof FractionOfTotalExpression))
				|| ((obj instanceof TimeExpressionMeasure))) {
			returnValue = MDXGenerationUtil.getLocalMeasure(
					dataItem.getBusinessModel(), null);
		} else if ((obj instanceof OLAPResourceAwareStringExpression)) {
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) obj;

			return olapRASE.getHierName(computationalLocale, businessModel);

		}

		else {
			returnValue = gatherHierarchyName(computationalLocale,
					businessModel, dataItem);
		}

		return returnValue;
	}

	/**
	 * Level unique name followed by ".MEMBERS". A metadata failure is logged and returns null,
	 * which buildOLAPExpression then returns.
	 */
	private static String getLevelExpression(Level level) {
		StringBuilder buildExpression = new StringBuilder();
		String levelUniqueName = null;

		try {
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException e) {
			String message = IQDataServicesResourceBundle
					.getStringResource("MDXGenerationLevelNameException.txt");

			_logger.warn(level.getIdentityString());
			_logger.warn(message, e);

			return null;
		}

		buildExpression.append(levelUniqueName).append(".MEMBERS");

		return buildExpression.toString();
	}

	/**
	 * Measures are referenced by unique name alone, with no members suffix; a metadata failure
	 * gives null.
	 */
	private static String getMeasureExpression(Measure measure) {
		String levelName = null;

		try {
			levelName = measure.getUniqueName();
		} catch (MetadataException e) {
			String message = IQDataServicesResourceBundle
					.getStringResource("MDXGenerationMeasureLevelNameException.txt");

			_logger.warn(measure.getIdentityString());
			_logger.warn(message, e);

			return null;
		}

		return levelName;
	}

	/**
	 * Measure reference for a data item. A physical measure gives its measure unique name, and a
	 * resource-aware string expression gives a member name under the local measure built from the
	 * item's label. Other OLAP items and expressions give null. With local measure "[Measures]"
	 * and label "Profit" the result is "[Measures].[&_Profit] ", trailing space included.
	 */
	public static String getMeasureName(BusinessModel businessModel,
			DataItem dataItem) throws MetadataException {
		Object obj = dataItem.getExpression();

		if ((obj instanceof OlapItem)) {
			if ((obj instanceof Measure)) {
				Measure measure = (Measure) obj;

				return measure.getMeasureUniqueName();
			}
		} else if ((obj instanceof ResourceAwareStringExpression)) {
			StringBuilder label = new StringBuilder();

			label.append(MDXGenerationUtil.getLocalMeasure(businessModel, null))
					.append(".[").append("&_").append(dataItem.getLabel())
					.append("] ");

			return label.toString();
		}

		return null;
	}

	/**
	 * These helpers resolve keys against IQMetadataResourceBundle, while several methods here read
	 * IQDataServicesResourceBundle directly, so a key must exist in the bundle its call site uses.
	 */
	@SASScope
	protected static String getMessage(String key) {
		return IQMetadataResourceBundle.getStringResource(key);
	}

	@SASScope
	protected static String getMessage(String key, Locale locale) {
		return IQMetadataResourceBundle.getStringResource(key, locale);
	}

	@SASScope
	protected static String getMessage(String key, Object[] args) {
		return IQMetadataResourceBundle.getMessageString(key, args);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(String key,
			Object[] args) {
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}

	/**
	 * Metadata interface for a model. It is delegated to the first DataSelection the model holds.
	 * When the model holds none, it is created over a new selection from DataSelectionFactory
	 * after checking that the model itself is OLAP. A null model, a null factory result, a
	 * non-OLAP model, a connection failure and a null interface all throw ExecutionException.
	 */
	private static Object getMetadata(BusinessModel model)
			throws ExecutionException, MetadataException {
		Object metadata = null;
		DataSelection dataSelection = null;

		if (model != null) {
			List dataSelections = model.getObjects(65535,
					DataSelection.class);

			if (dataSelections.size() > 0) {
				metadata = getMetadata((DataSelection) dataSelections.get(0));

				return metadata;
			} else {
				dataSelection = DataSelectionFactory.newDataSelection(model);
			}

			if (dataSelection != null) {
				try {
					// The model's structure is checked on this path, while the delegated path
					// checks the selection's structure.
					if (!model.getStructure().isOLAP()) {
						String stringResource = IQDataServicesResourceBundle
								.getStringResource("MetadataProviderNoValidModel.txt");

						_logger.error(model.getIdentityString());
						_logger.error(stringResource);

						throw new ExecutionException(stringResource);
					}

					OLAPConnectionResource olapConnection = OLAPConnectionResource(
							model, dataSelection);

					metadata = olapConnection.createMetadataInterface(model);
				} catch (GenerationException e) {
					String stringResource = IQDataServicesResourceBundle
							.getStringResource("MetadataProviderNoMetadata.txt");

					_logger.error(model.getIdentityString());
					_logger.error(stringResource, e);

					throw new ExecutionException(e, stringResource);
				}

				if (metadata == null) {
					String stringResource = IQDataServicesResourceBundle
							.getStringResource("MetadataProviderNoMetadata.txt");

					_logger.error(model.getIdentityString());
					_logger.error(stringResource);

					throw new ExecutionException(stringResource);
				}

				return metadata;
			}

			// Reached when the factory returned null.
			String stringResource = IQDataServicesResourceBundle
					.getStringResource("MetadataProviderNullModel.txt");

			_logger.error(model.getIdentityString());
			_logger.error(stringResource);

			throw new ExecutionException(stringResource);
		}

		String stringResource = IQDataServicesResourceBundle
				.getStringResource("MetadataProviderNullModel.txt");

		_logger.error(stringResource);

		throw new ExecutionException(stringResource);
	}

	/**
	 * Opens a connection for the selection's model and asks it for a metadata interface. The
	 * selection must be OLAP, and connection failures or a null result throw ExecutionException.
	 */
	private static Object getMetadata(DataSelection dataSelection)
			throws ExecutionException, MetadataException {
		MetadataInterface metadata = null;

		if (dataSelection != null) {
			try {
				BusinessModel model = dataSelection.getBusinessModel();
				if (!dataSelection.getStructure().isOLAP()) {
					String stringResource = IQDataServicesResourceBundle
							.getStringResource("MetadataProviderNoValidModel.txt");

					_logger.error(dataSelection.getIdentityString());
					_logger.error(stringResource);

					throw new ExecutionException(stringResource);
				}

				OLAPConnectionResource olapConnection = OLAPConnectionResource(
						model, dataSelection);

				metadata = olapConnection.createMetadataInterface(model);
			} catch (GenerationException e) {
				String stringResource = IQDataServicesResourceBundle
						.getStringResource("MetadataProviderNoMetadata.txt");

				_logger.error(dataSelection.getIdentityString());
				_logger.error(stringResource);

				throw new ExecutionException(e, stringResource);
			}

			if (metadata == null) {
				String stringResource = IQDataServicesResourceBundle
						.getStringResource("MetadataProviderNoMetadata.txt");

				_logger.error(dataSelection.getIdentityString());
				_logger.error(stringResource);

				throw new ExecutionException(stringResource);
			}

			return metadata;
		}

		String stringResource = IQDataServicesResourceBundle
				.getStringResource("MetadataProviderNullModel.txt");

		_logger.error(stringResource);

		throw new ExecutionException(stringResource);
	}

	/**
	 * Public entry point for a server metadata interface; it accepts a DataSelection,
	 * BusinessQuery or BusinessModel, and any other type throws ExecutionException. The interface
	 * is handed back with releaseMetadataInterface. Within this class, filterOutRaggedDataItems
	 * and getUniqueNameWithHierarchyAllMember release it in finally blocks.
	 */
	public static MetadataInterface getMetadataInterface(Object iqObject)
			throws ExecutionException, MetadataException {
		MetadataInterface metadata = null;

		// DataSelection is tested first, so an object that is also of a later type takes the
		// selection path.
		if ((iqObject instanceof DataSelection)) {
			metadata = (MetadataInterface) getMetadata((DataSelection) iqObject);
		} else if ((iqObject instanceof BusinessQuery)) {
			metadata = (MetadataInterface) getMetadata((DataSelection) iqObject);
		} else if ((iqObject instanceof BusinessModel)) {
			metadata = (MetadataInterface) getMetadata((BusinessModel) iqObject);
		} else {
			String stringResource = IQDataServicesResourceBundle
					.getStringResource("MetadataProviderNoValidiqObject.txt");

			_logger.error(iqObject.getClass().getCanonicalName() + " "
					+ iqObject.toString());
			_logger.error(stringResource);

			throw new ExecutionException(stringResource);
		}

		if (metadata == null) {
			String stringResource = IQDataServicesResourceBundle
					.getStringResource("MetadataProviderNoMetadata.txt");

			_logger.error(iqObject.toString());
			_logger.error(stringResource);

			throw new ExecutionException(stringResource);
		}

		return metadata;
	}

	/**
	 * Data set for a model, built over its first DataSelection or over a new one from the factory.
	 * A null model returns null, which the public overload then reports as an error.
	 */
	private static Object getOLAPDataSet(BusinessModel model)
			throws IQueryServicesException {
		Object olapSet = null;
		DataSelection dataSelection = null;

		if (model != null) {
			List dataSelections = model.getObjects(65535,
					DataSelection.class);

			if (dataSelections.size() > 0) {
				olapSet = getOLAPDataSet((DataSelection) dataSelections.get(0));
			} else {
				dataSelection = DataSelectionFactory.newDataSelection(model);

				olapSet = getOLAPDataSet(dataSelection);
			}
		}

		return olapSet;
	}

	/**
	 * Creates the OLAP data set for an OLAP selection with the default constructor behaviour and
	 * links it to its connection. For a look-through selection, the connection's saved filter
	 * state under the matching cache key is applied to the new data set. Generation and OLAP
	 * failures both become IQueryServicesException.
	 */
	private static Object getOLAPDataSet(DataSelection model)
			throws IQueryServicesException {
		IQOLAPDataSetInterface olapDataSet = null;

		if (model != null) {
			try {
				if (!model.getStructure().isOLAP()) {
					String stringResource = IQDataServicesResourceBundle
							.getStringResource("MetadataProviderNoValidModel.txt");

					_logger.error(model.getIdentityString());
					_logger.error(stringResource);

					throw new IQueryServicesException(stringResource);
				}

				OLAPConnectionResource olapConnection = OLAPConnectionResource(
						model.getBusinessModel(), model);

				olapDataSet = olapConnection.createOLAPDataSet(
						model,
						"DEFAULT_CONSTRUCTOR_BEHAVIOR",
						null);

				// Links the data set to the connection when creation did not, so
				// releaseOLAPDataSet can find the connection later.
				if (((olapDataSet instanceof IQOLAPDataSet))
						&& (((IQOLAPDataSet) olapDataSet).getRelatedConnection() == null)) {
					((IQOLAPDataSet) olapDataSet)
							.setRelatedConnection(olapConnection);
				}

				// The cache key is built from the same behaviour string that was used to create
				// the data set above.
				String cacheKey = MDXGenerationUtil.buildCacheKey(model,
						"DEFAULT_CONSTRUCTOR_BEHAVIOR");

				if ((model instanceof LookThroughDataSelection)
						&& (olapConnection.isFilterToBeApplied(cacheKey))) {
					olapConnection.applyFilterStateOnCube(model, cacheKey,
							olapDataSet, null);
				}

				return olapDataSet;
			} catch (GenerationException e) {
				String stringResource = IQDataServicesResourceBundle
						.getStringResource("MetadataProviderNoMetadata.txt");

				_logger.error(model.getIdentityString());
				_logger.error(stringResource, e);

				throw new IQueryServicesException(stringResource, e);
			} catch (OLAPException e) {
				String stringResource = IQDataServicesResourceBundle
						.getStringResource("MetadataProviderNoMetadata.txt");

				_logger.error(model.getIdentityString());
				_logger.error(stringResource, e);

				throw new IQueryServicesException(stringResource, e);
			}

		}

		String stringResource = IQDataServicesResourceBundle
				.getStringResource("MetadataProviderNullModel.txt");

		_logger.error(stringResource);

		throw new IQueryServicesException(stringResource);
	}

	/**
	 * Public entry point for an OLAP data set from a DataSelection, BusinessQuery or
	 * BusinessModel. Null, any other type and a null result all throw IQueryServicesException. The
	 * data set is handed back with releaseOLAPDataSet. Unlike the private helpers, this method
	 * takes its messages from IQMetadataResourceBundle.
	 */
	public static OLAPDataSetInterface getOLAPDataSet(Object iqObject)
			throws IQueryServicesException {
		if (iqObject == null) {
			String message = getMessage("MetadataProviderNoValidiqObject.txt");

			_logger.error(message);

			throw new IQueryServicesException(message);
		}

		OLAPDataSetInterface olapDataSet = null;
		try {
			if ((iqObject instanceof DataSelection)) {
				olapDataSet = (OLAPDataSet) getOLAPDataSet((DataSelection) iqObject);
			} else if ((iqObject instanceof BusinessQuery)) {
				olapDataSet = (OLAPDataSet) getOLAPDataSet((DataSelection) iqObject);
			} else if ((iqObject instanceof BusinessModel)) {
				olapDataSet = (OLAPDataSet) getOLAPDataSet((BusinessModel) iqObject);
			} else {
				String message = getMessage("MetadataProviderNoValidiqObject.txt");

				_logger.error(iqObject.getClass().getCanonicalName() + " "
						+ iqObject);
				_logger.error(message);

				throw new IQueryServicesException(message);
			}

			if (olapDataSet == null) {
				String message = getMessage("MetadataProviderNoMetadata.txt");

				_logger.error(iqObject.getClass().getCanonicalName() + " "
						+ iqObject);
				_logger.error(message);

				throw new IQueryServicesException(message);
			}
		} catch (MetadataException e) {
			// A MetadataException from the helpers is rewrapped, and the object's class and text
			// are logged for context.
			String message = getMessage("MetadataProviderNoMetadata.txt");

			_logger.error(iqObject.getClass().getCanonicalName() + " "
					+ iqObject);
			_logger.error(message, e);

			throw new IQueryServicesException(message, e);
		}

		return olapDataSet;
	}

	/**
	 * Finds the single physical OLAP item behind a data item. Physical items return themselves. A
	 * resource-aware string expression must reference exactly one model resource, otherwise the
	 * result is null. That resource is followed through nested data items, returned directly for
	 * dimensions, hierarchies, levels and measures, and replaced by its owning hierarchy for OMA
	 * named sets and calculated members. Other expression types give null.
	 */
	@SASScope
	public static OlapItem getOlapItem(DataItem dataItem)
			throws MetadataException {
		OlapItem returnValue = null;
		Object obj = dataItem.getExpression();

		if ((obj instanceof OlapItem)) {
			returnValue = (OlapItem) obj;
		} else if ((obj instanceof ResourceAwareStringExpression)) {
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) obj;

			List resources = resourceExp.getResources(
					BusinessModelResource.class,
					65535);

			// Zero or several resources mean no single OLAP item can be named, and callers such as
			// getCubeName then fall back to the model's cube.
			if ((resources.size() == 0) || (resources.size() > 1)) {
				return returnValue;
			}

			BusinessModelResource bmaResource = null;

			Iterator it = resources.iterator();

			// With exactly one resource, the loop sees only that element, so bmaResource holds it
			// whether or not it matches the type list.
			while (it.hasNext()) {
				bmaResource = (BusinessModelResource) it.next();

				if (((bmaResource instanceof DataItem))
						|| ((bmaResource instanceof Dimension))
						|| ((bmaResource instanceof Hierarchy))
						|| ((bmaResource instanceof Level))
						|| ((bmaResource instanceof NamedSet))
						|| ((bmaResource instanceof CalculatedMember))
						|| ((bmaResource instanceof Measure)))
					break;
			}
			// Only a null list element reaches this error.
			if (bmaResource == null) {
				throw new MetadataException(
						getMessageFormatter("BusinessQueryOLAPUtilNoOLAPResourcesFound.txt"));
			}

			// A NamedSet or CalculatedMember that is not the OMA variant matches none of the tests
			// below and yields null.
			if ((bmaResource instanceof DataItem)) {
				DataItem di = (DataItem) bmaResource;

				returnValue = getOlapItem(di);

				return returnValue;
			}if ((bmaResource instanceof Dimension)) {
				returnValue = (OlapItem) bmaResource;

				return returnValue;
			}if ((bmaResource instanceof Hierarchy)) {
				returnValue = (OlapItem) bmaResource;

				return returnValue;
			}if ((bmaResource instanceof Level)) {
				returnValue = (OlapItem) bmaResource;

				return returnValue;
			}if ((bmaResource instanceof Measure)) {
				returnValue = (OlapItem) bmaResource;

				return returnValue;
			}if ((bmaResource instanceof OMANamedSet)) {
				OMANamedSet namedSet = (OMANamedSet) bmaResource;

				Hierarchy hierarchy = namedSet.getOwningHierarchy();

				returnValue = hierarchy;

				return returnValue;
			}if ((bmaResource instanceof OMACalculatedMember)) {
				OMACalculatedMember calcName = (OMACalculatedMember) bmaResource;

				Hierarchy hierarchy = calcName.getOwningHierarchy();

				returnValue = hierarchy;
			}

		}

		return returnValue;
	}

	/**
	 * Unique name of a physical dimension, or null with a logged warning on metadata failure. The
	 * getPhys* helpers share this contract and supply the substitution map in buildOLAPExpression.
	 */
	public static String getPhysDimensionName(Dimension dimension) {
		String dimensionName = null;
		try {
			dimensionName = dimension.getUniqueName();
		} catch (MetadataException e) {
			String message = getMessage("BusinessQueryOLAPNoDimensionName.txt");

			_logger.warn(dimension.getIdentityString());
			_logger.warn(message, e);

			return null;
		}

		return dimensionName;
	}

	@SASScope
	public static String getPhysHierarchyName(Hierarchy hierarchy) {
		try {
			return hierarchy.getUniqueName();
		} catch (MetadataException e) {
			String message = getMessage("BusinessQueryOLAPUtilGetUniqueHierarchyNameFailure.txt");

			_logger.warn(hierarchy.getIdentityString());
			_logger.warn(message, e);
		}
		return null;
	}

	/**
	 * Uses the level unique name, the same text getLevelExpression uses before adding ".MEMBERS".
	 */
	@SASScope
	public static String getPhysLevelName(Level level) {
		try {
			return level.getLevelUniqueName();
		} catch (MetadataException e) {
			String message = getMessage("BusinessQueryOLAPUtilGetHierarchyLevelNameFailure.txt");

			_logger.warn(level.getIdentityString());
			_logger.warn(message, e);
		}
		return null;
	}

	/**
	 * Uses getUniqueName, whereas getMeasureName uses getMeasureUniqueName.
	 */
	@SASScope
	public static String getPhysMeasureName(Measure measure) {
		try {
			return measure.getUniqueName();
		} catch (MetadataException e) {
			String message = getMessage("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt");

			_logger.warn(measure.getIdentityString());
			_logger.warn(message, e);
		}
		return null;
	}

	/**
	 * Starting level name of a hierarchy item, or null after a logged warning; a null is passed on
	 * to the hierarchy expression builder.
	 */
	private static String getStartingLevel(DataItem dataItem) {
		try {
			return dataItem.getStartingLevelName();
		} catch (MetadataException e) {
			String message = getMessage("BusinessqueryOLAPMetadataExcStarting.txt");

			_logger.warn(dataItem.getIdentityString());
			_logger.warn(message, e);
		}

		return null;
	}

	/**
	 * Unique name of the all member of the hierarchy a data item uses, or null when none can be
	 * found. Any referenced resource with unusability reasons makes the result null. Measures give
	 * null, and OLAP-aware string expressions report their own all member. Resource-aware and
	 * column items use extended attributes: with dimension and hierarchy names the server
	 * hierarchy's top member is checked, and without a dimension name a ROLAP all-member name is
	 * derived from the result-set ID.
	 */
	public static String getUniqueNameWithHierarchyAllMember(DataItem dataItem)
			throws MetadataException {
		String returnValue = null;

		boolean isUsable = true;
		List resources = dataItem.getResources(BusinessModelResource.class,
				65535);
		Iterator it = resources.iterator();

		// Stops at the first unusable resource and logs each of its reasons as a warning.
		while ((it.hasNext()) && (isUsable)) {
			BusinessModelResource bmr = (BusinessModelResource) it.next();
			List reasons = bmr.getReasonsUnusable();

			if (reasons.size() > 0) {
				isUsable = false;

				StringBuilder buffer = new StringBuilder();

				buffer.append(
						IQDataServicesResourceBundle
								.getStringResource("MDXGenerationNotValidReasons.txt"))
						.append(MDXGenerationUtil.NEWLINE);

				_logger.warn(buffer.toString());

				Iterator iterator = reasons.iterator();

				while (iterator.hasNext()) {
					Reason reason = (Reason) iterator.next();

					_logger.warn(reason.getReasonString());

					buffer.append(reason.getReasonString());

					if (iterator.hasNext()) {
						buffer.append(MDXGenerationUtil.NEWLINE);
					}
				}
			}
		}

		if (!isUsable) {
			return null;
		}
		ExpressionInterface expression = dataItem.getExpression();

		if ((expression instanceof Measure)) {
			returnValue = null;
		} else if ((expression instanceof OLAPResourceAwareStringExpression)) {
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expression;

			returnValue = olapRASE.getAllMember();
		} else if ((expression instanceof ResourceAwareStringExpression)
				|| (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)) {
			String v92OlapIsMeasure = getExtendedAtributeValue(dataItem,
					"SAS.IQ.IS_MEASURE");

			// Boolean.valueOf accepts "true" in any letter case; any other value, such as "yes",
			// means the item is not a measure.
			boolean isMeasure = (v92OlapIsMeasure != null)
					&& (Boolean.valueOf(v92OlapIsMeasure).booleanValue());

			if (isMeasure) {
				returnValue = null;
			} else {
				String v92OlapDimensionName = getExtendedAtributeValue(
						dataItem, "SAS.IQ.DIMENSION_NAME");

				if (v92OlapDimensionName != null) {
					String v92OlapHierarchyName = getExtendedAtributeValue(
							dataItem, "SAS.IQ.HIERARCHY_NAME");

					// Both names are required; a dimension name without a hierarchy name gives
					// null and the error log below.
					if (v92OlapHierarchyName == null) {
						returnValue = null;
					} else {
						MetadataInterface olapMeta = null;

						try {
							BusinessModel businessModel = dataItem
									.getBusinessModel();

							olapMeta = getMetadataInterface(businessModel);

							DataSourceCube dsCube = OLAPConnectionInfoUtil
									.getCube(businessModel);
							String cubeName = dsCube.getCubeName();

							// Looks the hierarchy up by cube, unique dimension name and unique
							// hierarchy name together.
							Filter filter = new Filter();

							filter.setCubeName(cubeName);
							filter.setUniqueDimensionName(v92OlapDimensionName);
							filter.setUniqueHierarchyName(v92OlapHierarchyName);

							HierarchyInterface olapHierarchy = olapMeta
									.getHierarchy(filter);

							if (olapHierarchy == null) {
								returnValue = null;
							} else {
								MemberInterface topMember = olapHierarchy
										.getTopMember();
								// member type 2 marks the hierarchy's all member
								if ((topMember != null)
										&& (topMember.getType() == 2))
									returnValue = topMember.getUniqueName();
								else {
									returnValue = null;
								}
							}
						} catch (MetadataException me) {
							// MetadataException is rethrown as it is, so only the other failure
							// types get wrapped.
							throw me;
						} catch (IQueryServicesException e) {
							String stringResource = IQDataServicesResourceBundle
									.getStringResource("OLAPStrategyNoMetadataI.txt");

							_logger.error(dataItem.getIdentityString());
							_logger.error(stringResource, e);

							MetadataException ee = new MetadataException(e,
									stringResource);

							throw ee;
						} catch (OLAPException oe) {
							MessageFormatter messageFormatter = getMessageFormatter("BusinessQueryOLAPNoConnection.txt");

							_logger.error(dataItem.getIdentityString());
							_logger.error(messageFormatter.toString(), oe);

							MetadataException me = new MetadataException(
									messageFormatter, oe);

							throw me;
						} finally {
							if (olapMeta != null) {
								releaseMetadataInterface(olapMeta);
							}
						}
					}
					// Logged only on the attribute path, for a missing hierarchy name, an unknown
					// hierarchy or a top member that is not the all member.
					if (returnValue == null) {
						Object[] msgArgs2 = {
								expression.toString(),
								IQMetadataResourceBundle
										.getStringResource("BusinessQueryOLAPInvalidROLAPItem.txt") };

						ArrayMessageFormatter msF = new ArrayMessageFormatter(
								2, msgArgs2);

						_logger.error(msF.toString());
					}
				} else {
					// Items without a dimension attribute get an all-member name derived from
					// their result-set ID.
					String rsid = dataItem.getResultSetID();

					returnValue = ROLAPNamesUtil.getAllMemberUniqueName(rsid);
				}
			}
		} else {
			returnValue = null;
		}

		return returnValue;
	}

	/**
	 * Reads one extended attribute of a data item as text. It returns null when the item has no
	 * attributes, the key is missing, the value is null or blank, or anything throws. The blank
	 * test trims, but the returned string is the untrimmed toString, so " 3 " comes back as " 3 "
	 * while "   " gives null.
	 */
	private static String getExtendedAtributeValue(DataItem item,
			String attributeName) {
		String returnValue = null;

		MDXGenerationUtil
				.applyDebugStatement("Looking for attribute - " + attributeName,
						com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
		MDXGenerationUtil.applyDebugStatement(
				"    item = " + item.getIdentityString(),
				com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
		try {
			EntityInterface entity = item.getExtendedAttributes();

			if (entity != null) {
				Object attributeValue = null;
				// A missing key surfaces as NoSuchElementException, which is logged and treated as
				// an absent value.
				try {
					attributeValue = entity.getAttribute(attributeName);
				} catch (NoSuchElementException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}

				if ((attributeValue != null)
						&& (attributeValue.toString().trim().length() > 0)) {
					returnValue = attributeValue.toString();

					MDXGenerationUtil
							.applyDebugStatement("Found attribute - "
									+ attributeName + ", value = "
									+ returnValue,
									com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
				}
			}
		} catch (Exception e) {
			// Every other failure is logged at error and at debug level, and the result is null.
			_logger.error(e.getLocalizedMessage(), e);

			_logger.debug("Error getting extended attribute.", e);
		}

		return returnValue;
	}

	/**
	 * Decides whether a data item belongs to the measure dimension. Fraction-of-total and time
	 * measures always do, and OLAP-aware string expressions answer for themselves. Other
	 * resource-aware expressions and column items use the IS_MEASURE attribute, or aggregate usage
	 * when it is missing. Physical items found by getOlapItem report their own flag, and anything
	 * else logs a warning and gives false.
	 */
	public static boolean isInMeasureDimension(BusinessModel businessModel,
			DataItem dataItem) throws MetadataException {
		boolean returnValue = false;
		// Resolved before the type tests, so a MetadataException from getOlapItem propagates even
		// when an earlier branch would decide the answer.
		OlapItem olapItem = getOlapItem(dataItem);
		ExpressionInterface expression = dataItem.getExpression();
		if (((expression instanceof FractionOfTotalExpression))
				|| ((expression instanceof TimeExpressionMeasure)))
			returnValue = true;
		else if ((expression instanceof OLAPResourceAwareStringExpression)) {
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expression;

			returnValue = olapRASE.isMeasure();
		} else if ((expression instanceof ResourceAwareStringExpression)
				|| (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)) {
			String attributeValue = getExtendedAtributeValue(dataItem,
					"SAS.IQ.IS_MEASURE");

			if (attributeValue != null) {
				returnValue = Boolean.valueOf(attributeValue).booleanValue();
			} else {
				returnValue = dataItem.getUsage().equals(
						DataItemActionType.USAGE_AGGREGATE);

				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ."
						+ dataItem.getIdentityString()
						+ " "
						+ expression.toString());
			}
		} else if (olapItem != null) {
			returnValue = olapItem.isInMeasureDimension();
		} else {
			_logger.warn("This is object type could not be identified"
					+ expression.getExpressionType()
					+ " "
					+ dataItem.getIdentityString());
		}

		return returnValue;
	}

	/**
	 * Factory for the connection used throughout this class. It builds a RetrievalPolicy with
	 * policy value 0 and connection lifetime 1, finds the cube and its logical server from the
	 * business model, and asks OLAPConnectionInfoUtil for a connection resource in the selection's
	 * computational locale. Lookup failures surface as GenerationException.
	 */
	private static OLAPConnectionResource OLAPConnectionResource(
			BusinessModel model, DataSelection dataSelection)
			throws GenerationException {
		Locale computationalLocale = dataSelection.getComputationalLocale();
		RetrievalPolicy policy = new RetrievalPolicy();

		policy.setPolicyValue(0);

		policy.getConnectionConfiguration().setConnectionLifetime(1);

		DataSourceCube dataCube = OLAPConnectionInfoUtil.getCube(model);
		LogicalServerInterface server = OLAPConnectionInfoUtil
				.getLogicalServer(dataCube);

		return OLAPConnectionInfoUtil.getOLAPConnectionResource(dataSelection,
				server, policy, computationalLocale);
	}

	/**
	 * Hands a metadata interface back to the connection that created it. Only IQMetadataInterface
	 * instances carry that link. Any other object, null included, just logs a warning, and an
	 * interface with no related connection is left alone without a message.
	 */
	public static void releaseMetadataInterface(
			MetadataInterface metadataInterface) {
		if ((metadataInterface instanceof IQMetadataInterface)) {
			IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metadataInterface;

			OLAPConnectionResource olapConnection = iqMetadataInterface
					.getRelatedConnection();

			if (olapConnection != null) {
				olapConnection
						.releaseMetadataInterfaceFromISession(iqMetadataInterface);
			}
		} else {
			_logger.warn(getMessage("BusinessqueryOLAPBadIQMetdataInterface.txt"));
		}
	}

	/**
	 * Same contract for data sets; getOLAPDataSet sets the related connection when creation did
	 * not, so this call can find it.
	 */
	public static void releaseOLAPDataSet(OLAPDataSetInterface olapDataSet) {
		if ((olapDataSet instanceof IQOLAPDataSetInterface)) {
			IQOLAPDataSetInterface iqOLAPDataSet = (IQOLAPDataSetInterface) olapDataSet;

			OLAPConnectionResource olapConnection = iqOLAPDataSet
					.getRelatedConnection();

			if (olapConnection != null) {
				olapConnection.releaseOLAPDataSetFromISession(iqOLAPDataSet);
			}
		} else {
			_logger.warn(getMessage("BusinessqueryOLAPBadIQOLAPDataInterface.txt"));
		}
	}

	/**
	 * Text inside the first bracket pair, so "[Time].[Year]" gives "Time". The string must contain
	 * a "[" with a "]" after it, otherwise substring throws StringIndexOutOfBoundsException.
	 */
	private static String getDimensionStringFromString(String inString) {
		String part = inString.substring(inString.indexOf("["));

		return part.substring(1, part.indexOf("]"));
	}

	/**
	 * Decides whether a filter reference should be rewritten for a replacement resource, comparing
	 * names while ignoring case. A data item is matched through its OMAHierarchy expression or
	 * through the hierarchy or dimension of its OLAP-aware string expression. A hierarchy is
	 * matched directly or through its owning dimension. An unresolved replacement, an unhandled
	 * pairing or a metadata failure gives false; the first and the last also log a warning.
	 */
	@SASScope
	public static boolean shouldReplaceStringInFilter(Object whatToCompare,
			Object newObject) {
		boolean returnValue = false;
		if (((newObject instanceof PhysicalResource))
				&& (((PhysicalResource) newObject).isUnresolved())) {
			_logger.warn(IQMetadataResourceBundle
					.getStringResource("BusinessqueryOLAPUnResolvedReplacement.txt"));
		} else
			try {
				if (((whatToCompare instanceof DataItem))
						&& ((newObject instanceof OMAHierarchy))) {
					ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare)
							.getExpression();

					if ((hierarchyOfDataItem instanceof OMAHierarchy)) {
						OMAHierarchy omah = (OMAHierarchy) hierarchyOfDataItem;
						String hierName = omah.getHierarchyName();

						if (hierName
								.equalsIgnoreCase(((OMAHierarchy) newObject)
										.getHierarchyName())) {
							returnValue = true;
						}
					} else if ((hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression)) {
						OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression) hierarchyOfDataItem;

						Hierarchy omah = olapE.getHierarchy();

						// An OLAP-aware expression without a hierarchy cannot be compared, so it
						// only logs a warning and the result stays false.
						if (omah != null) {
							String hierName = omah.getHierarchyName();

							if (hierName
									.equalsIgnoreCase(((OMAHierarchy) newObject)
											.getHierarchyName()))
								returnValue = true;
						} else {
							_logger.warn(IQMetadataResourceBundle
									.getStringResource("BusinessqueryOLAPNoReplaceNull.txt"));
						}
					}

				} else if (((whatToCompare instanceof OMAHierarchy))
						&& ((newObject instanceof OMAHierarchy))) {
					if (((OMAHierarchy) whatToCompare)
							.getHierarchyName()
							.equalsIgnoreCase(
									((OMAHierarchy) newObject).getHierarchyName())) {
						returnValue = true;
					}
				} else if (((whatToCompare instanceof DataItem))
						&& ((newObject instanceof OMADimension))) {
					ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare)
							.getExpression();

					if ((hierarchyOfDataItem instanceof OMAHierarchy)) {
						OMAHierarchy omah = (OMAHierarchy) hierarchyOfDataItem;
						String dimName = omah.getOwningDimension()
								.getDimensionName();

						if (dimName
								.equalsIgnoreCase(((OMADimension) newObject)
										.getDimensionName())) {
							returnValue = true;
						}
					} else if ((hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression)) {
						OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression) hierarchyOfDataItem;

						String dimName = olapE.getDimName();

						if (dimName
								.equalsIgnoreCase(((OMADimension) newObject)
										.getDimensionName())) {
							returnValue = true;
						}
					}

				} else if (((whatToCompare instanceof OMAHierarchy))
						&& ((newObject instanceof OMADimension))) {
					OMAHierarchy omah = (OMAHierarchy) whatToCompare;
					String dimName = omah.getOwningDimension()
							.getDimensionName();

					if (dimName.equalsIgnoreCase(((OMADimension) newObject)
							.getDimensionName())) {
						returnValue = true;
					}
				}
			} catch (MetadataException me) {
				_logger.warn(IQMetadataResourceBundle
						.getStringResource("BusinessqueryOLAPUndetermineReplacementString.txt"));
			}

		return returnValue;
	}

	/**
	 * Adds a Reason to the caller's list when the dimension name in the string's first bracket
	 * pair differs, ignoring case, from dim's name. For "[Time].[Year]" and a dimension named Time
	 * nothing is added. A null dim fails the instanceof test and is skipped, and a metadata
	 * failure adds a Reason that carries the exception text.
	 */
	@SASScope
	public static void determineUnresolvedStateInDimensionString(String inString, List reasons, Dimension dim, AbstractModelItem caller) {
		if ((dim instanceof Dimension)) {
			try {
				if (!dim.getDimensionName().equalsIgnoreCase(getDimensionStringFromString(inString)))
					reasons.add(new Reason(caller, 2, 5, "Expression has an unresolved dimension.",
							new String[0]));
			} catch (MetadataException me) {
				reasons.add(new Reason(caller, 2, 5,
						me.getLocalizedMessage(), new String[0]));
			}
		}
	}

	/**
	 * Rewrites the hierarchy reference in whatToReplace only when whatToCompare is a data item
	 * whose expression is an OMAHierarchy and the replacement is a resolved physical resource. The
	 * rewrite also needs the replacement to be an OMAHierarchy, which replaceHierarchyInString
	 * checks.
	 */
	@SASScope
	public static void replaceHierarchyInFilter(Object whatToReplace,
			ExpressionInterface whatToCompare, Object replacementObject) {
		if (((whatToCompare instanceof DataItem))
				&& ((replacementObject instanceof PhysicalResource))
				&& (!((PhysicalResource) replacementObject).isUnresolved())) {
			ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare)
					.getExpression();

			if ((hierarchyOfDataItem instanceof OMAHierarchy)) {
				PhysicalResource phy = (PhysicalResource) replacementObject;

				MDXGenerationUtil
						.applyDebugStatement(
								"Resource replacement has changed the physical resource "
										+ phy.getIdentityString(),
								com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);

				replaceHierarchyInString(whatToReplace, replacementObject);
			}
		}
	}

	/**
	 * Wraps a string as a ConstantExpression with expression type 3, storing the value as given.
	 */
	@SASScope
	public static ConstantExpression convertStringIntoExpression(String string) {
		ConstantExpression exp = new ConstantExpression();

		exp.setValue(string);

		exp.setExpressionType(3);

		return exp;
	}

	/**
	 * Rewrites an MDX member reference held in a ConstantExpression or StringExpression so that it
	 * points into the replacement hierarchy. The text is split at its first three dots. With at
	 * most three segments, the last segment is matched against level names and the reference is
	 * rebuilt as dimension, hierarchy and that segment. With four or more segments, everything
	 * after the third dot is appended to the replacement's all member. Metadata failures are
	 * logged and leave the expression unchanged.
	 */
	@SASScope
	public static void replaceHierarchyInString(Object itemToReplace,
			Object replacementObject) {
		if (((itemToReplace instanceof AbstractExpression))
				&& ((replacementObject instanceof OMAHierarchy))) {
			String conStr = null;
			OMAHierarchy replacmentHier = (OMAHierarchy) replacementObject;
			try {
				if ((itemToReplace instanceof ConstantExpression)) {
					conStr = ((ConstantExpression) itemToReplace).getValue();
				} else if ((itemToReplace instanceof StringExpression)) {
					conStr = ((StringExpression) itemToReplace).getText();
				}

				if (conStr == null) {
					return;
				}
				String hierString = replacmentHier.getHierarchyName();

				String part = conStr;

				// For "[Time].[Year]" part becomes "[Year]" and thirdIndex stays 0. For
				// "[Time].[Cal].[Year].[2020]" the dots sit at 6, 12 and 19.
				int firstIndex = conStr.indexOf(".");
				int thirdIndex = 0;
				int secondIndex = 0;
				if (firstIndex > 0) {
					part = conStr.substring(firstIndex + 1);
					secondIndex = conStr.indexOf(".", firstIndex + 1);
				}

				if (secondIndex > 0) {
					thirdIndex = conStr.indexOf(".", secondIndex + 1);
					part = conStr.substring(secondIndex + 1);
				}

				// thirdIndex stays 0 when there is no second dot and becomes -1 when there is no
				// third, so both cases take the level branch.
				if (thirdIndex <= 0)
				{
					boolean modified = false;

					// Compares the text in part's first bracket pair with each level name,
					// ignoring case, and rewrites on the first match. With a level named Year,
					// "[Time].[Year]" becomes "[<dimension>].[<hierarchy>].[Year]".
					Iterator it = replacmentHier.getLevels(false).iterator();

					while (it.hasNext()) {
						Level level = (Level) it.next();

						String levelName = level.getLevelName();

						if (!part
								.substring(part.indexOf("[") + 1,
										part.indexOf("]"))
								.equalsIgnoreCase(levelName))
							continue;
						StringBuilder replacement = new StringBuilder();

						replacement.append("[")
								.append(replacmentHier.getOwningDimension()
										.toString()).append("].[")
								.append(hierString).append("].").append(part);

						if ((itemToReplace instanceof ConstantExpression))
							((ConstantExpression) itemToReplace)
									.setValue(replacement.toString());
						else if ((itemToReplace instanceof StringExpression)) {
							((StringExpression) itemToReplace)
									.setText(replacement.toString());
						}

						MDXGenerationUtil
								.applyDebugStatement(
										"Resource replacement has changed the hierarchy that is defined in this filter from "
												+ part
												+ " to "
												+ replacement.toString(),
										com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);

						modified = true;

						break;
					}

					// With no matching level the expression keeps its text and a warning is
					// logged.
					if (!modified) {
						_logger.warn(replacmentHier.getIdentityString() + " "
								+ IQMetadataResourceBundle
										.getStringResource("BusinessqueryOLAPLevelNotReplacedNoLevels.txt"));
					}
				}
				else {
					// The all member replaces the dimension, hierarchy and first level segments,
					// so "[Time].[Cal].[Year].[2020]" becomes the replacement's all member
					// followed by ".[2020]".
					part = conStr.substring(thirdIndex + 1);

					StringBuilder replacement = new StringBuilder();

					replacement.append(replacmentHier.getAllMember()).append(".")
							.append(part);

					if ((itemToReplace instanceof ConstantExpression))
						((ConstantExpression) itemToReplace).setValue(replacement
								.toString());
					else if ((itemToReplace instanceof StringExpression)) {
						((StringExpression) itemToReplace).setText(replacement
								.toString());
					}

					MDXGenerationUtil
							.applyDebugStatement(
									"Resource replacement has changed the hierarchy that is defined in this filter from "
											+ part + " to "
											+ replacement.toString(),
											com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
				}
			} catch (MetadataException me) {
				_logger.warn("String could not be replaced because hierarchy levels could not be aquired. "
						+ me.getLocalizedMessage());
			}
		}
	}

	/**
	 * True when the old and new objects are both OMA dimensions or both OMA hierarchies with equal
	 * names. The comparison is case-sensitive, unlike the replacement checks above, and the debug
	 * message marks the match as a pass-through. Other pairings and metadata failures give false.
	 */
	@SASScope
	public static boolean isPersistencePath(Object oldObject, Object newObject) {
		boolean persistence = false;

		try {
			if (((oldObject instanceof OMADimension))
					&& ((newObject instanceof OMADimension))) {
				if (((OMADimension) oldObject).getDimensionName().equals(
						((OMADimension) newObject).getDimensionName())) {
					persistence = true;

					MDXGenerationUtil
							.applyDebugStatement(
									"This is a pass through replace using persistence not replacement",
									com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
				}
			} else {
				if ((((oldObject instanceof OMAHierarchy)))
						&& ((newObject instanceof OMAHierarchy))) {
					if (((OMAHierarchy) oldObject).getHierarchyName().equals(
							((OMAHierarchy) newObject).getHierarchyName())) {
						persistence = true;

						MDXGenerationUtil
								.applyDebugStatement(
										"This is a pass through replace using persistence not replacement",
										com.ralnoro.iquery.util.BusinessQueryOLAPUtil.class);
					}

					return persistence;
				}
			}
		}
		catch (MetadataException me) {
			_logger.warn(me.getLocalizedMessage());
		}

		return persistence;
	}

	/**
	 * Replaces the first segment of a reference with the replacement dimension's name in brackets,
	 * so "[Time].[Year]" with dimension Period becomes "[Period].[Year]". Text with no dot, or
	 * with a dot at position 0, is kept whole after the new prefix, so "[Year]" becomes
	 * "[Period].[Year]". Only ConstantExpression and StringExpression values are rewritten, and a
	 * metadata failure logs a warning and changes nothing.
	 */
	@SASScope
	public static void replaceDimensionInString(Object itemToReplace, Object replacementObject)
	{
		if (((itemToReplace instanceof AbstractExpression))
				&& ((replacementObject instanceof OMADimension))) {
			String conStr = null;
			OMADimension replaceDim = (OMADimension) replacementObject;
			try {
				if ((itemToReplace instanceof ConstantExpression)) {
					conStr = ((ConstantExpression) itemToReplace).getValue();
				} else if ((itemToReplace instanceof StringExpression)) {
					conStr = ((StringExpression) itemToReplace).getText();
				}
				if (conStr != null) {
					String dimString = replaceDim
							.getDimensionName();

					String part = conStr;
					int firstIndex = conStr.indexOf(".");
					if (firstIndex > 0) {
						part = conStr.substring(firstIndex + 1);
					}
					StringBuilder replacement = new StringBuilder();

					replacement.append("[").append(dimString).append("].")
							.append(part);

					if ((itemToReplace instanceof ConstantExpression)) {
						((ConstantExpression) itemToReplace)
								.setValue(replacement.toString());
					} else if ((itemToReplace instanceof StringExpression)) {
						((StringExpression) itemToReplace)
								.setText(replacement.toString());
					}

					MDXGenerationUtil
							.applyDebugStatement(
									"Resource replacement has changed the dimension that is defined in this filter from "
											+ part
											+ " to "
											+ replacement.toString(),
											MDXGenerationUtil.class);
				}
			}
			catch (MetadataException me)
			{
				_logger.warn(replaceDim.getIdentityString()
						+ " "
						+ IQMetadataResourceBundle
								.getStringResource("BusinessqueryOLAPStringNotReplaced.txt")
								+ me.getLocalizedMessage());
			}
		}
	}
}
