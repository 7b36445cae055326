package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Maps the int values a model uses for a property to the names the property is persisted as, and
 * back, so that stored values survive any renumbering of the ints. The int values must increase
 * strictly from one entry to the next.
 */
public final class MonotonicIntegerToStringMapping {

    private static final Logger _logger = Logger.getLogger(MonotonicIntegerToStringMapping.class);

    /** Persisted names, parallel to {@link #_intValues}. */
    private final String[] _stringValues;
    /** Model values, strictly increasing. */
    private final int[] _intValues;

    /**
     * Makes a mapping from two parallel arrays.
     *
     * @param stringValues the persisted name of each model value
     * @param intValues the model values, strictly increasing
     * @throws IllegalArgumentException if the arrays differ in length or the values do not increase
     */
    public MonotonicIntegerToStringMapping(String[] stringValues, int[] intValues) {
        if (stringValues.length != intValues.length) {
            throw new IllegalArgumentException("Mapping arrays differ in length: "
                + stringValues.length + " names, " + intValues.length + " values");
        }
        // The check starts at the second entry, so empty and one-entry arrays pass. Strict
        // increase is needed because stringValue uses a binary search, which needs sorted values
        // and gives no defined index for duplicates.
        for (int i = 1; i < intValues.length; i++) {
            if (intValues[i] <= intValues[i - 1]) {
                throw new IllegalArgumentException("Mapping values do not increase at index " + i);
            }
        }
        // The arrays are cloned so that a caller who changes its own arrays later cannot break the
        // sort order the binary search relies on.
        _stringValues = stringValues.clone();
        _intValues = intValues.clone();
    }

    /**
     * Returns the persisted name of a model value.
     *
     * @param intValue the model value
     * @return its persisted name
     * @throws IllegalArgumentException if the value is not mapped
     */
    public String stringValue(int intValue) {
        // With values {1, 3, 7}, 3 gives index 1 and 4 gives -3 (insertion point 2, minus one), so
        // any negative result means not mapped.
        int index = Arrays.binarySearch(_intValues, intValue);
        if (index < 0) {
            throw new IllegalArgumentException("Value " + intValue + " is not one of "
                + Arrays.toString(_intValues));
        }
        return _stringValues[index];
    }

    /**
     * Returns the model value of a persisted name.
     *
     * @param stringValue the persisted name, or null
     * @param defaultValue the value returned for null
     * @return the model value
     * @throws MetadataException if the name is not mapped
     */
    public int intValue(String stringValue, int defaultValue) throws MetadataException {
        int out = defaultValue;
        if (stringValue != null) {
            // Names are not sorted and are searched linearly; with duplicate names the first one
            // wins.
            int index = indexOf(stringValue);
            if (index < 0) {
                throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                    "MonotonicIntegerToStringMapping.UnknownValue.fmt.txt",
                    new Object[] { stringValue, Arrays.toString(_stringValues) }));
            }
            out = _intValues[index];
        }
        return out;
    }

    /**
     * Returns the model value of a persisted name; an unknown name is logged and gives the
     * default, as null does.
     *
     * @param stringValue the persisted name, or null
     * @param defaultValue the value returned for null or an unknown name
     * @return the model value
     */
    public int intValueNoCheckedException(String stringValue, int defaultValue) {
        // This behaves like intValue except that an unknown name gives the default instead of an
        // exception.
        int out = defaultValue;
        if (stringValue != null) {
            int index = indexOf(stringValue);
            if (index < 0) {
                _logger.warn("Unknown value \"" + stringValue + "\", expected one of "
                    + Arrays.toString(_stringValues) + "; using the default");
            } else {
                out = _intValues[index];
            }
        }
        return out;
    }

    /** Index of a persisted name, or -1. */
    private int indexOf(String stringValue) {
        for (int i = 0; i < _stringValues.length; i++) {
            // Every entry of the name array must be non-null, since equals is called on each entry
            // up to a match.
            if (_stringValues[i].equals(stringValue)) {
                return i;
            }
        }
        return -1;
    }
}
