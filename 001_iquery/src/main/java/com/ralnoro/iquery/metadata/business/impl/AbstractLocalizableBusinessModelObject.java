package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for business model objects that are localizable
 *
 */
public abstract class AbstractLocalizableBusinessModelObject extends AbstractBusinessModelObject implements
		LocalizableModelObject {
	/**
	 * Localized description strings
	 */
	private LocalizableString _descriptions = null;

	/**
	 * Localized label strings
	 */
	private LocalizableString _labels = null;


/* Constructors *******************************************************************************************************/

	/**
	 * Creates an instance without localized labels and descriptions.
	 */
	public AbstractLocalizableBusinessModelObject() {
		// This constructor leaves labels and descriptions null, so localized getters fall back to
		// the unlocalized text and the setters do nothing until consumeRelatedObjects runs.
		super();
	}
	
	/**
	 * @param model the owning model
	 */
	public AbstractLocalizableBusinessModelObject( AbstractBusinessModel model ) {
		super( model );
		_descriptions = new LocalizablePersistableString();
		_labels = new LocalizablePersistableString();
	}

	/**
	 * The clone gets its own copies of the localized labels and descriptions, so changing them on
	 * a copy leaves this object's unchanged.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractLocalizableBusinessModelObject clone = (AbstractLocalizableBusinessModelObject) super.clone();
		if (_labels != null) {
			clone._labels = (LocalizableString) _labels.clone();
		}
		if (_descriptions != null) {
			clone._descriptions = (LocalizableString) _descriptions.clone();
		}
		return clone;
	}

/* getters / setters  **************************************************************************************************/
	
	/**
	 * Returns the localized description for this model object.
	 *
	 * @param       locale - desired locale. If null then default locale is use.
	 * @return the unlocalized description if no description for the provided locale is found
	 */
	public String getDescription( Locale locale ) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		LocalizableString descriptions = _getDescriptions();

		String result = null;
		if (descriptions != null) {
			result = descriptions.getText(locale);
		}
		if (result == null) {
			result = getDescription();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.LocalizableModelObject#getDescriptions()
	 */
	public LocalizableString getDescriptions() {
		LocalizableString dup = null;
		LocalizableString descriptions = _getDescriptions();
		if( descriptions != null ) {
			try {
				// A copy is returned so callers cannot change this object's strings without going
				// through the setters and their change events.
				dup = (LocalizableString) descriptions.clone();
			} catch (CloneNotSupportedException e) {
				// If clone is not supported, the strings are copied into a new
				// LocalizablePersistableString instead.
				dup = copyToLocalizablePersistableString(descriptions);
			}
		}
		return  dup;
	}

	/**
	 * @param locale - desired locale. If null then default locale is use.
	 * @return the unlocalized label if no label for the provided locale is found
	 */
	public String getLabel( Locale locale ) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		LocalizableString labels = _getLabels();

		String result = null;
		if (labels != null) {
			result = labels.getText(locale);
		}
		if (result == null) {
			result = getLabel();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.LocalizableModelObject#getLabels()
	 */
	public LocalizableString getLabels() {
		LocalizableString dup = null;
		LocalizableString labels = _getLabels();
		if( labels != null ) {
			try {
				dup =  (LocalizableString) labels.clone();
			} catch (CloneNotSupportedException e) {
				dup = copyToLocalizablePersistableString(labels);
			}
		}
		return dup;
	}

	/**
	 * Sets localized description for this model object. A null <code>description</code> clears
	 * the text for the locale.
	 *
	 * @param       description text
	 * @param       locale - desired locale. If null then default locale is use.
	 */
	public void setDescription(String description, Locale locale) throws MetadataException {
		LocalizableString descriptions = _getDescriptions();
		// With a null string store this is a no-op, so no change check or event happens.
		_updateLocalizableString(descriptions, locale, description, "localizable descriptions changed");
	}

	/**
	 * Sets description for this model object. It will copy the descriptions object data over.
	 *
	 * @param descriptions - the descriptions
	 */
	public void setDescriptions(LocalizableString descriptions) throws MetadataException {
		LocalizableString oldDescs = _getDescriptions();
		_updateLocalizableString( oldDescs, descriptions, "localizable descriptions changed" );
	}

	/**
	 * Sets localized label for this model object. A null <code>label</code> clears the text
	 * for the locale.
	 *
	 * @param       label text
	 * @param       locale - desired locale. If null then default locale is use.
	 */

	public void setLabel(String label, Locale locale) throws MetadataException {
		LocalizableString labels = _getLabels();
		_updateLocalizableString(labels, locale, label, "localizable labels changed");
	}

	/**
	 * Sets the labels for this model object. It will copy the label's object data over.
	 * Idem {@link #setDescriptions(LocalizableString)}.
	 *
	 * @param labels the labels to set
	 * @see #setDescriptions(LocalizableString)
	 */
	public void setLabels(LocalizableString labels) throws MetadataException {
		LocalizableString oldLabels = _getLabels();
		_updateLocalizableString(oldLabels, labels, "localizable labels changed" );
	}

	/**
	 * Sets either a label or a description in a locale.
	 *
	 * @param localizableString either labels or descriptions; nothing is done if null
	 * @param locale remember, null is default locale
	 * @param text to set into <code>localizableString</code>
	 * @param propertyChangeEventId ID of the event
	 */
	private void _updateLocalizableString(
	                                     LocalizableString localizableString,
	                                     Locale            locale,
	                                     String            text,
	                                     String            propertyChangeEventId ) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		if (localizableString != null) {
			// The locale list is read before any change, so the event's old and new values show
			// whether text was added, replaced or cleared.
			List<Locale> knownLocales = localizableString.getLocales();
			if (text == null) {
				// Clearing a locale that has no text is a no-op, so no change check or event
				// happens.
				if (knownLocales.contains(locale)) {
					changeableCheck();
					localizableString.clearText(locale);
					fireChangeEvent(propertyChangeEventId, locale, null);
				}
			} else {
				// We want to change the text; but before, check if nothing is changed
				if (!knownLocales.contains(locale)) {
					// If the locale is not known then definitely something is changing.
					changeableCheck();
					localizableString.setText(text, locale);
					// A new locale fires with old value null and new value the locale; a
					// replacement fires the locale as both.
					fireChangeEvent(propertyChangeEventId, null, locale);
				} else {
					String oldText = localizableString.getText(locale);
					// Setting the same text again is skipped, so no change check or event is
					// raised.
					if (!same(oldText, text)) {
						changeableCheck();
						localizableString.setText(text, locale);
						fireChangeEvent(propertyChangeEventId, locale, locale);
					}
				}
			}
		}
	}

	/**
	 * Copies all the relevant data from <code>copyFrom</code> to <code>copyTo</code>.
	 * 
	 * @param copyTo the target; nothing is done if null
	 * @param copyFrom the source; if null, <code>copyTo</code> is cleared
	 * @param propertyChangeEventId ID of the event
	 */
	private void _updateLocalizableString(
	                                     LocalizableString copyTo,
	                                     LocalizableString copyFrom,
	                                     String propertyChangeEventId )
	{
		// The same check lets assigning an equal value do nothing, so no change check or event.
		if (copyTo != null && !same(copyTo,copyFrom))
		{
			boolean changed = false;
			if (copyFrom == null)
			{
				// Clear default locale and reset.
				Locale defaultLoc = copyTo.getDefaultLocale();
				if (defaultLoc != null)
				{
					changeableCheck();
					// A null source clears both the default locale and all texts, so the target
					// ends up empty.
					copyTo.setDefaultLocale(null);
					changed = true;
				}
				if (copyTo.getLocales().size() > 0)
				{
					changeableCheck();
					copyTo.clearAll();
					changed = true;
				}
			}
			else
			{
				// Can possibly copy over stuff
				Locale fromDefaultLocale = copyFrom.getDefaultLocale();
				Locale toDefaultLocale   = copyTo.getDefaultLocale();
				if ((fromDefaultLocale == null && toDefaultLocale != null)
						||
						(fromDefaultLocale != null &&
						 (toDefaultLocale == null || !fromDefaultLocale.equals(toDefaultLocale))))
				{ // Different locales
					changeableCheck();
					copyTo.setDefaultLocale(fromDefaultLocale);
					changed = true;
				}
				List<Locale> fromLocales = copyFrom.getLocales();
				List<Locale> toLocales   = copyTo.getLocales();
				    /* Eliminate 'to' locales not found in 'from' */
				for( Locale toLocale:toLocales )
				{
					if( fromLocales.contains( toLocale ) == false )
					{
							changeableCheck();
							copyTo.clearText( toLocale );
							changed = true;
					}
				}

				/* Update locales that are there */
				for( Locale fromLocale:fromLocales )
				{
					String fromText = copyFrom.getText( fromLocale );
					// toLocales was read before the removals above, but every locale it still
					// holds is also in fromLocales, so the membership test stays valid here.
					if( toLocales.contains( fromLocale ) == true )
					{
						String toText = copyTo.getText( fromLocale );
						if( (fromText == null && toText != null) ||
								(fromText != null && (toText == null || fromText.equals( toText ) == false)) )
						{
				/* Texts are different */
							changeableCheck();
							copyTo.setText( fromText, fromLocale );
							changed = true;
						}
					}
					else
					{
				/* New text */
						changeableCheck();
							copyTo.setText( fromText, fromLocale );
							changed = true;
					}
				}
			}
			// Only one event is fired for the whole copy, with the target object as the new value.
			if (changed)
			{
				// Notify listeners that the localized strings changed
				fireChangeEvent(propertyChangeEventId, null, copyTo);
			}
		}
	}

	/**
	 * Returns the localized descriptions; derived classes may override.
	 *
	 * @see #getDescription()
	 */
	protected LocalizableString _getDescriptions() {
		return _descriptions;
	}

	/**
	 * Returns the localized labels; derived classes may override.
	 *
	 * @see #getLabel()
	 */
	protected LocalizableString _getLabels() {
		return _labels;
	}

/* Writing ************************************************************************************************************/

	/**
	 * @param thisElement
	 * @param writingContext
	 * @throws MetadataException
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);

		// With the default empty prepend key, the OMR key starts with a dot, for example
		// ".id.Label".
		String keyValue = getLocalizationPrependKey() + "." + getLocalizationID();
		// We write element if there are any locales or if there is a default locale set.
		if( _labels != null &&
				(_labels.getLocales().size() > 0 || _labels.getDefaultLocale() != null ))
		{
			// Writes to OMR register the strings in the writing context under a key; other writes
			// embed them under the Labels and Descs subelements that consumeRelatedObjects reads.
			if ( writingContext.isWriteOperationToOMR() ) {
				final String key = keyValue + "." + "Label";
				writingContext.addLocalizableString(key, _labels);
			} else {
				writeForeignObjectUnderNewSubelement( _labels, thisElement, writingContext, "Labels");
			}
		}
		if (_descriptions != null &&
				(_descriptions.getLocales().size() > 0
				|| _descriptions.getDefaultLocale() != null))
		{
			if ( writingContext.isWriteOperationToOMR() ) {
				final String key = keyValue + "." + "Description";
				writingContext.addLocalizableString(key, _descriptions);
			} else {
				writeForeignObjectUnderNewSubelement( _descriptions, thisElement, writingContext, "Descs");
			}
		}
	}

	/**
	 * @param riHolder
	 * @throws SAXException
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_labels = ( LocalizableString ) riHolder.consumeForeignObject("Labels");
		// A missing subelement is replaced by an empty string, so after reading, the setters
		// always have a target.
		if ( _labels == null ) {
			_labels = new LocalizablePersistableString();
		}
		_descriptions = ( LocalizableString ) riHolder.consumeForeignObject("Descs");
		if ( _descriptions == null ) {
			_descriptions = new LocalizablePersistableString();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.ModelItemWithIdentity#getLocalizationID()
	 */
	public String getLocalizationID() throws MetadataException {
		/** For most model objects, the Localization ID is the intra model id */
		return getIntraModelID();
	}

	
	/**
	 * @param locale locale to use for property values, or null to use the unlocalized values
	 * @param bi localizable item containing property values to use
	 * @return localizable properties of this business item for the given locale
	 * @throws MetadataException 
	 */
	protected PropertyList newLocalizableProperties( Locale locale, LocalizableModelObject bi ) throws MetadataException {
		PropertyList list = new PropertyList();
		if (locale == null) {
			// Add label
			list.addProperty( "Label", bi.getLabel() );
			// Add description
			list.addProperty( "Description", bi.getDescription() );
		} else {
			// Add label
			list.addProperty( "Label", bi.getLabel( locale ) );
			// Add description
			list.addProperty( "Description", bi.getDescription( locale ) );
		}
		return list;
	}

	
	/**
	 * @param locale
	 * @param bmObject
	 * @param nestedMap
	 * @throws MetadataException
	 */
	protected void setLocalizableProperties(Locale locale, LocalizableModelObject bmObject, PropertyMap nestedMap)
			throws MetadataException {
		String localizeKey = null;
		if (bmObject instanceof ModelItemWithIdentity) {
			localizeKey = bmObject.getLocalizationID();
		} else {
			// Objects without identity have no localization key, so their properties are skipped.
			return;
		}
		if (nestedMap.containsNestedProperty(localizeKey)) {
			PropertyMap objectMap = nestedMap.getNestedProperties(localizeKey);
			if (objectMap.containsProperty("Label")) {
				bmObject.setLabel(objectMap.getProperty("Label"), locale);
			}
			if (objectMap.containsProperty("Description")) {
				bmObject.setDescription(objectMap.getProperty("Description"), locale);
			}
		}
	}

	/**
	 * Returns a key prepended to the localization ID when writing the
	 * localized strings for this item. Subclasses may override it.
	 * 
	 * Note that the localization ID by itself must still
	 * exist on the business item in order, for example, to read back
	 * the localized strings.
	 * 
	 * @return key to prepend to localization ID (empty string by default)
	 */
	public String getLocalizationPrependKey() {
		return ""; // by default empty string.
	}


	/**
	 * {@inheritDoc}
	 */
	public String toString( final Locale locale )
	{
		String result = null;
		// A null locale uses toString, not the default-locale label; a missing label for the
		// locale also falls back to toString.
		if( locale == null )
		{
			result = toString();
		}
		else
		{
			result = getLabel( locale );
			if( result == null )
			{
				result = toString();
			}
		}
		return result;
	}
}
