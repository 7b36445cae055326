package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.AbstractResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.IQRelationalResultSetMetaData;
import com.ralnoro.iquery.execution2.IQResultSetMetaData;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Result set holding relational data that is written out as embedded XML through EmbeddedData;
 * metadata is built lazily and cached.
 */
public class EmbeddedDataResultSet extends AbstractResultSet implements ResultSetInterface {
    
    private ResultSet _resultSet;
    private IQRelationalResultSetMetaData _iqRsmd;
    private static final Logger _logger = Logger.getLogger(EmbeddedDataResultSet.class);
        
    public Object getResultSet() throws ExecutionException {
        return _resultSet;
    }
    
    public void setResultSet(ResultSet resultSet) {
        _resultSet = resultSet;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.execution2.AbstractResultSet#write(org.w3c.dom.Element)
     */
    public void write(Element parentElement) throws ExecutionException {
        try {
            // Serialization reads the whole result set here; any SQL failure is logged with its
            // root cause and rethrown as an ExecutionException.
            EmbeddedData data = new EmbeddedData(_resultSet);
            data.write(parentElement);
        } catch (SQLException e) {
            // getRootException may return null, so the caught exception itself is logged in that
            // case.
            Throwable t = ChainedException.getRootException(e);
            if (t == null) {
                t = e;
            }		
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.SQLException.txt"), t);
            }
            // The original exception, not the root cause, is chained so the full chain reaches the
            // caller.
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.SQLException.txt"));
        } catch (Exception e) {
            Throwable t = ChainedException.getRootException(e);
            if (t == null) {
                t = e;
            }		
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.Exception.txt"), t);
            }
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.Exception.txt"));
        }
        // The superclass write runs only after the embedded data was written without error.
        super.write(parentElement);
    }
    
    /**
     * 
     * @return result set type
     * @throws ExecutionException
     */
    public int getType() throws ExecutionException {
        return 2;
    }

	/**
	 * Gets information about the types and properties of the columns in a ResultSet object. 
     * This method takes a BusinessQuery argument to determine what columns are in the result set.
	 * @param businessQuery a BusinessQuery object containing the columns with their labels and identifier to be in the result set.
	 * @return a IQResultSetMetaData object that describes the types, formats, and labels of the columns in the columns of ResultSet.
	 */
	public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException {
		// The first call fixes the cached metadata, so a later call with a different BusinessQuery
		// gets the same object back.
		if (_iqRsmd == null) {
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet, businessQuery);
		}
		return _iqRsmd;
	}
	
	/**
	 * Shares the cache with the BusinessQuery overload; whichever runs first decides how the
	 * metadata was built.
	 */
	public IQResultSetMetaData getIQMetaData() throws ExecutionException {
		if (_iqRsmd == null) {
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet);
		}
		return _iqRsmd;
	}

}
