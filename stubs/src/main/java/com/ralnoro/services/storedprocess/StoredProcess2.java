// Stand-in for the stored process service's runnable stored process: holds its prompts and server; a runner its caller sets does the run.
package com.ralnoro.services.storedprocess;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stored process held in memory: name, prompts with their values, and server. Nothing runs
 * here: {@link #execute} hands the stored process to the runner its caller set, and without one
 * the run fails.
 */
public class StoredProcess2 implements StoredProcess2Interface
{
    /** Runs a stored process. */
    public interface Runner
    {
        Execution2Interface run(StoredProcess2 storedProcess, Map<String, String> options, ConnectionInterface connection)
            throws ExecutionException;
    }

    private final String _name;
    private final PromptValues _values;
    private final LogicalServerInterface _server;
    private Runner _runner;

    public StoredProcess2(String name, PromptGroupInterface prompts, LogicalServerInterface server)
    {
        _name = name;
        _values = new PromptValues(prompts);
        _server = server;
    }

    public synchronized void setRunner(Runner runner)
    {
        _runner = runner;
    }

    public String getName()
    {
        return _name;
    }

    /** A descriptor per prompt: its name, the class of its default (text if none) and its label. */
    public AttributeDescriptorInterface[] getParameters()
    {
        List<AttributeDescriptorInterface> out = new ArrayList<AttributeDescriptorInterface>();
        for (PromptDefinitionInterface d : _values.getPromptGroup().getPromptDefinitions(true))
        {
            AttributeDescriptor a = new AttributeDescriptor(d.getPromptName(), String.class);
            a.setLabel(d.getPromptLabel(null), java.util.Locale.getDefault());
            if (d.isDefaultValueSet() && d.getDefaultValue() != null)
                a.setDefaultValue(d.getDefaultValue().toString());
            out.add(a);
        }
        return out.toArray(new AttributeDescriptorInterface[out.size()]);
    }

    public PromptValuesInterface getPromptValues()
    {
        return _values;
    }

    public void setParameterValues(PromptValuesInterface values) throws ServiceException
    {
        if (values == null)
            return;
        for (PromptDefinitionInterface mine : _values.getPromptGroup().getPromptDefinitions(true))
        {
            PromptDefinitionInterface theirs = values.getPromptDefinition(mine.getPromptName(), true);
            if (theirs == null || !values.isPromptValueSet(theirs))
                continue;
            try
            {
                _values.setPromptValue(mine, values.getPromptValue(theirs));
            }
            catch (PromptValueNotFoundException | InvalidPromptValueException e)
            {
                throw new ServiceException("Cannot set the parameter " + mine.getPromptName() + " of " + _name, e);
            }
        }
    }

    public LogicalServerInterface getServer()
    {
        return _server;
    }

    public Execution2Interface execute(boolean wait, Map<String, String> options, boolean streamOutput, ConnectionInterface connection)
        throws ExecutionException
    {
        Runner runner;
        synchronized (this)
        {
            runner = _runner;
        }
        if (runner == null)
            throw new ExecutionException("No stored process server can run " + _name + ".");
        return runner.run(this, options, connection);
    }

    @Override
    public String toString()
    {
        return "StoredProcess2[" + _name + "]";
    }
}
