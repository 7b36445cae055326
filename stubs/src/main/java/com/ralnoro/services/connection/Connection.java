// Stand-in for the connection service's connection: holds a server object its caller hands it.
package com.ralnoro.services.connection;

import java.util.LinkedHashMap;
import java.util.Map;
import org.omg.CORBA.StringHolder;

/**
 * A connection on a server object that its caller made (for instance a workspace stand-in).
 * It hands out no passwords of its own: only those its caller registered per factory type.
 */
public class Connection implements ConnectionInterface
{
    private final org.omg.CORBA.Object _object;
    private final Map<String, String[]> _logins = new LinkedHashMap<String, String[]>();
    private boolean _closed;

    public Connection(org.omg.CORBA.Object object)
    {
        _object = object;
    }

    /** Registers the user id and password that {@link #generatePassword} hands out for a factory type. */
    public synchronized void setLogin(String factoryType, String userId, String password)
    {
        _logins.put(factoryType, new String[] { userId, password });
    }

    public synchronized org.omg.CORBA.Object getObject()
    {
        if (_closed)
            throw new IllegalStateException("The connection is closed.");
        return _object;
    }

    public synchronized void generatePassword(String factoryType, StringHolder userHolder, StringHolder passwordHolder)
        throws ConnectionFactoryException
    {
        if (_closed)
            throw new ConnectionFactoryException("The connection is closed.");
        String[] login = _logins.get(factoryType);
        if (login == null)
            throw new ConnectionFactoryException("No login for servers of type " + factoryType + ".");
        if (userHolder != null)
            userHolder.value = login[0];
        if (passwordHolder != null)
            passwordHolder.value = login[1];
    }

    public synchronized void close()
    {
        _closed = true;
    }

    /** Whether {@link #close()} was called. */
    public synchronized boolean isClosed()
    {
        return _closed;
    }
}
