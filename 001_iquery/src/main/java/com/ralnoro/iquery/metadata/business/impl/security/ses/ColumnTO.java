package com.ralnoro.iquery.metadata.business.impl.security.ses;

/**
 * A column of a table as the table information service describes it: name, label, type,
 * length, format and informat. Values only; used to pass the authorized columns of a table.
 */
public class ColumnTO {

    /**
     * All values are set once in the constructor. None is checked, so any string may be null and
     * the length is kept exactly as given.
     */
    private final String _name;
    private final String _label;
    private final String _type;
    private final int _length;
    private final String _format;
    private final String _informat;

    /**
     * Makes a column description.
     * @param name the column name
     * @param label the column label
     * @param type the column type
     * @param length the column length
     * @param format the column format
     * @param informat the column informat
     */
    public ColumnTO(String name, String label, String type, int length, String format, String informat) {
        _name = name;
        _label = label;
        _type = type;
        _length = length;
        _format = format;
        _informat = informat;
    }

    /** @return the column name */
    public String getName() {
        return _name;
    }

    /** @return the column label */
    public String getLabel() {
        return _label;
    }

    /** @return the column type */
    public String getType() {
        return _type;
    }

    /** @return the column length */
    public int getLength() {
        return _length;
    }

    /** @return the column format */
    public String getFormat() {
        return _format;
    }

    /** @return the column informat */
    public String getInformat() {
        return _informat;
    }

    @Override
    public String toString() {
        // All six values are printed so that a log line shows the whole description of the column.
        return "ColumnTO[name=" + _name + ", label=" + _label + ", type=" + _type + ", length=" + _length
            + ", format=" + _format + ", informat=" + _informat + "]";
    }
}
