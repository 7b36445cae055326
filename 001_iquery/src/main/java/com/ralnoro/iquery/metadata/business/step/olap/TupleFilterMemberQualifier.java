package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.StringExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One member of the tuple a tuple filter ranks or compares by: a data item of the query (its
 * hierarchy) and the member of that hierarchy, given as an expression whose text is the unique
 * name of the member.
 */
@SASScope("ALL")
@SubjectToChange
public class TupleFilterMemberQualifier extends AbstractModelItem implements Cloneable {

    /** Fired when the member item changes. */
    @SASScope("ALL")
    public static final String EVENT_MEMBER_ITEM_CHANGED = "The member item has changed";
    /** Fired when the member expression changes. */
    @SASScope("ALL")
    public static final String EVENT_MEMBER_EXPRESSION_CHANGED = "The member expression has changed";

    private DataItem _memberItem;
    private StringExpression _memberExpression;

    /**
     * Makes an empty qualifier; used when it is read.
     */
    @SASScope("ALL")
    public TupleFilterMemberQualifier() {
    }

    /**
     * Makes a qualifier.
     * @param memberItem the data item whose hierarchy holds the member
     * @param memberExpression the expression giving the unique name of the member
     */
    @SASScope("ALL")
    public TupleFilterMemberQualifier(DataItem memberItem, StringExpression memberExpression) {
        // Fields are set directly, so unlike the setters the constructor fires no change event.
        _memberItem = memberItem;
        _memberExpression = memberExpression;
    }

    /**
     * @return the data item whose hierarchy holds the member
     */
    @SASScope("ALL")
    public DataItem getMemberItem() {
        return _memberItem;
    }

    /**
     * @param memberItem the data item whose hierarchy holds the member
     */
    @SASScope("ALL")
    public void setMemberItem(DataItem memberItem) {
        // The event fires on every call, even when the item is unchanged or null.
        _memberItem = memberItem;
        fireChangeEvent(EVENT_MEMBER_ITEM_CHANGED);
    }

    /**
     * @return the expression giving the unique name of the member
     */
    @SASScope("ALL")
    public StringExpression getMemberExpression() {
        return _memberExpression;
    }

    /**
     * @param memberExpression the expression giving the unique name of the member
     */
    @SASScope("ALL")
    public void setMemberExpression(StringExpression memberExpression) {
        _memberExpression = memberExpression;
        fireChangeEvent(EVENT_MEMBER_EXPRESSION_CHANGED);
    }

    @Override
    protected String getDefinitionElementName() {
        return "TupleFilterMemberQualifier";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The keys "MemberItem" and "MemberExpression" must match those consumeRelatedObjects
        // reads back.
        writeRelatedObject(_memberItem, thisElement, writingContext, "MemberItem");
        writeRelatedObject(_memberExpression, thisElement, writingContext, "MemberExpression");
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Read straight into the fields, so no change events fire while loading.
        _memberItem = (DataItem) riHolder.consumeObject("MemberItem");
        _memberExpression = (StringExpression) riHolder.consumeObject("MemberExpression");
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Null references are left out rather than added as null entries.
        if (_memberItem != null) {
            intoList.add(_memberItem);
        }
        if (_memberExpression != null) {
            intoList.add(_memberExpression);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Both references go through replace, so one call swaps whichever of them is the old
        // object.
        _memberItem = (DataItem) replace(_memberItem, oldObject, newObject);
        _memberExpression = (StringExpression) replace(_memberExpression, oldObject, newObject);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies both references; the data item stays shared with the copy, while the
        // expression gets its own clone so editing the copy's member leaves this one unchanged.
        TupleFilterMemberQualifier clone = (TupleFilterMemberQualifier) super.clone();
        if (_memberExpression != null) {
            clone._memberExpression = (StringExpression) _memberExpression.clone();
        }
        return clone;
    }

    /**
     * @return the member item label and the member unique name, e.g. "Year: [Time].[2004]"
     */
    @Override
    public String toString() {
        String memberText = null;
        if (_memberExpression != null) {
            // If the text cannot be produced, the expression's own toString is used instead.
            try {
                memberText = _memberExpression.getText();
            } catch (MetadataException e) {
                memberText = _memberExpression.toString();
            }
        }
        String itemText = (_memberItem == null) ? null : _memberItem.getLabel();
        // A missing item or member prints as "null", e.g. "null: [Time].[2004]".
        return itemText + ": " + memberText;
    }
}
