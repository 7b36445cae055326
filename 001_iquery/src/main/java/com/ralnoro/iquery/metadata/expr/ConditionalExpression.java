package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is the superclass for conditional expressions, such as
 * {@link Relation}. Conditional expressions may be negated.
 *
 * @see Relation
 *
 */
@SASScope("ALL")
@SubjectToChange
public abstract class ConditionalExpression extends AbstractExpression {

	/**
	 * Fired when the negation attribute (<code>negate</code> in XML) has
	 * changed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_NEGATION_CHANGED =
		"The negation attribute has changed";
	/* Whether or not to negate this expression */
	private boolean _negateThisExpression = false;

	/**
	 * Gets the value of the negation attribute, which defaults to
	 * <code>false</code>.
	 *
	 * @return <code>true</code> if this expression should be negated,
	 * <code>false</code> if not
	 *
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean isNegated() {
		return _negateThisExpression;
	}
	/**
	 * Sets the value of the negation attribute. A change event is fired
	 * if the value changes.
	 * 
	 * @param newNegationValue the new value of the negation attribute
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setIsNegated(boolean newNegationValue) {
		// Only a real change updates the field and fires EVENT_NEGATION_CHANGED, so setting the
		// current value again notifies no listeners.
		if (_negateThisExpression != newNegationValue) {
			_negateThisExpression = newNegationValue;
			fireChangeEvent(EVENT_NEGATION_CHANGED);
		}
	}
	
	/** 
	 * Returns the appropriate Expression type code for a conditional expression
	 * (EXP_TYPE_BOOLEAN).
	 * 
	 * @return the appropriate Expression type code for a conditional expression
     * (EXP_TYPE_BOOLEAN).
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType() {
		return ExpressionTypes.EXP_TYPE_BOOLEAN;
	}

	// Shared helpers for subclasses: replace a resource in a single expression
	// (or in each expression of a list) and move this object's listening over
	// to the replacement expression.
  	@SASScope 
	protected ExpressionInterface singleReplaceResources(ExpressionInterface prevExpr, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive ) throws MetadataException {
		// The replacement may be a different object than prevExpr, so callers must store the
		// returned expression rather than keep prevExpr.
		ExpressionInterface newExpr = (ExpressionInterface)Utils.replaceResource(prevExpr, oldResource, newResource, model, recursive);
		// Listening moves from the old expression to the new one; without this, changes to the
		// replacement would not reach this expression.
		moveListeningTo(prevExpr, newExpr);
		return newExpr;
	}

	/**
	 * Replaces in place, keeping list positions; entries that are neither expressions nor data
	 * items are left untouched.
	 */
	@SASScope 
	protected void singleReplaceResourcesInList(List resourceList, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
	        for (int i = 0; i < resourceList.size(); i++) {
			Object _obj = resourceList.get(i);
	                if (_obj instanceof ExpressionInterface) {
	                        ExpressionInterface expression = (ExpressionInterface) _obj;
				ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model, recursive);
	                        resourceList.set(i, newExp);
	                }
	                else if (_obj instanceof DataItem) {
	                        // A data item's slot is overwritten with the replaced expression
	                        // itself, so after this call that position holds an
	                        // ExpressionInterface, not the DataItem.
	                        DataItem da = (DataItem) _obj;
	                        ExpressionInterface daExpression = da.getExpression();
				ExpressionInterface newExp = singleReplaceResources(daExpression, oldResource, newResource, model, recursive);
	                        resourceList.set(i, newExp);
	                }
		}
	}

	/**
	 * Every type except EXP_TYPE_NOT_SET, EXP_TYPE_ENUMERATION and EXP_TYPE_UNQUOTED_CHARACTER;
	 * the shared array is returned directly, so it must not be modified.
	 */
	private static final int[] VALID_EXPRESSION_TYPES = {
		ExpressionTypes.EXP_TYPE_BITSTRING,
		ExpressionTypes.EXP_TYPE_BOOLEAN,
		ExpressionTypes.EXP_TYPE_CHARACTER,
		ExpressionTypes.EXP_TYPE_DATE,
		ExpressionTypes.EXP_TYPE_INTERVAL_DT,
		ExpressionTypes.EXP_TYPE_INTERVAL_YM,
		ExpressionTypes.EXP_TYPE_NUMERIC,
		ExpressionTypes.EXP_TYPE_TIME,
		ExpressionTypes.EXP_TYPE_TIMESTAMP
	};
	/**
	 * Returns the expression types that are valid for use in this expression.
	 * This list does not include {@link ExpressionTypes#EXP_TYPE_ENUMERATION} or
	 * {@link ExpressionTypes#EXP_TYPE_UNQUOTED_CHARACTER}.
	 * 
	 * @return an array of valid expression types
	 * 
	 * @see ExpressionTypes
	 */
	@SASScope
	protected int[] getValidExpressionTypes() {
		return VALID_EXPRESSION_TYPES;
	}

	/**
	 * Tests whether a specified expression type is in the set of valid
	 * expression types
	 * 
	 * @param exprType the type to test
	 * 
	 * @return <code>true</code> if the specified expression type is in the
	 * set of valid expression types
	 */
	@SASScope
	protected boolean hasValidExpressionType(int exprType) {
		boolean valid = false;
		// Goes through getValidExpressionTypes so subclasses that override it narrow or widen the
		// check.
		int[] validTypes = getValidExpressionTypes();
		// Stops at the first match; an empty array makes every type invalid.
		for (int i = 0; i < validTypes.length && !valid; i++) {
			if (exprType == validTypes[i]) {
				valid = true;
			}
		}
		return valid;
	}
	/**
	 * Gets the reasons why an expression of the given type cannot be
	 * referenced by this expression. This is not a reason why an expression
	 * of this type is itself unusable.
	 * 
	 * @param exprType expression type to reference
	 * 
	 * @return list of Reason
	 * 
	 */
	@SASScope
	protected List getReasonsUseOfExpressionWithTypeUnusable(int exprType) {
		List reasons = new ArrayList();
		// Gives at most one reason; an empty list means the type may be referenced.
		if (!hasValidExpressionType(exprType))
			reasons.add(new Reason(this, 2, 
				31, 
				"Expression.ReferencesInvalidExpressionType.txt", new String[0])); 
		return reasons;
	}

	/**
	 * Gets reason(s) why an expression cannot be used as an argument to this
	 * expression.
	 *  
	 * @param expr expression to use as argument
	 * @param msgidIfNull default Message Id to return with Reason if 
	 *        <code>expr</code> is <code>null</code> 
	 *
	 * @return list of Reason; empty if <code>expr</code> is not
	 * <code>null</code>
	 * 
	 */
	@SASScope
	protected List getReasonsExprIsUnusableAsExpressionArg( 
			ExpressionInterface expr, String msgidIfNull) {
		List reasons = new ArrayList();
		// Only null yields a reason; a non-null expression is not otherwise checked here.
		if (expr == null)
			reasons.add(new Reason(this, 2, 
				32, msgidIfNull, new String[0]));
		return reasons;
	}	


	// ==================== SERIALIZATION STUFF ========================

	// default is false for this property
	private static final boolean NOXML_NEGATE = false;

	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// The last argument is the default, false; NOXML_NEGATE names the value for which the
		// attribute need not appear in the XML.
		setBooleanAttr(thisElement, "negate", _negateThisExpression, NOXML_NEGATE);
	}

	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		// The superclass consumes its attributes first; "negate" is then read with false as the
		// default when absent.
		super.consumeAttributes(attrsProvider);
		_negateThisExpression = attrsProvider.consumeBooleanAttr("negate", NOXML_NEGATE);
	}
	
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		// The older format names the attribute "neg", not "negate".
		_negateThisExpression = getBooleanAttr(thisElement, "neg", NOXML_NEGATE);
	}


}
