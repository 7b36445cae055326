package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Turns a rank step into MDX for the step manager: the current set wrapped in a Top or Bottom
 * Count, Percent or Sum call over the rank names of the step (a tuple when there are several),
 * or over the current measure when it has none. Bad settings are logged and leave the set as it
 * was.
 */
public class RankFilter
{
    private static final Logger _logger = Logger.getLogger(RankFilter.class);

    /**
     * These are indexed by rank order and type: order 0 is Top and 1 is Bottom, type 0 is Count, 1
     * Percent and 2 Sum, so order 1 with type 2 gives BottomSum.
     */
    private static final String[] ORDERS = { "Top", "Bottom" };
    private static final String[] TYPES = { "Count", "Percent", "Sum" };

    private RankFilter()
    {
    }

    /**
     * Writes the set of a rank step.
     *
     * @param currentMDXExpression the set ranked.
     * @param step the step.
     * @return the MDX set.
     */
    public static String getMDXExpression(String currentMDXExpression, DataItemRankFilter step)
    {
        int order = step.getRankOrder();
        int type = step.getRankType();
        // An index out of range would throw when the arrays are read below; instead it is logged
        // and the set is left unranked.
        if (order < 0 || order >= ORDERS.length || type < 0 || type >= TYPES.length)
        {
            _logger.error("Rank order " + order + " or type " + type + " is not known; the set is not ranked");
            return currentMDXExpression;
        }
        // Only type 0, Count, can include ties; they are written as a trailing TRUE argument
        // below.
        if (step.isIncludeTies() && type != 0)
        {
            _logger.error("Ties can only be included in a count rank; the set is not ranked");
            return currentMDXExpression;
        }
        List<String> names = new ArrayList<String>();
        String[] rankNames = step.getbyRankNames();
        // A non-null names array, even an empty one, takes precedence: the qualifiers are read
        // only when it is null.
        if (rankNames != null)
        {
            // Names are read up to the first null entry; any entries after it are ignored.
            for (int i = 0; i < rankNames.length && rankNames[i] != null; i++)
            {
                names.add(rankNames[i]);
            }
        }
        else if (step.getRankQualifiers() != null)
        {
            for (Iterator iter = step.getRankQualifiers().iterator(); iter.hasNext();)
            {
                try
                {
                    // No data selection is given, so a prompt qualifier gets no answer from
                    // selection values. A qualifier that fails is dropped, and the others still
                    // rank.
                    names.add(OLAPStepMDXUtil.operand((ExpressionInterface) iter.next(), null));
                }
                catch (GenerationException e)
                {
                    _logger.error("A rank qualifier cannot be written and is left out", e);
                }
            }
        }
        // For example, order 0, type 0 and value 10 give TopCount({set}, 10, [Measures].[Sales]);
        // the value is written as the step gives it.
        StringBuilder mdx = new StringBuilder(ORDERS[order]).append(TYPES[type]).append("({")
            .append(currentMDXExpression).append("}, ").append(step.getValue()).append(", ");
        if (names.isEmpty())
        {
            // With no names, the set is ranked by whichever measure is current.
            mdx.append("[Measures].CURRENTMEMBER");
        }
        else if (names.size() == 1)
        {
            mdx.append(names.get(0));
        }
        else
        {
            mdx.append("(");
            for (int i = 0; i < names.size(); i++)
            {
                mdx.append(i == 0 ? "" : ", ").append(names.get(i));
            }
            mdx.append(")");
        }
        if (step.isIncludeTies())
        {
            mdx.append(", TRUE");
        }
        return mdx.append(")").toString();
    }
}
