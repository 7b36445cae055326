package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * DataItemDataBasedFilter class is used to implement the Filter module. It 
 * is a filter made out of left expression, right expression, and a
 * comparison operator.
 */
@SASScope
public class DataItemDataBasedFilter extends BaseFilter implements 
		BusinessModelResourceReferencer {
		
	/** Event Code for the case where left expression has changed */
	public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed"; 
	
	/** Event Code for the case where right expression has changed */
	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed"; 
	
	/** Event Code for the case where comparison operator has changed */
	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed"; 

	/** valid types for the left expression */
	private static final Class[] VALID_LEFT_EXPRESSION_TYPES = VALID_TYPES_ANY_EXPRESSION;

	/** valid types for the right expression */
    private static final Class[] VALID_RIGHT_EXPRESSION_TYPES = {
        StringExpression.class,
    	ConstantExpressionInterface.class,
        Prompt.class
        };
    
    /**
     * A list of expressions on the left side of the comparison. Those
     * expressions must be related objects, objects which are owned by this object.
     */
    private  List _leftExpressionList;
    
    /**
     * The operator used to compare the left expressions of the condition
     * and the right expressions of the condition.
     * 
     * Valid operator values are specified in {@link ComparisonOperator}
     */
    private ComparisonOperator _operator;
    
    /**
     * A list of expressions on the right side of the comparison. These
     * expressions must be related objects, objects which are owned by this object.
     */
    private List _rightExpressionList;
	

	/** Logger used when this object logs messages  */
	private static final Logger _logger = Logger
			.getLogger(DataItemDataBasedFilter.class);
	
	/**
	 * Constructs an empty DataItemDataBasedFilter object.
	 */
    public DataItemDataBasedFilter() {
    }
    
    
	/**
	 * Constructs a DataItemDataBasedFilter object.
	 * 
	 * @param lefts
	 *            The texts of the left expressions
	 * @param op
	 *            Comparison operator: COMPARE_EQ, COMPARE_GE, etc.
	 * @param value
	 *            The value the left expressions are compared to
	 * @see ComparisonOperator
	 */
	public DataItemDataBasedFilter(String[] lefts, ComparisonOperator op, Object value) {
		// Each left text becomes a StringExpression of expression type 3. A null array gives an
		// empty left list, which accumulateReasonsItemItselfIsUnusable then reports as unusable.
		super();
		_leftExpressionList = ListUtils.newList();
		if(lefts != null) {
			for(int i=0; i<lefts.length; i++){
				StringExpression member = new StringExpression();
				member.setText(lefts[i]);
				member.setExpressionType(3);
				_leftExpressionList.add(member);
			}
		}
		// The list is passed back through setLeftExpression, which type-checks it, stores a
		// defensive copy and fires EVENT_LEFT_EXPRESSION_CHANGED.
		this.setLeftExpression(_leftExpressionList);
		this.setOperator(op);
		// A null value leaves the right list empty, which accumulateReasonsItemItselfIsUnusable
		// reports later. A non-null value is stored as its toString() text.
		List rightExpression = ListUtils.newList();
		if (value != null) {
			StringExpression valueExpression = new StringExpression();
			valueExpression.setText(value.toString());
			valueExpression.setExpressionType(3);
			rightExpression.add(valueExpression);
		}
		this.setRightExpression(rightExpression);
	}

	/**
	 * Constructs a DataItemDataBasedFilter object.
	 * 
	 * @param leftExpressionList
	 *            The list of left expressions
	 * @param op
	 *            Comparison operator: COMPARE_EQ, COMPARE_GE, etc.
	 * @param value
	 *            The value the left expressions are compared to
	 * @see ComparisonOperator
	 * 
	 */
	public DataItemDataBasedFilter(List leftExpressionList, ComparisonOperator op, Object value) {
		super();
		// This assignment is replaced at once by the copy that setLeftExpression stores.
		_leftExpressionList = ListUtils.newList();
		setLeftExpression(leftExpressionList);
		setOperator(op);
		List rightExpression = ListUtils.newList();
		if (value != null) {
			StringExpression valueExpression = new StringExpression();
			valueExpression.setText(value.toString());
			valueExpression.setExpressionType(3);
			rightExpression.add(valueExpression);
		}
		this.setRightExpression(rightExpression);
	}

	/**
	 * Sets the values of the structure expressed.
	 * 
	 * @param values
	 *            the values of the given structure expressed
	 * 
	 * @exception IllegalArgumentException
	 *                if the values list is not null and contains any class that
	 *                is not allowed in this kind of objects
	 */
	public void setLeftExpression(List values) {
		// The list is copied before the type check, so the check and the stored field both work on
		// the same private copy.
		values = getDefensiveCopy(values);
		ensureProperArgumentTypes(values, VALID_LEFT_EXPRESSION_TYPES);
		_leftExpressionList = values;
		fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
	}

	/**
	 * Gets the values of the structure expressed. If the object has no values,
	 * this method may return an empty list.
	 * 
	 * @return the values of the structure
	 */
	public List getLeftExpression() {
		return ListUtils.newList(_leftExpressionList);
	}

	/**
	 * Sets the comparison operator parameter
	 * 
	 * @param operator
	 *            the comparison operator parameter to set the value to
	 * 
	 * @exception IllegalArgumentException
	 *            if the comparison operator value is not valid
	 * 
	 * @see ComparisonOperator
	 */
	public void setOperator(ComparisonOperator operator) {
		    // Only these six operators are accepted. Any other value, including null, is logged
		    // and causes an IllegalArgumentException, and the current operator and listeners are
		    // left unchanged.
		    if (operator == ComparisonOperator.COMPARE_EQ 
		    		|| operator == ComparisonOperator.COMPARE_GE
		    		|| operator == ComparisonOperator.COMPARE_GT 
		    		|| operator == ComparisonOperator.COMPARE_LE
		    		|| operator == ComparisonOperator.COMPARE_LT 
		    		|| operator == ComparisonOperator.COMPARE_NEQ) {
				_operator = operator;
				fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
			} else {
				String msg = getMessage("DataItemDataBasedFilterBadOperator.txt");
				_logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
	}

	/**
	 * Gets the comparison operator parameter value. The value can be one of
	 * ComparisonOperator.
	 * 
	 * @return the comparison operator parameter value
	 * 
	 * @see ComparisonOperator
	 */
	public ComparisonOperator getOperator() {
		return _operator;
	}

	/**
	 * Sets the values against which the structure above is applied
	 * 
	 * @param values
	 *            the new values of the object
	 * 
	 * @exception IllegalArgumentException
	 *                if the values list is not null and contains any class that
	 *                is not allowed in this kind of objects
	 */
	public void setRightExpression(List values) {
		values = getDefensiveCopy(values);
		ensureProperArgumentTypes(values, VALID_RIGHT_EXPRESSION_TYPES);
		_rightExpressionList = values;
		fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}

	/**
	 * Gets the values against which the structure above is applied
	 * 
	 * @return the rightvalues of the object
	 */
	public List getRightExpression() {
		return ListUtils.newList(_rightExpressionList);
	}
	
	/**
	 * Replace instances of the first BusinessModelResource with the second one
	 * 
	 * @param oldResource -
	 *            the resource to replace
	 * @param newResource -
	 *            the new resource
	 * @param model -
	 *            the model containing this filter
	 * @throws MetadataException
	 */
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model) throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}

	/**
	 * Replace instances of the first BusinessModelResource with the second one
	 * 
	 * @param oldResource -
	 *            the resource to replace
	 * @param newResource -
	 *            the new resource
	 * @param model -
	 *            the model containing this filter
	 * @param recursive -
	 *            whether the replacement is done recursively
	 * @throws MetadataException
	 */
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model, boolean recursive) throws MetadataException {
		// The loop replaces only ExpressionInterface entries and leaves all others where they are.
		if(_leftExpressionList != null){
			int size = _leftExpressionList.size();
			for(int i=0; i<size; i++){
				Object obj = _leftExpressionList.get(i);
				if(obj instanceof ExpressionInterface){
					ExpressionInterface exp = (ExpressionInterface)obj;
					ExpressionInterface newExp = this.singleReplaceResources(exp, oldResource, newResource, model, recursive);
					_leftExpressionList.set(i, newExp);
				}
			}
		}
		if(_rightExpressionList != null){
			int size1 = _rightExpressionList.size();
			for (int k = 0; k < size1; k++) {
				// Unlike the left side, each right entry is cast without a type check, so a
				// non-expression entry here throws ClassCastException.
				ExpressionInterface exp1 = (ExpressionInterface)_rightExpressionList.get(k);
				ExpressionInterface newExp1 = this.singleReplaceResources(exp1, oldResource, newResource, model, recursive);
				_rightExpressionList.set(k, newExp1);
			}
		}
	}
	
	/**
	 * The name of the element under which this object's XML definition should
	 * be written in the Context XML.
	 * 
	 * @return the name of the node under which this object's XML definition
	 *         should be written
	 */
	@Override
	protected String getDefinitionElementName() {
		return "DataItemDataBasedFilter";
	}

	/**
	 * Writes out this object's XML definition.
	 * 
	 * @param givenElement
	 *            the element in which the attributes should be set
	 * @param writingContext
	 *            WritingContext object used for writing data to a model variant
	 */
	@Override
	protected void writeDefinition(Element givenElement,
			WritingContext writingContext) throws MetadataException {
		super.writeDefinition(givenElement, writingContext);
		// The operator is written as an attribute, while the expression lists are written as
		// related objects under "LeftExprs" and "RightExprs". consumeAttributes and
		// consumeRelatedObjects read them back using these same names.
		setEnumAttr(givenElement, "operator", _operator);
		writeRelatedObjects(_leftExpressionList, givenElement, writingContext,
				"LeftExprs");
		writeRelatedObjects(_rightExpressionList, givenElement, writingContext,
				"RightExprs");
	}

	/**
	 * Consumes XML attributes from the given attribute provider.
	 * 
	 * @param attrsProvider
	 *            the attribute provider object
	 */
	@Override
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);
		// When the attribute is absent, the operator falls back to null. This path does not go
		// through setOperator's validation.
		_operator = ComparisonOperator.consumeValue(attrsProvider, "operator",
				null);
	}
	
	/**
     * Consumes related information objects (i.e. objects that appear under
     * "related" element in an element that represents this object.)
     * from the given holder. Stores them in its fields so that it can establish
     * references between this object and those related objects later.
     *
     * @param riHolder the holder for related objects' lists and related reference lists
	 */
    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Left expressions are read with an ExpressionInterface type argument; the right list is
        // read without one.
        _leftExpressionList = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
        _rightExpressionList = riHolder.consumeObjects("RightExprs");
    }
	
	/**
	 * Reads the object from the given DOM element of version 1
	 * 
	 * @param item
	 *            the item element to read the object from
	 * @param readingContext -
	 *            ReadingContext object used for reading from a model variant
	 * 
	 */
	@Override
	protected void readDefinitionV1(Element item, ReadingContext readingContext) throws MetadataException {

		// The V1 format names its subelements "leftFilterExprList" and "rightFitlerExprList".
		// These strings must be kept exactly as written so that existing V1 definitions can still
		// be read.
		super.readDefinitionV1(item, readingContext);
		
		// attributes
		_operator = ComparisonOperator.fromPersistentForm(getAttr(item, "operator"));

		// related objects
		_leftExpressionList = v1_readItemListUnderSubelement(
				item, readingContext, "leftFilterExprList", VALID_LEFT_EXPRESSION_TYPES);
		_rightExpressionList = v1_readItemListUnderSubelement(
				item, readingContext, "rightFitlerExprList", VALID_RIGHT_EXPRESSION_TYPES);
	}

	/**
	 * Accumulates reasons why this item itself is unusable in an independent
	 * query item at this moment. Reports an empty left or right expression list.
	 * 
	 * @param reasons
	 *            a List of Reason objects occurred.
	 */
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// A null list and an empty list are both reported; 61 marks the left side and 62 the right
		// side.
		if (_leftExpressionList == null || _leftExpressionList.size() == 0) {
			reasons.add(new Reason(this, 2, 61, 
					"DataItemDataBasedFilterEmptyLeft.txt", new String[] {}));
		}
		if (_rightExpressionList == null || _rightExpressionList.size() == 0) {
			reasons.add(new Reason(this, 2, 62, 
					"DataItemDataBasedFilterEmptyRight.txt", new String[] {}));
		}
	}

	/**
	 * Accumulates DirectlyReferencedFields in a downward definition. The order
	 * of the added items is not specified.
	 * 
	 * @param intoList
	 *            a List to which DirectlyReferencedFields are added. Must not
	 *            be null.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		// The left expressions are added before the right ones. Either list may be null and is
		// then skipped.
		if (_leftExpressionList != null)
			intoList.addAll(_leftExpressionList);
		
		if (_rightExpressionList != null)
			intoList.addAll(_rightExpressionList);
	}

	/**
	 * Replaces all direct references to a given object with direct reference to
	 * a new given object in this object, including within the left and right
	 * expression lists.
	 * 
	 * @param oldObject
	 *            the old object whose references will be replaced
	 * @param newObject
	 *            the new object, to which the the references will be replaced
	 */
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(_leftExpressionList, oldObject, newObject);
		replaceInList(_rightExpressionList, oldObject, newObject);
	}
	
	/**
	 * Makes a clone of this object, cloning the left and right expression lists.
	 *    
	 * @return a clone copy of the object
	 * 
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DataItemDataBasedFilter clone = (DataItemDataBasedFilter) super.clone();
		// Setting the lists through the setters gives the clone its own type-checked copies and
		// fires change events on the clone. A null list is left as the reference copied by
		// super.clone(), which is also null.
		if (_leftExpressionList != null) {
			clone.setLeftExpression(cloneReferencedExpressionList(_leftExpressionList));
		}
		if (_rightExpressionList != null) {
			clone.setRightExpression(cloneReferencedExpressionList(_rightExpressionList));
		}
		return clone;
	}
	
	/**
	 * Returns a version of this object which is useful for displaying, for
	 * instance in the debugger. This should not be used for anything else.
	 */
	public String toString(Locale locale) {
		// ArrayMessageFormatter is given null in place of a null list, so this method does not
		// throw when a list is missing.
		MessageFormatter  message = this.getMessageFormatter("DataItemDataBasedFilter.toString.fmt.txt",
				new Object[] { this.actionTypeMessageFormatter(), new ArrayMessageFormatter(0, (_leftExpressionList == null ? null :
					_leftExpressionList.toArray())),_operator, new ArrayMessageFormatter(0, (_rightExpressionList == null ? null :
					_rightExpressionList.toArray()))});
		return(message.getMessage(locale));
	}
}
