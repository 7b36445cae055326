/*
 * Models a between filter that tests a center list of expressions against a lower-bound list and
 * an upper-bound list, together with a single what-to-filter expression and a negation flag from
 * the conditional-expression base. Every setter first calls changeableCheck, then moves change
 * listening from the old value to the new one, swaps the field and fires its own event; the list
 * setters also copy and type-check their input, and getters return new lists. Resource
 * replacement, reference accumulation and direct-reference replacement visit the target and all
 * three lists. Writing stores them under WhatToFilter, LeftExprs, WhatToCompare and RightExprs,
 * which consumeRelatedObjects reads back by name, and readDefinitionV1 reads an older layout with
 * LeftExprList and RightExprList.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A DataBasedFilterExpression_Between is an expression which, when evaluated, yields
 * True or False.
 * <p>
 * This expression behaves very similar to the DataBasedFilterExpression class.
 *
 * <p>It has the following structure:
 * <ol>
 * <li>the whatToFilter pointer points to an ExpressionInterface which identifies the entity
 * on which the filtering takes place;
 * <li>the whatToCompare list holds the expressions that are compared against the bounds;
 * <li>the lowerBound and upperBound lists define the two limits of the range.
 * </ol>
 */
@SASScope("ALL")
@SubjectToChange()
public class DataBasedFilterExpression_Between extends ConditionalExpression implements BusinessModelResourceReferencer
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
    * An event that is fired when the lower bound changes.
    *
    * This constant is <code>"Lower bound changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_LOWER_BOUND_CHANGED   = "Lower bound changed";

   /**
    * An event that is fired when the upper bound changes.
    *
    * This constant is <code>"Upper bound changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_UPPER_BOUND_CHANGED   = "Upper bound changed";

   /**
    * An event that is fired when the center expressions change.
    *
    * This constant is <code>"What to compare changed"</code>.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public static final String EVENT_WHAT_TO_COMPARE_CHANGED   = "What to compare changed";


   /* Attributes */
   @SASScope
protected ExpressionInterface whatToFilter;
/**
 * The center list holds the values tested against the bounds. It is private, unlike the bound
 * lists, so subclasses reach it only through getWhatToCompare and setWhatToCompare.
 */
