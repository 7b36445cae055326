package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILibref;
import com.ralnoro.iom.SAS.ILibrefPackage.NoMember;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SAS.InvalidLName;
import com.ralnoro.iom.SAS.InvalidPName;
import com.ralnoro.iom.SAS.InvalidPassword;
import com.ralnoro.iom.SAS.LNameNoAssign;
import com.ralnoro.iom.SAS.NoAccessMethod;
import com.ralnoro.iom.SAS.NoReplace;
import com.ralnoro.iom.SASIOMDefs.DateTimeHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.SASSubmitHandler;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.rio.MVAResultSetMetaData;
import com.ralnoro.rio.RIOException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * Class which creates instances of InMemoryTable from the pfs.
 */
public class InMemoryFactory {

  /**
   * Private class to manage SAS libref generation for user defined libraries
   * whose libref is not given.
   */
  private class LibrefCounter {
    final private AtomicInteger counter = new AtomicInteger(-1);
 
    LibrefCounter() {}

    /**
     * Thread-safe without locking, because the factory is a shared singleton and this counter is
     * used by every caller.
     */
    String nextLibref() {
      int current;
      int next;
      // Compare-and-set loop: if another thread moves the counter between get and set, the loop
      // retries. This keeps each call's value distinct until the 10000-value wrap.
      do {
          current = counter.get();
          // Wraps after 9999 back to 0, so generated librefs run UDL_0 through UDL_9999 and then
          // repeat. The counter starts at -1, so the first call yields UDL_0.
          next = (current + 1) % 10000;
      } while (!counter.compareAndSet(current, next));
      return "UDL_"+next;
    }
  }

  /**
   * Created eagerly at class load. All callers share this instance and its libref counter.
   */
  private final static InMemoryFactory _instance = new InMemoryFactory();

  private LibrefCounter _librefCounter = new LibrefCounter();

  /**
   * The logger is registered under InMemorySASLibrary, not this class, so log output appears under
   * that category.
   */
  private static final Logger _logger = Logger.getLogger(InMemorySASLibrary.class);

  private final static String LOCK_OBJECT_NAME = "InMemoryFactory";

  /** Private InMemoryFactory constructor.
   */
  private InMemoryFactory() {  }

  /**
   * Returns the singleton instance of the InMemoryFactory.
   * @return the singleton <code>instance</code> of the InMemoryFactory.
   */
  static public InMemoryFactory getInstance() {
    return InMemoryFactory._instance;
  }

  /**
   * Returns the _librefCounter
   * @return the _librefCounter
   */
  private LibrefCounter getLibrefCounter() {
    return _librefCounter;
  }

  /** Returns a <code>InMemoryTable</code> that represents a temporary
   * table with the columns selected in the passed <code>BusinessQuery</code>.
   *
   * @param businessQuery   the passed business query.
   * @return a <code>InMemoryTable</code> that represents a temporary
   * table with the columns selected in the passed <code>BusinessQuery</code>.
   */
  public InMemoryTable newTable(BusinessQuery businessQuery) throws MetadataException {

    //create the in-memory table
    InMemoryTable table = newTable();

    //create the columns
    List<Column> columns = new ArrayList<Column>();
    List<SelectedItem> selectedItems = businessQuery.getSelectedItems();
    Iterator<SelectedItem> it = selectedItems.iterator();
    while(it.hasNext()) {
      SelectedItem selectedItem = it.next();
      DataItem item = selectedItem.getItem();
      Role role = selectedItem.getRole();
      // Only items whose role is an output result role get columns. Column order follows the order
      // of the selected items.
      boolean isOutputResultItem =Role.isOutputResultRole(businessQuery, role);
      if(!isOutputResultItem) {
        //don't create a column if the item does not have a result or 
        //the column does not have a column role of result.
        continue;
      }
      Column column =
        DataSelectionUtilities.createColumn(item, table);
      columns.add(column);
    }
    //set the columns.
    table.setColumns(columns);

    //return the table
    return table;
  }

  /**
   * Creates a simple query table based on the given sql string
   * 
   * @param label
   *          the label of the query table
   * @param model
   *          BusinessModel instance is used to extract locale, session and
   *          service properties
   * @param queryText
   *          the SQL query text
   * @param libs
   *          a list of SAS Libraries referenced in the SQL query
   * @param outputServer
   *          the selected output workspace server.
   * @return the InMemoryQueryTable instance
   */
  public InMemoryQueryTable newSimpleQueryTable(String label, BusinessModel model, 
                                                String queryText, List<? extends SASLibrary> libs, 
                                                SASWorkspaceServer outputServer) {
    return newSimpleQueryTable(label, queryText, libs, outputServer, model.getComputationalLocale(),
                               model.getSession(), model.getMetadataService());
  }

  /**
   * Creates a simple query table based on the given sql string
   * 
   * @param label
   *          the label of the query table
   * @param queryText
   *          the SQL query text
   * @param libs
   *          a list of SAS Libraries referenced in the SQL query
   * @param outputServer
   *          the selected output workspace server.
   * @param computationalLocale
   *          the locale to use for any computations.
   * @param session
   *          object representing WebAppServer session
   * @param service
   *          the metadata service instance
   * @return the InMemoryQueryTable instance
   */
  private InMemoryQueryTable newSimpleQueryTable(String label, String queryText,
                                                 List<? extends SASLibrary> libs,
                                                 SASWorkspaceServer outputServer,
                                                 Locale computationalLocale,
                                                 SessionContextInterface session,
                                                 IntelligentQueryMetadataServiceInterface service) {
    InMemoryQueryTable query = new InMemoryQueryTable();
    query.setComputationalLocale(computationalLocale);
    query.setSessionContext(session);
    query.setService(service);

    query.setComplexQuery(false);
    query.setQueryText(queryText);
    query.setOutputServer(outputServer);
    query.setLibraries(libs);
    query.setLabel(label);
    return query;
  }

  /** Returns a <code>InMemoryQueryTable</code> that represents a complex   
   * SQL query table
   *
   * @param label       label for the table.
   * @param model   BusinessModel instance is used to extract locale, 
   *                  session and service properties. 
   * @param queryText   the SQL query text.
   * @param libs        a list of SAS Libraries referenced in the SQL query.
   * @param outputServer    the selected output workspace server.
   * @return a <code>InMemoryQueryTable</code> that represents a complex  
   * SQL query table
   */
  public InMemoryQueryTable newComplexQuery(String label, BusinessModel model, 
      String queryText, List<? extends SASLibrary> libs, SASWorkspaceServer outputServer) {
    //create the In Memory Query Table
    InMemoryQueryTable query = new InMemoryQueryTable();

    //set properties
    query.setComputationalLocale(model.getComputationalLocale());
    query.setSessionContext(model.getSession());
    query.setService(model.getMetadataService());
    query.setComplexQuery(true);  //This is a complex query
    query.setQueryText(queryText);
    query.setOutputServer(outputServer);
    query.setLibraries(libs);
    query.setLabel(label);
    return query;
  }

