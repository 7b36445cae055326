package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.util.UsageVersion;

/**
 * The usage versions stored with information maps: the oldest release that can use a map. A
 * usage version has a major and a minor number only, so maintenance releases share the version
 * of their release.
 */
public final class IQUsageVersions {

    /** Release 9.2. */
    public static final UsageVersion VERSION_92 = new UsageVersion(9, 2);
    /** Release 9.2, maintenance 3: usage version 9.2. */
    public static final UsageVersion VERSION_92M3 = VERSION_92;
    /** Release 9.3. */
    public static final UsageVersion VERSION_93 = new UsageVersion(9, 3);

    /**
     * Holds only constants and a static method, so it is never instantiated.
     */
    private IQUsageVersions() {
    }

    /**
     * @return the higher of two versions; a null version counts as lower than any other
     */
    public static UsageVersion max(UsageVersion first, UsageVersion second) {
        UsageVersion out;
        if (first == null) {
            out = second;
        } else if (second == null) {
            out = first;
        } else {
            // Equal versions return the first. max(null, 9.3) is 9.3, and max(null, null) is null.
            out = first.compareTo(second) >= 0 ? first : second;
        }
        return out;
    }
}
