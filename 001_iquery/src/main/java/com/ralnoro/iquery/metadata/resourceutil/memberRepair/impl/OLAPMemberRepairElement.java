package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.FilterType;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.OLAPMemberRepairElementInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class puts together various member mapping items into one subclass such that the
 * memberRepairer can deal with a single problem each.
 * 
 */
public class OLAPMemberRepairElement implements OLAPMemberRepairElementInterface
{

    /**
     * Message to identify that the user has chosen to remove this element.
     */
    public static final String               REMOVE_ELEMENT           = "##REMOVE#";

    /**
     * Stores the business Item if need be.
     */
    private BusinessItem                     _associatedBusinessItem  = null;

    /**
     * This value stores the filter ID. This will be used by all the filter types and
     * uniquely identifies the filters.
     */
    private String                          _associatedFilterId      = null;
    /**
     * This stores the type of filter. This is used mainly for querying the database.
     */
    private FilterType                      _associatedFilterType    = null;
    /**
     * If need be this helps us find where the business item is located. When the
     * descriptions are needed it is most likely that the businessItem will be absent and
     * also the dataItem will be absent for new data items so the folder will be prsent
     */
    private FolderInterface                 _associatedFolder        = null;
    /**
     * This stores teh resolved members with key as the unresolved value and the resolved
     * value as a value for that key.
     */

    private HashMap                         _listOfResolvedMembers   = new HashMap();
    /**
     * This stores teh unresolved members. When a member is corrected then it is removed
     * from the unresolved list and stored in the resolved list.
     */
    private List                            _listOfUnresolvedMembers = new ArrayList();

    /**
     * This is a reference to the tool that created this orphan. The tool is used as a
     * callback to query the database.
     */
    private OrphanToolBase                  _tool                    = null;

    /**
     * This is used to store either the information map or the combined data model, if the
     * orphan is a filter then this is pointing at the business item. This is also used as
     * a back pointer for the information map when generating descriptions.
     */
    private BusinessModel                   _associatedBusinessModel = null;
    
    private Role _associatedFilterRole = null;

    private static final Logger _logger = Logger.getLogger(OLAPMemberRepairElement.class);

    /**
     * @param filterType The type of filter this is enum: TimeRangeFilter,
     *            MemberFilterExpression, etc
     * @param filterId The filter identifier.
     * @param oldMemberValue The value of the account memberExpression or the time filter
     *            oldValue
     * @param busItem The business item for this filter. This is because a business item has
     *            more filters like a time filter and a value filter and each of them
     *            might be a member of the business item.
     * @param tool A back reference to the tool which creates this object. This is used
     *            to make calls to the MDX metadata server
     * @param folder This is the folder where the parent information map is
     *            located. This is obtained from the tool.
     * @param businessModel This is the information map for which the business model was
     *            created. This is used during descriptions
     * @throws IQueryServicesException if the business item is not a filter item, data item
     *            or data selection
     * @see FilterType
     */
    public OLAPMemberRepairElement(FilterType filterType, String filterId,
        String oldMemberValue, Object busItem, OrphanToolBase tool, FolderInterface folder,
        BusinessModel businessModel) throws IQueryServicesException
    {
        this._associatedFilterId = filterId;
        this._associatedFilterType = filterType;
        this._associatedBusinessModel = businessModel;
        _tool = tool;

        // A filter item or data item is kept as the business item; a data selection is accepted
        // but leaves it null, so later calls fall back to the business model. Any other object,
        // including null, fails here (null throws a NullPointerException from toString rather than
        // the formatted error).
        if ((busItem instanceof FilterItem) || (busItem instanceof DataItem))
        {
            this._associatedBusinessItem = (BusinessItem) busItem;
        }
        else if (!(busItem instanceof DataSelection))
        {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                "MemberRepairAnalyzerBadBusItem.fmt.txt", new Object[] {busItem.toString()});
            throw new IQueryServicesException(formatter);
        }
        else
        {
            this._associatedBusinessItem = null;
        }
        
