/*
 * Describes one SAS format: its category, width and decimal-width limits, OLAP support and
 * date/time flags, plus a description and an example text. The description either comes from a
 * string supplied at construction or is read per locale from a properties resource bundle. Bundle
 * text is loaded lazily into a LocalizableString, and bundles are shared by all instances through
 * a static cache keyed by file name. The example is either the fixed example string or, for
 * localized formats with an example value, that number formatted with a SASFormat instance for one
 * or two locales. The second and third constructors delegate to the first and then overwrite
 * fields, so values set after the this(...) call take effect.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.RBBase;

import java.util.Locale;

@SASScope 

class SASFormatDescriptionImpl extends IQModelImplUtilities
implements SASFormatDescription
{
private SASFormatCategory _type;
private java.lang.String _baseFormatName;
private int _maxDecimalWidth;
private int _minDecimalWidth;
private int _maxWidth;
private int _minWidth;
private int _defaultWidth;
private int _defaultDecimalWidth;
private boolean _decimalWidthSupported;
private boolean _olapSupported;
private LocalizableString _description;
private java.lang.String _example;
private boolean _isDate;
private boolean _isDateTime;
private boolean _isTime;
private boolean _isLocalized;
private java.lang.String _exampleValue;
/**
 * Defaults to true; only the constructor that takes a description string clears it, which makes
 * both getDescription methods return _descriptionFromServer.
 */
private boolean _isPropFileUsed = true;
private static final java.lang.String DESC_PROPERTY = ".description.txt";
private java.lang.String _descPropFileName;
private java.util.Locale _descLocaleDefault;
private java.lang.String _descriptionFromServer;
/**
 * Maps a property file name to its loaded bundle; the bundle is built with the locale of the first
 * request for that name and reused for later locales, where the locale passed to
 * getResourceAsObject selects the text.
 */
private static final java.util.Map _descPropFilesCache = new java.util.HashMap();


SASFormatDescriptionImpl (SASFormatCategory type, java.lang.String baseFormatName, 
		  int minWidth, int maxWidth, int defaultWidth, boolean olapSupported, boolean decimalWidthSupported,
		  int minDecimalWidth, int maxDecimalWidth, int defaultDecimalWidth, 
		  java.lang.String descPropFileName, java.util.Locale descLocaleDefault,
		  java.lang.String example, boolean isDate, boolean isDateTime, boolean isTime)
{
	_type = type;
	_baseFormatName = baseFormatName;
	_defaultDecimalWidth = defaultDecimalWidth;
	_maxDecimalWidth = maxDecimalWidth;
	_minDecimalWidth = minDecimalWidth;
	_maxWidth = maxWidth;
	_minWidth = minWidth;
	_defaultWidth = defaultWidth;
	_decimalWidthSupported = decimalWidthSupported;
	_olapSupported = olapSupported;
	_description = null;
	_descPropFileName = descPropFileName;
	
	_descLocaleDefault = descLocaleDefault;
	_example = example;
	_isDate = isDate;
	_isDateTime = isDateTime;
	_isTime = isTime;
	
}

SASFormatDescriptionImpl (SASFormatCategory type, java.lang.String baseFormatName, 
		  int minWidth, int maxWidth, int defaultWidth, boolean olapSupported, boolean decimalWidthSupported,
		  int minDecimalWidth, int maxDecimalWidth, int defaultDecimalWidth, 
		  java.lang.String description, 
		  java.lang.String example, boolean isDate, boolean isDateTime, boolean isTime)
{
	// The file name and default locale passed here are never read for descriptions, because
	// _isPropFileUsed is set to false right after.
	this (type, baseFormatName, minWidth, maxWidth, defaultWidth, olapSupported, decimalWidthSupported,
			 minDecimalWidth, maxDecimalWidth, defaultDecimalWidth, (java.lang.String)null, (java.util.Locale)null,
			 example, isDate, isDateTime, isTime);
	_isPropFileUsed = false;
    _descriptionFromServer = description;
	_isLocalized = false;
	_exampleValue = null;
}

public SASFormatDescriptionImpl (SASFormatCategory type, java.lang.String baseName,
						  int minWidth, int maxWidth, int defaultWidth, boolean isOlapSupported,
						  boolean decWidthSupported, int minDecWidth, int maxDecWidth, int defaultDecWidth, 
						  java.lang.String descPropFileName, java.util.Locale descDefaultlocale, java.lang.String example,
						  boolean isLocalized, java.lang.String exampleValue, boolean isDate, boolean isDateTime, boolean isTime)
{
	// Without this constructor _isLocalized stays false and _exampleValue null, so getExample
	// always returns the plain _example string.
	this (type, baseName, minWidth, maxWidth, defaultWidth, isOlapSupported, decWidthSupported, minDecWidth, maxDecWidth, defaultDecWidth, 
			descPropFileName, descDefaultlocale, example, isDate, isDateTime, isTime);
	_isLocalized = isLocalized;
	_exampleValue = exampleValue;
}

public SASFormatCategory getType () {
	return _type;
}

public java.lang.String getBaseFormatName () {
	return _baseFormatName;
}

public int getMaxDecimalWidth () {
	return _maxDecimalWidth;
}

public int getMinDecimalWidth () {
	return _minDecimalWidth;
}

