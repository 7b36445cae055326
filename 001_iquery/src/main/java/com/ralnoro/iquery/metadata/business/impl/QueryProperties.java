/*
 * Keeps boolean flags for a business query, keyed by BusinessQueryProperty, and converts them to
 * and from a comma-separated "setProperties" attribute. The constructor sets ten flags to false
 * and marks seven of them as persistable. Only those seven can be written out. Writing lists the
 * persistable flags that are true. Reading sets each recognised listed flag to true and leaves
 * every other flag at its current value, so reading into a new instance gives false for anything
 * not listed. set, get, contains and remove all work on the same map that writing and reading use.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class QueryProperties extends AbstractModelItem {

	/**
	 * A missing key means the flag is unset, and get then returns null rather than false.
	 */
	private HashMap<BusinessQueryProperty, Boolean> _properties= new HashMap<BusinessQueryProperty, Boolean>();
	/**
	 * The order of this list fixes the order of names in the written attribute. The last three
	 * flags defaulted in the constructor are not in it, so they are never written.
	 */
	private List<BusinessQueryProperty> _persistable = new ArrayList<BusinessQueryProperty>();
	
	QueryProperties() {
		_properties.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.OLAP_SELECTED_PARENTS_ONLY, Boolean.FALSE);
		_properties.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING, Boolean.FALSE);
		
		_persistable.add(BusinessQueryProperty.RETURN_DISTINCT_VALUES);
		_persistable.add(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
		_persistable.add(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
		_persistable.add(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
		_persistable.add(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
		_persistable.add(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
		_persistable.add(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED);
		
	}

	/**
	 * Empties only the values and keeps the persistable list. Afterwards get returns null and
	 * nothing is written until values are set again.
	 */
	void clear() {
		_properties.clear();
	}

	/**
	 * Also empties the persistable list, so later writes produce no attribute even if flags are
	 * set.
	 */
	void dispose() {
		_properties.clear();
		_persistable.clear();
	}


	/**
	 * Returns the live map, so changes made through it are seen by every other method here.
	 */
	Map<BusinessQueryProperty, Boolean> getProperties() {
		return _properties;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
	 */
	@Override
	protected String getDefinitionElementName() {
		return "QueryProperties";
	}

	/**
	 * Returns true when the stored value changed or the key was absent. Example: a flag at its
	 * default false set to true returns true, and setting it to true again returns false.
	 */
	boolean set(BusinessQueryProperty property, boolean value) {
		boolean out = false;
		Boolean oldValueObject = _properties.put(property, value ? Boolean.TRUE : Boolean.FALSE);
		if (oldValueObject == null) {
			out = true;
		} else if (oldValueObject.booleanValue() != value) {
			out = true;
		}
		return out;
	}

	Boolean get(BusinessQueryProperty property) {
		return _properties.get(property);
	}

	boolean containsPersistableValues() {
		boolean out = false;
		Iterator<BusinessQueryProperty> it = _persistable.iterator();
		
		while ( ! out && it.hasNext()) {
			BusinessQueryProperty prop = it.next();
			Boolean bool = get(prop);
			// Stops at the first persistable property whose value is true. A persistable key
			// that was removed, or a cleared map, counts as not true.
			out = bool != null && bool.booleanValue();
		}
		return out;
	}

	boolean contains(BusinessQueryProperty property) {
		return _properties.containsKey(property);
	}

	void remove(BusinessQueryProperty property) {
		_properties.remove(property);
	}
	
	

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#writeDefinition(org.w3c.dom.Element, com.ralnoro.iquery.metadata.business.impl.WritingContext)
	 */
	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		
		// Only true flags are written, matching reading, where flags not listed keep their value.
		String buf = computeQueryPropertyAttribute(true);
		// When no persistable flag is true, the attribute is left out entirely.
		if (buf.length() > 0) {
			setAttr(thisElement, "setProperties", buf.toString());
		}
	}

	/**
	 * With isTrueProps false it lists the persistable flags that are explicitly false instead;
	 * unset ones appear in neither list. Example: if only RETURN_DISTINCT_VALUES and
	 * JOIN_PATH_OPTIMIZATIONS_DISABLED are true, the result is their two persistent forms in list
	 * order, joined by one comma.
	 */
	String computeQueryPropertyAttribute(boolean isTrueProps) {
		StringBuffer buf = new StringBuffer(80);
		for (BusinessQueryProperty prop : _persistable) {
			appendToAttrBuf(buf, prop, isTrueProps);
		}
		return buf.toString();
		
	}

	private void appendToAttrBuf(StringBuffer buf, BusinessQueryProperty property, boolean isTrueProps) {
		Boolean value = _properties.get(property);
		if (value != null && value.booleanValue() == isTrueProps) {
			// A comma goes only between names, never at the start or end.
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(property.getPersistentForm());
		}
	
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#consumeAttributes(com.ralnoro.iquery.metadata.business.impl.AttributesProvider)
	 */
	@Override
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		// The parent consumes its own attributes before this class reads its own.
		super.consumeAttributes(attrsProvider);
		String attrValue = attrsProvider.consumeAttr("setProperties");
		if (attrValue != null) {
			parseAndPopulate(attrValue, Boolean.TRUE);
		}
		
		
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" yields two tokens. Tokens are not trimmed, and
	 * a token for which fromPersistentForm returns null is skipped without error.
	 */
	void parseAndPopulate(String attrValue, Boolean propertyValue) {
		StringTokenizer st = new StringTokenizer(attrValue, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			BusinessQueryProperty prop = BusinessQueryProperty.fromPersistentForm(token);
			if (prop != null) {
				_properties.put(prop, propertyValue);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#replaceDirectReferences(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		
	}

}