  /** Returns a <code>InMemoryQueryTable</code> that represents an
   * empty query table.
   *
   * @return a <code>InMemoryQueryTable</code> that represents an
   * empty query table.
   */
  public InMemoryQueryTable newQuery() throws MetadataException {

    //create the In Memory Query Table
    InMemoryQueryTable query = new InMemoryQueryTable();
    //return the query
    return query;
  }

  /** Returns a <code>InMemoryTable</code> that represents a empty 
   * table.
   *
   * @return a <code>InMemoryTable</code> that represents a empty
   * table.
   */
  public InMemoryTable newTable() throws MetadataException {

    //create the In Memory Table
    InMemoryTable table = new InMemoryTable();
    //return the table
    return table;
  }

  /** Returns a <code>InMemoryColumn</code> that represents a 
   * empty <code>InMemoryColumn</code>
   *
   * @return a <code>InMemoryColumn</code> that represents a 
   * empty <code>InMemoryColumn</code>
   */
  public InMemoryColumn newColumn() throws MetadataException {

    //create the Column
    InMemoryColumn column = new InMemoryColumn();
    //return the column
    return column;
  }

  /** Returns a <code>InMemorySASLibrary</code> that represents a
   * empty <code>InMemorySASLibrary</code>
   *
   * @return a <code>InMemorySASLibrary</code> that represents a 
   * empty <code>InMemorySASLibrary</code>
   */
  public InMemorySASLibrary newSASLibrary() throws MetadataException {

    //create the InMemorySASLibrary
    InMemorySASLibrary library = new InMemorySASLibrary();
    //return the library
    return library;
  }

  /** Creates a new <code>InMemorySASLibrary</code> based on the attributes passed in.
   * @param libref            the libref of the library.
   * @param path              the path to where the SAS data representing the library resides.
   * @param engine            the libname engine used to load the library.
   * @param options           the libname options to use when assigning the library.
   * @param sasWorkspaceServer    The selected output workspace server.
   * @return the new <code>InMemorySASLibrary</code>
   */
  public InMemorySASLibrary newSASLibrary(String libref, String path, String engine, 
                                                String options, SASWorkspaceServer sasWorkspaceServer) {
    InMemorySASLibrary library = new InMemorySASLibrary(libref, path, engine, options);
    library.setSASWorkspaceServer(sasWorkspaceServer);
    return library;
  }

  /** Creates a new pre-assigned <code>InMemorySASLibrary</code> based on the attributes 
   * passed in.
   *
   * @param libref            the libref of the library
   * @param path              the path to where the SAS data representing the library resides.
   * @param engine            the libname engine used to load the library.
   * @param options           the libname options to use when assigning the library.
   * @param session           object representing WebAppServer session
   * @param service           the metadata service instance
   * @param sasWorkspaceServer    The selected output workspace server.
   * @return the new pre-assigned <code>InMemorySASLibrary</code>
   */
  public InMemorySASLibrary newPreassignedLibrary(
      String libref, String path, String engine, String options, 
      SessionContextInterface session,
      IntelligentQueryMetadataServiceInterface service,
      SASWorkspaceServer sasWorkspaceServer) {

    InMemorySASLibrary library = new InMemorySASLibrary(libref, path, engine, options);
    library.setIsPreassigned(true);
    library.setSASWorkspaceServer(sasWorkspaceServer);
    library.setSessionContext(session);
    library.setService(service);
    library.setUsePlatformServices(true);
    return library;
  }

  /** Creates a new user defined <code>InMemorySASLibrary</code> based on the attributes 
   * passed in. A libref is generated when none is given.

   * @param libref            the libref of the library
   * @param path              the path to where the SAS data representing the library resides.
   * @param engine            the libname engine used to load the library.
   * @param options           the libname options to use when assigning the library.
   * @param session           object representing WebAppServer session
   * @param service           the metadata service instance
   * @param sasWorkspaceServer    The selected output workspace server.
   * @return the new user defined <code>InMemorySASLibrary</code>
   * @throws MetadataException if the libref is reserved
   */
  public InMemorySASLibrary newUserDefinedSASLibrary(String libref, String path, String engine, 
      String options,SessionContextInterface session,IntelligentQueryMetadataServiceInterface service,
      SASWorkspaceServer sasWorkspaceServer) throws MetadataException {

    // Generate the libref if this is null
    if (libref == null) {
      // A generated libref is not checked against the reserved names; only a caller-supplied
      // libref is.
      libref = getLibrefCounter().nextLibref();
    } else {
      // check to see if as there may be a reserved name for SAS Foundation
      if (GenerationUtil.isReservedLibref(libref)) {
        String msg =
          IQMetadataResourceBundle.getMessageString("InMemoryFactory.reservedLibref.fmt.txt",
                                                    new Object[] { libref });
        MetadataException me = new MetadataException(msg);
        throw me;
      }
    }

    InMemorySASLibrary library = new InMemorySASLibrary(libref, path, engine,options);
    library.setSASWorkspaceServer(sasWorkspaceServer);
    library.setSessionContext(session);
    library.setService(service);
    library.setUsePlatformServices(true);
    return library;
  }

    /**
     * Prepare a text representation of what the SAS Query Table SQL will look like after substituting
     * variables in templates that match the specific characteristics of the SAS Foundation environment.
     * @param unresolvedText The template text for a SAS Query Table 
     * @param tableNameTemplate The expected table name template text
     * @param tableName The actual SAS table name for the table derived from a SAS Query Table
     * @return The text representation of the resolved SAS Query Table
     */
    String resolveTemplateText(String unresolvedText, String tableNameTemplate, String tableName) {
        String resolvedText;
        String tableIdentifier = tableName;
        // The escaping check and escaping apply to the actual table name, not to the template. The
        // escaped form then replaces every occurrence of the template in the text.
        boolean tableNeedsEscaping = GenerationUtil.tableNeedsEscaping(tableIdentifier, 1);
        if (tableNeedsEscaping) {
          tableIdentifier = GenerationUtil.generateEscapedIdentifier(tableIdentifier, 1);
        }
        resolvedText = GenerationUtil.replaceTableName(unresolvedText, tableNameTemplate, tableIdentifier);
        return resolvedText;
    }

