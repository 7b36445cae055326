// Stand-in for the metadata server's stored process smart object: a metadata object plus the prompts, sources, targets and outputs its caller sets.
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcess2;
import com.ralnoro.util.UsageVersion;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The smart object of a stored process metadata object. Its name, key, repository and path come
 * from the metadata object; its prompts, data sources and targets, output parameters, server and
 * runner are set by its caller. Its service object is a {@link StoredProcess2}.
 */
public class StoredProcess extends MetadataObject implements StoredProcessInterface
{
    private Date _modifyDate = new Date();
    private UsageVersion _version;
    private PromptGroupInterface _prompts = new PromptGroup();
    private LogicalServerInterface _server;
    private StoredProcess2.Runner _runner;
    private final List<DataSourceOrTarget> _sourcesAndTargets = new ArrayList<DataSourceOrTarget>();
    private final List<OutputParameter> _outputs = new ArrayList<OutputParameter>();

    public StoredProcess(MetadataServerInterface server, CMetadata storedProcess)
    {
        super(server, storedProcess);
    }

    public synchronized Date getModifyDate() { return new Date(_modifyDate.getTime()); }
    public synchronized void setModifyDate(Date date) { _modifyDate = new Date(date.getTime()); }

    /** The version set here, else the metadata object's. */
    @Override
    public UsageVersion getUsageVersion() throws RemoteException
    {
        synchronized (this)
        {
            if (_version != null)
                return _version;
        }
        return super.getUsageVersion();
    }

    public synchronized void setUsageVersion(UsageVersion version) { _version = version; }

    public synchronized void setPrompts(PromptGroupInterface prompts) { _prompts = prompts == null ? new PromptGroup() : prompts; }

    /** The server its service objects run on, and the runner that runs them. */
    public synchronized void setServer(LogicalServerInterface server, StoredProcess2.Runner runner)
    {
        _server = server;
        _runner = runner;
    }

    public synchronized PromptValuesInterface getPromptValues() { return new PromptValues(_prompts); }

    public synchronized void addDataSourceOrTarget(DataSourceOrTarget d) { _sourcesAndTargets.add(d); }
    public synchronized List<DataSourceOrTarget> getDataSourcesAndTargets() { return new ArrayList<DataSourceOrTarget>(_sourcesAndTargets); }

    public synchronized void addOutputParameter(OutputParameter p) { _outputs.add(p); }
    public synchronized List<OutputParameter> getOutputParameters() { return new ArrayList<OutputParameter>(_outputs); }

    public StoredProcess2 newServiceObject(SessionContextInterface session) throws RemoteException
    {
        String name = getName();
        synchronized (this)
        {
            StoredProcess2 sp = new StoredProcess2(name, _prompts, _server);
            sp.setRunner(_runner);
            return sp;
        }
    }
}
