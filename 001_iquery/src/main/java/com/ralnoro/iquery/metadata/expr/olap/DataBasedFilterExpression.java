/*
 * Models a filter condition that compares a data item, held in the inherited what-to-compare slot,
 * against a left list and a right list of expressions through a comparison operator. Each list
 * setter copies and type-checks its input, moves change listening from the old entries to the new
 * ones, swaps the field and fires a named event; getters hand back new lists, so changes go
 * through the setters. Resource replacement, reference accumulation, validation and cloning first
 * let the superclass act, then apply the same step to both lists. Writing stores the operator as
 * an attribute and the lists as related-object groups LeftExprs and RightExprs, which
 * consumeAttributes and consumeRelatedObjects read back by the same names. readDefinitionV1 reads
 * an older layout that uses an op attribute and LeftExprList/RightExprList subelements.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A DataBasedFilterExpression is an expression which, when evaluated, yields
 * True or False.
 *
 * <p>It has the following structure:
 * <ol>
 * <li>the -whatToFilter- pointer points to a DataItem which identifies the entity
 * on which the filtering takes place;
 * <li>the -operator- attribute indicates the comparison operator (eg for 'Employee.Gender = "Male"',
 * the -operator- attribute is set to ComparisonOperator.EQ);
 * <li>the -leftExpr- list provides the arguments to the comparison operator, together
 * with the -rightExpr- list when needed.
 * </ol>
 *
 * <p>Read-write properties: 'whatToFilter', 'comparisonOperator', 'leftExpression', 'rightExpression'
 */
@SASScope("ALL")
@SubjectToChange()
public class DataBasedFilterExpression extends BaseFilterExpression
{

   /**
    * An event that is fired when whatToFilter changes.
    *
    * This constant is <code>"What to filter changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_WHAT_TO_FILTER_CHANGED   = "What to filter changed";

   /**
    * An event that is fired when comparison operator changes value.
    *
    * This constant is <code>"Comparison operator changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_COMPARISON_OPERATOR_CHANGED   = "Comparison operator changed";

   /**
    * An event that is fired when the left expression changes.
    *
    * This constant is <code>"Left expression changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_LEFT_EXPRESSION_CHANGED   = "Left expression changed";

   /**
    * An event that is fired when the right expression changes.
    *
    * This constant is <code>"Right expression changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_RIGHT_EXPRESSION_CHANGED   = "Right expression changed";


   /* Attributes */
   @SASScope
   protected List               _leftExpr              = ListUtils.newList(3);
   /**
    * The operator may be null: a new instance has none, and consumeAttributes passes null as the
    * default. accumulateReasonsItemItselfIsUnusable reports that case rather than any setter
    * rejecting it.
    */
   @SASScope
   protected ComparisonOperator _operator;
   /**
    * Both argument lists start empty with initial capacity 3. The setters replace the whole list
    * rather than editing it, while replaceDirectReferences and resource replacement work on the
    * current list objects.
    */
   @SASScope
   protected List               _rightExpr             = ListUtils.newList(3);



   /**
    * Constructs a new instance.  The instance is created with no references in it (e.g. no -whatToCompare-).
    */
   public DataBasedFilterExpression()
   {
      super();
   }


   /**
    * Storage and the DataItem-only type check happen in setWhatToCompare below; the
    * filter-specific event fires only after the value is stored, so listeners see the new target.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public void setWhatToFilter(final ExpressionInterface expr)
   {
      this.setWhatToCompare(expr);
      fireChangeEvent(EVENT_WHAT_TO_FILTER_CHANGED);
   }

   /**
    * Narrows the inherited setter to DataItem arguments. The check runs before the superclass
    * stores anything, and setWhatToFilter and readDefinitionV1 both pass through it.
    */
   @Override
   @SASScope
   public void setWhatToCompare(final ExpressionInterface expr)
   {
      ensureProperArgumentType(expr, new Class[] { DataItem.class });
      super.setWhatToCompare(expr);
   }



   @SASScope("ALL")
   @SubjectToChange()
   public ExpressionInterface getWhatToFilter()
   {
      return this.getWhatToCompare();
   }



   @SASScope
   public ComparisonOperator getComparisonOperator()
   {
      return _operator;
   }


   /**
    * Sets the comparison operator.
    *
    * @param operator the comparison operator
    */
   @SASScope("ALL")
   @SubjectToChange()
   public void setComparisonOperator(final ComparisonOperator operator)
   {
      // Compares by identity, so setting the same constant again fires nothing. Null is accepted,
      // and replacing a non-null operator with null does fire.
      if (_operator != operator)
      {
         _operator = operator;
         fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
      }
   }


