package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This represents an abstract base class for time filters for OLAP-based data
 * items.
 * 
 */
@SASScope("ALL")
@SubjectToChange
abstract public class TimeFilterExpression extends BaseFilterExpression {
    /**
     * The constant for a change event indicating that the search direction changed.
     * 
     * @sas.data-type optional
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_SEARCH_DIRECTION_CHANGED = "Search direction changed";

    /**
     * The constant for a change event indicating that the number of periods changed.
     * 
     * @sas.data-type optional
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_PERIODS_CHANGED = "Number of periods changed";

    private String _memberLevelRoot = null;
    
    /**
     * The constant for a change event indicating that the number of periods changed.
     * 
     * @sas.data-type optional
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_NPERIODS_CHANGED = "Number of periods changed";

    /**
     * Search direction in timeline - forward.
     * 
     * @sas.data-type optional
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String FORWARD = "FORWARD";

    /**
     * Search direction in timeline - backward.
     * 
     * @sas.data-type optional
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String BACKWARD = "BACKWARD";

    /*
     * Search direction, either FORWARD or BACKWARD.
     */
    private String _searchDirection = null;

    /**
     * The number of time periods.
     *
     * @sas.data-type optional
     */
    private ExpressionInterface _periods;
    
    private List _memberTuples = new ArrayList();
    
    private static final Logger _logger;
    static {
        _logger = Logger.getLogger(TimeFilterExpression.class);
    }
    
    /**
     * Set the number of periods as a constant number.
     *
     * @sas.data-type optional
     * 
     * @param nPeriods The number of time periods
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setnPeriods(int nPeriods) {

        if (nPeriods < 0) {
            String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilter.BadPeriods.txt");
            throw new IllegalArgumentException(errmsg);
        }
        /*
         * Wrap the number in a numeric constant expression.
         */
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(2);
        constant.setValue(Integer.toString(nPeriods));
        this._periods = constant;
        
