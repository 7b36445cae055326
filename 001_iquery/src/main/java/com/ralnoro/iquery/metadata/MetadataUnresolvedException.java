package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Unchecked exception thrown when a resource of a model is used while it is unresolved, that is
 * while the metadata object behind it could not be found. It names the unresolved resource so
 * that callers can report or repair it.
 */
@SASScope("ALL")
@SubjectToChange
public class MetadataUnresolvedException extends IQueryServicesRuntimeException
{
  private static final long serialVersionUID = 1L;

  /** The resource that is unresolved. */
  private final transient BusinessModelResource _unresolvedResource;

  /**
   * Creates the exception for an unresolved resource with a localizable message.
   * @param unresolvedResource the unresolved resource
   * @param message the message formatter
   */
  @SASScope("ALL")
  public MetadataUnresolvedException(BusinessModelResource unresolvedResource, MessageFormatter message)
  {
    super(message);
    _unresolvedResource = unresolvedResource;
  }

  /**
   * Creates the exception for an unresolved resource with a plain message, usually its label.
   * @param unresolvedResource the unresolved resource
   * @param message the message text
   */
  @SASScope("ALL")
  public MetadataUnresolvedException(BusinessModelResource unresolvedResource, String message)
  {
    super(message);
    _unresolvedResource = unresolvedResource;
  }

  /**
   * Returns the resource that was found unresolved.
   * @return the unresolved resource
   */
  @SASScope("ALL")
  public BusinessModelResource getUnresolvedResource()
  {
    // This returns the resource given at construction, which may be null if null was passed or if
    // the exception was deserialized.
    return _unresolvedResource;
  }
}
