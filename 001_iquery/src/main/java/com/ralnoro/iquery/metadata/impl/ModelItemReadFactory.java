package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelReferenceInfoImpl;
import com.ralnoro.iquery.metadata.business.impl.CompoundFilterImpl;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.DataItemReferenceImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSourceCubeImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.metadata.business.impl.DrillThroughToDetailImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterItemImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterSetImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRuleItemsImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRulesImpl;
import com.ralnoro.iquery.metadata.business.impl.GoverningImpl;
import com.ralnoro.iquery.metadata.business.impl.GroupImpl;
import com.ralnoro.iquery.metadata.business.impl.JoinImpl;
import com.ralnoro.iquery.metadata.business.impl.MapFolderImpl;
import com.ralnoro.iquery.metadata.business.impl.PromptImpl;
import com.ralnoro.iquery.metadata.business.impl.QualifiedColumnImpl;
import com.ralnoro.iquery.metadata.business.impl.QualifiedLevelImpl;
import com.ralnoro.iquery.metadata.business.impl.RequiredDataSourcesImpl;
import com.ralnoro.iquery.metadata.business.impl.RunStoredProcessImpl;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for constructing uninitialized instances of business-model item
 * objects, looked up by their xml-element name while the business-model
 * Object-graph is being read in.
 * <p>
 * <b>Important - objects that come from this factory ...</b>
 * <ol><li>are uninitialized, and</li>
 *     <li>only meant to be place-holders until the full object-graph is read back in.</li>
 * </ol>
 * <p>
 * <b>Important - for developers ...</b><br>
 * If you add a new business-model item class (ie. one derived from one of the classes in the
 * com.ralnoro.iquery.metadata.business package), then you also must modify the following 
 * methods in this factory:
 * <ol><li>You must add a corresponding xml-element-name to the XML class.</li>
 *     <li>You must add this same name to the ITEM_ELEMENT_TO_SWITCH_VALUE map 
 *         with a new, unique switch value.
 *     <li>You must add a new integer <i>switch value</i> field so that the integer
 *         switch value can be returned when the above map is queried.</li>
 *     <li>You must add this new switch value into the switch statement that
 *         returns the new model item instance.
 *     <li>Lastly, make sure that this map does not have any &quot;holes&quot; in
 *         its integer value set, meaning that all integer are numbered from 
 *         zero (0) to n, with each new map element (a xml-element-name to integer
 *         mapping) being exactly one greater than the previously added map element.
 *         The verifyFactoryIntegrity() method in this class test to see if every
 *         &quot;legal&quot; switch value is represented in the map.
 * </ol>
 */
public final class ModelItemReadFactory {

    /**
    * Private constructor; use {@link #getInstance()}.
    */
   private ModelItemReadFactory() {}

   /**
    * The singleton instance of this class.
    */
   private static final ModelItemReadFactory factorySingleton =
      new ModelItemReadFactory();

   /**
    * Returns the singleton instance of this class.
    * @return the singleton instance of this class.
    */
   public static ModelItemReadFactory getInstance() {
      // The singleton is created eagerly in a static field, so it always exists once the class has
      // loaded and passed verification. No locking is needed.
      return factorySingleton;
   }


   ////// The below integer contants are "switch values" only. //////


   /** Switch value for the ChangeHistoryItem class. */
   private static final int CHANGE_HISTORY_ITEM = 0;

   /** Switch value for the CompoundFilterImpl class. */
   private static final int COMPOUND_FILTER     = 1;

   /** Switch value for the DataItem class. */
   private static final int DATA_ITEM           = 2;

   /** Switch value for the DataItemReference class. */
   private static final int DATA_ITEM_REFERENCE = 3;

   /** Switch value for the DataSourceCube class. */
   private static final int DATA_SOURCE_CUBE    = 4;

   /** Switch value for the DataSourceTable class. */
   private static final int DATA_SOURCE_TABLE = 5;

   /** Switch value for the DrillThroughToDetailImpl class. */
   private static final int DRILL_THROUGH_TO_DETAIL     = 6;

   /** Switch value for the FilterItem class. */
   private static final int FILTER_ITEM         = 7;

   /** Switch value for the Governing class. */
   private static final int GOVERNING           = 8;

   /** Switch value for the Join class. */
   private static final int JOIN                = 9;

   /** Switch value for the LookupByDataItem class. */
   private static final int LOOKUP_BY_DATA_ITEM = 10;

   /** Switch value for the LookupList class. */
   private static final int LOOKUP_LIST         = 11;

   /** Switch value for the LookupNotAllowed class. */
   private static final int LOOKUP_NOT_ALLOWED  = 12;

   /** Switch value for the LookupValue class. */
   private static final int LOOKUP_VALUE        = 13;

   /** Switch value for the MapFolder class. */
   private static final int MAP_FOLDER          = 14;

