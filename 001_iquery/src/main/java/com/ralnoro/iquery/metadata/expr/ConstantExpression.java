package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression that represents a literal value. Any single item in a query,
 * SQL expression or generated SQL expression may be a literal value, literally
 * 'pens', 3.14159, or #02Jan2003#.
 * 
 * 
 * <p>
 * Note that the value of a ConstantExpression is only checked against its
 * expression type for numeric values; for example it is possible to define a
 * ConstantExpression whose expressionType is
 * ExpressionTypes.EXP_TYPE_INTERVAL_DT but whose value is "The quick brown fox".
 * Clients must avoid this type of error.
 * 
 * <p>
 * Some applications might be expected to display values of this type
 * differently depending on whether a value comes from a character field or a
 * numeric field. For example, applications would be expected to surround a
 * character field with single quotes, but not a numeric field. This is the
 * reason for the expression type. For numeric fields, the value must have a
 * period as the decimal separator.
 * 
 */
@SASScope("ALL")
@SubjectToChange
public class ConstantExpression extends AbstractExpression
	implements ConstantExpressionInterface {

	/**
	 * Fired when expression type has changed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_EXPRESSION_TYPE_CHANGED =
		"Expression type changed";

	/**
	 * Fired when the value has changed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_VALUE_CHANGED =
		"Value changed";

	// expression type is unset until setExpressionType is called
	private int _expressionType = ExpressionTypes.EXP_TYPE_NOT_SET;

	// this value may be null only if setValue has yet to be called
	private String _value;


	/**
	 * Default constructor. Instantiates this object with no value or expression
	 * type; this must be done before an object of this type is written as a
	 * resource.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public ConstantExpression() {
		super();
	}


	/**
	 * Constructor requiring a value and an expression type.
	 * 
	 * @param value the literal value to use
	 * @param type an integer constant representing the expression type
	 * 
	 * @see ExpressionTypes
	 */
	@SASScope("ALL")
	@SubjectToChange
	public ConstantExpression(String value, int type) {
		super();
		// Value is set before the type; each setter fires its own change event when the value
		// differs.
		setValue(value);
		setExpressionType(type);
	}


	// bean methods

	/**
	 * Returns the integer constant representing expression type. See constants
	 * defined in ExpressionTypes.
	 *
	 * @return the expression type as defined in ExpressionTypes
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType() {
		return _expressionType;
	}
	
	/**
	 * Sets the expression type (defined in ExpressionTypes). Clients must ensure
	 * that the expression type is correct for both the value of this constant
	 * expression and for the data type of the resource into which the value will
	 * be placed.
	 * 
	 * @param type the expression type
	 * 
	 * @see ExpressionTypes
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setExpressionType(final int type) {
		// Runs before any comparison, so even an unchanged type goes through the changeability
		// check.
		changeableCheck();
		if (_expressionType != type) {
			_expressionType = type;
			fireChangeEvent(EVENT_EXPRESSION_TYPE_CHANGED);
		}
	}

	/**
	 * Gets the value of the constant expression.
	 * 
	 * @return the value of the constant expression
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getValue() {
		return _value;
	}
	
	/**
	 * Sets the value of this constant expression. Clients must ensure
	 * that the expression type is correct for both the value of this constant
	 * expression and for the data type of the resource into which the value will
	 * be placed.
	 * 
	 * @param value the actual value of the constant expression
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setValue(String value) {
		changeableCheck();
		// same() compares the values, so setting an equal string fires no event.
		if (!same(_value, value)) {
			_value = value;
			fireChangeEvent(EVENT_VALUE_CHANGED);
		}
	}

	/**
	 * Checks whether the value is one of the recognized missing forms.
	 * @return whether the value is one of the recognized missing forms
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean isMissing() {
		return QueryMissingValues.isMissing(_value);
	}
	
	/**
	 * Replaces a resource recursively; constant expressions reference no
	 * resources.
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}
	
	/**
	 * Constant expressions reference no resources, so there is nothing to replace.
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) 
		throws MetadataException {}
	
	/* Performs a shallow equality test. Two instances are equivalent
	 * if and only if the super method says they're equivalent, or their
	 * values are the same, ditto expression types.
	 */
	@SASScope
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		// The super test is tried first; otherwise equal values plus equal expression types make
		// two constants equal, so for example "3" NUMERIC equals another "3" NUMERIC but not "3"
		// CHARACTER.
		if (!result && obj != null && obj instanceof ConstantExpression) {
			// try value and expression type
			ConstantExpression rhs = (ConstantExpression)obj;
			ConstantExpression lhs = this;
			if (same(lhs._value, rhs._value) 
					&& rhs._expressionType == lhs._expressionType) {
				result = true;
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@SASScope
	public int hashCode() {
		// Built from the same two fields that equals compares; for example type 2 with a null
		// value gives 53*7+2 = 373, then 373*7+0 = 2611.
		int result = 53;
		result = result * 7 + _expressionType;
		result = result * 7 + ((_value == null) ? 0 : _value.hashCode());
		return result;
	}
	
	/**
	 * Returns the value of this constant expression.
	 */
	@SASScope
	public String toString() {
		// Can return null while no value has been set.
		return _value;
	}



	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (_value == null) {
			reasons.add(new Reason(this, 2,
				33, 
				"ConstantExpression.HasNullValue.txt", null));
		}
		// Null value and unset type are checked separately, so both reasons can be reported
		// together.
		if (_expressionType == ExpressionTypes.EXP_TYPE_NOT_SET) {
			reasons.add(new Reason(this, 2,
				34, 
				"ConstantExpression.HasNoExpressionTypeSet.txt", null));
		}
		// Only a non-null NUMERIC value that is not a recognised missing form is parsed;
		// Double.parseDouble requires a period as decimal separator, so "3,14" is reported
		// invalid.
		if (!(_value == null || _expressionType != ExpressionTypes.EXP_TYPE_NUMERIC || isMissing())) {
			try {
				Double.parseDouble(_value);
			} catch (NumberFormatException nfe) {
				reasons.add(new Reason(this, 2,
					73, 
					"ConstantExpression.HasInvalidValue.fmt.txt", new String[] { _value }));
			}
		}
	}	
	
	
	
	// ==================== SERIALIZATION STUFF ========================
	
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// ConstantExpressions don't ever refer to anything
	}

	@SASScope
	protected String getDefinitionElementName() {
		return "Constant"; //$NON-NLS-1$
	}

	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		setExpressionTypeAttr(thisElement, "exprType", _expressionType);
		setAttr(thisElement, "value", _value);
	}

	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Attributes are read straight into the fields, bypassing the setters, so no change events
		// or changeability checks happen while loading.
		_expressionType = attrsProvider.consumeExpressionTypeAttr("exprType");
		_value = attrsProvider.consumeAttr("value");
	}
	
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		// The older format stores the value as "valTxt"; a missing type falls back to
		// EXP_TYPE_NOT_SET.
		_expressionType = getIntAttr(thisElement, "exprType", ExpressionTypes.EXP_TYPE_NOT_SET);
		_value = getAttr(thisElement, "valTxt");
	}

	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// nothing to do
	}
}
