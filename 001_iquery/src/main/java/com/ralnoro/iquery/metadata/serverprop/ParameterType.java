package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A <b>ParameterType</b> object contains the type of a parameter (argument passed into a function).
 * 
 * A parameter type identifies the range of expressions that are legal for a parameter of
 * a function. Each parameter type carries an expression type; the expression type 0 is used
 * where no specific expression type applies.
 */
@SASScope("ALL")
@SubjectToChange
@ThreadSafe
public class ParameterType extends IQModelImplUtilities implements NamedObjectInterface
{
    /**
     * Maps the persistent form of each <b>ParameterType</b> to its instance.
     */
     private static ConcurrentMap<String, ParameterType> ELEMENT_TO_OBJECT_MAP = new ConcurrentHashMap<String, ParameterType>();

    /**
     * Compared by persistent form in isCompatibleWith, because several types share expression type
     * 0 and cannot be told apart by it.
     */
    private static final String STR_ANY = "parm_any";
    private static final String STR_ANY_CHAR1_LITERAL = "parm_anyChar1Literal";

    /**
     * A parameter type for bit strings.
     * 
     * @persistForm parm_bitstring
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_BITSTRING = new ParameterType("parm_bitstring", 1);

    /**
     * A parameter or then_result type specifying an expression that returns character data.
     * 
     * @persistForm parm_char
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_CHAR = new ParameterType("parm_char", 3);

    /**
     * A parameter or then_result type specifying an expression that evaluates to a date.
     * 
     * @persistForm parm_date
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_DATE = new ParameterType("parm_date", 4);

    /**
     * A parameter or then_result type specifying an expression that returns numeric data.
     * 
     * @persistForm parm_num
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_NUMERIC = new ParameterType("parm_num", 2);

    /**
     * A parameter or then_result type specifying an expression that evaluates to a time.
     * 
     * @persistForm parm_time
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_TIME = new ParameterType("parm_time", 5);

    /**
     * A parameter or then_result type specifying an expression that evaluates to a timestamp.
     * 
     * @persistForm parm_timestamp
     *  
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_TIMESTAMP = new ParameterType("parm_timestamp", 6);

    /**
     * A parameter or then_result type specifying an expression that evaluates to a year-month interval.
     * 
     * @persistForm parm_yearMonthInterval
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_INTERVAL_YM = new ParameterType("parm_yearMonthInterval", 7);
    
    /**
     * A parameter or then_result type specifying an expression that evaluates to a day-time interval.
     * 
     * @persistForm parm_dayTimeInterval
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_INTERVAL_DT = new ParameterType("parm_dayTimeInterval", 8);

    /** 
     * A parameter type specifying character data without double quotes.
     * 
     * @persistForm parm_unquotedChar
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_UNQUOTED_CHAR = new ParameterType("parm_unquotedChar", 11);
    
    /**
     * A parameter type accepting any type of expression.
     *
     * @persistForm parm_any
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_ANY = new ParameterType(STR_ANY, 0);

    /**
     * A parameter or then_result type specifying an expression directly accessing a boolean value.
     * 
     * @persistForm parm_boolean
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_BOOL_EXPR = new ParameterType("parm_boolean", 9);

    /**
     * A parameter type denoting an enumerated value set.
     *
     * @persistForm parm_enum
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_ENUMERATION = new ParameterType("parm_enum", 10);

    /**
     * A parameter type accepting a single character literal.
     *
     * @persistForm parm_anyChar1Literal
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_ANY_CHAR1_LITERAL = new ParameterType(STR_ANY_CHAR1_LITERAL, 0);
    
    /**
     * A parameter or then_result type specifying a set.
     * 
     * @persistForm parm_set
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_SET = new ParameterType("parm_set", 0);

    /**
     * A parameter or then_result type specifying a tuple.
     *
     * @persistForm parm_tuple
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_TUPLE = new ParameterType("parm_tuple", 0);

    /**
     * A parameter or then_result type specifying a member in an OLAP cube.
     * 
     * @persistForm parm_member
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_MEMBER = new ParameterType("parm_member", 0);

    /**
     * A parameter or then_result type specifying a level for an OLAP cube.
     * 
     * @persistForm parm_level
     *      
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_LEVEL = new ParameterType("parm_level", 0);

    /**
     * A parameter or then_result type specifying a dimension for an OLAP cube.
     * 
     * @persistForm parm_dimension
     *      
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_DIMENSION = new ParameterType("parm_dimension", 0);
    
    /**
     * A parameter or then_result type specifying a hierarchy for an OLAP cube.
     * 
     * @persistForm parm_hierarchy      
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_HIERARCHY = new ParameterType("parm_hierarchy", 0);

    /**
     * A parameter or then_result type specifying an expression that denotes a numeric index.
     * 
     * @persistForm parm_index
     *      
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_INDEX = new ParameterType("parm_index", 2);
    /**
     * A parameter or then_result type specifying a numeric distance.
     * 
     * @persistForm parm_distance
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_DISTANCE = new ParameterType("parm_distance", 2);
    
    /**
     * A parameter type specifying a numeric expression connected with an OLAP cube.
     * 
     * @persistForm parm_olapNumExp
     * 
     */ 
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_OLAP_NUMERIC_EXPRESSION = new ParameterType("parm_olapNumExp", 0);

