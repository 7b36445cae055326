package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * This rule allows the user to define whether or not an item will be drilled through.
 */
@SASScope("ALL")
@SubjectToChange
public interface DrillThroughToDetail extends BusinessRule {
    /**
     * Event identifier corresponds to when the switch specifying that the "Is drill through allowed" has changed.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_IS_DRILL_THROUGH_ALLOWED_CHANGED =
        "The \"Is drill-through allowed\" value has changed.";

    /** Get the "drill through allowed" switch state.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isDrillThroughAllowed();

    /** Set the "drill through allowed" switch state.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setIsDrillThroughAllowed(boolean isDrillThroughAllowed) throws MetadataException;
}
