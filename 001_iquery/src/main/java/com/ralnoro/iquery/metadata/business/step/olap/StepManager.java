package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the ordered list of steps of a data item or of a query axis. The owner keeps the list;
 * these helpers check and change it so that every owner treats its steps the same way.
 */
@SASScope("ALL")
public final class StepManager {

    private static final Logger _logger = Logger.getLogger(StepManager.class);

    private StepManager() {
    }

    /**
     * Appends a step to a list of steps.
     *
     * @param step the step to add
     * @param steps the list of steps to add it to
     * @throws MetadataException if the step is null
     */
    @SASScope("ALL")
    public static void addStep(StepInterface step, List<StepInterface> steps) throws MetadataException {
        // Null is refused so the lists never hold null, and a null from getStep only ever means
        // there is no step at that position.
        if (step == null) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("StepManager.NullStep.txt"));
        }
        steps.add(step);
    }

    /**
     * Returns the step at the given position.
     *
     * @param stepNumber the position of the step, from 0
     * @param steps the list of steps
     * @return the step, or null if there is no step at that position
     */
    @SASScope("ALL")
    public static StepInterface getStep(int stepNumber, List<StepInterface> steps) {
        StepInterface step = null;
        // A null list or an out-of-range position gives null instead of an exception, e.g.
        // position 3 in a list of 3 steps.
        if (steps != null && stepNumber >= 0 && stepNumber < steps.size()) {
            step = steps.get(stepNumber);
        } else if (_logger.isDebugEnabled()) {
            _logger.debug("No step at position " + stepNumber);
        }
        return step;
    }

    /**
     * Returns a copy of a list of steps, which the caller may change.
     *
     * @param steps the list of steps
     * @return a new list holding the same steps
     */
    @SASScope("ALL")
    public static List<StepInterface> getSteps(List<StepInterface> steps) {
        // A new list on every call, empty for null input, so callers can change it without
        // touching the owner's list.
        List<StepInterface> copy = new ArrayList<StepInterface>();
        if (steps != null) {
            copy.addAll(steps);
        }
        return copy;
    }

    /**
     * Replaces the steps of a list by new ones.
     *
     * @param newSteps the new steps, in order; null clears the list
     * @param steps the list of steps to fill
     * @throws MetadataException if one of the new steps is null
     */
    @SASScope("ALL")
    public static void setSteps(List<StepInterface> newSteps, List<StepInterface> steps) throws MetadataException {
        // Every new step is checked before the list is cleared, so a null step leaves the old
        // steps in place.
        List<StepInterface> checked = new ArrayList<StepInterface>();
        if (newSteps != null) {
            for (StepInterface step : newSteps) {
                if (step == null) {
                    throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("StepManager.NullStep.txt"));
                }
                checked.add(step);
            }
        }
        // Copying into checked first means the owner's own list can be passed as newSteps;
        // clearing it would otherwise empty the source too.
        steps.clear();
        steps.addAll(checked);
    }

    /**
     * Removes the step at the given position; nothing happens if there is none.
     *
     * @param stepNumber the position of the step, from 0
     * @param steps the list of steps
     */
    @SASScope("ALL")
    public static void removeStep(int stepNumber, List<StepInterface> steps) {
        // Out-of-range positions and a null list are ignored, not thrown on.
        if (steps != null && stepNumber >= 0 && stepNumber < steps.size()) {
            steps.remove(stepNumber);
        } else if (_logger.isDebugEnabled()) {
            _logger.debug("No step to remove at position " + stepNumber);
        }
    }
}
