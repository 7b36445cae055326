/*
 * Replays a DOM element and everything under it as SAX-style calls on an XMLV2ModelHandler, so the
 * handler can read a model that is already held as a DOM tree. driveElement walks depth-first,
 * calling startElement, then handling each child in document order (elements recursively, text as
 * characters), then endElement. One SAXAttributes adapter is reused for every element and is
 * refilled from the element's DOM attributes just before each startElement call.
 */
package com.ralnoro.iquery.metadata.business.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class DOMDispenser
{
   private Element _elementToStartWith;
   private XMLV2ModelHandler _xmlHandler;
   /**
    * Shared by all elements: its contents are valid only during the startElement call, because the
    * recursion refills it with each child's attributes, so the handler must copy any values it
    * needs.
    */
   private SAXAttributes _saxAttrs = new SAXAttributes();
   private static final String EMPTY_STRING = "";

   public DOMDispenser(Document doc, XMLV2ModelHandler xmlHandler)
   {
      // Starting from a whole document means starting at its root element.
      _elementToStartWith = doc.getDocumentElement();
      _xmlHandler = xmlHandler;
   }
   public DOMDispenser(Element elementToStartWith, XMLV2ModelHandler xmlHandler)
   {
      _elementToStartWith = elementToStartWith;
      _xmlHandler = xmlHandler;
   }


   public void walkDOMAndDispenseToHandler() throws SAXException
   {
      driveElement(_elementToStartWith);
   }

   private void driveElement(Element element) throws SAXException
   {
      String tagName = element.getTagName();
      NamedNodeMap domAttrs = element.getAttributes();
      _saxAttrs.set(domAttrs);
      // Namespace URI and local name are passed as empty strings; only the tag name identifies the
      // element.
      _xmlHandler.startElement(EMPTY_STRING,EMPTY_STRING,tagName,_saxAttrs);

      NodeList nl = element.getChildNodes();
      int size = nl.getLength();
      for (int i=0; i < size; i++)
      {
         Node childNode = nl.item(i);
         short nodeType = childNode.getNodeType();
         if (nodeType == Node.ELEMENT_NODE)
         {
            driveElement((Element)childNode);
         }
         else if (nodeType == Node.TEXT_NODE)
         {
            String str = ((Text)childNode).getData();
            char[] chArray = str.toCharArray();
            // Each text node is delivered whole in a single characters call.
            _xmlHandler.characters(chArray,0,chArray.length);
         }
         else
         {
            // Any other node type, such as a comment, CDATA section or processing instruction,
            // stops the whole walk.
            throw new SAXException("Unsupported node type/name: "+nodeType+"/"+childNode.getNodeName());
         }
      }
      // Namespace URI and local name are null here, unlike the empty strings passed to
      // startElement.
      _xmlHandler.endElement(null,null,tagName);
   }

   // implement just enough of org.xml.sax.Attributes; the remaining
   // methods throw UnsupportedOperationException
   static class SAXAttributes
      implements Attributes
   {
      /**
       * Must be set before any other method is called; otherwise they throw NullPointerException.
       */
      NamedNodeMap _attrMap;

      public void set(NamedNodeMap attrMap)
      {
         _attrMap = attrMap;
      }

      public int getLength()
      {
         return _attrMap.getLength();
      }

      public String getURI(int index)
      {
         String out =null;
         // item returns null for an index out of range, so getURI and getLocalName return null
         // there, while getQName and getValue throw NullPointerException.
         Node node = _attrMap.item(index);
         if (node != null)
         {
            out = node.getNamespaceURI();
         }
         return out;
      }

      public String getLocalName(int index)
      {
         String out = null;
         Node node = _attrMap.item(index);
         if (node != null)
         {
            // DOM gives a null local name for attributes created without namespace support.
            out = node.getLocalName();
         }
         return out;
      }

      public String getQName(int index)
      {
         return _attrMap.item(index).getNodeName();
      }

      public String getType(int index)
      {
         throw new UnsupportedOperationException();
      }

      public String getValue(int index)
      {
         return _attrMap.item(index).getNodeValue();
      }

      public int getIndex(String uri, String localName)

      {
         throw new UnsupportedOperationException();
      }

      public int getIndex(String qName)
      {
         throw new UnsupportedOperationException();
      }

      public String getType(String uri, String localName)
      {
         throw new UnsupportedOperationException();
      }

      public String getType(String qName)
      {
         throw new UnsupportedOperationException();
      }

      public String getValue(String uri, String localName)
      {
         throw new UnsupportedOperationException();
      }

      public String getValue(String qName)
      {
         String value = null;
         // Looked up by qualified name; returns null if the element has no such attribute.
         Node node = _attrMap.getNamedItem(qName);
         if (node != null)
         {
            value = node.getNodeValue();
         }
         return value;
      }
   }

}