   /** Switch value for the Prompt class. */
   private static final int PROMPT              = 15;

   /** Switch value for the QualifiedColumnImpl class. */
   private static final int QUALIFIED_COLUMN    = 16;

   /** Switch value for the QualifiedLevelImpl class. */
   private static final int QUALIFIED_LEVEL     = 17;

   /** Switch value for the RunStoredProcessImpl class. */
   private static final int RUN_STORED_PROCESS  = 18;

   /** Switch value for the OMAColumn class. */
   private static final int OMA_COLUMN                = 19;

   /** Switch value for the OMASASLibrary class. */
   private static final int OMA_SAS_LIBRARY           = 20;

   /** Switch value for the OMADatabaseSchema class. */
   private static final int OMA_DATABASE_SCHEMA       = 21;

   /** Switch value for the OMASASWorkspaceServer class. */
   private static final int OMA_SAS_WORKSPACE_SERVER  = 22;

   /** Switch value for the OMATable class. */
   private static final int OMA_TABLE                 = 23;

   /** Switch value for the OMASASOlapServer class. */
   private static final int OMA_SAS_OLAP_SERVER       = 24;

   /** Switch value for the OMAOlapSchema class. */
   private static final int OMA_OLAP_SCHEMA           = 25;

   /** Switch value for the OMACube class. */
   private static final int OMA_CUBE                  = 26;

   /** Switch value for the OMADimension class. */
   private static final int OMA_DIMENSION             = 27;

   /** Switch value for the OMAHierarchy class. */
   private static final int OMA_HIERARCHY             = 28;

   /** Switch value for the OMALevel class. */
   private static final int OMA_LEVEL                 = 29;

   /** Switch value for the OMAMeasure class. */
   private static final int OMA_MEASURE               = 30;

   /** Switch value for the OMACalculatedMeasure class. */
   private static final int OMA_CALCULATED_MEASURE   = 31;

   /** Switch value for the JFSStoredProcess class. */
   private static final int JFS_STORED_PROCESS       = 32;
   

   /** Switch value for the CompoundConditionalExpression class. */
   private static final int EXPR_COMPOUND_CONDITIONAL = 33;

   /** Switch value for the ConstantExpression class. */
   private static final int EXPR_CONSTANT             = 34;

   /** Switch value for the DateValueExpression class. */
   private static final int EXPR_DATE_VALUE           = 35;

   /** Switch value for the TimeValueExpression class. */
   private static final int EXPR_TIME_VALUE           = 36;

   /** Switch value for the TimestampValueExpression class. */
   private static final int EXPR_TIMESTAMP_VALUE      = 37;

   /** Switch value for the FractionOfTotalExpression class. */
   private static final int EXPR_FRACTION_OF_TOTAL    = 38;

   /** Switch value for the FunctionCall class. */
   private static final int EXPR_FUNCTION_CALL        = 39;

   /** Switch value for the MultipleConditionalExpression class. */
   private static final int EXPR_MULTIPLE_CONDITIONAL = 40;

   /** Switch value for the ResourceAwareStringExpression class. */
   private static final int EXPR_RASE                 = 41;

   /** Switch value for the StringExpression class. */
   private static final int EXPR_STRING_EXPRESSION    = 42;

   /** Switch value for the DataBasedFilterExpression_Between class. */
   private static final int OLAPEXPR_DATA_BASED_FILTER_BETWEEN = 43;

   /** Switch value for the DataBasedFilterExpression class. */
   private static final int OLAPEXPR_DATA_BASED_FILTER         = 44;   

   /** Switch value for the MemberFilterExpression class. */
   private static final int OLAPEXPR_MEMBER_FILTER             = 45;
   
   /** Switch value for the SimpleConditionalExpression_Between class. */
   private static final int RELEXPR_BETWEEN                = 46;
   
   /** Switch value for the SimpleConditionalExpression_Comparison class. */
   private static final int RELEXPR_COMPARISON             = 47;

   /** Switch value for the SimpleConditionalExpression_Contains class. */
   private static final int RELEXPR_CONTAINS               = 48;
   
   /** Switch value for the SimpleConditionalExpression_In class. */
   private static final int RELEXPR_IN                     = 49;
   
   /** Switch value for the SimpleConditionalExpression_Like class. */
   private static final int RELEXPR_LIKE                   = 50;
   
   /** Switch value for the SimpleConditionalExpression_TestForNull class. */
   private static final int RELEXPR_TEST_FOR_NULL          = 51;
   
   /** Switch value for the InMemoryTable class. */
   private static final int INMEMORY_TABLE                 = 52;
   
   /** Switch value for the InMemoryColumn class. */
   private static final int INMEMORY_COLUMN                = 53;


