/*
 * Turns remote metadata objects into local wrapper objects and keeps one wrapper per object for
 * each user session. A caller passes in a remote object, and getPool finds or creates that
 * session's OMAWrapperPool in a shared session-dependent cache. The pool is searched by a key made
 * from the object store identifier and the object's FQID; on a miss, newOMAWrapper picks a wrapper
 * class by the object's exact runtime class and builds it through reflection. Server wrappers use
 * the same pool but are chosen by scanning a server context's using components for logical
 * servers. Wrappers leave a pool either per object store through freeOMAWrappers or all at once
 * when the session ends.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMAConnection;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAIndex;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.Login;
import com.ralnoro.metadata.remote.Machine;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl;
import com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl_Stub;
import com.ralnoro.metadata.remote.impl.CalculatedMemberImpl;
import com.ralnoro.metadata.remote.impl.CalculatedMemberImpl_Stub;
import com.ralnoro.metadata.remote.impl.ColumnImpl;
import com.ralnoro.metadata.remote.impl.ColumnImpl_Stub;
import com.ralnoro.metadata.remote.impl.CubeImpl;
import com.ralnoro.metadata.remote.impl.CubeImpl_Stub;
import com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl;
import com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub;
import com.ralnoro.metadata.remote.impl.DimensionImpl;
import com.ralnoro.metadata.remote.impl.DimensionImpl_Stub;
import com.ralnoro.metadata.remote.impl.ForeignKeyImpl;
import com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub;
import com.ralnoro.metadata.remote.impl.HierarchyImpl;
import com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub;
import com.ralnoro.metadata.remote.impl.IndexImpl;
import com.ralnoro.metadata.remote.impl.IndexImpl_Stub;
import com.ralnoro.metadata.remote.impl.LevelImpl;
import com.ralnoro.metadata.remote.impl.LevelImpl_Stub;
import com.ralnoro.metadata.remote.impl.LoginImpl;
import com.ralnoro.metadata.remote.impl.LoginImpl_Stub;
import com.ralnoro.metadata.remote.impl.MachineImpl;
import com.ralnoro.metadata.remote.impl.MachineImpl_Stub;
import com.ralnoro.metadata.remote.impl.MeasureImpl;
import com.ralnoro.metadata.remote.impl.MeasureImpl_Stub;
import com.ralnoro.metadata.remote.impl.NamedSetImpl;
import com.ralnoro.metadata.remote.impl.NamedSetImpl_Stub;
import com.ralnoro.metadata.remote.impl.OLAPSchemaImpl;
import com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub;
import com.ralnoro.metadata.remote.impl.PhysicalTableImpl;
import com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub;
import com.ralnoro.metadata.remote.impl.SASLibraryImpl;
import com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub;
import com.ralnoro.metadata.remote.impl.SharedDimensionImpl;
import com.ralnoro.metadata.remote.impl.SharedDimensionImpl_Stub;
import com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl;
import com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub;
import com.ralnoro.metadata.remote.impl.TextStoreImpl;
import com.ralnoro.metadata.remote.impl.TextStoreImpl_Stub;
import com.ralnoro.metadata.remote.impl.UniqueKeyImpl;
import com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 * Static factory holding two fixed class maps and one session-keyed cache of wrapper pools; it has
 * no instance state, so every entry point works through getPool to reach per-session data.
 */
public class OMAResourceFactory extends IQModelImplUtilities
{
    /**
     * Map of JOMA.Impl implementation classes to this package's OMAImpl classes.
     */
    private static final Map<Class<?>, Class<?>> jomaImplToOurClassMappings = new HashMap<Class<?>, Class<?>>();
    
    /**
     * Map of JOMA.Impl implementation classes to the corresponding JOMA interface 
     * that could be wrapped by this package's OMAImpl classes.
     */
    private static final Map<Class<?>, Class<?>> jomaImplToJomaInterfaceMappings;
    
    /**
     * Our logger.
     */
    private static final Logger _logger = Logger.getLogger(OMAResourceFactory.class);
    
    
    /**
     * Fills the wrapper-class map at class load; because lookups use the exact runtime class, both
     * the implementation class and its _Stub class are registered so that a local object and a
     * remote reference to the same kind of object resolve to the same wrapper class.
     */
    static  // map JOMA classes to this package's "OMA" classes:
    
        // NOTE - NOTE - NOTE - NOTE:
        //
        // The JOMA interface used as the constructor parameter type is not registered here;
        // it is taken from the jomaImplToJomaInterfaceMappings map when creating a wrapper
        // (see newOMAWrapper).
        
