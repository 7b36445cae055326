package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;

/**
 * A request for a column of a new physical table and the data item built on it, for columns that
 * do not come from a data item of the model: the column's SAS name, expression type (2 numeric,
 * 3 character, 4 date, 9 boolean ...), length, label, description and SAS format.
 */
@SASScope("ALL")
public class ColumnBasedDataItemRequest
{
    private final String _sasName;
    /**
     * The codes are those in the class comment, for example 2 numeric and 3 character.
     */
    private final int _expressionType;
    /**
     * This length is meant for character columns.
     */
    private final int _dbmsLength;
    private final String _columnLabel;
    private final String _columnDesc;
    private final String _sasFormat;
    private final boolean _formattingForced;

    /**
     * Creates the request.
     * @param sasName the SAS name of the column
     * @param expressionType the expression type of its values
     * @param dbmsLength the length of a character column
     * @param columnLabel the label of the column and of its data item
     * @param columnDesc the description of the column
     * @param sasFormat the SAS format of the column, may be null
     * @param formattingForced whether the values are always shown formatted
     */
    @SASScope("ALL")
    public ColumnBasedDataItemRequest(String sasName, int expressionType, int dbmsLength, String columnLabel,
            String columnDesc, String sasFormat, boolean formattingForced)
    {
        // Only the SAS name is checked, and it must be non-empty. Type, length, label, description
        // and format are stored as given, nulls included.
        if (sasName == null || sasName.length() == 0) {
            throw new IllegalArgumentException("sasName");
        }
        _sasName = sasName;
        _expressionType = expressionType;
        _dbmsLength = dbmsLength;
        _columnLabel = columnLabel;
        _columnDesc = columnDesc;
        _sasFormat = sasFormat;
        _formattingForced = formattingForced;
    }

    /** @return the SAS name of the column */
    @SASScope("ALL")
    public String getSasName()
    {
        return _sasName;
    }

    /** @return the expression type of the values */
    @SASScope("ALL")
    public int getExpressionType()
    {
        return _expressionType;
    }

    /** @return the length of a character column */
    @SASScope("ALL")
    public int getDbmsLength()
    {
        return _dbmsLength;
    }

    /** @return the label of the column */
    @SASScope("ALL")
    public String getColumnLabel()
    {
        return _columnLabel;
    }

    /** @return the description of the column */
    @SASScope("ALL")
    public String getColumnDesc()
    {
        return _columnDesc;
    }

    /** @return the SAS format of the column, may be null */
    @SASScope("ALL")
    public String getSasFormat()
    {
        return _sasFormat;
    }

    /** @return whether the values are always shown formatted */
    @SASScope("ALL")
    public boolean isFormattingForced()
    {
        return _formattingForced;
    }
}
