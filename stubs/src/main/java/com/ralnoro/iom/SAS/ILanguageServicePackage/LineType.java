// Stand-in for the workspace server's log line type enumeration.
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * What kind of line a log or listing line is.
 */
public enum LineType {
	/** A plain line. */
	LineTypeNormal,
	/** An echoed source line, numbered. */
	LineTypeSource,
	/** A page title. */
	LineTypeTitle,
	/** An error message line. */
	LineTypeError,
	/** A warning message line. */
	LineTypeWarning,
	/** A note line. */
	LineTypeNote;

	/** @return the numeric value of the line type */
	public int value() {
		return ordinal();
	}
}
