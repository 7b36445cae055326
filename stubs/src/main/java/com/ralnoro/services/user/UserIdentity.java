// Stand-in for the user service's identity: holds a login of a user in one authentication domain.
package com.ralnoro.services.user;

/** A login of a user in one domain, held as given. */
public class UserIdentity implements UserIdentityInterface
{
    private final String _domain;
    private final Object _principal;
    private final Object _credential;

    public UserIdentity(String domain, Object principal, Object credential)
    {
        _domain = domain;
        _principal = principal;
        _credential = credential;
    }

    public String getDomain()
    {
        return _domain;
    }

    public Object getPrincipal()
    {
        return _principal;
    }

    public Object getCredential()
    {
        return _credential;
    }

    @Override
    public String toString()
    {
        // The credential is never shown.
        return "UserIdentity[domain=" + _domain + ", principal=" + _principal + "]";
    }
}
