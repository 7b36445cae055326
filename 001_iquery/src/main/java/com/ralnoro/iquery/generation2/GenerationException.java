package com.ralnoro.iquery.generation2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Checked exception thrown when the code for a query (SQL, data steps, MDX, report XML) cannot be
 * generated from a data selection. It is a data services exception, so that the data services
 * methods, which declare only DataServicesException, pass it on to their callers as it is.
 */
@SASScope("ALL")
@SubjectToChange
public class GenerationException extends DataServicesException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception without a message; its message is the one of its cause, if any.
   */
  @SASScope("ALL")
  public GenerationException()
  {
    // The cast picks the String constructor of the parent; a bare null would match both the String
    // and the MessageFormatter overloads, and would not compile.
    super((String) null);
  }

  /**
   * Creates the exception with a plain message.
   * @param message the message text
   */
  @SASScope("ALL")
  public GenerationException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception from its cause and a plain message.
   * @param cause the cause
   * @param message the message text; when null the message of the cause is shown
   */
  @SASScope("ALL")
  public GenerationException(Exception cause, String message)
  {
    // Here the cause comes first and the message second, while the MessageFormatter constructor
    // takes the message first; callers must keep each order.
    super(cause, message);
  }

  /**
   * Creates the exception with a localizable message.
   * @param message the message formatter
   */
  @SASScope("ALL")
  public GenerationException(MessageFormatter message)
  {
    super(message);
  }

  /**
   * Creates the exception with a localizable message and its cause.
   * @param message the message formatter, may be null
   * @param cause the cause
   */
  @SASScope("ALL")
  public GenerationException(MessageFormatter message, Exception cause)
  {
    // The cause goes last here, the opposite order from the String form.
    super(message, cause);
  }

  /**
   * Creates the exception with a localizable message and the reasons behind it.
   * @param message the message formatter
   * @param reasons the reasons
   */
  @SASScope("ALL")
  public GenerationException(MessageFormatter message, List<Reason> reasons)
  {
    super(message, reasons);
  }
}
