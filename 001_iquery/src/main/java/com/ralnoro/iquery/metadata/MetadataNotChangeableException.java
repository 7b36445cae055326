package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Unchecked exception thrown when a model object is changed while it is read-only. Like an
 * unresolved object, a read-only one is a state the caller should have checked, so the setters of
 * the model do not declare it.
 */
@SASScope("ALL")
@SubjectToChange
public class MetadataNotChangeableException extends IQueryServicesRuntimeException
{
  private static final long serialVersionUID = 1L;

  /** The number of objects that could not be changed. */
  private final int _count;

  /**
   * Creates the exception.
   * @param message the message formatter
   * @param count the number of objects that could not be changed
   */
  @SASScope("ALL")
  public MetadataNotChangeableException(MessageFormatter message, int count)
  {
    super(message);
    // The count is stored as given and never checked, so zero or a negative number reaches
    // getCount unchanged. It is the only thing, apart from the message, that tells callers how
    // many objects stayed unchanged.
    _count = count;
  }

  /**
   * Returns the number of objects that could not be changed.
   * @return the count given at construction
   */
  @SASScope("ALL")
  public int getCount()
  {
    return _count;
  }
}
