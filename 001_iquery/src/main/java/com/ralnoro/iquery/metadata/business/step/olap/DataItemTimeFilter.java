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

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**Represents the concept of a "generalized time filter." */
@SASScope("ALL")
@SubjectToChange
public abstract class DataItemTimeFilter extends BaseFilter
{

	/**
	 * Event names passed to fireChangeEvent; listeners compare against these strings, so changing
	 * the text changes what listeners see.
	 */
	public static final String EVENT_SEARCH_DIRECTION_CHANGED="Search direction changed";
    public static final String EVENT_PERIODS_CHANGED="Number of periods changed";
    /** DO NOT RENAME THIS CONSTANT: EVENT_NPERIODS_CHANGED */
    public static final String EVENT_NPERIODS_CHANGED=EVENT_PERIODS_CHANGED; 
    
    /**
     * The only two values setSearchDirection accepts; the check uses equals, so case must match
     * exactly.
     */
    public static final String FORWARD = "FORWARD";    
    public static final String BACKWARD = "BACKWARD"; 
    
    // _periods is an ExpressionInterface so that it can hold prompted 
    // and unresolved "Periods" values as well as constants.
    private String  _searchDirection;
    /**
     * Null until a setter or reader assigns it; every use below tolerates null.
     */
    private ExpressionInterface _periods;
    
    private final static Logger _logger = Logger.getLogger(DataItemTimeFilter.class);
 
    /** 
     * Sets the number of periods as an integer constant. Use <b>setPeriods</b>
     * to set a value that may be unresolved.
     * @param nPeriods
     */
    public void setnPeriods(int nPeriods)
    {
    	// Zero is allowed; only negative counts are rejected, before any state changes.
    	if (nPeriods < 0)
        {
    		throw new IllegalArgumentException(getMessage("DataItemTimeFilter.BadPeriods.txt"));
        }
        // Builds a numeric constant (expression type 2) so getnPeriods can parse it back; for
        // example 3 is stored as the string "3".
        ConstantExpression constant = new ConstantExpression();
        // expression type 2: numeric
        constant.setExpressionType(2);
        constant.setValue(Integer.toString(nPeriods));
        _periods = constant;
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }
    
    
    /**
     * Accepts prompts and other unresolved expressions as well as constants; only constants are
     * checked here.
     */
    @SASScope
    public void setPeriods( ExpressionInterface periods )
    {
    	// If periods is a constant, it needs to be numeric.
    	if (periods instanceof ConstantExpression)
    	{
    		ConstantExpression constant = (ConstantExpression)periods;
    		// A constant must be numeric (type 2); a character constant holding "3" is rejected.
    		if (constant.getExpressionType() != 2)
    		{
    		    throw new IllegalArgumentException(getMessage("DataItemTimeFilter.InvalidPeriodExpressionType.txt"));
    		}
    		
    		// if the value is not a valid number this will throw a number
    		// format error, which is a subclass of Illegal argument
    		int nPeriods = Integer.parseInt(constant.getValue());
    		
    		// make sure the value is also >= 0
    		if (nPeriods < 0)
    		{
    			throw new IllegalArgumentException(getMessage("DataItemTimeFilter.BadPeriods.txt"));
			}
    	}
    	
    	// Non-constant expressions, including null, are stored without any check.
    	_periods = periods;
    	fireChangeEvent(EVENT_NPERIODS_CHANGED);
    }
    

    /**
     * Sets the search direction for matching in the previous periods. This parameter may be
     * set to "BACKWARD" or "FORWARD."
     * @param searchDirection A String that represents the search direction .
     */
    public void setSearchDirection(String searchDirection)
    		throws IllegalArgumentException
    {
        // Null and any value other than exactly "BACKWARD" or "FORWARD" are rejected, and the old
        // direction is kept.
        if(searchDirection==null || (!searchDirection.equals(BACKWARD) && !searchDirection.equals(FORWARD)))
        {
            String errmsg = getMessage("DataItemTimeFilterBadSearchDirection.txt");
            _logger.error(errmsg);
            throw new IllegalArgumentException(errmsg);
        }
        _searchDirection = searchDirection;
        fireChangeEvent(EVENT_SEARCH_DIRECTION_CHANGED);
    }
    
