/*
 * Holds the cells of a ROLAP result as flat lists indexed by cell ordinal: raw values in one list,
 * and formatted values either in a second list (dual mode) or in that same list. The cell count
 * comes from the tuple counts of the metadata's axes, and ranged reads and writes turn a start and
 * end ordinal into list positions through getCellOrdinals. Positions never written hold "."
 * placeholders, padded in on demand. pageOut moves both lists into file-backed lists, and close
 * releases those and the metadata.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ResultSetInterface implementation holding the cell values of a ROLAP query result.
 *
 */
public class ROLAPResultSet implements ResultSetInterface {
  public final static String RB_KEY = "ResultSet.";
  private String rolapQuery;
  private List<Object> _cellValues;  //hold the actual value of a cell
  private List<Object> _formattedCellValues;  //hold the formatted value of a cell
  private ResultSetMetadataInterface resultSetMetadata;
  /**
   * When false, _formattedCellValues is the same list object as _cellValues, so setting a
   * formatted cell also overwrites the raw value at that ordinal.
   */
  private boolean _isDual;
  private static final Logger _logger = Logger.getLogger(ROLAPResultSet.class);

  public ROLAPResultSet(ResultSetMetadataInterface rsm,
          boolean isDual) throws OLAPException{
    this._isDual = isDual;
    // A null metadata argument is replaced by an empty ResultSetMetadata, so getCellCount and
    // getCellOrdinals always have metadata to read.
    this.resultSetMetadata = (rsm == null) ? new ResultSetMetadata() : rsm;
    this._cellValues = new ArrayList<Object>();
    // Aliasing is the default; only dual mode replaces it with a separate list.
    this._formattedCellValues = this._cellValues;
    if (this._isDual){
            this._formattedCellValues = new ArrayList<Object>();
    }
  }


  public final ResultSetMetadataInterface getResultSetMetadata()
          throws OLAPException {
    return this.resultSetMetadata;
  }

  public final String getQueryStatement()
          throws OLAPException {
    return this.rolapQuery;
  }

  public final void setQueryStatement(String queryStatement) throws OLAPException {
    this.rolapQuery = queryStatement;
  }

  public long getCellCount() throws OLAPException {
    AxisInterface[] axes = resultSetMetadata.getAxes(0,-1);
    // The cast to long comes before the first multiply, so large axes do not overflow int; this
    // line reads axes[0] and axes[1], so the metadata must report at least two axes. Example: 3
    // row tuples, 4 column tuples and 2 page tuples give 3*4*2 = 24 cells.
    long count = (long)axes[0].getTupleCount() * axes[1].getTupleCount();
    for (int i = 2; i < axes.length; i++) count *= axes[i].getTupleCount();
    return count;
  }

  public Object[] getCells(long startCell, long endCell) throws OLAPException {
    Object[] cells = extractCells(startCell, endCell, this._cellValues);
    return cells;
  }

  public String[] getFormattedCells(long startCell, long endCell)
          throws OLAPException {
    Object[] cells = extractCells(startCell, endCell, this._formattedCellValues);
    String[] formattedCells = new String[cells.length];
    for(int i = 0; i < cells.length; i++){
            formattedCells[i] = cells[i].toString();
    }
    return formattedCells;
  }

  private Object[] extractCells(long startCell, long endCell, List<Object> cellValues)
      throws OLAPException {
    long cnt = this.getCellCount();
    // An empty result returns an empty array before any range check, so a request on a zero-cell
    // result does not throw.
    if (cnt == 0) return new Object[0];
    if (endCell == -1){
      endCell = cnt - 1;
    }
    if((startCell < 0) || (endCell > (cnt - 1)) || (endCell < startCell)) {
      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ResultSet.invalidOrdinal.txt");
      IllegalArgumentException e = new IllegalArgumentException(msg.toString());
      e.initCause(new ExecutionException(msg));
      throw e;
    }

    // Pads the list with "." up to the highest requested ordinal so that subList below cannot run
    // past the end. Example: 6 cells with 2 stored and a request for 0..-1 make endCell 5 and add
    // "." at positions 2 through 5.
    long[] returnkeys = getCellOrdinals(startCell, endCell);
    for( int i = 0; i < returnkeys.length; i++ ) {
      int size = cellValues.size();
      if( returnkeys[i] >= size ) {
        for( int k = size; k <= returnkeys[i]; k++ ) {
          cellValues.add(k, ".");
        }
      }
    }
    // The result is the contiguous slice startCell..endCell inclusive, even when getCellOrdinals
    // chose a subset of it for padding.
    return cellValues.subList((int)startCell, (int)endCell+1).toArray();
  }

