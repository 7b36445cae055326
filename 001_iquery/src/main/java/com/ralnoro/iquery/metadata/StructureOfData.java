package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;

/**
 * The structure of the data that a data source, a model or a data selection works on:
 * relational (tables and columns), OLAP (cubes) or, while unknown, neither. A new object is of
 * unknown structure; the shared constants {@link #RELATIONAL} and {@link #OLAP} cannot be changed.
 * Two structures are equal when they have the same flags.
 */
@SASScope("ALL")
public class StructureOfData
{
  /** The structure of relational data. */
  @SASScope("ALL")
  public static final StructureOfData RELATIONAL = new StructureOfData(true, false, true);

  /** The structure of OLAP data. */
  @SASScope("ALL")
  public static final StructureOfData OLAP = new StructureOfData(false, true, true);

  private boolean _isRelational;
  private boolean _isOLAP;
  /** True for the shared constants, which setters must not change. */
  private final boolean _fixed;

  /**
   * Creates a structure that is, until set otherwise, neither relational nor OLAP (unknown).
   */
  @SASScope("ALL")
  public StructureOfData()
  {
    // A new structure is unknown and is not fixed, so both setters work on it, unlike on
    // RELATIONAL and OLAP.
    this(false, false, false);
  }

  private StructureOfData(boolean isRelational, boolean isOLAP, boolean fixed)
  {
    _isRelational = isRelational;
    _isOLAP = isOLAP;
    _fixed = fixed;
  }

  /**
   * @return true if the data is relational
   */
  @SASScope("ALL")
  public boolean isRelational()
  {
    return _isRelational;
  }

  /**
   * @return true if the data is OLAP
   */
  @SASScope("ALL")
  public boolean isOLAP()
  {
    return _isOLAP;
  }

  /**
   * @return true if the structure is neither relational nor OLAP
   */
  @SASScope("ALL")
  public boolean isUnknown()
  {
    return !_isRelational && !_isOLAP;
  }

  /**
   * Sets whether the data is relational.
   * @param isRelational the new value
   */
  @SASScope("ALL")
  public void setIsRelational(boolean isRelational)
  {
    checkNotFixed();
    _isRelational = isRelational;
  }

  /**
   * Sets whether the data is OLAP.
   * @param isOLAP the new value
   */
  @SASScope("ALL")
  public void setIsOLAP(boolean isOLAP)
  {
    checkNotFixed();
    _isOLAP = isOLAP;
  }

  private void checkNotFixed()
  {
    if (_fixed) {
      // Both setters call this first, so changing a shared constant fails before any flag is
      // touched.
      throw new IllegalStateException("The shared structure " + this + " cannot be changed");
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof StructureOfData)) {
      return false;
    }
    StructureOfData other = (StructureOfData) obj;
    // The fixed flag is left out on purpose. A new structure with only the relational flag set
    // equals RELATIONAL, and one with only the OLAP flag set equals OLAP.
    return _isRelational == other._isRelational && _isOLAP == other._isOLAP;
  }

  @Override
  public int hashCode()
  {
    // This gives 0 for unknown, 1 for relational, 2 for OLAP and 3 for both, which agrees with
    // equals. Because the flags can change, an object used as a hash key must not be changed after
    // it is inserted.
    return (_isRelational ? 1 : 0) + (_isOLAP ? 2 : 0);
  }

  @Override
  public String toString()
  {
    // The two setters are independent, so both flags can be true at once. Such a structure is not
    // unknown and gets a name of its own.
    if (_isRelational && _isOLAP) {
      return "Relational+OLAP";
    }
    if (_isRelational) {
      return "Relational";
    }
    if (_isOLAP) {
      return "OLAP";
    }
    return "Unknown";
  }
}
