// Stand-in for the discovery service: finds, among the services its callers registered, one that fits a template.
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the services its callers register (each with the attributes it is described by) and
 * finds among them, in the order registered, the first that fits a template. It looks up
 * nothing remote.
 */
public class DiscoveryService implements DiscoveryServiceInterface
{
    private static final DiscoveryService DEFAULT = new DiscoveryService();

    private final List<Object> _services = new ArrayList<Object>();
    private final List<ServiceAttributeInterface[]> _attributes = new ArrayList<ServiceAttributeInterface[]>();
    private final List<Object> _sources = new ArrayList<Object>();

    /** The discovery service shared by the whole process. */
    public static DiscoveryService defaultInstance()
    {
        return DEFAULT;
    }

    /** Registers a service, described by the given attributes (may be null). */
    public synchronized void addService(Object service, ServiceAttributeInterface[] attributes)
    {
        if (service == null)
            throw new IllegalArgumentException("No service to add.");
        _services.add(service);
        _attributes.add(attributes == null ? new ServiceAttributeInterface[0] : attributes.clone());
    }

    /** Unregisters a service; returns whether it was registered. */
    public synchronized boolean removeService(Object service)
    {
        int i = _services.indexOf(service);
        if (i < 0)
            return false;
        _services.remove(i);
        _attributes.remove(i);
        return true;
    }

    /** Records a deployment source whose services were asked for (see ServiceLoader). */
    public synchronized void addSource(Object source)
    {
        if (!_sources.contains(source))
            _sources.add(source);
    }

    /** The deployment sources recorded so far. */
    public synchronized List<Object> getSources()
    {
        return new ArrayList<Object>(_sources);
    }

    public synchronized Object findService(ServiceTemplate template) throws ServiceNotAvailableException
    {
        if (template == null)
            throw new ServiceNotAvailableException("No service template given.");
        for (int i = 0; i < _services.size(); i++)
            if (template.matches(_services.get(i), _attributes.get(i)))
                return _services.get(i);
        throw new ServiceNotAvailableException("No service fits " + template);
    }

    @Override
    public synchronized String toString()
    {
        return "DiscoveryService[" + _services.size() + " services]";
    }
}
