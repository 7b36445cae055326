package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * This class defines the type of parameter, whether the parameter is varying, the
 * separator and an optional list of constrained values.
 */
@SASScope("ALL")
@SubjectToChange
@Immutable
public final class Parameter {

    /**
     * Never null for the shared instances; isCompatibleWith and toString dereference it without a
     * check.
     */
    private final ParameterType _type; 

    /** indicates if the parameter is a varying list */
    private final boolean _isVarying;

    /**
     * Kept as given, so it may be null or empty; getParameter only treats an exact "," as the
     * common separator.
     */
    private final String _separator;

    /**
     * May be null; stored as passed, while getEnumerationList hands out a fresh list each call so
     * callers cannot reorder or extend it.
     */
    private final List<ExpressionInterface> _enumList;

    /*
      Shared instances for the common case of a non-varying parameter with a
      "," separator and no enumeration list.
    */          

    private static final Parameter PARAMETER_OLAP_NUMERIC_SIMPLE = new Parameter(ParameterType.PARM_OLAP_NUMERIC_EXPRESSION, false, ",", null);
    /**
     * Shared instances store the "," separator, matching the only request for which getParameter
     * returns them.
     */
    private static final Parameter PARAMETER_NUMERIC_SIMPLE = new Parameter(ParameterType.PARM_NUMERIC, false, ",", null);
    private static final Parameter PARAMETER_CHAR_SIMPLE = new Parameter(ParameterType.PARM_CHAR, false, ",", null);
    private static final Parameter PARAMETER_SET_SIMPLE = new Parameter(ParameterType.PARM_SET, false, ",", null);
    private static final Parameter PARAMETER_TIMESTAMP_SIMPLE = new Parameter(ParameterType.PARM_TIMESTAMP, false, ",", null);
    private static final Parameter PARAMETER_DATE_SIMPLE = new Parameter(ParameterType.PARM_DATE, false, ",", null);
    private static final Parameter PARAMETER_TIME_SIMPLE = new Parameter(ParameterType.PARM_TIME, false, ",", null);
    private static final Parameter PARAMETER_MEMBER_SIMPLE = new Parameter(ParameterType.PARM_MEMBER, false, ",", null);   
    
    /**
     * Constructs a new <b>Parameter</b> with the given data.
     *
     * @param myType the type of the parameter.
     * @param isVarying <b>true</b> if the parameter is a varying list; <b>false</b> otherwise.
     * @param separator the string representative of the separator that indicates how the parameter's argument list is formatted.
     * @param enumList List&lt;ExpressionInterface&gt; possible values for the parameter if it is an enumeration[of strings] or <b>null</b>.
     */
    Parameter(final ParameterType myType, final boolean isVarying, final String separator, final List<ExpressionInterface> enumList) {
        // No defensive copy is made of enumList, so the caller should not modify the list after
        // handing it over.
        _type = myType;
        _isVarying = isVarying;
        _separator = separator;
        _enumList = enumList;
    }

    /**
     * Returns one shared instance per listed type for non-varying, comma-separated, unenumerated
     * parameters; callers must not rely on getting distinct objects.
     */
    static Parameter getParameter(final ParameterType myType, final boolean isVarying, final String separator, final List<ExpressionInterface> enumList) {
        // Only an exact "," separator counts as the shared-instance separator; null, "" or any
        // other text leaves charSep at 'X' and always yields a new instance.
        char charSep = 'X';
        if (",".equals(separator))
            charSep = ',';
        
        // common cases share a cached instance
        if (myType == ParameterType.PARM_OLAP_NUMERIC_EXPRESSION  &&
            isVarying == false  &&
            charSep == ',' && 
            enumList == null)
        {
            return PARAMETER_OLAP_NUMERIC_SIMPLE;
        }
        else if (myType == ParameterType.PARM_NUMERIC &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_NUMERIC_SIMPLE;
        }
        else if (myType == ParameterType.PARM_CHAR &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_CHAR_SIMPLE;
        }
        else if (myType == ParameterType.PARM_SET &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_SET_SIMPLE;
        }
        else if (myType == ParameterType.PARM_TIMESTAMP &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_TIMESTAMP_SIMPLE;
        }
        else if (myType == ParameterType.PARM_DATE &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_DATE_SIMPLE;
        }
        else if (myType == ParameterType.PARM_TIME &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_TIME_SIMPLE;
        }        
        else if (myType == ParameterType.PARM_MEMBER &&
                 isVarying == false &&
                 charSep == ',' &&
                 enumList == null)
        {
            return PARAMETER_MEMBER_SIMPLE;
        }
        else {
            // Any varying parameter, non-comma separator, non-null enumeration list (even an empty
            // one) or type without a shared instance lands here.
            return new Parameter(myType, isVarying, separator, enumList);
        }
    }
    
