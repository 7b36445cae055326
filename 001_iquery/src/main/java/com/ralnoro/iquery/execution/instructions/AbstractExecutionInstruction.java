package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base of the execution instructions: keeps the ID, the context and the computational locale,
 * and answers the result left in the context. Subclasses run their work in
 * {@link #execute()} and tell their text in {@link #getText()}.
 */
public abstract class AbstractExecutionInstruction implements ExecutionInstructionInterface {

    private static final Logger _logger = Logger.getLogger(AbstractExecutionInstruction.class);

    private String _id;
    private ExecutionContext _context;
    private Locale _effectiveComputationLocale;

    /** {@inheritDoc} */
    public String getID() {
        return _id;
    }

    /** {@inheritDoc} */
    public void setID(String id) {
        _id = id;
    }

    /** {@inheritDoc} */
    public ExecutionContext getExecutionContext() {
        return _context;
    }

    /** {@inheritDoc} */
    public void setExecutionContext(ExecutionContext context) {
        _context = context;
    }

    /** {@inheritDoc} */
    public Locale getEffectiveComputationLocale() {
        return _effectiveComputationLocale;
    }

    /** {@inheritDoc} */
    public void setEffectiveComputationLocale(Locale effectiveComputationLocale) {
        _effectiveComputationLocale = effectiveComputationLocale;
    }

    /**
     * Returns the result the instruction left in its context.
     *
     * @return the result, or null when it has not run or gives none
     */
    public ResultSetInterface getResult() {
        // Reads the context's current result. Instructions sharing a context all answer whatever
        // result was left there last, not necessarily their own.
        return (_context == null) ? null : _context.getResult();
    }

    /** {@inheritDoc} */
    public abstract void execute() throws ExecutionException;

    /** {@inheritDoc} */
    public abstract String getText() throws GenerationException, MetadataException;

    /**
     * Returns the text of the instruction, or a description of the failure to make it.
     *
     * @return the text
     */
    @Override
    public String toString() {
        // toString cannot declare checked exceptions, so both failures are logged and replaced by
        // the class name, ID and message, e.g. "...ExecutionBlock[q1]: message".
        try {
            return getText();
        } catch (GenerationException e) {
            _logger.error(e.getLocalizedMessage(), e);
            return getClass().getName() + "[" + _id + "]: " + e.getLocalizedMessage(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (MetadataException e) {
            _logger.error(e.getLocalizedMessage(), e);
            return getClass().getName() + "[" + _id + "]: " + e.getLocalizedMessage(); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
