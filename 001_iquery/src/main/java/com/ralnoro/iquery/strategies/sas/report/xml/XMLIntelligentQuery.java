package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCacheSupport;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.util.ChainedException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XMLIntelligentQuery</code> implements the <code>BusinessQuery</code> object for
 * embedded XML data.  For the most part, the
 * <code>XMLIntelligentQuery</code> acts as a business object for the returned data.
 */
public class XMLIntelligentQuery implements BusinessQuery, IntelligentQueryInterface, EffectiveObjectsCacheSupport
{
   InputStream _sourceXMLStream = null;
   String _id = null;
   
   private Element _embeddedDataElement = null;
   private EmbeddedData _embeddedData = null;
   private EmbeddedOLAPDataResultSet _embeddedOLAPData = null;
   private static final Logger _logger = Logger.getLogger(XMLIntelligentQuery.class);

   /**
    * Creates a new, empty XMLIntelligentQuery
    */
   public XMLIntelligentQuery()
   {
   }

   /**
    * Creates a new XMLIntelligentQuery from the given result set, and assigns it
    * the ID of the <code>businessQuery</code>.
    * 
    * @param businessQuery the original query for this data
    * @param iqResultSet the result set from which to get data for the embedded data
    * @throws DataRetrievalException if any error occurs during creation of the embedded data
    */
   public XMLIntelligentQuery(BusinessQuery businessQuery, ResultSetInterface iqResultSet) throws DataRetrievalException
   {
      // Initialization runs before the ID is copied, so a DataRetrievalException leaves no partly
      // identified object to the caller.
      initialize(businessQuery, iqResultSet);
      String businessQueryID = businessQuery.getID();
      this.getID();
      // The new query takes the original query's ID so that callers looking up by ID find this
      // copy in place of the original.
      this.setID(businessQueryID);
  }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setActionSupported(com.ralnoro.iquery.metadata.business.BusinessQueryActionType, boolean)
    */
   public void setActionSupported(BusinessQueryActionType actionType, boolean supported) throws MetadataException
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#isActionSupported(com.ralnoro.iquery.metadata.business.BusinessQueryActionType)
    */
   public boolean isActionSupported(BusinessQueryActionType actionType)
   {
      return false;
   }


   /**
    * Returns null, since there is no BusinessModel
    * 
    * @return null
    */
   public BusinessModel getBusinessModel()
   {
      return null;
   }

   /**
    * Returns an empty list as <code>XMLIntelligentQuery</code>'s have no children.
    * 
    * @return An empty list.
    * 
    * @see com.ralnoro.iquery.metadata.MetadataObject#getChildren()
    */
   public List getChildren()
   {
      return new ArrayList();
   }

   /**
    * Returns the filters that affect this query, as determined by an
    * effective objects cache.
    * 
    * @return The filters that affect this query.
    */
   public List getEffectiveFilters()
   {
       // A fresh cache is created per call and cleared in finally so no cached objects outlive the
       // call; the result is copied into a new list before the clear runs.
       final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
       try
       {
           List effectiveFilters = effectiveObjectCache.getEffectiveFilters(this);
           return new ArrayList(effectiveFilters);
       }
       finally
       {
           effectiveObjectCache.clear();
       }
   }

