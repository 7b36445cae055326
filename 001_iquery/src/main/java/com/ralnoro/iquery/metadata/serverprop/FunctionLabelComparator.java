package com.ralnoro.iquery.metadata.serverprop;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Orders functions by label, as a collator of the default locale compares them, then by ID.
 */
final class FunctionLabelComparator implements Comparator<Function>, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final FunctionLabelComparator INSTANCE = new FunctionLabelComparator();

    private FunctionLabelComparator()
    {
    }

    /**
     * @return the comparator
     */
    static FunctionLabelComparator getInstance()
    {
        return INSTANCE;
    }

    public int compare(Function f1, Function f2)
    {
        // The collator is fetched on every call, so the default locale at the time of each
        // comparison decides the order of labels.
        int result = Collator.getInstance().compare(f1.getLabel(), f2.getLabel());
        if (result == 0) {
            String id1 = f1.getID();
            String id2 = f2.getID();
            // Labels that compare equal fall back to the ID. A null ID sorts before any other ID,
            // and two null IDs compare equal.
            result = (id1 == null) ? ((id2 == null) ? 0 : -1) : ((id2 == null) ? 1 : id1.compareTo(id2));
        }
        return result;
    }
}
