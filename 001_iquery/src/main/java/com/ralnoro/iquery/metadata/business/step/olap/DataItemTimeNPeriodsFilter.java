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
 * Time filter that keeps a number of periods counted from one start member, moving backward or
 * forward. The start member is held as an expression, so it may be a constant string, a prompt or
 * another model item.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemTimeNPeriodsFilter extends DataItemTimeFilter{
	private ExpressionInterface _dateMember = null;

    /**
     * Default constructor.
     */
    public DataItemTimeNPeriodsFilter()
    {
    	super();
    }

    /**
     * Constructor by fields.
     * 
     * @param nPeriods   Number of time periods to include.
     * @param searchDirection Direction to move from the start date 
     * @param date  Constant value used as the start date.
     * @exception IllegalArgumentException Exception due to invalid input parameter.
     * @see DataItemTimeFilter#DIRECTION_BACKWARD
     * @see DataItemTimeFilter#DIRECTION_FORWARD
     */
    public DataItemTimeNPeriodsFilter(int nPeriods, String searchDirection, String date) throws IllegalArgumentException
    {
    	super();
    	// Periods are set before direction and date. If any setter throws, the constructor fails
    	// and no half-built filter escapes.
    	setnPeriods(nPeriods);
    	setSearchDirection(searchDirection);
    	// A null date throws here, so a filter built by this constructor always starts with a
    	// non-null start member.
    	setDateMember(date);
    }

    /**
     * Constructor by fields.
     * 
     * @param periods   Number of time periods to include.
     * @param searchDirection Direction to move from the start date 
     * @param dateMember  Member used as the start date.
     * @exception IllegalArgumentException Exception due to invalid input parameter.
     * @see DataItemTimeFilter#DIRECTION_BACKWARD
     * @see DataItemTimeFilter#DIRECTION_FORWARD
     */
    public DataItemTimeNPeriodsFilter(ExpressionInterface periods, String searchDirection, ExpressionInterface dateMember) throws IllegalArgumentException
    {
    	super();
    	setPeriods(periods);
    	setSearchDirection(searchDirection);
    	setMember(dateMember);
    }

    
    /**
     * Sets the start date.
     *
     * @param date    Constant value, used by the OLAP server 
     *                 as the start date for OLAP filtering. 
     *                 
	 * @exception IllegalArgumentException   Cannot be NULL.
     */
    public void setDateMember(String date) throws IllegalArgumentException{
    	if(date != null)
    	{
    		ConstantExpression scalar = new ConstantExpression();
    		// Type 3 is the same type the usability check requires, so a constant made here never
    		// yields a bad-type reason.
    		scalar.setExpressionType(3);
    		scalar.setValue(date);
    		_dateMember = scalar;
	        // The change event is fired only after the field is assigned, so listeners see the new
	        // value. A rejected null fires nothing and leaves the old member in place.
	        fireChangeEvent(EVENT_DATE_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }


    /**
     * Sets the start date.
     *
     * @param date    An allowable OLAP dimension member, or 
     *                 the name of a prompt on an OLAP member. This 
     *                 member is used by the OLAP server as the 
     *                 start date for OLAP filtering.
     *                 
	 * @exception IllegalArgumentException   Cannot be NULL.
     */
    public void setMember(ExpressionInterface date) throws IllegalArgumentException{
    	if(date != null)
    	{
    		// The expression is stored as given, not copied, so later changes to it by the caller
    		// show up in this filter.
    		_dateMember = date;
	        fireChangeEvent(EVENT_DATE_CHANGED);		
    	}
    	else
    	{
    		String errmsg = getMessage("DataItemTimeFilterNullDateMember.txt"); //$NON-NLS-1$
    		_logger.error(errmsg);
    		throw new IllegalArgumentException(errmsg);
    	}
    }
    
    
    /**
     * Gets the start date for this expression.
     *
     * @return The value that the OLAP server uses as the start date for OLAP filtering,
     *         or an empty string if the start date is not a constant.
     */
    public String getDateMember()
    {
    	String dataMember;
    	// A prompt or other non-constant start member gives an empty string here, not null. Use
    	// getMember to tell those cases apart.
    	if (_dateMember instanceof ConstantExpression)
    	{
    		ConstantExpression scalar = (ConstantExpression)_dateMember;
    		dataMember = scalar.getValue();
    	}
    	else
    	{
    		dataMember = ""; //$NON-NLS-1$
    	}

    	return dataMember;
    }

    
    /**
     * Gets the start date for this expression.
     *
     * @return The value that the OLAP server uses as the start date for OLAP filtering.
     */
    public ExpressionInterface getMember()
    {
    	return _dateMember;
    }
    

    /////////////////////////////////////////////////////////////////
    //            start of internal methods section
    /////////////////////////////////////////////////////////////////


    @Override
    @SASScope
    protected String getDefinitionElementName()
    {
        return "DataItemTimeNPeriodsFilter"; //$NON-NLS-1$
    }


    @Override
    @SASScope
    public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // The start member is written as a related object under "DateMember", not as an attribute.
        // consumeRelatedObjects reads it back under the same name.
        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember"); //$NON-NLS-1$
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException 
    {
        super.consumeAttributes(attrsProvider);
        
        // Handles the plain "dateMember" attribute form. It is wrapped in a type-3 constant just
        // as setDateMember does, but no change event is fired during reading.
        String dateMember = attrsProvider.consumeAttr("dateMember"); //$NON-NLS-1$
        if(dateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(dateMember);
    		_dateMember = scalar;
        }
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // This overwrites any member set from the "dateMember" attribute, and it stores whatever
        // consumeObject returns for "DateMember", null included.
        _dateMember = (ExpressionInterface)riHolder.consumeObject("DateMember"); //$NON-NLS-1$
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        // An absent attribute leaves _dateMember unchanged rather than clearing it.
        String dateMember = getAttr(thisElement, "dateMember");  //$NON-NLS-1$
        if(dateMember != null)
        {
        	ConstantExpression scalar = new ConstantExpression();
    		scalar.setExpressionType(3);
    		scalar.setValue(dateMember);
    		_dateMember = scalar;
        }
    }


    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) 
    {
    	super.accumulateReasonsItemItselfIsUnusable(reasons);

    	// test to see if the related object (member) has an allowed type
       	if(!isUnresolved())
       	{
            // the member must be a string expression
         	if (_dateMember != null)
        	{
               	// The check runs only when references are resolved and a member exists. A null
               	// member adds no reason here.
               	int expType = _dateMember.getExpressionType();
            	if (expType != 3)
            	{
                    // The first JDBC type mapped from the member's expression type is named in the
                    // message, next to the CHAR type the member should have.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = { 
                        _dateMember,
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

        // Only a prompt start member is checked here. Constants and other expressions are left to
        // the item-level checks.
        if ((this._dateMember instanceof Prompt) && !BaseFilterExpression.isValidOlapMemberPrompt((Prompt)this._dateMember))
        {
        	Reason reason = new Reason(this, 8, 225, 
					"Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", new Object[]{this, this._dateMember}); //$NON-NLS-1$
        	reasons.add(reason);
        }
    }


    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only model items are reported as references, so plain constants are never walked or
        // replaced by reference tracking.
        if (_dateMember instanceof AbstractModelItem)
        {
        	intoList.add( _dateMember );
        }
    }


    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);

        _dateMember = (ExpressionInterface)replace(_dateMember, oldObject, newObject);
    }


    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException 
    {
    	DataItemTimeNPeriodsFilter clone = (DataItemTimeNPeriodsFilter)super.clone();
        // The start member is cloned separately so the copy does not share it with the original.
        clone._dateMember = cloneReferencedExpression(_dateMember);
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
        MessageFormatter message = getMessageFormatter("DataItemTimeNPeriodsFilter.toString.fmt.txt", //$NON-NLS-1$
            new Object[]{ actionTypeMessageFormatter(), getPeriods(), getSearchDirection(), _dateMember });
        return message.getMessage(locale);
    }

    /////////////////////////////////////////////////////////////////
    //               start of internal contents section
    /////////////////////////////////////////////////////////////////

    public static final String  EVENT_DATE_CHANGED           = "The date attribute has changed"; //$NON-NLS-1$

    private static final Logger _logger = Logger.getLogger(com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter.class);
	
}
