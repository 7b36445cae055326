package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A member of embedded OLAP data, in a <code>Tuple</code> or in the <code>Members</code> of a
 * hierarchy: its name, label, level and dimension. It is written from a tuple element.
 */
public class Member extends AbstractDataElement
{
    /** The XML node name of the <code>Member</code> class */
    public static final String NODE_NAME = "Member";

    private String _name = null;
    private String _label = null;
    private String _level = null;
    private String _dimension = null;

    /** @return the name of the member. */
    public String getName()
    {
        return _name;
    }

    /** @param name the name of the member. */
    public void setName(String name)
    {
        _name = name;
    }

    /** @return the label of the member. */
    public String getLabel()
    {
        return _label;
    }

    /** @param label the label of the member. */
    public void setLabel(String label)
    {
        _label = label;
    }

    /** @return the name of the level of the member, null when not written. */
    public String getLevel()
    {
        return _level;
    }

    /** @param level the name of the level of the member. */
    public void setLevel(String level)
    {
        _level = level;
    }

    /** @return the name of the dimension of the member, null when not written. */
    public String getDimension()
    {
        return _dimension;
    }

    /** @param dimension the name of the dimension of the member. */
    public void setDimension(String dimension)
    {
        _dimension = dimension;
    }

    /**
     * Gets the level name from a unique level name such as [Dim].[Hier].[Level].
     *
     * @param uniqueLevelName the unique level name.
     * @return the last part, without brackets.
     */
    public static String levelNameOf(String uniqueLevelName)
    {
        // For example, "[Dim].[Hier].[Level]" gives "Level" and "[Level]" gives "Level". A name
        // without brackets comes back unchanged, and null gives null.
        if (uniqueLevelName == null)
        {
            return null;
        }
        String name = uniqueLevelName;
        // Only the last "].[" counts, so a level name that itself contains "].[" is cut there.
        int dot = name.lastIndexOf("].[");
        if (dot >= 0)
        {
            // Adding 2 skips "]." and keeps the opening bracket of the last part. That bracket is
            // stripped just below.
            name = name.substring(dot + 2);
        }
        if (name.startsWith("["))
        {
            name = name.substring(1);
        }
        if (name.endsWith("]"))
        {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Reads the attributes of the member.
     */
    public void read(Node domNode) throws ExecutionException
    {
        // An attribute that is missing reads as null. Level and dimension are missing whenever
        // write had no value for them.
        Map attributeMap = readNodeAttributes(domNode);
        setName((String) attributeMap.get(ATTRIBUTE_NAME_NAME));
        setLabel((String) attributeMap.get(ATTRIBUTE_NAME_LABEL));
        setLevel((String) attributeMap.get(ATTRIBUTE_NAME_LEVEL));
        setDimension((String) attributeMap.get(ATTRIBUTE_NAME_DIMENSION));
    }

    /**
     * Writes the member of the tuple element it is called with.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            TupleElementInterface tupleElement = (TupleElementInterface) _callingElement;
            String uniqueLevelName = tupleElement.getUniqueLevelName();
            setName(tupleElement.getName());
            setLabel(tupleElement.getLabel());
            setLevel(levelNameOf(uniqueLevelName));
            // _membersMap is looked up by unique level name and must hold DimensionInterface
            // values. With no match, the dimension keeps whatever value it already had.
            if (_membersMap != null && uniqueLevelName != null)
            {
                DimensionInterface dimension = (DimensionInterface) _membersMap.get(uniqueLevelName);
                if (dimension != null)
                {
                    setDimension(dimension.getName());
                }
            }
            element.setAttribute(ATTRIBUTE_NAME_NAME, _name);
            // A null label is written as the name, so the label attribute is always present. The
            // _label field itself stays null.
            element.setAttribute(ATTRIBUTE_NAME_LABEL, _label == null ? _name : _label);
            // Level and dimension are left out when null instead of being written empty.
            if (_level != null)
            {
                element.setAttribute(ATTRIBUTE_NAME_LEVEL, _level);
            }
            if (_dimension != null)
            {
                element.setAttribute(ATTRIBUTE_NAME_DIMENSION, _dimension);
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Member.write.OLAPException.txt"));
        }
    }

    @Override
    public String toString()
    {
        return NODE_NAME + ": name=" + _name + ", label=" + _label + ", level=" + _level + ", dimension=" + _dimension;
    }
}
