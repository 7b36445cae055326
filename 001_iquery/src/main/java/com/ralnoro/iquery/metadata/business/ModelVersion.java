/*
 * Parses a dotted version string into up to three integer parts and orders versions by those
 * parts, then by the full string when the parts tie. The public constants are built from fixed
 * strings. Those made through the private constructor also carry a UsageVersion, which stays null
 * for any instance built another way. The comparison helpers, equals and hashCode all rest on
 * compareTo or the stored string, so they agree with one another.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.impl.IQUsageVersions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.UsageVersion;

/**
 * A ModelVersion is a numerical marker for various versions of computer basic software.
 * <p>
 * It is not symbolic.
 * <p>
 * "Versions" are <i>numerical</i> not ordinal!
 */
@SASScope("ALL")
@SubjectToChange
public class ModelVersion implements Comparable<ModelVersion> {
	
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_912     =
		new ModelVersion("9.1.2");
		
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_913     =
		new ModelVersion("9.1.3");
	
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_913_2     =
		new ModelVersion("9.1.3.2");
	
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_913_3     =
		new ModelVersion("9.1.3.3");
	
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_913_4     =
		new ModelVersion("9.1.3.4");

	@SASScope
	public static final ModelVersion VERSION_pre92a = new ModelVersion("9.1.3.4a");

	@SASScope
	public static final ModelVersion VERSION_pre92b = new ModelVersion("9.1.3.4b");

	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_92 =
		new ModelVersion("9.2.0.2", IQUsageVersions.VERSION_92);

	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_92M3 =
		new ModelVersion("9.2.0.3", IQUsageVersions.VERSION_92M3);

	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_93a =
		new ModelVersion("9.3.0.0", IQUsageVersions.VERSION_93);

	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion VERSION_93 =
		new ModelVersion("9.3.0.1", IQUsageVersions.VERSION_93);

	/**
	 * This software's version
	 * <p>
	 * N.B: Software "versions" are <i>numerical</i> not ordinal!
	 * <p>
	 * <i>WARNING:</i> IF you change the version of this software,
	 * THEN YOU MUST ADD SOMETHING ABOUT MODEL PERSISTENCE.
	 * <p>
	 * If in doubt, bring it to the attention of a framework.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final ModelVersion THIS_SOFTWARE_VERSION = VERSION_93;

	
	// Important ideas
	// 1. Versions<b>must</b> increment.
	//
	// Numerical is better than ordinal.
	//
	private int _version;
	private int _release;
	private int _modification;
	private String _stringValue;
	/**
	 * Null unless the instance came from the private two-argument constructor.
	 */
	private UsageVersion _equivalentUsageVersion;

	private static final char DOT = '.';
	
	/**
	 * <p>
	 * ModelVersion strings are in the style: xxx.yyy.zzz
	 *
	 * @param versionString
	 */
	@SASScope("ALL")
	@SubjectToChange
	public ModelVersion(String versionString) {
		// A null string is rejected here with a localized message, before indexOf would fail on
		// it.
		if (versionString == null) {
			String errorMsg =
				getMessage("ModelVersion.NullArgVersionString.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		//
		// Un-symbolicate
		//
		String sub1 = null;
		String sub2 = null;
		String sub3 = null;
		int dot1 = versionString.indexOf(DOT);
		if (dot1 != -1) {
			sub1 = versionString.substring(0, dot1);
			int dot2 = versionString.indexOf(DOT, dot1 + 1);
			if (dot2 != -1) {
				sub2 = versionString.substring(dot1 + 1, dot2);
				int dot3 = versionString.indexOf(DOT, dot2 + 1);
				if (dot3 != -1) {
					sub3 = versionString.substring(dot2 + 1, dot3);
				} else {
					sub3 = versionString.substring(dot2 + 1);
				}
			} else {
				sub2 = versionString.substring(dot1 + 1);
			}
		} else {
			// There is no dot in the string
			sub1 = versionString;
		}
		// Numerical is better than ordinal.
		// This is why we use a numerical
		// comparison!
		_stringValue = versionString;

		// Integer.parseInt throws NumberFormatException for any part that is not a plain integer.
		// That includes the empty part left by an empty string or a leading, trailing or doubled
		// dot. Parts that were never found default to 0, so "9" reads as 9.0.0.
		if (sub1 != null) {
			_version = Integer.parseInt(sub1);
		} else {
			_version = 0;
		}

		if (sub2 != null) {
			_release = Integer.parseInt(sub2);
		} else {
			_release = 0;
		}

		if (sub3 != null) {
			_modification = Integer.parseInt(sub3);
		} else {
			_modification = 0;
		}
	}

	private ModelVersion(String versionString, UsageVersion equivalentUsageVersion) {
		this(versionString);
		_equivalentUsageVersion = equivalentUsageVersion;
	}
	
	@SASScope
	public UsageVersion getEquivalentUsageVersion() {
		return _equivalentUsageVersion;
	}

	@SASScope
	public String toString() {
		return _stringValue;
	}

	@SASScope
	public int compareTo(ModelVersion thatVer) {
		// Because a null argument throws here, laterThan, earlierThan and both or-same helpers
		// also throw on null.
		if (thatVer == null) {
			throw new NullPointerException();
		}
		int rc;
		if (_version < thatVer._version) {
			rc = -1;
		} else if (_version > thatVer._version) {
			rc = 1;
		} else {
			if (_release < thatVer._release) {
				rc = -1;
			} else if (_release > thatVer._release) {
				rc = 1;
			} else {
				if (_modification < thatVer._modification) {
					rc = -1;
				} else if (_modification > thatVer._modification) {
					rc = 1;
				} else {
					// All those sames, go for a more "definite compare"!
					rc = _stringValue.compareTo(thatVer._stringValue);
				}
			}

		}
		return rc;
	}

	@SASScope("ALL")
	@SubjectToChange
	public boolean laterThan(ModelVersion version) {
		return compareTo(version) > 0;
	}

	@SASScope("ALL")
	@SubjectToChange
	public boolean earlierThan(ModelVersion version) {
		return compareTo(version) < 0;
	}

	@SASScope("ALL")
	@SubjectToChange
	public boolean laterThanOrSame(ModelVersion version) {
		// Equal versions are not earlier, so this returns true for the same version.
		return !earlierThan(version);
	}

	@SASScope("ALL")
	@SubjectToChange
	public boolean earlierThanOrSame(ModelVersion version) {
		return !laterThan(version);
	}

	@SASScope
	public boolean equals(Object obj) {
		boolean rc = false;
		// compareTo is zero only for identical strings, so this agrees with hashCode, which hashes
		// that string.
		if (obj instanceof ModelVersion) {
			ModelVersion that = (ModelVersion) obj;
			rc = compareTo(that) == 0;
		}
		return rc;
	}

	@SASScope
	public int hashCode() {
		return _stringValue.hashCode();
	}

	/**
	 * In this class only the constructor's null check uses a message helper.
	 */
	@SASScope
	protected static String getMessage(String key) {
		return IQMetadataResourceBundle.getStringResource(key);
	}

	@SASScope
	protected static String getMessage(String key, Object[] args) {
		return IQMetadataResourceBundle.getMessageString(key, args);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(
		String key,
		Object[] args) {
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}
}
