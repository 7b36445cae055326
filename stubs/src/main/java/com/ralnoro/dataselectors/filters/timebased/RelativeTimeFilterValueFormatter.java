// Stand-in for the data selectors API's wording of relative time filter values.
package com.ralnoro.dataselectors.filters.timebased;

import java.util.Locale;

/** Words a relative time member ("first month", "last year") from a time level's type. */
public final class RelativeTimeFilterValueFormatter
{
    private static final int[] LEVEL_TYPES = {32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
    private static final String[] LEVEL_NAMES =
        {"year", "half year", "quarter", "month", "week", "day", "hour", "minute", "second", "period"};

    private RelativeTimeFilterValueFormatter()
    {
    }

    /**
     * @param levelType the time level type (32 year, 64 half year, 128 quarter, 256 month, 512
     *            week, 1024 day, 2048 hour, 4096 minute, 8192 second, 16384 period)
     * @param position 0 for the first period, 1 for the last
     * @param locale the locale of the text; the stand-in words it in English
     * @return e.g. "first month", or "" for a type that is no time level
     */
    public static String getReadableTextForTimeLevel(int levelType, int position, Locale locale)
    {
        for (int i = 0; i < LEVEL_TYPES.length; i++)
        {
            if (LEVEL_TYPES[i] == levelType)
            {
                return (position == 0 ? "first " : "last ") + LEVEL_NAMES[i];
            }
        }
        return "";
    }
}
