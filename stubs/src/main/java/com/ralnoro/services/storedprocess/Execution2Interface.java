// Stand-in for the stored process service's run of a stored process: its status, condition code, errors and log.
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.TransportException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import java.rmi.RemoteException;

/** A run of a stored process. */
public interface Execution2Interface
{
    int STATUS_NOT_STARTED = 1;
    int STATUS_FAILED_TO_START = 2;
    int STATUS_COMPLETED = 3;
    int STATUS_COMPLETED_WITH_ERRORS = 4;
    int STATUS_CANCELLED = 5;

    /** One of the STATUS_ constants. */
    int getStatus() throws RemoteException;

    /** The condition code the program ended with (0 ok, 4 warnings, more for errors). */
    int getSASConditionCode() throws RemoteException;

    /** The errors of the run; empty if there were none. */
    ExecutionException[] getExceptions() throws RemoteException;

    /** Log formats of {@link #readSASLog}. */
    int LOG_TEXT = 1;
    int LOG_HTML = 2;

    /**
     * The log: as text (format 1) or as HTML with the lines in a pre block (format 2); lines is
     * the number of lines wanted, -1 for all.
     */
    String readSASLog(int format, int lines) throws TransportException, RemoteException, IllegalStateException;

    /** Ends the run and frees what it holds. */
    void destroy() throws TransportException, IllegalStateException, ConnectionFactoryException, RemoteException;
}