   @SASScope("ALL")
   @SubjectToChange()
   public void setLeftExpression(final List values)
   {
      // Works on a copy, so later edits to the caller's list do not reach this expression. The
      // type check runs on that copy before the listeners or the field change.
      List theExprs = getDefensiveCopy(values);
      ensureProperArgumentTypes(theExprs, VALID_TYPES_ANY_EXPRESSION);

      // Listening moves before the swap, so this expression stops reacting to entries it no longer
      // holds and starts reacting to the new ones.
      moveListeningTo(_leftExpr, theExprs);
      _leftExpr = theExprs;
      fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
   }

   @SASScope("ALL")
   @SubjectToChange()
   public List getLeftExpression()
   {
      // Builds a new list from the current one each time, so adding or removing entries in the
      // result leaves the filter unchanged.
      return ListUtils.newList(_leftExpr);
   }


   @SASScope("ALL")
   @SubjectToChange()
   public void setRightExpression(final List values)
   {
      // Same order as setLeftExpression: copy, type check, move listeners, swap the field, then
      // notify.
      List theExprs = getDefensiveCopy(values);
      ensureProperArgumentTypes(theExprs, VALID_TYPES_ANY_EXPRESSION);

      moveListeningTo(_rightExpr, theExprs);
      _rightExpr = theExprs;
      fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
   }


   @SASScope("ALL")
   @SubjectToChange()
   public List getRightExpression()
   {
      return ListUtils.newList(_rightExpr);
   }



