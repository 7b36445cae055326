package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.List;

/**
 * A data selection whose rows are those of other data selections combined by a set operation
 * (union, intersection ...).
 */
@SASScope("ALL")
@SubjectToChange
public interface SetOperationDataSelection extends DataSelection {

    /** @return the data selections combined, in order */
    @SASScope("ALL")
    public List getDataSelections();

    /** @param dataSelections the data selections combined, in order */
    @SASScope("ALL")
    public void setDataSelections(List dataSelections);

    /** @return the set operation that combines them */
    @SASScope("ALL")
    public SetOperationType getSetOperation();

    /** @param operation the set operation that combines them */
    @SASScope("ALL")
    public void setSetOperation(SetOperationType operation);
}
