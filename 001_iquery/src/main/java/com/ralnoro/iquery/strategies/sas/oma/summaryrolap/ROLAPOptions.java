package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.impl.IQSystemProperties;

/**
 * The limits and memory settings of summary ROLAP result sets, read from system properties with
 * the SASQueryServices prefix when the options are made.
 */
public class ROLAPOptions
{
    /** Property of the largest number of tuples on both axes together. */
    public static final String MAX_TUPLE_COUNT = IQSystemProperties.PREFIX + "rolap.maxTupleCount";
    /** Property of the largest number of cells. */
    public static final String MAX_CELL_COUNT = IQSystemProperties.PREFIX + "rolap.maxCellCount";
    /** Property of the number of tuples kept in one chunk. */
    public static final String TUPLE_CHUNK_SIZE = IQSystemProperties.PREFIX + "rolap.tupleChunkSize";
    /** Property of the number of tuples beyond which tuples are paged out to disk. */
    public static final String TUPLE_PAGE_OUT_THRESHOLD = IQSystemProperties.PREFIX + "rolap.tuplePageOutThreshold";
    /** Property of the number of cells kept in one chunk. */
    public static final String CELL_CHUNK_SIZE = IQSystemProperties.PREFIX + "rolap.cellChunkSize";
    /** Property of the number of cells beyond which cells are paged out to disk. */
    public static final String CELL_PAGE_OUT_THRESHOLD = IQSystemProperties.PREFIX + "rolap.cellPageOutThreshold";

    private final int _maxTupleCount;
    private final long _maxCellCount;
    private final int _tupleChunkSize;
    private final int _tuplePageOutThreshold;
    private final int _cellChunkSize;
    private final int _cellPageOutThreshold;

    /**
     * Reads the options.
     */
    public ROLAPOptions()
    {
        // The values are read once, here; a property changed later takes effect only in options
        // made after the change.
        _maxTupleCount = IQSystemProperties.getIntProperty(MAX_TUPLE_COUNT, 100000);
        // The cell limit is a long and is read with Long.getLong straight from the JVM system
        // properties; a missing value or one that does not parse as a long gives the default.
        _maxCellCount = Long.getLong(MAX_CELL_COUNT, 10000000L).longValue();
        _tupleChunkSize = IQSystemProperties.getIntProperty(TUPLE_CHUNK_SIZE, 1000);
        // With the defaults, tuples page out beyond ten chunks (10000 / 1000), and cells likewise
        // at 100000 / 10000.
        _tuplePageOutThreshold = IQSystemProperties.getIntProperty(TUPLE_PAGE_OUT_THRESHOLD, 10000);
        _cellChunkSize = IQSystemProperties.getIntProperty(CELL_CHUNK_SIZE, 10000);
        _cellPageOutThreshold = IQSystemProperties.getIntProperty(CELL_PAGE_OUT_THRESHOLD, 100000);
    }

    /** @return the largest number of tuples on both axes together. */
    public int getMaxTupleCount()
    {
        return _maxTupleCount;
    }

    /** @return the largest number of cells. */
    public long getMaxCellCount()
    {
        return _maxCellCount;
    }

    /** @return the number of tuples kept in one chunk. */
    public int getTupleChunkSize()
    {
        return _tupleChunkSize;
    }

    /** @return the number of tuples beyond which tuples are paged out. */
    public int getTuplePageOutThreshold()
    {
        return _tuplePageOutThreshold;
    }

    /** @return the number of cells kept in one chunk. */
    public int getCellChunkSize()
    {
        return _cellChunkSize;
    }

    /** @return the number of cells beyond which cells are paged out. */
    public int getCellPageOutThreshold()
    {
        return _cellPageOutThreshold;
    }
}
