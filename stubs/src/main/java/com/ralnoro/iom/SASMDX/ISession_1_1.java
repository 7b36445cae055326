// Stand-in for the OLAP server's MDX session, level 1.1.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;

/** A session that lists and closes its open result sets. */
public interface ISession_1_1 extends ISession
{
    /** Fills the holders with one entry per open result set: statement, type, whether still running, size. */
    void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types, BooleanSeqHolder running,
            LongSeqHolder sizes) throws GenericError;

    /** Fills the holders with one entry per open result set: id, statement, type, time opened, size, cells. */
    void ListQueries_2(UUIDSeqHolder resultSetIds, StringSeqHolder statements, ResultSetTypeSeqHolder types,
            StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells, LongSeqHolder readCells)
            throws GenericError;

    /** Closes one open result set. */
    void CloseResultSet(UUID resultSetId) throws GenericError;
}
