package com.ralnoro.iquery.execution.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A run of consecutive elements of a {@link BasicFileBackedList}: the unit that is written to
 * and read back from the list's file.
 */
public class Chunk implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int _number;
    /**
     * The chunk is serialized as a whole, so every element must be serializable or performSave
     * fails.
     */
    private final List<Object> _elements;
    /**
     * Not written to the file, so a chunk read back always starts clean.
     */
    private transient boolean _dirty;

    /**
     * Creates an empty chunk.
     *
     * @param number the 0-based number of the chunk in its list
     * @param capacity the number of elements the chunk holds at most
     */
    public Chunk(int number, int capacity) {
        _number = number;
        // The capacity is only the initial list size. The chunk itself never refuses an element,
        // so the owning list decides when a chunk is full.
        _elements = new ArrayList<Object>(capacity);
    }

    /**
     * Returns the number of the chunk in its list.
     *
     * @return the 0-based chunk number
     */
    public int getNumber() {
        return _number;
    }

    /**
     * Returns the number of elements in the chunk.
     *
     * @return the size
     */
    public int getSize() {
        return _elements.size();
    }

    /**
     * Returns an element.
     *
     * @param index the 0-based index within the chunk
     * @return the element
     */
    public Object get(int index) {
        return _elements.get(index);
    }

    /**
     * Replaces an element.
     *
     * @param index the 0-based index within the chunk
     * @param element the new element
     * @return the element it replaced
     */
    public Object set(int index, Object element) {
        // Marks the chunk changed even when the new element equals the old one, so the chunk is
        // rewritten on its next save.
        _dirty = true;
        return _elements.set(index, element);
    }

    /**
     * Appends an element.
     *
     * @param element the element
     */
    public void add(Object element) {
        _dirty = true;
        _elements.add(element);
    }

    /**
     * Tells whether the chunk was changed since it was loaded or saved.
     *
     * @return true if changed
     */
    public boolean isDirty() {
        return _dirty;
    }

    /**
     * Marks the chunk as saved (or freshly loaded).
     */
    public void setClean() {
        _dirty = false;
    }
}
