package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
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
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** The <code>DataItemTimeNParallelPeriodsFilter</code> allows you to filter on parallel 
 * time periods, for example the same quarter in two different years. The 
 * meaning of the following properties is modified when this object is
 * used.
 * 
 * <table>
 *  <tr>
 *      <td><b>Level</b></td>
 *      <td>This Level indicates what you are looking to get. 
 *      In this case, if you want the same month, the Level is the month,
 *      or if it's the same quarter, then use quarter.</td>
 *  </tr>
 *  <tr>
 *      <td><b>DateMember</b></td>
 *      <td>This value is the 
 *      <i>actual</i> date that you want to compare and include in the report.</td>
 *  </tr>
 *  <tr>
 *   	<td><b>Periods</b></td>
 *   	<td>This value is the number of periods to look through 
 *   	to find a matching member, in the configured search direction.</td>
 *  </tr>
 * </table>
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemTimeNParallelPeriodsFilter extends DataItemTimeFilter
{
	/**
	 * These event names are separate constants from the first/last filter, though the level text
	 * is identical.
	 */
	public static final String EVENT_DATE_CHANGED="The Date attribute has changed";
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED="The level name attribute has changed";
       
     
    /**
     * The date and level are both null until set.
     */
    private ExpressionInterface _dateMember=null;
    
    private ExpressionInterface _level=null;
    
    private final static Logger _logger = 
    	Logger.getLogger(DataItemTimeNParallelPeriodsFilter.class);
        
    /** Creates a default <code>DataItemTimeNParallelPeriodsFilter</code>. */
    public DataItemTimeNParallelPeriodsFilter( )
    {
        //noop
    }
        
    
    /** Creates a <code>DataItemTimeNParallelPeriodsFilter</code>.
     * 
     * @param nPeriods The number of periods to check the previous time periods.
     * @param searchDirection The direction of the search.
     * @param levelName The time level to operate on.
     * @param date The date that will be used determine the dates to include.
     * @exception IllegalArgumentException If any of the parameters are invalid.
     */
    public DataItemTimeNParallelPeriodsFilter( int nPeriods,
    				                   String searchDirection,
                                       String levelName,
                                       String date )
    	throws IllegalArgumentException
    {
    	super( );
        // Setters run in this order; an invalid argument throws after earlier fields have already
        // changed and fired events.
        setnPeriods( nPeriods );
        setSearchDirection( searchDirection );
        setLevelName( levelName );
        setDateMember( date );
    }
        
    
    /** Creates a <code>DataItemTimeNParallelPeriodsFilter</code>.
     * 
     * @param periods The number of periods to check the previous time periods.
     * @param searchDirection The direction of the search.
     * @param level The time level to operate on.
     * @param dateMember The date that will be used determine the dates to include.
     * @exception IllegalArgumentException If any of the parameters are invalid.
     */
    @SASScope
    public DataItemTimeNParallelPeriodsFilter( ExpressionInterface periods,
                       String searchDirection,
                       ExpressionInterface level,
                       ExpressionInterface dateMember )
        throws IllegalArgumentException
    {
        super( );
        // Periods may be null or a prompt here; level and date members must be non-null or the
        // constructor throws.
        setPeriods( periods );
        setSearchDirection( searchDirection );
        setLevel( level );
        setMember( dateMember );    
    }

    /** Sets the level on which to filter. This <code>DataItemTimeFilter</code> is applied to the
     * time hierarchy at the given <code>levelName</code>.
     * 
     * @param levelName A <code>String</code> that names the level in the time hierarchy on which to filter.
     */
    public void setLevelName(String levelName)
       throws IllegalArgumentException
    {
        if(levelName==null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        // the level name is stored as a character constant (expression type 3)
        ConstantExpression constant = new ConstantExpression();
        // The level is stored as a character constant (type 3), as the unusable-reason check
        // requires.
        constant.setExpressionType(3);
        constant.setValue(levelName);
        _level = constant;   
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }
    

    /** @see DataItemTimeNParallelPeriodsFilter#setLevelName(String)
     * 
     */
    public void setLevel( ExpressionInterface level )
    {
        if(level==null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        _level = level;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }
    

    /** Sets the member, also called the "period date" of the <code>DataItemTimeNParallelPeriodsFilter</code>.
     *  
     *  
     * @param date The date that will be used determine the dates to include.
     * @exception IllegalArgumentException If <code>date</code> is null.
     */
    public void setDateMember(String date)
        throws IllegalArgumentException
    {

        // Only null is rejected; the date text is not parsed or checked as a date here.
        if(date == null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        ConstantExpression constant = new ConstantExpression();
        // The date is stored as a character constant, not as a numeric or date type.
        constant.setExpressionType(3);
        constant.setValue(date);
        _dateMember = constant;
        fireChangeEvent(EVENT_DATE_CHANGED);            
    }
    
    
    /**
     * @param date
     * @throws IllegalArgumentException If <code>date</code> is null.
     */
    public void setMember(  ExpressionInterface date )
        throws IllegalArgumentException
    {

        // Null is rejected, but any non-null expression type is accepted; type problems show up
        // only as unusable reasons.
        if(date == null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        _dateMember = date;
        fireChangeEvent(EVENT_DATE_CHANGED);            
    }
    

    /** Gets the configured date member for this filter. This value is
     * used to determine the appropriate dates, based on the 
     * properties that were set for this filter. 
     * 
     * @return The date member, or an empty <code>String</code> if it is not a constant.
     */
    public String getDateMember()
    {
        // The empty string covers both an unset member and one that is a prompt or other
        // non-constant expression.
        String dataMember = "";
        if ( _dateMember instanceof ConstantExpression )
        {
        	ConstantExpression constant = (ConstantExpression)_dateMember;
            dataMember = constant.getValue();
        }
        return dataMember;

    }
    
    
    /**
     * <code>getMember</code> serves basically the same function as 
     * <code>getDateMember</code>. The primary difference is that in this 
     * case an unresolved value can be returned.
     * 
     * @return an <code>ExpressionInterface</code> value
     */
    public ExpressionInterface getMember( )
    {
        return _dateMember;
    }
    

    /** Gets the configured level name for this filter.
     * 
     * @return The user specified time level that filtering will occur on,
     * or an empty string if the level is not a constant.
     */
    public String getLevelName()
    {
        String retmVal="";
        if ( _level instanceof ConstantExpression )
        {
        	ConstantExpression constant = (ConstantExpression)_level;
        	retmVal = constant.getValue();
        }
        return retmVal;
    }

    /**
     * <code>getLevel</code> serves basically the same function as 
     * <code>getLevelName</code>. The primary difference is that in this 
     * case an unresolved value can be returned.
     * 
     * @return an <code>ExpressionInterface</code> value
     */
    public ExpressionInterface getLevel( )
    {
        return _level;
    }
    
    @SASScope
    protected String getDefinitionElementName()
    {
        return "DataItemTimeNParallelPeriodsFilter";
    }
    
    @SASScope
    public void writeDefinition(Element thisElement,WritingContext writingContext)
            throws MetadataException
    {
        super.writeDefinition(thisElement,writingContext);
        // Order of the written children: inherited Periods first, then DateMember, then Level.
        writeRelatedObject(_dateMember,thisElement,writingContext,"DateMember");
        writeRelatedObject( _level, thisElement, writingContext, "Level");
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // A missing attribute leaves the date member unchanged instead of raising the null error
        // the setter would.
        String dateMember = attrsProvider.consumeAttr("dateMember");
        if (dateMember != null)
        {
        	ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            _dateMember = constant;
        }
        
        // the null check of the mutator is not applied here; a missing
        // attribute leaves the level unchanged
        String level = attrsProvider.consumeAttr("levelName");
        if( level !=null )
        {
        	ConstantExpression constant = new ConstantExpression();
	        constant.setExpressionType(3);
	        constant.setValue(level);
	        _level = constant;
        }
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
        throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Both related objects replace attribute-derived values; an absent one leaves that value
        // in place.
        ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
        if (level != null)
        {
            _level = level;
        }
        ExpressionInterface dateMember = (ExpressionInterface) riHolder.consumeObject("DateMember");
        if (dateMember != null)
        {
            _dateMember = dateMember;
        }
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement,ReadingContext readingContext)
        throws MetadataException
    {
        super.readDefinitionV1(thisElement,readingContext);
        // Version 1 definitions carry the date and level only as attributes.
        String dateMember = getAttr(thisElement,"dateMember");
        if (dateMember != null)
        {
        	ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            _dateMember = constant;
        }
        String level = getAttr(thisElement,"levelName");
        if( level !=null )
        {
        	ConstantExpression constant = new ConstantExpression();
	        constant.setExpressionType(3);
	        constant.setValue(level);
	        _level = constant;
        }
    }
    
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
	    {
	        super.accumulateReasonsItemItselfIsUnusable(reasons);
	        // Type checks run only for a resolved filter; level and date are each checked on their
	        // own, so both can add a reason.
	        if (!isUnresolved())
	        {
	            if ( _level != null )
	            {
	        
	            	int expType = _level.getExpressionType( );
	            	if ( expType != 3 )
	            	{
	            		 List expTypes = ExpressionUtil.getJdbcTypes( expType );
	            		 Object [] reasonArgs  = new Object[3];
	            		 reasonArgs[0] = _level;                         // {DataItem} 
	            		 // Expected JDBC type 1 for both the level and the date member, matching
	            		 // character constants.
	            		 reasonArgs[1] = JDBCDataTypeInfo.getJDBCTypeString(1); // Expected Type
	            		 // The actual type is the first JDBC type mapped from the expression type,
	            		 // assuming that list is non-empty.
	            		 reasonArgs[2] = JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0)); // Actual Type
	                     Reason reason =new Reason(this,2,226,
	                             "DataItemTimeFilterBadExpressionType.txt",reasonArgs);
	            		 reasons.add(reason);
	            	}
	
	            }
	            if ( _dateMember != null )
	            {
	            	int expType = _dateMember.getExpressionType( );
	            	if ( expType != 3 )
	            	{
	            		 List expTypes = ExpressionUtil.getJdbcTypes( expType );
	            		 Object [] reasonArgs  = new Object[3];
	            		 reasonArgs[0] = _dateMember;                         // {DataItem} 
	            		 reasonArgs[1] = JDBCDataTypeInfo.getJDBCTypeString(1); // Expected Type
	            		 reasonArgs[2] = JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0)); // Actual Type
	                     Reason reason =new Reason(this,2,226,
	                             "DataItemTimeFilterBadExpressionType.txt",reasonArgs);
	            		 reasons.add(reason);
	            	}
	            }	        	

	            
	        }
	    }
	    
	
	    @SASScope
	    protected void accumulateReasonsPromptsAreUnusable(List reasons) 
	    {
	        super.accumulateReasonsPromptsAreUnusable(reasons);      

	        // NOTE: The Level prompt will probabaly be a single select prompt.
	        // Using ExpressionUtil.isSingleSelectionPrompt anyways, just to be safe.
	        if (_level instanceof Prompt)
	        {
	            Prompt prompt = (Prompt)_level;
	
	            if (!ExpressionUtil.isSingleSelectionPrompt(prompt))
	            {
	                Reason notSingleSelectionPrompt = new Reason(this,8,225, "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
	                    new Object[]{this,_level});
	                reasons.add(notSingleSelectionPrompt);
	            }
	        }
	        
	        // A date member prompt must pass the OLAP member prompt test, which is stricter than
	        // the single-selection check used for the level.
	        if (_dateMember instanceof Prompt)
	        {
	        	Prompt prompt = (Prompt)_dateMember;

	            if (!BaseFilterExpression.isValidOlapMemberPrompt(prompt))
	            {
	                Reason reason = new Reason(this,8,225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
	                        new Object[]{this,_dateMember});
	                reasons.add(reason);
	            }
	        }       
	    }

    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Level and date are collected after the inherited periods reference, in that order.
        if (_level instanceof AbstractModelItem)
            intoList.add(_level);
        if (_dateMember instanceof AbstractModelItem)
            intoList.add(_dateMember);
    }
    
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject,newObject);
        _level = (ExpressionInterface)replace(_level,oldObject,newObject);
        // Both expressions are replaced so neither keeps pointing at the old object.
        _dateMember = (ExpressionInterface)replace(_dateMember,oldObject,newObject);
    }
    
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
    	DataItemTimeNParallelPeriodsFilter clone = 
    		(DataItemTimeNParallelPeriodsFilter) super.clone();
        // Deep-clones both expressions so the copy shares neither with the original.
        clone._level = cloneReferencedExpression(_level);
        clone._dateMember = cloneReferencedExpression(_dateMember);
        return clone;
    }
    
    @SASScope
    public String toString(Locale locale)
    {
        // Argument order is action, periods, direction, level, date; the format text refers to
        // them by position.
        MessageFormatter message = getMessageFormatter(
        		"DataItemTimeNParallelPeriodsFilter.toString.fmt.txt",
                new Object[]{actionTypeMessageFormatter(), getPeriods(), getSearchDirection(), _level, _dateMember});
        return message.getMessage(locale);
    }

}
