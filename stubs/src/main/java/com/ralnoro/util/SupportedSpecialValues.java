// Stand-in for the prompt framework's set of special values (all values, missing values) a prompt accepts.
package com.ralnoro.util;

/** Which special values a prompt accepts besides ordinary ones. */
public class SupportedSpecialValues implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;
    private final boolean _allValues;
    private final boolean _missingValues;

    public SupportedSpecialValues(boolean allValuesSupported, boolean missingValuesSupported)
    {
        _allValues = allValuesSupported;
        _missingValues = missingValuesSupported;
    }

    /** Whether "all values" ({@link com.ralnoro.SpecialValues#ALL}) may be chosen. */
    public boolean isAllValuesSupported() { return _allValues; }

    /** Whether a missing value may be chosen. */
    public boolean isMissingValuesSupported() { return _missingValues; }

    @Override
    public String toString() { return "SupportedSpecialValues[all=" + _allValues + ", missing=" + _missingValues + "]"; }
}
