/*
 * Keeps axis tuples in chunks that are written to and read back from files. When a chunk is
 * loaded, each non-null tuple in it has its axis set to the Axis given at construction, so tuples
 * read back refer to this list's axis. A failure to set the axis is logged and rethrown unchecked.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.Chunk;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Axis;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Tuple;
import com.ralnoro.storage.olap.OLAPException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class FileBackedAxisTupleList extends BasicFileBackedList {
    private Axis _axis;
    private static final Logger _logger = Logger.getLogger(FileBackedAxisTupleList.class);        
    /**
     * Private, so code outside this class must use the constructor that supplies an axis.
     */
    private FileBackedAxisTupleList() throws IOException {
        super();        
    }

    public FileBackedAxisTupleList(int chunkSize,Axis axis) throws IOException {
        super(chunkSize); 
        _axis = axis;
    }

    /**
     * Loads the chunk through the base class, then walks its getSize() entries to attach the axis
     * to each tuple before the chunk is returned.
     */
    @Override
    protected Chunk performLoad(int newChunkNumber) throws IOException, ClassNotFoundException {        
        Chunk loadedChunk = super.performLoad(newChunkNumber);     
        int tupleCount = loadedChunk.getSize();        
        for (int i = 0; i < tupleCount; i++) { 
            Tuple tuple = (Tuple)loadedChunk.get(i);
            if (tuple != null) {
                try {
                    tuple.setAxis(_axis);
                } catch (OLAPException e) {                    
                    // performLoad may throw only IOException or ClassNotFoundException, so the
                    // OLAPException is logged and wrapped in a runtime exception.
                    _logger.error("Could not set the Axis",e);            
                    throw new IQueryServicesRuntimeException("Could not set the Axis",e);
                }
            }
        }             
        return loadedChunk;        
    }     
 
}
