package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression that determines whether a character string contains a substring.
 * (i.e., does the character string contain somewhere within it this other string).
 * This expression maps to the standard SAS function CONTAINS.
 *
 * <h4> XML representation </h4>
 * <pre>
 * &lt;XMOPRA TYPE="..." ID="..."&gt;
 *   &lt;XMLITR NUM="0" REF="Model1ID"&gt;
 *   &lt;XMOELEMENTS NUM="1"&gt;
 *     &lt;ContainsExpr Name="..." TYPE="SimpleConditionalExpression_Contains"&gt;
 *       &lt;LeftExpr&gt;
 *         &lt;XMLITR REF="..."&gt;
 *       &lt;/LeftExpr&gt;
 *       &lt;RightExpr&gt;
 *         &lt;XMLITR REF="..."&gt;
 *       &lt;/RightExpr&gt;
 *     &lt;ContainsExpr&gt;
 *   &lt;XMOELEMENTS&gt;
 * &lt;XMOPRA&gt;
 * </pre>
 *
 * <p> A <code>SimpleConditionalExpression_Contains</code> contains references to the following objects
 *     in addition to those implied by <code>ConditionalExpression</code>:
 *   <ul>
 *     <li> whatToCompare: type <code>ExpressionInterface</code>. The left side of the operation, or the
 *          string to be scanned.
 *     <li> whatToContain: type <code>ExpressionInterface</code>. The right side of the operation, or the
 *          string that might be present in the other string.
 *   </ul>
 */
