// Stand-in for the connection service's connection: a handle on a server object.
package com.ralnoro.services.connection;

import org.omg.CORBA.StringHolder;

/** A connection to a server: the server's top object, closed when done. */
public interface ConnectionInterface
{
    /** The server's top-level object (e.g. a workspace or an OLAP server object). */
    org.omg.CORBA.Object getObject();

    /**
     * Fills the holders with a user id and a one-time password for reaching a server of the given
     * factory type through this connection.
     */
    void generatePassword(String factoryType, StringHolder userHolder, StringHolder passwordHolder)
        throws ConnectionFactoryException;

    /** Closes the connection. */
    void close();
}
