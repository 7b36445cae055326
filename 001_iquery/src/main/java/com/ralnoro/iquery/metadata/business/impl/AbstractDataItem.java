package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.PromptedTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractDataItem
	extends AbstractLocalizableBusinessModelObject
	implements DataItem {
	/// Set up logger
	private static final Logger _logger = Logger
		.getLogger(AbstractDataItem.class);

	public AbstractDataItem() {
		// empty.
	}

	/**
	 * This instance will be a member of the {@link AbstractBusinessModel}
	 * passed in as a parameter.
	 *
	 * @param model The owning business model
	 */
	public AbstractDataItem(AbstractBusinessModel model) {
		super(model);
	}

	protected abstract void setStepsTrusted(List steps);

	protected abstract List getStepsTrusted();

	/**
	 * The order is: changeable check, step validation, insertion, then listening. A rejected step
	 * is therefore never added or listened to, and the change event fires only after a successful
	 * add.
	 */
	public void addStep(StepInterface step) throws MetadataException {
		// Make sure we're changeable first ...
		changeableCheck();

		// Check for a null or not allowed step type
		checkStep(step);

		// Add the step
		StepManager.addStep(step, getStepsTrusted());

		// Listen to any changes that happen to the step
		step.addListener(this);

		// Fire an event so the model will know that it should update it's
		// satisfying data versions.
		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	public StepInterface getStep(int stepNumber) {
		unresolvedCheck();
		return StepManager.getStep(stepNumber, getStepsTrusted());
	}

	public List getSteps() {
		// show the simple view of the steps
		unresolvedCheck();
		return getSteps(false);
	}

	/**
	 * The argument is ignored. A new list is returned each time, so changing it does not change
	 * the stored steps.
	 */
	public List getSteps(boolean includeBaseDataItems) {
		// show the simple view of the steps
		unresolvedCheck();
		return ListUtils.newList(getStepsTrusted());
	}

	/**
	 * The argument is copied first so later changes by the caller do not affect the steps. All
	 * steps are validated before anything changes, so one bad step leaves the existing steps and
	 * listeners untouched.
	 */
	public void setSteps(List inputSteps) throws MetadataException {

		// Make sure we're changeable first ...
		changeableCheck();

		// Make a copy so it can't be changed
		inputSteps = getDefensiveCopy(inputSteps);

		// Make sure they were the correct type
		Utils.ensureProperArgumentTypes(inputSteps, new Class[] {
			StepInterface.class
		});

		// Check each step to see if they are not null
		for (int i = 0; i < inputSteps.size(); i++) {
			StepInterface stp = (StepInterface) inputSteps.get(i);

			// Check for a null or not allowed step type
			checkStep(stp);
		}

		// Remove us as a listener on the old steps
		Utils.removeListenerOnTheseObjects(this, getStepsTrusted());

		// Set the steps
		StepManager.setSteps(inputSteps, getStepsTrusted());

		// listen to the new steps
		Utils.addListenerOnTheseObjects(this, inputSteps);

		// fire a change event
		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	public void removeStep(int stepNumber) {
		changeableCheck();
		// The step is fetched before removal so its listener can still be detached. A null step
		// means there is nothing to detach.
		StepInterface stepToRemove = StepManager.getStep(stepNumber,
				getStepsTrusted());
		StepManager.removeStep(stepNumber, getStepsTrusted());
		if (stepToRemove != null) {
			stepToRemove.removeListener(this);
		}
		// fire an event so the model will know that it should update it's
		// satisfying data versions.
		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	/**
	 * Check the type of step to make sure it's valid to include in the data item
	 * @param step The step to check
	 * @throws MetadataException
	 */
	protected void checkStep(StepInterface step)
			throws MetadataException {
		checkStep(null, step);
	}

	/**
	 * The rootStep is the outermost compound step and is null at top level. It decides between the
	 * "child step" and top-level messages.
	 */
	private void checkStep(StepInterface rootStep, StepInterface step)
		throws MetadataException {
		// Check the class type of the step implementation.
		if (step instanceof DataItemRankFilter ||
			step instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter) {
			checkStepType(rootStep, step, DataItemActionType.STEP_RANK);
		} else if (step instanceof DataItemMemberFilter) {
			checkStepType(rootStep, step,
					DataItemActionType.STEP_MEMBER_FILTER);
		} else if (step instanceof DataItemTimeFilter
			|| step instanceof DataItemTimeRangeFilter
			|| step instanceof PromptedTimeRangeFilter) {
			checkStepType(rootStep, step, DataItemActionType.STEP_DATE_FILTER);
		} else if (step instanceof DataItemMemberPropertiesFilter) {
			checkStepType(rootStep, step,
					DataItemActionType.STEP_MEMBER_PROPERTY_FILTER);
		} else if (step instanceof DataItemDataBasedFilter) {
			checkStepType(rootStep, step,
					DataItemActionType.STEP_DATABASED_FILTER);
		} else if (step instanceof DataItemNavigationFilter) {
			checkStepType(rootStep, step,
					DataItemActionType.STEP_NAVIGATE);
		} else if (step instanceof CompoundStep) {
			CompoundStep cs = (CompoundStep) step;
			List compoundSteps = cs.getSteps();
			int endOfSteps = compoundSteps.size();
			for (int stepNumber = 0; stepNumber < endOfSteps; stepNumber++) {
				StepInterface childStep = (StepInterface) compoundSteps
					.get(stepNumber);
				// The root is captured once, so children nested at any depth report the outermost
				// compound step rather than their immediate parent.
				if (rootStep == null) {
					rootStep = step;
				}
				checkStep(rootStep, childStep);
			}
		} else {
			// A null step reaches this branch because no instanceof test matches null. Every step
			// type not listed above is rejected here.
			MessageFormatter invalidStepMsg = null;
			if (step == null) {
				if (rootStep == null) {
					invalidStepMsg = getMessageFormatter("DataItem.BadStepNull.fmt.txt", new Object[] { this }); //$NON-NLS-1$
				} else {
					invalidStepMsg = getMessageFormatter("DataItem.BadChildStepNull.fmt.txt", new Object[] { this, rootStep}); //$NON-NLS-1$
				}
			} else {
				if (rootStep == null) {
					invalidStepMsg = getMessageFormatter("DataItem.BadStepUnknownType.fmt.txt", new Object[] { this, step, step.getClass().getName()}); //$NON-NLS-1$
				} else {
					invalidStepMsg = getMessageFormatter("DataItem.BadChildStepUnknownType.fmt.txt", new Object[] { this, rootStep, step, step.getClass().getName()}); //$NON-NLS-1$
				}
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(invalidStepMsg.toString());
			}
			throw new MetadataException(invalidStepMsg);
		}
	}

	private void checkStepType(StepInterface rootStep, StepInterface step, DataItemActionType type)
			throws MetadataException {
		// A known step type is still rejected when this data item does not support the action that
		// type maps to.
		if (!isActionSupported(type)) {
			MessageFormatter msg = null;
			if (rootStep == null) {
				msg = getMessageFormatter(
						"DataItem.BadStepActionType.fmt.txt", //$NON-NLS-1$
						new Object[] {
							this, step, type });
			} else {
				msg = getMessageFormatter(
						"DataItem.BadChildStepActionType.fmt.txt", //$NON-NLS-1$
						new Object[] {
							this, rootStep, step, type });
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(msg.toString());
			}
			throw new MetadataException(msg);
		}
	}

	/**
	 * Returns the localization key prefix used for data items.
	 *
	 * @return prepend String
	 */
	public String getLocalizationPrependKey() {
		return "DataItems";
	}
}
