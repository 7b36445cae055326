package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item selected into a business query, with the role it plays in the result, how its
 * values are formatted, and how the data sources of the item are joined to the others.
 * <p>
 * The query listens to its selected items: changing the role or the format type fires a change
 * event that the query passes on.
 */
@SASScope("ALL")
@SubjectToChange
public class SelectedItem extends AbstractModelItem {

    /** Format type: values are returned formatted (the default). */
    @SASScope("ALL")
    public static final int FORMAT_TYPE_FORMATTED = 0;
    /** Format type: values are returned unformatted. */
    @SASScope("ALL")
    public static final int FORMAT_TYPE_UNFORMATTED = 1;

    /** Join behavior: join the data sources of the item to the matching rows only (the default). */
    @SASScope("ALL")
    public static final int JOIN_BEHAVIOR_MATCHING = 0;
    /** Join behavior: the data sources of the item take no part in widening the joins. */
    @SASScope("ALL")
    public static final int JOIN_BEHAVIOR_NONE = 3;
    /** Join behavior: keep all rows of the data sources of the item. */
    @SASScope("ALL")
    public static final int JOIN_BEHAVIOR_ALL = 4;

    /** Event fired when the role changes. */
    private static final String EVENT_ROLE_CHANGED = BusinessQuery.EVENT_RESULT_ITEM_ROLE_CHANGED;
    /** Event fired when the format type changes. */
    private static final String EVENT_FORMAT_TYPE_CHANGED = "The format type of a selected item has changed";

    private DataItem _item;
    /**
     * Null means no role yet. A null role is written as no attribute and read back as null.
     */
    private Role _role;
    /**
     * The format type and join behavior are plain ints and are not checked against the constants.
     * Any int given is stored and written as it stands.
     */
    private int _formatType = FORMAT_TYPE_FORMATTED;
    /**
     * There is no setter. The join behavior changes only when it is read from the joinBehavior
     * attribute.
     */
    private int _joinBehavior = JOIN_BEHAVIOR_MATCHING;

    /**
     * Makes an empty selected item, filled in when it is read from XML.
     */
    @SASScope("ALL")
    public SelectedItem() {
    }

    /**
     * Selects a data item with no role yet.
     * @param item the data item selected
     */
    @SASScope("ALL")
    public SelectedItem(DataItem item) {
        // The item has no role until setRole is called.
        this(item, null);
    }

    /**
     * Selects a data item in a role.
     * @param item the data item selected
     * @param role the role of the item in the result
     */
    @SASScope("ALL")
    public SelectedItem(DataItem item, Role role) {
        this(item, role, FORMAT_TYPE_FORMATTED);
    }

    /**
     * Selects a data item in a role with a format type.
     * @param item the data item selected
     * @param role the role of the item in the result
     * @param formatType {@link #FORMAT_TYPE_FORMATTED} or {@link #FORMAT_TYPE_UNFORMATTED}
     */
    @SASScope("ALL")
    public SelectedItem(DataItem item, Role role, int formatType) {
        _item = item;
        _role = role;
        // The join behavior keeps its default, JOIN_BEHAVIOR_MATCHING.
        _formatType = formatType;
    }

    /**
     * @return the data item selected
     */
    @SASScope("ALL")
    public DataItem getItem() {
        return _item;
    }

    /**
     * @return the role of the item in the result, or null if it has none
     */
    @SASScope("ALL")
    public Role getRole() {
        return _role;
    }

    /**
     * Sets the role of the item and notifies the listeners if it changed.
     * @param role the new role
     */
    @SASScope("ALL")
    public void setRole(Role role) {
        Role oldRole = _role;
        // The field is set before the event fires, so listeners that call getRole see the new
        // role.
        _role = role;
        // Identity comparison is enough because each role is a single constant. Setting the same
        // role again fires nothing.
        if (oldRole != role) {
            fireChangeEvent(EVENT_ROLE_CHANGED, oldRole, role);
        }
    }

    /**
     * @return {@link #FORMAT_TYPE_FORMATTED} or {@link #FORMAT_TYPE_UNFORMATTED}
     */
    @SASScope("ALL")
    public int getFormatType() {
        return _formatType;
    }

    /**
     * Sets whether the values of the item are returned formatted and notifies the listeners if it
     * changed.
     * @param formatType {@link #FORMAT_TYPE_FORMATTED} or {@link #FORMAT_TYPE_UNFORMATTED}
     */
    @SASScope("ALL")
    public void setFormatType(int formatType) {
        int oldFormatType = _formatType;
        _formatType = formatType;
        // The old and new values go into the event as Integer objects, old first.
        if (oldFormatType != formatType) {
            fireChangeEvent(EVENT_FORMAT_TYPE_CHANGED, Integer.valueOf(oldFormatType), Integer.valueOf(formatType));
        }
    }

    /**
     * @return how the data sources of the item are joined: {@link #JOIN_BEHAVIOR_MATCHING},
     *  {@link #JOIN_BEHAVIOR_ALL} or {@link #JOIN_BEHAVIOR_NONE}
     */
    @SASScope("ALL")
    public int getJoinBehavior() {
        return _joinBehavior;
    }

    @Override
    protected String getDefinitionElementName() {
        return "SelectedItem";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // An attribute equal to its default (null role, formatted, matching join) is left out when
        // writing. Reading restores the same defaults, so a round trip keeps every value.
        setEnumAttr(thisElement, "role", _role, null);
        setIntAttr(thisElement, "formatType", _formatType, FORMAT_TYPE_FORMATTED);
        setIntAttr(thisElement, "joinBehavior", _joinBehavior, JOIN_BEHAVIOR_MATCHING);
        writeRelatedObject(_item, thisElement, writingContext, "Item");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Reading assigns the fields directly and fires no change events.
        _role = Role.consumeValue(attrsProvider, "role", null);
        _formatType = attrsProvider.consumeIntAttr("formatType", FORMAT_TYPE_FORMATTED);
        _joinBehavior = attrsProvider.consumeIntAttr("joinBehavior", JOIN_BEHAVIOR_MATCHING);
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A related object under "Item" that is not a DataItem fails here with a
        // ClassCastException.
        _item = (DataItem) riHolder.consumeObject("Item");
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // A selected item with no data item reports no references.
        if (_item != null) {
            intoList.add(_item);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Only the data item is a reference. The role, format type and join behavior stay as they
        // are.
        _item = (DataItem) replace(_item, oldObject, newObject);
    }

    @Override
    public String toString() {
        // The role is shown by its persistent form, and the join behavior is left out.
        return "SelectedItem[" + _item + ", " + (_role == null ? null : _role.getPersistentForm())
            + ", formatType=" + _formatType + "]";
    }
}
