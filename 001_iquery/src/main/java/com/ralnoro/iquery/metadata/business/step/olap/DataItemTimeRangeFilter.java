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

/**
 * Time filter bounded by a start member and an end member. Each is held as an expression: a
 * constant string, a prompt or another model item.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemTimeRangeFilter extends AbstractTimeRangeFilter {
	
	public static final String EVENT_START_DATE_MEMBER_CHANGED = "The Start Date attribute has changed"; //$NON-NLS-1$
	public static final String EVENT_END_DATE_MEMBER_CHANGED = "The End Date attribute has changed"; //$NON-NLS-1$
	private ExpressionInterface _startMember = null;
	private ExpressionInterface _endMember = null;
	
	/**
     * Default constructor.
     */
    public DataItemTimeRangeFilter()
    {
    	super();
    }

    /**
     * Constructor by fields.
     * 
     * @param startDateMember Starts in/after date. The start date 
     * must be an allowable time level type and be earlier in the 
     * time dimension than the end date.
     *
     * @param endDateMember Ends in/before date. The end date 
     * must be an allowable time level type and be later in the 
     * time dimension than the start date.
     * 
     * @exception IllegalArgumentException Passed in null parameter
     */
    public DataItemTimeRangeFilter(String startDateMember, String endDateMember) throws IllegalArgumentException
    {
    	super();
    	// The start is set before the end. If the end is null, the constructor throws after the
    	// start event has already fired.
    	setStartDateMember(startDateMember);
    	setEndDateMember(endDateMember);
    }

    /**
     * Constructor by fields.
     * 
     * @param startDateMember Starts in/after date. The start date 
     * must be an allowable time level type and be earlier in the 
     * time dimension than the end date.
     *
     * @param endDateMember Ends in/before date. The end date 
     * must be an allowable time level type and be later in the 
     * time dimension than the start date.
     * 
     * @exception IllegalArgumentException Passed in null parameter
     */
    public DataItemTimeRangeFilter(ExpressionInterface startDateMember, ExpressionInterface endDateMember) throws IllegalArgumentException
    {
    	super();
    	setStartMember(startDateMember);
    	setEndMember(endDateMember);
    }
    
    
    /**
     * Sets the starting member.
     *
     * @param startDateMember Starts in/after date. The start 
     * date must be an allowable time level type and be earlier 
     * in the time dimension than the end date.
     * 
	 * @exception IllegalArgumentException   Cannot be NULL.
     */
    public void setStartDateMember(String startDateMember) throws IllegalArgumentException
    {
    	if(startDateMember != null)
    	{
    		ConstantExpression scalar = new ConstantExpression();
    		// Type 3 matches the type the usability check requires, so constants built here pass
    		// that check.
    		scalar.setExpressionType(3);
    		scalar.setValue(startDateMember);
    		_startMember = scalar;
	        // The event fires after assignment. A null argument throws and leaves the previous
	        // start member untouched.
	        fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }

    /**
     * Sets the ending member
     *
     * @param endDateMember Ends in/before date. The end date 
     * must be an allowable time level type and be later in the 
     * time dimension than the start date.
     * 
	 * @exception IllegalArgumentException   Cannot be NULL.
     */
    public void setEndDateMember(String endDateMember) throws IllegalArgumentException
    {
    	if(endDateMember != null)
    	{
    		ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(endDateMember);
    		_endMember = scalar;
	        // The end member has its own event, so listeners can tell which bound changed.
	        fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }

    /**
     * Sets the starting member.
     *
     * 
	 * @exception IllegalArgumentException   Cannot be NULL.
     * @see #getStartMember
     */
    public void setStartMember(ExpressionInterface startDateMember) throws IllegalArgumentException
    {
    	if(startDateMember != null)
    	{
    		// The caller's expression is stored by reference, not copied.
    		_startMember = startDateMember;
	        fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }

    /**
     * Sets the ending member
     *
     * 
	 * @exception IllegalArgumentException   Cannot be NULL.
     * @see #getEndMember
     */
    public void setEndMember(ExpressionInterface endDateMember) throws IllegalArgumentException
    {
    	if(endDateMember != null)
    	{
    		_endMember = endDateMember;
	        fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }

    /**
     * Gets the starting member
     *
     * @return The starting member.
     */
    public String getStartDateMember()
    {
        // Unlike DataItemTimeNPeriodsFilter.getDateMember, this returns null, not an empty string,
        // when the member is not a constant or is unset.
        String startDateMember = null;
        
        if (_startMember instanceof ConstantExpression)
        {
            ConstantExpression constExp = (ConstantExpression)_startMember;
            startDateMember = constExp.getValue();
        }
        
        return startDateMember;
    }

    /**
     * Gets the ending member
     *
     * @return The ending member.
     */
    public String getEndDateMember()
    {
        // Returns null for a non-constant or unset end member, the same as the start getter.
        String endDateMember = null;
        
        if (_endMember instanceof ConstantExpression)
        {
            ConstantExpression constExp = (ConstantExpression)_endMember;
            endDateMember = constExp.getValue();
        }
        
        return endDateMember;
    }

    /**
     * Gets the starting member
     *
     * @return The starting member.
     */
    public ExpressionInterface getStartMember()
    {
        return _startMember;
    }

    /**
     * Gets the ending member
     *
     * @return The ending member.
     */
    public ExpressionInterface getEndMember()
    {
        return _endMember;
    }


    @Override
    @SASScope
    protected String getDefinitionElementName()
    {
        return "DataItemTimeRangeFilter"; //$NON-NLS-1$
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // Both bounds are written as related objects named "StartDateMember" and "EndDateMember".
        // consumeRelatedObjects must use the same names.
        writeRelatedObject(_startMember, thisElement, writingContext, "StartDateMember"); //$NON-NLS-1$

        writeRelatedObject(_endMember, thisElement, writingContext, "EndDateMember"); //$NON-NLS-1$
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        
        // Each attribute is read on its own, so a document may give only one bound. The other
        // keeps its current value. No change events are fired while reading.
        String startDateMember = attrsProvider.consumeAttr("startDateMember"); //$NON-NLS-1$
        if(startDateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(startDateMember);
    		_startMember = scalar;
        }
        
        String endDateMember = attrsProvider.consumeAttr("endDateMember"); //$NON-NLS-1$
        if(endDateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(endDateMember);
    		_endMember = scalar;
        }
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Both fields are overwritten with whatever consumeObject returns, which replaces bounds
        // taken from attributes, possibly with null.
        _startMember = (ExpressionInterface)riHolder.consumeObject("StartDateMember"); //$NON-NLS-1$
        _endMember = (ExpressionInterface)riHolder.consumeObject("EndDateMember"); //$NON-NLS-1$
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        
        // A missing attribute leaves the bound as it was rather than clearing it.
        String startDateMember = getAttr(thisElement, "startDateMember");  //$NON-NLS-1$
        if(startDateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(startDateMember);
    		_startMember = scalar;
        }
        
        String endDateMember = getAttr(thisElement, "endDateMember");  //$NON-NLS-1$
        if(endDateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(endDateMember);
    		_endMember = scalar;
        }
    }


    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only model items count as references. Constants are skipped, and both bounds are checked
        // independently.
        if (_startMember instanceof AbstractModelItem)
        {
        	intoList.add(_startMember);
        }

        if (_endMember instanceof AbstractModelItem)
        {
        	intoList.add(_endMember);
        }
    }


    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);

        // Each bound is passed through replace independently. Both are updated if they point at
        // the same old object.
        _startMember = (ExpressionInterface)replace(_startMember, oldObject, newObject);
        _endMember = (ExpressionInterface)replace(_endMember, oldObject, newObject);
    }

    
    /**
     * @exclude
     */
	@Override
	@SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) 
	{
    	super.accumulateReasonsItemItselfIsUnusable(reasons);

    	// test to see if the related object (member) has an allowed type
       	if(!isUnresolved())
       	{
            // each member must be a string expression
         	if (_endMember != null)
        	{
               	int expType = _endMember.getExpressionType();
            	if (expType != 3)
            	{
                    // The first JDBC type mapped from the actual expression type is reported next
                    // to the CHAR type the bound should have.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = { 
                        _endMember,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0))
                    };
                    Reason reason = new Reason(this, 2, 226, 
                        "DataItemTimeFilterBadExpressionType.txt", reasonArgs); //$NON-NLS-1$
                        reasons.add(reason);
            	}
        	}

         	if (_startMember != null)
        	{
               	int expType = _startMember.getExpressionType();
            	if (expType != 3)
            	{
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = { 
                        _startMember,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0))
                    };
                    Reason reason = new Reason(this, 2, 226, 
                        "DataItemTimeFilterBadExpressionType.txt", reasonArgs); //$NON-NLS-1$
                        reasons.add(reason);
            	}
        	}
       	}
	}
    
    @Override
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);

   		// Each bound can add its own reason, so an invalid prompt on both bounds gives two
   		// reasons.
   		validateForPrompt(_startMember, reasons);
   		validateForPrompt(_endMember, reasons);
    }

    
    @SuppressWarnings("unchecked")
	private void validateForPrompt(ExpressionInterface expression, List reasons)
    {
        // Non-prompt expressions are ignored here. Only prompts that fail the OLAP single-member
        // check add a reason.
        if ((expression instanceof Prompt) && 
        	!BaseFilterExpression.isValidOlapMemberPrompt((Prompt)expression))
        {
        	Reason reason = new Reason(this, 8, 225, 
					"Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", 
					new Object[]{this, expression}); //$NON-NLS-1$
        	reasons.add(reason);
        }

    	
    }
    
    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException 
    {
    	DataItemTimeRangeFilter clone = (DataItemTimeRangeFilter)super.clone();
        // Each bound is cloned separately so the copy shares neither expression with the original.
        clone._startMember = cloneReferencedExpression(_startMember);
        clone._endMember = cloneReferencedExpression(_endMember);
        return clone;
    }
    

    /**
     * Returns a description of this step.
     *
     * @param locale Specifies the locale to be used for string translation.
     * @return A description of this step in the given locale.
     */
    @SASScope
    public String toString(Locale locale)
    {
        MessageFormatter message = getMessageFormatter("DataItemTimeRangeFilter.toString.fmt.txt", //$NON-NLS-1$
            new Object[]{ actionTypeMessageFormatter(), _level, _startMember, _endMember });
        return message.getMessage(locale);
    }

    /////////////////////////////////////////////////////////////////
    //               start of internal contents section
    /////////////////////////////////////////////////////////////////
	private static final Logger _logger = Logger.getLogger(com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter.class);

	
}
