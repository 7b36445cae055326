package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PhysicalResourceObjectRelationshipUtility is a utility class for the relationships
 * between physical resources.
 *
 */
public class PhysicalResourceObjectRelationshipUtility extends IQModelImplUtilities
{
  /**
   * Fallback logger used when no logger was passed to the constructor.
   */
  private static final Logger _clsLogger = Logger.getLogger(PhysicalResourceObjectRelationshipUtility.class);

  private SessionContextInterface _session = null;
  private IntelligentQueryMetadataService _service = null;
  private Logger _logger = null;

  /**
   * This is the Comparator class used to sort PhysicalResourceObjects by ExternalResourceType.
   */
  static public class PhysicalResourceResolutionTypeComparator implements Comparator<PhysicalResource>
  {
    /**
     * Compares one PhysicalResource to another solely on the resolution levels.
     * o1 and o2 must both be of PhysicalResource type.
     *
     * @param o1        the first PhysicalResource object
     * @param o2        the second PhysicalResource object
     *
     * @return The resolution order as an int.
     */
    public int compare(PhysicalResource o1, PhysicalResource o2) {
      // Identical references, including two nulls, compare equal; a null sorts before any
      // resource.
      if (o1 == o2) return 0;
      if (o1 == null) return -1;
      if (o2 == null) return 1;

      return doCompare(o1, o2);
    }

    /**
     * Does the actual comparation by the ExternalResourceType of both objects.
     *
     * @param lom1  the first PhysicalResource object
     * @param lom2  the second PhysicalResource object
     *
     * @return the resolution order as an int
     */
    private int doCompare(PhysicalResource lom1, PhysicalResource lom2)
    {
      ExternalResourceType type1 = ExternalResourceType.getType(lom1);
      ExternalResourceType type2 = ExternalResourceType.getType(lom2);
      // Order comes only from the ExternalResourceType ordering, so different resources of the
      // same type compare as 0.
      return type1.compareTo(type2);
    }
  }

  /**
   * Created on first child lookup; it is keyed by parent and type together.
   */
  PhysicalRelationshipResourceCache _childrenLookupCache = null;

  /**
   * Identity maps: lookups match the same instance only, never a resource that is merely equal.
   */
  Map _directReplacementLookupCache = new IdentityHashMap();
  Map _parentLookupCache = new IdentityHashMap();

  private PhysicalResourceResolutionTypeComparator _comparator = null;

  /**
   * The constructor for PhysicalResourceObjectRelationshipUtility
   *
   * @param session      The user session that will be used for metadata calls.
   * @param service      The metadata service used for lookups.
   * @param logger       Writes debugging information to logging subsystem.
   */
  public PhysicalResourceObjectRelationshipUtility(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Logger logger)
  {
    _session = session;
    _service = (IntelligentQueryMetadataService)service;
    _logger = logger;
  }

  /**
   * Returns a List of child PhysicalResources of the provided OMAObject.  If there are no children, an empty List is returned.
   * If parent is null, an empty List is always returned.
   * If parent implements ResourceRelationshipInterface, the appropriate implementation of ResourceRelationshipInterface.getChildResources() is called.
   * <br><br>
   * When the parent parameter is a Table, the returned collection its elements will be filtered by the characteristics of the restricting object<br>
   *   -Columns will be filtered by Column.getSasType()<br>
   *
   * @param parent          The parent.
   * @param type            The type of the resource.
   * @param restrictingObject The object that needs to be matched. The list of resources will be filtered according to the characteristics of this object
   *
   * @return The list of child PhysicalResources.
   */
  public List getChildren(PhysicalResource parent, ExternalResourceType type, PhysicalResource restrictingObject) throws MetadataException
  {
    List children = new ArrayList();
    if (parent != null && hasChildren(parent))
    {
      children = getChildrenRelationship(parent, type, restrictingObject);
    }
    return(children);
  }

