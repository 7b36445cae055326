// Stand-in placement: part of the metadata client library that the platform's user context implements, so it sits below the services stand-ins.
package com.ralnoro.metadata.remote;

import java.util.List;

/**
 * Supplies credentials to the library name generator. When a library
 * connection needs a user ID and password that the metadata does not hold
 * in a usable form, the generator asks its resolver, either for one
 * credential (which may mean prompting the user) or for the list of
 * credentials the resolver knows for an authentication domain.
 *
 * @see MdModelUtil#getInstance(CredentialResolver, String, int)
 */
public interface CredentialResolver {

    /**
     * Requests a credential for an authentication domain.
     *
     * @param authDomain
     *            the name of the authentication domain the credential is
     *            needed for
     * @param issueChallenge
     *            true if the resolver may challenge (prompt) the user when it
     *            holds no credential for the domain
     * @param prompt
     *            text with the reason for needing the credential; may be null
     * @return the credential, or null if none can be had
     */
    MdCredential requestCredentials(String authDomain, boolean issueChallenge,
            String prompt);

    /**
     * Requests all credentials the resolver holds for an authentication
     * domain.
     *
     * @param authDomain
     *            the name of the authentication domain
     * @param issueChallenge
     *            true if the resolver may challenge (prompt) the user when it
     *            holds no credential for the domain
     * @param prompt
     *            text with the reason for needing the credentials; may be
     *            null
     * @return a list of <code>MdCredential</code> objects; may be empty or
     *         null if there are none
     */
    List requestCredentialList(String authDomain, boolean issueChallenge,
            String prompt);
}
