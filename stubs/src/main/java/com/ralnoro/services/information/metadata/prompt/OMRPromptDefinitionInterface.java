// Stand-in for the information service's smart object of a prompt definition stored in the metadata server stand-in.
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

/** A prompt definition kept as a metadata object ("Prompt") of a repository. */
public interface OMRPromptDefinitionInterface extends MetadataInterface
{
    /** @return the prompt definition the object holds, or null if none was stored */
    PromptDefinitionInterface getPromptDefinition() throws ServiceException, RemoteException;

    /** Stores a prompt definition in the object. */
    void setPromptDefinition(PromptDefinitionInterface definition) throws ServiceException, RemoteException;
}
