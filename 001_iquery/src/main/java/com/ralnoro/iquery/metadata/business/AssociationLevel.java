package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

/**
 * The level at which associations of an {@link AssociationMatrix} are asked for.
 */
@SASScope("ALL")
public enum AssociationLevel {
    /** Only the matrix-wide defaults; no individual association is listed at this level. */
    DEFAULT,
    /** The associations that were set one by one for an item. */
    USER_SET
}
