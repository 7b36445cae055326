package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time range filter whose range is not fixed but taken from a range prompt: the members of the
 * time level between the start and end values the user answers the prompt with are kept.
 */
@SASScope("ALL")
@SubjectToChange
public class PromptedTimeRangeFilter extends AbstractTimeRangeFilter {

    /** Fired when the range prompt changes. */
    @SASScope("ALL")
    public static final String EVENT_RANGE_PROMPT_CHANGED = "The range prompt attribute has changed";

    /** The prompt that gives the range. */
    private Prompt _rangePrompt = null;

    /**
     * Makes a filter with no prompt yet; used when it is read.
     */
    @SASScope("ALL")
    public PromptedTimeRangeFilter() {
    }

    /**
     * Makes a filter on the range given by a prompt.
     * @param rangePrompt the range prompt
     */
    @SASScope("ALL")
    public PromptedTimeRangeFilter(Prompt rangePrompt) {
        setRangePrompt(rangePrompt);
    }

    /**
     * @param rangePrompt the prompt that gives the range
     */
    @SASScope("ALL")
    public void setRangePrompt(Prompt rangePrompt) {
        // The old prompt is detached before the swap so it stops notifying this filter; null is
        // allowed and leaves the filter listening to no prompt.
        if (_rangePrompt != null) {
            _rangePrompt.removeListener(this);
        }
        _rangePrompt = rangePrompt;
        if (_rangePrompt != null) {
            _rangePrompt.addListener(this);
        }
        // The event fires on every call, from the constructor too, even when the same prompt is
        // set again.
        fireChangeEvent(EVENT_RANGE_PROMPT_CHANGED);
    }

    /**
     * @return the prompt that gives the range
     */
    @SASScope("ALL")
    public Prompt getRangePrompt() {
        return _rangePrompt;
    }

    @Override
    @SASScope
    protected String getDefinitionElementName() {
        return "PromptedTimeRangeFilter";
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The key "RangePrompt" must match the one consumeRelatedObjects reads back.
        writeRelatedObject(_rangePrompt, thisElement, writingContext, "RangePrompt");
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Read straight into the field, so no change event fires while loading.
        _rangePrompt = (Prompt) riHolder.consumeObject("RangePrompt");
    }

    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model, boolean recursive) throws MetadataException {
        super.replaceResource(oldResource, newResource, model, recursive);
        // The result is cast to Prompt, so a replacement for the range prompt must itself be a
        // Prompt.
        Prompt newPrompt = (Prompt) singleReplaceResources(_rangePrompt, oldResource, newResource, model, recursive);
        _rangePrompt = newPrompt;
    }

    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // A filter with no prompt reports nothing here rather than a null entry.
        if (_rangePrompt != null) {
            intoList.add(_rangePrompt);
        }
    }

    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _rangePrompt = (Prompt) replace(_rangePrompt, oldObject, newObject);
    }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {
        PromptedTimeRangeFilter clone = (PromptedTimeRangeFilter) super.clone();
        // Prompts belong to the model; the copy refers to the same prompt.
        if (clone._rangePrompt != null) {
            // super.clone copies the reference; without this the copy would share the prompt but
            // never hear of its changes.
            clone._rangePrompt.addListener(clone);
        }
        return clone;
    }

    /**
     * Returns a description of this step.
     *
     * @param locale the locale of the description
     * @return a description of this step in the given locale
     */
    @SASScope
    public String toString(Locale locale) {
        // The format file refers to these by position: action type text, time level, then prompt.
        MessageFormatter message = getMessageFormatter("PromptedTimeRangeFilter.toString.fmt.txt",
            new Object[] { actionTypeMessageFormatter(), _level, _rangePrompt });
        return message.getMessage(locale);
    }
}
