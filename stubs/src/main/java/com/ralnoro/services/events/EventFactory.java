// Stand-in for the event service's factory of events, and their XML form.
package com.ralnoro.services.events;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Makes events, and reads them back from their XML form. */
public class EventFactory
{
    /** A new event of the given name. */
    public EventInterface newEvent(String name)
    {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("An event needs a name.");
        return new Event(name);
    }

    /** Reads an event from the XML made by {@link EventInterface#serialize(int)}. */
    public EventInterface fromXML(String xml)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element e = doc.getDocumentElement();
            if (!"Event".equals(e.getTagName()))
                throw new IllegalArgumentException("Not an event: <" + e.getTagName() + ">");
            Event event = new Event(e.getAttribute("name"));
            event.setIdentity(attr(e, "identity"));
            event.setFrom(attr(e, "from"));
            event.setResponseType(attr(e, "responseType"));
            if (e.hasAttribute("priority"))
                event.setPriority(Integer.parseInt(e.getAttribute("priority")));
            event.setCredentials(attr(e, "user"), null, attr(e, "domain"));
            org.w3c.dom.NodeList bodies = e.getElementsByTagName("Body");
            if (bodies.getLength() > 0)
                event.setBody(bodies.item(0).getTextContent());
            return event;
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Cannot read the event: " + ex.getMessage(), ex);
        }
    }

    private static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** An event held in memory. */
    private static final class Event implements EventInterface
    {
        private final String _name;
        private String _identity, _body, _from, _responseType, _user, _password, _domain;
        private int _priority;

        Event(String name) { _name = name; }

        public String getName() { return _name; }
        public String getIdentity() { return _identity; }
        public void setIdentity(String identity) { _identity = identity; }
        public String getBody() { return _body; }
        public void setBody(String body) { _body = body; }
        public String getFrom() { return _from; }
        public void setFrom(String from) { _from = from; }
        public int getPriority() { return _priority; }
        public void setPriority(int priority) { _priority = priority; }
        public String getResponseType() { return _responseType; }
        public void setResponseType(String responseType) { _responseType = responseType; }
        public String getUser() { return _user; }
        public String getDomain() { return _domain; }

        public void setCredentials(String user, String password, String domain)
        {
            _user = user;
            _password = password;
            _domain = domain;
        }

        /** The XML form; the password is never written out. */
        public Object serialize(int format)
        {
            if (format != XML_FORMAT)
                throw new IllegalArgumentException("Unknown event form " + format);
            try
            {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element e = doc.createElement("Event");
                doc.appendChild(e);
                e.setAttribute("name", _name);
                set(e, "identity", _identity);
                set(e, "from", _from);
                set(e, "responseType", _responseType);
                e.setAttribute("priority", Integer.toString(_priority));
                set(e, "user", _user);
                set(e, "domain", _domain);
                if (_body != null)
                {
                    Element body = doc.createElement("Body");
                    body.setTextContent(_body);
                    e.appendChild(body);
                }
                StringWriter out = new StringWriter();
                javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.transform(new DOMSource(doc), new StreamResult(out));
                return out.toString();
            }
            catch (Exception ex)
            {
                throw new IllegalStateException("Cannot write the event " + _name, ex);
            }
        }

        private static void set(Element e, String name, String value)
        {
            if (value != null)
                e.setAttribute(name, value);
        }

        @Override
        public String toString()
        {
            return "Event[" + _name + ", identity=" + _identity + ", from=" + _from + "]";
        }
    }
}
