package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

import java.util.Iterator;
import java.util.List;

/**
 * Base of every piece of generated code: a SQL clause, a whole SQL statement, a DATA step, a
 * PROC step or plain text. A component is first prepared (prepareSQL), which works out
 * everything it will write from the data selection, the data selection processor, the SQL
 * factory and the join generator it was given; it is then written (writeSQL), which only
 * returns the text worked out before.
 */
public abstract class SQLComponentAbstract
{
    /**
     * The data selection the code is generated for.
     */
    protected DataSelection _dataSelection;

    /**
     * The processor that holds the state of the whole generation (language, temp tables, names).
     */
    protected DataSelectionProcessorAbstract _dataSelectionProcessor;

    /**
     * The join generator that knows the correlation names of the tables in the FROM clause.
     */
    protected JoinGenerationInterface m_joinGenerator;

    /**
     * The factory that creates the components this one is made of.
     */
    private SQLFactoryInterface _sqlFactory;

    /**
     * Works out the code of this component.
     *
     * @throws GenerationException if the code cannot be generated.
     */
    public abstract void prepareSQL() throws GenerationException;

    /**
     * Returns the code worked out by prepareSQL.
     *
     * @return the generated code, never null.
     */
    public abstract String writeSQL();

    /**
     * Sets the data selection the code is generated for.
     *
     * @param dataSelection the data selection.
     */
    public void setDataSelection(DataSelection dataSelection)
    {
        // Setting this after prepareSQL does not change code already worked out; call prepareSQL
        // again.
        _dataSelection = dataSelection;
    }

    /**
     * Gets the data selection the code is generated for.
     *
     * @return the data selection, may be null.
     */
    public DataSelection getDataSelection()
    {
        return _dataSelection;
    }

    /**
     * Sets the processor holding the state of the generation.
     *
     * @param dataSelectionProcessor the processor.
     */
    public void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor)
    {
        _dataSelectionProcessor = dataSelectionProcessor;
    }

    /**
     * Gets the processor holding the state of the generation.
     *
     * @return the processor, may be null.
     */
    public DataSelectionProcessorAbstract getDataSelectionProcessor()
    {
        return _dataSelectionProcessor;
    }

    /**
     * Sets the factory used to create the parts of this component.
     *
     * @param sqlFactory the factory, may be null.
     */
    public void setSQLFactory(SQLFactoryInterface sqlFactory)
    {
        _sqlFactory = sqlFactory;
    }

    /**
     * Gets the factory used to create the parts of this component.
     *
     * @return the factory, may be null.
     */
    public SQLFactoryInterface getSQLFactory()
    {
        return _sqlFactory;
    }

    /**
     * Sets the join generator that names the tables of the FROM clause.
     *
     * @param joinGenerator the join generator.
     */
    public void setJoinGenerator(JoinGenerationInterface joinGenerator)
    {
        // Components that write column references need this set before prepareSQL so they use the
        // same correlation names as the FROM clause.
        m_joinGenerator = joinGenerator;
    }

    /**
     * Gets the join generator that names the tables of the FROM clause.
     *
     * @return the join generator, may be null.
     */
    public JoinGenerationInterface getJoinGenerator()
    {
        return m_joinGenerator;
    }

    /**
     * Hands the data selection, processor, factory and join generator of this component on to
     * another one, so that both write about the same tables with the same names.
     *
     * @param component the component to set up.
     */
    protected void shareContextWith(SQLComponentAbstract component)
    {
        // References are handed on, not copied. Setters called on this component later do not
        // reach the other one, so call this after this component is fully set up.
        component.setDataSelection(_dataSelection);
        component.setDataSelectionProcessor(_dataSelectionProcessor);
        component.setSQLFactory(_sqlFactory);
        component.setJoinGenerator(m_joinGenerator);
    }

    /**
     * Writes the components of a list one after the other.
     *
     * @param components the components, already prepared; null gives an empty string.
     * @return the concatenated code.
     */
    public static String writeCompositeList(List<? extends SQLComponentAbstract> components)
    {
        // Components are joined with no separator in between, so each one must end its own text,
        // including any newline or semicolon. Null entries are skipped. A component that was not
        // prepared writes whatever its writeSQL returns before preparation.
        StringBuffer buffer = new StringBuffer();
        if (components != null)
        {
            for (Iterator<? extends SQLComponentAbstract> iter = components.iterator(); iter.hasNext();)
            {
                SQLComponentAbstract component = iter.next();
                if (component != null)
                {
                    buffer.append(component.writeSQL());
                }
            }
        }
        return buffer.toString();
    }
}
