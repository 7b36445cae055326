// Stand-in for the platform's kinds of date values and periods.
package com.ralnoro.util;

/** The kind of a date value or of a period of dates. */
public enum DateTypes
{
    DATE, TIME, TIMESTAMP, DAY, WEEK, MONTH, QUARTER, YEAR
}
