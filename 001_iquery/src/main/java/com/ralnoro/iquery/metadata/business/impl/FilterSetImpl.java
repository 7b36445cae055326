/*
 * Defines a business-model filter set that holds one FilterSetRules object mapping filter set
 * members to their rule items. Both constructors and readDefinitionV1 create or load that object
 * and register this set as its listener. setFilterSetRuleItems puts or removes a member's entry.
 * The rules are written and read under the "PreQueryRules" element, and clone gives each copy its
 * own rules object.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FilterSetImpl extends AbstractBusinessModelObject implements FilterSet {

  /**
   * The constructors and readDefinitionV1 never leave this null. consumeRelatedObjects,
   * replaceResource and replaceDirectReferences can assign null, so the methods below check for
   * it.
   */
  private FilterSetRules _filterSetRules = null;

  FilterSetImpl(AbstractBusinessModel businessModel) throws MetadataException {
    super(businessModel);
    // Create the filter set rules obj
    _filterSetRules = new FilterSetRulesImpl();
    // Registering as listener lets changes in the rules reach this filter set.
    _filterSetRules.addListener(this);

  }

  public FilterSetImpl() {
    // Create the filter set rules obj
    _filterSetRules = new FilterSetRulesImpl();
    _filterSetRules.addListener(this);

  }

  protected String getDefaultIDPrefix() {
    return "FS_";
  }

  public FilterSetRules getFilterSetRules() throws MetadataException {
   // Returns the live rules object, not a copy.
   return  _filterSetRules;
  }
  
  public FilterSetRuleItems getFilterSetRuleItems(FilterSetMember filterSetMember)
    throws MetadataException {
    // Returns null when no rules object is present, before any lookup.
    if (_filterSetRules == null)
      return null;// If the obj hasnt been set, return null

    return _filterSetRules.get(filterSetMember);

  }

  /**
   * A null or empty ruleItems removes the member's entry. Anything else is stored for the member,
   * replacing any earlier entry.
   */
  public void setFilterSetRuleItems(FilterSetMember filterSetMember, FilterSetRuleItems ruleItems)
    throws MetadataException {

    boolean remove = false;
    // if the ruleItems is null or empty, remove from the rules
    if (ruleItems == null || ruleItems.size() == 0)
      remove = true;

    if (remove) {
      // Nothing to remove when no rules object is present.
      if (_filterSetRules == null)
        return;
      _filterSetRules.remove(filterSetMember);

      // if the map is now empty, clear it.
      if (_filterSetRules.isEmpty())
        _filterSetRules.clear();

    } else {
      // A rules object lost through replacement or related-object loading is recreated and
      // listened to before storing.
      if (_filterSetRules == null) {
        _filterSetRules = new FilterSetRulesImpl();
        _filterSetRules.addListener(this);
      }
      _filterSetRules.put(filterSetMember, ruleItems);
    }

  }

  /**
   * Only a null rules object is reported, with reason codes 2 and 108; an existing but empty rules
   * object produces no reason.
   */
  protected void accumulateReasonsItemItselfIsUnusable(List reasons) {

    if (_filterSetRules == null)
      reasons.add(
        new Reason(
          this,
          2,
          108,
          "FilterSetImpl.NoFilterSetRulesDefinedForFilterSet.fmt.txt", //$NON-NLS-1$
          new String[] { getIdentityString()}));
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
    changeableCheck();
    // Unlike FilterItemImpl, no listener is moved and no change event is fired when the rules
    // object changes.
    _filterSetRules =
      (FilterSetRules) Utils.replaceResource(_filterSetRules, oldResource, newResource, model, recursive);

  }


  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
    // Adds the rules object even when it is null.
    intoList.add(_filterSetRules);
  }

  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    _filterSetRules =(FilterSetRules) replace(_filterSetRules, oldObject, newObject);
  }

  public Object clone() throws CloneNotSupportedException {
    FilterSetImpl newFilterSet = (FilterSetImpl) super.clone();
    if (_filterSetRules != null) {
      // Copying the rules keeps the clone from sharing the original's map, and the copy reports
      // changes to the clone rather than the original.
      newFilterSet._filterSetRules = (FilterSetRules) _filterSetRules.clone();
      newFilterSet._filterSetRules.addListener(newFilterSet);
    }
    
    return newFilterSet;
  }

  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
    throws MetadataException {
    super.readDefinitionV1(thisElement, readingContext);

    // Detaches from the old rules first so it stops notifying this set once replaced.
    if (_filterSetRules != null)
      _filterSetRules.removeListener(this);
    _filterSetRules =
      (FilterSetRules) v1_readItemUnderSubelement(
        thisElement,
        readingContext,
        "PreQueryRules",
        new Class[] { FilterSetRules.class });
    // A missing "PreQueryRules" subelement leaves an empty rules object instead of null.
    if (_filterSetRules == null)
      _filterSetRules = new FilterSetRulesImpl();
    _filterSetRules.addListener(this);
  }

  protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

      // The "PreQueryRules" name must match the key read by readDefinitionV1 and
      // consumeRelatedObjects.
      writeRelatedObject(_filterSetRules, thisElement, writingContext, "PreQueryRules");
  }

  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // Assigned directly; this set is not registered as a listener on the loaded rules.
    _filterSetRules = (FilterSetRules)riHolder.consumeObject("PreQueryRules");
  }
  
  protected String getDefinitionElementName() {
    return "FilterSet";
  }

 

}
