package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * A generator of the code of a query: SQL and SAS steps for relational data, summary ROLAP code,
 * or MDX for a cube.
 */
public interface CodeGenerationInterface
{
    /**
     * Generates the instructions that retrieve the results of a data selection.
     *
     * @param dataSelection the data selection.
     * @param uniqueID an identifier unique to this generation, for names the code needs.
     * @return the instructions.
     * @throws GenerationException if the code cannot be generated.
     */
    ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String uniqueID) throws GenerationException;
}