private List                  whatToCompare           = ListUtils.newList();
   /**
    * Both bound lists start empty. An empty bound is reported by
    * accumulateReasonsItemItselfIsUnusable rather than refused by a setter.
    */
   @SASScope
   protected List                lowerBound				 = ListUtils.newList();
   @SASScope
   protected List                upperBound				 = ListUtils.newList();


   /**
    * Used only when reading the older format; setWhatToFilter itself checks no argument type.
    */
   private static final Class[] VALID_WHAT_TO_FILTER = VALID_TYPES_ANY_EXPRESSION;

   /**
    * Constructs a new instance.  The instance is created with no references in it (e.g. no -whatToCompare-).
    */
   public DataBasedFilterExpression_Between()
   {
      super();
   }


   /**
    * Accepts null or any expression with no type check, and fires even when the same expression is
    * set again. changeableCheck runs before anything is changed.
    */
   @SASScope("ALL")
   @SubjectToChange()
   public void setWhatToFilter(final ExpressionInterface expr)
   {
      changeableCheck();
      moveListeningTo(this.whatToFilter, expr);
      this.whatToFilter = expr;
      fireChangeEvent(EVENT_WHAT_TO_FILTER_CHANGED);
   }

   @SASScope("ALL")
   @SubjectToChange()
   public ExpressionInterface getWhatToFilter()
   {
      return whatToFilter;
   }



   private static final Class[] VALID_WHAT_TO_COMPARE = VALID_TYPES_ANY_EXPRESSION;

   @SASScope("ALL")
   @SubjectToChange()
   public void setWhatToCompare(final List values)
   {
      // changeableCheck and the type check both come before moveListeningTo, so a failure in
      // either happens before listeners or the field change.
      changeableCheck();
      List theExprs = getDefensiveCopy(values);
      ensureProperArgumentTypes(theExprs, VALID_WHAT_TO_COMPARE);
      moveListeningTo(whatToCompare, theExprs);
      whatToCompare = theExprs;
      fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
   }


   @SASScope("ALL")
   @SubjectToChange()
   public List getWhatToCompare()
   {
      return ListUtils.newList(whatToCompare);
   }


   /**
    * Also passed to readDefinitionV1, so old files and the setter accept the same kinds of
    * lower-bound entry.
    */
   private static final Class[] VALID_LOWER_BOUND_TYPES = {ExpressionInterface.class, DataItem.class};
   @SASScope("ALL")
   @SubjectToChange()
   public void setLowerBound(final List values)
   {
      changeableCheck();
      List theExprs = getDefensiveCopy(values);
      ensureProperArgumentTypes(theExprs, VALID_LOWER_BOUND_TYPES);

      moveListeningTo(lowerBound, theExprs);
      this.lowerBound = theExprs;
      fireChangeEvent(EVENT_LOWER_BOUND_CHANGED);
   }

   @SASScope("ALL")
   @SubjectToChange()
   public List getLowerBound()
   {
      return ListUtils.newList(lowerBound);
   }


   /**
    * Passed to readDefinitionV1. setUpperBound builds an equal array inline, so changing the
    * accepted types here also needs the same change there.
    */
   private static final Class[] VALID_UPPER_BOUND_TYPES = {ExpressionInterface.class, DataItem.class};
   @SASScope("ALL")
   @SubjectToChange()
   public void setUpperBound(final List values)
   {
      changeableCheck();
      List theExprs = getDefensiveCopy(values);
      ensureProperArgumentTypes(theExprs, new Class[] { ExpressionInterface.class, DataItem.class});

      moveListeningTo(upperBound, theExprs);
      this.upperBound = theExprs;
      fireChangeEvent(EVENT_UPPER_BOUND_CHANGED);
   }


   @SASScope("ALL")
   @SubjectToChange()
   public List getUpperBound()
   {
      return ListUtils.newList(upperBound);
   }


   /**
    * The three-argument form always asks for a recursive replacement.
    */
   @SASScope
   public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model)
   throws MetadataException
   {
      replaceResource(oldResource, newResource, model, true);
   }


   @SASScope
   public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model, final boolean recursive)
   throws MetadataException
   {
      // The target is replaced through setWhatToFilter only when singleReplaceResources returns a
      // different object, so its listener move and event happen only on a real change. The three
      // lists are then handled in place, and a definition-changed event fires at the end
      // regardless of matches.
      if (whatToFilter != null)
      {
         ExpressionInterface expr = singleReplaceResources(whatToFilter, oldResource, newResource, model, recursive);
         if (expr != whatToFilter)
         {
            setWhatToFilter(expr);
         }
      }
      singleReplaceResourcesInList(lowerBound, oldResource, newResource, model, recursive);
      singleReplaceResourcesInList(upperBound, oldResource, newResource, model, recursive);
      singleReplaceResourcesInList(whatToCompare, oldResource, newResource, model, recursive);

      fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
   }

   @Override
   @SASScope
   public Object clone() throws CloneNotSupportedException
   {
       // A target that is itself a BusinessModelResource is not cloned and stays as super.clone()
       // left it; any other non-null target is cloned and installed through setWhatToFilter. The
       // three lists are rebuilt and installed through the setters, so on the clone each one
       // passes changeableCheck, type checks and fires its event.
       DataBasedFilterExpression_Between clone = (DataBasedFilterExpression_Between)super.clone();
       if(this.whatToFilter != null && !(this.whatToFilter instanceof BusinessModelResource))
           clone.setWhatToFilter((ExpressionInterface)(whatToFilter.clone()));
       List newLeftList = Utils.cloneExpressionList(lowerBound, false);
       clone.setLowerBound(newLeftList);

       List newRightList = Utils.cloneExpressionList(upperBound, false);
       clone.setUpperBound(newRightList);

       List newCenterList = Utils.cloneExpressionList(whatToCompare, false);
       clone.setWhatToCompare(newCenterList);

       return clone;
   }


   @Override
   @SASScope
   public String toString()
   {
      // Reads as target, compared list, IS, optional NOT, BETWEEN, lower, AND, upper, all inside
      // parentheses. For example, when isNegated() is true, the middle text is IS NOT BETWEEN.
      return ("(" + 
              toString(whatToFilter) +
              " " + toString(whatToCompare) +
              " IS " + (isNegated() ? "NOT " : "") + "BETWEEN " + toString(lowerBound) + " AND " + toString(upperBound) +
              ")");
   }


   @Override
