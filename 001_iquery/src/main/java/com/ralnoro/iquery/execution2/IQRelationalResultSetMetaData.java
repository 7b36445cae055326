package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Metadata of a tabular result: the columns of the JDBC result set, each tied to the data item
 * of the query that produced it. The columns follow the result items of the query in order; a
 * column is also found by its name or label, or by the ID or label of its data item.
 */
public class IQRelationalResultSetMetaData extends AbstractIQResultSetMetaData {

    private static final Logger _logger = Logger.getLogger(IQRelationalResultSetMetaData.class);

    /** Column names of the result, index 0 holding JDBC column 1. */
    private final List<String> _columnNames = new ArrayList<String>();

    /** Data item of each column, index 0 holding JDBC column 1; null where not known. */
    private final List<DataItem> _columnDataItems = new ArrayList<DataItem>();

    /**
     * Reads the columns of a result set without a query: columns are found by name only.
     *
     * @param resultSet the JDBC result set
     * @throws ExecutionException if the columns cannot be read
     */
    public IQRelationalResultSetMetaData(ResultSet resultSet) throws ExecutionException {
        this(resultSet, null);
    }

    /**
     * Reads the columns of a result set and ties them to the result items of a query.
     *
     * @param resultSet the JDBC result set
     * @param businessQuery the query that produced it, or null
     * @throws ExecutionException if the columns cannot be read
     */
    public IQRelationalResultSetMetaData(ResultSet resultSet, BusinessQuery businessQuery) throws ExecutionException {
        if (resultSet == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("IQRelationalResultSetMetaData.NoResultSet.txt")); //$NON-NLS-1$
        }
        // Columns are matched to result items by position only: column n takes result item n-1. A
        // column past the last item, or an item that is not a DataItem, gets a null entry. Both
        // lists therefore always hold exactly one entry per JDBC column.
        List resultItems = (businessQuery == null) ? null : businessQuery.getEffectiveResultItems();
        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int column = 1; column <= columnCount; column++) {
                String name = rsmd.getColumnName(column);
                String label = rsmd.getColumnLabel(column);
                _columnNames.add(name);
                DataItem dataItem = null;
                if (resultItems != null && column <= resultItems.size() && resultItems.get(column - 1) instanceof DataItem) {
                    dataItem = (DataItem) resultItems.get(column - 1);
                }
                _columnDataItems.add(dataItem);
                if (dataItem != null) {
                    // Each column with a data item registers up to four keys: the column name, the
                    // column label, the data item ID and the data item label.
                    addStringToDataItem(name, dataItem);
                    addStringToDataItem(label, dataItem);
                    // An invalid ID skips only that key. The other keys of the column still find
                    // the data item.
                    try {
                        addStringToDataItem(dataItem.getID(), dataItem);
                    } catch (InvalidIDException e) {
                        _logger.debug("Data item of column " + column + " has no valid ID", e); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    addStringToDataItem(dataItem.getLabel(), dataItem);
                }
            }
        } catch (SQLException e) {
            // Any SQLException ends construction, so partly filled lists are never seen by
            // callers.
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("IQRelationalResultSetMetaData.SQLException.txt")); //$NON-NLS-1$
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Result columns " + _columnNames + " for data items " + _columnDataItems); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Returns the number of columns of the result.
     *
     * @return the column count
     */
    public int getColumnCount() {
        // The count covers every JDBC column, including those without a data item.
        return _columnNames.size();
    }

    /**
     * Returns the data item of a column: the object is a 1-based column index
     * (<code>Integer</code>), a column name or label, or the ID or label of a data item.
     *
     * @param uniquePhysicalObject the column
     * @return the data item, or null when none is known
     */
    @Override
    public DataItem getDataItem(Object uniquePhysicalObject) {
        // An Integer is always a 1-based index. Out of range (0, negative or past the count) it
        // gives null and is never looked up as a name.
        if (uniquePhysicalObject instanceof Integer) {
            int column = ((Integer) uniquePhysicalObject).intValue();
            if (column >= 1 && column <= _columnDataItems.size()) {
                return _columnDataItems.get(column - 1);
            }
            return null;
        }
        return super.getDataItem(uniquePhysicalObject);
    }
}
