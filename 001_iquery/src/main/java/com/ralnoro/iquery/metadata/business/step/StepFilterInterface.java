package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A step that filters, with an action type that tells how its result is combined with the
 * result of the steps before it: 0 INITIAL, 1 APPEND, 2 PREPEND, 3 INSERT, 4 DIFFERENCE,
 * 5 INTERSECT, 6 SPECIAL, 7 UNION.
 */
@SASScope("ALL")
@SubjectToChange
public interface StepFilterInterface extends StepInterface {

    /**
     * @return the action type of the step.
     */
    @SASScope("ALL")
    public int getActionType();

    /**
     * @param actionType the action type of the step; out-of-range values are reset to 0.
     */
    @SASScope("ALL")
    public void setActionType(int actionType);
}
