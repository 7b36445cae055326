package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Chooses the strategy of a query: it creates an instance of the strategy class the query
 * names (through <code>retrieveStrategyClassName()</code>) and hands it the container's
 * computational locale and stored process names.
 */
public class StrategySelector {

    private static final Logger _logger = Logger.getLogger(StrategySelector.class);

    /**
     * Creates the strategy for the query of the container.
     *
     * @param queryContainer the container holding the query
     * @return a new strategy instance
     * @throws DataRetrievalException if the container has no query, the query names no strategy
     *             or the strategy cannot be created
     */
    public StrategyInterface getStrategy(QueryContainer queryContainer) throws DataRetrievalException {
        // A null container is reported like a container without a query.
        BusinessQuery businessQuery = (queryContainer == null) ? null : queryContainer.getBusinessQuery();
        if (businessQuery == null) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("StrategySelector.getStrategy.NoQuery.txt")); //$NON-NLS-1$
        }
        String className = businessQuery.retrieveStrategyClassName();
        // A null or empty class name is rejected before any reflection is tried.
        if (className == null || className.length() == 0) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "StrategySelector.getStrategy.NoStrategy.fmt.txt", new Object[] { businessQuery.getID() })); //$NON-NLS-1$
        }
        StrategyInterface strategy = newStrategy(className);
        // Only strategies that implement these interfaces receive the container's values, passed
        // as they are, including nulls.
        if (strategy instanceof com.ralnoro.iquery.execution.OverrideLocaleInterface) {
            ((com.ralnoro.iquery.execution.OverrideLocaleInterface) strategy).setComputationalLocale(queryContainer.getComputationalLocale());
        }
        if (strategy instanceof com.ralnoro.iquery.execution.OverrideStpNamesInterface) {
            ((com.ralnoro.iquery.execution.OverrideStpNamesInterface) strategy).setStpNames(queryContainer.getStpNames());
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Selected strategy " + className + " for query " + businessQuery.getID()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return strategy;
    }

    private StrategyInterface newStrategy(String className) throws DataRetrievalException {
        Object[] args = new Object[] { className };
        try {
            // Class.forName(String) resolves through the class loader of StrategySelector and
            // initialises the class.
            Class<?> strategyClass = Class.forName(className);
            // The type is checked before construction, so a class that is not a strategy is never
            // instantiated.
            if (!StrategyInterface.class.isAssignableFrom(strategyClass)) {
                throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                        "StrategySelector.getStrategy.NotAStrategy.fmt.txt", args)); //$NON-NLS-1$
            }
            // The class needs a no-argument constructor that is accessible from here. Otherwise
            // NoSuchMethodException or IllegalAccessException lands in the
            // ReflectiveOperationException branch.
            return (StrategyInterface) strategyClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "StrategySelector.getStrategy.ClassNotFound.fmt.txt", args), e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            // A DataRetrievalException thrown by the strategy's constructor passes through
            // unchanged. Any other Exception is wrapped. An Error cause leaves the
            // InvocationTargetException itself as the wrapped cause.
            Throwable cause = e.getCause();
            if (cause instanceof DataRetrievalException) {
                throw (DataRetrievalException) cause;
            }
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "StrategySelector.getStrategy.CannotCreate.fmt.txt", args), (cause instanceof Exception) ? (Exception) cause : e); //$NON-NLS-1$
        } catch (ReflectiveOperationException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "StrategySelector.getStrategy.CannotCreate.fmt.txt", args), e); //$NON-NLS-1$
        }
    }
}
