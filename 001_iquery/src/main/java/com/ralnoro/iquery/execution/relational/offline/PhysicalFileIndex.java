package com.ralnoro.iquery.execution.relational.offline;

import java.util.ArrayList;
import java.util.List;

/**
 * Index of the chunks (serialized memory buffers) written to a page file: where each chunk
 * starts in the file and how many bytes it takes, in the order they were written.
 */
public class PhysicalFileIndex {

    /** Start position of each chunk. */
    private final List<Long> _positions = new ArrayList<Long>();

    /** Size in bytes of each chunk. */
    private final List<Integer> _sizes = new ArrayList<Integer>();

    /**
     * Records a chunk written between two file positions.
     *
     * @param startPosition the position of its first byte
     * @param endPosition the position just after its last byte
     */
    public void addChunk(long startPosition, long endPosition) {
        // A zero-length chunk, with both positions equal, is accepted. Only a reversed range is
        // rejected, and that happens before either list is changed.
        if (endPosition < startPosition) {
            throw new IllegalArgumentException("endPosition " + endPosition + " < startPosition " + startPosition); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Both lists always grow together, so index i in each describes the i-th chunk written and
        // the two lists stay the same length.
        _positions.add(Long.valueOf(startPosition));
        _sizes.add(Integer.valueOf((int) (endPosition - startPosition)));
    }

    /**
     * Returns the start position of a chunk.
     *
     * @param chunkIndex the 0-based index of the chunk
     * @return its position in the file
     */
    public long getPosition(int chunkIndex) {
        // An index outside 0 to getChunkCount() - 1 throws IndexOutOfBoundsException from the
        // list.
        return _positions.get(chunkIndex).longValue();
    }

    /**
     * Returns the size of a chunk.
     *
     * @param chunkIndex the 0-based index of the chunk
     * @return its size in bytes
     */
    public int getChunkSize(int chunkIndex) {
        return _sizes.get(chunkIndex).intValue();
    }

    /**
     * Returns the number of chunks recorded.
     *
     * @return the chunk count
     */
    public int getChunkCount() {
        return _positions.size();
    }

    /**
     * Forgets every chunk.
     */
    public void clear() {
        _positions.clear();
        _sizes.clear();
    }
}
