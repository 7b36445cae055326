package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers of the metadata model: argument checks, identity-based list operations,
 * listener registration on lists of objects, resource search and replacement over model objects,
 * copies of extended-attribute entities, and the reading of XML files.
 */
public final class Utils
{
    private static final Logger _logger = Logger.getLogger(Utils.class);

    private Utils()
    {
    }

    /**
     * Renders an object for log messages and for the texts of expressions: null as "null",
     * collections and arrays element by element, and any other object by its toString (so an
     * operator gives its symbol, which the expression parser reads back).
     * @param object the object
     * @return the text
     */
    public static String toString(Object object)
    {
        if (object == null) {
            return "null";
        }
        // Strings come back as they are, with no quotes, even inside collections and arrays.
        if (object instanceof String) {
            return (String) object;
        }
        // Elements render through this method in turn, so nested collections give nested brackets.
        // A list of "a" and null gives "[a, null]", and an empty one gives "[]".
        if (object instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Iterator it = ((Collection) object).iterator(); it.hasNext();) {
                out.append(toString(it.next()));
                if (it.hasNext()) {
                    out.append(", ");
                }
            }
            return out.append(']').toString();
        }
        // Only arrays of objects are spread. Arrays of primitives fall through to their own
        // toString.
        if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append(toString(array[i]));
            }
            return out.append(']').toString();
        }
        return object.toString();
    }

    /* ------------------------------------------------------------------ argument checks */

    /**
     * Checks that an argument is not null.
     * @param argument the argument
     * @throws IllegalArgumentException if it is null
     */
    public static void ensureNonNullArgument(Object argument)
    {
        if (argument == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.NullArgument.txt"));
        }
    }

    /**
     * Checks that an argument is an instance of one of the given types.
     * @param argument the argument
     * @param allowedTypes the types allowed
     * @throws IllegalArgumentException if it is null or of another type
     */
    public static void ensureProperArgumentType(Object argument, Class[] allowedTypes)
    {
        // Null is rejected first, so the type message below can always name the argument's class.
        ensureNonNullArgument(argument);
        if (!isOneOf(argument, allowedTypes)) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getMessageString(
                    "Utils.WrongArgumentType.fmt.txt",
                    new Object[] { argument.getClass().getName(), typeNames(allowedTypes) }));
        }
    }

    /**
     * Checks that every element of a list is an instance of one of the given types.
     * @param list the list; null passes
     * @param allowedTypes the types allowed
     * @throws IllegalArgumentException if an element is null or of another type
     */
    public static void ensureProperArgumentTypes(List list, Class[] allowedTypes)
    {
        if (list == null) {
            return;
        }
        // Elements are checked in order, and the first null or wrongly typed element throws.
        for (Object element : list) {
            ensureProperArgumentType(element, allowedTypes);
        }
    }

    /**
     * Tells whether every element of a list is an instance of one of the given types.
     * @param list the list; null or empty gives true
     * @param allowedTypes the types allowed
     * @return false if an element is null or of another type
     */
    public static boolean checkObjectTypes(List list, Class[] allowedTypes)
    {
        if (list == null) {
            return true;
        }
        for (Object element : list) {
            // A null element gives false, since isOneOf rejects null.
            if (!isOneOf(element, allowedTypes)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOneOf(Object object, Class[] types)
    {
        // A null array of types allows nothing.
        if (object == null || types == null) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(object)) {
                return true;
            }
        }
        return false;
    }

    private static String typeNames(Class[] types)
    {
        StringBuilder out = new StringBuilder();
        // A null array of types gives empty text instead of failing.
        for (int i = 0; types != null && i < types.length; i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(types[i].getName());
        }
        return out.toString();
    }

    /* ------------------------------------------------------------------ lists */

    /**
     * Adds an object to a list unless the list holds it already (by identity).
     * @param list the list
     * @param object the object
     */
    public static void addButNoDuplicates(List list, Object object)
    {
        // Elements are compared by identity, not equals, so two equal but distinct objects are
        // both kept. The scan is linear in the list's length.
        for (Object element : list) {
            if (element == object) {
                return;
            }
        }
        list.add(object);
    }

    /**
     * Adds the elements of a collection to a list, leaving out those already there (by identity),
     * in their order.
     * @param list the list to add to
     * @param objects the elements to add, may be null
     */
    public static void addButNoDuplicates(List list, Collection objects)
    {
        if (objects == null) {
            return;
        }
        // The map is seeded with the list's current elements and grows as objects are added.
        // Duplicates within the collection are therefore dropped too: adding [b, c, b] to [a, b]
        // gives [a, b, c].
        IdentityHashMap<Object, Object> present = new IdentityHashMap<Object, Object>();
        for (Object element : list) {
            present.put(element, element);
        }
        for (Object object : objects) {
            if (!present.containsKey(object)) {
                present.put(object, object);
                list.add(object);
            }
        }
    }

    /**
     * Adds an object, or each element of a collection, to a list unless already there.
     * @param intoList the list to add to
     * @param objectOrCollection an object or a collection of objects
     */
    public static void accumulate(List intoList, Object objectOrCollection)
    {
        // A collection is spread into its elements rather than added as one element. Null adds
        // nothing.
        if (objectOrCollection instanceof Collection) {
            addButNoDuplicates(intoList, (Collection) objectOrCollection);
        } else if (objectOrCollection != null) {
            addButNoDuplicates(intoList, objectOrCollection);
        }
    }

    /**
     * Removes the later occurrences (by identity) of the elements of a list, keeping the first.
     * @param list the list
     */
    public static void removeDuplicates(List list)
    {
        if (list == null) {
            return;
        }
        // The first occurrence of each object stays in place. The list's iterator must support
        // remove.
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object element = it.next();
            if (seen.containsKey(element)) {
                it.remove();
            } else {
                seen.put(element, element);
            }
        }
    }

    /**
     * Copies a list of expressions for a cloned object. Objects of the model that have an
     * identity (data items and the like) are shared, never cloned; resources are cloned only when
     * asked; other expressions are cloned.
     * @param expressions the list, may be null
     * @param cloneResources whether resources of the model are cloned too
     * @return the new list, or null for null
     * @throws CloneNotSupportedException if an expression cannot be cloned
     */
    public static List cloneExpressionList(List expressions, boolean cloneResources) throws CloneNotSupportedException
    {
        if (expressions == null) {
            return null;
        }
        List out = new ArrayList(expressions.size());
        for (Object element : expressions) {
            // The order of these tests matters. An item with identity is shared even when it is
            // also an expression, a resource is shared unless cloneResources is set, and anything
            // that is not an expression is shared as it is.
            if (element instanceof ModelItemWithIdentity
                    || (element instanceof BusinessModelResource && !cloneResources)
                    || !(element instanceof ExpressionInterface)) {
                out.add(element);
            } else {
                out.add(((ExpressionInterface) element).clone());
            }
        }
        return out;
    }

    /* ------------------------------------------------------------------ listeners */

    /**
     * Registers a listener on those objects of a list that tell about their changes.
     * @param listener the listener
     * @param objects the objects, may be null
     */
    public static void addListenerOnTheseObjects(PropertyChangeListener listener, List objects)
    {
        if (objects == null) {
            return;
        }
        for (Object object : objects) {
            if (object instanceof PropertyChangeListenee) {
                ((PropertyChangeListenee) object).addListener(listener);
            }
        }
    }

    /**
     * Unregisters a listener from those objects of a list that tell about their changes.
     * @param listener the listener
     * @param objects the objects, may be null
     */
    public static void removeListenerOnTheseObjects(PropertyChangeListener listener, List objects)
    {
        if (objects == null) {
            return;
        }
        for (Object object : objects) {
            if (object instanceof PropertyChangeListenee) {
                ((PropertyChangeListenee) object).removeListener(listener);
            }
        }
    }

    /* ------------------------------------------------------------------ resources */

    /**
     * Checks the class of the resources asked of a model.
     * @param resourceClass the class; null for all resources
     * @return the class to search for
     * @throws IllegalArgumentException if the class is not a kind of BusinessModelResource
     */
    public static Class verifyResourceClass(Class resourceClass)
    {
        if (resourceClass == null) {
            return BusinessModelResource.class;
        }
        // Interfaces pass whether or not they extend BusinessModelResource. Only concrete and
        // abstract classes outside that type are rejected.
        if (!BusinessModelResource.class.isAssignableFrom(resourceClass) && !resourceClass.isInterface()) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getMessageString(
                    "Utils.NotAResourceClass.fmt.txt", new Object[] { resourceClass.getName() }));
        }
        return resourceClass;
    }

    /**
     * Adds to a list, without duplicates, the resources of a class that an object references: those
     * it finds below itself when it is a resource referencer, or the object itself when it is a
     * plain object of that class.
     * @param outList the list to add to
     * @param object the object searched
     * @param resourceClass the class of the resources wanted
     * @param flags the search flags of BusinessModelResourceReferencer.getResources
     */
    public static void addResource(List outList, Object object, Class resourceClass, int flags)
    {
        // The referencer test comes first. A referencer that is itself of the wanted class adds
        // the resources it finds, not itself.
        if (object instanceof BusinessModelResourceReferencer) {
            addButNoDuplicates(outList, ((BusinessModelResourceReferencer) object).getResources(resourceClass, flags));
        } else if (resourceClass.isInstance(object)) {
            addButNoDuplicates(outList, object);
        }
    }

    /**
     * Replaces a resource in the value of a reference: the old resource itself gives the new one;
     * an object that references resources has them replaced inside it (if recursive) and is kept.
     * @param current the value of the reference, may be null
     * @param oldResource the resource to replace
     * @param newResource the replacing resource
     * @param model the model owning the resources
     * @param recursive whether the objects below the value are searched too
     * @return the new value of the reference
     * @throws MetadataException if a replacement fails
     */
    public static Object replaceResource(Object current, BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException
    {
        if (current == null) {
            return null;
        }
        // Compared by identity. The caller must store the returned value, since a direct match is
        // replaced only through it.
        if (current == oldResource) {
            return newResource;
        }
        // Without recursion, a referencer is returned unchanged and is not searched.
        if (recursive && current instanceof BusinessModelResourceReferencer) {
            ((BusinessModelResourceReferencer) current).replaceResource(oldResource, newResource, model, recursive);
        }
        return current;
    }

    /**
     * Replaces a resource in the value of a reference, searching the objects below it.
     * @param current the value of the reference, may be null
     * @param oldResource the resource to replace
     * @param newResource the replacing resource
     * @param model the model owning the resources
     * @return the new value of the reference
     * @throws MetadataException if a replacement fails
     */
    public static Object replaceResource(Object current, BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model) throws MetadataException
    {
        return replaceResource(current, oldResource, newResource, model, true);
    }

    /**
     * Records that an object was copied to a new one, and relinks the copies: in every copy
     * recorded in the rules, references to an original are replaced by references to its copy.
     * @param model the model holding the objects
     * @param oldObject the original object
     * @param newObject its copy
     * @param rules the map of originals to copies, filled here
     * @param recursive whether the objects below the copies are searched too
     * @throws MetadataException if a replacement fails
     */
    public static void ruleBasedResourceReplacement(BusinessModel model, NamedObjectInterface oldObject,
            NamedObjectInterface newObject, Map rules, boolean recursive) throws MetadataException
    {
        if (oldObject != null && newObject != null) {
            // The rules accumulate across calls when the caller passes the same map. Each call
            // relinks every copy recorded so far, not only the new one.
            rules.put(oldObject, newObject);
        }
        // The loops run over snapshots of the rules, so changes made to the rules while replacing
        // do not affect this iteration.
        List copies = new ArrayList(rules.values());
        Map relinks = new HashMap(rules);
        for (Object copy : copies) {
            if (!(copy instanceof BusinessModelResourceReferencer)) {
                continue;
            }
            BusinessModelResourceReferencer referencer = (BusinessModelResourceReferencer) copy;
            for (Object entryObject : relinks.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                Object original = entry.getKey();
                Object replacement = entry.getValue();
                // Pairs that map an object to itself, or that are not both resources, are skipped.
                // Every copy is given every pair, so three recorded copies make nine calls.
                if (original != replacement && original instanceof BusinessModelResource
                        && replacement instanceof BusinessModelResource) {
                    referencer.replaceResource((BusinessModelResource) original,
                            (BusinessModelResource) replacement, model, recursive);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ entities and XML */

    /**
     * Copies an entity of extended attributes by writing it out and reading it back.
     * @param entity the entity, may be null
     * @return the copy, or null for null
     * @throws MetadataException if the entity cannot be written or read
     */
    public static EntityInterface copy(EntityInterface entity) throws MetadataException
    {
        if (entity == null) {
            return null;
        }
        try {
            // The entity is written under a holder element, and the element it writes is the
            // holder's first child element.
            Document doc = newDocumentBuilder().newDocument();
            Element holder = doc.createElement("EntityCopy");
            doc.appendChild(holder);
            EntityPersistenceUtility.write(entity, holder, true, new HashMap<String, String>());
            Element written = firstChildElement(holder);
            // When nothing was written, the copy is null.
            return (written == null) ? null : EntityPersistenceUtility.read(written);
        }
        catch (MetadataException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("Utils.CannotCopyEntity.txt"), e);
        }
    }

    /**
     * Tells whether an entity has anything to persist: it writes attributes or subelements beyond
     * its version.
     * @param entity the entity, may be null
     * @return false for null or an empty entity
     * @throws MetadataException if the entity cannot be written
     */
    public static boolean hasMeaningfulContent(EntityInterface entity) throws MetadataException
    {
        if (entity == null) {
            return false;
        }
        try {
            Document doc = newDocumentBuilder().newDocument();
            Element holder = doc.createElement("EntityContent");
            doc.appendChild(holder);
            EntityPersistenceUtility.write(entity, holder, true, new HashMap<String, String>());
            Element written = firstChildElement(holder);
            if (written == null) {
                return false;
            }
            // Any subelement counts as content. Otherwise only attributes other than "version"
            // count, so an element written as just version="1" gives false.
            if (firstChildElement(written) != null) {
                return true;
            }
            for (int i = 0; i < written.getAttributes().getLength(); i++) {
                if (!"version".equals(written.getAttributes().item(i).getNodeName())) {
                    return true;
                }
            }
            return false;
        }
        catch (MetadataException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("Utils.CannotCopyEntity.txt"), e);
        }
    }

    /**
     * Reads an entity written as XML text in an attribute.
     * @param xml the XML text of the entity, may be null
     * @return the entity, or null for null or empty text
     * @throws MetadataException if the text is not an entity
     */
    public static EntityInterface readEntity(String xml) throws MetadataException
    {
        // Text made only of whitespace is treated like null.
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        try {
            Document doc = newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            return EntityPersistenceUtility.read(doc.getDocumentElement());
        }
        catch (MetadataException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("Utils.CannotReadEntity.txt"), e);
        }
    }

    /**
     * Gets the child elements of an element, in document order.
     * @param element the element
     * @return the child elements
     */
    public static List<Element> getKidElements(Element element)
    {
        List<Element> out = new ArrayList<Element>();
        NodeList kids = element.getChildNodes();
        // Only element nodes are kept. Text, whitespace and comments between elements are skipped.
        for (int i = 0, n = kids.getLength(); i < n; i++) {
            Node kid = kids.item(i);
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) kid);
            }
        }
        return out;
    }

    /**
     * Parses an XML stream into a DOM document; the stream is closed afterwards.
     * @param input the stream
     * @return the document
     * @throws IOException if the stream cannot be read
     * @throws MetadataException if the data is not well-formed XML
     */
    public static Document loadXmlFile(InputStream input) throws IOException, MetadataException
    {
        if (input == null) {
            throw new IOException(IQMetadataResourceBundle.getStringResource("Utils.NoXMLStream.txt"));
        }
        try {
            // An IOException from parsing propagates as it is, while parse errors are wrapped in
            // MetadataException.
            return newDocumentBuilder().parse(input);
        }
        catch (SAXException e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("IQModelImplUtilities.CannotParseXML.txt"), e);
        }
        finally {
            // The stream is closed on success and on failure alike. A failure to close is only
            // logged, so it never replaces the result or the exception of the parse.
            try {
                input.close();
            }
            catch (IOException e) {
                _logger.debug("Could not close the XML stream", e);
            }
        }
    }

    private static DocumentBuilder newDocumentBuilder() throws MetadataException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, node names are compared exactly as written, prefixes
            // included. A new factory is made on each call, so no parser is shared between
            // callers.
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("IQModelImplUtilities.NoXMLParser.txt"), e);
        }
    }

    private static Element firstChildElement(Node node)
    {
        // Text nodes, such as whitespace before the first element, are skipped.
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) kid;
            }
        }
        return null;
    }
}
