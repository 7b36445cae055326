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
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression whose definition is a piece of text, such as "COUNT(*)" or the unique
 * name of an OLAP member, together with the type of the value it produces. The text is
 * taken as it stands: it refers to no resources of the model.
 * <p>
 * Subclasses (see ResourceAwareStringExpression) derive their text from a parsed list of
 * pieces instead, and override getText().
 */
@SASScope("ALL")
@SubjectToChange
public class StringExpression extends AbstractExpression {

	/**
	 * Fired when the text has changed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_TEXT_CHANGED = "Text changed";

	/**
	 * Fired when the expression type has changed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_EXPRESSION_TYPE_CHANGED = "Expression type changed";

	// the text of this expression; null until setText is called
	private String _text;

	// the expression type; unset until setExpressionType is called
	private int _expressionType = ExpressionTypes.EXP_TYPE_NOT_SET;

	/**
	 * Instantiates an expression with no text and no expression type; both must be set
	 * before the expression is written.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public StringExpression() {
		super();
	}

	/**
	 * Instantiates an expression with the given text and expression type.
	 *
	 * @param text the text of the expression
	 * @param type the expression type, see ExpressionTypes
	 */
	@SASScope("ALL")
	@SubjectToChange
	public StringExpression(String text, int type) {
		super();
		setText(text);
		setExpressionType(type);
	}

	/**
	 * Returns the text of this expression.
	 *
	 * @return the text, or null when none has been set
	 * @throws MetadataException if a subclass cannot produce its text
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getText() throws MetadataException {
		return _text;
	}

	/**
	 * Sets the text of this expression. Setting equal text fires no event.
	 *
	 * @param text the new text
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setText(String text) {
		// Called before the comparison, so it runs even when the text is equal.
		changeableCheck();
		if (!same(_text, text)) {
			_text = text;
			fireChangeEvent(EVENT_TEXT_CHANGED);
		}
	}

	/**
	 * Returns the type of the value this expression produces, see ExpressionTypes.
	 *
	 * @return the expression type
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType() {
		return _expressionType;
	}

	/**
	 * Sets the type of the value this expression produces, see ExpressionTypes.
	 *
	 * @param type the expression type
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setExpressionType(int type) {
		changeableCheck();
		// An equal type fires no event, as with setText.
		if (_expressionType != type) {
			_expressionType = type;
			fireChangeEvent(EVENT_EXPRESSION_TYPE_CHANGED);
		}
	}

	/**
	 * Tells whether the text of this expression calls an aggregate function known to the
	 * given server properties.
	 *
	 * @param serverProperties the properties of the server the expression runs against
	 * @return true if the properties are given and the text contains an aggregate function
	 * @throws MetadataException if the text cannot be produced
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean containsAggregateFunction(ServerProperties serverProperties) throws MetadataException {
		// Without server properties no aggregate function can be recognized, so the answer is
		// false.
		if (serverProperties == null) {
			return false;
		}
		// getText rather than the field, so subclasses are checked by the text they derive.
		return serverProperties.containsAggregateFunction(getText());
	}

	/**
	 * A free-standing text is computed by the server rather than read from a single
	 * resource, so it is a calculated item.
	 *
	 * @return true
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean isCalculatedItem() {
		return true;
	}

	/**
	 * The text refers to no resources, so there is nothing to replace.
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
		throws MetadataException {
		// The three-argument form always asks for a recursive replacement.
		replaceResource(oldResource, newResource, model, true);
	}

	/**
	 * The text refers to no resources, so there is nothing to replace.
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
								boolean recursively) throws MetadataException {
		// a plain text references nothing
	}

	/**
	 * Two string expressions are equal when they are of the same class, produce the same
	 * text and have the same expression type.
	 */
	@SASScope
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// getClass rather than instanceof, so an OLAPMemberStringExpression never equals a plain
		// StringExpression with the same text and type, and equality stays symmetric.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		StringExpression other = (StringExpression) obj;
		// Text that cannot be produced counts as null, so two such expressions of the same type
		// are equal.
		return other._expressionType == _expressionType && same(textOrNull(), other.textOrNull());
	}

	@SASScope
	public int hashCode() {
		String text = textOrNull();
		// Uses the same fields as equals; e.g. type 3 with null text gives 31 * (527 + 3) = 16430.
		return 31 * (31 * 17 + _expressionType) + ((text == null) ? 0 : text.hashCode());
	}

	/**
	 * Returns the text of this expression.
	 */
	@SASScope
	public String toString() {
		// May return null, when no text is set or a subclass cannot produce it.
		return textOrNull();
	}

	// the text, or null when a subclass cannot produce it
	private String textOrNull() {
		try {
			// The exception is swallowed so that equals, hashCode and toString never throw.
			return getText();
		} catch (MetadataException e) {
			return null;
		}
	}

	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// Resource-aware subclasses have no text of their own and check their pieces instead.
		if (!(this instanceof ResourceAwareStringExpression)) {
			// The field is checked rather than getText, since this branch covers plain text
			// expressions only.
			if (_text == null) {
				reasons.add(new Reason(this, 2, 33, "StringExpression.HasNullText.txt", null));
			}
			if (_expressionType == ExpressionTypes.EXP_TYPE_NOT_SET) {
				reasons.add(new Reason(this, 2, 34, "StringExpression.HasNoExpressionTypeSet.txt", null));
			}
		}
	}

	// ==================== SERIALIZATION STUFF ========================

	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// a plain text refers to nothing
	}

	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// nothing to do
	}

	@SASScope
	protected String getDefinitionElementName() {
		return "StringExpr"; //$NON-NLS-1$
	}

	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// The type is written even when it is not set; the text attribute is left out when the
		// text is null.
		setExpressionTypeAttr(thisElement, "exprType", _expressionType);
		if (_text != null) {
			setAttr(thisElement, "text", _text);
		}
	}

	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// read straight into the fields: no change events while loading
		_expressionType = attrsProvider.consumeExpressionTypeAttr("exprType");
		_text = attrsProvider.consumeAttr("text");
	}

	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		// A version 1 definition without "exprType" reads as not set; the fields are set directly,
		// so no events fire.
		_expressionType = getIntAttr(thisElement, "exprType", ExpressionTypes.EXP_TYPE_NOT_SET);
		_text = getAttr(thisElement, "text");
	}
}
