package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A resource that business model objects refer to and that a model can replace by another, such
 * as a qualified column or a qualified level. Two resources are the same resource when they are
 * equal.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessModelResource extends Base, UsabilityInterface {
}
