package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.util.List;

/**
 * The values offered for a data item are the distinct values of the item itself, read from its data source. The lookup holds no state, so one shared instance serves every data item.
 */
@SASScope("ALL")
@SubjectToChange
public class LookupByDataItem extends AbstractModelItem implements Lookup {

    /** The shared instance. */
    @SASScope("ALL")
    public static final LookupByDataItem VALUE = new LookupByDataItem();

    /**
     * Makes a lookup; {@link #VALUE} serves as well.
     */
    @SASScope("ALL")
    public LookupByDataItem() {
    }

    /**
     * The lookup holds no state, so it is its own copy.
     */
    @Override
    @SASScope("ALL")
    public Object clone() {
        // Returns the same instance rather than a new one, so a data item and its copy share one
        // lookup. This holds only while the class has no fields; a field added here would be
        // shared by every copy.
        return this;
    }

    @Override
    protected String getDefinitionElementName() {
        // The name of the element this lookup is written under when persisted.
        return "LookupByDataItem";
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // refers to nothing
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // refers to nothing
    }
}