@SASScope
protected void accumulateReasonsItemItselfIsUnusable(final List reasons)
   {
      // Only emptiness is checked here, not entry types or the target. Each empty list adds its
      // own reason, so a new instance yields three reasons on top of whatever the superclass
      // reports.
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      if ((lowerBound == null) || (lowerBound.size() == 0))
      {
         reasons.add(new Reason (this, 2, 35, "DataBasedFilterExpression_Between.HasEmptyLowerBoundList.txt", new String[0]));
      }

      if ((upperBound == null) || (upperBound.size() == 0))
      {
         reasons.add(new Reason (this, 2, 36, "DataBasedFilterExpression_Between.HasEmptyUpperBoundList.txt", new String[0]));
      }

      if (whatToCompare == null || whatToCompare.size() == 0)
      {
         reasons.add(new Reason (this, 2, 32, "DataBasedFilterExpression_Between.HasEmptyWhatToCompareList.txt", new String[0]));
      }
   }



   @Override
@SASScope
protected String getDefinitionElementName()
   {
      // Element name for written output, distinct from the plain filter's DataBasedFilterExpr.
      return "OLAPBetweenExpr";
   }


   @Override
@SASScope
protected void writeDefinition(final Element thisElement, final WritingContext writingContext)
   throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);

      // The lower and upper bounds reuse the plain filter's LeftExprs and RightExprs group names;
      // consumeRelatedObjects must read the same four names.
      writeRelatedObject(whatToFilter, thisElement, writingContext, "WhatToFilter");
      writeRelatedObjects(lowerBound, thisElement, writingContext, "LeftExprs");
      writeRelatedObjects(whatToCompare, thisElement, writingContext, "WhatToCompare");
      writeRelatedObjects(upperBound, thisElement, writingContext, "RightExprs");
   }


   @Override
@SASScope
public void consumeRelatedObjects(final RelatedObjectListsHolder riHolder)
   throws SAXException
   {
      super.consumeRelatedObjects(riHolder);
      // The fields are assigned directly, with no changeableCheck, type check, listener move or
      // event. The lists are read as ExpressionInterface entries, while the bound setters also
      // allow DataItem.
      whatToFilter = (ExpressionInterface) riHolder.consumeObject("WhatToFilter");
      lowerBound = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
      whatToCompare = riHolder.consumeObjects("WhatToCompare", ExpressionInterface.class);
      upperBound = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);

   }


   @Override
@SASScope
protected void readDefinitionV1(final Element thisElement, final ReadingContext readingContext) throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);

      // In the older layout the bounds sit under LeftExprList and RightExprList, while the target
      // and center list keep the names WhatToFilter and WhatToCompare; all four values go straight
      // into the fields.
      this.whatToFilter = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToFilter", VALID_WHAT_TO_FILTER);
      this.lowerBound = v1_readItemListUnderSubelement(thisElement, readingContext, "LeftExprList", VALID_LOWER_BOUND_TYPES);
      this.whatToCompare = v1_readItemListUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_WHAT_TO_COMPARE);
      this.upperBound = v1_readItemListUnderSubelement(thisElement, readingContext, "RightExprList", VALID_UPPER_BOUND_TYPES);
   }


   @Override
@SASScope
public void accumulateDirectlyReferencedItemsInDownwardDefinition(final List intoList)
   {
      // Unlike the plain filter, this does not call the superclass first. Null lists are skipped,
      // but the target is added even when it is null, so the resulting list may hold a null entry.
      if (lowerBound != null)
      {
         intoList.addAll(lowerBound);
      }
      if (upperBound != null)
      {
         intoList.addAll(upperBound);
      }
      if (whatToCompare != null)
      {
         intoList.addAll(whatToCompare);
      }
      intoList.add(whatToFilter);
   }


   @Override
@SASScope
protected void replaceDirectReferences(final Object oldObject, final Object newObject)
   {
      // The lists are edited in place. The target is reassigned from the result of replace without
      // going through setWhatToFilter, so it gets no listener move or event here, and the
      // superclass is not called.
      replaceInList(lowerBound, oldObject, newObject);
      replaceInList(upperBound, oldObject, newObject);
      replaceInList(whatToCompare, oldObject, newObject);

      this.whatToFilter = (ExpressionInterface) replace(whatToFilter, oldObject, newObject);
   }



}
