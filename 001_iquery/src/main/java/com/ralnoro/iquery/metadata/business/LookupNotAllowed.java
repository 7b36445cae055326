package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.util.List;

/**
 * No values are offered for a data item. The lookup holds no state, so the shared instance may serve every data item.
 */
@SASScope("ALL")
@SubjectToChange
public class LookupNotAllowed extends AbstractModelItem implements Lookup {

    /** The shared instance. */
    @SASScope("ALL")
    public static final LookupNotAllowed VALUE = new LookupNotAllowed();

    /**
     * Makes a lookup; {@link #VALUE} serves as well.
     */
    @SASScope("ALL")
    public LookupNotAllowed() {
    }

    /**
     * The lookup holds no state, so it is its own copy.
     */
    @Override
    @SASScope("ALL")
    public Object clone() {
        // Returns the same instance, so every data item and its copy share one lookup. This holds
        // only while the class has no fields.
        return this;
    }

    @Override
    protected String getDefinitionElementName() {
        // The name of the element this lookup is written under when persisted.
        return "LookupNotAllowed";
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
