package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.util.Comparator;

/**
 * Orders mediators by the resolution order of the type of their resources: the mediators of
 * servers come before those of libraries, tables and columns. Mediators of no known type come
 * first.
 */
public class MediatedResourceResolutionComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        int out;
        ExternalResourceType type1 = getType(o1);
        ExternalResourceType type2 = getType(o2);
        // Equal types, including both unknown, compare as 0.
        if (type1 == type2) {
            out = 0;
        } else if (type1 == null) {
            out = -1;
        } else if (type2 == null) {
            out = 1;
        } else {
            // Enum compareTo follows the declaration order of ExternalResourceType, so that order
            // sets the resolution order.
            out = type1.compareTo(type2);
        }
        return out;
    }

    private static ExternalResourceType getType(Object mediator) {
        return (mediator instanceof BasicResourceReplacementMediator) ? ((BasicResourceReplacementMediator) mediator).getObjectType() : null;
    }
}
