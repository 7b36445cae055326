package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Implementors of this interface create execution instructions for a data
 * selection.
 */
@SASScope
public interface InstructionInterface {

	/**
	 * Create execution instructions from a data selection.
	 *
	 * @param dataSel      A {@link DataSelection} object
	 * @param esi          current editable entity
	 * @return the {@link ExecutionInstructionInterface} created
	 * @throws IQueryServicesException
	 *             throws an {@code IQueryServicesException} when an error
	 *             occurs
	 */
	public ExecutionInstructionInterface createInstructions(
			DataSelection dataSel, EntityInterface esi)
			throws IQueryServicesException;
}
