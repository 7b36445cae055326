package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A step made of other steps joined by conditions. The condition at index <i>k</i> ("AND" or
 * "OR") joins step <i>k</i> to step <i>k + 1</i>; the whole compound may be negated. Filter
 * expressions made of AND/OR combinations are turned into compound steps for MDX generation.
 */
@SASScope("ALL")
@SubjectToChange
public class CompoundStep extends AbstractModelItem implements StepInterface, Cloneable {

    /** Fired when the steps or conditions change. */
    @SASScope("ALL")
    public static final String EVENT_STEPS_CHANGED = "The steps of the compound step have changed";
    /** Fired when the negation changes. */
    @SASScope("ALL")
    public static final String EVENT_NEGATED_CHANGED = "The negation of the compound step has changed";

    /** The steps, in order. */
    private List _steps = new ArrayList();
    /** The conditions ("AND", "OR") between consecutive steps, in order. */
    private List _conditions = new ArrayList();
    private boolean _negated = false;

    /**
     * Makes an empty compound step.
     */
    @SASScope("ALL")
    public CompoundStep() {
    }

    /**
     * Adds a step at the end and listens to it.
     * @param step the step to add; null is ignored
     */
    @SASScope("ALL")
    public void addStep(StepInterface step) {
        // No condition is added here. To keep one condition between each pair of steps, callers
        // call setConditionType between two addStep calls.
        if (step != null) {
            _steps.add(step);
            step.addListener(this);
            fireChangeEvent(EVENT_STEPS_CHANGED);
        }
    }

    /**
     * @return the steps, in order; a copy
     */
    @SASScope("ALL")
    public List getSteps() {
        return new ArrayList(_steps);
    }

    /**
     * Adds the condition that joins the last step added to the next one.
     * @param conditionType "AND" or "OR"
     */
    @SASScope("ALL")
    public void setConditionType(String conditionType) {
        // Despite its name, this method appends: each call adds one more condition, in step order,
        // and null is ignored.
        if (conditionType != null) {
            _conditions.add(conditionType);
            fireChangeEvent(EVENT_STEPS_CHANGED);
        }
    }

    /**
     * @return the conditions between consecutive steps (Strings, "AND" or "OR"), in order; a copy
     */
    @SASScope("ALL")
    public List getStepsConditions() {
        return new ArrayList(_conditions);
    }

    /**
     * @return true if the result of the compound is negated
     */
    @SASScope("ALL")
    public boolean isNegated() {
        return _negated;
    }

    /**
     * @param negated whether the result of the compound is negated
     */
    @SASScope("ALL")
    public void setNegated(boolean negated) {
        // The event fires only when the value actually changes.
        if (_negated != negated) {
            _negated = negated;
            fireChangeEvent(EVENT_NEGATED_CHANGED);
        }
    }

    /**
     * Replaces a resource in every step of the compound.
     * @throws MetadataException if a step cannot replace it
     */
    @SASScope("ALL")
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replaces a resource in every step of the compound.
     * @throws MetadataException if a step cannot replace it
     */
    @SASScope("ALL")
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
        // The loop works by index so that a replaced step keeps its place, and with it the
        // conditions on either side. The listener moves from the old step to the new one.
        for (int i = 0; i < _steps.size(); i++) {
            StepInterface oldStep = (StepInterface) _steps.get(i);
            StepInterface newStep = (StepInterface) Utils.replaceResource(oldStep, oldResource, newResource, model, recursive);
            if (newStep != oldStep) {
                oldStep.removeListener(this);
                if (newStep != null) {
                    newStep.addListener(this);
                }
                _steps.set(i, newStep);
            }
        }
    }

    @Override
    protected String getDefinitionElementName() {
        return "CompoundStep";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The conditions are written as one comma-separated attribute, for example "AND,OR" for
        // three steps. With no conditions the attribute is left out, and reading turns that back
        // into an empty list.
        setBooleanAttr(thisElement, "negated", _negated, false);
        if (!_conditions.isEmpty()) {
            setCommaSeparatedStringAttr(thisElement, "conditions",
                (String[]) _conditions.toArray(new String[_conditions.size()]));
        }
        writeRelatedObjects(_steps, thisElement, writingContext, "Steps");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _negated = attrsProvider.consumeBooleanAttr("negated", false);
        // A new list is used, so reading replaces any conditions instead of adding to them.
        _conditions = new ArrayList();
        String[] conditions = attrsProvider.consumeCommaSeparatedString("conditions");
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                _conditions.add(conditions[i]);
            }
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List steps = riHolder.consumeObjects("Steps", StepInterface.class);
        // The steps are copied out of the holder's list, and a missing list gives no steps. The
        // listeners are registered again because the steps read are new objects.
        _steps = (steps == null) ? new ArrayList() : new ArrayList(steps);
        for (int i = 0; i < _steps.size(); i++) {
            ((StepInterface) _steps.get(i)).addListener(this);
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Only the steps are referenced items; the conditions are plain strings.
        intoList.addAll(_steps);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_steps, oldObject, newObject);
    }

    /**
     * Copies the compound with copies of its steps.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        CompoundStep clone = (CompoundStep) super.clone();
        // super.clone is shallow. Without new lists, the clone would share its step and condition
        // lists with the original.
        clone._conditions = new ArrayList(_conditions);
        clone._steps = new ArrayList();
        for (int i = 0; i < _steps.size(); i++) {
            StepInterface step = (StepInterface) _steps.get(i);
            // Every step must be an AbstractModelItem, or this cast throws ClassCastException.
            StepInterface stepClone = (StepInterface) ((AbstractModelItem) step).clone();
            // The clone listens to its own copies of the steps, not to the original steps.
            stepClone.addListener(clone);
            clone._steps.add(stepClone);
        }
        return clone;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (_negated) {
            buffer.append("NOT ");
        }
        buffer.append('(');
        for (int i = 0; i < _steps.size(); i++) {
            if (i > 0) {
                buffer.append(' ');
                // A missing condition is shown as AND. Steps a, b and c with conditions [OR] print
                // as "(a OR b AND c)", or as "NOT (a OR b AND c)" when negated.
                buffer.append(i - 1 < _conditions.size() ? _conditions.get(i - 1) : "AND");
                buffer.append(' ');
            }
            buffer.append(_steps.get(i));
        }
        buffer.append(')');
        return buffer.toString();
    }
}
