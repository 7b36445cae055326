package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a code template: each {name} is replaced by the value of the key name in a map. A
 * placeholder whose key is not in the map is left as it is.
 */
public final class TemplateFormatter
{
    /**
     * Keys are letters, digits, underscores and dots inside braces; "{a b}" or "{}" is not a
     * placeholder and stays as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.]+)\\}");

    private TemplateFormatter()
    {
    }

    /**
     * Fills a template.
     *
     * @param template the template.
     * @param values the values by placeholder name.
     * @return the filled template.
     */
    public static String format(String template, Map values)
    {
        if (template == null)
        {
            // A null template gives an empty string, never null.
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String key = matcher.group(1);
            // A null map works like an empty one, so every placeholder stays as it is.
            Object value = (values == null) ? null : values.get(key);
            // A key that is absent or mapped to null puts back the whole match, so "{x}" stays
            // "{x}".
            String replacement = (value == null) ? matcher.group(0) : value.toString();
            // Without quoting, a value holding $ or \ would be read as a group reference or escape
            // by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
