package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * This class represents settings for keeping result set data offline
 * - block sizes for file and memory
 * - whether offline result sets are enabled
 */

@SASScope("ALL")
@SubjectToChange
public class OfflineResultSetConfiguration
{
    /** system property to read the OfflineResultSet parameter from */
    @SASScope
    public static final String ENABLE_OFFLINERESULTS_PROPERTY_KEY =
        "com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration.ENABLE_OFFLINERESULTS"; //$NON-NLS-1$
    
    /**  default file block size */
    @SASScope
    public static final int DEFAULT_FILEBLOCKSIZE = 1000;
    
    /**  default memory block size */
    @SASScope
    public static final int DEFAULT_MEMORYBLOCKSIZE = 100;
    
    /**
     * With defaults this is 1000, which is 10 times the 100 memory block size.
     */
    private int _fileBlockSize;
    private int _memoryBlockSize;
    /**
     * Off by default; it is turned on only through setOfflineResultSetsEnabled.
     */
    private boolean _offlineResultSetsEnabled;
    
    /**
     * Creates OfflineResultSetConfiguration with default settings
     *  - offline result mode set to off
     *  - memory block size 100
     *  - file block size 10 times memory block size
     */
    public OfflineResultSetConfiguration()
    {
        _fileBlockSize = DEFAULT_FILEBLOCKSIZE;
        _memoryBlockSize = DEFAULT_MEMORYBLOCKSIZE;
        _offlineResultSetsEnabled = false;
    }
    
    /**
     * Creates copy of this offline resultset configuration object
     * @param offlineResultSetConfiguration
     */
    public OfflineResultSetConfiguration(final OfflineResultSetConfiguration offlineResultSetConfiguration)
    {
        
        // Fields are copied one by one through the private setters; a null source throws
        // NullPointerException.
        this.setFileBlockSize(offlineResultSetConfiguration.getFileBlockSize());
        this.setMemoryBlockSize(offlineResultSetConfiguration.getMemoryBlockSize());
        this.setOfflineResultSetsEnabled(offlineResultSetConfiguration.isOfflineResultSetsEnabled());
        
    }
    
    /**
     * Return String representation of this configuration
     * @see Object#toString()
     * @return The string representation
     */
    @Override
    @SASScope 
    public String toString()
    { 
        return "{OfflineResultSetConfiguration: fileBlockSize=" + _fileBlockSize + //$NON-NLS-1$ 
            ", memoryBlockSize=" + _memoryBlockSize +   //$NON-NLS-1$ 
            ", offlineResultSetsEnabled=" + _offlineResultSetsEnabled + "}"; //$NON-NLS-1$             
    } 
    /**
     * Access to the file block size
     * @return file block size
     */
    
    public int getFileBlockSize()
    {
        return _fileBlockSize;
    }

    /**
     * Access to the memory block size
     * @return memory block size
     */
    public int getMemoryBlockSize()
    {
        return _memoryBlockSize;
    }
    
    /**
     * Sets the file block size
     * 
     * @param fileBlockSize File blocksize to set
     */
    private void setFileBlockSize(int fileBlockSize)
    {
        // Private; the file size is set from outside only through setBlockSizes, so it stays a
        // multiple of the memory size.
        _fileBlockSize = fileBlockSize;
    }

    /**
     * Sets the memory block size
     * @param memoryBlockSize Memory block size to set
     */
    private void setMemoryBlockSize(int memoryBlockSize)
    {
        _memoryBlockSize = memoryBlockSize;
    }
    
    /**
     * Calculates the corresponding file block size based on the memory block size.
     * Sets both, the memory block size and the corresponding file block size.
     * @param memoryBlockSize Memory block size to set
     * @param fileBlockSizeFactor Relation of file block size to memory block size
     */
    public void setBlockSizes(final int memoryBlockSize, final int fileBlockSizeFactor)
    {
        // The memory size must be stored first because the file size is computed from it. Example:
        // 50 and factor 20 give a file size of 1000.
        setMemoryBlockSize(memoryBlockSize);
        // Neither value is checked; zero or negative input is stored, and a large product
        // overflows int silently.
        setFileBlockSize(getMemoryBlockSize() * fileBlockSizeFactor);
    }

    /**
     * Returns if offline result sets should be used.
     * 
     * @return true if offline result sets should be used, false - otherwise
     */
    public boolean isOfflineResultSetsEnabled()
    {
    
        return _offlineResultSetsEnabled;
    }
    
    /**
     * Set usage of offline result sets
     * 
     * @param offlineResultSetsEnabled
     *            value to set
     */
    public void setOfflineResultSetsEnabled(boolean offlineResultSetsEnabled)
    {
    
        _offlineResultSetsEnabled = offlineResultSetsEnabled;
    }
}
