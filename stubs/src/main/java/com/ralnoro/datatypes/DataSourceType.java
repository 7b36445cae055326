// Stand-in for the prompt framework's data source (table) data type.
package com.ralnoro.datatypes;

import com.ralnoro.models.datasources.DataSourceInterface;
import java.util.Locale;

/** Values that are data sources (tables); their text is their location. */
public class DataSourceType extends StringType
{
    @Override
    public boolean isValidValue(Object value)
    {
        return value == null || value instanceof DataSourceInterface;
    }

    @Override
    public Object getValueFromString(String text, Locale locale)
    {
        return text == null ? null : new com.ralnoro.models.datasources.DataSource(text);
    }

    @Override
    public String getValueAsString(Object value, Locale locale)
    {
        if (value instanceof DataSourceInterface)
            return ((DataSourceInterface) value).getDataSourceLocation();
        return super.getValueAsString(value, locale);
    }
}
