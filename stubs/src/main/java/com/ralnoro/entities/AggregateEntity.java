// Stand-in for the entity framework's aggregate entity: several entities seen as one, each under a key.
package com.ralnoro.entities;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Several entities, each added under a key. {@link #getEntityInterface()} shows them as one
 * entity whose attribute "key.name" is the attribute "name" of the entity added under "key".
 */
public class AggregateEntity
{
    private final Map<EntityInterface, String> _entities = new LinkedHashMap<EntityInterface, String>();

    /** Adds an entity under the given key; a null entity is ignored. */
    public synchronized void addEntity(EntityInterface entity, String key)
    {
        if (entity != null)
            _entities.put(entity, key);
    }

    /** Removes an entity; returns whether it was there. */
    public synchronized boolean removeEntity(EntityInterface entity)
    {
        return _entities.remove(entity) != null;
    }

    /** The entities, each with its key, in the order added. */
    public synchronized Map<EntityInterface, String> getEntities()
    {
        return new LinkedHashMap<EntityInterface, String>(_entities);
    }

    /** The entities seen as one entity. */
    public EntityInterface getEntityInterface()
    {
        return new View();
    }

    private synchronized EntityInterface entityFor(String qualifiedName, String[] localName)
    {
        for (Map.Entry<EntityInterface, String> e : _entities.entrySet())
        {
            String prefix = e.getValue() + ".";
            if (qualifiedName != null && qualifiedName.startsWith(prefix))
            {
                localName[0] = qualifiedName.substring(prefix.length());
                return e.getKey();
            }
        }
        return null;
    }

    /** The one-entity view of the aggregate. */
    private final class View implements EntityInterface
    {
        public AttributeGroupInterface getAttributeGroup()
        {
            Entity.Group group = new Entity.Group();
            for (Map.Entry<EntityInterface, String> e : getEntities().entrySet())
            {
                AttributeGroupInterface g = e.getKey().getAttributeGroup();
                if (g == null)
                    continue;
                List<AttributeDescriptorInterface> ds = g.getAttributeDescriptors();
                for (AttributeDescriptorInterface d : ds)
                {
                    AttributeDescriptor q = new AttributeDescriptor(e.getValue() + "." + d.getName(), d.getType());
                    if (d.getDefaultValue() != null)
                        q.setDefaultValue(d.getDefaultValue());
                    q.setLabel(d.getLabel(null), null);
                    for (Map.Entry<String, Object> p : d.getSupplementalProperties().entrySet())
                        q.setSupplementalProperty(p.getKey(), p.getValue());
                    group.addAttributeDescriptor(q, -1);
                }
            }
            return group;
        }

        public AttributeDescriptorInterface[] getAttributeDescriptors()
        {
            List<AttributeDescriptorInterface> ds = getAttributeGroup().getAttributeDescriptors();
            return ds.toArray(new AttributeDescriptorInterface[ds.size()]);
        }

        public Object getAttribute(String name) throws RemoteException
        {
            String[] local = new String[1];
            EntityInterface e = entityFor(name, local);
            if (e == null)
                throw new NoSuchElementException("The aggregate has no attribute " + name);
            return e.getAttribute(local[0]);
        }

        public void setAttribute(String name, Object value) throws AttributeSetException, RemoteException
        {
            String[] local = new String[1];
            EntityInterface e = entityFor(name, local);
            if (e == null)
                throw new AttributeSetException("The aggregate has no attribute " + name);
            e.setAttribute(local[0], value);
        }

        public Map<String, Object> getAttributes() throws RemoteException
        {
            Map<String, Object> all = new HashMap<String, Object>();
            for (Map.Entry<EntityInterface, String> e : getEntities().entrySet())
                for (Map.Entry<String, Object> a : e.getKey().getAttributes().entrySet())
                    all.put(e.getValue() + "." + a.getKey(), a.getValue());
            return all;
        }

        public void removeAllAttributes() throws RemoteException
        {
            for (EntityInterface e : getEntities().keySet())
                e.removeAllAttributes();
        }

        @Override
        public String toString()
        {
            return "AggregateEntity" + getEntities().values();
        }
    }
}
