package com.ralnoro.iquery.execution.util;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A list that keeps its elements in memory until it holds more than a threshold, and from
 * then on pages them out to a file-backed list.
 *
 * @param <E> the element type
 */
public class SmartFileBackedList<E> extends AbstractList<E> implements FileBackedListInterface<E> {

    private static final Logger _logger = Logger.getLogger(SmartFileBackedList.class);

    private final FileBackedListInterface<E> _fileBackedList;
    private final int _pageOutThreshold;
    /**
     * This starts as an in-memory list. After paging out it is the file-backed list itself, so
     * every operation goes to the file from then on.
     */
    private List<E> _list = new ArrayList<E>();
    private boolean _pagedOut;

    /**
     * Creates an empty list.
     *
     * @param fileBackedList the list that takes the elements once the threshold is passed
     * @param pageOutThreshold the number of elements kept in memory at most
     */
    public SmartFileBackedList(FileBackedListInterface<E> fileBackedList, int pageOutThreshold) {
        _fileBackedList = fileBackedList;
        _pageOutThreshold = pageOutThreshold;
    }

    /**
     * Tells whether the elements were paged out to the file.
     *
     * @return true once the threshold was passed
     */
    public boolean isPagedOut() {
        return _pagedOut;
    }

    @Override
    public int size() {
        return _list.size();
    }

    @Override
    public E get(int index) {
        return _list.get(index);
    }

    @Override
    public E set(int index, E element) {
        return _list.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        _list.add(index, element);
        // modCount is raised so that the iterators of AbstractList fail fast if the list changes
        // during iteration.
        modCount++;
        // Paging out happens once, when the size first exceeds the threshold. With a threshold of
        // 100, the 101st add moves all 101 elements.
        if (!_pagedOut && _list.size() > _pageOutThreshold) {
            pageOut();
        }
    }

    private void pageOut() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Paging out " + _list.size() + " elements"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The elements are copied before the switch. If addAll throws, the list stays in memory
        // and is not marked paged out.
        _fileBackedList.addAll(_list);
        _list = _fileBackedList;
        _pagedOut = true;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        // After close, the list reads as empty whichever list held the elements.
        _list = new ArrayList<E>();
        _fileBackedList.close();
    }
}
