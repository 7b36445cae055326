package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * The business rule that makes the values offered by one filter depend on the values chosen for
 * another (a filter cascade).
 */
@SASScope("ALL")
@SubjectToChange
public interface FilterCascadeRule extends BusinessRule, FilterCascadeInterface {
}
