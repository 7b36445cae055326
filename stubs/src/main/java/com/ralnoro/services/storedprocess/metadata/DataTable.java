// Stand-in for the metadata server's stored process table source or target.
package com.ralnoro.services.storedprocess.metadata;

/** A table a stored process reads or writes, passed to it in a parameter. */
public class DataTable extends DataSourceOrTarget
{
    private final String _parameterName;

    public DataTable(String label, boolean source, String parameterName)
    {
        super(label, source);
        _parameterName = parameterName;
    }

    /** The parameter that names the table to the stored process. */
    public String getParameterName() { return _parameterName; }

    @Override
    public String toString() { return "DataTable[" + _parameterName + (isSource() ? ", source]" : ", target]"); }
}
