/*
 * Binds placeholder resource definitions gathered by a ReadingContext to real objects, then
 * records each successful binding back into that context under its persistence ID. JFS and
 * business-model imports resolve themselves one at a time. OMA imports go through a batch:
 * runQueriesToGetOmrObjects builds one XML search template and fetches candidate repository
 * objects, then the bindOMAResources overload walks the unresolved resources in a fixed type
 * order, binding each resource's container before the resource itself. The per-type bind methods
 * share a memo map from unresolved to bound resource, plus the instance cache resourceMap, so a
 * container bound once is reused by all of its children.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMARelationalSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Subclasses call the bind methods. Each one reads the import definitions of one type from the
 * shared ReadingContext and writes resolved ones back with addResolvedDefinition. The helpers
 * getKidElements, getAttr, getMessage, getMessageFormatter, replaceFirst, sameIgnoreCase,
 * addButNoDuplicates, generalSearch and unwrapOMRSmartObjects are not defined here and come from
 * IQModelImplUtilities.
 */
public abstract class AbstractExternalResourceResolver extends IQModelImplUtilities
{
   /**
    * Cache of child lists keyed by the repository object they were read from. A PhysicalTable maps
    * to its list of OMAColumn objects, and a remote RelationalSchema maps to its list of
    * PhysicalTable objects. It lives as long as this resolver, so repeated binds against the same
    * table or schema skip the remote fetch. It is filled only when debugEnabled is false.
    */
   private Map resourceMap  = new HashMap();
   /**
    * Read once when the class loads. It is true when the jomaDebug system property is set to any
    * value, and then bindColumn and bindTable refetch child lists on every call instead of caching
    * them in resourceMap.
    */
   private static boolean debugEnabled = (System.getProperty("jomaDebug") != null);
   /**
    * When false, runQueriesToGetOmrObjects skips both repository searches, so no OMA resource can
    * find a match and all of them keep their unresolved objects. JFS and business-model binding do
    * not look at this flag.
    */
   private boolean _doResolve = true;
   
   /**
    * Supplies the session, the metadata server and the import definitions, and receives resolved
    * definitions. The constructor sets it once.
    */
   private ReadingContext _readingContext;
   
   private static final Logger _logger = Logger.getLogger(AbstractExternalResourceResolver.class);
   
   
   /**
    * Stores the context that every bind method reads from and writes to for the life of this
    * resolver.
    */
   protected AbstractExternalResourceResolver(ReadingContext readingContext)
   {
      _readingContext = readingContext;
   }
   

   /**
    * Asks each unresolved JFS import to resolve itself against the repository, using the session
    * and the context's metadata server. Each non-null result is recorded under the same
    * persistence ID. A null result means no match: that entry is skipped and never recorded as
    * resolved.
    */
   protected void bindJFSResources() throws MetadataException
   {
      SessionContextInterface session  = _readingContext.getSession();

      Map<String, JFSResourceImpl> unresolvedJFSResourceMap
      = _readingContext.getImportDefinitionsOfType(JFSResourceImpl.class);

      for (Entry<String, JFSResourceImpl> entry : unresolvedJFSResourceMap.entrySet())
	   {
         String persistenceID = entry.getKey();
         JFSResourceImpl unresolvedJFSResource = entry.getValue();
         JFSResourceImpl boundJFSResource = unresolvedJFSResource.resolveWithRepository(session, _readingContext.getMetadataServer());
         if (boundJFSResource == null)
            continue;
         
         _readingContext.addResolvedDefinition(persistenceID, boundJFSResource);
      }
   }
   
   
   /**
    * Works like bindJFSResources, except that each business-model object is handed the
    * ReadingContext instead of a session and server. Entries whose resolve call returns null are
    * left unrecorded.
    */
   protected void bindToExternalBusinessModelObjects() throws MetadataException
   {
      Map<String, AbstractBusinessModelObject> unresolvedBMOResourceMap
      = _readingContext.getImportDefinitionsOfType(AbstractBusinessModelObject.class);
         
      for (Entry<String, AbstractBusinessModelObject> entry : unresolvedBMOResourceMap.entrySet())
      {
         String persistenceID = entry.getKey();
         AbstractBusinessModelObject unresolvedBMOResource = entry.getValue();
         AbstractBusinessModelObject resolvedBMOResource = unresolvedBMOResource.resolve(_readingContext);
         if (resolvedBMOResource == null)
            continue;
         
         _readingContext.addResolvedDefinition(persistenceID, resolvedBMOResource);
      }
   }

   
   /**
    * Returns the direct child elements of element that carry a prid attribute and whose tag name
    * starts with prefix. For example, with prefix OMA, a child tagged OMATable that has a prid is
    * kept, while one without a prid, or one tagged JFSResource, is dropped. An element with no
    * children yields an empty list.
    */
   protected List getPhysicalSubelementsStartingWith(Element element, String prefix)
   {
      List outElements = new ArrayList();

      List kidElements = getKidElements(element);

      Iterator it = kidElements.iterator();
      while (it.hasNext())
      {
         Element kidElement = (Element)it.next();

         String id = getAttr(kidElement, "prid");
         if (id != null)
         {
            String tagName = kidElement.getTagName();
            if (tagName.startsWith(prefix))
               outElements.add(kidElement);
         }
      }

      return outElements;
   }
   
