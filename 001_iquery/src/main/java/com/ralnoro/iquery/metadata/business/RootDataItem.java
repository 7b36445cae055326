package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A data item defined in its own right (by its expression), as opposed to a reference to a data
 * item of another model. New data items of a model are root data items.
 */
@SASScope("ALL")
@SubjectToChange
public interface RootDataItem extends DataItem {
}
