/*
 * Holds a model rule that pairs a business prompt with a dependent cascadable filter, so that the
 * values the filter offers are narrowed by the prompt's value. Both setters, and resource
 * replacement, call changeableCheck before any field changes. getPrompt and getDependentPrompts
 * turn the two references into prompt definitions for whatever resolves cascades. writeDefinition
 * saves both references as related objects under fixed names, and consumeRelatedObjects reads them
 * back under the same names, so the two methods must stay in step.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter cascade kept as a business rule of a model: the values offered by the dependent
 * filter are filtered by the value given to the business prompt.
 */
public class FilterCascadeRuleImpl extends AbstractBusinessModelObject implements FilterCascadeRule {

    /**
     * The business prompt whose value drives the cascade; null until it is set or read.
     */
    private Prompt _prompt;
    private CascadableFilter _dependentFilter;

    /**
     * Makes an empty rule; used when it is read.
     */
    FilterCascadeRuleImpl() {
    }

    /**
     * Makes an empty rule of a model.
     * @param model the model
     */
    FilterCascadeRuleImpl(AbstractBusinessModel model) {
        super(model);
    }

    public void setBusinessPrompt(Prompt prompt) {
        // The field changes only if changeableCheck returns normally.
        changeableCheck();
        _prompt = prompt;
    }

    public Prompt getBusinessPrompt() {
        return _prompt;
    }

    public void setDependentFilter(CascadableFilter filter) {
        changeableCheck();
        _dependentFilter = filter;
    }

    public CascadableFilter getDependentFilter() {
        return _dependentFilter;
    }

    /**
     * @return the definition of the business prompt, or null
     */
    public PromptDefinitionInterface getPrompt() {
        return (_prompt == null) ? null : _prompt.getPromptDefinition();
    }

    /**
     * @return the definitions of the prompts the dependent filter uses; empty if none
     */
    public Collection getDependentPrompts() {
        List out = new ArrayList();
        // instanceof is false for null, so a missing dependent filter, or one that is not an
        // AbstractModelItem, gives an empty list.
        if (_dependentFilter instanceof AbstractModelItem) {
            List prompts = ((AbstractModelItem) _dependentFilter).getResources(Prompt.class, 65535);
            for (Iterator it = prompts.iterator(); it.hasNext();) {
                PromptDefinitionInterface definition = ((Prompt) it.next()).getPromptDefinition();
                // Prompts that have no definition are skipped, so the result holds no nulls.
                if (definition != null) {
                    out.add(definition);
                }
            }
        }
        return out;
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        // Delegates to the four-argument form with recursive set to true.
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
        changeableCheck();
        // Each field is passed through Utils.replaceResource and reassigned from its result, so a
        // field that does not match oldResource comes back as it was only if Utils returns it
        // unchanged; the casts expect the result to keep the field's type.
        _prompt = (Prompt) Utils.replaceResource(_prompt, oldResource, newResource, model, recursive);
        _dependentFilter = (CascadableFilter) Utils.replaceResource(_dependentFilter, oldResource, newResource, model, recursive);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "FCR_";
    }

    @Override
    protected String getDefinitionElementName() {
        return "FilterCascadeRule";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The writing context's model version is adjusted with VERSION_93a before either reference
        // is written.
        writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
        // The business prompt is written under the name "DependentPrompt"; both names must match
        // the keys used in consumeRelatedObjects, or the references are lost on reading.
        writeRelatedObject(_prompt, thisElement, writingContext, "DependentPrompt");
        writeRelatedObject((Base) _dependentFilter, thisElement, writingContext, "DependentFilter");
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The superclass consumes its own related objects first; then each field is taken by the
        // name writeDefinition used.
        _prompt = (Prompt) riHolder.consumeObject("DependentPrompt");
        _dependentFilter = (CascadableFilter) riHolder.consumeObject("DependentFilter");
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Null references are left out, so only references that are set are listed.
        if (_prompt != null) {
            intoList.add(_prompt);
        }
        if (_dependentFilter != null) {
            intoList.add(_dependentFilter);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Both fields go through replace, so an object held in both fields is swapped in each.
        _prompt = (Prompt) replace(_prompt, oldObject, newObject);
        _dependentFilter = (CascadableFilter) replace(_dependentFilter, oldObject, newObject);
    }
}
