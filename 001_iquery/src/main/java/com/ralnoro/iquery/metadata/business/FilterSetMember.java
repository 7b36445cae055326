package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

/**
 * Interface to define object that can act as filterset members
 *
 */
@SASScope
public interface FilterSetMember {
}
