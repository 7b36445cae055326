package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relational data embedded in a report: the columns of a result set and its rows of values, read
 * from a result set or from an <code>EmbeddedData</code> element, and written as
 * <pre>
 * &lt;Date value="..."/&gt;
 * &lt;Columns&gt;&lt;Column name="" label="" type="String|Numeric" SASFormat=""/&gt;...&lt;/Columns&gt;
 * &lt;Rows&gt;&lt;Row&gt;&lt;Value&gt;text&lt;/Value&gt;...&lt;/Row&gt;...&lt;/Rows&gt;
 * </pre>
 * A missing value is a <code>Value</code> element with the attribute missing="true".
 */
public class EmbeddedData
{
    private static final Logger _logger = Logger.getLogger(EmbeddedData.class);

    /**
     * The same pattern parses and writes the Date value, so a written date reads back. A new
     * SimpleDateFormat is made for each use because instances are not thread-safe.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss:SSSSZ";

    private final List<EmbeddedDataColumn> _columns = new ArrayList<EmbeddedDataColumn>();
    /**
     * Each row has one entry per column, and null marks a missing value.
     */
    private final List<String[]> _rows = new ArrayList<String[]>();
    private Date _resultSetDate = null;

    /**
     * Reads embedded data from its element.
     *
     * @param embeddedDataElement the EmbeddedData element; null gives no columns and no rows.
     */
    public EmbeddedData(Element embeddedDataElement)
    {
        if (embeddedDataElement == null)
        {
            return;
        }
        Element date = firstChild(embeddedDataElement, "Date");
        // An absent or empty value leaves the date null. An unreadable one is logged and also left
        // null, so the columns and rows are still read.
        if (date != null && date.getAttribute("value").length() > 0)
        {
            try
            {
                _resultSetDate = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(date.getAttribute("value"));
            }
            catch (ParseException e)
            {
                _logger.warn("Unreadable date of embedded data: " + date.getAttribute("value"), e);
            }
        }
        Element columns = firstChild(embeddedDataElement, "Columns");
        if (columns != null)
        {
            for (Iterator<Element> iter = children(columns, "Column").iterator(); iter.hasNext();)
            {
                Element column = iter.next();
                // DOM getAttribute gives "" for an absent attribute, so a missing name or type
                // becomes "". A missing label or format is passed as null, which makes the label
                // fall back to the name.
                _columns.add(new EmbeddedDataColumn(column.getAttribute("name"),
                    column.hasAttribute("label") ? column.getAttribute("label") : null,
                    column.getAttribute("type"),
                    column.hasAttribute("SASFormat") ? column.getAttribute("SASFormat") : null));
            }
        }
        Element rows = firstChild(embeddedDataElement, "Rows");
        if (rows != null)
        {
            for (Iterator<Element> iter = children(rows, "Row").iterator(); iter.hasNext();)
            {
                List<Element> values = children(iter.next(), "Value");
                // Rows are sized to the column count. With 3 columns, a Row of 2 Values leaves the
                // third null (missing), and a Row of 4 Values drops the fourth.
                String[] row = new String[_columns.size()];
                for (int i = 0; i < row.length && i < values.size(); i++)
                {
                    Element value = values.get(i);
                    // Only missing="true" marks a missing value. An empty Value element reads as
                    // "", not null.
                    row[i] = "true".equals(value.getAttribute("missing")) ? null : value.getTextContent();
                }
                _rows.add(row);
            }
        }
    }

    /**
     * Reads embedded data from the rows of a result set, which is read to its end.
     *
     * @param resultSet the result set, positioned before its first row.
     * @throws SQLException if the result set cannot be read.
     */
    public EmbeddedData(ResultSet resultSet) throws SQLException
    {
        this(resultSet, null);
    }

