package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;

/**
 * An object of the metadata with a label (its name as users see it) and a description.
 */
@SASScope("ALL")
public interface NamedObjectInterface
{
  /**
   * Gets the label of the object.
   * @return the label
   */
  String getLabel();

  /**
   * Gets the description of the object.
   * @return the description, may be null
   */
  String getDescription();
}
