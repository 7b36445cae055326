// Stand-in for the OLAP storage API's tuple element interface.
package com.ralnoro.storage.olap;

import java.util.Map;

/**
 * One member position in a tuple of an axis: the member's unique name (getName), its label,
 * level and depth, and the run of tuples it spans on the axis (minimum and maximum coordinate).
 */
public interface TupleElementInterface
{
    /** The unique name of the member. */
    String getName() throws OLAPException;

    String getLabel() throws OLAPException;

    void setLabel(String label) throws OLAPException;

    String getUniqueLevelName() throws OLAPException;

    void setUniqueLevelName(String uniqueLevelName) throws OLAPException;

    boolean isDrilledDown() throws OLAPException;

    void setDrilledDown(boolean isDrilledDown) throws OLAPException;

    /** True when the next tuple of the axis holds the same member at this position. */
    boolean isContinued() throws OLAPException;

    void setContinued(boolean isContinued) throws OLAPException;

    int getChildCount() throws OLAPException;

    void setChildCount(int childCount) throws OLAPException;

    Map<String, String> getProperties() throws OLAPException;

    void setProperties(Map<String, String> properties) throws OLAPException;

    int getSpan() throws OLAPException;

    void setSpan(int span) throws OLAPException;

    int getSpanDepth() throws OLAPException;

    int getMinimumCoordinate() throws OLAPException;

    void setMinimumCoordinate(int minimumCoordinate) throws OLAPException;

    int getMaximumCoordinate() throws OLAPException;

    void setMaximumCoordinate(int maximumCoordinate) throws OLAPException;

    TupleInterface getTuple() throws OLAPException;

    void setTuple(TupleInterface tuple) throws OLAPException;

    int getTupleElementIndex() throws OLAPException;

    int getLevelDepth() throws OLAPException;

    void setLevelDepth(int levelDepth) throws OLAPException;

    /** True for an element that only gives context (a slicer member). */
    boolean isContextual() throws OLAPException;

    void setContextual(boolean isContextual) throws OLAPException;

    String getFormat() throws OLAPException;

    TupleElementType getType() throws OLAPException;
}