  /**
   * Returns a List of child PhysicalResources of the provided OMAObject, using a cache of earlier lookups.
   * If parent implements ResourceRelationshipInterface, the appropriate implementation of
   * ResourceRelationshipInterface.getChildResources() is called.<br>
   * Not all implementations of ResourceRelationshipInterface will return children & sub-children of the same type
   *
   * @param parent          The parent.
   * @param type            The type of the resource.
   * @param  restrictingObject  The object that needs to be matched. The list of resources will be filtered according to the characteristics of this object
   *
   * @return The list of child PhysicalResources.
   */
  private List getChildrenRelationship(PhysicalResource parent, ExternalResourceType type, PhysicalResource restrictingObject) throws MetadataException
  {
    List children = new ArrayList();
    // A result is cached even when it is empty, so a parent without relationship support is not
    // asked again.
    if (_childrenLookupCache == null) {_childrenLookupCache = new PhysicalRelationshipResourceCache();}
    List found = _childrenLookupCache.get(parent, type);
    if (found != null)
    {
      children = found;
    }
    else
    {
      if (parent != null && parent instanceof ResourceRelationshipInterface)
      {
        children = ((ResourceRelationshipInterface)parent).getChildResources(type);
      }
      // The unfiltered list is cached; filtering by the restricting object happens after every
      // lookup, so one cache entry serves all restrictions.
      _childrenLookupCache.put(parent, type, children);
    }
    if (parent instanceof Table)
    {
      // For tables the returned list may be a filtered copy rather than the cached list.
      children = filterByTypeAndCriteria(restrictingObject, children);
    }
    return(children);
  }

  /**
   * Get the proper subset of resources to traverse based on resource/ value type
   *
   * @param  restrictingObject  The object that needs to be matched. The list of resources will be filtered according to the characteristics of this object
   * @param  children          The List of ResourceRelationshipInterface resources to be reviewed and filtered as appropriate
   *
   *
   * @return the filtering List of PhysicalResource objects
   *
   * @throws MetadataException
   */
  private List filterByTypeAndCriteria(PhysicalResource restrictingObject, List children) throws MetadataException
  {
    List filterList = children;
    if (restrictingObject != null && restrictingObject instanceof Column)
    {
      // The list is copied before removing entries, so the cached child list is never changed.
      filterList = new ArrayList(children);
      Column oColumn = (Column)restrictingObject;

      //All data columns must have the same value type. Therefore, all columns
      // that do not match the type of oColumn can be filtered out.
      Iterator iter = filterList.iterator();
      while(iter.hasNext())
      {
        Column c = (Column)iter.next();
        // Every child is assumed to be a Column here; any other child type causes a
        // ClassCastException.
        if (c.getSasType().equals(oColumn.getSasType()) == false)
        {
          iter.remove();
        }
      }
    }
    return filterList;
  }

  /**
   * Returns the parent relationship PhysicalResource associated with child.  If there is no parent return null.
   * If child is null, null is returned.
   * If child implements ResourceRelationshipInterface & has a parent, the appropriate implementation of
   * ResourceRelationshipInterface.getParentResource() is called.  Otherwise, null is returned.
   *
   * @param child    The child.
   *
   * @return The parent PhysicalResource.
   */
  public PhysicalResource getParent(PhysicalResource child)
  {
    PhysicalResource returnObj = null;
    if (child != null && child instanceof ResourceRelationshipInterface)
    {
      // Only parents that were found are cached, so a missing or failed parent is looked up again
      // on every call.
      returnObj = (PhysicalResource)_parentLookupCache.get(child);
      if (returnObj == null)
      {
        // Load failures are only logged at debug level, and the caller sees null just as if there
        // were no parent.
        try
        {
          returnObj = ((ResourceRelationshipInterface)child).getParentResource();
        }
        catch (MetadataUnresolvedException mue)
        {
        	if (_logger != null) { _logger.debug("Error loading parent for child: " + child, mue);}
        	else {_clsLogger.debug("Error loading parent for child: " + child, mue); }
        }
        catch (MetadataException me)
        {
        	if (_logger != null) { _logger.debug("Error loading parent for child: " + child, me);}
        	else {_clsLogger.debug("Error loading parent for child: " + child, me); }
        }
        if (returnObj != null) {_parentLookupCache.put(child, returnObj);}
      }
    }
    return(returnObj);
  }