    /**
     * Gets the type of this <b>Parameter</b>.
     *
     * @return the <b>ParameterType</b> indicating the type of this <b>Parameter</b>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public ParameterType getType() {
        return _type;
    }

    /**
     * Gets indicator that this <b>Parameter</b> is a "varying" <b>Parameter</b>.
     *
     * @return <b>true</b> if this <b>Parameter</b> is a "varying" parameter; <b>false</b> otherwise.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isVarying() {
        return _isVarying;
    }

    /**
     * Gets the separator for this <b>Parameter</b>.
     *
     * @return the String indicating the separator for this <b>Parameter</b>.
     */
    @SASScope
    public String getSeparator() {
        return _separator;
    }

    /**
     * Indicates if this object describes an enumerated Parameter.
     *
     * @return <b>true</b> if this object describes an enumerated <b>Parameter</b>; <b>false</b> otherwise.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isEnumerated() {
        return (_type == ParameterType.PARM_ENUMERATION);
    }

    /**
     * Gets the List of string-based expressions if this <b>Parameter</b> is an enumeration.  Note this list is a copy 
     * and not the internally managed list.  The members of the list are not a copy however.
     *
     * @return the List of string-based expressions that can be used as a parameter.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<ExpressionInterface> getEnumerationList() {
        // An absent list is reported as an empty list, so callers cannot tell null from empty.
        return (_enumList == null) ? new ArrayList<ExpressionInterface>(0) : new ArrayList<ExpressionInterface>(_enumList);
    }

    /**
     * Indicates if an ExpressionInterface is compatible with this Parameter.
     * The expression must be compatible with the parameter's type. If enumerates are defined
     * and the expression is of expression type 10, its text must be one of them.
     *
     * @param expr the ExpressionInterface to compare for compatibility.
     *
     * @return <b>true</b> if the given expression is compatible with this <b>Parameter</b>; <b>false</b> otherwise.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isCompatibleWith(final ExpressionInterface expr) {
        // An expression is considered compatible with this Parameter when
        //   compat(expr, parm, enumeration)
        //   let myType=the parameterType
		//   let exprType=the type of the expression expr
        //   if (expr==null) return false
        //   if (not compatibleWith(exprType, myType) return false
        //   if enumeration=null return true
        //   if defined, there is an enumeration which in its evaluated text must be exactly
		//     the text of expr

		if (expr == null)
			return false;

        // The type check runs first; the enumeration can only narrow a compatible result, never
        // widen it.
        boolean compat = _type.isCompatibleWith(expr);
        if ((_enumList != null) && (!_enumList.isEmpty()) && compat)
        {
            // the enumeration list is only checked for expressions of type 10
            final int argType = expr.getExpressionType();
            // Only expressions of type 10 are checked against the enumeration; other compatible
            // types pass without matching any value.
            if (argType  == 10)
            {
                final StringExpressionUtil util = StringExpressionUtil.getInstance();
                try
                {
				    // If the argument's text cannot be read, the whole check fails even though the
				    // type matched.
				    String argText = util.getText(expr);

				    // the argument must match one of the enumerated values
				    compat = false;
				    
				    //  search through the enumerated values
				    for (int i = 0 ; i < _enumList.size() && !compat ; i++) {

					    // Null entries and entries whose text cannot be read are skipped; the loop
					    // stops at the first exact, case-sensitive text match.
					    final ExpressionInterface enumExpr = _enumList.get(i);
                        if (enumExpr == null)
                            continue;

					    String enumText;
					    try {
						    enumText = util.getText(enumExpr);
						    if (enumText.equals(argText)) {
							    compat = true;
						    }
					    }
					    catch (MetadataException e) {
						    // if the expression cannot be expressed as text 
						    // it cannot be compared 
						    continue; 
					    }
				    }
                } catch (MetadataException e1) {
                    // the argument cannot be expressed as text
                    return false;
                }
            }
        }

        // With a null or empty enumeration list this is the plain type compatibility result.
        return compat;
    }
    
    /**
     * Gives a property string for this <b>Parameter</b>.  If this is an enumeration, the string
     * lists the values.
     *
     * @return the String for this <b>Parameter</b>.
     */
    @SASScope
    @Override
    public String toString() {
        String result = null;
        // An enumeration type with no values falls back to the type's label, as does any
        // non-enumeration type.
        if (isEnumerated() && _enumList != null && !_enumList.isEmpty()) {
            final StringBuffer enumStr = new StringBuffer();

            //  list the enumerated values
            final StringExpressionUtil util = StringExpressionUtil.getInstance();
            boolean first = true;
            for (ExpressionInterface expr : _enumList) {
                if (first) {
                    first = false;
                }
                else {
                    // Values are joined with '|', e.g. three entries "A", "B", "C" give "A|B|C".
                    enumStr.append('|');
                }

                String text;
                try {
                    text = util.getText(expr);
                    enumStr.append(text);
                }
                catch (MetadataException e) {
                    // if the expression cannot be expressed as text
                    // the error message is shown instead
                    enumStr.append(e.getMessage());
                    // An entry that cannot be read as text shows its error message in place of the
                    // value, keeping the '|' positions aligned.
                    continue;
                }

            }
            result = enumStr.substring(0);
        }
        else {
            result = _type.toString();
        }
        return result;
    }
}
