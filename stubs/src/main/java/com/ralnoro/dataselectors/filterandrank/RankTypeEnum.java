// Stand-in for the data selectors API's rank type (count, percent or sum).
package com.ralnoro.dataselectors.filterandrank;

/** How a rank filter's size is given: a count of members, a percent, or a running sum. */
public enum RankTypeEnum
{
    COUNT,
    PERCENT,
    SUM
}
