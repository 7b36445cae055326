package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * An item that can take part in associations of an {@link AssociationMatrix}: a data item or a
 * filter item. Associations tell which items may be used together in a query.
 */
@SASScope("ALL")
@SubjectToChange
public interface AssociationItem {
}
