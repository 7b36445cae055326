// Stand-in for the prompt framework's base prompt definition: holds a prompt's name, labels, type, default and user information.
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.util.Guid;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.MutableUserInfo;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The state every prompt definition holds. It is written as attributes name, id and hidden and
 * child elements Label, Description, DefaultValue and UserInfo; values are written as the text
 * of the data type in the root locale.
 */
public abstract class BaseDefinition implements PromptDefinitionInterface
{
    private String _name;
    private String _id = Guid.makeGuid();
    private LocalizablePersistableString _labels = new LocalizablePersistableString();
    private LocalizablePersistableString _descriptions = new LocalizablePersistableString();
    private DataTypeInterface _dataType;
    private Object _defaultValue;
    private boolean _defaultSet;
    private boolean _hidden;
    private MutableUserInfo _userInfo = new MutableUserInfo();
    private List<Object> _resources = new ArrayList<Object>();

    protected BaseDefinition(String name, DataTypeInterface dataType)
    {
        _name = name;
        _dataType = dataType;
    }

    public synchronized String getPromptName() { return _name; }
    public synchronized void setPromptName(String name) { _name = name; }

    public synchronized String getPromptID() { return _id; }
    public synchronized void setPromptID(String id) { _id = id; }

    public synchronized String getPromptLabel(Locale locale)
    {
        String s = _labels.getText(locale);
        return s == null ? _name : s;
    }

    public synchronized LocalizableString getPromptLabels() { return _labels; }
    public synchronized void setPromptLabel(String label, Locale locale) { _labels.setText(label, locale); }

    public synchronized String getPromptDescription(Locale locale) { return _descriptions.getText(locale); }
    public synchronized LocalizableString getPromptDescriptions() { return _descriptions; }
    public synchronized void setPromptDescription(String description, Locale locale) { _descriptions.setText(description, locale); }

    public synchronized DataTypeInterface getPromptDataType() { return _dataType; }
    protected synchronized void setPromptDataType(DataTypeInterface type) { _dataType = type; }

    public synchronized Object getDefaultValue() { return _defaultValue; }
    public synchronized boolean isDefaultValueSet() { return _defaultSet; }

    public synchronized void setDefaultValue(Object value)
    {
        _defaultValue = value;
        _defaultSet = true;
    }

    public synchronized void clearDefaultValue()
    {
        _defaultValue = null;
        _defaultSet = false;
    }

    public synchronized boolean isHidden() { return _hidden; }
    public synchronized void setHidden(boolean hidden) { _hidden = hidden; }

    public MutableUserInfoInterface getUserInfo() { return _userInfo; }

    /** Records a resource the prompt refers to. */
    public synchronized void addReferencedResource(Object resource)
    {
        if (resource != null && !_resources.contains(resource))
            _resources.add(resource);
    }

    public synchronized List getReferencedResources(Class type, boolean recursive)
    {
        List<Object> out = new ArrayList<Object>();
        for (Object r : _resources)
            if (type == null || type.isInstance(r))
                out.add(r);
        return out;
    }

    public synchronized Collection<String> validateDefinition(Locale locale)
    {
        List<String> problems = new ArrayList<String>();
        if (_name == null || _name.trim().length() == 0)
            problems.add("The prompt has no name.");
        if (_dataType == null)
            problems.add("The prompt " + _name + " has no data type.");
        else if (_defaultSet && _defaultValue != null && !_dataType.isValidValue(_defaultValue))
            problems.add("The default value of the prompt " + _name + " is not a " + _dataType + " value: " + _defaultValue);
        return problems;
    }

    @Override
    public synchronized Object clone()
    {
        try
        {
            BaseDefinition copy = (BaseDefinition) super.clone();
            copy._labels = (LocalizablePersistableString) _labels.clone();
            copy._descriptions = (LocalizablePersistableString) _descriptions.clone();
            copy._userInfo = (MutableUserInfo) _userInfo.clone();
            copy._resources = new ArrayList<Object>(_resources);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void write(Element element, PromptsWritingContext context) throws BackingStoreException
    {
        PersistenceFactory.writeClass(element, this);
        if (_name != null)
            element.setAttribute("name", _name);
        element.setAttribute("id", _id);
        element.setAttribute("hidden", Boolean.toString(_hidden));
        LocalizablePersistableString.writeTo(_labels, child(element, "Label"));
        LocalizablePersistableString.writeTo(_descriptions, child(element, "Description"));
        if (_defaultSet)
            writeValue(child(element, "DefaultValue"), _defaultValue);
        Element info = child(element, "UserInfo");
        for (String n : _userInfo.getNames())
        {
            Element e = child(info, "Entry");
            e.setAttribute("name", n);
            e.setTextContent(String.valueOf(_userInfo.get(n)));
        }
        writeMore(element, context);
    }

    public synchronized void read(Element element, PromptsReadingContext context) throws BackingStoreException
    {
        _name = element.hasAttribute("name") ? element.getAttribute("name") : null;
        if (element.hasAttribute("id"))
            _id = element.getAttribute("id");
        _hidden = Boolean.parseBoolean(element.getAttribute("hidden"));
        Element e = first(element, "Label");
        if (e != null)
            LocalizablePersistableString.readFrom(_labels, e);
        e = first(element, "Description");
        if (e != null)
            LocalizablePersistableString.readFrom(_descriptions, e);
        e = first(element, "DefaultValue");
        if (e != null)
            setDefaultValue(readValue(e));
        else
            clearDefaultValue();
        _userInfo = new MutableUserInfo();
        e = first(element, "UserInfo");
        if (e != null)
            for (Element entry : children(e, "Entry"))
                _userInfo.put(entry.getAttribute("name"), entry.getTextContent());
        readMore(element, context);
        if (context != null)
            context.register(_id, this);
    }

    /** Writes what a subclass holds besides the common state. */
    protected void writeMore(Element element, PromptsWritingContext context) throws BackingStoreException
    {
    }

    /** Reads what a subclass holds besides the common state. */
    protected void readMore(Element element, PromptsReadingContext context) throws BackingStoreException
    {
    }

    /** Writes a value (a list as Item children) as text of the data type. */
    protected void writeValue(Element e, Object value)
    {
        if (value == null)
            e.setAttribute("null", "true");
        else if (value instanceof List)
            for (Object o : (List<?>) value)
                writeValue(child(e, "Item"), o);
        else
            e.setTextContent(_dataType == null ? value.toString() : _dataType.getValueAsString(value, Locale.ROOT));
    }

    /** Reads a value written by {@link #writeValue}. */
    protected Object readValue(Element e)
    {
        if (e.getAttribute("null").equals("true"))
            return null;
        List<Element> items = children(e, "Item");
        if (!items.isEmpty())
        {
            List<Object> list = new ArrayList<Object>();
            for (Element item : items)
                list.add(readValue(item));
            return list;
        }
        String text = e.getTextContent();
        return _dataType == null ? text : _dataType.getValueFromString(text, Locale.ROOT);
    }

    protected static Element child(Element parent, String name)
    {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    protected static Element first(Element parent, String name)
    {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    protected static List<Element> children(Element parent, String name)
    {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name))
                out.add((Element) n);
        }
        return out;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getPromptName() + "]";
    }
}
