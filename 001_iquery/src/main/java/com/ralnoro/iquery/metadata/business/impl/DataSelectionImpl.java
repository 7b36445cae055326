package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.util.PersistenceUtilities;
import java.util.ListIterator;
import javax.annotation.Nonnull;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.prompts.PromptValuesInterface;
import java.util.LinkedHashMap;
import org.w3c.dom.Element;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.util.LocalizableString;
import java.util.Set;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Collections;

/**
 * Selections, filters, sort order, steps, totals and prompts of one query, written to and read
 * from XML in either the v1 or the v2 layout. Lookups by role and the flat result list come from
 * caches that rebuildCachedItems derives from selectedItems.
 */
public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection,
        CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

    public static final String ELEMENT_DATA_SELECTION = "DataSelection";

    private static final int SELECTED_ITEMS_LIST = 0;
    private static final int RESULT_ITEMS_LIST = 1;

    protected DataSelectionFactory getDataSelectionFactory() {
        return DataSelectionFactory.getInstance();
    }

    /*
     * List of selected items for this data. Each item represents a column, row, slice, etc. in the data
     * selection.
     */
    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

	/**
	 * Keyed by Role; each value is an Object[2] of copy-on-write lists, so readers can iterate
	 * while the cache is being rebuilt.
	 */
    private Map cachedSelectedItemsByRole = new HashMap();

	/**
	 * Holds each selected item's data item in selection order; a data item selected twice appears
	 * twice.
	 */
    private List cachedResultItems = new CopyOnWriteArrayList();

    private List sortOrderPrecedence = new ArrayList();

    /** The filters of this query. */
    private List filters = new ArrayList();

    /**
     * List of BusinessQueryActionType items disabled for this data selection.
     */
    private List _disabledActions = new ArrayList(0);

    /**
     * List of BusinessQueryActionType items valid for this data selection.
     */
    private List validActions = new ArrayList();

    /** a list of boolean (not nullable) properties that describe how to run the query. */
    private QueryProperties queryProperties = new QueryProperties();

    /**
     * An empty string is the default. Only a non-null value can be set.
     */
    private String emptyDataFormat = "";

    /**
     *  There are two lists of Steps, one for each role.
     */
    private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();
    private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();

    private List sortRowCriteria = new ArrayList();
    private List sortColumnCriteria = new ArrayList();

    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;

    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;

    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;

    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;

    private List<BusinessGroup> _groups = new ArrayList<BusinessGroup>();

    private String grandTotalRowLabel;

    private String grandTotalColumnLabel;

    private String subTotalRowLabel;

    private String subTotalColumnLabel;

    /**
     * "TOTAL_NONE" is also what getTotalType returns for an unknown role.
     */
    private String totalRowType = "TOTAL_NONE";

    private String totalColumnType = "TOTAL_NONE";

    /**
     * Defaults to true, so repeated axis values are coalesced unless turned off.
     */
    private boolean coalescedIndicator = true;

	/**
	 * Created lazily by both read paths; writeDefinition calls it without a null check, so writing
	 * before a read or other setup throws a NullPointerException.
	 */
    protected QueryPrompts _queryPrompts;

    /**
     * The Map of properties that apply to the Strategy.
     */
    private Map strategyProperties = new HashMap();

    //
    // Class-level variables
    //
    private final static Logger _logger = Logger.getLogger(DataSelectionImpl.class);

    public DataSelectionImpl() {
        super();
    }

    public DataSelectionImpl(AbstractBusinessModel parentBusinessModel) {
        super(parentBusinessModel);

        init();
    }

    public DataSelectionImpl(
        SessionContextInterface session,
        IntelligentQueryMetadataServiceInterface service) {
        super(session, service);

        init();
    }

    public DataSelectionImpl(
        SessionContextInterface session,
        IntelligentQueryMetadataServiceInterface service,
        Locale dataLocale) {
        super(session, service, dataLocale);

        init();
    }

    private void init() {
        initializeValidActions();

        // The non-default constructors call init, but the no-argument constructor does not, so
        // prompts and valid actions stay unset there until something else fills them.
        if (_queryPrompts == null) {
            _queryPrompts = new QueryPrompts(this);
        }
    }

    public BusinessQuery getParentQuery() {

        BusinessQuery parentQuery = null;
        BusinessModel parent = getParentBusinessModel();
        if (parent instanceof BusinessQuery) {
            parentQuery = (BusinessQuery) parent;
        }
        return parentQuery;
    }

    /**
     * Add a data source to this business model.
     * 
     * @param index
     * @param dataSource
     * @throws MetadataException
     */
    @Override
    public void addDataSource(int index, DataSource dataSource) throws MetadataException {
        super.addDataSource(index, dataSource);

        // Check if actions need to be enabled (regenerate validActions list if necessary)
        if (validActions == null || validActions.isEmpty()) {
            initializeValidActions();
        }
    }

    /**
     * Remove a data source from this business model; this also removes the data items dependent on this
     * data source.
     * 
     * @param dataSource
     * @return List of data items that were dependent on and thus removed by this action.
     * @throws MetadataException
     */
    @Override
    public List removeDataSource(DataSource dataSource) throws MetadataException {
        List dependentObjects = super.removeDataSource(dataSource);

        // Check if actions need to be disabled
        List dataSources = getObjects(true, DataSource.class);
        // Removing the last data source clears the valid actions, which disables every action
        // gated by isActionSupported until a source is added again.
        if (dataSources.isEmpty() && validActions != null) {
            validActions.clear();
        }
        return dependentObjects;
    }

    public DataSelection getParentDataSelection() {

        DataSelection parentDS = null;
        BusinessModel parent = getParentBusinessModel();
        if (parent instanceof DataSelection) {
            parentDS = (DataSelection) parent;
        }
        return parentDS;
    }

    /**
     * Do not call this method on a DataSelection.
     */
    public void initialize(BusinessModel baseModel) {
        // A data selection is itself the business model and cannot be initialized from another
        // one; this always throws.
        throw new UnsupportedOperationException();
    }

    public BusinessModel getBusinessModel() {
        return this;
    }

    public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS)
                                                                                            throws MetadataException {
        if (currentChildDS == null) {
            throw new IllegalArgumentException(getMessage("DataSelectionImplInsertNewChildNotEnabled.txt"));
        }
        List aboveTheseKids = new ArrayList();
        aboveTheseKids.add(currentChildDS);

        return insertNewChild(aboveTheseKids);
    }

    public LookThroughDataSelection insertNewChild(List aboveTheseChildren) throws MetadataException {

        if (aboveTheseChildren == null) {
            throw new IllegalArgumentException(getMessage("DataSelectionImplNullList.txt"));
        }

        // if debug enabled, output extensive info to help us debug
        if (_logger.isDebugEnabled()) {
            _logger.debug("DataSelectionImpl.insertNewChild() entered on " + this.getIdentityString()); //$NON-NLS-1$
            StringBuffer msg = new StringBuffer(200);
            msg.append(" ... inserting above these children: ").append(aboveTheseChildren.size()).append(": "); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < aboveTheseChildren.size(); i++) {
                Object obj = aboveTheseChildren.get(i);
                if (obj instanceof DataSelection) {
                    msg.append(((DataSelection) obj).getIdentityString()).append(";"); //$NON-NLS-1$
                }
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg.toString());
                _logger.debug("State of business model family BEFORE inserting new child:"); //$NON-NLS-1$
                String logthis = getFamilyStateDebugString();
                _logger.debug(logthis);
            }
        }

        // The caller's list is copied before types are checked and duplicates removed, so the
        // caller's list is never changed.
        aboveTheseChildren = ListUtils.newList(aboveTheseChildren);
        // Check the types of the arguments:
        Utils.ensureProperArgumentTypes(aboveTheseChildren, new Class[] { LookThroughDataSelectionImpl.class });

        Utils.removeDuplicates(aboveTheseChildren);

        List currentChildren = getChildren();

        Iterator it = aboveTheseChildren.iterator();

        while (it.hasNext()) {

            Object kid = it.next();
            // Every listed model must already be a direct child of this model; a single stranger
            // aborts before anything is created or relinked.
            if (!currentChildren.contains(kid)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplNotCurrentChild.txt"));
            }
        }

        // The new look-through child is created with this model as its parent; the selected
        // children are then moved beneath it, so it sits between this model and them.
        LookThroughDataSelectionImpl newChild = (LookThroughDataSelectionImpl) getDataSelectionFactory().newLookThroughDataSelectionNonStatic(this);

        // Now that we have the new parent business model,
        // we need to rejigger the parent / child relationships
        // and look-through data item references of the child, plus any
        // returnItems as well.

        it = aboveTheseChildren.iterator();
        while (it.hasNext()) {
            AbstractBusinessModel child = (AbstractBusinessModel) it.next();
            child.reParentLinkage(newChild);
        }

        // Keyed by a data item of this model, valued by the single reference created for it on the
        // new child, so children that share a base item end up sharing one reference rather than
        // getting one each.
        Map oldParentToNewParentDIRs = new HashMap();

        Iterator itKids = aboveTheseChildren.iterator();
        while (itKids.hasNext()) {
            LookThroughDataSelectionImpl kid = (LookThroughDataSelectionImpl) itKids.next();

            List childDIRs = kid.getObjects(false, DataItemReferenceImpl.class);

            Iterator it2 = childDIRs.iterator();
            while (it2.hasNext()) {
                DataItemReferenceImpl dir = (DataItemReferenceImpl) it2.next();
                // The direct base item is wanted here, not the effective one, because only
                // references whose immediate base belongs to this model must be redirected through
                // the new child.
                DataItem parentDataItem = dir.getBaseDataItem(); // don't use effective here

                // Only do anything if the parent di is being used by this EDS:
                if (parentDataItem != null && parentDataItem.getBusinessModel() == this) {
                    // If already done:
                    DataItemReference newDir = (DataItemReference) oldParentToNewParentDIRs.get(parentDataItem);

                    if (newDir == null) { // not already done

                        newDir = newChild.newDataItemReference(parentDataItem);
                        newChild.addBusinessItem(newDir);

                        // Keep track, in case we have to do this for other kids:
                        oldParentToNewParentDIRs.put(parentDataItem, newDir);
                    }

                    // Now fix the child to point to the new dir on the new EDS:
                    dir.setBaseDataItem(newDir);
                }
            }
            // Done linking up the references for this child.
        }

        // Returned items are stored in the SelectedItem list on this parent;
        // rebuild them on the new child, keeping in mind that a parent DI
        // may now be represented by a new DIR.

        List parentSelectedItems = getSelectedItems();

        Iterator it2 = parentSelectedItems.iterator();
        int insertIndex = 0;
        while (it2.hasNext()) {
            SelectedItem si = (SelectedItem) it2.next();
            DataItem di = si.getItem();
            // A selected item whose data item already got a reference while relinking the children
            // reuses that reference instead of getting a second one.
            DataItem newChildResultItem = (DataItem) oldParentToNewParentDIRs.get(di);

            if (newChildResultItem == null) {
                // Check to see if child belongs to parent
                // If not, keep it as is
                // If so, put a DIR on the child and use the DIR
                if (di.getBusinessModel() == this) {
                    newChildResultItem = newChild.newDataItemReference(di);
                    newChild.addBusinessItem(newChildResultItem);
                } else {
                    newChildResultItem = di;
                }
            }

            // Create new SelectedItem and add SelectedItem to the new child
            SelectedItem newSelectedItem = new SelectedItem(newChildResultItem,
                                                            si.getRole(),
                                                            si.getFormatType());
            // Each item is inserted after the previous one, so the new child ends up with its
            // selected items in this model's order.
            newChild.insertSelectedItemAt(newSelectedItem, insertIndex++);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("State of business model family AFTER inserting new child:"); //$NON-NLS-1$
            String logthis = getFamilyStateDebugString();
            _logger.debug(logthis);
        }
        fireChangeEvent("child business model added"); // register the change

        return newChild;
    }

    public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {

        if (child == null) { // We can't remove null!!!
            throw new IllegalArgumentException(getMessage("DataSelectionImplInsertNewChildNotEnabled.txt"));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("DataSelectionImpl.removeChildAndCollapse() entered on " + this.getIdentityString()); //$NON-NLS-1$
            _logger.debug(" ... removing this child: " + child.getIdentityString()); //$NON-NLS-1$
            _logger.debug("State of business model family BEFORE removing child:"); //$NON-NLS-1$
            String logthis = getFamilyStateDebugString();
            _logger.debug(logthis);
        }

        List lookThroughBmos = new ArrayList();
        List nonLookThroughBmos = new ArrayList();

        // The child's own objects are split: data item references can be collapsed onto their base
        // items, while any other object cannot survive the child's removal.
        List childBmos = child.getObjects(false, BusinessModelObject.class);
        Iterator it = childBmos.iterator();
        while (it.hasNext()) {
            BusinessModelObject bmo = (BusinessModelObject) it.next();
            if (bmo instanceof DataItemReference) {
                lookThroughBmos.add(bmo);
            } else {
                nonLookThroughBmos.add(bmo);
            }
        }

        // now, retrieve all descendent business models
        List descendents = child.getDescendents();
        // Builds a reverse index from each resource used by a descendant to every descendant that
        // uses it, so dependents of the child's objects are found without rescanning the family.
        HashMap bmToResourcesReferenced = new HashMap();
        HashMap resourceToBmThatReferencesIt = new HashMap();
        it = descendents.iterator();
        while (it.hasNext()) {
            BusinessModel descendent = (BusinessModel) it.next();
            List<BusinessModelObject> descendentResources = descendent.getResources(BusinessModelObject.class);
            Iterator it2 = descendentResources.iterator();
            while (it2.hasNext()) {
                BusinessModelObject resource = (BusinessModelObject) it2.next();
                List bmsThatReferenceResource = (List) resourceToBmThatReferencesIt.get(resource);
                if (bmsThatReferenceResource == null) {
                    bmsThatReferenceResource = new ArrayList();
                    resourceToBmThatReferencesIt.put(resource, bmsThatReferenceResource);
                }
                bmsThatReferenceResource.add(descendent);
            }
            bmToResourcesReferenced.put(descendent, descendentResources);
        }
        it = nonLookThroughBmos.iterator();

        // Removal is refused if any descendant uses a non-reference object owned by the child,
        // since that object would vanish with it; only the first such descendant is named in the
        // message. The check runs before any change, so a refusal leaves the family untouched.
        while (it.hasNext()) {
            AbstractBusinessModelObject nonLookThroughBmo = (AbstractBusinessModelObject) it.next();
            List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(nonLookThroughBmo);

            if (bmsThatReferenceIt != null) {
                String[] msgArgs = new String[] { nonLookThroughBmo.getIdentityString(),
                                                 ((AbstractBusinessModel) bmsThatReferenceIt.get(0)).getIdentityString() };
                MessageFormatter msg = getMessageFormatter("DataSelectionImplNoRemoveOfChild.fmt.txt", msgArgs);
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(msg.toString());
                }
                throw new MetadataException(msg);
            }
        }

        // if here, we can process. remove the child and reconcile links
        Iterator it3 = lookThroughBmos.iterator();
        // Descendants that used one of the child's references are pointed straight at the
        // reference's base item, bypassing the level that is about to disappear.
        while (it3.hasNext()) {
            DataItemReference lookThroughDIR = (DataItemReference) it3.next();
            List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(lookThroughDIR);
            if (bmsThatReferenceIt != null) {
                Iterator it21 = bmsThatReferenceIt.iterator();
                while (it21.hasNext()) {
                    AbstractBusinessModel bmThatReferencesIt = (AbstractBusinessModel) it21.next();
                    bmThatReferencesIt.replaceResource(lookThroughDIR, lookThroughDIR.getBaseDataItem());
                }
            }
        }

        //
        // the children of the removed child are adopted by this data selection
        //
        it = child.getChildren().iterator();
        // Grandchildren are reparented to this model before the child is removed, so they are not
        // lost along with it.
        while (it.hasNext()) {
            AbstractBusinessModel grandChild = (AbstractBusinessModel) it.next();
            grandChild.reParentLinkage(this);
        }

        removeChild(child);

        if (_logger.isDebugEnabled()) {
            _logger.debug("State of business model family AFTER removing child:"); //$NON-NLS-1$
            String logthis = getFamilyStateDebugString();
            _logger.debug(logthis);
        }

        fireChangeEvent("child business model removed"); // register the change
    }

    /* *START* filters methods */
    @Override
    public List getFilters() {
        // Returns a copy, so callers cannot alter the stored filter list.
        return new ArrayList(filters);

    }

    /**
     * Gets a list of the filters that are actually applied to the query. This is not simply the list of
     * explicitly defined filters; it may include any filters implied by the query structure.
     */
    public final List getEffectiveFilters() {
        // A fresh cache serves only this call and is always cleared afterwards, even if computing
        // the filters throws.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
            List effectiveFilters = effectiveObjectCache.getEffectiveFilters(this);
            return new ArrayList(effectiveFilters);
        } finally {
            effectiveObjectCache.clear();
        }
    }

    /*
     * returns a new list of the effective filters.
     */
    public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectCache) {
        List<FilterItem> out = new ArrayList<FilterItem>(); // answer

        // add normal filters
        addButNoDuplicates(out, getFilters());

        try {
            // keep adding post filters until no new ones appear
            boolean done = false;

            // Each pass recomputes the effective data sources with the filters gathered so far,
            // since new filters can change which sources take part and so which post filters
            // apply. The loop stops once a pass adds nothing new, or as soon as the filter-set
            // generation cannot handle the sources.
            while (!done) {
                List<DataSource> dataSources = getEffectiveDataSources(effectiveObjectCache, out);

                if (FilterSetQueryGeneration.canHandle(this, dataSources)) {
                    FilterSetQueryGeneration filteredGen = new FilterSetQueryGeneration();
                    filteredGen.setDataSelection(this);
                    filteredGen.setEffectiveDataSources(dataSources);
                    List<FilterItem> postFilters = filteredGen.getPostFilters();

                    int previousSize = out.size();
                    addButNoDuplicates(out, postFilters);

                    if (out.size() == previousSize) {
                        // no additional items were added, we're done.
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        } catch (IQueryServicesException e) {
            if (_logger.isEnabledFor(Level.WARN)) {
                _logger.warn(e.getLocalizedMessage(), e);
            }
        }
        return out;
    }

    private static final Class[] VALID_TYPES_FILTER_IMPLS = new Class[] {
                                                                        FilterItemImpl.class,
                                                                        CompoundFilterImpl.class
                                                                        };

    @Override
    public void setFilters(List inputFilters) throws MetadataException {
        Iterator iterator;

        // The input is copied first, so the type check and the stored list are not affected by
        // later changes to the caller's list.
        inputFilters = getDefensiveCopy(inputFilters);

        boolean OK = this.objectsAreOfTypes(inputFilters, DataSelectionImpl.VALID_TYPES_FILTER_IMPLS);

        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotFilterObjects.txt"));
        }

        // Validation and the permission check both come before any change, so a rejected call
        // leaves the current filters and their listeners as they were.
        if (!isActionSupported(BusinessQueryActionType.FILTER_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFilterNotEnabled.txt"));
        }

        if (!filters.isEmpty()) {
            // at the end a change is fired, so stop listening to the items
            // to be removed
            iterator = filters.iterator();
            // Listeners on the old filters are removed before the list is replaced; otherwise the
            // dropped filters would keep firing change events into this selection.
            while (iterator.hasNext()) {
                FilterItem item = (FilterItem) iterator.next();
                item.removeListener(this);
            }
        }

        // overwrite 'filters'
        filters = inputFilters;

        if (!filters.isEmpty()) {
            // listen for changes on all of the new filters
            iterator = filters.iterator();
            while (iterator.hasNext()) {
                FilterItem item = (FilterItem) iterator.next();
                item.addListener(this);
            }
        }

        fireChangeEvent("The list of filters has changed");
    }

    /* *END* filters methods */

    /*
     * *START* sort order methods ---------------------------------------------------------------------------
     * ------------
     */

    public List getSortOrderPrecedence() {
        return ListUtils.newList(sortOrderPrecedence);
    }

    private static final Class[] VALID_TYPES_DATA_ITEM_IMPLS = new Class[] {
                                                                            DataItemImpl.class,
                                                                            DataItemReferenceImpl.class
                                                                            };

    public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
        // Takes a copy of the input, which must hold only data item implementations or references,
        // and requires the sort-order-precedence action to be enabled.
        inputPrecedence = getDefensiveCopy(inputPrecedence);

        boolean OK = this.objectsAreOfTypes(inputPrecedence, DataSelectionImpl.VALID_TYPES_DATA_ITEM_IMPLS);

        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }

        // CHECK PERMISSIONS
        if (!isActionSupported(BusinessQueryActionType.SORT_ORDER_PRECEDENCE)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortOrderPrecedenceNotSupported.txt"));
        }

        sortOrderPrecedence = inputPrecedence;

        fireChangeEvent("The sort order list has changed");
    }

    /**
     * Returns the data items to sort on, as given by the effective sort order precedence.
     */
    public List getSortItems() {
        return getEffectiveSortOrderPrecedence();
    }

    public List getEffectiveSortOrderPrecedence() {
        return getEffectiveSortOrderPrecedence(getSortOrderPrecedence());
    }

    /**
     * Maps the given sort order onto the sorted selected items, then appends any other sorted selected
     * items that are not yet in the list.
     * 
     * @return the data items to sort on, in order
     */
    protected List getEffectiveSortOrderPrecedence(List virtualSortOrder) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("<< DataSelectionImpl.getEffectiveSortOrderPrecedence()"); //$NON-NLS-1$
            _logger.debug("Virtual sort order found: " + Utils.toString(virtualSortOrder)); //$NON-NLS-1$
        }

        Map virtualDataItemToSelectedItemMap = new HashMap();

        // go through the result items to see if any do not have an equivalent parent that is part of the
        // sort
        List selectedItemsList = getSelectedItems();
        Iterator it = selectedItemsList.iterator();
        while (it.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem resultItem = selectedItem.getItem();
            DataItemActionType sortDirection = null;

            try {
                // An unresolved item is treated as unsorted rather than failing the whole
                // computation.
                sortDirection = resultItem.getSortDirection(); // check if it is sorted.
            } catch (MetadataUnresolvedException ure) {
                // ignore.
            }

            // Only work with selected items that are sorted
            if (sortDirection != null && !sortDirection.equals(DataItemActionType.SORT_NONE)) {
                DataItem di = resultItem;
                boolean done = false;
                // Walks up the chain of references only while each one is equivalent to its
                // parent; a reference that adds filters or groups stops the walk, so it cannot
                // stand in for a precedence item further up.
                while (!virtualSortOrder.contains(di) && !done) {

                    if (di instanceof DataItemReferenceImpl) {
                        DataItemReferenceImpl diri = (DataItemReferenceImpl) di;

                        if (diri.isEquivalentToParent()) {
                            di = diri.getBaseDataItem();
                            if (di == null) {
                                done = true; // can not go up anymore.
                            }
                        } else {
                            done = true; // cannot go up anymore because i have filter/groups etc.
                        }
                    } else {
                        done = true;
                    }
                }

                // When two sorted selected items map to the same precedence item, the later one in
                // the list replaces the earlier in the map, so only one of them takes that place.
                if (virtualSortOrder.contains(di)) {
                    // only interested in virtual sort order
                    virtualDataItemToSelectedItemMap.put(di, selectedItem);
                }
            }
        }

        /*
         * For each item in the virtual sort order, find equivalent result item.
         */
        List sortOnTheseItems = new ArrayList();
        Iterator it1 = virtualSortOrder.iterator();
        while (it1.hasNext()) {
            DataItem vdi = (DataItem) it1.next();
            SelectedItem mappedItem = (SelectedItem) virtualDataItemToSelectedItemMap.get(vdi);
            if (mappedItem != null) {
                sortOnTheseItems.add(mappedItem.getItem());
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Did not find an equivalent result item for : " + vdi.getIdentityString()); //$NON-NLS-1$
                }
            }
        }

        /*
         * Go through the list of selected items and look for sorted dataItems that were not previously added.
         */
        Iterator it2 = selectedItemsList.iterator();
        while (it2.hasNext()) {
            SelectedItem si = (SelectedItem) it2.next();
            DataItem di = si.getItem();

            DataItemActionType sortDirection = null;

            try {
                sortDirection = di.getSortDirection(); // check if it is sorted.
            } catch (MetadataUnresolvedException ure) {
                // ignore;
            }

            if (sortDirection != null && !sortDirection.equals(DataItemActionType.SORT_NONE)) {
                // Sorted items not yet placed by the precedence are appended in selected-item
                // order, with no duplicates.
                if (!sortOnTheseItems.contains(di)) {
                    sortOnTheseItems.add(di);
                }
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Actual sort order: " + Utils.toString(sortOnTheseItems)); //$NON-NLS-1$
        }
        return sortOnTheseItems;
    }

    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortCriteriaNotSupported.txt"));
        }
        if (criteria == null) {
            criteria = new ArrayList();
        }
        // A null role is treated the same as COLUMN; any other role besides ROW and COLUMN is
        // rejected. A null criteria list is stored as an empty list, and the stored list is a copy
        // of the input.
        if (businessSortRole == Role.COLUMN) {
            sortColumnCriteria = ListUtils.newList(criteria);
        } else if (businessSortRole == Role.ROW) {
            sortRowCriteria = ListUtils.newList(criteria);
        } else if (businessSortRole == null) {
            sortColumnCriteria = ListUtils.newList(criteria);
        } else {
            // log error message for an invalid role.
            String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        fireChangeEvent("Olap sort criteria has changed");
    }

    public List getSortCriteria(Role businessSortRole) {
        if (businessSortRole == Role.COLUMN) {
            return ListUtils.newList(sortColumnCriteria);
        } else if (businessSortRole == Role.ROW) {
            return ListUtils.newList(sortRowCriteria);
        } else if (businessSortRole == null) {
            return ListUtils.newList(sortColumnCriteria);
        } else {
            // log error message for an invalid role.
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
            }
            return new ArrayList();
        }
    }

    /**
     * Returns the sort direction for the specified sort direction role
     *
     * @param businessSortRole The sort direction role. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.
     */
    public BusinessQueryActionType getSortDirection(Role businessSortRole)
    {
        // A role other than COLUMN, ROW or null logs an error and reads as SORT_NONE, without
        // throwing.
        if (businessSortRole == Role.COLUMN) {
            return sortColumnDirection;
        }
        if (businessSortRole == Role.ROW) {
            return sortRowDirection;
        }
        if (businessSortRole == null) {
            return sortColumnDirection;
        }
        if (_logger.isEnabledFor(Level.ERROR)) {
            _logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
        }
        return BusinessQueryActionType.SORT_NONE;
    }

    /**
     * Determines the sort direction for the specified sort direction role
     *
     * @param sortDirection The sort direction.
     * @param businessSortRole The sort direction role. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @throws IllegalArgumentException if businessSortRole is an invalid sort criteria
     * @throws MetadataException if sort action not supported or sortDirection is not supported
     */
    public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException
    {
        // The support check comes before the role check. An unsupported direction throws
        // MetadataException even when the role is also invalid.
        if (!isActionSupported(sortDirection)) {  //Determine whether the sort direction action is supported
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));

        }

        // A null role is an alias for COLUMN, both here and in every getter and setter below. Any
        // other role throws, and nothing is stored.
        if (businessSortRole == Role.COLUMN) {
            sortColumnDirection = sortDirection;

        } else if (businessSortRole == Role.ROW) {
            sortRowDirection = sortDirection;

        } else if (businessSortRole == null) {
            sortColumnDirection = sortDirection;

        } else {
            String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        fireChangeEvent("Olap sort direction has changed");        
    }

    /**
     * Determines the totalType to be used for all result items of the query being modified
     *
     * @param totalingType A valid total type.
     * @param businessTotalRole The axis type the total will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     *
     * @throws IllegalArgumentException if the incoming role is not a known role
     * @throws MetadataException if total action is not supported
     */
    public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException
    {
        // Totaling support is checked once for every role and type. The type string itself is
        // stored without validation.
        if (!isActionSupported(BusinessQueryActionType.TOTAL)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));
        }

        if (businessTotalRole == Role.COLUMN) {
            totalColumnType = totalingType;

        } else if (businessTotalRole == Role.ROW) {
            totalRowType = totalingType;

        } else if (businessTotalRole == null) {
            totalColumnType = totalingType;

        } else {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        fireChangeEvent("The totaling of result items has changed");
    }

    /**
     * Gets the totalType currently being used for all result items on the query that are being modified
     * @param businessTotalRole The axis type to get totaling information from. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @return the total type of the axis, or "TOTAL_NONE" for any other role
     */
    public String getTotalType(Role businessTotalRole)
    {
        // An unknown role reads as "TOTAL_NONE", the same value the fields start with.
        if (businessTotalRole == Role.COLUMN) {
            return totalColumnType;

        } else if (businessTotalRole == Role.ROW) {
            return totalRowType;

        } else if (businessTotalRole == null) {
            return totalColumnType;

        } else {
            return "TOTAL_NONE";
        }
    }

    /**
     * Establishes the label to be used for totals in the query being modified
     * @param totalLabel A valid text string for the total label.
     * @param businessTotalRole The axis type the total will label will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @param typeOfTotal One of these recognized total label types:<br>
     *        "SUBTOTAL" - total label will be assigned to all subtotals for the specified role<br>
     *        "GRANDTOTAL" - total label will be assigned to all grand totals for the specified role<br>
     *        "AXISTOTAL" - total label will be assigned to all grand totals for the specified role<br>
     *        "ALLTOTAL" - total label will be assigned to all totals for the specified role.
     * @throws IllegalArgumentException if role or typeOfTotal are invalid
     */
    public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException
    {
        // typeOfTotal must be non-null for every known role, because equals is called on it
        // directly. "AXISTOTAL" is handled exactly like "GRANDTOTAL".
        if (businessTotalRole == Role.COLUMN) {
            // "ALLTOTAL" writes both the grand total and subtotal labels for the axis.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalColumnLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else if (businessTotalRole == Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalRowLabel = totalLabel;
                subTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalRowLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else if (businessTotalRole == null) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalColumnLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Reached only when a label was actually stored. Every invalid role or type throws before
        // this point.
        fireChangeEvent("The total label of result items has changed");
    }

    /**
     * Establishes the location of all totals on the query being modified
     *
     * @param totalLocation A valid total location. Currently there are only three choices:<br>
     *        BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT<br>
     *        BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT<br>
     *        BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER<br>
     *        If null, TOTAL_ROW_BOTTOM_COLUMN_RIGHT is used.
     *
     * @throws IllegalArgumentException if an invalid location type is passed
     */
    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException
    {
        // Null is normalised to the default location before validation, so null never raises an
        // exception.
        if (totalLocation == null) {
            totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
        }

        if (totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT) || totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT) || totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)) {
            // The event fires only on a real change. Setting the current location again is silent.
            // This differs from the other setters here, which always fire.
            if (this.totalLocation != totalLocation) {
                this.totalLocation = totalLocation;
                fireChangeEvent("Placement of totals have changed.");
            }
        } else {
            String msg = getMessage("BusinessQueryImplTotalingLocationError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Establishes the mode used for calculations on the query being modified
     * @param totalMode A valid total mode. The default mode is BusinessQueryTotalModeType.VISUAL_VALUES.
     */
    public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException
    {
        // No validation is done and null is stored as given, yet the event always fires.
        this.totalMode = totalMode;
        fireChangeEvent("The totaling mode for query has changed");        
    }

    /**
     * Sets the flag to determine whether or not repeated axis values will be displayed
     * @param coalescedIndicator true/false flag. If true, coalesced repeated values. By default, repeated values are coalesced.
     */
    public void setAxisValuesCoalesced(boolean coalescedIndicator)
    {
        // This setter fires no change event, unlike the other setters. Listeners are not told when
        // coalescing changes.
        this.coalescedIndicator = coalescedIndicator;
    }

    /**
     * Gets the total location applied to all totals in the query being modified
     * @return a total location from the same list as described in setTotalLocation.
     */
    public BusinessQueryTotalLocationType getTotalLocation()
    {
        return totalLocation;
    }

    /**
     * Gets the total mode applied to all totals in the query being modified
     * @return the total mode. The default mode is BusinessQueryTotalModeType.VISUAL_VALUES.
     */
    public BusinessQueryTotalModeType getTotalMode()
    {
        return totalMode;
    }

    /**
     * Gets the total label used for totals in a specific axis
     * @param businessTotalRole The axis type the total label will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @param typeOfTotal One of these recognized total label types:<br>
     *        "SUBTOTAL" - total label will be queried for all subtotals for the specified role<br>
     *        "GRANDTOTAL" - total label will be queried for all grand totals for the specified role<br>
     *        "AXISTOTAL" - total label will be queried for all grand totals for the specified role<br>
     *        "ALLTOTAL" - total label will be queried for all grand totals for the specified role.
     * @return the label, " " for an unknown total type, or "" for an unknown role
     */
    public String getTotalLabel(Role businessTotalRole, String typeOfTotal)
    {
        // On read, "ALLTOTAL" returns only the grand total label, even though setting it also
        // wrote the subtotal label.
        if (businessTotalRole == Role.COLUMN) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalColumnLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                // An unknown total type returns a single space, while an unknown role returns an
                // empty string. Callers can tell the two cases apart.
                return " ";
            }

        } else if (businessTotalRole == Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalRowLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalRowLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalRowLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                return " ";
            }

        } else if (businessTotalRole == null) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalColumnLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                return " ";
            }
        } else {
            return "";
        }
    }

    /**
     * These fall back to the message-bundle default while no label has been set. A null stored
     * through setTotalLabel also brings the default back.
     */
    private String getGrandTotalRowLabel()
    {
        return grandTotalRowLabel != null ? grandTotalRowLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getGrandTotalColumnLabel()
    {
        return grandTotalColumnLabel != null ? grandTotalColumnLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getSubTotalRowLabel()
    {
        return subTotalRowLabel != null ? subTotalRowLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    private String getSubTotalColumnLabel()
    {
        return subTotalColumnLabel != null ? subTotalColumnLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    /**
     * Don't call this method, it is not implemented
     */
    public void setSolveOrderPrecedence(List solveOrderPrecedence)
    {
        // Always throws, whatever the argument, including null.
        String msg = getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
        throw new UnsupportedOperationException(msg);
    }

    /**
     * This method will always return an empty list
     */
    public List getSolveOrderPrecedence()
    {
        // A new empty list is returned on each call, so solve order precedence always reads as
        // empty.
        return ListUtils.newList(0);
    }

    /**
     * Gets whether the specified query property is turned on or off
     * @param key The query property to be checked.
     * @return
     *     true - if the property is turned on<br>
     *     false - if the property is turned off or not set
     * @throws IllegalArgumentException if key is null
     */
    public boolean getQueryProperty(BusinessQueryProperty key)
    {
        // An unset property reads as false. A null key is rejected, not treated as unset.
        if (key != null) {
            Boolean value = queryProperties.get(key);
            if (value == null) {
                //no default, just return false
                return false;
            }
            return value.booleanValue();
        }
        throw new IllegalArgumentException(getMessage("BusinessQueryImplkeyNull.txt"));
    }

    /**
     * Helper method for others users of query properties, not for external users
     */
    QueryProperties getQueryProperties(){
        // Returns the live object, not a copy. Changes made through it skip the change events
        // fired by setQueryProperty.
        return queryProperties;
    }
    
    /**
     * Gets all properties associated with the query being modified
     */
    public Map<BusinessQueryProperty, Boolean> getProperties()
    {
        // Whether this map is live or a copy depends on QueryProperties.
        return queryProperties.getProperties();
    }
    
    /**
     * Maps query properties to their action types.
     */
    private static final HashMap propertyToActionType = new HashMap();

    /**
     * Sets a property for this query
     * @param key The property being set
     * @param value True or false flag that turns the property on or off
     * @throws IllegalArgumentException if the key is null
     * @throws MetadataException if the property is not supported
     */
    public void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException
    {
        // The key and support check runs before any state is touched. A refused property leaves
        // queryProperties unchanged.
        setQueryPropertyCheck(key, value);
        // The event fires only when set reports a change. Setting a property to its current value
        // is silent.
        if (queryProperties.set(key, value)) {
            fireChangeEvent("A query property has changed");
        }
    }
    
    /**
     * Checks that the key is not null and that the action for the property is supported.
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException 
    {
    
        if (key != null) {
            if (key == BusinessQueryProperty.RETURN_DISTINCT_VALUES && !isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) { //Determine whether the remote return distinct values action is supported
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
            }
            if (key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA && !isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
            }
            if (key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA && !isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt"));
            }

            if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION && !isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt"));
            }

            if (key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS && !isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt"));
            }

            if (key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED && !isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
            }

        } else {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplQueryPropertyNoNull.txt"));
        }
    }

    /**
     * Gets the empty data format for this query
     * @return A formatted representation for empty data. The default string is "" (no characters)
     */
    public String getEmptyDataFormat()
    {
        return emptyDataFormat;
    }

    /**
     * Determines the empty data format for this query
     * @param replacementString A formatted representation for empty data.
     * @throws IllegalArgumentException if replacementString is null
     * @throws MetadataException if not supported
     */
    public void setEmptyDataFormat(String replacementString) throws MetadataException
    {
        // The null check comes before the support check, so a null argument always gives
        // IllegalArgumentException. An empty string is allowed and stored.
        if (replacementString == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplNullEmptyData.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }

        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");        
    }

    /**
     * Returns a list of events that can cause different results in a data servers return data.
     * Subclasses may override this list.
     */
    protected List getEventsThatCauseQueryDefinitionToChange()
    {
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
     * override event firing so we can see if we fired an event that can affect
     * the query's expected results returned from a dataserver
     */
    @Override
    protected void fireChangeEvent(String eventID)
    {
        // The specific event always fires first. A second, general "definition changed" event
        // follows only when the event ID is in the list from
        // getEventsThatCauseQueryDefinitionToChange. The check matches on the exact message
        // string, so changing any fireChangeEvent text here can silently stop that second event.
        super.fireChangeEvent(eventID);

        // Subclasses can override the list, so the set of IDs that trigger a definition change is
        // per class, not per instance.
        List events = getEventsThatCauseQueryDefinitionToChange();
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    // ---------*********---------
    // Begin Results Item methods
    // ---------*********--------- 

    /**
     * Adds a DataItem to the result items.
     * An item already selected for the same DataItem is replaced.
     *
     * @param dataItem The data item added.
     * @param role The role under which to put the dataitem in the result items
     * @throws IllegalArgumentException if a null passed into the method
     * @throws MetadataException if adding result items is not supported
     */
    public void addResultItem(DataItem dataItem, Role role) throws MetadataException
    {
        // Order of steps: validate the argument, check support, add or replace, rebuild caches,
        // then notify. Listeners therefore always see rebuilt caches.
        Utils.ensureNonNullArgument(dataItem);

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // Only a warning step here. Nothing in this method turns it into a refusal.
        warnOfPotentialIllegalModelUsage(dataItem);
        addDataItemToSelectedItems(dataItem, role);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Adds a list of DataItems to the result items.
     * Items already selected for the same DataItems are replaced.
     *
     * @param dataItems The list of data items
     * @param role The role under which to put the dataitems in the result items
     * @throws IllegalArgumentException if dataItems is null or contains objects that are not data items
     * @throws MetadataException if adding result items is not supported
     */
    public void addResultItems(List dataItems, Role role) throws MetadataException
    {
        //check the list of dataItems
        Utils.ensureNonNullArgument(dataItems);

        //check for multiple types of dataitems
        Class allowedTypes[] = new Class[]{DataItemImpl.class, DataItemReferenceImpl.class};
        // Only DataItemImpl and DataItemReferenceImpl are accepted. The whole list is checked
        // before any item is added, so a bad element leaves the selection unchanged.
        if (!Utils.checkObjectTypes(dataItems, allowedTypes)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        warnOfPotentialIllegalModelUsage(dataItems);

        //add items in the order of the list
        Iterator iterator = dataItems.iterator();
        DataItem dataItem;
        // Items are added in list order. A DataItem repeated within the list ends up as one entry
        // holding the role from its last occurrence. Caches are rebuilt and the event is fired
        // once for the whole batch.
        while (iterator.hasNext()) {
            dataItem = (DataItem) iterator.next();
            addDataItemToSelectedItems(dataItem, role);
        }

        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Puts one SelectedItem per DataItem into the list. If the DataItem is already selected, the
     * new item takes the old slot, so its position is kept. Otherwise it goes at the end. This
     * keeps the rule that no DataItem appears twice in selectedItems.
     */
    private void addDataItemToSelectedItems(DataItem dataItem, Role role)
    {
        SelectedItem newItem = new SelectedItem(dataItem, role);
        // The listener is registered on the new wrapper only. A replaced item is dropped from the
        // list without any listener removal here.
        newItem.addListener(this);
        // -1 means the DataItem is not selected yet. Any other value is the slot to overwrite.
        int index = getIndexOfSelectedItemFor(dataItem);
        if (index != -1) {
            selectedItems.set(index, newItem);
        } else {
            selectedItems.add(newItem);
        }
    }

    /**
     * Returns false if a time measure is selected without a time dimension item, if the time measure
     * has an output role while the time dimension item does not, or if a role lookup fails.
     */
    private boolean checkRelativeTimeMeasure()
    {
        boolean isTimePresent = false;
        boolean isValid = true;
        TimeExpressionMeasure timeExpressionMeasure = null;
        Role role = null;
        Role roleOfTimeMeasure = null;
        DataItem dataItem;
        ExpressionInterface dataItemExpression;

        for (SelectedItem si : selectedItems) {

            dataItem = si.getItem();

            dataItemExpression = dataItem.getExpression();
            // 3 is only a starting value meaning "not a time dimension". Only a value of 0,
            // directly or mapped from 1 below, marks the item as time-related.
            int dimType = 3;
            try {
                // Only usable items count. An unusable time hierarchy neither satisfies the
                // time-dimension requirement nor contributes a role.
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure) dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    } else if (dataItemExpression instanceof OMAHierarchy) { //NOSONAR
                        Dimension omaDimension = ((OMAHierarchy) dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if (dataItemExpression instanceof ResourceAwareStringExpression && !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem, dataItemExpression);
                        // A dimension type of 1 from this lookup is treated the same as 0. Both
                        // mark the item as belonging to a time dimension.
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }
                    if (dimType == 0) {
                        isTimePresent = true;
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt"), e);
                }
                isValid = false;
                break;
            }

        }
        // With no usable time measure selected, roleOfTimeMeasure stays null and the selection
        // always passes.
        if (isValid && roleOfTimeMeasure != null) {
            // A time measure with no time-dimension item fails outright.
            if (timeExpressionMeasure != null && !isTimePresent) {
                isValid = false;
            } else {
                // When both are present, the time measure may only be in an output role if the
                // time item is too. For example, a time item with no output role plus an
                // output-role time measure gives false. The role compared is that of the last time
                // item in the list.
                if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                    isValid = false;
                }
            }

        }
        return isValid;
    }

    /**
     * Inserts a DataItem in the result list at a particular location
     *
     * @param dataItem The data item to be added to the output
     * @param role The role for the column
     * @param index The position of the new column. Must be >= 0. If it is greater than the number of items, the item is added at the end of the list
     * @throws IllegalArgumentException if dataItem is null
     * @throws IllegalArgumentException if index < 0
     * @throws MetadataException if adding result items is not supported or dataItem already exists in the list
     */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException
    {
        //check passed parameters
        if (dataItem == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // The new SelectedItem gets its listener inside insertSelectedItemAt, and only once it is
        // inserted.
        SelectedItem selectedItem = new SelectedItem(dataItem, role);

        insertSelectedItemAt(selectedItem, index);
    }

    /**
     * Inserts a SelectItem in the result list at a particular location
     *
     * @param item - the SelectedItem
     * @param index - The position of the new column. Must be >= 0. If it is greater than the number of items, the item is added at the end of the list
     * @throws IllegalArgumentException if item is null
     * @throws IllegalArgumentException if index < 0
     * @throws MetadataException if dataItem already exists in the list 
     * @throws MetadataException if adding result items is not supported
     */
    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException
    {
        //check passed parameters
        if (item == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        
        DataItem dataItem = item.getItem(); 
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        // Unlike addResultItem, this path refuses duplicates. A DataItem that is already selected
        // raises MetadataException instead of being replaced.
        if ( indexOf == -1 ) {
        	int numOfItems = selectedItems.size(); 

        	// An index equal to the current size appends. A larger index is clamped to the end, so
        	// it never throws IndexOutOfBoundsException. For example, size 3 with index 7 puts the
        	// item at position 3.
        	if (index <= numOfItems) {
        		selectedItems.add(index, item);
        	} else {
        		selectedItems.add(item);
        	}

        	// The listener, cache rebuild and change event happen only after the item is actually
        	// in the list. The duplicate path changes nothing and fires nothing.
        	item.addListener(this);
        	rebuildCachedItems();
        	fireChangeEvent("The list of result items has changed");
        } else {
        	throw
        	new MetadataException(
        			getMessageFormatter(
        					 "BusinessQueryImplDataItemExist.fmt.txt"
        					,new Object[] {dataItem.getIdentityString()}
        ));
        }
    }

    /**
     * Remove the DataItem from the result items if it exists
     * @param dataItem
     * @throws MetadataException if result items are not supported
     * @throws IllegalArgumentException if dataItem is null
     */
    public void removeResultItem(DataItem dataItem) throws MetadataException
    {
        Utils.ensureNonNullArgument(dataItem);
        // The support check reuses the add message, so removal being unsupported reports the
        // add-not-enabled text.
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // A DataItem that is not selected is not an error. The rebuild and change event still
        // happen.
        removeSelectedItem(dataItem);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


	public void removeResultItems(List dataItems) throws MetadataException {
		// Works on a copy, so the caller's list is not read while items are being removed. Items
		// that are not DataItems are skipped silently.
		dataItems = getDefensiveCopy(dataItems);
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		// With a null list, after the permission check, nothing is rebuilt and no change event
		// fires.
		if (dataItems != null) {
			Iterator iterator = dataItems.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof DataItem) {
					removeSelectedItem((DataItem) obj);
				}
			}
			// The caches are rebuilt once after all removals, not once per item.
			rebuildCachedItems();

			fireChangeEvent("The list of result items has changed");
		}
	}

	/**
	 * Removes the selected item from this Business Query. Calling this method is
	 * equivalent to removing the item from a user interface listing of items.
	 * 
	 * @see DataSelection#removeResultItems(List)
	 * @param pSelItem
	 *            A SelectedItem that represents a data item in the Business
	 *            Query.
	 * @throws MetadataException
	 *             , IllegalArgumentException
	 */
	public void removeSelectedItem(SelectedItem pSelItem) throws MetadataException {
		Utils.ensureNonNullArgument(pSelItem);
		// The item is looked up by its DataItem through equals(), not by this SelectedItem
		// instance.
		removeSelectedItem(pSelItem.getItem());
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}

	/**
	 * Helper method to remove a selected item.
	 * 
	 * @param pItem
	 *            The data item to remove.
	 */
	private void removeSelectedItem(DataItem pItem) {
		checkDataItemToBeDeletedForSteps(pItem);
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			SelectedItem sItem = selectedItems.get(index);
			sItem.removeListener(this);
			selectedItems.remove(index);
		}
	}

	private void checkDataItemToBeDeletedForSteps(final DataItem pDataItem) {
		Role role = null;
		List<StepInterface> steps = null;
		try {
			role = getResultItemRole(pDataItem);
			if(role == Role.ROW || role == Role.COLUMN) {
				steps = getSteps(role);
			}
		} catch (MetadataException ee) {
			// If the role or the steps cannot be read, the error is logged and the item is still
			// removed, but without touching the steps.
			steps = null;
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), ee);
			}
		}

		// Step pruning only happens for row and column roles, and only for items that are
		// unresolved or calculated. Any other removed item leaves the steps unchanged.
		if ((steps != null) && ((steps.isEmpty() == false) && 
				(PersistenceUtilities.isUnresolved(pDataItem, true) || pDataItem.isCalculatedItem()))) {
			try {
				final String diId = pDataItem.getID();
				String stepDiId;
				final ListIterator iStep = steps.listIterator();
				while (iStep.hasNext() == true) {
					StepInterface step = (StepInterface) iStep.next();
					
					List dataItemsInStep = step.getResources(DataItem.class, 65535);
					
					for (Iterator dataI = dataItemsInStep.iterator(); dataI.hasNext();) {
						DataItem stepdi = (DataItem) dataI.next();
						stepDiId = stepdi.getID();
						if(diId.equals(stepDiId) == true) {
							// A step that uses the removed item is dropped as a whole. The break
							// stops further checks of that step after its first match.
							iStep.remove();						
							break;
						}
					}
				}
				// The pruned list is written back even when no step matched.
				setSteps(steps, role);
			} catch (MetadataException ee) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), ee);
				}
			}
		}
	}
	
	/**
	 * Gives this <code>BusinessQuery</code> a new set of result items. All data
	 * items previously registered with this query are removed and the specified
	 * new items are installed.
	 * 
	 * @param pItems
	 *            A <code>List</code> of <code>DataItem</code> objects.
	 * @throws MetadataException
	 */
	public void setResultItems(List pItems) throws MetadataException {

		pItems = getDefensiveCopy(pItems);
		
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
		// Listeners are detached before clearing, so replaced items no longer notify this
		// selection. The new list is read from a copy, so a null list fails here after the old
		// items are already cleared.
		for(SelectedItem si : selectedItems) {
			si.removeListener(this);
		}
		selectedItems.clear();
		
		Iterator iterator = pItems.iterator();
		while (iterator.hasNext()) {
			DataItem item = (DataItem) iterator.next();
			SelectedItem sItem = new SelectedItem(item);
			sItem.addListener(this);
			selectedItems.add(sItem);
		}
		
		rebuildCachedItems();

		fireChangeEvent("The list of result items has changed");
	}

	/**
	 * Replaces the BusinessQuery list of selected items with the list of
	 * SelectedItems passed as a parameter to this method.
	 * 
	 * @param pItems
	 *            A List of SelectedItems.
	 * @throws MetadataException
	 */
	public void setSelectedItems(List<SelectedItem> pItems) throws MetadataException {

		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
	    // All input is checked before any change. A duplicate data item, by equals(), or a
	    // SelectedItem without a data item throws and leaves the current selection untouched.
	    if (pItems != null) {
	        Map m = new HashMap();
	        for (SelectedItem si : pItems) {
	            DataItem di = si.getItem();
	            if (di != null) {
	                if (m.containsKey(di)) {
	                    throw new MetadataException(getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt", new Object[] {di}));
	                }
	                m.put(di, null);
	            }
	            else {
	                throw new MetadataException(getMessageFormatter("DataSelectionImpl.SetSelectedItems.NullDataItem.txt"));
	            }
	        }
	        m.clear();
	    }

		for(SelectedItem si : selectedItems) {
			si.removeListener(this);
		}
		selectedItems.clear();

		// A null list clears the selection. The caller's SelectedItem instances are kept as they
		// are, not copied.
		if (pItems != null) {
			for (SelectedItem sItem : pItems) {
				sItem.addListener(this);
				selectedItems.add(sItem);
			}
		}
		
		rebuildCachedItems();

		fireChangeEvent("The list of result items has changed");
	}

	public List<SelectedItem> getSelectedItems() {
		return new ArrayList<SelectedItem>(this.selectedItems);
	}

	/**
	 * Returns a copy of the list of selected items for the given Role.
	 * @param role
	 * @return the selected items with the given role, or an empty list
	 */
	public List getSelectedItems(Role role) throws MetadataException {
		Object[] pair = (Object[]) cachedSelectedItemsByRole.get(role);
		List results = null;;
		if(pair != null) {
			// The cache stores an array per role. Index 0 holds the SelectedItems and index 1 the
			// DataItems. Callers get a copy, and an unknown role gives an empty list.
			results = ListUtils.newCOWList((List) pair[0]);
		} else {
			results = new ArrayList<SelectedItem>();
		}
		
		return results;
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered as
	 * result items.
	 * 
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getResultItems() {
		// Result items are served from the cache, so they reflect the selection only as of the
		// last rebuildCachedItems call.
		return ListUtils.newCOWList(cachedResultItems);
	}
	
	/**
	 * Gets the <code>DataItem</code> objects that are currently registered for
	 * this data selection as result items and also includes result items from
	 * the parent query.
	 * 
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getEffectiveResultItems() {
		EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();
		try {
			// A throwaway cache is used for this one call and is cleared in the finally block,
			// even when the lookup throws.
			List effectiveDataSources = effectiveObjectsCache.getEffectiveResultItems(this);
			return new ArrayList(effectiveDataSources);
		}
		finally {
			// Clear the performance caches
			effectiveObjectsCache.clear();
		}
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered for
	 * this data selection as result items and also includes result items from the parent query.
	 * 
	 * @param effectiveObjectsCache Cache of effective objects.
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectsCache) {
		List returnValue = null;
		BusinessQuery parentQuery = getParentQuery();
		// Get the BusinessQueryProperty value of this object.
		boolean ignoreParentEffectiveItems =
			this.getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);

		// If there is a parent query and the effective resources should not
		// ignore parent resources, then process the parent items
		if (parentQuery != null && ignoreParentEffectiveItems == false) {
			// Get the resource items for this query
			List resultItems = getResultItems();
			
			// Get a copy of the result items so the locally added ones don't end up in the parent list
			returnValue = ListUtils.newList(resultItems);

			// Get this sets result items + the parent's result items
			List parentResultItems = effectiveObjectsCache.getEffectiveResultItems(parentQuery);
			Iterator it = parentResultItems.iterator();
			// Loop through the parent result items and append to the child result items
			while (it.hasNext()) 
			{
				DataItem item = (DataItem)it.next();
				// Avoid duplicates in case the result items already
				// contained parent result items.
				// Even if the ids don't match, we also need to make sure that
				// the base DataItem doesn't match.
				if (returnValue.contains(item) == false) {
					boolean found = false;
					// Search in the child result items for a DataItemReference referring to the DataItem
					for (Iterator riIT = resultItems.iterator(); riIT.hasNext(); ) {
						DataItem resultItem = (DataItem)riIT.next();
						// Parent items are compared by identity against each child reference's
						// base item. A child reference to a parent item therefore hides that
						// parent item, even though equals() did not match it.
						if (resultItem instanceof DataItemReference && ((DataItemReference)resultItem).getBaseDataItem() == item) {
							found = true;
							break;
						}
					}
					if (!found) {
						returnValue.add(item);
					}
				}
			}
		}
		else {
			returnValue = this.getResultItems();
		}

		return returnValue;
	}
	
	public List getRelevantRules(@Nonnull Class type) {
		return getEffectiveRules(type);
	}
	
	public <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> type) {
		List<T> returnList = new ArrayList();
		BusinessModel businessModel = getBusinessModel();
		
		if (Governing.class.isAssignableFrom(type) ||
				DrillThroughToDetail.class.isAssignableFrom(type) ||
				RequiredDataSources.class.isAssignableFrom(type)) {

			List<T> tmpList = businessModel.getObjects(false, type);
			BusinessModel parentModel = businessModel.getParentBusinessModel();
			// Walk up the parent models until one of them holds a rule of this type
			while ((parentModel != null) && tmpList.size() == 0) {
				businessModel = parentModel;
				parentModel = businessModel.getParentBusinessModel();
				tmpList = businessModel.getObjects(false, type);			
			}
			
			int len = tmpList.size();
			if (len > 0) {
				// In the event of multiple rules, return the last one in the list.
				returnList.add(tmpList.get(len - 1));
			}
		}
		else
		{
			// Other rule types are collected with the first argument set to true, not by walking
			// the parent models as above.
			returnList = businessModel.getObjects(true, type);
		}

		return returnList;
	}

	public Role getResultItemRole(DataItem pItem) throws MetadataException {
		Role rtnVal = null;
		SelectedItem sItem = null;
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			sItem = selectedItems.get(index);
		}
		if (sItem != null) {
			rtnVal = sItem.getRole();
		} else {
			// An item that is not selected here but does appear among the effective result items,
			// for example one coming from the parent query, reports HIDDEN. Any other item yields
			// null.
			if (this.getEffectiveResultItems().contains(pItem)) {
				rtnVal = Role.HIDDEN;
			}
		}
		return rtnVal;
	}

	/**
	 * Sets the role to which a result <code>DataItem</code> is assigned.
	 * 
	 * @param pItem
	 *            The result <code>DataItem</code> whose role is set.
	 * @param role
	 *            A {@link Role} object.
	 * @throws MetadataException
	 */
	public void setResultItemRole(DataItem pItem, Role role) throws MetadataException {
		if (pItem == null) {
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		}
		
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
		SelectedItem sItem = null;
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			sItem = selectedItems.get(index);
		}
		if (sItem != null) {
			sItem.setRole(role);
		} else {
			throw new MetadataException(getMessageFormatter("BusinessQueryImplDataItemNotResult.txt"));
		}
		
		// The caches are rebuilt so that role lookups see the new role. No change event is fired
		// here.
		rebuildCachedItems();
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered with
	 * a specific role.
	 * 
	 * @param withThisRole
	 *            A <code>Role</code> object, e.g. Role.COLUMN.
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getResultItems(Role withThisRole) {
		Object[] pair = (Object[]) cachedSelectedItemsByRole.get(withThisRole);
		List results = null;
		if(pair != null) {
			results = ListUtils.newCOWList((List) pair[1]);
		} else {
			results = new ArrayList<SelectedItem>();
		}
		
		return results;
	}

	private int getIndexOfSelectedItemFor(DataItem pItem) {
		int rtnVal = -1;
		SelectedItem sItem;
		int numOfItems = selectedItems.size();
		// The loop stops at the first match. setSelectedItems rejects duplicates, so there should
		// be at most one match.
		for (int lIndex = 0; (lIndex < numOfItems) && (rtnVal == -1); lIndex++) {
			sItem = selectedItems.get(lIndex);
			DataItem selectedDataItem = sItem.getItem();

			// Each selected item is assumed to have a non-null data item. The first equal match
			// wins.
			if (selectedDataItem.equals(pItem)) {
				rtnVal = lIndex;
			}
		}
		return rtnVal;
	}

	/**
	 * @return the inputStructure
	 */
	public StructureOfData getInputStructure() {
		return super.getStructure();
	}

	/*
	 * Determine if the filter assignments are not valid by checking several
	 * reasons and if any one of them are broken, add 'reasons' to the list
	 * passed in.
	 */
	private void getReasonsFilterAssignmentsNotValid(List<Reason> reasons, StructureOfData pInputStructure) {
		// Flag Fraction of Total with operand -- not valid in Filter context
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			FilterItem aFilter = (FilterItem) iterator.next();
			List exprs = aFilter.getResources(FractionOfTotalExpression.class, 65535);
			Iterator iter2 = exprs.iterator();
			while (iter2.hasNext()) {
				FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2.next();
				String filterText = aFilter.getIdentityString();
				String filterExpressionText = aFilter.getExpression() + "";
				String offendingFoTText = fote + "";
				try {
					filterExpressionText = (StringExpressionUtil.getInstance()).getReadableText(aFilter.getExpression());
				} catch (MetadataException me) {
					_logger.warn("MetadataException encountered getting StringExpression for FOT.");
				}
				String msgKey = "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt";
				String[] args = new String[] { filterText, filterExpressionText, offendingFoTText };
				Reason reason = new Reason(aFilter, 4, 112, msgKey, args);
				reasons.add(reason);
			}
		}
		
		if (pInputStructure.isOLAP()) {
			iterator = filters.iterator();
			IdentityList filterBySelectedItem = new IdentityList();
			FilterItem filter = null;
			while (iterator.hasNext()) {
				boolean foundMatchingDataItem = false;
				filter = (FilterItem) iterator.next();

				List filterDataItems = filter.getDataItems(0);
				Iterator fdiIterator = filterDataItems.iterator();
				
				// ensure only 1 member filter is allowed per data item
				while (fdiIterator.hasNext()) {
					DataItem filterDataItem = (DataItem) fdiIterator.next();
					List<Reason> dataItemReasons = filterDataItem.getReasonsUnusable();
					if (dataItemReasons.isEmpty()) {
						// References are unwound to their base item, so a reference and its target
						// count as the same data item both for the selected-item match and for the
						// one-filter rule.
						DataItem baseDataItem = filterDataItem;
						while (baseDataItem instanceof DataItemReference) {
							baseDataItem = ((DataItemReference)baseDataItem).getBaseDataItem();
						}
						
						List sItems = getSelectedItems();
						Iterator resultIterator = sItems.iterator();
						while (resultIterator.hasNext() && !foundMatchingDataItem) {
							SelectedItem resultItem = (SelectedItem)resultIterator.next();
							DataItem resultDataItem = resultItem.getItem();
							
							// get base data item
							DataItem baseResultItem = resultDataItem;
							while (baseResultItem instanceof DataItemReference) {
								baseResultItem = ((DataItemReference)baseResultItem).getBaseDataItem();
							}
							if (baseResultItem == baseDataItem) {
								foundMatchingDataItem = true;
							}
						}
						
						// A filter on an item that is not among the selected items never counts
						// toward the one-filter-per-item rule.
						if (!foundMatchingDataItem) {
							continue;
						}

						ExpressionInterface filterExpression = filter.getExpression();

						// Only these filter kinds count toward the one-filter-per-data-item rule.
						// A business group member filter is excluded, so it can sit alongside
						// another member or time filter on the same item.
						if ((filterExpression instanceof MemberFilterExpression
								&& !(filterExpression instanceof BusinessGroupMemberFilterExpression))
								|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression 
								|| filterExpression instanceof TimeFilterNParallelPeriodsExpression 
								|| filterExpression instanceof TimeFilterNPeriodsExpression 
								|| filterExpression instanceof TimeRangeFilterExpression) {
							if (!filterBySelectedItem.contains(baseDataItem)) {
								// The first qualifying filter on a base item is recorded and
								// passes. Any later one on the same base item adds a reason, so
								// with three such filters there are two reasons.
								filterBySelectedItem.add(baseDataItem); // compared by identity of the base data item
								continue;
							}
							
							String msgKey = "DataSelectionImplOneFilterPerDataItem.fmt.txt";
							String[] args = new String[] {baseDataItem.getLabel()};
							Reason reason2 = new Reason(baseDataItem, 4, 232, msgKey, args);
							reasons.add(reason2);
						}
					}
					else {
						// An unusable filter data item contributes its own reasons and is not
						// checked further.
						reasons.addAll(dataItemReasons);
					}
				}
			}
		}
	}

	private void getReasonsRoleAssignmentsNotValid(List<Reason> reasons, StructureOfData pInputStructure) {
		List selectedItemsList = getSelectedItems();

		Iterator iterator = selectedItemsList.iterator();
		if (pInputStructure.isRelational()) {
			SelectedItem sItem;
			Role role = null;
			Role measureRole = null;
			int rowCount = 0;
			int columnCount = 0;
			DataItem dataItem = null;
			boolean testForMeasureRoleDiff = false;
			while (iterator.hasNext()) {
				sItem = (SelectedItem) iterator.next();
				role = sItem.getRole();
				dataItem = sItem.getItem();

				// Is this data item a measure (able to aggregate values)?
				boolean isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
				// Only aggregate measures with an active, non-null role take part in the
				// single-role check.
				testForMeasureRoleDiff = isMeasure && (role != null);
				// measures with an inactive role are not compared
				if (testForMeasureRoleDiff && Role.isInactiveRole(this, role)) {
					testForMeasureRoleDiff = false;
				}

				boolean unknownRole = (role != null)
						&& (role != Role.COLUMN) && (role != Role.ROW)
						&& (role != Role.BACKGROUND) && (role != Role.HIDDEN);

				if (unknownRole) {
					Reason reason = new Reason(sItem.getItem(), 3, 10, "BusinessQueryImplRoleError.txt", null);
					reasons.add(reason);
				} else if (testForMeasureRoleDiff && (role != null)) {
					// The first non-hidden measure role becomes the reference role. A hidden
					// reference role is replaced by the next measure's role.
					if ((measureRole == Role.HIDDEN) || (measureRole == null)) {
						measureRole = role;
					} else {
						// Hidden measure assigned to any role is valid
						// Compare other measure roles with saved measure level
						// role
						if ((role != Role.HIDDEN) && (role != measureRole)) {
							Reason reason = new Reason(dataItem, 3, 11, "BusinessQueryImplRoleToRoleError.txt", null);
							reasons.add(reason);
						}
					}
				}

				if (role == Role.COLUMN) {
					columnCount++;
				} else if (role == Role.ROW) {
					rowCount++;
				}
			}
			
			// Having rows but no columns is an error. Rows also require a measure whose role is an
			// output role.
			if (rowCount > 0) {
				if (columnCount == 0) {
					Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", null);
					reasons.add(reason);
				}
				if ((measureRole == null) || !Role.isOutputResultRole(this, measureRole)) {
					Reason reason = new Reason(null, 3, 204, "DataSelectionImpl.NoROLAPMeasure.txt", null);
					reasons.add(reason);
				}
			}
		} else if (pInputStructure.isOLAP()) {
			SelectedItem sItem;
			DataItem dataItem = null;
			Role role = null;
			String dimensionName = null;
			boolean inMeasureDimension = false;
			// Map of one Role per dimension
			Map dimensionMap = new HashMap();
			
			// If the map cannot be built, it stays empty and the check goes on, so the labels in
			// the messages may be incomplete.
			Map dataItemDimMap = new HashMap();
			try {
				dataItemDimMap = getDataItemDimMap(selectedItemsList);
			}
			catch (MetadataException me) {
				if (_logger.isEnabledFor(Level.WARN)) {
					_logger.warn(me.getLocalizedMessage(), me);
				}
			}

			int columnCount = 0;
			int rowCount = 0;
			while (iterator.hasNext()) {
				sItem = (SelectedItem) iterator.next();
				dataItem = sItem.getItem();
				role = sItem.getRole();

				if (role == Role.COLUMN) {
					columnCount++;
				} else if (role == Role.ROW) {
					rowCount++;
				} else if (role == Role.PAGE) {
					Reason reason = new Reason(dataItem, 3, 97, "BusinessQueryImplPageRoleError.txt", null);
					reasons.add(reason);
				}
				// Ensure there is only one measure per context
				// {Display, Column, Row} for measures
				try {
					dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
					inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);
					
					// check if dimension name is in map
					if (dimensionMap.containsKey(dimensionName)) {
						if (!inMeasureDimension) {
							// isReasonCreated and addReasonToMap prevent adding the same reason
							// code twice for a dimension.
							if (!isReasonCreated(dataItem, dimensionName, 12, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleMeasureError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 12, msgKey, args);
								reasons.add(reason);
								
								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// A second item from a non-measure dimension adds one reason per
							// dimension. The continue skips recording its role, so the dimension
							// keeps the first item's role.
							continue;
						} else {
							Role existingRole = (Role) dimensionMap.get(dimensionName);
							if ((existingRole == Role.BACKGROUND || role == Role.BACKGROUND)
									&& (role != Role.HIDDEN) && !isReasonCreated(dataItem, dimensionName, 14, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleOneMeasureError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 14, msgKey, args);
								reasons.add(reason);

								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// Hidden measure assigned to any role is valid
							// Compare other measure roles with saved measure
							// level role
							if ( ((role != null) || (existingRole != null)) && (role != Role.HIDDEN) && (role != existingRole) && !isReasonCreated(dataItem, dimensionName, 11, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleToRoleError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 11, msgKey, args);
								reasons.add(reason);

								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// A null role recorded earlier is replaced by the first non-null role.
							// The later put below may also overwrite it.
							if ((role != null) && (existingRole == null)) {
								dimensionMap.put(dimensionName, role);
							}
						}
					}

				} catch (MetadataException me) {
					// A dimension lookup failure becomes a reason for that item, and the role is
					// still recorded below under whatever dimension name was last set.
					Reason reason = new Reason(dataItem, 3, 0, me);
					reasons.add(reason);
				}

				// Hidden items never record a role, so they cannot conflict with later measures.
				if (role != Role.HIDDEN) {
					dimensionMap.put(dimensionName, role);
				}
			}
			if ((rowCount > 0) && (columnCount == 0)) {
				Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", null);
				reasons.add(reason);
			}
		}
	}

    
	private String getDataItemLabels(String dimensionName, Map dataItemDimMap) {
        StringBuffer sb = new StringBuffer();
        // Assumes the dimension is already in the map. A missing key gives a null holder.
        DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
        List dataItems = drh.getDataItems();
        Iterator iter = dataItems.iterator();
        while (iter.hasNext()) {
            DataItem item = (DataItem)iter.next();
            // Joins labels with ", " and leaves no trailing separator. For example, A, B, C gives
            // "A, B, C".
            sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel());
        }
        return sb.toString();    
    }

    private void addReasonToMap(Reason reason, DataItem dataItem, String dimensionName, Map dataItemDimMap) {
        // Adds the reason to the dimension's shared list. The dataItem parameter is not used to
        // place it.
        DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
        List reasonList = drh.getReasons();
        reasonList.add(reason);
    }
    
    private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map dataItemDimMap) {
        boolean isReasonCreated = false;
        if (dataItemDimMap.containsKey(dimensionName)) {
            DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
            List dataItems = drh.getDataItems();
            List reasons = drh.getReasons();
            // A reason counts as created when its sub-reason matches any reason stored for that
            // dimension, but only if the item is in that dimension.
            if (dataItems.contains(dataItem)) {
                Reason reason;
                for (Iterator iter = reasons.iterator(); iter.hasNext() && !isReasonCreated;) {
                    reason = (Reason)iter.next();
                    if (subReason == reason.getSubReason()) {
                        isReasonCreated = true;
                    }
                }
            }
            
        }
        return isReasonCreated;
    }
    
    private Map getDataItemDimMap(List selectedItemsList) throws
        MetadataException {
       Map dataItemDimMap = new HashMap();
       
        Iterator iter = selectedItemsList.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem)iter.next();
            DataItem dataItem = selectedItem.getItem();
            String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
            // Data items are grouped by dimension name, in selection order. Each dimension gets
            // one holder for its items and its reasons.
            if (dataItemDimMap.containsKey(dimName)) {
                DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimName);
                List dataItems = drh.getDataItems();
                dataItems.add(dataItem);
            } else {
                DataItemsReasonsHolder drh = new DataItemsReasonsHolder();
                List dataItems = drh.getDataItems();
                dataItems.add(dataItem);
                dataItemDimMap.put(dimName, drh);
            }
        }
        return dataItemDimMap;
    }
    
    private static class DataItemsReasonsHolder {
        List _dataItems = new ArrayList();
        List _reasons = new ArrayList();
        
        public DataItemsReasonsHolder() {
        }
        
        private List getDataItems() {
            return _dataItems;
        }
        
        private List getReasons() {
            return _reasons;
        }
    }

	private void getReasonsFractionOfTotalsNotValid(List<Reason> reasons,
			StructureOfData inputStructure) {
		List resultItemsList = getResultItems();
		List selectedItemsList = getSelectedItems();
		Iterator iterator = selectedItemsList.iterator();

		if (inputStructure.isRelational()) {

			boolean isRolap = false;
			Map fractionOfTotalItems = null;
			while (iterator.hasNext()) {
				SelectedItem selectedItem = (SelectedItem) iterator.next();
				Role role = selectedItem.getRole();
				// Any ROW role anywhere in the selection marks the query as ROLAP. This holds even
				// for items skipped later as background or inactive.
				if (role == Role.ROW && !isRolap) {
					isRolap = true;
				}
				// Background and inactive items are not checked for fraction-of-total use.
				if (role == Role.BACKGROUND || Role.isInactiveRole(this, role)) {
					continue;
				}
				DataItem dataItem = selectedItem.getItem();
				List foteList = getFractionOfTotalItems(dataItem);
				if (foteList != null) {
					if (fractionOfTotalItems == null) {
						fractionOfTotalItems = new HashMap();
					}
					fractionOfTotalItems.put(selectedItem, foteList);
				}
			}
			if (fractionOfTotalItems != null) {
				Iterator iter = fractionOfTotalItems.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					SelectedItem foteSelectedItem = (SelectedItem) entry
							.getKey();
					DataItem dataItem = foteSelectedItem.getItem();
					List foteList = (List) entry.getValue();

					String dataitemText = dataItem.getIdentityString();
					String expressionText = null;
					try {
						expressionText = StringExpressionUtil.getInstance()
								.getReadableText(dataItem.getExpression());

					} catch (MetadataException e) {
						// Falls back to the raw expression text so the message can still be built
						// when readable text fails.
						expressionText = "" + dataItem.getExpression();
					}
					Iterator iter2 = foteList.iterator();
					while (iter2.hasNext()) {
						FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2
								.next();
						DataItem denominator = fote.getDenominator();
						int denominatorType = fote.getDenominatorType();
						// In ROLAP, only type 0 denominators that name a data item are checked.
						// The denominator must be among the result items and must have a role.
						if (isRolap) {
							if (denominatorType == 0
									&& denominator != null) {
								if (!resultItemsList.contains(denominator)) {

									String offendingFoTText = denominator
											.getIdentityString();
									String msgKey = "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt";
									String[] args = { dataitemText,
											expressionText, offendingFoTText };
									Reason reason = new Reason(
											dataItem,
											8,
											111,
											msgKey, args);
									reasons.add(reason);
								} else {
									Role denRole = getSelectedItemRole(
											selectedItems, denominator);
									if (denRole == null) {
										String offendingFoTText = denominator
												.getIdentityString();
										String msgKey = "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt";
										String[] args = { dataitemText,
												expressionText,
												offendingFoTText };
										Reason reason = new Reason(
												dataItem,
												3,
												111,
												msgKey, args);
										reasons.add(reason);
									}
								}
							}

						} else if (denominatorType != 1) {
							String msgKey = "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt";
							String[] args = { dataitemText, expressionText };
							Reason reason = new Reason(
									dataItem,
									3,
									111, msgKey, args);
							reasons.add(reason);
						}
					}
				}
			}
		}

	}
	
	
	private Role getSelectedItemRole(List<SelectedItem> selectedItems, DataItem item){
		
		Role result = null;
		
		for( SelectedItem selectedItem : selectedItems){
			
			DataItem dataItem = selectedItem.getItem();
			
			// Matches by identity. The first matching selected item wins, and null is returned
			// when there is no match.
			if( dataItem == item ){
				result = selectedItem.getRole();
				break;
			}
		}
		return result;
	}

	protected List getFractionOfTotalItems(DataItem dataItem) {
		DataItem test = dataItem;

		// Follows reference chains down to the base item, because the fraction-of-total resources
		// live on the base item.
		while (test instanceof DataItemReference) {
			test = ((DataItemReference) test).getBaseDataItem();
		}

		return test.getResources(FractionOfTotalExpression.class,
				65535);
	}

    /** 
     * Determine whether the data selection is valid for execution
     * @return true A valid data selection may be executed.
     */
    public boolean isValid() {
        // Runs the full validation each time it is called. It is true only when no reason at all
        // is found.
        return getReasonsNotValid().size() == 0;
    }
    
    /**
     * @return a true if data retrieval results in coalesced values. This is useful for OLAP data source.
     */
    public boolean isAxisValuesCoalesced() {
        return coalescedIndicator;
    }
    
    /**
     * Builds a new cache for this one validation and always clears it afterwards, even if
     * validation throws. Effective objects therefore never carry over between calls.
     */
    public List <Reason> getReasonsNotValid() {
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache(); 
        try {
            return getReasonsNotValid(effectiveObjectCache);
        } finally { // clear the information collected during validation
            effectiveObjectCache.clear();
        }
    }
    
    public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache) {
        	
        List<Reason> reasons = new ArrayList<Reason>();
        StructureOfData structureOfData = getStructure();
        
        try {
        // Check the validity of result items and records
        
        getReasonsResultItemsNotValid(reasons, structureOfData);
        getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
        getReasonsFractionOfTotalsNotValid(reasons,structureOfData);
        
        // The size taken here is compared with the size after getConstantOnlyReasons. For example,
        // 3 reasons before and 4 after means a constant-only problem was found.
        int preConstantSize = reasons.size();
        // Records the count before the constant-only check. If that check adds any reason,
        // addReasons turns false, and join-path problems are then not reported, since they would
        // only repeat a query that cannot run anyway.
        getConstantOnlyReasons(reasons, structureOfData, effectiveObjectCache.getEffectiveResultItems(this));
        boolean addReasons = (preConstantSize == reasons.size());
        
        List joinPath = null;
        try {
             joinPath = getEffectiveJoinPath(effectiveObjectCache);
             // A null join path is only reported when no constant-only reason was added. Otherwise
             // a query made only of constants would also get an unrelated join-path reason.
             if( addReasons && joinPath == null ) {          	
            	Reason reason = new Reason(this,
							2,
							93,
							"DataSelectionImplJoinPathInvalid.txt", 
							null);
				reasons.add(reason);
             }
             
        }catch(UnsupportedOperationException e) {
        	if (_logger.isDebugEnabled()) {
        	    _logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ", e);
        	}
            // no other information on possible inability to get effective join paths
        }
        catch( MetadataException e){
        	// Reasons carried by the exception are used when there are any. A generic reason built
        	// from the exception is used only when the list is null or empty.
        	if( addReasons ){
         		List exceptionReasons = e.getReasons();
        		if( exceptionReasons != null && exceptionReasons.size() > 0){
        			reasons.addAll(exceptionReasons);
        		}
        		else{
        			Reason reason = new Reason(this,
    							2,
    							93, 
    							e);
    				reasons.add(reason);
        		}
        	}
        }
        
        // Receives joinPath even when it is null. In that case every Join is checked, not just the
        // ones on the path.
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveResultItems(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveFilters(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveGroups(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveBusinessRules(this), joinPath);
        getReasonsResultIDsNotValid(reasons);
        
        getReasonsGroupNotValid(reasons, structureOfData);
 
        getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
        getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
        getReasonsStepFilterNotValid(reasons, structureOfData);
        
        
        getReasonsRelationalDataSourcesNotValid(reasons, structureOfData, effectiveObjectCache);        
        
        } catch( MetadataUnresolvedException unresolvedException ) {
        	BusinessModelResource objectNotResolved = unresolvedException.getUnresolvedResource();
        	String msgkey = null;
        	// Repository resources and other objects use different message keys so the message can
        	// say which kind of object failed to resolve.
        	if( objectNotResolved instanceof AbstractModelRepositoryResource ) {
        		msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
        	} else {
        		msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
        	}
        	Reason reason = new Reason(
        			this,
					2,
					22, 
					msgkey,
					new String[] { objectNotResolved.getIdentityString() });
        	reasons.add(reason);
           }
        
        if(reasons.size() > 0 && _logger.isDebugEnabled()) {
        	_logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: " 
        			+ this.getIdentityString());
        	_logger.debug(" ... reasons are: "+ reasons.toString());
        	_logger.debug("State of business model family:");
        	String logthis = this.getFamilyStateDebugString();
        	_logger.debug(logthis);
        	}


        return reasons;
    }

    private void getReasonsRelationalDataSourcesNotValid(
			List<Reason> reasonsOut, StructureOfData inputStructure,
			EffectiveObjectsCache effectiveObjectCache) {

        // Data-source checks run only for non-OLAP structures. If the sources cannot be
        // determined, this is logged and no reason is added.
        if (!inputStructure.isOLAP()) {
        	 MetadataDataSource mds = new MetadataDataSource();
             try {
				mds.initializeDataForOneModel(this);

				List dataSources = mds.getUniqueDataSources(true);
				Iterator it = dataSources.iterator();
				while (it.hasNext()) {
					DataSource ds = (DataSource) it.next();
					List <Reason> reasons = ds.getReasonsUnusable();
					if (reasons.size() > 0) {
						reasonsOut.addAll(reasons);
					}
				}
			} catch (IQueryServicesException e) {
				_logger.debug(
						"Could not determine data sources for query.  Query will fail when executed.",
						e);
			}
        }

	}

	private void getReasonsResultItemsNotValid(List<Reason> reasons,
            StructureOfData inputStructure) {
		boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        if (inputStructure.equals(StructureOfData.OLAP)) {
            try {
                OLAPUtilities.findDuplicateLabels(this, reasons);
            } catch (MetadataException e) {
                if (_logger.isEnabledFor(Level.ERROR )) {
                    _logger.error(e.getLocalizedMessage());
                }
            } catch (GenerationException e) {
                if (_logger.isEnabledFor(Level.ERROR )) {
                    _logger.error(e.getLocalizedMessage());
                }
            }
        }
        
        
        int selectedCategoriesCount = 0;
        int activeCategoriesCount = 0;
        for (SelectedItem selectedItem : selectedItems ) {
            Role role = selectedItem.getRole();
            if (role == Role.ROW && !hasRow) {
                hasRow = true;
            }
            boolean isOutputResultItem = Role.isOutputResultRole(this, role);
            // At least one output-role item is needed. Without one, only the no-returned-item
            // reason is added, and the time-measure and category checks are skipped.
            if (!atleastOneVisibleItem && isOutputResultItem) {
                atleastOneVisibleItem = true;
            }
            boolean isCategory = (selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY);
            if (isCategory) {
                selectedCategoriesCount++;
            }
            if (isCategory && isOutputResultItem) {
                activeCategoriesCount++;
            }
        }

        // add reasons for result item

        for (SelectedItem selectedItem : selectedItems) {

            DataItem baseItem = selectedItem.getItem();
            ExpressionInterface expression = baseItem.getExpression();
            String startingLevelName = null;
            try {
                startingLevelName = baseItem.getStartingLevelName();
                // valid only on hierarchies...
                if (startingLevelName != null
                        && !(expression instanceof Hierarchy)) {
                    Reason reason = new Reason(this,
							2,
							228, 
							"DataSelectionImplInvalidUseOfStartingLevel.txt", 
							null);
					reasons.add(reason);
            	}
            } catch (MetadataException metadataException) {
                Reason reason = new Reason(this,
						2,
						227, metadataException);
				reasons.add(reason);
            }
        }
        
        // Relational with a ROW role means ROLAP. Relational without a ROW role is handled by the
        // branch before this one.
        boolean isRolap = hasRow && inputStructure.isRelational();
        if (atleastOneVisibleItem) {
            boolean isValid = true;
            if (inputStructure.isOLAP()) {
                isValid = checkRelativeTimeMeasure();
            }

            if (!isValid) {
                Reason reason = new Reason(this,
						2,
						203, 
						"DataSelectionImplBadTimeMeasure.txt", 
						null);
				
				reasons.add(reason);
            }
            
            if( inputStructure.isRelational() && !hasRow){
            	
	            	boolean tooManyCats = false;
	            	// Too many active categories only matters when column totals or
	            	// fraction-of-total items are also present. On its own, a high category count
	            	// is allowed here.
	            	if (activeCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY) {
		            	// Check for total calculation
		            	String totalType = getTotalType(Role.COLUMN);
		            	// Compares by reference, so only an identical string instance counts as no
		            	// totals.
		            	boolean hasTotals = totalType != null && totalType != "TOTAL_NONE";
		            	if (hasTotals) {
		            		tooManyCats = true;
		            	} else {
		            		try{
				            		//Now goes through all of the result columns looking for 
				            		//any FractionOfTotal usage
			                		List fotItems = new ArrayList();
			                		fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
				            		tooManyCats = fotItems != null && fotItems.size() > 0;
		                	}
		                	catch(GenerationException e){
		                		_logger.debug("Exception occurred when trying to get fraction of total items ", e);
		                    }
		            	}
	            	}
	            	//Too many active categories together with totals or
	            	//fraction of total makes this query invalid
	        		if(tooManyCats){
	        			Reason reason = new Reason(this,
								2,
								239, 
								"DataSelectionImpl.RelationalTooManyCategories.txt",
								null);
						reasons.add(reason);
	        		}
            	
            	
            }
            else if (isRolap) {

                // Too many categories is not allowed
                int catCount = selectedCategoriesCount;
                try {
                    ROLAPBuilderInformation rbi = new ROLAPBuilderInformation(this);
                    catCount = rbi.getCategoryCount();
                }
                catch(GenerationException e){
                    _logger.debug("Exception occurred when trying to get ROLAP builder information ", e);
                }
                if (catCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY) {
                    Reason reason = new Reason(this,
							2,
							238,
							"DataSelectionImpl.RolapTooManyCategories.txt", 
							null);
					reasons.add(reason);
                }
            
                // Now check each item for supported usage_types and functions for the ROLAP guideline
                for (SelectedItem selectedItem : selectedItems) {
                    DataItem dataItem = selectedItem.getItem();
                    Role role = selectedItem.getRole();
                    if (Role.isOutputResultRole(this, role)) {
                        DataItemActionType usage = dataItem.getUsage();
                        // For ROLAP output items, only aggregate and category usages are allowed.
                        boolean usageIsNotSupport = (!usage.equals(DataItemActionType.USAGE_AGGREGATE) && !usage.equals(DataItemActionType.USAGE_CATEGORY));
                        if (usageIsNotSupport) {
                            //invalid usage type found
                            String msgKey = "DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt";
                            String itemText = dataItem.getLabel();
                            String[] args={itemText, usage.toString(), role + ""};
                            Reason reason = new Reason( dataItem,
								2,
								205, 
								msgKey, 
								args);
							reasons.add(reason);                            
                        }
                        else if (usage.equals(DataItemActionType.USAGE_AGGREGATE)){
                            Function itemFunction = dataItem.getAggregationType();
                            // An aggregate with no aggregation type is not checked against the
                            // ROLAP function list.
                            if (itemFunction != null) {
								FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();
								if(!DataRetrievalUtil.isValidROLAPAggregation(itemFunctionID)) {
		                            String msgKey="DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt";                                
		                            String itemText = dataItem.getLabel();
		                            String[] args = {itemText, usage.toString()};       
		                            Reason reason = new Reason( dataItem,
									2,
									206, 
									msgKey, 
									args);
								
								reasons.add(reason);
	                            }
							}
						}
                    }
                }
            }            
        } else {
            Reason reason = new Reason(this,
					2,
					72,
					"DataSelectionImplNoReturnedResultItem.txt", null);
			reasons.add(reason);
        }
    }
    
    // common code for all cases to collect unusable
    private void addReasonsUnusable(List<Reason> reasons, List bmos, List joinPath) {
    	Iterator it = bmos.iterator();
        while( it.hasNext() ) {
            BusinessModelObject bmo = (BusinessModelObject)it.next();
            // With a known join path, joins off the path are skipped because the query never uses
            // them. With a null path, all joins are checked.
            if( joinPath != null && bmo instanceof Join) {
                if( !joinPath.contains(bmo) ) {
                    continue;
                }
            }
            List<Reason> thisObjectsReasons = bmo.getReasonsUnusable();
            reasons.addAll( thisObjectsReasons );
    	}
    }
 
    /*
     * Reports selected items whose result set IDs collide: either the same data item
     * selected more than once, or different data items sharing a result set ID.
     */
    private void getReasonsResultIDsNotValid(List reasons) {
        Map resultItemMap = new HashMap();
        
        for (SelectedItem selectedItem : selectedItems){
            DataItem resultItem = selectedItem.getItem();
            String resultSetID = resultItem.getResultSetID();
            
            String upperResultSetID = null;
            

            // A null result set ID is used as a null map key. So a second item with a null ID
            // collides with the first and is reported.
            if (resultSetID != null) {
                // Result set id is case-insensitive, so
                // always convert to upper case to let java do the comparison

                upperResultSetID = resultSetID.toUpperCase();
            }
            
            // Only the first item seen for an ID is stored. With three items on one ID, the second
            // and third each get a reason against the first.
            DataItem di = (DataItem)resultItemMap.get(upperResultSetID);
            if ( di != null) {
                Reason reason = null;
                // Uses identity, not equals. The same object selected twice is reported as a
                // repeat, while a different object sharing the ID is reported as a collision.
                if (di == resultItem ) {
                    reason = new Reason(resultItem,
							2,
							24, 
							"BusinessQueryImplSameDataItemMultiple.txt", 
							null);
				} else {
					// Different data item, same result ID
					reason = new Reason(resultItem,
							2,
							23, 
							"BusinessQueryImplMultipleDataItemInQuery.txt", 
							null);
				}
				reasons.add(reason);
            } else {
                // Otherwise, add.
                resultItemMap.put(upperResultSetID, resultItem);
            }
        }
    }
    

    /**
     * Add reasons for invalid groups in an OLAP query.
     */

    private void getReasonsGroupNotValid(List<Reason> reasons, StructureOfData inputStructure) {
        List<BusinessGroup> effectiveGroups = getEffectiveGroups();

        // GROUPED_MEASURES groups may not contain another group 
        if (inputStructure.equals(StructureOfData.OLAP)) {
			Reason reason = null;
			for (BusinessGroup bg : effectiveGroups) {
				if (bg.getType() == BusinessGroup.Type.GROUPED_MEASURES) {
					// A grouped-measures group that contains any other group is reported once for
					// each such group.
					if (bg.getContainedGroups().size() > 0) {
						reason = new Reason(this,
								2,
								249,
								"DataSelectionImpl.NestedMeasureGroup.txt",
								null);
						reasons.add(reason);
					}
				}
			}

	        // are the groups valid?
	        getReasonsGroupedMeasuresNotValid(reasons, effectiveGroups);
        }
    }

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
	private List _explicitJoinPath = new ArrayList();

	// Each role maps to a pair: [0] its selected items, [1] the data items of those selections.
	private void rebuildCachedItems() {
		// Lists in existing entries are cleared in place rather than replaced, so a role that no
		// longer has selections keeps an entry with two empty lists.
		if (this.cachedSelectedItemsByRole == null) {
			this.cachedSelectedItemsByRole = new HashMap();
		} else {
			Set cachedValues = this.cachedSelectedItemsByRole.entrySet();
			Iterator entryIterator = cachedValues.iterator();

			while (entryIterator.hasNext()) {
				Map.Entry entry = (Map.Entry) entryIterator.next();
				Object[] value = (Object[]) entry.getValue();
				((List) value[0]).clear();
				((List) value[1]).clear();
			}
		}

		// The list is cleared rather than reassigned, so holders of the old reference see the
		// rebuilt contents.
		if (this.cachedResultItems == null) {
			this.cachedResultItems = ListUtils.newCOWList(this.selectedItems.size());
		} else {
			this.cachedResultItems.clear();
		}

		Iterator itemIterator = this.selectedItems.iterator();

		while (itemIterator.hasNext()) {
			SelectedItem item = (SelectedItem) itemIterator.next();
			this.cachedResultItems.add(item.getItem());
			Role role = item.getRole();
			Object[] list = (Object[]) this.cachedSelectedItemsByRole.get(role);
			if (list == null) {
				list = new Object[2];
				list[0] = ListUtils.newCOWList();
				list[1] = ListUtils.newCOWList();
				this.cachedSelectedItemsByRole.put(role, list);
			}

			((List) list[0]).add(item);
			((List) list[1]).add(item.getItem());
		}

	}

	/**
	 * Also used as the XML element name that holds this model's definition.
	 */
	protected String getDefinitionElementName() {
		return "DataSelection";
	}

	/**
	 * Returns "MODEL_ELEMENT" mapped to the written element and "REFERENCED_INFOMAPS" mapped to
	 * the info maps it references. The options are checked before anything is written, so a bad
	 * option leaves the parent element untouched.
	 */
	public Map write(Element parentElement, Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
		if (parentElement == null) {
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		} else {
			validateBusinessQueryWriteOptions(writeOptions);
			AbstractModel.ModelWritingResults internalResults = writeAsInlineXMLUnder(parentElement, writeOptions);
			HashMap resultMap = new HashMap();
			resultMap.put("MODEL_ELEMENT", internalResults.getElement());
			resultMap.put("REFERENCED_INFOMAPS", internalResults.getReferencedInfoMaps());
			return resultMap;
		}
	}

	/**
	 * A null or empty map is accepted. A null value passes for any option; any other value must be
	 * an instance of the option's associated class, else IllegalArgumentException names the
	 * value's class and the option's ordinal.
	 */
	public static void validateBusinessQueryWriteOptions(Map<QueryWriteOption, Object> writeOptions) {
		if (writeOptions != null && writeOptions.size() > 0) {
			Iterator optionIterator = writeOptions.keySet().iterator();

			while (optionIterator.hasNext()) {
				QueryWriteOption option = (QueryWriteOption) optionIterator.next();
				Object obj = writeOptions.get(option);
				if (obj != null && !option.getAssociatedClass().isInstance(obj)) {
					String msg = getMessage("DataSelectionImpl.InvalidWriteOptionsDefined.fmt.txt", new Object[]{obj.getClass().getName(), Integer.valueOf(option.ordinal())});
					throw new IllegalArgumentException(msg);
				}
			}

		}
	}

	/**
	 * Attributes left at their default (SORT_NONE, "TOTAL_NONE", VISUAL_VALUES,
	 * TOTAL_ROW_BOTTOM_COLUMN_RIGHT, coalesced true) are not emitted. consumeAttributes supplies
	 * those same defaults, so a write then read gives back the same values.
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttrWithEmptyDefault(thisElement, "emptyDataFormat", this.emptyDataFormat);

		if (this.sortRowDirection != null && !this.sortRowDirection.equals(BusinessQueryActionType.SORT_NONE)) {
			setEnumAttr(thisElement, "sortRowType", this.sortRowDirection);
		}

		if (this.sortColumnDirection != null && !this.sortColumnDirection.equals(BusinessQueryActionType.SORT_NONE)) {
			setEnumAttr(thisElement, "sortColumnType", this.sortColumnDirection);
		}

		if (this.totalRowType != null && !this.totalRowType.equals("TOTAL_NONE")) {
			setAttr(thisElement, "totalRow", this.totalRowType);
		}

		if (this.totalColumnType != null && !this.totalColumnType.equals("TOTAL_NONE")) {
			setAttr(thisElement, "totalColumn", this.totalColumnType);
		}

		if (this.totalMode != null && !this.totalMode.equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
			setEnumAttr(thisElement, "totalMode", this.totalMode);
		}

		if (this.totalLocation != null && !this.totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
			setEnumAttr(thisElement, "totalLocation", this.totalLocation);
		}

		// Written only when false, because the reader treats a missing attribute as true.
		if (!this.coalescedIndicator) {
			setBooleanAttr(thisElement, "axisOLAPCoalesced", this.coalescedIndicator);
		}

		setAttr(thisElement, "subTotalRowLabel", this.subTotalRowLabel);
		setAttr(thisElement, "subTotalColumnLabel", this.subTotalColumnLabel);
		setAttr(thisElement, "grandTotalRowLabel", this.grandTotalRowLabel);
		setAttr(thisElement, "grandTotalColumnLabel", this.grandTotalColumnLabel);
		// The child groups are written in the same order consumeRelatedObjects reads them back.
		this.writeOLAPSortCriteria(this.sortRowCriteria, thisElement, writingContext, "OLAPQuerySortRowCriteria");
		this.writeOLAPSortCriteria(this.sortColumnCriteria, thisElement, writingContext,
				"OLAPQuerySortColumnCriteria");
		writeRelatedObjects(this._rowSteps, thisElement, writingContext, "RowSteps");
		writeRelatedObjects(this._columnSteps, thisElement, writingContext, "ColumnSteps");
		writeDisabledActions(this._disabledActions, thisElement, writingContext);
		writeRelatedObjects(this.selectedItems, thisElement, writingContext, "SelectedItems");
		writeRelatedObjects(this.sortOrderPrecedence, thisElement, writingContext, "SortOrderPrecedence");
		writeRelatedObjects(this.filters, thisElement, writingContext, "Filters");
		// Omitted when there is nothing to persist; consumeRelatedObjects then makes a fresh
		// QueryProperties.
		if (this.queryProperties.containsPersistableValues()) {
			writeRelatedObject(this.queryProperties, thisElement, writingContext, "QueryProps");
		}

		writeRelatedObjects(this._explicitJoinPath, thisElement, writingContext, "ExplicitJoinPath");
		this._queryPrompts.writeDefinition(thisElement, writingContext);
	}

	private static void writeDisabledActions(List actions, Element element, WritingContext writingContext) throws MetadataException {
		if (actions != null && actions.size() > 0) {
			setEnumListAttr(element, "disabledActions", actions);
		}
	}

	/**
	 * Any data locale raises the written model version to at least VERSION_92M3, so older readers
	 * that cannot handle it reject the document.
	 */
	protected void writeDataLocale(Locale locale, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
		if (locale != null) {
			writingContext.adjustModelVersion(ModelVersion.VERSION_92M3);
		}

		super.writeDataLocale(locale, parentNode, writingContext, newSubelementName);
	}

	/**
	 * An empty folder with no label, no description and no localized labels or descriptions is
	 * skipped, so the model version stays unchanged. Any other folder raises it to VERSION_93a.
	 */
	void writeFolder(MapFolder folder, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
		if (folder != null) {
			if (folder.isEmpty()) {
				String label = folder.getLabel();
				String description = folder.getDescription();
				LocalizableString descriptions = folder.getDescriptions();
				LocalizableString labels = folder.getLabels();
				if ((label == null || label.length() == 0) && (description == null || description.length() == 0) && (descriptions == null || descriptions.getLocales().size() == 0 && descriptions.getDefaultLocale() == null) && (labels == null || labels.getLocales().size() == 0 && labels.getDefaultLocale() == null)) {
					return;
				}
			}

			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
			super.writeFolder(folder, parentNode, writingContext, newSubelementName);
		}
	}

	/**
	 * Null criteria are skipped. If every entry is null, or the list is empty, no relationship
	 * element is written.
	 */
	private void writeOLAPSortCriteria(List criteria, Element thisElement, WritingContext writingContext, String relationshipElement) throws MetadataException {
		if (criteria != null && criteria.size() > 0) {
			List critPersistors = new ArrayList();

			for (int i = 0; i < criteria.size(); ++i) {
				Object oneCriteria = criteria.get(i);
				if (oneCriteria != null) {
					PersistenceProvider persistor = PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(oneCriteria);
					critPersistors.add(persistor);
				}
			}

			if (critPersistors.size() > 0) {
				writeRelatedObjects(critPersistors, thisElement, writingContext, relationshipElement);
			}

		}
	}

	/**
	 * Both missing total attributes fall back to "TOTAL_NONE" to match what writeDefinition leaves
	 * out.
	 */
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		this.emptyDataFormat = attrsProvider.consumeAttrEmptyDefault("emptyDataFormat");
		this.sortRowDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortRowType", BusinessQueryActionType.SORT_NONE);
		this.sortColumnDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortColumnType", BusinessQueryActionType.SORT_NONE);
		this.totalLocation = BusinessQueryTotalLocationType.consumeValue(attrsProvider, "totalLocation", BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT);
		this.totalMode = BusinessQueryTotalModeType.consumeValue(attrsProvider, "totalMode", BusinessQueryTotalModeType.VISUAL_VALUES);
		this.coalescedIndicator = attrsProvider.consumeBooleanAttr("axisOLAPCoalesced", true);
		this.totalRowType = attrsProvider.consumeAttrAndInternResult("totalRow");
		if (this.totalRowType == null) {
			this.totalRowType = "TOTAL_NONE";
		}

		this.totalColumnType = attrsProvider.consumeAttrAndInternResult("totalColumn");
		if (this.totalColumnType == null) {
			this.totalColumnType = "TOTAL_NONE";
		}

		this.subTotalRowLabel = attrsProvider.consumeAttr("subTotalRowLabel");
		this.subTotalColumnLabel = attrsProvider.consumeAttr("subTotalColumnLabel");
		this.grandTotalRowLabel = attrsProvider.consumeAttr("grandTotalRowLabel");
		this.grandTotalColumnLabel = attrsProvider.consumeAttr("grandTotalColumnLabel");
		this._disabledActions = consumeDisabledActions(attrsProvider);
	}

	/**
	 * Lists are replaced by what the holder returns rather than merged into the existing ones.
	 * Prompts are created here if absent, since writeDefinition depends on them.
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		this.sortRowCriteria = riHolder.consumeForeignObjects("OLAPQuerySortRowCriteria", null);
		this.sortColumnCriteria = riHolder.consumeForeignObjects("OLAPQuerySortColumnCriteria", null);
		this._rowSteps = riHolder.consumeObjects("RowSteps", StepInterface.class);
		this._columnSteps = riHolder.consumeObjects("ColumnSteps", StepInterface.class);
		this.selectedItems = riHolder.consumeObjects("SelectedItems", SelectedItem.class);
		this.sortOrderPrecedence = riHolder.consumeObjects("SortOrderPrecedence", DataItem.class);
		this.filters = riHolder.consumeObjects("Filters", FilterItem.class);
		this.queryProperties = (QueryProperties) riHolder.consumeObject("QueryProps");
		if (this.queryProperties == null) {
			this.queryProperties = new QueryProperties();
		}

		this._explicitJoinPath = riHolder.consumeObjects("ExplicitJoinPath", Join.class);
		if (this._queryPrompts == null) {
			this._queryPrompts = new QueryPrompts(this);
		}

		this._queryPrompts.consumeRelatedObjects(riHolder);
	}

	/**
	 * Never returns null, so later contains and add calls on the list are always possible.
	 */
	private static List consumeDisabledActions(AttributesProvider attrsProvider) {
		List out = AbstractEnumerationObject.consumeCommaList(attrsProvider, "disabledActions", BusinessQueryActionType.class);
		if (out == null) {
			out = new ArrayList(0);
		}

		return out;
	}

	/**
	 * The "ver" attribute chooses the v2 or v1 reader. reuseModels is passed to either reading
	 * context.
	 */
	public static DataSelection readInNewDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService, Element dataSelectionElement, Map reuseModels) throws MetadataException {
		DataSelectionImpl out = new DataSelectionImpl(session, iqService);
		ModelVersion ver = getModelVersionAttr(dataSelectionElement, "ver");
		boolean v2XML = out.checkModelVersion(ver);
		if (v2XML) {
			ReadingContextV2 readingContext = new ReadingContextV2(out);
			readingContext.setModelsToReuse(reuseModels);
			out.readV2(dataSelectionElement, readingContext);
		} else {
			DataSelectionReadingContext readingContext = new DataSelectionReadingContext(out, reuseModels);
			out.readV1(dataSelectionElement, readingContext);
		}

		return out;
	}

	protected void readV2(Element thisElement, ReadingContextV2 readingContext) throws MetadataException {
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
		pushXMLAndPostProcess(thisElement, xmlHandler, readingContext);
	}

	/**
	 * Caches are rebuilt only after every related object has been consumed, because selectedItems
	 * is replaced wholesale during consumption.
	 */
	protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException {
		super.postPopulationProcessing(readingContext);
		this.rebuildCachedItems();
		this.initializeValidActions();
		AbstractModel pModel = this.getParent();
		if (pModel != null) {
			pModel.addParentToChildLink(this);
		}

	}

	/**
	 * Model references and external dependencies are resolved before the superclass reads its
	 * definition, which may depend on them.
	 */
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		this.setIdentity(getAttr(thisElement, "bmid"));
		List modelRefs = v1_readItemListUnderSubelement(thisElement, readingContext, "ReferencedBusinessModels", new Class[]{AbstractModelReference.class});
		((DataSelectionReadingContext) readingContext).trustedSetModelReferences(modelRefs);
		this.resolveReferencedModelV1((DataSelectionReadingContext) readingContext);
		this.readExternalReferencesV1(thisElement, readingContext);
		this.resolveExternalDependenciesV1(readingContext);
		super.readDefinitionV1(thisElement, readingContext);
		this.initializeValidActions();
		this.emptyDataFormat = getAttr(thisElement, "emptyDataFormat");
		String actionType = null;
		actionType = getAttr(thisElement, "sortRowType");
		if (actionType != null) {
			this.sortRowDirection = BusinessQueryActionType.fromPersistentForm(actionType);
		}

		actionType = getAttr(thisElement, "sortColumnType");
		if (actionType != null) {
			this.sortColumnDirection = BusinessQueryActionType.fromPersistentForm(actionType);
		}

		// Unlike the v2 path there is no "TOTAL_NONE" fallback, so a missing attribute leaves
		// these null. writeDefinition null-checks them and so skips them.
		this.totalRowType = getAttr(thisElement, "totalRow");
		this.totalColumnType = getAttr(thisElement, "totalColumn");
		// The v1 attribute names use "Format" where v2 uses "Label".
		this.subTotalRowLabel = getAttr(thisElement, "subTotalFormatRow");
		this.grandTotalRowLabel = getAttr(thisElement, "grandTotalFormatRow");
		this.subTotalColumnLabel = getAttr(thisElement, "subTotalFormatColumn");
		this.grandTotalColumnLabel = getAttr(thisElement, "grandTotalFormatColumn");
		this.sortRowCriteria.clear();
		Element sortRowCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaRowList");
		if (sortRowCriteriaListElement != null) {
			List criteriaRowElements = getSubelements(sortRowCriteriaListElement);
			Iterator it = criteriaRowElements.iterator();

			while (it.hasNext()) {
				Element oneRowCriteriaElement = (Element) it.next();
				List oneRowCriteria = new ArrayList();
				int index = 0;

				// Collect rowCrit0, rowCrit1, ... until the first missing attribute
				while (index != -1) {
					String attrValue = getAttr(oneRowCriteriaElement, "rowCrit" + index);
					if (attrValue == null) {
						index = -1;
					} else {
						oneRowCriteria.add(attrValue);
						++index;
					}
				}

				// One value is stored as a plain String and several as a String[]. An element with
				// no rowCrit0 gives an empty String[0].
				int size = oneRowCriteria.size();
				Object obj = null;
				int i;
				if (size == 1) {
					obj = oneRowCriteria.get(0);
				} else {
					String[] array = new String[size];

					for (i = 0; i < size; ++i) {
						array[i] = (String) oneRowCriteria.get(i);
					}

					obj = array;
				}

				this.sortRowCriteria.add(obj);
			}
		}

		// The whole expression list is added as one criterion, while SortCriteriaRowExp items
		// below are added one by one.
		List criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExpList", new Class[]{ExpressionInterface.class});
		if (criteriaRowElementDataItems.size() > 0) {
			this.sortRowCriteria.add(criteriaRowElementDataItems);
		}

		criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExp", new Class[]{ExpressionInterface.class});
		this.sortRowCriteria.addAll(criteriaRowElementDataItems);
		Element sortColumnCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaColumnList");
		this.sortColumnCriteria.clear();
		if (sortColumnCriteriaListElement != null) {
			List criteriaColumnElements = getSubelements(sortColumnCriteriaListElement);
			Iterator it = criteriaColumnElements.iterator();

			while (it.hasNext()) {
				Element oneColumnCriteriaElement = (Element) it.next();
				List oneColumnCriteria = new ArrayList();
				int index = 0;

				// Collect colCrit0, colCrit1, ... until the first missing attribute
				while (index != -1) {
					String attrValue = getAttr(oneColumnCriteriaElement, "colCrit" + index);
					if (attrValue == null) {
						index = -1;
					} else {
						oneColumnCriteria.add(attrValue);
						++index;
					}
				}

				int size = oneColumnCriteria.size();
				Object obj = null;
				int i;
				if (size == 1) {
					obj = oneColumnCriteria.get(0);
				} else {
					String[] array = new String[size];

					for (i = 0; i < size; ++i) {
						array[i] = (String) oneColumnCriteria.get(i);
					}

					obj = array;
				}

				this.sortColumnCriteria.add(obj);
			}
		}

		List criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExpList", new Class[]{ExpressionInterface.class});
		if (criteriaColumnDataItems.size() > 0) {
			this.sortColumnCriteria.add(criteriaColumnDataItems);
		}

		criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExp", new Class[]{ExpressionInterface.class});
		this.sortColumnCriteria.addAll(criteriaColumnDataItems);
		this._rowSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "RowSteps", new Class[]{StepInterface.class});
		this._columnSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "ColumnSteps", new Class[]{StepInterface.class});
		Element actionElement = getFirstSubelementNamed(thisElement, "SupportedActions");
		if (actionElement != null) {
			NamedNodeMap map = actionElement.getAttributes();
			int mapCount = map.getLength();

			for (int index = 0; index < mapCount; ++index) {
				Node attrNode = map.item(index);
				// 2 is the DOM attribute node type
				if (attrNode.getNodeType() == 2) {
					String nodeName = attrNode.getNodeName();
					BusinessQueryActionType action = BusinessQueryActionType.fromPersistentForm(nodeName);
					if (action != null) {
						boolean actionEnabled = getBooleanAttr(actionElement, nodeName, false);
						// Only actions that are present and false are disabled. Unknown attribute
						// names and duplicates are ignored, and the disabled list is never cleared
						// first.
						if (!actionEnabled && !this._disabledActions.contains(action)) {
							this._disabledActions.add(action);
						}
					}
				}
			}
		}

		this.readResultItemsV1(getFirstSubelementNamed(thisElement, "ResultItems"), readingContext);
		this.sortOrderPrecedence = v1_readItemListUnderSubelement(thisElement, readingContext, "SortOrderPrecedence", new Class[]{DataItem.class});
		this.filters = v1_readItemListUnderSubelement(thisElement, readingContext, "Filters", new Class[]{FilterItem.class});
		this.readQueryPropertiesV1(getFirstSubelementNamed(thisElement, "QueryProperties"));
		if (this._queryPrompts == null) {
			this._queryPrompts = new QueryPrompts(this);
		}

		this._queryPrompts.readQueryPrompts(getFirstSubelementNamed(thisElement, "QueryEntity"));
	}

	protected void resolveExternalDependenciesV1(ReadingContext resolutionContext) throws MetadataException {
		this.resolveExternalItemReferences(resolutionContext);
	}

	/**
	 * Unlike postPopulationProcessing, this does not check getParent for null.
	 */
	protected void postReadV1(ReadingContext readingContext) throws MetadataException {
		this.rebuildCachedItems();
		this.getParent().addParentToChildLink(this);
	}

    /** Resolves the first model referenced by the reading context, reading it if it cannot be reused,
     *  and makes it the parent of this data selection.
     *  @param readingContext The context of the current read.
     *  @return AbstractModel The referenced model, or null if there is none.
     */
    private AbstractModel resolveReferencedModelV1(DataSelectionReadingContext readingContext) throws MetadataException {
        AbstractModel referencedModel = null;

        List modelRefs = readingContext.trustedGetModelReferences();

        // Only the first model reference is used; any further references are ignored here.
        if (modelRefs.size() > 0) {
            AbstractModelReference modelRef = (AbstractModelReference) modelRefs.get(0);

            // reuse the instance of the referenced model if the reading context already has one
            referencedModel = readingContext.getModelToReuse(modelRef);

            if (referencedModel == null) {
                referencedModel = readFromLocationV1(modelRef, readingContext);

                // A reference that is neither reusable nor readable is fatal, and the message
                // includes the models that were available for reuse.
                if (referencedModel == null) {
                    String modelIDWeNeed = modelRef.getReferencedContainerIdentity();
                    throw new MetadataException(getMessageFormatter("BusinessModelImplModelReadFailed.fmt.txt",
                            new Object[] { modelIDWeNeed, modelRef.getReferencedContainerIdentity(), readingContext.getModelReferencesOfModelsToReuse() }));
                }

                // A freshly read referenced model is frozen; reused models are left as the reading
                // context holds them.
                referencedModel.markContainerAndContentsNeverChangeable();
            }
        }

        // hook up the parent with the referenced model so that we can find the referenced model later
        setParent(referencedModel);
        return referencedModel;
    }

    /** Use a resolver to get external referenced objects. */
    protected void resolveExternalItemReferences(ReadingContext resolutionContext) throws MetadataException {
        DataSelectionExternalResourceResolver handler = new DataSelectionExternalResourceResolver(resolutionContext);
        handler.bindExternalResources();
    }

    /** Reads the result items and adds them, in order, to the selected items.
     * @param resultItemsElement 
     * @throws MetadataException 
     */
    private void readResultItemsV1(Element resultItemsElement, ReadingContext readingContext) throws MetadataException {
        if (resultItemsElement != null) {
            List kidElements = getSubelements(resultItemsElement);
            Iterator it = kidElements.iterator();
            Element kidElement = null;
            while (it.hasNext()) {
                kidElement = (Element) it.next();
                DataItem di = (DataItem) readingContext.readModelElement(kidElement);

                String roleAttr = getAttr(kidElement, "role");
                Role role = null;
                if (roleAttr != null) {
                    role = Role.fromPersistentForm(roleAttr);
                }
                // the format type is 1 when a formatType attribute is present, 0 otherwise
                int formatType = 0;
                String formatTypeAttr = getAttr(kidElement, "formatType");
                if (formatTypeAttr != null) {
                    // Only the presence of the attribute matters; its value is never read.
                    formatType = 1;
                }

                // create a selected item  
                SelectedItem selectedItem = new SelectedItem(di, role, formatType);

                // Listening lets propertyChange rebuild the cached items when a selected item
                // changes.
                selectedItem.addListener(this);
                readingContext.addItemCreatedDuringRead(selectedItem);
                selectedItems.add(selectedItem);
            }

            // rebuild the cached items from the new selected items
           rebuildCachedItems();
        }
    }

    /** Read the QueryProperties.
     * @param queryPropertiesElement
     * @throws MetadataException 
     */
    private void readQueryPropertiesV1(Element queryPropertiesElement) throws MetadataException {
        if (queryPropertiesElement != null) {
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_DISTINCT_VALUES);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
        }
    }

    /** Reads a boolean property from the element (false when absent) and stores it in the query properties.
     * @param element
     * @param property
     * @throws MetadataException 
     */
    protected void getAndSetPropertyValue(Element element, BusinessQueryProperty property) throws MetadataException {
        // An absent attribute stores false, so reading always overwrites any earlier value of the
        // property.
        boolean bool = getBooleanAttr(element, property.getPersistentForm(), false);
        this.queryProperties.set(property, bool);
    }

    // Sets the valid actions for a relational or OLAP input structure
    private void initializeValidActions() {
        StructureOfData inputStructure = getInputStructure();
        // A structure that is neither relational nor OLAP leaves the valid actions unchanged.
        if (inputStructure.isRelational()) {
            this.validActions = new ArrayList(VALID_RELATIONAL_ACTIONS);
        } else if (inputStructure.isOLAP()) {
            this.validActions = new ArrayList(VALID_OLAP_ACTIONS);
        }
    }

    // Listener Support
    /**  Determine if the change to the referenced object is one we care about.
     * (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Object objThatChanged = event.getSource();
        if (objThatChanged != null) {
            // an item that we care about changed.
            List bmos = this.getAllExplicitlyReferencedBusinessModelObjects();
            // Referenced business objects are checked first, so a selected item in that list fires
            // the generic message and the cached items are not rebuilt.
            if (bmos.contains(objThatChanged)) {
                this.fireChangeEvent("An object referenced by the BusinessQuery has changed");
            }
            // check to see if a selected item changed.
            else if (objThatChanged instanceof SelectedItem) {
                // propagate the change and rebuild the cached items
                this.fireChangeEvent(event.getPropertyName());
                rebuildCachedItems();
            }
        }
    }

    /** Given a list of business objects, add in the data sources of the columns that the business items use. 
      */
    private void addDataSources(List dataSources, List bmos) throws MetadataException {
        for (int i = 0; i < bmos.size(); i++) {
            Object obj = bmos.get(i);
            if (obj instanceof BusinessItem) {
                BusinessItem bmi = (BusinessItem) obj;
                // 65531 is passed as the resource search flags unchanged; columns reached this way
                // supply the data sources of each business item.
                List columns = (bmi.getResources(QualifiedColumn.class, 65531));

                for (int j = 0; j < columns.size(); j++) {
                    QualifiedColumn column = (QualifiedColumn) columns.get(j);

                    DataSource dataSource = column.getDataSource();
                    // Data sources keep the order in which they were first found and appear once
                    // each; non business items in bmos are ignored.
                    if (!dataSources.contains(dataSource)) {
                        dataSources.add(dataSource);
                    }
                }
            }
        }
    }

    /** Generate the list of effective data sources.
     * @param filters The effective filters, or null to get them from the cache.
     * @return The ordered list of effective data sources.
     */
    private List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache, List<FilterItem> filters) throws MetadataException {
        List<DataSource> dataSources = new ArrayList<DataSource>();

        // STEP 1   Find the required data sources. These are data sources that must be included regardless
        // of what items are in the query.
        List<DataSource> requiredDataSources = findRequiredDataSources(effectiveObjectCache);
        // Required data sources are added first so they lead the result regardless of what the
        // query items reference.
        if (requiredDataSources!=null){
            addButNoDuplicates(dataSources, requiredDataSources);
        }
        

        // STEP 2a   If we are relational then create a join path.
        if (this.getStructure().isRelational()) {

            // A null filter list means the caller has none at hand, so the effective filters are
            // taken from the cache.
            if (filters == null) {
                filters = effectiveObjectCache.getEffectiveFilters(this);
            }

            JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
            joinPathGenerator.generateJoinPath(filters, effectiveObjectCache);
            // Join path data sources are added before those of result items, sort precedence,
            // filters and business rules, which fixes their order in the returned list.
            Utils.addButNoDuplicates(dataSources, joinPathGenerator.getUniqueDataSources());

            // add data sources for all resultItems, sort precedence and filters to the data source list
            addDataSources(dataSources, effectiveObjectCache.getEffectiveResultItems(this));
            addDataSources(dataSources, effectiveObjectCache.getEffectiveSortOrderPrecedence(this));
            addDataSources(dataSources, filters);

            // Process business rules.
            addDataSources(dataSources, effectiveObjectCache.getEffectiveBusinessRules(this));
        }
        // STEP 2b  If we are non relational then get the data sources referenced by the query
        else {
            // Non relational structures take no join path and no per item columns; every
            // referenced data source, following links, is used.
            Utils.addButNoDuplicates(dataSources, this.getObjects(/* follow links*/true,
                                                                         DataSource.class));
        }

        return dataSources;
    }


    /** Generate the list of effective data sources.
     * @return A new ordered list of effective data sources.
     */
    public final List /*DataSource*/getEffectiveDataSources() throws MetadataException
    {
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

        try {
            // The cache lives only for this call; the returned list is a new copy so callers do
            // not hold a list owned by the cache after it is cleared.
            List<DataSource> effectiveDataSources = effectiveObjectCache.getEffectiveDataSources(this);

            // create a brand new list that'll be returned
            return new ArrayList<DataSource>(effectiveDataSources);
        } finally {
            // we made the cache just for this call so clear it out to discard it.
            effectiveObjectCache.clear();
        }
    }

    public List<DataSource> getEffectiveDataSources( EffectiveObjectsCache effectiveObjectCache ) throws MetadataException
    {
        return getEffectiveDataSources(effectiveObjectCache, null);
    }


    /** Generate the effective join path.
     * @return The list of joins, empty if there is none.
     */
    public final List /*JoinPath*/getEffectiveJoinPath() throws MetadataException {
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
            List<Join> effectiveJoinPath = getEffectiveJoinPath(effectiveObjectCache);
            return effectiveJoinPath;
        } finally {
            effectiveObjectCache.clear();
        }
    }

    /** Generate the effective join path.
     * @return The list of joins, empty if the structure is not relational or no joins were generated.
     */
    public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
        List<Join> joinPath = new ArrayList<Join>();

        //we only need a join path for relational datasources 
        if (this.getStructure().isRelational()) {
            JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
            List joinPath2 = joinPathGenerator.generateJoinPath(effectiveObjectCache);
            // only use the generated path if it holds joins
            if (joinPath2.size() > 0 && joinPath2.get(0) instanceof Join) {
                joinPath = joinPath2;
            }
        }
        return joinPath;
    }

    /** Retrieves the cascade rule set for this DataSelection.
     */
    public final CascadeRuleSet getCascadeRuleSet() throws MetadataException {
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
            CascadeRuleSet cascadeRuleSet = this.getCascadeRuleSet(effectiveObjectCache);
            return cascadeRuleSet;
        } finally
        // we made the cache just for this call so clear it out to discard it.
        {
            effectiveObjectCache.clear();
        }
    }

    /** Retrieves the cascade rule set for this DataSelection. Rules are created from the filter cascades of
     * the used filters, the filter cascade rules, the rules of the subqueries and the prompts in data source
     * prefilters and stored process prompts.
     */
    public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {

        CascadeRuleSetImpl results = new CascadeRuleSetImpl();

        IdentityHashMap dependentPrompts = new IdentityHashMap();

        // Prompt values are used to populate the CascadeRuleItems
        PromptValuesInterface queryPv = getPromptValues(effectiveObjectCache);
        List allUnusedBusinessPrompts = getBusinessPrompts(effectiveObjectCache);

        // we want dynamic prompts on filters used in this query
        List allUsedFilters = new ArrayList(effectiveObjectCache.getEffectiveFilters(this));

        List filterCascades = new ArrayList();
        // iterate over a copy because allUsedFilters grows in the loop
        Object[] filters = allUsedFilters.toArray();
        // The loop bound is fixed before iterating, so filters appended by addButNoDuplicates
        // below are checked for cascades only if they were in the original effective list; filters
        // pulled in through other filters contribute to allUsedFilters but their own cascades and
        // sub-filters are not examined.
        int nFilters = filters.length;
        for (int i = 0; i < nFilters; i++) {
            Object filter = filters[i];
            if (filter instanceof FilterCascadeContainer) {
                FilterCascadeContainer fcc = (FilterCascadeContainer) filter;
                filterCascades.addAll(fcc.getCascades(true));
            }
            // add the filters that this filter uses
            addButNoDuplicates(
                allUsedFilters,
                ((FilterItem) filter).getResources(FilterItem.class, 1));
        }

        // Get all filter cascade rules, following links.

        List filterCascadeRules = this.getObjects(/* follow links*/true, FilterCascadeRule.class);

        int numOfCascades = filterCascades.size() + filterCascadeRules.size();
        if (numOfCascades > 0) {
            // create a rule for each filter cascade rule
            Iterator iter = filterCascadeRules.iterator();
            while (iter.hasNext()) {
                FilterCascadeInterface fcr = (FilterCascadeInterface) iter.next();
                Prompt businessPrompt = fcr.getBusinessPrompt();
                // validateFilterUsage always returns true, so only the null prompt check filters
                // these rules; cascades from filters (below) skip even that call.
                if (businessPrompt != null && validateFilterUsage(fcr.getDependentFilter(), allUsedFilters)) {
                    updateDependentPrompts(dependentPrompts, queryPv, fcr);
                    // A prompt that drives a cascade is no longer unused, which keeps
                    // addPromptDependenciesFromCollection from creating a second standalone rule
                    // for it.
                    allUnusedBusinessPrompts.remove(businessPrompt);
                }

            }

            //updating this list to include filterCascades as well
            iter = filterCascades.iterator();
            while (iter.hasNext()) {
                FilterCascadeInterface fc = (FilterCascadeInterface) iter.next();
                Prompt businessPrompt = fc.getBusinessPrompt();
                if (businessPrompt != null) {
                    updateDependentPrompts(dependentPrompts, queryPv, fc);
                    allUnusedBusinessPrompts.remove(businessPrompt);
                }
            }
        }

        // gets cascade rule sets on subqueries and adds them to the current cascade rule set
        Collection subqueries = DataSelectionOrganizer.getAllSubqueries(this);
        Iterator sqIter = subqueries.iterator();
        while (sqIter.hasNext()) {
            BusinessQuery subquery = (BusinessQuery) sqIter.next();
            // Each subquery builds its rule set with its own fresh cache through the public
            // method, so nothing from effectiveObjectCache is shared with subqueries.
            CascadeRuleSet subQueryRuleSet = subquery.getCascadeRuleSet();
            results.addAllCascadeRules(subQueryRuleSet.getRules());
        }
        
        List<PromptDefinitionInterface> preFilterPrompts = getPromptDefinitionsInPrefilters(effectiveObjectCache);
        if ( !preFilterPrompts.isEmpty() )
        {
             addPromptDependenciesFromCollection( dependentPrompts, queryPv, allUnusedBusinessPrompts, preFilterPrompts);
        }
        
        // Rules are added here and again after the stored process prompts are processed; the
        // second call passes the same map values, including the rules already added, so any
        // deduplication is left to addAllCascadeRules.
        results.addAllCascadeRules(dependentPrompts.values());
        
        // Stored process prompts should cascade off other dynamic value provider prompts if appropriate
        Collection spd = _queryPrompts.getDependentStoredProcessPrompts(effectiveObjectCache);
        if (!spd.isEmpty())
            {
            addPromptDependenciesFromCollection( dependentPrompts, queryPv, allUnusedBusinessPrompts, spd);
            }

        // Adds the rules again after stored process dependencies were attached; rules created for
        // unused dynamic prompts in the second pass appear only through this call.
        results.addAllCascadeRules(dependentPrompts.values());
        
        return results;
    }

    /**
     * Returns the prompt definitions of all prompts used by the data source prefilters.
     * 
     * @param effectiveObjectCache
     * @return The prompt definitions, each prompt once, in the order found.
     */
    private List<PromptDefinitionInterface> getPromptDefinitionsInPrefilters(EffectiveObjectsCache effectiveObjectCache){
        List<PromptDefinitionInterface> promptDefinitions = new ArrayList<PromptDefinitionInterface>();
        // get the prompts used by the prefilters
        Map promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);
        if (promptsUsedByDataSources != null) {
            Set<Prompt> promptsFound = new LinkedHashSet<Prompt>();
            Iterator iter = promptsUsedByDataSources.keySet().iterator();
            // go through the data sources with prefilters
            while (iter.hasNext()) {
                // get the list of prompts for a data source
                List prompts = (List) promptsUsedByDataSources.get(iter.next());
                Iterator iterator = prompts.iterator();
                // go through the prompts
                while (iterator.hasNext()) {
                    Prompt prompt = (Prompt) iterator.next();
                    // if the prompt has not already been found, add it
                    // to the set of found prompts and add the prompt definition to the return list
                    if (promptsFound.add(prompt)) {
                        PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
                        promptDefinitions.add(promptDefinition);
                    }
                }
            }
        }
        
        return promptDefinitions;
    }

    /**
     * Makes every rule whose prompt uses a dynamic value provider, including new rules for the unused
     * business prompts that use one, depend on each prompt definition in promptsToBeDependentOn.
     * 
     * @param dependentPrompts Existing cascade rules, keyed by prompt definition
     * @param queryPv PromptValues used in the query
     * @param allUnusedBusinessPrompts Prompts the query does not use directly
     * @param promptsToBeDependentOn Prompt definitions that the dynamic rules should depend on.
     */    
    private void addPromptDependenciesFromCollection( IdentityHashMap dependentPrompts, PromptValuesInterface queryPv, List allUnusedBusinessPrompts, Collection promptsToBeDependentOn)
    {
        // collect the rules whose prompts use a dynamic value provider

    	List ccrWithDynamicValueProviders = new ArrayList();
       	
    	// Only rules already present in dependentPrompts are considered here, so the order of
    	// calls in getCascadeRuleSet matters: cascade rules built from filters must be added
    	// before this runs or they will not gain the extra dependencies.
    	Set allCascadeRules = dependentPrompts.entrySet();
    	Iterator rulesIt = allCascadeRules.iterator();
    	while(rulesIt.hasNext()){
    		Map.Entry ruleEntry = (Map.Entry) rulesIt.next();
    		CascadeRuleImpl rule = (CascadeRuleImpl)ruleEntry.getValue();
    		  if(usesADynamicValueProvider(rule.getItem().getPrompt()))
    			  ccrWithDynamicValueProviders.add(rule);
    	}

        int numOfUnusedPrompts = allUnusedBusinessPrompts.size();
        for (int i = 0; i < numOfUnusedPrompts; i++) {
            Prompt businessPrompt = (Prompt) allUnusedBusinessPrompts.get(i);
            
            PromptDefinitionInterface pd = businessPrompt.getPromptDefinition();
            if(usesADynamicValueProvider(pd)){
            	// The map is an IdentityHashMap, so a prompt definition counts as already present
            	// only when it is the same instance, not merely equal; an equal but distinct
            	// definition gets a second rule.
            	if(!dependentPrompts.keySet().contains(pd)){
                    PromptValuesInterface pv = queryPv.findPromptValuesForPromptDefinition(pd);
                    CascadeRuleImpl rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
                       dependentPrompts.put(pd,rule);
                       ccrWithDynamicValueProviders.add(rule);
                }else{
                    CascadeRuleImpl rule = (CascadeRuleImpl)dependentPrompts.get(pd);
                   	ccrWithDynamicValueProviders.add(rule);
                }
            }
        }
        // add every prompt to be dependent on as a dependency of each of these rules
        if(!ccrWithDynamicValueProviders.isEmpty()){ //only if there are rules with dynamic value providers
        	// The same CascadeRuleItemImpl instance is shared by every rule that gains this
        	// dependency.
        	Iterator it = promptsToBeDependentOn.iterator();
        	while(it.hasNext()){
               	PromptDefinitionInterface pd = (PromptDefinitionInterface) it.next();
                PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(pd);
                CascadeRuleItemImpl crItem = new CascadeRuleItemImpl(pd, pdpv);

               	Iterator rulesWithdvp = ccrWithDynamicValueProviders.iterator();
               	while(rulesWithdvp.hasNext()){
                    	CascadeRuleImpl rule = (CascadeRuleImpl) rulesWithdvp.next();
                    	// Compared by reference; a rule never depends on its own prompt, which
                    	// would otherwise create a one-prompt cycle.
                    	if(rule.getItem().getPrompt()==crItem.getPrompt()){
                    		// a prompt does not depend on itself
                    	}else{
                    		// Each dependency is inserted at position 0, so after the loop the
                    		// dependencies added here appear in reverse order of
                    		// promptsToBeDependentOn and ahead of any dependencies the rule
                    		// already had.
                    		rule.addDependentItem(0,crItem);
                       	}    	
               	}
         	}
		}
        		
    }
    
    /**
     ** Returns true if the prompt definition is a value provider definition whose value provider implements DynamicValueProviderInterface.
     **
     ** @param pd	The prompt definition
     **/
   private boolean usesADynamicValueProvider(PromptDefinitionInterface pd){
	   boolean result = false;
	     if(pd instanceof ValueProviderDefinitionInterface){
	    	ValueProviderDefinitionInterface vp = (ValueProviderDefinitionInterface) pd;
	    	if(vp.getValueProvider() instanceof DynamicValueProviderInterface){
	    		result = true;
	    	}
    	}
       					
    	return result;
   }
    
    private void updateDependentPrompts(IdentityHashMap dependentPrompts, PromptValuesInterface queryPv, FilterCascadeInterface fc) {

        PromptDefinitionInterface pd = fc.getPrompt();
        CascadableFilter filter = fc.getDependentFilter();

        // One rule per prompt definition instance; later cascades on the same prompt add their
        // filter and dependent prompts to the existing rule instead of replacing it.
        CascadeRuleImpl rule = (CascadeRuleImpl) dependentPrompts.get(pd);
        if (rule == null) {
            PromptValuesInterface pv = queryPv.findPromptValuesForPromptDefinition(pd);
            rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
            dependentPrompts.put(pd, rule);
        }

        rule.addDependentFilter(filter);

        // next add all of the dependent prompts
        Collection dps = fc.getDependentPrompts();
        Iterator iterator = dps.iterator();
        while (iterator.hasNext()) {
            PromptDefinitionInterface dpd = (PromptDefinitionInterface) iterator.next();
            PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(dpd);

            rule.addDependentItem(new CascadeRuleItemImpl(dpd, pdpv));
        }

    }

    /**
     ** Returns the prompts used by the general and session prefilters of the effective data sources,
     ** searching the business model and its parent models.
     **
     ** @return A map keyed by filter set member. Each value is a list of the prompts its prefilters use
     **/
    protected Map getPromptsInDataSourcePrefilters(EffectiveObjectsCache effectiveObjectCache) {
        Map promptsUsedByDataSources = new LinkedHashMap();
        // OLAP structures return an empty map; prefilter prompts apply only to other structures.
        if (!getStructure().isOLAP()) {
            try {
                List<DataSource> dataSources = getEffectiveDataSources(effectiveObjectCache);
                List pcValues = new ArrayList();
                BusinessModel model = getBusinessModel();
                // search the parent models too
                while (model != null) {
                    if (model instanceof FilterSetRulesContainer) {
                        // Permission conditions are gathered afresh for each model in the parent
                        // chain, so one model's values never leak into another's session rules.
                        pcValues.clear();
                        // information maps supply permission conditions
                        if (model instanceof InformationMapImpl) {
                            ((InformationMapImpl) model).getOmrPermissionConditions(pcValues);
                        }
                        FilterSetRulesContainer fsrc = (FilterSetRulesContainer) model;
                        FilterSet generalFilterSet = fsrc.getGeneralFilterSet();
                        for (DataSource dataSource : dataSources) {
                            if (dataSource instanceof FilterSetMember) {
                                FilterSetMember fsm = (FilterSetMember) dataSource;
                                try {
                                    if (generalFilterSet != null) {
                                        FilterSetRuleItems generalRules = generalFilterSet.getFilterSetRuleItems(fsm);
                                        extractPrompts(promptsUsedByDataSources, fsm, generalRules);
                                    }
                                    FilterSetRuleItems sessionRules = fsrc.getSessionFilterSetRuleList(fsm, pcValues);
                                    extractPrompts(promptsUsedByDataSources, fsm, sessionRules);
                                } catch (MetadataException e) {
                                    if (_logger.isDebugEnabled()) {
                                        String member = fsm + "";
                                        if (fsm instanceof AbstractModelItem) {
                                            member = ((AbstractModelItem) fsm).getIdentityString();
                                        }
                                        String set = fsrc + "";
                                        if (fsrc instanceof AbstractModelItem) {
                                            set = ((AbstractModelItem) fsrc).getIdentityString();
                                        }
                                        _logger.debug("Exception trying to get prefilters for " + member + " from " + set, e);
                                    }
                                }
                            }
                        }
                    }
                    model = model.getParentBusinessModel();
                }
            } catch (MetadataException e) {
                _logger.debug("Exception trying to get a prompt from filters on data sources", e);
            }
        }
        return promptsUsedByDataSources;
    }

    private void extractPrompts(Map promptsUsedByDataSources, FilterSetMember fsm, FilterSetRuleItems rules) {
        if (rules != null) {
            // 65535 is passed as the resource search flags; each prompt is recorded once per
            // filter set member, in the order found.
            List bmoPrompts = rules.getResources(Prompt.class, 65535);
            Iterator iter3 = bmoPrompts.iterator();
            while (iter3.hasNext()) {
                Prompt prompt = (Prompt) iter3.next();
                List promptsUsed = (List) promptsUsedByDataSources.get(fsm);
                if (promptsUsed == null) {
                    promptsUsed = new ArrayList();
                    promptsUsedByDataSources.put(fsm, promptsUsed);
                }
                if (!promptsUsed.contains(prompt)) {
                    promptsUsed.add(prompt);
                }
            }
        }
    }

    /**
     * Validates the usage of the dependent filter; currently every filter is accepted.
     * @param filter the dependent filter
     * @param allUsedFilters the filters used by the query
     * @return boolean
     */
    private boolean validateFilterUsage(CascadableFilter filter, List allUsedFilters) {
        return true;
    }
