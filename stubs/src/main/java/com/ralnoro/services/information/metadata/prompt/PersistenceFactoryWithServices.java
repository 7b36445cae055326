// Stand-in for the prompt persistence factory of the platform services: logger factories and prompt reading contexts.
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/** Makes the contexts that reading and writing prompts with the platform services need. */
public final class PersistenceFactoryWithServices
{
    /** Prefix of the names of the loggers handed out for prompts. */
    public static final String LOGGER_PREFIX = "com.ralnoro.prompts";

    private PersistenceFactoryWithServices()
    {
    }

    /**
     * @param session the session the prompts are used in (may be null)
     * @return a logger factory; a name without a package is placed under {@value #LOGGER_PREFIX}
     */
    public static LoggerFactoryInterface newLoggerFactory(final SessionContextInterface session)
    {
        return new LoggerFactoryInterface()
        {
            public Logger getLogger(String name)
            {
                if (name == null || name.length() == 0)
                    return Logger.getLogger(LOGGER_PREFIX);
                return Logger.getLogger(name.indexOf('.') < 0 ? LOGGER_PREFIX + "." + name : name);
            }
        };
    }

    /**
     * @param user       the user who reads
     * @param integrated the host's context that resolves references to its own objects
     * @return a context for reading prompts
     */
    public static PromptsReadingContext newReadingContext(UserContextInterface user, IntegratedReadingContext integrated)
        throws RemoteException
    {
        SessionContextInterface session = user == null ? null : user.getSessionContext();
        return new PromptsReadingContext(newLoggerFactory(session), integrated);
    }
}
