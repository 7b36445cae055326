/*
 * Represents a business-model data source backed by an OLAP cube, through three references: a
 * server, a schema and a cube. Server and schema arrive together through an access path, from the
 * constructor or setAccessPath, while the cube is set on its own. The same three references are
 * read from and written to XML subelements named Server, Schema and Cube, taken from
 * related-object lists, swapped during reference or resource replacement, and reported as directly
 * referenced items. Cube name, type, dimensions and measures are read straight from the held cube,
 * and isDrillThroughEnabled asks a live OLAP connection whether that cube allows drill-through.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation of {@link DataSourceCube}.
 * The API of {@link DataSourceCube} is documented in the interface. 
 * <p>
 * A typical data source element in an XML representation looks like this:
 * <pre>
 * &lt;DataSourceCube oid="DS_OOE_1"&gt;
 *   &lt;Label&gt;Orion - Stores&lt;/Label&gt;
 *   &lt;Description&gt;Information about a cube.&lt;/Description&gt;
 *   &lt;Server eidref="SERVEROOE"/&gt;
 *   &lt;Schema eidref="SCHOOE"/&gt;
 *   &lt;Cube eidref="CUBEOOE"/&gt;
 * &lt;/DataSourceCube&gt;
 * </pre>
 */
public class DataSourceCubeImpl extends DataSourceImpl implements DataSourceCube, CopyFromInterface {

   /**
    * The cube whose name, dimensions and measures this source exposes; while it is null,
    * accumulateReasonsItemItselfIsUnusable reports the source as unusable.
    */
   private Cube _cube;
   /**
    * Schema and server are only ever set together from an access path, or one by one from XML,
    * related objects or replacement; getAccessPath rebuilds a path from them on each call.
    */
   private OlapSchema _schema;
   private OlapServer _server;
   
   private static final Logger _logger = Logger.getLogger(DataSourceCubeImpl.class);
   
   
   /**
    * Constructs a DataSourceCubeImpl with an undefined name.
    */
   public DataSourceCubeImpl () {
      super();
   }
   
   /**
    * Package-level constructor. The access path and the cube
    * must be explicitly set by the caller.
    *
    * @param businessModel  the business model to contain this data source. 
    */
   DataSourceCubeImpl (AbstractBusinessModel businessModel) {
      super (businessModel);
   }
   
   /**
    * Constructs a DataSourceCubeImpl.
    * 
    * @param businessModel  the business model to contain this data source. 
    * @param accessPath  the access path to use for the data source  
    * @param inputCube  the {@link Cube} to hold in the data source
    *
    * @throws IllegalArgumentException
    *   <ul>
    *     <li>if <code>accessPath</code> is null</li>
    *     <li>if <code>inputCube</code> is null</li>
    *   </ul>
    */
   DataSourceCubeImpl (AbstractBusinessModel businessModel, AccessPathToOlapData accessPath, Cube inputCube)
   throws MetadataException {
      super(businessModel);
      // Both arguments are checked only after the business model has been passed to the superclass
      // constructor.
      if (accessPath == null)
         throw new IllegalArgumentException (getMessage("DataSourceCubeImpl.AccessPathArgument.txt"));
      if (inputCube == null )
         throw new IllegalArgumentException (
            getMessage ("DataSourceCubeImplCubeArgumentError.txt"));
      
      // The access path supplies only server and schema, so the cube is assigned separately on the
      // next line.
      this.setAccessPath(accessPath);
      _cube = inputCube;
      // Copy the label and description of the cube into the data source.
      setLabel(_cube.getLabel());
      setDescription(_cube.getDescription());
   }
   

