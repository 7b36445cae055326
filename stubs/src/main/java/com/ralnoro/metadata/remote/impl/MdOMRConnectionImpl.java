// Stand-in for the metadata client's connection to the metadata server, holding the credentials it was opened with.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.MdOMRConnection;

import java.util.HashMap;
import java.util.Map;

/** The connection of a factory; it only keeps the user it was opened for. */
public class MdOMRConnectionImpl implements MdOMRConnection
{
    private final String _user;
    private final String _password;
    private final String _domain;

    /**
     * @param user     the user id, or null for a connection without credentials
     * @param password the password
     * @param domain   the authentication domain of the credentials, or null
     */
    public MdOMRConnectionImpl(String user, String password, String domain)
    {
        _user = user;
        _password = password;
        _domain = domain;
    }

    public Map getCredentialMap()
    {
        if (_user == null)
            return null;
        Map<String, String> out = new HashMap<String, String>();
        if (_domain != null)
            out.put("AuthenticationDomain", _domain);
        out.put("Username", _user);
        out.put("Password", _password);
        return out;
    }

    public String getUserName()
    {
        return _user;
    }
}
