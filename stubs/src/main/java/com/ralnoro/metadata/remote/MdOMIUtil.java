// Stand-in for the metadata server client's query utility (queries by type, identity look-up, full reads).
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

/** Queries the repository of the metadata server stand-in. */
public interface MdOMIUtil
{
    /**
     * Returns the objects of a type (and of its subtypes) in a repository. The options may hold
     * an {@code <XMLSELECT search="Type[@Attr='value' OR @Attr='value' ...]"/>} filter, whose
     * attribute tests are read (joined by AND or OR); templates and flags are ignored, since the
     * stand-in always holds whole objects.
     *
     * @param store     the store the caller reads into
     * @param reposId   the repository, "A0000001.RRRRRRRR" or the short "RRRRRRRR"; null for all
     * @param type      the metadata type
     * @param flags     query flags (not used)
     * @param options   the options text, may be null
     */
    List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options)
        throws MdException, RemoteException;

    /** As the five-argument form; {@code includeSubtypes} false keeps only the type itself. */
    List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options,
                                  boolean includeSubtypes) throws MdException, RemoteException;

    /** @return the identity of the signed-in user (the Person or IdentityGroup named as the user), or null */
    Identity getIdentity(MdObjectStore store) throws MdException, RemoteException;

    /**
     * Reads an object with its associations; the stand-in always holds whole objects, so the
     * object itself is returned.
     */
    CMetadata getMetadataAllDepths(CMetadata obj, Vector simpleAttributes, Vector complexAttributes,
                                   String template, int flags) throws MdException, RemoteException;

    /** @return the id ("A0000001.RRRRRRRR") of the foundation repository */
    String getFoundationReposID() throws MdException, RemoteException;

    /** @return the object with an id, or null */
    CMetadata getObjectById(MdObjectStore store, String id) throws MdException, RemoteException;
}