    {
        // Each pair maps one remote kind, local and stub, to a single wrapper class; a runtime
        // class missing from this map gets no wrapper and newOMAWrapper returns null for it.
        jomaImplToOurClassMappings.put(ColumnImpl.class, OMAColumn.class);
        jomaImplToOurClassMappings.put(ColumnImpl_Stub.class, OMAColumn.class);

        jomaImplToOurClassMappings.put(TCPIPConnectionImpl.class, OMAConnection.class);
        jomaImplToOurClassMappings.put(TCPIPConnectionImpl_Stub.class, OMAConnection.class);

        jomaImplToOurClassMappings.put(PhysicalTableImpl.class, OMATable.class);
        jomaImplToOurClassMappings.put(PhysicalTableImpl_Stub.class, OMATable.class);

        jomaImplToOurClassMappings.put(SASLibraryImpl.class, OMASASLibrary.class);
        jomaImplToOurClassMappings.put(SASLibraryImpl_Stub.class, OMASASLibrary.class);

        jomaImplToOurClassMappings.put(DatabaseSchemaImpl.class, OMADatabaseSchema.class);
        jomaImplToOurClassMappings.put(DatabaseSchemaImpl_Stub.class, OMADatabaseSchema.class);
        
        jomaImplToOurClassMappings.put(CubeImpl.class, OMACube.class);
        jomaImplToOurClassMappings.put(CubeImpl_Stub.class, OMACube.class);
        
        jomaImplToOurClassMappings.put(OLAPSchemaImpl.class, OMAOlapSchema.class);
        jomaImplToOurClassMappings.put(OLAPSchemaImpl_Stub.class, OMAOlapSchema.class);

        // Plain and shared dimensions, in both local and stub forms, all map to the one
        // OMADimension wrapper, so callers cannot tell them apart by wrapper class.
        jomaImplToOurClassMappings.put(DimensionImpl.class, OMADimension.class);
        jomaImplToOurClassMappings.put(SharedDimensionImpl.class, OMADimension.class);
        jomaImplToOurClassMappings.put(SharedDimensionImpl_Stub.class, OMADimension.class);
        jomaImplToOurClassMappings.put(DimensionImpl_Stub.class, OMADimension.class);
        
        jomaImplToOurClassMappings.put(HierarchyImpl.class, OMAHierarchy.class);
        jomaImplToOurClassMappings.put(HierarchyImpl_Stub.class, OMAHierarchy.class);
        
        jomaImplToOurClassMappings.put(LevelImpl.class, OMALevel.class);
        jomaImplToOurClassMappings.put(LevelImpl_Stub.class, OMALevel.class);
        
        jomaImplToOurClassMappings.put(MeasureImpl.class, OMAMeasure.class);
        jomaImplToOurClassMappings.put(MeasureImpl_Stub.class, OMAMeasure.class);
        // Calculated measures get their own wrapper class rather than OMAMeasure, since the lookup
        // is by exact class and not by inheritance.
        jomaImplToOurClassMappings.put(CalculatedMeasureImpl.class, OMACalculatedMeasure.class);
        jomaImplToOurClassMappings.put(CalculatedMeasureImpl_Stub.class, OMACalculatedMeasure.class);
        jomaImplToOurClassMappings.put(IndexImpl.class, OMAIndex.class);
        jomaImplToOurClassMappings.put(IndexImpl_Stub.class, OMAIndex.class);
        // Unique keys map to OMAUniqueKey here, but newOMAWrapper swaps in OMAPrimaryKey when the
        // key reports itself as primary.
        jomaImplToOurClassMappings.put(UniqueKeyImpl.class, OMAUniqueKey.class);
        jomaImplToOurClassMappings.put(UniqueKeyImpl_Stub.class, OMAUniqueKey.class);
        jomaImplToOurClassMappings.put(ForeignKeyImpl.class, OMAForeignKey.class);
        jomaImplToOurClassMappings.put(ForeignKeyImpl_Stub.class, OMAForeignKey.class);
        
        jomaImplToOurClassMappings.put(NamedSetImpl.class, OMANamedSet.class);
        jomaImplToOurClassMappings.put(NamedSetImpl_Stub.class, OMANamedSet.class);
        
        jomaImplToOurClassMappings.put(CalculatedMemberImpl.class, OMACalculatedMember.class);
        jomaImplToOurClassMappings.put(CalculatedMemberImpl_Stub.class, OMACalculatedMember.class);
    }

