/*
 * Maps each filter set member to the rule items that apply to it, keeping insertion order. put,
 * remove and clear keep listener registration on members and rule items in step with the map, and
 * each fires a change event per entry. replaceResource swaps resources inside keys and values, and
 * merges the rules of two members that become the same key. The remaining methods copy, compare,
 * print, and read or write the map as XML under RulesMap.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FilterSetRulesImpl  extends
AbstractModelItem
implements
  FilterSetRules
{
 /**
  * Keys are FilterSetMember objects and values FilterSetRuleItems; iteration follows insertion
  * order, which toString and getMembers preserve.
  */
 protected LinkedHashMap _map = new LinkedHashMap();

 /**
  * Listens to the key when it is a PropertyChangeListenee and always to the value, stops listening
  * to a replaced value, and fires one change event carrying the new and old values. Returns the
  * previous value, or null.
  */
 public Object put(
   FilterSetMember key,
   FilterSetRuleItems value)
 {
  Object old = _map.put(key, value);

  if (key instanceof PropertyChangeListenee) {
   listenTo((PropertyChangeListenee)key);
  }

  if (old instanceof ModelItem) {
   removeListeningTo((ModelItem) old);
  }

  listenTo(value);
  fireChangeEvent(this.getListeners(), key, "filterset member rule changed",
                  value, old);

  return old;
 }

 public FilterSetRuleItems get(
   FilterSetMember key)
 {
  return (FilterSetRuleItems)_map.get(key);
 }

 public boolean containsMember(
   FilterSetMember key)
 {
  return _map.containsKey(key);
 }

 public FilterSetMember[] getMembers()
 {
  return ((FilterSetMember[]) _map.keySet().toArray(new FilterSetMember[_map.size()]));
 }

 /**
  * Reads the old value before removing so it can be unregistered and reported as the event's old
  * value; a key with no entry still fires an event with a null old value.
  */
 public FilterSetRuleItems remove(
   FilterSetMember key)
 {
  Object old = _map.get(key);

  if (key instanceof ModelItem) {
   removeListeningTo((ModelItem)key);
  }
  if (old instanceof ModelItem) {
   removeListeningTo((ModelItem)old);
  }

  _map.remove(key);
  fireChangeEvent(this.getListeners(), key, "filterset member rule changed", null, old);
  return (FilterSetRuleItems)old;
 }

 /**
  * Removing through remove() means each entry is unregistered and reported before the map is
  * emptied.
  */
 public void clear()
 {
  Set keys = _map.keySet();
  // Iterate over a copy, since remove() modifies the map
  for (Iterator iter = new ArrayList(keys).iterator();
       iter.hasNext(); /* NoOp */)
  {
   Object key = iter.next();
   remove((FilterSetMember)key);
  }
  _map.clear();
 }

 public boolean isEmpty()
 {
  return _map.isEmpty();
 }

 /**
  * The clone gets a new map holding cloned rule items, while the member keys are shared with this
  * object.
  */
 public Object clone()
 throws CloneNotSupportedException
 {
  FilterSetRulesImpl clone = (FilterSetRulesImpl) super.clone();
  clone._map = new LinkedHashMap();

  Iterator iter = _map.keySet().iterator();
  while (iter.hasNext()) {
   Object key = iter.next();
   Object obj = _map.get(key);
   if (obj instanceof FilterSetRuleItems) {
    obj = ((FilterSetRuleItems) obj).clone();
   }
   clone._map.put(key, obj);
  }

  return clone;
 }

 public boolean equals(Object o)
 {
  return
   (o instanceof FilterSetRulesImpl)
   ? (
     _map.equals(((FilterSetRulesImpl)o)._map)
     )
   : false;
 }

 /**
  * Depends only on the map contents and the class, matching equals, which compares the maps.
  */
 public int hashCode()
 {
  return (_map == null ? 0 : _map.hashCode()) +
         getClass().hashCode();
 }

 /**
  * Prints member:rules pairs separated by commas, using each member's intra-model ID; keys that
  * are not BusinessModelObjects are skipped. An ID containing brackets, braces, a colon or a
  * comma, the delimiters of the rule item text, is wrapped in double quotes with inner quotes
  * escaped.
  */
 public String toString()
 {
  StringBuffer buffer = new StringBuffer();

  Set keys = _map.keySet();
  Iterator iter = keys.iterator();

  while (iter.hasNext()) {
   Object key = iter.next();
   if (key != null && key instanceof FilterSetMember) {
    String text = null;
    if (key instanceof BusinessModelObject) {
     text = ((BusinessModelObject)key).
      getIntraModelID();
    }

    if (text != null) {
     if (text.indexOf('[') > -1 ||
         text.indexOf(']') > -1 ||
         text.indexOf('{') > -1 ||
         text.indexOf('}') > -1 ||
         text.indexOf(':') > -1 ||
         text.indexOf(',') > -1)
     {
      text = "\""+text.replace("\"", "\\\"")+"\"";
     }

     buffer.append(text);
     buffer.append(":");
     FilterSetMember member = (FilterSetMember)key;
     FilterSetRuleItems list = get(member);
     if (list instanceof FilterSetRuleItemsImpl) {
      text = ((FilterSetRuleItemsImpl)list).toString();
     }
     buffer.append(text);

     if (iter.hasNext() && buffer.length() > 0) {
      buffer.append(",");
     }
    }
   }
  }

  return buffer.toString();
 }

 /**
  * Collects member keys and, for each value, that value's own directly referenced items rather
  * than the value itself, so the rule items' contents are reported at this level.
  */
 protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
 {
  if (_map != null) {

   Iterator iter = _map.keySet().iterator();
   while (iter.hasNext()) {
    Object key = iter.next();
    if (key instanceof AbstractModelItem) {
     Utils.accumulate(intoList, key);
    }

    Object obj = _map.get(key);
    if (obj instanceof AbstractModelItem) {
     AbstractModelItem bmi = (AbstractModelItem) obj;
     Utils.accumulate(intoList, bmi.getDirectlyReferencedItemsInDownwardDefinition());
    }
   }
  }
 }

 protected void replaceDirectReferences(
   Object oldObject,
   Object newObject)
 {
  replaceInJavaMap(_map, oldObject, newObject);
 }

 /**
  * Replaces oldResource with newResource in the keys and values of this
  * object, recursing into child objects.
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
  * Loops over a copy of the keys because entries are removed and re-added inside the loop. Key and
  * value each pass through Utils.replaceResource, and an entry where both are unchanged is
  * skipped. A changed key removes the old entry with an event reporting its value as old; the new
  * entry is then put with an event reporting its value as new.
  */
 public void replaceResource(
   BusinessModelResource oldResource,
   BusinessModelResource newResource,
   BusinessModel model,
   boolean recursive)
 throws MetadataException
 {
  if (_map != null) {
   // Iterate over a copy, since the map is modified in the loop
   Iterator iter = new ArrayList(_map.keySet()).iterator();
   while (iter.hasNext()) {
    Object key = iter.next();
    Object newKey = Utils.replaceResource(key, oldResource, newResource, model, recursive);

    Object value = _map.get(key);
    Object newValue = Utils.replaceResource(value, oldResource, newResource, model, recursive);

    boolean keySame = same(key, newKey);
    boolean valueSame = same(value, newValue);
    if (keySame && valueSame) {
     continue;
    }

    // Listen to the objects we'll put into our map
    //
    if (!keySame) {
     if (key instanceof ModelItem && newKey instanceof ModelItem) {
      moveListeningTo((ModelItem)key, (ModelItem)newKey);
     }
     _map.remove(key);
     fireChangeEvent(this.getListeners(), key, "filterset member rule changed", null, value);
    }
    if (!valueSame) {
     if (value instanceof ModelItem && newValue instanceof ModelItem) {
      moveListeningTo((ModelItem)value, (ModelItem)newValue);
     }
    }

    // If two filterset items collapse into one, then merge the values together
    //
    if (!keySame && _map.containsKey(newKey)) {
     FilterSetRuleItems currentValue = (FilterSetRuleItems)_map.get(newKey);
     List newRuleItems = new ArrayList();
     newRuleItems.add(currentValue);
     newRuleItems.add(newValue);

     // Creating a nested set "[ a, [b] ]" makes sense....
     // We would rather have it be a "flat" set -- "[a,b]"
     boolean isUnion = false;
     FilterSetRuleItemsImpl newValuePreFlatten = new FilterSetRuleItemsImpl(newRuleItems, isUnion);
     newValue = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(newValuePreFlatten);

    }

    // An unchanged or already present key keeps its position in the order, while a new key is
    // appended at the end.
    _map.put(newKey, newValue);
    fireChangeEvent(this.getListeners(), newKey, "filterset member rule changed", newValue, null);

   }

  }
 }

 protected void writeDefinition(
   Element thisElement,
   WritingContext writingContext)
 throws MetadataException
 {
  super.writeDefinition(thisElement, writingContext);

  writeForeignObjectUnderNewSubelement(
    _map,
    thisElement,
    writingContext,
    "RulesMap");
 }

 public void consumeRelatedObjects(
   RelatedObjectListsHolder riHolder)
 throws SAXException
 {
  super.consumeRelatedObjects(riHolder);

  // Assigns the map read from RulesMap directly, without the listener registration or events that
  // put performs.
  _map =
   (LinkedHashMap)
   riHolder.consumeForeignObject("RulesMap");
 }

 protected void readDefinitionV1(
   Element thisElement,
   ReadingContext readingContext)
 throws MetadataException
 {
  _map = readLinkedHashMapUnderSubelementV1(
    thisElement,
    readingContext,
    "RulesMap", // name of subelement
    new Class[] {
     FilterSetMember.class // types of allowed key objects
    }, new Class[] {
     FilterSetRuleItems.class // types of allowed value objects
    });
 }

 /**
  * Expects RulesMap, then LinkedHashMap, then EntryList holding Entry elements, each with Key and
  * Value subelements read with the allowed key and value types. A missing level yields an empty
  * map. Entries keep document order, and a repeated key keeps its last value.
  */
 private static final LinkedHashMap readLinkedHashMapUnderSubelementV1(
   Node parentNode,
   ReadingContext readingContext,
   String subelementName,
   Class[] allowedKeyTypes,
   Class[] allowedValueTypes)
 throws MetadataException
 {
  LinkedHashMap out = new LinkedHashMap();

  Element subelement = getFirstSubelementNamed(parentNode, subelementName);
  if (subelement != null) {
   Element hashMapElement =
    getFirstSubelementNamed(subelement, "LinkedHashMap");

   if (hashMapElement != null) {
    Element entryListElement =
     getFirstSubelementNamed(hashMapElement, "EntryList");

    if (entryListElement != null) {
     List entryElements =
      getSubelementsNamed(entryListElement, "Entry");

     int entryCount = entryElements.size();
     for (int i = 0; i < entryCount; ++i) {
      Element entryElement =
       (Element) entryElements.get(i);

      AbstractModelItem key =
       v1_readItemUnderSubelement(
         entryElement,
         readingContext,
         "Key",
         allowedKeyTypes);

      AbstractModelItem value =
       v1_readItemUnderSubelement(
         entryElement,
         readingContext,
         "Value",
         allowedValueTypes);

      out.put(key, value);
     }

    }
   }
  }

  return out;
 }

 protected String getDefinitionElementName()
 {
  return "FilterSetRules";
 }

}
