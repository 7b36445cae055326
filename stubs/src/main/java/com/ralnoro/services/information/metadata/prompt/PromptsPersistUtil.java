// Stand-in for the platform's utility that keeps prompt definitions as metadata objects of a repository.
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.rmi.RemoteException;

/** Stores prompt definitions in a repository and gets them back. */
public final class PromptsPersistUtil
{
    /** The metadata type of stored prompts. */
    public static final String PROMPT_TYPE = "Prompt";

    private PromptsPersistUtil()
    {
    }

    /**
     * Creates a "Prompt" object in a repository holding a prompt definition; it is saved with the
     * next update of the object it is associated with (or its own).
     *
     * @param definition the prompt definition
     * @param user       the user who writes
     * @param repository the repository
     * @param name       the object name; "" or null for the prompt's name
     * @param context    the writing context
     */
    public static OMRPromptDefinitionInterface newDefinitionSmartObject(PromptDefinitionInterface definition,
                                                                        UserContextInterface user,
                                                                        OMIRepositoryInterface repository,
                                                                        String name, PromptsWritingContext context)
        throws ServiceException, RemoteException
    {
        if (definition == null || repository == null)
            throw new ServiceException("A prompt definition and a repository are needed to store a prompt");
        String objectName = name == null || name.length() == 0 ? definition.getPromptName() : name;
        Root prompt = repository.createMetadata(objectName, PROMPT_TYPE);
        prompt.setAttribute("PublicType", PROMPT_TYPE);
        MetadataInterface mi = repository.factoryProcess(prompt);
        if (!(mi instanceof OMRPromptDefinitionInterface))
            throw new ServiceException("The repository made no prompt smart object for " + prompt.getId());
        OMRPromptDefinitionInterface out = (OMRPromptDefinitionInterface) mi;
        out.setPromptDefinition(definition);
        return out;
    }

    /**
     * @return the prompt definition a prompt object holds; it is also recorded in the reading
     *         context under the object's id
     * @throws ServiceException if the object holds none
     */
    public static PromptDefinitionInterface getPromptDefinitionFromSmartObject(OMRPromptDefinitionInterface prompt,
                                                                               PromptsReadingContext context,
                                                                               SessionContextInterface session)
        throws ServiceException, RemoteException
    {
        PromptDefinitionInterface out = prompt.getPromptDefinition();
        if (out == null)
            throw new ServiceException("The prompt object " + prompt.getName() + " holds no prompt definition");
        if (context != null)
            context.register(prompt.getReposId(), out);
        return out;
    }
}