    /** 
     * Gets the number of periods when it is a constant. Use <b>getPeriods</b>
     * to get a value that may be unresolved.
     * @return the number of periods, or zero if it is not a constant
     */
    public int getnPeriods()
    {
    	// Returns 0 both for a real zero and for an unresolved or null periods value, so callers
    	// cannot tell these apart.
    	int  nPeriods = 0;
    	if ( _periods instanceof ConstantExpression )
    	{
    		ConstantExpression constant = 
    			(ConstantExpression)_periods;
    		try
			{
    			// Values read by consumeAttributes or readDefinitionV1 skip setter validation, so
    			// this parse can still fail; the failure is logged at debug level and 0 is
    			// returned.
    			nPeriods = Integer.parseInt(constant.getValue(),10);
			}
    		catch ( NumberFormatException nfe )
			{
    			// this should never happen, as the constant value is 
    			// validated when it is set
    			_logger.debug("The _periods value was not a valid numeric", nfe);
			}
    	}
    	
    	// If this value is an unresolved value it gets a zero
    	return nPeriods;
    	
    }

    /**
     * <code>getPeriods</code>Gets the Periods property for this object. Note that
     * this getter is <b>not</b> analogous to <b>getnPeriods</b>
     * because the periods property can be expressions that might not be resolved. 
     * @return an <code>ExpressionInterface</code> value
     */
    public ExpressionInterface getPeriods( )
    {
    	return _periods;
    }

    /**
     * Gets the search direction for the periods filter. The search
     * direction is specified as either "FORWARD" or "BACKWARD."
     * @return A <code>String</code> value
     */
    public String getSearchDirection()
    {
        return _searchDirection;
    }

    @SASScope
    public void writeDefinition(Element thisElement, WritingContext writingContext)
            throws com.ralnoro.iquery.metadata.MetadataException
    {
        // Writes the superclass content first, then the direction attribute and the Periods child.
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "searchDirection", _searchDirection);
        writeRelatedObject(_periods,thisElement,writingContext,"Periods");
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // The stored direction is not validated here, so a persisted value outside
        // FORWARD/BACKWARD is kept as it is.
        _searchDirection = attrsProvider.consumeAttrAndInternResult("searchDirection");
        // The attribute name is "nPeriods", with an upper case "P"
        String periods = attrsProvider.consumeAttr("nPeriods");
        // A missing "nPeriods" attribute leaves _periods unchanged; a present value is wrapped as
        // a numeric constant without parsing or a sign check.
        if ( periods != null )
        {
        	ConstantExpression constant = new ConstantExpression();
        	constant.setExpressionType(2);
        	constant.setValue(periods);
        	_periods = constant;
        }
    }

    @SASScope
    public void consumeRelatedObjects( RelatedObjectListsHolder riHolder )
            throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Overwrites any value set from the "nPeriods" attribute, including with null when no
        // Periods object was stored.
        _periods = (ExpressionInterface) riHolder.consumeObject("Periods");
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement,ReadingContext readingContext)
            throws com.ralnoro.iquery.metadata.MetadataException
    {
        super.readDefinitionV1(thisElement,readingContext);
        
        // Older definitions store periods only as the "nPeriods" attribute, never as a related
        // object.
        _searchDirection = getAttr(thisElement,"searchDirection");
        String periods = getAttr(thisElement, "nPeriods");
        if ( periods != null )
        {
        	ConstantExpression constant = new ConstantExpression();
        	constant.setExpressionType(2);
        	constant.setValue(periods);
        	_periods = constant;
        }
    }

    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable( List reasons )
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if ( _periods != null )
        {
        	int expType = _periods.getExpressionType( );
        	// Any non-numeric periods expression marks the item unusable, prompts included,
        	// whatever their type.
        	if ( expType != 2 )
        	{
        		 Reason reason =new Reason(this,2,226,
                         "DataItemTimeFilter.InvalidPeriodExpressionType.txt",null);
        		 reasons.add(reason);
        	}

        }
    }
    
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);
        // Only prompts are checked; a periods prompt must allow a single selection.
        if (_periods instanceof Prompt)
        {
            Prompt prompt = (Prompt)_periods;

            if (!ExpressionUtil.isSingleSelectionPrompt(prompt))
            {
                Reason notSingleSelectionPrompt = new Reason(this,8,225, "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",new Object[]{this,_periods});
                reasons.add(notSingleSelectionPrompt);
            }
        }
    }
    
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        // Only model items are reported as references; plain constants are not.
        if (_periods instanceof AbstractModelItem)
            intoList.add(_periods);
    }
    
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        // Keeps _periods pointing at the replacement when a referenced item is swapped.
        _periods = (ExpressionInterface)replace(_periods,oldObject,newObject);
    }
    
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so _periods is replaced with its own cloned
        // expression to avoid sharing it with the original.
        DataItemTimeFilter clone = (DataItemTimeFilter) super.clone();
        clone._periods = cloneReferencedExpression(_periods);
        return clone;
    }
}
