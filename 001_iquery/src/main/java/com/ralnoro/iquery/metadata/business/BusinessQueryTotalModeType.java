package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * A type for defining the mode of totals applied to a business visual's data
 */

@SASScope("ALL")
@SubjectToChange
public class BusinessQueryTotalModeType extends AbstractEnumerationObject
{
  /**
   * Must stay declared before the constants below: static initializers run in text order, so each
   * constant's registration sees this empty array rather than null.
   */
  private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

  /**
   * Indicates that Totals are based on what's declared in the Cube
   */
  @SASScope("ALL")
  @SubjectToChange
  public static final BusinessQueryTotalModeType CUBE_VALUES = new BusinessQueryTotalModeType("CUBE_VALUES");

  /**
   * Indicates that Totals are computed and what's declared in the VISUAL overrides what's declared in the CUBE
   */
  @SASScope("ALL")
  @SubjectToChange
  public static final BusinessQueryTotalModeType VISUAL_VALUES = new BusinessQueryTotalModeType("VISUAL_VALUES");

  private BusinessQueryTotalModeType(String type)
  {
    // The key prefix is "BusinessQueryTotalMode", not the class name, so for example "CUBE_VALUES"
    // gives "BusinessQueryTotalMode.CUBE_VALUES.txt".
    this("BusinessQueryTotalMode."+type+".txt", type);
  }
    
  private BusinessQueryTotalModeType(String visualKey, String type)
  {
    super(visualKey, type, type);
  }

  @SASScope
  public static BusinessQueryTotalModeType consumeValue(AttributesProvider attrsHolder, String attrName, BusinessQueryTotalModeType defaultValue)
  {
    return (BusinessQueryTotalModeType)consumeValue(attrsHolder, attrName, ALL_DEFINED, defaultValue); 
  }

  @SASScope
  public static BusinessQueryTotalModeType fromPersistentFormV2(String attrName, String persistentForm)
  {
    return (BusinessQueryTotalModeType)fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
  }

  @SASScope
  protected void registerInstance()
  {
    // The array is replaced by a copy one element longer, so enumerators built earlier keep the
    // array they were given. Registration order is declaration order.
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
    return BusinessQueryTotalModeType.enumeration();
  }
}
