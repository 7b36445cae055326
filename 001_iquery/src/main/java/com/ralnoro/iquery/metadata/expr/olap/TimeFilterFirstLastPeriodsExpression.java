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
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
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
 *			<LI> The time members for the first and last quarters of this calendar year </LI>
 *			<LI> The time members for the first and last months of this fiscal year</LI>
 *			<LI> The time members for the first and last years</LI>
 *		</OL>
 *
 */

@SASScope("ALL")
@SubjectToChange
public class TimeFilterFirstLastPeriodsExpression extends TimeFilterExpression {

	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";

    /**
     * Holds the level as an expression, either a string ConstantExpression built from a name or
     * any expression such as a prompt. It stays null until a setter or a reader assigns it, and
     * the validity checks report that null case.
     */
    private ExpressionInterface _level = null;

    private static final Logger _logger = Logger.getLogger(TimeFilterFirstLastPeriodsExpression.class);

    /**
      * Sets the level attribute in the iquery model.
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

	    	// Type 3 is the only level type the validity checks accept. Any other type is reported
	    	// as a bad expression type there.
	    	constant.setExpressionType(3);
	    	constant.setValue(levelName);
	    	_level = constant;
	    	// N.B. Although the filter has a relationship to 2 items,
		    // the OLAPMemberExpression of the one that it compares against the left and always the Date.
		    // So by contrast the date item is always the left side of a filter
	    	ExpressionInterface expression = getWhatToCompare();
	    	// The date tuple is rebuilt only when the compared item is a DataItem and no member
	    	// level root is set yet. Otherwise the existing root is left alone.
	    	if (expression instanceof DataItem && getMemberLevelRoot() == null) {

				fixDateTuple(expression);

			}
	    	// Listeners are told only after the new level is in place and the tuple is fixed, so a
	    	// handler reads the updated state.
	    	fireChangeEvent(TimeFilterFirstLastPeriodsExpression.EVENT_TIME_LEVEL_NAME_CHANGED);
	    }
	    else
	    {
	    	// A null name is rejected with an exception rather than clearing the level, so through
	    	// this setter the level can never go back to null.
	    	final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
	    	 throw new IllegalArgumentException(errmsg);		    	
	    }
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
		
		// Any non-constant level, such as a prompt, and a null level both give the empty string. A
		// caller cannot tell those apart from a constant holding an empty value.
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
	
	/**
     * Sets the level attribute in the iquery model.
     *
     * @param level a dataset specific identifier for an OLAP Level.
     *
     * @exception IllegalArgumentException
     */
	@SASScope("ALL")
	@SubjectToChange
	public void setLevel(ExpressionInterface level) {
		if(level!=null)
		{
			_level = level;
			
			// N.B. Although the filter has a relationship to 2 items,
	        // the OLAPMemberExpression of the one that it compares against the left and always the Date.
	        // So by contrast the date item is always the left side of a filter
			ExpressionInterface  expression = getWhatToCompare();
			// This uses the same condition as setLevelName, so both setters leave the date tuple
			// in the same state.
			if (expression instanceof DataItem && getMemberLevelRoot() == null) {

				fixDateTuple(expression);

			}
			fireChangeEvent(TimeFilterFirstLastPeriodsExpression.EVENT_TIME_LEVEL_NAME_CHANGED);
		}
		else
		{
			final String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
			throw new IllegalArgumentException(errmsg);
		}		
	}

	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getLevel() {
		return _level;
	}

   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(List reasons)
   {
       super.accumulateReasonsItemItselfIsUnusable(reasons);

       // An Expression is unusable if any part of it is not valid. That is managed by the caller.
       // The calling method passes a non-null array list which is filled with reasons if they are found.

       // First check whether the expression has been replaced with an Unresolved Expression.
       // If so then we do not need to look any further
       boolean isUnresolved = isUnresolved();
       if (! isUnresolved)
       {
    	   // A null level can still happen when a reader finds neither the timeLevelName attribute
    	   // nor a Level related object.
    	   if (_level==null)
    	   {
               Reason reason = new Reason(this, 2, 103, "DataItemTimeFilterNullLevelName.txt", new String[] {});
			   reasons.add(reason);
		   }
    	   else
    	   {
    		   int expType = _level.getExpressionType();
			   // The message names the level, the JDBC type string for code 1 as the expected
			   // type, and the first JDBC type mapped from the actual expression type. This relies
			   // on getJdbcTypes returning at least one entry for that type.
			   if (expType != 3)
			   {
				   // List of JDBC types required for the expression
				   List expTypes = ExpressionUtil.getJdbcTypes(expType);
				   Object[] reasonArgs = new Object[]{ _level, JDBCDataTypeInfo.getJDBCTypeString(1), JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())};
				   Reason reason = new Reason(this, 2, 226, "DataItemTimeFilterBadExpressionType.txt", reasonArgs);
				   reasons.add(reason);
			   }
    	   }
       }
	}
   
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(List reasons)
	{		
		super.accumulateReasonsPromptsAreUnusable(reasons);
				
		// Only a prompt-valued level is checked here. Constant levels are covered by the type
		// check in accumulateReasonsItemItselfIsUnusable.
		if ((_level instanceof Prompt) && (!isValidOlapMemberPrompt((Prompt)_level)))
		{
			
			Reason reason = new Reason(this, 8, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", new Object[] {this, _level});
		    reasons.add(reason);
			
		}

	}

    @SASScope
	public Object clone() throws CloneNotSupportedException
    {
    	final TimeFilterFirstLastPeriodsExpression clone = (TimeFilterFirstLastPeriodsExpression) super.clone();
    
    	// The level is cloned through cloneReferencedExpression rather than shared, so that
    	// editing the clone's level does not go through that same reference.
    	clone._level = cloneReferencedExpression(_level);
         	
    	return clone;
    }

	/**
	 * Overridden to get user readable text for the filter
	 */
    @SASScope
	public String toString() {
		
		String result = null;
		
		try {
			// If the readable text cannot be built, this falls back to a plain form that shows the
			// raw level, so toString never throws MetadataException.
			result = StringExpressionUtil.getInstance().getReadableText( this );
		} catch (MetadataException me) {
			//set the result to the string representation of the expression
			result = "(Level Name: " + _level + ")";
			if (_logger.isDebugEnabled()) {
				_logger.debug("Exception getting readable text for TimeFilterFirstLastPeriodsExpression", me);
			}
		}

		return result;

	}


	
    @SASScope
	protected String getDefinitionElementName()
    {
        // This element name is the persisted tag. Renaming it changes what writeDefinition
        // produces.
        return "TimeFirstLastPeriodsFilterExpr";
    }

    @SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        // The level is always written as the "Level" related object, even when it was read from
        // the old timeLevelName attribute.
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    @SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // The old string attribute becomes a constant of type 3. A "Level" related object read
        // later in consumeRelatedObjects replaces it.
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
        Object level = riHolder.consumeObject("Level");
        if(level!=null)
        {
            // The cast assumes the stored "Level" object is an ExpressionInterface. Any other type
            // fails here with a ClassCastException.
            _level = (ExpressionInterface) level;
        }
        
    }

	@SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);   
        
        //read old attribute timeLevelName. 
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
       
        // Only model items are reported as references. A plain constant level is not tracked as a
        // dependency.
        if(_level instanceof AbstractModelItem )
        {
        	intoList.add(_level);
        }
		
       
    	
    }

    @SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);        
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
                
    }
    
 // updates the tree for time OLAP filter
 	@SASScope
 	protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
 	{
 		super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
 		
 		// The level is rewritten only when the new object is not an unresolved physical resource,
 		// the level is a string constant, the compared item calls for string replacement, and this
 		// is not a hierarchy persistence path.
 		if ((!(newObject instanceof PhysicalResource) || !((PhysicalResource)newObject).isUnresolved()) &&
 		
 		//Level has to be String Constant
 		(_level instanceof ConstantExpression) &&
 		
 		//Time hierarchy is updated by Reference
 		   //Also covers dataset replacement
 		   //Hierarchy must be constant currently
 			(BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(), newObject) &&
 		
 		//Not for Hierarchy persistence path
 		   //Path is setup before replacement because hierarchy might not be always placed
 		   //So assuming hierarchy is constant already for filter because if constant, it contains string with dataset specified
 		   //and hierarchy-less path points to a hierarchy
 		   //Note we only cares time hierarchy, so we delay the path determination
 		!BusinessQueryOLAPUtil.isPersistencePath(oldObject,newObject))) {
 	
 		// The previous level is captured before replaceHierarchyInFilter so the debug line can
 		// show it. That call changes the constant in place and does not reassign the field.
 		ExpressionInterface prelevel = _level;
 		
 		BusinessQueryOLAPUtil.replaceHierarchyInFilter(_level, getWhatToCompare(), newObject);
 		MDXGenerationUtil.applyDebugStatement("Level replaced from "+ prelevel.toString() + " to " +  _level.toString(), getClass());
 		
 		
 		}
 		
 		
 	}

}
