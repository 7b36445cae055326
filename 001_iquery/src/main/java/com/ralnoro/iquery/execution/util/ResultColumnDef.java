package com.ralnoro.iquery.execution.util;

/**
 * Description of a column of a result table: its label and description, Java data type, SAS
 * format with its base unit, precision and scale, and the expression type of the query.
 */
public class ResultColumnDef {

    /**
     * All fields are set once and never change. No value is checked, so nulls and any numbers are
     * kept as given.
     */
    private final String _label;
    private final String _desc;
    private final Class _dataType;
    private final String _format;
    private final String _unit;
    /**
     * A value of -1 marks the precision or scale as unknown.
     */
    private final int _precision;
    private final int _scale;
    private final int _iqType;

    /**
     * Creates a column description.
     *
     * @param label the label
     * @param desc the description
     * @param dataType the Java class of the values
     * @param format the SAS format name, or null
     * @param unit the base format name, or null
     * @param precision the number of decimals, -1 when unknown
     * @param scale the width, -1 when unknown
     * @param iqType the expression type
     */
    public ResultColumnDef(String label, String desc, Class dataType, String format, String unit, int precision, int scale, int iqType) {
        _label = label;
        _desc = desc;
        _dataType = dataType;
        _format = format;
        _unit = unit;
        _precision = precision;
        _scale = scale;
        _iqType = iqType;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return _label;
    }

    /**
     * @return the description
     */
    public String getDesc() {
        return _desc;
    }

    /**
     * @return the Java class of the values
     */
    public Class getDataType() {
        return _dataType;
    }

    /**
     * @return the SAS format name, or null
     */
    public String getFormat() {
        return _format;
    }

    /**
     * @return the base format name, or null
     */
    public String getUnit() {
        return _unit;
    }

    /**
     * @return the number of decimals, -1 when unknown
     */
    public Integer getPrecision() {
        // The getters return boxed values and never null. An unknown precision comes back as -1,
        // not null.
        return Integer.valueOf(_precision);
    }

    /**
     * @return the width, -1 when unknown
     */
    public Integer getScale() {
        return Integer.valueOf(_scale);
    }

    /**
     * @return the expression type
     */
    public Integer getIQType() {
        // The expression type is passed through as given and never checked here.
        return Integer.valueOf(_iqType);
    }

    @Override
    public String toString() {
        return "ResultColumnDef[" + _label + ", " + _format + ", " + _dataType + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
