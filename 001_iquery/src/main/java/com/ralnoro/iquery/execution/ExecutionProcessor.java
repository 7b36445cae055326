package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs execution instructions: each one in a context of its own made from the processor's
 * retrieval policy, computational locale and stored process names. The result each leaves is
 * kept under the instruction's ID.
 */
public class ExecutionProcessor implements OverrideLocaleInterface, OverrideStpNamesInterface {

    private static final Logger _logger = Logger.getLogger(ExecutionProcessor.class);

    private final RetrievalPolicy _retrievalPolicy;
    /**
     * This can be changed between calls to execute. The change reaches only contexts filled in
     * after it.
     */
    private Locale _computationalLocale;
    private StpNames _stpNames;
    /**
     * The iteration order is the order the instructions ran. If an instruction ID repeats, the
     * later result replaces the earlier one but keeps the first position.
     */
    private final Map<String, ResultSetInterface> _results = new LinkedHashMap<String, ResultSetInterface>();

    /**
     * Creates a processor for the given retrieval policy.
     *
     * @param retrievalPolicy the policy the instructions run under
     */
    public ExecutionProcessor(RetrievalPolicy retrievalPolicy) {
        _retrievalPolicy = retrievalPolicy;
    }

    /** {@inheritDoc} */
    public Locale getComputationalLocale() {
        return _computationalLocale;
    }

    /** {@inheritDoc} */
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        _computationalLocale = overrideComputationalLocale;
    }

    /** {@inheritDoc} */
    public StpNames getStpNames() {
        return _stpNames;
    }

    /** {@inheritDoc} */
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }

    /**
     * Runs the instructions in order and keeps the result of each under its ID. An instruction
     * that already has a context keeps it, taking the processor's settings where it has none.
     *
     * @param instructions the instructions
     * @throws ExecutionException if an instruction fails; the following ones are not run
     */
    public void execute(List<? extends ExecutionInstructionInterface> instructions) throws ExecutionException {
        for (ExecutionInstructionInterface instruction : instructions) {
            ExecutionContext context = instruction.getExecutionContext();
            if (context == null) {
                context = new ExecutionContext(_retrievalPolicy);
                instruction.setExecutionContext(context);
            }
            // Only settings the context lacks are filled in. If the processor's own setting is
            // null, the context's setting stays null.
            if (context.getComputationalLocale() == null) {
                context.setComputationalLocale(_computationalLocale);
            }
            if (context.getStpNames() == null) {
                context.setStpNames(_stpNames);
            }
            // The guard avoids building the message, including the instruction's toString, when
            // debug logging is off.
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing instruction " + instruction.getID() + ": " + instruction); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // If this throws, nothing is stored for this instruction. The results of earlier
            // instructions stay in place.
            instruction.execute();
            ResultSetInterface result = instruction.getResult();
            _results.put(instruction.getID(), result);
            // The result is also recorded in the instruction's context. A context shared by
            // several instructions therefore collects the result of each of them.
            context.setResult(instruction.getID(), result);
        }
    }

    /**
     * Returns the result of the instruction with the given ID.
     *
     * @param id the ID of the instruction
     * @return its result
     * @throws ExecutionException if no instruction with that ID has run
     */
    public ResultSetInterface getResult(String id) throws ExecutionException {
        // containsKey is used rather than a null check on get. An instruction that ran and left a
        // null result therefore returns null here instead of failing.
        if (!_results.containsKey(id)) {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter(
                    "ExecutionProcessor.getResult.NoResult.fmt.txt", new Object[] { id })); //$NON-NLS-1$
        }
        return _results.get(id);
    }
}