    /**
     * Reads embedded data from the rows of the result set of a query; the labels and formats of
     * the columns come from the query's data items where a column is named after one.
     *
     * @param resultSet the result set, positioned before its first row.
     * @param businessQuery the query, may be null.
     * @throws SQLException if the result set cannot be read.
     */
    public EmbeddedData(ResultSet resultSet, BusinessQuery businessQuery) throws SQLException
    {
        // JDBC columns are numbered from 1, so they are stored at index i - 1.
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            String name = metaData.getColumnName(i);
            String label = metaData.getColumnLabel(i);
            String format = null;
            DataItem item = findDataItem(businessQuery, name);
            if (item != null)
            {
                // The item's label replaces the JDBC label only when it is set. Its format is
                // taken even when null.
                if (item.getLabel() != null)
                {
                    label = item.getLabel();
                }
                format = item.getFormat();
            }
            // Only integer and decimal or floating types are numeric. Dates, booleans and
            // everything else become String columns.
            String type = isNumeric(metaData.getColumnType(i)) ? EmbeddedDataColumn.TYPE_NUMERIC : EmbeddedDataColumn.TYPE_STRING;
            _columns.add(new EmbeddedDataColumn(name, label, type, format));
        }
        while (resultSet.next())
        {
            String[] row = new String[count];
            for (int i = 1; i <= count; i++)
            {
                String value = resultSet.getString(i);
                // wasNull keeps an SQL NULL as a missing value (null) in the row.
                row[i - 1] = resultSet.wasNull() ? null : value;
            }
            _rows.add(row);
        }
    }

    private static boolean isNumeric(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
                return true;
            default:
                return false;
        }
    }

    private static DataItem findDataItem(BusinessQuery businessQuery, String resultSetID)
    {
        if (businessQuery == null || resultSetID == null)
        {
            return null;
        }
        // The first effective result item whose result set ID equals the column name, ignoring
        // case, wins. Entries that are not DataItems are skipped.
        for (Iterator iter = businessQuery.getEffectiveResultItems().iterator(); iter.hasNext();)
        {
            Object item = iter.next();
            if (item instanceof DataItem && resultSetID.equalsIgnoreCase(((DataItem) item).getResultSetID()))
            {
                return (DataItem) item;
            }
        }
        return null;
    }

    private static Element firstChild(Element parent, String name)
    {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Only direct children whose name matches exactly, case included, are returned. Deeper
     * descendants are ignored.
     */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
            {
                found.add((Element) node);
            }
        }
        return found;
    }

    /**
     * Tells whether an element holds relational embedded data: it has Columns and Rows children.
     *
     * @param embeddedDataElement the element, may be null.
     * @return true for relational embedded data.
     */
    public static boolean isValidEmbeddedDataElement(Element embeddedDataElement)
    {
        // A Date child is not required.
        return embeddedDataElement != null && firstChild(embeddedDataElement, "Columns") != null
            && firstChild(embeddedDataElement, "Rows") != null;
    }

    /**
     * Writes the data into an element.
     *
     * @param parentElement the EmbeddedData element written into.
     */
    public void write(Element parentElement)
    {
        Document doc = parentElement.getOwnerDocument();
        if (_resultSetDate != null)
        {
            Element date = doc.createElement("Date");
            date.setAttribute("value", new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(_resultSetDate));
            parentElement.appendChild(date);
        }
        Element columns = doc.createElement("Columns");
        for (EmbeddedDataColumn column : _columns)
        {
            Element element = doc.createElement("Column");
            element.setAttribute("name", column.getName());
            // The label is always written; it is the name when none was given, so reading it back
            // gives the same label.
            element.setAttribute("label", column.getLabel());
            element.setAttribute("type", column.getType());
            if (column.getSASFormat() != null)
            {
                element.setAttribute("SASFormat", column.getSASFormat());
            }
            columns.appendChild(element);
        }
        parentElement.appendChild(columns);
        Element rows = doc.createElement("Rows");
        for (String[] row : _rows)
        {
            Element rowElement = doc.createElement("Row");
            // For rows read by this class, row.length equals the column count.
            for (int i = 0; i < row.length; i++)
            {
                Element value = doc.createElement("Value");
                if (row[i] == null)
                {
                    // A missing value is written as an attribute with no text, so it reads back as
                    // null. An empty string is written as an empty Value and reads back as "".
                    value.setAttribute("missing", "true");
                }
                else
                {
                    value.appendChild(doc.createTextNode(row[i]));
                }
                rowElement.appendChild(value);
            }
            rows.appendChild(rowElement);
        }
        parentElement.appendChild(rows);
    }

    /** @return the date the data was retrieved, may be null. */
    public Date getResultSetDate()
    {
        return _resultSetDate;
    }

    /** @param resultSetDate the date the data was retrieved. */
    public void setResultSetDate(Date resultSetDate)
    {
        _resultSetDate = resultSetDate;
    }

    /** @return the number of columns. */
    public int getColumnCount()
    {
        return _columns.size();
    }

    /**
     * @param index the 0-based column index.
     * @return the column.
     */
    public EmbeddedDataColumn getColumn(int index)
    {
        return _columns.get(index);
    }

    /**
     * @param index the 0-based column index.
     * @return the label of the column.
     */
    public String getColumnLabel(int index)
    {
        return _columns.get(index).getLabel();
    }

    /**
     * @param index the 0-based column index.
     * @return the name of the column.
     */
    public String getColumnName(int index)
    {
        return _columns.get(index).getName();
    }

    /**
     * @param index the 0-based column index.
     * @return "String" or "Numeric".
     */
    public String getColumnType(int index)
    {
        return _columns.get(index).getType();
    }

    /** @return the number of rows. */
    public int getRowCount()
    {
        return _rows.size();
    }

    /**
     * @param row the 0-based row index.
     * @param column the 0-based column index.
     * @return the value as text, null when missing.
     */
    public String getValue(int row, int column)
    {
        // An index out of range throws IndexOutOfBoundsException; column is checked against the
        // row array.
        return _rows.get(row)[column];
    }
}
