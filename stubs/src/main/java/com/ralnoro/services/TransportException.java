// Stand-in for the platform services' exception for a failure in talking to a remote service.
package com.ralnoro.services;

public class TransportException extends com.ralnoro.services.ServiceException
{
    public TransportException() { super(); }
    public TransportException(String message) { super(message); }
    public TransportException(String message, Throwable cause) { super(message, cause); }
    public TransportException(Throwable cause) { super(cause); }
}
