package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

/**
 * Expression for a relative date, such as yesterday or three weeks from now.  RelativeDateValueExpressions are initially created with relative dates relative to the current date,
 * but additional expressions can be provided to shift either column or data item values to another date.
 */
@SASScope("ALL")
@SubjectToChange
public class RelativeDateValueExpression extends
		AbstractRelativeTimeValueExpression {

    /**
     * Text for the base expression and for the YESTERDAY and TOMORROW constants used by toString.
     */
    private static final String SAS_RELATIVE_DATE_TODAY    = "today()";
    private static final String SAS_RELATIVE_DATE_YESTERDAY = "today()-1";
	private static final String SAS_RELATIVE_DATE_TOMORROW  = "today()+1";
	/**
	 * Call of the configured today function.
	 */
	@SubjectToChange
	public static final FunctionCall TODAY = new FunctionCall(); 

	static {
	    // Runs during class initialization; if the function is missing or lookup fails, this
	    // throws, and class loading fails with it.
	    String errorMessage="RelativeDateValueExpression.invalidconfigdate.txt";
	    try {
	        Function todayFunction =
	            ServerProperties.getFunctionByFullID("saswks90.Today");
	        if( todayFunction == null ) {
	            throw new IQueryServicesRuntimeException(getMessage(errorMessage));
	        } // if
	        // TODAY must be configured before YESTERDAY and TOMORROW below are built from it,
	        // which is why this block comes first.
	        TODAY.setFunction(todayFunction);
	    } catch( MetadataException me ) {
            throw new IQueryServicesRuntimeException(getMessage(errorMessage));
	    } // try

	}

    /**
     * Indicates the expression for yesterday.
     */
	@SASScope("ALL")
	@SubjectToChange
	public static final RelativeDateValueExpression YESTERDAY =
			new RelativeDateValueExpression( TODAY,
											 TimeShiftUnit.DAY,
											 TimeShiftDirection.PREVIOUS,
											 1,
											 TimeShiftAlignment.NONE,
											 true);
    /**
     * Indicates the expression for tomorrow.
     */
	@SubjectToChange
	public static final RelativeDateValueExpression TOMORROW =
			new RelativeDateValueExpression( TODAY,
											 TimeShiftUnit.DAY,
											 TimeShiftDirection.NEXT,
											 1,
											 TimeShiftAlignment.NONE,
											 true);

	/**
	 * Default constructor.  Tries to create a representation of current date.  Uses
	 * the configured today function.
	 *
 	 */
	@SubjectToChange
	public RelativeDateValueExpression() {
		// Direction CURRENT with a multiplier of 0 means today itself, not a constant.
		super(TODAY,TimeShiftUnit.DAY,TimeShiftDirection.CURRENT, 0, TimeShiftAlignment.NONE,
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
	@SubjectToChange
	public RelativeDateValueExpression( ExpressionInterface source, TimeShiftUnit unitValue,
										TimeShiftDirection directionValue, int multiplierValue, TimeShiftAlignment alignmentValue) {
		this( source, unitValue, directionValue, multiplierValue, alignmentValue, false);
	}

	/**
	 * Only this constructor can set isConst, which is used only for the YESTERDAY and TOMORROW
	 * constants.
	 */
	private RelativeDateValueExpression( ExpressionInterface source, TimeShiftUnit unitValue,
										 TimeShiftDirection directionValue, int multiplierValue, TimeShiftAlignment alignmentValue, boolean isConst)
			throws IllegalArgumentException{
		super (source, unitValue, directionValue, multiplierValue, alignmentValue, isConst);
		// The check runs after super has already stored the source; a null source passes it.
		if( !isValidShiftFrom( source ) ) {
			// Reports the rejected expression type in the message.
			String msg = getMessage("RelativeDateValueExpression.invalidStartDateType.fmt.txt",
							   new Object[] { Integer.toString(source.getExpressionType()) });
			throw new IllegalArgumentException(msg);
		}
	}

	@SASScope
	protected String getDefinitionElementName() {
		return "RelativeDateValueExpr";
    }

	/**
	 * Defines the expression to shift column(s) to the desired value.
	 * Only valid shift from types will be accepted
	 *
	 * @param expressionInterface  the source expression
	 *
	 */
	@SubjectToChange
	public void setShiftingFrom( ExpressionInterface expressionInterface) throws IllegalArgumentException, MetadataException {
		// The superclass is left unchanged when the type is rejected; a null source is accepted.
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
		return RelativeDateValueExpression.SAS_RELATIVE_DATE_TODAY;
	}

	/**
     * Returns the type of this expression.
     *
     * @return  the integer constant representing a date expression.
	 * @see ExpressionInterface#getExpressionType()
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType() {
		return 4; // date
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
		// date (4) or timestamp (6) expressions can be shifted from
		return ( null == exp )
						 || ( ( exp.getExpressionType() == 4 )
							  || ( exp.getExpressionType() == 6 ) );
	}

    @SASScope
    protected TimeShiftUnit getBaseTimeUnit() {
        return TimeShiftUnit.DAY;
    }

	/**
	 * Returns null when the expression matches neither constant.
	 */
	@SASScope
	protected AbstractModelItem getConstantEquivalent() {
	    AbstractModelItem returnValue = null;
	    // Relies on equals matching the shift settings, so a non-constant instance equal to
	    // TOMORROW maps to the shared constant. TOMORROW is checked first.
	    if ( equals( TOMORROW ) ) {
	        returnValue = TOMORROW;
	    }
	    else if ( equals( YESTERDAY ) ) {
	        returnValue = YESTERDAY;
	    }
        return returnValue;
	}

	@SASScope
	public String generateQueryText(DataSelection dataSelection, ConnectionType connectionType, String quoteProt)
		throws MetadataException {
	    String returnValue = super.generateQueryText(dataSelection, connectionType, quoteProt);
        return returnValue;
	}

    /**
     * Returns the representation of the relative date.
     *
     * @return  The string representation of this object.
     */
    @SASScope
    public String toString() {
    	String output = "";
    	// Equal expressions print as the short SAS forms; anything else uses the superclass text.
    	if(this.equals(RelativeDateValueExpression.TOMORROW) ) {
    	    output = RelativeDateValueExpression.SAS_RELATIVE_DATE_TOMORROW;
    	} else if (this.equals(RelativeDateValueExpression.YESTERDAY) ) {
    	    output = RelativeDateValueExpression.SAS_RELATIVE_DATE_YESTERDAY;
    	} else {
            output = super.toString();
        }
        return output;
    }

} // RelativeDateValueExpression class
