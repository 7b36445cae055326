package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;

import java.util.List;

/**
 * Helpers about the persisted state of model items.
 */
public final class PersistenceUtilities
{
    /** Search flags that let the resource search pass data items, filters and prompts. */
    private static final int SEARCH_THROUGH_ALL = 7;

    private PersistenceUtilities()
    {
    }

    /**
     * Tells whether a data item is unresolved: its definition could not be found when it was read,
     * or (if deep) one of the resources it is built on could not.
     * @param dataItem the data item
     * @param deep whether the resources below the item count too
     * @return true if unresolved
     */
    public static boolean isUnresolved(DataItem dataItem, boolean deep)
    {
        // A null item counts as resolved, so callers can pass the result of a lookup that found
        // nothing.
        if (dataItem == null) {
            return false;
        }
        // The item's own flag is checked first, so the resource search below only runs for items
        // whose own definition was found.
        if (dataItem.isUnresolved()) {
            return true;
        }
        if (!deep) {
            return false;
        }
        // The search flags also go through filters and prompts, so an unresolved resource under
        // any of them makes the item unresolved when deep.
        List resources = dataItem.getResources(BusinessModelResource.class, SEARCH_THROUGH_ALL);
        for (Object resource : resources) {
            // Resources that carry no identity have no resolved state and are passed over.
            if (resource instanceof ModelItemWithIdentity && ((ModelItemWithIdentity) resource).isUnresolved()) {
                return true;
            }
        }
        return false;
    }
}
