package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *	Represents an Expression that evaluates to a boolean.
 *	Implemented examples include a comparison.
 */
@SASScope("ALL")@SubjectToChange
public class SimpleConditionalExpression_Comparison extends
	RelationalConditionalExpression
	implements BusinessModelResourceReferencer {
	
	//------------------------------------------------------------------------
	/**
	 *	Event name indicating that the comparison operator has changed.
	 */
	@SASScope("ALL")@SubjectToChange
	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";
	
	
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
	private ExpressionInterface _leftExpr;		// NULL or present
	/**
	 * Null is permitted in memory but reported as a HasNullComparisonOperator reason during
	 * validation.
	 */
	private ComparisonOperator _operator;		// NULL or present
	/**
	 * Unlike a between range, both sides are required; each missing side adds its own reason.
	 */
	private ExpressionInterface _rightExpr;		// NULL or present

	
	//------------------------------------------------------------------------
	/**
	 * Retrieves the current comparison operator enum.
	 * @return The current comparison operator enum.
	 */
	@SASScope("ALL")@SubjectToChange
	public ComparisonOperator getComparisonOperator () {
		return _operator;
	}
	
	
	//------------------------------------------------------------------------
	/**
	 * Sets the new comparison operator.
	 * @param operator the new operator to use.
	 * @produces EVENT_COMPARISON_OPERATOR_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setComparisonOperator ( final ComparisonOperator operator ) {
		// The operator is a plain value, not an expression, so there is no listening to move
		// before assigning.
		this._operator = operator;
		fireChangeEvent( EVENT_COMPARISON_OPERATOR_CHANGED );
	}
	
	
	//------------------------------------------------------------------------
	/**
	 * Sets the new left-hand-side expression.
	 *
	 * @produces EVENT_LEFT_EXPRESSION_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setLeftExpression ( final ExpressionInterface expr ) {
		// The conditional-expression check has an empty body, so conditional subexpressions are
		// accepted like any other.
		if ( expr instanceof ConditionalExpression ) {
		}
		// Listening moves before assignment so the old subexpression is still available to
		// release.
		moveListeningTo( this._leftExpr, expr /*newSource*/ );
		this._leftExpr = expr;
		fireChangeEvent( EVENT_LEFT_EXPRESSION_CHANGED );
	}


	//------------------------------------------------------------------------
	/**
	 * Gets the left-hand-side expression.
	 */
	@SASScope("ALL")@SubjectToChange
	public ExpressionInterface getLeftExpression () {
		return this._leftExpr;
	}


	//------------------------------------------------------------------------
	/**
	 * Sets the new right-hand-side expression.
	 *
	 * @produces EVENT_RIGHT_EXPRESSION_CHANGED
	 */
	@SASScope("ALL")@SubjectToChange
	public void setRightExpression ( final ExpressionInterface expr ) {
		// The conditional-expression check has an empty body, so a conditional right side is
		// stored unchanged.
		if ( expr instanceof ConditionalExpression ) {
		}
		// Same rewire, assign, fire order as setLeftExpression.
		moveListeningTo( this._rightExpr, expr /*newSource*/ );
		this._rightExpr = expr;
		fireChangeEvent( EVENT_RIGHT_EXPRESSION_CHANGED );
	}


	//------------------------------------------------------------------------
	/**
	 * Gets the right-hand-side expression.
	 */
	@SASScope("ALL")@SubjectToChange
	public ExpressionInterface getRightExpression () {
		return this._rightExpr;
	}


	//########################################################################
	//# Support for the BusinessModelResourceReferencer interface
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
		// Only the two sides are scanned; the operator is an enum value and holds no resource.
		this._leftExpr = singleReplaceResources( this._leftExpr, oldResource, newResource, model, recursively );
		this._rightExpr = singleReplaceResources( this._rightExpr, oldResource, newResource, model, recursively );
		//notify listeners that the definition has changed
		fireChangeEvent( EVENT_OBJECT_DEFINITION_CHANGED );
	}
	

	//------------------------------------------------------------------------
	@SASScope public Object clone () throws CloneNotSupportedException {
		// super.clone leaves the clone sharing the subexpressions and the operator reference with
		// the original.
		final SimpleConditionalExpression_Comparison clone =
				(SimpleConditionalExpression_Comparison) super.clone();
		
		// Resources and null sides stay shared; any other side is deep-copied so edits to the
		// clone do not reach the original.
		if ( (! (this._leftExpr instanceof BusinessModelResource)) &&
				this._leftExpr != null ) {
			final ExpressionInterface expr = (ExpressionInterface) this._leftExpr.clone();
			// The setter moves the clone's listening onto the copy and fires a change event on the
			// clone.
			clone.setLeftExpression( expr );
		}
		if ( (! (this._rightExpr instanceof BusinessModelResource)) &&
				this._rightExpr != null ) {
			final ExpressionInterface expr = (ExpressionInterface) this._rightExpr.clone();
			clone.setRightExpression( expr );
		}
		
		return clone;
	}

	
	//------------------------------------------------------------------------
	/**
	 * Returns java string equivalent, including parentheses
	 * according to the downward definition.
	 */
	@SASScope public String toString () {
		try {
			// NOT goes before the parentheses, e.g. a negated a < b renders as " NOT (a < b)" with
			// a leading space.
			return ( isNegated() ? " NOT " : "" ) + "(" + StringExpressionUtil.getInstance().getText(this._leftExpr) + " " + Utils.toString(this._operator) + " " + StringExpressionUtil.getInstance().getText(this._rightExpr) + ")"; 
		} catch (MetadataException e) {
			// A text failure yields an empty string here, whereas the between form returns a
			// single space.
			return "";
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
		// Superclass reasons are added before this class's.
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		
		// null is not allowed for leftExpr
		nullSubexpressionNotAllowed(reasons,
				this._leftExpr,
				"SimpleConditionalExpression_Comparison.HasNullLeftValue.txt");
		// null is not allowed for rightExpr
		nullSubexpressionNotAllowed(reasons,
				this._rightExpr,
				"SimpleConditionalExpression_Comparison.HasNullRightValue.txt");

		// null is not allowed for operator
		if (this._operator == null && reasons != null) {
			// The operator check skips a null list, whereas the prompt checks add to their list
			// with no null test.
			reasons.add(
					new Reason(
							this,
							2,
							54,
							"SimpleConditionalExpression_Comparison.HasNullComparisonOperator.txt",
							(Object[]) null
							)
					);
		}

	} // end accumulateReasonsItemItselfIsUnusable()
	
	
	//------------------------------------------------------------------------
	/**
	 * Checks for Prompts that are not supported.
	 * <p>
	 * multi-select prompts are not supported as arguments to a comparison.
	 */
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(final List collReasons) {
		// validate any downward-referenced Expression nodes
		validateForPrompt(this._leftExpr, collReasons);
		// Only the two sides can hold prompts; the operator is never checked.
		validateForPrompt(this._rightExpr, collReasons);
	} // end accumulateReasonsPromptsAreUnusable()
	
	
	//------------------------------------------------------------------------
    private void validateForPrompt(final ExpressionInterface expression, final List collReasons) {
        // instanceof is false for null, so a missing side adds no prompt reason; it is reported by
        // the null checks instead.
        if ( expression instanceof Prompt &&
        		ExpressionUtil.isMultiSelectionPrompt( (Prompt)expression ) ) {
            final Reason notSingleSelectionPrompt = new Reason(
            		this,
                    8,
                    225,
                    "Expression.MultiSelectionPromptsNotSupported.fmt.txt",
                    new Object[] {this, expression});
            // Each multi-selection prompt side adds its own reason, so up to two are added.
            collReasons.add( notSingleSelectionPrompt );
        }
    } // end validateForPrompt()
	
    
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
		// Persisted element name; stored definitions are matched by it.
		return "Compare";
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
		// write comparison operator as attribute
		setEnumAttr( thisElement, "operator", this._operator );
		
		// write all downward-related objects ..
		writeRelatedObject( this._leftExpr, thisElement, writingContext, "LeftExpr" );
		// The operator is written as an attribute named "operator", not as a related object, and
		// is read back in consumeAttributes.
		writeRelatedObject( this._rightExpr, thisElement, writingContext, "RightExpr" );
	}
	
	
	//########################################################################
	// # Persistence processing
	// ########################################################################
	
	//------------------------------------------------------------------------
	/** {@inheritDoc}
	 *	This is the extension point that allows framework
	 *	classes to consume attributes among our descendants.
	 *
	 * @param attrsProvider wrapper object that contains XMLAttributes extracted from the XMLElement.
	 * @throws org.xml.sax.SAXException if an unrecoverable error occurs during reading.
	 */
	@SASScope
	public void consumeAttributes (
			final AttributesProvider attrsProvider )
				throws SAXException {
		// let superclass do it first ..
		super.consumeAttributes(attrsProvider);
		
		// comparison operator enum interpreter ..
		this._operator = ComparisonOperator.consumeValue( attrsProvider,
				"operator",
				null );
	}
	
	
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
		// Fields are assigned directly, so reading fires no change events and moves no listening.
		super.consumeRelatedObjects(riHolder);
		this._leftExpr = (ExpressionInterface) riHolder.consumeObject("LeftExpr");
		this._rightExpr = (ExpressionInterface) riHolder.consumeObject("RightExpr");
	}
	
	
	//------------------------------------------------------------------------
	/**
	 *	Reads a representation of this object from the supplied &lt;Definition&gt; XMLElement.
	 *	This method will only be called for classes marked as version 1.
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
		
		// comparison operator
		String argumentTypeStr = getAttr( thisElement, "op" );
		// Version 1 data stores the operator under attribute "op", not "operator" as
		// writeDefinition and consumeAttributes use.
		this._operator = ComparisonOperator.fromPersistentForm( argumentTypeStr );
		
		// Version 1 reading accepts any expression type for either side.
		this._leftExpr = (ExpressionInterface) v1_readItemUnderSubelement(
				thisElement, readingContext,
				"LeftExpr",
				VALID_TYPES_ANY_EXPRESSION
				);
		this._rightExpr = (ExpressionInterface) v1_readItemUnderSubelement(
				thisElement, readingContext,
				"RightExpr",
				VALID_TYPES_ANY_EXPRESSION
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
		// Only the two sides are listed; the operator is not part of the downward tree.
		intoList.add( this._leftExpr );
		intoList.add( this._rightExpr );
	} // end accumulateDirectlyReferencedItemsInDownwardDefinition()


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
	} // end replaceDirectReferences()
	
}
