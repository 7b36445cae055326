// Stand-in for the platform services' base checked exception.
package com.ralnoro.services;

public class ServiceException extends com.ralnoro.util.ChainedException
{
    public ServiceException() { super(); }
    public ServiceException(String message) { super(message); }
    public ServiceException(String message, Throwable cause) { super(message, cause); }
    public ServiceException(Throwable cause) { super(cause); }
}
