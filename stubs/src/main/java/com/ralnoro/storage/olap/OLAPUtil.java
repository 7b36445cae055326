// Stand-in for the OLAP storage API's helpers over result layouts.
package com.ralnoro.storage.olap;

import java.util.ArrayList;
import java.util.List;

/** Cell ordinal arithmetic and tuple element picking over a result set's axes. */
public final class OLAPUtil
{
    private OLAPUtil()
    {
    }

    /**
     * The ordinal of the cell at the given tuple coordinates, one coordinate per axis: the
     * first axis varies fastest.
     */
    public static int calculateCellOrdinal(ResultSetMetadataInterface metadata, int[] coordinates) throws OLAPException
    {
        AxisInterface[] axes = metadata.getAxes(0, -1);
        int ordinal = 0;
        int factor = 1;
        for (int i = 0; i < coordinates.length && i < axes.length; i++)
        {
            ordinal += coordinates[i] * factor;
            factor *= Math.max(1, axes[i].getTupleCount());
        }
        return ordinal;
    }

    /** The tuple coordinates, one per axis, of the cell with the given ordinal. */
    public static int[] calculateTupleCoordinates(ResultSetMetadataInterface metadata, int ordinal) throws OLAPException
    {
        AxisInterface[] axes = metadata.getAxes(0, -1);
        int[] coordinates = new int[axes.length];
        int rest = ordinal;
        for (int i = 0; i < axes.length; i++)
        {
            int size = Math.max(1, axes[i].getTupleCount());
            coordinates[i] = rest % size;
            rest = rest / size;
        }
        return coordinates;
    }

    /** The elements at one depth of the tuples, dropping repeats of the same member in a row. */
    public static TupleElementInterface[] getTupleElementsForLevel(int level, TupleInterface[] tuples) throws OLAPException
    {
        return getTupleElementsForLevel(level, tuples, true, -1);
    }

    /**
     * The elements at one depth (position) of the given tuples; tuples not that deep give none.
     *
     * @param distinct whether an element naming the same member as the one before it is left out
     * @param maximum the most elements wanted, -1 for all
     */
    public static TupleElementInterface[] getTupleElementsForLevel(int level, TupleInterface[] tuples, boolean distinct,
            int maximum) throws OLAPException
    {
        List<TupleElementInterface> elements = new ArrayList<TupleElementInterface>();
        String previous = null;
        for (int i = 0; tuples != null && i < tuples.length; i++)
        {
            if (maximum >= 0 && elements.size() >= maximum)
            {
                break;
            }
            if (tuples[i] == null || level < 0 || level >= tuples[i].getTupleDepth())
            {
                continue;
            }
            TupleElementInterface element = tuples[i].getElement(level);
            String name = element.getName();
            if (distinct && previous != null && previous.equals(name))
            {
                continue;
            }
            previous = name;
            elements.add(element);
        }
        return elements.toArray(new TupleElementInterface[0]);
    }

    /** Whether the level is the All level of its hierarchy. */
    public static boolean isAllLevel(LevelInterface level) throws OLAPException
    {
        return level != null && level.getType() == LevelInterface.ALL_LEVEL_TYPE;
    }
}
