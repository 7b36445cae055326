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

    private Map cachedSelectedItemsByRole = new HashMap();

    private List cachedResultItems = new CopyOnWriteArrayList();

    private List sortOrderPrecedence = new ArrayList();

    private List filters = new ArrayList();

    private List _disabledActions = new ArrayList(0);

    private List validActions = new ArrayList();

    private QueryProperties queryProperties = new QueryProperties();

    private String emptyDataFormat = "";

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

    private String totalRowType = "TOTAL_NONE";

    private String totalColumnType = "TOTAL_NONE";

    private boolean coalescedIndicator = true;

    protected QueryPrompts _queryPrompts;

    private Map strategyProperties = new HashMap();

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
            // Each item is inserted at position 0, so the new child ends up with its selected
            // items in the reverse of this model's order.
            newChild.insertSelectedItemAt(newSelectedItem, 0);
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

}
