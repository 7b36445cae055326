package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;

/**
 * {@code ConnectionConfiguration} defines the lifetime of connections used for
 * query execution and the maximum connection wait time.
 * 
 * Additionally it defines how to treat result set caching.
 */
@SASScope("ALL")
@SubjectToChange
public class ConnectionConfiguration
{
    /**
     * Never assigned in the code shown, so the guarded blocks in both constructors do not run
     * unless something else sets it.
     */
    private static boolean RUN_DEAD_CODE = false;

    @SASScope
    public static final String ENABLE_ACQUIRE_RELEASE_PROPERTY_KEY =
        "com.ralnoro.iquery.dataretrieval.RetrievalPolicy.ENABLE_ACQUIRE_RELEASE"; //$NON-NLS-1$

    /**
     * Connection lifetime: acquire a connection for query execution and
     * release it afterwards.
     */
    public static final int ACQUIRE_RELEASE = 0;

    /**
     * Connection lifetime: keep the connection for the user session.
     */
    public static final int USER_SESSION = 1;

    /**
     * Query connector scope. It must not be mixed up with
     * {@code USER_SESSION}, which refers to the lifetime of the connections.
     */
    @SASScope
    public static final int QUERY_CONNECTOR = 2;

    /**
     * Holds only ACQUIRE_RELEASE or USER_SESSION, because the setter rejects every other value,
     * QUERY_CONNECTOR included.
     */
    private int _connectionLifetime;
    /**
     * Not range-checked; 0 is the value set by both constructors.
     */
    private long _maxConnectionWaitTime;
    /**
     * Can be null, since setResultSetCaching does not check its argument; isCachingActive would
     * then throw.
     */
    private ResultSetCachingSetting _resultSetCaching; 
    
    /**
     * Result set caching setting
     *
     */
    @SASScope
    public static class ResultSetCachingSetting
    {    
        /**
         * Never read in the code shown; DEFAULT and OFF are told apart by identity, since equals
         * is not overridden.
         */
        private int _value;
        
        /**
         * Default setting for result set caching
         */
        public static final ResultSetCachingSetting DEFAULT =
            new ResultSetCachingSetting(-1);
        
        /**
         * Turning off result set caching
         */
        public static final ResultSetCachingSetting OFF =
            new ResultSetCachingSetting(0);        
        
        /**
         * Private, so DEFAULT and OFF are the only instances outside this class.
         */
        private ResultSetCachingSetting(final int value)
        {
            _value = value;
        }
    }

    /**
     * Creates a configuration with connection lifetime {@code USER_SESSION},
     * no maximum connection wait time and default result set caching.
     */
    public ConnectionConfiguration()
    {
        if (RUN_DEAD_CODE)
        {
            new ResultSetCachingSetting(0);
        }
        
        // USER_SESSION with caching at DEFAULT makes isCachingActive return true for a new
        // configuration.
        _connectionLifetime = USER_SESSION;
        _maxConnectionWaitTime = 0;
        _resultSetCaching = ResultSetCachingSetting.DEFAULT;
    }

    /**
     * Creates copy of given ConnectionConfiguration
     * @param connectionConfiguration
     */
    public ConnectionConfiguration(final ConnectionConfiguration connectionConfiguration)
    {
        if (RUN_DEAD_CODE)
        {
            new ResultSetCachingSetting(0);
        }
        
        // These defaults are overwritten by the setters below; they only matter if a setter throws
        // partway.
        _connectionLifetime = USER_SESSION;
        _maxConnectionWaitTime = 0;
        _resultSetCaching = ResultSetCachingSetting.DEFAULT;
        
        // The lifetime goes through the validating setter, so a source holding only legal values
        // copies cleanly; a null source throws NullPointerException here.
        this.setConnectionLifetime(connectionConfiguration.getConnectionLifetime());
        this.setMaxConnectionWaitTime(connectionConfiguration.getMaxConnectionWaitTime());
        // The caching setting is shared rather than copied; DEFAULT and OFF are constants, so
        // sharing is harmless.
        this.setResultSetCaching(connectionConfiguration.getResultSetCaching());
    }

    /** {@inheritDoc} */
    @SASScope
    @Override
    public String toString()
    {
        // Any value other than USER_SESSION prints as ACQUIRE_RELEASE; the caching setting is not
        // included.
        return "{ConnectionConfiguration: connectionLifetime=" //$NON-NLS-1$
                + (_connectionLifetime == USER_SESSION ? "USER_SESSION" : "ACQUIRE_RELEASE") + ", maxConnectionWaitTime=" //$NON-NLS-1$ //$NON-NLS-2$
                + _maxConnectionWaitTime + "}"; //$NON-NLS-1$
    }

    /**
     * Returns the expected lifetime of a connection used for query
     * execution.
     * 
     * @return one of the following values {USER_SESSION, ACQUIRE_RELEASE}
     */
    public int getConnectionLifetime()
    {
        return _connectionLifetime;
    }

    /**
     * Sets the expected lifetime of a connection used for query execution.
     * 
     * @param connectionLifetime one of the following values {USER_SESSION,
     *            ACQUIRE_RELEASE}
     * @throws IllegalArgumentException if illegal ConnectionLifetime is
     *             provided
     */
    public void setConnectionLifetime(final int connectionLifetime)
    {
        // QUERY_CONNECTOR (2) is a scope, not a lifetime, so it falls to the default branch and is
        // rejected.
        switch (connectionLifetime)
        {
            case ACQUIRE_RELEASE:
            case USER_SESSION:
                _connectionLifetime = connectionLifetime;
                break;

            default:
                // The rejected value is passed as the message argument, e.g. "2" for
                // QUERY_CONNECTOR.
                throw new IllegalArgumentException(
                        IQDataServicesResourceBundle
                                .getMessageString(
                                        "ConnectionConfiguration.UnsupportedConnectionLifetime.fmt.txt", //$NON-NLS-1$
                                        new Object[] {connectionLifetime}));
        }
    }

    /**
     * Returns the maximum connection wait time used for query execution
     * 
     * @return the maximum connection wait time
     */
    public long getMaxConnectionWaitTime()
    {
        return _maxConnectionWaitTime;
    }

    /**
     * Sets the maximum connection wait time used for query execution.
     * 
     * @param maxConnectionWaitTime the maximum connection wait time
     */
    public void setMaxConnectionWaitTime(final long maxConnectionWaitTime)
    {
        _maxConnectionWaitTime = maxConnectionWaitTime;
    }
    
    /**
     * Get the result set caching setting
     * 
     * @return result set caching setting
     */
    @SASScope
    public ResultSetCachingSetting getResultSetCaching()
    {
        return _resultSetCaching;
    }
    
    /**
     * Set the result set caching setting
     * 
     * @param resultSetCaching result set caching setting
     */
    @SASScope
    public void setResultSetCaching(final ResultSetCachingSetting resultSetCaching)
    {
        _resultSetCaching = resultSetCaching;
    }
    
    /**
     * Check if result set caching is activated in the connection configuration
     * @return true if the connection lifetime is {@code USER_SESSION} and
     *         result set caching is not turned off
     */
    @SASScope
    public boolean isCachingActive()
   {
        // Identity comparison against OFF; any other setting, DEFAULT included, counts as caching
        // on.
        boolean isCachingOff = getResultSetCaching().equals(ResultSetCachingSetting.OFF);
        // With ACQUIRE_RELEASE the connection is released after the query, so caching is reported
        // inactive whatever the setting.
        boolean isUserSession = getConnectionLifetime() == USER_SESSION;
        
        return isUserSession && !isCachingOff;
   }    
}