   /**
    * Runs the whole OMA pass in order: one batched repository query for candidates, then the
    * ordered binding pass over them, then recording. Only bound resources whose isUnresolved
    * returns false are added to the context. Those still unresolved, including ones that hit
    * duplicate names, are left out.
    */
   protected void bindOMAResources()  throws MetadataException, RemoteException, ServiceException, MdException
   {
      SessionContextInterface session  = _readingContext.getSession();

      Map unresolvedOMAResourcesMap = _readingContext.getImportDefinitionsOfType(OMAResource.class);
      
      // The query results are the only candidates the schema and server binders look at. Tables,
      // cubes and their children are instead looked up under their already bound container.
      List omrResourcesFound = runQueriesToGetOmrObjects(session, unresolvedOMAResourcesMap);

      // Maps each persistence ID to what its resource was bound to: either a repository-backed
      // object or the original unresolved resource.
      Map<String, OMAResourceImpl> boundResources = bindOMAResources(unresolvedOMAResourcesMap, omrResourcesFound, session);
      
      for (Entry<String, OMAResourceImpl> entry : boundResources.entrySet())
      {
         String persistenceID = entry.getKey();
         
         OMAResourceImpl omaResource = entry.getValue();
         if(omaResource.isUnresolved())
            continue;

         _readingContext.addResolvedDefinition(persistenceID, omaResource);
      }
      
   }
   
   
   //resolution order must be column, table, relationalSchema, measure, level,
   // hierarchy, dimension, cube, olapSchema, then server.
   static private final Class[] TYPE_RESOLUTION_ORDER =
   {
      Column.class,
      Table.class,
      RelationalSchema.class,
      Measure.class,
      Level.class,
      Hierarchy.class,
      Dimension.class,
      Cube.class,
      OlapSchema.class,
      SoftwareServer.class,
   };
   
  
   /**
    * Search template for relational candidates. createOMASchemaTemplate fills {0} with an OR of
    * schema name clauses and {1} with an OR of table name clauses. The Templates section lists the
    * associations requested for each type: tables and deployed components for schemas, columns for
    * tables, and the server context chain.
    */
   private final static String RELATIONAL_SCHEMA_TEMPLATE =
      "<XMLSelect search=\"RelationalSchema[{0}]\"/> " +
      "<Templates>" +
         "   <RelationalSchema><Tables search=\"{1}\"/><DeployedComponents/></RelationalSchema>" +
         "   <PhysicalTable><Columns/></PhysicalTable>" +
         "   <ServerContext><UsingComponents/></ServerContext>" +
         "   <LogicalServer><ServiceTypes/></LogicalServer>" +
      "</Templates>";

   /**
    * OLAP counterpart of the relational template: {0} takes one OLAP schema name clause and {1}
    * takes one cube name clause. Its Templates section requests cubes with dimensions, measures
    * and notes, dimensions with hierarchies and levels, and the server context chain. bindCube,
    * bindDimension, bindMeasure, bindLevel and bindHierarchy later read these associations from
    * the bound objects.
    */
   private final static String OLAP_SCHEMA_TEMPLATE =
      "<XMLSelect search=\"OLAPSchema[{0}]\"/>" +
      "<Templates>" +
         "   <OLAPSchema><Cubes search=\"{1}\"/><DeployedComponents/></OLAPSchema>" +
         "   <Cube><Dimensions/><Measures/><Notes/></Cube>" +
         "   <Dimension><Cubes/><Hierarchies/><Levels/></Dimension>" +
         "   <ServerContext><UsingComponents/></ServerContext>" +
         "   <LogicalServer><ServiceTypes/></LogicalServer>" +
         "   <Measure><OwningDimension/></Measure>" +
         "   <Hierarchy><Levels/></Hierarchy>" +
      "</Templates>";


