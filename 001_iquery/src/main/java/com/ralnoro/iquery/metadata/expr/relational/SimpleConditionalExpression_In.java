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
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression that determines whether a value is a member of a list of
 * values of the same type and format.  For example:
 * <p>
 * If {@link #setWhatToCompare} is set to an Item named Gender and its type is
 * English Sex variable, and the comparison list contains "Female" and "Male",
 * then evaluating this expression returns <code>true</code> for any row
 * having "Male" or "Female" as the English sex values, and
 * <code>false</code> for all others.
 *
 * <h4> XML representation </h4>
 * <pre>
 * &lt;XMOPRA TYPE="..." ID="..."&gt;
 *   &lt;XMLITR NUM="0" REF="Model1ID"&gt;
 *   &lt;XMOELEMENTS NUM="1"&gt;
 *     &lt;In Name="..." TYPE="SimpleConditionalExpression_In"&gt;
 *       &lt;WhatToCompare&gt;
 *         &lt;XMLITR REF="..."&gt;
 *       &lt;/WhatToCompare&gt;
 *       &lt;ComparisonList Num="n"&gt;
 *         &lt;XMLITR REF="..."&gt;
 *         &lt;XMLITR REF="..."&gt;
 *         &lt;XMLITR REF="..."&gt;
 *         &lt;XMLITR REF="..."&gt;
 *       &lt;/ComparisonList&gt;
 *     &lt;In&gt;
 *   &lt;XMOELEMENTS&gt;
 * &lt;XMOPRA&gt;
 * </pre>
 *
 * <p> A <code>SimpleConditionalExpression_In</code> contains references to the following objects
 *     in addition to those implied by <code>ConditionalExpression</code>:
 *   <ul>
 *     <li> whatToCompare: type <code>ExpressionInterface</code>. This is the left side of the
 *          operation, or the main string that all the tests in the comparison
 *          list will be tested against.
 *     <li> comparisonList: type <code>List</code> of <code>ExpressionInterface</code> objects. This is
 *          the list of subsequent strings that will be used in tests 
 *          against the <i>whatToCompare</i> string.
 *   </ul>
 */
@SASScope("ALL")
@SubjectToChange
public class SimpleConditionalExpression_In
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
     * Property change event fired when the list of items used as the
     * <i>Comparison list</i> changes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_COMPARISON_LIST_CHANGED
        = "Comparison list changed";

    /**
     * The item used as the value to evaluate the expression against.
     */
    private ExpressionInterface _whatToCompare;

    /**
     * The list of items to which the <i>What to compare</i> items are compared.
     */
    private List _comparisonList;
    

    // __________ c o n s t r u c t o r s _____________________________________
    /**
     * Constructs a blank <code>SimpleConditionalExpression_In</code> with
     * an empty comparison list.
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public SimpleConditionalExpression_In()
    {
        // initially an empty list
        _comparisonList = ListUtils.newList(4);
    }



    // __________ p u b l i c   a c c e s s _________________________________

    // ............. w h a t   t o   c o m p a r e .............................

    /**
     * Sets the Item that provides the <i>What to compare</i>
     * menu selection.
     *
     * @param expr Item used for what to compare
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setWhatToCompare(ExpressionInterface expr)
    {
        // The old child must be released before the field is overwritten, because this call needs
        // the old reference.
        moveListeningTo(_whatToCompare, expr);

        _whatToCompare = expr;
        // Fired after assignment so listeners see the new value; null is accepted and reported
        // during validation.
        fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
    }


    /**
     * Returns the Item that provides the <i>What to compare</i>
     * menu selection.
     *
     * @return ExpressionInterface with the Item used what to compare
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getWhatToCompare()
    {
        return _whatToCompare;
    }




    // ............. c o m p a r i s o n   l i s t ...........................


    /**
     * Sets the list of Items that provides the <i>Comparison list</i>
     * menu selection.
     *
     * @param values List of comparison values
     * @exception IllegalArgumentException if values as a null or illegal value
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setComparisonList(List values)
    {
        // Working on a copy means later changes to the caller's list cannot alter this expression,
        // and the type check sees exactly what will be stored.
        values = getDefensiveCopy(values);

        ensureProperArgumentTypes(values, VALID_TYPES_ANY_EXPRESSION);

        // Listening to the old members stops before the list is cleared, because after clear()
        // those references are lost.
        removeListeningTo(_comparisonList);
        // New members are registered before they are stored; a type failure above leaves both the
        // list and the listeners untouched.
        listenTo(values);

        // The field keeps the same list object and only its contents are replaced.
        _comparisonList.clear();
        _comparisonList.addAll(values);

        fireChangeEvent(EVENT_COMPARISON_LIST_CHANGED);
    }


    /**
     * Returns the list of Items that provides the <i>Comparison list</i>
     * menu selection.
     *
     * @return List values of the list used as comparison list
     */
    @SASScope("ALL")
    @SubjectToChange
    public List getComparisonList()
    {
        // A copy is returned, so changes to it do not reach this expression; use setComparisonList
        // to change the list.
        return ListUtils.newList(_comparisonList);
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
        // The three-argument form always walks the whole tree.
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
        // The result is assigned back because the replacement may be a different object.
        _whatToCompare = singleReplaceResources( _whatToCompare
                                                , oldResource
                                                , newResource
                                                , newModel
                                                , doRecursively);

        // Entries are replaced in place by index, so the list keeps its size and order. For
        // example, [a, old, b] becomes [a, new, b].
        for (int i=0; i<_comparisonList.size(); i++)
        {
            ExpressionInterface expression
                = (ExpressionInterface)_comparisonList.get(i);

            ExpressionInterface newRes
                = singleReplaceResources( expression
                                        , oldResource
                                        , newResource
                                        , newModel
                                        , doRecursively);

            _comparisonList.set(i, newRes);
        }

        // One definition-changed event covers both the left side and the whole list.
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
        SimpleConditionalExpression_In clone = (SimpleConditionalExpression_In) super.clone();

        // do clones of objects that are not resources
        if ( !(_whatToCompare instanceof BusinessModelResource) 
                && 
            _whatToCompare != null )
        {
            ExpressionInterface expr = (ExpressionInterface) _whatToCompare.clone();
            clone.setWhatToCompare(expr);
        }

        // The copied list is built first and then passed through the setter, which copies it
        // again, checks types and makes the clone listen to its own members.
        List newComparisonList = ListUtils.newList();
        Iterator it = _comparisonList.iterator();
        while (it.hasNext())
        {
            ExpressionInterface expr = (ExpressionInterface) it.next();
            // do clones of objects that are not resources
            if ( !(expr instanceof BusinessModelResource) )
            {
                // Non-resource entries are deep-copied so the clone's list can be edited
                // independently.
                newComparisonList.add(expr.clone());
            }
            else
            {
                // Resources stay shared, because they belong to the model rather than to this
                // expression.
                newComparisonList.add(expr);
            }
        }
        // The clone gets its own list object before the setter fills it.
        clone._comparisonList = ListUtils.newList(4);
        clone.setComparisonList(newComparisonList);

        return clone;
    }


    // __________ m i s c _________________________________________________
    /**
     * Returns a <code>String</code> representation of this
     * <code>SimpleConditionalExpression_In</code>.
     *
     * @return String Displayable version of this expression
     */
    @SASScope
    public String toString()
    {
        try
        {
            String what =
                StringExpressionUtil.getInstance().getText(_whatToCompare);
            String negate = (isNegated() ? " NOT" : "");
            // With left text A and entries x and y, a negated expression prints as "(A NOT IN ( x,
            // y ))". An empty list prints as "(A IN (  ))".
            String list = valuesToString(getComparisonList());

            return "("
                + what
                + negate
                + " IN "
                + list
                + ")";
        }
        catch (MetadataException e)
        {
            return "";
        }
    }


    /**
     * Returns the comparison list as a <code>String</code>.
     *
     * @param list The list to be represented as a <code>String</code>
     * @return <code>String</code> representation for the list 
     * @exception MetadataException if encounters an error when dealing with the business model object
     */
    private String valuesToString(List list)
        throws MetadataException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("( ");

        // The separator goes before every entry except the first, so no comma trails the last
        // entry.
        for (int index=0; index<_comparisonList.size(); index++)
        {
            if (index > 0)
            {
                buffer.append(", ");
            }

            ExpressionInterface expr =
                (ExpressionInterface)_comparisonList.get(index);

            String text =
                StringExpressionUtil.getInstance().getText(expr);
            buffer.append(text);
        }

        buffer.append(" )");

        return buffer.toString();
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
     * <p>This object checks for its own validation and adds a {@link Reason}
     * object to the <i>reasons</i> list if it detects any problems from that stand point.
     *
     * @param reasons list to append Reason objects to
     * @see com.ralnoro.iquery.metadata.business.impl.ItemBase#accumulateReasonsItemItselfIsUnusable
     */
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        // The superclass reasons come first, followed by the checks on this object's own operands.
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        nullSubexpressionNotAllowed(reasons, _whatToCompare, 
                        "SimpleConditionalExpression_In.HasEmptyWhatToCompareValue.txt");

        // A null list or any null entry is reported here. In that case the empty-list check below
        // is skipped, so at most one list reason is added.
        if (_comparisonList == null || _comparisonList.contains(null))
        {
            reasons.add(new Reason(this
                                  , 2
                                  , 32
                                  , "SimpleConditionalExpression_In.HasEmptyWhatToCompareValue.txt"
                                  , new String[0]));
        }
        else if (_comparisonList.size() == 0)
        {
            // An IN test with no values cannot be evaluated meaningfully, so an empty list makes
            // the expression unusable.
            reasons.add(new Reason(this
                                , 2
                                , 55
                                , "SimpleConditionalExpression_In.EmptyComparisonList.txt"
                                , new String[0]));
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.impl.ItemBase#accumulateReasonsPromptsAreUnusable
     */
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List reasons)
    {
        // Only the left side is checked against the prompt rules; list entries are not examined
        // here.
        if (_whatToCompare instanceof Prompt
            && !ExpressionUtil.isSingleSelectionPrompt((Prompt)_whatToCompare))
        {
           Reason notSingleSelectionPrompt 
                   = new Reason(
                             this
                           , 8
                           , 225
                           , "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt"
                           , new Object[] {this, _whatToCompare} );
           reasons.add(notSingleSelectionPrompt);
        }
        
        // No need to check for prompts in the list of compareTo items.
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
        return "In";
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

        // The names WhatToCompare and ComparisonList must match consumeRelatedObjects and
        // readDefinitionV1.
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
        writeRelatedObjects(_comparisonList, thisElement, writingContext, "ComparisonList");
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

        _whatToCompare = (ExpressionInterface)riHolder.consumeObject("WhatToCompare");
        // This replaces the list object itself rather than its contents, and listeners are not
        // registered here.
        _comparisonList = riHolder.consumeObjects("ComparisonList", ExpressionInterface.class);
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

        _whatToCompare = (ExpressionInterface)v1_readItemUnderSubelement(element, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION);
        // This also assigns a new list object, bypassing the setter's copy and its type check.
        _comparisonList = v1_readItemListUnderSubelement(element, readingContext, "ComparisonList", VALID_TYPES_ANY_EXPRESSION);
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
        intoList.add(_whatToCompare);

        // The list field can be reassigned by reading or repair, so it is guarded against null
        // before its entries are added.
        if (_comparisonList != null)
        {
            intoList.addAll(_comparisonList);
        }
    }



    /**
     * Replaces direct references held by this object to the <i>oldObject</i>
     * with a reference to the <i>newObject</i>.
     *
     * @param oldObject  an <code>Object</code> to be replaced
     * @param newObject an <code>Object</code> to be used as replacement
     */   
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        _whatToCompare = (ExpressionInterface)replace(_whatToCompare, oldObject, newObject);

        // List entries are replaced in place; the list object stays the same.
        replaceInList(_comparisonList, oldObject, newObject);
    }



}  // end public class SimpleConditionalExpression_In
