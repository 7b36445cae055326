// Stand-in for the workspace server's language service interface.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/**
 * Runs submitted code and keeps the log and listing it writes until they are read.
 */
public interface ILanguageService extends org.omg.CORBA.Object {
	/**
	 * Runs code. Its log and listing lines are kept until flushed.
	 * @param code the statements to run
	 * @throws GenericError if the code cannot be taken
	 */
	void Submit(String code) throws GenericError;

	/**
	 * Reads and removes the oldest log lines.
	 * @param numLines the most lines to read
	 * @param carriageControls receives one carriage control per line
	 * @param lineTypes receives one line type per line
	 * @param lines receives the lines; empty when the log is empty
	 * @throws GenericError if the log cannot be read
	 */
	void FlushLogLines(int numLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes,
			StringSeqHolder lines) throws GenericError;

	/**
	 * Reads and removes the oldest listing lines.
	 * @param numLines the most lines to read
	 * @param carriageControls receives one carriage control per line
	 * @param lineTypes receives one line type per line
	 * @param lines receives the lines; empty when the listing is empty
	 * @throws GenericError if the listing cannot be read
	 */
	void FlushListLines(int numLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes,
			StringSeqHolder lines) throws GenericError;

	/**
	 * Starts the numbering of echoed source lines again at 1.
	 * @throws GenericError if the numbering cannot be reset
	 */
	void ResetLogLineNumbers() throws GenericError;

	/** @return whether Submit returns before the code has run (events tell when it ends) */
	boolean Async();

	/** @param async whether Submit returns before the code has run */
	void Async(boolean async);

	/** @return whether the service stops running a submit's remaining steps after an error */
	boolean SuspendOnError();

	/** @param suspend whether to stop running a submit's remaining steps after an error */
	void SuspendOnError(boolean suspend);

	/**
	 * Cancels the code that runs.
	 * @throws GenericError if it cannot be cancelled
	 */
	void Cancel() throws GenericError;

	/**
	 * Puts the service back into its state between submits.
	 * @throws GenericError if it cannot be reset
	 */
	void Reset() throws GenericError;

	/**
	 * Lets a service suspended after an error run code again.
	 * @throws GenericError if it cannot go on
	 */
	void Continue() throws GenericError;
}
