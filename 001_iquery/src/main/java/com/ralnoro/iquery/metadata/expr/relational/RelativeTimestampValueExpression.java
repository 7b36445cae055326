package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

/**
 * Expression for a relative timestamp, such as current timestamp, or 3 hours from now.  RelativeTimestampValueExpressions are initially created with relative times relative to the current time,
 * but additional expressions can be provided to shift either column or data item values to another time.
 */
@SASScope("ALL")
@SubjectToChange
public class RelativeTimestampValueExpression extends
		AbstractRelativeTimeValueExpression {

    private static final String SAS_RELATIVE_DATE_DATETIME  = "datetime()";
	/**
	 * Call of the configured datetime function.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final FunctionCall DATETIME = new FunctionCall(); 

	static {
	    // Same initialization rule as the date class: if the datetime function cannot be found,
	    // class loading fails.
	    String errorMessage="RelativeTimestampValueExpression.invalidconfigdatetime.txt";
	    try {
	        Function dateTimeFunction =
	            ServerProperties.getFunctionByFullID("saswks90.DateTime");
	        if( dateTimeFunction == null ) {
	            throw new IQueryServicesRuntimeException(getMessage(errorMessage));
	        } // if
	        DATETIME.setFunction(dateTimeFunction);
	    } catch( MetadataException me ) {
            throw new IQueryServicesRuntimeException(getMessage(errorMessage));
	    } // try

	}


	/**
	 * Default constructor.  Generates a current timestamp.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public RelativeTimestampValueExpression() {
		// Current timestamp: CURRENT direction, multiplier 0, and units of seconds.
		super(DATETIME,TimeShiftUnit.SECOND,TimeShiftDirection.CURRENT, 0, TimeShiftAlignment.NONE,
		false);
	}

    /**
     * Constructor that takes arguments instead of using default values
     *
     * @param source       expression to shift from
     * @param unitValue    TimeShiftUnit
     * @param directionValue    TimeShiftDirection
     * @param multiplierValue  number to multiply timeshift units by
     * @param alignmentValue  calendar alias for date
     */
	@SASScope("ALL")
	@SubjectToChange
	public RelativeTimestampValueExpression( ExpressionInterface source, TimeShiftUnit unitValue,
										     TimeShiftDirection directionValue, int multiplierValue, TimeShiftAlignment alignmentValue) {
		this( source, unitValue, directionValue, multiplierValue, alignmentValue, false);
	}

	private RelativeTimestampValueExpression( ExpressionInterface source, TimeShiftUnit unitValue,
										 TimeShiftDirection directionValue, int multiplierValue, TimeShiftAlignment alignmentValue, boolean isConst)
			throws IllegalArgumentException{
		super (source, unitValue, directionValue, multiplierValue, alignmentValue, isConst);
		// Only timestamp sources pass; a null source is allowed. The message text reuses the date
		// class's message key.
		if( !isValidShiftFrom( source ) ) {
			String msg = IQMetadataResourceBundle.getMessageString("RelativeDateValueExpression.invalidStartDateType.fmt.txt",
							   new Object[] { Integer.toString(source.getExpressionType()) });
			throw new IllegalArgumentException(msg);
		}
	}

	@SASScope
	protected String getDefinitionElementName() {
		return "RelativeTimestampValueExpr";
    }

	/**
	 * Defines the expression to shift column(s) to the desired value.
	 * Only valid shift from types will be accepted
	 *
	 * @param expressionInterface  the source expression
	 *
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setShiftingFrom( ExpressionInterface expressionInterface) throws IllegalArgumentException, MetadataException {
		// The type is checked before the superclass sees the source, so an invalid value leaves
		// the state unchanged.
		if( !isValidShiftFrom( expressionInterface ) ) {
			String msg = getMessage("RelativeDateValueExpression.invalidStartDateType.fmt.txt",
							   new Object[] { Integer.toString(expressionInterface.getExpressionType()) });
			throw new IllegalArgumentException(msg);
		}
		super.setShiftingFrom(expressionInterface);
	}

	/**
	 * Returns the base SAS String to use for generating relative date string.
	 */
	@SASScope
	protected String getBaseSASRelativeDateString() {
		return RelativeTimestampValueExpression.SAS_RELATIVE_DATE_DATETIME;
	}

	/**
     * Returns the type of this expression.
     *
     * @return  the integer constant representing a timestamp expression.
	 * @see ExpressionInterface#getExpressionType()
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType() {
		return 6; // timestamp
	}


	/**
	 * Returns whether a given expression is a valid ExpressionInterface to shift from using this expression.
	 *
     * @param  exp  the expression to be tested.
     *
	 * @return true if shifting from this ExpressionInterface is possible and false if it is not.
	 */
	@SASScope
	protected boolean isValidShiftFrom(ExpressionInterface exp) {
		// A null expression is treated as valid, the same as in the date class.
		boolean returnValue = true;
		if( null != exp ){
			// only timestamp (6) expressions can be shifted from
			if ( exp.getExpressionType() != 6 ) {
				returnValue = false;
			}
		}
		return returnValue;
	}

    @SASScope
    protected TimeShiftUnit getBaseTimeUnit() {
        return TimeShiftUnit.SECOND;
    }

	/**
	 * This two-argument overload has a different signature from the date class's three-argument
	 * version.
	 */
	@SASScope
	public String generateQueryText(DataSelection dataSelection, ConnectionType connectionType)
		throws MetadataException {
	    String returnValue = super.generateQueryText(dataSelection, connectionType);
        return returnValue;
	}

    /**
     * Returns the representation of the relative timestamp.
     *
     * @return  The string representation of this object.
     */
    @SASScope
    public String toString() {
    	String output = super.toString();
        return output;
    }

} // RelativeTimestampValueExpression class
