// Stand-in for the discovery service's exception for a service that none offers.
package com.ralnoro.services.discovery;

/** No service matches the template asked for. */
public class ServiceNotAvailableException extends com.ralnoro.services.ServiceException
{
    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException() { super(); }
    public ServiceNotAvailableException(String message) { super(message); }
    public ServiceNotAvailableException(String message, Throwable cause) { super(message, cause); }
    public ServiceNotAvailableException(Throwable cause) { super(cause); }
}
