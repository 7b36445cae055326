package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when a model object cannot be deleted, for example a map folder that still holds items
 * or subfolders. The reasons tell why.
 */
@SASScope("ALL")
@SubjectToChange
public class MetadataNotDeletableException extends MetadataException
{
  private static final long serialVersionUID = 1L;

  /** The number of objects that could not be deleted. */
  private final int _count;

  /**
   * Creates the exception.
   * @param message the message formatter
   * @param count the number of objects that could not be deleted
   * @param reasons why they could not be deleted
   */
  @SASScope("ALL")
  public MetadataNotDeletableException(MessageFormatter message, int count, List<Reason> reasons)
  {
    super(message, reasons);
    // The count is stored as given and never checked against the size of the reasons list. One
    // object may have several reasons, and a null list is passed on as it is.
    _count = count;
  }

  /**
   * Returns the number of objects that could not be deleted.
   * @return the count given at construction
   */
  @SASScope("ALL")
  public int getCount()
  {
    return _count;
  }
}
