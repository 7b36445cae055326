package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class SetOperationDataSelectionImpl extends AbstractBusinessModel implements SetOperationDataSelection, CancelQuerySupport.CancellableQuery
{
    private List<DataSelection> _dataSelections;
    private SetOperationType   _setOperation;
    private boolean _generateInlineQuery;
    
    
    /**
     * A new instance has no selections, uses UNION and has inline generation turned off. It is not
     * valid until setDataSelections supplies at least two selections.
     */
    public SetOperationDataSelectionImpl(AbstractBusinessModel parentBusinessModel) { 
        super(parentBusinessModel);
        _dataSelections = new ArrayList<DataSelection>();
        // UNION is the default operation. Because it is not UNION_ALL, getQueryProperty reports
        // distinct values as true.
        _setOperation = SetOperationType.UNION;
        _generateInlineQuery = false;
    }
    public void setDataSelections(List dataSelections) { 
        // A null list is rejected. Exactly one selection is rejected, because a set operation
        // needs at least two. An empty list is accepted and leaves the object with no selections,
        // which validation later reports as too few.
        if(dataSelections == null) {
            throw new IllegalArgumentException(getMessage("SetOperationDataSelectionImpl.NullArgDataSelections.txt"));
        } else if( ( dataSelections.size() == 1 ) ) {
            throw new IllegalArgumentException( getMessage("SetOperationDataSelectionImpl.InvalidArgOneDataSelection.txt"));
        }
        // Copying the list means later changes to the caller's list do not affect this object. The
        // DataSelection objects themselves are shared, not copied.
        this._dataSelections = new ArrayList<DataSelection>(dataSelections);
    }
    /**
     * This returns the internal list itself, so a caller that adds or removes entries changes this
     * object directly. Such changes bypass the size checks in setDataSelections.
     */
    public List getDataSelections() { return _dataSelections; }

    public void setSetOperation(SetOperationType operation) {
        this._setOperation = operation;
    }
    
    public SetOperationType getSetOperation() {
        return _setOperation;
    }
    
    /** 
     * @return the first DataSelection from the _dataSelections list.  Returns
     * null if the collection is empty.
     */
    private DataSelection _getFirstDataSelection() {
        DataSelection returnValue = null;
        if(!this._dataSelections.isEmpty()) {
            returnValue = this._dataSelections.get(0);
        }
        
        return returnValue;
    }
    
    /**
     * Return a list of reasons that this SetOperationDataSelection is not valid
     * 
     * @return a list of reasons
     */
    private List<Reason> _getReasonsNotValid() {
        List<Reason> reasons = new ArrayList<Reason>();
        //no hidden items, and role is not output
        List nonHiddenResultItems = ListUtils.newList();
        // Fewer than two selections skips every structural check and reports only that two
        // selections are required. An empty list, which setDataSelections accepts, ends up here.
        if (this._dataSelections.size() >= 2) {
            //check for no hidden items or output roles
            for (Iterator it=this._dataSelections.iterator(); it.hasNext();) {
                List columnResultItems = ListUtils.newList();
                // Each selection contributes exactly one list, even an empty one, so positions
                // stay aligned with _dataSelections.
                DataSelection selection = (DataSelection)it.next();
                for (Iterator resultIt = selection.getSelectedItems().iterator(); resultIt.hasNext();) {
                    SelectedItem si = (SelectedItem)resultIt.next();
                    Role role = si.getRole();
                    // Only COLUMN items take part in the column count and type comparisons. Any
                    // other role that Role.isOutputResultRole treats as output makes the set
                    // operation invalid. Roles that are not output are ignored.
                    if (role == Role.COLUMN) {
                        DataItem item = si.getItem();
                        columnResultItems.add(item);
                    } else {
                        boolean isOutputResultItem = Role.isOutputResultRole(selection, role);
                        if (isOutputResultItem) {
                            // One reason is added for each offending item, not for each selection.
                            // A selection with two such items adds two reasons.
                            Reason reason = new Reason(this, 5, 3, "DataSourceRelationalQueryImpl.InvalidRole.txt",  null);
                            reasons.add(reason);
                        }
                    }
                }
                // The list is added after the item loop, so a selection with no COLUMN items still
                // counts as zero columns.
                nonHiddenResultItems.add(columnResultItems);
            }

            //all selections have to have the same number of column items
            DataSelection firstQuery = this._dataSelections.get(0);
            // nonHiddenResultItems has exactly one entry per selection, in the same order as
            // _dataSelections. Its first entry therefore lines up with firstQuery.
            List firstQueriesItems = (List)nonHiddenResultItems.get(0);
            int expectedCount = firstQueriesItems.size();
            boolean isMatchingCounts = true;
            // The first selection is compared with itself as well. It always matches, so it never
            // adds a reason. Each other selection with a different count adds its own reason, so
            // three mismatched selections give two reasons.
            for (Iterator it = nonHiddenResultItems.iterator(); it.hasNext();){
                List columnresultItems = (List)it.next();
                if (columnresultItems.size() != expectedCount){
                    Reason reason = new Reason(this, 5, 83, "SetOperationDataSelectionImpl.UnequalNumberNonHiddenItems.fmt.txt", new String[]{getIdentityString()} );
                    reasons.add(reason);
                    isMatchingCounts = false;
                }
            }
            //if all the selections have the same number of columns, further check to make sure that they are
            //all the same types: nonHiddenResultItems size has already been determined to be equal in all
            //cases
            if (isMatchingCounts) {
                for (int index = 0; index < expectedCount; index++) {
                    //for each item, need all the types to match
                    //since the list is ordered, compare all 1st items, 2nd items, etc
                    //get the the first item at the index
                    DataItem nonHiddenResultItem = (DataItem)firstQueriesItems.get(index);
                    int expectedType = nonHiddenResultItem.getExpressionType();
                    int j = 0;
                    for (Iterator it = nonHiddenResultItems.iterator(); it.hasNext();){
                        List columnresultItems = (List)it.next();
                        // Indexing by position assumes every selection has at least expectedCount
                        // column items. The isMatchingCounts guard above ensures this, so this
                        // loop must stay inside that guard.
                        DataItem item = (DataItem)columnresultItems.get(index);
                        if (item.getExpressionType() != expectedType) {
                            // j is the position of the selection being checked, so j+1 and index+1
                            // in the message are 1-based selection and column numbers. For
                            // example, a mismatch in the third column of the second selection
                            // reports "2" and "3".
                            Reason reason = new Reason(this, 5, 84, "SetOperationDataSelectionImpl.TypesNotSame.fmt.txt", new Object[]{getIdentityString(), Integer.toString(j+1), Integer.toString(index+1), 
                                    firstQuery.getIdentityString(), item.getIdentityString(), Integer.toString(expectedType),
                                    this._dataSelections.get(j).getIdentityString(), nonHiddenResultItem.getIdentityString(), Integer.toString(item.getExpressionType())
                            });
                            reasons.add(reason);
                        }
                        j++;
                    }
                }
            }
            //Check that all queries are relational
            for(Iterator it2 = this._dataSelections.iterator(); it2.hasNext();) {
                DataSelection selection = (DataSelection)it2.next();
                // Every selection is checked, including the first. Several non-relational
                // selections each add their own reason.
                if(!(selection.getInputStructure().isRelational())){
                    Reason reason = new Reason(this, 5, 85, "SetOperationDataSelectionImpl.OnlyRelationalQueriesSupported.fmt.txt", new String[]{getIdentityString()});
                    reasons.add(reason);
                }                
            }
            //Add check for RETURN_UNFORMATTED_DATA flag; all have to be the same
            boolean expectedFormatting = firstQuery.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
            for (Iterator it = this._dataSelections.iterator(); it.hasNext();){
                DataSelection selection = (DataSelection)it.next();
                if (selection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA) != expectedFormatting) {
                    Reason reason = new Reason(this, 5, 86, "SetOperationDataSelectionImpl.FormatsDoNotMatch.fmt.txt", new String[]{getIdentityString()});
                    reasons.add(reason);
                }
            }
        } else {
            Reason reason = new Reason(this, 5, 82, "SetOperationDataSelectionImpl.TwoSelectionsRequired.fmt.txt", new String[]{getIdentityString()});
            reasons.add(reason);
       
        }
             
        return reasons;
    }
    
    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItem(com.ralnoro.iquery.metadata.business.
     * DataItem, com.ralnoro.iquery.metadata.business.Role)
     */
    public void addResultItem(DataItem dataItem, Role role) throws com.ralnoro.iquery.metadata.MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItems(java.util.List,
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public void addResultItems(List dataItems, Role role) throws com.ralnoro.iquery.metadata.MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addStep(com.ralnoro.iquery.metadata.business.step.
     * StepInterface, com.ralnoro.iquery.metadata.business.Role)
     */
    public void addStep(StepInterface step, Role stepRole) throws com.ralnoro.iquery.metadata.MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#copy()
     */
    public DataSelection copy() throws MetadataException {
        // The copy takes the same child DataSelection objects, not copies of them, so changing a
        // child through one set operation also affects the other. The inline-query flag, listeners
        // and cancel setting are not carried over.
        SetOperationDataSelection dataSelectionCopy = DataSelectionFactory.getInstance().newSetOperationDataSelection(getParentBusinessModel());
        dataSelectionCopy.setSetOperation(this._setOperation);
        // The size rules of setDataSelections apply here. A copy of an object holding exactly one
        // selection would throw IllegalArgumentException.
        dataSelectionCopy.setDataSelections(this._dataSelections);
        return dataSelectionCopy;
    }    
    
    /**
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#fireChangeEvent(java.lang.String)
     */
    protected void fireChangeEvent(String eventID) {
      super.fireChangeEvent(eventID);
    }
    
    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getBusinessModel()
     */
    public com.ralnoro.iquery.metadata.business.BusinessModel getBusinessModel() {
        // Null when there are no selections. Otherwise this is the business model of the first
        // selection only, even if later selections use other models.
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection == null ){
            return null;
        }else {
            return firstDataSelection.getBusinessModel();
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEffectiveFilters()
     */
    public List getEffectiveFilters() {
        // Effective filters are the same as getFilters, which always gives a new empty list.
        return getFilters();
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEffectiveResultItems()
     */
    public List getEffectiveResultItems() {
        // Effective result items are the first selection's result items, through getResultItems.
        return getResultItems();
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEffectiveRules(java.lang.Class)
     */
    public List getEffectiveRules(Class type) {
        // Null, not an empty list, when there are no selections. getRelevantRules returns an empty
        // list in the same situation, so callers must handle both.
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection == null ){
            return null;
        }else {
            return firstDataSelection.getEffectiveRules(type);
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEffectiveSortOrderPrecedence()
     */
    public List getEffectiveSortOrderPrecedence() {
        // Effective sort precedence is the first selection's sort order precedence.
        return getSortOrderPrecedence();
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEmptyDataFormat()
     */
    public String getEmptyDataFormat() {
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection == null ){
            return null;
        }else {
            return firstDataSelection.getEmptyDataFormat();
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getEntity()
     */
    public EntityInterface getEntity() {
        AggregateEntity entity = new AggregateEntity();
        // Child entities are added only when there are at least two selections. Each child is
        // keyed by its list position as a string, so the keys for three selections are "0", "1"
        // and "2". Fewer than two selections gives an empty aggregate.
        if (this._dataSelections != null && this._dataSelections.size() >= 2) {
            for (int index = 0; index < this._dataSelections.size(); index++) {
                DataSelection selection = this._dataSelections.get(index);
                entity.addEntity(selection.getEntity(), Integer.toString(index));
            }  
        }  
        return entity.getEntityInterface(); 
    }

    /**
     * Return information about the Prompts in this SetOperation Data Selection.
     * 
     * The information is returned in a <code>PromptValuesInterface</code> which holds prompt
     * values and descriptions of the prompts.
     */
     public PromptValuesInterface getPromptValues() {
         //Create PG
         PromptGroup pGroup = new PromptGroup();
         //Create Prompt group for SOOP which is hidden. 
         pGroup.setPromptGroupHidden(true);
         //Set Prompt labels
         pGroup.setPromptGroupLabel("SetOperationDataSelection PromptGroup", Locale.getDefault());
         //Create PV
         PromptValues values = new PromptValues(pGroup, null);
         //Only collect prompt values when there are at least two selections
         if (this._dataSelections != null && this._dataSelections.size() >= 2) {
             //Each query has it's own PVs
             //For-next to pull up PVs and add to main PV
             for (int index = 0 ; index < this._dataSelections.size() ; index++ ) {
                 // Each child's prompt values are added as a delegate in list order. The hidden
                 // group created above only wraps them and adds no prompts of its own.
                 DataSelection selection = this._dataSelections.get(index);
                 PromptValuesInterface pv = selection.getPromptValues();
                 values.addPromptValuesDelegate(pv);
             }
         }       
         return values;
     }    
    /**
     * Always returns an empty list.
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getFilters()
     */
     public List getFilters() {
         return ListUtils.newList();
     }
      
         
    /**
     * Get the structure of this DataSelection.
     * 
     * There are 3 basic kinds of structure: Relational, Business, and Multi-structure. The latter
     * is where a <code>StructureOfData</code> object contains other <code>StructureOfData</code> object(s).
     * 
     * This particular method is concerned soley with the structure that flows into this object. It
     * does not include the structure of the items that result from the operation of 'this'. If this
     * object is a filter, for example, it returns the structure of the result set from the
     * immediate parent. i.e., the structure that this object must evaluate. For not-filter
     * operations, e.g., selections, it returns the structure which the object is capable of
     * evaluating.
     */
     public StructureOfData getInputStructure() {
         // With no selections a new, empty StructureOfData is returned instead of null. Validation
         // calls getInputStructure on child selections, not on this fallback.
         DataSelection firstDataSelection = _getFirstDataSelection();
         if ( firstDataSelection == null ){
             //Create and return an empty StructreOfData object
             StructureOfData inputStructure = new StructureOfData();
             return inputStructure;
         }else    
             return firstDataSelection.getInputStructure();
     }
   
     
    /**
     * Gets the <code>DataSelection</code> that is the immediate parent of <code>this</code>.
     */
     public DataSelection getParentDataSelection() {
         // The parent reported is the first selection's parent, because this object keeps no
         // parent selection of its own.
         DataSelection firstDataSelection = _getFirstDataSelection();
         if ( firstDataSelection == null ){
             return null;
         }else {
             return firstDataSelection.getParentDataSelection();
         }
     }
     
    /**
     * Return the <code>BusinessQuery</code> that this Data Selection belongs to.
     */
     public BusinessQuery getParentQuery() { 
         //SetOperationDataSelection does not belong to any BusinessQuery 
         //at the time of it's creation.
         //Returning null here.
         return null; 
      } 
      
      
   /** 
   * Get the value of a query property, such as the
   * BusinessQueryProperty#RETURN_UNFORMATTED_DATA property.
   */
    
   public boolean getQueryProperty(BusinessQueryProperty key) {
       boolean result = false;
       // RETURN_UNFORMATTED_DATA follows the first selection and is false when there are no
       // selections.
       if (key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) {
           DataSelection firstDataSelection = _getFirstDataSelection();
           if (firstDataSelection != null) {
               result = firstDataSelection.getQueryProperty(key);
           }
       } else if (key == BusinessQueryProperty.RETURN_DISTINCT_VALUES) {
           // Distinct values are reported for every operation other than UNION_ALL. This includes
           // UNION and any other SetOperationType, so only UNION_ALL keeps duplicate rows.
           if(this._setOperation != SetOperationType.UNION_ALL) {
               result = true;
           }
       } else if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION) {
           result = this._generateInlineQuery;
       } 
       // Any key not handled above reads as false and does not throw. setQueryProperty, by
       // contrast, throws for every key except INLINE_SETOPERATIONDATASELECTION.
       return result;
   }
   
    /** 
     * Appends to a list of reasons any not-persistable reasons from this objects sub-objects
     */
    protected void accumulateReasonsNotPersistable( List reasons ) {
        super.accumulateReasonsNotPersistable( reasons );
        // Each child selection's persistability reasons are appended after the ones from the
        // superclass, in selection order.
        Iterator it = this._dataSelections.iterator();       
        while ( it.hasNext() ) {
           DataSelection selection = (DataSelection)it.next();
           reasons.addAll( selection.getReasonsNotPersistable() );
        }
        return;
    }      
     
    /**
     * Checks for and returns reasons that this <code>SetOperationDataSelection</code> is not valid.
     * @return a list of reasons or Reason objects. If the list is empty, then the
     * <code>SetOperationDataSelection</code> is valid.
     * @see com.ralnoro.iquery.metadata.business.Reason
     */

    public List<Reason> getReasonsNotValid() {
        List<Reason> reasons = new ArrayList<Reason>();
        // The cycle check must come first. Walking the children of a cyclic definition would
        // revisit this object without end, so only the cycle reason is returned.
        if (hasCycleInDownwardDefinition()) {// no need to go further when can't even iterate to collect the reasons
            reasons.add(new Reason(this, 2, 200, "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", new String[]{getIdentityString()}));
            return reasons;
        }
        // Child reasons are listed before this object's own structural reasons. Callers see
        // problems inside each selection first, in selection order.
        for (Iterator it=this._dataSelections.iterator(); it.hasNext();) {
            DataSelection selection = (DataSelection)it.next();
            List<Reason> moreReasons = selection.getReasonsNotValid();
            reasons.addAll(moreReasons);
        }
        
        List<Reason> additionalReasons = _getReasonsNotValid();
        reasons.addAll(additionalReasons);
        return reasons;
    }
 
    public BusinessModelReferenceInfo getReferenceInfo() {
        // A new reference-info object is built on every call, keyed by the current ID.
        return new BusinessModelReferenceInfoImpl(this, this.getID());
    }
    /**
     * Gets the business rules that are not for unassigned data attributes.
     * @param type The type of rules to be returned
     * @return a list of business rules
     */
    public List getRelevantRules(Class type) {
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection == null ) {
            return ListUtils.newList();
        }
        else {
            return firstDataSelection.getRelevantRules(type);
        }
    }
    /**
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getResultItemRole(
     * com.ralnoro.iquery.metadata.business.DataItem)
     */
    public Role getResultItemRole(DataItem dataItem) throws MetadataException {
        Role resultItemRole = null;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            resultItemRole = firstDataSelection.getResultItemRole(dataItem);
        }
        return resultItemRole;
    }
    /**
     * Returns the result items of the first data selection, or an empty list if there is none.
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getResultItems()
     */
    public List getResultItems() {
        List resultItems;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            resultItems = firstDataSelection.getResultItems();
        }
        else {
	    resultItems = ListUtils.newList(); 
        }
        return resultItems;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSelectedItems()
     */
    
    public List getSelectedItems() {
        List resultItems;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            resultItems = firstDataSelection.getSelectedItems();
        }
        else {
            resultItems = ListUtils.newList(); 
        }
        return resultItems;
    }

    public List getResultItems( Role withThisRole ) throws MetadataException {
        List resultItems;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            resultItems = firstDataSelection.getResultItems(withThisRole);
        }
        else {
            resultItems = ListUtils.newList(); 
        }
        return resultItems;
   }
    public List getSelectedItems( Role withThisRole ) throws MetadataException {
        List resultItems;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            resultItems = firstDataSelection.getSelectedItems(withThisRole);
        }
        else {
            resultItems = ListUtils.newList(); 
        }
        return resultItems;
   }
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getResultSetIndex(
     * java.lang.String)
     */
    public int getResultSetIndex(String dataItemID) {
        // -1 means the item was not found, or that there are no selections.
        int index = -1;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ){
            index = firstDataSelection.getResultSetIndex(dataItemID);
        }
        return index;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSolveOrderPrecedence()
     */
    public List getSolveOrderPrecedence() {
        List solveOrder;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            solveOrder = firstDataSelection.getSolveOrderPrecedence();
        }
        else {
	    solveOrder = ListUtils.newList();
        }
        return solveOrder;
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSortCriteria(
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public List getSortCriteria(Role businessSortRole) {
        List sortCriteria;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            sortCriteria = firstDataSelection.getSortCriteria(businessSortRole);
        }
        else {
	    sortCriteria = ListUtils.newList();
        }
        return sortCriteria;
    }
    
   
     /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSortDirection
     */
     public BusinessQueryActionType getSortDirection(Role businessSortRole) {
     // SORT_NONE is the default when there are no selections.
     BusinessQueryActionType sortDirection = BusinessQueryActionType.SORT_NONE;
     DataSelection firstDataSelection = _getFirstDataSelection();
     if ( firstDataSelection != null ){
         sortDirection = firstDataSelection.getSortDirection(businessSortRole);
     }
    return sortDirection;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSortItems()
     */
    public List getSortItems() {
        List sortItems;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            sortItems = firstDataSelection.getSortItems();
        }
        else {
	    sortItems = ListUtils.newList();
        }
        return sortItems;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSortOrderPrecedence()
     */
    public List getSortOrderPrecedence() {
        List sortOrder;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            sortOrder = firstDataSelection.getSortOrderPrecedence();
        }
        else {
	    sortOrder = ListUtils.newList();
        }
        return sortOrder;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getStep(int,
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public StepInterface getStep(int stepNumber, Role stepRole) {
        StepInterface step = null;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ){
            step = firstDataSelection.getStep(stepNumber, stepRole);
        }
        return step;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getSteps(com.ralnoro.iquery.metadata.business.Role)
     */
    public List<StepInterface> getSteps(Role stepRole) {
        // The first selection's steps are copied into a new list, so changing the result does not
        // change that selection's list.
        List<StepInterface> steps = new ArrayList<StepInterface>();
        DataSelection firstDataSelection = _getFirstDataSelection();
        if (firstDataSelection != null) {
            steps.addAll(firstDataSelection.getSteps(stepRole));
        }
        return steps;
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getTotalLabel(com.ralnoro.iquery.metadata.business.Role,
     * java.lang.String)
     */
    public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
        String label = null;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            label = firstDataSelection.getTotalLabel(businessTotalRole,typeOfTotal);
        }
        return label;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getTotalLocation()
     */
    public BusinessQueryTotalLocationType getTotalLocation() {
        BusinessQueryTotalLocationType totalLocation = null;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            totalLocation = firstDataSelection.getTotalLocation();
        }
        return totalLocation;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getTotalMode()
     */
    public BusinessQueryTotalModeType getTotalMode() {
        BusinessQueryTotalModeType totalMode = null;
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
            totalMode = firstDataSelection.getTotalMode();
        }
        return totalMode;
    }
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#getTotalType
     */
     public String getTotalType(Role businessTotalRole) {
         // "TOTAL_NONE" is the default total type when there are no selections.
         String totalType = "TOTAL_NONE";
         DataSelection firstDataSelection = _getFirstDataSelection();
         if ( firstDataSelection != null ) {
             totalType = firstDataSelection.getTotalType(businessTotalRole);
         }
    return totalType;
    }
   
    /** 
     * Returns a list of valid actions for SetOperationDataSelection.
     */
    public List getValidActions() {
        // A new list is built on every call. Its single entry matches the one action that
        // isActionSupported accepts.
        List returnList = ListUtils.newList();
        
        returnList.add(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION);
        return returnList;
    } 
    /**
     * Does nothing for a set operation data selection.
     * @param baseModel The base model
     */
    public void initialize(BusinessModel baseModel) {}
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#insertNewChild(
     * java.util.List)
     */
    public LookThroughDataSelection insertNewChild(List aboveTheseChildren) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#insertNewChild(
     * com.ralnoro.iquery.metadata.business.LookThroughDataSelection)
     */
    public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#insertResultItemsAt(
     * com.ralnoro.iquery.metadata.business.DataItem, 
     * com.ralnoro.iquery.metadata.business.Role, int)
     */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        throw new UnsupportedOperationException();    
    }
    
    /**
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * @see com.ralnoro.iquery.metadata.business.DataSelection#insertSelectedItemAt
     */
    
    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        throw new UnsupportedOperationException();    
    }
    
    /**
     * Check if a query action is valid.
     * @param actionType query action
     * @return true if valid; false otherwise
     */
    public boolean isActionSupported(BusinessQueryActionType actionType) {
        boolean returnValue = false;
        if(actionType == BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION) {
        	    returnValue = true;
        }
        
        return returnValue;
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#isValid()
     */
    public boolean isValid() {
        // Validity runs the full check, including recursion into every child selection. Each call
        // therefore costs as much as getReasonsNotValid.
        return ( getReasonsNotValid().size() == 0 );
    }
    
    /**
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * @param child a DataSelection.
     */
    public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
        throw new UnsupportedOperationException();    
        
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItem(com.ralnoro.iquery.metadata.business.DataItem)
     */
    public void removeResultItem(DataItem dataItem) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * @param item The <code>SelectedItem</code> to be removed.
     */
    public void removeSelectedItem(SelectedItem item )  throws MetadataException {
        throw new UnsupportedOperationException();      
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItems(java.util.List)
     */
    public void removeResultItems(List dataItems) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#removeStep(int,
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public void removeStep(int stepNumber, Role stepRole) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
 
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#retrieveStrategyClassName
     */
    public String retrieveStrategyClassName(){
        // A set operation always uses the relational strategy. This agrees with validation, which
        // reports any non-relational selection as a problem.
        final String strategyClassName = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
        return strategyClassName;
    }

    /** 
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * @param actionType query action
     * @param actionSupported True if actionSupported
     * @throws MetadataException
     */
    public void setActionSupported(BusinessQueryActionType actionType, boolean actionSupported) 
        throws MetadataException {
        throw new UnsupportedOperationException();  
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setEmptyDataFormat(java.lang.String)
     */
    public void setEmptyDataFormat(String replacementString) throws MetadataException {
        throw new UnsupportedOperationException();  
    }
    

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setFilters(java.util.List)
     */
    public void setFilters(List inputFilters) throws com.ralnoro.iquery.metadata.MetadataException {
         throw new UnsupportedOperationException();  
    }
    
    /** 
     * Sets a query property of this DataSelection.
     */
     public void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException {
         // INLINE_SETOPERATIONDATASELECTION is the only writable property. It is the same one
         // offered by getValidActions and accepted by isActionSupported.
         if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION){
             // The flag is stored before the change event fires, so listeners that call
             // getQueryProperty see the new value.
             this._generateInlineQuery = value;
             //fire property changed event.
             fireChangeEvent("A query property has changed");
         }else{
             //case : unsupported queryProperty
             throw new UnsupportedOperationException();  
         }
     } 

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setResultItemRole(
     * com.ralnoro.iquery.metadata.business.DataItem, 
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setResultItems(java.util.List)
     */
    public void setResultItems(List dataItems) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }

    /**
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * 
     * @param selectedItems A list of SelectedItems
     * @throws MetadataException
     */
    public void setSelectedItems(List selectedItems) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setSolveOrderPrecedence(java.util.List)
     */
    public void setSolveOrderPrecedence(List solveOrderPrecedence) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setSortCriteria(
     * java.util.List, com.ralnoro.iquery.metadata.business.Role)
     */
    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setSortDirection(
     * com.ralnoro.iquery.metadata.business.BusinessQueryActionType, 
     * com.ralnoro.iquery.metadata.business.Role)
     */
    
    public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setSortOrderPrecedence(java.util.List)
     */
    public void setSortOrderPrecedence(List inputPrecedence) throws com.ralnoro.iquery.metadata.MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setSteps(java.util.List,
     * com.ralnoro.iquery.metadata.business.Role)
     */
    public void setSteps(List setOfSteps, Role stepRole) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setTotalLabel(java.lang.String,
     * com.ralnoro.iquery.metadata.business.Role, java.lang.String)
     */
    public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setTotalType
     */
     public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setTotalLocation(
     * com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType)
     */
    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) {
        throw new UnsupportedOperationException(); 
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setTotalMode(
     * com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType)
     */
    public void setTotalMode(BusinessQueryTotalModeType totalMode) {
        throw new UnsupportedOperationException(); 
    }
        
	public void setAxisValuesCoalesced(boolean indicator) {
		throw new UnsupportedOperationException();
	}
	
    /**
     * @return the XML element name 
     */
    protected String getDefinitionElementName() {
        // This is the XML element name written for this object's definition.
        return "SetOperationDataSelection";
    }   
	
	
    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessItem(
     * com.ralnoro.iquery.metadata.business.BusinessItem)
     */
    public synchronized void addBusinessItem(BusinessItem businessItem) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessItem(int,
     * com.ralnoro.iquery.metadata.business.BusinessItem)
     */
    public synchronized void addBusinessItem(int index, BusinessItem businessItem)throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessRule(
     * com.ralnoro.iquery.metadata.business.BusinessRule)
     */
    public void addBusinessRule(BusinessRule rule) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessRule(int,
     * com.ralnoro.iquery.metadata.business.BusinessRule)
     */
    public void addBusinessRule(int index, BusinessRule rule) throws  MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addDataSource(
     * com.ralnoro.iquery.metadata.business.DataSource)
     */
    public void addDataSource(DataSource dataSource) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addDataSource(int,
     * com.ralnoro.iquery.metadata.business.DataSource)
     */  
    public void addDataSource(int index, DataSource dataSource) throws MetadataException {
        throw new UnsupportedOperationException();
    }
 
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#contains(
     * boolean, com.ralnoro.iquery.metadata.business.BusinessModelObject)
     */
    public boolean contains(boolean includeBaseModels, BusinessModelObject businessModelObject) {
        return super.contains(includeBaseModels, businessModelObject);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#contains(
     * com.ralnoro.iquery.metadata.business.BusinessModelObject)
     */
    public boolean contains(BusinessModelObject businessModelObject) {
        return super.contains(businessModelObject);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#generateIntraModelID(
     * java.lang.String)
     */
    public String generateIntraModelID(String proposedID) {
        return super.generateIntraModelID(proposedID);
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getBaseModel()
     */
    public BusinessModel getBaseModel() {
    	return super.getBaseModel();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getBaseModelIDs()
     */
    public List getBaseModelIDs() {
    	return super.getBaseModelIDs();
    }    
    
    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getBusinessItemByID(java.lang.String)
     */
    public BusinessItem getBusinessItemByID(String ID) throws MetadataException {
        return super.getBusinessItemByID(ID);
    }

    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getBusinessRuleByID(
     * java.lang.String)
     */
    public BusinessRule getBusinessRuleByID(String ID) throws  MetadataException {
        return super.getBusinessRuleByID(ID);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getChildren()
     */
    public List getChildren() {
        return super.getChildren();
    }
    
    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getDataSourceByID(java.lang.String)
     */
    public DataSource getDataSourceByID(String ID) throws MetadataException {
        return super.getDataSourceByID(ID);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getDescendents()
     */
    public List getDescendents() {
        return super.getDescendents();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getDescription()
     */
    public String getDescription() {
        return super.getDescription();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getFamilyStateDebugString()
     */
    public String getFamilyStateDebugString() {
        return super.getFamilyStateDebugString();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getID()
     */
    public String getID() {
        return super.getID();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getLabel()
     */
    public String getLabel() {
        return super.getLabel();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getMetadataService()
     */
    public IntelligentQueryMetadataServiceInterface getMetadataService() {
        return super.getMetadataService();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjects(
     * boolean, java.lang.Class)
     */
    public synchronized List getObjects(boolean includeBaseModels, Class objectType) {
        return super.getObjects(includeBaseModels, objectType);
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjects(int, java.lang.Class)
     */
    public List getObjects(int flags, Class objectType) {
        List objects = ListUtils.newList();
        // Objects from all selections are merged in list order. An object reachable from two
        // selections appears twice, because no duplicate filtering is done here.
        for (Iterator it=this._dataSelections.iterator(); it.hasNext();) {
            DataSelection selection = (DataSelection)it.next();
            objects.addAll(selection.getObjects(flags, objectType));
        }
        
        return objects;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjectsBasedOn(
     * BusinessModelObject, java.lang.Class)
     */
    public List getObjectsBasedOn(com.ralnoro.iquery.metadata.business.BusinessModelObject baseObject, Class classToReturn) throws MetadataException {
        return super.getObjectsBasedOn(baseObject, classToReturn);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjectsWithInvalidIDs(java.lang.Class)
     */
    public synchronized List getObjectsWithInvalidIDs(Class objectType) {
        return super.getObjectsWithInvalidIDs(objectType);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getParentBusinessModel()
     */
    public BusinessModel getParentBusinessModel() {
        return super.getParentBusinessModel();
    }

    /**
     * Checks for and returns reasons that this BusinessModel is not valid.
     * @return a list of Reason objects. If the list is empty, then the
     * BusinessModel is adequate for use with a Query Service.
     * @see com.ralnoro.iquery.metadata.business.Reason
     */
    public List<Reason> getReasonsUnusable() {
        List<Reason> reasons = new ArrayList<Reason>();
        // As in getReasonsNotValid, the cycle check comes before recursing into the children.
        // Otherwise the walk could loop forever.
        if (hasCycleInDownwardDefinition()) {// no need to return reasons when can't even iterate to collect the reasons
            reasons.add(new Reason(this, 2, 200, "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", new String[]{getIdentityString()}));
            return reasons;
        }
        for (Iterator it=this._dataSelections.iterator(); it.hasNext();) {
            DataSelection selection = (DataSelection)it.next();
            // Unusable reasons come only from the child selections. This object adds none of its
            // own.
            reasons.addAll(selection.getReasonsUnusable());
        }
        return reasons;
    }

    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getResources(
     * java.lang.Class, int)
     */
    public List getResources(Class c, int flags) {
        List resources = ListUtils.newList();
        // As with getObjects, resources from every selection are concatenated without removing
        // duplicates. getEffectiveDataSources differs in this respect.
        for (Iterator it=this._dataSelections.iterator(); it.hasNext();) {
            DataSelection selection = (DataSelection)it.next();
            resources.addAll(selection.getResources(c, flags));
        }
        
        return resources;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getResources(
     * java.lang.Class)
     */
    public List getResources(Class c) {
    	return super.getResources(c);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getServerProperties()
     */
    public ServerProperties getServerProperties() throws  MetadataException {
    	return super.getServerProperties();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getSession()
     */
    public SessionContextInterface getSession() {
        return super.getSession();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getStructure()
     */
    public StructureOfData getStructure() {
        return super.getStructure();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getUnresolvedResources()
     */
    public List getUnresolvedResources() {
        return super.getUnresolvedResources();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isDataSourceCompatible(
     * com.ralnoro.iquery.metadata.business.DataSource)
     */
    public boolean isDataSourceCompatible(DataSource dataSource) {
        //can not add another data source to a set opration data selection.
        //return always false.
        return false;
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isIntraModelIDInUse(
     * java.lang.String)
     */
    public boolean isIntraModelIDInUse(String ID) {
        return super.isIntraModelIDInUse(ID);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isLegalID(java.lang.String)
     */
    public boolean isLegalID(String ID) {
        return super.isLegalID(ID);
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isPersistable()
     */
    public boolean isPersistable() {
        return super.isPersistable();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isReadOnly()
     */
    public boolean isReadOnly() {
        return super.isReadOnly();
    }
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isUsableInQuery()
     */
    public boolean isUsableInQuery() {
        return super.isUsableInQuery();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#isValidLabel(java.lang.String)
     */
    public boolean isValidLabel(String label) {
        return super.isValidLabel(label);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newCompoundFilter()
     */
    public CompoundFilter newCompoundFilter() throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * @return the isAxisValuesCoalesced
     */
    public boolean isAxisValuesCoalesced() {
    	DataSelection firstDataSelection = _getFirstDataSelection();
        if (firstDataSelection != null) {
            // Axis coalescing follows the first selection. It is false when there are no
            // selections.
            return firstDataSelection.isAxisValuesCoalesced(); 
        } else {
       	 //no firstDataSelection
       	 //must be initial default state
       	 //no axis value coalescing
       	 return false; 
        }
    }           
            
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataItem()
     */
    public RootDataItem newDataItem() throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataItem(
     * com.ralnoro.iquery.metadata.physical.PhysicalResource, java.util.Properties)
     */
    public RootDataItem newDataItem(PhysicalResource physicalResource, Properties options) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataItemReference(
     * com.ralnoro.iquery.metadata.business.DataItem)
     */
    public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceCube(
     * com.ralnoro.iquery.metadata.physical.SASOlapServer, 
     * com.ralnoro.iquery.metadata.physical.OlapSchema,
     * com.ralnoro.iquery.metadata.physical.Cube)
     */
    public DataSourceCube newDataSourceCube(SASOlapServer server, OlapSchema schema, Cube cube) throws MetadataException {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceTable(
     * com.ralnoro.iquery.metadata.physical.RelationalServer, 
     * com.ralnoro.iquery.metadata.physical.RelationalSchema,
     * com.ralnoro.iquery.metadata.physical.Table)
     */
    public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema accessingSchema, Table table) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDrillThroughToDetail()
     */
    public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newFilterItem()
     */
    public FilterItem newFilterItem() throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newGoverning()
     */
    public Governing newGoverning() throws MetadataException {
        throw new UnsupportedOperationException();    
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newJoin()
     */
    public Join newJoin() throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newPrompt()
     */
    public Prompt newPrompt() throws MetadataException {
       final DataSelection firstDataSelection = _getFirstDataSelection();
       // With no selections this returns null instead of throwing. Once a first selection exists,
       // creating a prompt here is unsupported.
       if ( firstDataSelection != null ) {
          throw new UnsupportedOperationException();
       }else {
    	   return null;
       }
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newRunStoredProcess()
     */
    public RunStoredProcess newRunStoredProcess() throws MetadataException {
        DataSelection firstDataSelection = _getFirstDataSelection();
        // As in newPrompt, an empty set operation returns null. One with selections throws
        // UnsupportedOperationException.
        if ( firstDataSelection != null ) {
            throw new UnsupportedOperationException();
        }
        else {
            return null;
        }
    }

    /**
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeBusinessItem
     */
    public synchronized List removeBusinessItem(BusinessItem businessItem) throws MetadataException {
        throw new UnsupportedOperationException();
    }
     
    /**
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeBusinessRule
     */
    public List<BusinessRule> removeBusinessRule(BusinessRule rule) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * This has not been implemented.
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeChild(com.ralnoro.iquery.metadata.business.BusinessModel)
     */
     public void removeChild(BusinessModel child) {
         throw new UnsupportedOperationException();
     }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeDataSource(
     * com.ralnoro.iquery.metadata.business.DataSource)
     */
    public List removeDataSource(DataSource dataSource) throws MetadataException {
        throw new UnsupportedOperationException();
    }
 
    /**
     * Interface Method; not supported.
     * 
     * @see BusinessModelResource#equals(Object)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel) throws  MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Interface Method; not supported.
     * 
     * @see BusinessModelResource#equals(Object)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean recursive) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * Interface Method; not supported.
     * 
     * @see BusinessModelResource#equals(Object)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Interface Method; not supported.
     * 
     * @see BusinessModelResource#equals(Object)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, boolean recursive) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setBusinessItems(java.util.List)
     */
    public synchronized void setBusinessItems(List items) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        super.setDescription(description);
    }

    /**
     * 
     * @throws MetadataException
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setID(java.lang.String)
     */
    public void setID(String ID) throws MetadataException {
        super.setID(ID);
    }

    /**
     * Delegates the label change to the super class.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#setLabel(java.lang.String)
     */
    public void setLabel(String label) throws MetadataException {
        super.setLabel(label);
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setReadOnly()
     */
    public void setReadOnly() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the name of the set operation.
     */
    public String toString() {
    	// The string form is only the set operation's name, such as the value set by
    	// setSetOperation. It does not include the child selections.
    	return this._setOperation.toString();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjectsBasedOn(com.ralnoro.iquery.metadata.physical.PhysicalResource, Class)
     */
    public List getObjectsBasedOn(PhysicalResource baseResource, Class classToReturn) throws MetadataException {
        return super.getObjectsBasedOn(baseResource, classToReturn);
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceCube(
     * com.ralnoro.iquery.metadata.physical.AccessPathToOlapData, 
     * com.ralnoro.iquery.metadata.physical.Cube)
     */
    public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath, Cube cube) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceCube(
     * com.ralnoro.iquery.metadata.physical.OlapServer, 
     * com.ralnoro.iquery.metadata.physical.OlapSchema,
     * com.ralnoro.iquery.metadata.physical.Cube)
     */
    public DataSourceCube newDataSourceCube(OlapServer server, OlapSchema schema, Cube cube) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceRelationalQuery(com.ralnoro.iquery.metadata.business.BusinessQuery)
     */
    public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceTable(
     * com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData, 
     * com.ralnoro.iquery.metadata.physical.Table)
     */
    public DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Always returns an empty list for a set operation data selection.
     * 
     * @param c the type of resources to return.
     * @param flags flags from {@link BusinessModel} denoting filters for which resources to return.
     */
    public List getQueryResources(Class c, int flags) {
        // A new empty list is returned on every call, so callers may change it freely.
        List queryResources = ListUtils.newList();
        
		return queryResources;
    }
    
    /** 
    * Adds a PropertyChangeListener to the <code>PropertyChangeSupport</code> Add the 
    * listener passed in to the listener support so future property changes will be broadcast to the listener.
    *
    * @param listener The PropertyChangeListener to add to the PropertyChangeSupport collection
    */
    public void addListener( PropertyChangeListener listener ) {
        super.addListener( listener );
    }
    
    /** 
    * Removes a PropertyChangeListener from the <code>PropertyChangeSupport</code> Remove the 
    * listener passed in from the listener support so future property changes will no
    * longer be broadcast to the listener.
    *
    * @param listener The PropertyChangeListener to remove to the PropertyChangeSupport collection
    */
    public void removeListener( PropertyChangeListener listener ) {
        super.removeListener( listener );
    }

    /** 
    * Retrieves the <code>PropertyChangeSupport</code> collection listeners as a list. 	
    *
    * @return A list of PropertyChangeListeners in the PropertyChangeSupport.
    */
    public List getListeners() {
        return super.getListeners();
    }

    /** 
    * Refires the property change to the listeners in the <code>PropertyChangeSupport</code> collection
    * This will cause the listeners of the PropertyChangeSupport of this class to be notified.
    *
    * @param event The PropertyChangeEvent to refire to the event listeners.
    */
    public void propertyChange( PropertyChangeEvent event ) {
        super.propertyChange( event );
    }     
     
    /** 
     * Returns a list of <code>DataSource</code> objects.
     * @return list of <code>DataSource</code> objects.
     */
    
    
    public List<DataSource> getEffectiveDataSources() throws MetadataException {
        
       List<DataSource> combinedDataSources = new ArrayList<DataSource>();
       
       Iterator<DataSelection> it = this._dataSelections.iterator();
       while (it.hasNext()) {
           DataSelection selection = it.next();
           // getEffectiveDataSources may throw MetadataException from any child. In that case the
           // merge stops and nothing is returned.
           List selectionsDataSources = selection.getEffectiveDataSources();
           // Data sources are merged without duplicates. A source shared by several selections
           // appears once, at the position where it was first met.
           Utils.addButNoDuplicates(combinedDataSources,selectionsDataSources);
       }
       
       return combinedDataSources;
    }    
     
    public List getEffectiveJoinPath() throws MetadataException { 
                 throw new UnsupportedOperationException();
             
    }  
    /**
     * A set operation data selection has no model reference.
     * @return always null
     */
    public AbstractModelReference getModelReference() throws MetadataException {
        return null;
    }
    
    /**
     * Does nothing for a set operation data selection.
     */
    protected void replaceDirectReferences(Object replaceThis, Object withThis) {
        // There is nothing to be done here.
    }
    
    protected void clearReferencesToModelItems() {
        super.clearReferencesToModelItems();
        // The query is unregistered from cancel support before the children are cleared, so no
        // cancel registration outlives the cleared object.
        CancelQuerySupport.unRegisterQuery(this);
        // Clearing the list leaves this object with zero selections. Afterwards the
        // first-selection accessors fall back to their empty, null or default results.
        if (this._dataSelections != null) this._dataSelections.clear();
    }    
    
    /**
     * Accumulates into <code>intoList</code> the models accumulated by the super class,
     * plus the data selections of this set operation.
     *
     * @param intoList, the list into which to accumulate
     */
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition( List intoList ) {
        super.accumulateDirectlyReferencedModelsInDownwardDefinition( intoList );
        
        // The child selections are reported as directly referenced models. The cycle check in
        // getReasonsNotValid and getReasonsUnusable relies on this downward walk.
        if (this._dataSelections != null ) intoList.addAll( this._dataSelections );
    }
    
    /**
     * The initial value comes from the CancelQuerySupport default at construction time. Later
     * changes to that default do not affect existing instances.
     */
    boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();
    public boolean isCancelEnabled() { return _cancelEnabled; }
    public void    setCancelEnabled(boolean enable) { 
        // Turning cancel off unregisters the query first. Turning it on only sets the flag and
        // does not register anything here.
        if (!enable) CancelQuerySupport.unRegisterQuery(this);
        _cancelEnabled = enable; 
    }
    
    /**
     * There are no external dependencies to resolve on this SetOperationDataSelectionImpl.
     */
   protected void resolveExternalDependenciesV1( ReadingContext resolutionContext ) throws MetadataException { 
       //Nothing comprising external dependencies for SetOperationDataSelection.
   }

   public FilterCascadeRule newFilterCascadeRule() throws MetadataException {
	   throw new UnsupportedOperationException();	
	}

   public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
		throw new UnsupportedOperationException();
	}

   /**
    * Writing a set operation through this method is unsupported and always throws.
    */
   public Map write(Element parentElement, Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
		throw new UnsupportedOperationException();		
	}
    /**
     * Returns the localizable properties of this BusinessModelObject.
     *
     * @return always null
     */
    public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
        // Null means there are no localizable properties. setLocalizableProperties ignores its
        // input in the same way.
        return null;
    }

    /**
     * Does nothing for a set operation data selection.
     *
     * @param localizedProperties the LocalizedProperties that define the label to set
     */
    public void setLocalizableProperties(PropertyMap localizedProperties) throws UnexpectedLocalizationException {

    }				
    
    
    
    /**
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setGroups(java.util.List)
     */
  	public void setGroups(List<BusinessGroup> group) throws MetadataException {
  		throw new UnsupportedOperationException();
  	} 

  	/**
  	 * 
  	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEffectiveGroups()
  	 */
  	public List<BusinessGroup> getEffectiveGroups() {
  		//There are no groups on a SetOperationDataSelection
  		return new ArrayList<BusinessGroup>();
  	}
  	

  	/**
  	 * 
  	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEffectiveGroupsByType(BusinessGroup.Type)
  	 */
  	public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
  		//There are no groups on a SetOperationDataSelection
  		return new ArrayList<BusinessGroup>();
  	}
  	

  	/**
  	 * 
  	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEffectiveGroupsContaining(BusinessModelObject, BusinessGroup.Type)
  	 */
  	public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) {
  		//There are no groups on a SetOperationDataSelection
  		return new ArrayList<BusinessGroup>();
  	}
  	

  	/**
  	 * 
  	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEffectiveGroupsContaining(BusinessModelObject)
  	 */
  	public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
  		//There are no groups on a SetOperationDataSelection
  		return new ArrayList<BusinessGroup>();
  	}

  	/**
  	 * 
  	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getGroupsContaining(BusinessModelObject, BusinessGroup.Type)
  	 */
  	public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type) {
  		//There are no groups on a SetOperationDataSelection
  		return new ArrayList<BusinessGroup>();
  	}

}
