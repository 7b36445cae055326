// Stand-in for the platform's usage version: a major.minor version that metadata objects carry encoded as a number.
package com.ralnoro.util;

/**
 * A version of the form major.minor. Its number form ({@link #encode()}) is
 * {@code major * 1000000 + minor * 10000}, e.g. 9.2 gives 9020000.0, which {@link #decode(double)}
 * reads back. Versions compare by major, then minor.
 */
public final class UsageVersion implements Comparable<UsageVersion>, java.io.Serializable
{
    private static final long serialVersionUID = 1L;
    private static final double MAJOR = 1000000.0;
    private static final double MINOR = 10000.0;

    private final int _major;
    private final int _minor;

    public UsageVersion(int major, int minor)
    {
        if (major < 0 || minor < 0 || minor >= 100)
            throw new IllegalArgumentException("Not a usage version: " + major + "." + minor);
        _major = major;
        _minor = minor;
    }

    /** The version that the number form stands for; 0 or less gives version 0.0. */
    public static UsageVersion decode(double encoded)
    {
        if (encoded <= 0.0)
            return new UsageVersion(0, 0);
        int major = (int) Math.floor(encoded / MAJOR);
        int minor = (int) Math.floor((encoded - major * MAJOR) / MINOR);
        return new UsageVersion(major, minor);
    }

    /** The number form of this version. */
    public double encode()
    {
        return _major * MAJOR + _minor * MINOR;
    }

    public int getMajorVersion()
    {
        return _major;
    }

    public int getMinorVersion()
    {
        return _minor;
    }

    public int compareTo(UsageVersion other)
    {
        if (_major != other._major)
            return _major < other._major ? -1 : 1;
        return Integer.compare(_minor, other._minor);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UsageVersion && ((UsageVersion) o)._major == _major && ((UsageVersion) o)._minor == _minor;
    }

    @Override
    public int hashCode()
    {
        return _major * 100 + _minor;
    }

    @Override
    public String toString()
    {
        return _major + "." + _minor;
    }
}
