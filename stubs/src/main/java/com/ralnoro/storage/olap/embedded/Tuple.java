// Stand-in for the OLAP storage API's in-memory tuple.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/** A tuple held in memory; elements of this package are told their tuple and position. */
public class Tuple implements TupleInterface
{
    private final List<TupleElementInterface> _elements = new ArrayList<TupleElementInterface>();
    private AxisInterface _axis;
    private int _tupleIndex = -1;

    public Tuple(TupleElementInterface[] elements) throws OLAPException
    {
        for (int i = 0; elements != null && i < elements.length; i++)
        {
            addElement(elements[i]);
        }
    }

    public int getTupleIndex() throws OLAPException { return _tupleIndex; }

    void setTupleIndex(int tupleIndex) { _tupleIndex = tupleIndex; }

    public TupleElementInterface getElement(int tupleDepth) throws OLAPException
    {
        if (tupleDepth < 0 || tupleDepth >= _elements.size())
        {
            throw new OLAPException("Tuple element index " + tupleDepth + " is outside 0.." + (_elements.size() - 1));
        }
        return _elements.get(tupleDepth);
    }

    public TupleElementInterface[] getElements(int startIndex, int count) throws OLAPException
    {
        int end = count < 0 ? _elements.size() : startIndex + count;
        if (startIndex < 0 || startIndex > _elements.size() || end > _elements.size())
        {
            throw new OLAPException("Tuple elements " + startIndex + " count " + count + " are outside the tuple of "
                    + _elements.size());
        }
        return _elements.subList(startIndex, end).toArray(new TupleElementInterface[0]);
    }

    public void addElement(TupleElementInterface newElement) throws OLAPException
    {
        addElement(-1, newElement);
    }

    /** @param position where to insert, -1 to append */
    public void addElement(int position, TupleElementInterface newElement) throws OLAPException
    {
        int at = position == -1 ? _elements.size() : position;
        if (at < 0 || at > _elements.size())
        {
            throw new OLAPException("Tuple element position " + position + " is outside the tuple of " + _elements.size());
        }
        _elements.add(at, newElement);
        renumber();
    }

    /** Replaces the elements from startIndex on with the given ones; endIndex bounds the range. */
    public void setElements(int startIndex, int endIndex, TupleElementInterface[] tupleElements) throws OLAPException
    {
        if (tupleElements == null || startIndex < 0 || endIndex < startIndex || endIndex > _elements.size()
                || startIndex + tupleElements.length > _elements.size())
        {
            throw new OLAPException("Tuple elements " + startIndex + ".." + endIndex + " cannot be replaced");
        }
        for (int i = 0; i < tupleElements.length; i++)
        {
            TupleElementInterface old = _elements.get(startIndex + i);
            tupleElements[i].setMinimumCoordinate(old.getMinimumCoordinate());
            tupleElements[i].setMaximumCoordinate(old.getMaximumCoordinate());
            _elements.set(startIndex + i, tupleElements[i]);
        }
        renumber();
    }

    private void renumber() throws OLAPException
    {
        for (int i = 0; i < _elements.size(); i++)
        {
            TupleElementInterface element = _elements.get(i);
            element.setTuple(this);
            if (element instanceof TupleElement)
            {
                ((TupleElement) element).setTupleElementIndex(i);
            }
        }
    }

    public AxisInterface getAxis() throws OLAPException { return _axis; }

    public void setAxis(AxisInterface axis) throws OLAPException { _axis = axis; }

    public int getTupleDepth() throws OLAPException { return _elements.size(); }

    @Override
    public String toString()
    {
        return "(Tuple " + _elements + ")";
    }
}
