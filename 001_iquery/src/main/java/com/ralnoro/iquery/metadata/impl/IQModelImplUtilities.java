package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.CommaSeparatedString;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class of most classes of the metadata model. It holds the helpers they share: messages of
 * the metadata resource bundle, reading and writing of XML attributes and subelements in the
 * persisted form of the models (booleans as "1"/"0", enumerations by their persistent forms,
 * lists as comma-separated strings), comparisons that accept nulls, and list helpers.
 * All the helpers are static, so subclasses and their static methods can call them alike.
 */
public class IQModelImplUtilities
{
    private static final Logger _logger = Logger.getLogger(IQModelImplUtilities.class);

    /** The text of a true boolean attribute. */
    private static final String BOOLEAN_TRUE = "1";
    /** The text of a false boolean attribute. */
    private static final String BOOLEAN_FALSE = "0";

    /** The timestamp forms the first XML version wrote, tried in turn (all in GMT). */
    private static final String[] V1_TIMESTAMP_PATTERNS = {
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
    };

    /**
     * Subclasses only; the helpers are static.
     */
    protected IQModelImplUtilities()
    {
    }

    /* ------------------------------------------------------------------ messages */

    /**
     * Gets a message of the metadata resource bundle.
     * @param key the key of the message
     * @return the message, or an empty string if the key is not found
     */
    protected static String getMessage(String key)
    {
        return IQMetadataResourceBundle.getStringResource(key);
    }

    /**
     * Gets a message of the metadata resource bundle formatted with arguments.
     * @param key the key of the message template
     * @param args the arguments
     * @return the formatted message
     */
    protected static String getMessage(String key, Object[] args)
    {
        return IQMetadataResourceBundle.getMessageString(key, args);
    }

    /**
     * Gets a localizable message of the metadata resource bundle.
     * @param key the key of the message
     * @return the message formatter
     */
    protected static MessageFormatter getMessageFormatter(String key)
    {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }

    /**
     * Gets a localizable message of the metadata resource bundle with arguments.
     * @param key the key of the message template
     * @param args the arguments, may be null
     * @return the message formatter
     */
    protected static MessageFormatter getMessageFormatter(String key, Object[] args)
    {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }

    /**
     * Gets a localizable message that shows the message of an exception.
     * @param e the exception
     * @return the message formatter
     */
    protected static MessageFormatter getMessageFormatter(Throwable e)
    {
        return IQMetadataResourceBundle.getMessageFormatter("{0}", new Object[] { e });
    }

    /* ------------------------------------------------------------------ attributes */

    /**
     * Gets the value of an attribute.
     * @param element the element
     * @param attrName the attribute name
     * @return the value, or null if the element has no such attribute
     */
    protected static String getAttr(Element element, String attrName)
    {
        // DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is
        // what tells absent from empty. A null element reads as absent.
        if (element == null || !element.hasAttribute(attrName)) {
            return null;
        }
        return element.getAttribute(attrName);
    }

    /**
     * Gets the value of an attribute as an interned string, so that it can be compared by identity.
     * @param element the element
     * @param attrName the attribute name
     * @return the interned value, or null if the element has no such attribute
     */
    protected static String getAttrAndInternResult(Element element, String attrName)
    {
        String value = getAttr(element, attrName);
        // Interning lets callers compare the value with == against string constants, which are
        // interned as well.
        return (value == null) ? null : value.intern();
    }

    /**
     * Sets an attribute; a null value writes nothing (and removes an earlier value).
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setAttr(Element element, String attrName, String value)
    {
        if (value == null) {
            element.removeAttribute(attrName);
        } else {
            element.setAttribute(attrName, value);
        }
    }

    /**
     * Sets an attribute whose reader takes an absent attribute for the empty string: an empty value
     * is not written, and a null value is written as an empty attribute.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setAttrWithEmptyDefault(Element element, String attrName, String value)
    {
        if (value == null) {
            element.setAttribute(attrName, "");
        } else if (value.length() == 0) {
            element.removeAttribute(attrName);
        } else {
            element.setAttribute(attrName, value);
        }
    }

    /**
     * Removes an attribute if it is there.
     * @param element the element
     * @param attrName the attribute name
     */
    protected static void removeAttr(Element element, String attrName)
    {
        element.removeAttribute(attrName);
    }

