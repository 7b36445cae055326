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
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** The first last periods filter allows you to retrieve the first or
 * last periods in a collection of periods. Because it is
 * based on <code>DataItemTimeFilter</code> some key functionality is reused
 * and the level handling is implemented in this class.
 * 
 * <p>Most of this logic is shared between this class and 
 * <code>DataItemTimeNParallelPeriodsFilter</code>.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemTimeFirstLastPeriodsFilter extends DataItemTimeFilter
{
    /**
     * Same event text as in DataItemTimeNParallelPeriodsFilter, so a listener on either filter
     * matches the same string.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED="The level name attribute has changed";
    /**
     * Null until set; the no-argument constructor leaves both level and periods unset.
     */
    private ExpressionInterface _level=null;
     
    private final static Logger _logger = Logger.getLogger(DataItemTimeFirstLastPeriodsFilter.class);
        
    /** Creates a default <code>DataItemTimeFirstLastPeriodsFilter</code>. */
    public DataItemTimeFirstLastPeriodsFilter( )
    {
        //noop
    }
     
        
    /** Creates a <code>DataItemTimeFirstLastPeriodsFilter</code>.
     * 
     * @param nPeriods The number of periods to check the previous time periods.
     * @param searchDirection The direction of the search.
     * @param levelName The time level to operate on.
     * @exception IllegalArgumentException If any of the parameters are invalid.
     */
    public DataItemTimeFirstLastPeriodsFilter( int nPeriods,
    				                   String searchDirection,
                                       String levelName )
    	throws IllegalArgumentException
    {
    	// Setter order decides which IllegalArgumentException a caller sees when several arguments
    	// are invalid; periods is checked first.
    	super( );
        setnPeriods( nPeriods );
        setSearchDirection( searchDirection );
        setLevelName( levelName );     
    }
        
    
    /** Creates a <code>DataItemTimeFirstLastPeriodsFilter</code>.
     * 
     * @param periods The number of periods to check the previous time periods.
     * @param searchDirection The direction of the search.
     * @param level The time level to operate on.
     * @exception IllegalArgumentException If any of the parameters are invalid.
     */
    @SASScope
    public DataItemTimeFirstLastPeriodsFilter( ExpressionInterface periods,
                       String searchDirection,
                       ExpressionInterface level )
        throws IllegalArgumentException
    {
        super( );
        // A null periods passes setPeriods, but a null level fails in setLevel, after periods and
        // direction are already assigned.
        setPeriods( periods );
        setSearchDirection( searchDirection );
        setLevel( level );     
    }

    /** Sets the level on which to filter. This <code>DataItemTimeFilter</code> is applied to the
     * "time" hierarchy at the given <code>levelName</code>.
     * 
     * @param levelName A <code>String</code> that names the level in the time hierarchy on which to filter.
     */
    public void setLevelName(String levelName)
       throws IllegalArgumentException
    {
        // A null name is rejected; an empty string is accepted and stored.
        if(levelName==null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        // the level name is stored as a character constant (expression type 3)
        ConstantExpression constant = new ConstantExpression();
        // Character constant (type 3), the type accountability checks expect for a level.
        constant.setExpressionType(3);
        constant.setValue(levelName);
        _level = constant;   
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /** Gets the configured level name for this <code>DataItemTimeFilter</code>. This <code>DataItemTimeFilter</code> is applied to the
     * time hierarchy at this level.
     * 
     * @return A String that names the level in the time hierarchy on which to filter,
     * or an empty string if the level is not a constant.
     */
    public String getLevelName()
    {
        // The empty string means either an unset or unresolved level or a constant whose value is
        // empty.
        String retmVal="";
        if ( _level instanceof ConstantExpression )
        {
        	ConstantExpression constant = (ConstantExpression)_level;
        	retmVal = constant.getValue();
        }
        return retmVal;
    }
    

    /** Sets the level on which to filter. Unlike <code>setLevelName</code>, the
     * level can be an unresolved value, such as a prompt.
     * 
     * @param level the level expression; must not be null
     */
    public void setLevel( ExpressionInterface level )
    {
        // Same null rule and message as setLevelName; a non-null expression is stored without type
        // checks.
        if(level==null)
        {
            String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        _level = level;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }
    
    
    /**
     * <code>getLevel</code> serves the same function as getLevelName. The primary 
     * difference here is that the return value can be an unresolved value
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
        // Element name used when the definition is written and read.
        return "DataItemTimeFirstLastPeriodsFilter";
    }
    
    @SASScope
    public void writeDefinition(Element thisElement,WritingContext writingContext)
            throws MetadataException
    {
        super.writeDefinition(thisElement,writingContext);
        // Writes the level after the inherited direction and Periods content.
        writeRelatedObject(_level,thisElement,writingContext,"Level");
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // the null check of the mutator is not applied here; a missing
        // attribute leaves the level unchanged
        String level = attrsProvider.consumeAttr("levelName");
        // Unlike setLevelName, a missing attribute leaves the level unchanged and no exception is
        // raised.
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
        // Replaces any level taken from the "levelName" attribute; when no Level object was stored
        // that level stays in place.
        ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
        if (level != null)
        {
            _level = level;
        }
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement,ReadingContext readingContext)
        throws MetadataException
    {
        super.readDefinitionV1(thisElement,readingContext);
        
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
        // Type is checked only for a resolved filter; an unresolved level is not reported here.
        if (!isUnresolved() && _level != null)
        {
        	int expType = _level.getExpressionType( );
        	if ( expType != 3 )
        	{
        		 // The first JDBC type mapped from the actual expression type is named in the
        		 // message; this assumes the list is non-empty.
        		 List expTypes = ExpressionUtil.getJdbcTypes( expType );
        		 Object [] reasonArgs  = new Object[3];
        		 reasonArgs[0] = _level;                         // {DataItem} 
        		 // Expected type is JDBC type 1, matching the character level that expression type
        		 // 3 describes.
        		 reasonArgs[1] = JDBCDataTypeInfo.getJDBCTypeString(1); // Expected Type
        		 reasonArgs[2] = JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0)); // Actual Type
                 Reason reason =new Reason(this,2,226,
                         "DataItemTimeFilterBadExpressionType.txt",reasonArgs);
        		 reasons.add(reason);
        	}

        }
    }
    


    /**
     * Reports a level prompt that allows multiple selections; the inherited checks cover the
     * periods prompt.
     */
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons) 
    {
       super.accumulateReasonsPromptsAreUnusable(reasons);      

        // NOTE: Probably will never have _level be a MULTI_SELECT prompt. 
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
    }

    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
    {
        // Calls super first so the periods reference is also collected.
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        if (_level instanceof AbstractModelItem)
            intoList.add(_level);
    }
    
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject,newObject);
        _level = (ExpressionInterface)replace(_level,oldObject,newObject);
    }
    
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
        DataItemTimeFirstLastPeriodsFilter clone = (DataItemTimeFirstLastPeriodsFilter) super.clone();
        // Deep-clones the level so the copy and the original do not share the expression.
        clone._level = cloneReferencedExpression(_level);
        return clone;
    }
    
    @SASScope
    public String toString(Locale locale)
    {
        // Arguments are periods, direction and the level expression, in the order the format text
        // expects.
        MessageFormatter message = getMessageFormatter("DataItemTimeFirstLastPeriodsFilter.toString.fmt.txt",
                new Object[]{actionTypeMessageFormatter(), getPeriods(), getSearchDirection(), _level});
        return message.getMessage(locale);
    }

}
