package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.ForeignKey;
import com.ralnoro.metadata.remote.Index;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.UniqueKey;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base of the wrappers of the keys and indexes of physical tables read from the metadata
 * repository. Keys are no resources of their own in a map: they are only read to relate the
 * tables of a map, so they are always resolved.
 */
public abstract class OMAKey implements Key, OMAWrapper, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One logger is shared by all wrappers of this package, so subclasses log under the package
     * name.
     */
    protected static final Logger _logger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.oma");

    /** The wrapped key (unique key, foreign key or index) of the metadata server. */
    private final CMetadata _omrKey;

    /** The session the wrapper belongs to. */
    private final SessionContextInterface _session;

    /** The metadata server the key came from. */
    private final MetadataServerInterface _metadataServer;

    /**
     * Builds the wrapper of a key.
     *
     * @param omrKey the key of the metadata server
     * @param session the session of the user
     * @param metadataServer the metadata server
     */
    protected OMAKey(CMetadata omrKey, SessionContextInterface session, MetadataServerInterface metadataServer) {

        _omrKey = omrKey;
        _session = session;
        _metadataServer = metadataServer;
    }

    /**
     * Returns the wrapped key of the metadata server.
     *
     * @return the key object
     */
    public CMetadata getOMAObject() {

        return _omrKey;
    }

    /**
     * Returns the wrapper of a metadata object, made in the session of this key.
     */
    protected OMAWrapper getReposObject(CMetadata omrObject) throws MetadataException {

        // Wrappers are made with this key's session and metadata server, so they belong to the
        // same session as the key.
        return OMAResourceFactory.getReposObject(omrObject, _session, _metadataServer);
    }

    /**
     * Returns the wrappers of metadata objects, made in the session of this key.
     */
    protected List getReposObjects(List omrObjects) throws MetadataException {

        return OMAResourceFactory.getReposObjects(omrObjects, _session, _metadataServer);
    }

    /**
     * Logs the error and throws it wrapped in a MetadataException.
     *
     * @param errorFound the error found
     * @throws MetadataException always
     */
    protected final void error(Throwable errorFound) throws MetadataException {

        // The error is logged with an empty message, and the exception carries no message of its
        // own, only the cause.
        _logger.error("", errorFound);
        throw new MetadataException(null, errorFound);
    }

    /**
     * Returns the columns of the key, in the order the metadata server keeps them.
     */
    public List getColumns() throws MetadataException {

        // The list stays empty when the key is of no known kind or the server gives no columns.
        List columns = new ArrayList();
        try {
            List omrColumns = null;
            // Unique and foreign keys give their keyed columns, and an index gives its columns.
            // Any other kind gives an empty list, not an error.
            if (_omrKey instanceof UniqueKey) {
                omrColumns = ((UniqueKey) _omrKey).getKeyedColumns();
            } else if (_omrKey instanceof ForeignKey) {
                omrColumns = ((ForeignKey) _omrKey).getKeyedColumns();
            } else if (_omrKey instanceof Index) {
                omrColumns = ((Index) _omrKey).getColumns();
            }
            if (omrColumns != null) {
                columns = getReposObjects(new ArrayList(omrColumns));
            }
        } catch (RemoteException e) {
            // error always throws, so a failure never returns a partial list.
            error(e);
        } catch (MdException e) {
            error(e);
        }
        return columns;
    }

    /**
     * The name of the key.
     */
    public String toString() {

        String name = null;
        try {
            // On a remote failure, only a debug entry is written and toString returns null.
            name = _omrKey.getName();
        } catch (RemoteException e) {
            _logger.debug(e.getMessage(), e);
        }
        return name;
    }
}
