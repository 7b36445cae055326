package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;

import org.apache.log4j.Logger;

/**
 * The totals of one axis (role) of an OLAP query in MDX: when the query totals the axis, the
 * members of a set are given their parents, the total members, before them when totals are at the
 * top or left and after them otherwise.
 */
public class BusinessQueryTotal
{
    private static final Logger _logger = Logger.getLogger(BusinessQueryTotal.class);

    /** Total type of an axis that is not totalled. */
    private static final String TOTAL_NONE = "TOTAL_NONE";

    private final DataSelection _dataSelection;
    private final Role _role;

    /**
     * Creates the totals of an axis of a query.
     *
     * @param dataSelection the query.
     * @param role the axis.
     */
    public BusinessQueryTotal(DataSelection dataSelection, Role role)
    {
        _dataSelection = dataSelection;
        _role = role;
    }

    /**
     * Tells whether the query totals the axis.
     *
     * @return true when the axis has a total type other than none.
     */
    public boolean isTotalled()
    {
        // Without a query or an axis nothing is totalled, so generateAddParents returns the set
        // unchanged.
        if (_dataSelection == null || _role == null)
        {
            return false;
        }
        String totalType = _dataSelection.getTotalType(_role);
        // A null or empty total type counts as not totalled, and none is matched ignoring case, so
        // "total_none" is also not totalled.
        return totalType != null && totalType.length() > 0 && !TOTAL_NONE.equalsIgnoreCase(totalType);
    }

    /**
     * Tells whether the totals come before the members they total.
     *
     * @return true when totals are at the top or left.
     */
    public boolean isTotalFirst()
    {
        return _dataSelection != null
            && _dataSelection.getTotalLocation() == BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT;
    }

    /**
     * Adds the parents of the members of a set, when the axis is totalled.
     *
     * @param currentExpression the set.
     * @param forceParentsFirst true to put the parents first whatever the total location.
     * @return AddParents({set}, PRE|POST), or the set itself when the axis is not totalled.
     */
    public String generateAddParents(String currentExpression, boolean forceParentsFirst)
    {
        if (!isTotalled())
        {
            // The guard skips building the message when debug logging is off.
            if (_logger.isDebugEnabled())
            {
                _logger.debug("No parents added: the " + _role + " axis is not totalled");
            }
            return currentExpression;
        }
        // forceParentsFirst overrides the total location. With the set "[Geo].[City].MEMBERS" and
        // totals at the bottom, this gives "AddParents({[Geo].[City].MEMBERS}, POST)".
        String position = (forceParentsFirst || isTotalFirst()) ? "PRE" : "POST";
        return "AddParents({" + currentExpression + "}, " + position + ")";
    }
}
