/*
 * Holds the ordered tuples of one query-result axis in a list that can page tuples out to disk.
 * Chunk size and page-out threshold come from ROLAPOptions. Each added tuple gets its position and
 * a link back to the axis, and the largest tuple depth seen so far is tracked. The axis also keeps
 * header labels and dimension, hierarchy and level names, which are copied in from arrays and
 * returned as new arrays. setResultSetMetadata adds the axis to an embedded result-set metadata
 * object that has no axis at this axis number yet. close releases the paged storage.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.FileBackedAxisTupleList;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Axis contains a list of Tuples (dimension groups).
 * Tuples are stored in the order they are added.
 *
 */
public class Axis implements AxisInterface
{
    private int _maximumTupleDepth = 0;
    private List<String> _dimensionNames;
    private List<String> _hierarchyNames;
    private List<String> _uniqueLevelNames;
    private List<TupleInterface> _tuples;
    private int _axisNumber;
    private List<String> _labels;
    private ResultSetMetadataInterface _resultSetMetadata;

    /**
     * Construct an empty <CODE>Axis</CODE> backed by a file-backed list of <CODE>Tuple</CODE>s.
     * 
     * @param axisIndex
     *                index of the <CODE>Axis</CODE>
     */
    public Axis(int axisIndex) throws OLAPException
    {
        // The axis number is set before the list is built, because the file-backed tuple list is
        // given this axis.
        _axisNumber = axisIndex;
        try {
	        ROLAPOptions options = new ROLAPOptions();
	        
	        // The chunk size goes to the file-backed store and the threshold to the wrapping list,
	        // which decides when tuples move to that store.
	        int chunkSize = options.getTupleChunkSize();
	        int pageOutThreshold = options.getTuplePageOutThreshold();
	        FileBackedListInterface fbl = new FileBackedAxisTupleList(chunkSize, this);
	            
	        _tuples = newList(pageOutThreshold, fbl);
        }
        catch (IOException e) {
        	// Any IOException from options or file setup is rethrown as an OLAPException, so a
        	// failed constructor leaves no usable Axis.
        	throw new OLAPException(e);
        }
    }

    /**
     * SmartFileBackedList is used as a raw type here, hence the unchecked assignment to a list of
     * TupleInterface.
     */
    @SuppressWarnings("unchecked") 
    private List<TupleInterface> newList(int pageOutThreshold, FileBackedListInterface fbl) throws IOException {
        return new SmartFileBackedList(fbl, pageOutThreshold);
    }
    
    /**
     * @inheritDoc
     */
    public void setDimensionNames(String[]dimensionNames) throws OLAPException
    {
        // A null array leaves any earlier names unchanged instead of clearing them.
        if (dimensionNames != null)
        {
            _dimensionNames = new ArrayList<String>(dimensionNames.length);
            for (int i = 0; i < dimensionNames.length; i++)
            {
                _dimensionNames.add(dimensionNames[i]);
            }
        }
    }
    

    /**
     * @inheritDoc
     */
    public void setResultSetMetadata(ResultSetMetadataInterface rsm) throws OLAPException
    {
        // Nothing is done when the same metadata object is set again, which keeps this axis from
        // being added twice through repeated calls.
        if (Util.unequal(_resultSetMetadata , rsm))
        {
            _resultSetMetadata = rsm;
            if (rsm instanceof com.ralnoro.storage.olap.embedded.ResultSetMetadata) {
                // This asks for one axis at this axis number, and the axis adds itself only if
                // none is returned, so an axis already stored at that slot is not replaced.
                AxisInterface[] axes = rsm.getAxes(_axisNumber, 1);
                if (axes == null || axes.length == 0) {
                    ((com.ralnoro.storage.olap.embedded.ResultSetMetadata)_resultSetMetadata).addAxis(this);
                }
            }
        }
    }
    /**
     * @inheritDoc
     */
    public String[]getDimensionNames() throws OLAPException
    {
        String[]dimensionNames = _dimensionNames == null ? new String[0] : _dimensionNames.toArray(new String[0]);
        return dimensionNames;
    }

    /**
     * @inheritDoc
     */
    public TupleInterface[]getTuples(int startIndex, int count) throws OLAPException
    {
        int tupleCount = getTupleCount();
        // A count of 0 or an empty axis returns an empty array before any bounds check, so even a
        // negative startIndex passes in those cases.
        if ((count == 0) || (tupleCount == 0))
        { 
            return new TupleInterface[0];
        }
            
        // A count of -1 means up to the end. For example, with 10 tuples, startIndex 2 and count 3
        // give endIndex 5 and tuples 2 to 4, while startIndex 8 and count 3 give endIndex 11 and
        // an exception.
        int endIndex = count == -1 ? tupleCount : startIndex + count;

        // An endIndex of 0 or less is rejected, so a range that would select nothing fails here,
        // such as startIndex 0 with a negative count other than -1.
        if (((startIndex < 0) || (startIndex > tupleCount)) || ((endIndex <= 0) || (endIndex > tupleCount)))
        {
            throw new OLAPException(new GenerationException(IQDataServicesResourceBundle
                    .getMessageFormatter("Axis.invalidIndex.txt"))); //$NON-NLS-1$
        }
        // The sublist range is copied into an ArrayList, and the array is built from that copy.
        List<TupleInterface> subList = _tuples.subList(startIndex, endIndex);
        List<TupleInterface> values = new ArrayList<TupleInterface>(subList);
        return values.toArray(new TupleInterface[0]);
    }

