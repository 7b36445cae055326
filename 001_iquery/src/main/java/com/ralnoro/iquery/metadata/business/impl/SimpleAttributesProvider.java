/*
 * Lets an element reader consume the attributes of one SAX start tag by name, each at most once,
 * and then see which were never claimed. reinitializeForConsumptionOfAttributes copies the
 * qualified names into a reusable array. Each consume call nulls the matching slot and lowers a
 * remaining count, and replenishAttr undoes one consumption. Attributes named by a prefix plus a
 * decimal suffix, such as Col1, Col2 and Col10, can be taken together in numeric or attribute
 * order. Names match by identity when setParserIsInterningStrings(true) was called, and also by
 * equals otherwise.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleAttributesProvider 
{
   private Attributes _saxAttrs;
   private String[] _attrNames;
   private int _attrCount;
   private int _attrCountRemaining;
    
   private boolean _parserIsInterningStrings = false;
    
   protected SimpleAttributesProvider(int initialCapacity) 
   {
      // Starting size of the name array, replaced only when an element has more attributes than it
      // holds.
      _attrNames = new String[initialCapacity];
   }
    
   void reinitializeForConsumptionOfAttributes(Attributes saxAttrs) throws SAXException 
   {
      _saxAttrs = saxAttrs;
      
      _attrCount = _saxAttrs.getLength();
      _attrCountRemaining = _attrCount;
      // The array grows but never shrinks; slots past _attrCount may keep names from an earlier
      // element and are never scanned.
      if(_attrNames.length < _attrCount) 
      {
         _attrNames = new String[_attrCount];
      }
      
      for(int i = 0; i<_attrCount; i++) 
      {
         String attrName = _saxAttrs.getQName(i); 
         _attrNames[i] = attrName;
      }
   }
   
   void setParserIsInterningStrings(boolean parserIsInterningStrings) 
   {	
      _parserIsInterningStrings = parserIsInterningStrings;
   }
   
   protected String consumeAttr(String attrName, String defaultValue) 
   {
      String outValue = defaultValue;
      if(_attrCountRemaining > 0 ) 
      {
         for(int i = 0; i<_attrCount; i++) 
         {
            String slotName = _attrNames[i];
            // Identity is tried first; equals is used only when the parser does not intern
            // strings, so with interning on, callers must pass interned names such as literals.
            if(slotName == attrName || ((slotName != null) && !_parserIsInterningStrings && slotName.equals(attrName))) 
            {
               outValue = _saxAttrs.getValue(i);
               _attrNames[i] = null;
               _attrCountRemaining--;
               break;
            }
         }
      }
      
      return outValue;
   }
   
   /**
    * Puts the name back into its original slot if that slot has been consumed, so a later
    * consumeAttr reads the value of that same attribute.
    */
   public void replenishAttr(String attrName) 
   {
      for(int i=0; i<_attrCount; i++) 
      {
         // Compares with equals regardless of interning and restores only a consumed slot, so
         // replenishing a name that is still unconsumed changes nothing.
         if ( _attrNames[i] == null && _saxAttrs.getQName(i).equals(attrName) )
         {
            _attrNames[i] = _saxAttrs.getQName(i);
            _attrCountRemaining++;
            break;
         } 
      }
   }


   public String getFirstUnconsumedAttrName() 
   {			
      String out = null; 
      if(_attrCountRemaining > 0) 
      {
         for(int i=0; i < _attrCount; i++) 
         {         
            if(_attrNames[i] != null) 
            {               
               out = _attrNames[i];				
               break;
            }
         }
      }
      return out;
   }
   
   public boolean hasAttrsRemainingToBeConsumed() 
   {
      return( _attrCountRemaining > 0 );
   }
   
   public String[] trustedGetAttrNames() 
   { 
      return _attrNames;
   }
   
   /**
    * Maps each numeric suffix to its unconsumed attribute name; Integer keys sort numerically, so
    * Col2 comes before Col10. A suffix too long for an int passes the digit check but makes
    * parseInt throw NumberFormatException.
    */
   public TreeMap getOrderedPrefixNAttrNames(String prefix) 
   {
      TreeMap sortedMap = new TreeMap();
      for(int i=0; i<_attrCount; i++) 
      {
         String attrName = _attrNames[i];
         if (attrName != null && attrNameHasPrefixWithNumericSuffix(attrName,prefix))
         {
            Integer key = Integer.parseInt(attrName.substring(prefix.length()));
            sortedMap.put(key, attrName);
         }
      }
      return sortedMap;
   }
   
   public String[] consumeUnorderedPrefixNAttrs(String prefix) 
   { 
      // Sized to all remaining attributes: with 5 remaining and 2 matches the result has length 5
      // and its last 3 entries are null. Matches appear in attribute order.
      String[] out = new String[_attrCountRemaining];
      int outIndex = 0;
      for(int i=0; i<_attrCount; i++) 
      {
         String attrName = _attrNames[i];
         if(attrName != null && attrNameHasPrefixWithNumericSuffix(attrName,prefix)) 
         {
            out[outIndex++] = _saxAttrs.getValue(i);
            _attrNames[i] = null;
            _attrCountRemaining--;
         }
      }
      return out;
   }
   	
   public String[] consumeOrderedPrefixNAttrs(String prefix) 
   {
      String[] out = null;
      Map orderedMap = getOrderedPrefixNAttrNames(prefix);
      
      int size = orderedMap.size();
      
      if( size > 0)
      {
         out  = new String[size];
         int outIndex = 0;
         Iterator it = orderedMap.values().iterator();
         while(it.hasNext()) 
         {
            String attrName = (String)it.next();
            // The name comes from the slot array itself, so this lookup matches by identity even
            // with interning on.
            String attrValue = consumeAttr(attrName,null); 
            out[outIndex++] = attrValue;
         }
      }
      
      return out;
   }
   
   public ArrayList consumeOrderedPrefixNAttrsAsList(String prefix) 
   {
      ArrayList out = null;
      String[] attrValues = consumeOrderedPrefixNAttrs(prefix);
      // consumeOrderedPrefixNAttrs returns null when nothing matched; here that becomes an empty
      // list.
      if( attrValues == null) 
      {
         out = new ArrayList(0);
      } 
      else 
      {
         out = new ArrayList( Arrays.asList( attrValues) );
      }
      return out;
   }
   
   /**
    * Example: with prefix Col, Col7 qualifies, while Col and ColA do not.
    */
   public static boolean attrNameHasPrefixWithNumericSuffix(String attrName,String prefix) 
   {
      // the suffix must be non-empty so it can be parsed as a number
      return( attrName.startsWith(prefix) && attrName.length() > prefix.length() && hasBase10OnlyChars(attrName,prefix.length()) );
   }	
   
   private static boolean hasBase10OnlyChars(String str, int startingIndex) 
   {
      boolean out = true;
      final int endIndex = str.length()-1;
      for(int i=startingIndex;i<=endIndex; i++) 
      {
         char c = str.charAt(i);
         if(( c < '0') || ( c > '9')) 
         {
            out = false;
            break;
         }
      }
      
      return out;
   }
   
   public int getMaxAttrIndex() 
   {
      // Returns -1 when the element has no attributes.
      return _attrCount-1;
   }
   
   protected static String getMessage(String key) 
   {
      return IQMetadataResourceBundle.getStringResource(key);
   }

   protected static String getMessage(String key, Object[]args) 
   {
      return IQMetadataResourceBundle.getMessageString(key,args);
   }
   
   protected static MessageFormatter getMessageFormatter(String key) 
   {
      return IQMetadataResourceBundle.getMessageFormatter(key);
   }

   protected static MessageFormatter getMessageFormatter(String key,Object[]args) 
   {
      return IQMetadataResourceBundle.getMessageFormatter(key,args);
   }
   
}
