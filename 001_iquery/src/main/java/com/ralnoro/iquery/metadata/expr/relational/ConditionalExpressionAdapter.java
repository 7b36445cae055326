/*
 * Wraps one expression so it can serve as a conditional expression, and validates it: it must be
 * set, of boolean type 9 or 2, and, if it is a prompt, single-selection. Setting or replacing the
 * expression moves listening to the new value and fires a change event. Cloning deep-copies the
 * wrapped expression unless it is a model resource or null. It is persisted as the related object
 * "Expr", read back by consumeRelatedObjects or, in the V1 format, from the "Expression"
 * subelement.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope
public class ConditionalExpressionAdapter extends ConditionalExpression
{
	//		change events
	
	public static final String EVENT_EXPRESSION_CHANGED = "Expression changed"; 

	//		private fields
	
	private ExpressionInterface _expression;
	
// API

	public void setExpression(ExpressionInterface expr)
	{
		// No identity check here, so passing the current expression again still fires
		// EVENT_EXPRESSION_CHANGED.
		moveListeningTo(_expression, expr);
		_expression = expr;
        fireChangeEvent(EVENT_EXPRESSION_CHANGED);
		
	} // setExpression
	
	public ExpressionInterface getExpression()
	{
		return _expression;
		
	} // getExpression
	
	public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource,
		BusinessModel model)
		throws MetadataException
	{
		// Defaults to a recursive replacement.
		replaceResource(oldResource, newResource, model, true);
	}
	public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model,
        boolean recursive)
        throws MetadataException
    {
        // The result of singleReplaceResources always replaces the field, and the
        // definition-changed event fires whether or not anything matched.
        _expression = singleReplaceResources( _expression,
                                                oldResource,
                                                newResource,
                                                model,
                                                recursive);
    	this.fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);        
	}
	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		
		// A null expression is reported here with the left-value message key, which is why the
		// checks below run only for a non-null expression.
		reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(_expression, "SimpleConditionalExpression_Comparison.HasNullLeftValue.txt"));
		ExpressionInterface expression = getExpression();
		if (expression != null) {
			int type = expression.getExpressionType();		
			// type 0: expression not set; types 9 and 2: boolean expressions
			if (type == 0) {
				Reason expressionNotSet = new Reason(this, 8, 
					49, "JoinImpl.JoinConditionNotSet.fmt.txt", new String[0]);
				reasons.add(expressionNotSet);
			} else if (type != 9 && type != 2) {
				Reason expressionNotBoolean = new Reason(this, 8, 
					106, "ExpressionUtil.JoinExpressionNotBoolean.fmt.txt", new String[0]);
				reasons.add(expressionNotBoolean);
			}
			// CHECK UNSUPPORTED PROMPTS
			if (expression instanceof Prompt) {
				if (!ExpressionUtil.isSingleSelectionPrompt((Prompt) expression)) { 
					Reason UnsupportedPromptType = new Reason(this, 8, 
							225, "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", new Object[] { this, expression });
					reasons.add(UnsupportedPromptType);
				}
			}
		}
	} //accumulateReasonsItemItselfIsUnusable
    public Object clone() throws CloneNotSupportedException
	{
		ConditionalExpressionAdapter clone = (ConditionalExpressionAdapter) super.clone();
		// Model resources are kept as the same reference rather than copied, and a null expression
		// is left as it is.
		if (_expression instanceof BusinessModelResource ||
			_expression == null) {
			
		} else {
			ExpressionInterface expr = (ExpressionInterface) _expression.clone();
			// Goes through setExpression rather than the field, so listening moves to the copy and
			// a change event fires on the clone.
			clone.setExpression(expr);
		}
		return clone;
	} // clone
// Methods overriden from concrete AbstractBase class

	public String toString()
	{
        try 
        {
            // Renders as "(text)", or " NOT (text)" when negated; a MetadataException from
            // rendering yields an empty string.
            return (isNegated() ? " NOT " : "") +
                "(" + StringExpressionUtil.getInstance().getText(_expression) + ")";
        } 
        catch (MetadataException e) 
        {
            return "";
        }        
	} // toString
	protected String getDefinitionElementName() {return "ConditionalExprAdapter";}
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
		super.writeDefinition(thisElement, writingContext);
        // The "Expr" name must match the key consumed in consumeRelatedObjects.
        writeRelatedObject(_expression, thisElement, writingContext, "Expr");
    } //writeDefinition
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Assigns the field directly, so no listener is moved and no change event fires during
        // reading.
        _expression = (ExpressionInterface) riHolder.consumeObject("Expr");
    }
    
	//		core implementation
	
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		
		// The V1 reader accepts any expression type; the boolean-type rule is enforced only later,
		// in accumulateReasonsItemItselfIsUnusable.
		_expression = 
			(ExpressionInterface) v1_readItemUnderSubelement(
				thisElement,
				readingContext,
				"Expression",
				VALID_TYPES_ANY_EXPRESSION);
 	} //readDefinitionV1

	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// Adds the expression even when it is null.
		intoList.add(_expression);
    
	} //accumulateDirectlyReferencedItemsInDownwardDefinition
	
	protected void replaceDirectReferences(Object oldObject, Object newObject)
  	{
    	this._expression = (ExpressionInterface) replace(_expression, oldObject, newObject);
  	} //replaceDirectReferences
} // ConditionalExpressionAdapter
