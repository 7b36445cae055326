// Stand-in for the prompt framework's text data type.
package com.ralnoro.datatypes;

import java.sql.Types;
import java.util.List;
import java.util.Locale;

/** Text values. A list of values is shown with its items joined by ", ". */
public class StringType implements DataTypeInterface
{
    public int getSQLType()
    {
        return Types.VARCHAR;
    }

    public int getExpressionUsage()
    {
        return getSQLType();
    }

    public boolean isValidValue(Object value)
    {
        return value == null || value instanceof String || value instanceof List;
    }

    public Object getValueFromString(String text, Locale locale)
    {
        return text;
    }

    public String getValueAsString(Object value, Locale locale)
    {
        if (value == null)
            return "";
        if (value instanceof List)
        {
            StringBuilder b = new StringBuilder();
            for (Object o : (List<?>) value)
            {
                if (b.length() > 0)
                    b.append(", ");
                b.append(getValueAsString(o, locale));
            }
            return b.toString();
        }
        return value.toString();
    }

    public String getDisplayString(Object value, Locale locale)
    {
        return getValueAsString(value, locale);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
