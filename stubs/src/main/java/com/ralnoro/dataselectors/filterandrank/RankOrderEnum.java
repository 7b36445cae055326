// Stand-in for the data selectors API's rank order (top or bottom).
package com.ralnoro.dataselectors.filterandrank;

/** Which end of a ranking a rank filter keeps. */
public enum RankOrderEnum
{
    TOP,
    BOTTOM
}