        // Notify the listeners that the item definition has changed.
        fireChangeEvent(EVENT_NPERIODS_CHANGED);
    }

    /**
     * Only to be used internally by code that knows what it is doing. Builds the
     * filter tuple list and the lowest common level by querying the cube.
     *
     * @sas.data-type optional
     */
    @SASScope
    protected void buildMemberTuples(BusinessModel model) throws MetadataException {
        // isNegated() is overridden to always return false, so only the prompt check can stop the
        // build: a filter whose periods or date refer to a prompt has no concrete value to send to
        // the cube yet.
        if (this.isNegated() == true || this.getResources(Prompt.class, 65535).size() > 0) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("No member tuples are built, this is only built if there is EQ expression, it does not contain prompts");
            }
            return;
        }
        String expSet = "";
        try {
            OLAPDataSet olapDataSet = null;
            OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
            try {
                // The MDX set comes from the concrete subclass. For any other subclass expSet
                // stays empty and is still wrapped into a query against the cube.
                if (this instanceof TimeFilterFirstLastPeriodsExpression) {
                    expSet = TimeFirstLastPeriodsFilter.getMDXExpression(
                            (TimeFilterFirstLastPeriodsExpression) this, null);
                } else if (this instanceof TimeFilterNParallelPeriodsExpression) {
                    TimeFilterNParallelPeriodsExpression tfne = (TimeFilterNParallelPeriodsExpression) this;
                    // Without an anchor date there is nothing to query; the tuple list and level
                    // root are left as they were and no query is run.
                    if (tfne.getDate() == null) {
                        if (_logger.isDebugEnabled()) {
                            _logger
                                    .debug("No Date for timeFilterNPeriodsExpression. Continue processing");
                        }
                        return;
                    }
                    expSet = TimeNParallelPeriodsFilter.getMDXExpression(
                            (TimeFilterNParallelPeriodsExpression) this, null);
                } else if (this instanceof TimeFilterNPeriodsExpression) {
                    TimeFilterNPeriodsExpression tfne = (TimeFilterNPeriodsExpression) this;
                    if (tfne.getDate() == null) {
                        if (_logger.isDebugEnabled()) {
                            _logger
                                    .debug("No Date for timeFilterNPeriodsExpression. Continue processing");
                        }
                        return;
                    }
                    expSet = TimeNPeriodsFilter.getMDXExpression((TimeFilterNPeriodsExpression) this,
                            null);
                }

                // The set expression is wrapped into a complete query against the cube named by
                // the model's connection info.
                String mdxSet = MDXGenerationUtil.buildSetQuery(expSet, OLAPConnectionInfoUtil
                        .getCubeName(model));
                olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
                // A null data set ends the build quietly and the previous tuple list and level
                // root remain in place.
                if (olapDataSet == null) {
                    MDXGenerationUtil
                            .applyDebugStatement(
                                    "No olapdataSet was constructed for building a filter tuple list. ",
                                    this.getClass());
                    return;
                } else {
                    List memberTrimStrings = new ArrayList();
                    // The ancestor must be read after getFilterTupleList on the same utilities
                    // instance, since getFilterTupleAncestor takes no arguments and reports on the
                    // tuple list just built.
                    List returnList = olapServerUtil.getFilterTupleList(olapDataSet,
                            memberTrimStrings, false);
                    this._memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
                    setFilterTupleList(returnList);
                }

            } finally {
                // The data set is closed on every path once created, including the early return
                // and any exception.
                if (olapDataSet != null) {
                    olapDataSet.close();
                }
            }

        } catch (GenerationException ge) {
            // Generation and services failures are rethrown as MetadataException with the original
            // kept as the cause, so callers see a single checked type.
            Object[] msgArgs2 = new Object[] {
                    ge.getLocalizedMessage(),
                    IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionGenerationExcp.txt") };
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            MetadataException e = new MetadataException(msF);
            e.initCause(ge);
            throw e;
        } catch (IQueryServicesException ge) {
            Object[] msgArgs2 = new Object[] {ge.getLocalizedMessage(),
                    IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionGenerationExcp.txt") };
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            MetadataException e = new MetadataException(msF);
            e.initCause(ge);
            throw e;
        }  catch (OLAPException e) {
            if (_logger.isDebugEnabled()) {
                _logger
                        .debug("Error while closing the OlapDataSet, just continue: "
                                + e.getLocalizedMessage());
            }
        }
    }
    
    /**
     *
     * @sas.data-type optional
     * 
     * @return the lowest common member level.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getMemberLevelRoot() {
        ExpressionInterface expression = this.getWhatToCompare();
        // The level root is computed lazily: the first read against a DataItem queries the cube.
        // Once a value exists, even a stale one, it is returned without querying.
        if (expression instanceof DataItem && this._memberLevelRoot == null) {
            fixDateTuple(expression);
        }
        return this._memberLevelRoot;
    }
    
    /**
     * Only to be used internally by code that knows what it is doing.
     *
     * @sas.data-type optional
     * 
     * @param memberLevel The member level to set. 
     */
    @SASScope
    protected void setMemberLevelRootUnresolved(String memberLevel) {
        // Stores the level name as given, with no query or validation against the cube.
        this._memberLevelRoot = memberLevel;
    }
        
    private void setFilterTupleList(List memberTuples) {
        this._memberTuples = memberTuples;
    }

    /**
     * Any MetadataException is logged and dropped, so setters and getters calling this never fail
     * because of the cube query; the level root may then stay null.
     */
    @SASScope
    protected void fixDateTuple(ExpressionInterface expression) {
        DataItem da = (DataItem) expression;
        try {
            buildMemberTuples(da.getBusinessModel());
        } catch (MetadataException me) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger
                        .error(IQMetadataResourceBundle
                                .getStringResource("TimeFilterExpressionTupleNotThere.txt"));
            }
        }
    }

    /**
     * Set the number of periods.
     *
     * @sas.data-type optional
     * 
     * @param periods The number of time periods - this can be a constant number or the 
     *           reference to of prompt.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setPeriods(ExpressionInterface periods) {
        // Only constants are checked here. A prompt or other expression is stored as is and
        // checked later through the accumulateReasons methods.
        if (periods instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) periods;
            // 2 is the numeric expression type, the same value setnPeriods assigns and the reason
            // checks accept.
            if (constant.getExpressionType() != 2) {
                String errmsg = IQMetadataResourceBundle
                        .getStringResource("DataItemTimeFilter.InvalidPeriodExpressionType.txt");
                throw new IllegalArgumentException(errmsg);
            }
            // A non-numeric constant value raises NumberFormatException here rather than the
            // localized IllegalArgumentException.
            int nPeriods = Integer.parseInt(constant.getValue());
            if (nPeriods < 0) {
                String errmsg = IQMetadataResourceBundle
                        .getStringResource("DataItemTimeFilter.BadPeriods.txt");
                throw new IllegalArgumentException(errmsg);
            }
        }
        // The value is stored before fixDateTuple runs so that the MDX generated during the build
        // sees the new periods.
        this._periods = periods;
        ExpressionInterface expression = this.getWhatToCompare();
        // As in getMemberLevelRoot, the cube is queried only when no level root exists yet;
        // changing periods later does not refresh it.
        if (expression instanceof DataItem && this._memberLevelRoot == null) {
            fixDateTuple(expression);
        }
        // Notify the listeners that the item definition has changed.
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }
    
    /**
     * Time filters are never negated.
     *
     * @sas.data-type optional
     * 
     * @return always false.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isNegated() {
        return false;
    }
    
    /**
     * Not supported; time filters never negate.
     *
     * @sas.data-type optional
     * 
     * @param flag Ignored.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setIsNegated(boolean flag) {
        // Always throws, which keeps isNegated() permanently false.
        throw new UnsupportedOperationException(IQMetadataResourceBundle.getMessageString(
                "TimeFilterExpression.MethodNotSupported.fmt.txt", new Object[] { "setIsNegated(boolean)" }));
    }

    /*
     * Overriding methods for resource replacement
     */

    /**
     * Replace all references to a physical resource with a reference to a
     * different physical resource.
     *
     * @param oldResource The old object.
     * @param newResource The new object.
     * @exception MetadataException Thrown when something goes wrong with a metadata operation.
     */
    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model) throws MetadataException {
        // Defaults to a recursive replacement down the tree.
        replaceResource(oldResource, newResource, model, true);
    }
    
    /**
     * Replace all references to a physical resource with a reference to a
     * different physical resource.
     *
     * @param oldResource The old object.
     * @param newResource The new object.
     * @param model The business model in which the replacement is done
     * @param recursive Flag indicating if replacement happens down the tree.
     * @exception MetadataException Thrown when something goes wrong with a metadata operation.
     */
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
        super.replaceResource(oldResource,newResource,model,recursive);
        // Notify the listeners that the item definition has changed.
        this.fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }
    
    /**
     * Set the search direction for the time filter. This must be either FORWARD or 
     * BACKWARD.
     *
     * @sas.data-type optional
     * 
     * @param searchDirection The direction of the search through the member tree, forward 
     * or backward.
     * 
     * @throws IllegalArgumentException when parameter is not one of FORWARD or BACKWARD
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setSearchDirection(String searchDirection) throws IllegalArgumentException {
        // Null and any value other than the two constants are rejected. The comparison uses
        // equals, so equal strings not interned also pass.
        if (searchDirection == null
                || !(searchDirection.equals(FORWARD) || searchDirection.equals(BACKWARD))) {
            String errmsg = IQMetadataResourceBundle
                    .getStringResource("DataItemTimeFilterBadSearchDirection.txt");
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(errmsg);
            }
            throw new IllegalArgumentException(errmsg);
        }

        // Stored before fixDateTuple so that the query built during the lookup uses the new
        // direction.
        this._searchDirection = searchDirection;
        ExpressionInterface expression = this.getWhatToCompare();
        if (expression instanceof DataItem && this._memberLevelRoot == null) {
            fixDateTuple(expression);
        }
        fireChangeEvent(EVENT_SEARCH_DIRECTION_CHANGED);
    }

    /**
     *
     * @sas.data-type optional
     * 
     * @return the number of periods for look up.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getnPeriods() {
        // Returns 0 when periods is a prompt, null or a non-numeric constant, so 0 does not mean
        // that zero periods was set.
        int nPeriods = 0;
        if (_periods instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _periods;
            try {
                // For example, a constant holding "3" yields 3, and "abc" is logged and gives 0.
                nPeriods = Integer.parseInt(constant.getValue(), 10);
            } catch (NumberFormatException nfe) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("The _periods value was not a valid numeric", nfe);
                }
            }
        }
        return nPeriods;
    }
    
    /**
     *
     * @sas.data-type optional
     * 
     * @return the number of periods for look up. 
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getPeriods() {
        return this._periods;
    }
    
    /**
     *
     * @sas.data-type optional
     * 
     * @return the search direction for look up.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getSearchDirection() {
        return this._searchDirection;
    }
    
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement,writingContext);
        
        // Periods is written as a related object, while the attribute readers below also accept
        // the older timeNPeriods attribute form.
        this.writeRelatedObject(this._periods,thisElement,writingContext,"Periods");
        
        setAttr(thisElement,"timeSearchDir",_searchDirection);
        // The level root is persisted so that a loaded filter does not need to query the cube
        // before getMemberLevelRoot can answer.
        setAttr(thisElement,"memberLevelRoot",_memberLevelRoot);               
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        
        _searchDirection = attrsProvider.consumeAttrAndInternResult("timeSearchDir");
        
        // timeNPeriods is the older attribute form. If a Periods related object is also present,
        // consumeRelatedObjects runs later and replaces this value.
        String periods = attrsProvider.consumeAttr("timeNPeriods");
        if (periods != null) {
            ConstantExpression constant = new ConstantExpression();
            // Expression type 2 marks the constant as numeric, matching setnPeriods. The attribute
            // text is not parsed here, so a bad value only shows as 0 from getnPeriods.
            constant.setExpressionType(2);
            constant.setValue(periods);
            this._periods = constant;
        }
        
        _memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot");        
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        
        Object periods = riHolder.consumeObject("Periods");
        if (periods!= null) {
            this._periods = (ExpressionInterface)periods;
        }
    }
    
    @SASScope
    protected void fixMemberTuples() throws MetadataException {
        // Unlike the other callers, this casts without checking and lets MetadataException
        // propagate. whatToCompare must be a DataItem.
        this.buildMemberTuples(((DataItem)getWhatToCompare()).getBusinessModel());
    }
    
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement,readingContext);
        
        // V1 definitions carry no memberLevelRoot, so after loading it stays null until the first
        // lazy lookup queries the cube.
        _searchDirection = getAttrAndInternResult(thisElement,"timeSearchDir");
        
        String periods = getAttr(thisElement,"timeNPeriods");
            
        if (periods != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(2);
            constant.setValue(periods);
            this._periods = constant;
        }                  
    }

    @SASScope
    public Object clone() throws CloneNotSupportedException {
        TimeFilterExpression clone = (TimeFilterExpression)super.clone();
        // Periods is cloned through cloneReferencedExpression rather than shared. The level root
        // and member tuples are not reassigned here, so the clone has whatever super.clone copied.
        clone._periods = cloneReferencedExpression(this._periods);
        clone._searchDirection = this._searchDirection;
        
        return clone;
    }
   
    @SASScope
    public String toString() {
        String result = null;
        try {
            result = StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            // The fallback text is built directly from fields so that toString never throws.
            // _periods is concatenated as is and prints as "null" when unset.
            result = "(" + Utils.toString(this.getWhatToCompare()) + " Number of Periods: "
                    + this._periods + " with direction of "
                    + Utils.toString(this._searchDirection) + ")";
            if (_logger.isDebugEnabled()) {
                _logger.debug("Exception getting readable text for TimeFilterExpression", me);
            }
        }
        return result;
    }
    
    /*
     * These methods are for internal iQuery use.
     */

    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        
        /*
         * Search direction should be one of FORWARD or BACKWARD and
         * periods must be numeric.
         */
        if (this._searchDirection == null) {
            // A null direction and an unknown direction produce the same reason and message key.
            reasons.add(new Reason(this, 2, 102,
                    "DataItemTimeFilterBadSearchDirection.txt", new String[0]));
        }
        if (this._searchDirection != null
                && !this._searchDirection.equals(FORWARD) && !this._searchDirection.equals(BACKWARD)) {        
            reasons.add(new Reason(this, 2, 102,
                    "DataItemTimeFilterBadSearchDirection.txt", new String[0]));
        }

        /*
         * Periods must be of numeric type.
         */

        if (this._periods != null) {
            int expType = this._periods.getExpressionType();
            switch (expType) {
            // 2 is the only accepted expression type, the same numeric type that setnPeriods and
            // the readers assign.
            case 2:
                // Do nothing, that's alright.
                break;
            default: {
                Reason reason = new Reason(this, 2, 226,
                        "DataItemTimeFilter.InvalidPeriodExpressionType.txt", null);
                reasons.add(reason);
            }
            }
        }
    }

    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        super.accumulateReasonsPromptsAreUnusable(reasons);

        if(this._periods instanceof Prompt) {
            // A prompt for periods must be single-selection and numeric; both reasons can be added
            // for the same prompt.
            if (ExpressionUtil.isSingleSelectionPrompt((Prompt)_periods) == false) {
                Reason notSingleSelectionPrompt = new Reason(this, 8, 225,
                        "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", new Object[] {
                                this, this._periods });
                reasons.add(notSingleSelectionPrompt);
            }
            if (this._periods.getExpressionType() != 2) {
                Reason notCharacter = new Reason(this, 8, 225,
                        "Expression.OnlyNumericPromptsAreSupported.fmt.txt", new Object[] { this,
                                this._periods });
                reasons.add(notCharacter);                
            }
        }
    }
    
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Only model items such as prompts are reported as references; a plain constant is part of
        // this filter's own definition.
        if (this._periods instanceof AbstractModelItem) {
            intoList.add(this._periods);
        }
    }

    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Keeps prompt references in periods in step when the referenced object is replaced.
        this._periods = (ExpressionInterface)replace(this._periods, oldObject, newObject);
    }
    
    /**
     * Intended for internal use only. Not for use by application developers.
     *
     * @sas.data-type optional
     * 
     * During resource replacement, the member tuples are rebuilt or the lowest
     * common level is rewritten against the new hierarchy.
     */
    @SASScope
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);

        // Nothing to do while the new resource is still unresolved
        if (newObject instanceof PhysicalResource && ((PhysicalResource)newObject).isUnresolved()) {
            return;
        }
        // Only update the filter when the replacement affects the compared item
        if (BusinessQueryOLAPUtil.shouldReplaceStringInFilter(this.getWhatToCompare(), newObject)
                && (BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject) == false)) {
            ExpressionInterface whatToCompare = this.getWhatToCompare();
            if (whatToCompare instanceof DataItem) {
                ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare)
                        .getExpression();
                if (hierarchyOfDataItem instanceof OMAHierarchy) {
                    OMAHierarchy hierarchy = (OMAHierarchy) hierarchyOfDataItem;
                    // With an unresolved hierarchy neither a cube query nor a string rewrite can
                    // succeed, so the level root is left unchanged and the null check at the end
                    // does not run.
                    if (hierarchy != null && hierarchy.isUnresolved()) {
                        if (_logger.isEnabledFor(Level.ERROR)) {
                            _logger
                                    .error(IQMetadataResourceBundle
                                            .getStringResource("TimeFilterExpressionHierarchNotResolved.txt"));
                        }
                        return;
                    }
                }
            }
            boolean queryForLevelRoot = false;
            // Only date-anchored NPeriods and NParallelPeriods filters rebuild from the cube.
            // First/last filters, and those without a date, rewrite the stored level name instead.
            if (this instanceof TimeFilterNPeriodsExpression) {
                if (((TimeFilterNPeriodsExpression) this).getDate() != null) {
                    queryForLevelRoot = true;
                }
            } else if (this instanceof TimeFilterNParallelPeriodsExpression) {
                if (((TimeFilterNParallelPeriodsExpression) this).getDate() != null) {
                    queryForLevelRoot = true;
                }
            }
            if (queryForLevelRoot) {
                Object objectWhat = this.getWhatToCompare();
                if (objectWhat instanceof DataItem) {
                    try {
                        // A failed rebuild is logged only; the level root keeps its previous
                        // value, or stays null.
                        buildMemberTuples(((DataItem) objectWhat).getBusinessModel());
                    } catch (MetadataException me) {
                        // Log and continue
                        if (_logger.isEnabledFor(Level.ERROR)) {
                            _logger.error("Member definition: " + ((DataItem) objectWhat).getLabel()
                                    + " is not valid based on " + me.getLocalizedMessage());
                        }
                    }
                }
            } else {
                // The stored level name is rewritten in place to refer to the new hierarchy,
                // without querying the cube.
                ConstantExpression conExp = BusinessQueryOLAPUtil
                        .convertStringIntoExpression(this._memberLevelRoot);
                BusinessQueryOLAPUtil.replaceHierarchyInFilter(conExp,
                        this.getWhatToCompare(), newObject);
                MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from "
                        + this._memberLevelRoot + " to " + conExp.getValue(), this.getClass());
                this._memberLevelRoot = conExp.getValue();
            }
        }

        // Reached on every path that does not return early, including when no replacement applied.
        // A null root is logged only, and getMemberLevelRoot may try to compute it again later.
        if (this._memberLevelRoot == null) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger
                        .error(IQMetadataResourceBundle
                                .getStringResource("TimeFilterExpressionNoFilter.txt"));
            }
        }
    }
}