        // The starting value always goes into the unresolved list, so a new element begins
        // unresolved with exactly one member.
        addMemberInfo(oldMemberValue);
        this._associatedFolder = folder;
    }

    /**
     * Adds a member value to the unresolved list.
     * Example [PRODUCT_TYPE].&[1]&[10] [PRODUCT_TYPE].&[1]&[2].&[8]
     * 
     * @param oldValue
     */
    protected void addMemberInfo(String oldValue)
    {
        this._listOfUnresolvedMembers.add(oldValue);
    }

    protected void dispose()
    {
        this._listOfResolvedMembers.clear();
        this._listOfUnresolvedMembers.clear();
    }

    /**
     * Return the business item
     */
    public BusinessItem getBusinessItem()
    {
        return this._associatedBusinessItem;
    }

    public BusinessModel getBusinessModel()
    {
        return this._associatedBusinessModel;
    }

    /**
     * This will return a plain text description for this operation, listing the
     * unresolved members.
     */
    public String getDescription()
    {
        Iterator iter = this._listOfUnresolvedMembers.iterator();
        StringBuilder buffer = new StringBuilder();
        while (iter.hasNext())
        {
            // Each unresolved member goes on its own line, so an element with no unresolved
            // members gives an empty member section.
            buffer = buffer.append((String) iter.next()).append(MDXGenerationUtil.NEWLINE);
        }

        String mapPath = " ";

        try
        {
            // If the folder lookup fails remotely, the error is logged and the description uses a
            // single space as the path instead of failing.
            mapPath = _associatedFolder.getPath().toString();
        }
        catch (RemoteException e)
        {
            if (_logger.isEnabledFor(Level.ERROR))
            {
                _logger.error(e.getLocalizedMessage());
            }
        }

        String id = "No Id";
        // With no business item (a data selection) the model's identity is used, and the model
        // must then be non-null.
        if (this._associatedBusinessItem == null)
            id = this._associatedBusinessModel.getIdentityString();
        else if (_associatedFilterRole != null)
        {
            // When a filter role is set it is appended to the item identity, so two filters of one
            // item stay apart in the description.
            id = this._associatedBusinessItem.getIdentityString() + " " + _associatedFilterRole.toString();
        }
        else
            id = this._associatedBusinessItem.getIdentityString();

        MessageFormatter messageBuilder = IQDataServicesResourceBundle.getMessageFormatter(
            "OrphanedItemDescription.fmt.txt", new Object[] {
                id,
                mapPath + " " + this.getInformationMap(), this._associatedFilterType.toString() ,
                buffer.toString()});

        return messageBuilder.toString();
    }
    /**
     * Builds the set expression "unique name.level" for a query. For a Dimension only its first
     * hierarchy is used. A Level gives its owning dimension name with no level suffix; any other
     * type gives an empty name plus the level suffix, which may be "null".
     */
    private String getDimensionHierarchy(ExpressionInterface exp, String filterLevelName) throws MetadataException
    {
      String dimHier = "";
      String defaultLevelName = null;
      boolean levelOnly=false;
      if (exp instanceof Dimension)
      {
          dimHier = ((Dimension)exp).getUniqueName();
          List hiers = ((Dimension)exp).getHierarchies();
          Hierarchy hier = (Hierarchy)hiers.get(0);
          List levels = hier.getLevels();
          int levelCount=0;
          // With more than one level, index 0 is taken as the total level, so index 1 is used. For
          // levels [All, Year, Quarter] the default is Year; a single-level hierarchy uses its
          // only level. An empty level list throws IndexOutOfBoundsException.
          if (levels.size()>1) // There is a TotalLevel in this Hierarchy - We use the next level as the expand.
          {
              levelCount++;
          }
          com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level)levels.get(levelCount);
          defaultLevelName = level.getLevelName();
      }
      else if (exp instanceof Hierarchy)
      {
          dimHier  =((Hierarchy) exp).getUniqueName();
          List levels =  ((Hierarchy) exp).getLevels();
          int levelCount=0;
          if (levels.size()>1) // There is a TotalLevel in this Hierarchy - We use the next level as the expand.
          {
              levelCount++;
          }
          com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level)levels.get(levelCount);
          defaultLevelName = level.getLevelName();
      }
      else if (exp instanceof com.ralnoro.iquery.metadata.physical.Level)
      {
          dimHier  = ((com.ralnoro.iquery.metadata.physical.Level) exp).getOwningDimension().getUniqueName();
          levelOnly=true;
      }
      // A filter's own level root takes priority over the default level, but never for a Level
      // expression.
      if (filterLevelName != null && !levelOnly)
      {   // If this is for a filter then we use the associated filterLevelName
          dimHier = dimHier+"."+filterLevelName;
      }
      else
          if (!levelOnly)
         {
             dimHier = dimHier+"."+defaultLevelName;
         }
      return (dimHier);
    }
    /**
     * The filter that contains this value
     */
    protected String getFilterId()
    {
        return this._associatedFilterId;
    }

    /**
     * The folder that the information map was located in
     */
    public FolderInterface getFolder()
    {
        return this._associatedFolder;
    }

    /**
     * Get the informationMap object associated with this mapping element
     */
    public InformationMap getInformationMap()
    {
        // Prefers the business model itself, then its base model. Returns null, after logging,
        // when neither is an information map; callers that concatenate it get "null".
        BusinessModel bizModel = this._associatedBusinessModel.getBaseModel();
        if (this._associatedBusinessModel instanceof InformationMap)
        {
            return (InformationMap) this._associatedBusinessModel;
        }
        else if (bizModel instanceof InformationMap)
        {
            return (InformationMap) bizModel;
        }
        _logger.error("No information model was found for this business model.");
        return null;
    }

    /**
     * Return the list of unresolved memebers.
     * 
     * @return List<String> list of unresolved members
     */
    public List getOrphanedMembers()
    {
        // Callers get a copy, so removeAllValues can remove entries while iterating it without a
        // ConcurrentModificationException.
        return ListUtils.newCOWList(this._listOfUnresolvedMembers); 
    }

    @SuppressWarnings("unchecked")
    public List getReplacement() throws IQueryServicesException
    {
        Object busItem = this.getBusinessItem();
        // A data selection has no business item, so the model is tested instead; it matches
        // neither branch below, and the result is an empty list.
        if (busItem == null)
        {
            busItem = this._associatedBusinessModel;
        }
        List returnList = new ArrayList();
        BusinessModel businessModel = this._associatedBusinessModel;
        // All queries below run against the cube of the business model; getCube must return a cube
        // for this to succeed.
        String cubeName = OLAPConnectionInfoUtil.getCube(businessModel).getCubeName();
        if (busItem instanceof FilterItem)
        {
            ExpressionInterface expr = ((FilterItem) busItem).getExpression();
            ExpressionInterface exp;
            String query = null;
            MemberFilterExpression mfe;
            String filterLevelName;
            if (expr instanceof MemberFilterExpression)
            {
                mfe = (MemberFilterExpression) expr;
                // These branches assume getWhatToCompare is a DataItem; any other type throws
                // ClassCastException. Filter expressions of other types fall through and return an
                // empty list.
                exp = ((DataItem)mfe.getWhatToCompare()).getExpression();
                // Member filters query at their own level root; the time filters below pass null
                // and use the default level.
                filterLevelName = mfe.getMemberLevelRoot();
                String dimHier = getDimensionHierarchy(exp,filterLevelName);
                query = _tool.buildSetQuery(dimHier,cubeName, true);
                returnList = _tool.createTupleReturnList(_tool.executeQuery(query));
            }
            else if (expr instanceof TimeRangeFilterExpression)
            {
                TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) expr;
                exp = ((DataItem)timeFilter.getWhatToCompare()).getExpression();
                String dimHier = getDimensionHierarchy(exp,null);
                query = _tool.buildSetQuery(dimHier,cubeName, true);
                returnList = _tool.createTupleReturnList(_tool.executeQuery(query));
            }
            else if (expr instanceof TimeFilterNParallelPeriodsExpression)
            {
                TimeFilterNParallelPeriodsExpression timeFilter = (TimeFilterNParallelPeriodsExpression) expr;
                exp = ((DataItem)timeFilter.getWhatToCompare()).getExpression();
                String dimHier = getDimensionHierarchy(exp,null);
                query = _tool.buildSetQuery(dimHier,cubeName, true);
                returnList = _tool.createTupleReturnList(_tool.executeQuery(query));   
            }
            else if (expr instanceof TimeFilterNPeriodsExpression)
            {
                TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) expr;
                exp = ((DataItem)timeFilter.getWhatToCompare()).getExpression();
                String dimHier = getDimensionHierarchy(exp,null);
                query = _tool.buildSetQuery(dimHier,cubeName, true);
                returnList = _tool.createTupleReturnList(_tool.executeQuery(query));               
            }
            else if (expr instanceof TimeFilterFirstLastPeriodsExpression)
            {
                TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) expr;
                exp = ((DataItem)timeFilter.getWhatToCompare()).getExpression();
                String dimHier = getDimensionHierarchy(exp,null);
                query = _tool.buildSetQuery(dimHier,cubeName, true);
                returnList = _tool.createTupleReturnList(_tool.executeQuery(query));                
            }

        }
        else if (busItem instanceof DataItem)
        {
            ExpressionInterface expr = ((DataItem) busItem).getExpression();
            String dimHier = null;
            String defaultLevelName = null;
            if (expr instanceof OLAPResourceAwareStringExpression)
            {
                OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expr;
                Hierarchy hier = olapRASE.getHierarchy();
                String query = null;
                if (hier != null)
                {
                    dimHier = hier.getUniqueName();

                    List levels = hier.getLevels();
                    // A hierarchy with no levels cannot produce a set query, so this is reported
                    // as an error rather than left as an IndexOutOfBoundsException.
                    if (levels.size() < 1)
                    {
                        MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                            "MemberRepairAnalyzerNoLevel.fmt.txt", new Object[] {dimHier});
                        throw new IQueryServicesException(formatter);
                    }

                    // Skip the total level when there is more than one level
                    com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) levels
                    .get(levels.size() > 1 ? 1 : 0);
                    defaultLevelName = level.getLevelName();

                    dimHier = dimHier + "." + defaultLevelName;
                }
                // dimHier stays null when the expression has no hierarchy, so no query runs and
                // the empty-list fallback below is used.
                if (dimHier != null)
                {
                    query = _tool.buildSetQuery(dimHier, cubeName, true);
                    returnList = _tool.createTupleReturnList(_tool.executeQuery(query));
                }

                // This also runs when the hierarchy query returned nothing. The text up to the
                // first dot of the generated expression is used as the set. For "[Time].[Year]"
                // the set is "[Time]". With no dot, indexOf gives -1 and substring throws.
                if (returnList.isEmpty())
                {
                    // No member Path was found try to create one on the fly now.
                    String memberValue = MDXGenerationUtil
                    .buildMDXOnFlyExpression((DataItem) busItem);
                    memberValue = memberValue.substring(0, memberValue.indexOf("."));

                    query = _tool.buildSetQuery(memberValue, cubeName, true);
                    returnList = _tool.createTupleReturnList(_tool.executeQuery(query));
                }
                // The early return skips the shared query below and its empty-result log.
                return returnList;
            } 
            else if (expr instanceof Hierarchy)
            {
                dimHier = ((Hierarchy) expr).getUniqueName();

                List levels = ((Hierarchy) expr).getLevels();
                if (levels.size() < 1)
                {
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                        "MemberRepairAnalyzerNoLevel.fmt.txt", new Object[] {dimHier});
                    throw new IQueryServicesException(formatter);
                }

                // Skip the total level when there is more than one level
                com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) levels
                .get(levels.size() > 1 ? 1 : 0);
                defaultLevelName = level.getLevelName();
            }
            else if (expr instanceof com.ralnoro.iquery.metadata.physical.Level)
            {
                // For a Level, its own name is used as the level of the set. Any unmatched
                // expression type gives "null.null".
                dimHier = ((com.ralnoro.iquery.metadata.physical.Level) expr).getOwningDimension()
                .getUniqueName();
                defaultLevelName = ((com.ralnoro.iquery.metadata.physical.Level) expr).getLevelName();
            }

            dimHier = dimHier + "." + defaultLevelName;
            String query = _tool.buildSetQuery(dimHier, cubeName, true);
            returnList = _tool.createTupleReturnList(_tool.executeQuery(query));
            
        }
        if (returnList.isEmpty())
        {
            if (_logger.isEnabledFor(Level.ERROR))
            {
                // An empty result is only logged; callers receive the empty list, not an
                // exception.
                _logger.error("No replacement could be found. " + this.getBusinessModel().getIdentityString() + this._associatedFilterType.toString());
            }
        }
        return returnList;

    }

    /**
     * This is to get the resolved member
     * 
     * @param oldValue This is the unresolved member value used as a key.
     * @return resolved member value
     */
    protected Object getResolvedValue(Object oldValue)
    {
        Object returnObject = null;
        // The resolved map is keyed by raw strings, so expression keys are turned into their text
        // or constant value before the lookup. If reading the text fails, the error is logged and
        // null is returned.
        if (oldValue instanceof StringExpression)
        {
            try
            {
                returnObject = this._listOfResolvedMembers.get(((StringExpression) oldValue)
                    .getText());
            }
            catch (MetadataException me)
            {
                if (_logger.isEnabledFor(Level.ERROR))
                {
                    _logger.error(me.getLocalizedMessage() + oldValue);
                }
            }
        }
        else if (oldValue instanceof ConstantExpression)
        {
             returnObject = _listOfResolvedMembers.get(((ConstantExpression)oldValue).getValue());
        }
        else
        {
            returnObject = this._listOfResolvedMembers.get(oldValue);
        }
        return returnObject;
    }

    /**
     * give the user information about the underlying filter type. For example if this is
     * a MemberFilterExpression it might help the user in clairifying what is the filter
     * for.
     * 
     * @return enum #FilterType
     */
    public FilterType getType()
    {
        return this._associatedFilterType;
    }

    /**
     * returns true if the passed in member value is an orphan value in the list for this
     * object with false otherwise. This searches the values for resolved members & unres.
     * members
     * 
     * @param memberValue
     * @see #isMemberValueResolved(String)
     * @see #isMemberValueUnResolved(String)
     * @return true if we detect that the member is an orphan
     */
    protected boolean isMemberOrphaned(String memberValue)
    {
        boolean isMemberOrphaned = false;

        // Matches a value that is still pending or already mapped, so a repaired value is still
        // known to this element.
        isMemberOrphaned = this.isMemberValueResolved(memberValue);

        if (isMemberOrphaned == false)
        {
            isMemberOrphaned = this.isMemberValueUnResolved(memberValue);
        }

        return isMemberOrphaned;
    }

    /**
     * Checks whether the passed in value is in the resolved list. This operation is case
     * insensitive.
     * 
     * @param memberValue
     * @return true if the member value can be found in the resolved list.
     */
    protected boolean isMemberValueResolved(String memberValue)
    {
        boolean returnValue = false;
        // The exact lookup comes first; the loop below is a linear scan done only on a miss.
        if (this._listOfResolvedMembers.containsKey(memberValue))
        {
            returnValue = true;
        }

        if (returnValue == false)
        {
            // ignore case
            Iterator iter = this._listOfResolvedMembers.keySet().iterator();
            while (iter.hasNext())
            {
                Object oldValue = iter.next();
                // Non-string keys are skipped, so only string keys can match case-insensitively.
                if (oldValue instanceof String && ((String) oldValue).equalsIgnoreCase(memberValue))
                {
                    returnValue = true;
                    break;
                }
            }

        }
        return returnValue;
    }

    /**
     * Checks whether the passed in value is in the unresolved list. This operation is case
     * insensitive.
     * 
     * @param memberValue
     * @return true if the member value can be found in the unresolved list.
     */
    protected boolean isMemberValueUnResolved(String memberValue)
    {
        boolean returnValue = false;

        if (this._listOfUnresolvedMembers.contains(memberValue))
        {
            returnValue = true;
        }

        if (returnValue == false)
        {
            // ignore case
            Iterator iter = this._listOfUnresolvedMembers.iterator();
            while (iter.hasNext())
            {
                Object oldValue = iter.next();
                if (oldValue instanceof String && ((String) oldValue).equalsIgnoreCase(memberValue))
                {
                    returnValue = true;
                    break;
                }
            }

        }
        return returnValue;
    }

    /**
     * returns true or false the basis of whether the user has resolved all the members.
     * This does not actually check whether the members actually exists as a member born
     * which has been decided to be removed. So it might be possible that all the values
     * were resolved with and removal operations.
     */
    protected boolean isResolved()
    {
        // Vacuously true when the unresolved list is empty. The lookup is exact, so a
        // case-different key does not count.
        boolean returnValue = true;
        Iterator iter = this._listOfUnresolvedMembers.iterator();
        while (iter.hasNext())
        {
            String oldValue = (String) iter.next();
            // Because removeValue and replaceMemberValue drop the value from the unresolved list,
            // this check mostly tests members that were added but never mapped.
            if (!this._listOfResolvedMembers.containsKey(oldValue))
            {
                returnValue = false;
                break;
            }

        }
        return returnValue;
    }

    /**
     * returns true if this is not resolved. This can be the case if the user has not
     * specified any value for any of these items, or if the user has not specified value
     * for one of the items
     */
    public boolean isUnResolved()
    {
        // This is always the negation of isResolved.
        boolean returnValue = false;
        Iterator iter = this._listOfUnresolvedMembers.iterator();
        while (iter.hasNext())
        {
            String oldValue = (String) iter.next();
            if (!this._listOfResolvedMembers.containsKey(oldValue))
            {
                returnValue = true;
                break;
            }

        }
        return returnValue;
    }

    /**
     * This moves unresolved items to an resolved entry. One can use this for removing all
     * the values
     */
    public void removeAllValues()
    {
        Iterator iter = this.getOrphanedMembers().iterator();

        while (iter.hasNext())
        {
            String oldValue = (String) iter.next();
            this.removeValue(oldValue);
        }

    }

    /**
     * Removes the value associated with this unresolved value if found.
     * 
     * @param unresolvedMemberValue
     */
    public void removeValue(String unresolvedMemberValue)
    {

        // A removal is stored as the REMOVE_ELEMENT marker, not as a missing entry, so the value
        // counts as resolved and consumers can tell a removal from a replacement.
        this._listOfResolvedMembers.put(unresolvedMemberValue, REMOVE_ELEMENT);
        this.updateUnresolveList(unresolvedMemberValue);
        MDXGenerationUtil.applyDebugStatement(unresolvedMemberValue
            + " removed in this repair. ", this.getClass());

    }

    /**
     * Take a new member value and remap it. This does not provide a check for whether the
     * value exists in this orphan mappings list or not.
     * 
     * @param oldMemberValue The old member value
     * @param newMemberValue The new member value
     */
    @SuppressWarnings("unchecked")
    public void replaceMemberValue(String oldMemberValue, String newMemberValue)
    {
        // A later call for the same old value overwrites the earlier mapping, including a removal
        // marker.
        this._listOfResolvedMembers.put(oldMemberValue, newMemberValue);
        this.updateUnresolveList(oldMemberValue);
        MDXGenerationUtil.applyDebugStatement(oldMemberValue + " replaced by "
            + newMemberValue + " in this repair. ", this.getClass());

    }

    /**
     * remove an item from unresolved list
     * 
     * @param oldValue
     */
    private void updateUnresolveList(String oldValue)
    {
        // Only the first exact match is removed. If the value was added twice, a copy stays
        // unresolved; a case-different entry is never removed.
        if (this._listOfUnresolvedMembers.contains(oldValue))
        {
            this._listOfUnresolvedMembers.remove(oldValue);
            MDXGenerationUtil.applyDebugStatement(oldValue + " removed from unresolved",
                this.getClass());
        }

    }

}
