// Stand-in for the prompt framework's input file data type.
package com.ralnoro.datatypes;

import com.ralnoro.models.FileLocationInterface;
import java.util.Locale;

/** Values that are files to read; their text is the file's location. */
public class InputFileType extends StringType
{
    @Override
    public boolean isValidValue(Object value)
    {
        return value == null || value instanceof FileLocationInterface;
    }

    @Override
    public Object getValueFromString(String text, Locale locale)
    {
        return text == null ? null : new com.ralnoro.models.FileLocation(text);
    }

    @Override
    public String getValueAsString(Object value, Locale locale)
    {
        if (value instanceof FileLocationInterface)
            return ((FileLocationInterface) value).getFileLocation();
        return super.getValueAsString(value, locale);
    }
}
