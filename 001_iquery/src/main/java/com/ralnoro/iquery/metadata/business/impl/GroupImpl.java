/*
 * Keeps a list of model objects of one group type and listens to each object in the list. setItems
 * and remove change the list, fire EVENT_ITEMS_CHANGED, and start or stop listening to match.
 * contains can also search nested groups. replaceResource swaps items in place and moves the
 * listening with them. The type and the items are written as XML and read back through
 * consumeAttributes and consumeRelatedObjects.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The business group of a model: a labelled list of objects of the model, of one
 * {@link BusinessGroup.Type}.
 */
public class GroupImpl extends AbstractLocalizableBusinessModelObject implements BusinessGroup {

    /** Fired when the objects of the group change. */
    public static final String EVENT_ITEMS_CHANGED = "The items of the group have changed";

    /**
     * This default stays when a read group has no groupType attribute, since consumeAttributes
     * sets the type only if one is present.
     */
    private BusinessGroup.Type _type = BusinessGroup.Type.GROUPED_MEASURES;
    /**
     * setItems keeps this list free of nulls and repeats. The group listens to every object in it.
     */
    private List<BusinessModelObject> _items = new ArrayList<BusinessModelObject>();

    /**
     * Makes an empty group; used when it is read.
     */
    public GroupImpl() {
    }

    /**
     * Makes an empty group of a model.
     * @param model the model
     * @param type the kind of group
     */
    public GroupImpl(AbstractBusinessModel model, BusinessGroup.Type type) {
        super(model);
        _type = type;
    }

    public BusinessGroup.Type getType() {
        return _type;
    }

    public List<BusinessModelObject> getItems() {
        // The result is a copy, so changing it neither changes the group nor fires an event.
        return new ArrayList<BusinessModelObject>(_items);
    }

    public void setItems(List<BusinessModelObject> items) throws MetadataException {
        changeableCheck();
        // The new list is built before _items is touched, so refusing an item leaves the group
        // unchanged. For example, [a, null, a, b] becomes [a, b], and a null argument empties the
        // group.
        List<BusinessModelObject> newItems = new ArrayList<BusinessModelObject>();
        if (items != null) {
            for (BusinessModelObject item : items) {
                if (item == this) {
                    throw new MetadataException(getMessageFormatter("GroupImpl.GroupContainsItself.fmt.txt",
                        new Object[] { getIdentityString() }));
                }
                if (item != null && !newItems.contains(item)) {
                    newItems.add(item);
                }
            }
        }
        // Listening moves from the old items to the new ones before the event fires, so the group
        // hears changes only from the items it holds.
        removeListeningTo(_items);
        _items = newItems;
        listenTo(_items);
        fireChangeEvent(EVENT_ITEMS_CHANGED);
    }

    /**
     * Removes an object from the group, as when it is removed from the model.
     * @param item the object
     */
    public void remove(BusinessModelObject item) {
        // Nothing happens and no event fires when the object is not in the group.
        if (_items.remove(item)) {
            removeListeningTo(item);
            fireChangeEvent(EVENT_ITEMS_CHANGED);
        }
    }

    public List<BusinessGroup> getContainedGroups() {
        List<BusinessGroup> out = new ArrayList<BusinessGroup>();
        for (BusinessModelObject item : _items) {
            // Only direct items that are groups are returned, not groups nested deeper.
            if (item instanceof BusinessGroup) {
                out.add((BusinessGroup) item);
            }
        }
        return out;
    }

    public boolean contains(BusinessModelObject object, boolean recursive) {
        // The direct items are checked first. With recursive set, each nested group is searched in
        // turn, also recursively, and the search stops at the first match.
        boolean found = _items.contains(object);
        if (!found && recursive) {
            for (BusinessGroup group : getContainedGroups()) {
                if (group.contains(object, true)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
        return newLocalizableProperties(locale, this);
    }

    public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {
        setLocalizableProperties(locale, this, map);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
        // Items are replaced by index, so each replacement keeps its position. The listener moves
        // from the old item to the new one.
        for (int i = 0; i < _items.size(); i++) {
            BusinessModelObject oldItem = _items.get(i);
            BusinessModelObject newItem = (BusinessModelObject) Utils.replaceResource(oldItem, oldResource, newResource, model, recursive);
            // Getting the same instance back means the item had nothing to replace.
            if (newItem != oldItem) {
                moveListeningTo(oldItem, newItem);
                _items.set(i, newItem);
            }
        }
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "GRP_";
    }

    @Override
    protected String getDefinitionElementName() {
        return "Group";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Records VERSION_93a with the writing context for a model that holds a group.
        writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
        // The type is written as its enum constant name, which consumeAttributes reads back with
        // valueOf.
        setAttr(thisElement, "groupType", _type.name());
        writeRelatedObjects(_items, thisElement, writingContext, "Items");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String type = attrsProvider.consumeAttr("groupType");
        if (type != null) {
            try {
                _type = BusinessGroup.Type.valueOf(type);
            } catch (IllegalArgumentException e) {
                // An unknown type name ends the read with a SAXException wrapping the cause.
                SAXException se = new SAXException(e);
                throw se;
            }
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The read items go into a new ArrayList because remove and replaceResource change the
        // list in place. They are listened to just as setItems does.
        _items = new ArrayList<BusinessModelObject>(riHolder.consumeObjects("Items", BusinessModelObject.class));
        listenTo(_items);
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_items);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_items, oldObject, newObject);
    }
}
