package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.util.List;

/**
 * The values offered for a data item are the values of an item of a query. Such a lookup
 * cannot be persisted.
 */
@SASScope("ALL")
@SubjectToChange
public class LookupByQuery extends AbstractModelItem implements Lookup {

    private BusinessQuery _query;
    private DataItem _valuesItem;

    /**
     * Makes a lookup on a query.
     * @param query the query that gives the values
     * @param valuesItem the item of the query whose values are offered
     */
    @SASScope("ALL")
    public LookupByQuery(BusinessQuery query, DataItem valuesItem) {
        _query = query;
        _valuesItem = valuesItem;
    }

    /** @return the query that gives the values */
    @SASScope("ALL")
    public BusinessQuery getQuery() {
        return _query;
    }

    /** @return the item of the query whose values are offered */
    @SASScope("ALL")
    public DataItem getValuesItem() {
        return _valuesItem;
    }

    /**
     * The copy refers to the same query and item.
     */
    @Override
    @SASScope("ALL")
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the query and the values item with this lookup, as the method comment
        // says. Replacing a reference on one copy afterwards leaves the other copy's field
        // unchanged.
        return super.clone();
    }

    @Override
    protected String getDefinitionElementName() {
        return "LookupByQuery";
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // A null values item is left out of the referenced items rather than added as null.
        if (_valuesItem != null) {
            intoList.add(_valuesItem);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Only the values item is reported and replaced. The query is never among the referenced
        // items, so a replacement never swaps the query.
        _valuesItem = (DataItem) replace(_valuesItem, oldObject, newObject);
    }
}
