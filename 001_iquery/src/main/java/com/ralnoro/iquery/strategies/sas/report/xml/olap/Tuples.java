package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The tuples of an axis of embedded OLAP data.
 */
public class Tuples extends AbstractDataElement
{
    /** The XML node name of the <code>Tuples</code> class */
    public static final String NODE_NAME = "Tuples";

    private List _tupleList = new ArrayList();

    /**
     * @return the <code>Tuple</code>s, in axis order.
     */
    public List getTupleList()
    {
        return _tupleList;
    }

    /**
     * Reads the <code>Tuple</code> sub-elements.
     */
    public void read(Node domNode) throws ExecutionException
    {
        _tupleList = readNestedSubElements((Element) domNode, Tuple.NODE_NAME, Tuple.class);
    }

    /**
     * Writes the tuples of the axis it is called with.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            AxisInterface axis = (AxisInterface) _callingElement;
            // All tuples of the axis are fetched in one call.
            TupleInterface[] tuples = axis.getTuples(0, axis.getTupleCount());
            for (int i = 0; i < tuples.length; i++)
            {
                // Writing each Tuple records the dimensions, levels and members it uses in the
                // shared sets and maps. Members and Levels later read that record, so tuples must
                // be written before them.
                Tuple tuple = (Tuple) writeSubElement(element, Tuple.NODE_NAME, Tuple.class, tuples[i],
                    _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
                    _measureDocElements, _membersMap, _levelsMap);
                // This appends in axis order, which is the order getTupleList returns. A second
                // write on the same object adds the tuples again.
                _tupleList.add(tuple);
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Tuples.write.OLAPException.txt"));
        }
    }
}
