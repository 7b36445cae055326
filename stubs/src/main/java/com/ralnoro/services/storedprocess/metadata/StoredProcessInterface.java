// Stand-in for the metadata server's stored process object: where a stored process is, its data sources and targets, outputs and prompts.
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.UsageVersion;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/** A stored process as held in metadata: a smart object with the stored process's parts. */
public interface StoredProcessInterface extends MetadataInterface
{
    /** The version of stored processes of the 9.2 form. */
    UsageVersion NINETWO_VERSION = new UsageVersion(9, 2);
    /** The version of stored processes of the 9.3 form (data sources and targets, output parameters). */
    UsageVersion NINETHREE_VERSION = new UsageVersion(9, 3);

    Date getModifyDate() throws RemoteException;

    /** The id of the stored process's metadata object. */
    String getReposId() throws RemoteException;

    /** The prompts of the stored process, with their defaults. */
    PromptValuesInterface getPromptValues() throws RemoteException;

    List<DataSourceOrTarget> getDataSourcesAndTargets() throws RemoteException;

    List<OutputParameter> getOutputParameters() throws RemoteException;

    /** A stored process object of the stored process service, for the session. */
    com.ralnoro.services.storedprocess.StoredProcessInterface newServiceObject(SessionContextInterface session)
        throws RemoteException, ServiceException;
}
