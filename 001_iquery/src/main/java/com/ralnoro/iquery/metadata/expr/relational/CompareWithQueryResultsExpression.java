package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The <code>CompareWithQueryResultsExpression</code> class represents a predicate of a 
 * <code>ConditionalExpression</code> which can be used to compare some value to 
 * query result(s). The interpretation of the value and what will be compared to
 * it is given by the comparison operator and the comparison type:
 * 
 * <br>&nbsp;&nbsp;<code>what_to_compare</code> <code>comparison_operator</code> <code>comparison_type</code> <code>(query)</code>
 * 
 */
@SASScope
public class CompareWithQueryResultsExpression extends AbstractComparisonWithQueryResultsExpression
{
    public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";
    public static final String EVENT_COMPARISON_TYPE_CHANGED = "Comparison type changed";

	/** the operator by which the value of the expression, which is compared
	 *  needs to be related to what will be compared to the result(s) from the query */
	private ComparisonOperator _operator = ComparisonOperator.COMPARE_EQ;

	/** the type of the comparison;
	 *  this property defines what items from the query will participate in the comparison */
	private ComparisonType _comparisonType = ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE;
    
	//		constructors
    
    public CompareWithQueryResultsExpression()
    {
	} // CTOR

    public CompareWithQueryResultsExpression(
       ExpressionInterface whatToCompare,
       ComparisonOperator operator,
       ComparisonType comparisonType,
       BusinessQuery query)
    {
    	super(whatToCompare, query);
    	// Operator and type go through their setters, so each fires its change event when it
    	// differs from the default.
    	setComparisonOperator(operator);
    	setComparisonType(comparisonType);

	} // CTOR
 	//					API
	public ComparisonOperator getComparisonOperator()
	{
		return _operator;
		
	} // getComparisonOperator
	public void setComparisonOperator(ComparisonOperator operator)
	{
		if (_operator != operator) {
			_operator = operator;
		    this.fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
		}
		
	} // setComparisonOperator
	public ComparisonType getComparisonType()
	{
		return _comparisonType;
		
	} // getComparisonType
	public void setComparisonType(ComparisonType comparisonType)
	{
		if (_comparisonType != comparisonType) {
			_comparisonType = comparisonType;
		    this.fireChangeEvent(EVENT_COMPARISON_TYPE_CHANGED);
		}
		
	} // setComparisonType

	/**
	 * Same functionality of <code>getReasonNotUsableWith(BusinessQuery)</code>
	 * except it also takes in consideration the specified comparison type; when the
	 * type is <code>null</code>, the comparison type of <code>this</code> object is used.
	 * @param query
	 * @param type
	 * @return <code>null</code> if query is suitable for comparing
	 * 		   a description of the reason the query is not suitable if it is not
	 */
	public Reason getReasonNotUsableWith( BusinessQuery query, ComparisonType type )
	{
		// The basic relational-output check runs first; the type checks apply only when it passes.
		Reason out = getReasonNotUsableWith(query);
		
		if (out == null) {
			ComparisonType typeToCompare = type;
			// A null argument falls back to this object's type; if that is null too, the
			// ComparisonTypeIsEmpty reason is returned.
			if (typeToCompare == null) {
				typeToCompare = _comparisonType;
			}
			
			// Single-value comparison needs a query of exactly one selected item, a COLUMN whose
			// data item has aggregate usage; ANY and ALL types need nothing more.
			if (typeToCompare == ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE) {
				boolean oneRowQuery = oneOutputColumnAggregatingQuery(query);	// exactly one aggregated column
				if (!oneRowQuery) {
					out = new Reason(query,
							2,
							210,
					"CompareWithQueryResultsExpression.QueryDoesNotReturnAnAggregatedColumnOfData.txt",
							new String[0]);
				}
			} else {
				if (typeToCompare == null ) {
					out = new Reason(query,
							2,
							211,
					"CompareWithQueryResultsExpression.ComparisonTypeIsEmpty.txt",
							new Object[0]);
				}
			}
		}
		return out;
		
	} // getReasonNotUsableWith
	
	/**
	 * False for zero or several selected items, a non-COLUMN role, a null data item, or any usage
	 * other than aggregate.
	 */
	private static boolean oneOutputColumnAggregatingQuery(BusinessQuery query)
	{
		boolean out = false;
		List selectedItems = query.getSelectedItems();
		
		if (selectedItems.size() == 1) {
			SelectedItem si = (SelectedItem) selectedItems.get(0);
			if (si.getRole() == Role.COLUMN) {
				DataItem di = si.getItem();
				if (di != null && di.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
					out = true;
				}
			}
		}
	    return out;
		
	} // oneOutputColumnAggregatingQuery
	
// Methods overriden from concrete AbstractBase class

