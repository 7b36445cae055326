// Stand-in for the metadata server client's object store: holds created and changed objects until it commits them.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** An object store of the metadata client stand-in. */
public class MdObjectStoreImpl implements MdObjectStore
{
    private final MdFactoryImpl _factory;
    private final String _identifier;
    private final String _name;
    private final Set<MdObjectImpl> _changeList = new LinkedHashSet<MdObjectImpl>();
    private final Set<MdObjectImpl> _objects = new LinkedHashSet<MdObjectImpl>();
    private boolean _disposed;

    MdObjectStoreImpl(MdFactoryImpl factory, String name)
    {
        _factory = factory;
        _identifier = factory.getServer().newStoreId();
        _name = name;
    }

    public MdFactory getFactory()
    {
        return _factory;
    }

    public String getIdentifier()
    {
        return _identifier;
    }

    public String getName()
    {
        return _name;
    }

    synchronized void adopt(MdObjectImpl obj)
    {
        _objects.add(obj);
        _changeList.add(obj);
    }

    synchronized void noteChanged(MdObjectImpl obj)
    {
        if (!_disposed && !_factory.getServer().contains(obj))
            _changeList.add(obj);
    }

    /** @return the objects this store created */
    public synchronized List getObjects()
    {
        return new ArrayList<MdObjectImpl>(_objects);
    }

    public synchronized void updatedMetadataAll() throws MdException
    {
        if (_disposed)
            throw new MdException("The object store " + _name + " has been disposed");
        for (MdObjectImpl o : _changeList)
            _factory.getServer().put(o);
        _changeList.clear();
    }

    public synchronized List getChangeList()
    {
        return new ArrayList<MdObjectImpl>(_changeList);
    }

    public synchronized void removeElementFromChangeList(CMetadata obj)
    {
        _changeList.remove(obj);
    }

    public synchronized void removeElementFromStore(CMetadata obj)
    {
        _changeList.remove(obj);
        _objects.remove(obj);
    }

    public synchronized void dispose()
    {
        _disposed = true;
        _changeList.clear();
    }

    public synchronized boolean isDisposed()
    {
        return _disposed;
    }

    public String toString()
    {
        return "MdObjectStore[" + _identifier + ", " + _name + "]";
    }
}