    /**
     * A parameter type specifying a character expression connected with an OLAP cube.
     * 
     * @persistForm parm_olapStringExp
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_OLAP_STRING_EXPRESSION = new ParameterType("parm_olapStringExp", 0);

    /**
     * A parameter type specifying a value expression connected with an OLAP cube.
     * 
     * @persistForm parm_olapValueExp
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_OLAP_VALUE_EXPRESSION = new ParameterType("parm_olapValueExp", 0);

    /**
     * A parameter or then_result type specifying a count.
     * 
     * @persistForm parm_count
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_COUNT = new ParameterType("parm_count", 0);

    /**
     * A parameter or then_result type specifying a percentage value.
     * 
     * @persistForm parm_percentage
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_PERCENTAGE = new ParameterType("parm_percentage", 0);

    /**
     * A parameter or then_result type specifying a value.
     * 
     * @persistForm parm_value
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_VALUE = new ParameterType("parm_value", 0);

    /**
     * A parameter or then_result type specifying a member name.
     * 
     * @persistForm parm_memberName
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_MEMBER_NAME = new ParameterType("parm_memberName", 0);

    /**
     * A parameter or then_result type specifying an expression representing a starting position.
     * 
     * @persistForm parm_start
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_START = new ParameterType("parm_start", 2);

    /**
     * A parameter or then_result type specifying a pattern.
     * 
     * @persistForm parm_pattern
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_PATTERN = new ParameterType("parm_pattern", 3);

    /**
     * A parameter or then_result type specifying a logical operator.
     * 
     * @persistForm parm_logical
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_LOGICAL = new ParameterType("parm_logical", 0);

    /**
     * A parameter or then_result type specifying a delimiter.
     * 
     * @persistForm parm_delimiter
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_DELIMITER = new ParameterType("parm_delimiter", 3);

	/**
	 * A parameter or then type for describing an array expression.  
     *
	 * @persistForm parm_array
	 */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_ARRAY = new ParameterType("parm_array", 0);
    
