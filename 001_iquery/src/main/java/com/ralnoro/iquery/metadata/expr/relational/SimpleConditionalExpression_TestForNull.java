/*
 * Models an IS [NOT] NULL test on a single expression, stored as a "NullTest" element with a
 * "WhatToCompare" related object. The setter moves change-listening to the new expression and
 * fires a definition-changed event, while the readers and replace methods assign the field
 * directly. Validation requires the expression to be non-null and, if it is a prompt, to be single
 * selection; cloning deep-copies the expression unless it is a business model resource.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class SimpleConditionalExpression_TestForNull extends RelationalConditionalExpression implements BusinessModelResourceReferencer {

	/**
	 * The single operand tested for null; persisted under "WhatToCompare" and required to be
	 * non-null by validation.
	 */
	private ExpressionInterface _whatToCompare;

	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setWhatToCompare(ExpressionInterface expr){
		// Moves listening to the new expression and fires a definition-changed event.
		moveListeningTo(_whatToCompare, expr);
		_whatToCompare = expr;
		// Fired even when expr is the current value, since there is no equality check.
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}

	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getWhatToCompare(){
		return _whatToCompare;
	}


	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
		throws MetadataException
	{
		// Delegates with recursive set to true.
		replaceResource(oldResource, newResource, model, true);
	}
	
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
		throws MetadataException
	{
		// Direct assignment skips the setter's listener move; the event below is fired once
		// whether or not anything was replaced.
		_whatToCompare 		= singleReplaceResources(_whatToCompare, oldResource, newResource, model, recursive );
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}
		
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		//call super
		SimpleConditionalExpression_TestForNull clone = (SimpleConditionalExpression_TestForNull) super.clone();

			//business model resources are shared, not cloned
			if ( !(_whatToCompare instanceof BusinessModelResource) && _whatToCompare != null){
				// The setter detaches the clone from the shared original operand and attaches it
				// to this fresh copy.
				com.ralnoro.iquery.metadata.expr.ExpressionInterface expr = (com.ralnoro.iquery.metadata.expr.ExpressionInterface) _whatToCompare.clone();
				clone.setWhatToCompare(expr);
			}
		return clone;
	}


	@SASScope
	public String toString()
	{
		// Example: with operand text X this gives "(X IS NOT NULL)" when negated and "(X IS NULL)"
		// otherwise.
		return new StringBuilder().append("(").append(Utils.toString(_whatToCompare)).append(" IS ").append(isNegated()?"NOT ":"").append("NULL").append(")").toString();
	}
	
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(java.util.List reasons){
	    super.accumulateReasonsItemItselfIsUnusable(reasons);
	    nullSubexpressionNotAllowed(reasons, this._whatToCompare, "SimpleConditionalExpression_TestForNull.HasEmptyWhatToCompareValue.txt");
	}

	/**
	 * Adds reasons why a prompt used by this expression is unusable.
	 * */
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(List reasons) 
	{
		// Only single selection is checked here; unlike the LIKE expression, there is no check on
		// the prompt's expression type.
		if (_whatToCompare instanceof Prompt && !ExpressionUtil.isSingleSelectionPrompt((Prompt)_whatToCompare))
		{
			//only single selection prompts are supported
			Reason notSingleSelectionPrompt = new Reason(this,
				8,
				225, 
				"Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", new Object[]{this, _whatToCompare}
				);
			reasons.add(notSingleSelectionPrompt);
		}
	}
	

	@SASScope
	protected String getDefinitionElementName(){
		return "NullTest";
	}
	
	
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext)
			throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		
		// The element name must match the key used in consumeRelatedObjects and readDefinitionV1.
		writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
	}



	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		
		// Assigned directly, so no listeners are attached and no event fires during reading.
		_whatToCompare = (ExpressionInterface)riHolder.consumeObject("WhatToCompare");
	}



	@SASScope
	protected void readDefinitionV1(Element thisElement,
			ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		
		_whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION );
	}


	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// Added even when null.
		intoList.add(_whatToCompare);
	}

	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		// The operand is replaced only if replace matches it; no event fires.
		_whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
	}

}
