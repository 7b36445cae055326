// Stand-in for the prompt framework's file location value: holds the location it is given.
package com.ralnoro.models;

/** A file at the given location. */
public class FileLocation implements FileLocationInterface
{
    private final String _location;

    public FileLocation(String location) { _location = location; }

    public String getFileLocation() { return _location; }

    @Override
    public boolean equals(Object o) { return o instanceof FileLocation && java.util.Objects.equals(_location, ((FileLocation) o)._location); }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(_location); }
    @Override
    public String toString() { return String.valueOf(_location); }
}
