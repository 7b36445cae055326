/*
 * Holds an ordered list of filter conditions, each either a FilterItem or a nested rule set. The
 * conditions are joined by OR when the union flag is set and by AND otherwise, and a second flag
 * marks the set as post filters. mergeIntoFilterList appends filters to a caller's list, skipping
 * any whose expression text is already present. convertToFilterTree chains the conditions into
 * compound filters created on the sub-query. flattenFilterSetRuleItems and removePreOrPostFilters
 * return new sets built from copies, and the remaining methods copy, compare, print, and read or
 * write the set as XML.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FilterSetRuleItemsImpl  extends
AbstractModelItem
implements
  FilterSetRuleItems
{
 /**
  * True makes the items an OR group and false an AND group; both constructors and the XML readers
  * default it to false.
  */
 protected boolean _isUnion = false;
 /**
  * Entries are FilterItem objects or nested FilterSetRuleItems; the readers replace this whole
  * list, and size() tolerates it being null.
  */
 protected List _items = ListUtils.newList();
 /**
  * removePreOrPostFilters decides which leaves to drop from this flag, and writeDefinition writes
  * it only when true.
  */
 protected boolean _isPostFilters = false;

 private static final Logger _logger =
  Logger.getLogger(FilterSetRuleItemsImpl.class);

 private static final Logger _sessionLogger =
  Logger.getLogger("com.ralnoro.services.session.SessionService");

 /**
  * Copies the caller's list, so later changes to either list are not shared.
  */
 public FilterSetRuleItemsImpl(
   List items,
   boolean unionResults)
 {
  _isUnion = unionResults;
  _items = ListUtils.newList(items);
 }

 public FilterSetRuleItemsImpl()
 {
 }

 public int size()
 {
  if (_items == null) {
   return 0;
  } else {
   return _items.size();
  }
 }

 public boolean isUnionList()
 {
  return _isUnion;
 }

 /**
  * Returns a copy, so callers may modify the result without touching this set.
  */
 public List getList()
 {
  return ListUtils.newList(_items);
 }

 /**
  * Returns true if anything was appended to current. A union set with items becomes one OR tree
  * added as a single entry. An intersection set adds each item on its own, recursing into nested
  * sets and skipping null entries. A null set or null list adds nothing.
  */
 public static boolean mergeIntoFilterList(
   BusinessModel subQuery,
   List current,
   FilterSetRuleItems FSRIfilters)
 throws MetadataException
 {
  boolean isDirty = false;
  if (FSRIfilters == null) {

   // nothing to do.
   //
   return false;
  }

  List newFilters = FSRIfilters.getList();
  if (newFilters == null) {

   // nothing to do.
   // Again.
   //
   return false;
  }

  if (FSRIfilters.isUnionList() && newFilters.size() > 0) {

   // We have to add a single object that merges all the filters
   // in the given list together under an O.R.
   //
   FilterItem nestedFilters =
    convertToFilterTree(subQuery, FSRIfilters);

   if (nestedFilters != null &&
       _isUniqueFilter(current, nestedFilters))
   {
    current.add(nestedFilters);
    isDirty = true;
   }

  } else {

   for (int i = 0; i < newFilters.size(); i++) {
    Object item = newFilters.get(i);
    if (_mergeIntoFilterList(subQuery, current, item)) {
     isDirty = true;
    }
   }

  }

  return isDirty;
 }

 /**
  * Builds a left-leaning chain: with OR and items a, b, c, the first pass makes (a OR b), the
  * second ((a OR b) OR c), and that outer compound is returned. A single item comes back unchanged
  * with no compound created, and a null set or empty list gives null. Each compound is created by
  * subQuery and added to it.
  */
 public static FilterItem convertToFilterTree(
   BusinessModel subQuery,
   FilterSetRuleItems FSRIfilters)
 throws MetadataException
 {
  if (FSRIfilters == null) {

   // nothing to do.
   //
   return null;
  }

  List newFilters = FSRIfilters.getList();
  if (newFilters == null ||
      newFilters.size() == 0)
  {
   // Nothing to do.
   //
   return null;
  }

  // OK -- something to do.
  //
  ConditionalRelationType type = FSRIfilters.isUnionList()
   ? ConditionalRelationType.OR
   : ConditionalRelationType.AND;

  Object item = newFilters.get(0);
  FilterItem left = _convertToFilterTree(subQuery, item);
  for (int i = 1; i < newFilters.size(); i++) {
   item = newFilters.get(i);
   FilterItem right = _convertToFilterTree(subQuery, item);
   CompoundFilter compound = subQuery.newCompoundFilter();
   compound.setRelationType(type);
   compound.setLeftFilter(left);
   compound.setRightFilter(right);
   subQuery.addBusinessItem(compound);
   left = compound;
  }

  return left;
 }

 /**
  * Nested sets are converted recursively; anything else, null included, is logged and rejected
  * with a MetadataException.
  */
 private static FilterItem _convertToFilterTree(
   BusinessModel subQuery,
   Object condition)
 throws MetadataException
 {
  if (condition instanceof FilterItem) {
   return (FilterItem) condition;
  } else if (condition instanceof FilterSetRuleItemsImpl) {
   return convertToFilterTree(subQuery, (FilterSetRuleItems) condition);
  } else {
   String[] msgArgs = {
    FilterSetRuleItemsImpl.class.getName(),
    FilterItem.class.getName(),
    "" + condition,
    condition == null
     ? ""
     : "(" + condition.getClass().getName() + ")"
   };

   MessageFormatter msg =
    getMessageFormatter("FilterSetRuleItemsImpl.UnknownObjectType.fmt.txt",
    msgArgs);

   // The warning goes to the session logger when it accepts WARN, else to the class logger, and
   // only when the class logger accepts WARN; the exception is thrown either way.
   if (_logger.isEnabledFor(Level.WARN)) {
    if (_sessionLogger.isEnabledFor(Level.WARN)) {
     _sessionLogger.warn(msg.toString());
    } else {
     _logger.warn(msg.toString());
    }
   }

   throw new MetadataException(msg);
  }
 }

 /**
  * Same type dispatch as _convertToFilterTree, but a nested set is merged entry by entry rather
  * than turned into one tree, and a null condition is ignored instead of rejected.
  */
 private static boolean _mergeIntoFilterList(
   BusinessModel subQuery,
   List current,
   Object condition)
 throws MetadataException
 {
  boolean isDirty = false;

  if (condition instanceof FilterItem) {

   FilterItem filterItem = (FilterItem) condition;
   if (filterItem != null &&
       _isUniqueFilter(current, filterItem))
   {
    current.add(filterItem);
    isDirty = true;
   }

  } else if (condition instanceof FilterSetRuleItemsImpl) {

   isDirty = mergeIntoFilterList(subQuery, current, (FilterSetRuleItems) condition);

  } else {

   if (condition != null) {

    String[] msgArgs = {
     FilterSetRuleItemsImpl.class.getName(),
     FilterItem.class.getName(),
     "" + condition,
     condition == null
      ? ""
      : "(" + condition.getClass().getName() + ")"
    };

    MessageFormatter msg =
     getMessageFormatter("FilterSetRuleItemsImpl.UnknownObjectType.fmt.txt",
     msgArgs);

    if (_logger.isEnabledFor(Level.WARN)) {
     if (_sessionLogger.isEnabledFor(Level.WARN)) {
      _sessionLogger.warn(msg.toString());
     } else {
      _logger.warn(msg.toString());
     }
    }

    throw new MetadataException(msg);
   }

  }

  return isDirty;



 }

 /**
  * An item without an expression counts as not unique, so it is never added. Otherwise its
  * expression text is compared with that of each FilterItem in filters; an exact match means a
  * duplicate, and entries of other types are ignored.
  */
 private static boolean _isUniqueFilter(
   List filters,
   FilterItem item)
 throws MetadataException
 {
  StringExpressionUtil util = StringExpressionUtil.getInstance();
  ExpressionInterface expr = item.getExpression();
  if (expr == null) {
   return false;
  }

  String startText = util.getText(expr);
  for (int i = 0; i < filters.size(); i++) {
   Object obj = filters.get(i);
   if (obj instanceof FilterItem) {
    FilterItem filter = (FilterItem) obj;
    String itemText = util.getText(filter.getExpression());
    if (startText.compareTo(itemText) == 0) {
     return false;
    }
   }
  }

  return true;
 }

 /**
  * Adds the direct items only; nested sets are added as single objects without descending into
  * them.
  */
 protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
 {
  if (_items != null) {
   intoList.addAll(_items);
  }
 }

 protected void replaceDirectReferences(
   Object oldObject,
   Object newObject)
 {
  replaceInList(_items, oldObject, newObject);
 }

  /**
  * Replaces oldResource with newResource in the items of this object,
  * recursing into child objects.
  */
 public void replaceResource(
   BusinessModelResource oldResource,
   BusinessModelResource newResource,
   BusinessModel model)
 throws MetadataException
 {
  replaceResource(oldResource, newResource, model, true);
 }

 /**
  * An item whose replacement differs by same() is overwritten at its own index, keeping the order,
  * and moveListeningTo is called with the old and new item when both are ModelItems.
  */
 public void replaceResource(
   BusinessModelResource oldResource,
   BusinessModelResource newResource,
   BusinessModel model,
   boolean recursive)
 throws MetadataException
 {
  if (_items != null) {

   for (int i = 0; i < _items.size(); i++) {

    Object value = _items.get(i);
    Object newValue = Utils.replaceResource(value, oldResource, newResource, model, recursive);
    boolean valueSame = same(value, newValue);

    if (!valueSame) {
     
     _items.set(i, newValue);

     if (value instanceof ModelItem &&
                  newValue instanceof ModelItem) {
      moveListeningTo((ModelItem) value, (ModelItem) newValue);
     }


    }
   }
  }
 }


 /**
  * Nested FilterSetRuleItemsImpl entries are cloned recursively, while FilterItem and other
  * entries are shared by reference. The clone gets its own list, so adding or removing items there
  * leaves this set alone.
  */
 public Object clone()
 throws CloneNotSupportedException
 {
  FilterSetRuleItemsImpl clone = (FilterSetRuleItemsImpl) super.clone();

  List list = ListUtils.newList();
  Iterator iter = _items.iterator();
  while (iter.hasNext()) {
   Object entry = iter.next();
   if (entry instanceof FilterSetRuleItemsImpl) {
    entry = ((FilterSetRuleItemsImpl) entry).clone();
   }
   list.add(entry);
  }

  clone._items = list;

  return clone;
 }

 /**
  * Compares the union flag and the item lists but not the post-filters flag; hashCode leaves that
  * flag out too, so the two stay consistent.
  */
 public boolean equals(Object o)
 {
  return
   (o instanceof FilterSetRuleItemsImpl)
    ? (
      _isUnion == ((FilterSetRuleItemsImpl) o)._isUnion
      && _items.equals(((FilterSetRuleItemsImpl) o)._items)
      )
    : false;
 }

 public int hashCode()
 {
  return (_items == null ? 0 : _items.hashCode()) +
         (_isUnion ? 7 : 0) +
         getClass().hashCode();
 }

 /**
  * Union sets print in braces and intersections in brackets, with post: after the opening mark for
  * post filters. Business items show their intra-model ID. A null item prints nothing but keeps
  * its comma, so items with IDs a and b around a null print as [a,,b].
  */
 public String toString()
 {
  StringBuffer buffer = new StringBuffer();
  buffer.append(_isUnion ? '{' : '[');

  if (_isPostFilters) {
   buffer.append("post:");
  }

  for (int i = 0; i < _items.size(); i++) {
   Object item = _items.get(i);
   if (item != null) {
    String text;
    if (item instanceof BusinessItem) {
     text = ((BusinessItem)item).getIntraModelID();
    } else {
     text = item.toString();
    }
    buffer.append(text);
   }
   if (i < _items.size() - 1) {
    buffer.append(",");
   }
  }
  buffer.append(_isUnion ? '}' : ']');
  return buffer.toString();
 }

 /**
  * Flattens nested / duplicate Filter Rule Sets
  *
  * @param        rulesToFlatten The FilterSetRuleItems To Check/Flatten
  * @return        The flattened object
  */
 public static FilterSetRuleItems flattenFilterSetRuleItems(
   FilterSetRuleItems rulesToFlatten)
 {


  // Save original list type
  //
  boolean workingOnUnionList = rulesToFlatten.isUnionList();

  // The result is a new set whose post-filters flag is left false.
  List listOfFilterSetLists = rulesToFlatten.getList();

  // Each pass splices in the items of nested sets that have the same union flag, dropping nulls
  // and repeats, and recursively flattens sets of the other kind, keeping each as one entry. The
  // working list is replaced only when a pass spliced something, and passes repeat until one finds
  // nothing to splice, because spliced items can themselves be same-kind sets. For a union {a, {b,
  // c}, [d]}, pass one gives {a, b, c, [d]} and pass two ends the loop.
  boolean again = true;
  while (again) {
   again = false;


   List optimizedList = ListUtils.newList();

   // Step over the top level items
   //
   Iterator iter = listOfFilterSetLists.iterator();
   while (iter.hasNext()) {
    Object obj = iter.next();

    if (obj == null) {
     // Skip nulls
     continue;
    } else if (obj instanceof FilterSetRuleItems) {
     // Need to descend
     FilterSetRuleItems fsl = (FilterSetRuleItems) obj;

     // Union or Intersection?
     //
     boolean nestedUnionList = fsl.isUnionList();

     // AND inside AND, or OR inside OR, means the same as listing the items directly at this
     // level.
     if (workingOnUnionList == nestedUnionList) {
      again = true;

      // Descend into list
      //
      Iterator iter2 = fsl.getList().iterator();
      while (iter2.hasNext()) {
       Object item = iter2.next();
       if (item != null && !optimizedList.contains(item)) {
        optimizedList.add(item);
       }
      }
      continue;
     } else {
      // A set of the other kind stays a separate group, since merging AND and OR items would
      // change the meaning.
      fsl = flattenFilterSetRuleItems(fsl);
      optimizedList.add(fsl);
      continue;
     } // if it's the same type as we're on

    } else {
     // If not a FilterSetRuleItems, add
     //
     if (!optimizedList.contains(obj)) { optimizedList.add(obj); }

    } // else not a filter set rule items
   } // for each nested object in FilterSetRuleItems

   if (again) {
    listOfFilterSetLists = optimizedList;
   }

  } // while flattening the list


  // Set the new items
  FilterSetRuleItems filterSetList = new FilterSetRuleItemsImpl(listOfFilterSetLists, workingOnUnionList);

  return filterSetList;


 }

 /**
  * Returns a copy of the given rules with either the pre filters or the post filters removed.
  *
  * @param        rulesToSubset The initial rules to subset
  * @param        removePreFilters true - remove pre filters.  false - remove post filters.
  * @return        a new, flattened filter set rule items, or null if nothing remains.
  */
 public static FilterSetRuleItems removePreOrPostFilters(
   FilterSetRuleItems rulesToSubset,
   boolean removePreFilters)
 {
  if (rulesToSubset == null) {
   return null;
  }

  // Save which type of items we're starting with
  //
  boolean isPreList = !rulesToSubset.isPostFilters();
  List newList = new ArrayList(rulesToSubset.getList());
  // Walks backwards so that removing or replacing an entry does not shift indices still to be
  // visited.
  for (int index = newList.size() - 1; index >= 0; index--) {
   Object obj = newList.get(index);
   // If sublist, then descend, subset, and replace sublist
   //
   if (obj instanceof FilterSetRuleItems) {
    // A nested set is judged by its own post-filters flag; an empty result drops the entry,
    // otherwise the result takes the same position.
    FilterSetRuleItems fsl = (FilterSetRuleItems) obj;
    FilterSetRuleItems newFsl =  removePreOrPostFilters(fsl, removePreFilters);
    newList.remove(index);
    if (newFsl != null) {
     newList.add(index, newFsl);
    }
   } else if (obj != null) {
    // Leaves follow the flag of the set holding them. For a pre set [f1, post:[f2]] with
    // removePreFilters true, f1 is removed and the nested set keeps f2. Flattening the remaining
    // AND then yields [post:f2].
    if (isPreList == removePreFilters) {
     newList.remove(index);
    }
   } else {
    newList.remove(index);
   }
  } // end of loop through original list

  FilterSetRuleItems filterSetList = null;
  // When nothing is left the result is null rather than an empty set. Flattening returns an
  // unflagged set, so the post flag is applied afterwards, and only when pre filters were removed.
  if (!newList.isEmpty()) {
   filterSetList = new FilterSetRuleItemsImpl(newList, rulesToSubset.isUnionList());
   filterSetList = flattenFilterSetRuleItems(filterSetList);
   if (removePreFilters) {
    filterSetList.setPostFilters(true);
   }
  }
  return filterSetList;
 }


 protected void writeDefinition(
   Element thisElement,
   WritingContext writingContext)
 throws MetadataException
 {
  super.writeDefinition(thisElement, writingContext);

  setBooleanAttr(thisElement, "isUnionList", _isUnion,
                 false);

  // When the set is post filters, writingContext.adjustModelVersion is also called with
  // VERSION_93a.
  if (_isPostFilters) {
   setBooleanAttr(thisElement, "postFilters", _isPostFilters,
                  false);
   writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
  }


  writeRelatedObjects(_items, thisElement, writingContext, "Items");
 }

 public void consumeAttributes(
   AttributesProvider attrsProvider)
 throws SAXException
 {
  super.consumeAttributes(attrsProvider);
  // Missing attributes read as false, so input without postFilters loads as pre filters.
  _isUnion = attrsProvider.consumeBooleanAttr("isUnionList",
                                              false);
  _isPostFilters = attrsProvider.consumeBooleanAttr("postFilters", false);
 }

 public void consumeRelatedObjects(
   RelatedObjectListsHolder riHolder)
 throws SAXException
 {
  super.consumeRelatedObjects(riHolder);

  _items = riHolder.consumeObjects("Items");
 }

 protected void readDefinitionV1(
   Element thisElement,
   ReadingContext readingContext)
 throws MetadataException
 {
  // Reads no postFilters attribute, so the post flag keeps its current value; items are read with
  // FilterItem and FilterSetRuleItems as the allowed types.
  _isUnion = getBooleanAttr(thisElement, "isUnionList", false);
  _items = v1_readItemListUnderSubelement(
    thisElement,
    readingContext,
    "Items",
    new Class[] {
     FilterItem.class,
     FilterSetRuleItems.class
    });
 }

 protected String getDefinitionElementName()
 {
  return "FilterSetRuleItems";
 }

 public boolean isPostFilters()
 {
  return _isPostFilters;
 }

 public void setPostFilters(boolean isPostFilters)
 {
  this._isPostFilters = isPostFilters;
 }

}
