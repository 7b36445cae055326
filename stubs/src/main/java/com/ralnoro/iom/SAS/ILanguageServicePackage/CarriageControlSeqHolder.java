// Stand-in for the workspace server's holder of a carriage control sequence (an out parameter).
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * Holds the carriage controls a log read hands back, one per line.
 */
public final class CarriageControlSeqHolder {
	/** The carriage controls. */
	public CarriageControl[] value;

	/** Creates an empty holder. */
	public CarriageControlSeqHolder() {
	}

	/** @param initial the initial value */
	public CarriageControlSeqHolder(CarriageControl[] initial) {
		value = initial;
	}
}
