package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The cascade rules of a query, in the order they were added; each rule is held once.
 */
public class CascadeRuleSetImpl implements CascadeRuleSet {

    /**
     * Rules are kept in the order added. Duplicates are kept out by identity in addCascade, not by
     * equals, so two distinct but equal rules are both held.
     */
    private final List _rules = new ArrayList();

    /**
     * Makes an empty set.
     */
    public CascadeRuleSetImpl() {
    }

    /**
     * A read-only view of the rules, backed by the set.
     */
    public Collection getRules() {
        return Collections.unmodifiableCollection(_rules);
    }

    /**
     * Finds the rule whose item is the given prompt with the given values.
     */
    public CascadeRule getRuleBasedOn(PromptDefinitionInterface promptDefinition, PromptValuesInterface promptValues) {
        CascadeRuleItemImpl wanted = new CascadeRuleItemImpl(promptDefinition, promptValues);
        CascadeRule out = null;
        // The loop stops at the first match, so the earliest added rule with an equal item wins.
        // The result is null when no rule matches.
        for (Iterator it = _rules.iterator(); it.hasNext() && out == null;) {
            CascadeRule rule = (CascadeRule) it.next();
            if (wanted.equals(rule.getItem())) {
                out = rule;
            }
        }
        return out;
    }

    /**
     * Adds a rule unless the set holds it already; null is ignored.
     * @param rule the rule
     */
    public void addCascade(CascadeRule rule) {
        // A null rule and a rule already held are both ignored without any signal to the caller.
        if (rule != null && !containsRule(rule)) {
            _rules.add(rule);
        }
    }

    /**
     * Adds each rule of a collection that the set does not hold yet.
     * @param rules the rules ({@link CascadeRule})
     */
    public void addAllCascadeRules(Collection rules) {
        if (rules != null) {
            for (Iterator it = rules.iterator(); it.hasNext();) {
                addCascade((CascadeRule) it.next());
            }
        }
    }

    /** True if the set holds that very rule. */
    private boolean containsRule(CascadeRule rule) {
        // This compares by identity with a linear scan, so adding n rules one by one costs about
        // n²/2 comparisons.
        for (int i = 0; i < _rules.size(); i++) {
            if (_rules.get(i) == rule) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "CascadeRuleSet" + _rules;
    }
}
