package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * RelationalConditionalExpressions are used to filter a result set.
 */
@SASScope("ALL")
@SubjectToChange
public abstract class RelationalConditionalExpression extends ConditionalExpression implements CascadableFilter {

	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_FF_OVERRIDE_STATUS_CHANGED = "Forced Formatting override status changed";
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_FF_OVERRIDE_VALUE_CHANGED = "Forced Formatting overridden value changed";

	// true if forced formatting is overridden for this expression
	private boolean _formattingForcedIsOverridden = false;

	// use for the override of forced formatting value of this expression
	private boolean _formattingForcedOverrideValue = false;

    /**
     * Defaults used when an attribute is absent from the XML; they match the write-side defaults
     * of false, so omitted attributes read back unchanged.
     */
    private static final boolean NOXML_FF_OVERRIDEN = false;
    private static final boolean NOXML_FF_OVERRIDE_VALUE = false;

	/**
	 * Default constructor.  
	 */
	public RelationalConditionalExpression() {
		super();
	}
	
    /**
     * Tests whether this filter overrides forced formatting.  True if it does and
     * false if it does not.
     *
     * @return true if it overrides forcedFormatting and false if not.
     */
	@SASScope
	public boolean isFormattingForcedOverridden() {
		return this._formattingForcedIsOverridden;
	}

	/**
	 * Sets whether this filter overrides forced formatting when generating
	 * query text to be sent to the server. Default value is false, meaning
	 * no overriding of forced formatting.
     *
	 * @param isOverridden <code>true</code> if the generated filter should
	 * override the forced formatting value of the query
	 */
	@SASScope
	public void setFormattingForcedOverridden(boolean isOverridden) {
		// Unlike the setters in DataItemFormattingExpression, this fires a change event even when
		// the value is unchanged.
		this._formattingForcedIsOverridden = isOverridden;
		this.fireChangeEvent(EVENT_FF_OVERRIDE_STATUS_CHANGED);
	}


	/**
	 * Returns the value used as the override value for any formatting
	 * forced settings on the query that the filter is used on
	 *
	 * @return true if formatting should be forced when generating the
     * filter, regardless of the formatting forced turned on
	 */
	@SASScope
	public boolean getFormattingForcedOverrideValue() {
		return this._formattingForcedOverrideValue;
	}

	/**
	 * Sets the value used as the override value for forced formatting.
	 *
     * @param value <code>true</code> if formatting should be forced on the
     * generated filter.
	 */
	@SASScope
	public void setFormattingForcedOverrideValue(boolean value) {
		// Also fires on every call, even when the value is unchanged.
		this._formattingForcedOverrideValue = value;
		// The override value is stored and reported even when the override status is off; on its
		// own, this class does not consult it.
		this.fireChangeEvent(EVENT_FF_OVERRIDE_VALUE_CHANGED);
	}


    /**
     * Returns the ExpressionInterface that can be used to represent this filter.
     *
     * @return the expression
     */
	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getExpression() {
	    // The filter is its own expression, so callers handling a CascadableFilter get this same
	    // instance back.
	    return this;
	}

	
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasonsHere) {
		// Prompt problems are added after the inherited reasons; every subclass must supply
		// accumulateReasonsPromptsAreUnusable.
		super.accumulateReasonsItemItselfIsUnusable(reasonsHere);
		accumulateReasonsPromptsAreUnusable(reasonsHere);
	}

	@SASScope
	protected abstract void accumulateReasonsPromptsAreUnusable(
			List reasonsGotHere);


	@SASScope
	protected void writeDefinition(Element theElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(theElement, writingContext);
	    // Both attributes default to false, which matches NOXML_FF_OVERRIDEN and
	    // NOXML_FF_OVERRIDE_VALUE, so write and read agree.
	    setBooleanAttr(theElement, "formattingForcedOverridden", this._formattingForcedIsOverridden, false);
	    setBooleanAttr(theElement, "formattingForcedOverrideValue", this._formattingForcedOverrideValue, false);
	}

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
	    this._formattingForcedIsOverridden = attrsProvider.consumeBooleanAttr("formattingForcedOverridden", NOXML_FF_OVERRIDEN);
	    this._formattingForcedOverrideValue = attrsProvider.consumeBooleanAttr("formattingForcedOverrideValue", NOXML_FF_OVERRIDE_VALUE);
	}

    @SASScope
    protected void readDefinitionV1(Element e, ReadingContext readingContext)
    throws MetadataException 
    {
        // The older format uses the same attribute names as the current one.
        super.readDefinitionV1(e, readingContext);
	    this._formattingForcedIsOverridden = getBooleanAttr(e, "formattingForcedOverridden", NOXML_FF_OVERRIDEN);
	    this._formattingForcedOverrideValue = getBooleanAttr(e, "formattingForcedOverrideValue", NOXML_FF_OVERRIDE_VALUE);
    }


}
