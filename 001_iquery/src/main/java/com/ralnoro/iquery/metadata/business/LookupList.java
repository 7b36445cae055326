/*
 * Holds a data item's fixed lookup as an ordered list of LookupValue objects, private to this
 * object. The getter hands out copies and the setter copies its input before firing
 * EVENT_VALUES_CHANGED, so callers can only change the list through that event. writeDefinition
 * saves the values under the group "LookupValues", consumeRelatedObjects reads them back under the
 * same group, and readDefinitionV1 reads the version 1 form. The reference walk, reference
 * replacement and clone all work on the same list.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The values offered for a data item are a fixed list of {@link LookupValue}s, each with the
 * text shown and the value used in the query.
 */
@SASScope("ALL")
@SubjectToChange
public class LookupList extends AbstractModelItem implements Lookup {

    /** Fired when the values change. */
    @SASScope("ALL")
    public static final String EVENT_VALUES_CHANGED = "The lookup values have changed";

    /**
     * Never null: every assignment in this class puts a new ArrayList here.
     */
    private List _values = new ArrayList();

    /**
     * Makes an empty list.
     */
    @SASScope("ALL")
    public LookupList() {
    }

    /**
     * @return the values ({@link LookupValue}), in order; a copy
     */
    @SASScope("ALL")
    public List getValuesList() {
        return new ArrayList(_values);
    }

    /**
     * @param values the values ({@link LookupValue}), in order
     */
    @SASScope("ALL")
    public void setValuesList(List values) {
        // A null argument gives an empty list. The event fires on every call, even when the new
        // values equal the old ones.
        _values = (values == null) ? new ArrayList() : new ArrayList(values);
        fireChangeEvent(EVENT_VALUES_CHANGED);
    }

    @Override
    protected String getDefinitionElementName() {
        return "LookupList";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The group name must match the one consumeRelatedObjects reads, or saved values come back
        // missing.
        writeRelatedObjects(_values, thisElement, writingContext, "LookupValues");
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _values = new ArrayList(riHolder.consumeObjects("LookupValues", LookupValue.class));
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        List values = v1_readItemListUnderSubelement(thisElement, readingContext, "LookupValues",
            new Class[] { LookupValue.class });
        // Same null-to-empty rule as setValuesList, but no change event is fired here while
        // reading.
        _values = (values == null) ? new ArrayList() : new ArrayList(values);
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Each value counts as a direct reference, so walks over the model reach every
        // LookupValue.
        intoList.addAll(_values);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_values, oldObject, newObject);
    }

    /**
     * Copies the list with copies of its values.
     */
    @Override
    @SASScope("ALL")
    public Object clone() throws CloneNotSupportedException {
        LookupList clone = (LookupList) super.clone();
        // A fresh list, sized to match, replaces the field so the clone never shares this list.
        // Each value is then cloned in turn, so editing a value in one list leaves the other
        // untouched; for example, two values give a new list of two copies.
        clone._values = new ArrayList(_values.size());
        for (int i = 0; i < _values.size(); i++) {
            clone._values.add(((LookupValue) _values.get(i)).clone());
        }
        return clone;
    }
}
