package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * QueryProperties whose property map starts out empty. This subclass
 * provides its own persistence logic.
 * 
 */
public class OverriddenQueryProperties extends QueryProperties {
	/**
	 * Clears the map of properties inherited from the parent.
	 */
	public OverriddenQueryProperties() {
		super();
		// The parent constructor may fill in properties; clearing them means only explicitly read
		// or set values are present and persisted.
		super.getProperties().clear();
	}

	@Override
	protected String getDefinitionElementName() {
		return "OverriddenQueryProperties";
	}

	@Override
	boolean containsPersistableValues() {
		// Lets the owner skip writing this item when nothing has been overridden.
		return !super.getProperties().isEmpty();
	}

	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);

		String attrValue;
		// First examine the set "setProperties" attribute
		attrValue = attrsProvider.consumeAttr("setProperties");
		if (attrValue != null) {
			// Names listed in setProperties are stored as TRUE and those in falseProperties as
			// FALSE; a name in both ends up FALSE because it is read second.
			parseAndPopulate(attrValue, Boolean.TRUE);
		}
		// Next examine the false "falseProperties" attribute
		attrValue = attrsProvider.consumeAttr("falseProperties");
		if (attrValue != null) {
			parseAndPopulate(attrValue, Boolean.FALSE);
		}
	}

	/**
	 * Does not call super.writeDefinition, so only the two property attributes are written; an
	 * attribute is left out when its list is empty.
	 */
	@Override
	protected void writeDefinition(Element thisElement,
			WritingContext writingContext) throws MetadataException {

		// Update the set properties attribute
		String setValue = computeQueryPropertyAttribute(true);
		if (setValue.length() > 0) {
			setAttr(thisElement, "setProperties", setValue.toString());
		}

		// Update the false properties attribute
		String falseValue = computeQueryPropertyAttribute(false);
		if (falseValue.length() > 0) {
			setAttr(thisElement, "falseProperties", falseValue.toString());
		}
	}
}
