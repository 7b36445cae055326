/*
 * Keeps a filter cascade's business prompt and dependent filter, and exposes them as prompt
 * definitions through FilterCascadeInterface. Setters and replaceResource call changeableCheck
 * before assigning either reference. consumeRelatedObjects and writeDefinition read and write both
 * references under the same two tags, "DependentPrompt" and "DependentFilter". The replace methods
 * pass each reference through a replace helper, which can swap an old object or resource for a new
 * one.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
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
 * Base class for model items that represent filter cascades.
 * 
 */

public abstract class AbstractFilterCascade extends AbstractModelItem implements FilterCascadeInterface {

	// -----------------------------------------------------------------------------------------------------------------
	// Implementation of FilterCascadeInterface
	// -----------------------------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.metadata.business.FilterCascadeInterface#getDependentPrompts()
	 */
	public Collection getDependentPrompts() {
		List dependentPrompts = new ArrayList();
		// Only a dependent filter that is an AbstractModelItem contributes prompts. A null filter,
		// or one of any other type, fails this test, so the result is an empty list and never
		// null.
		if (_dependentFilter instanceof AbstractModelItem) {
			AbstractModelItem mdItem = (AbstractModelItem) _dependentFilter;

			// Retrieves the prompts used by the dependent filter.
			List iqPrompts = mdItem.getResources(Prompt.class, 65535);
			// Each Prompt resource found on the dependent filter contributes its prompt
			// definition. Prompts whose definition is null are skipped, so the list can be shorter
			// than the number of prompts found.
			for (Iterator it = iqPrompts.iterator(); it.hasNext();) {
				Prompt iqPrompt = (Prompt) it.next();
				// Return the prompt definitions of the business prompts.
				PromptDefinitionInterface pdef = iqPrompt.getPromptDefinition();
				if (pdef != null) {
					dependentPrompts.add(pdef);
				}
			}
		}
		return dependentPrompts;
	}

	public PromptDefinitionInterface getPrompt() {
		// Returns the definition held by the business prompt, not the Prompt itself; with no
		// business prompt set, the result is null.
		PromptDefinitionInterface pdi = null;
		if (_prompt != null) {
			pdi = _prompt.getPromptDefinition();
		}
		return pdi;
	}

	public void setBusinessPrompt(Prompt prompt) {
		changeableCheck();
		_prompt = prompt;
	}

	public void setDependentFilter(CascadableFilter filter) {
		changeableCheck();
		_dependentFilter = filter;
	}

	public Prompt getBusinessPrompt() {
		return _prompt;
	}

	public CascadableFilter getDependentFilter() {
		return _dependentFilter;
	}

	public void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// Both references are added even when they are null, so callers that walk intoList must
		// cope with null entries.
		intoList.add(_prompt);
		intoList.add(_dependentFilter);
	}

	public void replaceDirectReferences(Object oldObject, Object newObject) {
		_prompt  = (Prompt) replace(_prompt, oldObject, newObject);
		_dependentFilter  = (CascadableFilter) replace(_dependentFilter, oldObject, newObject);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
	        throws MetadataException {
		changeableCheck();
		// The recursive flag is passed through to Utils.replaceResource for both references.
		_prompt  = (Prompt) Utils.replaceResource(_prompt, oldResource, newResource, model, recursive);
		_dependentFilter   = (CascadableFilter) Utils.replaceResource(_dependentFilter, oldResource, newResource, model, recursive);
	}

	/** Simply forwards to {@link #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)},
	 * with <code>true</code> passed as <code>recursive</code> parameter. */
	public void replaceResource(
	                           BusinessModelResource oldResource,
	                           BusinessModelResource newResource,
	                           BusinessModel model)
			throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}

	public void consumeRelatedObjects( RelatedObjectListsHolder riHolder ) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// These tags must match the ones used in writeDefinition, or a cascade that was written
		// out reads back with null references.
		_prompt = ( Prompt ) riHolder.consumeObject("DependentPrompt");
		_dependentFilter  = ( CascadableFilter ) riHolder.consumeObject("DependentFilter");
	}

	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_prompt, thisElement, writingContext, "DependentPrompt");
		// The dependent filter is held as a CascadableFilter, so it is cast to Base for writing; a
		// filter that is not a Base fails here with a ClassCastException.
		writeRelatedObject((Base) _dependentFilter, thisElement, writingContext, "DependentFilter");
	}

	// The prompt and the dependent filter of this cascade.
	private Prompt _prompt;
	private CascadableFilter _dependentFilter;
}
