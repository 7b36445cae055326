// Stand-in for the metadata server's stored process output parameter.
package com.ralnoro.services.storedprocess.metadata;

/** A value a stored process hands back, by name. */
public class OutputParameter
{
    private final String _name;

    public OutputParameter(String name) { _name = name; }

    public String getName() { return _name; }

    @Override
    public String toString() { return "OutputParameter[" + _name + "]"; }
}