   /** Switch value for the BusinessModelReferenceInfoImpl class. */
   private static final int BUSINESS_MODEL_REFERENCE_INFO = 54;
   
   /** Switch value for the relational DataItemRankFilter class. */
   private static final int RELATIONAL_DATA_ITEM_RANK_FILTER = 55;
   
   /** Switch value for the BusinessQueryDataBasedFilter class. */
   private static final int OLAP_BUSINESS_QUERY_DATA_BASED_FILTER = 56;
   
   /** Switch value for the BusinessQueryRankFilter class. */
   private static final int OLAP_BUSINESS_QUERY_RANK_FILTER = 57;
   
   /** Switch value for the DataItemDataBasedFilter class. */
   private static final int OLAP_DATA_ITEM_DATA_BASED_FILTER = 58;
   
   /** Switch value for the DataItemMemberFilter class. */
   private static final int OLAP_DATA_ITEM_MEMBER_FILTER = 59;
   
   /** Switch value for the DataItemMemberPropertiesFilter class. */
   private static final int OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER = 60;  
   
   /** Switch value for the DataItemNavigationFilter class. */
   private static final int OLAP_DATA_ITEM_NAVIGATION_FILTER = 61;
   
   /** Switch value for the OLAP DataItemRankFilter class. */
   private static final int OLAP_DATA_ITEM_RANK_FILTER = 62;
   
   /** Switch value for the DataItemTimeFirstLastPeriodsFilter class. */
   private static final int OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER = 63;
   
   /** Switch value for the DataItemTimeNParallelPeriodsFilter class. */
   private static final int OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER = 64;
   
   /** Switch value for the DataItemTimeNPeriodsFilter class. */
   private static final int OLAP_DATA_ITEM_TIME_NPERIODS_FILTER = 65;
   
   /** Switch value for the DataItemTimeRangeFilter class. */
   private static final int OLAP_DATA_ITEM_TIME_RANGE_FILTER = 66;

   
   /** Switch value for the CompoundStep class. */
   private static final int OLAP_COMPOUND_STEP = 67;
   
   /** Switch value for the ConditionalExpressionAdapter class. */
   private static final int CONDITIONAL_EXPR_ADAPTER = 68;
   
   /** Switch value for the DataItemFormattingExpression class. */
   private static final int DATA_ITEM_FORMATTING_EXPRESSION = 69;
   
   /** Switch value for the RelativeDateValueExpression class. */
   private static final int RELATIVE_DATE_VALUE_EXPRESSION = 70;
   
   /** Switch value for the TimeFilterFirstLastPeriodsExpression class. */
   private static final int TIME_FIRST_LAST_PERIODS_FILTER_EXP = 71;
   
   /** Switch value for the TimeFilterNParallelPeriodsExpression class. */
   private static final int TIME_N_PARELLEL_PERIODS_FILTER_EXP = 72;
   
   /** Switch value for the TimeFilterNPeriodsExpression class. */
   private static final int TIME_N_PERIODS_FILTER_EXP = 73;
   
   /** Switch value for the TimeRangeFilterExpression class. */
   private static final int TIME_RANGE_FILTER_EXP = 74;
   
   /** Switch value for the TimeExpressionMeasure class. */
   private static final int OLAP_TIME_MEASURE = 75;
   
   /** Switch value for the RelativeTimestampValueExpression class. */
   private static final int RELATIVE_TIMESTAMP_VALUE_EXPRESSION = 76;

   /** Switch value for the RequiredDataSourcesImpl class. */
   private static final int REQUIRED_DATASOURCES = 77;
   
   /** Switch value for the FilterSetImpl class. */
   private static final int FILTER_SET = 78;
   
   /** Switch value for the FilterSetRulesImpl class. */
   private static final int FILTERSET_RULES = 79;
   
   /** Switch value for the FilterSetRuleItemsImpl class. */
   private static final int FILTERSETRULE_ITEMS = 80;

   /** Switch value for the OMACalculatedMember class. */
   private static final int OMA_CALCULATED_MEMBER   = 81;
   
   /** Switch value for the OMANamedSet class. */
   private static final int OMA_NAMED_SET   = 82;
   
   /** Switch value for the GroupImpl class. */
   private static final int BUSINESS_GROUP_ITEM = 83;

