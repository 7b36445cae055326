package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.util.Locale;

/**
 * A model object whose label and description can be given in several locales.
 */
@SASScope("ALL")
@SubjectToChange
public interface LocalizableModelObject {

    /** @return the label in the default locale. */
    @SASScope("ALL")
    public String getLabel();

    /** @return the label in the given locale. */
    @SASScope("ALL")
    public String getLabel(Locale locale);

    /** @return the labels in all locales. */
    @SASScope("ALL")
    public LocalizableString getLabels();

    /**
     * Sets the label for one locale.
     * @throws MetadataException if the object may not be changed or the label is not valid.
     */
    @SASScope("ALL")
    public void setLabel(String label, Locale locale) throws MetadataException;

    /**
     * Sets the labels for all locales.
     * @throws MetadataException if the object may not be changed.
     */
    @SASScope("ALL")
    public void setLabels(LocalizableString labels) throws MetadataException;

    /** @return the description in the default locale. */
    @SASScope("ALL")
    public String getDescription();

    /** @return the description in the given locale. */
    @SASScope("ALL")
    public String getDescription(Locale locale);

    /** @return the descriptions in all locales. */
    @SASScope("ALL")
    public LocalizableString getDescriptions();

    /**
     * Sets the description for one locale.
     * @throws MetadataException if the object may not be changed.
     */
    @SASScope("ALL")
    public void setDescription(String description, Locale locale) throws MetadataException;

    /**
     * Sets the descriptions for all locales.
     * @throws MetadataException if the object may not be changed.
     */
    @SASScope("ALL")
    public void setDescriptions(LocalizableString descriptions) throws MetadataException;

    /**
     * @return the identifier under which the localized texts of the object are kept.
     * @throws MetadataException if it cannot be made.
     */
    @SASScope("ALL")
    public String getLocalizationID() throws MetadataException;

    /** @return the prefix put before the keys of the localized texts of the object. */
    @SASScope("ALL")
    public String getLocalizationPrependKey();

    /**
     * @return the localizable properties of the object for the given locale.
     * @throws MetadataException if they cannot be read.
     */
    @SASScope("ALL")
    public PropertyList getLocalizableProperties(Locale locale) throws MetadataException;

    /**
     * Sets the localizable properties of the object for the given locale.
     * @throws MetadataException if they cannot be set.
     */
    @SASScope("ALL")
    public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException;

    /** @return the text shown for the object in the given locale. */
    @SASScope("ALL")
    public String toString(Locale locale);
}
