// Stand-in for the discovery service's template of a wanted service: its interfaces and attributes.
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;
import java.util.Arrays;

/**
 * What a wanted service must be: an instance of every class given, and described by attributes
 * matching every attribute given.
 */
public class ServiceTemplate
{
    private final Class<?>[] _types;
    private final ServiceAttributeInterface[] _attributes;

    public ServiceTemplate(Class<?>[] types)
    {
        this(types, null);
    }

    public ServiceTemplate(Class<?>[] types, ServiceAttributeInterface[] attributes)
    {
        _types = types == null ? new Class<?>[0] : types.clone();
        _attributes = attributes == null ? new ServiceAttributeInterface[0] : attributes.clone();
    }

    public Class<?>[] getServiceTypes()
    {
        return _types.clone();
    }

    public ServiceAttributeInterface[] getServiceAttributes()
    {
        return _attributes.clone();
    }

    /** Whether the given service, registered with the given attributes, fits this template. */
    public boolean matches(Object service, ServiceAttributeInterface[] serviceAttributes)
    {
        if (service == null)
            return false;
        for (Class<?> type : _types)
            if (type != null && !type.isInstance(service))
                return false;
        for (ServiceAttributeInterface wanted : _attributes)
        {
            if (wanted == null)
                continue;
            boolean found = false;
            if (serviceAttributes != null)
                for (ServiceAttributeInterface a : serviceAttributes)
                    if (a != null && wanted.matches(a))
                    {
                        found = true;
                        break;
                    }
            if (!found)
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "ServiceTemplate[types=" + Arrays.toString(_types) + ", attributes=" + Arrays.toString(_attributes) + "]";
    }
}