// Event IDs whose firing means the query definition itself has changed
private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE = new ArrayList();
/**
 * Actions allowed on relational data. EXPLICIT_JOIN_PATH and join path optimizations appear only
 * here; step exclude, empty formatting and non-hierarchical sorts are OLAP only.
 */
protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS = new ArrayList<BusinessQueryActionType>();
protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS = new ArrayList<BusinessQueryActionType>();

   static {
      propertyToActionType.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES,
            BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
      propertyToActionType.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA,
            BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      propertyToActionType.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE,
            BusinessQueryActionType.PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
      propertyToActionType.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA,
            BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      propertyToActionType.put(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
            BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION);
      propertyToActionType.put(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
            BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
      propertyToActionType.put(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED,
            BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The role of a result item has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of filters has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The sort order list has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The totaling of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The total label of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort direction has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort criteria has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The solve order has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The step list has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("A query property has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The empty data format has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("An object referenced by the BusinessQuery has changed");

      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.TOTAL);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.EXPLICIT_JOIN_PATH);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FORMAT_EMPTY);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.STEP_EXCLUDE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ASCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_DESCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_NONE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.TOTAL);
   }

   protected List getBusinessPrompts(EffectiveObjectsCache effectiveObjectCache)   {
      List promptsUsed = new ArrayList();

      // pick up all the prompts used in the pre filters
      Map<Object, List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);
      // The prompt map may be null, meaning no data source prefilter uses a prompt.
      if(promptsUsedByDataSources != null)      {
         for (Map.Entry<Object, List<Prompt>> entry : promptsUsedByDataSources.entrySet()) {
            List<Prompt> valueList = entry.getValue();
            Utils.addButNoDuplicates(promptsUsed, valueList);
         }
      }

      // Pick up the prompts of the effective result items, sort order precedence,
      // filters, groups and business rules
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveResultItems(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveSortOrderPrecedence(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveFilters(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveGroups(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveBusinessRules(this));

      return promptsUsed;
   }

   private void addPrompts(List prompts, List objs) {
      Iterator it = objs.iterator();
      while (it.hasNext())
      {
         BusinessModelObject bmo = (BusinessModelObject)it.next();
         // 65535 is passed as the depth limit, so prompts are gathered through nested resources as
         // well as direct ones.
         List bmoPrompts = bmo.getResources(Prompt.class, 65535);
         Utils.addButNoDuplicates(prompts, bmoPrompts);
      }
   }

   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
      super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
      if (_explicitJoinPath != null)
         intoList.addAll(_explicitJoinPath);

      if (_columnSteps != null)
         intoList.addAll(_columnSteps);

      if (filters != null)
         intoList.addAll(filters);

      if (_rowSteps != null)
         intoList.addAll(_rowSteps);

      if (selectedItems != null)
         intoList.addAll(selectedItems);

      if (sortOrderPrecedence != null)
         intoList.addAll(sortOrderPrecedence);

      // Sort criteria are flattened and not added as whole entries, because an entry may itself be
      // a list of referenced objects.
      if (sortColumnCriteria != null)
         accumulateFromSortCriteria(intoList, sortColumnCriteria);

      if (sortRowCriteria != null)
         accumulateFromSortCriteria(intoList, sortRowCriteria);
   }

   /**
    * Each entry may be a List, whose members are all added, or a single AbstractBase. Entries of
    * any other type, including null, are skipped.
    */
   private void accumulateFromSortCriteria(List intoList, List sortCriteria) {
      if (sortCriteria != null) {
         int size = sortCriteria.size();
         for (int i = 0; i < size; i++) {
            Object obj = sortCriteria.get(i);
            if (obj instanceof List) {
               intoList.addAll((List) obj);
            } else if (obj instanceof AbstractBase) {
               intoList.add(obj);
            }
        }
     }
   }

   protected void replaceDirectReferences(Object replaceThis, Object withThis) {
      super.replaceDirectReferences(replaceThis, withThis);

      // The cached result items and the per-role cache are updated here as well, so they cannot
      // keep pointing at the object being replaced.
      replaceInList(cachedResultItems, replaceThis, withThis);
      replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
      replaceInList(_columnSteps, replaceThis, withThis);
      replaceInList(filters, replaceThis, withThis);
      replaceInList(_rowSteps, replaceThis, withThis);
      replaceInList(selectedItems, replaceThis, withThis);
      replaceInList(sortColumnCriteria, replaceThis, withThis);
      replaceInList(sortOrderPrecedence, replaceThis, withThis);
      replaceInList(sortRowCriteria, replaceThis, withThis);

      replaceInList(_explicitJoinPath, replaceThis, withThis);
   }

   protected void clearReferencesToModelItems() {
       super.clearReferencesToModelItems();

      // The query is unregistered from cancel support first, so it can no longer be cancelled
      // while its references are being torn down.
      CancelQuerySupport.unRegisterQuery(this);

      cachedResultItems = (java.util.List) clearItemUsages(cachedResultItems);
      // The cast requires that clearItemUsages hands back a HashMap for this field.
      cachedSelectedItemsByRole = (java.util.HashMap) clearItemUsages(cachedSelectedItemsByRole);
      _columnSteps = (java.util.List) clearItemUsages(_columnSteps);
      filters = (java.util.List) clearItemUsages(filters);
      _rowSteps = (java.util.List) clearItemUsages(_rowSteps);
      selectedItems = (java.util.List) clearItemUsages(selectedItems);
      sortColumnCriteria = (java.util.List) clearItemUsages(sortColumnCriteria);
      sortOrderPrecedence = (java.util.List) clearItemUsages(sortOrderPrecedence);
      sortRowCriteria = (java.util.List) clearItemUsages(sortRowCriteria);

      _explicitJoinPath = (java.util.List) clearItemUsages(_explicitJoinPath);
   
      // queryProperties and _queryPrompts are set to null after disposal, so any later call that
      // uses them on this instance will throw NullPointerException; this method can run only once.
      queryProperties.dispose();
      queryProperties = null;

      _queryPrompts.dispose();
      _queryPrompts = null;
   }

    boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();
    public boolean isCancelEnabled()
    {
        return _cancelEnabled;
    }


    public void setCancelEnabled(boolean enable)
    {
        // Turning cancel off also unregisters the query. Turning it on does not register it here.
        if(enable==false)
        {
            CancelQuerySupport.unRegisterQuery(this);
        }
        _cancelEnabled = enable;
    }
   final private static Class[] VALID_TYPES_JOIN_PATH_IMPLS = new Class[] { JoinImpl.class };

   public void setExplicitJoinPath(List explicitJoinPath) throws MetadataException {
      // The incoming list is copied before it is validated and stored, so later changes by the
      // caller cannot alter the join path held here.
      explicitJoinPath = getDefensiveCopy(explicitJoinPath);
      boolean OK = objectsAreOfTypes(explicitJoinPath, VALID_TYPES_JOIN_PATH_IMPLS);

      // Every element must be a JoinImpl; any other type rejects the whole list before any
      // listener or state is touched.
      if (OK == false )
         throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotJoinObjects.txt"));

      if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH))
         throw new MetadataException(getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));

      // Listeners move from the old joins to the new ones, so changes to a join in the current
      // path keep firing events on this selection, and joins that are dropped stop firing them.
      Iterator iterator = null;

      if (!_explicitJoinPath.isEmpty()) {
         iterator = _explicitJoinPath.iterator();
         while (iterator.hasNext()) {
            Join join = (Join)iterator.next();
            join.removeListener(this);
         }
      }

      _explicitJoinPath = explicitJoinPath;

      if (!_explicitJoinPath.isEmpty()) {
         iterator = _explicitJoinPath.iterator();
         while (iterator.hasNext()) {
            Join join = (Join)iterator.next();
            join.addListener(this);
         }
      }

      // This event text is not in EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.
      fireChangeEvent("The list of explicit joins to use has changed");
   }

   public List getExplicitJoinPath() {
      // A new list is returned, so callers cannot change the stored path without going through
      // setExplicitJoinPath.
      return ListUtils.newList(_explicitJoinPath);
   }
   
   // Group Support
   public void setGroups(List<BusinessGroup> groupsList) throws MetadataException {
	      // The caller's list is stored as given, with no copy, no type check and no change event;
	      // later edits to that list show through here.
	      _groups = groupsList;
	   }
   
   public List<BusinessGroup> getEffectiveGroups() {
	List<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
	   return gp;	 
   }

   public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
	List<BusinessGroup> gpByType = new ArrayList<BusinessGroup>();
	for(BusinessGroup bgp : _groups){
		if(bgp.getType() == type ){
			gpByType.add(bgp);
		}
	}  
	   // gpByType is never null here, so an empty result is always the new ArrayList.
	   return (gpByType != null) ? gpByType : Collections.emptyList();
   }

   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
       return getEffectiveGroupsContaining(bi, null);
   }

   /**
    * A null type matches groups of every type. A null item matches only null entries in a group. A
    * group that holds the item more than once is still added only once.
    */
   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) {
      List<BusinessGroup> foundGroups = new ArrayList<BusinessGroup>();
      for (BusinessGroup group: _groups) {
	        List<BusinessModelObject> bmos = group.getItems();
	       for(BusinessModelObject bmo :bmos){
	  	   if((((bmo == null) && (bi == null)) || 
	  		 ((bmo !=null) && (bi != null) && (bi.equals(bmo)))) &&
	  		 ((type == null) || group.getType() == type) && !foundGroups.contains(group)){	  			
	  			 foundGroups.add(group);
	  		
	  		 }
	       }
      }
      return foundGroups;
   }

   private List<DataSource> findRequiredDataSources(EffectiveObjectsCache effectiveObjectCache){
      // Stays null when no RequiredDataSources are in effect or when reading them fails, so
      // callers must handle null as well as an empty list.
      List<DataSource> requiredDataSources = null;
      List<RequiredDataSources> effectiveRequiredDataSources = effectiveObjectCache.getEffectiveRequiredDataSources(this);
      if (effectiveRequiredDataSources.size() > 0) {
         // When several RequiredDataSources are in effect, only the last one in the list is used,
         // and the earlier ones are ignored.
         RequiredDataSources rds = effectiveRequiredDataSources.get(effectiveRequiredDataSources.size() - 1);
         try {
            requiredDataSources = rds.getDataSources();
         } catch (IQueryServicesException e) {
            // A failure to read the data sources is logged as a warning and not rethrown; the
            // method then returns null.
            if (_logger.isEnabledFor(Level.WARN)) {
               _logger.warn(e.getLocalizedMessage(), e);
            }
         }
      }
      return requiredDataSources;
   }

}