public boolean isDecimalWidthSupported () {
	return _decimalWidthSupported;
}

public int getDefaultWidth() {
	return _defaultWidth;
}

public java.lang.String getDescription() {
	// Uses _descLocaleDefault as the locale; when that is null, getDescription(Locale) falls back
	// to the JVM default locale.
	if (_isPropFileUsed)
		return getDescription(_descLocaleDefault);
	else
		return _descriptionFromServer;
}

public int getMaxWidth() {
	return _maxWidth;
}

public int getMinWidth() {
	return _minWidth;
}

public java.lang.String getExample() {
	java.lang.String result = _example;
	// Localized formats produce a dual example in the JVM default locale plus a second locale.
	if (isLocalized()) {
		result = getExample (null, true);
	}
	return result;
}

public boolean isLocalized () {
	return _isLocalized;
}

public java.lang.String getExample (java.util.Locale userLocale, boolean dualExample) {
	java.lang.String result = _example;
	// The second locale is _descLocaleDefault unless it equals the user locale; otherwise it is
	// GERMANY for English-language users and ENGLISH for everyone else. For example, with an en_US
	// user and no default locale, the result reads "English (United States): X  , German
	// (Germany): Y".
	if (_isLocalized && _exampleValue != null) {
		if (userLocale == null)
			userLocale = java.util.Locale.getDefault();
		Locale outLocale1 = userLocale;
		java.lang.String example1 = getFormatExampleText (_exampleValue, _baseFormatName, outLocale1);
		StringBuffer text = new StringBuffer();
		if (example1 != null)
			text.append (outLocale1.getDisplayName()).append(": ").append(example1);
		if (dualExample) {
			Locale outLocale2 = null;
			if (!userLocale.equals(_descLocaleDefault))
				outLocale2 = _descLocaleDefault;
			if (outLocale2 == null) {
				if (userLocale.getLanguage().equals(java.util.Locale.ENGLISH.getLanguage()))
					outLocale2 = java.util.Locale.GERMANY;
				else
					outLocale2 = java.util.Locale.ENGLISH;
			}
			java.lang.String example2 = getFormatExampleText (_exampleValue, _baseFormatName, outLocale2);
			if (example1 != null && example2 != null)
				text.append ("  ");
			if (example2 != null)
				text.append (", " + outLocale2.getDisplayName()).append(": ").append(example2);
		}
		// If neither locale yields formatted text, the unlocalized _example is returned.
		if (text.length() > 0)
			result = text.toString();
	}
	return result;
}

/**
 * Get the examples for the supplied example number value
*/
private java.lang.String getFormatExampleText (java.lang.String exampleValue, java.lang.String baseName, java.util.Locale descDefaultlocale) {
	java.lang.String example = null; 
	
	// If we have a base format, then set the example using an SASFormat instance.
	com.ralnoro.text.SASFormat format = com.ralnoro.text.SASFormat.getInstance(baseName + ".", descDefaultlocale);
	if (format != null) {
		java.lang.String dateValue = format.format(new Double(exampleValue));
		example = dateValue;
	}
	return example;
}

@Override
public java.lang.String toString() {
	// Returns the base name so the object displays as its format name.
	return this.getBaseFormatName();
}

public boolean isSupportedByOlap() {
	return _olapSupported;
}

public boolean isDate() {
	return _isDate;
}

public boolean isDateTime() {
	return _isDateTime;
}

public boolean isTime() {
	return _isTime;
}

public int getDefaultDecimalWidth()
{
	return _defaultDecimalWidth;
}

public java.lang.String getDescription(java.util.Locale locale) {
	if (_isPropFileUsed) {
		java.util.Locale useLocale = locale;
		if (useLocale == null) useLocale = java.util.Locale.getDefault();
		// Loads the text for this locale into _description before it is read.
		_initDescResources(useLocale);
		java.lang.String descText = _description.getText(useLocale);
		return descText == null ? "" : descText; // If null is returned from bundle, then return empty string.
	}
	else {
		return _descriptionFromServer;
	}
}

private void _initDescResources(java.util.Locale locale) {
	if (_description == null) {
		_description = new LocalizableString();
	}
	// The bundle is read only for locales that _description does not yet hold, so each locale is
	// looked up once per instance.
	if (!_description.getLocales().contains(locale)) {
		// get the resource bundle for descriptions
		RBBase descResourceBundle = (RBBase) _descPropFilesCache.get(_descPropFileName);
		if (descResourceBundle == null) {
			descResourceBundle = new IQMetadataResourceBundle(_descPropFileName, locale);
			_descPropFilesCache.put(_descPropFileName, descResourceBundle);
		}           
		// add the property name to the property file name to get a description property name
		StringBuffer descProp = new StringBuffer(_baseFormatName + DESC_PROPERTY);
		
		// Custom format names carry a $ prefix, but property names should not
		// contain $, so the $ is replaced with C_ in the property file
		if (descProp.charAt(0) == '$') descProp.replace(0, 1, "C_");
		
		// The key is the base name plus ".description.txt", such as "DATE.description.txt",
		// resolved for the requested locale.
		java.lang.String descText = (java.lang.String)descResourceBundle.getResourceAsObject(descProp.toString(), java.lang.String.class, locale);
		_description.setText(descText, locale);
	}
}
}
