package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Checked exception thrown when an intelligent query (a business query over an information map)
 * cannot be compiled into a physical query or run to give its result set.
 */
@SASScope("ALL")
@SubjectToChange
public class IntelligentQueryException extends IQueryServicesException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a plain message.
   * @param message the message text
   */
  @SASScope("ALL")
  public IntelligentQueryException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception from its cause and a plain message.
   * @param rootCause the cause
   * @param message the message text; when null the message of the cause is shown
   */
  @SASScope("ALL")
  public IntelligentQueryException(Throwable rootCause, String message)
  {
    // This takes the cause first but the parent takes the message first; the arguments are swapped
    // on purpose. Keep them swapped if either signature changes.
    super(message, rootCause);
  }

  /**
   * Creates the exception with a localizable message.
   * @param message the message formatter
   */
  @SASScope("ALL")
  public IntelligentQueryException(MessageFormatter message)
  {
    super(message);
  }

  /**
   * Creates the exception with a localizable message and its cause.
   * @param message the message formatter
   * @param cause the cause
   */
  @SASScope("ALL")
  public IntelligentQueryException(MessageFormatter message, Throwable cause)
  {
    // The Throwable cause goes last here, the opposite order from the String form.
    super(message, cause);
  }

  /**
   * Creates the exception with a localizable message and the reasons behind it.
   * @param message the message formatter
   * @param reasons the reasons
   */
  @SASScope("ALL")
  public IntelligentQueryException(MessageFormatter message, List<Reason> reasons)
  {
    super(message, reasons);
  }
}
