package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;

/**
 * What every object of the business layer has: models, the items in them and the resources they
 * refer to. Such an object notifies its listeners of changes, identifies itself in messages, and
 * may be unresolved, that is built from partial metadata only.
 */
@SASScope("ALL")
@SubjectToChange
public interface Base extends PropertyChangeListenee {

    /**
     * Fired when the definition of the object has changed, so that what was computed from it
     * (queries, results) may differ.
     */
    @SASScope("ALL")
    public static final String EVENT_OBJECT_DEFINITION_CHANGED = "The definition of the object has changed";

    /**
     * @return a text that identifies this object in messages and logs.
     */
    @SASScope("ALL")
    public String getIdentityString();

    /**
     * @return true if this object was built from partial metadata (or none) and has not been
     *  resolved against the full metadata yet.
     */
    @SASScope("ALL")
    public boolean isUnresolved();
}
