/*
 * Holds one cascade rule: a triggering item plus ordered lists of dependent items and dependent
 * filters. The add methods keep each list free of nulls and of duplicates as judged by equals. The
 * getters hand out read-only views over the live lists, so callers see later additions but cannot
 * modify the lists. Dependent-item lookup relies on CascadeRuleItemImpl comparing its prompt and
 * values by equality.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class CascadeRuleImpl implements CascadeRule {
   protected CascadeRuleImpl(CascadeRuleItem item) {
      this._item = item;
      this._dependentItems = new ArrayList();
      this._dependentFilters = new ArrayList();
   }

   public CascadeRuleItem getItem() {
      return this._item;
   }

   public Collection getDependentFilters() {
      return Collections.unmodifiableCollection(this._dependentFilters);
   }

   public Collection getDependentItems() {
      return Collections.unmodifiableCollection(this._dependentItems);
   }

   /**
    * A temporary item is built only for comparison. List.contains matches it by equals against the
    * stored items, so no stored instance has to be the same object.
    */
   public boolean hasDependentItemFor(PromptDefinitionInterface prompt, PromptValuesInterface promptValue) {
      return this._dependentItems.contains(new CascadeRuleItemImpl(prompt, promptValue));
   }

   public boolean containsDependentFilter(CascadableFilter filter) {
      return this._dependentFilters.contains(filter);
   }

   protected void addDependentItem(CascadeRuleItem item) {
      if(item != null && !this._dependentItems.contains(item)) {
         this._dependentItems.add(item);
      }

   }

   /**
    * A duplicate is ignored even when an index is given, so an item already present keeps its old
    * position. An index outside 0..size throws IndexOutOfBoundsException.
    */
   protected void addDependentItem(int index, CascadeRuleItem item) {
      if(item != null && !this._dependentItems.contains(item)) {
         this._dependentItems.add(index, item);
      }

   }

   protected void addDependentFilter(CascadableFilter filter) {
      if(filter != null && !this._dependentFilters.contains(filter)) {
         this._dependentFilters.add(filter);
      }

   }

   protected void addDependentFilter(int index, CascadableFilter filter) {
      if(filter != null && !this._dependentFilters.contains(filter)) {
         this._dependentFilters.add(index, filter);
      }

   }

   /**
    * Requires a non-null item; each list prints through its own toString.
    */
   public String toString() {
      StringBuffer output = new StringBuffer();
      output.append("CascadeRuleItem: " + this._item.toString() + "\n");
      output.append("DependentItems: " + this._dependentItems + "\n");
      output.append("DependentFilters: " + this._dependentFilters + "\n");
      return output.toString();
   }

   private CascadeRuleItem _item;
   private List _dependentItems;
   private List _dependentFilters;
}
