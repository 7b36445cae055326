package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds the policy values that control how data should be retrieved
 * from a source. The currently supported preferences are :
 * <blockquote>
 *   {@link #FRESHEST} and {@link #FASTEST}.
 * </blockquote>
 * To set one of these policies use the following:
 * <blockquote><pre>
 *  RetrievalPolicy rp = new RetrievalPolicy();
 *  rp.setPolicyValue( RetrievalPolicy.<i>policy</i> );
 * </pre></blockquote>
 * It also holds the offline result set configuration and the
 * connection configuration.
 */
@SASScope ("ALL")
@SubjectToChange
public class RetrievalPolicy {
	
	/**
	 * The freshest value means that the data returned is expected to represent 
	 * the current data stored in the data source.
	 */
	public static final int FRESHEST = 0;
	
	/**
	 * The fastest value means that the data is retrieved from the
	 * representation that answers the query most quickly.
	 */
	public static final int FASTEST = 1;
    
    
	/**
	 * Property key for enabling the ACQUIRE_RELEASE mode.
	 */
    @SASScope public static final String ENABLE_ACQUIRE_RELEASE_PROPERTY_KEY = "com.ralnoro.iquery.dataretrieval.RetrievalPolicy.ENABLE_ACQUIRE_RELEASE"; //$NON-NLS-1$
    
    /**
     *  begin/commit or acquire/release connection management
     */
    @SASScope public static final int ACQUIRE_RELEASE = 0;
    
    /**
     * connections kept in session scope
     */
    @SASScope public static final int USER_SESSION = 1;    

	// FRESHEST or FASTEST
	private int _policy = FRESHEST;
        
    private OfflineResultSetConfiguration _offlineResultSetConfiguration = new OfflineResultSetConfiguration();

    private ConnectionConfiguration _connectionConfiguration = new ConnectionConfiguration();
    
    private static final Logger _logger = Logger.getLogger(RetrievalPolicy.class);

	/**
	 * No argument constructor.
	 * This constructor creates a RetrievalPolicy instance
	 * with a value of {@link #FRESHEST}. This value will be used
	 * unless the client expressly changes it using the setPolicyValue method.
	 * @see #setPolicyValue(int)
	 */
	public RetrievalPolicy() {
		
	}
	
	/**
	 * Constructs a new RetrievalPolicy that is a copy of the specified RetrievalPolicy.
	 * @param retrievalPolicy an existing RetrievalPolicy instance
	 */
	public RetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		// Creates its own copies of both configurations, so changes to the copy do not reach the
		// source policy.
		this._policy = retrievalPolicy._policy;
		this._offlineResultSetConfiguration = new OfflineResultSetConfiguration(retrievalPolicy.getOfflineResultSetConfiguration());
		this._connectionConfiguration = new ConnectionConfiguration(retrievalPolicy.getConnectionConfiguration());
	}
	

	/**
	 * Return a definition of the retrievalpolicy
	 */
	@Override
	@SASScope public String toString() {
		return "{RetrivalPolicy: connection=" + _connectionConfiguration +
			", policy=" + (_policy==FRESHEST?"FRESHEST":"FASTEST") +
				", offlineResultSet=" + _offlineResultSetConfiguration + "}";		
	}
	

	/**
	 * Sets the policy value for this RetrievalPolicy.
	 * @param policy An integer representing the retrieval policy.
	 *  Must be either {@link #FRESHEST} or {@link #FASTEST}
	 */
	public void setPolicyValue(int policy) {
		// Only FRESHEST and FASTEST are accepted. Any other value is logged as an error and
		// _policy is left unchanged rather than an exception being thrown.
		if(policy == FRESHEST) {
			_policy = FRESHEST;
		} else if( policy == FASTEST ) {
			_policy = FASTEST;
		} else {
			// unknown policy: log it and keep the current value
			Object args[] = {policy};
			MessageFormatter errorMsg =
				IQDataServicesResourceBundle.getMessageFormatter("RetrievalPolicy.UnsupportedPolicy.Message.txt", args); //$NON-NLS-1$
			if(_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(errorMsg.toString());
			}
		}
	}

	/**
	 * Gets the policy value used by this RetrievalPolicy.
	 * @return The data Policy set by {@link #setPolicyValue(int)}
	 */
	public int getPolicyValue() {
		return _policy;
	}
	

	/**
	 * configure the offline ResultSet behavior
	 *
	 */
	public void setOfflineResultSetConfiguration(OfflineResultSetConfiguration offlineResultSetConfiguration) {
		// The instance is stored as given, not copied, so later changes by the caller are visible
		// here. Null is not checked.
		this._offlineResultSetConfiguration = offlineResultSetConfiguration;
	}
	
	
	/**
	 * return the offline ResultSet behavior setting.
	 * 
	 */
	public OfflineResultSetConfiguration getOfflineResultSetConfiguration() {
		return _offlineResultSetConfiguration;
	}
	
	
	/**
	 * Returns the connection configuration.
	 * @return the connection configuration
	 */
	public ConnectionConfiguration getConnectionConfiguration() {
		return _connectionConfiguration;
	}


	/**
	 * Sets the connection configuration.
	 * @param connectionConfiguration the connection configuration
	 */
	public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
		// Stored as given without a copy. remember() dereferences this without a null check, so
		// null here causes failures later.
		_connectionConfiguration = connectionConfiguration;
	}

    // Delegates to the connection configuration. A value of 0 makes ResultSetManager.remember()
    // skip tracking.
    @SASScope public int getConnectionLifetime() {
    	return getConnectionConfiguration().getConnectionLifetime();
    }
    
    // Modifies the shared ConnectionConfiguration object in place, not a copy of it.
    @SASScope public void setConnectionLifetime(int connectionLifetime) {
    	getConnectionConfiguration().setConnectionLifetime(connectionLifetime);
    }

}
