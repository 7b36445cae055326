// Stand-in for the OLAP storage API's tuple element kinds.
package com.ralnoro.storage.olap;

/** What a tuple element stands for: a measure, a total, a subtotal or a plain member. */
public final class TupleElementType implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    public static final TupleElementType UNSPECIFIED = new TupleElementType("UNSPECIFIED");
    public static final TupleElementType MEASURE = new TupleElementType("MEASURE");
    public static final TupleElementType TOTAL = new TupleElementType("TOTAL");
    public static final TupleElementType SUBTOTAL = new TupleElementType("SUBTOTAL");

    private final String _name;

    private TupleElementType(String name)
    {
        _name = name;
    }

    /** Keeps the constants unique when read back from a stream. */
    private Object readResolve()
    {
        for (TupleElementType type : new TupleElementType[] {UNSPECIFIED, MEASURE, TOTAL, SUBTOTAL})
        {
            if (type._name.equals(_name))
            {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
