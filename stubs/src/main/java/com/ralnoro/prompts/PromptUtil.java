// Stand-in for the prompt framework's helpers: apply a group to prompt values, make macro variables of prompt values.
package com.ralnoro.prompts;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.models.FileLocationInterface;
import com.ralnoro.models.HyperlinkInterface;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers on prompt values. */
public final class PromptUtil
{
    private PromptUtil()
    {
    }

    /** Makes the prompt values use the group, keeping the values of prompts whose names are still in it. */
    public static void applyPromptGroupToPromptValues(PromptValuesInterface values, PromptGroupInterface group)
    {
        if (values != null && group != null)
            values.setPromptGroup(group);
    }

    /**
     * The macro variables of the prompt values, by name. A prompt with one value gives NAME; one
     * with a list gives NAME (the first), NAME_COUNT and NAME1..NAMEn; a hyperlink, file or data
     * source value also gives NAME_path (its location). Values are written with the prompt's data
     * type in the locale.
     * @param values the prompt values (their delegates' prompts too)
     * @param prefix put before every name, or null
     * @param includeUnavailable also give prompts without a value, as empty text
     */
    public static Map<String, String> getMacroVariableValues(PromptValuesInterface values, String prefix,
        boolean includeUnavailable, Locale locale)
    {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (values == null)
            return out;
        String p = prefix == null ? "" : prefix;
        for (Object o : values.getPromptValues().keySet())
        {
            String name = String.valueOf(o);
            PromptDefinitionInterface d = values.getPromptDefinition(name, true);
            if (d == null)
                continue;
            Object v;
            try
            {
                v = values.getPromptValue(d);
            }
            catch (PromptValueNotFoundException e)
            {
                continue;
            }
            put(out, p + name, d.getPromptDataType(), v, locale);
        }
        if (includeUnavailable)
            for (PromptDefinitionInterface d : values.getPromptGroup().getPromptDefinitions(true))
                if (!out.containsKey(p + d.getPromptName()))
                    out.put(p + d.getPromptName(), "");
        return out;
    }

    private static void put(Map<String, String> out, String name, DataTypeInterface type, Object value, Locale locale)
    {
        if (value instanceof List)
        {
            List<?> list = (List<?>) value;
            out.put(name + "_COUNT", Integer.toString(list.size()));
            if (!list.isEmpty())
                out.put(name, text(type, list.get(0), locale));
            if (list.size() > 1)
                for (int i = 0; i < list.size(); i++)
                    out.put(name + (i + 1), text(type, list.get(i), locale));
            return;
        }
        out.put(name, text(type, value, locale));
        String path = value instanceof HyperlinkInterface ? ((HyperlinkInterface) value).getLinkLocation()
            : value instanceof FileLocationInterface ? ((FileLocationInterface) value).getFileLocation()
            : value instanceof DataSourceInterface ? ((DataSourceInterface) value).getDataSourceLocation() : null;
        if (path != null)
            out.put(name + "_path", path);
    }

    private static String text(DataTypeInterface type, Object value, Locale locale)
    {
        if (value == null)
            return "";
        return type == null ? value.toString() : type.getValueAsString(value, locale);
    }
}
