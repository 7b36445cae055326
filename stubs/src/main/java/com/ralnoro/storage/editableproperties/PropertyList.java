// Stand-in for the editable properties API's ordered property list, written as text.
package com.ralnoro.storage.editableproperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Properties in the order added, with comments and blank lines, and nested lists. Saved as
 * lines: <code>key=value</code>, <code># comment</code>, a blank line, and a nested list as
 * <code>key {</code> ... <code>}</code>. {@link PropertyMap#load} reads the text back. A property
 * whose value is null is not written.
 */
public class PropertyList
{
    private final List<Object[]> _entries = new ArrayList<Object[]>();

    public void addProperty(String key, String value)
    {
        _entries.add(new Object[] {"property", key, value});
    }

    public void addProperty(String key, PropertyList nested)
    {
        _entries.add(new Object[] {"nested", key, nested});
    }

    public void addComment(String comment)
    {
        _entries.add(new Object[] {"comment", comment});
    }

    public void addBlankLine()
    {
        _entries.add(new Object[] {"blank"});
    }

    /** Whether the list holds no property (comments and blank lines do not count). */
    public boolean isEmpty()
    {
        for (Object[] entry : _entries)
        {
            if (entry[0].equals("property") || entry[0].equals("nested"))
            {
                return false;
            }
        }
        return true;
    }

    public void save(Writer writer) throws IOException
    {
        save(writer, "");
        writer.flush();
    }

    private void save(Writer writer, String indent) throws IOException
    {
        for (Object[] entry : _entries)
        {
            String kind = (String) entry[0];
            if (kind.equals("blank"))
            {
                writer.write("\n");
            }
            else if (kind.equals("comment"))
            {
                writer.write(indent + "# " + escape(String.valueOf(entry[1]), false) + "\n");
            }
            else if (kind.equals("property") && entry[2] != null)
            {
                writer.write(indent + escape((String) entry[1], true) + "=" + escape((String) entry[2], false) + "\n");
            }
            else if (kind.equals("nested"))
            {
                writer.write(indent + escape((String) entry[1], true) + " {\n");
                ((PropertyList) entry[2]).save(writer, indent + "  ");
                writer.write(indent + "}\n");
            }
        }
    }

    /** Escapes backslashes and line breaks, and in keys also '=', '{', '}' and '#'. */
    static String escape(String text, boolean key)
    {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '\\' || (key && (c == '=' || c == '{' || c == '}' || c == '#')))
            {
                escaped.append('\\').append(c);
            }
            else if (c == '\n')
            {
                escaped.append("\\n");
            }
            else if (c == '\r')
            {
                escaped.append("\\r");
            }
            else
            {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public String toString()
    {
        java.io.StringWriter writer = new java.io.StringWriter();
        try
        {
            save(writer);
        }
        catch (IOException e)
        {
            return super.toString();
        }
        return writer.toString();
    }
}
