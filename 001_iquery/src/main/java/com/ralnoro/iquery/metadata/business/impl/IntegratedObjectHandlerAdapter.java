package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.util.prefs.BackingStoreException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a piece of foreign XML met inside a persisted model (an element the model reader does
 * not know as a model object): the SAX events of the element and of everything in it are passed
 * to the content handler of the adapter, which gathers them into a DOM element. Once the element
 * has ended, the adapter provides the object written as that XML: an entity (an "Entity"
 * element) or a persistable object (an element recording its class).
 */
public class IntegratedObjectHandlerAdapter implements ObjectProvider {

    private static final Logger _logger = Logger.getLogger(IntegratedObjectHandlerAdapter.class);

    /** Name of the element entities are written as. */
    static final String ENTITY_ELEMENT = "Entity";

    private final String _elementName;
    private final ReadingContextV2 _readingContext;
    private final DomBuildingHandler _handler;

    private boolean _converted = false;
    private Object _object = null;

    private IntegratedObjectHandlerAdapter(String elementName, ReadingContextV2 readingContext, Document document) {
        _elementName = elementName;
        _readingContext = readingContext;
        _handler = new DomBuildingHandler(document);
    }

    /**
     * Makes an adapter for a foreign element.
     *
     * @param elementName the name of the element about to start
     * @param readingContext the context of the model being read
     * @return the adapter, or null if foreign XML cannot be read here
     */
    public static IntegratedObjectHandlerAdapter newAdapterForElement(String elementName, ReadingContextV2 readingContext) {
        IntegratedObjectHandlerAdapter out = null;
        // A null element name gives a null adapter, as does a parser setup failure, which is
        // logged. Callers must handle null.
        if (elementName != null) {
            try {
                // Each adapter gets its own empty document to hold the one foreign element.
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                out = new IntegratedObjectHandlerAdapter(elementName, readingContext, document);
            } catch (ParserConfigurationException e) {
                _logger.error("Cannot read foreign element <" + elementName + ">", e);
            }
        }
        return out;
    }

    /**
     * @return the handler the SAX events of the foreign element are to be passed to, starting with
     *  the start of the element itself
     */
    public ContentHandler getContentHandler() {
        return _handler;
    }

    /**
     * @return true once the foreign element has ended
     */
    public boolean isDone() {
        return _handler.isDone();
    }

    /**
     * @return the object written as the foreign element, or null if the element is not complete
     *  or is of a kind that cannot be read (a warning is logged)
     */
    public synchronized Object getObject() {
        // Converts at most once: later calls return the same object, even when it is null. Before
        // the element has ended, nothing is converted and null is returned.
        if (!_converted && isDone()) {
            _object = convert(_handler.getRoot());
            _converted = true;
        }
        return _object;
    }

    /** Makes the object an element stands for. */
    private Object convert(Element root) {
        Object out = null;
        if (root == null) {
            _logger.warn("Foreign element <" + _elementName + "> holds nothing");
        } else if (ENTITY_ELEMENT.equals(root.getTagName())) {
            out = EntityPersistenceUtility.read(root);
        } else if (root.hasAttribute(PersistenceFactory.CLASS_ATTRIBUTE)) {
            try {
                // Read failures are logged and give null; they are not thrown to the model reader.
                out = PersistenceFactory.read(root, _readingContext.getReusedPromptsReadingContext());
            } catch (BackingStoreException e) {
                _logger.warn("Cannot read foreign element <" + _elementName + ">", e);
            } catch (SAXException e) {
                _logger.warn("Cannot read foreign element <" + _elementName + ">", e);
            }
        } else {
            _logger.warn("Unrecognized foreign element <" + _elementName + "> ignored");
        }
        return out;
    }

    /**
     * Builds a DOM element from the SAX events of one element and its content.
     */
    private static final class DomBuildingHandler extends DefaultHandler {

        private final Document _document;
        private Element _root = null;
        private Node _current = null;
        private int _depth = 0;
        private boolean _done = false;

        DomBuildingHandler(Document document) {
            _document = document;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Elements and attributes with a namespace URI are created namespace-aware; the rest
            // are plain. Both use the qualified name.
            Element element = (uri != null && uri.length() > 0)
                ? _document.createElementNS(uri, qName)
                : _document.createElement(qName);
            for (int i = 0; i < atts.getLength(); i++) {
                String attrUri = atts.getURI(i);
                if (attrUri != null && attrUri.length() > 0) {
                    element.setAttributeNS(attrUri, atts.getQName(i), atts.getValue(i));
                } else {
                    element.setAttribute(atts.getQName(i), atts.getValue(i));
                }
            }
            // The first element becomes the root and the document element. Later ones are appended
            // to the element that is currently open.
            if (_root == null) {
                _root = element;
                _document.appendChild(element);
            } else {
                _current.appendChild(element);
            }
            _current = element;
            // _depth counts the elements still open.
            _depth++;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text that comes before the element starts or after it ends is dropped. Whitespace
            // inside the element is kept as text nodes.
            if (_current != null && _depth > 0) {
                _current.appendChild(_document.createTextNode(new String(ch, start, length)));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            _depth--;
            // For <a><b/></a>, _depth goes 1, 2, 1, 0. Closing b moves back to a, and closing a
            // finishes.
            if (_depth <= 0) {
                _done = true;
                _current = null;
            } else {
                _current = _current.getParentNode();
            }
        }

        boolean isDone() {
            return _done;
        }

        Element getRoot() {
            return _root;
        }
    }
}