    /**
     * Fills the interface map used to build the reflective constructor signature; every class
     * registered in the wrapper-class map also appears here, so a wrapper class found in
     * newOMAWrapper always has an interface type to look up its constructor.
     */
    static  // map JOMA classes to JOMA interfaces (needed to know the constructor signature, for Java Reflection on oma classes):
    {
        // Assigned inside the static block rather than at declaration, which the final field
        // allows because it is set exactly once during class initialisation.
        jomaImplToJomaInterfaceMappings = new HashMap<Class<?>, Class<?>>();

        jomaImplToJomaInterfaceMappings.put(ColumnImpl.class, com.ralnoro.metadata.remote.Column.class);
        jomaImplToJomaInterfaceMappings.put(ColumnImpl_Stub.class, com.ralnoro.metadata.remote.Column.class);

        jomaImplToJomaInterfaceMappings.put(TCPIPConnectionImpl.class, TCPIPConnection.class);
        jomaImplToJomaInterfaceMappings.put(TCPIPConnectionImpl_Stub.class, TCPIPConnection.class);

        // Login, Machine and TextStore entries have no wrapper class in the other map, and
        // newOMAWrapper reads this map only after finding one, so objects of these classes still
        // get no wrapper.
        jomaImplToJomaInterfaceMappings.put(LoginImpl.class, Login.class);
        jomaImplToJomaInterfaceMappings.put(LoginImpl_Stub.class, Login.class);
        
        jomaImplToJomaInterfaceMappings.put(PhysicalTableImpl.class, PhysicalTable.class);
        jomaImplToJomaInterfaceMappings.put(PhysicalTableImpl_Stub.class, PhysicalTable.class);

        jomaImplToJomaInterfaceMappings.put(MachineImpl.class, Machine.class);
        jomaImplToJomaInterfaceMappings.put(MachineImpl_Stub.class, Machine.class);

        jomaImplToJomaInterfaceMappings.put(SASLibraryImpl.class, com.ralnoro.metadata.remote.SASLibrary.class);
        jomaImplToJomaInterfaceMappings.put(SASLibraryImpl_Stub.class, com.ralnoro.metadata.remote.SASLibrary.class);

        jomaImplToJomaInterfaceMappings.put(DatabaseSchemaImpl.class, com.ralnoro.metadata.remote.DatabaseSchema.class);
        jomaImplToJomaInterfaceMappings.put(DatabaseSchemaImpl_Stub.class, com.ralnoro.metadata.remote.DatabaseSchema.class);
    
        jomaImplToJomaInterfaceMappings.put(CubeImpl.class, com.ralnoro.metadata.remote.Cube.class);
        jomaImplToJomaInterfaceMappings.put(CubeImpl_Stub.class, com.ralnoro.metadata.remote.Cube.class);
        
        jomaImplToJomaInterfaceMappings.put(OLAPSchemaImpl.class, OLAPSchema.class);
        jomaImplToJomaInterfaceMappings.put(OLAPSchemaImpl_Stub.class, OLAPSchema.class);
    
        jomaImplToJomaInterfaceMappings.put(DimensionImpl.class, com.ralnoro.metadata.remote.Dimension.class);
        jomaImplToJomaInterfaceMappings.put(DimensionImpl_Stub.class, com.ralnoro.metadata.remote.Dimension.class);
        jomaImplToJomaInterfaceMappings.put(SharedDimensionImpl.class, com.ralnoro.metadata.remote.Dimension.class);
        jomaImplToJomaInterfaceMappings.put(SharedDimensionImpl_Stub.class, com.ralnoro.metadata.remote.Dimension.class);
        
        jomaImplToJomaInterfaceMappings.put(HierarchyImpl.class, com.ralnoro.metadata.remote.Hierarchy.class);
        jomaImplToJomaInterfaceMappings.put(HierarchyImpl_Stub.class, com.ralnoro.metadata.remote.Hierarchy.class);
        
        jomaImplToJomaInterfaceMappings.put(LevelImpl.class, com.ralnoro.metadata.remote.Level.class);
        jomaImplToJomaInterfaceMappings.put(LevelImpl_Stub.class, com.ralnoro.metadata.remote.Level.class);
        
        jomaImplToJomaInterfaceMappings.put(MeasureImpl.class, com.ralnoro.metadata.remote.Measure.class);
        jomaImplToJomaInterfaceMappings.put(MeasureImpl_Stub.class, com.ralnoro.metadata.remote.Measure.class);
        
        jomaImplToJomaInterfaceMappings.put(TextStoreImpl.class, TextStore.class);
        jomaImplToJomaInterfaceMappings.put(TextStoreImpl_Stub.class, TextStore.class);
        
        jomaImplToJomaInterfaceMappings.put(CalculatedMeasureImpl.class, CalculatedMeasure.class);
        jomaImplToJomaInterfaceMappings.put(CalculatedMeasureImpl_Stub.class, CalculatedMeasure.class);
        
        jomaImplToJomaInterfaceMappings.put(IndexImpl.class, com.ralnoro.metadata.remote.Index.class);
        jomaImplToJomaInterfaceMappings.put(IndexImpl_Stub.class, com.ralnoro.metadata.remote.Index.class);
        
        jomaImplToJomaInterfaceMappings.put(UniqueKeyImpl.class, com.ralnoro.metadata.remote.UniqueKey.class);
        jomaImplToJomaInterfaceMappings.put(UniqueKeyImpl_Stub.class, com.ralnoro.metadata.remote.UniqueKey.class);
        
        jomaImplToJomaInterfaceMappings.put(ForeignKeyImpl.class, com.ralnoro.metadata.remote.ForeignKey.class);
        jomaImplToJomaInterfaceMappings.put(ForeignKeyImpl_Stub.class, com.ralnoro.metadata.remote.ForeignKey.class);
        
        jomaImplToJomaInterfaceMappings.put(NamedSetImpl.class, com.ralnoro.metadata.remote.NamedSet.class);
        jomaImplToJomaInterfaceMappings.put(NamedSetImpl_Stub.class, com.ralnoro.metadata.remote.NamedSet.class);
        
        jomaImplToJomaInterfaceMappings.put(CalculatedMemberImpl.class, com.ralnoro.metadata.remote.CalculatedMember.class);
        jomaImplToJomaInterfaceMappings.put(CalculatedMemberImpl_Stub.class, com.ralnoro.metadata.remote.CalculatedMember.class);
    }

    
    /**
     * Gets our "OMA" wrapper for the specified JOMA resource, under the 
     * context of the specified user session, via the specified metadata server.
     * 
     * Create a new wrapper if there isn't one already.  Return null if
     * omrObject is null.
     * 
     * @param omrObject
     * @param session
     * @param metadataServer
     * @return
     */
    public static OMAWrapper getReposObject(CMetadata omrObject, SessionContextInterface session,
                                            MetadataServerInterface metadataServer)
        throws MetadataException
    {
        // The pool is created on first use for this session, so the first call in a session also
        // registers the pool with the session cache.
        OMAWrapperPool pool = getPool(session);
        // Delegates to the pool-based overload so that getReposObjects can fetch the pool once and
        // reuse it for a whole list.
        return getReposObject(omrObject, pool, metadataServer);
    }

