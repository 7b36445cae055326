// Stand-in for the platform's privileged action that reads a system property.
package com.ralnoro.services.util;

import java.security.PrivilegedAction;

/** Reads a system property (with an optional default), for AccessController.doPrivileged. */
public class GetPropertyAction implements PrivilegedAction<Object>
{
    private final String _name;
    private final String _default;

    public GetPropertyAction(String name)
    {
        this(name, null);
    }

    public GetPropertyAction(String name, String defaultValue)
    {
        _name = name;
        _default = defaultValue;
    }

    public Object run()
    {
        return System.getProperty(_name, _default);
    }
}
