package com.ralnoro.iquery.execution.relational.offline;

/**
 * Arithmetic of the page file's blocks. Rows are numbered from 1. A file block holds
 * <code>fileBlockSize</code> rows read in one pass over the result set; it is kept in the page
 * file as memory blocks of <code>memoryBlockSize</code> rows each.
 */
final class IndexCalculator {

    private IndexCalculator() {
    }

    /**
     * Returns the 0-based file block that holds a row.
     *
     * @param rowIndex the 1-based row number
     * @param fileBlockSize rows per file block
     * @return the file block index
     */
    static int getFileBlockIndex(int rowIndex, int fileBlockSize) {
        // Rows are 1-based, hence the subtraction. With 100 rows per file block, row 100 is in
        // block 0 and row 101 in block 1. Both sizes must be positive.
        return (rowIndex - 1) / fileBlockSize;
    }

    /**
     * Returns the 0-based memory block, within its file block, that holds a row.
     *
     * @param rowIndex the 1-based row number
     * @param memoryBlockSize rows per memory block
     * @param fileBlockSize rows per file block
     * @return the memory block index within the file block
     */
    static int getMemoryBlockIndex(int rowIndex, int memoryBlockSize, int fileBlockSize) {
        // With file blocks of 100 and memory blocks of 25, row 130 is 29 rows into file block 1,
        // so it is in memory block 29 / 25 = 1.
        return ((rowIndex - 1) % fileBlockSize) / memoryBlockSize;
    }

    /**
     * Returns the 1-based row, within its memory block, of a row.
     *
     * @param rowIndex the 1-based row number
     * @param memoryBlockSize rows per memory block
     * @param fileBlockSize rows per file block
     * @return the row number within the memory block
     */
    static int getMemoryBufferIndex(int rowIndex, int memoryBlockSize, int fileBlockSize) {
        // For the same row 130: 29 % 25 + 1 = 5, the fifth row of its memory block; row 100 gives
        // 25, the last row.
        return ((rowIndex - 1) % fileBlockSize) % memoryBlockSize + 1;
    }
}