    /**
     * Returns the cached wrapper for this object in the given pool, or builds, caches and returns
     * a new one; a null result means the object's class has no wrapper mapping.
     */
    private static OMAWrapper getReposObject(CMetadata omrObject, OMAWrapperPool pool,
                                             MetadataServerInterface metadataServer)
        throws MetadataException
    {
        // A null object yields null before any pool access, so getMappingKey never sees null.
        if (omrObject==null)
            return null;
        
        try
        {
            // The lookup key is built from the object's store and FQID; an object with no store
            // makes getMappingKey throw MetadataException, which passes straight out of this
            // method.
            OMAWrapper reposObj = pool.getOMAObject(omrObject);
        
            // If repos object was not found, create one
            // only if we could create one...otherwise, we
            // have nothing to offer.
            if (reposObj==null)
            {
                // The new wrapper is built with the pool's own session rather than a separately
                // passed one, keeping the wrapper tied to the session that owns the pool.
                reposObj = newOMAWrapper(omrObject, pool.getSession(), metadataServer);
                // Only non-null wrappers are cached, so an object whose class has no mapping is
                // looked up and rejected again on every call.
                if (reposObj!=null)
                    pool.addOMAObject(omrObject, reposObj);
            }
            
            else if (IQSystemProperties.isVerboseLoggingEnabled() && _logger.isDebugEnabled())
                _logger.debug("Returning existing repository object: " + reposObj);
            
            return reposObj;
        }
        catch (RemoteException e)
        {
            // RemoteException can come from the remote FQID or store calls while building the key;
            // it is rethrown wrapped in MetadataException with no message.
            throw new MetadataException(null, e);
        }
    }

