/*
 * Pairs a prompt definition with a set of prompt values as a value object. Equality, hashing and
 * printing all derive from these two fields, and equals and hashCode accept null in either field.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Locale;

final class CascadeRuleItemImpl implements CascadeRuleItem {
   CascadeRuleItemImpl(PromptDefinitionInterface prompt, PromptValuesInterface values) {
      this._prompt = prompt;
      this._promptValues = values;
   }

   public PromptValuesInterface getPromptValues() {
      return this._promptValues;
   }

   public PromptDefinitionInterface getPrompt() {
      return this._prompt;
   }

   public boolean equals(Object obj) {
      boolean result = false;
      if(obj instanceof CascadeRuleItemImpl) {
         CascadeRuleItemImpl cri = (CascadeRuleItemImpl)obj;
         if((this._prompt == null && cri._prompt == null || this._prompt != null && this._prompt.equals(cri._prompt)) && (this._promptValues == null && cri._promptValues == null || this._promptValues != null && this._promptValues.equals(cri._promptValues))) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Adds the field hashes onto 11, so equal items hash alike; an item with both fields null
    * hashes to 11.
    */
   public int hashCode() {
      int hasCode = 11;
      hasCode += this._prompt != null?this._prompt.hashCode():0;
      hasCode += this._promptValues != null?this._promptValues.hashCode():0;
      return hasCode;
   }

   /**
    * Unlike equals, this needs both fields to be non-null and a values object that has a prompt
    * group. The group label is taken in the JVM default locale.
    */
   public String toString() {
      return "[" + this._prompt.getPromptName() + "," + this._promptValues.getPromptGroup().getPromptGroupLabel(Locale.getDefault()) + "]";
   }

   private PromptDefinitionInterface _prompt;
   private PromptValuesInterface _promptValues;
}