  public boolean isReadOnly() throws OLAPException {
    return false;
  }

  public void setResultSetMetadata(
    ResultSetMetadataInterface rsm) throws OLAPException {

      // Replaces the metadata only when Util.unequal reports it as different, and gives a
      // ResultSetMetadata a back-reference to this result set.
      if( Util.unequal(this.resultSetMetadata, rsm) ) {
        this.resultSetMetadata = rsm;
        if( rsm instanceof ResultSetMetadata ) {
          ((ResultSetMetadata)rsm).setResultSet(this);
        }
      }
  }

  public void setFormattedCells(long startCell, long endCell, String[] values)
    throws OLAPException {
    insertCells(startCell, endCell, values, this._formattedCellValues);
  }

  public void setCells(long startCell, long endCell, Object[] values)
      throws OLAPException {
    insertCells(startCell, endCell, values, this._cellValues);
  }

  private void insertCells(long startCell, long endCell, Object[] values,
    List<Object> cellValues) throws OLAPException {
    if (values == null || values.length <= 0){
      return;
    }
    // A reversed range makes endCell values.length - 1, which is independent of startCell.
    if (endCell < startCell){
      endCell = values.length - 1;
    }
    if((startCell < 0) || (endCell < 0) || (startCell > endCell)) {
      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ResultSet.invalidOrdinal.txt");
      IllegalArgumentException e = new IllegalArgumentException(msg.toString());
      e.initCause(new ExecutionException(msg));
      throw e;
    }

    int k = 0;
    long[] returnkeys = getCellOrdinals(startCell, endCell);
    // Values are taken in order and placed at the ordinals in the order getCellOrdinals returns
    // them; extra values are ignored once the ordinals run out, and leftover ordinals keep their
    // old contents once the values run out.
    for( int i = 0; i < returnkeys.length && k < values.length; i++ ) {
      // Ordinals past the end of the list are reached by filling the gap with ".", so each value
      // is set at its own ordinal.
      while( returnkeys[i] >= cellValues.size() ) {
        cellValues.add(".");
      }
      cellValues.set((int)returnkeys[i], values[k++]);
    }
  }

  public void setCell(long cellIdx, Object cellValue) {
    inserCell(cellIdx, cellValue, this._cellValues);
  }

  public void setFormattedCell(long cellIdx, Object cellValue) {
    inserCell(cellIdx, cellValue, this._formattedCellValues);
  }

  private void inserCell(
    long cellIdx, Object cellValue, List<Object> cellValues) {
    // An index equal to the size appends; any other index overwrites in place through List.set.
    if (cellIdx == (long)cellValues.size()){
      cellValues.add(cellValue);
    } else {
      cellValues.set((int)cellIdx, cellValue);
    }
  }

  public void addCells(long startCell, long endCell, Object[] values)
      throws OLAPException {
    setCells(startCell, endCell, values);
  }

  public void removeCells(long startCell, long endCell) throws OLAPException {
    // Removing from a result with no stored raw cells is reported as an invalid ordinal.
    if(this._cellValues == null || this._cellValues.size() == 0) {
      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ResultSet.invalidOrdinal.txt");
      IllegalArgumentException e = new IllegalArgumentException(msg.toString());
      e.initCause(new ExecutionException(msg));
      throw e;
    }
    else{
      if (endCell == -1) endCell = this.getCellCount() - 1;
      long[] returnkeys = getCellOrdinals(startCell, endCell);
      for( int i = 0; i < returnkeys.length; i++ ) {
        int idx = new Long(returnkeys[i]).intValue();
        // Cells are blanked to "." instead of removed so that later ordinals keep their positions;
        // ordinals past a list's current end are skipped.
        if (idx < this._cellValues.size()) this._cellValues.set(idx, ".");
        if (idx < this._formattedCellValues.size()) this._formattedCellValues.set(idx, ".");
      }
    }
  }

    public void close() throws OLAPException {
        if (this._cellValues instanceof FileBackedListInterface) {
            try {
                ((FileBackedListInterface) this._cellValues).close();
            } catch (IOException e) {
                throw new OLAPException(e);
            }
        }
        // A list that is not dual is the same object as _cellValues, which was already closed
        // above.
        if (this._isDual && this._formattedCellValues instanceof FileBackedListInterface) {
            try {
                ((FileBackedListInterface) this._formattedCellValues).close();
            } catch (IOException e) {
                throw new OLAPException(e);
            }
        }
        if (this.resultSetMetadata instanceof ResultSetMetadata)
            ((ResultSetMetadata) this.resultSetMetadata).close();
    }

