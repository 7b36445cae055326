package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.physical.StoredProcess;

/**
 * The business rule that runs a stored process before the queries of a model, for example to
 * build the tables they read.
 */
@SASScope("ALL")
@SubjectToChange
public interface RunStoredProcess extends BusinessRule {

    /** @return the stored process to run, or null if none is set */
    @SASScope("ALL")
    public StoredProcess getStoredProcess();
}
