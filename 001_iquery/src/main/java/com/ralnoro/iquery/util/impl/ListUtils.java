package com.ralnoro.iquery.util.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Factory of the lists that the model classes keep and hand out: plain array lists, and
 * copy-on-write lists for lists that are read while other threads may change them.
 */
public final class ListUtils
{
  private ListUtils()
  {
  }

  /**
   * @return a new, empty array list
   */
  public static <T> List<T> newList()
  {
    return new ArrayList<T>();
  }

  /**
   * @param initialCapacity the initial capacity
   * @return a new, empty array list with room for initialCapacity elements
   */
  public static <T> List<T> newList(int initialCapacity)
  {
    // A negative capacity becomes 0 here, whereas the ArrayList constructor would throw.
    return new ArrayList<T>(Math.max(initialCapacity, 0));
  }

  /**
   * @param elements the elements to copy, may be null for an empty list
   * @return a new array list holding the elements in their iteration order
   */
  public static <T> List<T> newList(Collection<? extends T> elements)
  {
    // The copy is taken once, so later changes to elements do not reach the returned list.
    return (elements == null) ? new ArrayList<T>() : new ArrayList<T>(elements);
  }

  /**
   * @return a new, empty copy-on-write list
   */
  public static <T> List<T> newCOWList()
  {
    return new COWList<T>();
  }

  /**
   * @param initialCapacity the expected number of elements (a copy-on-write list needs no room
   *        ahead, so it only has to be valid)
   * @return a new, empty copy-on-write list
   */
  public static <T> List<T> newCOWList(int initialCapacity)
  {
    // A negative capacity is still rejected, matching what an ArrayList would do. The value is
    // otherwise unused.
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
    }
    return new COWList<T>();
  }

  /**
   * @param elements the elements to copy, may be null for an empty list
   * @return a new copy-on-write list holding the elements in their iteration order
   */
  public static <T> List<T> newCOWList(Collection<? extends T> elements)
  {
    COWList<T> out = new COWList<T>();
    if (elements != null) {
      out.addAll(elements);
    }
    return out;
  }

  /**
   * A copy-on-write list whose iterators walk a snapshot of the list, as those of
   * CopyOnWriteArrayList do, but also write through: set, remove and add of a list iterator
   * change the list itself (and not the snapshot being walked).
   */
  private static final class COWList<E> extends CopyOnWriteArrayList<E>
  {
    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<E> iterator()
    {
      // Plain iteration also uses the write-through iterator, so Iterator.remove works instead of
      // throwing as it does on CopyOnWriteArrayList.
      return new WriteThroughIterator(0);
    }

    @Override
    public ListIterator<E> listIterator()
    {
      return new WriteThroughIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index)
    {
      return new WriteThroughIterator(index);
    }

    /**
     * Iterates over the snapshot taken at creation; the cursor and the offset between the
     * snapshot and the list are kept so that writes land on the right element of the list.
     */
    private final class WriteThroughIterator implements ListIterator<E>
    {
      private final Object[] _snapshot;
      private int _cursor;
      /** Index in the snapshot of the element last returned, -1 if none. */
      private int _lastReturned = -1;
      /** How far the list index of a snapshot element has moved through this iterator's writes. */
      private int _offset;

      WriteThroughIterator(int index)
      {
        // The snapshot is taken once, so changes made later by other threads are not seen while
        // walking.
        _snapshot = toArray();
        // The index may equal the length, which places the cursor after the last element.
        if (index < 0 || index > _snapshot.length) {
          throw new IndexOutOfBoundsException("Index: " + index);
        }
        _cursor = index;
      }

      public boolean hasNext()
      {
        return _cursor < _snapshot.length;
      }

      @SuppressWarnings("unchecked")
      public E next()
      {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // After next, the element last returned sits just before the cursor.
        _lastReturned = _cursor;
        return (E) _snapshot[_cursor++];
      }

      public boolean hasPrevious()
      {
        return _cursor > 0;
      }

      @SuppressWarnings("unchecked")
      public E previous()
      {
        if (!hasPrevious()) {
          throw new NoSuchElementException();
        }
        // After previous, the element last returned sits at the cursor.
        _lastReturned = --_cursor;
        return (E) _snapshot[_cursor];
      }

      public int nextIndex()
      {
        return _cursor;
      }

      public int previousIndex()
      {
        return _cursor - 1;
      }

      public void remove()
      {
        int listIndex = checkedListIndex();
        COWList.this.remove(listIndex);
        // An element returned by next lies before the cursor, so removing it moves every element
        // still ahead down by one place in the list.
        if (_lastReturned < _cursor) {
          _offset--;
        }
        _lastReturned = -1;
      }

      public void set(E e)
      {
        COWList.this.set(checkedListIndex(), e);
      }

      public void add(E e)
      {
        // cursor + offset is where the next snapshot element now sits in the list, so the new
        // element goes just before it, as ListIterator.add requires.
        COWList.this.add(_cursor + _offset, e);
        // Every snapshot element ahead of the cursor has moved up one place in the list.
        _offset++;
        // As the ListIterator contract requires, set or remove straight after add throw
        // IllegalStateException.
        _lastReturned = -1;
      }

      private int checkedListIndex()
      {
        // There is no element to write to before next or previous, or after remove or add.
        if (_lastReturned < 0) {
          throw new IllegalStateException();
        }
        int listIndex = _lastReturned + _offset;
        // The check is by identity, so the write only goes ahead if the list still holds the very
        // object the snapshot returned at that place. A change by another thread that moves
        // elements throws instead of writing to the wrong one.
        if (listIndex >= size() || get(listIndex) != _snapshot[_lastReturned]) {
          throw new ConcurrentModificationException();
        }
        return listIndex;
      }
    }
  }
}
