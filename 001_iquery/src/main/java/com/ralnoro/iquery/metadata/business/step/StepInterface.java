package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;

/**
 * A step: one operation (a filter, a rank, a navigation, or a compound of steps) applied in
 * order to the members or rows of a data item or of a query axis. Steps refer to model
 * resources, which a model can replace, and notify their listeners when they change.
 */
@SASScope("ALL")
@SubjectToChange
public interface StepInterface extends ModelItem, BusinessModelResourceReferencer {
}
