package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * An ordered list that holds each object at most once, where "the same object" means the same
 * instance (==), not equal objects. Adding an object already held does nothing. Not
 * synchronized.
 */
public class IdentityList {

    /** The objects, in the order they were first added. */
    private final ArrayList _items;
    /** The same objects, for lookups by identity. */
    private final IdentityHashMap _index;

    /**
     * Makes an empty list.
     */
    public IdentityList() {
        this(10);
    }

    /**
     * Makes an empty list.
     * @param initialCapacity the number of objects expected
     */
    public IdentityList(int initialCapacity) {
        // Math.max keeps a zero or negative capacity from reaching the constructors, which throw
        // IllegalArgumentException on a negative one.
        _items = new ArrayList(Math.max(initialCapacity, 1));
        _index = new IdentityHashMap(Math.max(initialCapacity, 1));
    }

    /**
     * Makes a list holding the given objects, each once.
     * @param objects the objects, in order
     */
    public IdentityList(List objects) {
        // A null list gives the default capacity, and addAll then adds nothing.
        this(objects == null ? 10 : objects.size());
        addAll(objects);
    }

    /**
     * Adds an object at the end unless this list already holds that instance.
     * @param object the object to add
     * @return true if it was added, false if it was already held
     */
    public boolean add(Object object) {
        boolean added = false;
        if (!_index.containsKey(object)) {
            // The value is non-null so that remove can tell a held object from one that is absent.
            // _index and _items always hold the same instances.
            _index.put(object, Boolean.TRUE);
            _items.add(object);
            added = true;
        }
        return added;
    }

    /**
     * Adds each object of the list that this list does not hold yet, in order.
     * @param objects the objects to add; null adds nothing
     * @return true if at least one object was added
     */
    public boolean addAll(List objects) {
        boolean changed = false;
        if (objects != null) {
            for (int i = 0, size = objects.size(); i < size; i++) {
                // Uses |= rather than ||, so add runs for every element even after one has been
                // added.
                changed |= add(objects.get(i));
            }
        }
        return changed;
    }

    /**
     * @param object an object
     * @return true if this list holds that instance
     */
    public boolean contains(Object object) {
        return _index.containsKey(object);
    }

    /**
     * @param index a position, from 0
     * @return the object at that position
     */
    public Object get(int index) {
        return _items.get(index);
    }

    /**
     * Removes an instance from the list.
     * @param object the object to remove
     * @return true if it was held
     */
    public boolean remove(Object object) {
        boolean removed = false;
        if (_index.remove(object) != null) {
            // The list is scanned by == rather than calling ArrayList.remove(Object). That call
            // matches by equals and could remove a different, equal instance.
            for (int i = 0, size = _items.size(); i < size; i++) {
                if (_items.get(i) == object) {
                    _items.remove(i);
                    break;
                }
            }
            removed = true;
        }
        return removed;
    }

    /**
     * @return the number of objects held
     */
    public int size() {
        return _items.size();
    }

    /**
     * @return a new list of the objects held, in order
     */
    public List toList() {
        return new ArrayList(_items);
    }

    @Override
    public String toString() {
        return _items.toString();
    }
}
