// Stand-in for the helper of the workspace server's language events interface.
package com.ralnoro.iom.SASEvents;

/**
 * Names the language events interface that a language service raises while code runs.
 */
public final class ILanguageEvents_1_1Helper {
	private static final String ID = "IDL:SASEvents/ILanguageEvents_1_1:1.0";

	private ILanguageEvents_1_1Helper() {
	}

	/** @return the interface id of the language events interface */
	public static String id() {
		return ID;
	}
}
