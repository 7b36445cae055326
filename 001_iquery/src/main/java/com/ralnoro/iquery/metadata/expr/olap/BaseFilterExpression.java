package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The base of the filters on OLAP data items: a condition on the members of the item it
 * compares (the "what to compare", usually a DataItem), such as a member list, a data
 * based condition or a time range.
 */
@SASScope("ALL")
@SubjectToChange
public abstract class BaseFilterExpression extends ConditionalExpression implements CascadableFilter {

    /**
     * Fired when the compared item changes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

    /**
     * The item whose members are filtered.
     */
    private ExpressionInterface _whatToCompare = null;

    /**
     * Set while a resource replacement is under way when the replacement must look back at
     * the persisted strings of this filter (see OLAPResourceAwareStringExpression); never
     * persisted.
     */
    private boolean _toLookBackReplace = false;

    /**
     * Subclasses only.
     */
    @SASScope
    protected BaseFilterExpression() {
        super();
    }

    /**
     * Returns the item whose members are filtered.
     *
     * @return the compared item, usually a DataItem
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getWhatToCompare() {
        return _whatToCompare;
    }

    /**
     * Sets the item whose members are filtered.
     *
     * @param whatToCompare the compared item
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setWhatToCompare(ExpressionInterface whatToCompare) {
        // changeableCheck runs before any state changes.
        changeableCheck();
        // Setting the same object again moves no listener and fires no event.
        if (_whatToCompare != whatToCompare) {
            // Listening moves from the old item to the new one before the field changes. The event
            // fires after the field changes, so its listeners see the new item.
            moveListeningTo(_whatToCompare, whatToCompare);
            _whatToCompare = whatToCompare;
            fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
        }
    }

    /**
     * Returns the item whose members are filtered; the same as getWhatToCompare().
     *
     * @return the filtered item
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getWhatToFilter() {
        return getWhatToCompare();
    }

    /**
     * Tells whether a running resource replacement must also rewrite the member strings of
     * this filter.
     *
     * @return the flag
     */
    @SASScope
    public boolean getToLookBackReplace() {
        return _toLookBackReplace;
    }

    /**
     * Marks this filter for a look-back replacement of its member strings.
     *
     * @param toLookBackReplace the flag
     */
    @SASScope
    public void setToLookBackReplace(boolean toLookBackReplace) {
        _toLookBackReplace = toLookBackReplace;
    }

    /**
     * A filter expression is its own expression.
     *
     * @return this
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getExpression() {
        return this;
    }

    /**
     * Tells whether the prompt can supply one OLAP member name: a single-selection prompt
     * whose values are member names.
     *
     * @param prompt the prompt
     * @return true if the prompt can be used where one member is expected
     */
    @SASScope
    public static boolean isValidOlapMemberPrompt(Prompt prompt) {
        // Both conditions must hold: a single selection, and member-name values.
        return ExpressionUtil.isSingleSelectionPrompt(prompt) && isOLAPMemberNameDefinition(prompt);
    }

    /**
     * Tells whether the values of the prompt are OLAP member names, which are character
     * values (expression type 3).
     *
     * @param prompt the prompt
     * @return true for a prompt of member names
     */
    @SASScope
    protected static boolean isOLAPMemberNameDefinition(Prompt prompt) {
        // A null prompt, or one without a definition, is never a member-name prompt.
        return prompt != null && prompt.getPromptDefinition() != null && prompt.getExpressionType() == 3;
    }

    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        // This overload always replaces recursively.
        replaceResource(oldResource, newResource, model, true);
    }

    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        if (_whatToCompare != null) {
            // Only the compared item is replaced here. The result is stored even when it is a
            // different object from the one held before.
            _whatToCompare = singleReplaceResources(_whatToCompare, oldResource, newResource, model, recursive);
        }
    }

    @SASScope
    public Object clone() throws CloneNotSupportedException {
        BaseFilterExpression clone = (BaseFilterExpression) super.clone();
        clone._whatToCompare = cloneReferencedExpression(_whatToCompare);
        // A running look-back replacement belongs to the original, so the clone starts with the
        // flag off.
        clone._toLookBackReplace = false;
        return clone;
    }

    /**
     * A filter needs an item to compare; the prompts it uses are checked as well.
     */
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_whatToCompare == null) {
            // A missing item gives a reason with no format arguments.
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
        // Prompts are checked even when the item is missing. Subclass overrides run through this
        // call, so they must call super to keep the base check.
        accumulateReasonsPromptsAreUnusable(reasons);
    }

    /**
     * Adds the reasons why the prompts of this filter cannot be used. The compared item is
     * never a prompt, so the base filter has none; subclasses add the checks of the prompts
     * they hold.
     *
     * @param reasons the list the reasons are added to
     */
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        // Adds a reason when the compared item itself is a prompt.
        if (_whatToCompare instanceof Prompt) {
            reasons.add(new Reason(this, 8, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
                    new Object[] { this, _whatToCompare }));
        }
    }

    // ==================== SERIALIZATION STUFF ========================

    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        if (_whatToCompare != null) {
            // No null is added, so the list holds only real references.
            intoList.add(_whatToCompare);
        }
    }

    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The field gets back whatever replace returns, so the item is swapped only when it
        // matches oldObject.
        _whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
    }

    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The name "WhatToCompare" must stay the same here and in both read paths below.
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The consumed value replaces the field unconditionally, null included. The level in
        // AbstractTimeRangeFilterExpression is kept instead when null comes back.
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // Any expression type is accepted as the compared item when reading this format.
        _whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare",
                VALID_TYPES_ANY_EXPRESSION);
    }
}
