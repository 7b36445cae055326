// Stand-in for the OLAP server's administration interface, level 1.1.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;

/** Lists and cancels the open result sets of any session of the server, by session id. */
public interface IMDXAdmin_1_1 extends IMDXAdmin
{
    /** Fills the holders, one entry per open result set of the session (see {@link ISession_1_1#ListQueries_2}). */
    void ListMDXQueries(UUID sessionId, UUIDSeqHolder resultSetIds, StringSeqHolder statements,
            ResultSetTypeSeqHolder types, StringSeqHolder lastUpdateTimes, LongSeqHolder sizes,
            LongSeqHolder totalCells, LongSeqHolder readCells) throws NoSuchSession, GenericError;

    /** Closes one open result set of a session. */
    void CancelMDXResultSet(UUID sessionId, UUID resultSetId) throws NoSuchSession, GenericError;
}
