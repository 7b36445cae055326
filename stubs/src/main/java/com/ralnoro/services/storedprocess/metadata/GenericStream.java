// Stand-in for the metadata server's stored process stream (file) source or target.
package com.ralnoro.services.storedprocess.metadata;

/** A stream (file) a stored process reads or writes through a fileref. */
public class GenericStream extends DataSourceOrTarget
{
    private final String _fileref;

    public GenericStream(String label, boolean source, String fileref)
    {
        super(label, source);
        _fileref = fileref;
    }

    public String getFileref() { return _fileref; }

    @Override
    public String toString() { return "GenericStream[" + _fileref + (isSource() ? ", source]" : ", target]"); }
}
