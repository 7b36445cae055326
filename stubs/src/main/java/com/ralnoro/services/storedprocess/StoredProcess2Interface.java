// Stand-in for the stored process service's runnable stored process: parameters as prompt values, run on a server.
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import java.rmi.RemoteException;
import java.util.Map;

/** A stored process that can be run: its prompts and their values, its server, and a run. */
public interface StoredProcess2Interface extends StoredProcessInterface
{
    /** The prompts of the stored process with the values they have now. */
    PromptValuesInterface getPromptValues() throws RemoteException;

    /** Takes the values of the given prompt values for the prompts of the same names. */
    void setParameterValues(PromptValuesInterface values) throws RemoteException, ServiceException;

    /** The logical server the stored process runs on. */
    LogicalServerInterface getServer() throws RemoteException;

    /**
     * Runs the stored process.
     * @param wait whether to wait until the run ends
     * @param options run options, or null
     * @param streamOutput whether output is streamed back to the caller
     * @param connection the connection to run on, or null for one the service picks
     */
    Execution2Interface execute(boolean wait, Map<String, String> options, boolean streamOutput, ConnectionInterface connection)
        throws ExecutionException, RemoteException;
}
