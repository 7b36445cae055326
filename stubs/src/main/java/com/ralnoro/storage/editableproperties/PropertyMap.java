// Stand-in for the editable properties API's property map, read from the text a PropertyList saves.
package com.ralnoro.storage.editableproperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/** Properties and nested property maps by key, as loaded from {@link PropertyList} text. */
public class PropertyMap
{
    private final Map<String, String> _properties = new LinkedHashMap<String, String>();
    private final Map<String, PropertyMap> _nested = new LinkedHashMap<String, PropertyMap>();

    /** Reads the lines a {@link PropertyList} saved; a malformed line raises IOException. */
    public void load(Reader reader) throws IOException
    {
        BufferedReader lines = new BufferedReader(reader);
        Deque<PropertyMap> open = new ArrayDeque<PropertyMap>();
        open.push(this);
        String line;
        int number = 0;
        while ((line = lines.readLine()) != null)
        {
            number++;
            String text = line.trim();
            if (text.length() == 0 || text.startsWith("#"))
            {
                continue;
            }
            int equals = unescapedIndex(text, '=');
            if (equals >= 0)
            {
                open.peek()._properties.put(unescape(text.substring(0, equals).trim()), unescape(text.substring(equals + 1)));
            }
            else if (text.equals("}") && open.size() > 1)
            {
                open.pop();
            }
            else if (text.endsWith("{") && unescapedIndex(text, '{') == text.length() - 1)
            {
                PropertyMap nested = new PropertyMap();
                open.peek()._nested.put(unescape(text.substring(0, text.length() - 1).trim()), nested);
                open.push(nested);
            }
            else
            {
                throw new IOException("Line " + number + " is no property: " + line);
            }
        }
        if (open.size() > 1)
        {
            throw new IOException("A nested property list is not closed");
        }
    }

    private static int unescapedIndex(String text, char wanted)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\\')
            {
                i++;
            }
            else if (text.charAt(i) == wanted)
            {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String text)
    {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                char next = text.charAt(++i);
                plain.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            }
            else
            {
                plain.append(c);
            }
        }
        return plain.toString();
    }

    public boolean containsProperty(String key) { return _properties.containsKey(key); }

    public String getProperty(String key) { return _properties.get(key); }

    public boolean containsNestedProperty(String key) { return _nested.containsKey(key); }

    public PropertyMap getNestedProperties(String key) { return _nested.get(key); }

    public boolean isEmpty() { return _properties.isEmpty() && _nested.isEmpty(); }

    @Override
    public String toString()
    {
        return "{properties=" + _properties + ", nested=" + _nested + "}";
    }
}
