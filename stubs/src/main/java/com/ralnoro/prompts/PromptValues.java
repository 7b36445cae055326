// Stand-in for the prompt framework's prompt values: holds the values of a group of prompts, checks them against their types.
package com.ralnoro.prompts;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.MutableUserInfo;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.SupportedSpecialValuesInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The values of the prompts of a group, kept by prompt name. A value is checked against the
 * prompt's data type (text is read with it); the special values ALL and missing are accepted
 * only by prompts that say they support them. Listeners are told of each value set.
 */
public class PromptValues implements PromptValuesInterface
{
    private PromptGroupInterface _group;
    private final LinkedHashMap<String, Object> _values = new LinkedHashMap<String, Object>();
    private final List<PromptValuesInterface> _delegates = new ArrayList<PromptValuesInterface>();
    private final List<PromptValueChangeListener> _listeners = new ArrayList<PromptValueChangeListener>();
    private final MutableUserInfo _userInfo = new MutableUserInfo();
    private final Map<String, Object> _initParameters = new LinkedHashMap<String, Object>();

    public PromptValues()
    {
        this(new PromptGroup());
    }

    public PromptValues(PromptGroupInterface group)
    {
        this(group, null);
    }

    /** Values for the group, with parameters for the value providers (may be null). */
    public PromptValues(PromptGroupInterface group, Map<String, Object> initParameters)
    {
        _group = group == null ? new PromptGroup() : group;
        if (initParameters != null)
            _initParameters.putAll(initParameters);
    }

    public synchronized PromptGroupInterface getPromptGroup()
    {
        return _group;
    }

    public synchronized void setPromptGroup(PromptGroupInterface group)
    {
        _group = group == null ? new PromptGroup() : group;
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
            names.add(d.getPromptName());
        _values.keySet().retainAll(names);
    }

    /** The definition of this group with the given one's name (the given one if it is in the group). */
    private synchronized PromptDefinitionInterface own(PromptDefinitionInterface definition)
    {
        if (definition == null)
            return null;
        PromptDefinitionInterface byName = null;
        for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
        {
            if (d == definition)
                return d;
            if (byName == null && d.getPromptName() != null && d.getPromptName().equals(definition.getPromptName()))
                byName = d;
        }
        return byName;
    }

    public PromptDefinitionInterface getPromptDefinition(String name, boolean searchDelegates)
    {
        List<PromptValuesInterface> delegates;
        synchronized (this)
        {
            for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
                if (d.getPromptName() != null && d.getPromptName().equals(name))
                    return d;
            if (!searchDelegates)
                return null;
            delegates = new ArrayList<PromptValuesInterface>(_delegates);
        }
        for (PromptValuesInterface pv : delegates)
        {
            PromptDefinitionInterface d = pv.getPromptDefinition(name, true);
            if (d != null)
                return d;
        }
        return null;
    }

