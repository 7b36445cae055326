package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, 
        CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {
    protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS;
    protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS;

    /** The selected result items, in order. */
    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    /** The filters of this query. */
    private List filters = new ArrayList();

    /** A list containing any actions that this object exposes.*/
    private List validActions = new ArrayList();
    /** a list of boolean (not nullable) properties that describe how to run the query. */
    private QueryProperties queryProperties = new QueryProperties();
    /** The prompts that are applied at the query level. */
    protected QueryPrompts _queryPrompts;
    /** The logger object that will be used exclusively by DataSelectionImpl. */
    private static final Logger _logger = Logger.getLogger(DataSelectionImpl.class);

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
	    	if((Object) vp.getValueProvider() instanceof DynamicValueProviderInterface){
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


}
