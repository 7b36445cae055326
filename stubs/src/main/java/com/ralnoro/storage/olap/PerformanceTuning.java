// Stand-in for the OLAP storage API's query tuning settings.
package com.ralnoro.storage.olap;

/** Tuning hints for fetching a data set's cells; the stand-in server takes no hints. */
public class PerformanceTuning
{
}
