package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Defines an exception class for Data Services.
 *
 */
@SASScope("ALL")
@SubjectToChange
public class DataServicesException extends IQueryServicesException {

	private static final long serialVersionUID = 6649162990569184791L;
	
	/**
	 * Zero when a constructor without a reason code is used.
	 */
	@SASScope
	protected int m_reasonCode = 0;


	/**
	 * Constructs a new exception with a detailed message. If using explicitly,
	 * it is recommended that a subclass be used.
	 *
	 * @param reason
	 *            a message explaining the reason for the exception.
	 */
	@SASScope
	public DataServicesException(String reason)
	{
		super(reason);
	}

	/**
	 * Constructs a new exception with a detailed message and a reason code. If
	 * using explicitly, it is recommended that a subclass be used.
	 *
	 * @param reason
	 *            a message explaining the reason for the exception.
	 * @param reasonCode
	 *            an integer containing the reason code.
	 */
	@SASScope
	public DataServicesException(String reason, int reasonCode)
	{
		// The reason code is kept only here, not handed to the superclass.
		super(reason);
		m_reasonCode = reasonCode;
	}

	public int getReasonCode() {
		
		return m_reasonCode;
	}

	@SASScope
	public DataServicesException(Exception e, String reason) {
		super(reason, e);
	}

	@SASScope
	public DataServicesException(Exception e, String reason, int reasonCode) {

		super(reason, e);
		m_reasonCode = reasonCode;
	}
	
	@SASScope
	public DataServicesException(MessageFormatter message, Exception e) {
		super(message, e);
	}
	
	@SASScope
	public DataServicesException(MessageFormatter message) {
		super(message);
	}
	
	@SASScope
	public DataServicesException(MessageFormatter message, List<Reason> reasons) {
		super(message, reasons);
	}
}