  /**
   * Returns true if parent has a child relationship, false otherwise.
   * If parent is null, false is retuirned.
   * If parent implements ResourceRelationshipInterface, the appropriate implementation of
   * ResourceRelationshipInterface.hasChildResources() is called.
   *
   * @param parent    The parent.
   * @return Has children flag.
   */
  public boolean hasChildren(PhysicalResource parent)
  {
    boolean returnValue = false;
    if (parent != null && parent instanceof ResourceRelationshipInterface)
    {
      returnValue = ((ResourceRelationshipInterface)parent).hasChildResources();
    }
    return(returnValue);
  }

  /**
   * Returns true if child has a parent relationship, false otherwise.
   * If child is null, false is returned.
   * If child implements ResourceRelationshipInterface, the appropriate implementation of
   * ResourceRelationshipInterface.hasParentResource() is called.
   *
   * @param child    The child.
   * @return Has parent flag.
   */
  public boolean hasParent(PhysicalResource child)
  {
    boolean returnValue = false;
    if (child != null && child instanceof ResourceRelationshipInterface)
    {
      returnValue = ((ResourceRelationshipInterface)child).hasParentResource();
    }
    return(returnValue);
  }

  /**
   * Return the list of replacement OMAResources that are associated with the passed in OMAResource.
   * The replacement for an OMASASWorkspaceServer or OMASASOlapServer is the set of software servers of the same class.
   * The replacement for an OMASASLibrary is the set of SASLibrary schemas.
   * The replacement for an OMAOlapSchema is the set of SASOlapSchema schemas.
   * If no replacments are available or applicable an empty list is retruned.
   *
   * @param resource    The PhysicalResource to find the list of possible replacments for.
   * @param mdServer    The metadata server to search.
   *
   * @return The list of possible PhysicalResource replacments.
   */
  public List getDirectReplacments(PhysicalResource resource, MetadataServerInterface mdServer) throws MetadataException
  {
    List returnList = new ArrayList(0);
    if (resource != null)
    {
      List cachedList = (List)_directReplacementLookupCache.get(resource);
      if (cachedList != null)
      {
        returnList = cachedList;
      }
      else
      {
        if (resource instanceof OMASASWorkspaceServer)
        {
          OMASASWorkspaceServer wkspServer = (OMASASWorkspaceServer)resource;
          List types = Collections.singletonList(wkspServer.getClass());
          // Candidates are servers of the exact runtime class of this server.
          returnList = _service.getSoftwareServers(_session, types, mdServer);
        }
        else if (resource instanceof OMASASLibrary)
        {
          returnList = _service.getSchemas(_session, SASLibrary.class, mdServer);
        }
        else if (resource instanceof OMASASOlapServer)
        {
          OMASASOlapServer olapServer = (OMASASOlapServer)resource;
          List types = Collections.singletonList(olapServer.getClass());
          returnList = _service.getSoftwareServers(_session, types, mdServer);
        }
        else if (resource instanceof OMAOlapSchema)
        {
          returnList = _service.getSchemas(_session, SASOlapSchema.class, mdServer);
        }
        // An empty result is not cached, so a later call searches the metadata server again.
        if (returnList.size() > 0) {_directReplacementLookupCache.put(resource, returnList);}
      }
    }
    return(returnList);
  }

  /**
   * Returns a list of the base OMAResources that the HuboHosts requires to determine
   * replacement references.
   *
   * @param resources    The list of PhysicalResources that correspond to the HuboHost.
   *
   * @return The list of base PhysicalResources.
   */
  public List getBaseReplacementObjects(List resources)
  {
    List baseObjects = new ArrayList(resources.size());
    Iterator iter = resources.iterator();
    while (iter.hasNext())
    {
      PhysicalResource lo = (PhysicalResource)iter.next();
      // Leaves are base objects; among resources that have children, only hierarchies count as
      // base objects.
      boolean b = hasChildren(lo);
      if (!b)
      {
        baseObjects.add(lo);
      }
      else
      {
        if (lo instanceof OMAHierarchy)
        {
          baseObjects.add(lo);
        }
      }
    }
    return(baseObjects);
  }

