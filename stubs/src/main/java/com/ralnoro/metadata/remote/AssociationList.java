// Stand-in for the metadata server's list of associated objects: adding to or removing from it (re)associates.
package com.ralnoro.metadata.remote;

import java.util.Collection;
import java.util.Vector;

/**
 * The objects associated with an owner under one association name. A list obtained from an
 * object is live: adding or removing an element changes the association, and also the inverse
 * association of the element where the model has one (e.g. adding a Column to a table's Columns
 * sets the column's Table). A list made with {@code new} is a plain list.
 */
public class AssociationList<E> extends Vector<E>
{
    private static final long serialVersionUID = 1L;

    /** Receives the changes of a live list. */
    public interface Owner
    {
        void associationAdded(String name, Object element);

        void associationRemoved(String name, Object element);
    }

    private final transient Owner _owner;
    private final String _name;
    private int _state;

    public AssociationList()
    {
        this(null, null);
    }

    public AssociationList(Owner owner, String name)
    {
        _owner = owner;
        _name = name;
    }

    /** @return the association name, or null for a plain list */
    public String getAssociationName()
    {
        return _name;
    }

    /** @return the fill state of the list: 0 never filled, 1 filled (kept for the callers' bookkeeping) */
    public synchronized int getState()
    {
        return _state;
    }

    public synchronized void setState(int state)
    {
        _state = state;
    }

    /** Adds without telling the owner (used to keep inverse associations). */
    public synchronized void addQuietly(E element)
    {
        if (!contains(element))
            super.add(element);
    }

    /** Removes without telling the owner (used to keep inverse associations). */
    public synchronized boolean removeQuietly(Object element)
    {
        return super.removeElement(element);
    }

    @Override
    public synchronized boolean add(E element)
    {
        if (_owner != null && contains(element))
            return false;
        boolean out = super.add(element);
        if (_owner != null)
            _owner.associationAdded(_name, element);
        return out;
    }

    @Override
    public void add(int index, E element)
    {
        synchronized (this)
        {
            if (_owner != null && contains(element))
                return;
            super.insertElementAt(element, index);
        }
        if (_owner != null)
            _owner.associationAdded(_name, element);
    }

    @Override
    public synchronized void addElement(E element)
    {
        add(element);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c)
    {
        boolean changed = false;
        for (E e : c)
            changed |= add(e);
        return changed;
    }

    @Override
    public synchronized E set(int index, E element)
    {
        E old = super.set(index, element);
        if (_owner != null)
        {
            _owner.associationRemoved(_name, old);
            _owner.associationAdded(_name, element);
        }
        return old;
    }

    @Override
    public synchronized boolean remove(Object element)
    {
        boolean out = super.removeElement(element);
        if (out && _owner != null)
            _owner.associationRemoved(_name, element);
        return out;
    }

    @Override
    public synchronized E remove(int index)
    {
        E old = super.remove(index);
        if (_owner != null)
            _owner.associationRemoved(_name, old);
        return old;
    }

    @Override
    public synchronized boolean removeElement(Object element)
    {
        return remove(element);
    }

    @Override
    public synchronized void removeAllElements()
    {
        clear();
    }

    @Override
    public void clear()
    {
        Object[] old;
        synchronized (this)
        {
            old = toArray();
            super.removeAllElements();
        }
        if (_owner != null)
            for (Object o : old)
                _owner.associationRemoved(_name, o);
    }
}