    /**
     * @inheritDoc
     */
    public TupleInterface getTuple(int index) throws OLAPException 
    {
        // Valid indexes run from 0 to getTupleCount() - 1.
        if ((index < 0) || (index >= getTupleCount()))
        {
            throw new OLAPException(new GenerationException(IQDataServicesResourceBundle
                    .getMessageFormatter("Axis.invalidIndex.txt"))); //$NON-NLS-1$
        }
        return _tuples.get(index);
    }

    /**
     * Adds tuple to the end of the list
     * 
     * @param tuple to add
     * @throws OLAPException 
     */
    public void addTuple(Tuple tuple) throws OLAPException 
    {
        // The index is read before the add, so it equals the tuple's position in the list,
        // starting at 0.
        tuple.setAxis(this);
        tuple.setTupleIndex(getTupleCount());
        updateMaximumTupleDepth(tuple);
        _tuples.add(tuple);
    }

    /**
     * The maximum only ever grows, so the result is the deepest tuple added so far.
     */
    private void updateMaximumTupleDepth(Tuple tuple) throws OLAPException 
    {
        int currentTupleDepth = tuple.getTupleDepth();
        if (currentTupleDepth > _maximumTupleDepth)
        {
            _maximumTupleDepth = currentTupleDepth;
        }
    }

    /**
     * @inheritDoc
     */
    public int getTupleCount()
    {
        return _tuples.size();
    }

    /**
     * Returns the depth of the tuple (the number of members in the tuple that 
     * are at a level other than <CODE>ALL</CODE>), that has the greatest
     * number of non-<CODE>ALL</CODE> levels for the axis
     * 
     * @return maximum tuple depth
     * @throws OLAPException
     */
    public int getMaximumTupleDepth() throws OLAPException 
    {
        return _maximumTupleDepth;
    }

    /**
     * @inheritDoc
     */
    public String[]getAxisHeaders() throws OLAPException
    {
        String[]axisHeaders = _labels == null ? new String[0] : _labels.toArray(new String[0]);
        return axisHeaders;
    }

    /**
     * @inheritDoc
     */
    public void setAxisHeaders(String[]axisHeaders) throws OLAPException
    {
        if (axisHeaders != null)
        {
            _labels = new ArrayList<String>(axisHeaders.length);
            for (int i = 0; i < axisHeaders.length; i++)
            {
                _labels.add(axisHeaders[i]);
            }
        }
    }

    /**
     * @inheritDoc
     */
    public String[]getHierarchyNames() throws OLAPException
    {
        String[]hierarchyNames = _hierarchyNames == null ? new String[0] : _hierarchyNames.toArray(new String[0]);
        return hierarchyNames;
    }

    /**
     * @inheritDoc
     */
    public void setHierarchyNames(String[]hierarchyNames) throws OLAPException
    {
        if (hierarchyNames != null)
        {
            _hierarchyNames = new ArrayList<String>(hierarchyNames.length);
            for (int i = 0; i < hierarchyNames.length; i++)
            {
                _hierarchyNames.add(hierarchyNames[i]);
            }
        }
    }

    /**
     * @inheritDoc
     */
    public String[]getUniqueLevelNames() throws OLAPException
    {
        String[]levelNames = _uniqueLevelNames == null ? new String[0] : _uniqueLevelNames.toArray(new String[0]);
        return levelNames;
    }

    /**
     * @inheritDoc
     */
    public void setUniqueLevelNames(String[]levelNames) throws OLAPException
    {
        if (levelNames != null)
        {
            _uniqueLevelNames = new ArrayList<String>(levelNames.length);
            for (int i = 0; i < levelNames.length; i++)
            {
                _uniqueLevelNames.add(levelNames[i]);
            }
        }
    }

    /**
     * @inheritDoc
     */
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException
    {
        return _resultSetMetadata;
    }

    /**
     * @inheritDoc
     */
    public int getAxisNumber() throws OLAPException
    {
        return _axisNumber;
    }

    /**
     * This changes only the stored number and does not renumber any tuples.
     */
    void setAxisNumber(int axisIndex)
    {
        _axisNumber = axisIndex;
    }

	public void close() throws OLAPException {
		// Closing happens only when the tuple list implements FileBackedListInterface. Otherwise
		// this method does nothing.
		if (_tuples instanceof FileBackedListInterface) {
			try {
				((FileBackedListInterface)_tuples).close();
			}
			catch (IOException e) {
				throw new OLAPException(e);
			}
		}
	}
}
