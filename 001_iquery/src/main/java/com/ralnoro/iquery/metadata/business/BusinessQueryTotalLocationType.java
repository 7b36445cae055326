package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * This Type enumerates the possible locations for Aggregates data for
 * BusinessQueryVisual
 */

@SASScope("ALL")
@SubjectToChange
public class BusinessQueryTotalLocationType extends AbstractEnumerationObject
{
  /**
   * Must stay declared before the constants below: static initializers run in text order, so each
   * constant's registration sees this empty array rather than null.
   */
  private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

  /** Corner of aggregate data when totals are at bottom and at right */
  @SASScope("ALL")
  @SubjectToChange
  public static final BusinessQueryTotalLocationType TOTAL_ROW_BOTTOM_COLUMN_RIGHT = new BusinessQueryTotalLocationType("TOTAL_ROW_BOTTOM_COLUMN_RIGHT");

  /** Corner of aggregate data when totals are at top and at left */
  @SASScope("ALL")
  @SubjectToChange
  public static final BusinessQueryTotalLocationType TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT = new BusinessQueryTotalLocationType("TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT");
  
  /** Total line in the innermost sequence that comes from the immediate parent's values */
  @SASScope("ALL")
  @SubjectToChange
  public static final BusinessQueryTotalLocationType TOTAL_PARENT_PLACEHOLDER = new BusinessQueryTotalLocationType("TOTAL_PARENT_PLACEHOLDER");

  private BusinessQueryTotalLocationType(String type)
  {
    // The display key is built from the type name, e.g. "CUBE" gives
    // "BusinessQueryTotalLocationType.CUBE.txt"; the type string is used as both the name and the
    // persistent form.
    this("BusinessQueryTotalLocationType."+type+".txt", type);
  }
    
  private BusinessQueryTotalLocationType(String visualKey, String type)
  {
    super(visualKey, type, type);
  }

  @SASScope
  public static BusinessQueryTotalLocationType consumeValue(AttributesProvider attrsHolder, String attrName, BusinessQueryTotalLocationType defaultValue)
  {
    // The lookup only sees constants registered so far, so it matches against all three values
    // only once class initialization has finished.
    return (BusinessQueryTotalLocationType)consumeValue(attrsHolder, attrName, ALL_DEFINED, defaultValue); 
  }

  @SASScope
  public static BusinessQueryTotalLocationType fromPersistentFormV2(String attrName, String persistentForm)
  {
    return (BusinessQueryTotalLocationType)fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
  }

  @SASScope
  protected void registerInstance()
  {
    // The array is replaced by a copy one element longer, so an enumerator already holding the old
    // array is never affected by a later registration; three registrations cost three copies.
    AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];                                                                                                                                                 
    System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
    target[ALL_DEFINED.length] = this;
    ALL_DEFINED = target;
  }

  /**
   *
   * When enumerating objects of this type, the enumeration will traverse the registered objects in the order they
   * were registered.
   *
   * @return an enumerator over all objects of this class registered thus far, in the order they were registered.
   */
  @SASScope
  public static Enumeration enumeration()
  {
    return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
  }

  @SASScope
  public Enumeration enumerateSiblings()
  {
    return BusinessQueryTotalLocationType.enumeration();
  }
}
