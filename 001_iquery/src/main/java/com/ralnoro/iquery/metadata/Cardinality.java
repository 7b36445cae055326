package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * The cardinality of a join: how many rows of the right data source match one row of the left
 * one, and the other way round.
 */
@SASScope("ALL")
public class Cardinality extends AbstractEnumerationObject
{
  /**
   * Every value registered so far, in declaration order. Declared ahead of the constants so it
   * is set before they register themselves.
   */
  private static AbstractEnumerationObject[] ALL_DEFINED = {};

  /** The cardinality is not known. */
  @SASScope("ALL")
  public static final Cardinality UNKNOWN = new Cardinality("Cardinality.UNKNOWN.txt", "UNKNOWN");

  /** One left row matches at most one right row and the other way round. */
  @SASScope("ALL")
  public static final Cardinality ONE_TO_ONE = new Cardinality("Cardinality.ONE_TO_ONE.txt", "ONE_TO_ONE");

  /** One left row matches many right rows; a right row matches one left row. */
  @SASScope("ALL")
  public static final Cardinality ONE_TO_MANY = new Cardinality("Cardinality.ONE_TO_MANY.txt", "ONE_TO_MANY");

  /** Many left rows match one right row. */
  @SASScope("ALL")
  public static final Cardinality MANY_TO_ONE = new Cardinality("Cardinality.MANY_TO_ONE.txt", "MANY_TO_ONE");

  /** Many left rows match many right rows. */
  @SASScope("ALL")
  public static final Cardinality MANY_TO_MANY = new Cardinality("Cardinality.MANY_TO_MANY.txt", "MANY_TO_MANY");

  /**
   * The persistent value serves as both the version 1 and the version 2 form.
   */
  private Cardinality(String visualKey, String persistentValue)
  {
    // The persistent value is passed twice, as both the version 1 and the version 2 form.
    super(visualKey, persistentValue, persistentValue);
  }

  /**
   * Finds the value with the given persistent form.
   * @param enumeratedString the persisted value
   * @return the matching value, or null if none matches
   */
  @SASScope("ALL")
  public static Cardinality fromPersistentForm(String enumeratedString)
  {
    // A string matching no value gives null, not an exception.
    return (Cardinality) AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
  }

  /**
   * Finds the value with the given version 2 persistent form.
   * @param enumAttribute the attribute name, used in the error message
   * @param enumeratedString the persisted value
   * @return the matching value, or null if enumeratedString is null
   */
  @SASScope("ALL")
  public static Cardinality fromPersistentFormV2(String enumAttribute, String enumeratedString)
  {
    return (Cardinality) fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
  }

  /**
   * Reads the value of an attribute.
   * @param attrsHolder provides the attributes being read
   * @param enumAttribute the attribute name
   * @param defaultValue the value used when the attribute is absent
   * @return the value read, the default, or null for an empty attribute
   */
  @SASScope("ALL")
  public static Cardinality consumeValue(AttributesProvider attrsHolder, String enumAttribute, Cardinality defaultValue)
  {
    return (Cardinality) consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
  }

  /**
   * Adds this value to ALL_DEFINED, keeping declaration order.
   */
  @Override
  protected void registerInstance()
  {
    // Copy on append: each registration makes a new array one longer, so an array already handed
    // to an enumeration is never changed. Index follows declaration order, with UNKNOWN at 0.
    AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
    System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
    target[ALL_DEFINED.length] = this;
    ALL_DEFINED = target;
  }

  /**
   * @return an Enumeration of all the Cardinality values
   */
  @SASScope("ALL")
  public static Enumeration enumeration()
  {
    // The enumeration walks the array current at the time of this call.
    return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
  }

  /**
   * @see #enumeration
   */
  @Override
  public Enumeration enumerateSiblings()
  {
    return enumeration();
  }
}
