// Stand-in for the OLAP server's result set type sequence holder (an out parameter).
package com.ralnoro.iom.SASMDX;

/**
 * Holds the result set types a query listing hands back: {@link MDXResult#MULTIDIMENSIONAL} or
 * {@link MDXResult#FLATTENED}.
 */
public final class ResultSetTypeSeqHolder
{
    /** The value set by the call. */
    public int[] value;

    /**
     * Unlike a holder of the standard IDL-to-Java mapping, this one does not implement Streamable,
     * so it has no _read, _write or _type.
     */
    public ResultSetTypeSeqHolder()
    {
    }

    public ResultSetTypeSeqHolder(int[] initial)
    {
        value = initial;
    }
}