   /**
    * All three references are added in server, schema, cube order, including any that are still
    * null.
    */
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
      intoList.add(this._server);
      intoList.add(this._schema);
      intoList.add(this._cube);
   }
   
   protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      // Only a missing cube is reported here, with codes 2 and 39 and the identity string as
      // message argument; a null server or schema adds no reason at this level.
      if (this._cube == null) {
         reasons.add(
            new Reason(
               this,
               2, 39,
               "DataSourceCubeImpl.NoCubeDefinedForDataSource.fmt.txt",
               new String[] {
                  getIdentityString()
               }));
      }
   }
   
   protected void checksForCopyingFromObject(Object objectToCopyFrom) throws MetadataException {
      super.checksForCopyingFromObject(objectToCopyFrom);
      // If the object is not a DataSourceCubeImpl, this cast throws ClassCastException.
      DataSourceCubeImpl other = (DataSourceCubeImpl) objectToCopyFrom;
      // References are compared with ==, not equals, so copying is allowed only between sources
      // that point at the very same server, schema and cube objects; two nulls count as a match.
      if (!(this._server==other._server) || !(this._schema==other._schema) || !(this._cube==other._cube)) {
         MessageFormatter mf = 
            getMessageFormatter("DataSourceCubeImpl.CannotCopyBetweenCubeDataSourceHavingDifferentServerSchemaOrCube.txt");
         throw new MetadataException(mf);
      }
   }
   
   public Object clone() throws CloneNotSupportedException {
      DataSourceCubeImpl dsc = (DataSourceCubeImpl) super.clone();
      return dsc;
   }
   

   /**
    * The superclass consumes its related objects first; then the Server, Schema and Cube entries
    * are taken, and a cast fails if the holder returns an object of another type.
    */
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
      super.consumeRelatedObjects(riHolder);
      this._server = (OlapServer) riHolder.consumeObject("Server");
      this._schema = (OlapSchema) riHolder.consumeObject("Schema");
      this._cube = (Cube) riHolder.consumeObject("Cube");
   }

   public void copyFrom(Object objectToCopyFrom) throws MetadataException {
      _copyFrom(objectToCopyFrom);
   }
   
   /**
    * DataSourceImpl.getServer reads the server from this path, so it reflects _server.
    */
   public AccessPath getAbstractAccessPath() {
      return this.getAccessPath();
   }
   
   public AccessPathToOlapData getAccessPath() {
      // A new path object is built on every call, so changing the server or schema of this source
      // means calling setAccessPath rather than editing a returned path.
      AccessPathToOlapData outAccessPath = 
         new AccessPathToOlapData(this._server, this._schema);
      return outAccessPath;
   }
   
   /**
    * Always a one-element list holding a freshly built access path.
    */
   public List getAccessPaths() {
      List outList = new ArrayList();
      AccessPath path = this.getAccessPath();
      outList.add(path);
      return outList;
   }
   
   public Cube getCube() {
      return this._cube;
   }
   
   public String getCubeName() throws MetadataException {
      // Throws NullPointerException when no cube is set; the other cube-backed getters below
      // behave the same way.
      return this._cube.getCubeName();
   }
   
   public String getCubeType() throws MetadataException {
      return this._cube.getCubeType();
   }


   protected String getDefaultIDPrefix() {
      return "DSC_";
   }

   protected String getDefinitionElementName() {
      return "DataSourceCube";
   }

   public List getDimensions() throws MetadataException {
      return this._cube.getDimensions();
   }

   public List getMeasures() throws MetadataException {
      return this._cube.getMeasures();
   }
   
   /**
    * Taken from the cube, not from the _schema field, so the two can differ if they were set
    * independently.
    */
   public OlapSchema getOwningOlapSchema() throws MetadataException {
      return this._cube.getOwningOlapSchema();
   }
   
   public StructureOfData getStructure() {
      return StructureOfData.OLAP;
   }
   
   /**
    * @see com.ralnoro.iquery.metadata.business.DataSourceCube#isDrillThroughEnabled()
    */
   public boolean isDrillThroughEnabled() throws MetadataException
   {
     // Stays false unless a cube with this name is found; every failure to connect, build the
     // metadata interface or query cubes is logged at WARN and returns false instead of throwing.
     boolean retValue = false;
     BusinessModel businessModel = this.getBusinessModel();
     Locale computationalLocale = businessModel.getComputationalLocale();
     OLAPConnectionResource olapConnection = null;
     MetadataInterface meta = null;
     try
     {
       try {
         RetrievalPolicy policy = new RetrievalPolicy();
         // The connection is opened with a fresh RetrievalPolicy whose connection lifetime is set
         // to 0, and it is closed in the finally block.
         policy.getConnectionConfiguration().setConnectionLifetime(0);
         olapConnection = OLAPConnectionInfoUtil.getConnection(businessModel, policy, computationalLocale);
       } catch (IQueryServicesException e) {
         Object[] args = new Object[] { getServer().getLabel() };
         MessageFormatter mf = getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt", args);
         if (_logger.isEnabledFor(Level.WARN)) {
           _logger.warn(mf.toString(), e);
         }

         // The finally block still runs, but it has nothing to release, because no connection or
         // metadata interface was obtained.
         return false;
       }

       // A null connection is treated as a bad data source; the MetadataException is built only to
       // carry a stack trace into the log and is never thrown.
       if (olapConnection == null) {
         if (_logger.isEnabledFor(Level.WARN)) {
           String  msg = IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt");
           MetadataException me = new MetadataException( msg );
           _logger.warn(msg, me);
         }
         return false;
       }
       try
       {
         // If this fails, meta stays null, so the finally block only closes the connection.
         meta = olapConnection.createMetadataInterface(businessModel, "IGNOREISESSION");
       }
       catch (MetadataException e) {
         if (_logger.isEnabledFor(Level.WARN)) {
           Object[] args = new Object[] { getServer().getLabel() };
           MessageFormatter mf = getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt", args);
           _logger.warn(mf.toString(), e);
         }

         return false;
       } catch (IQueryServicesException e) {
         if (_logger.isEnabledFor(Level.WARN)) {
           Object[] args = new Object[] { getServer().getLabel() };

           MessageFormatter mf = getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt", args);
           _logger.warn(mf.toString(), e);
         }
         return false;
       }
       try {
         // The filter restricts the lookup to this source's cube name.
         Filter f = new Filter();
         f.setCubeName(getCubeName());
         CubeInterface[] cubes = meta.getCubes(f);

         // When several cubes match, only the first one is consulted; a null or empty result
         // leaves retValue false and only logs a warning.
         if ((cubes != null) && (cubes.length > 0))
         {
           retValue = cubes[0].isDrillThroughEnabled();
         }
         else if (_logger.isEnabledFor(Level.WARN)) {
           Object[] args = new Object[] { getCubeName() };
           MessageFormatter mf = getMessageFormatter("DataSourceTableImpl.NoCubesFoundForName.fmt.txt", args);

           _logger.warn(mf.toString());
         }
       }
       catch (OLAPException e) {
         if (_logger.isEnabledFor(Level.WARN)) {
           Object[] args = new Object[] { getLabel() };
           MessageFormatter mf = getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt", args);
           _logger.warn(mf.toString(), e);
         }

         return false;
       }
     }
     finally {
       // The metadata interface is released before the connection it came from is closed, and each
       // is released only if it was actually obtained.
       if (meta != null)
         BusinessQueryOLAPUtil.releaseMetadataInterface(meta);
       if (olapConnection != null) {
         olapConnection.close();
       }
     }
     return retValue;
   }
   
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
      super.readDefinitionV1(thisElement, readingContext);
      
      // Each reference is read from its own named subelement and restricted to the single class
      // listed, matching the element names used by writeDefinition.
      this._server = (OlapServer)
         v1_readItemUnderSubelement (
            thisElement, readingContext,
            "Server", new Class[]{OlapServer.class});
      
      this._schema = (OlapSchema)
         v1_readItemUnderSubelement (
            thisElement, readingContext,
            "Schema", new Class[]{OlapSchema.class});
      
      
      this._cube = (Cube)
         v1_readItemUnderSubelement (
            thisElement, readingContext,
            "Cube", new Class[]{Cube.class});
      
      // hook up the schema if it was missing from the data source
      if (this._schema==null) {
         // The schema taken here is the cube's owning schema, the same value getOwningOlapSchema
         // returns.
         this._schema = this._cube.getOwningOlapSchema();
      }
   }
   
   /**
    * All three references are passed through replace with the same old and new objects, so
    * whichever of them matches the old object can be swapped.
    */
   protected void replaceDirectReferences(Object oldObject, Object newObject) {
      this._server = (OlapServer) replace(this._server, oldObject, newObject);
      this._schema = (OlapSchema) replace(this._schema, oldObject, newObject);
      this._cube = (Cube) replace(this._cube, oldObject, newObject);
   }
   
   
   //------------------------------------------------------------------------------
   @Override
   public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
   throws MetadataException{
      // Defaults to a recursive replacement, the same default DataSourceImpl uses.
      replaceResource(oldResource, newResource, model, true);
   }
   
   @Override public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
   throws MetadataException{
      // changeableCheck runs before anything else, so nothing is replaced if it throws; the
      // DataSourceImpl version called next has an empty body.
      changeableCheck();
      super.replaceResource(oldResource, newResource, model, recursive);
      this._server = (OlapServer) Utils.replaceResource(this._server, oldResource, newResource, model, recursive);
      this._schema = (OlapSchema) Utils.replaceResource(this._schema, oldResource, newResource, model, recursive);
      this._cube   = (Cube)       Utils.replaceResource(this._cube,   oldResource, newResource, model, recursive);
   }
   //------------------------------------------------------------------------------
   /**
    * Sets a access path. Changes the actual effective values of this data source.
    * @param path  the value to set with
    * @throws IllegalArgumentException if <code>path</code> is null
    */
   public void setAccessPath(AccessPathToOlapData path) throws MetadataException {
      // A null path is rejected before any field changes, and the cube is never touched by this
      // method.
      if (path==null)
         throw new IllegalArgumentException (getMessage("DataSourceCubeImpl.AccessPathArgument.txt"));
      this._server = path.getOlapServer();
      this._schema = path.getOlapSchema();
   }
   
   protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      // Written in server, schema, cube order under the same element names that readDefinitionV1
      // and consumeRelatedObjects expect.
      super.writeDefinition(thisElement, writingContext);
      
      writeRelatedObject (
         this._server,
         thisElement, writingContext,
         "Server");
      
      writeRelatedObject (
         this._schema,
         thisElement, writingContext,
         "Schema");
      
      writeRelatedObject (
         this._cube,
         thisElement, writingContext,
      "Cube"); 
   }
}
