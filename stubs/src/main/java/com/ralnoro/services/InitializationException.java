// Stand-in for the platform services' exception for a service that could not be set up.
package com.ralnoro.services;

public class InitializationException extends com.ralnoro.services.ServiceException
{
    public InitializationException() { super(); }
    public InitializationException(String message) { super(message); }
    public InitializationException(String message, Throwable cause) { super(message, cause); }
    public InitializationException(Throwable cause) { super(cause); }
}
