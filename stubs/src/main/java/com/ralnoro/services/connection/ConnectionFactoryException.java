// Stand-in for the connection service's exception for a connection that could not be made.
package com.ralnoro.services.connection;

public class ConnectionFactoryException extends com.ralnoro.util.ChainedException
{
    public ConnectionFactoryException() { super(); }
    public ConnectionFactoryException(String message) { super(message); }
    public ConnectionFactoryException(String message, Throwable cause) { super(message, cause); }
    public ConnectionFactoryException(Throwable cause) { super(cause); }
}
