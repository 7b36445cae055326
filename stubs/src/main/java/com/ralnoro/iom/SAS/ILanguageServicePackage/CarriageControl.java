// Stand-in for the workspace server's log line carriage control enumeration.
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * How a log or listing line is placed relative to the line before it.
 */
public enum CarriageControl {
	/** The line follows the line before it. */
	CarriageControlNormal,
	/** The line starts a new page. */
	CarriageControlNewPage;

	/** @return the numeric value of the carriage control */
	public int value() {
		return ordinal();
	}
}
