package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

/**
 * A select column of SAS SQL: the declaration of a data item, with AS alias, LABEL= and FORMAT=.
 */
public class SQLSASColumn extends SQLColumnAbstract
{
    /**
     * Creates the column of a data item.
     *
     * @param dataItem the data item.
     */
    public SQLSASColumn(DataItem dataItem)
    {
        super(dataItem);
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        SQLExpressionAbstract writer = getSQLFactory().createSQLExpression();
        shareContextWith(writer);
        // The writer shares this column's context, so the declaration names tables the same way
        // the FROM clause does.
        _columnSQL = writer.generateDataItemSelectSQL(_dataItem, null);
    }
}
