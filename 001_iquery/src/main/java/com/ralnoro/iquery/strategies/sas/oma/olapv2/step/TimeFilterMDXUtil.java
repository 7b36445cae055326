package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

/**
 * The parts the time filters share: the text of a level, member or number of periods given as an
 * expression (a constant, a string or a prompt answered in the model) or as plain text.
 */
final class TimeFilterMDXUtil
{
    private TimeFilterMDXUtil()
    {
    }

    /**
     * Gets the text of a value.
     *
     * @param expression the value as an expression, may be null.
     * @param text the value as text, used when there is no expression.
     * @param model the model whose prompt values answer a prompt, may be null.
     * @return the text.
     * @throws GenerationException if there is no value or a prompt cannot be answered.
     */
    static String valueOf(ExpressionInterface expression, String text, BusinessModel model) throws GenerationException
    {
        String value = null;
        if (expression != null)
        {
            // Only a DataSelection carries the prompt values; any other model, or null, passes
            // null.
            DataSelection dataSelection = (model instanceof DataSelection) ? (DataSelection) model : null;
            value = MDXGenerationUtil.getExpressionValue(expression, dataSelection);
        }
        // A blank expression value falls back to the text, so the expression wins only when it
        // yields non-blank text.
        if (value == null || value.trim().length() == 0)
        {
            value = text;
        }
        if (value == null || value.trim().length() == 0)
        {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("TimeFilter.getMDXExpression.NoValue.txt"));
        }
        // Surrounding blanks are trimmed off, so they never reach the MDX.
        return value.trim();
    }

    /**
     * Gets a number of periods.
     *
     * @param periods the periods as an expression, may be null.
     * @param nPeriods the periods as a constant.
     * @param model the model whose prompt values answer a prompt, may be null.
     * @return the number of periods, at least 1.
     * @throws GenerationException if the periods are not a number.
     */
    static int periodsOf(ExpressionInterface periods, int nPeriods, BusinessModel model) throws GenerationException
    {
        int count = nPeriods;
        if (periods != null)
        {
            // The constant is passed as the fallback text, so a blank expression value still
            // yields nPeriods.
            String text = valueOf(periods, Integer.toString(nPeriods), model);
            try
            {
                count = Integer.parseInt(text.trim());
            }
            catch (NumberFormatException e)
            {
                throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("TimeFilter.getMDXExpression.BadPeriods.txt"));
            }
        }
        // Zero or negative counts become 1, so HEAD and TAIL ask for at least one member and LAG
        // or LEAD never gets a negative offset.
        return Math.max(count, 1);
    }

    /**
     * Tells whether a search direction goes back in time.
     *
     * @param searchDirection FORWARD or BACKWARD; anything else counts as BACKWARD.
     * @return true for BACKWARD.
     */
    static boolean isBackward(String searchDirection)
    {
        // The match is exact. Null, "forward" in lower case and any other text all count as
        // backward.
        return !"FORWARD".equals(searchDirection);
    }

    /**
     * Writes the members of a level, the first or last n of them.
     */
    static String firstLastPeriods(String level, int periods, boolean backward)
    {
        return (backward ? "TAIL(" : "HEAD(") + level + ".MEMBERS, " + periods + ")";
    }

    /**
     * Writes n periods from a member: the member and the n-1 periods before it, or after it.
     */
    static String nPeriods(String member, int periods, boolean backward)
    {
        if (backward)
        {
            // Both ends are included, so the set has periods members. Member M with 3 periods
            // gives "{M.LAG(2) : M}", and 1 period gives "{M.LAG(0) : M}", the member alone.
            return "{" + member + ".LAG(" + (periods - 1) + ") : " + member + "}";
        }
        return "{" + member + " : " + member + ".LEAD(" + (periods - 1) + ")}";
    }

    /**
     * Writes a member and the members at the same place in the n periods of a level before or
     * after it, oldest first.
     */
    static String nParallelPeriods(String level, String member, int periods, boolean backward)
    {
        StringBuilder mdx = new StringBuilder("{");
        if (backward)
        {
            // Counting down keeps the oldest first. Backward with 2 periods gives
            // "{PARALLELPERIOD(L, 2, M), PARALLELPERIOD(L, 1, M), M}", so periods + 1 members, one
            // more than nPeriods.
            for (int i = periods; i >= 1; i--)
            {
                mdx.append("PARALLELPERIOD(").append(level).append(", ").append(i).append(", ").append(member).append("), ");
            }
            mdx.append(member);
        }
        else
        {
            mdx.append(member);
            // Forward uses negative lags after the member. With 2 periods this gives "{M,
            // PARALLELPERIOD(L, -1, M), PARALLELPERIOD(L, -2, M)}".
            for (int i = 1; i <= periods; i++)
            {
                mdx.append(", PARALLELPERIOD(").append(level).append(", -").append(i).append(", ").append(member).append(")");
            }
        }
        return mdx.append("}").toString();
    }

    /**
     * Writes the members from a start member to an end member.
     */
    static String range(String start, String end)
    {
        return "{" + start + " : " + end + "}";
    }
}
