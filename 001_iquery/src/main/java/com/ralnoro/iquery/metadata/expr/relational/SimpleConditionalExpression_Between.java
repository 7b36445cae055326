package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *	Represents an Expression that evaluates to a boolean
 *	using the BETWEEN operator; it is negatable.
 */
@SASScope("ALL")@SubjectToChange
public class SimpleConditionalExpression_Between extends
	RelationalConditionalExpression {
	
	/**
	 *	Event name indicating that the what to compare expression has changed.<br/>
	 *	Registered listeners will get this with a &quot;source&quot; of the instance that changed.
	 */
	@SASScope("ALL")@SubjectToChange
	public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";
	
	/**
	 *	Event name indicating that the left hand side expression has changed.<br/>
	 *	Registered listeners will get this with a &quot;source&quot; of the instance that changed.
	 */
	@SASScope("ALL")@SubjectToChange
	public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";

	/**
	 *	Event name indicating that the right hand side expression has changed.<br/>
	 *	Registered listeners will get this with a &quot;source&quot; of the instance that changed.
	 */
	@SASScope("ALL")@SubjectToChange
	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";
	
	
	//------------------------------------------------------------------------
	// in-memory fields of this object
	private ExpressionInterface _whatToCompare;		// required
	/**
	 * The value range; at most one bound may be null, in which case toString renders an equality
	 * test against the other bound instead of BETWEEN.
	 */
	private ExpressionInterface _leftExpr;			// NULL or present
	/**
	 * Upper bound of the range; validation reports RangeNotSpecified only when both this and the
	 * lower bound are null.
	 */
	private ExpressionInterface _rightExpr;			// NULL or present

	
	//------------------------------------------------------------------------
	/**
	 * Sets the new what-to-compare-expression.
	 *
	 * @produces EVENT_WHAT_TO_COMPARE_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setWhatToCompare (final ExpressionInterface expr) {
		// Listening moves before the field is assigned, so the old subexpression still stands as
		// the source being released and the new one is wired before listeners hear the change.
		moveListeningTo( _whatToCompare, expr /*newSource*/ );
		_whatToCompare = expr;
		fireChangeEvent( EVENT_WHAT_TO_COMPARE_CHANGED );
	}
	

	//------------------------------------------------------------------------
	/**
	 * Retrieves the current what-to-compare-expression.
	 * 
	 * @return The current what-to-compare-expression.
	 */
	@SASScope("ALL")@SubjectToChange
	public ExpressionInterface getWhatToCompare () {
		return _whatToCompare;
	}
	
	
	//------------------------------------------------------------------------
	/**
	 * Sets the new left-hand-side expression.
	 *
	 * @produces EVENT_LEFT_EXPRESSION_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setLeftExpression ( final ExpressionInterface expr ) {
		// Same order as setWhatToCompare: rewire listening first, then assign, then fire, so
		// listeners never see a field whose subexpression is not yet observed.
		moveListeningTo( _leftExpr, expr /*newSource*/ );
		_leftExpr = expr;
		fireChangeEvent( EVENT_LEFT_EXPRESSION_CHANGED );
	}


	//------------------------------------------------------------------------
	/**
	 * Gets the left-hand-side expression.
	 */
	@SASScope("ALL")@SubjectToChange
	public ExpressionInterface getLeftExpression () {
			return _leftExpr;
	}


	//------------------------------------------------------------------------
	/**
	 * Sets the new right-hand-side expression.
	 *
	 * @produces EVENT_RIGHT_EXPRESSION_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setRightExpression ( final ExpressionInterface expr ) {
		// Same rewire, assign, fire order as the other setters.
		moveListeningTo( _rightExpr, expr /*newSource*/ );
		_rightExpr = expr;
		fireChangeEvent( EVENT_RIGHT_EXPRESSION_CHANGED );
	}


	//------------------------------------------------------------------------
	/**
	 * Gets the right-hand-side expression.
	 */
	@SASScope("ALL")@SubjectToChange
	public ExpressionInterface getRightExpression () {
			return _rightExpr;
	}


	//########################################################################
	//# Resource replacement support
	//########################################################################
	
	//------------------------------------------------------------------------
	/**
	 *	Replaces references to the &quot;old&quot; resource instance
	 *	with references to the &quot;new&quot; resource instance.
	 */
	@SASScope public void replaceResource (
			final BusinessModelResource oldResource,
			final BusinessModelResource newResource,
			final BusinessModel model
			) throws MetadataException {
		// default to recursive mode
		replaceResource(oldResource, newResource, model, true /*recursively*/);
	}
	
	
	//------------------------------------------------------------------------
	/**
	 *	Replaces references to the &quot;old&quot; resource instance
	 *	with references to the &quot;new&quot; resource instance.
	 */
	@SASScope public void replaceResource (
			final BusinessModelResource oldResource,
			final BusinessModelResource newResource,
			final BusinessModel model,
			final boolean recursively
			) throws MetadataException {
		// All three subexpressions are replaced, including what-to-compare, because each may hold
		// a resource reference.
		_whatToCompare = singleReplaceResources( _whatToCompare, oldResource, newResource, model, recursively );
		// Null bounds pass through singleReplaceResources as stored, since either bound may
		// legitimately be null.
		_leftExpr = singleReplaceResources( _leftExpr, oldResource, newResource, model, recursively );
		_rightExpr = singleReplaceResources( _rightExpr, oldResource, newResource, model, recursively );
		//notify listeners that the definition has changed
		fireChangeEvent( EVENT_OBJECT_DEFINITION_CHANGED );
	}
	

	//------------------------------------------------------------------------
	@SASScope public Object clone() throws CloneNotSupportedException {
		// super.clone copies the field references, so the clone shares subexpressions until the
		// steps below give it its own copies.
		final SimpleConditionalExpression_Between clone =
				(SimpleConditionalExpression_Between) super.clone();
		
		// Business model resources stay shared between original and clone, and a null bound stays
		// null; only other subexpressions are deep-copied.
		if ( (! (this._leftExpr instanceof BusinessModelResource)) &&
				this._leftExpr != null ) {
			// Going through the setter rather than assigning moves the clone's listening from the
			// shared subexpression to its own copy and fires a change event on the clone.
			clone.setLeftExpression( (ExpressionInterface) this._leftExpr.clone() );
		}
		if ( (! (this._rightExpr instanceof BusinessModelResource)) &&
				this._rightExpr != null ) {
			clone.setRightExpression( (ExpressionInterface) this._rightExpr.clone() );
		}
		if ( (! (this._whatToCompare instanceof BusinessModelResource)) &&
				this._whatToCompare != null ) {
			clone.setWhatToCompare( (ExpressionInterface) this._whatToCompare.clone() );
		}
		
		return clone;
	}

	
	//------------------------------------------------------------------------
	/**
	 * Return a java string equivalent, including parentheses
	 * according to the left/right root.
	 */
	@SASScope public String toString () {
		try {
			// Both bounds present, or both missing, gives BETWEEN form; with both missing the
			// bound text comes from getText on null, and validation flags that case separately.
			if ((_leftExpr != null && _rightExpr != null) || (_leftExpr == null && _rightExpr == null)) {
				return "("
					+ StringExpressionUtil.getInstance().getText(_whatToCompare)
					+ (isNegated() ? " NOT" : "") + " BETWEEN "
					+ StringExpressionUtil.getInstance().getText(_leftExpr)
					+ " AND "
					+ StringExpressionUtil.getInstance().getText(_rightExpr)
					+ ")";
			} else {
				// With one bound missing the condition is shown as equality with the other bound,
				// e.g. x BETWEEN null AND 5 shows as (x = 5).
				if (_leftExpr == null) {
					// Here NOT is placed outside the parentheses, unlike the BETWEEN form where it
					// follows the compared value.
					return (isNegated() ? " NOT " : "") + "("
							+ StringExpressionUtil.getInstance().getText(
									_whatToCompare) + " "
							+ Utils.toString(ComparisonOperator.COMPARE_EQ)
							+ " "
							+ StringExpressionUtil.getInstance().getText(
									_rightExpr) + ")";
				} else {
					return (isNegated() ? " NOT " : "") + "("
							+ StringExpressionUtil.getInstance().getText(
									_whatToCompare) + " "
							+ Utils.toString(ComparisonOperator.COMPARE_EQ)
							+ " "
							+ StringExpressionUtil.getInstance().getText(
									_leftExpr) + ")";
				}
			}
		} catch (MetadataException e) {
			// A text failure yields a single space rather than propagating, because toString
			// cannot throw the checked exception.
			return " ";
		}
	}
	
	
	//########################################################################
	// # Reason reporting
	// ########################################################################
	// ------------------------------------------------------------------------
	/**
	 * Scans this part of itself for potential problems and
	 * adds Reason instances into the supplied List describing any problems found.
	 * @param reasons a java.util.List to hold com.ralnoro.iquery.metadata.business.Reason instances.
	 */
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable (final List reasons) {
		// Superclass checks run first so its reasons come before this class's in the list.
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		
		// null is not allowed for whatToCompareExpr
		nullSubexpressionNotAllowed(reasons,
				this._whatToCompare,
				"SimpleConditionalExpression_Between.HasEmptyWhatToCompareValue.txt");
		
		// expecting either leftExpr or rightExpr to be non-null
		if (this._leftExpr == null && this._rightExpr == null) {
			// A range with neither bound is unusable, but a single bound alone is accepted here.
			reasons.add(
					new Reason(
							this,
							2,
							32,
							"SimpleConditionalExpression_Between.RangeNotSpecified.txt",
							new Object[0]
							)
					);
		}
	} // end accumulateReasons...


	//------------------------------------------------------------------------
	/**
	 * Checks for Prompts that are not supported.
	 * <p>
	 * multi-select prompts are not supported
	 */
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(final List collReasons) {
		// validate any downward-referenced Expression nodes
		validateForPrompt(_whatToCompare, collReasons);
		// Null bounds are passed through; the instanceof check inside treats null as not a prompt,
		// so nothing is reported for them.
		validateForPrompt(_leftExpr, collReasons);
		validateForPrompt(_rightExpr, collReasons);
	} // end accumulateReasons...
	
	
	//------------------------------------------------------------------------
    private void validateForPrompt(final ExpressionInterface expression, final List collReasons) {
        // instanceof is false for null, so absent subexpressions never produce a reason.
        if (expression instanceof Prompt && ExpressionUtil.isMultiSelectionPrompt((Prompt)expression)) {
            final Reason notSingleSelectionPrompt = new Reason(this,
                    8,
                    225,
                    "Expression.MultiSelectionPromptsNotSupported.fmt.txt",
                    new Object[] {this, expression});
            // One reason is added per multi-selection prompt found, so a value and both bounds can
            // each add one.
            collReasons.add(notSingleSelectionPrompt);
        }
    }

	
	//########################################################################
	//# Persistence support
	//########################################################################
	
	//------------------------------------------------------------------------
	/**
	 *	Provides the name to use for the &lt;Definition&gt; XMLSubelement
	 *	during persistence.
	 * @return the name to use for persisting the Definition instance of this object.
	 */
	@SASScope protected String getDefinitionElementName () {
		// Persisted element name; readers match stored definitions by it, so changing it breaks
		// reading existing data.
		return "Between";
	}
	
	
	//------------------------------------------------------------------------
	/**
	 *	Writes a representation of this object to the supplied &lt;Definition&gt; XMLElement.
	 * @param thisElement the &lt;Definition&gt; XMLElement instance being populated.
	 * @param writingContext the object tracking the current WRITE operation being performed.
	 * @throws MetadataException if any unrecoverable errors prevent successful writing.
	 */
	@SASScope protected void writeDefinition (
			final Element thisElement, final WritingContext writingContext
			) throws MetadataException {
		// get the superclass to do its thing
		super.writeDefinition(thisElement, writingContext);
		
		// write all downward-related objects ..
		writeRelatedObject(
				this._whatToCompare, thisElement, writingContext,
				"WhatToCompare");
		// Sub-element names written here must match the keys consumed in consumeRelatedObjects and
		// read in readDefinitionV1.
		writeRelatedObject(
				this._leftExpr, thisElement, writingContext,
				"LeftExpr");
		// The upper bound is written even when null, leaving writeRelatedObject to decide how an
		// absent value is stored.
		writeRelatedObject(
				this._rightExpr, thisElement, writingContext,
				"RightExpr");
	}
	
	
	//########################################################################
	//# Persistence processing
	//########################################################################
	
	//------------------------------------------------------------------------
	/**
	 *	This is the extension point that allows framework
	 *	classes to consume the &lt;RelatedObjects&gt; from their
	 *	&lt;Definition&gt;.
	 *
	 * @param riHolder wrapper object for the &lt;RelatedObjects&gt; XMLElement.
	 * @throws org.xml.sax.SAXException if any relationships found are invalid.
	 */
	@SASScope
	public void consumeRelatedObjects (
			final RelatedObjectListsHolder riHolder )
				throws SAXException {
		// Fields are assigned directly, not through setters, so reading neither rewires listening
		// nor fires change events.
		super.consumeRelatedObjects(riHolder);
		// Keys must equal the sub-element names used by writeDefinition.
		this._whatToCompare =
				(ExpressionInterface) riHolder.consumeObject("WhatToCompare");
		this._leftExpr =
				(ExpressionInterface) riHolder.consumeObject("LeftExpr");
		this._rightExpr =
				(ExpressionInterface) riHolder.consumeObject("RightExpr");
	}
	

	//------------------------------------------------------------------------
	/** Any expression type is accepted for the subexpressions. */
	private static final Class[] VALID_EXPRESSIONS = new Class[] {
			ExpressionInterface.class
	};
	

	//------------------------------------------------------------------------
	/**
	 * Reads a representation of this object from the supplied &lt;Definition&gt; XMLElement.
	 * This method will only be called for classes marked as version 1.
	 * @param thisElement the &lt;Definition&gt; XMLElement being read.
	 * @param readingContext the object tracking the current READ operation being performed.
	 * @throws MetadataException if any unrecoverable errors prevent successful reading.
	 */
	@SASScope
	protected void readDefinitionV1 (
			final Element thisElement, final ReadingContext readingContext
			) throws MetadataException {
		// do super's reading & parsing first
		super.readDefinitionV1(thisElement, readingContext);
		
		// Version 1 reading accepts any expression type for all three subexpressions, as
		// VALID_EXPRESSIONS lists only ExpressionInterface.
		this._whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(
				thisElement, readingContext,
				"WhatToCompare",
				VALID_EXPRESSIONS
				);
		this._leftExpr = (ExpressionInterface) v1_readItemUnderSubelement(
				thisElement, readingContext,
				"LeftExpr",
				VALID_EXPRESSIONS
				);
		this._rightExpr = (ExpressionInterface) v1_readItemUnderSubelement(
				thisElement, readingContext,
				"RightExpr",
				VALID_EXPRESSIONS
				);
	}
	
	
	//########################################################################
	//# Syntax Tree support
	//########################################################################
	
	//------------------------------------------------------------------------
	/**
	 *	Accumulates the mutable object references down the tree structure maintained by
	 *	this ExpressionInterface instance into the passed list.
	 */
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition (final List intoList) {
		// Null bounds are added as they are, so the list may contain nulls.
		intoList.add( this._leftExpr );
		intoList.add( this._rightExpr );
		intoList.add( this._whatToCompare );
	}


	//------------------------------------------------------------------------
	/**
	 *	Scans the members of this instance for references to the supplied object
	 *	and replaces them with the supplied new object.
	 *
	 * @param oldObject the object reference to replace.
	 * @param newObject the replacement object reference.
	 */
	@SASScope
	protected void replaceDirectReferences (final Object oldObject, final Object newObject) {
		// left expression ..
		this._leftExpr =
				(ExpressionInterface) replace(this._leftExpr, oldObject, newObject);
		// right expression ..
		this._rightExpr =
				(ExpressionInterface) replace(this._rightExpr, oldObject, newObject);
		// what to compare expression ..
		this._whatToCompare =
				(ExpressionInterface) replace(this._whatToCompare, oldObject, newObject);
	}
	
}