   // Create and statically initialize the map between model-item
   //    (group)element name and the switch value (from above).
   private static final HashMap<String, Integer> ITEM_ELEMENT_TO_SWITCH_VALUE;
   static {
      // An initial capacity of 150 with the default 0.75 load factor gives a resize threshold of
      // 112. The 84 entries put below stay under it, so the table is never rehashed while it is
      // filled. About 28 more names can be added before that changes.
      ITEM_ELEMENT_TO_SWITCH_VALUE = new HashMap<String, Integer>(150);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ChangeHistoryItem",    CHANGE_HISTORY_ITEM);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("CompoundFilter",       COMPOUND_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItem",             DATA_ITEM);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemReference",    DATA_ITEM_REFERENCE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataSourceCube",       DATA_SOURCE_CUBE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataSourceTable",      DATA_SOURCE_TABLE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DrillThroughToDetail", DRILL_THROUGH_TO_DETAIL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Filter",               FILTER_ITEM);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Governing",            GOVERNING);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Join",                 JOIN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("LookupByDataItem",     LOOKUP_BY_DATA_ITEM);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("LookupList",           LOOKUP_LIST);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("LookupNotAllowed",     LOOKUP_NOT_ALLOWED);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("LookupValue",          LOOKUP_VALUE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("MapFolder",            MAP_FOLDER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Prompt",               PROMPT);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("QualifiedColumn",      QUALIFIED_COLUMN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("QualifiedLevel",       QUALIFIED_LEVEL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("RunStoredProcess",     RUN_STORED_PROCESS);
      // The order of the puts does not matter. Only the set of values has to be contiguous, and
      // these OMA entries are listed by element name, not by switch value.
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposCalculatedMeasure", OMA_CALCULATED_MEASURE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposColumn",            OMA_COLUMN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposCube",              OMA_CUBE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposDatabaseSchema",    OMA_DATABASE_SCHEMA);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposDimension",         OMA_DIMENSION);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposHierarchy",         OMA_HIERARCHY);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposOlapSchema",        OMA_OLAP_SCHEMA);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposLevel",             OMA_LEVEL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposMeasure",           OMA_MEASURE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposSASLibrary",        OMA_SAS_LIBRARY);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposSASOlapServer",     OMA_SAS_OLAP_SERVER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposWorkspaceServer",   OMA_SAS_WORKSPACE_SERVER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposTable",             OMA_TABLE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("MetadataResourceStoredProcess", JFS_STORED_PROCESS);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("InMemoryTable",                INMEMORY_TABLE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("InMemoryColumn",               INMEMORY_COLUMN);

      // The XML element names here are short forms such as "Const" and "FtnCall". The keys must
      // match the element names in the stored XML exactly, whatever the Java class is called.
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("CompoundCond",              EXPR_COMPOUND_CONDITIONAL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Const",                     EXPR_CONSTANT);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DateValueExpression",       EXPR_DATE_VALUE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeValueExpression",       EXPR_TIME_VALUE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimestampValueExpression",  EXPR_TIMESTAMP_VALUE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("FractionOfTotalExpression", EXPR_FRACTION_OF_TOTAL);
      // TimeExpressionMeasure sits among the expression entries but uses OLAP_TIME_MEASURE (75).
      // Its position in this list has no effect on its switch value.
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeExpressionMeasure",                    OLAP_TIME_MEASURE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("FtnCall",                   EXPR_FUNCTION_CALL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("MultipleCond",              EXPR_MULTIPLE_CONDITIONAL);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ResourceAwareStrExpr",      EXPR_RASE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("StrExpr",                   EXPR_STRING_EXPRESSION);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("OLAPBetweenExpr",           OLAPEXPR_DATA_BASED_FILTER_BETWEEN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataBasedFilterExp",        OLAPEXPR_DATA_BASED_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("MemberFilterExp",           OLAPEXPR_MEMBER_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Between",                   RELEXPR_BETWEEN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Compare",                   RELEXPR_COMPARISON);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ContainsExpr",              RELEXPR_CONTAINS);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("In",                        RELEXPR_IN);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("LikeExpr",                  RELEXPR_LIKE);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("NullTest",                  RELEXPR_TEST_FOR_NULL);
      
      // From here on the keys map to switch values 54 and up, in the order the constants were
      // declared.
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("BusinessModelReferenceInformation", BUSINESS_MODEL_REFERENCE_INFO);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemRelationalRankFilter", RELATIONAL_DATA_ITEM_RANK_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryDataBasedFilter", OLAP_BUSINESS_QUERY_DATA_BASED_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryRankFilter", OLAP_BUSINESS_QUERY_RANK_FILTER);      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemDataBasedFilter", OLAP_DATA_ITEM_DATA_BASED_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberFilter", OLAP_DATA_ITEM_MEMBER_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberPropertiesFilter", OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemNavigationFilter", OLAP_DATA_ITEM_NAVIGATION_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemOLAPRankFilter", OLAP_DATA_ITEM_RANK_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeFirstLastPeriodsFilter", OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNParallelPeriodsFilter", OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNPeriodsFilter", OLAP_DATA_ITEM_TIME_NPERIODS_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeRangeFilter", OLAP_DATA_ITEM_TIME_RANGE_FILTER);  
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("CompoundStep", OLAP_COMPOUND_STEP);
      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ConditionalExprAdapter",     CONDITIONAL_EXPR_ADAPTER);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("DataItemFormattingExpr",     DATA_ITEM_FORMATTING_EXPRESSION);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("RelativeDateValueExpr",      RELATIVE_DATE_VALUE_EXPRESSION);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("RelativeTimestampValueExpr", RELATIVE_TIMESTAMP_VALUE_EXPRESSION);
      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeFirstLastPeriodsFilterExp", TIME_FIRST_LAST_PERIODS_FILTER_EXP);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeNParallelPeriodsFilterExp", TIME_N_PARELLEL_PERIODS_FILTER_EXP);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeNPeriodsFilterExp", TIME_N_PERIODS_FILTER_EXP);
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("TimeRangeFilterExp", TIME_RANGE_FILTER_EXP);
      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("RequiredDataSources", REQUIRED_DATASOURCES);     
      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("FilterSet", FILTER_SET);      
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("FilterSetRules", FILTERSET_RULES); 
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("FilterSetRuleItems", FILTERSETRULE_ITEMS); 
      // These last entries take the highest switch values, 81 to 83. A new entry must take 84 to
      // keep the value set contiguous.
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposCalculatedMember", OMA_CALCULATED_MEMBER); 
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("ReposNamedSet", OMA_NAMED_SET); 
      ITEM_ELEMENT_TO_SWITCH_VALUE.put("Group", BUSINESS_GROUP_ITEM); 
      
      // This runs inside the static initializer, so a broken map fails when the class loads. The
      // IQueryServicesRuntimeException surfaces as an ExceptionInInitializerError, and the class
      // cannot be used at all. That means a missing or duplicated mapping is caught the first time
      // the factory is touched, not when a rare element is finally read. It must stay after the
      // last put, or the check would see a partial map.
      verifyFactoryIntegrity();  // always verify the map at class load
   }


   /**
    * Returns an instance of the uninitialized business-model item object
    *    which corresponds to the passed in <i>elementName</i> parameter.
    * @param elementName  the element name of the model item object to create.
    * @return an instance of the appropriate business-model item object.
    * @exception MetadataException  if the <i>elementName</i> parameter does
    *     not represent a business-model item.
    */
   public AbstractModelItem newItem(final String elementName) throws MetadataException
   {
      // The instance method only forwards to the static version, which keeps no per-instance
      // state. Calling it through the singleton or directly gives the same result.
      return pvtStaticNewItem(elementName);   // static version
   }

   // -------------------------------------------------------------
   //  From here on down, we're in static-method land...  private to this class.
   // -------------------------------------------------------------

   /**
    * Returns an instance of the appropriate, uninitialized model item object
    *    for the passed in element name.
    * @param elementName  the item / element name used to identify the xml-element
    *     used to create the business-model Object that is returned.
    * @return the correct, un-initialized model item object for the passed-in
    *     <code>elementName</code>.
    * @exception MetadataException  if the <i>elementName</i> 
    *     parameter does not represent a business-model item.
    */
   private static AbstractModelItem pvtStaticNewItem(final String elementName)
      throws MetadataException
   {
      // This is a plain key lookup on the element name; matching is exact and case-sensitive. A
      // null elementName also comes back as null here, because no null key is ever put, so it is
      // reported as an unrecognized element rather than throwing NullPointerException.
      final Integer indexObj = ITEM_ELEMENT_TO_SWITCH_VALUE.get(elementName);

      // Unknown names are a data problem, reported as the checked MetadataException with a
      // resource-bundle message. A known name that has no case below is a code problem, and is
      // reported unchecked in the default branch.
      if (indexObj == null)  // unrecognized element name.
      {
         final MessageFormatter errorMsg =
            IQMetadataResourceBundle.getMessageFormatter("ModelItemReadFactory.UnrecognizedXML.fmt.txt", 
                                           new String[]{elementName});
         throw new MetadataException(errorMsg);
      }

      // out is always assigned by a case or the method throws, so null is never returned.
      AbstractModelItem out = null;

      // The Integer cannot be null here because the null case threw above.
      final int switchValue = indexObj.intValue(); // unbox Integer

      switch (switchValue)
      {
         case CHANGE_HISTORY_ITEM:
            out = new ChangeHistoryItem();
            break;
         case COMPOUND_FILTER:
            out = new CompoundFilterImpl();
            break;
         case DATA_ITEM:
            out = new DataItemImpl();
            break;
         case DATA_ITEM_REFERENCE:
            out = new DataItemReferenceImpl();
            break;
         case DATA_SOURCE_CUBE:
            out = new DataSourceCubeImpl();
            break;
         case DATA_SOURCE_TABLE:
            out = new DataSourceTableImpl();
            break;  
         case DRILL_THROUGH_TO_DETAIL:
            out = new DrillThroughToDetailImpl();
            break;
         case FILTER_ITEM:
            out = new FilterItemImpl();
            break;
         case GOVERNING:
            out = new GoverningImpl();
            break;
         case JOIN:
            out = new JoinImpl();
            break;
         case LOOKUP_BY_DATA_ITEM:
            // Unlike every other case, this does not build a new object. It hands back the shared
            // LookupByDataItem.VALUE instance, so every "LookupByDataItem" element read in yields
            // the same object. Callers must not treat the result as a fresh place-holder they
            // alone own.
            out = LookupByDataItem.VALUE;
            break;
         case LOOKUP_LIST:
            // The lookup types other than LookupByDataItem are built fresh on every call.
            out = new LookupList();
            break;
         case LOOKUP_NOT_ALLOWED:
            out = new LookupNotAllowed();
            break;
         case LOOKUP_VALUE:
            out = new LookupValue();
            break;
         case MAP_FOLDER:
            out = new MapFolderImpl();
            break;
         case PROMPT:
            out = new PromptImpl();
            break;
         case QUALIFIED_COLUMN:
            out = new QualifiedColumnImpl();
            break;
         case QUALIFIED_LEVEL:
            out = new QualifiedLevelImpl();
            break;
         case RUN_STORED_PROCESS:
            out = new RunStoredProcessImpl();
            break;
         case OMA_COLUMN:
            out = new OMAColumn();
            break;
         case OMA_SAS_LIBRARY:
            out = new OMASASLibrary();
            break;
         case OMA_DATABASE_SCHEMA:
            out = new OMADatabaseSchema();
            break;
         case OMA_SAS_WORKSPACE_SERVER:
            out = new OMASASWorkspaceServer();
            break;
         case OMA_TABLE:
            out = new OMATable();
            break;
         case OMA_SAS_OLAP_SERVER:
            out = new OMASASOlapServer();
            break;
         case OMA_OLAP_SCHEMA:
            out = new OMAOlapSchema();
            break;
         case OMA_CUBE:
            out = new OMACube();
            break;
         case OMA_DIMENSION:
            out = new OMADimension();
            break;
         case OMA_HIERARCHY:
            out = new OMAHierarchy();
            break;
         case OMA_LEVEL:
            out = new OMALevel();
            break;
         case OMA_MEASURE:
            out = new OMAMeasure();
            break;
         case OMA_CALCULATED_MEASURE:
            out = new OMACalculatedMeasure();
            break;
         case JFS_STORED_PROCESS:
            out = new JFSStoredProcess();
            break;

         case EXPR_COMPOUND_CONDITIONAL:
            out = new CompoundConditionalExpression();
            break;
         case EXPR_CONSTANT:
            out = new ConstantExpression();
            break;
         case EXPR_DATE_VALUE:
            out = new DateValueExpression();
            break;
         case EXPR_TIME_VALUE:
            out = new TimeValueExpression();
            break;
         case EXPR_TIMESTAMP_VALUE:
            out = new TimestampValueExpression();
            break;
         case EXPR_FRACTION_OF_TOTAL:
            out = new FractionOfTotalExpression();
            break;
         case OLAP_TIME_MEASURE:
            out = new TimeExpressionMeasure();
            break;
         case EXPR_FUNCTION_CALL:
            out = new FunctionCall();
            break;
         case EXPR_MULTIPLE_CONDITIONAL:
            out = new MultipleConditionalExpression();
            break;
         case EXPR_RASE:
            out = new ResourceAwareStringExpression();
            break;
         case EXPR_STRING_EXPRESSION:
            out = new StringExpression();
            break;
         case OLAPEXPR_DATA_BASED_FILTER_BETWEEN:
            out = new DataBasedFilterExpression_Between();
            break;
         case OLAPEXPR_DATA_BASED_FILTER:
            out = new DataBasedFilterExpression();
            break;
         case OLAPEXPR_MEMBER_FILTER:
            out = new MemberFilterExpression();
            break;       
         case RELEXPR_BETWEEN:
            out = new SimpleConditionalExpression_Between();
            break;
         case RELEXPR_COMPARISON:
            out = new SimpleConditionalExpression_Comparison();
            break;
         case RELEXPR_CONTAINS:
            out = new SimpleConditionalExpression_Contains();
            break;
         case RELEXPR_IN:
            out = new SimpleConditionalExpression_In();
            break;
         case RELEXPR_LIKE:
            out = new SimpleConditionalExpression_Like();
            break;
         case RELEXPR_TEST_FOR_NULL:
            out = new SimpleConditionalExpression_TestForNull();
            break;
         case INMEMORY_TABLE:
            out = new InMemoryTable();
            break;
         case INMEMORY_COLUMN:
            out = new InMemoryColumn();
            break;
            
         case BUSINESS_MODEL_REFERENCE_INFO:
            out = new BusinessModelReferenceInfoImpl();
            break;
         
         case RELATIONAL_DATA_ITEM_RANK_FILTER:
         	// This is the relational rank filter, from the imported business.step.relational
         	// package.
         	out = new DataItemRankFilter();
         	break;
         case OLAP_BUSINESS_QUERY_DATA_BASED_FILTER:
            out = new BusinessQueryDataBasedFilter();
            break;
         	
         case OLAP_BUSINESS_QUERY_RANK_FILTER:
            out = new BusinessQueryRankFilter();
            break;
         
         case OLAP_DATA_ITEM_DATA_BASED_FILTER:
            out = new DataItemDataBasedFilter();
            break;
            
         case OLAP_DATA_ITEM_MEMBER_FILTER:
            out = new DataItemMemberFilter();
            break;
            
         case OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER:
            out = new DataItemMemberPropertiesFilter();
            break;
         case OLAP_DATA_ITEM_NAVIGATION_FILTER:
            out = new DataItemNavigationFilter();
            break;  
         case OLAP_DATA_ITEM_RANK_FILTER:
            // The fully qualified name is needed because the relational DataItemRankFilter is the
            // one imported. Both classes share the simple name, and this case must build the OLAP
            // one.
            out = new com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter();
            break;  
         case OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER:
            out = new DataItemTimeFirstLastPeriodsFilter();
            break;  
         case OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER:
            out = new DataItemTimeNParallelPeriodsFilter();
            break;  
         case OLAP_DATA_ITEM_TIME_NPERIODS_FILTER:
            out = new DataItemTimeNPeriodsFilter();
            break;  
         case OLAP_DATA_ITEM_TIME_RANGE_FILTER:
            out = new DataItemTimeRangeFilter();
            break;  
         case OLAP_COMPOUND_STEP:
            out = new CompoundStep();
            break;   
         case CONDITIONAL_EXPR_ADAPTER:
            out = new ConditionalExpressionAdapter();
            break;
         case DATA_ITEM_FORMATTING_EXPRESSION:
            out = new DataItemFormattingExpression();
            break;
         case RELATIVE_DATE_VALUE_EXPRESSION:
            out = new RelativeDateValueExpression();
            break;
         case RELATIVE_TIMESTAMP_VALUE_EXPRESSION:
           out = new RelativeTimestampValueExpression();
           break;
         case TIME_FIRST_LAST_PERIODS_FILTER_EXP:
            out = new TimeFilterFirstLastPeriodsExpression();
            break;
         case TIME_N_PARELLEL_PERIODS_FILTER_EXP:
            out = new TimeFilterNParallelPeriodsExpression();
            break;
         case TIME_N_PERIODS_FILTER_EXP:
            out = new TimeFilterNPeriodsExpression();
            break;
         case TIME_RANGE_FILTER_EXP:
            out = new TimeRangeFilterExpression();
            break;
         case REQUIRED_DATASOURCES:
            out = new RequiredDataSourcesImpl();
            break;  
         case FILTER_SET:
            out = new FilterSetImpl();
            break;  
         case FILTERSET_RULES:
            out = new FilterSetRulesImpl();
            break;  
         case FILTERSETRULE_ITEMS:
            out = new FilterSetRuleItemsImpl();
            break;  
         case OMA_CALCULATED_MEMBER:
            out = new OMACalculatedMember();
            break;        
         case OMA_NAMED_SET:
            out = new OMANamedSet();
            break;   
         case BUSINESS_GROUP_ITEM:
            out = new GroupImpl();
            break;   
         // This branch is reached only when a name is in the map but its switch value has no case
         // above. The contiguity check at load time cannot catch that, so every switch value added
         // to the map needs a matching case here too.
         default:
            throw new IQueryServicesRuntimeException("Code bug in ModelItemReadFactory.  "
                                + "No logic for creating a model item for the element named \""
                                + elementName + "\" (switchValue=" + switchValue + ")");
      }

      // The object returned is uninitialized. Its state is filled in later, as the rest of the
      // object graph is read.
      return out;
   }

   /**
    * Check for a bug in the XML element to switch-value mapping
    *    (ITEM_ELEMENT_TO_SWITCH_VALUE map).  In the XML class there are
    *    the XML Element names for business-model items.  Here we check
    *    that every XML element has a &quot;switch value&quot; assigned
    *    to it, that are within the XML class.  We also check that
    *    none of the switch values are duplicated.
    * @exception IQueryServicesRuntimeException  if there are any problems in our map.
    */
   private static void verifyFactoryIntegrity()
   {
      // min starts at the largest int, so the first value always replaces it. If the map were
      // empty, min would stay at Integer.MAX_VALUE and the contiguity check below would fail.
      int min = Integer.MAX_VALUE;
      int max = 0;
      // The capacity is twice the entry count, 168 for 84 entries, which keeps this scratch map
      // below its resize threshold during the duplicate check.
      final Map<Integer, Integer> tempMap = new HashMap<Integer, Integer>(
                                                   ITEM_ELEMENT_TO_SWITCH_VALUE.size() * 2);

      /*
       *  Loop through all of the switch values once to determine two things:
       *  (1) the minimum and maximum switch values, and
       *  (2) determine if any switch values are duplicated (as a logic bug).
       */      
      for (final Integer valueObject : ITEM_ELEMENT_TO_SWITCH_VALUE.values())
      {
         final int value = valueObject.intValue();  // unbox Integer

         // Negative values are rejected before min and max are updated. This is also why max can
         // safely start at 0 rather than Integer.MIN_VALUE.
         if (value < 0)
         {
            // Negative values would break the 0-based contiguity rule checked after the loop.
            throw new IQueryServicesRuntimeException("Code bug in ModelItemReadFactory:  "
                     + "All switch values must be non-negative.  Found: " + value);
         }

         min = Math.min(value, min);
         max = Math.max(value, max);

         // Map.put returns the value previously stored under the key, or null if there was none.
         // Key and value are the same Integer here, so a non-null return means a second element
         // name carries a switch value already seen.
         final Object previousKey = tempMap.put(valueObject, valueObject);

         // This fails on the first duplicate found, reporting its value but not the element names
         // involved.
         if (previousKey != null) // This indicates a logic bug.
         {
            throw new IQueryServicesRuntimeException(
                           "IQ code bug in the ModelItemReadFactory class:  "
                         + "More than one element name is mapped to the "
                         + "same integer value.  The integer value is: " + valueObject);
         }
      }

      // Because min is at least 0 and at most max at this point, the span is at least 1 whenever
      // the map has entries.
      final int span = max - min + 1;

      // The map must use exactly the values 0 to n-1 with no gaps. Duplicates were already
      // rejected above, so n distinct non-negative values fill 0..n-1 only when min is 0 and the
      // span equals the entry count. For example, the 84 entries here run 0..83, so max - min + 1
      // = 84 = size. If one value were changed to 90, max would be 90 and the span 91, not 84, and
      // loading would fail.
      if (min != 0 || span != ITEM_ELEMENT_TO_SWITCH_VALUE.size())
      {
         throw new IQueryServicesRuntimeException(
                  "IQ code bug in the ModelItemReadFactory class:  "
                + "All switch values are not contiguous starting with 0.");
      }

      // The reflective scan looks only at fields declared directly on XML, not inherited ones.
      // Element-name constants must therefore live in XML itself to be cross-checked.
      final Field[] fields = XML.class.getDeclaredFields();
      int count = 0;

      for (int i = 0; i < fields.length; i++)
      {
         final Field field = fields[i];
         final String fieldName = field.getName();

         // Only fields of the XML class whose names start with "ITEM_ELEMENT_" and whose type is
         // String are checked. Each such constant's value must be a key in the map, so adding one
         // there without a put here stops the class from loading. The reverse is not checked: map
         // keys without a matching XML field pass.
         if (fieldName != null && fieldName.startsWith("ITEM_ELEMENT_"))
         {
            final Class c = field.getType();

            // Fields with the prefix but a non-String type are skipped and not counted, so they
            // neither pass nor fail the check.
            if (c != null && c.equals(String.class)) // It's one of our fields - check it.
            {
               ++count;
               String elementName = null;
               try {
                  // A null target is only valid for static fields. For an instance field,
                  // Field.get(null) throws NullPointerException, which is turned into a message
                  // asking for the field to be made static.
                  elementName = (String)field.get(null);
               } catch (final NullPointerException e) {
                  throw new IQueryServicesRuntimeException("The field named \""
                            + fieldName + "\" must be declared static.");
               } catch (final IllegalAccessException e) {
                  // Private fields of XML would land here unless accessible. The cause is kept so
                  // the access failure can be traced.
                  throw new IQueryServicesRuntimeException("Cannot access the field name \""
                            + fieldName + "\".", e);
               }

               // The check is on the field's value, not its name. A static String field that holds
               // null also fails here, because the map has no null key.
               if ( ! ITEM_ELEMENT_TO_SWITCH_VALUE.containsKey(elementName))
               {
                  throw new IQueryServicesRuntimeException("No element name-to-index mapping found "
                            + "for element \"" + elementName + "\" in the "
                            + "ModelItemReadFactory class.");
               }
            }
         }
      }

      // If no field matched the prefix and type rules, the XML-to-map cross-check above did
      // nothing. Failing here keeps a renamed prefix or changed field type from silently skipping
      // that check.
      if (count == 0)
      {
         throw new IQueryServicesRuntimeException("Code bug in ModelItemReadFactory: "
                                                  + "integrity checking did not occur.");
      }
   }
}
