// Stand-in for the workspace server's holder of a line type sequence (an out parameter).
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * Holds the line types a log read hands back, one per line.
 */
public final class LineTypeSeqHolder {
	/** The line types. */
	public LineType[] value;

	/** Creates an empty holder. */
	public LineTypeSeqHolder() {
	}

	/** @param initial the initial value */
	public LineTypeSeqHolder(LineType[] initial) {
		value = initial;
	}
}