   /**
    * Used only by getServersWithNameFromMetadataServer, where {0} becomes a single name clause for
    * the wanted server context.
    */
   private static final String SERVER_TEMPLATE =
       "<XMLSelect search=\"ServerContext[{0}]\"/>" +
       "<Templates>" +
          "   <ServerContext><UsingComponents/></ServerContext>" +
          "   <LogicalServer><ServiceTypes/></LogicalServer>" +
       "</Templates>";
 
   
   /**
    * Binds every resource in pridToUnresolvedResource, one type per trip through
    * TYPE_RESOLUTION_ORDER, and returns a map from each prid to its bound result. Each bind method
    * first binds the resource's container: a column goes through its table and then its relational
    * schema, a measure or dimension through its cube and then its OLAP schema, and a level or
    * hierarchy through its dimension. So by the time a container's own trip comes round, it is
    * usually already in the memo map.
    */
   protected Map bindOMAResources(
         Map <String, OMAResourceImpl> pridToUnresolvedResource,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Map maps unresolved resources to resolved resources.
      Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources = new HashMap(); 
      
      // attempt to find each type, in the specified order.
      for (int i=0; i<TYPE_RESOLUTION_ORDER.length; i++)
      {
         Class typeThisTrip = TYPE_RESOLUTION_ORDER[i];
      
         Iterator it = pridToUnresolvedResource.values().iterator();
         while(it.hasNext())
         {
            OMAResourceImpl resource = (OMAResourceImpl)it.next();

            // Class.isInstance filters the map down to this trip's type. The whole map is walked
            // once per type, ten times in all.
            if (!typeThisTrip.isInstance(resource))
            continue;

            // Skips resources already bound as a side effect of binding an earlier child. For
            // example, a column bound on the Column trip has already bound its table and schema,
            // so on the Table and RelationalSchema trips those entries are found here and are not
            // searched again.
            if (unresolvedToBoundResources.containsKey(resource))
            continue;
            
            OMAResourceImpl boundResource = null;

            // Picks the bind method by the concrete OMA class, whereas the trip filter above tests
            // the physical interface.
            if (resource instanceof OMAColumn)
            {
               boundResource = bindColumn(
                     (OMAColumn)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);
         
            } else if (resource instanceof OMATable)
            {
               boundResource = bindTable(
                     (OMATable)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);
         
            } else if (resource instanceof OMARelationalSchema)
            {
               boundResource = bindRelationalSchema(
                     (OMARelationalSchema)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMAMeasure)
            {
               boundResource = bindMeasure(
                     (OMAMeasure)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMALevel)
            {
               boundResource = bindLevel(
                     (OMALevel)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMAHierarchy)
            {
               boundResource = bindHierarchy(
                     (OMAHierarchy)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMADimension)
            {
               boundResource = bindDimension(
                     (OMADimension)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);
                  
            } else if (resource instanceof OMACube)
            {
               boundResource = bindCube(
                     (OMACube)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMAOlapSchema)
            {
               boundResource = bindOlapSchema(
                     (OMAOlapSchema)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else if (resource instanceof OMASoftwareServer)
            {
               boundResource = bindServer(
                     (OMASoftwareServer)resource, unresolvedToBoundResources, omrResourcesAvailable,
                     session);

            } else
            {
               // A resource that passed the trip filter but is none of the ten OMA classes cannot
               // be bound. The whole pass then fails with a message naming the resource's identity
               // and class.
               throw new MetadataException(
                   getMessageFormatter("BusinessModelResourceList.UnableToBind.UnknownObjectType.fmt.txt",
                         new Object[] { resource.getIdentityString(),
                                        resource.getClass().getName() }));
            }

            // Duplicates only produce a debug message, and only when debug logging is on. Either
            // way the resource stays unresolved and still ends up in the returned map.
            if (boundResource.isUnresolved())
            {
               if (boundResource.duplicatesFoundDuringResolution() && _logger.isDebugEnabled())
               {
                   Object[] msgArgs = { boundResource.getIdentityString() };
                   String msg = getMessage("BusinessModelResourceList.UnableToBind.DuplicatesFound.fmt.txt",msgArgs);
                   _logger.debug(msg);
               }
            } else {
               if (_doResolve)
               {
                  OMAResourceImpl container = boundResource.getResourceContainer();
                  if ( !(container != null && container.isUnresolved()) )
                  {
                     if (_logger.isDebugEnabled())
                     {
                         Object[] msgArgs = { boundResource.getIdentityString() };
                         String msg = getMessage("BusinessModelResourceList.FailedToFindRepositoryObject.fmt.txt",msgArgs);
                         _logger.debug(msg);
                     }
                  }
               }
            }
         }
      }
      
      // Rebuilt with prid keys because the context is keyed by persistence ID, while the memo map
      // is keyed by resource object. If one unresolved object sits under two prids, both get the
      // same bound result.
      Map<String, OMAResourceImpl> boundResources = new HashMap();
      
      for (Entry<String, OMAResourceImpl> entry : pridToUnresolvedResource.entrySet())
      {
         String prid = entry.getKey();
         
         OMAResourceImpl unresolvedResource = pridToUnresolvedResource.get(prid);
         OMAResourceImpl boundResource = unresolvedToBoundResources.get(unresolvedResource);
         boundResources.put(prid, boundResource);
      }
      
      return boundResources;
   }
   
   
   // these methods return the matching repository object for the unresolved resource,
   // or the unresolved resource itself if none (or more than one) was found.
   protected OMAColumn bindColumn(
         OMAColumn unresolvedColumn, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Binds a column by first binding its owning table, then looking among that table's columns
      // for one whose SAS name and SAS type both match, ignoring case. The memo map is checked
      // first, so a column reached by more than one path in this pass is bound only once.
      OMAColumn outColumn = (OMAColumn)(unresolvedToBoundResources.get(unresolvedColumn));
      if (outColumn == null)
      {
         // find table
         OMATable owningTable = (OMATable)unresolvedColumn.getOwningTable();
         OMATable boundTable
               = bindTable(owningTable, unresolvedToBoundResources, omrResourcesAvailable,
                           session);

         // If the table stayed unresolved, the column cannot be found either. The unresolved table
         // must still list this column among its columns, or unexpectedConditionFound throws.
         if (boundTable.isUnresolved())
         {
            // if table is unresolved, so is column
            if (!boundTable.getColumns().contains(unresolvedColumn))
               unexpectedConditionFound();
            
            outColumn = unresolvedColumn;

         } else {
            PhysicalTable omrTable = (PhysicalTable)boundTable.getOMAObject();
            // The bound table's column list is fetched once per repository table and cached in
            // resourceMap unless jomaDebug is set. For example, ten columns of one table cause a
            // single getColumns(false) call instead of ten.
            List columns = (List)resourceMap.get(omrTable);
            if (columns == null)
            {
               columns = boundTable.getColumns(false);
               if (!debugEnabled)
                  resourceMap.put(omrTable,columns);
            }
            

            Iterator it = columns.iterator();
            // Takes the first column that matches and stops, so repeated column names never flag a
            // duplicate, unlike the table and schema binders. A column with the same name but a
            // different SAS type does not match.
            while (it.hasNext() && outColumn == null)
            {
               OMAColumn col = (OMAColumn)it.next();
               if (sameIgnoreCase(col.getSasName(), unresolvedColumn.getSasName()) &&
                   sameIgnoreCase(col.getSasType(), unresolvedColumn.getSasType()))
                  outColumn = col;
            }
            
            if (outColumn == null)
            {
               // couldn't find the column in the OMR repository, so we have to use
               // the unresolved one.
               outColumn = unresolvedColumn;
               // The unresolved column is reparented onto the bound table, so navigating up from
               // it reaches the repository-backed table.
               outColumn.setOwningTable(boundTable);
            }
         }
         // Recorded even when the column fell back to itself, so later lookups of this column
         // return at once.
         unresolvedToBoundResources.put(unresolvedColumn, outColumn);
      }
            
      return outColumn;
   }

   protected OMATable bindTable(
         OMATable unresolvedTable, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session) 
         throws RemoteException, MetadataException, MdException
   {

      // Binds a table through its relational schema. The schema is bound first, then its
      // repository tables are scanned for a name equal to the table's label, ignoring case.
      OMATable outTable = (OMATable)(unresolvedToBoundResources.get(unresolvedTable));
      if (outTable == null)
      {
         // find schema
         OMARelationalSchema owningSchema = (OMARelationalSchema)unresolvedTable.getRelationalSchema();
         OMARelationalSchema boundSchema = bindRelationalSchema(owningSchema, unresolvedToBoundResources, omrResourcesAvailable, session);

         // An unresolved schema leaves the table unresolved too. The schema must still contain
         // this table, or unexpectedConditionFound throws.
         if (boundSchema.isUnresolved())
         {
            // if schema is unresolved, so is table
            if (!boundSchema.getContainedTables().contains(unresolvedTable))
               unexpectedConditionFound();
            
            outTable = unresolvedTable;

         } else {
            com.ralnoro.metadata.remote.RelationalSchema omrRelationalSchema = (com.ralnoro.metadata.remote.RelationalSchema)boundSchema.getOMAObject();
            
            PhysicalTable foundTable = null;
            boolean duplicate = false;

            // Uses the same resourceMap caching as bindColumn, keyed by the remote schema. The
            // table list comes from the schema's Tables association.
            List tables = (List)resourceMap.get(omrRelationalSchema);
            if (tables == null)
            {
               tables = AssociationListUtil.get(omrRelationalSchema.getTables());
               if (!debugEnabled)
                  resourceMap.put(omrRelationalSchema,tables);
            }

            // The scan runs to the end and remembers the last match; a second match sets
            // duplicate. For example, repository tables Orders and ORDERS against the label orders
            // give two matches, so the table is flagged with setDuplicatesFoundDuringResolution
            // and falls back to itself.
            Iterator it = tables.iterator();
            while (it.hasNext())
            {
               PhysicalTable table = (PhysicalTable)it.next();
               if (sameIgnoreCase(table.getName(), unresolvedTable.getLabel()))
               {
                  if (foundTable != null)
                  {
                     duplicate = true;
                     unresolvedTable.setDuplicatesFoundDuringResolution(true);
                  }
                  foundTable = table;
               }
            }
            if (duplicate || foundTable == null)
            {
               // couldn't find the table in the OMR repository, so we have to use
               // the unresolved one.
               outTable = unresolvedTable;
               // Reparenting onto the bound schema keeps an unmatched table under the repository
               // schema that did match.
               outTable.setOwningRelationalSchema(boundSchema);
            }
            else
            {
               // Wraps the remote PhysicalTable in its OMA object through the factory, which is
               // given the session and the context's metadata server.
               outTable = (OMATable)OMAResourceFactory.getReposObject(foundTable, session,_readingContext.getMetadataServer());
            }
         }
         
         unresolvedToBoundResources.put(unresolvedTable, outTable);
      }   
      return outTable;
   }
   

   protected OMARelationalSchema bindRelationalSchema(
         OMARelationalSchema unresolvedRelationalSchema, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Schemas have no container here, so they are matched directly against the query results.
      // Only a remote SASLibrary can bind an unresolved SASLibrary, and only a remote
      // DatabaseSchema can bind an unresolved DatabaseSchema. Names are compared to the label,
      // ignoring case.
      OMARelationalSchema outRelationalSchema = (OMARelationalSchema)(unresolvedToBoundResources.get(unresolvedRelationalSchema));
      if (outRelationalSchema == null)
      {
         com.ralnoro.metadata.remote.RelationalSchema foundRelationalSchema = null;
         boolean duplicate = false;
         
         Iterator it = omrResourcesAvailable.iterator();
         // Stops at the second match, since one duplicate is enough to reject the binding, and
         // flags the unresolved schema.
         while (it.hasNext() && !duplicate)
         {
            Root omrObject = (Root)it.next();
            
            if ( ( omrObject instanceof SASLibrary 
                     && unresolvedRelationalSchema instanceof com.ralnoro.iquery.metadata.physical.SASLibrary)
                  || ( omrObject instanceof DatabaseSchema
                     && unresolvedRelationalSchema instanceof com.ralnoro.iquery.metadata.physical.DatabaseSchema))
                if (sameIgnoreCase(omrObject.getName(), unresolvedRelationalSchema.getLabel()))
                {
                   if (foundRelationalSchema != null)
                   {
                     duplicate = true;
                     unresolvedRelationalSchema.setDuplicatesFoundDuringResolution(true);
                   }
                   foundRelationalSchema = (com.ralnoro.metadata.remote.RelationalSchema)omrObject;
                }

         }
         // An empty candidate list, as after setDoResolve(false), ends here with the schema
         // falling back to itself. That in turn leaves every table and column under it unresolved.
         if (!duplicate && foundRelationalSchema != null)
         {
            outRelationalSchema = (OMARelationalSchema)OMAResourceFactory.getReposObject(foundRelationalSchema, session,_readingContext.getMetadataServer());
         }
         else
         {   
            // couldn't find the schema in the OMR repository, so we have to use
            // the unresolved one.
            outRelationalSchema = unresolvedRelationalSchema;
         }
         
         unresolvedToBoundResources.put(unresolvedRelationalSchema, outRelationalSchema);
      }
      return outRelationalSchema;
   }
      

   protected OMAMeasure bindMeasure(
         OMAMeasure unresolvedMeasure, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Binds a measure through its owning cube. The cube's measures are copied into a list and
      // matched by name against the label, ignoring case; a second match marks a duplicate, as in
      // bindTable.
      OMAMeasure outMeasure = (OMAMeasure)(unresolvedToBoundResources.get(unresolvedMeasure));
      if (outMeasure == null)
      {
         OMACube owningCube = (OMACube)unresolvedMeasure.getOwningCube();
         OMACube boundCube = bindCube(owningCube, unresolvedToBoundResources, omrResourcesAvailable, session);

         // The unresolved cube must list this measure among its measures, or
         // unexpectedConditionFound throws.
         if (boundCube.isUnresolved())
         {
            // if cube is unresolved, so is measure
            if (!boundCube.getMeasures().contains(unresolvedMeasure))
               unexpectedConditionFound();
            
            outMeasure = unresolvedMeasure;

         } else {
            com.ralnoro.metadata.remote.Cube omrCube = 
                  (com.ralnoro.metadata.remote.Cube)boundCube.getOMAObject();

            com.ralnoro.metadata.remote.Measure foundMeasure = null;
            boolean duplicate = false;

            List measures = new ArrayList(omrCube.getMeasures());
            Iterator it = measures.iterator();
            while (it.hasNext())
            {
               com.ralnoro.metadata.remote.Measure measure = (com.ralnoro.metadata.remote.Measure)it.next();
               if (sameIgnoreCase(measure.getName(), unresolvedMeasure.getLabel()))
               {
                  if (foundMeasure != null)
                  {
                     duplicate = true;
                     unresolvedMeasure.setDuplicatesFoundDuringResolution(true);
                  }
                  foundMeasure = measure;
               }
            }
            if (!duplicate && foundMeasure != null)
            {
               outMeasure = (OMAMeasure)OMAResourceFactory.getReposObject(foundMeasure, session,_readingContext.getMetadataServer());
            }
            else
            {
               // couldn't find the measure in the OMR repository, so we have to use
               // the unresolved one.
               outMeasure = unresolvedMeasure;
               // An unmatched measure is reparented onto the bound cube.
               outMeasure.setOwningCube(boundCube);
            }
         }
         
         unresolvedToBoundResources.put(unresolvedMeasure, outMeasure);
      }   

      return outMeasure;
   }
      

   protected OMALevel bindLevel(
         OMALevel unresolvedLevel, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session) throws RemoteException, MetadataException, MdException
   {
      // Binds a level through its owning dimension, not directly through the cube, so
      // bindDimension runs first, and with it bindCube and bindOlapSchema.
      OMALevel outLevel = (OMALevel)(unresolvedToBoundResources.get(unresolvedLevel));
      if (outLevel == null)
      {
         OMADimension owningDimension = (OMADimension)unresolvedLevel.getOwningDimension();
         OMADimension boundDimension
               = bindDimension(owningDimension, unresolvedToBoundResources, omrResourcesAvailable,
                               session);

         // The unresolved dimension must list this level, or unexpectedConditionFound throws.
         if (boundDimension.isUnresolved())
         {
            // if Dimension is unresolved, so is Level
            if (!boundDimension.getLevels().contains(unresolvedLevel))
               unexpectedConditionFound();
            
            outLevel = unresolvedLevel;

         } else {
            com.ralnoro.metadata.remote.Dimension omrDimension = 
                  (com.ralnoro.metadata.remote.Dimension)boundDimension.getOMAObject();

            com.ralnoro.metadata.remote.Level foundLevel = null;
            boolean duplicate = false;

            // Scans all of the remote dimension's levels and keeps the last name match. Any second
            // match flags the level as a duplicate and makes it fall back to itself.
            List levels = new ArrayList(omrDimension.getLevels());
            Iterator it = levels.iterator();
            while (it.hasNext())
            {
               com.ralnoro.metadata.remote.Level level = (com.ralnoro.metadata.remote.Level)it.next();
               if (sameIgnoreCase(level.getName(), unresolvedLevel.getLabel()))
               {
                  if (foundLevel != null)
                  {
                     duplicate = true;
                     unresolvedLevel.setDuplicatesFoundDuringResolution(true);
                  }
                  foundLevel = level;
               }
            }
            if (!duplicate && foundLevel != null)
            {
               outLevel = (OMALevel)OMAResourceFactory.getReposObject(foundLevel, session,_readingContext.getMetadataServer());
            }
            else
            {
               // couldn't find the Level in the OMR repository, so we have to use
               // the unresolved one.
               outLevel = unresolvedLevel;
               // An unmatched level is reparented onto the bound dimension.
               outLevel.setOwningDimension(boundDimension);
            }
         }
         unresolvedToBoundResources.put(unresolvedLevel, outLevel);
      }   

      return outLevel;
   }
      

   protected OMAHierarchy bindHierarchy(
         OMAHierarchy unresolvedHierarchy, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session) throws RemoteException, MetadataException, MdException
   {
      // Follows the same steps as bindLevel, but matches the label against the bound dimension's
      // hierarchies instead of its levels.
      OMAHierarchy outHierarchy = (OMAHierarchy)(unresolvedToBoundResources.get(unresolvedHierarchy));
      if (outHierarchy == null)
      {
         OMADimension owningDimension = (OMADimension)unresolvedHierarchy.getOwningDimension();
         OMADimension boundDimension
               = bindDimension(owningDimension, unresolvedToBoundResources, omrResourcesAvailable,
                               session);

         // The unresolved dimension must list this hierarchy, or unexpectedConditionFound throws.
         if (boundDimension.isUnresolved())
         {
            // if Dimension is unresolved, so is Hierarchy
            if (!boundDimension.getHierarchies().contains(unresolvedHierarchy))
               unexpectedConditionFound();
            
            outHierarchy = unresolvedHierarchy;

         } else {
            com.ralnoro.metadata.remote.Dimension omrDimension = 
                  (com.ralnoro.metadata.remote.Dimension)boundDimension.getOMAObject();

            com.ralnoro.metadata.remote.Hierarchy foundHierarchy = null;
            boolean duplicate = false;

            // This list holds the remote dimension's hierarchies, copied into a local ArrayList
            // before the scan.
            List dimensions = new ArrayList(omrDimension.getHierarchies());
            Iterator it = dimensions.iterator();
            while (it.hasNext())
            {
               com.ralnoro.metadata.remote.Hierarchy hier = (com.ralnoro.metadata.remote.Hierarchy)it.next();
               if (sameIgnoreCase(hier.getName(), unresolvedHierarchy.getLabel()))
               {
                  if (foundHierarchy != null)
                  {
                     duplicate = true;
                     unresolvedHierarchy.setDuplicatesFoundDuringResolution(true);
                  }
                  foundHierarchy = hier;
               }
            }
            if (!duplicate && foundHierarchy != null)
            {
               outHierarchy = (OMAHierarchy)OMAResourceFactory.getReposObject(foundHierarchy, session,_readingContext.getMetadataServer());
            }
            else
            {
               // couldn't find the Hierarchy in the OMR repository, so we have to use
               // the unresolved one.
               outHierarchy = unresolvedHierarchy;
               // An unmatched hierarchy is reparented onto the bound dimension.
               outHierarchy.setOwningDimension(boundDimension);
            }
         }
         unresolvedToBoundResources.put(unresolvedHierarchy, outHierarchy);
      }   

      return outHierarchy;
   }
      

   protected OMADimension bindDimension(
         OMADimension unresolvedDimension, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session) throws RemoteException, MetadataException, MdException
   {
      // Binds a dimension through its owning cube. Unlike the other binders, both outcomes set the
      // owning cube: a matched repository dimension is also pointed at the bound cube, so
      // navigating up from it reaches that same OMACube.
      OMADimension outDimension = (OMADimension)(unresolvedToBoundResources.get(unresolvedDimension));
      if (outDimension == null)
      {
         OMACube owningCube = (OMACube)unresolvedDimension.getOwningCube();
         OMACube boundCube
               = bindCube(owningCube, unresolvedToBoundResources, omrResourcesAvailable,
                           session);

         // The unresolved cube must list this dimension, or unexpectedConditionFound throws.
         if (boundCube.isUnresolved())
         {
            // if cube is unresolved, so is dimension
            if (!boundCube.getDimensions().contains(unresolvedDimension))
               unexpectedConditionFound();
            
            outDimension = unresolvedDimension;

         } else {
            com.ralnoro.metadata.remote.Cube omrCube = 
                  (com.ralnoro.metadata.remote.Cube)boundCube.getOMAObject();

            com.ralnoro.metadata.remote.Dimension foundDimension = null;
            boolean duplicate = false;

            List dimensions = new ArrayList(omrCube.getDimensions());
            Iterator it = dimensions.iterator();
            while (it.hasNext())
            {
               com.ralnoro.metadata.remote.Dimension dim = (com.ralnoro.metadata.remote.Dimension)it.next();
               if (sameIgnoreCase(dim.getName(), unresolvedDimension.getLabel()))
               {
                  if (foundDimension != null)
                  {
                     duplicate = true;
                     unresolvedDimension.setDuplicatesFoundDuringResolution(true);
                  }
                  foundDimension = dim;
               }
            }
            if (!duplicate && foundDimension != null)
            {
               outDimension = (OMADimension)OMAResourceFactory.getReposObject(foundDimension, session,_readingContext.getMetadataServer());
                  outDimension.setOwningCube(boundCube);
            }
            else
            {
               // couldn't find the dimension in the OMR repository, so we have to use
               // the unresolved one.
               outDimension = unresolvedDimension;
               outDimension.setOwningCube(boundCube);
            }
         }
         unresolvedToBoundResources.put(unresolvedDimension, outDimension);
      }   

      return outDimension;
   }
      

   protected OMACube bindCube(
         OMACube unresolvedCube, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session) throws RemoteException, MetadataException, MdException
   {
      // Binds a cube through its OLAP schema by reading the schema's Cubes association with
      // AssociationListUtil. Unlike table lists, this cube list is not cached in resourceMap.
      OMACube outCube = (OMACube)(unresolvedToBoundResources.get(unresolvedCube));
      if (outCube == null)
      {
         OMAOlapSchema owningOlapSchema = (OMAOlapSchema)unresolvedCube.getOwningOlapSchema();
         OMAOlapSchema boundOlapSchema
               = bindOlapSchema(owningOlapSchema, unresolvedToBoundResources,
                                 omrResourcesAvailable, session);

         // The unresolved OLAP schema must list this cube, or unexpectedConditionFound throws.
         if (boundOlapSchema.isUnresolved())
         {
            // if schema is unresolved, so is cube
            if (!boundOlapSchema.getCubes().contains(unresolvedCube))
               unexpectedConditionFound();
            
            outCube = unresolvedCube;

         } else {
            OLAPSchema omrOlapSchema = (OLAPSchema)boundOlapSchema.getOMAObject();

            com.ralnoro.metadata.remote.Cube foundCube = null;
            boolean duplicate = false;

            List cubes = AssociationListUtil.get(omrOlapSchema.getCubes());
            Iterator it = cubes.iterator();
            // Example: cubes Sales and Budget against the label SALES give one match, so the
            // remote Sales cube is wrapped. Two cubes named Sales would leave the cube unresolved
            // and flagged.
            while (it.hasNext())
            {
               com.ralnoro.metadata.remote.Cube cube = (com.ralnoro.metadata.remote.Cube)it.next();
               if (sameIgnoreCase(cube.getName(), unresolvedCube.getLabel()))
               {
                  if (foundCube != null)
                  {
                     duplicate = true;
                     unresolvedCube.setDuplicatesFoundDuringResolution(true);
                  }
                  foundCube = cube;
               }
            }
            if (!duplicate && foundCube != null)
            {
               outCube = (OMACube)OMAResourceFactory.getReposObject(foundCube, session,_readingContext.getMetadataServer());
            }
            else
            {
               // couldn't find the Cube in the OMR repository, so we have to use
               // the unresolved one.
               outCube = unresolvedCube;
               // An unmatched cube is reparented onto the bound OLAP schema.
               outCube.setOwningOlapSchema(boundOlapSchema);
            }
         }
         unresolvedToBoundResources.put(unresolvedCube, outCube);
      }   

      return outCube;
   }
      

   protected OMAOlapSchema bindOlapSchema(
         OMAOlapSchema unresolvedOlapSchema, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Top of the OLAP chain. It is matched directly against the query results, takes only
      // OLAPSchema objects, and stops at the second name match.
      OMAOlapSchema outOlapSchema = (OMAOlapSchema)(unresolvedToBoundResources.get(unresolvedOlapSchema));
      if (outOlapSchema == null)
      {
         OLAPSchema foundOlapSchema = null;
         boolean duplicate = false;
      
         Iterator it = omrResourcesAvailable.iterator();
         while (it.hasNext() && !duplicate)
         {
            Root omrObject = (Root)it.next();
            
             // Only an OLAP schema in the list with a matching name is taken here.
             if (omrObject instanceof OLAPSchema
                   && sameIgnoreCase(omrObject.getName(), unresolvedOlapSchema.getLabel()))
             {
                if (foundOlapSchema != null)
                {
                  duplicate = true;
                  unresolvedOlapSchema.setDuplicatesFoundDuringResolution(true);
                }
                foundOlapSchema = (OLAPSchema)omrObject;
             }
         }
         // With no unique match, the schema falls back to itself, and every cube, dimension,
         // measure, level and hierarchy under it stays unresolved.
         if (!duplicate && foundOlapSchema != null)
         {
            outOlapSchema = (OMAOlapSchema)OMAResourceFactory.getReposObject(foundOlapSchema, session,_readingContext.getMetadataServer());
         }
         else
         {
            // couldn't find the schema in the OMR repository, so we have to use
            // the unresolved one.
            outOlapSchema = unresolvedOlapSchema;
         }
         unresolvedToBoundResources.put(unresolvedOlapSchema, outOlapSchema);
      }
      return outOlapSchema;
   }


   protected OMASoftwareServer bindServer(
         OMASoftwareServer unresolvedServer, Map <OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
         List<Root> omrResourcesAvailable,
         SessionContextInterface session)
         throws RemoteException, MetadataException, MdException
   {
      // Servers are matched by name among the ServerContext objects in the candidate list.
      // runQueriesToGetOmrObjects fills that list from the deployed components of found packages
      // or, failing that, from a direct server search.
      OMASoftwareServer outServer = (OMASoftwareServer)(unresolvedToBoundResources.get(unresolvedServer));
      if (outServer == null)
      {
         ServerContext foundServerContext = null;
         boolean duplicateServerContext = false;

         Iterator it = omrResourcesAvailable.iterator();
         while (it.hasNext() && !duplicateServerContext)
         {
            Root omrObject = (Root)it.next();
            if (omrObject instanceof ServerContext)
               if (sameIgnoreCase(omrObject.getName(), unresolvedServer.getLabel()))
               {
                  if (foundServerContext != null)
                  {
                     duplicateServerContext = true;
                     unresolvedServer.setDuplicatesFoundDuringResolution(true);
                  }
                  foundServerContext = (ServerContext)omrObject;
               }
         }

         if (!duplicateServerContext && foundServerContext != null)
         {
            // wantRelationalServer is true only for an OMASASWorkspaceServer, and it tells
            // getOMAServerObject which kind of server object to build from the context.
            boolean wantRelationalServer = (unresolvedServer instanceof OMASASWorkspaceServer);
            outServer = OMAResourceFactory.getOMAServerObject(foundServerContext, session,_readingContext.getMetadataServer(), wantRelationalServer);
         }
         
         // Covers both cases where no server object was produced: no unique name match, and a null
         // returned by the factory.
         if (outServer == null)
         {
            outServer = unresolvedServer;
         }
         
         unresolvedToBoundResources.put(unresolvedServer, outServer);
      }

      return outServer;
   }
      

   /**
    * Logs the fixed message at ERROR level when that level is enabled, then always throws a
    * MetadataException with the same message key, so a binder that calls it never continues.
    * Binders call it when an unresolved container does not list the child being bound through it.
    */
   protected void unexpectedConditionFound() throws MetadataException
   {
      if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
        _logger.error(getMessage("BusinessModelResourceList.UnexpectedConditionFound.txt"));
      
      throw (new MetadataException(getMessageFormatter("BusinessModelResourceList.UnexpectedConditionFound.txt")));
   }
   
   
   /**
    * Builds the candidate list in up to two searches. The first is a general search driven by the
    * template from createOMASchemaTemplate. The second, run only if the wanted server was not
    * among those results, searches for the server by name. When no template can be built, the
    * result is an empty list and no server is looked up.
    */
   protected List runQueriesToGetOmrObjects(SessionContextInterface session,
         Map omaUnresolvedResources) 
         throws MetadataException, RemoteException, ServiceException, MdException
   {
      // create list of objects of which we need to get OMR objects.
      List outOmrObjects = null;

      List unresolvedResourceList = ListUtils.newList(omaUnresolvedResources.values());
      
      // get name of satisfying server (the first one found)
      String serverName = getServerName(unresolvedResourceList);
      
      // Determine the type of resources that the users wants, i.e. OMA Table, OMA Cube, etc.
      String schemaTemplate = createOMASchemaTemplate(unresolvedResourceList);

      // was it possible to determine the type of object the user wants?
      if (schemaTemplate != null)
      {
         // now get the objects, selecting on Root; they can be filtered as desired afterwards.
         int omrFlags = 284;
      
         // With resolution off, the search is replaced by an empty list, and the fallback server
         // search below is also skipped, so no candidates come back.
         List smartObjects = null;
         if (!_doResolve)
         {
            smartObjects = new ArrayList();
         } else
         {
            MetadataServerInterface metadataServer = _readingContext.getMetadataServer();
            smartObjects =
               generalSearch(metadataServer, omrFlags, schemaTemplate, "Root", null);
           
         }
         outOmrObjects = unwrapOMRSmartObjects(smartObjects);
         
         // now get the server from the OMR objects we just found, if it is there.
         List servers = getServersWithName(serverName, outOmrObjects);
         
         // if we didn't find the server there, look for it on the metadata server
         if (servers.size() == 0 && _doResolve)
            servers = getServersWithNameFromMetadataServer(serverName, session);
            
         // if we found the server, add it to the list.  If not, the resources
         // will be left unresolved.
         if (servers.size() != 0)
         {
            // Found servers are appended so that bindServer sees them alongside the schemas.
            outOmrObjects.addAll(servers);
         }
      } else
      {
         // could not determine resource type user wants, so create empty list.
         outOmrObjects = ListUtils.newList();
      }

      return outOmrObjects;
   }
   
   
   /**
    * Returns the label of the first SoftwareServer in list order, or null when there is none. Only
    * this one name gets a dedicated lookup, so other servers in the batch can match only contexts
    * that came back from the general search.
    */
   protected String getServerName(List unresolvedResourceList) 
   {
      String outServerName = null;
      
      Iterator it = unresolvedResourceList.iterator();
      while (it.hasNext() && outServerName == null)
      {
         Object obj = it.next();
         if (obj instanceof SoftwareServer)
         {
            SoftwareServer softwareServer = (SoftwareServer)obj;
            outServerName = softwareServer.getLabel();
         }
      }
      
      return outServerName;
   }
   
   
   /**
    * For each DeployedDataPackage among the results, looks at its deployed components and collects
    * the ServerContexts whose name equals serverName, ignoring case. addButNoDuplicates stops a
    * context reached from two packages from being listed twice. A null name returns an empty list
    * without scanning.
    */
   protected List getServersWithName(
         String serverName, List omrObjects) throws MdException, RemoteException
   {
      List servers = new ArrayList();
      if (serverName != null)
      {
         Iterator it = omrObjects.iterator();
         while (it.hasNext())
         {
            Object obj = it.next();
            if (obj instanceof DeployedDataPackage)
            {
               DeployedDataPackage ddp = (DeployedDataPackage)obj;
               List deployedComponents = new ArrayList(ddp.getDeployedComponents());
               Iterator itDeployedComponents = deployedComponents.iterator();
               while (itDeployedComponents.hasNext())
               {
                  Object dc = itDeployedComponents.next();
                  if (dc instanceof ServerContext)
                  {
                     ServerContext sc = (ServerContext)dc;
                     if (sameIgnoreCase(sc.getName(), serverName))
                        addButNoDuplicates(servers, sc);
                  }
               }
            }
            
         }
      }
      
      return servers;
   }


   /**
    * Direct search for a ServerContext by name, used when none came back with the first search. A
    * null name skips the search and returns an empty list.
    */
   protected List getServersWithNameFromMetadataServer(String serverName, SessionContextInterface session)
         throws RemoteException, MetadataException, ServiceException
   {
      List servers = new ArrayList();
      if (serverName != null)
      {
         String template =
               replaceFirst(SERVER_TEMPLATE, "{0}", getNameClause(serverName));
       
         int omrFlags = 8476;
       
           MetadataServerInterface metadataServer = _readingContext.getMetadataServer();
           List smartObjects =
              generalSearch(metadataServer, omrFlags, template, "ServerContext", null);
           
         List jomaObjects = unwrapOMRSmartObjects(smartObjects);
       
         servers.addAll(jomaObjects);
      }
      
      return servers;
   }


   /**
    * Builds the search for the first query. It is relational if any table or SAS library label is
    * present, otherwise OLAP from a cube and its OLAP schema, otherwise null. Labels are collected
    * without duplicates, and null labels are dropped.
    */
   protected String createOMASchemaTemplate(List<OMAResourceImpl> resourcesToGet)
         throws MetadataException, RemoteException, ServiceException, MdException
   {
      String outTemplate = null;
      
      // find schema and table template
      List<String> schemaNames = new ArrayList();
      List<String> tableNames = new ArrayList();
      
      // Only tables and SAS libraries feed the relational search; columns and other schema types
      // add nothing here. Each table also contributes its schema's label.
      for (OMAResourceImpl resource : resourcesToGet)
      {
         if (resource instanceof OMATable)
         {
            OMATable table = (OMATable)resource;
            String tableLabel = table.getLabel();
            if (tableLabel != null)
               addButNoDuplicates(tableNames, tableLabel);
            
            OMARelationalSchema schema = (OMARelationalSchema)table.getRelationalSchema();
            if (schema != null)
            {
               String schemaLabel = schema.getLabel();
               if (schemaLabel != null)
                  addButNoDuplicates(schemaNames, schemaLabel);
            }
            
         } else if (resource instanceof OMASASLibrary)
         {
            String libraryLabel = resource.getLabel();
            if (libraryLabel != null)
               addButNoDuplicates(schemaNames, libraryLabel);
         }
      }
      
      // make name lists and create tables if any names
      StringBuffer sbSchemaNames = new StringBuffer();
      // Joins the name clauses with OR. For example, schema labels LIB1 and LIB2 give @Name='LIB1'
      // OR @Name='LIB2' for the {0} placeholder.
      Iterator it = schemaNames.iterator();
      while (it.hasNext())
      {
         if (sbSchemaNames.length() > 0)
            sbSchemaNames.append(" OR ");
         
         sbSchemaNames.append(getNameClause(((String)it.next())));
      }
      StringBuffer sbTableNames = new StringBuffer();
      it = tableNames.iterator();
      while (it.hasNext())
      {
         if (sbTableNames.length() > 0)
            sbTableNames.append(" OR ");
         
         sbTableNames.append(getNameClause(((String)it.next())));
      }
      // Either list being non-empty is enough. An empty table list fills {1} with an empty string,
      // which leaves the Tables search attribute empty.
      if (sbTableNames.length() > 0 || sbSchemaNames.length() > 0)
      {
         // select the root-most object, the RelationalSchema
         String relationalSchemaTemplate = RELATIONAL_SCHEMA_TEMPLATE;
         
         relationalSchemaTemplate =
               replaceFirst(relationalSchemaTemplate, "{0}",sbSchemaNames.toString());
         
         relationalSchemaTemplate =
             replaceFirst(relationalSchemaTemplate, "{1}",sbTableNames.toString());
         
         outTemplate = relationalSchemaTemplate;
      }
      
      // The OLAP search is tried only when the batch held no relational names, so a mixed batch
      // gets relational candidates only.
      if (outTemplate == null)
      {
         // find OLAP schema and cube template
         String olapSchemaLabel = null;
         String cubeLabel = null;
         
         // Each cube overwrites both labels, so the template names only the last cube in the list
         // and its OLAP schema.
         for (OMAResourceImpl resource : resourcesToGet)
         {
            if (resource instanceof OMACube)
            {
               OMACube cube = (OMACube)resource;
               cubeLabel = cube.getLabel();
               
               OMAOlapSchema olapSchema = (OMAOlapSchema) cube.getOwningOlapSchema();
               olapSchemaLabel = olapSchema.getLabel();
            }
         }
      
         // If the last cube's label or its OLAP schema's label is null, no template is built and
         // the method returns null.
         if (cubeLabel != null && olapSchemaLabel != null)
         {
            // select the root-most object, the OLAPSchema
            String olapSchemaTemplate = OLAP_SCHEMA_TEMPLATE;
            
            olapSchemaTemplate =
                  replaceFirst(olapSchemaTemplate, "{0}",getNameClause(olapSchemaLabel));
            
            olapSchemaTemplate =
                replaceFirst(olapSchemaTemplate, "{1}",getNameClause(cubeLabel));
            
            outTemplate = olapSchemaTemplate;
         }
      }
      
      return outTemplate;
   }
   
   
   private String getNameClause(String label)
   {
      return ("@Name='" + label + "'");
   }
   
   
   /**
    * Read during the OMA pass, so it must be set before bindOMAResources runs. Setting it to false
    * makes that pass query nothing and leaves every OMA import unresolved.
    */
   public void setDoResolve(boolean doResolve)
   {
      _doResolve = doResolve;
   }   
}