    /**
     * Gets  "OMA" wrapper objects for the specified JOMA resources, under 
     * the  context of the specified user session, via the specified 
     * metadata server, keeping only those that are instances of the given type. 
     * 
     * @param omrObjects            A list of objects for which to get wrappers.
     * 
     * @param type                  The type the returned wrappers must have; if null, all
     *                              wrappers are returned.
     * 
     * @param session               The user's session. 
     * 
     * @param metadataServer        The metadata server. 
     * 
     * @return                      A list of wrapper objects. 
     * 
     * @throws MetadataException    On error creating any object. 
     */
    public static List getReposObjects(List omrObjects, @Nonnull Class type,
                                       SessionContextInterface session,
                                       MetadataServerInterface metadataServer)
        throws MetadataException
    {
        // Wrappers are built and cached for every input object first, so objects dropped by the
        // type filter still end up in the session pool.
        List list = getReposObjects(omrObjects, session, metadataServer);
        List outList = null;
        // With a type, a new list holds only wrappers passing type.isInstance, e.g. asking for
        // OMATable.class from a list of tables and columns keeps only the table wrappers; with no
        // type, the unfiltered list itself is returned.
        if (type != null)
        {
            outList = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                Object obj = it.next();
                if (type.isInstance(obj))
                    outList.add(obj);
            }
        }
        else
            outList = list;

