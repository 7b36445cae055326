package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.MDXResult;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An MDX session together with the metadata interfaces and data sets opened on it. The session
 * is free when nothing is open on it; releasing its resources closes the data sets. Used as a
 * session, it passes every call to the session it wraps.
 */
public class IQISession extends org.omg.CORBA.portable.ObjectImpl implements ISession
{
    private static final Logger _logger = Logger.getLogger(IQISession.class);

    private final ISession _session;
    private final IdentityList _metadataList = new IdentityList();
    private final IdentityList _olapDataSetList = new IdentityList();

    /**
     * Wraps a session.
     *
     * @param session the MDX session.
     */
    public IQISession(ISession session)
    {
        _session = session;
    }

    /**
     * @return the wrapped session.
     */
    public ISession getISession()
    {
        return _session;
    }

    /**
     * Records a metadata interface opened on the session.
     *
     * @param metadataInterface the metadata interface.
     */
    public synchronized void setMetadataInterface(IQMetadataInterface metadataInterface)
    {
        // Each interface is recorded once, so a single release frees it; null is ignored.
        if (metadataInterface != null && !_metadataList.contains(metadataInterface))
        {
            _metadataList.add(metadataInterface);
        }
    }

    /**
     * Records a data set opened on the session.
     *
     * @param olapDataSet the data set.
     */
    public synchronized void setOLAPDataSetInterface(IQOLAPDataSetInterface olapDataSet)
    {
        if (olapDataSet != null && !_olapDataSetList.contains(olapDataSet))
        {
            _olapDataSetList.add(olapDataSet);
        }
    }

    /**
     * Gives back a metadata interface: it no longer holds the session.
     *
     * @param metadataInterface the metadata interface.
     */
    public synchronized void releaseMetadataInterface(IQMetadataInterface metadataInterface)
    {
        // A metadata interface is only forgotten, never closed.
        _metadataList.remove(metadataInterface);
    }

    /**
     * Gives back a data set: it is closed and no longer holds the session.
     *
     * @param olapDataSet the data set.
     */
    public synchronized void releaseOLAPDataSetInterface(IQOLAPDataSetInterface olapDataSet)
    {
        // Only a data set this session still held is closed, so a second release, or one of a data
        // set it never held, does not close it.
        if (_olapDataSetList.remove(olapDataSet))
        {
            close(olapDataSet);
        }
    }

    private static void close(IQOLAPDataSetInterface olapDataSet)
    {
        try
        {
            // A failing close is logged, not thrown, so a release that closes several data sets
            // goes on to the rest.
            olapDataSet.close();
        }
        catch (OLAPException e)
        {
            _logger.warn("Could not close an OLAP data set of a session", e);
        }
    }

    /**
     * Tells whether nothing is open on the session.
     *
     * @return true when no metadata interface or data set holds the session.
     */
    public synchronized boolean isFree()
    {
        return _metadataList.size() == 0 && _olapDataSetList.size() == 0;
    }

    /**
     * Gives back everything open on the session: the data sets are closed.
     */
    public synchronized void releaseISessionResources()
    {
        // Every data set is closed before any is removed; close failures are only logged, so both
        // lists always end up empty.
        for (Iterator iter = _olapDataSetList.toList().iterator(); iter.hasNext();)
        {
            close((IQOLAPDataSetInterface) iter.next());
        }
        for (Iterator iter = _olapDataSetList.toList().iterator(); iter.hasNext();)
        {
            _olapDataSetList.remove(iter.next());
        }
        // Metadata interfaces are dropped without being closed.
        for (Iterator iter = _metadataList.toList().iterator(); iter.hasNext();)
        {
            _metadataList.remove(iter.next());
        }
    }

    /**
     * @return the metadata interfaces open on the session.
     */
    public IdentityList getMetadataList()
    {
        // This is the list kept by the session, so changes made through it bypass the session's
        // lock.
        return _metadataList;
    }

    /**
     * @return the data sets open on the session.
     */
    public IdentityList getOLAPDataSetList()
    {
        // This is the list kept by the session, so changes made through it bypass the session's
        // lock and skip the close on release.
        return _olapDataSetList;
    }

    /** {@inheritDoc} */
    public UUID UniqueIdentifier()
    {
        return _session.UniqueIdentifier();
    }

    /** {@inheritDoc} */
    public void MDXCommand(String command, CommandFlag flag) throws GenericError
    {
        _session.MDXCommand(command, flag);
    }

    /** {@inheritDoc} */
    public ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fieldInclusion)
        throws GenericError, InvalidMask, EmptySet
    {
        return _session.CubeMetadata(catalog, schema, cube, fieldInclusion);
    }

    /** {@inheritDoc} */
    public MDXResult OpenResultSet(String statement) throws GenericError
    {
        return _session.OpenResultSet(statement);
    }

    /** {@inheritDoc} */
    public List<CubeModel> Cubes()
    {
        return _session.Cubes();
    }

    /** {@inheritDoc} */
    public void Close() throws GenericError
    {
        // The data sets are closed while the wrapped session is still open; if closing the session
        // fails, they have already been released.
        releaseISessionResources();
        _session.Close();
    }

    /**
     * The repository ids of the wrapped session.
     */
    public String[] _ids()
    {
        // The wrapper reports the repository ids of the session it wraps when that is a CORBA
        // object, otherwise the fixed id of the ISession interface.
        if (_session instanceof org.omg.CORBA.portable.ObjectImpl)
        {
            return ((org.omg.CORBA.portable.ObjectImpl) _session)._ids();
        }
        return new String[] { "IDL:SASMDX/ISession:1.0" };
    }

    @Override
    public String toString()
    {
        return "IQISession[" + _session + ", " + _metadataList.size() + " metadata, " + _olapDataSetList.size() + " data sets]";
    }
}
