package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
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
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *
 * Represents a IteratingFilter that does not subclass StandardFilterExpression.
 *
 * <p>Characteristics include:</p>
 * 		<OL>
 *			<LI> The IteratingFilter selects time members from various alternative levels </LI>
 *		</OL>
 *
 *
 * <p>Examples:</p>
 * 		<OL>
 *			<LI> The time members for the same quarter no n complete calendar years ago </LI>
 *			<LI> The time members for the same month n complete years ago</LI>
 *			<LI> The time members for the same year n complete years ago</LI>
 *		</OL>
 *
 */
@SASScope("ALL")
@SubjectToChange
public class TimeFilterNParallelPeriodsExpression extends TimeFilterExpression {

	
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_DATE_CHANGED = "The Date attribute has changed";

	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";


	/**
	 * Holds the reference date member for the parallel period. Like the level, it is either a
	 * string constant or another expression, and it stays null until it is set or read.
	 */
	private ExpressionInterface _dateMember = null;
    
    // Property for the level
	private ExpressionInterface _level = null;
    

    private static final Logger _logger = Logger.getLogger(TimeFilterNParallelPeriodsExpression.class);

    /**
      * Sets the level in the iquery model.
      *
      * @param levelName a dataset specific identifier for an OLAP Level.
      *
      * @exception IllegalArgumentException
      */
	@SASScope("ALL")
	@SubjectToChange
    public void setLevelName(String levelName) throws IllegalArgumentException {
	    if (levelName!=null)
	    {
	    	ConstantExpression constant = new ConstantExpression();

	    	constant.setExpressionType(3);
	    	constant.setValue(levelName);
	    	_level = constant;

	    	// Unlike setLevel and the date setters, this does not call fixDateTuple, so setting
	    	// only the name leaves the date tuple unchanged.
	    	fireChangeEvent(TimeFilterNParallelPeriodsExpression.EVENT_TIME_LEVEL_NAME_CHANGED);
	    }
	    else
	    {
	   	 	final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
	   	 	// The message is logged before it is thrown, so a null argument is recorded even when
	   	 	// a caller swallows the exception.
	   	 	_logger.error(errmsg);
	   	 	throw new IllegalArgumentException(errmsg);	    	
	    }
	}
	
