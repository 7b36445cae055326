// Stand-in for the JDBC type information helper: names and Java classes of java.sql.Types codes.
package com.ralnoro.storage.jdbc;

import java.sql.JDBCType;
import java.sql.Types;

/** The name and the Java class of each java.sql.Types code. */
public final class JDBCDataTypeInfo
{
    private JDBCDataTypeInfo()
    {
    }

    /** The name of a java.sql.Types code (e.g. 1 gives "CHAR"), or "UNKNOWN(code)". */
    public static String getJDBCTypeString(int sqlType)
    {
        try
        {
            return JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException e)
        {
            return "UNKNOWN(" + sqlType + ")";
        }
    }

    /** The Java class that holds values of a java.sql.Types code; Object for other codes. */
    public static Class getJavaClass(int sqlType)
    {
        switch (sqlType)
        {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
            return String.class;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return java.math.BigDecimal.class;
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.class;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return Integer.class;
        case Types.BIGINT:
            return Long.class;
        case Types.REAL:
            return Float.class;
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.class;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return byte[].class;
        case Types.DATE:
            return java.sql.Date.class;
        case Types.TIME:
            return java.sql.Time.class;
        case Types.TIMESTAMP:
            return java.sql.Timestamp.class;
        default:
            return Object.class;
        }
    }
}
