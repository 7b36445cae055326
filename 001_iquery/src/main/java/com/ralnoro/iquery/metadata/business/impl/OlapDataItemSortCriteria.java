package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A list of sort criteria for an OLAP data item.
 */
class OlapDataItemSortCriteria extends AbstractModelItem {

	/**
	 * Holds String[] entries in sort priority order; stays null only while an instance made by the
	 * no-argument constructor is being read from XML.
	 */
	private List _criteria = null;

	/**
	 * Each criterion is written as attribute crit1, crit2, ..., so a list of three criteria gives
	 * crit1 to crit3 on the element.
	 */
	private static final String ATTR_PREFIX = "crit";

	OlapDataItemSortCriteria() {
		// This constructor is used when the business item is being deserialized
		// from XML. No caller code should be using this. In this case, this
		// object will be under construction, so it's not valid
	}

	/**
	 * Creates a new sort criteria object, given a list.
	 * 
	 * @param criteria
	 *			  A list of sort criteria. The list can be null, which is
	 *			  treated as an empty list. The list can also be empty. If
	 *			  non-empty, the list must contain objects of type
	 *			  <code>java.lang.String[]</code>. The object references in
	 *			  this list themselves must not be null.
	 * 
	 * @throws IllegalArgumentException
	 *			   Thrown if the sort criteria parameter contains objects
	 *			   other than <code>java.lang.String[]</code> objects.
	 */
	OlapDataItemSortCriteria(List criteria) {
		// Copying here means later changes to the caller's list or its arrays never reach this
		// object.
		_criteria = validateAndCopyCriteria(criteria);
	}

	/**
	 * Returns the blessed (modifiable, heap-based) sort criteria in a list, in
	 * sort priority order. Each element in the returned list will be of type
	 * <code>java.lang.String[]</code>. The returned list is never null; it is
	 * empty if there are no sort criteria.
	 */
	public List get() {
		// Returns fresh arrays each time, so callers may modify the result without touching the
		// stored criteria.
		return copyCriteria(_criteria);
	}

	/***
	 * Checks that the specified list contains only entries that can be used
	 * (i.e. entries of type <code>java.lang.String[]</code>), and in case it
	 * does, returns a copy of that list. If the specified list is null, an empty
	 * list is returned. If any of the list entries are not of type
	 * <code>java.lang.String[]</code>, an
	 * <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * Each string array in the list is cloned; the strings themselves are
	 * shared.
	 * </p>
	 * 
	 * @param criteria
	 *			  A list of sort criteria. The list can be null to
	 *			  imply an empty list. The list can be empty. If non-empty,
	 *			  the list must contain objects of type
	 *			  <code>java.lang.String[]</code>, and the object references in
	 *			  this list themselves must not be null.
	 * 
	 * @throws IllegalArgumentException
	 *			   Thrown if the specified list contains at least one element
	 *			   that is not of type <code>java.lang.String[]</code>. Also
	 *			   thrown if one of those specified objects contains at least
	 *			   one string that is null.
	 */
	private static List validateAndCopyCriteria(final List criteria) {
		List out = null;
		if (criteria == null) {
			out = new ArrayList();
		} else {
			int size = criteria.size();
			out = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				Object obj = criteria.get(i);
				if (obj instanceof String[]) {
					String[] sa = (String[]) obj;
					for (int j = 0; j < sa.length; j++) {
						// A null string anywhere in an array rejects the whole list; a zero-length
						// array passes and is kept.
						if (sa[j] == null) {
							// The message names the class of the offending element, so for a null
							// string it reports the String[] type rather than the position.
							String[] msgArgs = new String[] { obj.getClass()
									.getName() };
							String msg = IQMetadataResourceBundle
									.getMessageString(
											"DataItemReferenceSortCriteriaBadObjectInList.fmt.txt",
											msgArgs);
							throw new IllegalArgumentException(msg);
						}
					}
					// Only the array is cloned; the strings are immutable and can be shared.
					out.add(sa.clone());
				} else {
					// A null element fails the instanceof test and reaches this branch, where
					// getClass() on it throws NullPointerException instead of
					// IllegalArgumentException.
					String[] msgArgs = new String[] { obj.getClass().getName() };
					String msg = IQMetadataResourceBundle
							.getMessageString(
									"DataItemReferenceSortCriteriaBadObjectInList.fmt.txt",
									msgArgs);
					throw new IllegalArgumentException(msg);
				}
			}
		}
		return out;
	}

	/***
	 * Makes a copy of the specified criteria. If the specified list is
	 * null, an empty list is returned.
	 * <p>
	 * Each string array in the list is cloned; the strings themselves are
	 * shared.
	 * </p>
	 * 
	 * @param criteria
	 *			  A list of sort criteria. The list can be null to
	 *			  imply an empty list. The list can be empty.
	 */
	private static List copyCriteria(List criteria) {
		List out = null;
		if (criteria == null) {
			out = new ArrayList();
		} else {
			int size = criteria.size();
			out = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				// Assumes every element is a String[], which validateAndCopyCriteria and
				// consumeAttributes both ensure.
				String[] sa = (String[]) criteria.get(i);
				out.add(sa.clone());
			}
		}
		return out;
	}

	/**
	 * Overrides the parent class's implementation to make a clone of not just
	 * this container object, but of its components also.
	 */
	public Object clone() throws CloneNotSupportedException {
		OlapDataItemSortCriteria out = (OlapDataItemSortCriteria) super.clone();
		// Without this the clone would share the list and arrays with the original, so editing one
		// would change both.
		out._criteria = copyCriteria(_criteria);
		return out;
	}

	protected void writeDefinition(final Element thisElement,
			final WritingContext writingContext) throws MetadataException {

		super.writeDefinition(thisElement, writingContext);

		// Record multi-criteria as comma-separated string values in attributes.
		if (_criteria != null) {
			int size = _criteria.size();
			// Attribute suffixes start at 1, not 0, and follow list order, which keeps sort
			// priority on reading back.
			for (int i = 0; i < size; i++) {
				String[] oneMultiCriteria = (String[]) _criteria.get(i);
				setCommaSeparatedStringAttr(thisElement, ATTR_PREFIX + (i + 1),
						oneMultiCriteria);
			}
		}
	}

	public void consumeAttributes(final AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Replaces any earlier criteria, so reading always starts from an empty list.
		_criteria = new ArrayList();
		String[] allCriteriaOriginallyAsList = attrsProvider
				.consumeOrderedPrefixNAttrs(ATTR_PREFIX);
		try {
			for (int i = 0; allCriteriaOriginallyAsList != null && i < allCriteriaOriginallyAsList.length; i++) {
				String attrValue = allCriteriaOriginallyAsList[i];
				// Null slots from the prefix lookup are skipped, so gaps in the numbering just
				// shorten the list.
				if (attrValue != null) {
					String[] oneMultiCriteria = CommaSeparatedString
							.split(attrValue);
					if (oneMultiCriteria != null) {
						_criteria.add(oneMultiCriteria);
					}
				}
			}
		} catch (IOException e) {
			SAXException se = new SAXException(e);
			throw se;
		}
	}

	protected void replaceDirectReferences(final Object oldObject,
			final Object newObject) {
		// No implementation; this block only refers to codes and other simple
		// scalar objects.
	}

	protected String getDefinitionElementName() {
		return "OlapDataItemSortCriteria";
	}

	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		// No implementation. Child-less.
	}
}
