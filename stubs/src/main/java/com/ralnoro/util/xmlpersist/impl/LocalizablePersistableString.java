// Stand-in for the platform's persistable localizable string: a localizable string that writes itself to XML.
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import java.util.Locale;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A localizable string written as {@code <Text xml:lang="en-US">text</Text>} children, with its
 * default locale in the attribute defaultLocale.
 */
public class LocalizablePersistableString extends LocalizableString implements PersistenceInterface
{
    private static final long serialVersionUID = 1L;

    public LocalizablePersistableString()
    {
    }

    public LocalizablePersistableString(String text, Locale locale)
    {
        super(text, locale);
    }

    /** A persistable copy of any localizable string. */
    public static LocalizablePersistableString copyOf(LocalizableString from)
    {
        LocalizablePersistableString to = new LocalizablePersistableString();
        if (from != null)
        {
            for (Locale l : from.getLocales())
                to.setText(from.getText(l), l);
            to.setDefaultLocale(from.getDefaultLocale());
        }
        return to;
    }

    public void write(Element element, PromptsWritingContext context)
    {
        writeTo(this, element);
    }

    /** Writes any localizable string into the element. */
    public static void writeTo(LocalizableString s, Element element)
    {
        PersistenceFactory.writeClass(element, s instanceof LocalizablePersistableString ? s : new LocalizablePersistableString());
        if (s.getDefaultLocale() != null)
            element.setAttribute("defaultLocale", s.getDefaultLocale().toLanguageTag());
        for (Locale l : s.getLocales())
        {
            Element text = element.getOwnerDocument().createElement("Text");
            text.setAttribute("xml:lang", l.toLanguageTag());
            text.setTextContent(s.getText(l));
            element.appendChild(text);
        }
    }

    public void read(Element element, PromptsReadingContext context)
    {
        readFrom(this, element);
    }

    /** Sets any localizable string from an element written by {@link #writeTo}. */
    public static void readFrom(LocalizableString s, Element element)
    {
        s.clearAll();
        String def = element.getAttribute("defaultLocale");
        s.setDefaultLocale(def.length() == 0 ? null : Locale.forLanguageTag(def));
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals("Text"))
                s.setText(n.getTextContent(), Locale.forLanguageTag(((Element) n).getAttribute("xml:lang")));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
