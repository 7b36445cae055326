package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Item used for the writing or reading of simple objects (maps, map entries,
 * locales, sort criteria and prompts) that are not model items themselves.
 */
abstract class PersistenceProvider extends AbstractModelItem implements
		ObjectProvider {
	/**
	 * Final and empty: these providers wrap simple values, so no subclass may report or replace
	 * model item references.
	 */
	protected final void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
	};

	protected final void replaceDirectReferences(Object oldObject,
			Object newObject) {
	};

	/**
	 * Returns an item suitable for consuming a LinkedHashMap.
	 * 
	 * @return an item suitable for consuming a LinkedHashMap
	 */
	static PersistenceProvider newProviderForReadingLinkedHashMap() {
		return new PersistenceProviderForLinkedHashMap();
	}

	/**
	 * Returns an item suitable for writing the specified LinkedHashMap.
	 * 
	 * @param orderedMap
	 *            The map to be written in this item
	 * @return an item suitable for writing the specified LinkedHashMap. Is
	 *         never null.
	 */
	static PersistenceProvider newProviderForWritingLinkedHashMap(
			LinkedHashMap orderedMap) {
		return new PersistenceProviderForLinkedHashMap(orderedMap);
	}

	static PersistenceProvider newProviderForReadingOneOlapQuerySortCriteria() {
		return new PersistenceProviderForOneOlapQuerySortCriteria();
	}

	static PersistenceProvider newProviderForWritingOneOlapQuerySortCriteria(
			Object obj) {
		return new PersistenceProviderForOneOlapQuerySortCriteria(obj);
	}

	/**
	 * Returns an item suitable for consuming a Map.Entry.
	 * 
	 * @return an item suitable for consuming a Map.Entry
	 */
	static PersistenceProvider newProviderForReadingMapEntry() {
		return new PersistenceProviderForMapEntry();
	}

	/**
	 * Returns an item suitable for writing the specified Map.Entry.
	 * 
	 * @param mapEntry
	 *            The map entry to be written in this item
	 * @return an item suitable for writing the specified map entry. Is never
	 *         null.
	 */
	static PersistenceProvider newProviderForWritingMapEntry(Map.Entry mapEntry) {
		return new PersistenceProviderForMapEntry(mapEntry);
	}

	/**
	 * Returns an item suitable for consuming a Locale.
	 * 
	 * @return an item suitable for consuming a Locale
	 */
	static PersistenceProvider newProviderForReadingLocale() {
		return new PersistenceProviderForLocale();
	}

	/**
	 * Returns an item suitable for writing the specified Locale.
	 * 
	 * @param locale
	 *            The Locale to be written in this item
	 * @return an item suitable for writing the specified Locale. Is never
	 *         null.
	 */
	static PersistenceProvider newProviderForWritingLocale(Locale locale) {
		return new PersistenceProviderForLocale(locale);
	}

	static PersistenceProvider newProviderForReadingAssociatedPrompt() {
		return new PersistenceProviderForAssociatedPrompt();
	}

	/**
	 * A PersistenceProvider that handles one OLAP query sort criterion: a
	 * String, a String[], an expression or a list of expressions.
	 */
	private static class PersistenceProviderForOneOlapQuerySortCriteria extends
			PersistenceProvider {

		private Object _object;

		/**
		 * Constructor for reading
		 */
		PersistenceProviderForOneOlapQuerySortCriteria() {
		}

		/**
		 * Constructor for writing.
		 * 
		 * @param object
		 *            A Sort Criteria
		 */
		PersistenceProviderForOneOlapQuerySortCriteria(Object object) {
			this._object = object;
		}

		public Object getObject() {
			return _object;
		}

		protected String getDefinitionElementName() {
			return "SortCriteria";
		}

		protected void writeDefinition(final Element thisElement,
				final WritingContext writingContext) throws MetadataException {
			super.writeDefinition(thisElement, writingContext);

			// WRITE
			if (_object != null) {
				// Checked in this order; an object of any other type writes nothing besides the
				// superclass's definition.
				if (_object instanceof String) {
					setAttr(thisElement, "text", (String) _object);
				} else if (_object instanceof String[]) {
					setCommaSeparatedStringAttr(thisElement, "values",
							(String[]) _object);
				} else if (_object instanceof List) {
					writeRelatedObjects((List) _object, thisElement,
							writingContext, "Exprs");
				} else if (_object instanceof ExpressionInterface) {
					writeRelatedObject((ExpressionInterface) _object,
							thisElement, writingContext, "Expr");
				}
			}
		}

		// READ
		public void consumeAttributes(AttributesProvider attrsProvider)
				throws SAXException {
			super.consumeAttributes(attrsProvider);
			// A text attribute takes precedence; the values attribute is read only when text is
			// absent.
			_object = attrsProvider.consumeAttr("text");
			if (_object == null) {
				_object = attrsProvider.consumeCommaSeparatedString("values");
			}

		}

		public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
				throws SAXException {
			super.consumeRelatedObjects(riHolder);
			// Expressions are read only if neither attribute produced a value, matching the single
			// form chosen on writing.
			if (_object == null) {
				_object = (ExpressionInterface) riHolder.consumeObject("Expr");
				if (_object == null) {
					// Reached only when no single Expr is present, so a list of expressions is the
					// last fallback.
					_object = riHolder.consumeObjects("Exprs",
							ExpressionInterface.class);
				}
			}

		}
	}

	public static class PersistenceProviderForAssociatedPrompt extends
			PersistenceProvider {

		private PromptDefinitionInterface _prompt;

		PersistenceProviderForAssociatedPrompt() {
		}

		void setPrompt(PromptDefinitionInterface prompt) {
			_prompt = prompt;
		}

		public Object getObject() {
			return _prompt;
		}

		protected String getDefinitionElementName() {
			return "AssociatedPrompt";
		}
	}

	/**
	 * A PersistenceProvider that handles a java.util.LinkedHashMap
	 */
	private static class PersistenceProviderForLinkedHashMap extends
			PersistenceProvider {

		private LinkedHashMap _orderedMap;

		/**
		 * Constructor for reading
		 */
		PersistenceProviderForLinkedHashMap() {
			this._orderedMap = new LinkedHashMap();
		}

		/**
		 * Constructor for writing.
		 * 
		 * @param orderedMap
		 *            A map
		 */
		PersistenceProviderForLinkedHashMap(LinkedHashMap orderedMap) {
			this._orderedMap = orderedMap;
		}

		public Object getObject() {
			return _orderedMap;
		}

		protected String getDefinitionElementName() {
			return "LinkedHashMap";
		}

		protected void writeDefinition(final Element thisElement,
				final WritingContext writingContext) throws MetadataException {
			super.writeDefinition(thisElement, writingContext);

			// WRITE
			// The map is written as a collection of map entry items.
			if (_orderedMap != null && _orderedMap.size() > 0) {
				List entries = new ArrayList();
				for (Iterator it = _orderedMap.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry mapEntry = (Map.Entry) it.next();
					PersistenceProviderForMapEntry pme = new PersistenceProviderForMapEntry(
							mapEntry);
					entries.add(pme);
				}
				writeRelatedObjects(entries, thisElement, writingContext,
						"Entries");
			}
		}

		// READ
		public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
				throws SAXException {
			super.consumeRelatedObjects(riHolder);
			// Each entry arrives as the Object[] {key, value} from
			// PersistenceProviderForMapEntry.getObject().
			List entries = riHolder.consumeForeignObjects("Entries",
					Object[].class);
			int size = entries.size();
			for (int i = 0; i < size; i++) {
				Object[] entry = (Object[]) entries.get(i);
				// Insertion order follows the written entry order, which rebuilds the original
				// iteration order; a repeated key keeps its first position with the last value.
				_orderedMap.put(entry[0], entry[1]);
			}
		}
	}

	/**
	 * A PersistenceProvider that handles a java.util.Map.Entry
	 */
	private static class PersistenceProviderForMapEntry extends
			PersistenceProvider {

		private AbstractModelItem _key;

		private AbstractModelItem _value;

		/**
		 * Constructor for reading
		 */
		PersistenceProviderForMapEntry() {
		}

		/**
		 * Constructor for writing.
		 * 
		 * @param mapEntry
		 *            A map entry
		 */
		PersistenceProviderForMapEntry(Map.Entry mapEntry) {
			// Keys and values must be AbstractModelItem instances, or this cast throws
			// ClassCastException.
			this._key = (AbstractModelItem) mapEntry.getKey();
			this._value = (AbstractModelItem) mapEntry.getValue();
		}

		public Object getObject() {
			// A new two-element array is returned on each call, key first and value second.
			return new Object[] { _key, _value };
		}

		protected String getDefinitionElementName() {
			return "MapEntry";
		}

		protected void writeDefinition(final Element thisElement,
				final WritingContext writingContext) throws MetadataException {
			super.writeDefinition(thisElement, writingContext);

			// WRITE
			writeRelatedObject(_key, thisElement, writingContext, "Key");
			writeRelatedObject(_value, thisElement, writingContext, "Value");
		}

		// READ
		public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
				throws SAXException {
			super.consumeRelatedObjects(riHolder);
			// The cast should be changed if we want to allow for other than
			// AbstractModelItems in Maps (e.g. simple objects like Strings)
			_key = (AbstractModelItem) riHolder.consumeObject("Key");
			_value = (AbstractModelItem) riHolder.consumeObject("Value");
		}
	}

	/**
	 * A PersistenceProvider that handles a java.util.Locale
	 */
	private static class PersistenceProviderForLocale extends
			PersistenceProvider {
		private Locale _locale;

		/**
		 * Constructor for reading
		 */
		PersistenceProviderForLocale() {
		}

		/**
		 * Constructor for writing.
		 * 
		 * @param locale
		 *            A locale
		 */
		PersistenceProviderForLocale(Locale locale) {
			this._locale = locale;
		}

		public Object getObject() {
			return _locale;
		}

		protected String getDefinitionElementName() {
			return "Locale";
		}

		protected void writeDefinition(final Element thisElement,
				final WritingContext writingContext) throws MetadataException {
			super.writeDefinition(thisElement, writingContext);

			// WRITE; Locale's getters return empty strings for missing parts.
			setAttrWithEmptyDefault(thisElement, "language", _locale
					.getLanguage());
			setAttrWithEmptyDefault(thisElement, "country", _locale
					.getCountry());
			setAttrWithEmptyDefault(thisElement, "variant", _locale
					.getVariant());
		}

		// READ
		public void consumeAttributes(AttributesProvider attrsProvider)
				throws SAXException {
			super.consumeAttributes(attrsProvider);

			// Missing attributes read as empty strings, so an element written from Locale("en")
			// reads back as Locale("en", "", "").
			String lang = attrsProvider.consumeAttrEmptyDefault("language");
			String country = attrsProvider.consumeAttrEmptyDefault("country");
			String variant = attrsProvider.consumeAttrEmptyDefault("variant");
			_locale = new Locale(lang, country, variant);
		}
	}
}