    protected String getDefinitionElementName() {return "CompareWithQueryResults";}
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
		super.writeDefinition(thisElement, writingContext);
        setEnumAttr(thisElement, "operator", _operator);
        // The default type is passed so it can be left out of the written attributes;
        // consumeAttributes uses the same default when reading.
        setEnumAttr(thisElement, "comparisonType", _comparisonType, ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE);
    } //writeDefinition
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
		super.consumeAttributes(attrsProvider);
        // Unlike the type, a missing or unmatched operator attribute reads back as null, which
        // accumulateReasonsItemItselfIsUnusable then reports.
        _operator = ComparisonOperator.consumeValue(attrsProvider, "operator", null);
        _comparisonType = ComparisonType.consumeValue(attrsProvider, "comparisonType", ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE);
    } //consumeAttributes
	public String toString()
	{
        try 
        {
            // The query itself is shown only as a fixed message, not as its text.
            return (isNegated() ? " NOT " : "") +
                "(" + StringExpressionUtil.getInstance().getText(getWhatToCompare()) + " " + Utils.toString(_operator) + " " + Utils.toString(_comparisonType) + " " + 
                getMessage("CompareWithQueryResultsExpression.Query.txt") + ")";
        } 
        catch (MetadataException e) 
        {
            // A failure while rendering the expression yields an empty string instead of an
            // exception.
            return "";
        }        
	} // toString
	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (null == _operator) {
            reasons.add(
				new Reason(
					this,
					2,
					212,
"CompareWithQueryResultsExpression.ComparisonOperatorIsEmpty.txt",
					new String[0]));
		}
		if (null == _comparisonType ) {
            reasons.add(
				new Reason(
					this,
					2,
					211,
"CompareWithQueryResultsExpression.ComparisonTypeIsEmpty.txt",
					new String[0]));
		} else if (getQuery() != null) {
			Reason reason = getReasonNotUsableWith(getQuery(), _comparisonType);
			if (reason != null) {
				reasons.add(reason);
			}
		}
 	} //accumulateReasonsItemItselfIsUnusable

    /**
     * Never executed; only references the <code>ComparisonType</code> constructor.
     */
	private static boolean RUN_DEAD_CODE = false;
	/**
	 * The block never runs while RUN_DEAD_CODE stays false; it only holds a reference to the
	 * private ComparisonType constructor.
	 */
	static
	{
		if (RUN_DEAD_CODE) {
			new ComparisonType("", "");
		}
	}
    
    /**
     * The <code>ComparisonType</code> inner class represents one of the
     * posible types of comparison with the results of a query.
     *
     * @see CompareWithQueryResultsExpression#setComparisonType(ComparisonType)
     * @see CompareWithQueryResultsExpression#getComparisonType()
     */
	@SASScope
    public static class ComparisonType extends AbstractEnumerationObject
    {
    	//		 defined values
    	
        private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];
        
        /** the expression's value is compared with the single value produced by the query */
        public static final ComparisonType COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE = 
        	new ComparisonType("ComparisonType.SingleValueFrom.txt", "SINGLE_VALUE");
        
        /** the expression's value is compared with any value of the query result */
        public static final ComparisonType COMPARE_WITH_ANY_QUERY_RESULT_VALUE = 
        	new ComparisonType("ComparisonType.AnyValueFrom.txt", "ANY_VALUE");
        
        /** the expression's value is compared with all values of the query result */
        public static final ComparisonType COMPARE_WITH_ALL_QUERY_RESULT_VALUES =
        	new ComparisonType("ComparisonType.AllValuesFrom.txt", "ALL_VALUES");
        
       	//		private/protected methods

        /**
         * Constructs an <code>ComparisonType</code> object.
         * @param key the visual key of the object, which should related to a language-specific message
         *        (via <code>getMessage(key)</code>) which gives the actual name of the object
         *        (in the default locale)
         * @param persistedForm The string form in which the <code>ComparisonType</code> object can be persisted.
         */
        private ComparisonType(String key, String persistedForm)
        {
            // The persisted form also serves as the third constructor argument.
            super(key, persistedForm, persistedForm);
        }
        
        /**
         * Adds <code>this</code> object to the static <code>ALL_DEFINED</code> array which lists the objects
         * created by this class, as enumerated via the static <code>enumeration</code> method.
         */
        protected void registerInstance()
        {
            // Grows the array by one on each registration, keeping declaration order, so with
            // three constants it ends at length 3 as SINGLE_VALUE, ANY_VALUE, ALL_VALUES.
            AbstractEnumerationObject target[] = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
            System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
            target[ALL_DEFINED.length] = this;
            ALL_DEFINED = target;
        } // registerInstance

        
    	//		public methods

        /**
         * Returns an <code>Enumeration</code> of all defined <code>ComparisonType</code> objects.
         * 
         * @return an <code>Enumeration</code> containing all defined <code>ComparisonType</code> objects.
         */
        static public Enumeration enumeration()
        {
            return new AEOEnumerator(ALL_DEFINED);
        } //enumeration
        public Enumeration enumerateSiblings()
        {
            return enumeration();
        } //enumerateSiblings
        
        /**
         * Retrieves a <code>ComparisonType</code> object which matches
         * the value at specified attribute from specified provider.
         * 
         * @param  attrsProvider    the attributes provider from where to get the attribute value
         * @param  attrName         the name of the persistedForm attribute to get from the provider; 
         *                          non-<code>null</code>
         * @param  defaultValue     optional default value to use if no match can be made for the attribute value at hand
         * @return  a <code>ComparisonType</code> object matching the attribute's value (i.e. by <code>getPersistedForm()</code>)
         */
        static public ComparisonType consumeValue(AttributesProvider attrsProvider, String attrName,  ComparisonType defaultValue)
        {
            // Matches against ALL_DEFINED, so only the registered constants can be returned, or
            // defaultValue.
            return (ComparisonType) consumeValue(attrsProvider, attrName, ALL_DEFINED, defaultValue);
        } //consumeValue

    } // ComparisonType
} // CompareWithQueryResultsExpression