        return outList;
    }        
        
        
    /**
     * Returns wrappers in input order, but elements that are not CMetadata and objects with no
     * mapped wrapper class are skipped, so the result can be shorter than the input and positions
     * do not line up.
     */
    public static List getReposObjects(List omrObjects, SessionContextInterface session,
                                       MetadataServerInterface metadataServer)
        throws MetadataException
    {
        // A null list gives a fresh empty list rather than null, so callers can iterate without a
        // check.
        if (omrObjects==null)
            return new ArrayList();
        
        // The pool is fetched once for the whole list rather than once per element.
        OMAWrapperPool pool = getPool(session);
        
        // Avoid problems with collections being synchronized, AND modified
        // meanwhile by other thread(s)!
        List inputList = AssociationListUtil.getCopyIfASL(omrObjects);
        
        // Any MetadataException from one element stops the loop and propagates, so no partial list
        // is returned.
        List outputList = new ArrayList();
        
        Iterator it = inputList.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            
            // Elements of any other type are passed over without error.
            if (obj instanceof CMetadata)
            {
                CMetadata omrObject = (CMetadata)obj;
               
                OMAWrapper reposObj = getReposObject(omrObject, pool, metadataServer);
                if (reposObj!=null)
                    outputList.add(reposObj);
            }
        }
        
        return outputList;
    }
    
    
    /**
     * Finds the one logical server of the wanted kind among the server context's using components
     * and returns its cached or newly built server wrapper, or null when no usable server of that
     * kind is found. Relational requests prefer the unpooled workspace server and fall back to the
     * pooled one; otherwise the OLAP server is used.
     */
    public static OMASoftwareServer getOMAServerObject(ServerContext serverContext, 
                                                       SessionContextInterface session,
                                                       MetadataServerInterface metadataServer,
                                                       boolean wantRelationalServer)
        throws  MetadataException, RemoteException, MdException
    {
        // Retrieve servers...we can have pooled or unpooled workspace servers, and 
        // we can have OLAP servers, but only one kind of each.
        OMAWrapperPool pool = getPool(session);
        
        // The pool is fetched before the scan so that a cached wrapper can be returned for
        // whichever logical server is chosen.
        List usingComponents = AssociationListUtil.get(serverContext.getUsingComponents());
        
        // First, assume NOT found:
        LogicalServer foundUnpooledWorkspaceServer = null;
        LogicalServer foundPooledWorkspaceServer = null;
        LogicalServer foundOLAPServer = null;

        // Only LogicalServer components are examined; each is sorted into one of three slots by
        // its class identifier, compared case-insensitively, and identifiers matching none of the
        // three are ignored.
        Iterator it = usingComponents.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof LogicalServer)
            {
                LogicalServer logicalServer = (LogicalServer)obj;
                String logicalServerClassID = logicalServer.getClassIdentifier();
                
                // The class identifier tells the kind of logical server:
                // unpooled workspace server, pooled workspace server or OLAP server.
                
                if (sameIgnoreCase(logicalServerClassID, "440196d4-90f0-11d0-9f41-00a024bb830c"))
                {
                    // Meeting a second, different server for an already filled slot empties that
                    // slot and logs a warning, so two distinct candidates of one kind leave none
                    // chosen; meeting the same object again, checked by reference, changes
                    // nothing.
                    if (foundUnpooledWorkspaceServer!=null && foundUnpooledWorkspaceServer!=logicalServer)
                    {
                        foundUnpooledWorkspaceServer = null;
                        
                        // Log?
                        if (_logger.isEnabledFor(org.apache.log4j.Level.WARN))
                        {
                            MessageFormatter warnMsg = 
                                     IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultipleWorkspaceServers.fmt.txt",
                                                                                  new String[] { serverContext.getName() });
                            _logger.warn(warnMsg.getMessage(null));
                        }
                    }

                    else
                        foundUnpooledWorkspaceServer = logicalServer;
                }

                else if (sameIgnoreCase(logicalServerClassID, "620963ee-32bf-4128-bf5f-4b0df8ff90eb"))
                {
                    // Same rule as above for the pooled workspace slot, with its own warning
                    // message.
                    if (foundPooledWorkspaceServer!=null && foundPooledWorkspaceServer!=logicalServer)
                    {
                        foundPooledWorkspaceServer = null;
                        
                        // Log?
                        if (_logger.isEnabledFor(org.apache.log4j.Level.WARN))
                        {
                            MessageFormatter warnMsg = 
                                     IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultiplePooledWorkspaceServers.fmt.txt",
                                                                                  new String[] { serverContext.getName() });
                            _logger.warn(warnMsg.getMessage(null));
                        }
                    }

                    else
                        foundPooledWorkspaceServer = logicalServer;
                }

                else if (sameIgnoreCase(logicalServerClassID, "f3f46472-1e31-11d5-87c2-00c04f38f9f6"))
                {
                    // Same rule again for the OLAP slot.
                    if (foundOLAPServer!=null && foundOLAPServer!=logicalServer)
                    {
                        foundOLAPServer = null;
                        
                        // Log?
                        if (_logger.isEnabledFor(org.apache.log4j.Level.WARN))
                        {
                            MessageFormatter warnMsg = 
                                     IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultipleOlapServers.fmt.txt",
                                                                                  new String[] { serverContext.getName() });
                            _logger.warn(warnMsg.getMessage(null));
                        }
                    }

                    else
                        foundOLAPServer = logicalServer;
                }
            }
        }
        
        // The chosen logical server also serves as the pool key for the server wrapper.
        LogicalServer mainLogicalServerAvailable = null;
        if (wantRelationalServer)
        {
            // E.g. with both an unpooled and a pooled workspace server found, the unpooled one is
            // chosen as the key, and both are still handed to the workspace wrapper below.
            mainLogicalServerAvailable = (foundUnpooledWorkspaceServer!=null ? foundUnpooledWorkspaceServer 
                                                                             : foundPooledWorkspaceServer);
        }
        else
            mainLogicalServerAvailable = foundOLAPServer;
        
        // The cast below assumes that anything cached under a logical server's key is a server
        // wrapper; a different wrapper type cached under that key would cause a
        // ClassCastException.
        OMASoftwareServer omaServer = null;
        
        // may not have an olap or workspace server...
        if (mainLogicalServerAvailable!=null)
            omaServer = (OMASoftwareServer)pool.getOMAObject(mainLogicalServerAvailable);
        
        // A wrapper is built only on a cache miss and only when some server was chosen; with no
        // server the method returns null and caches nothing.
        if (omaServer==null)
        {
            if (mainLogicalServerAvailable!=null)
            {
                // The workspace wrapper receives both workspace slots even though only the
                // preferred one is used as the key; the OLAP wrapper receives just the OLAP slot.
                if (wantRelationalServer)
                    omaServer = new OMASASWorkspaceServer(serverContext, foundUnpooledWorkspaceServer, foundPooledWorkspaceServer,
                                                          session, metadataServer);
                else
                    omaServer = new OMASASOlapServer(serverContext, foundOLAPServer,
                                                     session, metadataServer);
                
                if (omaServer!=null)
                    pool.addOMAObject(mainLogicalServerAvailable, omaServer);
            }
        }
        else if (_logger.isDebugEnabled())
            _logger.debug("Returning existing repository object: " + omaServer);
        
        return omaServer;
    }    
    
    /**
     * Builds a new wrapper by reflection: the wrapper class comes from the object's exact runtime
     * class, and its constructor must take the mapped remote interface, a session and a metadata
     * server, in that order. Returns null for unmapped classes and wraps any failure in
     * MetadataException.
     */
    private static OMAWrapper newOMAWrapper(CMetadata omrObject, SessionContextInterface session,
                                            MetadataServerInterface metadataServer)
        throws MetadataException
    {
        OMAWrapper reposObject = null;
        
        // getClass gives the concrete runtime class, so a subclass of a mapped class finds no
        // entry and gets null.
        Class omrClass = omrObject.getClass();
        Class ourClass = (Class)jomaImplToOurClassMappings.get(omrClass);
        
        if (ourClass!=null)
        {
            try
            {
                Class interfaceType = (Class)jomaImplToJomaInterfaceMappings.get(omrClass);
                
                // Unique keys flagged as primary are wrapped as primary keys.
                if (omrObject instanceof com.ralnoro.metadata.remote.UniqueKey)
                {
                    // A nonzero primary flag switches the wrapper to OMAPrimaryKey, whose
                    // constructor is then looked up with the unique-key interface type; any other
                    // value keeps the mapped unique-key wrapper.
                    if (((com.ralnoro.metadata.remote.UniqueKey)omrObject).getIsPrimary()!=0)
                        ourClass = OMAPrimaryKey.class;
                }
                // getConstructor matches parameter types exactly and finds only public
                // constructors, so each wrapper class needs a public constructor declared with
                // exactly these three types.
                Class[] paramTypes = new Class[] { interfaceType, SessionContextInterface.class,
                                                   MetadataServerInterface.class };
                Object[] params = new Object[] { omrObject, session, metadataServer };
                        
                // Reflection errors, such as a missing constructor, and exceptions thrown inside
                // the constructor, which arrive wrapped in InvocationTargetException, all reach
                // the catch below.
                Constructor constructor = ourClass.getConstructor(paramTypes);
                reposObject = (OMAWrapper)constructor.newInstance(params);
                
                if (IQSystemProperties.isVerboseLoggingEnabled() && _logger.isDebugEnabled())
                {
                    // Wrappers based on OMAResourceImpl are logged by identity string; any others
                    // are logged only by their class.
                    if (reposObject instanceof OMAResourceImpl)
                        _logger.debug("Returning *new* repository object: " + ((OMAResourceImpl)reposObject).getIdentityString());
                    else
                        _logger.debug("Returning *new* wrapped object: " + reposObject.getClass());
                }
            }
            catch (Exception e)
            {
                // Every failure is logged at ERROR when that level is enabled and is then rethrown
                // as MetadataException, so no partly built wrapper is returned or cached.
                if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
                {
                    String errorMsg = IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.ExceptionCreatingReposObj.txt");
                    _logger.error(errorMsg, e);
                }
                throw new MetadataException(null, e);
            }
        }        
        
        else if (_logger.isDebugEnabled())
            _logger.debug("No class mapped for OMR class: " + omrClass.toString());

        return reposObject;
    }


    /**
     * The pool's class name is the key under which each session's pool sits in the session cache.
     */
    private static final String POOL_KEY = OMAWrapperPool.class.getName();
    
    /**
     * One cache shared by every session, holding values per session; it also delivers session-end
     * notifications to the pools.
     */
    private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();

    /**
     * Gets the wrapper pool associated with the specified session, creating
     * it if necessary. 
     * 
     * @param session
     * @return the pool
     */
    private static OMAWrapperPool getPool(SessionContextInterface session)
        throws MetadataException
    {
        // Cache lookup is per session, so two sessions never share a pool or its wrappers.
        OMAWrapperPool pool = (OMAWrapperPool)_sessionCache.get(session, POOL_KEY);
        if (pool==null)
        {
            pool = new OMAWrapperPool(session);
            try
            {
                // The pool is passed both as the cached value and as the last argument; as a
                // SessionContextEndListener it later removes both its cached value and itself as
                // listener in sessionEnd.
                _sessionCache.put(session, POOL_KEY, pool, pool);
            }
            catch (SessionContextDependentCacheException e)
            {
                // A cache failure is wrapped in MetadataException, and the new pool is then
                // discarded without being stored.
                throw new MetadataException(null, e);
            }
        }
        
        return pool;
    }

    /**
     * Frees (removes from session cache) OMA wrappers for the specified
     * object store.
     * 
     * @param session
     * @param store
     */
    public static void freeOMAWrappers(SessionContextInterface session, MdObjectStore store)
        throws MetadataException, RemoteException
    {
        // Calling this for a session with no pool creates and registers an empty pool first, then
        // frees nothing from it.
        OMAWrapperPool pool = getPool(session);
        pool.freeOMAWrappers(store);
    }
   
    /**
     * Class which implements a pool for storing JOMA to OMA mappings per user
     * session.  There is one OMAWrapperPool object per session, and this
     * object maps JOMA object to wrapping OMA object.  So, e.g.:
     * <pre>
     *     OMAWrapperPool.map.put(OMRColumnImpl, OMAColumn);
     *     OMAWrapperPool.map.put(OMRSomeOtherInterfaceMaybePhysicalTable, OMASomeGloop);
     * </pre>
     *
     */
    private static class OMAWrapperPool implements SessionContextDependentCache.SessionContextEndListener
    {
        /**
         * Session this pool belongs to; getReposObject passes it to every new wrapper so that
         * wrappers share the pool's session.
         */
        private final SessionContextInterface _session;
        
        /**
         * Maps "storeIdentifier.FQID" strings to wrappers; it is synchronized because several
         * threads of one session may look up and add wrappers at the same time.
         */
        private Map _jomaObjectKeyToOMAWrapper;
        
        public OMAWrapperPool(SessionContextInterface session)
        {
            _jomaObjectKeyToOMAWrapper = Collections.synchronizedMap(new HashMap());
            _session = session;
        }

        /**
         * Returns null when nothing is cached for the object's key.
         */
        public OMAWrapper getOMAObject(CMetadata jomaObject)
            throws MetadataException, RemoteException
        {
            return (OMAWrapper)_jomaObjectKeyToOMAWrapper.get(getMappingKey(jomaObject));
        }
        
        public void addOMAObject(CMetadata jomaObject, OMAWrapper omaObject)
            throws MetadataException, RemoteException
        {
            // A later put for the same key replaces the earlier wrapper.
            _jomaObjectKeyToOMAWrapper.put(getMappingKey(jomaObject), omaObject);
        }
        
        /**
         * Builds the cache key from the object store identifier, a dot and the FQID; e.g. store
         * identifier S1 and FQID F9 give the key "S1.F9". The prefix keeps equal FQIDs from
         * different stores apart.
         */
        private static String getMappingKey(CMetadata jomaObject)
            throws MetadataException, RemoteException
        {
            // Get the FQID of the object and prepend it with the
            // identifier of the object store containing the object.
            String fqid = jomaObject.getFQID();
            
            MdObjectStore store = 
                (MdObjectStore) jomaObject.getObjectStore();
            // Check for null objectstore (e.g. dummy objects)
            if(null == store)
            {
                // An object with no store cannot be given a key, so the lookup fails with a
                // MetadataException naming the object's type and FQID.
                MessageFormatter error = getMessageFormatter("OMAResourceFactory.ObjectHasNoObjectStore.fmt.txt",
                                                      new Object[] { jomaObject.getCMetadataType(),
                                                                     jomaObject.getFQID() });
                throw new MetadataException(error);
            }
            
            // Add the object store identifier as a prefix...
            return getKeyPrefix(store) + fqid;
        }
        
        /**
         * The trailing dot ends the prefix at the store identifier, so freeing store "A" matches
         * "A.F9" but not "AB.F9".
         */
        private static String getKeyPrefix(MdObjectStore store)
            throws RemoteException
        {
            return store.getIdentifier() + ".";
        }

        /**
         * Removes every wrapper whose key starts with this store's prefix and leaves other stores'
         * wrappers in place.
         */
        private void freeOMAWrappers(MdObjectStore store)
            throws RemoteException
        {
            String keyPrefix = getKeyPrefix(store);

            // synchronize on collection to avoid concurrent access...
            List allKeys;
            // Iterating a synchronized map's key set needs the map's own lock, so the keys are
            // copied under that lock and the removals below run on the copy.
            synchronized(_jomaObjectKeyToOMAWrapper)
            {
                allKeys = new ArrayList(_jomaObjectKeyToOMAWrapper.keySet());
            }
            
            Iterator it = allKeys.iterator();
            while (it.hasNext())
            {
                String key = (String)it.next();
                // Each remove takes the map's lock on its own, so wrappers added during the loop
                // are not removed, and a key already removed elsewhere is simply a no-op.
                if (key.startsWith(keyPrefix))
                   _jomaObjectKeyToOMAWrapper.remove(key);
            }
        }
        
        /**
         * Called when the session ends: it empties the pool, then removes the pool from the
         * session cache and itself from the end-listener list, so a later getPool for the same
         * session would create a fresh pool.
         */
        public void sessionEnd(SessionContextInterface session)
        {
            // Clear our pool...none of the OMA wrapper objects will
            // work after the jOMA session has terminated, so clear
            // them all out:
            _jomaObjectKeyToOMAWrapper.clear();
            
            // Remove ourselves from session cache and session end listener list:
            _sessionCache.removeCachedValue(session, POOL_KEY);
            _sessionCache.removeSessionContextEndListener(session, this);
            
            // The session key is read only for the debug message; a RemoteException while reading
            // it is ignored, and the message then shows null.
            if (_logger.isDebugEnabled())
            {
                String sessionKey = null;
                try
                {
                    sessionKey = session.getEntityKey();
                }
                catch (RemoteException e)
                {
                }
                _logger.debug("OMAWrapperPool cleared for logged off session key: \"" + sessionKey + "\"");
            }
        }
        
        /**
         * Read by getReposObject to build new wrappers in this pool's session.
         */
        public SessionContextInterface getSession()
        {
            return _session;
        }
        
    }
}
