// Stand-in for the OLAP storage API's tuple interface.
package com.ralnoro.storage.olap;

/** An ordered list of tuple elements on one axis. */
public interface TupleInterface
{
    /** The position of the tuple on its axis. */
    int getTupleIndex() throws OLAPException;

    TupleElementInterface getElement(int tupleDepth) throws OLAPException;

    /** @param count number of elements wanted, -1 for all from startIndex on */
    TupleElementInterface[] getElements(int startIndex, int count) throws OLAPException;

    void addElement(TupleElementInterface newElement) throws OLAPException;

    void addElement(int position, TupleElementInterface newElement) throws OLAPException;

    void setElements(int startIndex, int endIndex, TupleElementInterface[] tupleElements) throws OLAPException;

    AxisInterface getAxis() throws OLAPException;

    void setAxis(AxisInterface axis) throws OLAPException;

    int getTupleDepth() throws OLAPException;
}
