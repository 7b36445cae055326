// Stand-in for the prompt framework's prompt group: holds prompt definitions and sub-groups in order.
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prompt definitions and sub-groups in order. Written as a Label child and Member children, each
 * holding a definition or group, or (with the option to write references) a ref attribute with
 * the host's reference to a definition.
 */
public class PromptGroup implements PromptGroupInterface
{
    private final List<Object> _members = new ArrayList<Object>();
    private final LocalizablePersistableString _label = new LocalizablePersistableString();
    private boolean _hidden;

    public synchronized List<PromptDefinitionInterface> getPromptDefinitions(boolean recursive)
    {
        List<PromptDefinitionInterface> out = new ArrayList<PromptDefinitionInterface>();
        for (Object m : _members)
        {
            if (m instanceof PromptDefinitionInterface)
                out.add((PromptDefinitionInterface) m);
            else if (recursive || ((PromptGroupInterface) m).isTransparent())
                out.addAll(((PromptGroupInterface) m).getPromptDefinitions(recursive));
        }
        return out;
    }

    public synchronized void addPromptDefinition(PromptDefinitionInterface definition)
    {
        if (definition == null)
            throw new IllegalArgumentException("No prompt definition to add.");
        if (!_members.contains(definition))
            _members.add(definition);
    }

    public synchronized boolean removePromptDefinition(PromptDefinitionInterface definition)
    {
        if (_members.remove(definition))
            return true;
        for (Object m : _members)
            if (m instanceof PromptGroupInterface && ((PromptGroupInterface) m).removePromptDefinition(definition))
                return true;
        return false;
    }

    public synchronized boolean replacePromptDefinition(PromptDefinitionInterface oldDefinition, PromptDefinitionInterface newDefinition)
    {
        int i = _members.indexOf(oldDefinition);
        if (i >= 0)
        {
            _members.set(i, newDefinition);
            return true;
        }
        for (Object m : _members)
            if (m instanceof PromptGroupInterface && ((PromptGroupInterface) m).replacePromptDefinition(oldDefinition, newDefinition))
                return true;
        return false;
    }

    public synchronized void addPromptGroup(PromptGroupInterface group)
    {
        if (group == null || group == this)
            throw new IllegalArgumentException("Not a sub-group: " + group);
        if (!_members.contains(group))
            _members.add(group);
    }

    public synchronized List<PromptGroupInterface> getPromptGroups()
    {
        List<PromptGroupInterface> out = new ArrayList<PromptGroupInterface>();
        for (Object m : _members)
            if (m instanceof PromptGroupInterface)
                out.add((PromptGroupInterface) m);
        return out;
    }

    public synchronized String getPromptGroupLabel(Locale locale) { return _label.getText(locale); }
    public synchronized void setPromptGroupLabel(String label, Locale locale) { _label.setText(label, locale); }

    public synchronized boolean isPromptGroupHidden() { return _hidden; }
    public synchronized void setPromptGroupHidden(boolean hidden) { _hidden = hidden; }

    public boolean isTransparent() { return false; }

    public synchronized void write(Element element, PromptsWritingContext context) throws BackingStoreException
    {
        PersistenceFactory.writeClass(element, this);
        element.setAttribute("hidden", Boolean.toString(_hidden));
        Element label = element.getOwnerDocument().createElement("Label");
        element.appendChild(label);
        LocalizablePersistableString.writeTo(_label, label);
        boolean refs = context != null && context.isOptionSet(PromptsWritingContext.WRITE_REFS_NOT_DEFINITIONS);
        for (Object m : _members)
        {
            Element member = element.getOwnerDocument().createElement("Member");
            element.appendChild(member);
            String ref = refs && m instanceof PromptDefinitionInterface ? context.getReference(m) : null;
            if (ref != null)
                member.setAttribute("ref", ref);
            else
                ((PersistenceInterface) m).write(member, context);
        }
    }

    public synchronized void read(Element element, PromptsReadingContext context) throws BackingStoreException
    {
        _members.clear();
        _hidden = Boolean.parseBoolean(element.getAttribute("hidden"));
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            if (e.getTagName().equals("Label"))
                LocalizablePersistableString.readFrom(_label, e);
            else if (e.getTagName().equals("Member"))
            {
                Object m;
                if (e.hasAttribute("ref"))
                {
                    m = context == null ? null : context.getObject(e.getAttribute("ref"));
                    if (m == null)
                        throw new BackingStoreException("Unknown prompt reference " + e.getAttribute("ref"));
                }
                else
                    m = PersistenceFactory.read(e, context);
                if (!(m instanceof PromptDefinitionInterface) && !(m instanceof PromptGroupInterface))
                    throw new BackingStoreException("Not a prompt or prompt group: " + m);
                _members.add(m);
            }
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getPromptGroupLabel(null) + "]";
    }
}
