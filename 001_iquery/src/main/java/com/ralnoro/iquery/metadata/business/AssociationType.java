package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

/**
 * The kind of association that links one association item to another in an
 * {@link AssociationMatrix}. Persisted by its name.
 */
@SASScope("ALL")
public enum AssociationType {
    /** The two items are not associated. */
    NONE,
    /** The target item depends on the source item: it may only be used together with it. */
    DEPENDENT
}
