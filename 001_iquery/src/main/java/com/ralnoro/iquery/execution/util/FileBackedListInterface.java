package com.ralnoro.iquery.execution.util;

import java.io.IOException;
import java.util.List;

/**
 * A list whose elements may live in a temporary file rather than in memory. It must be closed
 * when no longer used, which releases the file.
 *
 * @param <E> the element type; elements written to the file must be serializable
 */
public interface FileBackedListInterface<E> extends List<E> {

    /**
     * Releases the file behind the list; the list cannot be used afterwards.
     *
     * @throws IOException if the file cannot be closed or deleted
     */
    void close() throws IOException;
}
