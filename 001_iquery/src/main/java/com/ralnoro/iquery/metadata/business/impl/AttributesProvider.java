/*
 * Reads typed values from XML element attributes while a model is being loaded, converting each
 * raw string from the inherited consumeAttr into booleans, numbers, characters, timestamps,
 * versions, functions or string lists. A null raw value is treated as an absent attribute and
 * usually yields the caller's default or null. The reading context and the model taken from it are
 * shared state: function IDs without a dot are resolved against that model's server properties, so
 * resetContext must have installed a context whose model can supply them. Parse failures surface
 * either as NumberFormatException or as a SAXException wrapping the cause.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

public final class AttributesProvider extends SimpleAttributesProvider {
   /**
    * The context is installed first so the model is cached before any consume call. The timestamp
    * parser is made strict, so a value with month 13 is rejected instead of being rolled into the
    * next year.
    */
   public AttributesProvider(ReadingContextV2 readingContext, int initialCapacity) {
      super(initialCapacity);
      this.resetContext(readingContext);
      this._timestampParser.setLenient(false);
   }

   /**
    * Lets one provider be reused with a new context. The model is captured only here, so if the
    * context later switches models this field keeps the old one until resetContext is called
    * again.
    */
   void resetContext(ReadingContextV2 readingContext) {
      this._readingContext = readingContext;
      this._modelBeingRead = this._readingContext.getModelBeingRead();
   }

   public String consumeAttr(String attrName) {
      return this.consumeAttr(attrName, null);
   }

   /**
    * Interning makes repeated attribute values share one String instance; a missing attribute
    * stays null.
    */
   public String consumeAttrAndInternResult(String attrName) {
      String out = this.consumeAttr(attrName, null);
      if(out != null) {
         out = out.intern();
      }

      return out;
   }

   /**
    * Swaps the two empty cases: an absent attribute returns "", while an attribute that is present
    * but written empty returns null, so callers can tell the two apart.
    */
   public String consumeAttrEmptyDefault(String attrName) {
      String out = this.consumeAttr(attrName, null);
      if(out == null) {
         out = "";
      } else if(out.length() == 0) {
         out = null;
      }

      return out;
   }

   /**
    * Only "1" and "0" are accepted. Any other text, such as "true", raises NumberFormatException
    * naming the value and the attribute, and absence gives defaultValue.
    */
   public boolean consumeBooleanAttr(String attrName, boolean defaultValue) {
      String value = this.consumeAttr(attrName);
      boolean out;
      if(value == null) {
         out = defaultValue;
      } else if(value.equals("1")) {
         out = true;
      } else {
         if(!value.equals("0")) {
            throw new NumberFormatException(getMessage("AttributesProvider.InvalidBooleanValue.fmt.txt", new Object[]{value, attrName}));
         }

         out = false;
      }

      return out;
   }

   /**
    * Exactly one character is accepted; both "" and "ab" fail with NumberFormatException rather
    * than being truncated.
    */
   public Character consumeCharAttr(String attrName, Character defaultValue) {
      String value = this.consumeAttr(attrName);
      Character out;
      if(value == null) {
         out = defaultValue;
      } else {
         if(value.length() != 1) {
            throw new NumberFormatException(getMessage("AttributesProvider.InvalidCharacterValue.fmt.txt", new Object[]{value, attrName}));
         }

         out = new Character(value.charAt(0));
      }

      return out;
   }

   /**
    * Keywords map to fixed codes: for example, "date" gives 4 and "boolean" gives 9. Any other
    * text must be an integer and becomes the code itself, so "7" gives 7 while "text" throws
    * NumberFormatException. An absent attribute gives 0.
    */
   public int consumeExpressionTypeAttr(String attrName) {
      int out = 0;
      String value = this.consumeAttr(attrName);
      if(value != null) {
         if(value.equals("numeric")) {
            out = 2;
         } else if(value.equals("char")) {
            out = 3;
         } else if(value.equals("boolean")) {
            out = 9;
         } else if(value.equals("date")) {
            out = 4;
         } else if(value.equals("time")) {
            out = 5;
         } else if(value.equals("timestamp")) {
            out = 6;
         } else {
            out = Integer.parseInt(value);
         }
      }

      return out;
   }

   /**
    * There is no range check beyond Integer.parseInt, which throws NumberFormatException for
    * non-numeric text or text outside the int range, such as "3000000000".
    */
   public int consumeIntAttr(String attrName, int defaultValue) {
      String value = this.consumeAttr(attrName);
      int out;
      if(value == null) {
         out = defaultValue;
      } else {
         out = Integer.parseInt(value);
      }

      return out;
   }

   public Double consumeDoubleAttr(String attrName, Double defaultValue) {
      String value = this.consumeAttr(attrName);
      Double out;
      if(value == null) {
         out = defaultValue;
      } else {
         out = Double.valueOf(value);
      }

      return out;
   }

   public Long consumeLongAttr(String attrName, Long defaultValue) {
      String value = this.consumeAttr(attrName);
      Long out;
      if(value == null) {
         out = defaultValue;
      } else {
         out = Long.valueOf(value);
      }

      return out;
   }

   public Date consumeTimestampAttr(String attrName, Date defaultValue) throws SAXException {
      String value = this.consumeAttr(attrName);
      Date out;
      if(value == null) {
         out = defaultValue;
      } else {
         try {
            // Strict parsing happens here. The ParseException is wrapped so that callers driven by
            // the SAX reader see the failure as a SAXException.
            out = this._timestampParser.parse(value);
         } catch (ParseException e) {
            SAXException se = new SAXException(e);
            throw se;
         }
      }

      return out;
   }

   /**
    * The raw value, null when the attribute is absent, is handed to the mapping together with the
    * default, and the mapping decides how a missing or unknown string resolves.
    */
   public int consumeIntWrittenAsString(String attrName, MonotonicIntegerToStringMapping mapping, int defaultValue) {
      String attrWritten = this.consumeAttr(attrName);
      return mapping.intValueNoCheckedException(attrWritten, defaultValue);
   }

   public ModelVersion consumeVersion(String attrName) {
      ModelVersion out = null;
      String value = this.consumeAttr(attrName);
      if(value != null) {
         out = new ModelVersion(value);
      }

      return out;
   }

   public Function consumeFunction(String attrName) throws SAXException {
      Function out = null;
      String attrValue = this.consumeAttr(attrName);
      if(attrValue != null) {
         out = this.functionIDToFunction(attrValue);
      }

      return out;
   }

   /**
    * A failure while fetching the function is rethrown as a SAXException with a formatted message,
    * keeping the MetadataException as its cause; a null lookup result is passed back unchanged.
    */
   private Function functionIDToFunction(String functionID) throws SAXException {
      Function out = null;

      try {
         // IDs containing a '.' are fully qualified; others are resolved against the model's server properties
         if(functionID.indexOf(46) != -1) {
            out = ServerProperties.getFunctionByFullID(functionID);
         } else {
            ServerProperties sp = this._modelBeingRead.getServerProperties();
            out = sp.getFunctionByID(functionID);
         }
      } catch (MetadataException e) {
         SAXException se = new SAXException(getMessage("AttributesProvider.CannotGetServerProperties.fmt.txt", new Object[]{functionID}));
         se.initCause(e);
         throw se;
      }

      return out;
   }

   /**
    * StringTokenizer drops empty pieces, so "a,,b" yields two IDs, and tokens are not trimmed, so
    * "a, b" looks up " b". IDs that resolve to null are skipped. An absent attribute gives an
    * empty list rather than null.
    */
   public ArrayList<Function> consumeListOfCommaSeparatedFunctions(String attrName) throws SAXException {
      ArrayList<Function> out = null;
      String attrValue = this.consumeAttr(attrName);
      if(attrValue != null) {
         out = new ArrayList<>();
         StringTokenizer st = new StringTokenizer(attrValue, ",");

         while(st.hasMoreTokens()) {
            String ftnString = st.nextToken();
            Function function = this.functionIDToFunction(ftnString);
            if(function != null) {
               out.add(function);
            }
         }
      } else {
         out = new ArrayList<>(0);
      }

      return out;
   }

   /**
    * Unlike the list variant below, an absent attribute gives null here. Splitting is delegated to
    * CommaSeparatedString, and its IOException is wrapped in a SAXException.
    */
   public String[] consumeCommaSeparatedString(String attrName) throws SAXException {
      String[] out = null;
      String attrValue = this.consumeAttr(attrName);
      if(attrValue != null) {
         try {
            out = CommaSeparatedString.split(attrValue);
         } catch (IOException e) {
            SAXException se = new SAXException(e);
            throw se;
         }
      }

      return out;
   }

   public List<String> consumeCommaSeparatedStringAsList(String attrName) throws SAXException {
      List<String> out = null;
      String attrValue = this.consumeAttr(attrName);
      if(attrValue != null) {
         try {
            out = CommaSeparatedString.splitAsList(attrValue);
         } catch (IOException e) {
            SAXException se = new SAXException(e);
            throw se;
         }
      } else {
         out = new ArrayList<>(0);
      }

      return out;
   }

   /**
    * Both accessors delegate to the reading context, so the setting is shared with every holder of
    * that context rather than stored in this provider.
    */
   public DataItemActionType getDataItemUsageWhenMissing() {
      return this._readingContext.getDataItemUsageWhenMissing();
   }

   public void setDataItemUsageWhenMissing(DataItemActionType usage) {
      this._readingContext.setDataItemUsageWhenMissing(usage);
   }

   public ReadingContextV2 getReadingContext() {
      return this._readingContext;
   }

   public AbstractModel getModelBeingRead() {
      return this._modelBeingRead;
   }

   private ReadingContextV2 _readingContext;
   private AbstractModel _modelBeingRead;
   private final SimpleDateFormat _timestampParser = XMLV2.newXMLTimestampFormatterParser();
   private static final String EMPTY_STRING = "";
   private static final String BOOLEAN_FALSE = "0";
   private static final String BOOLEAN_TRUE = "1";
}
