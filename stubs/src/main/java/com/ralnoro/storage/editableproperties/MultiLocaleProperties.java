// Stand-in for the editable properties API's interface of objects with per-locale text properties.
package com.ralnoro.storage.editableproperties;

import java.util.Locale;

/** An object whose translatable text properties can be read and set per locale. */
public interface MultiLocaleProperties
{
    /** The unlocalized properties. */
    PropertyList getLocalizableProperties() throws UnexpectedLocalizationException;

    PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException;

    void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException;

    void setLocalizableProperties(Locale locale, PropertyMap map) throws UnexpectedLocalizationException;
}