  /**
   * Returns a list of the server OMAResources that the HuboHosts requires to determine
   * replacement references.
   *
   * @param resources    The list of PhysicalResources that correspond to the HuboHost.
   *
   * @return The list of server PhysicalResources.
   */
  public List getServerObjects(List resources)
  {
    List serverObjects = new ArrayList(resources.size());
    Iterator iter = resources.iterator();
    while (iter.hasNext())
    {
      PhysicalResource lo = (PhysicalResource)iter.next();
      // Roots count as server objects; OLAP schemas and cubes count even when they have a parent.
      boolean b = hasParent(lo);
      if (!b)
      {
        serverObjects.add(lo);
      }
      else
      {
        if (lo instanceof OMAOlapSchema)
        {
          serverObjects.add(lo);
        }
        else if (lo instanceof OMACube)
        {
          serverObjects.add(lo);
        }
      }
    }
    return(serverObjects);
  }

  /**
   * Returns the ExternalResourceType of the PhysicalResource passed in.
   *
   * @param  res         - the PhysicalResource to have its ExternalResourceType identified
   *
   * @return             - the ExternalResourceType for the PhysicalResource as ExternalResourceType
   */
  private ExternalResourceType getResourceType(PhysicalResource res) throws RuntimeException
  {
    ExternalResourceType returnValue = null;
    if (res instanceof ResourceRelationshipInterface)
    {
      // Relationship resources report their own type, which may differ from the type derived by
      // ExternalResourceType.getType.
      returnValue = ((ResourceRelationshipInterface)res).getResourceType();
    }
    else
    {
      returnValue = ExternalResourceType.getType(res);
    }
    return(returnValue);
  }

  /**
   * Returns true if resource is a top-level OMAObject, false otherwise.
   *
   * @param  res   The OMAObject being considered.
   * @return Top-level object flag.
   */
  public boolean isTopLevelObject(PhysicalResource res)
  {
    boolean returnValue = false;
    if (res != null)
    {
      // Must agree with the stopping rule of the parent climb in the mapping class: these types
      // are never collected as ancestors.
      if (res instanceof OMASASWorkspaceServer)
      {
        returnValue = true;
      }
      else if (res instanceof OMASASOlapServer)
      {
        returnValue = true;
      }
      else if (res instanceof OMAOlapSchema)
      {
        returnValue = true;
      }
      else if (res instanceof OMACube)
      {
        returnValue = true;
      }
      else
      {
        returnValue = false;
      }
    }
    return(returnValue);
  }

  /**
   *  Gets a copy of the Comparator class used to sort PhysicalResources by resolution
   *  mechanism within this object. The same copy of the comparator is returned for every call
   *
   * @return external resource type comparator
   */
  public PhysicalResourceResolutionTypeComparator getTypeComparator()
  {
    // Lazily created and shared; the comparator keeps no state, so sharing it is harmless.
    if (_comparator == null) { _comparator = new PhysicalResourceResolutionTypeComparator(); }
    return _comparator;
  }

