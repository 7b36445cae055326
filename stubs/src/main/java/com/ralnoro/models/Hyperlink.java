// Stand-in for the prompt framework's hyperlink value: holds the location it is given.
package com.ralnoro.models;

/** A hyperlink to the given location. */
public class Hyperlink implements HyperlinkInterface
{
    private final String _location;

    public Hyperlink(String location) { _location = location; }

    public String getLinkLocation() { return _location; }

    @Override
    public boolean equals(Object o) { return o instanceof Hyperlink && java.util.Objects.equals(_location, ((Hyperlink) o)._location); }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(_location); }
    @Override
    public String toString() { return String.valueOf(_location); }
}
