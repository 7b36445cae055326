// Stand-in for the information service's prompt definition smart object: keeps the definition with its "Prompt" metadata object.
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.MetadataObject;

import java.rmi.RemoteException;

/**
 * The smart object of a "Prompt" metadata object. The in-memory repository keeps the definition
 * object itself, under the association "PromptDefinition" of the metadata object.
 */
public class PromptDefinitionObject extends MetadataObject implements OMRPromptDefinitionInterface
{
    static final String DEFINITION = "PromptDefinition";

    public PromptDefinitionObject(MetadataServerInterface server, CMetadata prompt)
    {
        super(server, prompt);
    }

    public PromptDefinitionInterface getPromptDefinition() throws RemoteException
    {
        AssociationList l = association(DEFINITION);
        return l.isEmpty() ? null : (PromptDefinitionInterface) l.get(0);
    }

    public void setPromptDefinition(PromptDefinitionInterface definition) throws RemoteException
    {
        AssociationList l = association(DEFINITION);
        l.clear();
        if (definition != null)
            l.add(definition);
    }
}