  /**
   * Determines the equality of two PhysicalResources based on the following comparison parameters<br>
   * - object identity, ie they are the same object (recurringly if bVerifyParent is true)<br>
   * - ExternalResourceType is the same for both objects (recurringly if bVerifyParent is true)<br>
   * - If bVerifyParent is set to true, the function goes up the PhysicalResource relationships
   * tree, makes sure that all parents are equal and children are equal.
   * Object implementing ResourceRelationshipInterface will get extra tests of equality by using the method
   * isPhysicallyEquivalent provided by ResourceRelationshipInterface
   *
   * @param os The source PhysicalResource
   * @param ot The target PhysicalResource
   * @param bVerifyParent boolean to identify if the apart PhysicalResource must be compared
   *
   * @return true if PhysicalResource objects are "equal" as defined above, else false
   */
  public boolean isEqual(PhysicalResource os, PhysicalResource ot, boolean bVerifyParent) throws MetadataException
  {
    //if identity
    if (os == null && ot == null || os == ot)
    {
      return(true);
    }
    else
    {
      if (os == null || ot == null)
      {
        return(false);
      }
    }

    boolean returnValue = false;

    // Assumes a non-null type for os; a null type would throw a NullPointerException here.
    ExternalResourceType osType = getResourceType(os);
    if (osType.equals(getResourceType(ot)))
    {
      // Parents are compared only for types that declare a parent type; otherwise only physical
      // equivalence is checked.
      if (bVerifyParent && osType.hasParentType())
      {
        PhysicalResource osP = getParent(os);
        PhysicalResource otP = getParent(ot);
        // If exactly one side has a parent, the result is false; if neither does, equivalence
        // alone decides.
        if (osP == null || otP == null)
        {
          if (osP == null && otP == null &&
              os instanceof ResourceRelationshipInterface)
          {
            returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
          }
        }
        else
        {
          // Recursion climbs until a type has no parent type or a parent is missing, always with
          // verification on.
          if (isEqual(osP, otP, true) &&
              os instanceof ResourceRelationshipInterface)
          {
            returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
          }
        }
      }
      else
      {
        // Resources that do not implement the relationship interface are never equal unless they
        // are the same instance.
        if (os instanceof ResourceRelationshipInterface)
        {
          returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
        }
      }
    }
    return(returnValue);
  }

  /**
   * Assigns the first software server found in the list as the accessing server of the
   * libraries, OLAP schemas and stored processes in the list that have no resolved server.
   *
   * @param physicalRelationships The list of PhysicalResources to process.
   */
  public void setParentsAccordingToType(List physicalRelationships)
  {
    OMASoftwareServer server = null;

    Iterator iter = physicalRelationships.iterator();

    // Only the first software server in list order is used, whatever its type.
    while (iter.hasNext() && server == null)
    {
      PhysicalResource element = (PhysicalResource)iter.next();
      if (element instanceof OMASoftwareServer)
      {
        server = (OMASoftwareServer)element;
      }
    }

    // An unresolved server is never assigned, so nothing in the list changes.
    if (server != null && !server.isUnresolved())
    {
      Iterator iter1 = physicalRelationships.iterator();
      while (iter1.hasNext())
      {
        PhysicalResource element = (PhysicalResource)iter1.next();
        if (element instanceof OMASASLibrary)
        {
          OMASASLibrary lib = (OMASASLibrary)element;

          SASWorkspaceServer assignedServer = lib.getAccessingServerWhenUnresolved();

          // Libraries accept only a workspace server; with any other first server they are left as
          // they are.
          if ( (assignedServer == null || assignedServer.isUnresolved()) && server instanceof OMASASWorkspaceServer)
          {
            lib.setAccessingServerWhenUnresolved( (OMASASWorkspaceServer)server);
          }
        }
        else if (element instanceof OMAOlapSchema)
        {
          OMAOlapSchema schema = (OMAOlapSchema)element;

          OMASoftwareServer assignedServer = schema.getAccessingServerWhenUnresolved();

          // OLAP schemas accept only an OLAP server.
          if ( (assignedServer == null || assignedServer.isUnresolved()) && server instanceof OMASASOlapServer)
          {
            schema.setAccessingServerWhenUnresolved( (OMASASOlapServer)server);
          }
        }
        else if (element instanceof JFSStoredProcess)
        {
          JFSStoredProcess proc = (JFSStoredProcess)element;

          OMASoftwareServer assignedServer = proc.getUnresolvedSoftwareServer();

          // Stored processes accept any software server type, and an existing resolved server is
          // kept.
          if (assignedServer == null || assignedServer.isUnresolved())
          {
            proc.setUnresolvedAccessingServer(server);
          }
        }
      }
    }
  }
}
