// Stand-in for the metadata server client's factory: makes object stores and objects on a metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdUtil;

/**
 * The client factory of the metadata server stand-in, bound to one {@link MdServer} and one
 * connection (the signed-in user).
 */
public class MdFactoryImpl implements MdFactory
{
    private final MdServer _server;
    private final MdOMRConnection _connection;
    private final MdOMIUtilImpl _omiUtil;
    private final MdUtilImpl _util = new MdUtilImpl();

    /**
     * @param server     the metadata server stand-in
     * @param connection the connection (user) the factory works for
     */
    public MdFactoryImpl(MdServer server, MdOMRConnection connection)
    {
        _server = server;
        _connection = connection == null ? new MdOMRConnectionImpl(null, null, null) : connection;
        _omiUtil = new MdOMIUtilImpl(this);
    }

    /** A factory without credentials. */
    public MdFactoryImpl(MdServer server)
    {
        this(server, null);
    }

    public MdServer getServer()
    {
        return _server;
    }

    public MdObjectStore createObjectStore(MdObjectStore parent, String name)
    {
        return new MdObjectStoreImpl(this, name);
    }

    public CMetadata createComplexMetadataObject(MdObjectStore store, CMetadata parent, String name, String type,
                                                 String shortReposId) throws MdException
    {
        if (type == null || type.length() == 0)
            throw new MdException("A metadata type is needed to create an object");
        if (store instanceof MdObjectStoreImpl && ((MdObjectStoreImpl) store).isDisposed())
            throw new MdException("The object store " + store + " has been disposed");
        MdObjectImpl obj = MdServer.newObject(type);
        obj.init(_server.newObjectId(shortReposId), name, store);
        if (store instanceof MdObjectStoreImpl)
            ((MdObjectStoreImpl) store).adopt(obj);
        return obj;
    }

    public MdOMIUtil getOMIUtil()
    {
        return _omiUtil;
    }

    public MdUtil getUtil()
    {
        return _util;
    }

    public MdOMRConnection getConnection()
    {
        return _connection;
    }
}
