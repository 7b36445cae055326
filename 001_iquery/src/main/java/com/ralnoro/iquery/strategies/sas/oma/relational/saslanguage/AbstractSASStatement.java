package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Base of the SAS language steps (DATA steps and procedures) that read a base table made by an
 * earlier step. A step appends its code to a buffer when it is prepared and writes that buffer.
 */
public abstract class AbstractSASStatement extends SQLComponentAbstract
{
    /**
     * The code of the step, filled by prepareSQL.
     */
    protected StringBuffer _stringBuff = new StringBuffer();

    /**
     * The name of the table the step reads.
     */
    protected String _baseTableName;

    /**
     * Creates a step reading a base table for a data selection.
     *
     * @param dataSelection the data selection the code is generated for.
     * @param baseTableName the table the step reads.
     * @throws GenerationException if the data selection is missing.
     */
    public AbstractSASStatement(DataSelection dataSelection, String baseTableName) throws GenerationException
    {
        // A missing data selection is refused at construction; the base table name is not checked
        // and may be null.
        if (dataSelection == null)
        {
            throw new GenerationException("A SAS statement needs a data selection");
        }
        _dataSelection = dataSelection;
        _baseTableName = baseTableName;
    }

    /**
     * Gets the name of the table the step reads.
     *
     * @return the base table name.
     */
    public String getBaseTableName()
    {
        return _baseTableName;
    }

    /**
     * Writes the code appended by prepareSQL.
     */
    @Override
    public String writeSQL()
    {
        // Gives an empty string until prepareSQL has appended code; this class never clears the
        // buffer, so anything appended stays.
        return _stringBuff.toString();
    }

    /**
     * Gets a message of the data services resource bundle.
     *
     * @param key the key of the message.
     * @param args the arguments of the message.
     * @return the message formatter.
     */
    protected static MessageFormatter getMessageFormatter(String key, Object[] args)
    {
        return IQDataServicesResourceBundle.getMessageFormatter(key, args);
    }
}
