// Stand-in for an MDX session of the OLAP server: answers statements and keeps its open result sets.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A session of {@link OLAPServer}; see {@link ISession}. */
public class MDXSession extends org.omg.CORBA.portable.ObjectImpl implements ISession_1_1
{
    private static final String FILTER_COMMAND = "FILTERED_TOTAL";

    private final OLAPServer _server;
    private final String _locale;
    private final UUID _id = UUID.newRandom();
    private final Map<UUID, MDXResult> _open = new LinkedHashMap<UUID, MDXResult>();
    private final Map<String, String> _filters = new LinkedHashMap<String, String>();
    private final Map<String, List<List<CubeModel.Member>>> _filterSets = new LinkedHashMap<String, List<List<CubeModel.Member>>>();
    private boolean _closed;

    MDXSession(OLAPServer server, String locale)
    {
        _server = server;
        _locale = locale;
    }

    private void checkOpen()
    {
        if (_closed)
        {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("The MDX session " + _id + " is closed");
        }
    }

    public UUID UniqueIdentifier() { return _id; }

    /** The locale the session was opened with, null or "" for the server's. */
    public String locale() { return _locale; }

    /** The filter definitions set by FILTERED_TOTAL ADD, by "cube hierarchy". */
    public synchronized Map<String, String> filters()
    {
        return new LinkedHashMap<String, String>(_filters);
    }

    public synchronized void MDXCommand(String command, CommandFlag flag) throws GenericError
    {
        checkOpen();
        String text = command == null ? "" : command.trim().replaceAll("\\s+", " ");
        String upper = text.toUpperCase();
        if (upper.startsWith(FILTER_COMMAND + " ADD ") && text.indexOf('\'') > 0)
        {
            int quote = text.indexOf('\'');
            String key = text.substring(FILTER_COMMAND.length() + 5, quote).trim();
            _filterSets.put(key, MDXQuery.filterSet(_server.cubes(), key, text.substring(quote)));
            _filters.put(key, text.substring(quote));
        }
        else if (upper.startsWith(FILTER_COMMAND + " REMOVE "))
        {
            String key = text.substring(FILTER_COMMAND.length() + 8).trim();
            _filterSets.remove(key);
            if (_filters.remove(key) == null)
            {
                throw new GenericError("No filter is defined for " + key + ": " + command);
            }
        }
        else
        {
            throw new GenericError("The stand-in OLAP server cannot run the MDX command: " + command);
        }
    }

    public synchronized ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fieldInclusion)
            throws GenericError, InvalidMask, EmptySet
    {
        checkOpen();
        if (fieldInclusion == null || fieldInclusion.length != 16)
        {
            throw new InvalidMask("A cube field mask has 16 entries, not " + (fieldInclusion == null ? 0 : fieldInclusion.length));
        }
        List<String> names = new ArrayList<String>();
        for (CubeModel model : _server.cubes())
        {
            if ((schema == null || schema.length() == 0 || schema.equalsIgnoreCase(model.getSchemaName()))
                    && (cube == null || cube.length() == 0 || cube.equalsIgnoreCase(model.getName())))
            {
                names.add(model.getName());
            }
        }
        if (names.isEmpty())
        {
            throw new EmptySet("No cube " + cube + " in schema " + schema);
        }
        return new CubeSet(names.toArray(new String[0]));
    }

    public MDXResult OpenResultSet(String statement) throws GenericError
    {
        List<CubeModel> cubes;
        Map<String, List<List<CubeModel.Member>>> filters;
        synchronized (this)
        {
            checkOpen();
            cubes = _server.cubes();
            filters = new LinkedHashMap<String, List<List<CubeModel.Member>>>(_filterSets);
        }
        MDXResult result = MDXQuery.run(cubes, statement, filters);
        synchronized (this)
        {
            _open.put(result.getId(), result);
        }
        return result;
    }

    public List<CubeModel> Cubes()
    {
        checkOpen();
        return _server.cubes();
    }

    public synchronized void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types,
            BooleanSeqHolder running, LongSeqHolder sizes) throws GenericError
    {
        checkOpen();
        int count = _open.size();
        statements.value = new String[count];
        types.value = new int[count];
        running.value = new boolean[count];
        sizes.value = new int[count];
        int i = 0;
        for (MDXResult result : _open.values())
        {
            statements.value[i] = result.getStatement();
            types.value[i] = result.getType();
            sizes.value[i] = result.getSize();
            i++;
        }
    }

    public synchronized void ListQueries_2(UUIDSeqHolder resultSetIds, StringSeqHolder statements,
            ResultSetTypeSeqHolder types, StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells,
            LongSeqHolder readCells) throws GenericError
    {
        checkOpen();
        int count = _open.size();
        resultSetIds.value = new UUID[count];
        statements.value = new String[count];
        types.value = new int[count];
        lastUpdateTimes.value = new String[count];
        sizes.value = new int[count];
        totalCells.value = new int[count];
        readCells.value = new int[count];
        int i = 0;
        for (MDXResult result : _open.values())
        {
            resultSetIds.value[i] = result.getId();
            statements.value[i] = result.getStatement();
            types.value[i] = result.getType();
            lastUpdateTimes.value[i] = new java.util.Date(result.getOpenedMillis()).toString();
            sizes.value[i] = result.getSize();
            totalCells.value[i] = result.getSize();
            readCells.value[i] = result.getSize();
            i++;
        }
    }

    public synchronized void CloseResultSet(UUID resultSetId) throws GenericError
    {
        checkOpen();
        if (_open.remove(resultSetId) == null)
        {
            throw new GenericError("No open result set " + resultSetId + " in session " + _id);
        }
    }

    /** Whether the result set is still open in this session. */
    public synchronized boolean isOpen(UUID resultSetId)
    {
        return _open.containsKey(resultSetId);
    }

    public void Close() throws GenericError
    {
        synchronized (this)
        {
            checkOpen();
            _open.clear();
            _filters.clear();
            _filterSets.clear();
            _closed = true;
        }
        _server.closed(this);
    }

    @Override
    public String[] _ids()
    {
        return new String[] {"IDL:SASMDX/ISession_1_1:1.0"};
    }

    /** True once the session is closed. */
    @Override
    public synchronized boolean _non_existent()
    {
        // Here the answer comes from the session's own closed flag, with no ORB involved;
        // org.omg.CORBA.portable.ObjectImpl would instead ask its delegate whether the object
        // still exists.
        return _closed;
    }

    /** Releasing a reference frees nothing in memory. */
    @Override
    public void _release()
    {
    }

    @Override
    public String toString()
    {
        return "MDX session " + _id + (_closed ? " (closed)" : "");
    }

    /** The cubes a cube metadata request found. */
    private static final class CubeSet extends org.omg.CORBA.portable.ObjectImpl implements ICubeSet
    {
        private final String[] _names;
        private boolean _closed;

        CubeSet(String[] names)
        {
            _names = names;
        }

        public String[] CubeNames() { return _names.clone(); }

        public synchronized void Close() throws GenericError
        {
            if (_closed)
            {
                throw new GenericError("The cube set is already closed");
            }
            _closed = true;
        }

        @Override
        public String[] _ids() { return new String[] {"IDL:SASMDX/ICubeSet:1.0"}; }

        @Override
        public String toString() { return "cube set " + java.util.Arrays.toString(_names); }
    }
}
