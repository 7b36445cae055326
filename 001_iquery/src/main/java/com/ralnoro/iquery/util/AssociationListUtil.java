package com.ralnoro.iquery.util;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the association lists of metadata objects. Such a list is live and shared with
 * other threads, so callers iterate over copies taken while holding the list's lock.
 */
public final class AssociationListUtil
{
    private AssociationListUtil()
    {
    }

    /**
     * Copies the elements of an association list.
     * @param list the list, may be null
     * @return a new list of its elements, empty for null
     */
    public static List get(AssociationList list)
    {
        if (list == null) {
            return new ArrayList();
        }
        // The list's own lock is held while copying, so changes made under the same lock cannot
        // interleave. The copy can then be iterated without the lock.
        synchronized (list) {
            return new ArrayList(list);
        }
    }

    /**
     * Copies a list if it is an association list; any other list is returned as it is.
     * @param list the list, may be null
     * @return a copy of an association list, the list itself otherwise, empty for null
     */
    public static List getCopyIfASL(List list)
    {
        if (list == null) {
            return new ArrayList();
        }
        if (list instanceof AssociationList) {
            return get((AssociationList) list);
        }
        // Other lists are not copied, so changes made through the result reach the caller's list.
        return list;
    }

    /**
     * Makes a plain association list with the elements of another, to be set on a new owner
     * (such as the notes of a map carried over to the transformation that replaces it).
     * @param newOwner the object the copy is meant for
     * @param list the list to copy, may be null
     * @return the copy
     */
    public static AssociationList copy(Transformation newOwner, AssociationList list)
    {
        AssociationList out = new AssociationList();
        // A null owner throws before any element is copied.
        if (newOwner == null) {
            throw new IllegalArgumentException("newOwner");
        }
        // get takes the source list's lock. A null source gives an empty copy.
        out.addAll(get(list));
        return out;
    }
}
