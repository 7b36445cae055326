package com.ralnoro.iquery.strategies.sas.report.xml;

/**
 * One column of relational embedded data: its name, label, type ("String" or "Numeric") and SAS
 * format.
 */
public class EmbeddedDataColumn
{
    /** Type of a character column. */
    public static final String TYPE_STRING = "String";

    /** Type of a numeric column. */
    public static final String TYPE_NUMERIC = "Numeric";

    private final String _name;
    private final String _label;
    private final String _type;
    private final String _sasFormat;

    /**
     * Creates a column.
     *
     * @param name the name of the column.
     * @param label the label, null to use the name.
     * @param type "String" or "Numeric"; null means "String".
     * @param sasFormat the SAS format, may be null.
     */
    public EmbeddedDataColumn(String name, String label, String type, String sasFormat)
    {
        _name = name;
        // A null label falls back to the name, so getLabel is null only when the name is null too.
        _label = (label == null) ? name : label;
        // The type is not checked against the two constants. Any other text is kept and counts as
        // not numeric.
        _type = (type == null) ? TYPE_STRING : type;
        _sasFormat = sasFormat;
    }

    /** @return the name of the column. */
    public String getName()
    {
        return _name;
    }

    /** @return the label of the column. */
    public String getLabel()
    {
        return _label;
    }

    /** @return "String" or "Numeric". */
    public String getType()
    {
        return _type;
    }

    /** @return the SAS format of the column, may be null. */
    public String getSASFormat()
    {
        return _sasFormat;
    }

    /** @return true for a numeric column. */
    public boolean isNumeric()
    {
        // The comparison ignores case, so a type of "numeric" also counts as numeric.
        return TYPE_NUMERIC.equalsIgnoreCase(_type);
    }

    @Override
    public String toString()
    {
        return _name + " (" + _type + (_sasFormat == null ? "" : ", " + _sasFormat) + ")";
    }
}
