package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.List;

/**
 * An object that can tell whether it may be used in a query, and if not, why.
 */
@SASScope("ALL")
@SubjectToChange
public interface UsabilityInterface {

    /**
     * @return true if the object may be used in a query.
     */
    @SASScope("ALL")
    public boolean isUsableInQuery();

    /**
     * @return the reasons the object may not be used in a query; empty if it may.
     */
    @SASScope("ALL")
    public List<Reason> getReasonsUnusable();
}