  //Caller of this method should ensure that the cellOrdinal is within its range
  private long[] getCellOrdinals(
    long startCell, long endCell)  throws OLAPException{

    // With null metadata no coordinates can be computed, so ranged reads pad nothing and ranged
    // writes store nothing.
    if(this.resultSetMetadata == null){
       return new long[0];
    }
    //Convert long to integer
    int startOrdinal = new Long(startCell).intValue();
    int endOrdinal = new Long(endCell).intValue();
    int[] startCoord = OLAPUtil.calculateTupleCoordinates(resultSetMetadata, startOrdinal);
    int[] endCoord = OLAPUtil.calculateTupleCoordinates(resultSetMetadata, endOrdinal);
    int[] currentCoordinates = new int[startCoord.length];

    int nCellsRequested;

    //Calculate the maximum possible number of cells to be returned.
    //For 2 dimensions, cellsRequested = number of cell ordinals between start and end ordinals.
    //For more than 2 dimesnions, it is possible that cellsRequested will be greater than the number of ordinals
    //returned because some of the values for some ordinals will be out of the range Start and End coordinates.
    nCellsRequested = endOrdinal - startOrdinal + 1;

    long[] returnkeys = new long[nCellsRequested];
    // With up to two axes every ordinal between start and end belongs to the range. Example: start
    // 3 and end 6 give 3, 4, 5, 6.
    if (startCoord.length <= 2) {
      // With up to two axes the requested ordinals are the whole row-major range.
      for (int i = 0; i < nCellsRequested; i++)
        returnkeys[i] = (long)startOrdinal + i;
      return returnkeys;
    }
    // With three or more axes only cells whose every coordinate lies between the start and end
    // coordinates are kept, so fewer than end - start + 1 ordinals can be found; the copy trims
    // the unused slots.
    int nCellsFound = calculateOrdinals(startCoord.length -1, startCoord, endCoord, currentCoordinates, returnkeys, 0);
    return Arrays.copyOf(returnkeys, nCellsFound);
  }

  //Calcluate all cell ordinals starting with the highest dimension first
  //Get the coordinates of all cells following the highest dimension second and so on
  private int calculateOrdinals(
    int axisNumber, int[] startingCoordinates, int[] endingCoordinates,
    int[] currentCoordinates, long[] returnKeys,
    int index  )  throws OLAPException{

    int i;
    // Walks the box between the two coordinate sets: the highest axis is the outer loop and axis 0
    // is the innermost, where each complete coordinate set is turned into a cell ordinal.
    for (i = startingCoordinates[axisNumber]; i <= endingCoordinates[axisNumber]; i++){
      currentCoordinates[axisNumber] = i;
      if(axisNumber == 0){
          // Stops writing once returnKeys is full; the returned index is the next free slot, and
          // the caller uses it as the count of ordinals found.
          if (index < returnKeys.length){
                  returnKeys[index++] = OLAPUtil.calculateCellOrdinal(resultSetMetadata, currentCoordinates);
          }
      }
      else{
        // axisNumber is restored after the recursive call because the loop above still uses it for
        // the current axis.
        axisNumber--;
        index = calculateOrdinals(axisNumber, startingCoordinates, endingCoordinates, currentCoordinates, returnKeys, index);
        axisNumber++;
      }
    }
    return index;
  }

  public void pageOut() throws OLAPException {
    _logger.debug("Paging out cell values...");
    ROLAPOptions options = new ROLAPOptions();

    // The chunk size and page-out threshold come from a newly created ROLAPOptions on each call.
    int chunkSize = options.getCellChunkSize();
    int pageOutThreshold = options.getCellPageOutThreshold();

    List<Object> newCellValuesList;
    List<Object> newFormattedCellValuesList;

    try {
      // First the cell values...
      FileBackedListInterface fbl = new BasicFileBackedList(chunkSize);
      // The current values are copied into the new file-backed list, which then replaces the
      // in-memory list.
      newCellValuesList = new SmartFileBackedList(fbl, pageOutThreshold);
      newCellValuesList.addAll(this._cellValues);
      this._cellValues = newCellValuesList;

      // A list that is not dual aliases the new cell list after page-out, so raw and formatted
      // values stay one list.
      if (this._isDual) {
        // Next the formatted cell values...
        FileBackedListInterface fblformatted = new BasicFileBackedList(chunkSize);
        newFormattedCellValuesList = new SmartFileBackedList(fblformatted, pageOutThreshold);
        newFormattedCellValuesList.addAll(this._formattedCellValues);
        this._formattedCellValues = newFormattedCellValuesList;
      } else {
        this._formattedCellValues = this._cellValues;
      }
    } catch (IOException e) {
      throw new OLAPException(e);
    }
  }
}
