package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base for predicates that compare one expression with the results of a business query; it owns
 * both references, listens to both, and persists them as related objects "WhatToCompare" and
 * "Query".
 */
@SASScope
public abstract class AbstractComparisonWithQueryResultsExpression extends ConditionalExpression
{
	//		change events
	
	                                                       /**  The event name of the <code>PropertyChangeEvent</code> fired by a <code>AbstractComparisonWithQueryResultsExpression</code> object
	                                                                                                                                                                                                      when the expression whose value will be compared with the result of the query 
	                                                                                                                                                                                                                                                                            has been changed (set). */
	                                                                                                                                                                                                      public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";
    /**  The event name of the <code>PropertyChangeEvent</code> fired by a <code>AbstractComparisonWithQueryResultsExpression</code> object
     when the query which result will be used in the comparison has been changed (set). */
	public static final String EVENT_QUERY_CHANGED = "Query definition changed";
    
	//		private fields
	
	/** the expression, which value will be compared to the result of the query */
	private ExpressionInterface _whatToCompare;
	
	/** the query, which result will be used in the comparison */
	private BusinessQuery _query;
	
    
    //        constructors
	
    /**
     * Constructs an empty <code>AbstractComparisonWithQueryResultsExpression</code> object.
     */
	protected AbstractComparisonWithQueryResultsExpression()
	{
	} // CTOR

