package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.GoverningImpl;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.Level;
import com.ralnoro.metadata.MdException;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@SASScope("ALL")
@SubjectToChange
public class IQDataServices {

	private static final Logger _logger = Logger.getLogger("IQDataServices.class");

	/**
	 * Possible data that can be returned from {@link #getPossibleFilterValues(com.ralnoro.iquery.metadata.business.DataItem, com.ralnoro.iquery.metadata.business.Governing, boolean, boolean, int)}.
	 */
	public static final int FORMATTED = 1;

	/**
	 * Possible data that can be returned from {@link #getPossibleFilterValues(com.ralnoro.iquery.metadata.business.DataItem, com.ralnoro.iquery.metadata.business.Governing, boolean, boolean, int)}.
	 */
	public static final int FORMATTED_UNFORMATTED = 3;

	/**
	 * Reason code indicating the ID property must be saved.
	 */
	public static final int REASONCODE_IDPROP_MUST_SAVE = -3;

	/**
	 * Reason code for the warning that the verified item uses no data source.
	 */
	public static final int REASONCODE_VALIDATION_WARNING_NO_RESOURCES = -1;

	/**
	 * Reason code for a possible type cast warning.
	 */
	public static final int REASONCODE_VALIDATION_WARNING_TYPE_CAST = -2;

	/**
	 * Possible data that can be returned from {@link #getPossibleFilterValues(com.ralnoro.iquery.metadata.business.DataItem, com.ralnoro.iquery.metadata.business.Governing, boolean, boolean, int)}.
	 */
	public static final int UNFORMATTED = 2;

	private String _cubeName = null;

	private DataSelection _dataSelection = null;

	private String _generateMDX = null;

	private SASDateTimeFormat _dateFormatter = null;

	private SASDateTimeFormat _datetimeFormatter = null;

	private TimeZone _gmtZone = TimeZone.getTimeZone("GMT");

	@SASScope
	protected IntelligentQueryMetadataServiceInterface _iqService;

	private final int _maxRows = 1000;

	private OLAPConnectionResource _olapConnection = null;

	@SASScope
	protected QueryConnectionInterface  _queryConnector = null;

	private SASDateTimeFormat _timeFormatter = null;

	private boolean _wasDataSelectionCreated = false;

	/**
	 * Formats a message about data type mismatches.
	 *
	 * @param msgKey the key for the message.
	 * @param obj the object causing the type mismatch.
	 * @param dataItemType the data type of the data item.
	 * @param resultExpressionType the data type of the result item after running the query.
	 * @param hasPDJulFormat the resulting item has a pdjul format; numeric types are then reported as dates.
	 * @return a formatted message about data type mismatches.
	 */
	private String _formatMismatchedTypeMsg(String msgKey, Object obj, int dataItemType, int resultExpressionType, boolean hasPDJulFormat) {
		/*
			Find a meaningful string representation of the object.
		 */
		String objString = null;

		if (obj instanceof BusinessModelResource) {
			objString = ((BusinessModelResource) obj).getIdentityString();
		}
		else if (obj instanceof NamedObjectInterface) {
			objString = ((NamedObjectInterface) obj).getLabel();
		}
		else {
			objString = obj + "";
		}

		/*
			Prepare to create and populate the message arguments.
			A numeric type (2) with a pdjul format is reported as a date (4).
		 */
		int typeToConvert = dataItemType;
		if (typeToConvert == 2
				 && hasPDJulFormat)
			typeToConvert = 4;

		String dataItemTypeString = convertExpressionTypeToString(typeToConvert);

		typeToConvert = resultExpressionType;
		if (typeToConvert == 2
				 && hasPDJulFormat)
			typeToConvert = 4;

		String resultExpressionTypeString = convertExpressionTypeToString(typeToConvert);

		String[] msgArgs = {objString, dataItemTypeString, resultExpressionTypeString};
		/*
		 	All done with the message args, so create and return the formatted message.
		 */
		return IQDataServicesResourceBundle.getMessageString(msgKey, msgArgs);
	}  //  _formatMismatchedTypeMsg(String, Object, int, int, boolean)

	/**
	 * Verifies an OLAP data item or filter item by running a minimal query.
	 *
	 * @param businessModel the model.
	 * @param item the item to verify.
	 * @throws DataServicesException if verification fails.
	 */
	private void _verifyOLAPItem(BusinessModel businessModel, BusinessItem item)
			throws DataServicesException {

		/*
			Only the required data sources and the result items are set on this DataSelection.
			The filter is applied only if a filter item is verified.
		 */
		DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);

