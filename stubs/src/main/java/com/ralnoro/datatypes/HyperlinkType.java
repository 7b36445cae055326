// Stand-in for the prompt framework's hyperlink data type.
package com.ralnoro.datatypes;

import com.ralnoro.models.HyperlinkInterface;
import java.util.Locale;

/** Values that are hyperlinks; their text is the link's location. */
public class HyperlinkType extends StringType
{
    @Override
    public boolean isValidValue(Object value)
    {
        return value == null || value instanceof HyperlinkInterface;
    }

    @Override
    public Object getValueFromString(String text, Locale locale)
    {
        return text == null ? null : new com.ralnoro.models.Hyperlink(text);
    }

    @Override
    public String getValueAsString(Object value, Locale locale)
    {
        if (value instanceof HyperlinkInterface)
            return ((HyperlinkInterface) value).getLinkLocation();
        return super.getValueAsString(value, locale);
    }
}
