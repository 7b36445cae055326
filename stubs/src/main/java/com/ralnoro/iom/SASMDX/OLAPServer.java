// Stand-in for the OLAP server: holds the cubes its caller describes and the MDX sessions open on them.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in OLAP server object. Hand it to a connection (its getObject()), describe cubes with
 * {@link #addCube}, and the project's code opens sessions on it ({@link #OpenSession}), reads the
 * cubes' metadata and runs MDX statements. It narrows to {@link IMDXServer} and to
 * {@link IMDXAdmin_1_1}.
 */
public class OLAPServer extends org.omg.CORBA.portable.ObjectImpl implements IMDXServer, IMDXAdmin_1_1
{
    private final List<CubeModel> _cubes = new ArrayList<CubeModel>();
    private final Map<UUID, MDXSession> _sessions = new LinkedHashMap<UUID, MDXSession>();

    /** Adds an empty cube to describe. */
    public synchronized CubeModel addCube(String schemaName, String cubeName)
    {
        CubeModel cube = new CubeModel(schemaName, cubeName);
        _cubes.add(cube);
        return cube;
    }

    public synchronized List<CubeModel> cubes()
    {
        return new ArrayList<CubeModel>(_cubes);
    }

    /** The sessions open now. */
    public synchronized List<ISession> sessions()
    {
        return new ArrayList<ISession>(_sessions.values());
    }

    public synchronized ISession OpenSession(String locale)
    {
        MDXSession session = new MDXSession(this, locale);
        _sessions.put(session.UniqueIdentifier(), session);
        return session;
    }

    synchronized void closed(MDXSession session)
    {
        _sessions.remove(session.UniqueIdentifier());
    }

    private synchronized MDXSession session(UUID sessionId) throws NoSuchSession
    {
        MDXSession session = sessionId == null ? null : _sessions.get(sessionId);
        if (session == null)
        {
            throw new NoSuchSession("No open session " + sessionId);
        }
        return session;
    }

    public void ListMDXQueries(UUID sessionId, UUIDSeqHolder resultSetIds, StringSeqHolder statements,
            ResultSetTypeSeqHolder types, StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells,
            LongSeqHolder readCells) throws NoSuchSession, GenericError
    {
        session(sessionId).ListQueries_2(resultSetIds, statements, types, lastUpdateTimes, sizes, totalCells, readCells);
    }

    public void CancelMDXResultSet(UUID sessionId, UUID resultSetId) throws NoSuchSession, GenericError
    {
        session(sessionId).CloseResultSet(resultSetId);
    }

    @Override
    public String[] _ids()
    {
        return new String[] {"IDL:SASMDX/IMDXServer:1.0", "IDL:SASMDX/IMDXAdmin_1_1:1.0"};
    }

    /** The server object lives as long as its holder. */
    @Override
    public boolean _non_existent()
    {
        // Unlike ObjectImpl, which asks its delegate and throws BAD_OPERATION when none is set,
        // this stub needs no delegate and always answers false.
        return false;
    }

    /** Releasing a reference frees nothing in memory. */
    @Override
    public void _release()
    {
    }

    @Override
    public String toString()
    {
        return "OLAP server stand-in " + _cubes;
    }
}
