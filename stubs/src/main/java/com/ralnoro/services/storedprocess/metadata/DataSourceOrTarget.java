// Stand-in for the metadata server's stored process data source or target.
package com.ralnoro.services.storedprocess.metadata;

/** Data a stored process reads (a source) or writes (a target). */
public abstract class DataSourceOrTarget
{
    private final String _label;
    private final boolean _source;

    protected DataSourceOrTarget(String label, boolean source)
    {
        _label = label;
        _source = source;
    }

    public String getLabel() { return _label; }

    /** Whether the stored process reads this (else writes it). */
    public boolean isSource() { return _source; }
}
