package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Checked exception thrown when the metadata layer (information maps, their model objects and the
 * physical resources behind them) cannot read, write, resolve or validate something. It carries a
 * plain or localizable message, an optional cause and an optional list of reasons.
 */
@SASScope("ALL")
@SubjectToChange
public class MetadataException extends IQueryServicesException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a plain message.
   * @param message the message text
   */
  @SASScope("ALL")
  public MetadataException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with a plain message and the reasons behind it.
   * @param message the message text
   * @param reasons the reasons, may be null
   */
  @SASScope("ALL")
  public MetadataException(String message, List<Reason> reasons)
  {
    // A null list of reasons is passed on as given; this class does not replace it with an empty
    // list.
    super(message, reasons);
  }

  /**
   * Creates the exception with a localizable message.
   * @param message the message formatter
   */
  @SASScope("ALL")
  public MetadataException(MessageFormatter message)
  {
    super(message);
  }

  /**
   * Creates the exception with a localizable message and the reasons behind it.
   * @param message the message formatter
   * @param reasons the reasons, may be null
   */
  @SASScope("ALL")
  public MetadataException(MessageFormatter message, List<Reason> reasons)
  {
    super(message, reasons);
  }

  /**
   * Creates the exception with a localizable message and its cause. With a null message the
   * message of the cause is shown.
   * @param message the message formatter, may be null
   * @param cause the cause
   */
  @SASScope("ALL")
  public MetadataException(MessageFormatter message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Creates the exception from its cause and a plain message.
   * @param cause the cause
   * @param message the message text, may be null
   */
  @SASScope("ALL")
  public MetadataException(Throwable cause, String message)
  {
    // The cause comes first in this signature so that it differs from the (MessageFormatter,
    // Throwable) form. A call with a null first argument and a cause, as in BusinessModel.toXML,
    // then matches only that form without a cast. The superclass still takes the message first and
    // the cause second.
    super(message, cause);
  }
}
