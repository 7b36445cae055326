// Stand-in for the session service: makes in-memory session contexts and keeps the open ones.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes {@link SessionContext}s and keeps those that have not ended, by entity key. */
public class SessionService implements SessionServiceInterface
{
    private final Map<String, SessionContextInterface> _sessions = new LinkedHashMap<String, SessionContextInterface>();

    public SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException
    {
        if (user == null)
            throw new ServiceException("A session needs a user context.");
        SessionContext session = new SessionContext(user);
        synchronized (_sessions)
        {
            List<String> ended = new ArrayList<String>();
            for (Map.Entry<String, SessionContextInterface> e : _sessions.entrySet())
                if (!e.getValue().isValid())
                    ended.add(e.getKey());
            for (String key : ended)
                _sessions.remove(key);
            _sessions.put(session.getEntityKey(), session);
        }
        return session;
    }

    /** The open session of the given entity key, or null. */
    public SessionContextInterface getSessionContext(String entityKey) throws RemoteException
    {
        synchronized (_sessions)
        {
            SessionContextInterface s = _sessions.get(entityKey);
            return (s != null && s.isValid()) ? s : null;
        }
    }
}
