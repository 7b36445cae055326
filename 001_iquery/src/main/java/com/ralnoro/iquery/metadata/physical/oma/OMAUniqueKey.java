package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper of a unique key of a physical table read from the metadata repository.
 *
 * @see OMAKey
 */
public class OMAUniqueKey extends OMAKey implements UniqueKey {

    private static final long serialVersionUID = 1L;

    private final com.ralnoro.metadata.remote.UniqueKey _omrUniqueKey;

    /**
     * Builds the wrapper of a unique key.
     *
     * @param omrUniqueKey the unique key of the metadata server
     * @param session the session of the user
     * @param metadataServer the metadata server
     */
    public OMAUniqueKey(com.ralnoro.metadata.remote.UniqueKey omrUniqueKey,
            SessionContextInterface session, MetadataServerInterface metadataServer) {
        super(omrUniqueKey, session, metadataServer);
        // Kept with its remote type so getForeignKeys can ask it for the foreign keys; the
        // superclass receives the same object.
        _omrUniqueKey = omrUniqueKey;
    }

    /**
     * @see UniqueKey#getForeignKeys()
     */
    public List getForeignKeys() throws MetadataException {
        // Starts as an empty list so the method returns a list rather than null whenever error(e)
        // returns instead of throwing.
        List foreignKeys = new ArrayList();
        try {
            foreignKeys = getReposObjects(new ArrayList(_omrUniqueKey.getForeignKeys()));
        } catch (RemoteException e) {
            error(e);
        } catch (MdException e) {
            error(e);
        }
        return foreignKeys;
    }
}
