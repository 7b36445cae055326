package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DataItemContainerExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Business model data item defined by an expression (column, OLAP resource,
 * calculation, etc.), with its format, usage, sort, aggregation, lookup and
 * step settings.
 */
public class DataItemImpl extends AbstractDataItem implements DataItem,
        RootDataItem, FolderItem, CopyFromInterface {

    /** The expression that defines this data item - Column, Function, etc. */
    private ExpressionInterface expression;

    /** See {@link #getFormat}. */
    private String format;

    /** Contains last known sort type of this data item. */
    private DataItemActionType sortDirection = DataItemActionType.SORT_NONE;

    /**
     * Optional OLAP data item sort criteria.
     */
    private OlapDataItemSortCriteria sortCriteria;
    
    /**
     * Optional group formatting.
     */
    public DataItemActionType groupFormatting = 
        DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR;

    /**
     * Optional sort formatting.
     */
    public DataItemActionType sortFormatting = 
        DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR;
    
    /**
     * The last known usage category of this data item. One of USAGE_DETAIL,
     * USAGE_CATEGORY or USAGE_AGGREGATE.
     */
    private DataItemActionType usage;

    /** See {@link #isFormattingForced}. */
    private boolean formattingForced;

    /** Actions that are valid for this data item's structure and expression. */
    private List validActions = new ArrayList(0);

    /**
     * List of actions that the user has specifically removed, i.e. which are
     * valid, but not supported.
     */
    private List _disabledActions = new ArrayList(0);

    /**
     * A list of all aggregation types valid for this data item.
     */
    private List validAggregationTypes = new ArrayList(0);

    /**
     * List of aggregation types that the user has specifically removed, i.e.
     * which are valid, but not supported.
     */
    private List _disabledAggregationTypes = new ArrayList(0);

    /**
     * See {@link #getAggregationType}. This corresponds to the
     * <code>aggrFtn</code> attribute.
     */
    private Function aggregationType;

    /**
     * The list of steps which will modify the meaning of this data item when
     * the business model is used to generate a query or report.
     */
    private List steps = ListUtils.newList(0);

    /**
     * This is an alternative identifier for a data item. It defaults to the
     * intra-model ID.
     */
    private String resultSetID;

    /** See {@link #getLookupType}. */
    private Lookup lookupType = LookupByDataItem.VALUE;

    /** Extended type of the data item */
    private DataItemExtendedType extendedType = DataItemExtendedType.NONE;

    /**
     * Indicates what Business Model Resource the data item is defined from.
     */
    private StructureOfDataItem dataItemStructure;

    /**
     * List of Member properties for the data item
     */
    private List memberProperties = new ArrayList(0);

    /**
     * Starting Level for a hierarchy (OLAP Only)
     */
    private com.ralnoro.iquery.metadata.physical.Level startingLevel = null;

    /**
     * Starting Level name for a hierarchy (OLAP Only)
     */
    private String labelStartingLevel = null;
    
    /**
     * Initial or default aggregation type that a user should see.
     * on the front end.
     */
    private Function defaultInitialAggregation = null;

    /**
     * This name should be used with all <code>com.ralnoro.log4j</code> classes.
     */
    private static final Logger _logger = Logger
            .getLogger(DataItemImpl.class);

    private static final Level WARN_LEVEL = Level.WARN;

    private static final Level ERROR_LEVEL = Level.ERROR;

    /**
     * The constant for the hierarchical qualifier to indicate that the lookup
     * values source is specified by the following reference
     */
    private static final String LOOKUP_BY_THIS_DATAITEM = "ByThis";

    /**
     * The constant for the hierarchical qualifier to indicate that the lookup
     * values source is a reference to a LookupList object
     */
    private static final String LOOKUP_BY_STATIC_LIST = "LookupList";

    /**
     * Package private constructor. This is for clients to construct this type
     * of object.
     */
    DataItemImpl(AbstractBusinessModel businessModel) {
        super(businessModel);

        // the result set ID defaults to the intra-model ID
        this.resultSetID = super.getIntraModelID();
    }

    /**
     * No-Argument constructor.
     */
    public DataItemImpl() {
        // nothing to do
    }

    protected String getDefaultIDPrefix() {
        return "DII_"; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.iquery.metadata.business.DataItem#getStructure()
     */
    public StructureOfDataItem getStructure() {
        unresolvedCheck();
        return dataItemStructure;
    }

    public String getResultSetID() {
        unresolvedCheck();
        return resultSetID;
    }

    public void setResultSetID(String id) throws MetadataException {
        // Null and invalid IDs are rejected before the assignment, so the stored ID is never null
        // through this path.
        changeableCheck();
        if (id == null) {
            throw new IllegalArgumentException(
                    getMessage("DataItemItemNull.txt")); //$NON-NLS-1$
        }
        if (!isValidResultSetID(id, this)) {
            throw new IllegalArgumentException(getMessage(
                    "DataItem.InvalidResultID.fmt.txt", new Object[] { id })); //$NON-NLS-1$
        }

        // otherwise, set it
        this.resultSetID = id;
        fireChangeEvent("The data item's resultset ID has changed."); //$NON-NLS-1$
    }

    public void setFormat(String inputFormat) throws MetadataException {
      // Nulls are compared before trimming, but equality is tested after trimming. Re-setting the
      // same trimmed value, or null over null, does nothing and fires no event.
      if (inputFormat == null && this.format == null) {
          // nothing to do
          return;
      }
      // trim it leading and trailing spaces
      if (inputFormat != null) {
          inputFormat = inputFormat.trim();
      }
      if (inputFormat != null && this.format != null) {
          if (inputFormat.equals(this.format)) {
              // nothing to do
              return;
          }

      }
      changeableCheck();
      // the format may not be set if the OTHER_FORMAT action is disabled
      if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
          Object[] args = { getIdentityString() };
          throw new MetadataException(
                  getMessageFormatter("DataItem.FormatNotAllowed.fmt.txt", //$NON-NLS-1$
                          args));
      }
      // check to see if this is valid
      setFormatCheck(this, inputFormat);

      this.format = inputFormat;

      // apply the change
      fireChangeEvent("The data item's format changed."); //$NON-NLS-1$
  }

    public String getFormat() {
        return this.format;
    }

    static boolean isFormatConsideredEmpty(String argFormat) {
        boolean empty = false;
        if (argFormat == null || argFormat.length() == 0) {
            empty = true;
        }
        return empty;
    }

    public boolean isValidFormat(String inputFormat) {
        return isValidFormat(inputFormat, this.expression, this.usage,
                this.aggregationType);
    }

    static boolean isValidFormat(String inputFormat,
            ExpressionInterface expression, DataItemActionType usage,
            Function aggregationFuntion) {
        boolean valid = true;
        // An empty format is valid.
        if (null != inputFormat && inputFormat.length() > 0) {
            if (null != expression) {
                valid = isValidFormatForType(inputFormat, expression, usage,
                        aggregationFuntion);
            }
        }
        return valid;
    }

    /**
     * Determines if the specified format is valid given the data item's
     * expression's type and usage.
     */
    public static boolean isValidFormatForType(String inputFormat,
            ExpressionInterface expression, DataItemActionType usage,
            Function aggregationFuntion) {
        boolean valid = true;
        // Ignore expression with unresolved resources
        int dataItemType;
        try {
            dataItemType = getExpressionTypeFactoringInAggregation(expression,
                    usage, aggregationFuntion);
        } catch (MetadataUnresolvedException e) {
            BusinessModelResource unresolvedRes = e
                    .getUnresolvedResource();
            String idString = unresolvedRes.getIdentityString(); 
            String[] args = { (expression == null) ? "null" : idString }; //$NON-NLS-1$

            MessageFormatter warnMsg = IQModelImplUtilities
                    .getMessageFormatter("DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt", //$NON-NLS-1$
                            args);
            if (_logger.isEnabledFor(WARN_LEVEL)) {
                _logger.warn(warnMsg.toString(), e);
            }
            // Returns true when a resource cannot be resolved, so validation does not fail before
            // resolution. The only trace is a WARN log entry.
            return true;
        }
        if (inputFormat != null && inputFormat.length() != 0) {

            if (inputFormat.charAt(0) == '$') {
                // the format is a character; the expression must be
                // character as well
                if (dataItemType != 3) {
                    valid = false;
                }
            } // a non-character format is not valid for these expression types
            else if ((dataItemType == 1)
                    || (dataItemType == 9) 
                    || (dataItemType == 3)
                    || (dataItemType == 10)
                    || (dataItemType == 0)) {
                valid = false;
            }

            // This is checked separately, so it can still turn an otherwise valid format invalid.
            if (inputFormat.indexOf('.') == -1) {
                valid = false;
            }

        }
        return valid;
    }

    public void setLookupType(Lookup lookupType) throws MetadataException {
        changeableCheck();
        // The lookup type is replaced only when OTHER_LOOKUP is supported.
        Utils.ensureNonNullArgument(lookupType);
        if (!this.isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
            throw new MetadataException(
                    getMessageFormatter("DataItemModLookInvalid.txt")); //$NON-NLS-1$
        }

        this.lookupType = lookupType;

        // apply the change
        fireChangeEvent("The data item's lookup type changed."); //$NON-NLS-1$
    }

    public Lookup getLookupType() {
        unresolvedCheck();
        return lookupType;
    }

    public ExpressionInterface getExpression() {
        unresolvedCheck();
        return this.expression;
    }

    public void setExpression(ExpressionInterface inputExpr)
            throws MetadataException {
        if (inputExpr == this) {
            throw new MetadataException(getMessageFormatter(
                    "DataItemExpressionCyclicReference.fmt.txt", //$NON-NLS-1$
                    new Object[] { this, inputExpr }));
        }
        
        // Save the previous expression in order for it to be
        // unregistered as a listener if the changeableCheck passes
        ExpressionInterface previousExpr = expression;

        // The check for measures and non measures is done before the
        // changeable check.
        // 
        // Fraction of total expressions use both measures and non-measures,
        // so they are let through.
        if (inputExpr != null && !(inputExpr instanceof FractionOfTotalExpression)) {
            // This check can throw before changeableCheck. A read-only item may therefore report a
            // mixed-usage error instead of a not-changeable error.
            checkForBothMeasuresAndCategories(inputExpr);
        }
        
        changeableCheck();

        List resources;
        if (inputExpr != null) {

            // prevents cyclic references:
            // Since only DataItems define expressions, we check if this
            // DataItem exists in the new Expression.
            resources = inputExpr.getResources(
                    this.getClass(),
                    65535);
            // getResources with this class and depth 65535 gathers nested data items, so a
            // reference to this item through another item is also caught.
            if (resources.contains(this)) {
                throw new MetadataException(getMessageFormatter(
                        "DataItemExpressionCyclicReference.fmt.txt", //$NON-NLS-1$
                        new Object[] { this, inputExpr }));
            }
        }

        if (inputExpr != null) {
          if (!(inputExpr instanceof Column)
                  && !(inputExpr instanceof Dimension)
                  && !(inputExpr instanceof Hierarchy)
                  && !(inputExpr instanceof com.ralnoro.iquery.metadata.physical.Level) 
                  && !(inputExpr instanceof Measure) 
                  && !((inputExpr instanceof DataItem) && getBusModel().getStructure().isRelational())
                  && !((inputExpr instanceof ConstantExpression) && getBusModel().getStructure().isRelational())
                  && !(inputExpr instanceof StringExpression)
                  && !(inputExpr instanceof FunctionCall) 
                  && !(inputExpr instanceof FractionOfTotalExpression)
                  && !(inputExpr instanceof TimeExpressionMeasure)
                  && !(inputExpr instanceof NamedSet) 
                  && !(inputExpr instanceof CalculatedMember)) {
              throw new MetadataException(getMessageFormatter(
                      "DataItemUnsupportedExpression.fmt.txt", new Object[] { //$NON-NLS-1$
                              inputExpr.getClass().getName() }));
            }
        }

        // ok it's supported, so accept the expression
        this.expression = inputExpr;

        // since the expression was changed, the structure could have changed.
        initDuringSettingExpression();

        // listen to changes in the new expression
        if (previousExpr != null) {
            // Listeners are switched only after everything above has succeeded. A rejected
            // expression therefore leaves the old expression in place and still registered.
            previousExpr.removeListener(this);
        }
        if (inputExpr != null) {
            inputExpr.addListener(this);
        }

        // apply the change
        fireChangeEvent("The data item's expression changed."); //$NON-NLS-1$
    }
  
    /**
     * Throws an exception if the expression mixes aggregate data items with
     * detail data items or columns that are not wrapped in an aggregate.
     * 
     * CASE statements are ok with measures and non-measures.
     */
    private final void checkForBothMeasuresAndCategories(ExpressionInterface expression) throws MetadataException {
        if (!isValidForBothMeasuresAndCategories(expression)) {
            Object[] args = { expression };
            Reason reason = new Reason(this, 2,
                    105, "DataItemMeasureNonMeasure.txt", args); //$NON-NLS-1$ 
            MetadataException exception = new MetadataException(
                    getMessageFormatter("DataItemMeasureNonMeasure.txt", args), //$NON-NLS-1$
                    Arrays.asList(new Reason[] { reason }));
            throw exception;
        }
    }
    
    /**
     * Looks only at the direct resources (depth 0). A resolved data item counts as a measure when
     * its usage is USAGE_AGGREGATE and as a non-measure otherwise. A column always counts as a
     * non-measure. Unresolved data items count as neither.
     */
    private boolean usesBothCategoryAndMeasure(ExpressionInterface expr) {
        boolean measureUsed = false;
        boolean nonMeasureUsed = false;

        // Get all resources and see if both usage types exist
        List resources = expr.getResources(BusinessModelResource.class,
                0);
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            ExpressionInterface resource = (ExpressionInterface) it.next();
            if (resource instanceof DataItem && !((DataItem) resource).isUnresolved()) {
                DataItemActionType actionType = ((DataItem) resource).getUsage();
                if (actionType == DataItemActionType.USAGE_AGGREGATE) {
                    measureUsed = true;
                } else {
                    nonMeasureUsed = true;
                }
            } else if (resource instanceof Column) {
                nonMeasureUsed = true;
            }
        }
        // Check for existence of both
        boolean bothUsed = false;
        if (nonMeasureUsed && measureUsed) {
            bothUsed = true;
        }
        
        return bothUsed;
    }
    
    /*
     * Returns false if, in a relational model, the expression mixes aggregate
     * data items with detail data items or columns that are not wrapped in an
     * aggregate.
     * 
     * CASE statements are ok with measures and non-measures.
     */
    private boolean isValidForBothMeasuresAndCategories(ExpressionInterface expr) throws MetadataException {
        boolean isValid = true;
        
        if (expr != null && !(expr instanceof FractionOfTotalExpression)) {
            if ((getBusModel().getStructure().isRelational()) &&
                usesBothCategoryAndMeasure(expr)) {
                
                // The expression starts out invalid. Only a successful parse can clear it, so text
                // that fails to parse leaves it invalid.
                isValid = false;
                // Exception for CASE statements
                // convert expression to String
                String expressionText = StringExpressionUtil.getInstance()
                        .getText(expr);
                
                // check for CASE statements
                boolean keepComments = false;
                // Tuples syntax is enabled and sets and object references are disabled. The log
                // message below reports these same flags.
                boolean enableTuples = true;
                boolean enableSets = false;
                boolean enableObjRefs = false;
                ParsedNode node = null;
                try {
                    node = ParserUtil.parseCalculation(
                        expressionText, keepComments, enableTuples, 
                        enableSets, enableObjRefs);
                    
                    // Now that we are sure we have column's and measures, look if
                    // they are not hidden in aggregates.  Otherwise, catch the
                    // unhidden bad pattern
                    if (!(containsUnAggregatedPhysicalResources(node))) {
                        isValid = true;
                    } else {
                        // Ok to have a case statement in here.
                        if (containsCaseStatement(node)) {
                            isValid = true;
                        }
                    }
                } catch (RuntimeException t) {
                    if (_logger.isEnabledFor(WARN_LEVEL)) {
                        _logger.warn("Error parsing expression: " //$NON-NLS-1$
                                + t.getMessage() + "\n Parsing Options = {" //$NON-NLS-1$
                                + "Preserve Comments: " //$NON-NLS-1$
                                + (keepComments ? "enabled" : "disabled") //$NON-NLS-1$ //$NON-NLS-2$
                                + ", Tuples Syntax: " //$NON-NLS-1$
                                + (enableTuples ? "enabled" : "disabled") //$NON-NLS-1$ //$NON-NLS-2$
                                + ", Sets Syntax " //$NON-NLS-1$
                                + (enableSets ? "enabled" : "disabled") //$NON-NLS-1$ //$NON-NLS-2$
                                + ", Object References: " //$NON-NLS-1$
                                + (enableObjRefs ? "enabled" : "disabled") + "}" //$NON-NLS-1$ //$NON-NLS-2$
                                + "\n*** COULD NOT PARSE [" + expressionText //$NON-NLS-1$
                                + "]", t); //$NON-NLS-1$
                    }
                }
            }
        }

        return isValid;
    }
    
    /**
     * Looks in a parsed node structure to see if it contains
     * a case statement.
     * @param node  The node to look in
     * @return  true if it contains a case statement
     */
    private final boolean containsCaseStatement(ParsedNode node) {
        boolean caseFound = false;
        int nodeType = node.getType();
        switch (nodeType) {
        case 327728:
            caseFound = true;
            break;

        case 327729:
            caseFound = true;
            break;

        default:
            // No case statement, check children
            ParsedNode[] children = node.getChildren();
            for (int i = 0; children != null && i < children.length && !caseFound; i++) {
                ParsedNode child = children[i];
                caseFound = containsCaseStatement(child);
            }
            break;
        }
        return caseFound;
    }

    /**
     * Sets the structure value and the validActions list.
     * <P>
     * We have a problem where previous action is not a valid action for current
     * DataItem.
     */
    private void initDuringSettingExpression() throws MetadataException {

        // Determine structure before we determine valid actions list.
        this.dataItemStructure = getStructure(this.expression);

        // Disabled actions from the previous expression may not be valid for the new one, so they
        // are dropped.
        this._disabledActions.clear();

        // the default usage follows the structure
        if ((this.dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN)
                || (this.dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION)
                || (this.dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY)) {
            this.usage = DataItemActionType.USAGE_DETAIL;
        } else if ((this.dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL)
                || (this.dataItemStructure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)
                || (this.dataItemStructure == StructureOfDataItem.STRUCTURE_NAMED_SET)) {
            this.usage = DataItemActionType.USAGE_CATEGORY;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
            this.usage = DataItemActionType.USAGE_AGGREGATE;
        }

        // initialize the list of valid actions for this DataItem
        // based on its structure and expression
        initializeValidActionsAndAggregations();

        // When setting the expression, set the following to the default values
        this.sortDirection = DataItemActionType.SORT_NONE;
        // A fraction of total is forced to aggregate usage and must have an aggregation type. It
        // keeps a type it already has; otherwise it takes the default. Every other expression
        // loses its aggregation type.
        if (this.expression instanceof FractionOfTotalExpression) {
            // Fraction of total expressions must have aggregate usage
            this.usage = DataItemActionType.USAGE_AGGREGATE;
            // Fraction of total expressions must have an aggregation type.
            if (this.aggregationType == null) {
              this.aggregationType = getDefaultInitialAggregation(
                      this.validAggregationTypes);
            }
        } else {
            this.aggregationType = null;
        }

        this._disabledAggregationTypes = new ArrayList(0);

        // Since what's stored in the member usage is the last known usage of
        // the
        // DataItem (AGGREGATE, CATEGORY, or DETAIL), we will check if that
        // usage
        // exist in the valid actions list of this DataItem. If not, then we
        // need
        // to set the usage based on one of the following criteria.
        // - USAGE DETAIL if it is a part of the valid action list
        // - USAGE CATEGORY if USAGE DETAIL is not a part of the valid action
        // list
        // - USAGE AGGREGATE if USAGE CATEGORY is not a part of the valid action
        // list
        if (!this.validActions.contains(this.usage)) {
            // If the remembered usage is not valid for the new expression, the fallback order is
            // detail, then category, then aggregate. Aggregate usage also needs an aggregation
            // type.
            if (this.validActions.contains(DataItemActionType.USAGE_DETAIL)) {
                this.usage = DataItemActionType.USAGE_DETAIL;
            } else if (this.validActions
                    .contains(DataItemActionType.USAGE_CATEGORY)) {
                this.usage = DataItemActionType.USAGE_CATEGORY;
            } else if (this.validActions
                    .contains(DataItemActionType.USAGE_AGGREGATE)) {
                this.usage = DataItemActionType.USAGE_AGGREGATE;
                if (this.aggregationType == null) {
                    this.aggregationType = getDefaultInitialAggregation(
                            this.validAggregationTypes);
                }
            }
        }

        // A format that no longer fits the new expression type is silently dropped instead of
        // being rejected.
        String currentFormat = getFormat();
        if (!isValidFormat(currentFormat)) {
            this.format = null;
        }

    }

    /**
     * Throws an exception if specified object cannot be copied into this object.
     */
    protected void checksForCopyingFromObject(Object obj)
            throws MetadataException {
        // Copying between items of different structures is refused, because their valid and
        // disabled action and aggregation lists would not match.
        super.checksForCopyingFromObject(obj);

        DataItemImpl from = (DataItemImpl) obj;

        if (!same(getStructure(), from.getStructure())) {
            // The copyFrom has a data item of a different structure type than
            // the
            // current data item. In this case, we don't know what the action
            // types
            // to be disabled/enabled. Also, we don't know if the
            // expressionType
            // of the
            // copyFrom is currently supported by validAggregationTypes.
            // Therefore, there is no way for us to check if those valid action
            // types
            // and aggregation type supported should be reset or not.
            throw new MetadataException(
                    getMessageFormatter(
                            "DataItemImpl.CannotCopyBetweenDataItemsHavingDifferingStructures.fmt.txt", //$NON-NLS-1$
                            new Object[] { getStructure(),
                                    from.getStructure() }));
        }
    }

    /**
     * Nested business model resources are shared, and other expressions are cloned. The action and
     * aggregation lists are copied shallowly. Steps are cloned and re-registered with the clone. A
     * step that is not an AbstractModelItem aborts the clone.
     */
    public Object clone() throws CloneNotSupportedException {
        DataItemImpl newDataItem = (DataItemImpl) super.clone();

        if (this.expression != null) {
            if (!(expression instanceof BusinessModelResource)) {
                newDataItem.expression = (ExpressionInterface) this.expression
                        .clone();
            }
            // else, keep the reference as is.
        }

        // non-deep copy of the lists _disabledActions, validActions,
        // validAggregationTypes and _disabledAggregationTypes
        // Create a new _disabledActions list
        newDataItem._disabledActions = new ArrayList(this._disabledActions);
        // new list of valid actions
        newDataItem.validActions = new ArrayList(this.validActions);
        // new list of valid aggregation types
        newDataItem.validAggregationTypes = new ArrayList(
                this.validAggregationTypes);
        // new list of disabled aggregations
        newDataItem._disabledAggregationTypes = new ArrayList(
                this._disabledAggregationTypes);

        // clone data item sort criteria
        if (sortCriteria != null) {  // Sort criteria is optional
            // The sort criteria are cloned so that the copy and the original do not share one
            // criteria holder.
            newDataItem.sortCriteria = (OlapDataItemSortCriteria)sortCriteria.clone();
        }

        Lookup lookup = getLookupType();
        if (lookup != null) {
            lookup = (Lookup) lookup.clone();
        }
        newDataItem.lookupType = lookup;

        newDataItem.steps = ListUtils.newList();
        Iterator itSteps = steps.iterator();

        while (itSteps.hasNext()) {
            StepInterface step = (StepInterface) itSteps.next();
            if (step != null) {
                // The cloned step must listen to the new item, not to the original.
                if (step instanceof AbstractModelItem) {
                    // Clone a Step object
                    step = (StepInterface) ((AbstractModelItem) step).clone();
                    newDataItem.steps.add(step);
                    // Register the cloned step as a listener:
                    step.addListener(newDataItem);
                } else {  // Can't clone the step should be AbstractModelItem
                    String[] msgArgs = { getIdentityString() };
                    throw new CloneNotSupportedException(getMessage(
                            "StepFactory.CannotCloneStep.fmt.txt", msgArgs)); //$NON-NLS-1$
                }
            }
        }
        return newDataItem;
    }

    /**
     * Returns this data item's expression's type, 0 if there is no
     * expression, or the character type if formatting is forced.
     */
    public int getExpressionType() {
        unresolvedCheck();
        int expressionType = 0;
        if (this.expression != null) {
            if (isFormattingForced()) {
                expressionType = 3;
            } else {
                expressionType = getExpressionTypeFactoringInAggregation(this.expression,
                        this.usage, this.aggregationType);
            }
        }
        return expressionType;
    }

    /**
     * Same as {@link #getExpressionType()} but ignoring whether formattingForced is true
     */
    public int getExpressionTypeIgnoringFormattingForced() {    
      // Unlike getExpressionType, this does not check for a missing or unresolved expression.
      return getExpressionTypeFactoringInAggregation(this.expression,
              this.usage, this.aggregationType);
    }
    
    /**
     * Derives the expression's type from itself only regardless whether the
     * usage of the item is aggregate/categorical or not.
     * 
     * @return The expression's type.
     */
    private int getExpressionOnlyType() {
        int expressionType = 0;

        if (this.expression != null) {
            expressionType = expression.getExpressionType();
        }
        return expressionType;
    }

    public DataItemExtendedType getExtendedType() {
        return this.extendedType;
    }

    public void setExtendedType(DataItemExtendedType type)
            throws MetadataException {
        changeableCheck();
        if (type == null) {
            throw new IllegalArgumentException(
                    getMessage("DataItem.NullExtendedType.txt")); //$NON-NLS-1$
        }
        this.extendedType = type;
        fireChangeEvent("The data item's extended type changed."); //$NON-NLS-1$
    }

    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
        changeableCheck();
        // Unresolved items are left untouched. The expression and any steps that refer to
        // resources are updated, but the valid actions are not recomputed.
        if (!this.isUnresolved()) {
            this.expression = (ExpressionInterface) Utils.replaceResource(
                    this.expression, oldResource, newResource, model,
                    recursive);

            // replace the resource in the steps as well
            if (steps != null) {
                for (int i = 0; i < steps.size(); i++) {
                    Object obj = steps.get(i);
                    if (obj instanceof BusinessModelResourceReferencer) {
                        BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer) obj;
                        refr.replaceResource(oldResource, newResource, model,
                                recursive);
                    }
                }
            }
        }
    }

    /**
     * Collects every problem instead of stopping at the first one. A missing expression, mixed
     * usage, a bad format, a bad usage and a bad result set ID each add their own reason.
     */
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        if (this.expression == null) {
            reasons.add(new Reason(this, 2,
                    16, "DataItemNoExpression.fmt.txt", //$NON-NLS-1$ 
                    new String[] { getIdentityString() }));
        } else {
            // Check for existence of measures and dimensions. Now this is only
            // allowed if a case statement is there.
            try {
                if (! isValidForBothMeasuresAndCategories(expression)) {
                    reasons.add(new Reason(this, 2,
                            105, "DataItemMeasureNonMeasure.txt", //$NON-NLS-1$
                            new Object[] { }));
                }
            } catch (MetadataException e) {
                reasons.add(new Reason(this, 2, 105, e));
            }
        }

        if (!isValidFormat(this.format)) {
          reasons.add(new Reason(this, 2,
                  27, "DataItem.InvalidFormat.fmt.txt", //$NON-NLS-1$
                      new String[] { this.format, getLabel() }));
        }

        // validate usage
        if (!isValidUsage(this.usage)) {
            reasons.add(new Reason(this, 2,
                    70, "DataItem.InvalidUsage.fmt.txt", //$NON-NLS-1$
                        new Object[] {this.usage, getLabel()}));
        }

        // validate result ID
        try {
            boolean isValidResultSetID = this.isValidResultSetID(
                    this.resultSetID, this);
            if (!isValidResultSetID) {
                reasons.add(new Reason(this,
                        2,
                        229,
                        "DataItem.InvalidResultID.fmt.txt", //$NON-NLS-1$
                        new Object[] { this.resultSetID }));
            }
        } catch (MetadataException e) {
            reasons.add(new Reason(this, 2, 229, e));
        }
    }

    /**
     * Returns true if the specified is valid for this objec. Assumes it is
     * checked in a place where the data item is not unresolved.
     */
    protected boolean isValidUsage(DataItemActionType usage) {
        // Null usage counts as invalid, and so does any usage that is not supported.
        boolean returnValue = true;
        if (usage == null) {
            returnValue = false;
        } else if (!isActionSupported(usage)) {
            returnValue = false;
        }
        return returnValue;
    }

    protected String getDefinitionElementName() {
        return "DataItem"; //$NON-NLS-1$
    }

    /**
     * Writes only values that differ from the defaults the reader assumes. Non-default group or
     * sort formatting, or any disabled formatting action, raises the written model version to
     * VERSION_93a.
     */
    protected void writeDefinition(Element thisElement,
            WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "fmt", this.format); //$NON-NLS-1$
        if (sortDirection != null) {
            if (sortDirection != DataItemActionType.SORT_NONE) {
                setEnumAttr(thisElement, "sortDirection", this.sortDirection); //$NON-NLS-1$
            }
        }
        if (groupFormatting != null) {
          if (groupFormatting != DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR) {
            setEnumAttr(thisElement, "groupFormatting", this.groupFormatting); //$NON-NLS-1$
            writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
          }
        }
        if (sortFormatting != null) {
          if (sortFormatting != DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR) {
            setEnumAttr(thisElement, "sortFormatting", this.sortFormatting); //$NON-NLS-1$
            writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
          }
        }

        // Write the usage attribute only if the usage is not equal to the
        // usage the reader assumes when the attribute is missing.
        if (this.usage != writingContext.getMissingDataItemUsage()) {
            setEnumAttr(thisElement, "usage", this.usage); //$NON-NLS-1$
        }

        setBooleanAttr(thisElement, "formattingForced", this.formattingForced, //$NON-NLS-1$
                false);

        // extented type
        if (this.extendedType != null) {
            if (this.extendedType != DataItemExtendedType.NONE) {
                setEnumAttr(thisElement, "extendedType", this.extendedType); //$NON-NLS-1$
            }
        }

        // the structure is not written for column-based data items
        // of relational models
        if (!getBusModel().getStructure().isRelational()
                || this.dataItemStructure != StructureOfDataItem.STRUCTURE_COLUMN) {
            setEnumAttr(thisElement, "structure", this.dataItemStructure); //$NON-NLS-1$
        }

        // the resultSetID defaults to the intra model ID.
        // therefore no need to serialize it if it is identical to the intra
        // model ID
        if (!same(this.resultSetID, getIntraModelID())) {
            setAttr(thisElement, "rsID", this.resultSetID); //$NON-NLS-1$
        }

        if (this.aggregationType != null) {
            setAttr(thisElement, "aggrFtn", this.aggregationType.getID()); //$NON-NLS-1$
        }

        writeDisabledActions(_disabledActions, thisElement);

        // If there are disabled actions for formatting, upgrade
        // the version if needed
        if (_disabledActions != null) {
          // One formatting action is enough to raise the version, so the loop stops at the first
          // one.
          for (Iterator iterator = _disabledActions.iterator(); iterator.hasNext();) {
            DataItemActionType action = (DataItemActionType) iterator.next();
            if (DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS.contains(action)) {
              writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
              break;
            }
            if (DataItemActionType.ALL_SORT_FORMATTING_ACTIONS.contains(action)) {
              writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
              break;
            }
          }
        }
        
        writeDisabledAggregateFunctions(_disabledAggregationTypes, thisElement);
        writeLookup(this.lookupType, thisElement, writingContext);

        // expression -- [may be a primitive type, Column, etc.]
        writeRelatedObject(this.expression, thisElement, writingContext,
                "Expr"); //$NON-NLS-1$

        // sub-DataItem filters
        writeRelatedObjects(this.steps, thisElement, writingContext, "Steps"); //$NON-NLS-1$

        // OLAP DataItem Sort Criteria
        writeRelatedObject(this.sortCriteria, thisElement, writingContext,
            "SortCriteria");

        // DataItem member properties
        setCommaSeparatedStringAttr(thisElement, "memberProperties",
                this.memberProperties); //$NON-NLS-1$
        
        // DataItem Starting Level
        writeRelatedObject(startingLevel, thisElement, writingContext, "StartingLevel"); //$NON-NLS-1$ 
        
        setAttr(thisElement, "startingLevelName", labelStartingLevel); //$NON-NLS-1$
    }

    static void writeDisabledActions(List actions, Element element)
            throws MetadataException {
        if ((actions != null) && (actions.size() > 0)) {
            setEnumListAttr(element, "disabledActions", actions); //$NON-NLS-1$
        }
    }

    static void writeLookup(Lookup lookup, Element thisElement,
            WritingContext writingContext) throws MetadataException {
        // LookupNotAllowed writes nothing, and the reader's default for a missing attribute is
        // LookupNotAllowed. A lookup list also writes its contents, and query lookups cannot be
        // saved.
        if ((lookup != null) && !(lookup instanceof LookupNotAllowed)) {
            if (lookup instanceof LookupByDataItem) {
                setAttr(thisElement, "lookupValues", LOOKUP_BY_THIS_DATAITEM); //$NON-NLS-1$
            } else if (lookup instanceof LookupList) {
                setAttr(thisElement, "lookupValues", LOOKUP_BY_STATIC_LIST); //$NON-NLS-1$
                writeRelatedObject(lookup, thisElement, writingContext,
                        "Lookup"); //$NON-NLS-1$
            } else if (lookup instanceof LookupByQuery) {
              throw new MetadataException(getMessageFormatter("LookupByQueryPersistenceNotSupported.txt")); //$NON-NLS-1$
            }
        }
    }

    /**
     * A missing or unknown value gives LookupNotAllowed. A static list comes back empty here, and
     * consumeRelatedObjects replaces it with the stored Lookup if one exists.
     */
    static Lookup consumeLookupAttrs(AttributesProvider attrsProvider) {
        Lookup out = LookupNotAllowed.VALUE;
        String attrValue = attrsProvider.consumeAttr("lookupValues"); //$NON-NLS-1$
        if (attrValue != null) {
            if (attrValue.equals(LOOKUP_BY_THIS_DATAITEM)) {
                out = LookupByDataItem.VALUE;
            } else if (attrValue.equals(LOOKUP_BY_STATIC_LIST)) {
                out = new LookupList();
            }
        }
        return out;
    }

    /**
     * Returns an empty list if no disabled actions are specified
     */
    static List consumeDisabledActions(AttributesProvider attrsProvider) {
        List out = AbstractEnumerationObject.consumeCommaList(attrsProvider,
                "disabledActions", DataItemActionType.class); //$NON-NLS-1$
        if (out == null) {
            out = new ArrayList(0);
        }
        return out;
    }

    /**
     * The disabled aggregate functions are persisted as the comma separated
     * "disabledAggrFtns" attribute, sorted by label. Nothing is written if
     * there are no disabled aggregate functions.
     * 
     * @param aggrFunctions
     *            The <code>List</code> of disabled aggregation functions
     * @param element
     *            The element to write the attribute to
     * @throws MetadataException
     *             The attribute cannot be written
     */
    static void writeDisabledAggregateFunctions(List aggrFunctions,
            Element element) throws MetadataException {

        if (aggrFunctions != null) {
            // The aggregate functions are persisted in a comma
            // separated list, sorted by label.
            int disabledFtnsCount = aggrFunctions.size();
            if (disabledFtnsCount > 0) {
                // Example: functions labeled "Sum" and "Avg" are written as the ID of Avg, a
                // comma, then the ID of Sum, with no trailing comma.
                StringBuffer buf = new StringBuffer(disabledFtnsCount * 20);
                List disabledFtns = new ArrayList(Arrays
                        .asList(ServerProperties
                                .sortFunctionsListByLabel(aggrFunctions)));
                for (int i = 0; i < disabledFtnsCount; i++) {
                    Function aggrFtn = (Function) disabledFtns.get(i);
                    buf.append(aggrFtn.getID());
                    if (i != disabledFtnsCount - 1) {
                        buf.append(',');
                    }
                }
                setAttr(element, "disabledAggrFtns", buf.toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Reads the disabled aggregate functions from the comma separated
     * "disabledAggrFtns" attribute.
     * 
     * @param attrsProvider
     *            Passing the attribute readers
     * @return the list of disabled aggregate functions
     * @throws SAXException
     *             The cannot consume the comma separated list of functions
     */
    static ArrayList consumeDisabledAggregateFunctions(
            AttributesProvider attrsProvider) throws SAXException {
        return attrsProvider.consumeListOfCommaSeparatedFunctions(
                "disabledAggrFtns"); //$NON-NLS-1$
    }

    /**
     * Only attributes are read here. The expression is set later in consumeRelatedObjects and
     * without setExpression, so validActions is not rebuilt by this path.
     */
    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException {
        super.consumeAttributes(attrsProvider);
        this.format = attrsProvider.consumeAttr("fmt"); //$NON-NLS-1$

        this.sortDirection = DataItemActionType.consumeValue(attrsProvider,
                "sortDirection", DataItemActionType.SORT_NONE); //$NON-NLS-1$
        
        this.groupFormatting = DataItemActionType.consumeValue(attrsProvider,
            "groupFormatting", 
            DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR); //$NON-NLS-1$
        
        this.sortFormatting = DataItemActionType.consumeValue(attrsProvider,
            "sortFormatting", 
            DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR); //$NON-NLS-1$
        
        this.usage = DataItemActionType.consumeValue(attrsProvider, "usage",
                null); //$NON-NLS-1$
        if (this.usage == null) {
            this.usage = attrsProvider.getDataItemUsageWhenMissing();
        }

        this.formattingForced = attrsProvider.consumeBooleanAttr(
                "formattingForced", false); //$NON-NLS-1$

        this.extendedType = DataItemExtendedType.consumeValue(attrsProvider,
                "extendedType", DataItemExtendedType.NONE); //$NON-NLS-1$

        this.dataItemStructure = StructureOfDataItem
                .consumeValue(attrsProvider, "structure", null); //$NON-NLS-1$
        // The structure defaults to column only for relational models. In OLAP models a missing
        // structure stays null.
        if (this.dataItemStructure == null) {
            StructureOfData struct = getBusModel()
                    .trustedGetStructureDuringRead();
            if ((struct != null) && (struct.isRelational())) {
                this.dataItemStructure = StructureOfDataItem.STRUCTURE_COLUMN;
            }
        }
        this.resultSetID = attrsProvider.consumeAttr("rsID");
        if (this.resultSetID == null) {
            this.resultSetID = getIntraModelID();
        }
        aggregationType = attrsProvider.consumeFunction("aggrFtn");
        this._disabledActions = consumeDisabledActions(attrsProvider);
        this._disabledAggregationTypes = consumeDisabledAggregateFunctions(attrsProvider);
        this.lookupType = consumeLookupAttrs(attrsProvider);

        // DataItem member properties
        this.memberProperties = attrsProvider
                .consumeCommaSeparatedStringAsList("memberProperties"); //$NON-NLS-1$
        
        this.labelStartingLevel = attrsProvider.consumeAttr("startingLevelName"); //$NON-NLS-1$
        
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException {
        super.consumeRelatedObjects(riHolder);

        this.expression = (ExpressionInterface) riHolder.consumeObject("Expr"); //$NON-NLS-1$
        Lookup elementLookupInfo = (Lookup) riHolder.consumeObject("Lookup"); //$NON-NLS-1$
        if (elementLookupInfo != null) {
            this.lookupType = elementLookupInfo;
        }
        this.steps = riHolder.consumeObjects("Steps", StepInterface.class); //$NON-NLS-1$
        this.sortCriteria = (OlapDataItemSortCriteria) riHolder.consumeObject("SortCriteria");
        this.startingLevel = (com.ralnoro.iquery.metadata.physical.Level) riHolder.consumeObject("StartingLevel"); //$NON-NLS-1$

    }

    /**
     * Init the valid actions/aggregations, depending on whether the
     * expression contains aggregation.
     */
    void initializeValidActionsAndAggregations() throws MetadataException {
        boolean expressionContainsAggregation = expressionContainsAggregation();
        initializeValidActions(expressionContainsAggregation);
        initializeValidAggregationTypes(expressionContainsAggregation);
    }

    private static final Class[] VALID_EXPRESSIONS = new Class[] { ExpressionInterface.class };

    protected void readDefinitionV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);

        this.expression = (ExpressionInterface) v1_readItemUnderSubelement(
                thisElement, readingContext, "Expr", VALID_EXPRESSIONS); //$NON-NLS-1$

        // Determine structure immediately from the structure attribute
        // if possible, otherwise, determine structure from expressions,
        // since validActions depends on structure which we need for
        // reading steps.
        String structure = getAttr(thisElement, "dataItemStruct"); //$NON-NLS-1$
        if (structure != null) {
            this.dataItemStructure = StructureOfDataItem
                    .fromPersistentForm(structure);
        } else {
            // Can only determine structure from expression if no structure
            // attribute is present.
            this.dataItemStructure = getStructure(this.expression);
        }
        // Then setup valid actions and valid aggregations;
        // this can only be done after the expression has been read in.
        initializeValidActionsAndAggregations();

        this.format = getAttr(thisElement, "format"); //$NON-NLS-1$
        this.labelStartingLevel = getAttr(thisElement, "startingLevelName");
        this.sortDirection = DataItemActionType.fromPersistentForm(getAttr(
                thisElement, "sortType")); //$NON-NLS-1$
        // The usage is read after the valid actions are set up and is not checked against them
        // here.
        this.usage = DataItemActionType.fromPersistentForm(getAttr(
                thisElement, "usageType")); //$NON-NLS-1$
        this.formattingForced = getBooleanAttr(thisElement, "formattingForced", //$NON-NLS-1$
                false);

        String aggFunctionID = getAttr(thisElement, "aggregateFunction"); //$NON-NLS-1$
        if (aggFunctionID != null) {
            this.aggregationType = ServerProperties
                    .getFunctionByFullID(aggFunctionID);
        } else {
            this.aggregationType = null;
        }

        this.resultSetID = getAttr(thisElement, "resultSetID"); //$NON-NLS-1$
        // the resultSetID defaults to the intra model ID.
        // therefore take whatever is in the intra model ID
        // if the result set ID is not found.
        if (this.resultSetID == null) {
            this.resultSetID = getIntraModelID();
        }

        // SupportedActions
        Element actionElement = getFirstSubelementNamed(thisElement,
                "SupportedActions"); //$NON-NLS-1$
        if (actionElement != null) {
            if (actionElement.hasAttributes()) {
                NamedNodeMap map = actionElement.getAttributes();
                int mapCount = map.getLength();

                for (int index = 0; index < mapCount; ++index) {
                    Node attrNode = map.item(index);
                    if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                        String nodeName = attrNode.getNodeName();
                        DataItemActionType action = DataItemActionType
                                .fromPersistentForm(nodeName);
                        if (action != null) {
                            Boolean value = getBooleanAttr(actionElement,
                                    nodeName);
                            // Only attributes set to false count as disabled. True or unknown
                            // action names are ignored.
                            if (!value.booleanValue()) {
                                this._disabledActions.add(action);
                            }
                        }
                    }
                }
            }
        }

        // SupportedAggregateFunctions
        Element supportedAggregationTypesElement = getFirstSubelementNamed(
                thisElement, "SupportedAggregateFunctions"); //$NON-NLS-1$
        if (supportedAggregationTypesElement != null) {
            if (supportedAggregationTypesElement.hasAttributes()) {
                NamedNodeMap map = supportedAggregationTypesElement
                        .getAttributes();
                int mapCount = map.getLength();

                for (int index = 0; index < mapCount; ++index) {
                    Node attrNode = map.item(index);
                    if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                        String nodeName = attrNode.getNodeName();
                        Function ftn = ServerProperties
                                .getFunctionByFullID(nodeName);
                        if (ftn != null) {
                            Boolean value = getBooleanAttr(
                                    supportedAggregationTypesElement, nodeName);
                            if (!value.booleanValue()) {
                                this._disabledAggregationTypes.add(ftn);
                            }
                        }
                    }
                }
            }
        }

        // SORT CRITERIA LIST
        Element sortCriteriaListElement = 
            getFirstSubelementNamed(thisElement, "SortCriteriaList"); //$NON-NLS-1$
        if (sortCriteriaListElement != null) {
            List readSortCriteria = new ArrayList();

            List criteriaElements = getSubelements(sortCriteriaListElement);
            
            Iterator it = criteriaElements.iterator();
            while (it.hasNext()) {
                Element oneCriteriaElement = (Element) it.next();
                
                // Put criteria into a "collection"
                List oneCriteria = new ArrayList();
                int index = 0;
                
                // Reads crit0, crit1 and so on until the first missing index. Example: crit0 and
                // crit1 present with crit2 missing gives an array of two. A gap ends the list.
                while (index != -1) {
                    String attrValue = getAttr(oneCriteriaElement, "crit" + index);
                    if (null == attrValue) {
                        index = -1;
                    } else { 
                        oneCriteria.add(attrValue);
                        index++; 
                    }
                }
                
                // Convert collection into an array, and add it to the set
                String[] array = new String[oneCriteria.size()];
                for (int i = 0; i < oneCriteria.size(); ++i) {
                    array[i] = (String) oneCriteria.get(i);
                }
                readSortCriteria.add(array);
            }

            // An empty SortCriteriaList leaves sortCriteria unset.
            if (readSortCriteria.size() > 0) {
                this.sortCriteria = new OlapDataItemSortCriteria(readSortCriteria);
            }
        }

        this.steps = v1_readItemListUnderSubelement(thisElement,
                readingContext, "Steps", //$NON-NLS-1$
                new Class[] { StepInterface.class });

        // lookup info
        this.lookupType = (Lookup) v1_readItemUnderSubelement(thisElement,
                readingContext, "Lookup", new Class[] { Lookup.class }); //$NON-NLS-1$
        // Old-format items with no Lookup element default to lookup by this item. The newer reader
        // defaults to LookupNotAllowed.
        if (this.lookupType == null) {
            this.lookupType = LookupByDataItem.VALUE;
        }

        // extended type
        String extendedTypePersistentForm = getAttr(thisElement, "extendedType");
        if (extendedTypePersistentForm != null) {
            this.extendedType = DataItemExtendedType.fromPersistentForm(extendedTypePersistentForm);
        } else {
            // Default is NONE!
            this.extendedType = DataItemExtendedType.NONE;
        }

        // Member properties
        Element memberPropsElement = getFirstSubelementNamed(thisElement,
                "MemberProperties"); //$NON-NLS-1$
        if (memberPropsElement != null) {
            this.memberProperties = getMultiValueAttr(memberPropsElement,
                    "memberProps"); //$NON-NLS-1$
        }
        
        // Starting Level
        this.startingLevel = (com.ralnoro.iquery.metadata.physical.Level) v1_readItemUnderSubelement(thisElement,
               readingContext, "StartingLevel", new Class[] { com.ralnoro.iquery.metadata.physical.Level.class }); //$NON-NLS-1$

    }

    public boolean isCalculatedItem() {
        unresolvedCheck();
        return (((this.expression instanceof StringExpression) && ((StringExpression) this.expression)
                .isCalculatedItem())
                || (this.expression instanceof TimeExpressionMeasure)
                || (this.expression instanceof FunctionCall) 
                || (this.expression instanceof DataItem));
    }

    /**
     * Returns a new list, in validActions order, of the actions that are valid and not disabled.
     */
    public List getSupportedActionsList() {
        unresolvedCheck();
        List outList;
        if (_disabledActions.size() == 0) {
            outList = new ArrayList(this.validActions);
        } else {
            // iterate all valid actions
            // including only those enabled actions in our new list
            outList = new ArrayList();
            int size = this.validActions.size();
            for (int i = 0; i < size; ++i) {
                DataItemActionType action = (DataItemActionType) this.validActions
                        .get(i);
                if (!_disabledActions.contains(action)) {
                    outList.add(action);
                }
            }
        }
        return outList;
    }

    /**
     * Returns a copy, so changes to the list leave this item alone, but the actions inside are
     * shared.
     */
    public List getValidActions() {
        unresolvedCheck();
        // we will trust the caller not to blow up the
        // structure of this object if he/she were to
        // remove actions from the list. However, it
        // will still be possible for the caller to blow
        // up the objects that are inside the list and
        // have those changes be reflected in the
        // status of this DataItem. Its a tradeoff
        // between memory and performance.
        return ListUtils.newList(this.validActions);
    }

    /**
     * An action is supported only if it is valid for the structure and the user has not disabled
     * it. A null action throws.
     */
    public boolean isActionSupported(DataItemActionType actionType) {
        unresolvedCheck();
        if (actionType == null) {
            throw new IllegalArgumentException(
                    getMessage("DataItemNullActionType.txt")); //$NON-NLS-1$
        }
        return validActions.contains(actionType)
                && !_disabledActions.contains(actionType);
    }

    public void setActionSupported(DataItemActionType actionType,
            boolean actionSupported) throws MetadataException {
        changeableCheck();
        if (expression == null) {
            throw new IllegalStateException(getMessage(
                    "DataItemExpressionNull.fmt.txt", new Object[] { this })); //$NON-NLS-1$
        }

        if (actionType == null) {
            throw new IllegalArgumentException(
                    getMessage("DataItemActionTypeNotSpecified.txt")); //$NON-NLS-1$
        }

        // Enabling an action fails unless it is valid. Disabling an invalid or already disabled
        // action does nothing. Either way a change event is fired.
        if (actionSupported) {
            // can't re-enable an action that is not valid
            if (!validActions.contains(actionType)) {
                throw new MetadataException(
                        getMessageFormatter("DataItemActionTypeInvalid.fmt.txt", //$NON-NLS-1$
                                new Object[] { actionType }));
            }

            // if the action isn't specifically disabled then the action is fine
            _disabledActions.remove(actionType);
        } else {
            if (validActions.contains(actionType)
                    && !_disabledActions.contains(actionType)) {
                // the action is only disabled if the action is
                // both valid AND not disabled
                _disabledActions.add(actionType);
            }
        }

        // apply the change
        fireChangeEvent("The data item's supported actions changed."); //$NON-NLS-1$
    }
    

    /** {@inheritDoc} */
    public void setSortCriteria(List criteria) throws MetadataException {
        // The criteria are wrapped in a new holder, replacing any earlier criteria, and only when
        // SORT_CRITERIA is supported.
        changeableCheck();

        if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
            throw new MetadataException(getMessageFormatter(
                    "DataItemSortCriteriaNotEnabled.txt"));
        }

        this.sortCriteria = new OlapDataItemSortCriteria(criteria);

        // apply the change
        fireChangeEvent("The data item's sort criteria changed."); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSortCriteria()
     */
    public List getSortCriteria() {
        
        unresolvedCheck();
        
        List out = null;
        
        if (this.sortCriteria != null) {
            out = this.sortCriteria.get();
        } else {
        // Just pass back an empty list.
            out = new ArrayList(0);
        }

        return out;
    }

    public DataItemActionType getSortDirection() {
        unresolvedCheck();
        return sortDirection;
    }

    public void setLabel(String label) throws MetadataException {
        changeableCheck();

        // The label is checked before the parent class stores it. Any failure rejects the change
        // and passes on all the reasons.
        List reasons = getReasonsLabelNotValid(this, label);
        if (reasons.isEmpty()) {
            super.setLabel(label);
        } else {
            MetadataException exception = new MetadataException(
                    getMessageFormatter("AbstractBusinessModel.InvalidLabelChars.txt"), //$NON-NLS-1$
                    reasons);
            throw exception;
        }
    }

    /**
     * Get a list of reasons this label is not valid.
     */
    public List getReasonsLabelNotValid(String label) throws MetadataException {
        return getReasonsLabelNotValid(this, label);
    }

    /**
     * Get a list of reasons this label is not valid.
     */
    public static List getReasonsLabelNotValid(DataItem item, String label)
            throws MetadataException {
        List reasons = ListUtils.newList();

        if (!item.isReadOnly()) {

            if (!item.isUnresolved()) {
                BusinessModel model = item.getBusinessModel();
                ServerProperties sp = model.getServerProperties();
                if (sp == null) {
                    throw new MetadataException(
                            getMessageFormatter("AbstractBusinessModel.ServerPropertiesNotFound.txt")); //$NON-NLS-1$
                }

                ServerAttribute captionMaxLengthAttr = ServerAttribute.CAPTION_LABEL_MAX_LENGTH;
                String m = sp.getServerAttributeValue(captionMaxLengthAttr);

                if (m != null) {
                    // A non-numeric max-length attribute throws NumberFormatException.
                    int maxLength = Integer.parseInt(m, 10);

                    if (label != null && label.length() > maxLength) {
                        String[] msgArgs = {Integer.toString(maxLength)};
                        Reason reason = new Reason(item, 5,
                                110,
                                "DataItem.TooLongLabel.fmt.txt", msgArgs);
                        reasons.add(reason);
                    }
                }

                // validate string by valid character rules from server
                // properties
                ServerAttribute captionLabelValidCharsRuleAttr = ServerAttribute.CAPTION_LABEL_VALID_CHARS_RULE_ATTR;
                String rules = sp
                        .getServerAttributeValue(captionLabelValidCharsRuleAttr);

                if (rules != null) {

                    Reason reason = sp.validateByRules(label, rules);
                    if (null != reason) {
                        reasons.add(reason);
                    }

                }

            } else {
                Reason reason = new Reason(item, 5,
                        22,
                        "BusinessModelUnresolvedCheck.txt", null);
                reasons.add(reason);
            }
        } else {
            Reason reason = new Reason(item, 5,
                    109,
                    "BusinessModelImplReadOnlyErrror.txt", null);
            reasons.add(reason);
        }

        return reasons;
    }

    public void setSortDirection(DataItemActionType inputSortDirection)
            throws MetadataException {
        changeableCheck();
        if (this.expression == null) {
            String msg = getMessage("DataItemExpressionNullForSortDirection.fmt.txt", new Object[] { this }); //$NON-NLS-1$
            throw new IllegalStateException(msg);
        }

        if (inputSortDirection == null) {
            throw new IllegalArgumentException(
                    getMessage("DataItemNullSortDirection.txt")); //$NON-NLS-1$
        }

        if (!DataItemActionType.ALL_SORT_TYPE_ACTIONS
                .contains(inputSortDirection)) {
            throw new IllegalArgumentException(
                    getMessage("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
        }

        if (!isActionSupported(inputSortDirection)) {
            throw new MetadataException(
                    getMessageFormatter("DataItemSortDirectionNotEnabled.txt")); //$NON-NLS-1$
        }

        this.sortDirection = inputSortDirection;
        fireChangeEvent("The data item's sort direction changed."); //$NON-NLS-1$
    }

    public DataItemActionType getUsage() {
        unresolvedCheck();
        return this.usage;
    }

    /**
     * Set usage action
     */
    public void setUsage(DataItemActionType inputUsage) throws MetadataException {
        changeableCheck();
        if (_logger.isDebugEnabled()) {
            _logger.debug("DataItemImpl.setUsage(" + inputUsage + ")"); //$NON-NLS-1$
        }
 
        if (inputUsage != null) {
            if (this.expression == null) {
                throw new IllegalStateException(getMessage(
                        "DataItemExpressionNullForUsage.fmt.txt", //$NON-NLS-1$
                        new Object[] { this }));
            }

            if (!DataItemActionType.ALL_USAGE_ACTIONS.contains(inputUsage)) {
                throw new IllegalArgumentException(
                        getMessage("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
            }

            if (!isActionSupported(inputUsage)) {
                throw new MetadataException(
                        getMessageFormatter("DataItemUsageNotEnabled.fmt.txt" //$NON-NLS-1$
                                // usage, identityString
                                , new Object[] { inputUsage,
                                        getIdentityString() }));
            }
        }
 
        this.usage = inputUsage;
        fireChangeEvent("The data item's usage changed."); //$NON-NLS-1$
    }

    public boolean isFormattingForced() {
        return formattingForced;
    }

    /**
     * Sets whether formatting is forced for this data item. Only allowed for
     * column-based data items.
     */
    public void setFormattingForced(boolean value) throws MetadataException {
        // Forced formatting is allowed only for column-structured items. The choice index chooses
        // the structure name in the message: 1 for dimension or anything unmapped, up to 6 for
        // calculated member.
        changeableCheck();
        // formattingForced must be true only for simple data items.
        // If the structure is not column-based, throw exception
        if (getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {
            // Find the locale-dependent choice number for the struture
            StructureOfDataItem structure = getStructure();
            int choiceIndex = 1;
            if (structure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
                choiceIndex = 2;
            } else if (structure == StructureOfDataItem.STRUCTURE_LEVEL) {
                choiceIndex = 3;
            } else if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
                choiceIndex = 4;
            } else if (structure == StructureOfDataItem.STRUCTURE_NAMED_SET) {
                choiceIndex = 5;
            } else if (structure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
                choiceIndex = 6;
            }
            throw new MetadataException(getMessageFormatter(
                    "DataItem.FormattingForcedNotAllowed.fmt.txt", new Object[] { //$NON-NLS-1$               
                            getLabel(), Integer.valueOf(choiceIndex) }));
        }
        this.formattingForced = value;

        // apply the change
        fireChangeEvent("This data item's attribute \"formatting forced\" has changed."); //$NON-NLS-1$
    }

    public Function getAggregationType() {
        unresolvedCheck();
        return aggregationType;
    }

    public void setAggregationType(Function inputAggregationType)
            throws MetadataException {
        // Null clears the aggregation type. A non-null value must be both valid and not disabled.
        changeableCheck();
        if (this.expression == null) {
            throw new IllegalStateException(getMessage(
                    "DataItemExpressionNullAggregation.fmt.txt", //$NON-NLS-1$
                    new Object[] { this }));
        }

        // check weather you are trying to set a aggregation type that is legal
        // in the
        // given application context
        // -> the ftn should be part of the validAggregationTypes list and it
        // should not be in the _disabledAggregationTypes list
        if (inputAggregationType != null) {
            if (!isAggregationTypeSupported(inputAggregationType)) {
                throw new MetadataException(getMessageFormatter(
                        "DataItemAggregationNotEnabled.fmt.txt", new Object[] { //$NON-NLS-1$
                                inputAggregationType, getIdentityString() }));
            }
        }

        aggregationType = inputAggregationType;
        fireChangeEvent("The data item's aggregation type changed."); //$NON-NLS-1$
    }

    public List getValidAggregationTypes() {
        unresolvedCheck();
        // we will trust the caller not to blow up the
        // structure of this object if he/she were to
        // remove functions from the list. However, it
        // will still be possible for the caller to blow
        // up the objects that are inside the list and
        // have those changes be reflected in the
        // status of this valid list. Its a tradeoff
        // between memory and performance.
        return ListUtils.newList(validAggregationTypes);
    }

    /**
     * Returns a new list, in validAggregationTypes order, of the types that are valid and not
     * disabled.
     */
    public List getSupportedAggregationTypesList() {
        unresolvedCheck();
        List outList;

        if (_disabledAggregationTypes.size() == 0) {
            // if there aren't any disabled aggregation types then
            // we can simply return a list of all valid aggregation types
            outList = ListUtils.newList(validAggregationTypes);
        } else {
            // iterate all valid types
            // including only those enabled types in our new list
            int size = validAggregationTypes.size();
            outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Function aggrFtn = (Function) validAggregationTypes.get(i);
                if (!_disabledAggregationTypes.contains(aggrFtn)) {
                    outList.add(aggrFtn);
                }
            }
        }
        return outList;
    }

    public void setAggregationTypeSupported(Function aggregationType,
            boolean aggregationTypeSupported) throws MetadataException {
        changeableCheck();
        if (_logger.isDebugEnabled()) {
            String aggrBooleanStr = " " + aggregationTypeSupported; //$NON-NLS-1$
            Object[] msgArgs = { aggregationType, aggrBooleanStr };
            String msg = getMessage(
                    "DataItemAggregationSupport.fmt.txt", msgArgs); //$NON-NLS-1$
            _logger.debug(msg);

        }

        // we must not set a disabled aggr. type to be supported
        if (aggregationTypeSupported) {

            if (!validAggregationTypes.contains(aggregationType)) {
                throw new MetadataException(
                        getMessageFormatter("DataItemAggregationNotValidOrSupport.fmt.txt", //$NON-NLS-1$
                                new Object[] { aggregationType }));
            }

            _disabledAggregationTypes.remove(aggregationType);

        } else {
            // an aggregation type can only be disabled if it is valid and not
            // already disabled!
            if (validAggregationTypes.contains(aggregationType)
                    && !_disabledAggregationTypes.contains(aggregationType)) {
                // if we are trying to disable an aggr. type that is used in the
                // data item we must not continue to set it
                if (aggregationType == this.aggregationType) {
                    throw new MetadataException(
                            getMessageFormatter("DataItem.CannotDisableUsedAggregateFunction.fmt.txt", //$NON-NLS-1$
                                    new Object[] { aggregationType,
                                            getIdentityString() }));
                }

                _disabledAggregationTypes.add(aggregationType);
            }

        }

        // apply the change
        fireChangeEvent("The data item's list of supported/enabled aggregation types changed."); //$NON-NLS-1$
    }

    public boolean isAggregationTypeSupported(Function aggregationType) {
        unresolvedCheck();
        return validAggregationTypes.contains(aggregationType)
                && ! _disabledAggregationTypes.contains(aggregationType);
    }

    /**
     * Returns a copy, so callers cannot change the stored properties through it.
     */
    public List getMemberProperties() throws MetadataException {
        return ListUtils.newList(this.memberProperties);
    }
    
    public com.ralnoro.iquery.metadata.physical.Level getStartingLevel() throws MetadataException {
      return this.startingLevel;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getStartingLevelName() throws MetadataException {
      return this.labelStartingLevel;
    }
    
    /**
     *{@inheritDoc}
     */
    public void setMemberProperties(List properties) throws MetadataException {
        // The list is copied so that later changes by the caller do not affect this item. A null
        // list clears the properties. Only hierarchies and OLAP resource-aware string expressions
        // accept member properties.
        ArrayList props;
        if (properties == null) {
            props = new ArrayList(0);
        } else {
            props = new ArrayList(properties);
        }
        ensureProperArgumentTypes(props, new Class[] { String.class });

        // Verify valid expressions:
        if (!(this.expression instanceof Hierarchy)
                && !(this.expression instanceof OLAPResourceAwareStringExpression)) {
            throw new MetadataException(
                    getMessageFormatter(
                            "DataItemExpressionInvalidForMemberProps.txt")); //$NON-NLS-1$
        }
        this.memberProperties = props;

        fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
    }

    /**
     * A starting level and a starting level name exclude each other: setting one clears the other.
     * Only hierarchy-based items accept either.
     */
    public void setStartingLevel(com.ralnoro.iquery.metadata.physical.Level level) throws MetadataException {

      // Verify valid expressions:
      if (!(this.expression instanceof Hierarchy))
      {
          throw new MetadataException(
                  getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt")); //$NON-NLS-1$
      }
      this.startingLevel = level;
      this.labelStartingLevel = null;

      fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
    }
    /**
     * {@inheritDoc}
     */
    public void setStartingLevelName(String levelName)
    throws MetadataException
    {
    	// Verify valid expressions:
      if (!(this.expression instanceof Hierarchy))
      {
          throw new MetadataException(
                  getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt")); //$NON-NLS-1$
      }
      this.labelStartingLevel = levelName;
      this.startingLevel = null;

      fireChangeEvent("The data item's starting level name has changed."); //$NON-NLS-1$
    }
    /**
     * Returns the default initial aggregation if it is in the supportedAggs
     * list; otherwise the first entry of a non-empty supportedAggs list.
     */
    private Function getDefaultInitialAggregation(List supportedAggs) {
      Function ret = defaultInitialAggregation;
      if(supportedAggs != null && supportedAggs.size() > 0) {
        if((defaultInitialAggregation == null) || 
            (! supportedAggs.contains(defaultInitialAggregation))) {
          ret = (Function)supportedAggs.get(0);
        }
      }
      return ret;
    }
    /**
     * Initializes the list of all valid aggregation types for this data item.
     * 
     * @param expressionContainsAggregation
     *            flag indicates if the expression contains aggregate.
     */
    private void initializeValidAggregationTypes(
            boolean expressionContainsAggregation) throws MetadataException {

        this.defaultInitialAggregation = null;
        List functions = new ArrayList();
        BusinessModel businessModel = getBusinessModel();

        ServerProperties serverProperties = null;
        try {
            serverProperties = businessModel.getServerProperties();
        } catch (MetadataException me) {
            // Ignored; without server properties no aggregation
            // types are valid
        }

        boolean isFunctionListChanged = false;
        if (serverProperties != null) {
            
            // An expression that already aggregates gets no ordinary aggregate functions. At most
            // the internal aggregations added below apply.
            if (expressionContainsAggregation) {
                functions.clear();
            } else {
                // A function call whose return type is PARM_ANY offers both the numeric and the
                // character aggregates. The LinkedHashSet drops functions that appear in both
                // lists and keeps the numeric ones first.
                if (expression instanceof FunctionCall &&   // Any type, get both numeric and string methods
                        ((FunctionCall) expression).getFunctionSignature() != null &&
                        ((FunctionCall) expression).getFunctionSignature().getReturnType() == ParameterType.PARM_ANY) {
                    Collection set = new LinkedHashSet();
                    set.addAll(serverProperties.getAggregationFunctions(ParameterType.PARM_NUMERIC));
                    set.addAll(serverProperties.getAggregationFunctions(ParameterType.PARM_CHAR));
                    functions = new ArrayList(set);
                    
                } else {  // Get aggregate functions only of the appropriate type
                    int expType = getExpressionOnlyType();
                    // An expression with type 0 gets no ordinary aggregates. Type 2 gets the
                    // numeric aggregates, and every other type gets the character ones.
                    if (expType != 0) {
                        if (expType == 2) {
                          functions =  serverProperties.getAggregationFunctions(ParameterType.PARM_NUMERIC);
                        } else {
                              functions =  serverProperties.getAggregationFunctions(ParameterType.PARM_CHAR);
                        }
                    }
    
                }
            }
            // Internal aggregations are offered only to expressions that already aggregate, to
            // constants, and to string expressions.
            if ((expressionContainsAggregation) || (isExpressionConstant()) ||
                (expression instanceof StringExpression)) {
                // A fraction of total gets only INTERNAL_AGGREGATION, and that function becomes
                // its default.
                if (this.expression instanceof FractionOfTotalExpression) {
                    Function fotNumAgg = serverProperties
                            .getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
                    if (fotNumAgg != null) {
                        // add it as the first one
                        functions.add(0, fotNumAgg);
                        isFunctionListChanged = true;
                        defaultInitialAggregation = fotNumAgg;
                    }
                } else {
                    // do not add the 2 internal aggregations for an
                    // unaggregated single qualified column
                    boolean addInternalAggs = true;

                    // A string expression made of a single qualified column that does not
                    // aggregate gets no internal aggregations.
                    if (!expressionContainsAggregation && isSingleQualifiedColumnBasedRase(expression)) {
                        addInternalAggs = false;
                    }

                    if (addInternalAggs) {
                        Function internalAggAdd = serverProperties
                                .getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
                        if (internalAggAdd != null) {
                            // add it as the first one
                            functions.add(0, internalAggAdd);
                            isFunctionListChanged = true;
                            defaultInitialAggregation = internalAggAdd;
                        }

                        Function internalAggNon = serverProperties
                                .getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
                        if (internalAggNon != null) {
                            // add it as the first one
                            functions.add(0, internalAggNon);
                            isFunctionListChanged = true;
                            defaultInitialAggregation = internalAggNon;
                        }
                    }
                }

            }

            // The list is re-sorted by label only when an internal aggregation was inserted. The
            // insert order is therefore not kept, and the default is tracked separately.
            if (isFunctionListChanged) {
                // Arrays.asList returns a fixed-size list, so later code must not add to or remove
                // from validAggregationTypes.
                functions = Arrays.asList(ServerProperties
                        .sortFunctionsListByLabel(functions));
            }
        }

        // Never set it to null; instead, set it to an empty list.
        this.validAggregationTypes = functions;
    }

    /**
     * Returns <code>true</code> if the expression is a constant literal
     * expression. For example, 4 or 'foo' is constant literal expression.
     * Prompts are ignored.
     */
    private boolean isExpressionConstant() {
        // No expression counts as constant. Prompts are ignored, so an expression that references
        // only prompts is also constant.
        boolean returnValue = true;

        if (this.expression != null) {
            List resources = this.expression.getResources(
                    BusinessModelResource.class,
                    65535);
            // getResources does not include the expression itself, so a bare resource is added
            // here. Otherwise it would look constant.
            if (this.expression instanceof BusinessModelResource) {
                resources.add(this.expression);
            }

            Iterator it = resources.iterator();
            while (it.hasNext()) {
                Object resource = it.next();
                // Ignore prompt
                if (resource instanceof Prompt) {
                    continue;
                }
                returnValue = false;
                break;

            }
        }
        return returnValue;
    }

    /**
     * Returns whether this data item's expression already contains
     * aggregation.
     */
    private boolean expressionContainsAggregation() throws MetadataException {
        return containsAggregation(this.expression);
    }

    /**
     * Decides whether an expression already aggregates its data. Columns, single qualified-column
     * expressions, OLAP items and time values never do. Unresolved data items are assumed to
     * aggregate until they are resolved.
     */
    private boolean containsAggregation(ExpressionInterface expr)
            throws MetadataException {
        boolean returnValue = false;
        if ((expr == null) || (expr instanceof Column)
                || isSingleQualifiedColumnBasedRase(expr)
                || (expr instanceof OlapItem) // Cube measure or olap count
                || (expr instanceof AbstractTimeValueExpression)) {
            // leave as false
        } else if (expr instanceof DataItem) {
            DataItem item = (DataItem) expr;
            
            // An unresolved item is assumed to aggregate, so the aggregated action set is chosen
            // until it resolves.
            if (item.isUnresolved()) {
                // It's unresolved, so have to assume it has an aggregate
                // in it. We will need to wait until it is resolved.
                returnValue = true;
            } else {
                try {
                    if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                        returnValue = true;
                    } else {
                        // An OLAP measure counts as aggregated
                        StructureOfDataItem itemStruct = ((DataItem) expr).getStructure();
                        // A non-aggregate-usage data item still counts as aggregated if it is an
                        // OLAP measure.
                        if ((itemStruct != null) && (itemStruct.isOLAP())) {
                            returnValue = (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE);
                        }
                    }
                } catch (MetadataUnresolvedException e) {
                    returnValue = true;
                }     
            }
        } else if (expr instanceof FunctionCall) {
            // Use the function's category to determine whether the function
            // explictly asks data to be aggregated.
            FunctionCall functionCall = (FunctionCall) expr;
            Function function = functionCall.getFunction();
            if (function != null) {
                Category category = function.getCategory();
                returnValue = (category == Category.CAT_COUNTING_AGGREGATE)
                        || (category == Category.CAT_NONCOUNTING_AGGREGATE)
                        || (category == Category.CAT_AGGREGATE);
            }

            // If the function does not have an aggregation, continue to examine
            // its arguments.
            if (!returnValue) {
                // A function that is not itself an aggregate still counts as aggregating if any of
                // its arguments does. Arguments are checked recursively, stopping at the first
                // hit.
                List args = functionCall.getArguments();
                if (args != null) {
                    for (Iterator iterator = args.iterator(); iterator
                            .hasNext()
                            && (!returnValue);) {
                        ExpressionInterface argExpression = (ExpressionInterface) iterator
                                .next();
                        returnValue = containsAggregation(argExpression);
                    }
                }
            }
        } else if (expr instanceof FractionOfTotalExpression) {
            // Fraction Of Total is an aggregate in itself
            returnValue = true;
        } else if (expr instanceof TimeExpressionMeasure) {
            // Static time is an aggregate function in itself
            returnValue = true;
        } else {
            // Need to get resources, then the resources could be
            // composites so we decompose further (e.g., abs(item1 + item2)
            // -> add = item1 + item2)
            try {
                // Other composite expressions are checked through their direct child resources,
                // recursively. If none aggregates, relational models fall back to scanning the
                // expression text for aggregate function names.
                List childExpressions = expr.getResources(
                        ExpressionInterface.class,
                        0);

                Iterator it = childExpressions.iterator();
                while (it.hasNext() && (!returnValue)) {
                    ExpressionInterface childExpr = (ExpressionInterface) it
                            .next();
                    returnValue = containsAggregation(childExpr);
                }
                if (!returnValue) {
                    AbstractBusinessModel abm = (AbstractBusinessModel)getModel();

                    StructureOfData sod = abm.getStructure();
                    if (sod.isRelational()) {
                        // look for aggregate functions in the expression text
                        String text = StringExpressionUtil.getInstance()
                        .getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, abm);
                        if (text != null) {
                            ServerProperties serverProperties = 
                                abm.getServerProperties();
                            if (serverProperties == null) {
                                SessionContextInterface session 
                                    = abm.getSession();
                                IntelligentQueryMetadataServiceInterface service
                                    = abm.getMetadataService();
                                // Used only when the model has no server properties of its own, so
                                // the text scan still has a function list to check against.
                                String defaultExtensionID = "saswks9_"; //$NON-NLS-1$
                                serverProperties = service.getPropertiesForServer(session, defaultExtensionID);  
                            }
                            if (serverProperties != null) {
                                returnValue = serverProperties.containsAggregateFunction(text);
                            }
                        }
                    }                    
                }
            } catch (MetadataUnresolvedException e) {
                // An unresolved resource met during the scan is logged and counted as no
                // aggregation.
                _logger.warn("Unresolved Resource Encountered while trying to check for embedded aggregates", e);
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * True only when the expression has exactly one identifier and that identifier names a
     * QualifiedColumn.
     */
    private boolean isSingleQualifiedColumnBasedRase(ExpressionInterface expr) {
        boolean ret = false;
        if (expr instanceof ResourceAwareStringExpression) {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
            List identifiers = rase.getExpressionIdentifiers();
            if (identifiers != null && identifiers.size() == 1
                    && identifiers.get(0) instanceof ExpressionIdentifier) {
                ExpressionIdentifier id = (ExpressionIdentifier) identifiers
                        .get(0);
                if (id.getBusinessModelResource() instanceof QualifiedColumn) {
                    ret = true;
                }
            }
        }
        return ret;

    }

    /**
     * Static registry for valid data item actions based on the usage
     * DataItemActionTypes for various contextof relational data items
     */
    private static final DataItemActionType[] unAggrColumnActions = new DataItemActionType[] {
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING, DataItemActionType.SORT_NONE,
            DataItemActionType.STEP_RANK, DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_CATEGORY,
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.OTHER_LOOKUP, DataItemActionType.OTHER_FORMAT, 
            DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES,
            DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES
    };

    private static final List VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(unAggrColumnActions));

    /**
     * Expressions that already aggregate lose detail and category usage and the group-formatting
     * actions.
     */
    private static final DataItemActionType[] aggrColumnActions = new DataItemActionType[] {
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING, DataItemActionType.SORT_NONE,
            DataItemActionType.STEP_RANK,
            DataItemActionType.USAGE_AGGREGATE, DataItemActionType.OTHER_LOOKUP,
            DataItemActionType.OTHER_FORMAT,
            DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES};

    private static final List VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(aggrColumnActions));
    
    /**
     * A fraction of total allows detail and aggregate usage but not category, and has no group
     * formatting.
     */
    private static final DataItemActionType[] aggFotActions = new DataItemActionType[] {
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.STEP_RANK,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_AGGREGATE, 
            DataItemActionType.OTHER_LOOKUP,
            DataItemActionType.OTHER_FORMAT,
            DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES};

    private static final List VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(aggFotActions));

    /**
     * Constants have no lookup action.
     */
    private static final DataItemActionType[] constantColumnActions = new DataItemActionType[] {
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.STEP_RANK,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE, 
            DataItemActionType.OTHER_FORMAT,
            DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES,
            DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR,
            DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES,
            DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES
    };

    private static final List VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(constantColumnActions));

    /**
     * Static registry for valid data item actions based on the structure
     * DataItemActionTypes for OLAP data items
     */
    private static final DataItemActionType[] dimensionActions = new DataItemActionType[] {
            DataItemActionType.STEP_MEMBER_FILTER,
            DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
            DataItemActionType.STEP_DATE_FILTER,
            DataItemActionType.STEP_DATABASED_FILTER,
            DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
            DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.SORT_CRITERIA,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.OTHER_CALCULATED_MEMBER};

    private static final List VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(dimensionActions));

    private static final DataItemActionType[] hierarchyActions = new DataItemActionType[] {
            DataItemActionType.STEP_MEMBER_FILTER,
            DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
            DataItemActionType.STEP_DATE_FILTER,
            DataItemActionType.STEP_DATABASED_FILTER,
            DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
            DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.SORT_CRITERIA,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.OTHER_CALCULATED_MEMBER};

    private static final List VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(hierarchyActions));

    private static final DataItemActionType[] levelActions = new DataItemActionType[] {
            DataItemActionType.STEP_MEMBER_FILTER,
            DataItemActionType.STEP_DATABASED_FILTER,
            DataItemActionType.STEP_RANK,
            DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
            DataItemActionType.STEP_DATE_FILTER,
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
            DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.SORT_CRITERIA,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.OTHER_CALCULATED_MEMBER};

    private static final List VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(levelActions));

    /**
     * Measures allow only usage and format actions: no sorting, steps or lookup.
     */
    private static final DataItemActionType[] measureActions = new DataItemActionType[] {
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.USAGE_DETAIL,
            DataItemActionType.OTHER_FORMAT};

    private static final List VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(measureActions));

    private static final DataItemActionType[] namedSetActions = new DataItemActionType[] {
            DataItemActionType.STEP_MEMBER_FILTER,
            DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
            DataItemActionType.STEP_DATE_FILTER,
            DataItemActionType.STEP_DATABASED_FILTER,
            DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
            DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.SORT_CRITERIA,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE};

    private static final List VALID_ACTIONS_FOR_OLAP_NAMEDSET_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(namedSetActions));

    private static final DataItemActionType[] calculatedMemberActions = new DataItemActionType[] {
            DataItemActionType.STEP_MEMBER_FILTER,
            DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
            DataItemActionType.STEP_DATE_FILTER,
            DataItemActionType.STEP_DATABASED_FILTER,
            DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
            DataItemActionType.SORT_ASCENDING,
            DataItemActionType.SORT_DESCENDING,
            DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
            DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
            DataItemActionType.SORT_NONE,
            DataItemActionType.SORT_CRITERIA,
            DataItemActionType.USAGE_CATEGORY, 
            DataItemActionType.USAGE_AGGREGATE,
            DataItemActionType.OTHER_CALCULATED_MEMBER};

    private static final List VALID_ACTIONS_FOR_OLAP_CALCULATED_MEMBER_BASED_DATA_ITEMS = 
        Collections.unmodifiableList(Arrays.asList(calculatedMemberActions));

    /**
     * Initializes the list of all valid actions for this data item.
     * 
     * @param expressionContainsAggregation
     *            flag indicates if the expression contains aggregate.
     */
    private void initializeValidActions(boolean expressionContainsAggregation) {
        if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN) {
            if (expression instanceof FractionOfTotalExpression) {
                this.validActions = DataItemImpl.VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS;
            } else if (expression instanceof ConstantExpression) {
                this.validActions = DataItemImpl.VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS;
            } else if (expressionContainsAggregation) {
                this.validActions = DataItemImpl.VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS;
            } else { // unaggregated 
                this.validActions = DataItemImpl.VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS;
            }
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_NAMED_SET) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_NAMEDSET_BASED_DATA_ITEMS;
        } else if (this.dataItemStructure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
            // OLAP DATA ITEM
            this.validActions = DataItemImpl.VALID_ACTIONS_FOR_OLAP_CALCULATED_MEMBER_BASED_DATA_ITEMS;
        }
    }

    /**
     * Only DataItemContainerExpression can report user-typed aggregation. All other expressions
     * report false.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        boolean rval;
        // Delegates to the container and returns its answer directly.
        if (expression instanceof DataItemContainerExpression) {
            rval = ((DataItemContainerExpression) expression)
                    .containsUserTypedAggregation();
        } else {
            rval = false;
        }
        return rval;
    }

    /**
     * Items without aggregation in their expression are their own leaf. Aggregating containers
     * give their leaves without duplicates, or this item if they have none.
     */
    public List getLeafDataItems() {
        List leafItems = new ArrayList();

        if (!isAggregationDefinedInExpression(this)) {
            Utils.addButNoDuplicates(leafItems, this);
        } else {
            // a data item container contributes its own leaf data items;
            // this item is the leaf if there are none
            if (this.expression instanceof DataItemContainerExpression) {
                Utils.addButNoDuplicates(leafItems,
                        ((DataItemContainerExpression) expression)
                                .getLeafDataItems());
                if (leafItems.size() == 0) {
                    leafItems.add(this);
                }
            } else {
                Utils.addButNoDuplicates(leafItems, this);
            }
        }

        return leafItems;
    }

    /**
     * Verifies that the specified format can be parsed as a SAS format.
     * Empty formats are accepted.
     */
    public static void setFormatCheck(DataItem item, String format)
            throws MetadataException {

        // skip empty formats
        if (format == null) {
            return;
        }

        if (format.trim().length() == 0) {
            return;
        }

        try {
            SASFormatDescriptionUtil.getFormatAttributes(format);
        } catch (Exception t) {
            throw new MetadataException(
                    getMessageFormatter("DataItem.InvalidFormat.fmt.txt", //$NON-NLS-1$
                            new Object[] { format, item }), t);
        }
    }

    /**
     * Set up the state so that the item is bound to a resource in a Physical
     * Model. The name and description and usage type will be set from the model
     * element.
     * 
     * @param physicalResource
     *            The resource the item will be based on.
     */
    void baseItemOnResource(PhysicalResource physicalResource)
            throws MetadataException {
        baseItemOnResource(physicalResource, null);
    }

    /**
     * Set up the state so that the item is bound to a resource in a Physical
     * Model. The name and description and usage type will be set from the model
     * element.
     * 
     * INIT_CAP - set to "0" to remove the default behavior that
     * initializes each word of the label with a capital letter REPLACE_UNDERSCORES -
     * set to "0" to remove the default behavior that replaces underscores in
     * the label with spaces USE_LABELS - set to "0" to use sas names
     * MLS_ID - set to "1" to derive OLAP IDs from labels
     * 
     * @param physicalResource
     *            The resource the item will be based on.
     * @param options
     *            Options for initial capitals and underscore replacement
     */
    void baseItemOnResource(PhysicalResource physicalResource, Properties options)
            throws MetadataException {

        // default options
        int maxMeasureLabelLength = -1;
        String trueVal = "1";

        boolean initCap = true;
        boolean replaceUnderscores = true;
        boolean useLabels = true;
        boolean MLS_Id = false;

        if ((options != null) && (!options.isEmpty())) {
            String val;
            val = options.getProperty("INIT_CAP"); //$NON-NLS-1$
            initCap = ((val == null) || val.equals(trueVal));
            val = options.getProperty("REPLACE_UNDERSCORES"); //$NON-NLS-1$
            replaceUnderscores = ((val == null) || val.equals(trueVal));
            val = options.getProperty("USE_LABELS"); //$NON-NLS-1$
            useLabels = ((val == null) || val.equals(trueVal));
            val = options.getProperty("MLS_ID"); //$NON-NLS-1$
            MLS_Id = ((val != null) && val.equals(trueVal));
        }
        // check what type of model element we are passed
        if (physicalResource instanceof QualifiedColumn) {

            QualifiedColumn column = (QualifiedColumn) physicalResource;
            // The order matters: the format must be set before setDateTimeTypeIfNeeded reads it,
            // and the expression must be set before the format, because setFormat needs the
            // OTHER_FORMAT action from the valid actions.
            setExpression(column);
            setFormat(column.getSasFormat());
            setDateTimeTypeIfNeeded();

            // get the most user-friendly name that is valid
            String name;
            if (useLabels) {
                name = convertName(column.getLabel(), maxMeasureLabelLength,
                        initCap, replaceUnderscores);
            } else {
                name = convertName(column.getSasName(), maxMeasureLabelLength,
                        initCap, replaceUnderscores);
            }

            // get the business model.
            createAndSetIntraModelID(getBusinessModel(), name);
            setLabel(name);
            if ((column.getSasName() != null && column.getSasName().length() > 0)) {
                String[] msgArgs = { (column.getSasName()) };
                String description = getMessage(
                        "DataItemImpl.PhysicalColumnDesc.fmt.txt", msgArgs); //$NON-NLS-1$
                setDescription(description);
            } else {
                setDescription(column.getLabel());
            }

            // sets the usage:
            // numeric columns that are neither keys nor dates, times or
            // datetimes get aggregate usage, all others category usage.
            configureAggregateFunction();
            int expressionType = getExpression().getExpressionType();
            // Numeric columns that are neither keys nor of types 4, 5 or 6 (date, time, datetime,
            // as set in setDateTimeTypeIfNeeded) get aggregate usage. All other columns get
            // category usage.
            if (column.getSasType().equals("N") && //$NON-NLS-1$
                    !column.isForeignKey() && !column.isUniqueKey()
                    && expressionType != 4
                    && expressionType != 5 && 
                    expressionType != 6) {
                setUsage(DataItemActionType.USAGE_AGGREGATE);
            } else {
                setUsage(DataItemActionType.USAGE_CATEGORY);
            }
            // adjust LOOKUP
            setLookupType(new LookupNotAllowed());

        } else if (physicalResource instanceof Measure) {

            Measure measure = (Measure) physicalResource;
            setExpression(measure);

            // With MLS_ID the seed for the ID comes from the label. The visible label always comes
            // from the caption or description.
            String name = MLS_Id ? measure.getLabel() : measure
                .getMeasureCaption();
            name = convertName(name, getOlapLabelLengthLimit(), initCap,
                    replaceUnderscores);

            // get the business model.
            createAndSetIntraModelID(getBusinessModel(), name);

            setLabel(convertName(measure.getMeasureCaption(),
                    getOlapLabelLengthLimit(), initCap, replaceUnderscores));

            String[] msgArgs = new String[] { measure.getLabel() };
            String description = getMessage("DataItemImpl.CubeMeasureDesc.fmt.txt", msgArgs); //$NON-NLS-1$
            setDescription(description);
            
            setFormat(measure.getSasFormat());

            // Measures are always aggregate.
            setUsage(DataItemActionType.USAGE_AGGREGATE);

        } else if (physicalResource instanceof Hierarchy) {
            Hierarchy hierarchy = (Hierarchy) physicalResource;
            setExpression(hierarchy);

            String name = MLS_Id ? hierarchy.getLabel() : hierarchy
                .getHierarchyCaption();
            name = convertName(name, getOlapLabelLengthLimit(), initCap,
                    replaceUnderscores);
            createAndSetIntraModelID(getBusinessModel(), name);
            
            setLabel(convertName(hierarchy.getHierarchyCaption(),
                    getOlapLabelLengthLimit(), initCap, replaceUnderscores));

            String[] msgArgs = new String[] {hierarchy.getLabel()};
            String description = getMessage("DataItemImpl.CubeHierarchyDesc.fmt.txt", msgArgs); //$NON-NLS-1$
            setDescription(description);
            
            setUsage(DataItemActionType.USAGE_CATEGORY);

        } else if (physicalResource instanceof NamedSet) {
            NamedSet nameSet = (NamedSet) physicalResource;
            setExpression(nameSet);

            String name = MLS_Id ? nameSet.getLabel() : nameSet
                    .getDescription();
            name = convertName(name, getOlapLabelLengthLimit(), initCap,
                    replaceUnderscores);
            createAndSetIntraModelID(getBusinessModel(), name);
            
            setLabel(convertName(nameSet.getDescription(),
                    getOlapLabelLengthLimit(), initCap, replaceUnderscores));

            String[] msgArgs = new String[] { nameSet.getLabel() };
            String description = getMessage("DataItemImpl.CubeNamedSetDesc.fmt.txt", //$NON-NLS-1$
                    msgArgs);
            setDescription(description);
            
            setUsage(DataItemActionType.USAGE_CATEGORY);

        } else if (physicalResource instanceof CalculatedMember) {
            CalculatedMember calMember = (CalculatedMember) physicalResource;
            setExpression(calMember);

            String name = MLS_Id ? calMember.getLabel() : calMember
                    .getDescription();
            name = convertName(name, getOlapLabelLengthLimit(), initCap,
                    replaceUnderscores);
            createAndSetIntraModelID(getBusinessModel(), name);
            
            setLabel(convertName(calMember.getDescription(),
                    getOlapLabelLengthLimit(), initCap, replaceUnderscores));

            String[] msgArgs = new String[] { calMember.getLabel()};
            String description = getMessage("DataItemImpl.CubeCalculatedMemberDesc.fmt.txt", //$NON-NLS-1$
                    msgArgs);
            setDescription(description);
            
            setUsage(DataItemActionType.USAGE_CATEGORY);

        } else {
            // Any other kind of physical resource is rejected with a message that names it.
            MessageFormatter messageFormatter = getMessageFormatter("DataItemImpl.BadPhysicalResource.txt"); //$NON-NLS-1$
            MessageFormatter amf = new ArrayMessageFormatter(2,new Object[] { messageFormatter, physicalResource.getIdentityString() });
            throw new MetadataException(amf);
        }
    }

    /**
     * Generate the correct type of expression for the data item
     * based on the data item's sasFormat.<p>
     * Columns are defined as character or numeric only, so a date, time or
     * datetime format is used to rebuild the expression with the matching
     * date, time or datetime type.
     */
    private void setDateTimeTypeIfNeeded() throws MetadataException {
        SASFormatAttributes formatAttrs = null;
        String format = getFormat();
        try {
            if(format != null && format.length() > 0) {
                formatAttrs = SASFormatDescriptionUtil.getFormatAttributes(format);
            }
            if(formatAttrs != null) {
                SASFormatDescription formatDescription = SASFormatDescriptionUtil.getFormatDescription(formatAttrs.getBaseFormatName());
                if(formatDescription != null) {                  
                    int exprType = 0;
                    if(formatDescription.isDate()) {
                        exprType = 4;                        
                    } else if (formatDescription.isTime()) {
                        exprType = 5;
                    } else if (formatDescription.isDateTime()) {
                        exprType = 6;
                    }                  
                    if(exprType != 0) {
                        String exprText = StringExpressionUtil.getInstance().getText(getExpression(),                              
                          ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, 
                          getBusinessModel());
                        ExpressionInterface expression = 
                            StringExpressionUtil.getInstance().newExpression(getBusinessModel(), exprText, exprType, 
                                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                        
                        // Goes through setExpression, so the structure, valid actions, usage,
                        // aggregation and format checks are all re-run for the new expression.
                        setExpression(expression);
                    }
                }
            }
        } catch (SASFormatException e) {
                if (_logger.isEnabledFor(ERROR_LEVEL)) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
                throw new MetadataException(null , e);
        }
    }

    /**
     * Convert the string to a sensible label (such as Title Case, or remove whitespace, and cleanup)
     * @param realName
     * @param lengthLimit
     *            maximum number of characters in the limited label. Values <=0
     *            means no limit by this method.
     * @return a legal label string with length <= lengthLimit
     */
    private String convertName(String realName, int lengthLimit,
            boolean initCap, boolean replaceUnderscores) {

        String newName = realName;
        if (replaceUnderscores) {
            newName = newName.replace('_', ' ');
        }
        if (initCap) {
            newName = newName.toLowerCase();
            StringTokenizer tokenizer = new StringTokenizer(newName, " ", false); //$NON-NLS-1$
            String newNewName = ""; //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                String word = tokenizer.nextToken();
                word = word.substring(0, 1).toUpperCase() + word.substring(1);
                newNewName = newNewName + word;
                if (tokenizer.hasMoreTokens()) {
                    newNewName = newNewName + " "; //$NON-NLS-1$
                }
            }
            newName = newNewName;
        }
        if (lengthLimit > 0) {
            final int maxSize = Math.min(lengthLimit, newName.length());
            newName = newName.substring(0, maxSize);
        }

        return newName;
    }

    /**
     * generate a valid and unique intra-model-id and associate it with this
     * data item
     */
    private void createAndSetIntraModelID(BusinessModel businessModel,
            String seed) throws MetadataException {
        if (seed.length() == 0) {
            seed = "_"; //$NON-NLS-1$
        }

        String newid = businessModel.generateIntraModelID(seed);

        setIntraModelID(newid);
    }

    /**
     * Sets the aggregation type of a column-based data item: SUM for numeric
     * expressions, COUNT otherwise, or the default initial aggregation if
     * that one is not supported.
     */
    protected void configureAggregateFunction() throws MetadataException {

        ServerProperties serverProperties = getBusinessModel()
                .getServerProperties();
        if (serverProperties != null) {

            int type = getExpressionType();
            StructureOfDataItem itemStruct = getStructure();

            // Only write supported aggregation for column based expressions
            if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {

                Function countFunction = serverProperties
                        .getFunctionByNameID(FunctionNameID.COUNT);
                Function sumFunction = serverProperties
                        .getFunctionByNameID(FunctionNameID.SUM);

                Function newAggFunction = null;
                if (type == 2) {
                    newAggFunction = sumFunction;
                } else {
                    // Default is COUNT
                    newAggFunction = countFunction;
                }
                if (!isAggregationTypeSupported(newAggFunction)) {
                    List supportedAggs = getSupportedAggregationTypesList();
                    newAggFunction = getDefaultInitialAggregation(supportedAggs);
                }
                setAggregationType(newAggFunction);
            }
        }
    }

    private int getOlapLabelLengthLimit() throws MetadataException {
        // The server limit is reduced by 2. Example: a limit of 32 gives labels of at most 30
        // characters. A missing or empty value gives -1, which means no limit. A non-numeric value
        // throws NumberFormatException.
        int maxLength = -1;

        // There is no null check on the server properties here, unlike the other callers.
        String maxLengthString = getBusinessModel().getServerProperties()
                .getServerAttributeValue(
                        ServerAttribute.CAPTION_LABEL_MAX_LENGTH);

        // if the max length is not found in the server properties,
        // -1 (no limit) is returned
        if (maxLengthString != null && maxLengthString.length() > 0) {

            maxLength = Integer.parseInt(maxLengthString);
            maxLength = maxLength - 2;
            if (_logger.isDebugEnabled()) {
                _logger.debug("max captionLabel is " + maxLength);
            }
        }

        return maxLength;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
            List intoList) {

        if (this.expression != null) {
            intoList.add(this.expression);
        }
        if (this.startingLevel != null) {
          intoList.add(this.startingLevel);
        }

        if (this.steps != null && this.steps.size() > 0) {
            intoList.addAll(this.steps);
        }
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        this.expression = (ExpressionInterface) replace(this.expression,
                oldObject, newObject);
        this.startingLevel = (com.ralnoro.iquery.metadata.physical.Level) replace(this.startingLevel,
                oldObject, newObject);
        replaceInList(this.steps, oldObject, newObject);
    }

    public void copyFrom(Object obj) throws MetadataException {
        _copyFrom(obj);
    }

    /**
     * Sets the steps list directly. Do not call this method directly;
     * instead use factories.
     */
    protected final void setStepsTrusted(List steps) {
        // Stores the caller's list without copying it. Later changes to that list change this
        // item's steps.
        this.steps = steps;
    }

    /**
     * Returns the steps list itself, not a copy.
     */
    protected final List getStepsTrusted() {
        return this.steps;
    }

    public boolean hasSteps() {
        boolean returnValue = false;
        // Assumes steps is never null, which holds after construction and clone.
        if (this.steps.size() > 0) {
            returnValue = true;
        }
        return returnValue;
    }
    
    /**
     * Walks the parse tree and reports whether any leaf reference sits outside an aggregate. The
     * search stops at the first unaggregated leaf it finds. Some node types return false at once
     * without looking at their children. A business item reference is settled by the referenced
     * item itself and never descends.
     */
    private boolean containsUnAggregatedPhysicalResources(
            ParsedNode node) throws MetadataException {
        // Go down the tree and find whether any of the leafs
        // is not wrapped in an aggregate.
        boolean unAggregatedResourceFound = false;
        int nodeType = node.getType();
        ParsedNode[] children = node.getChildren();
        int startChildCheckAt = 0;
        if (children != null && children.length != 0) {
            switch (nodeType) {
            // node types whose children are not checked
            case 327690:
            case 327691:
            case 327692:
            case 327730:
            case 327731:
                // For these node types the subtree is treated as aggregated, so nothing beneath
                // them can make the result true.
                return unAggregatedResourceFound;
            
            // reference to a business item
            case 327712:
            {
                // The first child of a business item reference holds the item ID, which is looked
                // up in this model.
                BusinessModel model = getBusinessModel();
                if(children != null && children.length != 0 && children[0] != null) {
                    String id = children[0].toString();
                    BusinessItem bmi = model.getBusinessItemByID(id);
                    if(bmi instanceof DataItem) {
                        DataItem dataItem = (DataItem) bmi;                        
                        // An aggregate-usage data item counts as aggregated. Any other data item
                        // counts as aggregated only if it is a fraction of total or contains
                        // user-typed aggregation.
                        boolean isAggr = dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE;
                        if (!isAggr) {
                            boolean isFot = dataItem.getExpression() instanceof FractionOfTotalExpression;
                            if (!isFot) {
                                boolean userTyped = dataItem.containsUserTypedAggregation();
                                if (!userTyped) {
                                    // Data item is a detail usage and is not user typed aggregation
                                    unAggregatedResourceFound = true;
                                }
                                return unAggregatedResourceFound;
                            }
                        }
                        return unAggregatedResourceFound;
                    }
                    // Can't be sure it is aggregated because it
                    // isn't a DataItem
                    unAggregatedResourceFound = true;
                    return unAggregatedResourceFound;
                }
                // Can't tell whether this is an aggregate or not
                unAggregatedResourceFound = true;
                return unAggregatedResourceFound;
            }
            // CASE statement: the first child is not checked
            case 327728:
                // In a CASE node the first child is skipped and only the remaining children are
                // searched.
                startChildCheckAt = 1;
                break;
            default:
                break;
            }
            // The loop stops as soon as one child reports an unaggregated resource.
            for (int i = startChildCheckAt; i < children.length && !unAggregatedResourceFound; i++) {
                ParsedNode child = children[i];
                unAggregatedResourceFound = containsUnAggregatedPhysicalResources(child);
            }
        }
        
        return unAggregatedResourceFound;
    }

    public DataItemActionType getGroupFormatting() throws MetadataException
    {
      return groupFormatting;
    }

    public void setGroupFormatting(DataItemActionType formattingActionType) 
    throws MetadataException, IllegalArgumentException
    {
      changeableCheck();
        if (_logger.isDebugEnabled()) {
            _logger.debug("DataItemImpl.setGroupFormatting(" 
                    + formattingActionType + ")"); //$NON-NLS-1$
        }
 
        if (formattingActionType != null) {
            if (this.expression == null) {
                throw new IllegalStateException(getMessage(
                        "DataItem.GroupFormattingIsNull.fmt.txt", //$NON-NLS-1$
                        new Object[] { this }));
            }

            if (!DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS.contains(formattingActionType)) {
                throw new IllegalArgumentException(
                        getMessage("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
            }

            if (!isActionSupported(formattingActionType)) {
                throw new MetadataException(
                        getMessageFormatter("DataItem.GroupFormattingNotEnabled.fmt.txt" //$NON-NLS-1$
                                // formatting, identityString
                                , new Object[] { formattingActionType,
                                        getIdentityString() }));
            }
        }
        // An event carrying the old and new values fires only when the value actually changes.
        // Null clears the formatting without checks.
        if (this.groupFormatting != formattingActionType) {
            DataItemActionType oldFormatting = this.groupFormatting; 
            this.groupFormatting = formattingActionType;
            fireChangeEvent("The data item's gorup formatting changed.",  //$NON-NLS-1$
                oldFormatting, formattingActionType); 
          }
      
    }
    
    public DataItemActionType getSortFormatting()  throws MetadataException
    {
      return sortFormatting;
    }
    
    public void setSortFormatting(DataItemActionType formattingActionType) 
    throws MetadataException, IllegalArgumentException
    {
      changeableCheck();
        if (_logger.isDebugEnabled()) {
            _logger.debug("DataItemImpl.setSortFormatting(" 
                    + formattingActionType + ")"); //$NON-NLS-1$
        }
 
        if (formattingActionType != null) {
            if (this.expression == null) {
                throw new IllegalStateException(getMessage(
                        "DataItem.SortFormattingIsNull.fmt.txt", //$NON-NLS-1$
                        new Object[] { this }));
            }

            if (!DataItemActionType.ALL_SORT_FORMATTING_ACTIONS.contains(formattingActionType)) {
                throw new IllegalArgumentException(
                        getMessage("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
            }

            if (!isActionSupported(formattingActionType)) {
                throw new MetadataException(
                        getMessageFormatter("DataItem.SortFormattingNotEnabled.fmt.txt" //$NON-NLS-1$
                                // formatting, identityString
                                , new Object[] { formattingActionType,
                                        getIdentityString() }));
            }
        }
        // An event carrying the old and new values fires only when the value actually changes.
        // Null clears the formatting without checks.
        if (this.sortFormatting != formattingActionType) {
            DataItemActionType oldFormatting = this.sortFormatting;
            this.sortFormatting = formattingActionType;       
            fireChangeEvent("The data item's sort formatting changed.", //$NON-NLS-1$
                oldFormatting, formattingActionType); 
        }
          
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.BusinessItem#getLocalizableProperties(java.util.Locale)
     */
    public PropertyList getLocalizableProperties(Locale locale)
        throws MetadataException {
      return super.newLocalizableProperties(locale, this);
    } 
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.BusinessItem#setLocalizableProperties(java.util.Locale, com.ralnoro.storage.editableproperties.PropertyMap)
     */
    public void setLocalizableProperties(Locale locale, PropertyMap properties)
        throws MetadataException {
      super.setLocalizableProperties(locale, this, properties);
    }

}
