package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of instructions run one after the other in the block's context. The result of the
 * block is the result the last of them leaves; its text is their texts, one after the other.
 */
public class ExecutionBlock extends AbstractExecutionInstruction {

    private final List<ExecutionInstructionInterface> _instructions = new ArrayList<ExecutionInstructionInterface>();

    /**
     * Appends an instruction to the block.
     *
     * @param instruction the instruction
     */
    public void addInstruction(ExecutionInstructionInterface instruction) {
        // Nulls are dropped, so every stored instruction can be run and asked for its text without
        // checks.
        if (instruction != null) {
            _instructions.add(instruction);
        }
    }

    /**
     * Returns the instructions of the block, in order.
     *
     * @return the instructions
     */
    public ExecutionInstructionInterface[] getInstructions() {
        // Returns a copy: changing the array does not change the block.
        return _instructions.toArray(new ExecutionInstructionInterface[_instructions.size()]);
    }

    /**
     * Hands the context to every instruction of the block as well.
     *
     * @param context the context
     */
    @Override
    public void setExecutionContext(ExecutionContext context) {
        super.setExecutionContext(context);
        // Only instructions already added get the context. Ones added later keep their own until
        // execute aligns them.
        for (ExecutionInstructionInterface instruction : _instructions) {
            instruction.setExecutionContext(context);
        }
    }

    /**
     * Runs the instructions in order, in the block's context; the first failure stops the block.
     *
     * @throws ExecutionException if an instruction fails
     */
    @Override
    public void execute() throws ExecutionException {
        ExecutionContext context = getExecutionContext();
        for (ExecutionInstructionInterface instruction : _instructions) {
            // Realigns any instruction whose context differs, such as one added after
            // setExecutionContext. With no block context, each instruction keeps its own.
            if (context != null && instruction.getExecutionContext() != context) {
                instruction.setExecutionContext(context);
            }
            // An instruction's own locale wins. Only an unset one inherits the block's locale,
            // which may itself be null.
            if (instruction.getEffectiveComputationLocale() == null) {
                instruction.setEffectiveComputationLocale(getEffectiveComputationLocale());
            }
            // A failure here ends the loop: later instructions do not run and the block's final
            // result is not set.
            instruction.execute();
            // Results of instructions with an ID are kept under it, so later instructions can read
            // them by ID.
            if (context != null && instruction.getID() != null) {
                context.setResult(instruction.getID(), instruction.getResult());
            }
        }
        // An empty block leaves the context's result as it was.
        if (context != null && !_instructions.isEmpty()) {
            context.setResult(_instructions.get(_instructions.size() - 1).getResult());
        }
    }

    /**
     * Returns the texts of the instructions, one after the other.
     *
     * @return the text of the block
     * @throws GenerationException if a text cannot be generated
     * @throws MetadataException if the metadata of a text cannot be read
     */
    @Override
    public String getText() throws GenerationException, MetadataException {
        StringBuffer text = new StringBuffer();
        for (ExecutionInstructionInterface instruction : _instructions) {
            // Each text ends with a newline, so two instructions give "a\nb\n" and an empty block
            // gives "".
            text.append(instruction.getText()).append('\n');
        }
        return text.toString();
    }
}
