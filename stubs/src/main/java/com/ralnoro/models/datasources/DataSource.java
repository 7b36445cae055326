// Stand-in for the prompt framework's data source value: holds the location it is given.
package com.ralnoro.models.datasources;

/** A data source at the given location. */
public class DataSource implements DataSourceInterface
{
    private final String _location;

    public DataSource(String location) { _location = location; }

    public String getDataSourceLocation() { return _location; }

    @Override
    public boolean equals(Object o) { return o instanceof DataSource && java.util.Objects.equals(_location, ((DataSource) o)._location); }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(_location); }
    @Override
    public String toString() { return String.valueOf(_location); }
}
