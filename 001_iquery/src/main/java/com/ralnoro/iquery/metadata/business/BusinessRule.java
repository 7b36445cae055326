package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A business rule: an object of a business model that governs how queries on the model are
 * built, such as a join, a governing rule, a drill-through or a set of required data sources.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessRule extends BusinessModelObject {
}
