/*
 * Defines a business-model filter around one condition expression that it reads for prompts, data
 * items, cascades and subquery comparisons. The expression can be installed through setExpression,
 * resource replacement, XML reading or cloning. Only setExpression, replaceResource and clone move
 * this item's listener registration and fire a change event. Readers tolerate a null expression
 * and return empty lists, while the usability check reports it as a reason.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.relational.AbstractComparisonWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/*
 * Implementation of the FilterItem reference interface.
 */
public class FilterItemImpl extends AbstractLocalizableBusinessModelObject
    implements FilterItem, FolderItem, CopyFromInterface {

  /**
   * The filter's only condition; null means no condition, so getPrompts, getDataItems,
   * getImmediateSubqueries and getCascades return empty results.
   */
  private ExpressionInterface condExpr;

  FilterItemImpl(AbstractBusinessModel businessModel) throws MetadataException {
    super(businessModel);
  }

  public FilterItemImpl() {
  }

  protected String getDefaultIDPrefix() {
    return "FII_";
  }

  public void replaceResource(
    BusinessModelResource oldResource,
    BusinessModelResource newResource,
    BusinessModel model) throws MetadataException {
    // Delegates with recursive set to true.
    replaceResource(oldResource, newResource, model, true);
  }

  public void replaceResource(
    BusinessModelResource oldResource,
    BusinessModelResource newResource,
    BusinessModel model,
    boolean recursive) throws MetadataException {
    // Modification is refused up front for items that cannot be changed.
    changeableCheck();
    ExpressionInterface prevExpr = condExpr;
    condExpr =
      (ExpressionInterface)Utils.replaceResource(condExpr, oldResource, newResource, model, recursive);
    // Identity comparison: the listener moves from the old to the new expression and an event
    // fires only when Utils.replaceResource handed back a different object.
    if (prevExpr != condExpr) {
      prevExpr.removeListener(this);
      condExpr.addListener(this);
      fireChangeEvent("The filters's expression changed.");
    }
  }

  public ExpressionInterface getExpression() {
    return condExpr;
  }

  /**
   * Null is accepted on either side. Passing the current expression again still removes and
   * re-adds the listener and fires a change event.
   */
  public void setExpression(ExpressionInterface inputExpr) throws MetadataException {
    changeableCheck();
    ExpressionInterface previousExpr = condExpr;
    condExpr = inputExpr;
    if (previousExpr != null)
      previousExpr.removeListener(this);
    if (inputExpr != null)
      inputExpr.addListener(this);
    fireChangeEvent("The filters's expression changed.");
  }

  /**
   * Collects Prompt resources reported by the expression, passing searchCriteria through as given,
   * into a fresh list the caller may modify.
   */
  public List getPrompts(int searchCriteria) {
    List prompts = new ArrayList();
    ExpressionInterface expr = getExpression();
    if (expr != null) {
      List resources = expr.getResources(Prompt.class, searchCriteria);
      prompts.addAll(resources);
    }
    return prompts;
  }

  /**
   * Same as getPrompts, but gathers DataItem resources.
   */
  public List getDataItems(int searchCriteria) {
    List dataItems = new ArrayList();
    ExpressionInterface expr = getExpression();
    if (expr != null) {
      List resources = expr.getResources(DataItem.class, searchCriteria);
      dataItems.addAll(resources);
    }
    return dataItems;
  }

  protected String getDefinitionElementName() {
    return "Filter";
  }

  protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException {
    super.writeDefinition(thisElement, writingContext);
    // The "Expr" name must match the key used by consumeRelatedObjects and readDefinitionV1.
    writeRelatedObject(condExpr, thisElement, writingContext, "Expr");
  }

  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // Unlike setExpression, this assignment neither registers this item as a listener nor fires a
    // change event.
    condExpr = (ExpressionInterface)riHolder.consumeObject("Expr");
  }

  /**
   * All the types of expressions we can accept here.
   */
  private static final Class[] VALID_EXPRESSION_TYPES = new Class[] {
    ExpressionInterface.class };

  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
    throws MetadataException {
    super.readDefinitionV1(thisElement, readingContext);
    // Accepts any ExpressionInterface found under the "Expr" subelement, as VALID_EXPRESSION_TYPES
    // lists.
    condExpr =
      (ExpressionInterface)v1_readItemUnderSubelement(
        thisElement,
        readingContext,
        "Expr",
        VALID_EXPRESSION_TYPES);
  }

  /**
   * super.clone leaves the clone pointing at the same expression. A BusinessModelResource
   * expression stays shared, and any other expression is copied and installed through
   * setExpression so the clone listens to its own copy.
   */
  public Object clone() throws CloneNotSupportedException {
    FilterItemImpl clone = (FilterItemImpl)super.clone();
    if (condExpr != null && !(condExpr instanceof BusinessModelResource)) {
      ExpressionInterface cloneExpr = (ExpressionInterface)condExpr.clone();
      try {
        clone.setExpression(cloneExpr);
      } catch (MetadataException e) {
        // Picks the most specific text available: the cause's message, else the cause's toString,
        // else this exception's message, else its toString. For example, a cause with a null
        // message yields the cause's toString.
        String msg =
          (e.getCause() == null
            ? (e.getMessage() == null ? e.toString() : e.getMessage())
            : (e.getCause().getMessage() == null
              ? e.getCause().toString()
              : e.getCause().getMessage()));
        CloneNotSupportedException c = new CloneNotSupportedException(msg);
        // Keeps the original MetadataException reachable as the cause of the clone failure.
        c.initCause(e);
        throw c;
      }
    }
    return clone;
  }

  protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
    super.accumulateReasonsItemItselfIsUnusable(reasons);
    // Only a missing expression is reported here; the inherited checks run first.
    if (condExpr == null)
      reasons.add(
        new Reason(
          this,
          2,
          16,
          "FilterItemNoExpression.fmt.txt",
          new String[] { getIdentityString()}));
  }

  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
    // Adds the expression even when it is null.
    intoList.add(condExpr);
  }

  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    // Swaps the expression through the inherited replace without moving listeners or firing a
    // change event.
    condExpr = (ExpressionInterface)replace(condExpr, oldObject, newObject);
  }

  public List getImmediateSubqueries() {
    return getImmediateSubqueries(condExpr, getModel());
  }

  /**
   * Finds every AbstractComparisonWithQueryResultsExpression reachable downward from the
   * expression and collects their non-null queries into an IdentityList.
   */
  private static List getImmediateSubqueries(ExpressionInterface inExpr, AbstractModel model) {
    IdentityList out = new IdentityList(1);

    // A non-null expression must be an AbstractModelItem, or this cast throws ClassCastException.
    AbstractModelItem exprItem = (AbstractModelItem)inExpr;
    if (exprItem != null) {
      List subqueryCompareExprs =
        exprItem.getRecursivelyReferencedItemsInDownwardDefinition(
          new Class[] {
            AbstractComparisonWithQueryResultsExpression.class },
          model,
          AbstractComparisonWithQueryResultsExpression.class);
      // The top expression is checked on its own too, so a filter whose whole condition is one
      // subquery comparison is covered.
      if (exprItem instanceof AbstractComparisonWithQueryResultsExpression)
        subqueryCompareExprs.add(exprItem);
      int count = subqueryCompareExprs.size();
      for (int i = 0; i < count; i++) {
        AbstractComparisonWithQueryResultsExpression expr =
          (AbstractComparisonWithQueryResultsExpression)subqueryCompareExprs.get(i);
        // Null entries and comparisons without a query are skipped.
        if (expr != null) {
          BusinessQuery query = expr.getQuery();
          if (query != null)
            out.add(query);
        }
      }
    }
    return out.toList();
  }

  /**
   * Returns true if the filter item contains a subquery that depends on the query asked about.
   */
  boolean isBasedOn(BusinessQuery query) {
    // Matches by identity and stops at the first hit. Only queries directly inside this filter's
    // comparisons count, not queries nested inside those queries.
    boolean found = false;
    List subqueries = getImmediateSubqueries(condExpr, getModel());
    int count = subqueries.size();
    for (int i = 0; i < count && !found; i++) {
      found = (subqueries.get(i) == query);
    }
    return found;
  }

  public List getCascades(boolean recursive) {
    List cascades = new ArrayList();
    // Only expressions implementing FilterCascadeContainer contribute cascades; any other
    // expression yields an empty list.
    if (condExpr != null && condExpr instanceof FilterCascadeContainer) {
      // The result list starts empty, so this drops only duplicates within the container's own
      // returned list.
      Utils.addButNoDuplicates(cascades, ((FilterCascadeContainer)condExpr).getCascades(recursive));
    }
    return cascades;
  }

  public void copyFrom(Object obj) throws MetadataException {
    // Delegates to the inherited _copyFrom.
    _copyFrom(obj);
  }

  public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
    return super.newLocalizableProperties(locale, this);
  }

  public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {
    super.setLocalizableProperties(locale, this, map);
  }

  public String getLocalizationPrependKey() {
    // Prefix under which this item's localizable properties are keyed.
    return "FilterItems";
  }

}
