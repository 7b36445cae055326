/*
 * Keeps a map of string keys to string values in insertion order. `set` and `get` each copy the
 * map, so callers never hold the stored instance. When written as a definition, each entry becomes
 * a numbered "kv" attribute holding the key and value as a comma-separated pair.
 * `consumeAttributes` reads those attributes back in order to rebuild the map.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

// saves an object which has no references to other objects to put
// into a relationship initializer
class StringOnlyKeyValuesMapping extends AbstractModelItem {

    /**
     * The copy keeps the caller's iteration order, and later changes to the argument do not reach
     * the stored entries.
     */
    void set(Map map) throws MetadataException {
        _underlyingMap = new LinkedHashMap(map);
    }

    /**
     * Always returns a new map: a copy of the stored entries, or an empty map when nothing was
     * ever set or consumed.
     */
    Map get() {
        Map out;

        if (_underlyingMap != null) {
            out = new LinkedHashMap(_underlyingMap);
        }
        else {
            out = new LinkedHashMap();
        }

        return out;
    }
    
    /**
     * Reports zero, rather than failing, while no map has been set or consumed.
     */
    int count() {
        int out = 0;
        
        if (_underlyingMap != null) out = _underlyingMap.size();
        
        return out;
    }

    protected String getDefinitionElementName() {
        return "StringOnlyKeyValuesMapping";
    }

    /**
     * Left empty on purpose: entries are plain strings, so there are no model items to collect or
     * to swap in `replaceDirectReferences`.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
                                                    List intoList) {
        // Key-valued strings are stored, which reference no model items.
    }
    
    protected void replaceDirectReferences(Object oldObject,
                                            Object newObject) {
        // Does not reference any model items.
    }

    protected void writeDefinition(
                        Element thisElement,
                        WritingContext writingContext) 
                                            throws MetadataException {
        super.writeDefinition(thisElement, writingContext);

        // Numbering starts at 1 and follows the map's insertion order, so a map {a=x, b=y} yields
        // attributes kv1 holding a,x and kv2 holding b,y.
        if (_underlyingMap != null) {
            String[] inputPair = new String[2];
            int i = 1;

            for (Iterator it = _underlyingMap.entrySet().iterator();
                it.hasNext();
            ) {
                Map.Entry entry = (Map.Entry)it.next();

                // The casts require every key and value to be a String; any other type fails here
                // with a ClassCastException.
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                inputPair[0] = key;
                inputPair[1] = value;

                String attrName = PREFIX_KEY_VALUE + i;

                setCommaSeparatedStringAttr(thisElement,
                                            attrName,
                                            inputPair);
                i++;
            }
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider)
                                                    throws SAXException {
        super.consumeAttributes(attrsProvider);

        // Starts from an empty map, so entries from an earlier `set` are discarded rather than
        // merged.
        _underlyingMap = new LinkedHashMap();

        String[] orderedAttrValues =
            attrsProvider.consumeOrderedPrefixNAttrs(PREFIX_KEY_VALUE);

        // A null result from the provider is treated as zero key/value attributes, which leaves an
        // empty map.
        for (int i = 0, size = (orderedAttrValues == null) ? 0 : orderedAttrValues.length;
            i < size;
            i++
        ) {
            String attrValue = orderedAttrValues[i];

            try {
                String[] pair = CommaSeparatedString.split(attrValue);
                _underlyingMap.put(pair[0], pair[1]);
            }
            catch (IOException e) {
                SAXException se = new SAXException(e);
                throw se;
            }
        }
    }

    private LinkedHashMap _underlyingMap;

    private static final String PREFIX_KEY_VALUE = "kv";
}
