package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when an identifier given to a model object is not legal (bad characters) or is already
 * used by another object of the same container.
 */
@SASScope("ALL")
@SubjectToChange
public class InvalidIDException extends MetadataException
{
  /**
   * The value is fixed at 1; the serialized form of this class should stay compatible with other
   * builds as long as it does not change.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a localizable message.
   * @param message the message formatter
   */
  @SASScope("ALL")
  public InvalidIDException(MessageFormatter message)
  {
    // The message is the only state this exception keeps, so the message alone must say whether
    // the identifier had bad characters or was already in use.
    super(message);
  }
}
