package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * Base class of the expressions of the metadata model (constants, function calls, conditions,
 * OLAP and time expressions): model items that have an expression type and can be written,
 * read, cloned and checked like the other model items.
 */
public abstract class AbstractExpression extends AbstractModelItem implements ExpressionInterface
{
    /**
     * Creates the expression.
     */
    protected AbstractExpression()
    {
        super();
    }

    /**
     * Adds a reason to a list when a subexpression that the expression needs is not set.
     * @param reasons the list of reasons the expression cannot be used
     * @param subexpression the subexpression
     * @param messageKey the key of the message that tells which subexpression is missing
     */
    protected void nullSubexpressionNotAllowed(List reasons, ExpressionInterface subexpression, String messageKey)
    {
        // Nothing is added for a subexpression that is set, so a check can call this once for each
        // required subexpression and collect every missing one in one pass.
        if (subexpression == null) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
                Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, messageKey, new Object[0]));
        }
    }

    /**
     * Clones the expression; the subclasses copy what they reference.
     * @return the clone
     * @throws CloneNotSupportedException if it cannot be cloned
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Nothing is copied here beyond what the superclass clone does. Subclasses that hold
        // subexpressions copy them in their own override.
        return super.clone();
    }
}
