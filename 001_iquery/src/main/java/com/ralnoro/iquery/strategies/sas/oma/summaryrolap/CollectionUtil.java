package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small list helpers of the summary ROLAP steps.
 */
final class CollectionUtil
{
    private CollectionUtil()
    {
    }

    /**
     * Gets the last element of a list.
     *
     * @param list the list, may be null.
     * @return the last element, or null for a null or empty list.
     */
    static Object lastElement(List list)
    {
        // Null and empty lists both give null, so a null result cannot tell them apart from a list
        // whose last element is null.
        return (list == null || list.isEmpty()) ? null : list.get(list.size() - 1);
    }

    /**
     * Copies a list without its last element.
     *
     * @param list the list, may be null.
     * @return a new list, empty for a null or empty list.
     */
    static List exceptLast(List list)
    {
        List copy = new ArrayList();
        if (list != null && !list.isEmpty())
        {
            // subList is only a view of the list; addAll copies its elements, so the result does
            // not follow later changes to the list.
            copy.addAll(list.subList(0, list.size() - 1));
        }
        return copy;
    }

    /**
     * Copies a collection into a new list.
     *
     * @param collection the collection, may be null.
     * @return a new list with the same elements in iteration order.
     */
    static List newArrayList(Collection collection)
    {
        // The result is always a new list, so callers may change it without touching the
        // collection.
        return (collection == null) ? new ArrayList() : new ArrayList(collection);
    }
}