    /**
     * Constructs an <code>AbstractComparisonWithQueryResultsExpression</code> object
     * comparing the given expression with the results of the given query.
     */
	protected AbstractComparisonWithQueryResultsExpression(ExpressionInterface whatToCompare, BusinessQuery query)
	{
		// Goes through the setters so listener registration and change events happen for the
		// initial values too.
		setWhatToCompare(whatToCompare);
		setQuery(query);
	} // CTOR
  	//        API
    public ExpressionInterface getWhatToCompare()
	{
		return _whatToCompare;
		
	} // getWhatToCompare
    public void setWhatToCompare(ExpressionInterface expr)
	{
		// Identity check, so setting the same object again fires no event and does not re-register
		// listeners.
		if (_whatToCompare != expr) {
			// Listening moves to the new expression before the field changes, so changes in the
			// old subexpression stop reaching this object.
			moveListeningTo(_whatToCompare, expr);
			_whatToCompare = expr;
			fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
		}
		
	} // setWhatToCompare
    public BusinessQuery getQuery()
	{
		return _query;
		
	} // getQuery
    public void setQuery(BusinessQuery query)
	{
		// Setting the same query again is a no-op; otherwise the old query drops this listener and
		// the new one gains it before the field changes, so null on either side is allowed.
		if (_query != query) {
			if (_query != null) {
				_query.removeListener(this);
			}
			if (query != null) {
				query.addListener(this);
			}
			_query = query;
			this.fireChangeEvent(EVENT_QUERY_CHANGED);
			
		}
		
	} // setQuery
  	//    core implementation
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// Only the compared expression is listed as a referenced item; the query is reported as a
		// referenced model in the next method.
		intoList.add(_whatToCompare);
    
	} //accumulateDirectlyReferencedItemsInDownwardDefinition
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList)
	{
		super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    
		// A null query is still added, so callers reading this list may meet null entries.
		intoList.add(_query);
    	
	} //accumulateDirectlyReferencedModelsInDownwardDefinition
	protected void replaceDirectReferences(Object oldObject, Object newObject)
  	{
    	// Swaps the references directly, firing no change event and not moving listeners.
    	this._whatToCompare = (ExpressionInterface) replace((AbstractBase)_whatToCompare, oldObject, newObject);
		this._query = (BusinessQuery) replace((AbstractBase)_query, oldObject, newObject);
  	} //replaceDirectReferences
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  	{
    	super.writeDefinition(thisElement, writingContext);
        
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
		// The query is written under its own element name so consumeRelatedObjects can read it
		// back by the same "Query" key.
		writeRelatedObject( (Base) _query, thisElement, writingContext, "Query");    
 	} //writeDefinition
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Keys here must match the names used in writeDefinition; fields are set directly, so no
        // listeners are attached while reading.
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
        _query = (BusinessQuery) riHolder.consumeObject("Query");
    } //consumeRelatedObjects
	/**
	 * @return a copy of this object
	 */
	public Object clone() throws CloneNotSupportedException
	{
		AbstractComparisonWithQueryResultsExpression clone =
			(AbstractComparisonWithQueryResultsExpression) super.clone();
		// Business model resources and null are shared with the clone as they are; only other
		// expressions are deep-copied, through the setter so the clone listens to its own copy.
		if (_whatToCompare instanceof BusinessModelResource ||	_whatToCompare == null) {
		} else {
			ExpressionInterface expr = (ExpressionInterface) _whatToCompare.clone();
			clone.setWhatToCompare(expr);
		}
		return clone;
	} // clone

	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// A missing expression and a missing query are each reported; a set query also contributes
		// its own validity reasons.
		if (null == _whatToCompare) {
			nullSubexpressionNotAllowed(reasons, _whatToCompare, "AbstractComparisonWithQueryResultsExpression.HasNullWhatToCompare.txt");
		}
        if (null == _query) {
            reasons.add(
            new Reason(
                    this,
                    2,
					213,
					"AbstractComparisonWithQueryResultsExpression.QueryNotSet.txt",
					new String[0]));
        } else {
        	reasons.addAll(_query.getReasonsNotValid());
        }
	} //accumulateReasonsItemItselfIsUnusable
	
	public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource,
		BusinessModel model)
		throws MetadataException
	{
		replaceResource(oldResource, newResource, model, true);
	}
	public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model,
        boolean recursive)
        throws MetadataException
    {
        _whatToCompare = singleReplaceResources( _whatToCompare,
                                                oldResource,
                                                newResource,
                                                model,
                                                recursive);

        // The query is swapped by identity only and not through setQuery, so listeners stay on the
        // old query.
        if (oldResource == _query)
        {
            _query = (BusinessQuery) newResource;
        }
    	// Fires a definition-changed event even when nothing was replaced.
    	this.fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);        
	}
	/**
	 * This method checks if the given query is suitable to be compared with.
	 * 
	 * @param  query  the query to be checked
	 * 
	 * @return <code>null</code> if the query is suitable;
	 * 		   a reason description if it is not
	 */
	public Reason getReasonNotUsableWith(BusinessQuery query )
	{
		Reason out = null;
		// Only the shape of the query's output is checked here; subclasses add checks for the
		// comparison type.
		boolean queryIsGood = queryHasRelationalOutput(query);
		
		if (!queryIsGood) {
			out = new Reason(query,
					2,
					209,
					"AbstractComparisonWithQueryResultsExpression.QueryDoesNotProduceRelationalResults.txt",
					new Object[0]);
		}
		return out;
		
	} // getReasonNotUsableWith
	
	/**
	 * True unless the input is relational and not OLAP and some selected item has a role other
	 * than COLUMN or HIDDEN; other input structures always count as relational output.
	 */
	private static boolean queryHasRelationalOutput(BusinessQuery query)
	{
		boolean relationalOutput = true;
		StructureOfData structure = query.getInputStructure();
		
		if (structure.isRelational() && !structure.isOLAP()) {
			List selectedItems = query.getSelectedItems();
			int size = selectedItems.size();
			// Stops at the first item with another role; an empty selection leaves the result
			// true.
			for (int i = 0; i < size && relationalOutput; i++) {
				SelectedItem si = (SelectedItem) selectedItems.get(i);
				Role role = si.getRole();
				relationalOutput = (role == Role.COLUMN || role == Role.HIDDEN);
			}
		}
		return relationalOutput;
		
	} // queryHasRelationalOutput

} // AbstractComparisonWithQueryResultsExpression