		com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet = null;
		OLAPDataSet olapDS = null;
		try {
			try {
				/*
					Put a RequiredDataSources object in the bm to remove data sources.
				 */
				RequiredDataSources rds = selection.newRequiredDataSources();
				rds.setDataSources(new ArrayList<>());
				selection.addBusinessRule(rds);
				/*
					If the item is a DataItem, add a reference to it as a result column.
				 */
				if (item instanceof DataItem) {
					DataItem dataItemReference = selection.newDataItemReference((DataItem) item);
					selection.addBusinessItem(dataItemReference);
					selection
							.addResultItem(dataItemReference, Role.COLUMN);
				}
				else if (item instanceof FilterItem) {
					/*
						If the item is a FilterItem, just add it to the query along with an item
						so that a query is valid.
					 */
					addItemForVerifyingOLAPFilter(businessModel, item,
																			 selection);
					/*
						Add the filter.
					 */
					FilterItem f = (FilterItem) item;
					FilterItem filter = selection.newFilterItem();
					filter.setExpression(f.getExpression());
					filter.setLabel(f.getLabel());
					selection.addBusinessItem(filter);
					List filters = new ArrayList<>();
					filters.add(filter);
					selection.setFilters(filters);


					List<Reason> reasons = selection.getReasonsNotValid();
					if (!reasons.isEmpty()) {
						String queryID = selection.getID();
						MessageFormatter message = formatReasonsBasedMessage("DataServices.InvalidDataSelection.Message.txt", queryID, reasons);

						DataServicesException e = new DataServicesException(message, reasons);
						throw e;
					}
				}
				else {
					throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt"));
				} //  if (item instanceof DataItem)
			}
			catch (MetadataException me) {
				throw new DataServicesException(me, me.getLocalizedMessage());
			} //  try
			QueryConnectionInterface myQueryConnection = null;
			if (this._queryConnector == null) {
				QueryConnector tmpQueryConnector = new QueryConnector();
				RetrievalPolicy policy = new RetrievalPolicy();
				policy.setPolicyValue(0);
				policy.getConnectionConfiguration().setConnectionLifetime(1);
				tmpQueryConnector.setRetrievalPolicy(policy);
				myQueryConnection = tmpQueryConnector;
			}
			else {
				myQueryConnection = this._queryConnector;
			}

			List selections = new ArrayList<>();
			selections.add(selection);
			Map resultMap = null;
			try {
				resultMap = myQueryConnection.retrieveQueryResultMap(selections);
			}
			catch (IntelligentQueryException ie) {
				String[] exprText = {getExpressionText(item)};
				_logger.info(IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText), ie);
				throw new DataServicesException(ie, IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText));
			} //  try
			String modelID = selection.getID();
			iqResultSet = (com.ralnoro.iquery.execution2.ResultSetInterface) resultMap.get(modelID);

			olapDS = (OLAPDataSet)iqResultSet.getResultSet();
			/*
				If we are looking at a DataItem (measure set construction)
				validate the dimension's type.
			 */
			if (item instanceof DataItem) {
				try {
					olapDS.getCells(0L, 0L);
				}
				catch (OLAPException oe) {
					String[] exprText = {getExpressionText(item)};
					_logger.error(IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText), oe);
					throw new DataServicesException(oe, IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText));
				}
				/*
					Check the dimensions on the axis of the query.
				 */
				try {
					AxisInterface columnAxis = OLAPConnectionInfoUtil.getAxisInQuery(olapDS);
					String[] dimNames = columnAxis.getDimensionNames();

					if (dimNames.length == 0) {
						throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionGeneratesNoResult.Message.txt"));
					} //  if (dimNames.length == 0)
					String dimName = dimNames[0];
					MetadataInterface olapMeta = olapDS.getDatabaseMetadata();
					String cubeName = olapDS.getCubeName();
					Filter filter = new Filter();
					filter.setCubeName(cubeName);
					filter.setDimensionName(dimName);
					DimensionInterface[] dimensions = olapMeta.getDimensions(filter);

					if (dimensions.length == 0) {
						throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionGeneratesNoResult.Message.txt"));
					} //  if (dimensions.length == 0)

					DimensionInterface dimension = dimensions[0];

					/*
						Validate all the dimension are the same for this measure.
					 */
					if (dimNames.length > 1) {
						for (int i = 0; i < dimNames.length; i++) {
							dimName = dimNames[i];
							int dimCount = 0;
							for (int j = 0; j < dimNames.length; j++) {
								if (!dimName.equals(dimNames[j])) {
									dimCount++;
								} //  if (!dimName.equals(dimNames[j]))
							} //  for (int j = 0; j < dimNames.length; j++)

							if (dimCount > 0) {
								throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.OLAPMoreThanOneDim.txt"));
							} //  if (dimCount > 0)
						} //  for (int i = 0; i < dimNames.length; i++)
					} //  if (dimNames.length > 1)

					/*
						Validate the dimension's type:
						Dimension Categorical and DataItem Category OR
						Dimension Measure and DataItem Measure.
					 */
					int dimensionType = dimension.getType();
					DataItem di = (DataItem) item;
					int diType = di.getExpressionType();

					//if the dimension is a measure dimension, check if the
					//expression starts with "Dimensions"
					if (dimensionType == 2) {
						ExpressionInterface expr = di.getExpression();
						String eString = null;
						try {
							eString = getExpressionText(expr);
						}
						catch (MetadataException e) {
							_logger.debug("Metadata exception encountered getting expression text" + di.toString() + " " + e.getLocalizedMessage());
						} //  try
						if (eString.trim().length() > 10 && eString.trim().substring(0, 10).equalsIgnoreCase("Dimensions")) {
							// reset the diType to the measure type
							diType = 2;
						} //  if (eString.trim().length() > 10 && eString.trim().substring(0,10).equalsIgnoreCase("Dimensions"))

					} //  if (dimensionType == 2)

					if (diType != 0) {
						if (dimensionType == 2) {
							if (diType != 2) {
								String iqTypeString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.OLAPMeasure.txt");
								String[] msgArgs = {iqTypeString};
								throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.IncorrectType.txt", msgArgs));
							} //  if (diType != 2)
						}
						else {
							if (diType != 3) {
								String iqTypeString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.OLAPCategory.txt");
								String[] msgArgs = {iqTypeString};
								throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.IncorrectType.txt", msgArgs));
							} //  if (diType != 3)
						} //  if (dimensionType == 2)
					} //  if (diType != 0)
				}
				catch (OLAPException oe) {
					_logger.error(oe.getLocalizedMessage());
					_logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.OLAPDimNotDetermined.txt"), oe);
				} //  try
			} //  if (item instanceof DataItem)
		}
		finally {
			selection.dispose();
			if (iqResultSet != null) {
				iqResultSet.close();
			} //  if (iqResultSet != null)

			try {
				if (olapDS != null) {
					olapDS.close();
				} //  if (olapDS != null)
			}
			catch (OLAPException oe) {
				_logger.warn("Closing Olap DataSet encountered a problem.");
			} //  try
		} //  try
	} //  _verifyOLAPItem(BusinessModel, BusinessItem)

	/**
	 * Verify the relational BusinessItem.
	 *
	 * @param businessModel the model.
	 * @param item the item to verify.
	 * @throws DataServicesException if verification fails.
	 */
	private void _verifyRelationalItem(BusinessModel businessModel, BusinessItem item)
			throws DataServicesException {

		boolean hasDataSource = true;
		_verifyValidProcSqlStatement(businessModel, item);
		DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);

		com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet = null;
		try {
			try {
				/*
					Put a RequiredDataSources object in the bm to remove data sources.
					Tag it with a label so it isn't changed.
				 */
				RequiredDataSources rds = selection.newRequiredDataSources();
				rds.setDataSources(new ArrayList<>());
				selection.addBusinessRule(rds);
				selection.setLabel("1");

				selection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
				selection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

				if (item instanceof DataItem) {
					DataItem dataItemReference = selection.newDataItemReference((DataItem) item);
					selection.addBusinessItem(dataItemReference);
					selection
							.addResultItem(dataItemReference, Role.COLUMN);
				} //  if (item instanceof DataItem)
				else if (item instanceof FilterItem) {
					FilterItem f = (FilterItem) item;
					/*
						We need to ensure that the 'group by' variables are included in the query.  If a filter
						contains a group by variable, it is never used in the query. This is bad if we do not
						"include them" becuase a HAVING clause is created.
					 */
					List dataitems = f.getDataItems(65535);
					/*
						Grab all the physical columns that are used in the FilterItem
					 */
					int id = 0;
					List physicalColumns = f.getResources(QualifiedColumn.class, 0);
					for (Iterator iter = physicalColumns.iterator(); iter.hasNext(); ) {
						QualifiedColumn qc = (QualifiedColumn) iter.next();
						boolean used = false;
						/*
							Check each DataItem to see if they use the physical column.
						 */
						for (Iterator iter2 = dataitems.iterator(); iter2.hasNext() && !used; ) {
							DataItem dataitem = (DataItem) iter2.next();
							List diUsedQcs = dataitem.getResources(QualifiedColumn.class, 65535);
							if (diUsedQcs != null && diUsedQcs.contains(qc)) {
								used = true;
							} //  if (diUsedQcs != null && diUsedQcs.contains(qc))
						} //  for (Iterator iter2 = dataitems.iterator(); iter2.hasNext() && !used;)
						if (!used) {
							DataItem dummy = selection.newDataItem();
							dummy.setExpression(qc);
							dummy.setLabel(qc.getDbmsName());
							id++;
							dummy.setResultSetID("RSID_VERIFY_PHY_" + id);
							dataitems.add(dummy);
							selection.addBusinessItem(dummy);
						} //  if (!used)
					} //  for (Iterator iter = physicalColumns.iterator(); iter.hasNext();)

					/*
						Set the result items for the query
					 */
					if (dataitems != null && dataitems.size() > 0) {
						for (int i = 0; i < dataitems.size(); i++) {
							DataItem dataitem = (DataItem) dataitems.get(i);
							selection.addResultItem(dataitem, Role.COLUMN);
						} //  for (int i = 0; i < dataitems.size(); i++)
					} //  if (dataitems != null && dataitems.size() > 0)
					else {
						StringExpression expression = new StringExpression();
						expression.setText("COUNT(*)");
						expression.setExpressionType(2);

						DataItem dataItem = selection.newDataItem();
						dataItem.setLabel("Count");
						dataItem.setExpression(expression);
						selection.addBusinessItem(dataItem);
						selection.addResultItem(dataItem, Role.COLUMN);
					} //  if (dataitems != null && dataitems.size() > 0) else
					/*
						Set the filter to be executed if needed.
					 */
					FilterItem filter = selection.newFilterItem();
					filter.setExpression(f.getExpression());
					filter.setLabel(f.getLabel());

					List filters = new ArrayList<>();
					filters.add(filter);
					/*
						Make sure the filter is beign used.
					 */
					selection.addBusinessItem(filter);
					selection.setFilters(filters);

				} //  if (item instanceof DataItem) else if (item instanceof FilterItem)
				else {
					throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt"));
				} //  if (item instanceof DataItem) else (item instanceof FilterItem)


				/*
					Add a hidden item if the item uses no physical column.
				*/
				hasDataSource = addHiddenItemIfNecessary(businessModel, item, selection);

				/*
					Create a new filter (0 = 1) that is never true, so a valid query is created
					without returning data.
				 */
				ExpressionInterface right = new ConstantExpression();
				((ConstantExpression) right).setValue("1");
				((ConstantExpression) right).setExpressionType(2);

				ExpressionInterface left = new ConstantExpression();
				((ConstantExpression) left).setValue("0");
				((ConstantExpression) left).setExpressionType(2);

				FilterItem myFilter = selection.newFilterItem();
				ExpressionInterface expression = new SimpleConditionalExpression_Comparison();
				SimpleConditionalExpression_Comparison condExpr = (SimpleConditionalExpression_Comparison) expression;
				condExpr.setLeftExpression(left);
				condExpr.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
				condExpr.setRightExpression(right);
				myFilter.setExpression(condExpr);
				myFilter.setLabel("");

				List filters = selection.getFilters();
				filters.add(myFilter);

				selection.addBusinessItem(myFilter);
				selection.setFilters(filters);
				/*
					Set the rows checked to be 1
					Set the minimum rows returned to minimize execution time.
				 */
				Governing governing = selection.newGoverning();
				governing.setOutputObservations(1);
				if (governing instanceof GoverningImpl) {
					((GoverningImpl) governing).setInputObservations(0);
				} //  if (governing instanceof GoverningImpl)
				selection.addBusinessRule(governing);
			}
			catch (MetadataException me) {
				throw new DataServicesException(me, me.getLocalizedMessage());
			} //  try
			List<Reason> reasons = selection.getReasonsNotValid();
			if (!reasons.isEmpty()) {
				String queryID = selection.getID();
				MessageFormatter message = formatReasonsBasedMessage("DataServices.InvalidDataSelection.Message.txt", queryID, reasons);
				DataServicesException e = new DataServicesException(message, reasons);
				throw e;
			} //  if (!reasons.isEmpty())
			QueryConnector myQueryConnector = null;
			if (this._queryConnector == null) {
				myQueryConnector = new QueryConnector();
				RetrievalPolicy policy = new RetrievalPolicy();
				policy.setPolicyValue(0);
				policy.getConnectionConfiguration().setConnectionLifetime(0);
				myQueryConnector.setRetrievalPolicy(policy);
			}
			else {
				myQueryConnector = (QueryConnector) this._queryConnector;
			}
			List selections = new ArrayList<>();
			selections.add(selection);
			if (_logger.isDebugEnabled()) {
				try {
					String queryString = myQueryConnector.getPhysicalQuery(selection);
					_logger.debug("SQL: " + queryString);
				}
				catch (IntelligentQueryException e) {
					_logger.debug("IntelligentQueryException: " + e.getDetailMessage());
				}
			} //  if (_logger.isDebugEnabled())
			Map resultMap = null;
			try {
				resultMap = myQueryConnector.retrieveQueryResultMap(selections);
				iqResultSet = (com.ralnoro.iquery.execution2.ResultSetInterface) resultMap.get(selection.getID());
			}
			catch (IntelligentQueryException ie) {
				String[] exprText = {getExpressionText(item)};
				_logger.error(IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText), ie);
				throw new DataServicesException(ie, IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", exprText));
			} //  try
			/*
				If the item is a DataItem, check to see if the data type matches.
			 */

			if (item instanceof DataItem) {
				DataItem di = (DataItem) item;
				int diType = di.getExpressionType();
				if (diType != 0) {
					if (iqResultSet == null) {
						throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.NoResultSet.txt"));
					} //  (iqResultSet == null)
					ResultSet sqlRS = (ResultSet) iqResultSet.getResultSet();
					ResultSetMetaData rsMeta = sqlRS.getMetaData();
					int nCols = rsMeta.getColumnCount();

					if (nCols < 1) {
						throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.UnableToVerify.txt"));
					} //  if (nCols < 1)

					int jdbcType = rsMeta.getColumnType(1); //JDBC type
					int iqTypeFromResult = ExpressionUtil.getExprType(jdbcType); //Convert to IQ type

					int pdjulPos = -1;

					//Get the SAS format name from the metadata and find index of PDJUL
					String sasFormatRaw = rsMeta.getColumnTypeName(1);
					if (sasFormatRaw != null) {
						String sasFormat = sasFormatRaw.toUpperCase();
						String pdjulFormat = "PDJUL"; //special format
						pdjulPos = sasFormat.indexOf(pdjulFormat);
					}

					boolean hasPDJulFormat = false; //did we find the special format
					if (pdjulPos > -1) {
						hasPDJulFormat = true;
					} //  if (pdjulPos > -1)

					/*
						Types: 2 numeric, 4 date, 5 time, 6 timestamp,
						7 interval year-month, 8 interval date-time, 9 boolean.
					 */
					if (((iqTypeFromResult != diType)
							 || hasPDJulFormat) //intentional OR, if either is true then check the mismatch
							&& !(iqTypeFromResult == 2
									 && diType == 9)
							&& !(iqTypeFromResult == 2
									 && diType == 4
									 && hasPDJulFormat)
							&& !(iqTypeFromResult == 2
									 && (diType == 8 || diType == 7))) {
						if (iqTypeFromResult == 2
								 && (diType == 4
										 || diType == 5
										 || diType == 6)
								 && !hasPDJulFormat) {
							throw new DataServicesException(_formatMismatchedTypeMsg("DataServices.WarnAboutPossibleTypeMismatch.Message.txt", di, diType, iqTypeFromResult, hasPDJulFormat), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
						}
						else if ((iqTypeFromResult == 4
								 || iqTypeFromResult == 5
								 || iqTypeFromResult == 6)
								 && diType == 2
								 && !hasPDJulFormat) {
							throw new DataServicesException(_formatMismatchedTypeMsg("DataServices.WarnAboutPossibleTypeMismatch.Message.txt", di, diType, iqTypeFromResult, hasPDJulFormat), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
						}
						else {
							int typeToConvert = iqTypeFromResult;
							if (typeToConvert == 2
									 && hasPDJulFormat)
								typeToConvert = 4;

							throw new DataServicesException(_formatMismatchedTypeMsg("DataServices.ErrorAboutTypeMismatch.Message.txt", di, diType, iqTypeFromResult, hasPDJulFormat));
						}
					} //  if ((iqTypeFromResult != diType) || hasPDJulFormat)
				} //  if (diType != 0)
			} //  if (item instanceof DataItem)
		}
		catch (SQLException se) {
			Throwable t = ChainedException.getRootException(se);
			if (t == null) {
				t = se;
			} //  if (t == null)
			_logger.error(se.getMessage(), t);
			throw new DataServicesException(se, se.getLocalizedMessage());
		}
		finally {
			selection.dispose();
			if (iqResultSet != null) {
				iqResultSet.close();
			} //  if (iqResultSet != null)
		} //  try
		if (!hasDataSource) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.WarnAboutNoDataSource.Message.txt"), REASONCODE_VALIDATION_WARNING_NO_RESOURCES);
		} //  if (!hasDataSource)
	} //  _verifyRelationalItem(BusinessModel, BusinessItem)

	private void _verifyValidProcSqlStatement(BusinessModel businessModel, BusinessItem item)
			throws DataServicesException {

		ExpressionInterface expr = null;
		if (item instanceof DataItem) {
			DataItem di = (DataItem) item;
			expr = di.getExpression();
		}
		else if (item instanceof FilterItem) {
			FilterItem fi = (FilterItem) item;
			expr = fi.getExpression();
		}

		String exprText = null;
		try {
			if (expr instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;

				Map resourceMap = new HashMap<>();
				int i = 0;
				List objs = expr.getResources(BusinessModelResource.class, 65535);
				for (Iterator iter = objs.iterator(); iter.hasNext(); ) {
					Object obj = iter.next();
					resourceMap.put(obj, i + "");
					i++;
				} //  for (Iterator iter = objs.iterator(); iter.hasNext();)

				exprText = StringExpressionUtil.getInstance().getText(rase, resourceMap);
			} //  if (expr instanceof ResourceAwareStringExpression)
			else {
				exprText = StringExpressionUtil.getInstance().getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, businessModel);
			} //  if (expr instanceof ResourceAwareStringExpression)

		}
		catch (MetadataException e) {
			throw new DataServicesException(e,
					IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt"));
		} //  try

		if (exprText == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt"));
		} //  if (exprText == null)

		int last = 0;
		boolean inQuote = false;
		boolean inComment = false;
		char quoteChar = 0;
		boolean inStartOfStatement = true;

		int len = exprText.length();

		for (int i = 0; i < len; i++) {
			char ch = exprText.charAt(i);

			if (ch == ';' && !inQuote && !inComment) {
				throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidSemicolonFound.txt", new Object[] {i + 1}));
			} //  if (ch == ';' && !inQuote && !inComment)

			if (inStartOfStatement &&
					(ch == '*' ||
							exprText.regionMatches(true, i, "COMMENT", 0, 7))) {
				throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidSASCommentFound.txt", new Object[] {i + 1}));
			} //  if (inStartOfStatement && (ch == '*' ||exprText.regionMatches(true, i, "COMMENT", 0, 7)))

			if (inStartOfStatement && ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f') {
				inStartOfStatement = false;
			} //  if (inStartOfStatement && ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f')

			if (inQuote) {
				if (ch == quoteChar) {
					inQuote = false;
					quoteChar = 0;
				} //  if (ch == quoteChar)
			} //  if (inQuote)
			else if (inComment) {
				if (ch == '*' && len > i + 1 && exprText.charAt(i + 1) == '/') {
					inComment = false;
				} //  if (ch == '*' && len > i + 1 && exprText.charAt(i + 1) == '/')
			} //  if (inComment) else
			else {
				if (ch == '-'
						&& len > i + 1
						&& exprText.charAt(i + 1) == '-') {
					throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidEolnCommentFound.txt", new Object[] {i + 1}));
				} //  if (ch == '-' && len > i + 1 && exprText.charAt(i+1) == '-')
				else if (ch == '/'
						&& len > i + 1
						&& exprText.charAt(i + 1) == '*') {
					inComment = true;
					last = i;
				} //  if (ch == '-' && len > i + 1 && exprText.charAt(i+1) == '-') else
				else if (ch == '\'' || ch == '"') {
					inQuote = true;
					quoteChar = ch;
					last = i;
				} //  if (ch == '-' && len > i + 1 && exprText.charAt(i+1) == '-') else if
			} //  if (inComment) else else
		} //  for (int i = 0; i < len; i++)

		if (inComment) {
			throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidUnclosedComment.txt", new Object[] {last + 1}));
		} //  if (inComment)

		if (inQuote) {
			throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidUnclosedQuote.txt", new Object[] {last + 1}));
		} //  if (inQuote)
	} //  _verifyValidProcSqlStatement

	private boolean addHiddenItemIfNecessary(BusinessModel businessModel, BusinessItem item, BusinessQuery query)
			throws MetadataException {
		boolean hasDataSource = true;
		if (item instanceof DataItemReference) {
			while (item instanceof DataItemReference) {
				item = ((DataItemReference) item).getBaseDataItem();
			} //  while (item instanceof DataItemReference)
		} //  if(item instanceof DataItemReference)

		List resources = item.getResources(QualifiedColumn.class, 65535);
		if(resources.size() == 0){
			List<DataSourceTable> tableObjects =businessModel.getObjects(true, DataSourceTable.class);
			if(tableObjects.size()>0){
				DataSourceTable dsTable = tableObjects.get(0);
				List columns = dsTable.getColumns();
				Column column = (Column)columns.get(0);
				DataItem hiddenItem = query.getBusinessModel().newDataItem();
				hiddenItem.setExpression(column);
				hiddenItem.setIsHidden(true);
				String name = column.getLabel() + "_hidden";
				hiddenItem.setLabel(name);
				query.getBusinessModel().addBusinessItem(hiddenItem);
				query.addResultItem(hiddenItem, Role.HIDDEN);
				hasDataSource = false;
			} //  if(tableObjects.size()>0)
		} //  if(resources.size() == 0)
		return hasDataSource;
	} //  addHiddenItemIfNecessary(BusinessModel, BusinessItem, BusinessQuery)

	private void addItemForVerifyingOLAPFilter(BusinessModel businessModel,
			BusinessItem item, DataSelection selection) throws MetadataException, DataServicesException {
		List resources = ((FilterItem)item).getDataItems(0);
		DataItem baseItem = resources.isEmpty() ? null : (DataItem) resources.get(0);
		if (baseItem != null) {
			DataItem dataItemReference = selection.newDataItemReference(baseItem);
			selection.addBusinessItem(dataItemReference);
			selection
					.addResultItem(dataItemReference, Role.COLUMN);
		} // if(baseItem != null)
		else {

			 DataSourceCube dsCube = OLAPConnectionInfoUtil
			  	.getCube(selection);
			 List measureItems = dsCube.getMeasures();
			 OMAMeasure measureItem = (OMAMeasure)measureItems.get(0);

			 if(measureItem == null){
				 throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.ErrorNoMeasure.txt"));
			 } //  if(measureItem == null)
			 DataItem filterDataItem = selection.getBusinessModel().newDataItem();
			 filterDataItem.setExpression(measureItem);
			 filterDataItem.setIsHidden(false);
			 String name = measureItem.getLabel();
			 filterDataItem.setLabel(name);
			 selection.addBusinessItem(filterDataItem);
			 selection.addResultItem(filterDataItem,
			  Role.COLUMN);
		} //  if(baseItem != null) else
	} //  addItemForVerifyingOLAPFilter(BusinessModel, BusinessItem, DataSelection)

	private String buildMDX(MDXVariable mdxVariable, DataItem dataItem, MetadataInterface metaI,
			DataSelection dataSelection, String cubeName)
			throws DataServicesException, MetadataException {
		String mdx = null;
		try {
			/*
			 * For PhysicalROT items, one should use the mdxphrase since
			 * they are always member aware strings
			 */
			if (dataItem.getExpression() instanceof ResourceAwareStringExpression) {
				mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXPhrase(), cubeName, mdxVariable.getLabel(), true);
				if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)){
					mdx = MDXGenerationUtil.buildMeasureQuery(mdxVariable.getMDXPhrase(), cubeName, mdxVariable.getLabel(), true);
				} //  if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
			} //  if (dataItem.getExpression() instanceof ResourceAwareStringExpression)
			else{
				/*
				 * Code to Evaluate Measure
				 */
				mdxVariable.setAggregateOn(false);
				mdxVariable.getMDXForFilter(); // initialize member filters
				if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)){
					mdx = MDXGenerationUtil.buildMeasureQuery(mdxVariable.getMDXExpression(), cubeName, mdxVariable.getLabel(), false);
				} //  if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
				else {
					mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXExpression(), cubeName, mdxVariable.getLabel(), false);
				} //  if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) else
			} //  if (dataItem.getExpression() instanceof ResourceAwareStringExpression) else
		}
		catch (GenerationException me) {
			// couldn't build the MDX expression for this MDXVariable
			throw new DataServicesException(me, me.getLocalizedMessage());
		} //  try
		return mdx;
	} //  buildMDX(MDXVariable, DataItem, MetadataInterface, DataSelection, String)

	private MDXVariable buildMDXVariable(DataItem dataItem,
			MetadataInterface metaI, DataSelection dataSelection,
			OLAPValues olapValues, int stepNumber, boolean buildMDXOnFly)
					throws GenerationException, MetadataException {
		StepManager stepManager = null;

		MDXVariable mdxVariable = new MDXVariable(metaI, dataItem, true, dataSelection);

		if (dataItem.hasSteps()) {
			stepManager = new StepManager(dataItem, stepNumber);
			mdxVariable.setSteps(stepManager, dataSelection);
		} //  if(dataItem.hasSteps())
		/*
		 * Set the hierarchy name and the label of this dataItem.
		 */
		mdxVariable.setLabel((String) olapValues.getOLAPValue(dataItem,
				OLAPItemType.HIERNAME), dataItem.getLabel());
		if(buildMDXOnFly){
			mdxVariable.getMDXPhrase();
		} //  if(buildMDXOnFly)
		return mdxVariable;
	} //  buildMDXVariable(DataItem, MetadataInterface, DataSelection, OLAPValues, int, boolean)

	private OLAPValues buildOLAPValues(MetadataInterface metaI, DataSelection dataSelection,
			DataItem dataItem) throws GenerationException {
	    // Build the OLAP values for the single data item
		List onFlyResultItems = new ArrayList<>();
		onFlyResultItems.add(dataItem);
		OLAPValues olapValues = new OLAPValues(metaI, onFlyResultItems, dataSelection);
		onFlyResultItems.clear();
		onFlyResultItems = null;
		return olapValues;
	} //  buildOLAPValues(MetadataInterface, DataSelection, DataItem)

	/**
	 * Converts the expression type from type int to a string representation.
	 *
	 * @param expressionType int value representing the expression type.
	 * @return the string representation
	 */
	@SASScope
	public static String convertExpressionTypeToString(int expressionType) {
		String expString = null;
		switch (expressionType) {
			case 1:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.BitString.txt");
				break;

			case 9:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Boolean.txt");
				break;

			case 3:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Character.txt");
				break;

			case 4:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Date.txt");
				break;

			case 10:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Enumeration.txt");
				break;

			case 8:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.IntervalDateTime.txt");
				break;

			case 7:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.IntervalYearMonth.txt");
				break;

			case 2:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Numeric.txt");
				break;

			case 5:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Time.txt");
				break;

			case 6:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.TimeStamp.txt");
				break;
			case 11:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.UnquotedCharacter.txt");
				break;
			case 0:
			default:
				expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.NotSet.txt");
		} //  switch (expressionType)

		return expString;
	} //  convertExpressionTypeToString(int)

	private PossibleFilterValue copyRequestedData(PossibleFilterValue distinctVal,
			int dataToReturn) throws DataServicesException {

		/*
		 * Return data for formatted and unformatted by default
		 * if returnFormattedData or returnUnformattedData flags are set.
		 */
		PossibleFilterValue returnValue = distinctVal;

		/*
		 * If we only want unformatted data, assign the unFormatted data
		 * to the formatted data.  This way our PossibleFilterValue objects
		 * do not have to null out data.
		 */
		if (!isReturnFormattedData(dataToReturn)) {
			distinctVal.setFormatted(distinctVal.getUnformatted().toString());
		} //  if (!isReturnFormattedData(dataToReturn))

		/*
		 * If we only want formatted data, assign the formatted data to
		 * the unFormatted data.  This way our PossibleFilterValue objects
		 * do not have to null out data.
		 */
		if (!isReturnUnformattedData(dataToReturn)) {
			ConstantExpression constantData = new ConstantExpression();
			constantData.setValue(distinctVal.getFormatted());
			constantData.setExpressionType(3);
			returnValue = new PossibleFilterValue(java.sql.Types.CHAR, constantData, distinctVal.getFormatted());
		} //  if (!isReturnUnformattedData(dataToReturn))
		return returnValue;
	} //  copyRequestedData(PossibleFilterValue, int)

	/**
	 * Creates a Java Date from a SAS (unformatted) Date value.
	 *
	 * @param value the date value, as a double, to create the Java Date object.
	 * @return the Java Date.
	 */
	@SASScope
	protected long createJavaDateFromSASDate(double value){
		//   Create a Java Date value for the SAS date
		//   while temporarily setting the ZONE to be GMT.
		Date date = new Date();

		//   Get date formatter for day, month, year
		SASDateTimeFormat formatter = getDateFormatter();

		long dateMillisecondValue = 0;

		if(formatter != null){
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			synchronized(SASDateTimeFormat.class) {
				try {
					formatter.setFormatTimeZone(_gmtZone);
					javaValue = SASDateTimeFormat.SASDateToJavaDate(value);
				}
				finally {
					formatter.setFormatTimeZone(oldZone);
				} //  try
			} //  synchronized(SASDateTimeFormat.class)
			date.setTime(javaValue);
			dateMillisecondValue = date.getTime();
		} //  if(formatter != null)
		return dateMillisecondValue;
	} //  createJavaDateFromSASDate(double)

	/**
	 * Creates a Java Date from a SAS (unformatted) DateTime value.
	 *
	 * @param value the datetime value, as a double, to create the Java
	 *         Date object.
	 * @return the Java Date.
	 */
	@SASScope
	protected long createJavaDateFromSASDateTime(double value){

		//   Create a Java Date value for the SAS date
		//   while temporarily setting the ZONE to be GMT.

		Date date = new Date();

		//   Get date formatter for day, month, year
		SASDateTimeFormat formatter = getDateTimeFormatter();
		long dateMillisecondValue = 0;
		if(formatter != null){
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			synchronized(SASDateTimeFormat.class) {
				try {
					formatter.setFormatTimeZone(_gmtZone);
					javaValue = SASDateTimeFormat.SASDateTimeToJavaDate(value);
				}
				finally {
					formatter.setFormatTimeZone(oldZone);
				} //  try
			} //  synchronized(SASDateTimeFormat.class)


			date.setTime(javaValue);
			dateMillisecondValue = date.getTime();
		} //  if(formatter != null)
		return dateMillisecondValue;
	} //  createJavaDateFromSASDateTime(double)

	/**
	 * Creates a Java Date from a SAS (unformatted) Time value.
	 *
	 * @param value the time value, as a double, to create the Java Date
	 *         object.
	 * @return the Java Date.
	 */
	@SASScope
	protected long createJavaDateFromSASTime(double value) {
		//   Create a Java Date value for the SAS date
		//   while temporarily setting the ZONE to be GMT.
		Date date = new Date();

		//   Get date formatter for day, month, year
		SASDateTimeFormat formatter = getTimeFormatter();

		long dateMillisecondValue = 0;

		if(formatter != null){
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			synchronized(SASDateTimeFormat.class) {
				try {
					formatter.setFormatTimeZone(_gmtZone);
					javaValue = SASDateTimeFormat.SASTimeToJavaDate(value);
				}
				finally {
					formatter.setFormatTimeZone(oldZone);
				} //  try
			} //  synchronized(SASDateTimeFormat.class)

			date.setTime(javaValue);
			dateMillisecondValue = date.getTime();
		} //  if(formatter != null)
		return dateMillisecondValue;
	} //  createJavaDateFromSASTime(double)


	/**
	 * Builds a message formatter for reasons with an object id.
	 *
	 * @param msgKey the message key
	 * @param objectId an objectId.
	 * @param reasons the reasons for the message.
	 */
	MessageFormatter formatReasonsBasedMessage(String msgKey, String objectId, List reasons) {
		MessageFormatter reasonListFormatter = Reason.getMessageFormatter(null, reasons, true);
		Object[] msgArgs = {objectId, reasonListFormatter};
		return IQDataServicesResourceBundle.getMessageFormatter(msgKey, msgArgs);
	} //  formatReasonsBasedMessage(String, String, List)

	private static Map getElementMap(ResultSetInterface rsm, TupleElementInterface[] tupleElements, String cubeName, MetadataInterface olapMeta) {
		Map dimList = new HashMap<>(5);
		if (rsm == null) {
			return dimList;
		} //  if (rsm == null)
		try {
			AxisInterface[] axes = rsm.getResultSetMetadata().getAxes(0, -1);
			Filter filter = new Filter();
			filter.setCubeName(cubeName);
			List elemList = new ArrayList<>(10);
			for (int axisIndex = 0; axisIndex < axes.length; axisIndex++) {
				int axisNum = axes[axisIndex].getAxisNumber();
				axes[axisIndex].getDimensionNames();

				if (axisNum != -1) {
					/**
					 * Collect the chosen elements on this axis
					 */
					int counter = 0;
					for (int i = 0; i < tupleElements.length; i++) {
						if (tupleElements[i].getTuple().getAxis().getAxisNumber() == axisNum) {
							if (tupleElements[i].isContextual() || tupleElements[i].getType() == TupleElementType.MEASURE) {
								// Don't add
							} //  if (tupleElements[i].isContextual() || tupleElements[i].getType() == TupleElementType.MEASURE)
							else {
								elemList.add(tupleElements[i]);
							} //  if (tupleElements[i].isContextual() || tupleElements[i].getType() == TupleElementType.MEASURE)

							counter++;
						} //  if (tupleElements[i].getTuple().getAxis().getAxisNumber() == axisNum)
					} //  for (int i = 0; i < tupleElements.length; i++)
					/**
					 * No element chosen on this axis: take the elements of every level
					 */
					if (counter == 0) {
						String[] uniqueLevelNames = axes[axisIndex].getUniqueLevelNames();
						for (int i = 0; i < uniqueLevelNames.length; i++) {

							TupleInterface[] tuples = axes[axisIndex].getTuples(-12, -18);
							TupleElementInterface[] elements = OLAPUtil.getTupleElementsForLevel(i, tuples, false, -1);
							for (int j = 0; j < elements.length; j++) {
								if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE) {
									//Don't add
								} //  if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE)
								else {
									elemList.add(elements[j]);
								} //  if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE) else
							} //  for (int j = 0; j < elements.length; j++)
						} //  for (int i = 0; i < uniqueLevelNames.length; i++)
					} //  if (counter == 0)
					else {
						int lastElementIndex = tupleElements.length - 1;
						_logger.debug("Last element " + tupleElements[lastElementIndex]);
						if (tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber() == axisNum) {
							/*
							 * Add the elements that follow the last chosen element
							 * in the tuples it spans.
							 */
							int minCoord = tupleElements[lastElementIndex].getMinimumCoordinate();
							int maxCoord = tupleElements[lastElementIndex].getMaximumCoordinate();
							TupleInterface[] tuplesA = axes[axisIndex].getTuples(minCoord, maxCoord - minCoord + 1);
							for (int i = 0; i < tuplesA.length; i++) {
								TupleElementInterface[] elements = tuplesA[i].getElements(tupleElements[lastElementIndex].getTupleElementIndex() + 1, -1);
								for (int j = 0; j < elements.length; j++) {
									if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE) {
										//Don't add
									} //  if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE)
									else {
										elemList.add(elements[j]);
										_logger.debug("Adding " + elements[j]);
									} //  if (elements[j].isContextual() || elements[j].getType() == TupleElementType.MEASURE) else
								} //  for (int j = 0; j < elements.length; j++)
							} //  for (int i = 0; i < tuplesA.length; i++)
						} //  if (tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber() == axisNum)
					} //  if (counter == 0) else
				} //  if (axisNum != -1)
			} //  for (int axisIndex = 0; axisIndex < axes.length; axisIndex++)
			TupleElementInterface[] tupleElems = (TupleElementInterface[]) elemList.toArray(new TupleElementInterface[elemList.size()]);
			for (int index = 0; index < tupleElems.length; index++) {
				Filter filter1 = new Filter();
				filter1.setCubeName(cubeName);
				filter1.setUniqueLevelName(tupleElems[index].getUniqueLevelName());
				List tupleL = null;
				if (tupleElems[index].getType() != TupleElementType.MEASURE) {
					LevelInterface level = olapMeta.getLevel(filter1);
					DimensionInterface dimension = level.getHierarchy().getDimension();

					String dimName = dimension.getName();
					/**
					 * Check if the Dimension name already exists in the Map
					 */

					if (dimList.containsKey(dimName)) {
						tupleL = (ArrayList) dimList.get(dimName);
					} //  if (dimList.containsKey(dimName))
					else {
						tupleL = new ArrayList<>();
					} //  if (dimList.containsKey(dimName)) else

					if (!tupleL.contains(tupleElems[index].getName()))
						tupleL.add(tupleElems[index].getName());
					/**
					 * Put the Dimension name and list of Tuple elements, into the MAP
					 */
					dimList.put(dimName, tupleL);
				} //  if (tupleElems[index].getType() != TupleElementType.MEASURE)
			} //  for (int index = 0; index < tupleElems.length; index++)
			_logger.debug("" + dimList);
		}
		catch (OLAPException oe) {
			IllegalStateException ise = new IllegalStateException(oe.getLocalizedMessage());
			throw ise;
		} //  try
		return dimList;
	} //  getElementMap(ResultSetInterface, TupleElementInterface[], String, MetadataInterface)

	private static String getExpressionText(ExpressionInterface expr) throws MetadataException {
		StringExpressionUtil stringExprUtil = StringExpressionUtil.getInstance();
		String expressionText = stringExprUtil.getText(expr);
		return expressionText;
	} //  getExpressionText(ExpressionInterface)

	private static TupleInterface[] runQueryForGetMembers(BusinessModel businessModel, String mdx, String cubeName, MetadataInterface metaI)
			throws GenerationException {
		OLAPDataSet olapDataSet = null;
		ResultSetMetadataInterface resultSetMeta = null;
		TupleInterface[] element = null;
		try {
			olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel, mdx, metaI, 1, true);
			if (olapDataSet == null) {
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt")};
				_logger.error(mdx);
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF);
				throw e;
			} //  if (olapDataSet == null)

			resultSetMeta = olapDataSet.getResultSetMetadata();

			if (resultSetMeta == null) {
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt")};
				_logger.error(mdx);
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF);
				throw e;
			} //  if (resultSetMeta == null)
			element = resultSetMeta.getTuples(0, 0, -1);

		}
		catch (OLAPException oe) {
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getMessageFormatter("DataServices.OLAPExceptionm.Message.txt"), IQDataServicesResourceBundle.getMessageFormatter("DataServices.ErrorGettingMembers.Message.txt")};
			_logger.error(mdx);
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			throw new GenerationException(msF,oe);
		}
		catch (GenerationException e) {
			_logger.error(mdx, e);
			throw e;
		}
		catch (IQueryServicesException e) {
			_logger.error(mdx);
			throw new GenerationException(e, e.getLocalizedMessage());
		}
		finally {
			if (olapDataSet != null) {
				try {
					olapDataSet.close();
				}
				catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage());
					_logger.debug("Error while closing the OlapDataSet, just continue: " + e.getLocalizedMessage());
				} //  try
			} //  if (olapDataSet != null)

			if (resultSetMeta != null) {
				resultSetMeta = null;
			} //  if (resultSetMeta != null)
		} //  try
		return element;
	} //  runQueryForGetMembers(BusinessModel, String, String, MetadataInterface)

	private static ArrayList getOLAPDataSet(TupleInterface[] element, String mdx, String dimName, String hierName, String level) throws GenerationException {
		ArrayList returnList = new ArrayList<>();

		String inputDimHierLevel = null;
		if (dimName != null && hierName != null) {
			String temp1 = hierName.substring(0, hierName.indexOf("."));
			if (temp1.equalsIgnoreCase("[" + dimName + "]")) {
				inputDimHierLevel = "[" + dimName + "]" + ".[" + level + "]";
			}
			else {
				inputDimHierLevel = hierName + ".[" + level + "]";
			}
		} //  if (dimName != null && hierName != null)

		if (element.length > 0) {
			MDXGenerationUtil.applyDebugStatement("MDX generated for get members: " + mdx, IQDataServices.class);
			int i = 0;
			try {
				for (; i < element.length; i++) {
					TupleElementInterface[] tupleElement = element[i].getElements(0, 1);

					/*
					 * Copy the first element of the tuple into an embedded tuple element.
					 */
					String uniqueLevelName = tupleElement[0].getUniqueLevelName();
					TupleElement emTupleElement = new TupleElement();
					emTupleElement.setChildCount(tupleElement[0].getChildCount());
					emTupleElement.setContinued(true);
					emTupleElement.setDrilledDown(tupleElement[0].isDrilledDown());
					emTupleElement.setLabel(tupleElement[0].getLabel());
					emTupleElement.setLevelDepth(tupleElement[0].getLevelDepth());
					emTupleElement.setMaximumCoordinate(tupleElement[0]
							.getMaximumCoordinate());
					emTupleElement.setMinimumCoordinate(tupleElement[0]
							.getMinimumCoordinate());
					emTupleElement.setName(tupleElement[0].getName());
					emTupleElement.setProperties(tupleElement[0].getProperties());
					emTupleElement.setUniqueLevelName(uniqueLevelName);
					emTupleElement.setTuple(tupleElement[0].getTuple());
					emTupleElement.setType(tupleElement[0].getType());

					returnList.add(emTupleElement);
				} //  for (; i < element.length; i++)
			} //  try
			catch (OLAPException oe) {
				Object[] msgArgs2 = {oe.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("DataServices.OLAPExceptionm.Message.txt"), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
				_logger.error(mdx);
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF, oe);
				throw e;
			} //  try

			if (returnList == null) {
				_logger.error(mdx);
				GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt"));
				throw e;
			} //  if (returnList == null)
		} //  if (element.length > 0)

		return returnList;
	} //  getOLAPDataSet(TupleInterface[], String, String, String, String)

	private static String buildWhereClauseForGetMembers(ResultSetInterface model, TupleElementInterface[] tupleElements, String cubeName, List slicerInModel,
			MetadataInterface metaI) {
		StringBuilder query = new StringBuilder();
		StringBuilder queryA = new StringBuilder();
		StringBuilder querySlicer = new StringBuilder();
		Map elementMap = getElementMap(model, tupleElements, cubeName, metaI);
		if (elementMap.size() == 0) {
			MDXGenerationUtil.applyDebugStatement("No Where needed to be constructed for this getMembers", IQDataServices.class);
		} //  if (elementMap.size() == 0)
		query.append(" WHERE ");
		int numDims = elementMap.size();
		Set dimkeys = elementMap.keySet();
		Iterator iter = dimkeys.iterator();
		Iterator iterSlicer = slicerInModel.iterator();
		int slicerValues = slicerInModel.size();
		int cj = 0;
		int cjSlicer = 0;
		int cjSlicerMore = 0;
		// Slicer filter construction
		int ctSlicer = 0;
		if (slicerInModel.size() > 0 && numDims > 0) {
			querySlicer.append("CROSSJOIN(");
			cjSlicerMore++;
		} //  if (slicerInModel.size() > 0 && numDims > 0)

		while (iterSlicer.hasNext()) {
			if (slicerValues >= 2) {
				querySlicer.append("CROSSJOIN(");
				cjSlicer++;
			} //  if (slicerValues >= 2)
			querySlicer.append((String) iterSlicer.next());
			ctSlicer++;
			slicerValues--;
			if (slicerValues > 0) {
				querySlicer.append(",");
			} //  if (slicerValues > 0)
		} //  while (iterSlicer.hasNext())

		if (ctSlicer > 0) {
			query.append(querySlicer.toString());
			for (int i = 0; i < cjSlicer; i++) {
				query.append(")");
			} //  for (int i = 0; i < cjSlicer; i++)
		} //  if (ctSlicer > 0)
		cjSlicer = 0;
		if (slicerInModel.size() > 0 && numDims > 0) {
			query.append(", ");
		} //  if (slicerInModel.size() > 0 && numDims > 0)
		/*
		 * Crossjoin filter construction
		 */
		while (iter.hasNext()) {
			if (numDims >= 2) {
				queryA.append("CROSSJOIN(");
				cj++;
			} //  if (numDims >= 2)
			List elementList = (List) elementMap.get(iter.next());
			queryA.append("{");
			int ct = 0;
			for (int i = 0; i < elementList.size(); i++) {
				Object objectValue = elementList.get(i);
				if (objectValue != null) {
					String valueText = objectValue.toString();
					if (valueText.length() > 0) {
						queryA.append(valueText).append(", ");
						ct++;
					} //  if (valueText.length() > 0)
				} //  if (objectValue != null)
			} //  for (int i = 0; i < elementList.size(); i++)

			if (queryA.length() == 1) {
				queryA.delete(0, 1);
			} //  if (queryA.length() == 1)

			if (ct > 0) {
				queryA.setLength(queryA.length() - 2);
				queryA.append("}");
				query.append(queryA.toString());
				queryA.setLength(0);
			} //  if (ct > 0)
			else {
				cj--;
			} //  if (ct > 0) else
			numDims--;
			if (numDims > 0) {
				query.append(",");
			} //  if (numDims > 0)
		} //  while (iter.hasNext())

		for (int i = 0; i < cj; i++) {
			query.append(")");
		} //  for (int i = 0; i < cj; i++)

		for (int i = 0; i < cjSlicerMore; i++)
			query.append(")");
		return query.toString();
	} //  buildWhereClauseForGetMembers(ResultSetInterface, TupleElementInterface[], String, List, MetadataInterface)

	private static String buildGeneratedQuery(String exprText, String cubeName, List crossjoinHidden) throws GenerationException {
		StringBuilder mdx = new StringBuilder();
		mdx.append(" Select NON EMPTY ").append("{" + exprText + "}" + " " + " on columns");
		int ct = crossjoinHidden.size();
		int cp = 0;
		if (crossjoinHidden.size() > 0) {
			mdx.append(" , ");
			Iterator hiddenCrossjoin = crossjoinHidden.iterator();
			while (hiddenCrossjoin.hasNext()) {
				if (ct > 1) {
					mdx.append("CROSSJOIN" + "(");
					cp++;
				} //  if (ct > 1)
				mdx.append((String) hiddenCrossjoin.next());
				ct--;
				if (ct > 0) {
					mdx.append(",");
				} //  if (ct > 0)
			} //  while (hiddenCrossjoin.hasNext())
			for (int i = 0; i < cp; i++) {
				mdx.append(")");
			} //  for (int i = 0; i < cp; i++)
			mdx.append(" on rows ");
		} //  if (crossjoinHidden.size() > 0)
		mdx.append(" From ").append("[" + cubeName + "]");
		return mdx.toString();
	} //  buildGeneratedQuery(String, String, List)

	private static String buildSlicerExpressionForGetMembers(DataSelection model, FilterItem filter,
			String hierName, String dimName, String level) throws GenerationException {

		/*
		 * If the Filter is a member filter then need to access the model and strip out the required filter
		 */
		String returnValue = hierName + ".[" + level + "].MEMBERS";
		String filterId = null;
		ExpressionInterface filterExpression = filter.getExpression();
		try {
			filterId = filter.getID();
		}
		catch (InvalidIDException e) {
			throw new GenerationException(e, e.getLocalizedMessage());
		} //  try
		if(filterId == null){
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationNullFilterId.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException ge = new GenerationException(msF);
			throw ge;
		} //  if(filterId == null)
		boolean isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, model, filterId, filter);

		if (filterExpression instanceof SlicerFilterExpression || isOldByGroup) {
			StepInterface step = MDXGenerationUtil.generateStepsForFilterExpression(filterExpression);
			if (step != null) {
				returnValue = MemberFilter.getMDXExpression(model, returnValue, (DataItemMemberFilter) step);
			} //  if (step != null)
		} //  if (filterExpression instanceof SlicerFilterExpression || isOldByGroup)
		return returnValue;
	} //  buildSlicerExpressionForGetMembers(DataSelection, FilterItem, String, String, String)

	/**
	 * Returns a list of names of the available levels for the provided
	 * DataItem.  The first level is not returned.
	 *
	 * @param dataItem the data item to determine its available levels.
	 * @param businessQuery the business query of the data item, or null to use
	 *         the data item's business model if it is a DataSelection.
	 * @return a list of level names.  An empty list will be returned if none exist.
	 * @throws DataServicesException if an error occurs getting the levels.
	 */
	public List getAvailableLevels(DataItem dataItem, BusinessQuery businessQuery)
			throws DataServicesException {
		List returnList = new ArrayList<>();
		MetadataInterface metaI = null;

		try {
			if (dataItem == null) {
				throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
			} //  if (dataItem == null)

			if (businessQuery == null) {
				BusinessModel busMod = dataItem.getBusinessModel();
				if (busMod instanceof DataSelection)
					businessQuery = (DataSelection) busMod;
			} //  if (businessQuery == null)

			getGeneralBusinessObjectForGetMembers((BusinessModel) businessQuery, dataItem);
			String cacheKey = MDXGenerationUtil.buildCacheKey(_dataSelection, "DEFAULT_CONSTRUCTOR_BEHAVIOR");
			ISessionCacheContainer container = _olapConnection.getISessionContainerFromCache(cacheKey);
			if(container != null){
				metaI = ConnectionResources.newIQMetadata(container.getISession());
			} //  if(container != null)
			else{
				metaI = BusinessQueryOLAPUtil.getMetadataInterface(_dataSelection);
			} //  if(container != null) else
			OLAPValues olapValues = buildOLAPValues(metaI, _dataSelection, dataItem);
			validateDDLFilter(cacheKey, olapValues, _cubeName);

			/*
			 * Check if the MetadataInterface is not null
			 */
			if (metaI == null) {
				Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException ee = new DataServicesException(msF);
				throw ee;
			} //  if (metaI == null)

			if (!(metaI instanceof IQMetadataInterface)) {
				Object[] msgArgs2 = {metaI.toString(), dataItem.getLabel(),IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException ee = new DataServicesException(msF);
				throw ee;
			} //  if (!(metaI instanceof IQMetadataInterface))

			Filter filter = new Filter();
			filter.setCubeName(_cubeName);
			ExpressionInterface exp = dataItem.getExpression();
			if (exp instanceof Dimension) {
				filter.setUniqueHierarchyName(((Dimension) exp).getUniqueName());
			}
			else if (exp instanceof Hierarchy) {
				filter.setUniqueHierarchyName(((Hierarchy) exp).getUniqueName());
			}
			else if (exp instanceof Level){
				filter.setUniqueLevelName(((Level) exp).getOwningDimension().getUniqueName());
			}
			else if(exp instanceof OMANamedSet){
				OMANamedSet namedSet = (OMANamedSet)exp;
				Hierarchy hierarchy = namedSet.getOwningHierarchy();
				filter.setUniqueLevelName(hierarchy.getUniqueName());
			}
			else if(exp instanceof OMACalculatedMember){
				OMACalculatedMember calcMem = (OMACalculatedMember)exp;
				filter.setUniqueLevelName(calcMem.getOwningHierarchy().getUniqueName());
			} //  if (exp instanceof Dimension) else
			LevelInterface levels[] = metaI.getLevels(filter);
			for (int ct = 1; ct < levels.length; ct++ ){
				LevelInterface level = levels[ct];
				if (level != null) {
					returnList.add(level.getName());
				} //  if (level != null)
				else {
					_logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt") + dataItem.getLabel());
				} //  if (level != null) else
			} //  for (int ct = 1; ct < levels.length; ct++)
			/*
			 * Release the OLAP value explicitly.
			 */
			olapValues.release();
		}
		catch (MetadataException me) {
			Object[] msgArgs2 = {me.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			_logger.error(msF,me);
			throw new DataServicesException(me.getLocalizedMessage());
		}
		catch (OLAPException me) {
			String dataItemName = "";
			if (dataItem != null)
				dataItemName = dataItem.getLabel();
			Object[] msgArgs2 = {me.getLocalizedMessage(), dataItemName, IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			_logger.error(msF,me);
			throw new DataServicesException(me.getLocalizedMessage());
		}
		catch (MdException me) {
			String dataItemName = "";
			if (dataItem != null)
				dataItemName = dataItem.getLabel();
			Object[] msgArgs2 = {me.getLocalizedMessage(), dataItemName, IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			_logger.error(msF,me);
			throw new DataServicesException(me.getLocalizedMessage());
		}
		catch (IQueryServicesException me) {
			String dataItemName = "";
			if (dataItem != null)
				dataItemName = dataItem.getLabel();

			Object[] msgArgs2 = {me.getLocalizedMessage(), dataItemName, IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			_logger.error(msF,me);
			throw new DataServicesException(me.getLocalizedMessage());
		}
		finally {
			if (_wasDataSelectionCreated)
				_dataSelection.dispose();
			_dataSelection = null;
			_wasDataSelectionCreated = false;

			if(metaI != null){
				BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
			} //  if(metaI != null)
		} //  try
		return returnList;
	} //  getAvailableLevels(DataItem, BusinessQuery)

	/**
	 * Returns the query connection used for all requests.
	 *
	 * @return the query connection, or null if none was set.
	 */
	public QueryConnectionInterface getConnection() {
		return this._queryConnector;
	} //  getConnection()

	private void getGeneralBusinessObjectForGetMembers(BusinessModel businessModel, DataItem dataItem)
		   throws  GenerationException,  MetadataException,
	IQueryServicesException, DataServicesException {
		if (_dataSelection == null) {
			_dataSelection = findDataSelectionForDataItem(businessModel, dataItem);
			RetrievalPolicy policy = getQueryPolicy();
			/*
			 * Check to ensure that we have a DataSelection.
			 */
			if (_dataSelection == null) {

				Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			} //  if (_dataSelection == null)
			Locale computationalLocale = _dataSelection.getComputationalLocale();
			DataSourceCube cube = OLAPConnectionInfoUtil.getCube(_dataSelection);

			/*
			 * Check to ensure that we have a DataSourceCube.
			 */
			if (cube == null) {

				Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			}

			_cubeName = cube.getCubeName();

			_olapConnection = OLAPConnectionInfoUtil.getConnection(_dataSelection, policy, computationalLocale);

			/**
			 * Only check to see if the connection is valid.  The cube name in the object, the dataItem, may or may not be valid.
			 **/
			if (_olapConnection == null) {

				Object[] msgArgs2 = {dataItem.getLabel(), _cubeName, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			} //  if (_olapConnection == null)

			if (_cubeName == null) {
				Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("IQDataServices.ArgumentsToCreateMDXNull.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				_logger.error(msF.toString());
				DataServicesException ee = new DataServicesException(IQDataServicesResourceBundle.getStringResource("IQDataServices.ArgumentsToCreateMDXNull.txt"));
				throw ee;
			} //  if (_cubeName == null)
		} //  if (_dataSelection == null)
	} //  getGeneralBusinessObjectForGetMembers(BusinessModel, DataItem)

	private DataSelection findDataSelectionForDataItem(BusinessModel businessModel, DataItem dataItem) throws DataServicesException {
		DataSelection dataSelection = null;
		try {
			/*
			 * Ensure that the BusinessModel has a DataSelection
			 */
			if (businessModel instanceof DataSelection) {
				dataSelection = (DataSelection) businessModel;
			} //  if (businessModel instanceof DataSelection)
			else {
				List<DataSelection> dataSelectionList = businessModel.getObjects(true, DataSelection.class);
				if (!dataSelectionList.isEmpty())
					dataSelection = dataSelectionList.get(0);
				else {
					BusinessModel baseModel = businessModel.getBaseModel();
					if (baseModel instanceof DataSelection) {
						dataSelection = (DataSelection) baseModel;
					} //  if (baseModel instanceof DataSelection)
					else {
						_wasDataSelectionCreated = true;
						dataSelection = DataSelectionFactory.newDataSelection(businessModel);
						dataSelection.setLabel("1");
						DataItem dataItemReference = dataSelection.newDataItemReference(dataItem);
						dataSelection.addBusinessItem(dataItemReference);
						dataSelection.addResultItem(dataItemReference, Role.COLUMN);
						RequiredDataSources rds = dataSelection.newRequiredDataSources();
						rds.setDataSources(new ArrayList<>());
						dataSelection.addBusinessRule(rds);
					} //  if (baseModel instanceof DataSelection) else
				} //  if (!dataSelectionList.isEmpty()) else
			} //  if (businessModel instanceof DataSelection) else
			return dataSelection;
		}
		catch (MetadataException me) {

			Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF, me);
			throw ee;
		} //  try
	} //  findDataSelectionForDataItem(BusinessModel, DataItem)

	synchronized SASDateTimeFormat getDateFormatter() {
		if(_dateFormatter == null){
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(4);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, Locale.getDefault());
			if(formatter instanceof SASDateTimeFormat){
				_dateFormatter = (SASDateTimeFormat) formatter;
			} //  if(formatter instanceof SASDateTimeFormat)
		} //  if(_dateFormatter == null)
		return _dateFormatter;
	} //  getDateFormatter()

	synchronized SASDateTimeFormat  getDateTimeFormatter() {
		if(_datetimeFormatter== null){
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(6);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, Locale.getDefault());
			if(formatter instanceof SASDateTimeFormat){
				_datetimeFormatter = (SASDateTimeFormat) formatter;
			} //  if(formatter instanceof SASDateTimeFormat)
		} //  if(_datetimeFormatter== null)
		return _datetimeFormatter;
	} //  getDateTimeFormatter()

	/**
	 * Gets the text representation of a BusinessItem's expression.
	 *
	 * @param item the business item with the expression.
	 * @return the text representation of the expression.
	 */
	private String getExpressionText(BusinessItem item){
	  String exprText = null;
	  ExpressionInterface expr = null;
	  if (item instanceof DataItem) {
	  	DataItem di = (DataItem) item;
	  	expr = di.getExpression();
	  }  else if (item instanceof FilterItem) {
	  	FilterItem fi = (FilterItem) item;
	  	expr = fi.getExpression();
	  } //  if (item instanceof DataItem) else if (item instanceof FilterItem)
	  if(expr != null){
		  StringExpressionUtil stringUtil = StringExpressionUtil.getInstance();
		  try{
		    exprText = stringUtil.getReadableText(expr);
		  }catch (MetadataException e) {
		    _logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.ErrorRetrievingValues.Message.txt"), e);
		  } //  try
		} //  if(expr != null)
		if (exprText == null){
			exprText = IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt");
		} //  if (exprText == null)
	  return(exprText);
	} //  getExpressionText(BusinessItem)

	/**
	 * Returns the members of the given data item, using all of its steps.
	 *
	 * @param dataItem the data item to get the members for.
	 * @return a list of tuple elements, or an empty list if none exist.
	 * @throws DataServicesException if the members cannot be retrieved.
	 */
	@SASScope
	public List getMembers(DataItem dataItem) throws DataServicesException {
		return getMembers(dataItem, -1);
	} //  getMembers(DataItem)

	/**
	 * Returns the members of the given data item.
	 *
	 * @param dataItem the data item to get the members for.
	 * @param stepNumber the step number of the data item to use, -1 for no
	 *         steps or -999 for all steps.
	 * @return a list of tuple elements, or an empty list if none exist.
	 * @throws DataServicesException if the members cannot be retrieved.
	 */
	public List getMembers(DataItem dataItem, int stepNumber)
			throws DataServicesException {
		if (dataItem == null) {
			IllegalArgumentException ee = new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
			throw ee;
		} //  if (dataItem == null)

		/**
		 * This is the list of members that will be returned.
		 */
		List returnList = new ArrayList<>();
		BusinessModel businessModel = dataItem.getBusinessModel();
		String mdx = "";
		MetadataInterface metaI = null;
		LookThroughDataSelection temporaryDataSelection = null;
		OLAPValues olapValues = null;
		try {
			/*
			 * Set the following items before building the Query String
			 * Get the Cube
			 * Get the connection
			 */
			getGeneralBusinessObjectForGetMembers(businessModel, dataItem);

			temporaryDataSelection = DataSelectionFactory.newLookThroughDataSelection(_dataSelection);

			String cacheKey = MDXGenerationUtil.buildCacheKey(temporaryDataSelection, "DEFAULT_CONSTRUCTOR_BEHAVIOR");
			ISessionCacheContainer container = _olapConnection.getISessionContainerFromCache(cacheKey);
			if(container != null){
				metaI = ConnectionResources.newIQMetadata(container.getISession());
			} //  if(container != null)
			else{
				metaI = BusinessQueryOLAPUtil.getMetadataInterface(temporaryDataSelection);
			} //  if(container != null) else
			/*
			 * Check to ensure that we have a MetadataInterface.
			 */
			if (metaI == null) {
				Object[] msgArgs2 = {_cubeName, dataItem, IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException ee = new DataServicesException(msF);
				throw ee;
			} //  if (metaI == null)

			olapValues = buildOLAPValues(metaI, temporaryDataSelection, dataItem);
			if (olapValues == null) {
				Object[] msgArgs2 = {dataItem, IQDataServicesResourceBundle.getStringResource("IQDataServices.ArgumentsToCreateMDXNull.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				_logger.error(msF.toString());
				DataServicesException ee = new DataServicesException(IQDataServicesResourceBundle.getStringResource("IQDataServices.ArgumentsToCreateMDXNull.txt"));
				throw ee;
			} //  if (olapValues == null)

			MDXVariable mdxVariable = buildMDXVariable(dataItem, metaI,
					temporaryDataSelection, olapValues, getStepNumberOfDataItem(stepNumber, dataItem), false);
			validateDDLFilter(cacheKey, olapValues, _cubeName);
			mdx = buildMDX(mdxVariable, dataItem, metaI, temporaryDataSelection, _cubeName);

			if (mdx == null) {
				Object[] msgArgs2 = {dataItem, _cubeName, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			} //  if (mdx == null)

			TupleInterface[] element = runQueryForGetMembers(businessModel, mdx, _cubeName, metaI);
			if (element.length == 0) {
				_logger.error(mdx);
				Object[] msgArgs2 = {dataItem, _cubeName, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			} //  if (element.length == 0)

			returnList = getOLAPDataSet(element, mdx, null, null, null);
		}
		catch (MetadataException e) {
			Object[] msgArgs2 = {dataItem, e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
			_logger.error(mdx);
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF, e);
			throw ee;
		}
		catch (IQueryServicesException e) {
			Object[] msgArgs2 = {dataItem, e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF, e);
			throw ee;
		}
		catch (OLAPException e) {
			Object[] msgArgs2 = {dataItem, e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF.toString());
			throw ee;
		}
		finally {
			if (_wasDataSelectionCreated && _dataSelection != null) {
				_dataSelection.dispose();
			} //  if (_wasDataSelectionCreated && _dataSelection != null)
			_dataSelection = null;
			_wasDataSelectionCreated = false;
			if(metaI != null){
				BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
			} //  if(metaI != null)
			if(temporaryDataSelection != null){
				temporaryDataSelection.dispose();
			} //  if(temporaryDataSelection != null)
			if(olapValues != null){
				olapValues.release();
			} //  if(olapValues != null)
		}
		return returnList;
	} //  getMembers(DataItem, int)

	/**
	 * Returns the members of the given data item using the given metadata interface.
	 *
	 * @param dataItem the data item to get the members for.
	 * @param stepNumber the step number of the data item to use, -1 for no
	 *         steps or -999 for all steps.
	 * @param metaI the metadata interface to get the the dimension/hierarchy/level
	 *         information.
	 * @return a list of tuple elements, or an empty list if none exist.
	 * @throws DataServicesException if there is a problem retrieving the members
	 *         from the OLAP cube.
	 * @see #getMembers(DataItem)
	 */
	@SASScope
	public List getMembers(DataItem dataItem, int stepNumber,
												 MetadataInterface metaI) throws DataServicesException {
		return getMembers(dataItem, stepNumber, null, metaI, null);
	} //  getMembers(DataItem, int, MetadataInterface)

	private List getMembers(DataItem dataItem, int stepNumber, String level,
			MetadataInterface metaI, TupleElementInterface[] tupleElements)
					throws DataServicesException {
		ArrayList returnList = new ArrayList<>();
		boolean createOLAPValue = false;
		OLAPValues olapValues = null;
		BusinessModel businessModel = null;
		if ((metaI instanceof IQMetadataInterface)) {
			businessModel = ((IQMetadataInterface) metaI).getRelatedBusinessModel();
		} //  if ((metaI instanceof IQMetadataInterface))
		if (businessModel == null) {
			businessModel = dataItem.getBusinessModel();
		} //  if (businessModel == null)
		try {
			getGeneralBusinessObjectForGetMembers(businessModel, dataItem);
			if ((metaI instanceof IQMetadataInterface)) {
				String key = ((IQMetadataInterface) metaI).getCacheKey();
				OLAPConnectionResource olapConn = ((IQMetadataInterface) metaI).getRelatedConnection();
				if(olapConn != null){
					ISessionCacheContainer container = olapConn.getISessionContainerFromCache(key);
					if(container != null){
						PreFilterDLLGeneration prefill = container.getPreFilterContainer();
						if(prefill != null){
							olapValues = prefill.getOLAPValues();
							_olapConnection = olapConn;
						} //  if(prefill != null)
					} //  if(container != null)
					if(olapValues == null){
						olapValues = buildOLAPValues(metaI, _dataSelection, dataItem);
						createOLAPValue = true;
						validateDDLFilter(key, olapValues, _cubeName);
					} //  if(olapValues == null)
				} //  if(olapConn != null)
			} //  if ((metaI instanceof IQMetadataInterface))
			if(olapValues == null){
				createOLAPValue = true;
				olapValues = buildOLAPValues(metaI, _dataSelection, dataItem);
			} //  if(olapValues == null)
			if (olapValues == null) {
				Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				DataServicesException e = new DataServicesException(msF);
				throw e;
			} //  if (olapValues == null)

			String hierName = BusinessQueryOLAPUtil.getHierarchyName(businessModel, dataItem);
			String dimName = BusinessQueryOLAPUtil.getDimensionName(businessModel, dataItem);
			/**
			 * Logic created to deal with Slicer filters Apply the filter (you cannot use steps here)
			 */
			Iterator iteratorForFilter=olapValues.getFilterListForMDX().iterator();
			FilterItem filter;
			/**
			 * The slicer of a member filter on this data item replaces its set;
			 * slicers of the other member filters go into the WHERE clause.
			 */
			String dataItemSlicerText = null;
			List slicersTextList = new ArrayList<>();
			while(iteratorForFilter.hasNext()){
				filter=(FilterItem)iteratorForFilter.next();
				ExpressionInterface filterExpression = filter.getExpression();
				if (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
					MemberFilterExpression memberFilter = (MemberFilterExpression) filterExpression;
					ExpressionInterface whatToCompare = memberFilter.getWhatToCompare();
					String slicerString = buildSlicerExpressionForGetMembers(_dataSelection, filter, hierName, dimName, level);
					if(whatToCompare instanceof DataItem){
						DataItem dataWhatToCompare = (DataItem)whatToCompare;
						if(dataWhatToCompare.getLabel().equalsIgnoreCase(dataItem.getLabel())){
							dataItemSlicerText = slicerString;
						} //  if(dataWhatToCompare.getLabel().equalsIgnoreCase(dataItem.getLabel()))
						else {
							if(!slicersTextList.contains(slicerString)){
								slicersTextList.add(slicerString);
							} //  if(!slicersTextList.contains(slicerString))
						} //  if(dataWhatToCompare.getLabel().equalsIgnoreCase(dataItem.getLabel())) else
					} //  if(whatToCompare instanceof DataItem)
				}
			}  //  while(iteratorForFilter.hasNext())
			MDXVariable mdxVariable = buildMDXVariable(dataItem, metaI,
					_dataSelection, olapValues, getStepNumberOfDataItem(stepNumber, dataItem), true);
			int steps = 0;
			/*
			 * This section of logic is to deal with Navigation Steps
			 */
			boolean isNavigationStepPresent = false;
			Iterator iterator = dataItem.getSteps().iterator();
			DataItemNavigationFilter navigationfilter = null;
			while(iterator.hasNext()){
				steps++;
				StepInterface step = (StepInterface) iterator.next();
				if(step instanceof DataItemNavigationFilter){
					isNavigationStepPresent= true;
					navigationfilter = (DataItemNavigationFilter)step;
				}
			}
			/*
			 * Handle Navigation Filter for dimension level
			 */
			String queryUsed = " ";
			if (level == null) {
				/*
				 * master MDX query building is done here
				 */
				String mdx = null;
				/*
				 * For PhysicalROT items, one should use the mdxphrase since
				 * they are always member aware strings
				 */
				if (dataItem.getExpression() instanceof ResourceAwareStringExpression) {
					mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXPhrase(), _cubeName, mdxVariable.getLabel(), true);
				}
				else {
					mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXExpression(), _cubeName, mdxVariable.getLabel(), false);
				} //  if (dataItem.getExpression() instanceof ResourceAwareStringExpression) else
				/*
				 * Check to ensure that we have a MDX String to use.
				 */
				if (mdx == null) {

					Object[] msgArgs2 = {dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")};
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					DataServicesException e = new DataServicesException(msF);
					throw e;
				} //  if (mdx == null)
				TupleInterface[] element = runQueryForGetMembers(businessModel, mdx, _cubeName, metaI);
				returnList = getOLAPDataSet(element, _generateMDX, null, null, null);
				queryUsed = mdx;
			}
			else if( level != null) {
				/*
				 * Cross join the steps of the hidden non-measure items
				 * other than this data item.
				 */
				Iterator resultSetOfHidden = _dataSelection.getResultItems(Role.HIDDEN).iterator();
				List crossHiddenElement = new ArrayList<>();
				while(resultSetOfHidden.hasNext()){
					Object objectItem = resultSetOfHidden.next();
					if(objectItem instanceof DataItem){
						DataItem hiddenItem = (DataItem)objectItem;
						if(!hiddenItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE) && !hiddenItem.getID().equals(dataItem.getID()) && hiddenItem.getSteps().size() > 0 ){
							StepManager stepManager = new StepManager(hiddenItem);
							String mdxHidden = stepManager.generateMDX(_dataSelection, BusinessQueryOLAPUtil.buildOLAPExpression(hiddenItem, metaI));
							crossHiddenElement.add(mdxHidden);
						} //  if(!hiddenItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE) && !hiddenItem.getID().equals(dataItem.getID()) && hiddenItem.getSteps().size() > 0)
					} //  if(objectItem instanceof DataItem)
				}  //  while(resultSetOfHidden.hasNext())
				StringBuilder levelString = new StringBuilder();
				String setPhrase = mdxVariable.getMDXExpression();
				if(dataItemSlicerText != null){
					setPhrase = dataItemSlicerText;
				} //  if(dataItemSlicerText != null)
				/*
				 * Make navigation work stripping off ".CHILDREN"
				 *
				 */
				if(isNavigationStepPresent){
					Pattern p = Pattern.compile(".CHILDREN");
					StringBuffer sb = new StringBuffer(50);
					Matcher m = p.matcher(setPhrase);
					boolean found = m.find();
					if(found)
						m.appendReplacement(sb, " ");
					m.appendTail(sb);
					setPhrase = sb.toString();
				} //  if(isNavigationStepPresent)
				levelString.append("GENERATE( {").append(setPhrase).append("}, {").append("DESCENDANTS").append("([")
						.append(dimName).append("].CURRENTMEMBER,").append("[").
						append(dimName).append("].[").
						append(level).append("])}  )");
				_generateMDX = buildGeneratedQuery(levelString.toString(), _cubeName, crossHiddenElement);
				levelString.delete(0, levelString.length());
				levelString.append("GENERATE( {").append(setPhrase).append("}, {").append("ANCESTORS").append("([")
						.append(dimName).append("].CURRENTMEMBER,").append("[").
						append(dimName).append("].[").
						append(level).append("])}  )");
				String goUpOneLevel = buildGeneratedQuery(levelString.toString(), _cubeName, crossHiddenElement);
				String where = " ";
				if (tupleElements != null) {
					if (tupleElements.length > 0) {
						AxisInterface axis = tupleElements[0].getTuple().getAxis();
						ResultSetMetadataInterface rsMI = axis.getResultSetMetadata();
						where = buildWhereClauseForGetMembers(rsMI.getResultSet(), tupleElements, _cubeName, slicersTextList, metaI); // Join all the WHERES together.
					} //  if (tupleElements.length > 0)
				} //  if (tupleElements != null)
				else if(slicersTextList.size() > 0){
					where = buildWhereClauseForGetMembers(null, null, _cubeName, slicersTextList, metaI);
				} //  if(slicersTextList.size() > 0)
				TupleInterface[] element = runQueryForGetMembers(businessModel, _generateMDX + where, _cubeName, metaI);
				if (element.length == 0) {
					/*
					 * No descendants found: fall back to the ancestors query.
					 */
					element = runQueryForGetMembers(businessModel, goUpOneLevel + where, _cubeName, metaI);
					_generateMDX = goUpOneLevel;
				} //  if (element.length == 0)
				queryUsed = _generateMDX + where;
				if (element.length == 0)
					_logger.warn(queryUsed + " for " + dimName + " " + level);
				returnList = getOLAPDataSet(element, _generateMDX, dimName, hierName, level);
			}
			_generateMDX = null;
		}
		catch (OLAPException e) {

			Object[] msgArgs2 = {e.getLocalizedMessage(), dataItem.getLabel()};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF.toString());
			throw ee;
		}
		catch (MetadataException e) {

			Object[] msgArgs2 = {e.getLocalizedMessage(), dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF.toString());

			throw ee;
		}
		catch (IQueryServicesException e) {
			Object[] msgArgs2 = {dataItem.getLabel(), e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException ee = new GenerationException(e, msF.toString());
			throw ee;
		}
		finally {
			if (_wasDataSelectionCreated && _dataSelection != null) {
				_dataSelection.dispose();
			} //  if (_wasDataSelectionCreated && _dataSelection != null)
			_dataSelection = null;
			_wasDataSelectionCreated = false;
			if(createOLAPValue) {
				olapValues.release();
			} //  if(createOLAPValue)

		} //  try
		_cubeName = null;
		_olapConnection = null;
		return returnList;
	} //  getMembers(DataItem, int, String, MetadataInterface, TupleElementInterface[])

	/**
	 * Returns the members of the given data item with all of its steps,
	 * using the given metadata interface.
	 *
	 * @param dataItem the data item to get the members for.
	 * @param metaI the metadata interface to get the the dimension/hierarchy/level
	 *         information.
	 * @return a list of tuple elements, or an empty list if none exist.
	 * @throws IllegalArgumentException if the data item or the metadata interface is null.
	 * @throws DataServicesException if there is a problem retrieving the members
	 *         from the OLAP cube.
	 * @see #getMembers(DataItem)
	 * @see #getMembers(DataItem, int, MetadataInterface)
	 */
	public List getMembers(DataItem dataItem, MetadataInterface metaI)
			throws DataServicesException {

		if (dataItem == null) {
			IllegalArgumentException ee = new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
			throw ee;
		} //  if (dataItem == null)
		if (metaI == null) {
			IllegalArgumentException ee = new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt"));
			throw ee;
		} //  if (metaI == null)
		return getMembers(dataItem, -999, metaI);
	} //  getMembers(DataItem, MetadataInterface)

	/**
	 * Returns the members of the given level of the data item.
	 *
	 * @param dataItem the data item to get the members for.
	 * @param level the level to get the members for. The level already should
	 *         exist in the dataItem's expression otherwise this will fail.
	 * @param metaI the metadata interface to get the the dimension/hierarchy/level
	 *         information.
	 * @param tupleElements dimensions and members already chosen, filers in the
	 *         UI.
	 * @return a list of tuple elements, or an empty list if none exist.
	 * @throws IllegalArgumentException if the data item, the level or the
	 *         metadata interface is null.
	 * @throws DataServicesException if there is a problem retrieving the members
	 *         from the OLAP cube.
	 * @see #getMembers(DataItem)
	 * @see #getMembers(DataItem, int, MetadataInterface)
	 * @see #getMembers(DataItem, MetadataInterface)
	 */
	public List getMembers(DataItem dataItem, String level, MetadataInterface metaI,
												 TupleElementInterface[] tupleElements) throws DataServicesException {

		if (dataItem == null) {
			IllegalArgumentException ee = new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
			throw ee;
		} //  if (dataItem == null)
		if (level == null) {
			IllegalArgumentException ee = new IllegalArgumentException("Level is missing");
			throw ee;
		} //  if (level == null)
		if (metaI == null) {
			IllegalArgumentException ee = new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt"));
			throw ee;
		} //  if (metaI == null)

		List returnList = null;
		/**
		 * Clone the data item so its starting level can be set to the requested level.
		 */
		try {
			DataItem clone = (DataItem) dataItem.clone();
			clone.setStartingLevelName(level);
			returnList = getMembers(clone, -999, level, metaI, tupleElements);
		}
		catch (CloneNotSupportedException e) {
			Object[] msgArgs2 = {e.getLocalizedMessage(), dataItem.getLabel(), level};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF.toString());
			throw ee;
		}
		catch (MetadataException e) {
			Object[] msgArgs2 = {e.getLocalizedMessage(), dataItem.getLabel(), level};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(msF.toString());
			throw ee;
		} //  try
		return returnList;
	} //  getMembers(DataItem, String, MetadataInterface, TupleElementInterface[])

	/**
	 * Returns the possible filter values for the given DataItem, with both
	 * formatted and unformatted data and without honoring filters.
	 *
	 * @param dataItem the data item.
	 * @return List of PossibleFilterValue objects.
	 * @throws DataServicesException if the values cannot be retrieved.
	 * @see #getPossibleFilterValues(DataItem, Governing, boolean, boolean,int,StringBuffer)
	 */
	public List getPossibleFilterValues(DataItem dataItem) throws DataServicesException {
		return getPossibleFilterValues(dataItem, null, false, false, FORMATTED_UNFORMATTED, null);
	} //  getPossibleFilterValues(DataItem)

	/**
	 * Returns the possible filter values for the given DataItem and Governing, with both
	 * formatted and unformatted data and without honoring filters.
	 *
	 * @param dataItem the data item.
	 * @param governing The governing object.
	 * @return List of PossibleFilterValue objects.
	 * @throws DataServicesException if the values cannot be retrieved.
	 * @see #getPossibleFilterValues(DataItem, Governing, boolean, boolean,int,StringBuffer)
	 */
	public List getPossibleFilterValues(DataItem dataItem, Governing governing) throws DataServicesException {
		return getPossibleFilterValues(dataItem, governing, false, false, FORMATTED_UNFORMATTED, null);
	} //  getPossibleFilterValues(DataItem, Governing)

	/**
	 * Returns the possible filter values for the given DataItem and Governing, with both
	 * formatted and unformatted data.
	 *
	 * @param dataItem the data item.
	 * @param governing The governing object.
	 * @param honorFilters if true, the filters of the data item's business query are applied.
	 * @return List of PossibleFilterValue objects.
	 * @throws DataServicesException if the values cannot be retrieved.
	 * @see #getPossibleFilterValues(DataItem, Governing, boolean, boolean,int,StringBuffer)
	 */
	public List getPossibleFilterValues(DataItem dataItem, Governing governing, boolean honorFilters)
			throws DataServicesException {
		return getPossibleFilterValues(dataItem, governing, honorFilters, false, FORMATTED_UNFORMATTED, null);
	} //  getPossibleFilterValues(DataItem, Governing, boolean)

	/**
	 * Returns the possible filter values for the given DataItem and Governing.
	 *
	 * @param dataItem the data item.  Specifing null will throw an exception.
	 * @param governing The governing object.
	 * @param honorFilters if true, the filters of the data item's business query are applied.
	 * @param ignoreFormattingForced If true, the DataItem's formattingForced
	 *         property is ignored in the returned data.
	 * @param dataToReturn {@link #FORMATTED}, {@link #UNFORMATTED} or
	 *         {@link #FORMATTED_UNFORMATTED}.
	 * @return List of PossibleFilterValue objects.
	 * @throws DataServicesException if one of the properties of dataItem is
	 *         invalid or the values cannot be retrieved.
	 * @see #getPossibleFilterValues(DataItem, Governing, boolean, boolean,int,StringBuffer)
	 */	
	public List getPossibleFilterValues(DataItem dataItem,
			Governing governing, boolean honorFilters, boolean ignoreFormattingForced,
			int dataToReturn)
					throws DataServicesException {
		return getPossibleFilterValues(dataItem, governing, honorFilters, ignoreFormattingForced, dataToReturn, null);
	} //  getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)

	/**
	 * Returns the possible filter values for the given DataItem and Governing.
	 * If honorFilters is true and the data item belongs to a business query,
	 * the effective filters and prompt values of that query are applied.
	 *
	 * @param dataItem the data item.  Specifing null will throw an exception.
	 * @param governing The governing object.
	 * @param honorFilters if true, the filters of the data item's business query are applied.
	 * @param ignoreFormattingForced If true, the DataItem's formattingForced
	 *         property is ignored in the returned data.
	 * @param dataToReturn {@link #FORMATTED}, {@link #UNFORMATTED} or
	 *         {@link #FORMATTED_UNFORMATTED}.
	 * @param sasLog StringBuffer to which the stored process log and the SAS log
	 *         of the query are appended, or null.
	 * @return List of PossibleFilterValue objects
	 * @throws DataServicesException if one of the properties of dataItem is
	 *         invalid or the values cannot be retrieved.
	 */
	@SASScope
	public List getPossibleFilterValues(DataItem dataItem,
			Governing governing, boolean honorFilters, boolean ignoreFormattingForced,
			int dataToReturn, StringBuffer sasLog)
					throws DataServicesException  {

		if (dataToReturn != FORMATTED && dataToReturn != UNFORMATTED
				&& dataToReturn != FORMATTED_UNFORMATTED ) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.BadDataToReturnParam.Message.txt"));
		} //  if (dataToReturn != FORMATTED && dataToReturn != UNFORMATTED && dataToReturn != FORMATTED_UNFORMATTED)

		/*
			Ensure all the objects on the query are valid.
		 */
		if (dataItem == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
		} //  if (dataItem == null)

		boolean isUsable = dataItem.isUsableInQuery();
		if (!isUsable) {
			List<Reason> reasons = dataItem.getReasonsUnusable();
			String id = null;
			try {
				id = dataItem.getID();
			}
			catch (InvalidIDException ie) {
				id = IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt");
			}
			MessageFormatter message = formatReasonsBasedMessage("DataServices.InvalidDataItem.Message.txt", id, reasons);
			DataServicesException e = new DataServicesException(message, reasons);
			throw e;
		} //  if (!isUsable)

		/*
			Retrieve the results based upon the type of Prompt.
		 */
		List returnList = null;
		Lookup lookup = dataItem.getLookupType();

		if (lookup instanceof LookupNotAllowed) {
			returnList = new ArrayList<>();
		}
		else if (lookup instanceof LookupByDataItem) {
			returnList = getValuesFromDataItem(dataItem, governing, honorFilters,
																			ignoreFormattingForced, dataToReturn, sasLog);
		}
		else if (lookup instanceof LookupList) {
			returnList = getValuesFromStaticList(dataItem, ignoreFormattingForced,
																					 dataToReturn);
		}
		else if (lookup instanceof LookupByQuery) {
			throw new UnsupportedOperationException(IQDataServicesResourceBundle.getStringResource("DataServices.LookupByQueryNotSupported.txt"));
		}
		else {
			returnList = new ArrayList<>();
			/*
				If we do not support the requested lookup option, log the name of
				the lookup.
			 */
			String[] msgArgs = {dataItem.getLabel() + lookup.getClass().getName(),
					IQDataServices.class.toString()};
			_logger.error(IQDataServicesResourceBundle.
										getMessageString("DataServices.UnsupportedLookupType.Message.txt", msgArgs));
		} //  if (lookup instanceof LookupNotAllowed)
		return returnList;
	} //  getPossibleFilterValues(DataItem, Governing, boolean, boolean, int, StringBuffer)

	private RetrievalPolicy getQueryPolicy() {

		RetrievalPolicy policy = null;

	if(this._queryConnector != null){
			QueryConnector qc = (QueryConnector) this._queryConnector;
			policy = qc.getRetrievalPolicy();
		} //  if(this._queryConnector != null)
		else{
			policy = new RetrievalPolicy();
			policy.setPolicyValue(0);
			policy.getConnectionConfiguration().setConnectionLifetime(1);
		} //  if(this._queryConnector != null) else

		return policy;
	} //  getQueryPolicy()

	/**
	 * Executes the MDX generated for the given data item and returns its result set.
	 *
	 * @param dataItem the data item.
	 * @return the result set.
	 * @throws DataServicesException if the data item is null or the query cannot be built.
	 */
	@SASScope
	public com.ralnoro.iquery.execution2.ResultSetInterface getResultSet(DataItem dataItem) throws DataServicesException {
		com.ralnoro.iquery.execution2.ResultSetInterface rsi = null;
		if (dataItem == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt"));
		} //  if (dataItem == null)
		BusinessModel businessModel = dataItem.getBusinessModel();
		RetrievalPolicy policy = null;
		String mdx = "";
		if (this._queryConnector != null) {
			QueryConnector qc = (QueryConnector) this._queryConnector;
			policy = qc.getRetrievalPolicy();
		} //  if (this._queryConnector != null)
		if (policy == null) {
			policy = new RetrievalPolicy();
			policy.setPolicyValue(0);
			policy.getConnectionConfiguration().setConnectionLifetime(1);
		} //  if (policy == null)
		try {
			DataSelection dataSelection = DataSelectionFactory.newDataSelection(businessModel);
			dataSelection.setLabel("1");
			DataItem dataItemReference = dataSelection.newDataItemReference(dataItem);
			dataSelection.addBusinessItem(dataItemReference);
			dataSelection.addResultItem(dataItemReference, Role.COLUMN);
			RequiredDataSources rds = dataSelection.newRequiredDataSources();
			rds.setDataSources(new ArrayList<>());
			dataSelection.addBusinessRule(rds);
			DataSourceCube cube = OLAPConnectionInfoUtil.getCube(dataSelection);
			LogicalServerInterface logicalServer = OLAPConnectionInfoUtil.getLogicalServer(cube);
			mdx = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
			if (_logger.isDebugEnabled()) {
				_logger.debug("MDX for getResultSet(): " + mdx);
			} //  if (_logger.isDebugEnabled())
			if (dataSelection == null || logicalServer == null || mdx.length() == 0) {
				Object[] msgArgs2 = {mdx, logicalServer, cube};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				_logger.error(msF.toString());
				DataServicesException ee = new DataServicesException(IQDataServicesResourceBundle.getStringResource("IQDataServices.ArgumentsToCreateMDXNull.txt"));
				throw ee;
			} //  if (dataSelection == null || logicalServer == null || mdx.length() == 0)
			Integer contextOlap = 0;
			MDXInstruction mdxInstruction = new MDXInstruction(logicalServer, dataSelection, mdx, contextOlap);
			ExecutionContext context = new ExecutionContext(policy);
			mdxInstruction.setExecutionContext(context);
			mdxInstruction.execute();
			rsi = context.getResult();
			dataSelection.dispose();
			return rsi;
		}
		catch (MetadataException me) {
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt")};
			_logger.error(mdx);
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			DataServicesException ee = new DataServicesException(me, msF.toString());
			ee.initCause(me);
			throw ee;
		} //  try
	} //  getResultSet(DataItem)

	private int getStepNumberOfDataItem(int stepNumber, DataItem dataItem)
			throws DataServicesException {
		int numOfSteps = 0;
		if (dataItem.hasSteps()) {
			// -999 selects all steps, -1 no steps
			if ((stepNumber == -999)) {
				List dataItemSteps = dataItem.getSteps();
				numOfSteps = dataItemSteps.size();
			} //  if ((stepNumber == -999))
			else if ((stepNumber != -1)) {
				throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.IllegalStepNumber.Message.txt"));
			} //  if ((stepNumber == -999)) else if ((stepNumber != -1))
		} //  if(dataItem.hasSteps())
		return numOfSteps;
	} //  getStepNumberOfDataItem(int, DataItem)

	synchronized SASDateTimeFormat  getTimeFormatter() {
		if(_timeFormatter == null){
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(5);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, Locale.getDefault());
			if(formatter instanceof SASDateTimeFormat) {
				_timeFormatter = (SASDateTimeFormat) formatter;
			} //  if(formatter instanceof SASDateTimeFormat)
		} //  if(_timeFormatter == null)
		return _timeFormatter;
	} //  getTimeFormatter()

	private List getValuesFromBusinessQuery(DataItem dataItem,
			BusinessQuery query, int dataToReturn, StringBuffer sasLog)
					throws DataServicesException {
		com.ralnoro.iquery.execution2.ResultSetInterface resultSet = null;
		List returnList = null;
		try {
			/*
			 * Verify that the query will retrieve data and will be successful.
			 * Additionally, the exception will contain full Reason set obtained
			 * from getReasonsNotValid.
			 */
			try {
				if (query.getResultItems().size() > 0) {
					/*
					 * Use the parent model of the query and the first result item
					 * to add a hidden item if necessary.
					 */
					BusinessModel businessModel = query.getBusinessModel().getParentBusinessModel();
					BusinessItem businessItem = (BusinessItem) query.getResultItems().get(0);
					addHiddenItemIfNecessary(businessModel, businessItem, query);
				}
			}
			catch (MetadataException me) {
				throw new DataServicesException(me, me.getLocalizedMessage());
			} //  try
			List<Reason> reasons = query.getReasonsNotValid();
			if (!reasons.isEmpty()) {
				String queryID = query.getID();
				MessageFormatter message = formatReasonsBasedMessage("DataServices.InvalidDataSelection.Message.txt", queryID, reasons);
				DataServicesException e = new DataServicesException(message, reasons);
				throw e;
			} //  if (!reasons.isEmpty())
				QueryConnectionInterface myQueryConnection = null;
				if(this._queryConnector == null){
					QueryConnector tmpQueryConnector = new QueryConnector();
					RetrievalPolicy policy = new RetrievalPolicy();
					policy.setPolicyValue(0);
					policy.getConnectionConfiguration().setConnectionLifetime(0);
					tmpQueryConnector.setRetrievalPolicy(policy);

					myQueryConnection = tmpQueryConnector;
				}
				else{
					myQueryConnection = this._queryConnector;
				}
			List selections = new ArrayList<>();
			selections.add(query);

			Map results = null;
				try {
					String showQueryProp = System.getProperty("IQDataServices.showQuery");
					if("true".equalsIgnoreCase(showQueryProp)){
						QueryConnector qc = (QueryConnector)myQueryConnection;
						String sqlForQuery = qc.getPhysicalQuery(query);
						_logger.debug("" + sqlForQuery);
					} //  if("true".equalsIgnoreCase(showQueryProp))
					results = myQueryConnection.retrieveQueryResultMap(selections);
				}
				catch (IntelligentQueryException ie) {
					String msg = IQDataServicesResourceBundle.getStringResource("DataServices.ErrorRetrievingValues.Message.txt");
					_logger.error(msg, ie);
					throw new DataServicesException(ie, msg);
				} //  try
			resultSet = (com.ralnoro.iquery.execution2.ResultSetInterface) results.get(query.getID());
			returnList = getValuesFromResultSet(resultSet, dataItem.getExpressionType(), dataToReturn, true);
			/**
			 * Retrieve the log messages and put them onto the caller's
			 * StringBuffer only if StringBuffer was passed in.
			 */
			if (sasLog != null) {
				boolean stp = false;
				String stpLogText = resultSet.getStoredProcessLog();
				if ((stpLogText != null) && (stpLogText.length() > 0)) {
					sasLog.append(stpLogText);
					stp = true;
				}
				String sasLogText = resultSet.getSASLog();
				if ((sasLogText != null) && sasLogText.length() > 0) {
					if (stp == true) {
						sasLog.append('\n');
					}
					sasLog.append(sasLogText);
				}
			}
		}
		finally {
			/*
			 * Dispose the query and close the result set even if an exception occurs.
			 */
			((DataSelection) query).dispose();
			if (resultSet != null) {
				resultSet.close();
			} //  if (resultSet != null)
		} //  try
		return returnList;
	} //  getValuesFromBusinessQuery(DataItem, BusinessQuery, int, StringBuffer)

	private List getValuesFromDataItem(DataItem dataItem,
			Governing governing, boolean honorFilters, boolean ignoreFormattingForced,
			int dataToReturn, StringBuffer sasLog)
					throws DataServicesException {
		/*
			First get a business model and validate we have a session. Without a
			SessionContext, we cannot connect to the associated DataSource.
		 */
		BusinessModel businessModel = dataItem.getBusinessModel();
		SessionContextInterface session = businessModel.getSession();

		if (session == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.
																			getStringResource("DataServices.CannotGetSession.Message.txt"));
		} //  if (session == null)

		/*
			Set up a DataSelection and a DataItem so a result set can be created.
		 */
		DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);

		DataItem unformattedDetailDataItem = null;
		try {
			selection.setLabel("ValuesFromDataItem");
			selection.setID("ValuesFromDataItem_" + dataItem.getID().replaceAll("[.\\\\/\"'<>&]", "_"));

			/*
				Only return the unformatted values.
			 */
			if (!isFormattingForced(dataItem, ignoreFormattingForced)) {
				selection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
			} //  if (!isFormattingForced(dataItem, ignoreFormattingForced))

			/*
				Ignore the parent's items unless filters are honored.
			 */
			if (!honorFilters && selection.isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
				selection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
			} //  if (!honorFilters && selection.isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS))

			/*
				Ensure that duplicate values are not returned.
			 */
			if (selection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) {
				selection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			} //  if (selection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES))

			/*
				Create a new DataItem to retrieve the unformatted data. The DataItem
				is needed to set the format property.

				No Steps are used.
			 */
			unformattedDetailDataItem = selection.getBusinessModel().
					newDataItemReference(dataItem);
			unformattedDetailDataItem.setLabel("UnformattedData");


			/*
				Set the unformatted data item's usage appropriately.

				No Steps are used.
			 */
			setCorrectUsage(unformattedDetailDataItem);

			/*
				If we are ignoring the formatting, remove it.
			 */
			if (!isFormattingForced(dataItem, ignoreFormattingForced)) {

				/*
					If we are allowed to modify the format. Remove it.
				 */
				if (unformattedDetailDataItem.isActionSupported(DataItemActionType.OTHER_FORMAT)) {
					unformattedDetailDataItem.setFormat(null);
				} //  if (unformattedDetailDataItem.isActionSupported(DataItemActionType.OTHER_FORMAT))

				/*
					If this is a column, remove the formattingForced property.
				 */
				if (unformattedDetailDataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) {
					unformattedDetailDataItem.setFormattingForced(false);
				} //  if (unformattedDetailDataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)
			} //  if (!isFormattingForced(dataItem, ignoreFormattingForced))

			selection.addBusinessItem(unformattedDetailDataItem);
			selection.addResultItem(unformattedDetailDataItem, Role.COLUMN);

			for (SelectedItem selectedItem : selection.getSelectedItems()) {
				selectedItem.setFormatType(1);
			}

			DataItem secondDataItem;

			/*
				There is not any formatted data for a multi-dimensional structure.
			 */
			if(!selection.getStructure().isRelational()){
				secondDataItem = null;
			} //  if(!selection.getStructure().isRelational())
			else{
				if ((dataToReturn == UNFORMATTED) && ignoreFormattingForced) {
					DataItem duplicateItem = selection
							.newDataItemReference(dataItem);
					setCorrectUsage(duplicateItem);
					duplicateItem.setFormattingForced(false);
					duplicateItem.setFormat(null);
					secondDataItem = duplicateItem;
				} //  if ((dataToReturn == UNFORMATTED) && ignoreFormattingForced)
				else if (dataItem.isFormattingForced()) {
					DataItem dirForcedFormat = selection.newDataItemReference(dataItem);
					setCorrectUsage(dirForcedFormat);
					secondDataItem = dirForcedFormat;
				} //  if ((dataToReturn == UNFORMATTED) && ignoreFormattingForced) else if (dataItem.isFormattingForced())
				else {
					/*
						Format the value with a PUT expression using the item's SAS format.
					 */
					DataItem newItem = null;
					newItem = selection.newDataItem();
					String sasFormat = dataItem.getFormat();

					boolean hasValidFormat = false;
					if (sasFormat != null) {
						ExpressionInterface expression = unformattedDetailDataItem.getExpression();

						DataItemActionType usage = unformattedDetailDataItem.getUsage();
						Function aggregationFunction = unformattedDetailDataItem.getAggregationType();

					  hasValidFormat = DataItemImpl.isValidFormatForType(sasFormat, expression, usage, aggregationFunction);
					}  //  if (sasFormat != null)

					if (sasFormat == null || sasFormat.length() == 0 || !hasValidFormat) {
						sasFormat = GenerationUtil.generateFormat(unformattedDetailDataItem);
					} //  if (sasFormat == null||sasFormat.length() == 0 || !hasValidFormat)

					if (sasFormat == null
							|| sasFormat.length() == 0
							|| dataItem.getStructure().isOLAP()) {
						newItem.setExpression(dataItem.getExpression());
					}
					else { //format is in SAS syntax, so create PUT statement

						/*
						 * This will ensure that we access the BEFORE Formatting for the item.
						 */
						String exprText = "<<" + unformattedDetailDataItem.getID() + ">>";
						addHiddenItemIfNecessary(businessModel, unformattedDetailDataItem, selection);
						DataSelectionProcessorAbstract dataSelectionProcessor = new RelationalDataSelectionProcessor(selection);
							/*
							 * The selection might not have a data source yet, so a
							 * GenerationException while populating is ignored.
							 */
							try{
							  dataSelectionProcessor.populate();
							}catch(GenerationException e){
							  _logger.debug("Ignore populate error during setup", e);
							}
						String putCmd = GenerationUtil.generatePut(dataSelectionProcessor, exprText, sasFormat);
						int exprType = 3;
						ResourceScope scope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
						ExpressionInterface putExp = StringExpressionUtil.getInstance().newExpression(selection, putCmd, exprType, scope);
						newItem.setExpression(putExp);
					} //  if (sasFormat == null||sasFormat.length() == 0 || dataItem.getStructure().isOLAP()) else

					setCorrectUsage(newItem);
					secondDataItem = newItem;
				} //  if ((dataToReturn == UNFORMATTED) && ignoreFormattingForced) else
			}

			if(secondDataItem != null){
				secondDataItem.setLabel("FormattedData");
				selection.addBusinessItem(secondDataItem);
				selection.addResultItem(secondDataItem, Role.COLUMN);
			} //  if(secondDataItem != null)

			if (selection.getStructure().isRelational()) {
				/*
					Limit the number of rows returned, by default to 1000.
				 */
				Governing selectionGov = selection.newGoverning();
				if (governing == null) {
					selectionGov.setOutputObservations(1000);
				} //  if (governing == null)
				else {
					selectionGov.copy(governing);
				} //  if (governing == null) else
				selection.addBusinessRule(selectionGov);
			} //  if(selection.getStructure().isRelational())

			/*
				Apply the effective filters and prompt values of the data item's business query.
			 */
			if (honorFilters) {

				BusinessModel busModel = dataItem.getBusinessModel();
				if (busModel instanceof BusinessQuery) {
					selection.setFilters(((BusinessQuery) busModel).
															 getEffectiveFilters());
					PromptValuesInterface parentPromptValues = ((BusinessQuery) busModel).
							getPromptValues();
					PromptValuesInterface childPromptValues = selection.getPromptValues();

					Map parentValues = parentPromptValues.getPromptValues();
					Locale computationalLocale = busModel.getComputationalLocale();
					childPromptValues.setPromptValues(parentValues, computationalLocale);
				} //  if (busModel instanceof BusinessQuery)
			} //  if (honorFilters)
		}
		catch (MetadataException e) {
			selection.dispose();
			throw new DataServicesException(e, e.getLocalizedMessage());
		}
		catch (InvalidPromptValueException e) {
			selection.dispose();
			throw new DataServicesException(e, e.getLocalizedMessage());
		} //  try

		/*
			Query the business item and retrieve the results.
		 */

		List valuesFromBusinessQuery = getValuesFromBusinessQuery(dataItem, selection, dataToReturn, sasLog);
		selection.dispose();
		return valuesFromBusinessQuery;
	} //  getValuesFromDataItem(DataItem, Governing, boolean, boolean, int, StringBuffer)

	private List getValuesFromResultSet(com.ralnoro.iquery.execution2.ResultSetInterface rs,
			int valueExprType, int dataToReturn, boolean onlyUnique) throws DataServicesException {
		List returnList = new ArrayList<>();
		Object resultSet = rs.getResultSet();
		if (resultSet instanceof OLAPDataSetInterface) {
			OLAPDataSetInterface olapDataSet = (OLAPDataSetInterface) resultSet;
			boolean returnMemberInfo = false;
			boolean returnRawObject = false;
			boolean returnDeepestTuple = false;
			returnList = populate(returnList, olapDataSet, returnMemberInfo, returnRawObject, returnDeepestTuple);
		} //  if (resultSet instanceof OLAPDataSetInterface)
		else if(resultSet instanceof ResultSet){
			ResultSet jrs = (ResultSet) resultSet;
			returnList = populate(returnList, jrs, valueExprType, dataToReturn);
		} //  if (resultSet instanceof OLAPDataSetInterface) else if(resultSet instanceof ResultSet)
		if (onlyUnique) {
			returnList = makeValuesUnique(returnList, dataToReturn);
		} //  if (onlyUnique)
		return returnList;
	} //  getValuesFromResultSet(ResultSetInterface, int, int, boolean)

	private List populate(List returnList, OLAPDataSetInterface olapDataSet,
			boolean returnMemberInfo, boolean returnRawObject, boolean returnDeepestTuple) throws DataServicesException {
		try {
			ResultSetMetadataInterface rsmi = olapDataSet.getResultSetMetadata();
			MetadataInterface databaseMetadata = olapDataSet.getDatabaseMetadata();

			Map<String, MemberInterface> tupleMembers = new LinkedHashMap<>();
			Map<String, TupleElementInterface> uniqueTuples = new LinkedHashMap<>();

			AxisInterface axis = rsmi.getAxis(0);
			int tupleCount = axis.getTupleCount();
			for (int i = 0; i < tupleCount; ++i) {
				TupleInterface tuple = axis.getTuple(i);
				TupleElementInterface[] tupleElements = tuple.getElements(0, -1);
				TupleElementInterface deepestTuple = null;
				for (TupleElementInterface tupleElement : tupleElements) {
					if (!tupleElement.isContextual()) {
						if (returnMemberInfo) {
							Filter filter = new Filter();
							filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
							filter.setUniqueMemberName(tupleElement.getName());
							filter.setCubeName(olapDataSet.getCubeName());
							MemberInterface [] members = databaseMetadata.getMembers(filter, 0, -1);
							for (MemberInterface member : members) {
								tupleMembers.put(member.getUniqueName(), member);
							}
						} //  if (returnMemberInfo)
						if (returnDeepestTuple) {
						  deepestTuple = tupleElement;
						}
						else {
							uniqueTuples.put(tupleElement.getName(), tupleElement);
						} //  if (returnDeepestTuple)
					} //  if (!tupleElement.isContextual())
				} //  for (TupleElementInterface tupleElement : tupleElements)
				if (deepestTuple != null) {
					uniqueTuples.put(deepestTuple.getName(), deepestTuple);
				} //  if (deepestTuple != null)
			} //  for (int i = 0; i < tupleCount; ++i)
			if (returnMemberInfo) {
				for (String key : tupleMembers.keySet()) {
					MemberInterface member = tupleMembers.get(key);
					Object unformattedData = key;
					if (returnRawObject) {
						unformattedData = member;
					} //  if (returnRawObject)
					String formattedData = member.getLabel();
					PossibleFilterValue distinctVal = new PossibleFilterValue(java.sql.Types.OTHER, unformattedData, formattedData);
					returnList.add(distinctVal);
				} //  for (String key : tupleMembers.keySet())
			} //  if (returnMemberInfo)
			else {
				for (String key : uniqueTuples.keySet()) {
					TupleElementInterface tuple = uniqueTuples.get(key);
					Object unformattedData = key;
					if(returnRawObject){
						unformattedData = newEmbeddedTupleElement(tuple);
					} //  if(returnRawObject)
					String formattedData = tuple.getLabel();
					PossibleFilterValue distinctVal = new PossibleFilterValue(java.sql.Types.OTHER, unformattedData, formattedData);
					returnList.add(distinctVal);
				} //  for (String key : uniqueTuples.keySet())
			} //  if (returnMemberInfo) else
		}
		catch (OLAPException e) {

			Throwable t = ChainedException.getRootException(e);
			if (t == null) {
				t = e;
			} //  if(t==null)
			_logger.error(e.getMessage(), t);
			throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.SQLExceptionGettingData.Message.txt"));
		} //  try
		return returnList;
	} //  populate(List, OLAPDataSetInterface, boolean, boolean, boolean)

	private TupleElement newEmbeddedTupleElement(TupleElementInterface deepestTuple) throws OLAPException {
		TupleElement emTupleElement = new TupleElement();
		emTupleElement.setChildCount(deepestTuple.getChildCount());
		emTupleElement.setContinued(deepestTuple.isContinued());
		emTupleElement.setDrilledDown(deepestTuple.isDrilledDown());
		emTupleElement.setLabel(deepestTuple.getLabel());
		emTupleElement.setLevelDepth(deepestTuple.getLevelDepth());
		emTupleElement.setMaximumCoordinate(deepestTuple.getMaximumCoordinate());
		emTupleElement.setMinimumCoordinate(deepestTuple.getMinimumCoordinate());
		emTupleElement.setName(deepestTuple.getName());
		emTupleElement.setProperties(deepestTuple.getProperties());
		emTupleElement.setUniqueLevelName(deepestTuple.getUniqueLevelName());
		emTupleElement.setTuple(deepestTuple.getTuple());
		emTupleElement.setType(deepestTuple.getType());
		return emTupleElement;
	} //  newEmbeddedTupleElement(TupleElementInterface)

	private List populate(List returnList, ResultSet rs, int valueExprType, int dataToReturn)
			throws DataServicesException {
		try {
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnCount = rsMetaData.getColumnCount();

	    if (columnCount < 1) {
				throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingGPFVResults.txt"));
	    } //  if(columnCount < 1)

			int unformattedDataColumnIndex = 1;
			int formattedDataColumnIndex = (columnCount > 1 ? 2: 1);

			String formattedData = null;

			rs.beforeFirst();

			while(rs.next() && !Thread.interrupted()) {

				Thread.yield();

				int columnType = rsMetaData.getColumnType(1);
				Object unformattedData;
				/*
				 * Date and time values are read with a GMT calendar.
				 */

				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());

				if (columnType == java.sql.Types.DATE) {
					unformattedData = rs.getDate(1, calendar);
				} //  if (columnType == java.sql.Types.DATE)
				else if (columnType == java.sql.Types.TIME) {
					unformattedData = rs.getTime(1, calendar);
				} //  if (columnType == java.sql.Types.DATE) else if (columnType == java.sql.Types.TIME)
				else if (columnType == java.sql.Types.TIMESTAMP) {
					unformattedData = rs.getTimestamp(1, calendar);
				} //  if (columnType == java.sql.Types.DATE) else if (columnType == java.sql.Types.TIME) else if (columnType == java.sql.Types.TIMESTAMP)
				else {
					unformattedData = rs.getObject(1);
				} //  if (columnType == java.sql.Types.DATE) else if (columnType == java.sql.Types.TIME) else if (columnType == java.sql.Types.TIMESTAMP) else

				formattedData = rs.getString(formattedDataColumnIndex);
				ExpressionInterface unformattedValueExpression = null;

				if (unformattedData != null) {
					if (unformattedData instanceof Double) {

						/*
						 * Convert SAS date (4), time (5) and datetime (6) values.
						 */
						double sasDoubleValue = ((Double) unformattedData).doubleValue();
						int dataItemExpressionType = valueExprType;

						if (dataItemExpressionType == 4) {
							long javaMillisecondValue = createJavaDateFromSASDate(sasDoubleValue);
							unformattedData = new java.sql.Date(javaMillisecondValue);
						} //  if(dataItemExpressionType == 4)
						else if (dataItemExpressionType == 5) {
							long javaMillisecondValue = createJavaDateFromSASTime(sasDoubleValue);
							unformattedData = new Time(javaMillisecondValue);
						} //  if(dataItemExpressionType == 4) else if(dataItemExpressionType == 5)
						else if (dataItemExpressionType == 6) {
							long javaMillisecondValue = createJavaDateFromSASDateTime(sasDoubleValue);
							unformattedData = new Timestamp(javaMillisecondValue);
						} //  if(dataItemExpressionType == 4) else if(dataItemExpressionType == 5) else if(dataItemExpressionType == 6)
					} //  if (unformattedData instanceof Double)

					if (unformattedData instanceof java.sql.Date) {
						DateValueExpression dve = new DateValueExpression((java.sql.Date) unformattedData);
						dve.setExplicitDoubleValue(new Double(rs.getDouble(1)));
						unformattedValueExpression = dve;
					} //  if (unformattedData instanceof java.sql.Date)
					else if (unformattedData instanceof Timestamp) {
						TimestampValueExpression tsve = new TimestampValueExpression((java.sql.Timestamp) unformattedData);
						tsve.setExplicitDoubleValue(new Double(rs.getDouble(1)));
						unformattedValueExpression = tsve;
					} //  if (unformattedData instanceof java.sql.Date) else if (unformattedData instanceof Timestamp)
					else if (unformattedData instanceof Time) {
						TimeValueExpression tve = new TimeValueExpression((java.sql.Time) unformattedData);
						tve.setExplicitDoubleValue(new Double(rs.getDouble(1)));
						unformattedValueExpression = tve;
					} //  if (unformattedData instanceof java.sql.Date) else if (unformattedData instanceof Timestamp) else if (unformattedData instanceof Time)
					else if (unformattedData instanceof Integer) {
						ConstantExpression constantData = new ConstantExpression();
						double d = rs.getDouble(1);
						constantData.setValue(d + "");
						constantData.setExpressionType(valueExprType);
						unformattedValueExpression = constantData;
					} //  if (unformattedData instanceof java.sql.Date) else if (unformattedData instanceof Timestamp) else if (unformattedData instanceof Time) else if(unformattedData instanceof Integer)
					else {
						ConstantExpression constantData = new ConstantExpression();
						constantData.setValue(unformattedData.toString());
						constantData.setExpressionType(valueExprType);
						unformattedValueExpression = constantData;
					} //  if (unformattedData instanceof java.sql.Date) else if (unformattedData instanceof Timestamp) else if (unformattedData instanceof Time) else if(unformattedData instanceof Integer) else
				} //  if (unformattedData != null)
				else {
					ConstantExpression constantData = new ConstantExpression();
					constantData.setExpressionType(valueExprType);

					/*
					 * If the value is null, then we need to set the value of
					 * blank for character (3) and unquoted character (11)
					 * expressions or '.' for any other value expression.
					 */
					if (valueExprType == 3 || valueExprType == 11) {
						constantData.setValue(" ");
					}
					else {
						constantData.setValue(".");
					} // if (valueExprType == 3 || valueExprType == 11)

					unformattedValueExpression = constantData;
				} //  if (unformattedData != null) else

				PossibleFilterValue distinctVal = new PossibleFilterValue(columnType, unformattedValueExpression, formattedData);

				distinctVal = copyRequestedData(distinctVal, dataToReturn);

				returnList.add(distinctVal);

			}
		}
		catch (SQLException e) {
			Throwable t = ChainedException.getRootException(e);
			if (t == null) {
				t = e;
			} //  if(t==null)
			_logger.error(e.getMessage(), t);
			throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.SQLExceptionGettingData.Message.txt"));
		} //  try
		return returnList;
	} //  populate(List, ResultSet, int, int)

	/**
	 * Returns the values of the data item's static lookup list.
	 *
	 * @param dataItem the data item with a LookupList.
	 * @param ignoreFormattingForced If true, the DataItem's formattingForced
	 *         property is ignored.
	 * @param dataToReturn the data to return.
	 * @return a list of unique PossibleFilterValue objects.
	 */
	private List getValuesFromStaticList(DataItem dataItem, boolean ignoreFormattingForced, int dataToReturn) throws DataServicesException {
		List returnList = new ArrayList<>();
		LookupList lookup = (LookupList) dataItem.getLookupType();
		List valueList = lookup.getValuesList();
		for (int index = 0; index < valueList.size(); index++) {
			/*
				Create a PossibleFilterValue object for every LookupValue.
			 */
			LookupValue value = (LookupValue) valueList.get(index);
			String formattedData = value.getFormattedValue();

			/*
				Retrieve the unformatted value based upon if the data item
				forces formatting or not. If it forces formatting, the formatted
				value is returned.  If it does not force formatting, the
				unformatted value should be returned.
			 */
			String unformattedData = null;
			if (isFormattingForced(dataItem, ignoreFormattingForced)) {
				unformattedData = value.getFormattedValue();
			} //  if (isFormattingForced(dataItem, ignoreFormattingForced))
			else {
				unformattedData = value.getUnformattedValue();
			} //  if (isFormattingForced(dataItem, ignoreFormattingForced)) else

			/*
				The value is treated as quoted if it is quoted, if formatting is
				forced, or if unformatted data is not returned.
			 */
			boolean isQuoted = value.isQuoted() || isFormattingForced(dataItem, ignoreFormattingForced) || !isReturnUnformattedData(dataToReturn);

			if (formattedData != null) {
				int columnType;
				int expressionType;
				if (isQuoted) {
					columnType = java.sql.Types.CHAR;
					expressionType = 3;
				} //  if (isQuoted)
				else {
					columnType = java.sql.Types.DOUBLE;
					expressionType = 2;
				} //  if (isQuoted) else

				ConstantExpression constantData = new ConstantExpression();
				/*
					Set the expression's type and value.
				 */
				if (unformattedData != null) {
					constantData.setValue(unformattedData.toString());
				} //  if (unformattedData != null)
				constantData.setExpressionType(expressionType);

				PossibleFilterValue distinctVal = new PossibleFilterValue(columnType, constantData, formattedData);

				distinctVal = copyRequestedData(distinctVal, dataToReturn);

				returnList.add(distinctVal);
			} //  if (formattedData != null)
		} //  for (...)

		/*
			Ensure there are not any duplicate values.
		 */
		returnList = makeValuesUnique(returnList, dataToReturn);
		return returnList;
	} //  getValuesFromStaticList(DataItem, boolean, int)

	private boolean hasEmptyStringInExpression(BusinessItem item) throws MetadataException {
		boolean hasEmptyString = false;
		if(item instanceof DataItem){
			DataItem di = (DataItem)item;
			ExpressionInterface expr = di.getExpression();
			if(expr instanceof ResourceAwareStringExpression){
				ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
				String expressionText = rase.getText();
				if(expressionText == null || expressionText.length() == 0 || expressionText.trim().length() == 0)
					hasEmptyString = true;
			} //  if(expr instanceof ResourceAwareStringExpression)
		} //  if(item instanceof DataItem)
		return hasEmptyString;
	} //  hasEmptyStringInExpression(BusinessItem)

	/**
	 * Returns whether the data item forces formatting; always false if
	 * ignoreFormattingForced is true.
	 * @param dataItem
	 * @param ignoreFormattingForced
	 * @return
	 */

	private boolean isFormattingForced(DataItem dataItem, boolean ignoreFormattingForced) {
		return (dataItem.isFormattingForced() && !ignoreFormattingForced);
	} //  isFormattingForced(DataItem, boolean)

	private boolean isReturnFormattedData(int dataToReturn) {
		return ((dataToReturn == FORMATTED) || (dataToReturn == FORMATTED_UNFORMATTED));
	} //  isReturnFormattedData(int)

	private boolean isReturnUnformattedData(int dataToReturn) {
		return ((dataToReturn == UNFORMATTED) || (dataToReturn == FORMATTED_UNFORMATTED));
	} //  isReturnUnformattedData(int)

	/**
	 * Makes the list of values unique, except when displaying both the
	 * formatted and unformatted values.  In this case, we want to see all
	 * the data retrieved in the prompt.
	 *
	 * @param valueList The list of values
	 * @param dataToReturn The data that was specified in publicly called
	 *         getValues...()
	 * @return a list of unique PossibleFilterValue objects.
	 */
	private List makeValuesUnique(List valueList, int dataToReturn) throws DataServicesException {
		List returnList;
		/*
		 * If the formatted and unformatted data is *not* required, then filter
		 * the displayed values to only include unique items
		 */
		if (dataToReturn != FORMATTED_UNFORMATTED) {
			returnList = new ArrayList<>();

			Iterator it = valueList.iterator();
			ArrayList valueStringList = new ArrayList<>();
			while (it.hasNext()) {
				PossibleFilterValue value = (PossibleFilterValue) it.next();
				String unformattedString = null;
				if (value.getUnformatted() != null) {
					unformattedString = "'" + value.getUnformatted().toString() + "'";
				} //  if (value.getUnformatted() != null)

				String valueString = value.getFormatted() + "" + unformattedString + "";

				if (!valueStringList.contains(valueString)) {
					valueStringList.add(valueString);
					returnList.add(value);

				} //--+  if (!valueStringList.contains(valueString))
			} //-+  while (it.hasNext())
		} //  if (dataToReturn != FORMATTED_UNFORMATTED)
		else {
			returnList = valueList;
		} //  if (dataToReturn != FORMATTED_UNFORMATTED) else
		return returnList;
	} //  makeValuesUnique(List, int)

	/**
	 * Sets the connection manager to be used by all requests.
	 *
	 * @param qc the connection manager
	 */
	public void setConnection(QueryConnectionInterface qc) {
		this._queryConnector = qc;
	} //  setConnection(QueryConnectionInterface)

	/**
	 * Sets the usage of the data item to DETAIL if that action is supported,
	 * unless it is an aggregate for which GenerationUtil.isMeasureAndDetailTypeSame
	 * returns true.
	 *
	 * @param dataItemReference the data item to modify.
	 */
	private void setCorrectUsage(DataItem dataItemReference) throws MetadataException{
		DataItemActionType usage = dataItemReference.getUsage();
		boolean isAMeasure = (usage == DataItemActionType.USAGE_AGGREGATE);
		boolean isMeasureTypeDifThanDetailType = false;
		if (isAMeasure) {
			isMeasureTypeDifThanDetailType = GenerationUtil.isMeasureAndDetailTypeSame(dataItemReference);
		}  //  if (isAMeasure)
		if (!isMeasureTypeDifThanDetailType && dataItemReference.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
			dataItemReference.setUsage(DataItemActionType.USAGE_DETAIL);
		} //  if (!isMeasureTypeDifThanDetailType && dataItemReference.isActionSupported(DataItemActionType.USAGE_DETAIL))
	} //  setCorrectUsage(DataItem)

	/**
	 * Set the IntelligentQueryMetadataService used for all requests.
	 *
	 * @param iqService the IntelligentQueryMetadataService.
	 */
	public void setService(IntelligentQueryMetadataServiceInterface iqService) {
		this._iqService = iqService;
	} //  setService(IntelligentQueryMetadataServiceInterface)

	private void validateDDLFilter(String key, OLAPValues olapValues,String cubeName) throws GenerationException, ExecutionException{
		if(!_olapConnection.isFilterApplied(key, cubeName) && OLAPValues.getDDLFilterList(_dataSelection).size()>0){
			_olapConnection.applyFilterStateOnCube(_dataSelection, key, olapValues);
		} //  if(!_olapConnection.isFilterApplied(key, cubeName) && OLAPValues.getDDLFilterList(_dataSelection).size()>0)
	} //  validateDDLFilter(String, OLAPValues, String)

	/**
	 * Verify the BusinessItem, which must be a DataItem or a FilterItem.
	 *
	 * @param item the item to verify.
	 * @throws DataServicesException if verification fails.
	 */
	public void verify (BusinessItem item) throws DataServicesException {
		if (item == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt"));
		} //  if (item == null)
		if (!(item instanceof DataItem) && !(item instanceof FilterItem)) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt"));
		} //  if (!(item instanceof DataItem) && !(item instanceof FilterItem))

		BusinessModel businessModel = item.getBusinessModel();
		SessionContextInterface session = businessModel.getSession();

		if (session == null) {
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.CannotGetSession.Message.txt"));
		} //  if (session == null)

		try {

			if (hasEmptyStringInExpression(item)) {
				throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.InvalidEmptyExpression.Message.txt"));
			} //  if (hasEmptyStringInExpression(item))
		}
		catch (MetadataException e) {
			throw new DataServicesException(e, e.getLocalizedMessage());
		} //  try

		StructureOfData structure = businessModel.getStructure();

		/*
		 * Logging is switched off while the item is verified and restored
		 * before exiting the method.
		 */
		org.apache.log4j.Level loggerSilence = _logger.getLevel();
		try {
			_logger.setLevel(org.apache.log4j.Level.OFF);

			if (structure.isOLAP()) {
				_verifyOLAPItem(businessModel, item);
			}
			else {
				_verifyRelationalItem(businessModel, item);
			} //  if (structure.isOLAP())
		}
		finally {
			_logger.setLevel(loggerSilence);
		} //  try
	} //  verify (BusinessItem)

	/**
	 * Invoke the {@link #verify(BusinessItem)} method on a new data item with the
	 * given expression, in a new DataSelection of the business model.
	 *
	 * @param businessModel the business model.
	 * @param expression the expression to verify.
	 * @exception DataServicesException if there were any errors.
	 */
	public void verify(BusinessModel businessModel, ExpressionInterface expression) throws DataServicesException {
		DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);
		try {
			RequiredDataSources rds = selection.newRequiredDataSources();
			/*
				We do not have to include any data sources. The DataItem or FilterItem
				we are trying to verify will cue up the required data sources.
			 */
			rds.setDataSources(new ArrayList<>());
			selection.addBusinessRule(rds);

			/*
				Wrap the expression in a DataItem to pass to verify.
			 */
			DataItem item = selection.newDataItem();
			selection.addBusinessItem(item);
			item.setExpression(expression);

			verify(item);

		}
		catch (MetadataException e) {

			throw new
			DataServicesException(e, IQDataServicesResourceBundle.
														getStringResource("DataServices.ErrorVerifyingQuery.Message.txt"));
		}  //  try
		finally {
			selection.dispose();
		} //  try
	} //  verify(BusinessModel, ExpressionInterface)

	/**
	 * Verifies a join by querying the first column of its left and right data sources.
	 *
	 * @param join the join to verify.
	 * @exception DataServicesException if there were any errors.
	 */
	@SASScope
	public void verify(Join join)
			throws MetadataException, DataServicesException, DataRetrievalException {
		com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet = null;
		BusinessModel businessModel = join.getBusinessModel();
		DataSelection ds = DataSelectionFactory.newDataSelection(businessModel);
		RequiredDataSources rds = ds.newRequiredDataSources();
		rds.setDataSources(new ArrayList<>());
		ds.addBusinessRule(rds);

		/*
			Add the first column of each data source of the join as result items.
		 */
		DataItem dataItem = ds.newDataItem();
		ExpressionInterface expr = (ExpressionInterface) join.getLeftDataSource().getColumns().get(0);
		dataItem.setExpression(expr);
		ds.addResultItem(dataItem, Role.COLUMN);
		ds.addBusinessItem(dataItem);

		DataItem rightDataItem = ds.newDataItem();
		expr = (ExpressionInterface) join.getRightDataSource().getColumns().get(0);
		rightDataItem.setExpression(expr);
		ds.addResultItem(rightDataItem, Role.COLUMN);
		ds.addBusinessItem(rightDataItem);

		try {

			/*
				Create a new filter (0 = 1) that is never true. This will ensure a valid query
				is created without returning data.
			 */
			ExpressionInterface right = new ConstantExpression();
			((ConstantExpression) right).setValue("1");
			((ConstantExpression) right).setExpressionType(2);

			ExpressionInterface left = new ConstantExpression();
			((ConstantExpression) left).setValue("0");
			((ConstantExpression) left).setExpressionType(2);

			FilterItem myFilter = ds.newFilterItem();
			ExpressionInterface expression = new SimpleConditionalExpression_Comparison();
			SimpleConditionalExpression_Comparison condExpr = (SimpleConditionalExpression_Comparison) expression;
			condExpr.setLeftExpression(left);
			condExpr.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			condExpr.setRightExpression(right);
			myFilter.setExpression(condExpr);
			myFilter.setLabel("");

			List filters = ds.getFilters();
			filters.add(myFilter);

			ds.addBusinessItem(myFilter);
			ds.setFilters(filters);

			/*
			 * Set a limited number of rows to fetch to minimize query execution time.
			 */
			Governing governing = ds.newGoverning();
			governing.setOutputObservations(1);
			if (governing instanceof GoverningImpl) {
				((GoverningImpl) governing).setInputObservations(0);
			} //  if (governing instanceof GoverningImpl)

			ds.addBusinessRule(governing);

			List<Reason> reasons = ds.getReasonsNotValid();
			if (!reasons.isEmpty()) {
				String queryID = ds.getID();
				MessageFormatter message = formatReasonsBasedMessage("DataServices.InvalidDataSelection.Message.txt", queryID, reasons);

				DataServicesException e = new DataServicesException(message, reasons);
				throw e;
			} //  if (!reasons.isEmpty())

			QueryConnector myQueryConnector = null;
			if (this._queryConnector == null) {
				myQueryConnector = new QueryConnector();

				RetrievalPolicy policy = new RetrievalPolicy();
				policy.setPolicyValue(0);
				policy.getConnectionConfiguration().setConnectionLifetime(0);
				myQueryConnector.setRetrievalPolicy(policy);
			}
			else {
				myQueryConnector = (QueryConnector)this._queryConnector;
			}

			List selections = new ArrayList<>();
			selections.add(ds);
			Map resultMap = null;

			resultMap = myQueryConnector.retrieveQueryResultMap(selections);
			iqResultSet = (com.ralnoro.iquery.execution2.ResultSetInterface) resultMap.get(ds.getID());

		}
		catch (DataServicesException de) {
			String[] text = {"Join"};
			_logger.info(IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", text), de);
			throw new DataServicesException(de, IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", text));
		}
		finally {
			ds.dispose();
			if (iqResultSet != null) {
				iqResultSet.close();
			} //  if (iqResultSet != null)
		} //  try
	}  //  verify(Join)
}  //  class IQDataServices
