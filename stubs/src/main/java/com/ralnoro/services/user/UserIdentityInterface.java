// Stand-in for the user service's identity: a login (user id and password) of a user in one authentication domain.
package com.ralnoro.services.user;

/** One login of a user: the domain it is for, the user id and the password. */
public interface UserIdentityInterface
{
    /** The authentication domain this login is for. */
    String getDomain();

    /** The user id. */
    Object getPrincipal();

    /** The password (as stored, possibly encoded). */
    Object getCredential();
}
