package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The cell values of embedded OLAP data, formatted, in cell order: one <code>Value</code>
 * element for each cell.
 */
public class ValuesList extends AbstractDataElement
{
    /** The XML node name of the <code>ValuesList</code> class */
    public static final String NODE_NAME = "ValuesList";

    /** The XML node name of one value. */
    public static final String VALUE_NODE_NAME = "Value";

    private String[] _formattedCells = new String[0];

    /**
     * @return the formatted cell values, in cell order.
     */
    public String[] getFormattedCells()
    {
        return _formattedCells;
    }

    /**
     * Reads the values.
     */
    public void read(Node domNode) throws ExecutionException
    {
        Element element = (Element) domNode;
        List values = readNestedSubElements(element, VALUE_NODE_NAME, Value.class);
        String[] cells = new String[values.size()];
        for (int i = 0; i < cells.length; i++)
        {
            cells[i] = ((Value) values.get(i)).getText();
        }
        Map attributes = readNodeAttributes(domNode);
        String count = (String) attributes.get(ATTRIBUTE_NAME_VALUESCOUNT);
        // The count attribute is optional, and surrounding spaces are allowed. A count that does
        // not match the number of Value elements throws ExecutionException. A count that is not a
        // number throws NumberFormatException instead.
        if (count != null && Integer.parseInt(count.trim()) != cells.length)
        {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageString(
                "ValuesList.read.WrongValuesCount.fmt.txt", new Object[] { count, Integer.valueOf(cells.length) }));
        }
        // The cells are replaced only after the check passes, so a failed read leaves the previous
        // values in place.
        _formattedCells = cells;
    }

    /**
     * Writes the formatted values of every cell of the data set.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            long count = _olapDataSetInterface.getCellCount();
            // The end index passed is count - 1, the last cell. For example, count 6 asks for
            // cells 0 to 5. A count of zero or less gives an empty array without calling the data
            // set.
            _formattedCells = (count > 0) ? _olapDataSetInterface.getFormattedCells(0, count - 1) : new String[0];
            // The count written is the array length, and read checks the number of Value elements
            // against it.
            element.setAttribute(ATTRIBUTE_NAME_VALUESCOUNT, Integer.toString(_formattedCells.length));
            Document document = element.getOwnerDocument();
            for (int i = 0; i < _formattedCells.length; i++)
            {
                Element value = document.createElement(VALUE_NODE_NAME);
                // A null cell is written as empty text, so after a read it comes back as "" and
                // not as null.
                value.appendChild(document.createTextNode(_formattedCells[i] == null ? "" : _formattedCells[i]));
                element.appendChild(value);
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("ValuesList.write.OLAPException.txt"));
        }
    }

    /**
     * One value of the list, read from its text.
     */
    public static class Value extends AbstractDataElement
    {
        private String _text = "";

        /** @return the text of the value. */
        public String getText()
        {
            return _text;
        }

        /** Reads the text of the value; an empty element is an empty value. */
        public void read(Node domNode)
        {
            Node child = domNode.getFirstChild();
            // Only the first child node is taken.
            _text = (child == null) ? "" : child.getNodeValue();
        }

        /** Writes the text of the value. */
        public void write(Element element)
        {
            element.appendChild(element.getOwnerDocument().createTextNode(_text));
        }
    }
}
