package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * Where the values offered for a data item (for example in a filter prompt) come from: the
 * values of the item itself ({@link LookupByDataItem}), a fixed list ({@link LookupList}), a
 * query ({@link LookupByQuery}), or none ({@link LookupNotAllowed}).
 */
@SASScope("ALL")
@SubjectToChange
public interface Lookup extends ModelItem, Cloneable {

    /**
     * @return a copy of this lookup, which the copy of a data item can own
     * @throws CloneNotSupportedException if it cannot be copied
     */
    @SASScope("ALL")
    public Object clone() throws CloneNotSupportedException;
}