    /**
     * Prepare a text representation of what the SAS Query Table SQL will look like after substituting
     * variables in templates that match the specific characteristics of the SAS Foundation environment.
     * @param includeLibnames Identify whether or not to include library assignments
     * @param prepareFlag <pre>
     * true = no execution, set [validmemname=extend] and [validvarname=any] library options 
     * remains set after return, and add where 0 in select of query table
     * 
     * false = view query table, terminate query table, set [validmemname] and [validvarname] off 
     * after query table opened </pre>
     * @param tableNameTemplate The expected table name template text
     * @param tableLabel The human friendly identifier for the table derived from a SAS Query Table
     * @param computationalLocale The SAS session locale
     * @param outputSchemaNam The SAS library reference where the table results are stored
     * @param outputSASLibrary The SAS library definition (if needed) where the table results will be stored
     * @param queryText The SAS Query Table query itself
     * @param isComplexQuery Identify whether the query itself contains terminated statements
     * @param libraries The SAS libraries needed to access tables used in the SAS Query Table
     * @return The text representation of the resolved SAS Query Table
     */
    String getInMemoryQueryTableText(boolean includeLibnames, boolean prepareFlag, 
            String tableNameTemplate, String tableLabel, Locale computationalLocale,
            String outputSchemaNam, SASLibrary outputSASLibrary, String queryText,
            boolean isComplexQuery, List<SASLibrary> libraries) throws MetadataException {
      
        StringBuilder sb = new StringBuilder();
        sb.append("/* Processing user defined query */\n\n");
        if (prepareFlag) {
            sb.append("/* query table prepare time */\n");
            sb.append("/* clear syscc before new query */\n");
            sb.append("%let syscc=0;\n");
            if (computationalLocale != null) {
                sb.append("options Locale=");
                sb.append(computationalLocale);
                sb.append(";\n");
            }
            sb.append("options VALIDMEMNAME=EXTEND;\n");
            sb.append("options VALIDVARNAME=ANY;\n");
        } else {
            sb.append("/* query table requires VALIDMEMNAME=EXTEND, VALIDVARNAME=ANY */\n");
            // remember the current option values so they can be restored afterwards
            sb.append("%let _BIQVALIDMEMNAME = %sysfunc(getoption(validmemname,keyword)) ;\n");
            sb.append("%let _BIQVALIDVARNAME = %sysfunc(getoption(validvarname,keyword)) ;\n");
            sb.append("options VALIDMEMNAME=EXTEND;\n");
            sb.append("options VALIDVARNAME=ANY;\n");
            sb.append("\n");
        }
        
        if (includeLibnames) {
            //if predefined work library ignore
            if ("WORK".equals(outputSchemaNam)) {
                sb.append("/* User output library is predefined WORK */\n");
            } else if ((outputSchemaNam != null) && (outputSASLibrary == null)) {
                sb.append("/* Ignoring user specified predefined SAS Library " + outputSchemaNam +" */\n");
            } else {
                //general user library
                sb.append("/* User specified SAS output library " + outputSchemaNam +" */\n");
                // Without an output library there is no libname statement to emit; the table is
                // then created in the SAS default library.
                if (outputSASLibrary != null && !outputSASLibrary.isPreassigned()) {
                    String librefStatement = outputSASLibrary.getLibnameStatement();
                    sb.append(librefStatement + "\n");
                }
            }

            if (!libraries.isEmpty()) {
                sb.append("/* User specified SAS input libraries */\n");
                for (SASLibrary library: libraries) {
                    String label = library.getLabel();
                    //skip the output library
                    if ((label == null) ? (outputSchemaNam != null) :
                            ((outputSchemaNam == null) || (!label.equalsIgnoreCase(outputSchemaNam)))) {
                    //ignore predefined libraries
                        if (!library.isPreassigned()) {
                            String librefStatement = library.getLibnameStatement();
                            sb.append(librefStatement);
                        } else {
                            // ignore - already defined as a predefined library
                            sb.append("/* Ignoring user specified predefined SAS Library " + library.getLabel() + " */\n");
                        }
               } 
            }
                // Placed inside the non-empty check, so a blank line follows the input libname
                // block only when libraries exist.
                sb.append("\n");
          }
        }
        
        // A complex query is emitted verbatim and must contain its own complete, terminated
        // statements. A simple query is wrapped as PROC SQL; Create table <libref.>template as
        // select * from ( query ) checkTable ; QUIT;.
        if (!isComplexQuery) {
            //this is a simple SQL table, we need to add the create table stmt...
            sb.append("PROC SQL;\n");
            sb.append("Create table "); 
            // Without an output library the table name is unqualified, so SAS places it in its
            // default library.
            if (outputSASLibrary != null) {
                sb.append(outputSASLibrary.getLibref());
                sb.append(".");
            }
            sb.append(tableNameTemplate);
            sb.append(" as\n");
            sb.append("select * from (\n");
        }

        sb.append("/* Begin user specified query table, " + tableLabel + " */\n");
        sb.append(queryText);
        sb.append("\n");
        sb.append("/* End user specified query table, " + tableLabel + " */\n");
        if (!isComplexQuery) {
            //this is a simple SQL table...
            sb.append(" ) checkTable ");
            if (prepareFlag) {
                // At prepare time "where 0" yields zero rows, so the table is created with its
                // column structure only and no data is read.
                sb.append("where 0");
            }
            sb.append(";\nQUIT;\n");
        }
        
        //after query has executed, set VALIDVARNAME and VALIDMEMNAME back
        if (!prepareFlag) {
            sb.append("\n");
            sb.append("/* reset VALIDVARNAME and VALIDMEMNAME options to previous values */\n");
            sb.append("options &_BIQVALIDMEMNAME ;\n");
            sb.append("options &_BIQVALIDVARNAME ;\n");
        }
    
        return sb.toString();
    }

  /**
   * Returns all data set names in a libref.
   * @param sessionContext the passed session context instance.
   * @param server the passed server.
   * @param sasLibrary the passed sas library.
   * @return list of all data set names for a SAS Library
   * @throws MetadataException
   */
  List<String> getDataSetNames(SessionContextInterface sessionContext, RelationalServer server,
                               SASLibrary sasLibrary)
    throws MetadataException {

    //the passed arguments can not be null.
    checkForNulls(sessionContext, server);

    //get the data set names
    LogicalServerInterface logicalServer = server.getLogicalServerInterface();
    Object lockObject = null;
    ConnectionInterface connection = null;
    List<String> dataSetNames;
    try {
        // The session is locked before the connection is taken and unlocked after it is closed.
        // The finally block tolerates a null lock or connection when an earlier step failed.
        lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);
        connection = newConnection(sessionContext, logicalServer, newPolicy());
        dataSetNames = getDataSetNames(connection, sasLibrary);

    } finally {
      //close the connection that we opened
      closeConnection(connection);
      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }

    //return the data set names
    return dataSetNames;
  }

  /**
   * Returns all data set names in a libref.
   * @param connection the passed connection.
   * @param sasLibrary the passed sas library.
   * @return list of all data set names for a SAS Library
   * @throws MetadataException
   */
  List<String> getDataSetNames(ConnectionInterface connection, SASLibrary sasLibrary)
  throws MetadataException {
    //assign the libref
    ILibref iLibref = assignLibref(connection, sasLibrary);

    //get the data set names.
    List<String> dataSetNames = getDataSetNames(iLibref);

    return dataSetNames;
  }

  /**
   * Returns all data set names in a libref.
   * @param iLibref the passed assigned library reference
   * @return list of all data set names for a SAS Library
   * @throws MetadataException
   */
  private List<String> getDataSetNames(ILibref iLibref)
  throws MetadataException {
    List<String> dataSetNames = null;
    try {
      StringSeqHolder stringHolder = new StringSeqHolder();
      iLibref.ListDataSets(stringHolder);
      // The list is a fixed-size view of the returned array, so callers cannot add to or remove
      // from it.
      dataSetNames = Arrays.asList(stringHolder.value);
    } catch (GenericError e) {
      MetadataException me = new MetadataException(e, null);
      throw me;
    }
    return dataSetNames;
  }

  /**
   * Creates a <code>List</code> of all <code>InMemoryTable</code>s
   * contained in the <code>SASLibrary</code>.
   * @param sessionContext the passed session context instance.
   * @param server the passed server in which the data reside.
   * @param sasLibrary the passed sas table
   * @return <code>List</code> of all <code>InMemoryTable</code>s
   * contained in the <code>SASLibrary</code>.
   * @throws MetadataException
   */
  List<InMemoryTable> newTables(SessionContextInterface sessionContext,
                                      RelationalServer server,
                                      SASLibrary sasLibrary)
    throws MetadataException {

    //the passed arguments can not be null.
    checkForNulls(sessionContext, server);

    //get the logical server
    LogicalServerInterface logicalServer = server.getLogicalServerInterface();

    //the connection used to talk executions to the iom...
    ConnectionInterface connection = null;
    Object lockObject = null;
    List<InMemoryTable> inMemoryTables;
    try {
      //lock the session
      lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);

      //create the connection
      connection = newConnection(sessionContext, logicalServer, newPolicy());

      //create the pfs for the datasets

      inMemoryTables = newTables(connection, sasLibrary);
    } finally {
      //close the connection that we opened
      closeConnection(connection);

      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }

    //return the in memory tables
    return inMemoryTables;
  }

  /**
   * Creates a <code>List</code> of all <code>InMemoryTable</code>s
   * contained in the passed sasLibrary.
   * @param connection the passed connection used
   * to retrieve all the tables in the sasLibrary.
   * @param sasLibrary the passed sas library
   * @return <code>List</code> of all <code>InMemoryTable</code>s
   * contained in the sasLibrary.
   * @throws MetadataException
   */
  public List<InMemoryTable> newTables(ConnectionInterface connection,SASLibrary sasLibrary)
    throws MetadataException {

    //get the ilibref
    ILibref iLibref = assignLibref(connection, sasLibrary);

    //get the data set labels from the IOM
    List<String> tableLabels = getDataSetNames(iLibref);

    //create the tables
    List<InMemoryTable> inMemoryTables = new ArrayList<InMemoryTable>();
    for(String tableLabel : tableLabels) {
      InMemoryTable inMemoryTable = newTable(iLibref, tableLabel);
      inMemoryTable.setRelationalSchema(sasLibrary);
      inMemoryTables.add(inMemoryTable);
    }
    return inMemoryTables;
  }


  /**
   * Creates the <code>InMemoryTable</code> for the named table
   * contained in the passed sas library.
   * @param sessionContext the passed session context instance.
   * @param server the passed server in which the data reside.
   * @param tableName the name of the physical table.
   * @param sasLibrary the passed sas table
   * @return <code>InMemoryTable</code> selected on the workspace service
   * @throws MetadataException
   */
  public InMemoryTable newTable(SessionContextInterface sessionContext,
                                      RelationalServer server, SASLibrary sasLibrary, String tableName)
    throws MetadataException {

    //the passed arguments can not be null.
    checkForNulls(sessionContext, server);

    //get the logical server
    LogicalServerInterface logicalServer = server.getLogicalServerInterface();

    //the connection used to talk executions to the iom...
    ConnectionInterface connection = null;
    Object lockObject = null;
    InMemoryTable outTable;
    try {
      //lock the session
      lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);

      //create the connection
      connection = newConnection(sessionContext, logicalServer, newPolicy());

      //create the pfs for the datasets

      outTable = newTable(connection, sasLibrary, tableName);

    } finally {
      //close the connection that we opened
      closeConnection(connection);

      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }
    // Set again after the connection is closed. newTable(connection, ...) already sets the same
    // schema.
    outTable.setRelationalSchema(sasLibrary);
    return outTable;
  }

  /**
   * Creates the <code>InMemoryTable</code> based on the
   * connection and the SASLibrary instance.
   * @param connection the passed connection.
   * @param sasLibrary the library from
   * which the table is selected.
   * @param tableName the table that is selected
   * @return <code>InMemoryTable</code> selected on the workspace service
   * @throws MetadataException
   */
  public InMemoryTable newTable(ConnectionInterface connection, SASLibrary sasLibrary, String tableName)
  	throws MetadataException {

    //find the library
    ILibref iLibref = assignLibref(connection, sasLibrary);

    //create the table
    InMemoryTable inMemoryTable = newTable(iLibref,tableName);

    //set the relational schema.
    inMemoryTable.setRelationalSchema(sasLibrary);
    return inMemoryTable;
  }

  /**
   * Creates the <code>InMemoryTable</code> Selected from the passed workspace.
   * @param iLibref the assigned library from which the table is selected
   * @param dataSetName the table that is selected
   * @return <code>InMemoryTable</code> selected from the passed <code>ILibref</code>
   * @throws MetadataException
   */
  InMemoryTable newTable(ILibref iLibref, String dataSetName)
  throws MetadataException {

    //create an empty table.
    InMemoryTable inMemoryTable = newTable();

    //set the label.
    inMemoryTable.setLabel(dataSetName);

    //get the columns that are defined in the IOM data set.
    StringHolder dataSetLabelHolder = new StringHolder();
    List<InMemoryColumn> columns = newColumns(iLibref, dataSetName, dataSetLabelHolder);
    String dataSetLabel = dataSetLabelHolder.value;
    //set the description to the data set label, but this can be overwritten at design time
    inMemoryTable.setDescription(dataSetLabel);
    //set the columns owning table
    for (InMemoryColumn c : columns) {
      c.setOwningTable(inMemoryTable);
    }
    //update the list of columns
    inMemoryTable.setColumns(columns);

    //mark the table as having current pfs metadata.
    inMemoryTable.setHasCurrentPfsMetadata(true);
    return inMemoryTable;
  }

  /**
   * Returns the new pfs based list of <code>InMemoryColumn</code> for the passed dataSetName.
   * @param iLibref the passed iLibref
   * @param dataSetName the passed dataset name
   * @param dataSetLabelHolder the passed dataSetLabelHolder instance that will updated
   * after this method returns.
   * @return the new pfs based list of <code>InMemoryColumn</code> for the passed dataSetName.
   * @throws MetadataException
   */
  private List<InMemoryColumn> newColumns(ILibref iLibref,
                                          String dataSetName, StringHolder dataSetLabelHolder)
    throws MetadataException {

    //create the columns.
    List<InMemoryColumn> columns = new ArrayList<InMemoryColumn>();

    try {
      //parameters that are used on the call to open the data set.
      int flags = 5;
      String options = "";
      String[] password = new String[] {"","",""};
      StringHolder dataSetTypeHolder = new StringHolder();
      DateTimeHolder dateCreatedHolder = new DateTimeHolder();
      DateTimeHolder dateModifiedHolder = new DateTimeHolder();
      IntHolder recordLengthHolder = new IntHolder();
      StringHolder compressionRoutineHolder = new StringHolder();
      IntHolder bookmarkLengthHolder = new IntHolder();
      IntHolder logRecordCountHolder = new IntHolder();
      IntHolder phyRecordCountHolder = new IntHolder();
      IntHolder attributesHolder = new IntHolder();

      //open the data set.
      IDataSet dataSet =
          iLibref.OpenDataSet(flags, dataSetName, options, password, dataSetLabelHolder, dataSetTypeHolder,
              dateCreatedHolder, dateModifiedHolder, recordLengthHolder,
              compressionRoutineHolder, bookmarkLengthHolder, logRecordCountHolder,
              phyRecordCountHolder, attributesHolder);


      //holders that are used on the call to get column definitions on the IOM
      IntHolder numberColumnsHolder = new IntHolder();
      StringSeqHolder columnNamesHolder = new StringSeqHolder();
      LongSeqHolder columnTypesHolder = new LongSeqHolder();
      LongSeqHolder columnLengthsHolder = new LongSeqHolder();
      StringSeqHolder columnLabelsHolder = new StringSeqHolder();
      StringSeqHolder formatNamesHolder = new StringSeqHolder();
      ShortSeqHolder formatWidthsHolder = new ShortSeqHolder();
      ShortSeqHolder formatDecimalsHolder = new ShortSeqHolder();
      ShortSeqHolder formatLengthsHolder = new ShortSeqHolder();
      StringSeqHolder informatNamesHolder = new StringSeqHolder();
      ShortSeqHolder informatWidthsHolder = new ShortSeqHolder();
      ShortSeqHolder informatDecimalsHolder = new ShortSeqHolder();
      OctetSeqHolder sortedByHolder = new OctetSeqHolder();

      //get all the column definitions.
      dataSet.GetColumnDefs(new boolean[0], numberColumnsHolder, columnNamesHolder,
          columnTypesHolder, columnLengthsHolder, columnLabelsHolder,
          formatNamesHolder, formatWidthsHolder, formatDecimalsHolder,
          formatLengthsHolder, informatNamesHolder, informatWidthsHolder,
          informatDecimalsHolder, sortedByHolder);

      //create the columns
      for(int columnIndex = 0; columnIndex < numberColumnsHolder.value; columnIndex++) {
        //get all the "information" on the columns
        String columnLabel = columnLabelsHolder.value[columnIndex];
        String columnName = columnNamesHolder.value[columnIndex];
        long columnLength = columnLengthsHolder.value[columnIndex];
        long columnType = columnTypesHolder.value[columnIndex];
        String formatName =  formatNamesHolder.value[columnIndex];
        int formatWidth = formatWidthsHolder.value[columnIndex];
        int formatDecimals = formatDecimalsHolder.value[columnIndex];
        //create the column and store it in the list.
        InMemoryColumn c =
            getInstance().newColumn(columnLabel, columnName, columnLength, columnType,
                formatName, formatWidth, formatDecimals);
        columns.add(c);
      }
      // Close is reached only on success; if GetColumnDefs throws, the data set is not closed
      // here.
      dataSet.Close();
    }  catch (GenericError e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {iLibref.Name() + "." + dataSetName});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidPassword e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {iLibref.Name() + "." + dataSetName});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoMember e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
            new Object[] {iLibref.Name() + "." + dataSetName});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoReplace e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
            new Object[] {iLibref.Name() + "." + dataSetName});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    }

    //return the columns.
    return columns;
  }

  /**
   * Returns the new pfs based instance of <code>InMemoryColumn</code> for the passed dataSetName.
   * @param columnLabel the passed columnLabel
   * @param columnName the passed columnName
   * @param columnLength the passed columnLength
   * @param columnType the passed columnType
   * @param formatName the passed formatName
   * @param formatWidth the passed formatWidth
   * @param formatDecimals the passed formatDecimals.
   * @return the new pfs based <code>InMemoryColumn</code>.
   * @throws MetadataException
   */
  private InMemoryColumn newColumn(String columnLabel, String columnName,
                                   long columnLength, long columnType, String formatName,
                                   int formatWidth, int formatDecimals)
    throws MetadataException {
    //create the empty column.
    InMemoryColumn c = newColumn();
    //set columnLabel, columnName, etc etc...

    //setup the three labels...
    if (columnLabel.length() > 0) {
      //this is important -- if the pfs has a label, use it as the primary label..
      c.setLabel(columnLabel);
    } else {
      //otherwise the label is the columnName
      c.setLabel(columnName);
    }

    c.setDescription(columnLabel);
    c.setSasName(columnName);
    c.setDbmsName(columnName);

    //setup the length
    c.setSasLength((int)columnLength);
    //same as the sasLength for SAS Libraries
    c.setDbmsLength((int)columnLength);

    //types
    String sasType;
    int sqlType;
    // Type 0 is numeric; any other value is character. The DBMS type is 0 in both cases.
    if (columnType == 0) {
      sasType = "N";
      sqlType = 0;
    } else {
      sasType = "C";
      sqlType = 0;
    }
    c.setSasType(sasType);
    c.setDbmsType(sqlType);

    //formats and informats
    if (formatName.length() == 0) {
      //the format is empty.
      c.setSasFormat("");
    }  else {
      //build up a format -- formats are stored with a "." in server...
      StringBuilder sasFormat = new StringBuilder(formatName);
      if(formatWidth > 0)
        sasFormat.append(formatWidth);
      sasFormat.append(".");
      if(formatDecimals > 0)
        sasFormat.append(formatDecimals);
      c.setSasFormat(sasFormat.toString());
    }

    //return the column
    return c;
  }

  /**
   * Executes the passed text on the workspace and provided library list. All dataset metadata is 
   * retrieved from the generated pfs.  
   * @param sessionContext the passed session context instance.
   * @param workspaceServer the non blocking workspace server on which the libref is assigned and
   * the passed text is executed.
   * @param libref the libref to be assigned.
   * @param computationalLocale the locale to be used for formatting
   * @param submitText the text to execute.
   * @param tableNameTemplate the temporary table name to use
   * @param outputTableName the sas table name
   * @return the list of columns of the resulting table
   * @throws MetadataException
   * @throws ExecutionException
   */
  List<InMemoryColumn> newColumns(SessionContextInterface sessionContext,
                                         RelationalServer workspaceServer, String libref,
                                         Locale computationalLocale,
                                         String submitText, String tableNameTemplate,
                                         String outputTableName)
    throws MetadataException, ExecutionException {
    //create a policy that will not force immediate execution.
    RetrievalPolicy policy = newPolicy();

    //create a context to hold the execution context
    ExecutionContext context = new ExecutionContext(policy);
    context.setTemporaryTableName(outputTableName);

    //retrieve the column list
    LogicalServerInterface logicalServer = workspaceServer.getLogicalServerInterface();
    Object lockObject = null;
    ConnectionInterface connection = null;
    List<InMemoryColumn> outColumns;
    try {
      //lock the session
      lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);

      //create the connection
      connection = newConnection(sessionContext, logicalServer, policy);
      //set the connection into the execution context
     org.omg.CORBA.Object obj = connection.getObject();

      //create the assets in the service space
      context.setConnection(connection);
      //set the workspace into the execution context
      IWorkspace iWorkspace = IWorkspaceHelper.narrow(obj);
      context.setWorkspace(iWorkspace);

      outColumns = newColumns(context, libref,submitText,tableNameTemplate);
    } finally {
      //close the connection that we opened
      closeConnection(connection);

      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }

    //return the list of columns.
    return outColumns;
  }

  /**
   * Executes the passed text on the workspace and provided library list. All dataset metadata is
   * retrieved from the generated pfs.
   * @param context the passed ExecutionContext instance.
   * @param libref the libref
   * @param submitText the text to execute.
   * @param tableNameTemplate the temporary table name to use
   * @return the list of columns of the resulting table
   * @throws MetadataException
   * @throws ExecutionException
   */
  private List<InMemoryColumn> newColumns(ExecutionContext context,String libref,
				                                  String submitText, String tableNameTemplate)
    throws ExecutionException, MetadataException {
    List<InMemoryColumn> outColumns = new ArrayList<InMemoryColumn>();

    //Define the view query at SAS Server
    String outputTableName = context.getTemporaryTableName();
    // The submitted text still holds the table name template. It is resolved here so the executed
    // SAS code and the metadata query below use the same real table name.
    submitText = resolveTemplateText(submitText, tableNameTemplate, outputTableName);
    SASSubmitHandler submitHandler = new SASSubmitHandler();
    // The query table is defined on the server first. The prepared statement below can only
    // describe its columns once this submit has run.
    submitHandler.execute(false, context, submitText, true);

    Properties connectionProps = new Properties();
    // these need to be outside the try block
    Connection sqlConnection = null;
    PreparedStatement ps;
    try {
      sqlConnection = new MVAConnection(context.getWorkspace(), connectionProps);
      // ps starts as null so the finally block below skips closing it when prepareStatement fails.
      ps = null;
    } catch (SQLException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("InMemoryQueryTable.Connection.SQLException.txt");
      _logger.error(msg, e);
      throw new ExecutionException(e, msg);
    }
    try {
      // Request the view query definition
      String sql = "select * from " + (libref != null ? libref + "." : "") + tableNameTemplate;
      sql = resolveTemplateText(sql, tableNameTemplate, outputTableName);

      ps = sqlConnection.prepareStatement(sql);
      // Column information comes from prepared-statement metadata, so no rows are fetched.
      ResultSetMetaData rsmd = ps.getMetaData();

      // get the columns information from the result set meta data
      List<InMemoryColumn> columns = new ArrayList<InMemoryColumn>();
      int columnCount = rsmd.getColumnCount();
      for (int i=1; i <= columnCount; i++) {
        InMemoryColumn inMemoryColumn = newColumn(rsmd, i);
        columns.add(inMemoryColumn);
      }
      outColumns.addAll(columns);
    } catch (SQLException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("InMemoryQueryTable.Query.SQLException.txt");
      _logger.error(msg, e);
      throw new ExecutionException(e, msg);
    } finally {
      // Closing is best effort: failures are only logged as warnings, so a close error never hides
      // the result or the original exception.
      if (ps != null) {
      try {
        ps.close();
      } catch (SQLException sqle) {
        // ignore
        _logger.warn(null, sqle);
      }
      }
      if (sqlConnection != null) {
        try {
          sqlConnection.close();
        } catch (SQLException sqle) {
          // ignore
          _logger.warn(null, sqle);
        }
      }
    }
    return outColumns;
  }

  /**
   * Create In Memory Column for input meta data and a column index. 
   * @param rsmd ResultSetMetaData instance that can either be MVA or JDBC-SAS.
   * @param columnIndex the index for the column 1,2,3 etc 
   * @return InMemoryColumn object with query result set attributes set.
   * @throws SQLException
   * @throws MetadataException
   */
  InMemoryColumn newColumn(ResultSetMetaData rsmd,int columnIndex)
    throws SQLException, MetadataException {

    // get column information
    // for JDBC driver, columnIndex is 1 based value

    String columnName = rsmd.getColumnName(columnIndex);
    
    // Format name ends with "." in MVA
    String format = null;
    if (rsmd instanceof MVAResultSetMetaData) {
      MVAResultSetMetaData mvaRsmd = (MVAResultSetMetaData) rsmd;
      try {
        // A RIOException here only means no format is available. Format stays null and the column
        // is built without one.
        format = mvaRsmd.getColumnFormatName(columnIndex);
        if (format != null) {
          // add "." to format name if it is not empty and does not contain "."
          if (format.length() > 0 && format.indexOf('.') == -1) {
              format += '.';
          }
        }
      } catch (RIOException e) {
        // no format info available
      }
    }
    
    //setup the three labels...
    String sasColumnLabel = rsmd.getColumnLabel(columnIndex);
    String sasName = columnName;
    int sqlType = rsmd.getColumnType(columnIndex); 
    // value from java.sql.Types
    int expressionType = ExpressionUtil.getExprType(sqlType);

    // Both DBMS and SAS length take the column display size, so the two always agree for query
    // table columns.
    int dbmsLength = rsmd.getColumnDisplaySize(columnIndex);
    int sasLength = rsmd.getColumnDisplaySize(columnIndex);

    String sasType;
    // Only expression type 3 maps to character; every other SQL type is treated as numeric.
    if (expressionType == 3) {
      sasType = "C";
    } else {
      sasType = "N";
    }

    // no description in JDBC result set metadata
    // use label as description
    String description = rsmd.getColumnLabel(columnIndex);

    //create the column and store it in the list.
    InMemoryColumn inMemoryColumn = getInstance().newColumn();
    inMemoryColumn.setLabel(sasColumnLabel);
    inMemoryColumn.setDescription(description);
    // Query result columns have no DBMS name; only the SAS name is set.
    inMemoryColumn.setDbmsName(null);
    inMemoryColumn.setDbmsType(sqlType);
    inMemoryColumn.setDbmsLength(dbmsLength);
    inMemoryColumn.setSasName(sasName);
    inMemoryColumn.setSasType(sasType);
    inMemoryColumn.setSasLength(sasLength);
    // set the format only if it is not blank
    if (format != null && format.trim().length() > 0) {
      inMemoryColumn.setSasFormat(format);
    }

    return inMemoryColumn;
  }

  /**
   * Validates the server and sasLibrary so we can get the data set names on the server.
   * @param sessionContext the passed session context instance
   * @param workspaceServer the workspace server that the queries are talking to.
   * @param library the library to validate
   * @throws MetadataException
   */
  void validate(SessionContextInterface sessionContext, RelationalServer workspaceServer, 
      InMemorySASLibrary library)
    throws MetadataException {

    validate(sessionContext, workspaceServer, library.getLibref(), library.getEngine(), 
        library.getPath(), library.getOptions(), library.isPreassigned());
  }

  /**
   * Validates the server
   * @param sessionContext the passed session context instance
   * @param server the workspace server that the queries are talking to.
   * @param libref Libref that is to be validated.
   * @param libEngine Libname engine to be used to validate the Libref
   * @param libPath Path to of libref on server 
   * @param libOptions Options assigned to this libref
   * @param libIsPreassigned Is the libref pre-assigned on the workspace
   * @throws MetadataException
   */
  void validate(SessionContextInterface sessionContext, RelationalServer server, String libref, 
      String libEngine, String libPath, String libOptions, boolean libIsPreassigned) 
  throws MetadataException {
    //the passed arguments can not be null.
    checkForNulls(sessionContext, server);

    //get the logical server
    LogicalServerInterface logicalServer = server.getLogicalServerInterface();

    //the connection used to talk executions to the iom...
    ConnectionInterface connection = null;
    Object lockObject = null;
    try {
      //lock the session
      lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);

      //create the connection
      connection = newConnection(sessionContext, logicalServer, newPolicy());

      //validate the libref on the connection
      validate(connection, libref, libEngine, libPath, libOptions, libIsPreassigned);
    } finally {
      //close the connection that we opened
      closeConnection(connection);

      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }
  }

  void validate(ConnectionInterface connection, String libref, String libEngine, String libPath, 
      String libOptions, boolean libIsPreassigned) throws MetadataException {
    try {
      //get the IWorkspace
      org.omg.CORBA.Object obj = connection.getObject();
      IWorkspace iWorkspace = IWorkspaceHelper.narrow(obj);
      IDataService iData = iWorkspace.DataService();

      //list the librefs that are assigned
      StringSeqHolder librefNamesHolder = new StringSeqHolder();
      iData.ListLibrefs(librefNamesHolder);
      List<String> assignedLibraries = Arrays.asList(librefNamesHolder.value);

      //never reassign a libref if already assigned or preassigned
      if (assignedLibraries.contains(libref)) {
        //if assigned just call UseLibref to "validate" that it is valid
        iData.UseLibref(libref);
      } else {
        boolean weAssignedIt=false;
        // A preassigned library is not assigned here; UseLibref alone must find it, or the call
        // fails with an assign error.
        if (!libIsPreassigned) {
          iData.AssignLibref(libref, libEngine, libPath, libOptions);
          //we will need to deassign it if we successfully assign it this way
          weAssignedIt=true;
        }
        //validate that is is really there
        iData.UseLibref(libref);
        //deassign the libref we assigned ourselves
        if(weAssignedIt) {
          iData.DeassignLibref(libref);
        }
      }
    } catch (LNameNoAssign e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoLibrary e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (GenericError e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidPName e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoAccessMethod e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidLName e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidEngine e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (IllegalStateException e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoWorkDeassign e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (LibraryInUse e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
        new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    }
  }

  /**
   * Returns a new InMemory retrieval policy.
   * @return a new InMemory retrieval policy.
   */
  private RetrievalPolicy newPolicy() {
    //create a policy that will not force immediate execution.
    RetrievalPolicy policy = new RetrievalPolicy();
    // Policy value 0 and connection lifetime 0 are applied to every connection taken by this
    // factory.
    policy.setPolicyValue(0);
    policy.getConnectionConfiguration().setConnectionLifetime(0);
    return policy;
  }

  /**
   * Obtained the lock for the session information on the passed session context instance.
   * @param sessionContext the passed sessionContext
   * @param lockObjectName the passed lockObjectName
   * @return the lock
   * @throws MetadataException
   */
  private Object lockSession(SessionContextInterface sessionContext,
                             String lockObjectName)
    throws MetadataException {
    Object lockObject = null;
    try {
      // IllegalStateException and RemoteException both mean the session context is unusable, and
      // are reported with the same message.
      lockObject = sessionContext.lock(lockObjectName);
    } catch (IllegalStateException e) {
      //the the session context is invalid
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.InvalidSessionContext.txt");
      throw new MetadataException(msg);
    } catch (RemoteException e) {
      //the the session context is invalid
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.InvalidSessionContext.txt");
      throw new MetadataException(msg);
    }
    return lockObject;
  }

  /**
   * Return a new workspace connection to the logical server.
   * @param sessionContext the passed session context instance
   * @param logicalServer the passed logical server
   * @param policy the passed policy
   * @return a new workspace connection to the logical server.
   * @throws MetadataException
   */
  private ConnectionInterface newConnection(SessionContextInterface sessionContext,
                                            LogicalServerInterface logicalServer,
                                            RetrievalPolicy policy)
    throws MetadataException {
    try {
      //get the recycler
      ConnectionRecycler recycler = ConnectionRecycler.getInstance(sessionContext);

      //get the connection
      ConnectionInterface connection =
        recycler.getWorkspaceConnection(logicalServer, sessionContext.getUserContext(),
                                        policy, Locale.getDefault());
      return connection;
    } catch (RemoteException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("ConnectionInstruction.execute.Remote.txt");
      _logger.error(msg, e);
      throw new MetadataException(msg);
    } catch (ConnectionFactoryException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("ConnectionInstruction.execute.ConnectionFactory.txt");
      _logger.error(msg, e);
      throw new MetadataException(msg);
    } catch (ServiceException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("ConnectionInstruction.execute.ConnectionFactory.txt");
      _logger.error(msg, e);
      throw new MetadataException(msg);
    }  catch (GenericError e) {
      String msg = IQDataServicesResourceBundle.getStringResource("ConnectionInstruction.execute.Remote.txt");
      _logger.error(msg, e);
      throw new MetadataException(msg);
    } catch (java.lang.IllegalStateException e) {
      String msg = IQDataServicesResourceBundle.getStringResource("ConnectionInstruction.execute.Remote.txt");
      _logger.error(msg, e);
      throw new MetadataException(msg);
    }
  }

  /**
   * @param connection the passed connection on which to assign the library and extract meta data
   * from.
   * @param sasLibrary the assigned library
   * @return the ILibref created or return by the IOM to talk to the library
   * @throws MetadataException if create, retrieval fails
   */
  private ILibref assignLibref(ConnectionInterface connection,SASLibrary sasLibrary) throws MetadataException {
    //check for null -- not allowed
    checkForNulls(connection, sasLibrary);

    //get the workspace
    org.omg.CORBA.Object obj = connection.getObject();
    IWorkspace iWorkspace = IWorkspaceHelper.narrow(obj);
    IDataService iData = iWorkspace.DataService();
    String libref = sasLibrary.getLibref();
    ILibref iLibref = null;
    //assign the libref
    try {
      //assign the libref -- only if needed
      if(!sasLibrary.isPreassigned()) {
    		 if (sasLibrary instanceof InMemorySASLibrary) {
          InMemorySASLibrary inMemoryLibrary = (InMemorySASLibrary) sasLibrary;
          iData.AssignLibref(libref, inMemoryLibrary.getEngine(),
        		          inMemoryLibrary.getPath(), inMemoryLibrary.getOptions());
  		  } else {
          //for all other libraries -- submit the libname statement
            ILanguageService languageService = iWorkspace.LanguageService();
      		  languageService.Submit(sasLibrary.getLibnameStatement(true));
        }
      }
      //get the libref
      iLibref = iData.UseLibref(libref);
    } catch (InvalidPName e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoAccessMethod e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidLName e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (LNameNoAssign e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (NoLibrary e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (InvalidEngine e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
           new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    } catch (GenericError e) {
      String msg = IQMetadataResourceBundle.getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
          new Object[] {libref});
      MetadataException me = new MetadataException(e, msg);
      throw me;
    }
    return iLibref;
  }

  /**
   * Closes passed non null connection.
   * @param connection the passed connection.
   */
  private void closeConnection(ConnectionInterface connection) {
    //close the connection that we opened
    if (connection != null) {
      connection.close();
    }
  }

  /**
   * Unlocks the session. If exception occurs in unlocking the session, it is logged.
   *
   * @param sessionContext
   *            the passed session context
   * @param lockObject
   *            the lock object returned by lockSession
   */
  private void unlockSession(SessionContextInterface sessionContext, Object lockObject) {
    // A null lock means locking never succeeded, so there is nothing to release. Unlock failures
    // are logged and never thrown, so they cannot mask the method's own exception.
    if (lockObject != null) {
      try {
        sessionContext.unlock(lockObject);
      } catch (Exception e) {
        // log this and allow the execution to proceed
        _logger.error(e);
      }
    }
  }

  /**
   * Updates the passed <code>InMemoryTable</code> only if the library
   * is flagged to use platform services.
   * @param library the passed library
   * @param inMemoryTable the passed InMemoryTable that will be updated
   * @param oldColumns the passed old list of columns.
   * @throws MetadataException
   */
  void updateTable(InMemorySASLibrary library, 
    InMemoryTable inMemoryTable, List<InMemoryColumn> oldColumns) throws MetadataException {
    
    //we can only update the table if the application has flagged
    //the library to be updated from the pfs.
    boolean usePlatformServices = library.usePlatformServices();
    // When platform services are off, the table is left unchanged and no server call is made.
    if(usePlatformServices) {
      //update the table
      SessionContextInterface sessionContext = library.getSessionContext();
      SASWorkspaceServer workspaceServer = library.getSASWorkspaceServer();
      updateTable(sessionContext, workspaceServer, library, inMemoryTable, oldColumns);
    }
  }

  /**
   * Updates the passed <code>InMemoryTable</code> .
   * @param sessionContext the passed session context instance.
   * @param server the passed server in which the data reside.
   * @param sasLibrary the passed sas table
   * @param inMemoryTable the passed InMemoryTable
   * @param oldColumns the passed list of columns
   * @throws MetadataException
   */
  void updateTable(SessionContextInterface sessionContext,
                   RelationalServer server, SASLibrary sasLibrary,
                   InMemoryTable inMemoryTable,
                   List<InMemoryColumn> oldColumns)
    throws MetadataException {
    //the passed arguments can not be null.
    checkForNulls(sessionContext, server);

    //get the logical server
    LogicalServerInterface logicalServer = server.getLogicalServerInterface();

    //the connection used to talk executions to the iom...
    Object lockObject = null;
    ConnectionInterface connection = null;
    try {
      //lock the session
      lockObject = lockSession(sessionContext, InMemoryFactory.LOCK_OBJECT_NAME);
      //create the connection
      connection = newConnection(sessionContext, logicalServer, newPolicy());
      //get the updated table
      //create the temp holders
      StringHolder dataSetLabelHolder = new StringHolder();
      //create the columns from the pfs.
      List<InMemoryColumn> pfsColumns = null;

      ILibref iLibref = assignLibref(connection, sasLibrary);
      // The table label is used as the data set name, so it must match the member name in the
      // library.
      pfsColumns = newColumns(iLibref, inMemoryTable.getLabel(), dataSetLabelHolder);
      //update the description
      String dataSetLabel = dataSetLabelHolder.value;
      inMemoryTable.setDescription(dataSetLabel);
      //do the updates.
      //for every existing column...
      for (InMemoryColumn c : oldColumns) {
        //try to find the corresponding updated column.
        boolean foundColumn = false;
        for(InMemoryColumn pfsColumn : pfsColumns) {
          // Every matching column from the data set is applied; a later match overrides an earlier
          // one. Old columns with no match are marked unresolved rather than removed.
          if ( c.isPhysicallyEquivalent(pfsColumn) ) {
            c.updatePfsMetadata(pfsColumn);
            foundColumn = true;
          }
        }
        //if the column not found in the pfs, mark the
        //column as unresolved.
        if(!foundColumn) {
          c.setUnresolved();
        }
      }

      //mark the table as updated.
      inMemoryTable.setHasCurrentPfsMetadata(true);
    } finally {
      //close the connection that we opened
      closeConnection(connection);

      //always release the lock on the session
      unlockSession(sessionContext, lockObject);
    }
  }

  /**
   * Throws a MetadataException if either the passed sessionContext, or the passed
   * server is null.
   * @param sessionContext the passed sessionContext
   * @param server the passed server
   * @throws MetadataException
   */
  private void checkForNulls(SessionContextInterface sessionContext,
                             RelationalServer server) throws MetadataException {
    if(sessionContext == null) {
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.InvalidSessionContext.txt");
      throw new MetadataException(msg);
    }
    if(server == null) {
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.NullWorkspaceServer.txt");
      throw new MetadataException(msg);
    }
  }

  /**
   * Throws a MetadataException if either the passed connection, or the passed
   * sasLibrary is null.
   * @param connection the passed connection
   * @param sasLibrary the passed sas library
   * @throws MetadataException
   */
  private void checkForNulls(ConnectionInterface connection, SASLibrary sasLibrary) throws MetadataException {
    if(connection == null) {
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.NullConnection.txt");
      throw new MetadataException(msg);
    }
    if(sasLibrary == null) {
      String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.NullSASLibrary.txt");
      throw new MetadataException(msg);
    }
  }
}
