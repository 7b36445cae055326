package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Locale;

/**
 * An instruction that a strategy generates for a query and an
 * {@link com.ralnoro.iquery.execution.ExecutionProcessor} runs on a server: submitted code,
 * an MDX statement, a block of such instructions... It is run in an {@link ExecutionContext}
 * and leaves its result there, under its ID.
 */
public interface ExecutionInstructionInterface {

    /**
     * Returns the ID of the instruction, under which its result is kept.
     *
     * @return the ID
     */
    String getID();

    /**
     * Sets the ID of the instruction.
     *
     * @param id the ID, usually the ID of the query
     */
    void setID(String id);

    /**
     * Returns the context the instruction runs in.
     *
     * @return the context, or null when none was set
     */
    ExecutionContext getExecutionContext();

    /**
     * Sets the context the instruction runs in.
     *
     * @param context the context
     */
    void setExecutionContext(ExecutionContext context);

    /**
     * Returns the computational locale the instruction's values are computed in.
     *
     * @return the locale, or null
     */
    Locale getEffectiveComputationLocale();

    /**
     * Sets the computational locale the instruction's values are computed in.
     *
     * @param effectiveComputationLocale the locale
     */
    void setEffectiveComputationLocale(Locale effectiveComputationLocale);

    /**
     * Runs the instruction in its context.
     *
     * @throws ExecutionException if it fails
     */
    void execute() throws ExecutionException;

    /**
     * Returns the result of the instruction once it has run.
     *
     * @return the result, or null when it gives none
     */
    ResultSetInterface getResult();

    /**
     * Returns the text of the instruction: the code it submits or the statement it runs.
     *
     * @return the text
     * @throws GenerationException if the text cannot be generated
     * @throws MetadataException if the metadata it needs cannot be read
     */
    String getText() throws GenerationException, MetadataException;
}