@SASScope("ALL")
@SubjectToChange
public class SimpleConditionalExpression_Contains
    extends RelationalConditionalExpression
    implements BusinessModelResourceReferencer
{
    /**
     * Property change event fired when the Item stored as the
     * <i>What to compare</i> changes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_WHAT_TO_COMPARE_CHANGED
        = "What to compare changed";

    /**
     * Property change event fired when the Item stored as the
     * <i>What to contain</i> changes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_WHAT_TO_CONTAIN_CHANGED
        = "What to contain changed";

    /**
     * The item used as the <i>What to compare</i> or left side of the
     * <i>Contains</i> operation.
     */
    private ExpressionInterface _whatToCompare;

    /**
     * The item used as the <i>What to contain</i> or right side of the
     * <i>Contains</i> operation.
     */
    private ExpressionInterface _whatToContain;
    

    // __________ c o n s t r u c t o r s _____________________________________
    /**
     * Constructs a blank <code>SimpleConditionalExpression_Contains</code>.
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public SimpleConditionalExpression_Contains()
    {
    }

    
    /**
     * Constructs a new <code>SimpleConditionalExpression_Contains</code> only if the proper function is available.
     */
    @SASScope("ALL")
    @SubjectToChange
    public SimpleConditionalExpression_Contains(BusinessModel businessModel)
        throws MetadataException
    {
        // This constructor only checks that the model's server offers CONTAINS. It stores nothing,
        // so the result is as blank as one from the no-argument constructor.
        ServerProperties srvProps = businessModel.getServerProperties();

        // A null lookup result means the server properties do not list the CONTAINS function.
        Function function = srvProps.getFunctionByNameID(FunctionNameID.CONTAINS);
        if (function == null)
        {
            // The unchecked exception is not part of the declared MetadataException, so callers
            // have to catch it separately when the server lacks CONTAINS.
            throw new UnsupportedOperationException(
                IQMetadataResourceBundle.getStringResource(
                    "SimpleConditionalExpression_Contains.ContainsNotImplemented.txt"));
        }
    }


    // __________ p u b l i c   a c c e s s _________________________________

    // ............. w h a t   t o   c o m p a r e .............................

    /**
     * Sets the Item that provides the <i>What to compare</i> or left side
     * of the <i>Contains</i> operation.
     *
     * @param expr Item used for what to compare
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setWhatToCompare(ExpressionInterface expr)
    {
        // make sure we are listening to the proper children
        if (expr instanceof ConditionalExpression)
        {
        }

        // This must run before the assignment, because it needs the old value to stop listening to
        // it. After the assignment that reference is gone.
        moveListeningTo(_whatToCompare, expr);

        _whatToCompare = expr;
        // The event fires only after the field is updated, so listeners that call getWhatToCompare
        // see the new value. Null is accepted here and reported later by
        // accumulateReasonsItemItselfIsUnusable.
        fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
    }


    /**
     * Returns the Item that provides the <i>What to compare</i> or left side
     * of the <i>Contains</i> operation.
     *
     * @return ExpressionInterface with the Item used for what to compare
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getWhatToCompare()
    {
        return _whatToCompare;
    }




    // ............. w h a t   t o   c o n t a i n .............................

    /**
     * Sets the Item that provides the <i>What to contain</i> or right side
     * of the <i>Contains</i> operation.
     *
     * @param expr Item used for what to contain
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setWhatToContain(ExpressionInterface expr)
    {
        if (expr instanceof ConditionalExpression)
        {
        }

        // Same ordering as setWhatToCompare: the old child has to be released while its reference
        // is still held.
        moveListeningTo(_whatToContain, expr);

        _whatToContain = expr;
        // Fired after assignment so listeners read the new right side; null is accepted and
        // reported during validation.
        fireChangeEvent(EVENT_WHAT_TO_CONTAIN_CHANGED);
    }


    /**
     * Returns the Item that provides the <i>What to contain</i> or right side
     * of the <i>Contains</i> operation.
     *
     * @return ExpressionInterface with the Item used for what to contain
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getWhatToContain()
    {
        return _whatToContain;
    }


    // __________ c o p y i n g _____________________________________________

    /**
     * Replaces any references to the <i>oldResource</i> with references
     * to the corresponding resource in the <i>newModel</i>, by following up
     * recursively the expression tree.
     *
     * <p>It assumes a recursive replace up and down the tree.
     *
     * @param oldResource Resource in the old model, tree to be replaces
     * @param newResource Resource in the new model, tree that replaces the old one
     * @param newModel BusinessModel that holds the expression tree
     * @exception MetadataException if encounters an error when dealing with the business model object
     */
    @SASScope
    public void replaceResource(
        BusinessModelResource oldResource
      , BusinessModelResource newResource
      , BusinessModel newModel
    )
        throws MetadataException
    {
        // The three-argument form always walks the whole expression tree.
        replaceResource(oldResource, newResource, newModel, true /* recursively replace */ );
    }


    /**
     * Replaces any references to the <i>oldResource</i> with references
     * to the corresponding resource in the <i>newModel</i>, by following up
     * recursively the expression tree if <i>doRecursively</i> is true, or 
     * just replacing at this level and not up or down the expression tree 
     * if <i>doRecursively</i> is false. 
     *
     * @param oldResource Resource in the old model, tree to be replaces
     * @param newResource Resource in the new model, tree that replaces the old one
     * @param newModel BusinessModel that holds the expression tree
     * @param doRecursively Indicates whether the method does recursion or not
     * @exception MetadataException if encounters an error when dealing with the business model object
     */
    @SASScope
    public void replaceResource(
        BusinessModelResource oldResource
      , BusinessModelResource newResource
      , BusinessModel newModel
      , boolean doRecursively
    )
        throws MetadataException
    {
        // The result is assigned back because singleReplaceResources may hand back a different
        // object. The fields are set directly rather than through the setters, so listener
        // registration is not moved and no per-side events fire.
        _whatToCompare = singleReplaceResources( _whatToCompare
                                               , oldResource
                                               , newResource
                                               , newModel
                                               , doRecursively);

        // The right side is replaced independently of the left, so a resource used on both sides
        // is replaced in both.
        _whatToContain = singleReplaceResources( _whatToContain
                                               , oldResource
                                               , newResource
                                               , newModel
                                               , doRecursively);

        // A single definition-changed event covers both sides, even when neither side held the old
        // resource.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }


    // ............. c l o n i n g .............................................

    /**
     * Creates a clone of this <code>ConditionalExpression</code>.
     *
     * @return result clone of object
     */
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
        // get standard clone (including superclass fields)
        SimpleConditionalExpression_Contains clone = (SimpleConditionalExpression_Contains) super.clone();

        // do clones of objects that are not resources
        if ( !(_whatToCompare instanceof BusinessModelResource) 
                && 
             _whatToCompare != null )
        {
            // super.clone copies fields shallowly, so the clone starts out sharing both
            // subexpressions. Non-resource subexpressions are deep-copied so that editing the
            // clone's tree leaves this one unchanged. The setter makes the clone listen to its own
            // copy.
            ExpressionInterface expr = (ExpressionInterface) _whatToCompare.clone();
            clone.setWhatToCompare(expr);
        }

        // Resources belong to the model and stay shared between original and clone. A null side
        // also stays null in the clone.
        if ( !(_whatToContain instanceof BusinessModelResource) 
                && 
             _whatToContain != null )
        {
            ExpressionInterface expr = (ExpressionInterface) _whatToContain.clone();
            clone.setWhatToContain(expr);
        }

        return clone;
    }


    // __________ m i s c _________________________________________________
    /**
     * Returns a <code>String</code> representation of this
     * <code>SimpleConditionalExpression_Contains</code>.
     *
     * @return String Displayable version of this expression
     */
    @SASScope
    public String toString()
    {
        try
        {
            // With left text A and right text B, a negated expression prints as "(A NOT CONTAINS
            // B)"; otherwise it prints "(A CONTAINS B)".
            return "("
                + StringExpressionUtil.getInstance().getText(_whatToCompare)
                + (isNegated() ? " NOT" : "")
                + " CONTAINS "
                + StringExpressionUtil.getInstance().getText(_whatToContain)
                + ")";
        }
        catch (MetadataException e)
        {
            // toString cannot throw a checked exception, so a text failure on either side yields
            // an empty string.
            return "";
        }
    }


    // __________ h o o k   m e t h o d s _________________________________

    // ............. m i s c ...................................................

    /**
     * Accumulates Reason objects describing problems that make 
     * <b>the object itself</b> not usable. These are issues with the object as 
     * a stand-alone entity, without taking into account whether or not the 
     * objects it references are usable. 
     * This is a hook method, and is intended to be overridden by subclasses 
     * as appropriate.
     * 
     * @param reasons list to append <code>Reason</code> objects to
     * @see com.ralnoro.iquery.metadata.business.impl.ItemBase#accumulateReasonsItemItselfIsUnusable
     */
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        // The superclass reasons are added first, so they come before the reasons about this
        // object's own operands.
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // Both sides are checked even when one is null, so a fully blank expression reports two
        // reasons.
        nullSubexpressionNotAllowed(reasons, _whatToCompare, "SimpleConditionalExpression_Contains.HasNullWhatToCompare.txt");
        nullSubexpressionNotAllowed(reasons, _whatToContain, "SimpleConditionalExpression_Contains.HasNullWhatToContain.txt" );
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.impl.ItemBase#accumulateReasonsPromptsAreUnusable
     */
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons)
    {
        // As far as our current definition, we expect whatToContain and
        // whatToCompare to only be single-SELECTION prompts, and also be 
        // of the string type (without taking into account wildcards).
        validateForPrompt(_whatToCompare, reasons);
        // Both sides go through the same prompt rules, because either operand of CONTAINS may be a
        // prompt.
        validateForPrompt(_whatToContain, reasons);
    }

    /**
     * Checks if <i>expression</i> is in any way a prompt, and if it is, adds
     * {@link Reason} objects to <i>reasons</i> if the <i>expression</i>
     * is not a single-selection character prompt.
     *
     * @param expression ExpressionInterface being validated
     * @param reasons List containing the Reason objects found while validating the <i>expression</i>
     */
    private void validateForPrompt(ExpressionInterface expression, List reasons)
    {
        // Expressions that are not prompts add no reasons here.
        if (expression instanceof Prompt)
        {
            // The selection check and the type check are independent, so one prompt can add two
            // reasons.
            if (!ExpressionUtil.isSingleSelectionPrompt((Prompt)expression))
            {
                Reason notSingleSelectionPrompt 
                        = new Reason(
                                  this
                                , 8
                                , 225
                                , "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt"
                                , new Object[] {this, expression} );
                // The arguments carry this expression and the offending prompt for the formatted
                // message.
                reasons.add(notSingleSelectionPrompt);
            }
            // expression type 3 is character
            if (expression.getExpressionType() != 3)
            {
                Reason notCharacter 
                        = new Reason(
                                  this
                                , 8
                                , 225
                                , "Expression.OnlyCharacterPromptsAreSupported.fmt.txt"
                                , new Object[] {this, expression} );
                // Added even when the single-selection reason was already added for the same
                // prompt.
                reasons.add(notCharacter);
            }
        }

    }
    

    /**
     * Returns the element name under which we expect the contained definition
     * of this object to appear in the context where it is defined, for example
     * the <TransformationExpr> of a <TimeInterval>.
     * This is a hook method, and is intended to be overriden by subclasses as
     * appropriate.
     *
     * @see com.ralnoro.iquery.metadata.business.impl.ItemBase#getDefinitionElementName
     * @return name of the element used to hold definition
     */
    @SASScope
    protected String getDefinitionElementName()
    {
        // This name must match the element name shown in the class's XML layout.
        return "ContainsExpr";
    }

    /**
     * Writes definition elements needed to capture special objects references
     * by children contained within each instance of this class.
     *
     * @param thisElement Element for this object
     * @param writingContext context informatio needed when writing object
     * @exception MetadataException if encounters an error when dealing with the business model object
     */
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
        throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // The sub-element names LeftExpr and RightExpr must match those used by
        // consumeRelatedObjects and readDefinitionV1, or the operands will not be found when read
        // back.
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "LeftExpr");
        writeRelatedObject(_whatToContain, thisElement, writingContext, "RightExpr");
    }


    // ...................... r e p a i r ...................................

    /**
     * Repairs the references to objects that were read from the XML representation.
     * 
     * @param riHolder The <code>RelatedObjectListsHolder</code> to be used to repair
     * @exception SAXException if encounters an error when dealing with the xml model object
     */
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);

        // These keys are the same names writeDefinition used. Fields are assigned directly, so no
        // change events fire while repairing.
        _whatToCompare = (ExpressionInterface)riHolder.consumeObject("LeftExpr");
        _whatToContain = (ExpressionInterface)riHolder.consumeObject("RightExpr");
    }


    // ...........p a r s i n g .....................................

    /**
     * Reads definition elements needed to capture special objects references
     * by children contained within each instance of this class.
     * Understands version 1.0 format.
     *
     * @param element an XML representation
     * @param readingContext context information used for reading object
     * @exception MetadataException if encounters an error when dealing with the business model object
     */
    @SASScope
    protected void readDefinitionV1(Element element, ReadingContext readingContext)
        throws MetadataException
    {
        super.readDefinitionV1(element, readingContext);

        // The V1 reader accepts any expression type on either side.
        _whatToCompare = (ExpressionInterface)v1_readItemUnderSubelement(element, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION);
        _whatToContain = (ExpressionInterface)v1_readItemUnderSubelement(element, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION);
    }

    
    // ...........s e a r c h .....................................


    /**
     * Accumulates items nested directly within this object
     * (items whose definitions are not referenced).
     *
     * @param intoList <code>List</code> to append contained items into
     */
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        // Null operands are appended as they are; callers of this hook receive both entries
        // whether set or not.
        intoList.add(_whatToCompare);
        intoList.add(_whatToContain);
    }



    /**
     * Replaces direct references held by this object to the <i>oldObject</i>
     * with a reference to the <i>newObject</i>.
     *
     * @param oldObject the object to be replaced
     * @param newObject the new object to use 
     */   
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        // Each side is replaced only when it is the old object; otherwise replace leaves the value
        // as it is.
        _whatToCompare = (ExpressionInterface)replace(_whatToCompare, oldObject, newObject);
        _whatToContain = (ExpressionInterface)replace(_whatToContain, oldObject, newObject);
    }


}  // end public class SimpleConditionalExpression_Contains