    /**
     * Expression type 0 with a form other than parm_any, so only a function declaring exactly this
     * return type is compatible.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType PARM_UDF = new ParameterType("parm_udf", 0);

    /**
     * A parameter or then_result type specifying character data for WHEN THEN expressions.
     *
     * @persistForm then_char
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_CHAR = new ParameterType("then_char", 3);

    /**
     * A parameter or then_result type specifying date data for WHEN THEN expressions.
     *
     * @persistForm then_date
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_DATE = new ParameterType("then_date", 4);

    /**
     * A parameter or then_result type specifying numeric data for WHEN THEN expressions.
     *
     * @persistForm then_num
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_NUMERIC = new ParameterType("then_num", 2);

    /**
     * A parameter or then_result type specifying time data for WHEN THEN expressions.
     *
     * @persistForm then_time
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_TIME = new ParameterType("then_time", 5);

    /**
     * A parameter or then_result type specifying timestamp data for WHEN THEN expressions.
     *
     * @persistForm then_timestamp
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_TIMESTAMP = new ParameterType("then_timestamp", 6);
    
    /**
     * A parameter or then_result type specifying year-to-month interval data for WHEN THEN expressions.
     * 
     * @persistForm then_yearMonthInterval
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_INTERVAL_YM = new ParameterType("then_yearMonthInterval", 7);
    
    /**
     * A parameter or then_result type specifying day-to-time interval data for WHEN THEN expressions.
     * 
     * @persistForm then_dayTimeInterval
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_INTERVAL_DT = new ParameterType("then_dayTimeInterval", 8);

    /**
     * A parameter or then_result type specifying boolean data for WHEN THEN expressions.
     * 
     * @persistForm then_boolean
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final ParameterType THEN_BOOL_EXPR = new ParameterType("then_boolean", 9);

    /**
     * List&lt;ParameterType&gt; containing the <b>ParameterType</b> objects exposed by 
     * this class.
     */
    @SASScope("ALL")
    @SubjectToChange
    public final static List<ParameterType> ALL_PARAMETER_TYPES = new ArrayList<ParameterType>();
    static {
        // PARM_ANY, PARM_ENUMERATION, PARM_ARRAY and PARM_UDF are not listed here, though
        // fromPersistentForm still finds them.
        ALL_PARAMETER_TYPES.add(PARM_BITSTRING);
        ALL_PARAMETER_TYPES.add(PARM_CHAR);
        ALL_PARAMETER_TYPES.add(PARM_DATE);
        ALL_PARAMETER_TYPES.add(PARM_NUMERIC);
        ALL_PARAMETER_TYPES.add(PARM_TIME);
        ALL_PARAMETER_TYPES.add(PARM_TIMESTAMP);
        ALL_PARAMETER_TYPES.add(PARM_INTERVAL_YM);
        ALL_PARAMETER_TYPES.add(PARM_INTERVAL_DT);
        ALL_PARAMETER_TYPES.add(PARM_UNQUOTED_CHAR);
        ALL_PARAMETER_TYPES.add(PARM_ANY_CHAR1_LITERAL);
        ALL_PARAMETER_TYPES.add(PARM_BOOL_EXPR);
        ALL_PARAMETER_TYPES.add(PARM_SET);
        ALL_PARAMETER_TYPES.add(PARM_TUPLE);
        ALL_PARAMETER_TYPES.add(PARM_MEMBER);
        ALL_PARAMETER_TYPES.add(PARM_LEVEL);
        ALL_PARAMETER_TYPES.add(PARM_DIMENSION);
        ALL_PARAMETER_TYPES.add(PARM_HIERARCHY);
        ALL_PARAMETER_TYPES.add(PARM_INDEX);
        ALL_PARAMETER_TYPES.add(PARM_DISTANCE);
        ALL_PARAMETER_TYPES.add(PARM_OLAP_NUMERIC_EXPRESSION);
        ALL_PARAMETER_TYPES.add(PARM_OLAP_VALUE_EXPRESSION);
        ALL_PARAMETER_TYPES.add(PARM_OLAP_STRING_EXPRESSION);
        ALL_PARAMETER_TYPES.add(PARM_COUNT);
        ALL_PARAMETER_TYPES.add(PARM_PERCENTAGE);
        ALL_PARAMETER_TYPES.add(PARM_VALUE);
        ALL_PARAMETER_TYPES.add(PARM_MEMBER_NAME);
        ALL_PARAMETER_TYPES.add(PARM_START);
        ALL_PARAMETER_TYPES.add(PARM_PATTERN);
        ALL_PARAMETER_TYPES.add(PARM_LOGICAL);
        ALL_PARAMETER_TYPES.add(PARM_DELIMITER);
        ALL_PARAMETER_TYPES.add(THEN_CHAR);
        ALL_PARAMETER_TYPES.add(THEN_DATE);
        ALL_PARAMETER_TYPES.add(THEN_NUMERIC);
        ALL_PARAMETER_TYPES.add(THEN_TIME);
        ALL_PARAMETER_TYPES.add(THEN_TIMESTAMP);
        ALL_PARAMETER_TYPES.add(THEN_INTERVAL_YM);
        ALL_PARAMETER_TYPES.add(THEN_INTERVAL_DT);
        ALL_PARAMETER_TYPES.add(THEN_BOOL_EXPR);
    }
    
    /**
     * List&lt;ParameterType&gt; containing the values for all the possible <b>ParameterType</b> objects available for 
     * "when, then" expressions.
     */
    @SASScope("ALL")
    @SubjectToChange
    public final static List<ParameterType> WHENTHEN_TYPES = new ArrayList<ParameterType>();
    static {
        // isCompatibleWith uses membership in this list to pick the strict return-type rule, so a
        // new then_ type must be added here as well.
        WHENTHEN_TYPES.add(THEN_CHAR);
        WHENTHEN_TYPES.add(THEN_DATE);
        WHENTHEN_TYPES.add(THEN_NUMERIC);
        WHENTHEN_TYPES.add(THEN_TIME);
        WHENTHEN_TYPES.add(THEN_TIMESTAMP);
        WHENTHEN_TYPES.add(THEN_INTERVAL_YM);
        WHENTHEN_TYPES.add(THEN_INTERVAL_DT);
        WHENTHEN_TYPES.add(THEN_BOOL_EXPR);
    }
    
    /** Persistent internal form of this <b>ParameterType</b>. */
    private final String _persistentForm;
    /**
     * 0 means no specific expression type; isCompatibleWith never matches a plain expression or a
     * function return type on 0.
     */
    private final int _expressionType;
    /**
     * Loaded on first use and cached; not synchronized, so concurrent first calls may each load
     * it, with the same result.
     */
    private String _displayName;
    private String _description;

