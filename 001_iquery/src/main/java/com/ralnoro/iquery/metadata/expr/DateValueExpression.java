package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is an expression that represents a date value on a calendar,
 * ie "January 27, 1995" or "1995-01-27". The value is held as a
 * java.sql.Date.
 *
 * @see AbstractTimeValueExpression
 * 
 */
@SASScope("ALL")
@SubjectToChange
public final class DateValueExpression extends AbstractTimeValueExpression {

	/**
	 * A version of the ANSI SQL 99 date format, expecting yyyy-mm-dd, 
	 * escaped for inclusion in an expression string. Returns
	 * something like DATE '2002-09-03'
	 */
	private static final String SQL99_DATE_PATTERN = "'DATE '''yyyy-MM-dd''";
	/**
	 * A SAS date literal, such as '03Sep2002'd.
	 */
	private static final String SAS_DATE9_PATTERN = "''ddMMMyyyy'''d'";

	/**
	 * Instantiates a DateValueExpression in an undefined state. The value must
	 * be set before the object is persisted.
	 */
	public DateValueExpression() {
		super();
	}
	/**
	 * Instantiates a DateValueExpression with the specified date.
	 * 
	 * @param dateValue the date to use
	 */
	public DateValueExpression(java.sql.Date dateValue) {
		super();
		setDateValue(dateValue);
	}
	/**
	 * Instantiates a DateValueExpression with the specified date.
	 * 
	 * @param dateValue the date to use
	 */
	public DateValueExpression(java.util.Date dateValue) {
		super();
		setValue(dateValue);
	}
	/**
	 * Gets the date value.
	 *  
	 * @return the date for the DateValueExpression.
	 */
	public java.sql.Date getDateValue() {
		// Cast fails with ClassCastException if the stored value is not a java.sql.Date.
		return (java.sql.Date)getValue();
	}
	/**
	 * Sets the date value.
	 *  
	 * @param value the date for the DateValueExpression.
	 */
		public void setDateValue(java.sql.Date value) {
		setValue(value);
	}

	/* overrides superclass */
	@SASScope
	protected SimpleDateFormat getFormatter() {
		// Locale.ENGLISH keeps month names the same on every default locale.
		SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
		// GMT is fixed so the formatted day does not depend on the default time zone.
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		formatter.setTimeZone(gmtTimeZone);
		return formatter;
	}

	@SASScope
	protected String getPattern(DataSelection ds, ConnectionType cnxnType) throws MetadataException {
		String pattern;
		// Only IOM_TSSQL connections get the SQL 99 literal, e.g. DATE '2002-09-03'; all other
		// connection types, including null, get the SAS form such as '03Sep2002'd.
		if (cnxnType == ConnectionType.IOM_TSSQL) {
			pattern = SQL99_DATE_PATTERN;
		} else {
			pattern = SAS_DATE9_PATTERN;
		}
		return pattern;
	}
	
	@SASScope
	java.util.Date newCoreObject(long value) {	
		// Builds a java.sql.Date from milliseconds, so getDateValue can cast the stored value to
		// java.sql.Date.
		return new java.sql.Date(value);
	}

	/**
	 * Returns ExpressionTypes.EXP_TYPE_DATE.
	 * 
	 * @return the appropriate Expression Type enum
	 * 
	 * @see ExpressionTypes
	 */
	public int getExpressionType() {
		return ExpressionTypes.EXP_TYPE_DATE;
	}

	protected String getDefinitionElementName() {
		return "DateValue"; //$NON-NLS-1$
	}
}
