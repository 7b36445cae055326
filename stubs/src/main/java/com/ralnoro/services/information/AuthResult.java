// Stand-in for the information service's answer to an authorization question.
package com.ralnoro.services.information;

/** Whether a permission is granted, and the conditions attached to the grant. */
public class AuthResult
{
    private final boolean _authorized;
    private final String _conditions;

    public AuthResult(boolean authorized, String conditions)
    {
        _authorized = authorized;
        _conditions = conditions;
    }

    public boolean isAuthorized()
    {
        return _authorized;
    }

    /** @return the conditions of the grant, "" if there are none */
    public String getConditions()
    {
        return _conditions == null ? "" : _conditions;
    }

    public String toString()
    {
        return "AuthResult[" + _authorized + (getConditions().length() > 0 ? ", " + _conditions : "") + "]";
    }
}
