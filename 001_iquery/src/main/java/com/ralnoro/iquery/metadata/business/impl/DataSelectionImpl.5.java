package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValuesInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DataSelectionImpl extends AbstractBusinessModel
        implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {


    /**
     * List of BusinessQueryActionType items disabled for this data selection.
     */
    private List _disabledActions = new ArrayList(0);

    /**
     * List of BusinessQueryActionType items valid for this data selection.
     */
    private List validActions = new ArrayList();

    /**
     *  There are two lists of Steps, one for each role.
     */
    private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();
    private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();

    protected QueryPrompts _queryPrompts;

    /**
     * The Map of properties that apply to the Strategy.
     */
    private Map strategyProperties = new HashMap();

    //
    // Class-level variables
    //
    private static final Logger _logger = Logger.getLogger(DataSelectionImpl.class);

    private void getReasonsGroupedMeasuresNotValid(List<Reason> reasons,
            List<BusinessGroup> groupsList) {
        // use LinkedHashMap so that the selected order of the bmos is preserved
        HashMap<BusinessModelObject, BusinessGroup> biGroupMap = new LinkedHashMap<BusinessModelObject, BusinessGroup>();
        List<DataItem> invalidItems = new ArrayList<DataItem>();
        for (BusinessGroup gp : groupsList) {
            List<BusinessModelObject> items = gp.getItems();
            for (BusinessModelObject bmo : items) {
                if (bmo instanceof DataItem) {
                DataItem di = (DataItem) bmo;
                // An item counts as a measure when it is an OLAP measure, or a relational column
                // whose usage is aggregate. Only these two shapes are allowed inside a
                // grouped-measures group.
                boolean isMeasureOlap = di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE;
                boolean isMeasureRelational = di.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN
                        && di.getUsage() == DataItemActionType.USAGE_AGGREGATE;
                boolean isMeasure = isMeasureOlap || isMeasureRelational;
                if (gp.getType() == BusinessGroup.Type.GROUPED_MEASURES) {
                    if (!isMeasure) {
                        invalidItems.add(di);
                    }
                }
                    // we have duplicate selections, verify if we are putting the same item
                    // on the result axis under two diff names.
                if (biGroupMap.containsKey(bmo)) {
                    // Only measures that sit in a grouped-measures group are entered in the map,
                    // so a repeat counts as a duplicate only when the first sighting was such a
                    // group. If the same item is seen again under a group whose label differs,
                    // ignoring case, one reason is added for each further sighting.
                    BusinessGroup bg = biGroupMap.get(bmo);
                    if (!(bg.getLabel().equalsIgnoreCase(gp.getLabel()))) {
                        String[] args = new String[] {
                            bmo.getLabel(),
                        };
                            Reason reason = new Reason(this, 2,
                                    248,
                                    "DataSelectionImpl.DuplicateMeasure.fmt.txt", args);
                        reasons.add(reason);
                    }
                } else {
                    // The first group that holds this measure claims it. Later groups are compared
                    // against that first group's label, not against each other.
                    if (isMeasure && gp.getType() == BusinessGroup.Type.GROUPED_MEASURES) {
                        biGroupMap.put(bmo, gp);
                    }
                }
            }
        }
        }

        // All invalid labels go into one reason, so a group with three non-measures yields a
        // single message, not three.
        if (invalidItems.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (DataItem dataItem : invalidItems) {
                sb.append(dataItem.getLabel());
            }
            String[] args = new String[] {
                sb.toString()
            };
            Reason reason = new Reason(this, 2, 250,
                                       "DataSelectionImpl.InvalidGroup.fmt.txt", args);
            reasons.add(reason);
        }

    }

    private void getConstantOnlyReasons(List reasons, StructureOfData inputStructure, List<DataItem> effectiveResultItems) {
        /**
         * Generate a warning that the query is selecting only constants.
         */
        boolean constantsOnly = false;
        List<DataItem> effectResults = getEffectiveResultItems();
        if (inputStructure.isRelational()) {
            constantsOnly = true;
            Iterator it = effectResults.iterator();
            while (it.hasNext() && (constantsOnly)) {
                DataItem resultItem = (DataItem) it.next();
                if (!(resultItem.getExpression() instanceof ConstantExpression)) {
                    constantsOnly = false;
                }
            }
        }
        if (effectResults.size() > 0 && constantsOnly) {
            Reason reason = new Reason(this, 2,
                                       26, "DataSelectionImpl.NoDataSources.txt", null);
            reasons.add(reason);
        }
    }



    private void getReasonsBusinessQueryRankFilterNotValid(List<Reason> reasons, StructureOfData inputStructure) {
        // Rank filter needs to ensure that:
        //    1) There is only one Rank filter.
        //    2) It must be sitting on a ROLAP (row axis), not on non-ROLAP structure.
        //    3) It can not use a Fraction of Total expression.
        if (!inputStructure.isOLAP()) {
            // The row and column step lists are joined here. Every filter is judged against one
            // shared "found already" flag, so one rank filter on rows and another on columns still
            // count as multiple.
            List<StepInterface> steps = getSteps(Role.ROW);
            steps.addAll(getSteps(Role.COLUMN));
            boolean foundOneAlready = false;
            // A non-OLAP query counts as ROLAP here only when it has at least one row result item.
            // With no row items, each rank or data-based filter gets its own error and is skipped.
            boolean isROLAP = ! getResultItems(Role.ROW).isEmpty();

            for (StepInterface step : steps) {
                if ( step instanceof BusinessQueryRankFilter
                        || step instanceof BusinessQueryDataBasedFilter) {
                    BaseFilter baseFilter = (BaseFilter)step;
                    String filterText = baseFilter.getIdentityString();
                    String filterExpressionText = baseFilter.toString();
                    if (!isROLAP) { // error, rank on non-ROLAP
                        String msgKey = "DataSelectionImpl.RankFilter.NonROLAPQuery.fmt.txt";
                        String[] args = { filterText, filterExpressionText};
                        Reason reason = new Reason(step, 4, 0, msgKey, args);
                        reasons.add(reason);
                        // This skips the single-filter and fraction-of-total checks, so a filter
                        // on a non-ROLAP query reports only the axis error.
                        continue;
                    } else if (foundOneAlready) { // error, we found one already, and we found another or more.
                        String msgKey = "DataSelectionImpl.RankFilter.MultipleRankFilters.fmt.txt";
                        String[] args = { filterText, filterExpressionText};
                        Reason reason = new Reason(step, 4, 0, msgKey, args);
                        reasons.add(reason);
                    }
                    // The flag is set even after the multiple-filters error, so the third and
                    // later filters are reported as well.
                    foundOneAlready = true;
                    // check for fraction of total
                    List fotExprs = baseFilter.getResources(FractionOfTotalExpression.class, 65535);
                    // A null result is treated the same as an empty one: nothing to report for
                    // this filter.
                    if (fotExprs == null || fotExprs.isEmpty()) {
                        continue;
                    }
                    Iterator iter = fotExprs.iterator();
                    while (iter.hasNext()) {
                        FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                        // This fallback text stands in for the message argument when the readable
                        // text cannot be produced. On failure only a warning is logged, and the
                        // reason is still added.
                        String offendingFoTText = "" + fote;

                        try {
                            offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
                        }
                        catch (MetadataException e) {
                            _logger.warn("MetadataException encountered getting StringExpression for FOT.");
                        }
                        String msgKey = "DataSelectionImpl.RankFilter.FractionOfTotal.fmt.txt";
                        String[] args = { filterText, filterExpressionText, offendingFoTText };
                        Reason reason = new Reason(step, 4, 112,
                                                   msgKey, args);
                        reasons.add(reason);
                    }
                }
            }
        }
    }

    private void getReasonsStepFilterNotValid(List<Reason> reasons, StructureOfData inputStructure) {
        // Fraction of total is only checked on an OLAP structure here
        if (inputStructure.isOLAP()) {
            List<StepInterface> steps = getSteps(Role.ROW);
            steps.addAll(getSteps(Role.COLUMN));

            StepInterface step;

            for (int i=0; i<steps.size(); i++) {
                step = steps.get(i);
                List fotExprs = step.getResources(FractionOfTotalExpression.class, 65535);
                if (fotExprs != null && !fotExprs.isEmpty()) {
                    Iterator iter = fotExprs.iterator();
                    while (iter.hasNext()) {
                        FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                        // This fallback text is used when the readable text cannot be produced, so
                        // the reason is still emitted with some text.
                        String offendingFoTText = " " + fote;

                        try {
                            offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
                        }
                        catch (MetadataException e) {
                            _logger.warn("MetadataException encountered getting StringExpression for FOT.");
                        }
                        String msgKey = "DataSelectionImpl.StepFilters.FractionOfTotal.fmt.txt";
                        String[] args = { offendingFoTText, step.toString() };
                        Reason reason = new Reason(step, 4, 112,
                                                   msgKey, args);
                        reasons.add(reason);
                    }
                }
            }

            //Tuple filters specific error messaging
            if (!steps.isEmpty()) {
                List rowDataItems = getResultItems(Role.ROW);
                // Each axis is checked against its own items only. A tuple filter on rows whose
                // qualifier sits on columns is reported.
                checkTupleFilterAxis(reasons,rowDataItems,_rowSteps);
                List colDataItems = getResultItems(Role.COLUMN);
                checkTupleFilterAxis(reasons,colDataItems,_columnSteps);
            }
        }
    }

    /**
     * Checks that if a tuple filter exists on an axis that its measure qualifier and
     * member qualifier (s) are also present on the same axis.
     */
    private void checkTupleFilterAxis(List reasons,
                                      List dataItemsOnAxis,
                                      List axisSteps) {
        Iterator stepIterator = axisSteps.iterator();
        while (stepIterator.hasNext()) {
            StepInterface step = (StepInterface)stepIterator.next();
            if(step instanceof BusinessQueryTupleFilter) {
                BusinessQueryTupleFilter btf = (BusinessQueryTupleFilter)step;
                DataItem measureInTuple = btf.getMeasuresQualifier();
                if (measureInTuple != null) {
                    // Membership uses the list's contains, so the qualifier must equal an item on
                    // this same axis.
                    if (!dataItemsOnAxis.contains(measureInTuple)) {
                        String msgKey = "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt";
                        String[] args = {btf.getMeasuresQualifier().getLabel()};
                        Reason reason = new Reason(step,
                                                   4,
                                                   241,
                                                   msgKey,
                                                   args);
                        reasons.add(reason);
                    }
                } else {
                    MDXGenerationUtil.applyDebugStatement("There are no measure qualifier for this filter",this.getClass());
                }

                List memberQualifier = btf.getMemberQualifiers();
                // A null qualifier list only logs a debug line. Null entries inside the list are
                // skipped without a reason.
                if(memberQualifier != null) {
                    Iterator btfI = memberQualifier.iterator();
                    while (btfI.hasNext()) {
                        TupleFilterMemberQualifier tfQ = (TupleFilterMemberQualifier)btfI.next();
                        if (tfQ != null) {
                            DataItem dataItemInMemberQualifier = tfQ.getMemberItem();
                            if (dataItemInMemberQualifier != null) {
                                if (!dataItemsOnAxis.contains(dataItemInMemberQualifier)) {
                                    String msgKey = "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt";
                                    String[] args = {dataItemInMemberQualifier.getLabel()};
                                    Reason reason = new Reason(step,
                                                               4,
                                                               241,
                                                               msgKey,
                                                               args);
                                    reasons.add(reason);
                                }
                            } else {
                                String msgKey = "DataSelectionImpl.StepFilters.NullFilterTuple.fmt.txt";
                                String[] args = {};
                                Reason reason = new Reason(step,
                                                           4,
                                                           241,
                                                           msgKey,
                                                           args);
                                reasons.add(reason);
                            }
                        }
                    }
                } else {
                    MDXGenerationUtil.applyDebugStatement("There are no member qualifiers for this filter",this.getClass());
                }
            }
        }
    }


    /**
     * Gets a list of the BusinessModelObject instances that are explicitly referenced by
     * this data selection: its result items, sort order precedence and filters.
     * @return a List containing the referenced items.
     */
    protected List getAllExplicitlyReferencedBusinessModelObjects() {

        // Objects are gathered in order (result items, then sort order, then filters), and an
        // object already present is not added again.
        List bmos = new ArrayList();
        Utils.addButNoDuplicates(bmos, getResultItems());
        Utils.addButNoDuplicates(bmos, getSortOrderPrecedence());
        Utils.addButNoDuplicates(bmos, getFilters());
        return bmos;
    }

    /**
     * Logs debug messages for each object in the list that does not belong to this business model.
     *
     * @param listOfBusinessModelObjects a List of BusinessModelObject instances.
     */
    private void warnOfPotentialIllegalModelUsage(List listOfBusinessModelObjects) {
        // The whole walk is skipped unless debug logging is on, so this costs nothing in normal
        // runs.
        if (_logger.isDebugEnabled()) {
            Iterator it = listOfBusinessModelObjects.iterator();

            while (it.hasNext()) {
                Object obj = it.next();
                warnOfPotentialIllegalModelUsage(obj);
            }
        }
    }

    private void warnOfPotentialIllegalModelUsage(Object obj) {
        if (_logger.isDebugEnabled()) {
            if (obj instanceof AbstractBusinessModelObject) {
                AbstractBusinessModelObject bmoi = (AbstractBusinessModelObject) obj;
                BusinessModel bm = bmoi.getBusinessModel();

                // Models are compared by identity. An object from a different model instance is
                // reported even if it has the same ID.
                if (bm != getBusinessModel()) {
                    _logger.debug(getMessage("BusinessQueryImplIllegalModelUsage.txt"));
                    {
                        String[] msgArgs = {bmoi.getIdentityString()};
                        String msg = getMessage("BusinessQueryImplObjectAndAttributes.fmt.txt", msgArgs);
                        _logger.debug(msg);
                    }

                    {
                        String[] msgArgs = {bm.getID(), getBusinessModel().getID(), getBusinessModel().getID()};
                        String msg = getMessage("BusinessQueryImplObjectUsedDirect.fmt.txt", msgArgs);
                        _logger.debug(msg);
                    }
                }
            } else {
            if (_logger.isDebugEnabled()) {
                    String[] msgArgs = {obj.toString()};
                    String msg = getMessage("BusinessQueryImplModelObjectExpected.fmt.txt", msgArgs);
                    _logger.debug(msg);
                }
            }
        }
    }

    /**
     * adds an input step to this query.
     *
     * @param step The Step to add.
     * @param stepRole the Role of this Step, which indicates on which (row or column) axis this Step operates
     */
    public void addStep(StepInterface step, Role stepRole) throws MetadataException {

        // Only ROW and COLUMN have step lists. Any other role is logged and rejected with
        // IllegalArgumentException before any change event is fired.
        if (stepRole.equals(Role.ROW)) {
            StepManager.addStep(step, _rowSteps);
        } else if (stepRole.equals(Role.COLUMN)) {
            StepManager.addStep(step, _columnSteps);
        } else {
            String msg = getMessage("BusinessQueryBadRole.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Listeners are told after the list has changed. If StepManager throws, no event is fired.
        fireChangeEvent("The step list has changed");
    }

    /**
     * Gets the Step with the specified sequence number for a particular axis role.
     *
     * @param stepNumber the sequence number of the requested Step.
     * @param stepRole the Role of this Step, which indicates on which (row or column) axis this Step operates.
     * @return the Step.
     */
    public StepInterface getStep(int stepNumber, Role stepRole) {
        if (stepRole.equals(Role.ROW)) {
            return StepManager.getStep(stepNumber, _rowSteps);
        } else if (stepRole.equals(Role.COLUMN)) {
            return StepManager.getStep(stepNumber, _columnSteps);
        } else {
            String msg = getMessage("BusinessQueryBadRole.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }



    /**
     * Gets the list of Step instances that apply to a particular axis role.
     *
     * @return the list of Step instances for a particular role.
     */
    public List<StepInterface> getSteps(Role stepRole) {
        if (stepRole.equals(Role.ROW)) {
            // Callers such as the validity checks append the column steps to this result. They
            // therefore rely on it being a list they can modify without touching the row steps.
            return StepManager.getSteps(_rowSteps);
        } else if (stepRole.equals(Role.COLUMN)) {
            return StepManager.getSteps(_columnSteps);
        } else {
            String msg = getMessage("BusinessQueryBadRole.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Sets the current list of Steps.
     *
     * @param steps the list of Steps.
     * @param stepRole the Role of the list of steps i.e. corresponding to ROW or COLUMN axis.
     */
    public void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException {

        if (stepRole.equals(Role.ROW)) {
            StepManager.setSteps(steps, _rowSteps);
        } else if (stepRole.equals(Role.COLUMN)) {
            StepManager.setSteps(steps, _columnSteps);
        } else {
            {
                String msg = getMessage("BusinessQueryBadRole.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }
        // The event fires only after StepManager has accepted the new list for the chosen axis.
        fireChangeEvent("The step list has changed");
    }

    /**
     * Removes an input step from this query.
     *
     * @param stepNumber the sequence number of the Step to remove.
     * @param stepRole the Role of this Step, which indicates on which (row, column) axis this Step operates
     */
    public void removeStep(int stepNumber, Role stepRole) throws MetadataException {
        if (stepRole.equals(Role.ROW)) {
            StepManager.removeStep(stepNumber, _rowSteps);
        } else if (stepRole.equals(Role.COLUMN)) {
            StepManager.removeStep(stepNumber, _columnSteps);
        } else {
            String msg = getMessage("BusinessQueryBadRole.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        fireChangeEvent("The step list has changed");
    }

    /**
     * {@inheritDoc}
     **/
    public List getQueryResources(Class c, int flags) {
        // A fresh cache is built for this one call and cleared in the finally block, so effective
        // objects are never kept between calls, even when a getter throws.
        List resourceList = ListUtils.newList();
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

        try {
            addResources(resourceList, effectiveObjectCache.getEffectiveResultItems(this), c, flags);
            addResources(resourceList, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), c, flags);
            addResources(resourceList, effectiveObjectCache.getEffectiveFilters(this), c, flags);
            addResources(resourceList, effectiveObjectCache.getEffectiveGroups(this), c, flags);
            addResources(resourceList, effectiveObjectCache.getEffectiveBusinessRules(this),
                c, flags);

        }
        finally {
            effectiveObjectCache.clear();
        }

        return resourceList;
    }

    private void addResources(List resources, List bmos, Class c, int flags) {
        Iterator iter = bmos.iterator();

        while (iter.hasNext()) {
            BusinessModelObject item = (BusinessModelObject) iter.next();

            // Null entries in the effective lists are skipped. Resources from each object are
            // appended as they come, so duplicates across objects are kept.
            if (item != null) {
                List res = item.getResources(c, flags);
                resources.addAll(res);
            }

        }

    }

    /**
     * {@inheritDoc}
     */
    public List getValidActions() {
        // A copy is returned, so callers cannot change the valid set through it.
        return new ArrayList(validActions);
    }

    /**
     * Determine if an action is supported.
     */
    public boolean isActionSupported(BusinessQueryActionType actionType) {
        // Step exclude ignores both the valid list and the disabled list. It is decided only by
        // whether the current tuple-filter selection is valid.
        if (actionType.equals(BusinessQueryActionType.STEP_EXCLUDE)) {
            return BusinessQueryTupleFilter.isFilterSelectionValid(this,null);
        } else {
            // An action is supported only when it is valid and has not been disabled.
            return validActions.contains(actionType) && !_disabledActions.contains(actionType);
        }
    }

    /**
     * Set an action to be supported.
     *
     * @param actionType    The type of action.
     * @param actionSupported true to make an action supported (enabled), false to disable an action.
     * @exception MetadataException when an action that is not valid is made supported.
     */
    public void setActionSupported(BusinessQueryActionType actionType, boolean actionSupported)
        throws MetadataException {
        // A null action type is rejected before either list is consulted.
        Utils.ensureNonNullArgument(actionType);

        if (actionSupported) {
            // Enabling a valid action only takes it off the disabled list. Enabling an action that
            // is not valid throws, and the lists stay unchanged.
            if (validActions.contains(actionType)) { // If the type is valid,
                _disabledActions.remove(actionType); // then supporting it simply means removing type from disabled actions.
            } else {
                if (actionSupported) { // If the type is not valid, but we are trying to make it supported,
                    throw new MetadataException(getMessageFormatter("BusinessQueryImplInvalidAction.txt")); // then report error.
                }
            }
        } else { // When we are unsupporting (disabling) an action,
            // Disabling an action that is not valid is silently ignored. The contains check keeps
            // the disabled list free of duplicates.
            if (validActions.contains(actionType) && !_disabledActions.contains(actionType)) { // make sure that it is
                _disabledActions.add(actionType); // part of valid actions and that it is not currently disabled.
            }
        }

        // As a result, _disabledActions may be changed.
        fireChangeEvent("The list of supported actions has changed");
    }

    /**
     * Gets the index of a result item in the result set.
     *
     * @param dataItemID    The ID of the DataItem/Measure.
     * @return result set index of associated item, or -1 if not found.
     */
    public int getResultSetIndex(String dataItemID) {

        int indexToReturn = -1;
        int i = 0;

        // A null ID always returns -1 without walking the list.
        if (dataItemID != null) {
            List sil = getSelectedItems();
            Iterator it = sil.iterator();

            // The loop stops at the first match. The index counts only items whose role is an
            // output result role, so non-output items do not shift positions. With output items A,
            // B, C, asking for C's ID returns 2.
            while (it.hasNext() && (indexToReturn == -1)) {
                SelectedItem selectedItem = (SelectedItem) it.next();

                Role role = selectedItem.getRole();
                boolean isOutputResultItem = Role.isOutputResultRole(this,role);

                if (isOutputResultItem) {

                    try {
                        DataItem dataItem = selectedItem.getItem();
                        String id = dataItem.getID();

                        if (id != null && id.equals(dataItemID)) {
                            indexToReturn = i;
                        } else {
                            i++;
                        }

                    } catch (InvalidIDException e) {
                        i++;
                    }

                }
            }
        }
        return indexToReturn;
    }

    /**
     * Gets the internal entity for this query, built from the query prompts.
     */
    protected EntityInterface getInternalEntity() {
        // This depends on the query prompts having been set. Both the entity and the prompt values
        // come from them.
        return _queryPrompts.getEntityBasedPrompts();
    }


    /**
     * Gets the parameterized prompt values.
     * @return  the PromptValues.
     */
    public final PromptValuesInterface getPromptValues() {
        // A cache that lives only for this call is created here and cleared afterwards. The
        // overload below lets callers share their own cache across several lookups.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
        	return getPromptValues(effectiveObjectCache);
        }finally{
        	effectiveObjectCache.clear();
        }
    }


    /**
     * Gets the parameterized prompt values.
     * @return the PromptValues.
     */
    public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectCache) {
        return _queryPrompts.getParameterizedValues(effectiveObjectCache);
    }

    protected List getParameterizedStoredProcesses() {
        return getEffectiveRules(RunStoredProcess.class);
    }

    /**
     * Returns the entity of this query.
     *
     * @return the entity of this query.
     */
    public EntityInterface getEntity() {
        return getInternalEntity();
    }

    /**
     * Determine the DataSelection Strategy Class Name.
     * The class name depends on the input structure and, for relational input,
     * on whether the query has any association rules.
     */
    public String retrieveStrategyClassName() {
        StructureOfData inputStructure = getInputStructure();
        String strategy = null;
        Boolean.getBoolean("IQ.Testing.MFT");

        //
        // analyze the query as it was built in the iQuery client
        //
        List<AssociationRule> returnList = null;

        // Relational input picks the association strategy when at least one effective association
        // rule exists. Otherwise it picks the plain relational one. Any non-relational input goes
        // to the OLAP strategy.
        if (inputStructure.isRelational()) {
            returnList = getEffectiveRules(AssociationRule.class);
            if ( !returnList.isEmpty() ) {
                strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.AssociationStrategy";
            }
            else {
                strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
            }


        }
        else {
            strategy = "com.ralnoro.iquery.strategies.sas.oma.olap.OLAPStrategy";
        }

        return strategy;
    }

    @Override
    public BusinessModelReferenceInfo getReferenceInfo() {
        return new BusinessModelReferenceInfoImpl(this, this.getID());
    }

    @Override
    public AbstractModelReference getModelReference() {
        // The cast holds because the reference info built above is the Impl class, which this
        // method expects to be a model reference.
        return (AbstractModelReference) getReferenceInfo();
    }

    /**
     * Sets the optional DataSelection Strategy properties map.
     *
     * @param strategyProperties properties to apply to the DataSelection Strategy instance.
     */
    public void setStrategyProperties(Map strategyProperties) {
        // The map is stored by reference, not copied. Later changes the caller makes to it are
        // seen by the strategy.
        this.strategyProperties = strategyProperties;
    }

    /**
     * Gets the optional DataSelection Strategy properties map.
     *
     * @return Map of properties to apply to the DataSelection Strategy instance.
     */
    public Map getStrategyProperties() {
        return strategyProperties;
    }

    public DataSelection copy() throws MetadataException {

        // The parent model is passed in under its reference info, so the copy links to the same
        // parent instance instead of reading a new one.
        Map reuseTheseBusinessModels = new HashMap();

        BusinessModel reusedParentBusinessModel = getParentBusinessModel();
        if (reusedParentBusinessModel!=null) {
            BusinessModelReferenceInfo reusedParentBusinessModelRefInfo =
                reusedParentBusinessModel.getReferenceInfo();
            reuseTheseBusinessModels.put(reusedParentBusinessModelRefInfo,
                                        reusedParentBusinessModel);
        }

        // The write needs a parent element. This throwaway document only hosts the written element
        // and is not kept.
        Element fakeParent = newDocumentWithElementName("bogus");

        // The copy is made by writing this selection to XML and reading it back. Any state the
        // write step does not serialize is not carried into the copy.
        Element dsElement = write(fakeParent);
        // read the written element back into a new DataSelection
        DataSelection newDataSelection = getDataSelectionFactory().readDataSelectionNonStatic(dsElement, reuseTheseBusinessModels,
            getMetadataService(), getSession());
        return newDataSelection;

    }

}
