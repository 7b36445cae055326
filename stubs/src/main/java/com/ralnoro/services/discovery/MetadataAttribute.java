// Stand-in for the discovery service's attribute that describes a service by its metadata entry.
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;

/**
 * A service's metadata entry: id, name, metadata type and repository. As a template, the
 * fields left null match anything.
 */
public class MetadataAttribute implements ServiceAttributeInterface
{
    private final String _id;
    private final String _name;
    private final String _type;
    private final String _repository;

    public MetadataAttribute(String id, String name, String type, String repository)
    {
        _id = id;
        _name = name;
        _type = type;
        _repository = repository;
    }

    public String getId() { return _id; }
    public String getName() { return _name; }
    public String getType() { return _type; }
    public String getRepository() { return _repository; }

    public boolean matches(ServiceAttributeInterface other)
    {
        if (!(other instanceof MetadataAttribute))
            return false;
        MetadataAttribute o = (MetadataAttribute) other;
        return fits(_id, o._id) && fits(_name, o._name) && fits(_type, o._type) && fits(_repository, o._repository);
    }

    private static boolean fits(String wanted, String actual)
    {
        return wanted == null || wanted.equals(actual);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MetadataAttribute))
            return false;
        MetadataAttribute m = (MetadataAttribute) o;
        return java.util.Objects.equals(_id, m._id) && java.util.Objects.equals(_name, m._name)
            && java.util.Objects.equals(_type, m._type) && java.util.Objects.equals(_repository, m._repository);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(_id, _name, _type, _repository);
    }

    @Override
    public String toString()
    {
        return "MetadataAttribute[id=" + _id + ", name=" + _name + ", type=" + _type + ", repository=" + _repository + "]";
    }
}