    /**
     * Gets a boolean attribute ("1" or "true" for true, "0" or "false" for false).
     * @param element the element
     * @param attrName the attribute name
     * @param defaultValue the value of an absent attribute
     * @return the value
     * @throws NumberFormatException if the attribute is not a boolean
     */
    protected static boolean getBooleanAttr(Element element, String attrName, boolean defaultValue)
    {
        String value = getAttr(element, attrName);
        if (value == null) {
            return defaultValue;
        }
        // Spaces around the value are ignored, and "true" and "false" are accepted in any case
        // besides "1" and "0". Anything else, such as "yes" or an empty value, throws.
        value = value.trim();
        if (BOOLEAN_TRUE.equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if (BOOLEAN_FALSE.equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new NumberFormatException(getMessage("AttributesProvider.InvalidBooleanValue.fmt.txt",
                new Object[] { value, attrName }));
    }

    /**
     * Gets a boolean attribute that is false when absent.
     * @param element the element
     * @param attrName the attribute name
     * @return the value
     */
    protected static boolean getBooleanAttr(Element element, String attrName)
    {
        return getBooleanAttr(element, attrName, false);
    }

    /**
     * Writes a boolean attribute as "1" or "0".
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setBooleanAttr(Element element, String attrName, boolean value)
    {
        element.setAttribute(attrName, value ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }

    /**
     * Writes a boolean attribute only when it differs from the value a reader assumes for an
     * absent attribute.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     * @param defaultValue the value of an absent attribute
     */
    protected static void setBooleanAttr(Element element, String attrName, boolean value, boolean defaultValue)
    {
        // The default must be the one the reader passes to getBooleanAttr, or an omitted attribute
        // reads back wrong. Removing the attribute also clears a value left by an earlier write.
        if (value != defaultValue) {
            setBooleanAttr(element, attrName, value);
        } else {
            element.removeAttribute(attrName);
        }
    }

    /**
     * Gets an int attribute.
     * @param element the element
     * @param attrName the attribute name
     * @param defaultValue the value of an absent attribute
     * @return the value
     * @throws NumberFormatException if the attribute is not an integer
     */
    protected static int getIntAttr(Element element, String attrName, int defaultValue)
    {
        String value = getAttr(element, attrName);
        // The value is trimmed, so " 12 " reads as 12. "1.0" or an empty value throws
        // NumberFormatException.
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Writes an int attribute.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setIntAttr(Element element, String attrName, int value)
    {
        element.setAttribute(attrName, Integer.toString(value));
    }

    /**
     * Writes an int attribute only when it differs from the value of an absent attribute.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     * @param defaultValue the value of an absent attribute
     */
    protected static void setIntAttr(Element element, String attrName, int value, int defaultValue)
    {
        if (value != defaultValue) {
            setIntAttr(element, attrName, value);
        } else {
            element.removeAttribute(attrName);
        }
    }

    /**
     * Gets a long attribute.
     * @param element the element
     * @param attrName the attribute name
     * @return the value, or null if the attribute is absent
     * @throws NumberFormatException if the attribute is not an integer
     */
    protected static Long getLongAttr(Element element, String attrName)
    {
        String value = getAttr(element, attrName);
        return (value == null) ? null : Long.valueOf(value.trim());
    }

    /**
     * Gets a double attribute.
     * @param element the element
     * @param attrName the attribute name
     * @return the value, or null if the attribute is absent
     * @throws NumberFormatException if the attribute is not a number
     */
    protected static Double getDoubleAttr(Element element, String attrName)
    {
        String value = getAttr(element, attrName);
        // Double.valueOf also reads forms such as "NaN" and "1e3".
        return (value == null) ? null : Double.valueOf(value.trim());
    }

    /**
     * Writes a double attribute; null writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setDoubleAttr(Element element, String attrName, Double value)
    {
        // Double.toString may write forms such as "1.0E10", which getDoubleAttr reads back.
        setAttr(element, attrName, (value == null) ? null : value.toString());
    }

    /**
     * Writes a character attribute; null writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setCharAttr(Element element, String attrName, Character value)
    {
        setAttr(element, attrName, (value == null) ? null : value.toString());
    }

    /**
     * Writes an expression type attribute by the name of the type ("numeric", "char", "boolean",
     * "date", "time", "timestamp"), or by its number for the other types; 0 (no type) writes
     * nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param expressionType the expression type
     */
    protected static void setExpressionTypeAttr(Element element, String attrName, int expressionType)
    {
        String value;
        switch (expressionType) {
            // 0 removes the attribute. Numbers without a name here are written as decimal text, so
            // the attribute may hold either a name or a number.
            case 0: value = null; break;
            case 2: value = "numeric"; break;
            case 3: value = "char"; break;
            case 4: value = "date"; break;
            case 5: value = "time"; break;
            case 6: value = "timestamp"; break;
            case 9: value = "boolean"; break;
            default: value = Integer.toString(expressionType); break;
        }
        setAttr(element, attrName, value);
    }

    /**
     * Gets a model version attribute.
     * @param element the element
     * @param attrName the attribute name
     * @return the version, or null if the attribute is absent
     */
    protected static ModelVersion getModelVersionAttr(Element element, String attrName)
    {
        String value = getAttr(element, attrName);
        return (value == null) ? null : new ModelVersion(value);
    }

    /**
     * Writes a model version attribute; a null version writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param version the version
     */
    protected static void setModelVersionAttr(Element element, String attrName, ModelVersion version)
    {
        setAttr(element, attrName, (version == null) ? null : version.toString());
    }

    /**
     * Writes an enumeration attribute by its persistent form; null writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     */
    protected static void setEnumAttr(Element element, String attrName, AbstractEnumerationObject value)
    {
        setAttr(element, attrName, (value == null) ? null : value.getV2PersistentForm());
    }

    /**
     * Writes an enumeration attribute only when it differs from the value of an absent attribute;
     * a null value that differs from the default is written as an empty attribute, which readers
     * take for null.
     * @param element the element
     * @param attrName the attribute name
     * @param value the value
     * @param defaultValue the value of an absent attribute
     */
    protected static void setEnumAttr(Element element, String attrName, AbstractEnumerationObject value,
            AbstractEnumerationObject defaultValue)
    {
        // Values are compared by identity, so the default must be the very instance the reader
        // falls back to; an equal but distinct instance is written out.
        if (value == defaultValue) {
            element.removeAttribute(attrName);
        } else if (value == null) {
            // An empty attribute keeps null apart from an absent attribute, which reads as the
            // default.
            element.setAttribute(attrName, "");
        } else {
            element.setAttribute(attrName, value.getV2PersistentForm());
        }
    }

    /**
     * Writes a list of enumeration values as the comma-separated list of their persistent forms,
     * sorted so that the same set always gives the same text.
     * @param element the element
     * @param attrName the attribute name
     * @param values the enumeration values
     */
    protected static void setEnumListAttr(Element element, String attrName, List values)
    {
        // A null list removes the attribute, while an empty list writes an empty one. Null
        // elements are left out and leave no empty slot.
        if (values == null) {
            element.removeAttribute(attrName);
            return;
        }
        // Sorting makes the text independent of list order: [B, A] and [A, B] both give "A,B" when
        // those are the persistent forms.
        AbstractEnumerationObject[] sorted = AbstractEnumerationObject.sortByPersistedForm(values);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(sorted[i].getV2PersistentForm());
        }
        element.setAttribute(attrName, text.toString());
    }

    /**
     * Writes strings as one comma-separated attribute (quoted where needed); null writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param values the strings
     */
    protected static void setCommaSeparatedStringAttr(Element element, String attrName, String[] values)
    {
        setAttr(element, attrName, (values == null) ? null : CommaSeparatedString.combine(values));
    }

    /**
     * Writes a list of strings as one comma-separated attribute; null writes nothing.
     * @param element the element
     * @param attrName the attribute name
     * @param values the strings
     */
    protected static void setCommaSeparatedStringAttr(Element element, String attrName, List values)
    {
        if (values == null) {
            element.removeAttribute(attrName);
            return;
        }
        String[] array = new String[values.size()];
        for (int i = 0; i < array.length; i++) {
            Object value = values.get(i);
            // A null element becomes an empty value so the positions of the others are kept.
            array[i] = (value == null) ? "" : value.toString();
        }
        setCommaSeparatedStringAttr(element, attrName, array);
    }

    /**
     * Reads an attribute holding several comma-separated values.
     * @param element the element
     * @param attrName the attribute name
     * @return the values, empty if the attribute is absent
     * @throws MetadataException if the value cannot be split
     */
    protected static List getMultiValueAttr(Element element, String attrName) throws MetadataException
    {
        String value = getAttr(element, attrName);
        // An empty attribute gives an empty list rather than a list holding one empty value.
        if (value == null || value.length() == 0) {
            return ListUtils.newList(0);
        }
        try {
            return CommaSeparatedString.splitAsList(value);
        }
        catch (IOException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * Reads a timestamp attribute of the first XML version.
     * @param element the element
     * @param attrName the attribute name
     * @return the timestamp, or null if the attribute is absent
     * @throws MetadataException if the value is not a timestamp
     */
    protected static Date getTimestampAttrV1(Element element, String attrName) throws MetadataException
    {
        String value = getAttr(element, attrName);
        // A blank value counts as absent.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        value = value.trim();
        // The patterns go from longest to shortest. parse needs only a matching prefix, so the
        // pattern without milliseconds would also accept a value that has them and drop the
        // milliseconds. Non-lenient parsing rejects fields out of range, such as month 13, instead
        // of rolling them over. A new format is made for each try so no SimpleDateFormat is shared
        // between threads.
        for (int i = 0; i < V1_TIMESTAMP_PATTERNS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(V1_TIMESTAMP_PATTERNS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            try {
                return format.parse(value);
            }
            catch (ParseException e) {
                // try the next form
            }
        }
        try {
            // A value that matches no pattern is read as milliseconds since the Java epoch; for
            // example, "1000" is one second after it.
            return new Date(Long.parseLong(value));
        }
        catch (NumberFormatException e) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.InvalidTimestamp.fmt.txt",
                    new Object[] { value, attrName }));
        }
    }

    /**
     * Reads an entity of extended attributes written as XML text in an attribute.
     * @param element the element
     * @param attrName the attribute name
     * @return the entity, or null if the attribute is absent or empty
     * @throws MetadataException if the text is not an entity
     */
    protected static EntityInterface getEntityAttr(Element element, String attrName) throws MetadataException
    {
        return Utils.readEntity(getAttr(element, attrName));
    }

    /**
     * Tells whether an entity has anything to persist.
     * @param entity the entity, may be null
     * @return false for null or an empty entity
     * @throws MetadataException if the entity cannot be written
     */
    protected static boolean hasMeaningfulContent(EntityInterface entity) throws MetadataException
    {
        return Utils.hasMeaningfulContent(entity);
    }

    /* ------------------------------------------------------------------ subelements */

    /**
     * Gets the child elements of a node, in document order.
     * @param node the node
     * @return the child elements
     */
    protected static List<Element> getSubelements(Node node)
    {
        List<Element> out = new ArrayList<Element>();
        if (node == null) {
            return out;
        }
        // getChildNodes is live. Copying the elements into a list lets callers remove or move
        // children while looping over the result, as removeSubelement and reorderMainSubelements
        // do. Text, comments and other non-element children are skipped.
        NodeList kids = node.getChildNodes();
        for (int i = 0, n = kids.getLength(); i < n; i++) {
            Node kid = kids.item(i);
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) kid);
            }
        }
        return out;
    }

    /**
     * Gets the child elements of an element, in document order.
     * @param element the element
     * @return the child elements
     */
    protected static List<Element> getKidElements(Element element)
    {
        return getSubelements(element);
    }

    /**
     * Gets the child elements of an element that have a given tag name, in document order.
     * @param element the element
     * @param tagName the tag name
     * @return the matching child elements
     */
    protected static List<Element> getSubelementsNamed(Element element, String tagName)
    {
        List<Element> out = new ArrayList<Element>();
        for (Element kid : getSubelements(element)) {
            if (kid.getTagName().equals(tagName)) {
                out.add(kid);
            }
        }
        return out;
    }

    /**
     * Gets the first child element of a node with a given tag name.
     * @param node the node
     * @param tagName the tag name
     * @return the element, or null if there is none
     * @throws MetadataException never from here; subclasses that hide this method may throw it
     */
    protected static Element getFirstSubelementNamed(Node node, String tagName) throws MetadataException
    {
        return firstSubelementNamed(node, tagName);
    }

    /**
     * Gets the first child element of an element with a given tag name.
     * @param element the element
     * @param tagName the tag name
     * @return the element, or null if there is none
     */
    protected static Element getFirstSubelementNamed(Element element, String tagName)
    {
        // This overload does not declare MetadataException, so a call with an Element argument
        // binds here and needs no handler.
        return firstSubelementNamed(element, tagName);
    }

    private static Element firstSubelementNamed(Node node, String tagName)
    {
        for (Element kid : getSubelements(node)) {
            if (kid.getTagName().equals(tagName)) {
                return kid;
            }
        }
        return null;
    }

    /**
     * Gets the one child element of an element with a given tag name.
     * @param element the element
     * @param tagName the tag name
     * @return the element, or null if there is none
     * @throws MetadataException if there are several
     */
    protected static Element getSpecificKidElement(Element element, String tagName) throws MetadataException
    {
        List<Element> kids = getSubelementsNamed(element, tagName);
        // No match gives null; only two or more matches are an error, reported with the count.
        if (kids.size() > 1) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.TooManySubelements.fmt.txt",
                    new Object[] { element.getTagName(), tagName, Integer.valueOf(kids.size()) }));
        }
        return kids.isEmpty() ? null : kids.get(0);
    }

    /**
     * Gets the only child element of an element.
     * @param element the element
     * @return the child element, or null if there is none
     * @throws MetadataException if there are several
     */
    protected static Element getOnlySubelement(Element element) throws MetadataException
    {
        List<Element> kids = getSubelements(element);
        if (kids.size() > 1) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.MoreThanOneSubelement.fmt.txt",
                    new Object[] { element.getTagName(), Integer.valueOf(kids.size()) }));
        }
        return kids.isEmpty() ? null : kids.get(0);
    }

    /**
     * Appends a new element with a given tag name under a node (an element or a document).
     * @param parent the parent node
     * @param tagName the tag name
     * @return the new element
     */
    protected static Element newSubelement(Node parent, String tagName)
    {
        // A Document has no owner document, since getOwnerDocument returns null for it, so the
        // document itself creates the element. This lets the document element be made the same
        // way.
        Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE) ? (Document) parent : parent.getOwnerDocument();
        Element out = doc.createElement(tagName);
        parent.appendChild(out);
        return out;
    }

    /**
     * Appends a new element with a given tag name under an element.
     * @param parent the parent element
     * @param tagName the tag name
     * @return the new element
     */
    protected static Element newSubelement(Element parent, String tagName)
    {
        // The cast picks the Node overload; without it this method would call itself without end.
        return newSubelement((Node) parent, tagName);
    }

    /**
     * Removes the child elements of an element that have a given tag name.
     * @param element the element
     * @param tagName the tag name
     */
    protected static void removeSubelement(Element element, String tagName)
    {
        for (Element kid : getSubelementsNamed(element, tagName)) {
            element.removeChild(kid);
        }
    }

    /**
     * Puts the child elements of an element in a given order of tag names: the elements named in
     * the order come first, in that order, and the others follow in their present order.
     * @param element the element
     * @param tagNamesInOrder the tag names in the order wanted
     */
    protected static void reorderMainSubelements(Element element, String[] tagNamesInOrder)
    {
        if (tagNamesInOrder == null) {
            return;
        }
        List<Element> kids = getSubelements(element);
        List<Element> ordered = new ArrayList<Element>(kids.size());
        // Example: children c, a, b, x, b with the order {"b", "a"} end as b, b, a, c, x.
        for (int i = 0; i < tagNamesInOrder.length; i++) {
            for (Element kid : kids) {
                // The contains check keeps a tag name listed twice from adding its elements twice.
                if (kid.getTagName().equals(tagNamesInOrder[i]) && !ordered.contains(kid)) {
                    ordered.add(kid);
                }
            }
        }
        for (Element kid : kids) {
            if (!ordered.contains(kid)) {
                ordered.add(kid);
            }
        }
        // All elements are detached, then appended in order. Non-element children such as
        // whitespace text stay in place, so they end up before all the elements.
        for (Element kid : ordered) {
            element.removeChild(kid);
        }
        for (Element kid : ordered) {
            element.appendChild(kid);
        }
    }

    /* ------------------------------------------------------------------ documents */

    /**
     * @return a namespace-unaware DOM parser
     * @throws ParserConfigurationException if no parser can be made
     */
    protected static DocumentBuilder getDOMParser() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A new factory is made for each call. With these settings, names read as written,
        // prefixes included, and no DTD or schema is checked.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newDocumentBuilder();
    }

    /**
     * @return a namespace-unaware SAX parser
     * @throws ParserConfigurationException if no parser can be made
     * @throws SAXException if the parser cannot be set up
     */
    protected static SAXParser getSAXParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newSAXParser();
    }

    private static DocumentBuilder newDocumentBuilder() throws MetadataException
    {
        try {
            return getDOMParser();
        }
        catch (ParserConfigurationException e) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.NoXMLParser.txt"), e);
        }
    }

    /**
     * @return a new, empty DOM document
     * @throws MetadataException if no parser can be made
     */
    protected static Document newDocument() throws MetadataException
    {
        return newDocumentBuilder().newDocument();
    }

    /**
     * Parses an XML text into a DOM document.
     * @param xml the XML text
     * @return the document
     * @throws MetadataException if the text is not well-formed XML
     */
    protected static Document newDocument(String xml) throws MetadataException
    {
        try {
            return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXException e) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotParseXML.txt"), e);
        }
        catch (IOException e) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotParseXML.txt"), e);
        }
    }

    /**
     * Makes a new document whose document element has the given tag name.
     * @param tagName the tag name of the document element
     * @return the document element
     * @throws MetadataException if no parser can be made
     */
    protected static Element newDocumentWithElementName(String tagName) throws MetadataException
    {
        Document doc = newDocument();
        Element top = doc.createElement(tagName);
        // The element becomes the document element, so its getOwnerDocument gives the new
        // document.
        doc.appendChild(top);
        return top;
    }

    /**
     * Renders an element as XML text, for logs and debugging.
     * @param element the element
     * @param spacesPerIndentation the indentation of nested elements; negative for no line breaks
     * @return the XML text, without XML declaration; if the element cannot be rendered, a note
     *         saying so (the failure is logged)
     */
    protected static String toPrettyString(Element element, int spacesPerIndentation)
    {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (spacesPerIndentation >= 0) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // The width goes through the Apache xslt output property, because OutputKeys has
                // no key for the indentation amount.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                        Integer.toString(spacesPerIndentation));
            } else {
                transformer.setOutputProperty(OutputKeys.INDENT, "no");
            }
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        }
        catch (TransformerException e) {
            _logger.warn("Cannot render element " + (element == null ? null : element.getTagName()), e);
            // Rendering is for logs, so a failure returns a comment text instead of throwing.
            return "<!-- " + e.getMessageAndLocation() + " -->";
        }
    }

    /* ------------------------------------------------------------------ comparisons */

    /**
     * Compares two strings; two nulls are the same.
     * @param s1 a string
     * @param s2 another string
     * @return true if both are null or equal
     */
    protected static boolean same(String s1, String s2)
    {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    /**
     * Compares two strings ignoring case; two nulls are the same.
     * @param s1 a string
     * @param s2 another string
     * @return true if both are null or equal ignoring case
     */
    protected static boolean sameIgnoreCase(String s1, String s2)
    {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }

    /**
     * Compares two objects with equals; two nulls are the same.
     * @param o1 an object
     * @param o2 another object
     * @return true if both are null or equal
     */
    protected static boolean same(Object o1, Object o2)
    {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * Tells whether two objects differ; two nulls do not.
     * @param o1 an object
     * @param o2 another object
     * @return true unless both are null or equal
     */
    protected static boolean different(Object o1, Object o2)
    {
        return !same(o1, o2);
    }

    /* ------------------------------------------------------------------ lists */

    /**
     * Copies a list so that later changes by the caller do not show in the copy.
     * @param list the list, may be null
     * @return a new list with the same elements, empty for null
     */
    protected static <T> List<T> getDefensiveCopy(List<T> list)
    {
        return ListUtils.newList(list);
    }

    /**
     * Checks that an argument is not null.
     * @param argument the argument
     * @throws IllegalArgumentException if it is null
     */
    protected static void ensureNonNullArgument(Object argument)
    {
        Utils.ensureNonNullArgument(argument);
    }

    /**
     * Checks that every element of a list is an instance of one of the given types.
     * @param list the list, may be null
     * @param allowedTypes the types allowed
     * @throws IllegalArgumentException if an element is of another type, or null
     */
    protected static void ensureProperArgumentTypes(List list, Class[] allowedTypes)
    {
        Utils.ensureProperArgumentTypes(list, allowedTypes);
    }

    /**
     * Checks that an argument is an instance of one of the given types.
     * @param argument the argument
     * @param allowedTypes the types allowed
     * @throws IllegalArgumentException if it is of another type, or null
     */
    protected static void ensureProperArgumentType(Object argument, Class[] allowedTypes)
    {
        Utils.ensureProperArgumentType(argument, allowedTypes);
    }

    /**
     * Tells whether every element of a list is an instance of one of the given types.
     * @param list the list, may be null
     * @param allowedTypes the types allowed
     * @return true if all are (or if the list is null or empty)
     */
    protected static boolean objectsAreOfTypes(List list, Class[] allowedTypes)
    {
        return Utils.checkObjectTypes(list, allowedTypes);
    }

    /**
     * Tells whether an object is an instance of one of the given types.
     * @param object the object
     * @param allowedTypes the types allowed
     * @return true if it is; false for null
     */
    protected static boolean objectIsOneOfTheseTypes(Object object, Class[] allowedTypes)
    {
        if (object == null || allowedTypes == null) {
            return false;
        }
        for (int i = 0; i < allowedTypes.length; i++) {
            // Any match wins; an empty type array matches nothing.
            if (allowedTypes[i].isInstance(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an object in a list by identity (==) rather than equals.
     * @param list the list
     * @param object the object
     * @return its first index, or -1
     */
    protected static int firstIndexOfUsingEqualsEquals(List list, Object object)
    {
        if (list == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // This compares by identity, not equals. Classes such as StringIdentifier count equal
            // pieces as equal, and this finds the very instance.
            if (list.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts how many times an object is in a list, by identity.
     * @param list the list
     * @param object the object
     * @return the count
     */
    protected static int referenceCount(List list, Object object)
    {
        int count = 0;
        if (list != null) {
            for (Object element : list) {
                if (element == object) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Removes the later occurrences (by identity) of the elements of a list, keeping the first.
     * @param list the list
     */
    protected static void removeDuplicates(List list)
    {
        Utils.removeDuplicates(list);
    }

    /**
     * Removes from a list, in place, the elements that are not instances of a type.
     * @param list the list
     * @param type the type to keep
     */
    protected static void filterListInPlace(List list, Class type)
    {
        if (list == null) {
            return;
        }
        // Elements are removed through the iterator, so the list must support Iterator.remove.
        for (Iterator it = list.iterator(); it.hasNext();) {
            if (!type.isInstance(it.next())) {
                it.remove();
            }
        }
    }

    /**
     * Gets the elements of a list that are instances of a type.
     * @param list the list, may be null
     * @param type the type to keep
     * @return a new list of those elements, in their order
     */
    protected static List filterList(Collection list, Class type)
    {
        List out = ListUtils.newList();
        if (list != null) {
            for (Object element : list) {
                if (type.isInstance(element)) {
                    out.add(element);
                }
            }
        }
        return out;
    }

    /**
     * Adds an object to a list unless it is already there (by identity).
     * @param list the list
     * @param object the object
     */
    protected static void addButNoDuplicates(List list, Object object)
    {
        Utils.addButNoDuplicates(list, object);
    }

    /**
     * Adds the elements of a list to another list, leaving out those already there (by identity).
     * @param list the list to add to
     * @param objects the elements to add
     */
    protected static void addButNoDuplicates(List list, List objects)
    {
        Utils.addButNoDuplicates(list, objects);
    }

    /**
     * Gets the elements of a first list that are not in a second one (by identity).
     * @param list1 the first list
     * @param list2 the second list
     * @return a new list of those elements, in their order in the first list
     */
    protected static <T> List<T> inList1ButNotInList2(List<T> list1, List<T> list2)
    {
        List<T> out = ListUtils.newList();
        if (list1 == null) {
            return out;
        }
        // An identity map gives identity lookups in constant time. Duplicates in list1 are all
        // kept, nulls included.
        IdentityHashMap<Object, Object> inList2 = new IdentityHashMap<Object, Object>();
        if (list2 != null) {
            for (Object element : list2) {
                inList2.put(element, element);
            }
        }
        for (T element : list1) {
            if (!inList2.containsKey(element)) {
                out.add(element);
            }
        }
        return out;
    }

    /**
     * Copies the texts of all the locales of a localizable string into a new persistable one.
     * @param source the localizable string, may be null
     * @return the copy
     */
    protected static LocalizablePersistableString copyToLocalizablePersistableString(LocalizableString source)
    {
        LocalizablePersistableString out = new LocalizablePersistableString();
        if (source != null) {
            for (Object locale : source.getLocales()) {
                // The casts are needed because getLocales is untyped here.
                out.setText(source.getText((Locale) locale), (Locale) locale);
            }
        }
        return out;
    }

    /* ------------------------------------------------------------------ data items */

    /**
     * Gets the expression type of the values of an expression once aggregated as a data item's
     * usage and aggregation say: a counting aggregation gives numbers; another aggregation gives
     * the return type of its signature for the expression, when it declares one; a detail usage,
     * or an aggregation defined inside the expression, keeps the type of the expression.
     * @param expression the expression, may be null
     * @param usage the usage of the data item
     * @param aggregation the aggregation function of the data item, may be null
     * @return the expression type; 0 for no expression
     */
    protected static int getExpressionTypeFactoringInAggregation(ExpressionInterface expression,
            DataItemActionType usage, Function aggregation)
    {
        if (expression == null) {
            return 0;
        }
        int expressionType = expression.getExpressionType();
        // Only an aggregate usage with an aggregation applied from outside changes the type. An
        // internal aggregation is already part of the expression.
        if (usage != DataItemActionType.USAGE_AGGREGATE || aggregation == null || isInternalAggregation(aggregation)) {
            return expressionType;
        }
        // Counting is checked before the signature, so counting a character expression still gives
        // 2, which setExpressionTypeAttr writes as "numeric".
        if (aggregation.isInCategory(Category.CAT_COUNTING_AGGREGATE)) {
            return 2;
        }
        List<ExpressionInterface> args = new ArrayList<ExpressionInterface>(1);
        args.add(expression);
        // The signature is looked up for a call that has the expression as its only argument.
        FunctionSignature signature = aggregation.getCompatibleSignature(args);
        if (signature != null) {
            ParameterType returnType = signature.getReturnType();
            // A return type of any, or one with no expression type (0), says nothing, so the
            // expression's own type is kept.
            if (returnType != null && returnType != ParameterType.PARM_ANY && returnType.toExpressionType() != 0) {
                return returnType.toExpressionType();
            }
        }
        return expressionType;
    }

    /**
     * Tells whether the aggregation of a data item is defined inside its expression (its
     * aggregation is one of the internal aggregations), rather than applied by its usage.
     * @param dataItem the data item
     * @return true if the expression defines the aggregation
     */
    protected static boolean isAggregationDefinedInExpression(DataItem dataItem)
    {
        return dataItem != null && isInternalAggregation(dataItem.getAggregationType());
    }

    private static boolean isInternalAggregation(Function aggregation)
    {
        if (aggregation == null) {
            return false;
        }
        FunctionNameID id = aggregation.getFunctionNameID();
        return id == FunctionNameID.INTERNAL_AGGREGATION || id == FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE;
    }

    /**
     * Gets the SAS format that shows the values of a data item by default, from their type.
     * @param dataItem the data item
     * @return the format, or an empty string for values shown as they are
     */
    protected static String generateDefaultFormat(DataItem dataItem)
    {
        String format = StringExpressionUtil.getDefaultSASFormatText(dataItem.getExpressionTypeIgnoringFormattingForced());
        // A type with no default format gives null from the lookup. Callers take the empty string
        // for no format.
        return (format == null) ? "" : format;
    }

    /**
     * Logs, at debug level, a call of a method with its arguments.
     * @param methodName the name of the method
     * @param args the arguments
     */
    protected static void logArgs(String methodName, Object[] args)
    {
        // The check avoids building the text of the arguments when debug is off.
        if (_logger.isDebugEnabled()) {
            _logger.debug(methodName + " " + Utils.toString(args));
        }
    }

    /* ------------------------------------------------------------------ metadata server */

    /**
     * Gets the metadata server that the user of a session is authenticated with.
     * @param session the session
     * @return the metadata server
     * @throws ServiceException if the user has no metadata server
     * @throws RemoteException if the session cannot be asked
     */
    protected static MetadataServerInterface getMetadataServerAuthenticatedWith(SessionContextInterface session)
            throws ServiceException, RemoteException
    {
        if (session == null) {
            throw new ServiceException(getMessage("IQModelImplUtilities.NoSession.txt"));
        }
        UserContextInterface user = session.getUserContext();
        ServerInterface server = (user == null) ? null : user.getAuthServer();
        // The instanceof test also covers a missing user context or server, either of which leaves
        // server null.
        if (!(server instanceof MetadataServerInterface)) {
            throw new ServiceException(getMessage("IQModelImplUtilities.NoMetadataServer.txt"));
        }
        return (MetadataServerInterface) server;
    }

    /**
     * Searches all the repositories of a metadata server for the objects of a type.
     * @param metadataServer the metadata server
     * @param flags the search flags (the stand-in server reads the objects whole, whatever they say)
     * @param template the search template, whose XMLSELECT (if any) selects the objects
     * @param type the metadata type of the objects
     * @param filter a filter on the attributes of the objects, may be null
     * @return the smart objects of the objects found
     * @throws ServiceException if the search fails
     * @throws RemoteException if the server cannot be reached
     */
    protected static List generalSearch(MetadataServerInterface metadataServer, int flags, String template,
            String type, FilterComponent filter) throws ServiceException, RemoteException
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("search for " + type + " (flags " + flags + "): " + template);
        }
        List found = metadataServer.search(null, type, template, filter);
        // A null result becomes an empty list so callers can always iterate it.
        return (found == null) ? ListUtils.newList(0) : found;
    }

    /**
     * Gets the repository objects that smart objects stand for; objects that are not smart
     * objects are kept as they are.
     * @param smartObjects the smart objects
     * @return the repository objects, in order
     * @throws RemoteException if a smart object cannot be asked
     */
    protected static List unwrapOMRSmartObjects(List smartObjects) throws RemoteException
    {
        List out = ListUtils.newList(smartObjects == null ? 0 : smartObjects.size());
        if (smartObjects != null) {
            for (Object smartObject : smartObjects) {
                // Other objects pass through, so the result has the size and order of the input.
                out.add((smartObject instanceof MetadataInterface)
                        ? ((MetadataInterface) smartObject).getRepositoryEntity() : smartObject);
            }
        }
        return out;
    }

    /**
     * Gets the repository object that a smart object stands for.
     * @param smartObject the smart object
     * @return the repository object, or null if there is none or it is not a root object
     * @throws RemoteException if the smart object cannot be asked
     */
    protected static Root unwrapOMRSmartObject(MetadataInterface smartObject) throws RemoteException
    {
        Object entity = (smartObject == null) ? null : smartObject.getRepositoryEntity();
        return (entity instanceof Root) ? (Root) entity : null;
    }

    /**
     * Gets the stored processes deployed on a server component (a logical server or a server
     * context): those of its compute tasks that are stored processes, each once, in order.
     * @param server the smart object of the server component, may be null
     * @return the stored processes, empty if there are none
     * @throws MdException if the compute tasks of the server component cannot be read
     * @throws ServiceException if the smart objects of the compute tasks cannot be made
     * @throws RemoteException if the metadata server cannot be reached
     */
    protected static List<StoredProcessInterface> getAvailableStoredProcesses(
            com.ralnoro.services.information.metadata.ServerInterface server)
            throws MdException, RemoteException, ServiceException
    {
        List<StoredProcessInterface> out = new ArrayList<StoredProcessInterface>();
        if (server == null) {
            return out;
        }
        Object entity = server.getRepositoryEntity();
        if (entity instanceof ServerComponent) {
            // read the association anew, so that stored processes deployed since are seen
            ((ServerComponent) entity).getComputeTasks(true);
        }
        for (Object task : AssociationListUtil.getCopyIfASL(server.getComputeTasks(true))) {
            // contains goes by equals, so a task listed twice appears once, in first-seen order.
            if ((task instanceof StoredProcessInterface) && !out.contains(task)) {
                out.add((StoredProcessInterface) task);
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(out.size() + " stored processes on " + server.getName());
        }
        return out;
    }

    /**
     * Gets a repository of the metadata server of a session by name.
     * @param session the session
     * @param reposName the name of the repository
     * @return the repository
     * @throws MetadataException if the server has no such repository
     * @throws ServiceException if the metadata server cannot be had
     * @throws RemoteException if the server cannot be reached
     */
    protected static RepositoryInterface connectToRepos(SessionContextInterface session, String reposName)
            throws MetadataException, ServiceException, RemoteException
    {
        MetadataServerInterface server = getMetadataServerAuthenticatedWith(session);
        RepositoryInterface repository = server.getRepository(reposName);
        if (repository == null) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.NoSuchRepository.fmt.txt",
                    new Object[] { reposName }));
        }
        return repository;
    }

    /**
     * Finds the repository, among those of the metadata server of a session, that holds an object.
     * @param object the repository object
     * @param session the session
     * @return the repository, or null if none holds it
     * @throws MetadataException if the metadata server of the session cannot be had
     * @throws RemoteException if the server cannot be reached
     */
    protected static RepositoryInterface getRepositoryFromObject(CMetadata object, SessionContextInterface session)
            throws MetadataException, RemoteException
    {
        try {
            return getRepos(object, session);
        }
        catch (ServiceException e) {
            // Only ServiceException is wrapped; RemoteException reaches the caller unchanged.
            throw new MetadataException(null, e);
        }
    }

    /**
     * Finds the repository, among those of the metadata server of a session, that holds an object
     * (the repository whose short ID begins the object's ID).
     * @param object the repository object
     * @param session the session
     * @return the repository, or null if none holds it
     * @throws ServiceException if the metadata server of the session cannot be had
     * @throws RemoteException if the server cannot be reached
     */
    protected static RepositoryInterface getRepos(CMetadata object, SessionContextInterface session)
            throws ServiceException, RemoteException
    {
        if (object == null) {
            return null;
        }
        String id = object.getId();
        // An ID without a dot names no repository and gives null.
        int dot = (id == null) ? -1 : id.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String reposPart = id.substring(0, dot);
        for (Object candidate : getMetadataServerAuthenticatedWith(session).getRepositories()) {
            RepositoryInterface repository = (RepositoryInterface) candidate;
            String base = repository.getBase();
            // Example: base "X.R1" gives "R1", so an object with ID "R1.OBJ1" is found in it. For
            // a base without a dot, indexOf gives -1, plus 1 is 0, so the whole base is compared.
            // The first repository that matches wins.
            String baseShort = (base == null) ? null : base.substring(base.indexOf('.') + 1);
            if (reposPart.equals(baseShort) || reposPart.equals(base)) {
                return repository;
            }
        }
        return null;
    }

    /**
     * Reads an object of a repository again, with the associations a template names.
     * @param repository the repository
     * @param object the object
     * @param template the template
     * @param flags the read flags
     * @return the object as read now, or null if it is no longer there
     * @throws MetadataException never from here; kept for the callers' contract
     * @throws MdException if the object cannot be read
     * @throws ServiceException if the server cannot be had
     * @throws RemoteException if the server cannot be reached
     */
    protected static Root reGetObjectWithTemplate(OMIRepositoryInterface repository, Root object, String template,
            int flags) throws MetadataException, MdException, ServiceException, RemoteException
    {
        if (object == null) {
            return null;
        }
        MetadataServerInterface server = (MetadataServerInterface) repository.getServer();
        MdObjectStore store = server.getObjectStore();
        if (_logger.isDebugEnabled()) {
            _logger.debug("re-reading " + object.getId() + " (flags " + flags + "): " + template);
        }
        CMetadata read = server.getFactory().getOMIUtil().getObjectById(store, object.getId());
        // An object that is no longer there, or that is not a Root, gives null.
        return (read instanceof Root) ? (Root) read : null;
    }

    /**
     * Reads again the objects of a type of a repository that a filter selects.
     * @param repository the repository
     * @param type the metadata type
     * @param template the template
     * @param flags the read flags
     * @param filter the filter, may be null
     * @return the objects as read now
     * @throws ServiceException if the server cannot be had
     * @throws RemoteException if the server cannot be reached
     */
    protected static List reGetObjectsWithTemplate(RepositoryInterface repository, String type, String template,
            int flags, FilterComponent filter) throws ServiceException, RemoteException
    {
        MetadataServerInterface server = (MetadataServerInterface) repository.getServer();
        if (_logger.isDebugEnabled()) {
            _logger.debug("re-reading " + type + " of " + repository.getBase() + " (flags " + flags + "): " + template);
        }
        return server.searchObjects(repository.getBase(), type, template, filter);
    }

    /**
     * Turns the full path of an object (SBIP://server/path(Type)) into its absolute path
     * (/path(Type)); a text that is not a full path is returned as it is.
     * @param fullPath the full path
     * @return the absolute path
     */
    protected static String fullPathToAbsolutePath(String fullPath)
    {
        if (fullPath == null || !fullPath.startsWith(PathUrl.SCHEME)) {
            return fullPath;
        }
        String rest = fullPath.substring(PathUrl.SCHEME.length());
        int slash = rest.indexOf('/');
        // After the scheme, everything up to the first slash names the server and is dropped. With
        // no slash left, the result is "/".
        return (slash < 0) ? "/" : rest.substring(slash);
    }

    /**
     * Finds the object at a path of the metadata server of a session.
     * @param session the session
     * @param path the path
     * @return the object, or null if nothing is there
     * @throws MetadataException if the server cannot be asked
     */
    protected static MetadataInterface pathUrlToMetadataInterface(SessionContextInterface session, PathUrl path)
            throws MetadataException
    {
        try {
            return findAtPath(getMetadataServerAuthenticatedWith(session), path);
        }
        catch (ServiceException e) {
            throw new MetadataException(null, e);
        }
        catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * Finds the object at an absolute path of a metadata server.
     * @param session the session, whose metadata server is used when none is given
     * @param absolutePath the absolute path, "/Folder/Sub/Name(Type)"
     * @param metadataServer the metadata server, may be null
     * @param mustExist whether a missing object is an error
     * @return the object, or null if nothing is there and it need not exist
     * @throws MetadataException if the server cannot be asked, or the object must exist and does not
     */
    protected static MetadataInterface absolutePathToMetadataInterface(SessionContextInterface session,
            String absolutePath, MetadataServerInterface metadataServer, boolean mustExist) throws MetadataException
    {
        try {
            // A given server takes precedence, and the session is asked only when none is given.
            MetadataServerInterface server = (metadataServer != null) ? metadataServer
                    : getMetadataServerAuthenticatedWith(session);
            MetadataInterface out = findAtPath(server, PathUrl.newPathUrlFromAbsolutePath(server, absolutePath));
            // A missing object is an error only when mustExist is set; otherwise the result is
            // null.
            if (out == null && mustExist) {
                throw new MetadataException(getMessageFormatter("IQModelImplUtilities.NothingAtPath.fmt.txt",
                        new Object[] { absolutePath }));
            }
            return out;
        }
        catch (ServiceException e) {
            throw new MetadataException(null, e);
        }
        catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * Walks the folder trees of the repositories of a server down a path: the first part names a
     * root folder, the middle parts subfolders, the last part an object (of the path's type, if
     * it has one) or a subfolder.
     */
    private static MetadataInterface findAtPath(MetadataServerInterface server, PathUrl path)
            throws ServiceException, RemoteException
    {
        if (server == null || path == null) {
            return null;
        }
        String absolute = path.getAbsolutePath();
        List<String> parts = new ArrayList<String>();
        // Empty pieces from leading, doubled or trailing slashes are dropped, so "/A//B/" reads as
        // A, B.
        for (String part : absolute.split("/")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        String type = path.getType();
        // Repositories are tried in the order the server gives them, and the first one that has
        // the object wins. A repository without the folders is skipped.
        for (Object candidate : server.getRepositories()) {
            FolderInterface folder = ((RepositoryInterface) candidate).getRootFolder(parts.get(0));
            // Only the middle parts are walked here; the last part is looked up below as an item
            // or a subfolder.
            for (int i = 1; folder != null && i < parts.size() - 1; i++) {
                folder = folder.getSubfolder(parts.get(i));
            }
            if (folder == null) {
                continue;
            }
            // A path of one part names a root folder itself.
            if (parts.size() == 1) {
                return folder;
            }
            String name = parts.get(parts.size() - 1);
            MetadataInterface found = folder.getItemByType(name, type);
            // The lookup falls back to a subfolder only when the type allows a folder: none given,
            // or "Folder" or "Tree" in any case.
            if (found == null && (type == null || "Folder".equalsIgnoreCase(type) || "Tree".equalsIgnoreCase(type))) {
                found = folder.getSubfolder(name);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Tells listeners that a property of an object changed. A listener that fails is logged and
     * the others are still told.
     * @param listeners the listeners ({@link PropertyChangeListener}s), may be null
     * @param source the object whose property changed
     * @param eventID the name of the change
     * @param newValue the new value
     * @param oldValue the old value
     */
    protected static void fireChangeEvent(List listeners, Object source, String eventID, Object newValue, Object oldValue)
    {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // PropertyChangeEvent takes the old value before the new one, the reverse of this method's
        // parameters.
        PropertyChangeEvent event = new PropertyChangeEvent(source, eventID, oldValue, newValue);
        Object[] snapshot;
        // The copy is taken under the list's lock, so listeners may add or remove listeners while
        // being told without breaking this loop.
        synchronized (listeners) {
            snapshot = listeners.toArray();
        }
        for (int i = 0; i < snapshot.length; i++) {
            try {
                ((PropertyChangeListener) snapshot[i]).propertyChange(event);
            }
            catch (Exception e) {
                // Catching Exception also covers an element that is not a PropertyChangeListener,
                // which throws ClassCastException; the rest are still told.
                _logger.error(getMessage("Utils.ExceptionDuringListenerNotif.txt"), e);
            }
        }
    }

    /* ------------------------------------------------------------------ strings */

    /**
     * Renders an object as text for messages: an element as its XML, a collection or array
     * element by element, anything else by its own toString; null as "null".
     * @param object the object
     * @return the text
     */
    protected static String toString(Object object)
    {
        if (object == null) {
            return "null";
        }
        if (object instanceof Element) {
            // Elements are indented by 2 spaces, and nested collections and arrays are rendered in
            // turn. Arrays of primitives are not Object[] and fall to their own toString.
            return toPrettyString((Element) object, 2);
        }
        if (object instanceof Collection || object instanceof Object[]) {
            Iterator it = (object instanceof Collection) ? ((Collection) object).iterator()
                    : java.util.Arrays.asList((Object[]) object).iterator();
            StringBuilder out = new StringBuilder("[");
            while (it.hasNext()) {
                out.append(toString(it.next()));
                if (it.hasNext()) {
                    out.append(", ");
                }
            }
            return out.append(']').toString();
        }
        return object.toString();
    }

    /**
     * Replaces the first occurrence of a text (taken literally) in a string.
     * @param source the string
     * @param toReplace the text to replace
     * @param replacement the replacement
     * @return the new string; the source itself if the text is not found
     */
    protected static String replaceFirst(String source, String toReplace, String replacement)
    {
        // Unlike String.replaceFirst, the text is not a regular expression, so "a.b" matches only
        // itself.
        int index = source.indexOf(toReplace);
        if (index < 0) {
            return source;
        }
        return source.substring(0, index) + replacement + source.substring(index + toReplace.length());
    }

    /**
     * Gets the part of an identifier before its first dot ("model" of "model.item").
     * @param id the identifier
     * @return the part before the dot, or null if there is no dot
     */
    protected static String leftOfDot(String id)
    {
        if (id == null) {
            return null;
        }
        // The first dot splits the identifier: "a.b.c" gives "a" here and "b.c" from rightOfDot.
        int dot = id.indexOf('.');
        return (dot < 0) ? null : id.substring(0, dot);
    }

    /**
     * Gets the part of an identifier after its first dot ("item" of "model.item").
     * @param id the identifier
     * @return the part after the dot, or null if there is no dot
     */
    protected static String rightOfDot(String id)
    {
        if (id == null) {
            return null;
        }
        int dot = id.indexOf('.');
        return (dot < 0) ? null : id.substring(dot + 1);
    }
}
