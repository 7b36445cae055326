package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

/**
 * The SAS SQL writer of expressions. Used as a component it writes one expression, given with
 * its generation mode (1 declaration, 2 reference, 3 short declaration); most callers use its
 * generate methods directly.
 */
public class SQLSASExpression extends SQLExpressionAbstract
{
    private ExpressionInterface _expression;
    /**
     * Mode 2 (reference) is used when no mode is given.
     */
    private int _declareOrReference = 2;
    private String _expressionSQL = "";

    /**
     * Creates a writer with no expression of its own.
     */
    public SQLSASExpression()
    {
    }

    /**
     * Creates a writer of one expression.
     *
     * @param expression the expression to write.
     * @param declareOrReference 1 declaration, 2 reference, 3 short declaration.
     */
    public SQLSASExpression(ExpressionInterface expression, int declareOrReference)
    {
        _expression = expression;
        _declareOrReference = declareOrReference;
    }

    /**
     * Sets the expression written by this component.
     *
     * @param expression the expression to write.
     * @param declareOrReference 1 declaration, 2 reference, 3 short declaration.
     */
    public void setExpression(ExpressionInterface expression, int declareOrReference)
    {
        _expression = expression;
        _declareOrReference = declareOrReference;
    }

    /**
     * Writes the expression of this component, if it has one.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        // With no expression the component writes an empty string instead of calling the writer.
        _expressionSQL = (_expression == null) ? "" : generateExpressionSQL(_expression, _declareOrReference, null);
    }

    @Override
    public String writeSQL()
    {
        // Empty until prepareSQL runs. setExpression does not rewrite it, so prepare again after
        // changing the expression.
        return _expressionSQL;
    }
}
