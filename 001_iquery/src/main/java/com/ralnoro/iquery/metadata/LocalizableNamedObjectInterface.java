package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.util.LocalizableString;

import java.util.Locale;

/**
 * A named object whose label and description can be had in several locales.
 */
@SASScope("ALL")
public interface LocalizableNamedObjectInterface extends NamedObjectInterface
{
  /**
   * Gets the label in the given locale.
   * @param locale the locale; null for the default one
   * @return the label
   */
  String getLabel(Locale locale);

  /**
   * Gets the description in the given locale.
   * @param locale the locale; null for the default one
   * @return the description
   */
  String getDescription(Locale locale);

  /**
   * Gets the labels of all the locales.
   * @return the labels by locale
   */
  LocalizableString getLabels();

  /**
   * Gets the descriptions of all the locales.
   * @return the descriptions by locale
   */
  LocalizableString getDescriptions();
}