   /** {@inheritDoc} */
   public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache)
   {
       return new ArrayList<FilterItem>();
   }

   /**
    * Returns an empty list, since this query has no business rules.
    *
    * @param type The type of rule.
    * @return an empty list
    */
   public <T extends BusinessRule> List<T> getEffectiveRules(Class<T> type)
   {
      return new ArrayList<T>();
   }
   
   /** {@inheritDoc} */
   public CascadeRuleSet getCascadeRuleSet() throws MetadataException
   {
      EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try
      {
         CascadeRuleSet cascadeRuleSet = getCascadeRuleSet(effectiveObjectCache);
         return cascadeRuleSet;
      }
      finally
      {
         effectiveObjectCache.clear();
      }
   }

   /** {@inheritDoc} */
   public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache)
   {
      return null;
   }

   /**
    * Returns an empty list.
    *
    * @return an empty list
    */
   public List getEffectiveSortOrderPrecedence()
   {
      return new ArrayList();
   }

   /**
    * This method sets the embedded data element.
    * The embedded data element is used when constructing ROL report model
    * to read the ROL data.
    * 
    * @param embeddedData The XML element containing the ROL data.
    */
   public void setElement(Element embeddedData)
   {
      _embeddedDataElement = embeddedData;
   }
   
   /** Returns the EmbeddedData element that represents the query's result items and selected rows
    * @return an XML Element containing the query's result items and selected rows
    */
   public Element getElement()
   {
      return _embeddedDataElement;
   }

   /**
    * Returns the embedded data specified in the embedded data XML element.
    * 
    * @return the data referenced by the EmbeddedData XML element
    */
   public EmbeddedData getEmbeddedData()
   {
      return _embeddedData;
   }
   
   public boolean isEmbeddedDataCreated()
   {
      boolean returnBool = false;
      // Either data form counts as created, so getResultItems does not rebuild relational data
      // over existing OLAP data.
      if(_embeddedData != null || _embeddedOLAPData != null)
      {
         returnBool = true;
      }
      return returnBool;
   }
   
   /**
    * Returns the embedded OLAP data.
    * 
    * @return the embedded OLAP data result set
    */
    public EmbeddedOLAPDataResultSet getEmbeddedOLAPData()
    {
       return _embeddedOLAPData;
    }

   /**
    * No-op; there is no relevant data format field in the XML model.
    * @param emptyDataFormat The empty data format.
    */
   public void setEmptyDataFormat(String emptyDataFormat)
   {
      // no-op
   }

   /**
    * Return null; there is no relevant data format field in the XML model.
    * 
    * @return null.
    */
   public String getEmptyDataFormat()
   {
      return null;
   }

   /**
    * Returns null since there is no Entity
    * 
    * @return null
    */
   public EntityInterface getEntity()
   {
      return null;
   }

   /**
    * Returns null
    * 
    * @return null since no prompts
    */
   public PromptValuesInterface getPromptValues()
   {
      final EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();
      try
      {
         return getPromptValues(effectiveObjectsCache);
      }
      finally
      {
         effectiveObjectsCache.clear();
      }
   }

   /** {@inheritDoc} */
   public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache)
   {
      return null;
   }

   /**
    * No-op.
    * 
    * @param filters The filters to set on this query
    */
   public void setFilters(List filters)
   {
   }

   /**
    * Returns an empty list.
    * 
    * @return an empty list
    */
   public List getFilters()
   {
      return new ArrayList();
   }

   /**
    * Sets the ID of this query to strID.
    * 
    * @param strID
    */
   public void setID(String strID)
   {
      _id = strID;
      
   }

   /**
    * Gets the ID of this query.
    * 
    * @return the ID of this query
    */
   public String getID()
   {
      return _id;
   }

   /**
    * Returns the StructureOfData containing relational and OLAP data 
    * structure information about this class.
    * 
    * @return StructureOfData
    */
   public StructureOfData getInputStructure()
   {
      StructureOfData structure = null;
      Element embeddedDataElement = getElement();
      if (embeddedDataElement != null)
      {
         // An element that is present decides the structure by its own contents, ahead of any
         // in-memory OLAP data.
         boolean isOlap =  EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement);
         if (isOlap)
         {
            structure = createOLAPStructure();
         }
         else
         {
            structure = createRelationalStructure();
         }
      }
      else if (_embeddedOLAPData != null)
      {
         structure = createOLAPStructure();
      }
      else
      {
         // With neither an element nor OLAP data, relational is the default, which also covers an
         // empty query.
         structure = createRelationalStructure();
      }
      
      return structure;
   }

   /**
    * Returns an empty List.
    * 
    * @return the empty List
    */
   public List getListeners()
   {
      return new ArrayList();
   }

   /**
    * Returns null, since a <code>XMLIntelligentQuery</code> cannot be contained.
    * 
    * @return null
    */
   public BusinessQuery getParentQuery()
   {
      return null;
   }

   /**
    * Returns false, since <code>XMLIntelligentQuery</code>s are non-persistent
    * 
    * @return false
    * 
    * @see com.ralnoro.iquery.metadata.PersistentSystemObject#isPersistable()
    */
   public boolean isPersistable()
   {
      return false;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setQueryProperty(com.ralnoro.iquery.metadata.business.BusinessQueryProperty, boolean)
    */
   public void setQueryProperty(BusinessQueryProperty property, boolean enabled)
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#isAxisValuesCoalesced()
    */
   public boolean isAxisValuesCoalesced()
   {
      return false;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getQueryProperty(com.ralnoro.iquery.metadata.business.BusinessQueryProperty)
    */
   public boolean getQueryProperty(BusinessQueryProperty property)
   {
      return false;
   }

   /**
    * Returns an empty list.
    * 
    * @return the empty List
    */
   public List<Reason> getReasonsNotPersistable()
   {
      return new ArrayList<Reason>();
   }
   
   /**
    * Returns a list of reasons why this query object is not valid.
    * 
    * @return a list of reasons why this query object is not valid
    */
   public List<Reason> getReasonsNotValid()
   {
      final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try
      {
         List<Reason> reasonsNotValid = getReasonsNotValid(effectiveObjectCache);
         return reasonsNotValid;
      }
      finally
      {
         effectiveObjectCache.clear();
      }
   }

   /** {@inheritDoc} */
   public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache)
   {
      List<Reason> reasonList = new ArrayList<Reason>(1);
      // The query is invalid only when there is no element, no relational data and no OLAP data;
      // any one of them is enough.
      if (getElement() == null && getEmbeddedData() == null && getEmbeddedOLAPData() == null)
      {
         // A single reason is reported, and the list is sized for it.
         Reason reason = new Reason(null, 2, 0, "XMLIntelligentQuery.ErrorInconsistentState.txt", null);//$NON-NLS-1$
         reasonList.add(reason);
      }
      return reasonList;
   }

    /**
     * Return an empty list.
     *
     * @param type The class type of the rule.
     *
     * @return the empty list.
     */
    public List getRelevantRules(Class type)
    {
        return new ArrayList();
    }

    /**
     * The result items are stored by the XMLDataItems themselves.  This is a no-op.
     * @param value The role.
     * @param resultItem The result item.
     */
    public void setResultItemRole(DataItem resultItem, Role value) throws MetadataException
    {
    }

    /**
     * Returns the column role if the data item is one of the result items, otherwise null.
     * @param dataItem The data item.
     */
    public Role getResultItemRole(DataItem dataItem) throws MetadataException
    {
       List resultItems = getResultItems();
       // This relies on equality between XMLDataItem instances, because getResultItems returns new
       // wrappers each time.
       if (resultItems.contains(dataItem))
       {
          return Role.COLUMN;
       }

       return null;
    }

    /**
     * The result items are stored by the XMLDataItems themselves.  This is a no-op.
     * @param resultItems The result items.
     */
    public void setResultItems(List resultItems) throws MetadataException
    {
    }
    
    public void setSelectedItems(List newSelectedItems) throws MetadataException
    {
       return;
    }

    /**
     * Returns the result items.
     * @return resultItems
     */
    public List getResultItems()
    {
      // Data is built lazily from the element on first access. If OLAP data exists, this step is
      // skipped and the list stays empty, since only relational columns become result items.
      if(isEmbeddedDataCreated() == false)
      {
         // This builds from whatever getElement returns, which may be null when nothing was set.
         createEmbeddedData();
      }
      List resultItemsList = new ArrayList();
      if(_embeddedData != null)
      {
         // Fresh XMLDataItem wrappers are created on every call, so callers must not rely on
         // identity between two calls.
         for(int i=0; i<_embeddedData.getColumnCount(); i++)
         {
            XMLDataItem dataItem = new XMLDataItem(_embeddedData.getColumn(i));
            resultItemsList.add(dataItem);
         }
      }
      return resultItemsList;
    }
    
    /** {@inheritDoc} */
    public List getSelectedItems()
    {
        List selectedItems = new ArrayList();
        List resultItems = getResultItems();
        for(int i=0; i<resultItems.size(); i++)
        {
            // Every result item is exposed with the column role; no other role is produced.
            selectedItems.add(new SelectedItem((DataItem)resultItems.get(i), Role.COLUMN));
        }
        return selectedItems;
    }

    /** {@inheritDoc} */
    public List getEffectiveResultItems()
    {
       final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
       try
       {
           // The entries are copied into a new list before the cache is cleared, so the caller's
           // list does not depend on cache contents.
           List<DataItem> effectiveDataSources = effectiveObjectCache.getEffectiveResultItems(this);
           return new ArrayList<DataItem>(effectiveDataSources);
       }
       finally
       {
           effectiveObjectCache.clear();
       }
    }

    /** {@inheritDoc} */
    public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectCache)
    {
        return getResultItems();
    }

    /**
     * Returns the result items for the column role, otherwise an empty list.
     * @param value The role.
     */
    public List getResultItems(Role value) throws MetadataException
    {
       // Only the column role has items; any other role, including null, gets an empty list.
       if (value == Role.COLUMN)
       {
          List resultItems = getResultItems();
          return resultItems;
       }

       return new ArrayList();
    }
    
    public List getSelectedItems(Role value) throws MetadataException
    {
        // The selected items mirror the result items, so the same rule applies: only the column
        // role returns entries.
        if (value == Role.COLUMN)
        {
            List resultItems = getSelectedItems();
            return resultItems;
        }
        
        return new ArrayList();
    }

    /**
     * The result items are stored by the XMLDataItems themselves.  Always returns -1.
     * @param resultSetName The result set name.
     */
    public int getResultSetIndex(String resultSetName)
    {
       return -1;
    }

    /**
     * No-op.
     *
     * @param list The list to be set
     *
     */
    public void setSolveOrderPrecedence(List list)
    {
    }

    /**
     * Return an empty list.
     *
     * @return An empty ArrayList.
     */
    public List getSolveOrderPrecedence()
    {
        return new ArrayList();
    }

    /**
     * This is a no-op.
     * 
     * @param criteria The sort criteria.
     * @param role The role of the sort criteria.
     */
    public void setSortCriteria(List criteria, Role role) throws MetadataException, IllegalArgumentException
    {        
    }

    /**
     * This is a no op.  Will always return an empty list.
     *
     * @param role  The data item role for which sort items will be retrieved.
     * @return Returns an empty List.
     */
    public List getSortCriteria(Role role)
    {
       return new ArrayList();
    }

    /**
     * This is a no-op.
     * 
     * @param sortDirection The action type corresponding to the sort direction.
     * @param role The relevant Role's sort direction to be set.
     */
    public void setSortDirection(BusinessQueryActionType sortDirection, Role role) throws MetadataException
    {   
    }

    /**
     * This is a no op. Will always return null.
     * 
     * @param role The data item role corresponding to the sort direction.
     * @return null.
     */
    public BusinessQueryActionType getSortDirection(Role role)
    {
       return null;
    }

    /**
     * This is a no-op, will always return an empty list.
     * 
     * @return An empty list.
     */
    public List getSortItems()
    {
       return new ArrayList();
    }

    /**
     * This is a no-op.
     * 
     * @param precedence The sort order precedence.
     */
    public void setSortOrderPrecedence(List precedence) throws MetadataException
    {
    }

    /**
     * This is a no-op.
     * 
     * @return an empty List.
     */
    public List getSortOrderPrecedence()
    {
       return new ArrayList();
    }

    /**
     * Sets the source XML stream.
     * This is stream that holds the intelligent query's data.
     * 
     * @param xml The InputStream that holds the query's data.
     */
    public void setSourceXMLStream(InputStream xml)
    {
       _sourceXMLStream = xml;
    }
    
    /**
     * Gets the source XML stream.
     * This is stream that holds the intelligent query's data.
     * 
     * @return The InputStream that hold's the query's data.
     */
    public InputStream getSourceXMLStream()
    {
       return _sourceXMLStream;
    }
    
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setTotalLabel(java.lang.String, com.ralnoro.iquery.metadata.business.Role, java.lang.String)
    */
   public void setTotalLabel(String label, Role role, String computedDataItem)
   {
      //-- No Op --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setTotalLocation(com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType)
    */
   public void setTotalLocation(BusinessQueryTotalLocationType location) 
   {
      //-- No Op --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setTotalMode(com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType)
    */
   public void setTotalMode(BusinessQueryTotalModeType mode) 
   {
      //-- No Op --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setAxisValuesCoalesced(boolean)
    */
   public void setAxisValuesCoalesced(boolean coalescedIndicator)
   {
      //-- No Op --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getStep(int, com.ralnoro.iquery.metadata.business.Role)
    */
   public StepInterface getStep(int index, Role role)
   {
      return null;
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setSteps(java.util.List, com.ralnoro.iquery.metadata.business.Role)
    */
   public void setSteps(List<StepInterface> steps, Role role)
   {
      //-- NO-OP --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getSteps(com.ralnoro.iquery.metadata.business.Role)
    */
   public List<StepInterface> getSteps(Role role)
   {
      return new ArrayList<StepInterface>();
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getTotalLabel(com.ralnoro.iquery.metadata.business.Role, java.lang.String)
    */
   public String getTotalLabel(Role role, String computedDataItem)
   {
      return null;
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setTotalType(java.lang.String, com.ralnoro.iquery.metadata.business.Role)
    */
   public void setTotalType(String totalType, Role role) throws MetadataException 
   {
      //-- NO-OP --
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getTotalType(com.ralnoro.iquery.metadata.business.Role)
    */
   public String getTotalType(Role role)
   {
      return null;
   }
   
   /**
    * Gets the total mode for this query.
    * 
    * @return null
    */
   public BusinessQueryTotalModeType getTotalMode()
   {
      return null;
   }
   
   /**
    * Gets the total location for this query.
    * 
    * @return null
    */
   public BusinessQueryTotalLocationType getTotalLocation()
   {
      return null;
   }

   /**
    * Returns true if there are no reasons why this query is not valid.
    * 
    * @return true if this query is valid.
    */
   public boolean isValid()
   {
      // The same cache-backed validity check as getReasonsNotValid is used, so a query with no
      // data in any form is invalid.
      if (getReasonsNotValid().isEmpty())
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * Returns an empty list.
    * 
    * @return the empty List
    */
   public List getValidActions()
   {
      return new ArrayList();
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#addListener(java.beans.PropertyChangeListener)
    */
   public void addListener(PropertyChangeListener listener)
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#addResultItem(com.ralnoro.iquery.metadata.business.DataItem, com.ralnoro.iquery.metadata.business.Role)
    */
   public void addResultItem(DataItem dataItem, Role role) throws MetadataException
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#addResultItems(java.util.List, com.ralnoro.iquery.metadata.business.Role)
    */
   public void addResultItems(List dataItems, Role role) throws MetadataException
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#addStep(com.ralnoro.iquery.metadata.business.step.StepInterface, com.ralnoro.iquery.metadata.business.Role)
    */
   public void addStep(StepInterface step, Role role)
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#insertResultItemsAt(com.ralnoro.iquery.metadata.business.DataItem, com.ralnoro.iquery.metadata.business.Role, int)
    */
   public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#insertSelectedItemAt(com.ralnoro.iquery.metadata.business.SelectedItem, int)
    */
   public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException
   {
      
      
   }

   /* (non-Javadoc)
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#removeListener(java.beans.PropertyChangeListener)
    */
   public void removeListener(PropertyChangeListener listener)
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#removeResultItem(com.ralnoro.iquery.metadata.business.DataItem)
    */
   public void removeResultItem(DataItem dataItem) throws MetadataException
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#removeResultItems(java.util.List)
    */
   public void removeResultItems(List dataItems) throws MetadataException
   {
      // no-op
      
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#removeSelectedItem(com.ralnoro.iquery.metadata.business.SelectedItem)
    */
   public void removeSelectedItem(SelectedItem item) throws MetadataException
   {
      // no-op
      
   }

   /* (non-Javadoc)
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#removeStep(int, com.ralnoro.iquery.metadata.business.Role)
    */
   public void removeStep(int index, Role role)
   {
      // no-op
      
   }

   /**
    * Retrieves the fully qualified name of the class whose <code>IntelligentQueryInterface</code> operations should be delegate to.
    * The XML strategy is implemented in <code>com.ralnoro.iquery.strategies.sas.report.xml.XMLStrategy</code>.
    * 
    * @return the class name
    * @see com.ralnoro.iquery.intelligentquery.IQStrategy
    */    
   public String retrieveStrategyClassName()
   {
      // The strategy is named by a string, so renaming or moving XMLStrategy needs this literal
      // changed too.
      return "com.ralnoro.iquery.strategies.sas.report.xml.XMLStrategy";//$NON-NLS-1$
   }
   
   /**
    * Writes the query to an XML Element.
    * 
    * @param parentElement the parent XML element
    * @return an represenation of this business query to an XML Document Object Model Element
    * @throws MetadataException if any exception occurs when copying the embedded data the
    * the new context
    */
   public Element write(Element parentElement) throws MetadataException
   {
      // The EmbeddedData element is built only on the first write; after this branch
      // _embeddedDataElement is no longer null, so later writes take the import path instead of
      // serializing the data again.
      if(_embeddedDataElement == null)
      {
         Document doc = parentElement.getOwnerDocument();
         _embeddedDataElement = doc.createElement("EmbeddedData");//$NON-NLS-1$

         // The element is attached to the parent before it is filled, so the OLAP or relational
         // writer receives a node that already belongs to the output document.
         parentElement.appendChild(_embeddedDataElement);
         
         // OLAP data takes precedence over relational data when both are set. If neither is set,
         // an empty EmbeddedData element is still appended and returned.
         if(_embeddedOLAPData != null)
         {
            try
            {
               _embeddedOLAPData.write(_embeddedDataElement);
            }
            catch (ExecutionException e)
            {
               // The execution failure is rethrown as a MetadataException so this method keeps the
               // checked exception of the write contract, and the cause is chained.
               throw new MetadataException(getMessageFormatter("XMLIntelligentQuery.write.ExecutionException.txt"), e);//$NON-NLS-1$
            }           
         }
         else if (_embeddedData != null)
         {
            _embeddedData.write(_embeddedDataElement);
         }
   
      }
      else
      {
         // An element already set or created by an earlier write is not rebuilt from the data
         // objects; it is only carried into the parent's document when that document differs.
         importEmbeddedDataElement(parentElement);
      }
      
      return _embeddedDataElement;
   
   }
   

   public Map write (Element parentElement, Map<QueryWriteOption, Object> writeOptions) throws MetadataException
   {
      // Options are checked before anything is written, so invalid options leave the parent
      // element untouched.
      DataSelectionImpl.validateBusinessQueryWriteOptions(writeOptions);
      Map resultMap = new HashMap();
      Element modelElement = write(parentElement);
      // The returned map holds only the written element, under the MODEL_ELEMENT key.
      resultMap.put("MODEL_ELEMENT", modelElement);//$NON-NLS-1$
      return resultMap;
   }

   /**
    * Creates the EmbeddedData object from this query's embedded data element
    */
   private void createEmbeddedData()
   {
      Element embeddedElement = this.getElement();
      _embeddedData = new EmbeddedData(embeddedElement);
   }
   
   /**
    * Creates and populates the StructureOfData used by ROM.
    * 
    * @return A StructureOfData object describing the type's structure.
    */
   private StructureOfData createOLAPStructure()
   {
      StructureOfData structure = new StructureOfData();     
      structure.setIsRelational(false);
      structure.setIsOLAP(true);
      return structure;
   }
   
   /**
    * Creates and populates the StructureOfData used by ROM.
    * 
    * @return A StructureOfData object describing the type's structure.
    */
   private StructureOfData createRelationalStructure()
   {
      StructureOfData structure = new StructureOfData();
      structure.setIsOLAP(false); 
      structure.setIsRelational(true);
      return structure;
   }
   
   /**
    * Imports the embedded data element into the parent element's document.  If that document is the same 
    * (by equals) as the embedded data element's document, nothing is done.  Otherwise, 
    * the embedded data element is copied to the parent document's context and appended to the parent element.
    * 
    * @param parentElement the element into whose document this query's EmbeddedData element is copied
    */
   private void importEmbeddedDataElement (Element parentElement) throws MetadataException
   {
      if (_embeddedDataElement != null)
      {
         // Document in which _embeddedDataElement is currently is residing
         Document elementDocument = _embeddedDataElement.getOwnerDocument();
         // Document for parent (input) element
         Document parentDocument = parentElement.getOwnerDocument();
         // The DOM forbids appending a node owned by another document, so a foreign element must
         // be deep-copied with importNode first; when the documents are equal the element is left
         // where it is and nothing is appended, so a second write into the same document does not
         // duplicate it.
         if (!parentDocument.equals(elementDocument))
         {
            // context being written (parentElement) is not the same context
            // in which _embeddedDataElement resides, import a copy of the node
            // into the new context
            Node newNode = parentDocument.importNode(_embeddedDataElement, true);
            if (!(newNode instanceof Element))
            {
               // sanity check - this should never fail unless the
               // parentDocument/elementDocument state is inconsistent
               throw new MetadataException(getMessageFormatter("XMLIntelligentQuery.ensureEmbeddedElementCompatible.MetadataException.txt"));//$NON-NLS-1$
            }
            else
            {
               // update the embedded data element with the copy and make sure
               // it is a child of the parent element
               _embeddedDataElement = (Element)newNode;
               parentElement.appendChild(newNode);
            }
         }
      }
   }

   
   /**
    * Initializes the object from the result set.
    * 
    * @param businessQuery The original query.
    * @param iqResultSet The data source.
    * 
    * @throws DataRetrievalException if the data cannot be retrieved.
    */        
   private void initialize(BusinessQuery businessQuery, ResultSetInterface iqResultSet) throws DataRetrievalException
   {
       
       try
       {
           // The date is read before the concrete set is examined so both the OLAP and the
           // relational path stamp the embedded data with the same date.
           Date date = iqResultSet.getResultSetDate();
           
           Object concreteResultSet = iqResultSet.getResultSet();
          
           // Only OLAP data sets and JDBC result sets are handled; any other concrete result
           // leaves both embedded fields null, and getReasonsNotValid then reports the query as
           // inconsistent unless an element is set later.
           if(concreteResultSet instanceof OLAPDataSetInterface)
           {
               OLAPDataSetInterface olapResultSet = (OLAPDataSetInterface) concreteResultSet;
               _embeddedOLAPData = new EmbeddedOLAPDataResultSet();
               
               // When the source is itself embedded OLAP data, its XML element is carried over so
               // the new copy keeps the same element as the data it came from.
               if(iqResultSet instanceof EmbeddedOLAPDataResultSet)
               {
                  EmbeddedOLAPDataResultSet embeddedOLAPDataResultSet = (EmbeddedOLAPDataResultSet) iqResultSet;
                  _embeddedOLAPData.setElement(embeddedOLAPDataResultSet.getElement());
               }
               
               _embeddedOLAPData.setResultSet(decorateOlapDataSet(olapResultSet, businessQuery));
               _embeddedOLAPData.setResultSetDate(date);
           }
           else if (concreteResultSet instanceof ResultSet)
           {
               ResultSet jdbcResultSet = (ResultSet) concreteResultSet;
               // The decoration happens before EmbeddedData reads the set, so the unformatted
               // wrapper is what gets copied.
               jdbcResultSet = decorateSQLResultSet(jdbcResultSet, businessQuery);
               _embeddedData = new EmbeddedData(jdbcResultSet, businessQuery);
               _embeddedData.setResultSetDate(date);
           }
       }
       catch (ExecutionException e)
       {
           throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.initialize.ExecutionException.txt"));//$NON-NLS-1$
       }
       catch (SQLException e)
       {
           // The root cause is logged because it is usually more telling than the wrapping
           // SQLException; the exception itself is used when no root can be found. The
           // SQLException, not the root, is chained into the thrown exception.
           Throwable rootException = ChainedException.getRootException(e);
           if (rootException == null)
           {
               rootException = e;
           }
           if (_logger.isEnabledFor(Level.ERROR)) _logger.error(e.getMessage(), rootException);
           throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.initialize.SQLException.txt"));//$NON-NLS-1$
       }
   }

   /**
    * If the query asks for unformatted data, wraps the JDBC result set in a
    * {@link NumericDateTimesTabularResultSet}.
    * 
    * @param jdbcResultSet to be decorated.
    * @param businessQuery the query info.
    *           
    * @return the decorated result set, or the input result set.
    */
   private ResultSet decorateSQLResultSet(ResultSet jdbcResultSet, BusinessQuery businessQuery) throws SQLException
   {
      ResultSet decoratedResultSet = jdbcResultSet;
      // Formatted data is the default; the wrapper is applied only when the query property asks
      // for unformatted values.
      if(businessQuery.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA)) {
         decoratedResultSet = new NumericDateTimesTabularResultSet(jdbcResultSet);
      }
      return decoratedResultSet;
   }

   /**
    * If the query asks for unformatted data, wraps the OLAP data set in an
    * {@link UnformattedOlapDataSet}.
    * 
    * @param olapDataSet to be decorated.
    * @param businessQuery the query info.
    * 
    * @return the decorated data set, or the input data set.
    * @throws ExecutionException if the decorator cannot be created.
    */
   private OLAPDataSetInterface decorateOlapDataSet(OLAPDataSetInterface olapDataSet, BusinessQuery businessQuery)
      throws ExecutionException {

      OLAPDataSetInterface decoratedOlapDataSet = olapDataSet;
      boolean returnUnformatted = businessQuery
            .getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
      // Like the relational path, the set is wrapped only when unformatted data is requested,
      // otherwise the input is returned as is.
      if (returnUnformatted) {
         decoratedOlapDataSet = new UnformattedOlapDataSet(olapDataSet);
      }
      return decoratedOlapDataSet;
   }
   

   /**
    * Sets the embedded OLAP data.
    * 
    * @param embeddedOLAPData The EmbeddedOLAPDataResultSet to set.
    */
    public void setEmbeddedOLAPData(EmbeddedOLAPDataResultSet embeddedOLAPData)
    {
       _embeddedOLAPData = embeddedOLAPData;
    }
    
   /**
    * Returns an empty list.
    *
    * @see com.ralnoro.iquery.metadata.business.BusinessQuery#getQueryResources(java.lang.Class, int)
    */
   public <T extends BusinessModelResource> List<T> getQueryResources(Class<T> type, int flags)
   {
      return new ArrayList<T>();
   }
   
   /**
    * Returns collection containing the unique set of datasources associated with all BusinessModelInterface
    * objects associated with the Query, joins, filters, sort items, etc.
    * 
    * @return List of datasources
    */
   public List<DataSource> getEffectiveDataSources() throws MetadataException
   {
       final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
       try
       {
           List<DataSource> effectiveDataSources = effectiveObjectCache.getEffectiveDataSources(this);
           return new ArrayList<DataSource>(effectiveDataSources);
       }
       finally
       {
           effectiveObjectCache.clear();
       }
   }

   /** {@inheritDoc} */
   public List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException
   {
      List<DataSource> dataSources = new ArrayList<DataSource>();
      
      // Data sources are only collected for relational structure; OLAP queries always yield an
      // empty list.
      if (getInputStructure().isRelational())
      {
         JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
         joinPathGenerator.generateJoinPath(effectiveObjectsCache);
         List uniqueDataSources = joinPathGenerator.getUniqueDataSources();
         // The join path's sources come first and duplicates are dropped, so the list keeps the
         // order in which each source first appears.
         Utils.addButNoDuplicates(dataSources, uniqueDataSources);
         
         addDataSources(dataSources, effectiveObjectsCache.getEffectiveResultItems(this));
         addDataSources(dataSources, effectiveObjectsCache.getEffectiveSortOrderPrecedence(this));
         addDataSources(dataSources, effectiveObjectsCache.getEffectiveSolveOrderPrecedence(this));
         
         addDataSources(dataSources, effectiveObjectsCache.getEffectiveFilters(this));
     
         addDataSources(dataSources, effectiveObjectsCache.getEffectiveBusinessRules(this));
      }
      
      return dataSources;
   }
  
   /**
    * Gets the join path needed for the business query.
    * @return A List of Join objects
    * @throws MetadataException
    */
   public List getEffectiveJoinPath() throws MetadataException
   {
      final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try
      {
         List<Join> effectiveJoinPath = getEffectiveJoinPath(effectiveObjectCache);
         return effectiveJoinPath;
      }
      finally
      {
         effectiveObjectCache.clear();
      }
   }

   /** {@inheritDoc} */
   public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException
   {
      List joinPath = new ArrayList();
      
      if (getInputStructure().isRelational()) {
          JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(this);
          // Unlike getEffectiveDataSources, this call does not pass the supplied cache.
          List generatedJoinPath = joinPathGenerator.generateJoinPath();
          // The generated path is used only when its first entry is a Join; otherwise the method
          // returns an empty list.
          if(generatedJoinPath.size() > 0 && (generatedJoinPath.get(0) instanceof Join))
          {
             joinPath = generatedJoinPath;
          }
      }      
      return joinPath;
   }
   
   /** Get a message based on a key into the resource bundle.
    *  This might format the message if other parameters exist. */
   protected static String getMessage( String key, Object[] args )
   {
      return IQDataServicesResourceBundle.getMessageString(key, args);
   }
   
   /** Get a MessageFormatter. Preferred way to get a message string */
   protected static MessageFormatter getMessageFormatter( String key )
   {
      return IQDataServicesResourceBundle.getMessageFormatter( key );
   }
   
   /**
    * Get a MessageFormatter with parameters
    */
   protected static MessageFormatter getMessageFormatter( String key, Object[] args )
   {
      return IQDataServicesResourceBundle.getMessageFormatter( key, args );
   }
   
   /**
    * Not supported.
    * @param group The business groups to set
    * @throws UnsupportedOperationException always
    */
   public void setGroups(List<BusinessGroup> group) throws MetadataException
   {
      // Unlike the other setters, which ignore their input, this one throws on every call.
      throw new UnsupportedOperationException();
   }

   /**
    * Returns an empty list.
    * @return an empty list
    */
   public List<BusinessGroup> getEffectiveGroups() {
       return new ArrayList<BusinessGroup>();
   }

   /**
    * Returns an empty list.
    * @return an empty list
    */
   public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
       return new ArrayList<BusinessGroup>();
   }

   /** {@inheritDoc} */
   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) {
       return new ArrayList<BusinessGroup>();
   }

   /** {@inheritDoc} */
   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
       return new ArrayList<BusinessGroup>();
   }

   /**
    * Returns an empty list.
    * @return an empty list
    */
   public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type filterType) {
       return new ArrayList<BusinessGroup>();
   }
   
   /**
    * Iterates the BMOs passed in and adds it datasource to the dataSources
    * object provided the datasource does not already exist in the provided
    * dataSources collection.
    * @param dataSources The collection to add the BMOs datasource to provided it does not already exist
    * @param bmos A collection of BusinessModelObjects
    * 
    * @throws MetadataException 
    */
   private void addDataSources(List<DataSource> dataSources, List bmos) throws MetadataException
   {
       for (int i = 0; i < bmos.size(); i++)
       {
           Object obj = bmos.get(i);
           // Entries that are not BusinessItems are skipped without error.
           if (obj instanceof BusinessItem)
           {
               BusinessItem bmi = (BusinessItem) obj;
               // The flag value is passed through unchanged to the resource lookup.
               List columns = bmi.getResources(QualifiedColumn.class, 65531);
               for (int j = 0; j < columns.size(); j++)
               {
                   QualifiedColumn column = (QualifiedColumn) columns.get(j);
                   DataSource dataSource = column.getDataSource();
                   // The membership check uses equals, so each data source appears once however
                   // many columns share it.
                   if(!dataSources.contains(dataSource))
                   {
                       dataSources.add(dataSource);
                   }
               }
           }
       }
   }

}