    public PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface definition)
    {
        return find(definition, Collections.newSetFromMap(new IdentityHashMap<PromptValuesInterface, Boolean>()));
    }

    private PromptValuesInterface find(PromptDefinitionInterface definition, Set<PromptValuesInterface> seen)
    {
        if (!seen.add(this))
            return null;
        if (own(definition) != null)
            return this;
        for (PromptValuesInterface pv : delegateList())
        {
            PromptValuesInterface found = pv instanceof PromptValues ? ((PromptValues) pv).find(definition, seen)
                : pv.findPromptValuesForPromptDefinition(definition);
            if (found != null)
                return found;
        }
        return null;
    }

    private synchronized List<PromptValuesInterface> delegateList()
    {
        return new ArrayList<PromptValuesInterface>(_delegates);
    }

    public boolean isPromptValueSet(PromptDefinitionInterface definition)
    {
        PromptValuesInterface owner = findPromptValuesForPromptDefinition(definition);
        if (owner == null)
            return false;
        if (owner != this)
            return owner.isPromptValueSet(definition);
        synchronized (this)
        {
            return _values.containsKey(own(definition).getPromptName());
        }
    }

    public boolean isPromptValueAvailable(PromptDefinitionInterface definition)
    {
        PromptValuesInterface owner = findPromptValuesForPromptDefinition(definition);
        if (owner == null)
            return false;
        if (owner != this)
            return owner.isPromptValueAvailable(definition);
        PromptDefinitionInterface d = own(definition);
        synchronized (this)
        {
            return _values.containsKey(d.getPromptName()) || d.isDefaultValueSet();
        }
    }

    public Object getPromptValue(PromptDefinitionInterface definition) throws PromptValueNotFoundException
    {
        PromptValuesInterface owner = findPromptValuesForPromptDefinition(definition);
        if (owner == null)
            throw new PromptValueNotFoundException("No prompt " + name(definition) + " in these prompt values.");
        if (owner != this)
            return owner.getPromptValue(definition);
        PromptDefinitionInterface d = own(definition);
        synchronized (this)
        {
            if (_values.containsKey(d.getPromptName()))
                return _values.get(d.getPromptName());
        }
        if (d.isDefaultValueSet())
            return d.getDefaultValue();
        throw new PromptValueNotFoundException("The prompt " + name(definition) + " has no value.");
    }

    private static String name(PromptDefinitionInterface d)
    {
        return d == null ? "null" : d.getPromptName();
    }

    public List getPromptValueAsList(PromptDefinitionInterface definition) throws PromptValueNotFoundException
    {
        Object v = getPromptValue(definition);
        if (v instanceof List)
            return new ArrayList<Object>((List<?>) v);
        if (v instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[]) v));
        List<Object> one = new ArrayList<Object>();
        one.add(v);
        return one;
    }

    public void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException
    {
        PromptValuesInterface owner = findPromptValuesForPromptDefinition(definition);
        if (owner == null)
            throw new NoSuchElementException("No prompt " + name(definition) + " in these prompt values.");
        if (owner != this)
        {
            owner.setPromptValue(definition, value);
            return;
        }
        PromptDefinitionInterface d = own(definition);
        Object checked = check(d, value, Locale.getDefault());
        Object old;
        synchronized (this)
        {
            old = _values.put(d.getPromptName(), checked);
        }
        for (PromptValueChangeListener l : getPromptValueChangeListeners())
            l.promptValueChanged(this, d, old, checked);
    }

    /** The value as the prompt takes it: text read with the data type, every item checked. */
    private static Object check(PromptDefinitionInterface d, Object value, Locale locale) throws InvalidPromptValueException
    {
        if (value == null)
            return null;
        if (value instanceof Object[])
            value = Arrays.asList((Object[]) value);
        if (value instanceof List)
        {
            List<Object> out = new ArrayList<Object>();
            for (Object o : (List<?>) value)
                out.add(check(d, o, locale));
            return out;
        }
        if (value instanceof SpecialValues || value instanceof MissingValues)
        {
            SupportedSpecialValues s = d instanceof SupportedSpecialValuesInterface
                ? ((SupportedSpecialValuesInterface) d).getSupportedSpecialValues() : null;
            boolean ok = s != null && (value instanceof SpecialValues ? s.isAllValuesSupported() : s.isMissingValuesSupported());
            if (!ok)
                throw new InvalidPromptValueException("The prompt " + name(d) + " does not take the special value " + value);
            return value;
        }
        DataTypeInterface type = d.getPromptDataType();
        if (type == null || type.isValidValue(value))
            return value;
        if (value instanceof String)
        {
            try
            {
                Object read = type.getValueFromString((String) value, locale);
                if (type.isValidValue(read))
                    return read;
            }
            catch (RuntimeException e)
            {
                throw new InvalidPromptValueException("The prompt " + name(d) + " cannot take \"" + value + "\"", e);
            }
        }
        throw new InvalidPromptValueException("The prompt " + name(d) + " takes " + type + " values, not " + value);
    }

    public void clearPromptValue(PromptDefinitionInterface definition)
    {
        PromptValuesInterface owner = findPromptValuesForPromptDefinition(definition);
        if (owner == null)
            return;
        if (owner != this)
        {
            owner.clearPromptValue(definition);
            return;
        }
        synchronized (this)
        {
            _values.remove(own(definition).getPromptName());
        }
    }

    public Map<Object, Object> getPromptValues()
    {
        Map<Object, Object> out = new LinkedHashMap<Object, Object>();
        synchronized (this)
        {
            for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
            {
                if (_values.containsKey(d.getPromptName()))
                    out.put(d.getPromptName(), _values.get(d.getPromptName()));
                else if (d.isDefaultValueSet())
                    out.put(d.getPromptName(), d.getDefaultValue());
            }
        }
        for (PromptValuesInterface pv : delegateList())
            for (Map.Entry<Object, Object> e : pv.getPromptValues().entrySet())
                if (!out.containsKey(e.getKey()))
                    out.put(e.getKey(), e.getValue());
        return out;
    }

    public void setPromptValues(Map values, Locale locale) throws InvalidPromptValueException
    {
        if (values == null)
            return;
        for (Object o : values.entrySet())
        {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            PromptDefinitionInterface d = e.getKey() instanceof PromptDefinitionInterface
                ? (PromptDefinitionInterface) e.getKey() : getPromptDefinition(String.valueOf(e.getKey()), true);
            if (d == null || findPromptValuesForPromptDefinition(d) == null)
                continue;
            PromptValuesInterface owner = findPromptValuesForPromptDefinition(d);
            owner.setPromptValue(d, check(d, e.getValue(), locale == null ? Locale.getDefault() : locale));
        }
    }

    public synchronized void addPromptValuesDelegate(PromptValuesInterface delegate)
    {
        if (delegate == null || delegate == this)
            throw new IllegalArgumentException("Not a delegate: " + delegate);
        if (!_delegates.contains(delegate))
            _delegates.add(delegate);
    }

    public synchronized void removePromptValuesDelegate(PromptValuesInterface delegate)
    {
        _delegates.remove(delegate);
    }

    public synchronized List getPromptValuesDelegates()
    {
        return new ArrayList<PromptValuesInterface>(_delegates);
    }

    public synchronized void addPromptValueChangeListener(PromptValueChangeListener listener)
    {
        if (listener != null)
            _listeners.add(listener);
    }

    public synchronized void removePromptValueChangeListener(PromptValueChangeListener listener)
    {
        _listeners.remove(listener);
    }

    public synchronized PromptValueChangeListener[] getPromptValueChangeListeners()
    {
        return _listeners.toArray(new PromptValueChangeListener[_listeners.size()]);
    }

    public void acceptPromptValuesVisitor(PromptValuesVisitorInterface visitor)
    {
        visitor.accept(this);
        for (PromptValuesInterface pv : delegateList())
        {
            if (!visitor.shouldContinue())
                return;
            pv.acceptPromptValuesVisitor(visitor);
        }
    }

    public MutableUserInfoInterface getMutableUserInfo()
    {
        return _userInfo;
    }

    public synchronized void setInitParameter(String name, Object value)
    {
        _initParameters.put(name, value);
    }

    public synchronized Object getInitParameter(String name)
    {
        return _initParameters.get(name);
    }

    /** Writes the group (in a PromptGroup child) and the values set (Value children by prompt name). */
    public synchronized void write(Element element, PromptsWritingContext context) throws BackingStoreException
    {
        PersistenceFactory.writeClass(element, this);
        Element group = element.getOwnerDocument().createElement("PromptGroup");
        element.appendChild(group);
        _group.write(group, context);
        for (Map.Entry<String, Object> e : _values.entrySet())
        {
            PromptDefinitionInterface d = getPromptDefinition(e.getKey(), false);
            Element v = element.getOwnerDocument().createElement("Value");
            element.appendChild(v);
            v.setAttribute("name", e.getKey());
            writeValue(v, d == null ? null : d.getPromptDataType(), e.getValue());
        }
        for (String n : _userInfo.getNames())
        {
            Element u = element.getOwnerDocument().createElement("UserInfo");
            element.appendChild(u);
            u.setAttribute("name", n);
            u.setTextContent(String.valueOf(_userInfo.get(n)));
        }
    }

    private static void writeValue(Element e, DataTypeInterface type, Object value)
    {
        if (value == null)
            e.setAttribute("null", "true");
        else if (value instanceof List)
            for (Object o : (List<?>) value)
            {
                Element item = e.getOwnerDocument().createElement("Item");
                e.appendChild(item);
                writeValue(item, type, o);
            }
        else if (value instanceof MissingValues)
            e.setAttribute("missing", ((MissingValues) value).name());
        else if (value instanceof SpecialValues)
            e.setAttribute("special", ((SpecialValues) value).name());
        else
            e.setTextContent(type == null ? value.toString() : type.getValueAsString(value, Locale.ROOT));
    }

    private static Object readValue(Element e, DataTypeInterface type)
    {
        if (e.getAttribute("null").equals("true"))
            return null;
        if (e.hasAttribute("missing"))
            return MissingValues.valueOf(e.getAttribute("missing"));
        if (e.hasAttribute("special"))
            return SpecialValues.valueOf(e.getAttribute("special"));
        List<Object> items = null;
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals("Item"))
            {
                if (items == null)
                    items = new ArrayList<Object>();
                items.add(readValue((Element) n, type));
            }
        }
        if (items != null)
            return items;
        String text = e.getTextContent();
        return type == null ? text : type.getValueFromString(text, Locale.ROOT);
    }

    public synchronized void read(Element element, PromptsReadingContext context) throws BackingStoreException
    {
        _values.clear();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals("PromptGroup"))
            {
                Object g = PersistenceFactory.read((Element) n, context);
                if (!(g instanceof PromptGroupInterface))
                    throw new BackingStoreException("Not a prompt group: " + g);
                _group = (PromptGroupInterface) g;
            }
        }
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            if (e.getTagName().equals("Value"))
            {
                PromptDefinitionInterface d = getPromptDefinition(e.getAttribute("name"), false);
                if (d == null)
                    throw new BackingStoreException("A value for the unknown prompt " + e.getAttribute("name"));
                _values.put(e.getAttribute("name"), readValue(e, d.getPromptDataType()));
            }
            else if (e.getTagName().equals("UserInfo"))
                _userInfo.put(e.getAttribute("name"), e.getTextContent());
        }
    }

    @Override
    public synchronized String toString()
    {
        return "PromptValues" + _values;
    }
}
