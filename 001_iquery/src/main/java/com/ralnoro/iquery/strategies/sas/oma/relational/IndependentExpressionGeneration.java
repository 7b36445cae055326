package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates once the expressions of a query that depend on no row: relative time values and
 * calls of independently evaluatable functions whose arguments are constants. Each such
 * expression is computed in a DATA _NULL_ step before the query into a macro variable, and the
 * query refers to the macro variable instead of repeating the expression.
 */
public class IndependentExpressionGeneration
{
    private static final Logger _logger = Logger.getLogger(IndependentExpressionGeneration.class);

    /** Prefix of the macro variables holding the values. */
    private static final String VARIABLE_PREFIX = "_IQEXPR";

    /** Code of each expression by macro variable name, in the order they were mapped. */
    private final Map<String, String> _codeByVariable = new LinkedHashMap<String, String>();

    /** Macro variable name by code, so the same code maps to the same variable. */
    private final Map<String, String> _variableByCode = new LinkedHashMap<String, String>();

    /**
     * Tells whether an expression depends on no row and may be computed once.
     *
     * @param expression the expression.
     * @return true for a relative time value or a call of an independently evaluatable function
     *         whose arguments are all independent.
     */
    public boolean isReplaceable(ExpressionInterface expression)
    {
        if (expression instanceof AbstractRelativeTimeValueExpression)
        {
            return true;
        }
        if (expression instanceof FunctionCall)
        {
            FunctionCall call = (FunctionCall) expression;
            Function function = call.getFunction();
            if (function == null || !function.isIndependentlyEvaluatable())
            {
                return false;
            }
            List<ExpressionInterface> arguments = call.getArguments();
            // A call with no argument list has nothing that varies by row, so it is replaceable.
            if (arguments != null)
            {
                for (ExpressionInterface argument : arguments)
                {
                    if (!isIndependent(argument))
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Tells whether an argument depends on no row.
     */
    private boolean isIndependent(ExpressionInterface argument)
    {
        // A data item is read from the row, and a missing argument is not treated as a constant.
        if (argument == null || argument instanceof DataItem)
        {
            return false;
        }
        if (argument instanceof ConstantExpression || argument instanceof StringExpression)
        {
            return true;
        }
        // A nested call counts as independent only if it could itself be replaced, so whole trees
        // of constant calls qualify.
        return isReplaceable(argument);
    }

    /**
     * Tells whether some code is already the reference to a mapped expression.
     *
     * @param sql the code.
     * @return true when the code is the reference of a macro variable of this generator.
     */
    public boolean isMappedTo(String sql)
    {
        if (sql == null)
        {
            return false;
        }
        String trimmed = sql.trim();
        // A reference is "&" followed by the variable name. Surrounding blanks are ignored, and a
        // reference to a macro variable not made here gives false.
        return trimmed.startsWith("&") && _codeByVariable.containsKey(trimmed.substring(1));
    }

    /**
     * Maps the code of an expression to a macro variable and returns the reference to it. The same
     * code always maps to the same variable.
     *
     * @param expression the expression the code was made from.
     * @param sql the code computing the value.
     * @return the macro variable reference that replaces the code in the query.
     */
    public String addMapping(ExpressionInterface expression, String sql)
    {
        // The lookup is by the exact code text, so two expressions whose code differs only in
        // spacing get two variables.
        String variable = _variableByCode.get(sql);
        if (variable == null)
        {
            // Names are numbered from one by the count of mappings, so the first code gets
            // _IQEXPR1 and the second _IQEXPR2. Entries are removed only by clear, which empties
            // both maps, so size plus one is always a name not yet used.
            variable = VARIABLE_PREFIX + (_codeByVariable.size() + 1);
            _codeByVariable.put(variable, sql);
            _variableByCode.put(sql, variable);
            if (_logger.isDebugEnabled())
            {
                _logger.debug("mapping " + expression + " to &" + variable + " = " + sql);
            }
        }
        return "&" + variable;
    }

    /**
     * Tells whether any expression was mapped.
     *
     * @return true when there is code to generate.
     */
    public boolean hasMappings()
    {
        return !_codeByVariable.isEmpty();
    }

    /**
     * Gets the names of the macro variables, in mapping order.
     *
     * @return the variable names.
     */
    public List<String> getVariableNames()
    {
        // This is a copy, so callers cannot change the mappings through it.
        return new ArrayList<String>(_codeByVariable.keySet());
    }

    /**
     * Generates the DATA _NULL_ step that computes every mapped expression into its macro
     * variable; it must run before the query.
     *
     * @return the code, or an empty string when nothing was mapped.
     */
    public String generateCode()
    {
        // An empty string lets the caller append the result without checking hasMappings first.
        if (_codeByVariable.isEmpty())
        {
            return "";
        }
        StringBuffer code = new StringBuffer("data _null_;\n");
        for (Iterator<Map.Entry<String, String>> iter = _codeByVariable.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry<String, String> entry = iter.next();
            // The code is put in as written, so it must be a valid DATA step expression. One CALL
            // SYMPUTX is written per variable, in mapping order.
            code.append("   call symputx('").append(entry.getKey()).append("', ").append(entry.getValue()).append(");\n");
        }
        code.append("run;\n");
        return code.toString();
    }

    /**
     * Forgets every mapping.
     */
    public void clear()
    {
        _codeByVariable.clear();
        // Both maps are cleared together so numbering and reuse restart consistently.
        _variableByCode.clear();
    }
}