    /** Logger to use for logging messages for this class. */
    private static final Logger _logger = Logger.getLogger(ParameterType.class);    
    
    /**
     * Constructs a <b>ParameterType</b> with the specified data.
     *  
     * @param persistentForm String with the persistent form of this <b>ParameterType</b> object.
     * @param expressionType int with the expression type that corresponds to this <b>ParameterType</b> object.
     */
    private ParameterType(final String persistentForm, final int expressionType)
    {
        _persistentForm = persistentForm;
        _expressionType = expressionType;
        _displayName = null;
        _description = null;
        // Registers this instance while static fields are still being initialized, so the map must
        // be initialized first; it sits above the constants for that reason. A duplicate
        // persistent form would replace the earlier entry.
        ELEMENT_TO_OBJECT_MAP.put(persistentForm, this);
    }
    
    /**
     * Gets the String having the persistent form of this <b>ParameterType</b>.  This value is the
     * unique identifier of the <b>ParameterType</b>.
     * 
     * @return String with the persistent form of this <b>ParameterType</b> object.
     */
    @SASScope
    public String getPersistentForm()
    {
        return _persistentForm;
    }

    /**
     * Gets the <b>ParameterType</b> corresponding to the given persistent form.
     * 
     * @param persistentForm String with the persistent form of this <b>ParameterType</b> object.
     *  
     * @return a <b>ParameterType</b> object, or <b>null</b> if none matches.
     */
    @SASScope
    public static ParameterType fromPersistentForm(final String persistentForm)
    {
        ParameterType result = null;
        if (persistentForm != null)
        {
            // Returns null for unknown forms; lookup is exact and case-sensitive.
            result = ELEMENT_TO_OBJECT_MAP.get(persistentForm);            
        }
        return result;        
    }
    
    /**
     * Gets the String having the display name of this <b>ParameterType</b>.  This value is the
     * initial displayed value used when referring to a <b>ParameterType</b>.
     * 
     * @return String with the initial displayed value of this <b>ParameterType</b> object.
     */    
    @SASScope
    public String getDisplayName()
    {
        return getLabel();
    }

    /**
     * Gets the String having the display name of this <b>ParameterType</b>.  This value is the
     * initial displayed value used when referring to a <b>ParameterType</b>.
     * 
     * @return String with the initial displayed value of this <b>ParameterType</b> object.
     */    
    @SASScope("ALL")
    @SubjectToChange
	public String getLabel()
	{
		if (_displayName == null)
		{
			// The resource key is the persistent form plus a suffix, e.g.
			// "parm_char.displayName.txt".
			_displayName = IQMetadataResourceBundle.getStringResource(_persistentForm + ".displayName.txt");
		}
		return _displayName;
	}
    
    /**
     * Gets the String having the description of this <b>ParameterType</b>.
     * 
     * @return String with the description of this <b>ParameterType</b> object.
     */    
    @SASScope("ALL")
    @SubjectToChange
	public String getDescription()
	{
		if (_description == null)
		{
			// Same lookup and caching as getLabel, with the key
			// "<persistentForm>.description.txt".
			_description = IQMetadataResourceBundle.getStringResource(_persistentForm + ".description.txt");
		}
		return _description;
	}

    /**
     * Gets the expression type of this <b>ParameterType</b>.
     * 
     * @return int with the expression type corresponding to this <b>ParameterType</b> object.
     */ 
    @SASScope("ALL")
    @SubjectToChange
    public int toExpressionType()
    {
        return _expressionType;
    }
    

