package com.ralnoro.iquery.metadata.business.impl;

import org.apache.log4j.Logger;

/**
 * Debug logging to the named loggers that follow particular activities (reading and writing maps,
 * connections, the data server, stored processes), so that each can be switched on apart from
 * the loggers of the classes involved.
 */
public final class ExtraLoggingContexts {

    /**
     * These names are the keys of the log configuration, so renaming one changes which settings
     * apply. In the log4j hierarchy these three fall under the persistence logger below, so
     * enabling debug there also enables them unless they are set on their own.
     */
    private static final Logger _readFlowDetails = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");
    private static final Logger _readFlowSummary = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
    private static final Logger _writeFlowDetails = Logger.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");
    private static final Logger _persistence = Logger.getLogger("com.ralnoro.iquery.metadata.persist");
    /**
     * The four performance loggers share the parent com.ralnoro.iquery.perf, so one setting there
     * switches them all.
     */
    private static final Logger _mapReading = Logger.getLogger("com.ralnoro.iquery.perf.MapReading");
    private static final Logger _connections = Logger.getLogger("com.ralnoro.iquery.perf.Connections");
    private static final Logger _dataServer = Logger.getLogger("com.ralnoro.iquery.perf.DataServer");
    private static final Logger _storedProcess = Logger.getLogger("com.ralnoro.iquery.perf.StoredProcess");

    /**
     * The class is never instantiated; it only holds static methods.
     */
    private ExtraLoggingContexts() {
    }

    /** Logs a detail of reading a persisted model. @param message the text */
    public static void debugLogReadFlowDetails(String message) {
        debug(_readFlowDetails, message);
    }

    /** Logs a step of reading a persisted model. @param message the text */
    public static void debugLogReadFlowSummary(String message) {
        debug(_readFlowSummary, message);
    }

    /** Logs a detail of writing a model. @param message the text */
    public static void debugLogWriteFlowDetails(String message) {
        debug(_writeFlowDetails, message);
    }

    /** Logs persistence activity. @param message the text */
    public static void debugLogPersistence(String message) {
        debug(_persistence, message);
    }

    /** Logs the time taken to read maps. @param message the text */
    public static void debugLogMapReadingPerformance(String message) {
        debug(_mapReading, message);
    }

    /** Logs the time taken by connections. @param message the text */
    public static void debugLogConnectionPerformance(String message) {
        debug(_connections, message);
    }

    /** Logs the time taken by the data server. @param message the text */
    public static void debugLogDataServerPerformance(String message) {
        debug(_dataServer, message);
    }

    /** Logs the time taken by stored processes. @param message the text */
    public static void debugLogStoredProcessPerformance(String message) {
        debug(_storedProcess, message);
    }

    private static void debug(Logger logger, String message) {
        // The caller has already built the message before this check. The check only skips the
        // debug call itself, not the cost of building the text.
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }
}
