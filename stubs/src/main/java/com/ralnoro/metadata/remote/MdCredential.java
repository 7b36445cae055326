// Stand-in placement: part of the metadata client library that the platform's user context implements, so it sits below the services stand-ins.
package com.ralnoro.metadata.remote;

import com.ralnoro.codepolicy.SASScope;

/**
 * A user ID and password pair handed back by a <code>CredentialResolver</code>
 * for an authentication domain. The library name generator reads the user ID
 * and the password of each credential it gets.
 */
@SASScope
public class MdCredential {

    /** The user ID of the credential. */
    private final String userid;

    /** The password of the credential. */
    private final String password;

    /** The authentication domain the credential belongs to, or null. */
    private final String authDomain;

    /**
     * Creates a credential without an authentication domain.
     *
     * @param userid
     *            the user ID
     * @param password
     *            the password
     */
    public MdCredential(String userid, String password) {
        this(userid, password, null);
    }

    /**
     * Creates a credential for an authentication domain.
     *
     * @param userid
     *            the user ID
     * @param password
     *            the password
     * @param authDomain
     *            the name of the authentication domain, or null
     */
    public MdCredential(String userid, String password, String authDomain) {
        this.userid = userid;
        this.password = password;
        this.authDomain = authDomain;
    }

    /**
     * Returns the user ID of the credential.
     *
     * @return the user ID
     */
    public String getUserid() {
        return userid;
    }

    /**
     * Returns the password of the credential.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the authentication domain of the credential.
     *
     * @return the name of the authentication domain, or null if none was given
     */
    public String getAuthDomain() {
        return authDomain;
    }

    /**
     * Returns the user ID and domain of the credential; the password is never
     * shown.
     *
     * @return a text describing the credential
     */
    public String toString() {
        return "MdCredential[userid=" + userid + ", domain=" + authDomain + "]";
    }
}
