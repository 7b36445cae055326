package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataWriteROM;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Result of a multidimensional query: the OLAP data set that the OLAP server answered (or that
 * was built from summary tables). Closing the result closes the data set.
 */
public class MultiDimResultSet extends AbstractResultSet {

    private static final Logger _logger = Logger.getLogger(MultiDimResultSet.class);

    private final OLAPDataSetInterface _dataSet;

    private IQResultSetMetaData _iqRsmd;

    /**
     * Creates the result of a multidimensional query.
     *
     * @param dataSet the OLAP data set
     */
    public MultiDimResultSet(OLAPDataSetInterface dataSet) {
        _dataSet = dataSet;
    }

    /**
     * Returns the OLAP data set.
     *
     * @return an <code>OLAPDataSetInterface</code>
     * @throws ExecutionException never here
     */
    public Object getResultSet() throws ExecutionException {
        return _dataSet;
    }

    /**
     * Returns {@link ResultSetInterface#TYPE_MULTIDIMENSIONAL}.
     *
     * @return 0
     * @throws ExecutionException never here
     */
    public int getType() throws ExecutionException {
        return TYPE_MULTIDIMENSIONAL;
    }

    /**
     * Returns the metadata of the result when the data set knows its query, else null.
     *
     * @return the metadata, or null
     * @throws ExecutionException if the metadata cannot be read
     */
    public IQResultSetMetaData getIQMetaData() throws ExecutionException {
        // The metadata is built once and cached. If the data set offers no query, null is returned
        // and building is tried again on the next call.
        if (_iqRsmd == null && _dataSet instanceof BusinessQueryProviderInterface) {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) _dataSet).getBusinessQuery();
            _iqRsmd = new IQOlapResultSetMetaData(_dataSet, businessQuery);
        }
        return _iqRsmd;
    }

    /**
     * Returns the metadata of the result for the given query (or the data set's own query when
     * none is given).
     *
     * @param businessQuery the query, or null
     * @return the metadata
     * @throws ExecutionException if the metadata cannot be read
     */
    public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException {
        // This shares its cache with getIQMetaData(). Whichever call builds first decides the
        // query, and a query passed after that is ignored. With no query given and none offered,
        // the metadata is built with a null query.
        if (_iqRsmd == null) {
            if (businessQuery == null && _dataSet instanceof BusinessQueryProviderInterface) {
                businessQuery = ((BusinessQueryProviderInterface) _dataSet).getBusinessQuery();
            }
            _iqRsmd = new IQOlapResultSetMetaData(_dataSet, businessQuery);
        }
        return _iqRsmd;
    }

    /**
     * Writes the data set as embedded OLAP data under the element.
     *
     * @param parentElement the element to write into
     * @throws ExecutionException if the data set cannot be read or written
     */
    @Override
    public void write(Element parentElement) throws ExecutionException {
        EmbeddedOLAPDataWriteROM data = new EmbeddedOLAPDataWriteROM(_dataSet);
        // The date is set before writing so that the embedded data carries the date of this
        // result.
        data.setResultSetDate(getResultSetDate());
        data.write(parentElement);
        super.write(parentElement);
    }

    /**
     * Closes the data set and reports the closing to the listeners.
     *
     * @throws ExecutionException if the data set cannot be closed
     */
    @Override
    public void close() throws ExecutionException {
        if (isClosed()) {
            return;
        }
        // A close failure is held until super.close() has run. The result is thus marked closed
        // and the listeners are told even when the data set fails to close, and only then is the
        // failure thrown. A second close returns at once and does not retry.
        OLAPException failure = null;
        try {
            if (_dataSet != null) {
                _dataSet.close();
            }
        } catch (OLAPException e) {
            failure = e;
        }
        super.close();
        if (failure != null) {
            _logger.error(failure.getLocalizedMessage(), failure);
            throw new ExecutionException(failure, IQDataServicesResourceBundle.getStringResource("MultiDimResultSet.close.OLAPException.txt")); //$NON-NLS-1$
        }
    }

    @Override
    public String toString() {
        return "MultiDimResultSet@" + Integer.toHexString(hashCode()) + "[date=" + getResultSetDate() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
