/*
 * Records, for one SAXParser, whether its XMLReader reports the SAX string-interning feature,
 * which the readers use to decide whether names may be compared by identity. The flag is read once
 * in the constructor and stays false when the reader or the feature can't be obtained. logDebug
 * writes the parser and reader classes and a fixed set of standard SAX feature values, but only
 * when debug logging is on.
 */
package com.ralnoro.iquery.metadata.business.impl;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXParserProperties 
{
   private SAXParser _parser;
   private boolean _stringInterningSupported = false;
    
   private static final Logger _logger = Logger.getLogger(SAXParserProperties.class);
   
   SAXParserProperties(SAXParser parser) 
   {
      if(parser == null) 
      {
         // Rejects null here instead of letting initRequired fail with a NullPointerException.
         throw new IllegalArgumentException();
      }
      _parser = parser;
      initRequired();
   }
   
   void initRequired() 
   {
      XMLReader reader = null;
      // If getXMLReader throws, the exception is swallowed and interning stays false, so callers
      // fall back to equals comparison.
      try 
      {
         reader = _parser.getXMLReader();
         _stringInterningSupported= getRequiredFeatureSetting(reader,"http://xml.org/sax/features/string-interning", false);
      } 
      catch(SAXException e) 
      {
      }
   }
   
   private boolean getRequiredFeatureSetting(XMLReader xmlReader, String featureName, boolean defaultValue) 
   {
      boolean out;
      try {
         // Unrecognized and unsupported features surface as SAXException subclasses, so either
         // case yields defaultValue.
         out = xmlReader.getFeature(featureName);
      } catch( SAXException e) {
         out = defaultValue;
      }
      return out;
   }
   
   boolean isParserInterningStrings() 
   {
      return _stringInterningSupported; 
   }
   
   void logDebug() 
   {
      if(_logger.isDebugEnabled()) 
      {
         _logger.debug( "Parser is: " +_parser.getClass().getName());
         XMLReader reader = null;
         try {
            reader = _parser.getXMLReader();
            
            _logger.debug("Reader is: "+reader.getClass().getName());
            logOneFeature(reader,"external-general-entities");
            logOneFeature(reader,"external-parameter-entities");
            logOneFeature(reader,"is-standalone");
            logOneFeature(reader,"lexical-handler/parameter-entities");
            logOneFeature(reader,"namespaces");
            logOneFeature(reader,"namespace-prefixes");
            logOneFeature(reader,"resolve-dtd-uris");
            logOneFeature(reader,"string-interning");
            logOneFeature(reader,"unicode-normalization-checking");
            logOneFeature(reader,"use-attributes2");
            logOneFeature(reader,"use-locator2");
            logOneFeature(reader,"use-entity-resolver2");
            logOneFeature(reader,"validation");
            logOneFeature(reader,"xmlns-uris");
            logOneFeature(reader,"xml-1.1");
            
         } catch(SAXException e) {
            _logger.debug( "Could not get XMLReader from SAXParser.", e);
         }
      }
   }
   
   private void logOneFeature(XMLReader reader, String feature) 
   {
      // Callers pass feature names without the standard SAX prefix, which is prepended here; a
      // failure on one feature is logged and the remaining features are still logged.
      String fullFeature = "http://xml.org/sax/features/"+feature;
      
      try {
         _logger.debug( feature+": "+reader.getFeature(fullFeature));
      } catch(SAXException e ){
         _logger.debug( "Exception when retrieving feature \""+feature+"\": "+e.toString());
      }
      
   }
   
}