   @Override
   @SASScope
   public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model)
   throws MetadataException
   {
      // The three-argument form always asks for a recursive replacement.
      replaceResource(oldResource, newResource, model, true);
   }


   @Override
   @SASScope
   public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model, final boolean recursive)
   throws MetadataException
   {
      // The superclass handles the what-to-compare slot first, then each list is processed entry
      // by entry. One definition-changed event fires at the end, whether or not anything matched.
      super.replaceResource(oldResource, newResource, model, recursive);

      singleReplaceResourcesInList(_leftExpr, oldResource, newResource, model, recursive);
      singleReplaceResourcesInList(_rightExpr, oldResource, newResource, model, recursive);

      fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
   }

   @Override
   @SASScope
   public Object clone() throws CloneNotSupportedException
   {
       super.clone();
       DataBasedFilterExpression clone = (DataBasedFilterExpression) super.clone();
       // The new lists reach the clone through its setters, so they are type-checked and listened
       // to, and the clone fires its own left and right change events.
       List newLeftList = Utils.cloneExpressionList(_leftExpr, true);
       clone.setLeftExpression(newLeftList);

       List newRightList = Utils.cloneExpressionList(_rightExpr, true);
       clone.setRightExpression(newRightList);
       return clone;
   }

   @Override
   @SASScope
   public String toString()
   {
      // Output is the target, left list, operator and right list in that order, separated by
      // single spaces and wrapped in parentheses. Each part goes through the inherited toString
      // helper, so a null operator is formatted there.
      return ("(" + toString(super.getWhatToCompare()) +
                 " " + toString(_leftExpr) +
                 " " + toString(_operator) +
                 " " + toString(_rightExpr) +
              ")");
   }


   @Override
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(final List reasons)
   {
      // Reasons accumulate without stopping at the first one. An empty left list, an empty right
      // list and a missing operator can all be reported together, alongside whatever the
      // superclass finds. The numeric codes and resource keys pass unchanged into each Reason.
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      accumulateReasonsListExprsInvalid(reasons,
         _leftExpr,
         2, 35, "DataBasedFilterExpression.HasEmptyLeftExpressionList.txt",
         2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnLeft.txt");
      accumulateReasonsListExprsInvalid(reasons,
         _rightExpr,
         2, 36, "DataBasedFilterExpression.HasEmptyRightExpressionList.txt",
         2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnRight.txt");
      if (_operator == null)
      {
         reasons.add(new Reason (this, 2, 37, "DataBasedFilterExpression.HasNullComparisonOperator.txt", new String[0]));
      }
   }

   /**
    * A null or empty list yields exactly one empty-list reason. Otherwise every entry is checked.
    * DataItem is tested first, so a DataItem is judged by its getExpression() result; any other
    * expression is judged by itself; anything else adds one invalid-type reason per entry. For
    * example, a DataItem followed by two strings gives the DataItem's reasons plus two
    * invalid-type reasons.
    */
   private void accumulateReasonsListExprsInvalid(final List reasons,
         final List list,
         final int emptyListReasonCode, final int emptyListSubReasonCode, final String emptyListResourceKey,
         final int invalidTypeReasonCode, final int invalidTypeSubReasonCode, final String invalidTypeResourceKey)
   {
      if (list == null || list.size() == 0)
      {
         reasons.add(new Reason (this, emptyListReasonCode, emptyListSubReasonCode, emptyListResourceKey, new String[0]));
      }
      else
      {
         for (Iterator iter = list.iterator(); iter.hasNext();)
         {
            Object _obj = iter.next();
            if (_obj instanceof DataItem)
            {
            final DataItem da = (DataItem) _obj;
            final ExpressionInterface daExpression = da.getExpression();
            // Both expression branches pass the same null-subexpression resource key, so a problem
            // is worded alike whether the expression sat directly in the list or inside a
            // DataItem.
            reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(daExpression, "Expression.ReferencesNullSubexpression.txt"));
            }
            else if (_obj instanceof ExpressionInterface)
            {
            final ExpressionInterface expr = (ExpressionInterface) _obj;
            reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(expr, "Expression.ReferencesNullSubexpression.txt"));
            }
            else
            {
            reasons.add(new Reason (this, invalidTypeReasonCode, invalidTypeSubReasonCode, invalidTypeResourceKey, new String[0]));
            }
         }
      }
   }





   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(final List intoList)
   {
      // Adds the list entries themselves after the superclass's items, without looking inside
      // them; null lists are skipped.
      super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
      if (_leftExpr != null)
      {
         intoList.addAll(_leftExpr);
      }
      if (_rightExpr != null)
      {
         intoList.addAll(_rightExpr);
      }
   }

   @Override
   @SASScope
   protected void replaceDirectReferences(final Object oldObject, final Object newObject)
   {
      super.replaceDirectReferences(oldObject, newObject);
      // Substitution happens inside the current list objects. The fields are not reassigned and
      // the setters are not used.
      replaceInList(_leftExpr, oldObject, newObject);
      replaceInList(_rightExpr, oldObject, newObject);
   }


   @Override
   @SASScope
   protected String getDefinitionElementName()
   {
      // Name of the element that writeDefinition fills; it differs from the between variant's
      // element name.
      return "DataBasedFilterExpr";
   }

   @Override
   @SASScope
   protected void writeDefinition(final Element thisElement, final WritingContext writingContext)
   throws MetadataException
   {
      // The operator is written to an attribute named operator, and the lists to groups LeftExprs
      // and RightExprs. The consume methods read these exact names, so renaming one side breaks
      // round-tripping.
      super.writeDefinition(thisElement, writingContext);

      setEnumAttr(thisElement, "operator", _operator);
      writeRelatedObjects(_leftExpr, thisElement, writingContext, "LeftExprs");
      writeRelatedObjects(_rightExpr, thisElement, writingContext, "RightExprs");
   }

   @Override
   @SASScope
   public void consumeAttributes(final AttributesProvider attrsProvider)
   throws SAXException
   {
      super.consumeAttributes(attrsProvider);
      // A missing attribute yields null, which later appears as the null-operator reason.
      _operator = ComparisonOperator.consumeValue(attrsProvider, "operator", null);
   }

   @Override
   @SASScope
   public void consumeRelatedObjects(final RelatedObjectListsHolder riHolder)
   throws SAXException
   {
      super.consumeRelatedObjects(riHolder);
      // The fields are assigned directly, bypassing the setters, so loading runs no type check,
      // listener move or change event.
      _leftExpr = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
      _rightExpr = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);
   }


   @Override
   @SASScope
   protected void readDefinitionV1(final Element thisElement, final ReadingContext readingContext) throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);

      // The older format stores the operator under op, not operator.
      _operator = ComparisonOperator.fromPersistentForm(getAttr(thisElement, "op"));

      // The target is read with the broad any-expression type list, but setWhatToFilter then
      // applies the DataItem-only check and fires an event, unlike the list fields below, which
      // are assigned directly. An absent target leaves the inherited value unchanged.
      final ExpressionInterface _whatToFilter = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToFilter", VALID_TYPES_ANY_EXPRESSION);
      if (_whatToFilter != null)
      {
         setWhatToFilter(_whatToFilter);
      }

      _leftExpr = v1_readItemListUnderSubelement(thisElement, readingContext, "LeftExprList", VALID_TYPES_ANY_EXPRESSION);
      _rightExpr = v1_readItemListUnderSubelement(thisElement, readingContext, "RightExprList", VALID_TYPES_ANY_EXPRESSION);
   }

}
