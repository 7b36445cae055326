// Stand-in for the entity framework's XML persistence of entities: writes an entity as an Entity element and reads it back.
package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes an entity as {@code <Entity version="1.0">} with one Attribute child per descriptor
 * (name, type, default; Label and Property children; a Value child when a value is set) and reads
 * it back. Values of String, Integer, Long, Double, Float, Short, Boolean, BigDecimal and
 * java.util.Date (as milliseconds) types are kept; others are written with toString() and read
 * with the type's String constructor.
 */
public final class EntityPersistenceUtility
{
    /** The version of the Entity element written here. */
    public static final String VERSION = "1.0";

    private EntityPersistenceUtility()
    {
    }

    /**
     * Writes the entity as an Entity element under the parent node.
     * @param withValues whether the values set are written too
     * @param versionInto if not null, gets the written element's "version"
     */
    public static Element write(EntityInterface entity, Node parent, boolean withValues, Map versionInto)
    {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement("Entity");
        parent.appendChild(e);
        e.setAttribute("version", VERSION);
        try
        {
            Map<String, Object> values = entity.getAttributes();
            for (AttributeDescriptorInterface d : entity.getAttributeDescriptors())
            {
                Element a = doc.createElement("Attribute");
                e.appendChild(a);
                a.setAttribute("name", d.getName());
                a.setAttribute("type", d.getType().getName());
                if (d.getDefaultValue() != null)
                    a.setAttribute("default", toText(d.getDefaultValue()));
                if (d instanceof AttributeDescriptor)
                    for (Map.Entry<Locale, String> l : ((AttributeDescriptor) d).getLabels().entrySet())
                    {
                        Element label = doc.createElement("Label");
                        a.appendChild(label);
                        label.setAttribute("xml:lang", l.getKey().toLanguageTag());
                        label.setTextContent(l.getValue());
                    }
                for (Map.Entry<String, Object> p : d.getSupplementalProperties().entrySet())
                {
                    Element prop = doc.createElement("Property");
                    a.appendChild(prop);
                    prop.setAttribute("name", p.getKey());
                    if (p.getValue() != null)
                    {
                        prop.setAttribute("type", p.getValue().getClass().getName());
                        prop.setAttribute("value", toText(p.getValue()));
                    }
                }
                if (withValues && values.containsKey(d.getName()) && values.get(d.getName()) != null)
                {
                    Element v = doc.createElement("Value");
                    a.appendChild(v);
                    v.setTextContent(toText(values.get(d.getName())));
                }
            }
        }
        catch (RemoteException ex)
        {
            throw new IllegalStateException("Cannot read the entity to write it", ex);
        }
        if (versionInto != null)
            versionInto.put("version", VERSION);
        return e;
    }

    /** Reads an entity from an Entity element. */
    public static EntityInterface read(Element element)
    {
        if (!"Entity".equals(element.getTagName()))
            throw new IllegalArgumentException("Not an Entity element: <" + element.getTagName() + ">");
        Entity entity = new Entity();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (!(n instanceof Element) || !((Element) n).getTagName().equals("Attribute"))
                continue;
            Element a = (Element) n;
            Class<?> type = typeOf(a.getAttribute("type"));
            AttributeDescriptor d = new AttributeDescriptor(a.getAttribute("name"), type);
            if (a.hasAttribute("default"))
                d.setDefaultValue(fromText(type, a.getAttribute("default")));
            String value = null;
            NodeList parts = a.getChildNodes();
            for (int j = 0; j < parts.getLength(); j++)
            {
                if (!(parts.item(j) instanceof Element))
                    continue;
                Element p = (Element) parts.item(j);
                if (p.getTagName().equals("Label"))
                    d.setLabel(p.getTextContent(), Locale.forLanguageTag(p.getAttribute("xml:lang")));
                else if (p.getTagName().equals("Property"))
                    d.setSupplementalProperty(p.getAttribute("name"),
                        p.hasAttribute("value") ? fromText(typeOf(p.getAttribute("type")), p.getAttribute("value")) : null);
                else if (p.getTagName().equals("Value"))
                    value = p.getTextContent();
            }
            entity.getAttributeGroup().addAttributeDescriptor(d, -1);
            if (value != null)
            {
                try
                {
                    entity.setAttribute(d.getName(), fromText(type, value));
                }
                catch (AttributeSetException ex)
                {
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
        return entity;
    }

    /** Reads an entity from the text of an Entity element. */
    public static EntityInterface createEntityFromXML(String xml)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return read(doc.getDocumentElement());
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot read the entity: " + e.getMessage(), e);
        }
    }

    /** The text of the Entity element of the entity, with its values. */
    public static String writeXMLToString(EntityInterface entity, Map versionInto)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            write(entity, doc, true, versionInto);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot write the entity", e);
        }
    }

    private static String toText(Object v)
    {
        return v instanceof java.util.Date ? Long.toString(((java.util.Date) v).getTime()) : v.toString();
    }

    private static Class<?> typeOf(String name)
    {
        if (name == null || name.length() == 0)
            return String.class;
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Unknown attribute type " + name, e);
        }
    }

    private static Object fromText(Class<?> type, String text)
    {
        if (type == String.class || type == Object.class)
            return text;
        if (type == Integer.class) return Integer.valueOf(text);
        if (type == Long.class) return Long.valueOf(text);
        if (type == Double.class) return Double.valueOf(text);
        if (type == Float.class) return Float.valueOf(text);
        if (type == Short.class) return Short.valueOf(text);
        if (type == Boolean.class) return Boolean.valueOf(text);
        if (type == BigDecimal.class) return new BigDecimal(text);
        if (java.util.Date.class.isAssignableFrom(type))
        {
            try
            {
                return type.getConstructor(long.class).newInstance(Long.parseLong(text));
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
            }
        }
        try
        {
            return type.getConstructor(String.class).newInstance(text);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot read a " + type.getName() + " from text", e);
        }
    }
}