	/**
     * Sets the level in the iquery model.
     *
     * @param level - ExpressionInterface.
     *
     * @exception IllegalArgumentException
     */
	@SASScope("ALL")
	@SubjectToChange
    public void setLevel(ExpressionInterface level) {
	    if (level!=null)
	    {
	    	_level = level;

	    	// N.B. Although the filter has a relationship to 2 items,
	    	// the OLAPMemberExpression of the one that it compares against the left and always the Date.
	    	// So by contrast the date item is always the left side of a filter
	    	ExpressionInterface expression = getWhatToCompare();
	    	// The tuple is rebuilt only for a DataItem with no member level root yet, which
	    	// matches the condition in the date setters.
	    	if (expression instanceof DataItem && getMemberLevelRoot() == null) {

	    		fixDateTuple(expression);

	    	}
	    	
	    	fireChangeEvent(TimeFilterNParallelPeriodsExpression.EVENT_TIME_LEVEL_NAME_CHANGED);
	    }
	    else
	    {
	   	 	final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
	   	 	_logger.error(errmsg);
	   	 	throw new IllegalArgumentException(errmsg);	    	
	    }
	}
	
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(List reasons)
   {
       super.accumulateReasonsItemItselfIsUnusable(reasons);

       // An Expression is unusable if any part of it is not valid.
       // That is managed by the caller.
       // The calling method passes a non-null array list which is filled with reasons if they are found.

       // First check whether the expression has been replaced with an Unresolved Expression.
       // If so then we do not need to look any further
       boolean isUnresolved = isUnresolved();
       if (! isUnresolved)
       {
		   // The level and the date member are checked independently, so both problems can be
		   // reported in one pass.
		   if (_level==null)
		   {
             Reason reason = new Reason(this, 2, 103, "DataItemTimeFilterNullLevelName.txt", new String[] {});
			 reasons.add(reason);
		   }
		   else
		   {
			   int expType = _level.getExpressionType();
			   if (expType != 3)
			   {
				   // List of JDBC types required for the expression
				   List expTypes = ExpressionUtil.getJdbcTypes(expType);
				   // This assumes getJdbcTypes returns at least one entry for the actual type,
				   // because only the first entry is used in the message.
				   Object[] reasonArgs = new Object[]{ _level, JDBCDataTypeInfo.getJDBCTypeString(1), JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())};
				   Reason reason = new Reason(this, 2, 226, "DataItemTimeFilterBadExpressionType.txt", reasonArgs);
				   reasons.add(reason);
			   }
		   }

		   if (_dateMember==null)
		   {
	             Reason reason = new Reason(this, 2, 104, "DataItemTimeFilterNullDateMember.txt", new String[] {});
				 reasons.add(reason);
		   }
		   else
		   {
			   // The date member has the same type-3 requirement as the level and is reported with
			   // the same reason code 226.
			   int expType = _dateMember.getExpressionType();
			   if (expType != 3)
			   {
				   // List of JDBC types required for the expression
				   List expTypes = ExpressionUtil.getJdbcTypes(expType);
				   Object[] reasonArgs = new Object[]{ _dateMember, JDBCDataTypeInfo.getJDBCTypeString(1), JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())};
				   Reason reason = new Reason(this, 2, 226, "DataItemTimeFilterBadExpressionType.txt", reasonArgs);
				   reasons.add(reason);
			   }
		   }
		}
   }
   
 	// Each value is checked individually
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(List reasons)
	{		
		super.accumulateReasonsPromptsAreUnusable(reasons);
				
		// Each value is checked through the shared helper, so an invalid level prompt and an
		// invalid date prompt each add their own reason.
		validateForPrompt(_level, reasons);
		
		validateForPrompt(_dateMember, reasons);

	}

	private void validateForPrompt(ExpressionInterface expression, List reasons) {
		
		if ((expression instanceof Prompt) && (!isValidOlapMemberPrompt((Prompt)expression)))
		{
			
			Reason reason = new Reason(this, 8, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", new Object[] {this, expression});
		    reasons.add(reason);
			
		}
		
	}
    
    /**
     * Sets the Date member attribute in the iquery model.
     *
     * @param date a dataset specific identifier for an OLAP Date member in the iquery model representing the Date.
     *
     * @exception IllegalArgumentException
     */
	@SASScope("ALL")
	@SubjectToChange
    public void setDateMember(String date) throws IllegalArgumentException {
	    // A null date is rejected with an exception, so through this setter the date member cannot
	    // be cleared.
	    if (date!=null)
	    {
	    	ConstantExpression constant = new ConstantExpression();

	    	constant.setExpressionType(3);
	    	constant.setValue(date);
	    	_dateMember = constant;
	    	// N.B. Although the filter has a relationship to 2 items,
		    // the OLAPMemberExpression of the one that it compares against the left and always the Date.
		    // So by contrast the date item is always the left side of a filter
	    	ExpressionInterface expression = getWhatToCompare();
	    	if (expression instanceof DataItem && getMemberLevelRoot() == null) {

				fixDateTuple(expression);

			}
	    	// The date setters fire EVENT_DATE_CHANGED rather than the level event, so listeners
	    	// can tell which part changed.
	    	fireChangeEvent(TimeFilterNParallelPeriodsExpression.EVENT_DATE_CHANGED);
	    }
	    else
	    {
	   	 	final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
	   	 	_logger.error(errmsg);
	   	 	throw new IllegalArgumentException(errmsg);	    	
	    }
	}
	@SASScope("ALL")
	@SubjectToChange
    public void setDate(ExpressionInterface date) throws IllegalArgumentException {
	    if (date!=null)
	    {
	    	_dateMember = date;

	    	// N.B. Although the filter has a relationship to 2 items,
		    // the OLAPMemberExpression of the one that it compares against the left and always the Date.
		    // So by contrast the date item is always the left side of a filter
	    	ExpressionInterface expression = getWhatToCompare();
	    	if (expression instanceof DataItem && getMemberLevelRoot() == null) {

				fixDateTuple(expression);

			}
	    	fireChangeEvent(TimeFilterNParallelPeriodsExpression.EVENT_DATE_CHANGED);
	    }
	    else
	    {
	   	 	final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
	   	 	_logger.error(errmsg);
	   	 	throw new IllegalArgumentException(errmsg);	    	
	    }
	}

	/**
	 * Gets the Date attribute of the iquery model node for an iquery
	 * Expression Time filter
	 *
	 * <p>Returns the value of the date member if it is contained in a ConstantExpression.
	 *   Otherwise returns "".
	 * </p>
	 *
	 * @return String
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getDateMember() {
		String dataMember;
		
		// A non-constant date member, such as a prompt, or a null one gives the empty string. Use
		// getDate for the underlying expression.
		if(_dateMember instanceof ConstantExpression)
		{
			ConstantExpression constant = (ConstantExpression) _dateMember;			
			dataMember = constant.getValue();
		}
		else
		{
			dataMember = "";
		}	    	
		return dataMember;
	}
	
	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getDate() {
		
		return _dateMember;
	}

	/**
	 * Gets the Level Name attribute of the iquery model node for an iquery
	 * Expression Time filter
	 *
	 * <p>Returns the value of the ExprLevelName property if it is contained in a ConstantExpression.
	 *   Otherwise returns "".
	 * </p>
	 *
	 * @return String
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getLevelName() {
		String level;
		
		if(_level instanceof ConstantExpression)
		{
			ConstantExpression constant = (ConstantExpression) _level;			
			level = constant.getValue();
		}
		else
		{
			level = "";
		}	    	
		return level;
	}
	
	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getLevel() {

		return _level;
	}

    @SASScope
	public Object clone() throws CloneNotSupportedException
    {
    	final TimeFilterNParallelPeriodsExpression clone = (TimeFilterNParallelPeriodsExpression) super.clone();
    	        	
    	clone._level = cloneReferencedExpression(_level);
    	// Both referenced expressions are cloned separately, so the copy shares neither with the
    	// original.
    	clone._dateMember = cloneReferencedExpression(_dateMember);
    	
    	return clone;
    }
    
    /**
	 * Overridden to get user readable text for the filter
	 */
    @SASScope
	public String toString() {
		
		String result = null;
			
		try 
		{
			result = StringExpressionUtil.getInstance().getReadableText( this );
		}
		catch (MetadataException me) 
		{
			//set the result to the string representation of the expression
			result = "(Level Name: " + _level + " Date member: " + _dateMember + ")";
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Exception getting readable text for TimeFilterNParallelPeriodsExpression", me);
			}
		}

		return result;

	}


	
    @SASScope
	protected String getDefinitionElementName()
    {
        return "TimeNParallelPeriodsFilterExpr";
    }

    @SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        // Both values are always written as related objects, the date member first and then the
        // level.
        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember");
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    @SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        String dateMember = attrsProvider.consumeAttr("timeDateMember");
    	// Each old attribute is wrapped only when present. An absent one leaves the field as it
    	// was, which may be null.
    	if(dateMember!=null)
    	{
    		ConstantExpression constant = new ConstantExpression();        	
        	constant.setExpressionType(3);
        	constant.setValue(dateMember);
        	_dateMember = constant;
    	}
        String level = attrsProvider.consumeAttr("timeLevelName");
        if(level!=null)
		{
			ConstantExpression constant = new ConstantExpression();
        	
        	constant.setExpressionType(3);
        	constant.setValue(level);
        	_level = constant;
		}
    }
    
    @SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Related objects override any value set from the old attributes, because they are
        // consumed after consumeAttributes.
        Object level = riHolder.consumeObject("Level");        
        if(level!=null)
        {
            _level = (ExpressionInterface) level;
        }
        
        Object dateMember = riHolder.consumeObject("DateMember");
        if(dateMember!=null)
        {
        	_dateMember = (ExpressionInterface) dateMember;
        }
    }

	@SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        String dateMember = getAttr(thisElement, "timeDateMember");
    	if(dateMember!=null)
    	{
    		ConstantExpression constant = new ConstantExpression();        	
        	constant.setExpressionType(3);
        	constant.setValue(dateMember);
        	_dateMember = constant;
    	}
    	String level = getAttr(thisElement, "timeLevelName");        
        if(level!=null)
		{
			ConstantExpression constant = new ConstantExpression();
        	
        	constant.setExpressionType(3);
        	constant.setValue(level);
        	_level = constant;
		}
    }

    @SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
       
        // Each field is added only when it is a model item, so string constants add no
        // dependencies.
        if(_level instanceof AbstractModelItem )
        {
        	intoList.add(_level);
        }
        
        if(_dateMember instanceof AbstractModelItem)
        {
        	intoList.add(_dateMember);
        }
    	
    }

    @SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);
        _dateMember = (ExpressionInterface) replace(_dateMember, oldObject, newObject);
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
                
    }
    
    @SASScope
	protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
	{
		//Date member has to be String Constant
		if((_dateMember instanceof ConstantExpression) &&
		   //Time hierarchy is updated by Reference
		   //Also covers dataset replacement
		   //Hierarchy must be constant currently
			(BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(), newObject)))
		{		
		ExpressionInterface prevdate = _dateMember;
		BusinessQueryOLAPUtil.replaceHierarchyInFilter(_dateMember, getWhatToCompare(), newObject);
		MDXGenerationUtil.applyDebugStatement("Date member replaced from "+ prevdate.toString() + " to " +  _dateMember.toString(), getClass());
		}
		
		// The superclass replacement sits between the two steps, so the level check below sees the
		// compared item as the superclass left it.
		super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
		
		//Level has to be String Constant
		if((_level instanceof ConstantExpression) &&
		   //Time hierarchy is updated by Reference
		   //Also covers dataset replacement
		   //Hierarchy must be constant currently
			BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(), newObject) &&
		   //Not for Hierarchy persistence path
		   //Path is setup before replacement because hierarchy might not be always placed
		   //So assuming hierarchy is constant already for filter because if constant, it contains string with dataset specified
		   //and hierarchy-less path points to a hierarchy
		   //Note we only cares time hierarchy, so we delay the path determination
		   !BusinessQueryOLAPUtil.isPersistencePath(oldObject,newObject)){
		ExpressionInterface prevlevel = _level;
		BusinessQueryOLAPUtil.replaceHierarchyInFilter(_level, getWhatToCompare(), newObject);
		MDXGenerationUtil.applyDebugStatement("Level replaced from "+ prevlevel.toString() + " to " +  _level.toString(), getClass());
		}
		
	}

}