    /**
     * Indicates if this <b>ParameterType</b> is compatible with an expression.
     *
     * @param expr the expression to be tested.
     *
     * @return <b>true</b> if the expression is compatible with this <b>ParameterType</b>; <b>false</b> otherwise.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isCompatibleWith(final ExpressionInterface expr)
    {
        /*
         * WHEN THEN types only match function calls that return exactly that type.
         * An expression type of 0 matches no specific expression type.
         */
        boolean result = false;
        // Membership in WHENTHEN_TYPES is an identity-style check that holds only for the then_
        // constants.
        if (WHENTHEN_TYPES.contains(this))
        {
            if (expr instanceof FunctionCall)
            {
                FunctionCall call = (FunctionCall) expr;
                FunctionSignature fs = call.getFunctionSignature();

                if (fs == null)
                {
                    result = false;
                }
                else
                {
                    ParameterType retParmType = fs.getReturnType();
                    // A WHEN THEN type matches only a function whose declared return type is this
                    // exact instance; a shared expression type does not suffice.
                    if (retParmType == this)
                        result = true;
                    else
                        result = false;
                }
            }
            else
            {
                // only function calls are compatible with WHEN THEN types
                result = false;
            }
        }
        else
        {
            if (expr instanceof FunctionCall)
            {
                // verify the function's return type matches this type
                FunctionCall call = (FunctionCall) expr;
                FunctionSignature fs = call.getFunctionSignature();

                if (fs == null)
                {
                    result = false;
                }
                else
                {
                    ParameterType retParmType = fs.getReturnType();
                    // Functions without a declared return type fall back to comparing expression
                    // types, so on 0 a call can still match a type-0 parameter.
                    if (retParmType == null)
                    {
                        // no declared return type: compare the expression types
                        result = _expressionType == expr.getExpressionType();
                    }
                    else
                    {
                        if (this.equals(retParmType))
                            result = true;
                        else
                        {
                            // A function returning a WHEN THEN type never satisfies an ordinary
                            // parameter, even parm_any.
                            if (WHENTHEN_TYPES.contains(retParmType))
                                result = false;
                            else if (_persistentForm.equals(STR_ANY))
                                result = true;
                            else
                            {
                                // compare the expression type
                                int retParmTypeExpType = retParmType.toExpressionType();

                                // Two different types that both have expression type 0 never match
                                // each other, e.g. parm_member and parm_level.
                                if ((retParmTypeExpType == 0) || (_expressionType == 0))
                                    result = false;
                                else
                                    result = _expressionType == retParmTypeExpType;
                            }
                        }
                    }
                }
            }
            else if ((_expressionType != 0) && (expr != null))
            {
                // just compare expression types
                result = _expressionType == expr.getExpressionType();
            }
            else
            {
                // parm_any accepts any non-function expression, including null, since this branch
                // is reached with expr null too.
                if (_persistentForm.equals(STR_ANY))
                    return true;
                // specifically check for single char literal
                if (expr instanceof StringExpression)
                {
                    try
                    {
                        String value = ((StringExpression) expr).getText();

                        if (value != null)
                        {
                            // Only parm_anyChar1Literal accepts a one-character literal; any other
                            // type-0 parameter rejects it, e.g. "x" is accepted, "xy" is not.
                            if ((value.length() == 1) && (_persistentForm.equals(STR_ANY_CHAR1_LITERAL)))
                                result = true;
                            else
                                result = false;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    catch (MetadataException e)
                    {
                        result = false;
                    }
                }
                else if (expr instanceof ConstantExpression)
                {
                    String value = ((ConstantExpression) expr).getValue();

                    if (value != null)
                    {
                        if ((value.length() == 1) && (_persistentForm.equals(STR_ANY_CHAR1_LITERAL)))
                            result = true;
                        else
                            result = false;
                    }
                    else
                    {
                        result = false;
                    }
                }
                else
                {
                    // Other expressions, including null, are never compatible with the remaining
                    // type-0 parameters.
                    result = false;
                }
            }
        }

        return result;
    }
    
    /**
     * Reads and validates the XML for the ParmType elements with respect to the
     * persistent form list.
     * If the element or the value is not found in the canonical list a debug message is
     * logged.
     *
     * @param parmListElement the element of the main "parmList".
     */
    @SASScope
    public static void read(final Element parmListElement) 
    {
    	// Constant that shows the parameter type tag name
		final String tagParameterType = "ParmType";
    	// Constant that shows the parameter type id attribute
		final String parmID = "parmId";

		// Only direct child elements are checked; this method validates and logs but registers
		// nothing and changes no state.
		final List<Element> elements = getSubelements(parmListElement);
		
        final int count = elements.size();
        for (int index = 0; index < count; index++) {
            final Element element = elements.get(index);
            final String tagName = element.getTagName();
            if (tagName.equals(tagParameterType)) {
                // A missing attribute yields an empty id, which is not a registered form and is
                // logged as invalid.
                final String id = element.getAttribute(parmID);
                final ParameterType parm = ParameterType.fromPersistentForm(id);
                if (parm == null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("invalid parameter type " + id);
                    }
                    continue;
                }
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("invalid xml tag " + tagName);
                }
                continue;
            }
        }
    }
    
    /**
     * Returns a String representation of this <b>ParameterType</b>.
     * 
     * @return a String representing this <b>ParameterType</b>.
     */
    @SASScope
    @Override
	public String toString()
	{
		// Returns the localized label, not the persistent form; use getPersistentForm for lookup
		// or storage.
		return getLabel();
	}
}
