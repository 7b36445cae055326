// Stand-in for the OLAP storage API's in-memory tuple element.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tuple element held in memory, with every attribute settable. */
public class TupleElement implements TupleElementInterface
{
    private String _name;
    private String _label;
    private String _uniqueLevelName;
    private boolean _drilledDown;
    private boolean _continued;
    private int _childCount;
    private Map<String, String> _properties = new LinkedHashMap<String, String>();
    private int _span = 1;
    private int _spanDepth = 1;
    private int _minimumCoordinate = -1;
    private int _maximumCoordinate = -1;
    private TupleInterface _tuple;
    private int _tupleElementIndex = -1;
    private int _levelDepth;
    private boolean _contextual;
    private String _format;
    private TupleElementType _type = TupleElementType.UNSPECIFIED;

    public TupleElement()
    {
        this("");
    }

    /** @param name the unique name of the member; null becomes "" */
    public TupleElement(String name)
    {
        _name = name == null ? "" : name;
    }

    public String getName() { return _name; }
    public void setName(String name) throws OLAPException { _name = name == null ? "" : name; }
    /** Falls back to the name when no label is set. */
    public String getLabel() throws OLAPException { return _label == null ? _name : _label; }
    public void setLabel(String label) throws OLAPException { _label = label; }
    public String getUniqueLevelName() throws OLAPException { return _uniqueLevelName; }
    public void setUniqueLevelName(String uniqueLevelName) throws OLAPException { _uniqueLevelName = uniqueLevelName; }
    public boolean isDrilledDown() throws OLAPException { return _drilledDown; }
    public void setDrilledDown(boolean drilledDown) throws OLAPException { _drilledDown = drilledDown; }
    public boolean isContinued() throws OLAPException { return _continued; }
    public void setContinued(boolean continued) throws OLAPException { _continued = continued; }
    public int getChildCount() throws OLAPException { return _childCount; }
    public void setChildCount(int childCount) throws OLAPException { _childCount = childCount; }
    public Map<String, String> getProperties() throws OLAPException { return _properties; }
    public void setProperties(Map<String, String> properties) throws OLAPException { _properties = properties; }
    public int getSpan() throws OLAPException { return _span; }
    public void setSpan(int span) throws OLAPException { _span = span; }
    public int getSpanDepth() throws OLAPException { return _spanDepth; }
    public void setSpanDepth(int spanDepth) { _spanDepth = spanDepth; }
    public int getMinimumCoordinate() throws OLAPException { return _minimumCoordinate; }
    public void setMinimumCoordinate(int minimumCoordinate) throws OLAPException { _minimumCoordinate = minimumCoordinate; }
    public int getMaximumCoordinate() throws OLAPException { return _maximumCoordinate; }
    public void setMaximumCoordinate(int maximumCoordinate) throws OLAPException { _maximumCoordinate = maximumCoordinate; }
    public TupleInterface getTuple() throws OLAPException { return _tuple; }
    public void setTuple(TupleInterface tuple) throws OLAPException { _tuple = tuple; }
    public int getTupleElementIndex() throws OLAPException { return _tupleElementIndex; }
    void setTupleElementIndex(int index) { _tupleElementIndex = index; }
    public int getLevelDepth() throws OLAPException { return _levelDepth; }
    public void setLevelDepth(int levelDepth) throws OLAPException { _levelDepth = levelDepth; }
    public boolean isContextual() throws OLAPException { return _contextual; }
    public void setContextual(boolean contextual) throws OLAPException { _contextual = contextual; }
    public String getFormat() throws OLAPException { return _format; }
    public void setFormat(String format) { _format = format; }
    public TupleElementType getType() throws OLAPException { return _type; }
    public void setType(TupleElementType type) { _type = type == null ? TupleElementType.UNSPECIFIED : type; }

    @Override
    public String toString()
    {
        return _label == null ? _name : _label;
    }
}
