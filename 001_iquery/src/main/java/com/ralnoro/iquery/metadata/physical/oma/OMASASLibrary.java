package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.LibraryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdLibGenInterface;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.SASClientConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An implementation of the <code>SASLibrary</code> interface intended for use
 * in reading and writing an XML document according to the dmServerRepository
 * specification.
 */
public class OMASASLibrary extends OMARelationalSchema implements SASLibrary, LibraryResource {
	private static final long serialVersionUID = 1L;

	/**
	 * private instance of the library created for this resource.
	 */
	private com.ralnoro.metadata.remote.SASLibrary omrLib;

	/**
	 * Workspace server for use when library references are unresolved.
	 */
	private OMASASWorkspaceServer _serverWhenV2Unresolved;

	/**
	 * Name of the relational schema for tables accessed by this library when it is unresolved.
	 */
	private String _unresolvedSchemaName = null;

	/**
	 * OMR metadata type of the relational schema for tables accessed by this library when it is
	 * unresolved.
	 */
	private String _unresolvedOMASchemaType = null;

	/**
	 * List of unresolved Table objects.
	 * 
	 */
	private List _unresolvedAccessibleTablesWhenV2Unresolved = new ArrayList();

	/**
	 * Constructor for scenarios where no OMR object available at construction.
	 */
	public OMASASLibrary() {
		super();
	}

	/**
	 * Construct a new OMASASLibrary instance.
	 * 
	 * @param inLibrary the SASLibrary object pulled from the OMR store. This object should be used
	 *            to fetch tables for the library via the getTables() call.
	 * @param session A <code>SessionContextInterface</code> instance to use for this resource.
	 * @param metadataServer the metadata server providing the metadata for the resource.
	 * @throws MetadataException if an error occurs initializing the parent class.
	 */
	public OMASASLibrary(com.ralnoro.metadata.remote.SASLibrary inLibrary, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException {
		super(inLibrary, session, metadataServer);
		// The OMR library is kept for the metadata reads below; with the no-argument constructor
		// it stays null until set some other way.
		omrLib = inLibrary;
	}

	/**
	 * Map the scope to the correct element name. Overrides the default implementation in the
	 * parent class.
	 * 
	 * @return the String name for the resource type as written in an XML document following the
	 *         dmServerRepository spec.
	 */
	@Override
	protected String getDefinitionElementName() {
		return "ReposSASLibrary";
	}

	/**
	 * Server type for OMASASLibrary is OMASASWorkspaceServer
	 */
	@Override
	protected Class getServerType() {
		return OMASASWorkspaceServer.class;
	}

	/**
	 * Returns the libref for this SASLibrary object.
	 * 
	 * @return the String libref for this library--"libref" in libname statements.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getLibref() throws MetadataException {
		// This check runs before omrLib is touched, since omrLib may be null for an unresolved
		// library.
		unresolvedCheck();
		String libref = null;

		try {
			libref = omrLib.getLibref();
		} catch (RemoteException e) {
			error(e);
		}
		return libref;
	}

	/**
	 * Returns the engine for this SASLibrary object.
	 * 
	 * @return the String engine for this library--used in libname statements.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getEngine() throws MetadataException {
		unresolvedCheck();
		String engine = null;

		try {
			engine = omrLib.getEngine();
		} catch (RemoteException e) {
			error(e);
		}

		return engine;
	}

	/**
	 * Determine whether this library is preassigned.
	 * 
	 * @return a boolean indicating the preassigned status of this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public boolean isPreassigned() throws MetadataException {
		unresolvedCheck();
		// The result defaults to true, so if error returns after a RemoteException the library
		// reads as preassigned; only a stored value of exactly 0 gives false.
		boolean result = true;
		try {
			int preassigned = omrLib.getIsPreassigned();
			if (preassigned == 0)
				result = false;
		} catch (RemoteException e) {
			error(e);
		}
		return result;
	}

	/**
	 * Determine whether this library was created using a libname template as a DBMS libname.
	 * 
	 * @return a boolean indicating the DBMS-ness of this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	boolean isDBMSLibname() throws MetadataException {
		unresolvedCheck();
		// As in isPreassigned, the default is true and only an exact 0 gives false.
		boolean result = true;
		try {
			int isDBMSLibname = omrLib.getIsDBMSLibname();
			if (isDBMSLibname == 0)
				result = false;
		} catch (RemoteException e) {
			error(e);
		}
		return result;
	}

	/**
	 * Returns a SAS libname statement representing this SASLibrary object. Note that it is
	 * recommended to use the method including the boolean parameter ignorePreassigned so that the
	 * generated libname has a chance of working.
	 * 
	 * @return the String libname statement for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getLibnameStatement() throws MetadataException {
		// This passes false for ignorePreassigned, so the libname is not generated for a library
		// marked as preassigned in the metadata.
		return getLibnameStatement(false);
	}

	/**
	 * Returns a SAS libname statement representing this SASLibrary object.
	 * 
	 * @param ignorePreassigned boolean indicating whether to generate the libname even if the
	 *            library is marked as pre-assigned in the metadata.
	 * 
	 * @return the String libname statement for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getLibnameStatement(boolean ignorePreassigned) throws MetadataException {
		return getLibnameStatement(ignorePreassigned, false);
	}

	/**
	 * Returns a SAS libname statement representing this SASLibrary object.
	 * 
	 * @param ignorePreassigned boolean indicating whether to generate the libname even if the
	 *            library is marked as pre-assigned in the metadata.
	 * 
	 * @param createAsReadonly boolean indicating whether to make the generated libname a
	 *            readonly libname by adding ACCESS=READONLY.
	 * 
	 * @return the String libname statement for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly)
			throws MetadataException {
		_logger.debug(">> getLibnameStatement");
		unresolvedCheck();
		String stmt = null;
		try {
			boolean encodePasswords = true;
			boolean genFileNameForXMLLibs = true;
			UserContextInterface userContext = getSession().getUserContext();
			MdLibGenInterface generator = MdModelUtil.getInstance(userContext, (String) null,
					encodePasswords, genFileNameForXMLLibs, ignorePreassigned);
			stmt = generator.genLibname(omrLib);
			if (createAsReadonly) {
				// append access=readonly, e.g. for reading datasets
				stmt = stmt.replaceFirst(";", " ACCESS=READONLY;");
			}
			if (_logger.isDebugEnabled())
				_logger.debug("<< getLibnameStatement returning: " + stmt);
		} catch (MdException e) {
			error(e);
		} catch (RemoteException e) {
			error(e);
		}
		return stmt;
	}

	/**
	 * Returns a DBMS-specific CONNECT statement for this library suitable for explicit pass-thru
	 * statements in SAS. Used for Pass-Thru.
	 * 
	 * <pre>
	 * eg conname is ORATSa
	 *  connect to oracle as ORATSa  ( ...connection options...  ); 
	 * </pre>
	 * 
	 * @param connectionName the name for the connection; omitted from the statement when null or
	 *            blank.
	 * @return the String CONNECT statement for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public String getConnectStatementForExplicitPassThru(String connectionName)
			throws MetadataException {
		_logger.debug(">> getConnectStatementForExplicitPassThru");
		unresolvedCheck();
		StringBuffer connectStmt = new StringBuffer();
		try {
			// default MdLibGenInterface we use fully encodes passwords in connect
			// statements.
			boolean encodePasswords = true;
			boolean genFileNameForXMLLibs = true;
			UserContextInterface userContext = getSession().getUserContext();
			MdLibGenInterface generator = MdModelUtil.getInstance(userContext, (String) null,
					encodePasswords, genFileNameForXMLLibs);
			String dbmsOptions = generator.genConnectionOptions(omrLib);
			// The engine name serves as the DBMS keyword after "connect to".
			String dbms = omrLib.getEngine();

			// make connection
			connectStmt.append("  connect to " + dbms);
			// A null or whitespace-only name leaves out the "as" clause, giving for example "
			// connect to oracle ( opts  ); ".
			if (connectionName != null && connectionName.trim().length() > 0) {
				connectStmt.append(" as " + connectionName + "  ");
			}
			connectStmt.append("( " + dbmsOptions + " ");
			connectStmt.append(" ); ");

		} catch (MdException e) {
			error(e);
		} catch (RemoteException e) {
			error(e);
		}
		// If error returns after an exception, the partly built (possibly empty) buffer is logged
		// and returned.
		if (_logger.isDebugEnabled())
			_logger.debug("<< getConnectStatementForExplicitPassThru returning: " + connectStmt);
		return connectStmt.toString();
	}

	/**
	 * Returns a List of tables available in this SASLibrary object.
	 * 
	 * @return the List of Table objects for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public List<Table> getAccessibleTables() throws MetadataException {
		_logger.debug(">> getAccessibleTables");
		List tables = null;
		if (isUnresolved()) {
			// An unresolved library serves only the tables read from its external reference, and
			// only when V2 resolution relationships apply; otherwise unresolvedCheck runs instead.
			if (getV2ResourceResolutionRelationshipsApply()) {
				// return copy for safety.
				tables = new ArrayList(_unresolvedAccessibleTablesWhenV2Unresolved);
			} else
				unresolvedCheck();
		} else {
			try {
				// Get the AssociationList containing all tables. The list contains
				// the referenced objects of type oma.Table.
				// We make sure they are filled up by fetching them before returning them.
				fetchAccessibleTables();
				// For DBMS libnames the tables are not hung off the library. In that
				// case we find the RelationalSchema object this library uses,
				// and get the tables from that one.
				List omrTables = null;
				// A value of 0 marks a non-DBMS libname, whose tables hang directly off the
				// library; any other value sends the lookup to the schema the library uses.
				if (omrLib.getIsDBMSLibname() == 0) {
					omrTables = AssociationListUtil.get(omrLib.getTables());
				} else {
					_logger.debug("  Tables are not hung off the library since this is a DBMS libname.");
					if (_logger.isDebugEnabled()) {
						_logger.debug("  Libname engine name:" + omrLib.getEngine());
					}
					RelationalSchema relationalSchemaToUse = getRelationalSchema();
					// With no relational schema omrTables stays null, which is passed on to
					// getReposObjects as is.
					if (relationalSchemaToUse != null) {
						_logger.debug("  Getting tables from OMR RelationalSchema object.");
						omrTables = AssociationListUtil.get(relationalSchemaToUse.getTables());
					}
				}
				tables = getReposObjects(omrTables);
				if (_logger.isDebugEnabled())
					_logger.debug("<< getAccessibleTables returning: " + tables);
			} catch (MdException e) {
				error(e);
			} catch (RemoteException e) {
				error(e);
			}
		}
		return tables;
	}

	/**
	 * Return the RelationalSchema to use to get the list of tables in this library, or null if
	 * there is none or this library is unresolved.
	 * 
	 * @throws MetadataException if an error occurs reading the metadata.
	 * 
	 */
	public RelationalSchema getRelationalSchema() throws MetadataException {
		RelationalSchema schema = null;
		if (!isUnresolved()) {
			try {
				// The used packages are copied into a new list before they are walked.
				List usingPackages = new ArrayList(omrLib.getUsingPackages());
				Iterator it = usingPackages.iterator();
				// The scan stops at the first used-package that is a RelationalSchema; any later
				// ones are ignored.
				while (it.hasNext() && schema == null) {
					Object obj = it.next();
					if (obj instanceof RelationalSchema) {
						schema = (RelationalSchema) obj;
						if (_logger.isDebugEnabled()) {
							_logger.debug("  Found an OMR " + schema.getCMetadataType()
									+ " object to use to get the tables.");
						}
					}
				}
			} catch (MdException e) {
				error(e);
			} catch (RemoteException e) {
				error(e);
			}

		}
		return schema;
	}

	/**
	 * Returns a List of tables available in this SASLibrary object.
	 * 
	 * @return the List of Table objects for this library.
	 * @throws MetadataException if a problem is encountered getting the requested information.
	 */
	public List<Table> getTables() throws MetadataException {
		return getAccessibleTables();
	}

	@Override
	public String getType() {
		return getMessage("Type.SASLibrary.txt");
	}

	/**
	 * Constant identifying the OMAResource type. For use in comparing OMAResource types generically
	 * without referring specifically to OMAResource instances.
	 * 
	 * @return the constant identifying the OMA resource type.
	 */
	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Library;
	}

	/**
	 * Add unresolved relationships specific to OMASASLibrary type to the parameter IdentityHashMap
	 * collecting them.
	 * 
	 */
	@Override
	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
		noteRelationshipsWithOtherUnresolvedResources(mapping, "Tables",
				_unresolvedAccessibleTablesWhenV2Unresolved);
	}

	/**
	 * Libraries are not constrained by another resource.
	 * 
	 * @return always null.
	 * @throws MetadataException if an error occurs getting the constraining resource.
	 */
	@Override
	public AbstractModelRepositoryResource getConstrainingResource() throws MetadataException {
		return null;
	}

	/**
	 * OMASASLibrary-specific, protected code to write an "external reference" element for this
	 * object.
	 * 
	 * @param thisElement the in-progress element for this object.
	 * @param writingContext the current serialization context. Passed on to sub-objects that may
	 *            not be resolved to the external resource and written out as the full thing.
	 */
	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext)
			throws MetadataException {
		super.writeExternalReference(thisElement, writingContext);

		// When the library resolves to a schema, the live schema's label and OMR type are written;
		// otherwise an unresolved library writes the values it read earlier, which may be null.
		RelationalSchema schema = getRelationalSchema();
		if (schema != null) {
			OMAResourceImpl omaSchema = (OMAResourceImpl) getReposObject(schema);
			setAttr(thisElement, "schemaName", omaSchema.getLabel());
			setAttr(thisElement, "schemaType", omaSchema
					.getResourceType().getOMRType());
		} else if (isUnresolved()) {
			setAttr(thisElement, "schemaName", _unresolvedSchemaName);
			setAttr(thisElement, "schemaType", _unresolvedOMASchemaType);
		}
	}

	/**
	 * Consumes the schema name and schema type attributes of an external reference.
	 * 
	 * @param attrsProvider object providing the attributes read for this object.
	 * @throws SAXException if an error occurs processing the data.
	 */
	@Override
	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		// These two attributes are read back into the same fields written by
		// writeExternalReference, so a reference survives a write and read cycle.
		_unresolvedSchemaName = attrsProvider
				.consumeAttr("schemaName");
		_unresolvedOMASchemaType = attrsProvider
				.consumeAttr("schemaType");
	}

	/**
	 * Consumes the related tables of an external reference and links them to this library.
	 * 
	 * @param rilsHolder object providing the related items read for this object.
	 * @throws SAXException if an error occurs processing the data.
	 */
	@Override
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder)
			throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		// The consumed list replaces any tables added earlier, and each of them is then linked
		// back to this library.
		_unresolvedAccessibleTablesWhenV2Unresolved = rilsHolder.consumeObjects(
				"Tables", Table.class);
		setTableToAccessingLibraryLink();
	}

	private void setTableToAccessingLibraryLink() {
		int size = _unresolvedAccessibleTablesWhenV2Unresolved.size();
		for (int i = 0; i < size; i++) {
			Table unresolvedTable = (Table) _unresolvedAccessibleTablesWhenV2Unresolved.get(i);
			// Only TableResource implementations receive the back-link; any other Table in the
			// list is left as is.
			if (unresolvedTable instanceof TableResource)
				((TableResource) unresolvedTable).setAccessingSASLibraryWhenUnresolved(this);
		}
	}

	/**
	 * Associations between servers and their associated resources are provided as SoftwareServer
	 * unresolved (enumerated) instances which need to be post-processed to the appropriate database
	 * or workspace instances.
	 */
	@Override
	public List<SoftwareServer> getSoftwareServers() throws MetadataException {
		List out = null;
		if (isUnresolved()) {
			// When unresolved and V2 relationships apply, the result holds at most one entry: the
			// stored accessing server.
			if (getV2ResourceResolutionRelationshipsApply()) {
				out = new ArrayList();
				// pull from V2 references.
				if (_serverWhenV2Unresolved != null) {
					out.add(_serverWhenV2Unresolved);
				}
			} else
				unresolvedCheck();
		} else {
			out = super.getSoftwareServers();
		}
		return out;
	}

	/**
	 * For deserialization, set the workspace server associated with this library when it was
	 * unresolved and written.
	 * 
	 * @param server the workspace server accessing this library.
	 */
	public void setAccessingServerWhenUnresolved(SASWorkspaceServer server) {
		// A server that is not an OMASASWorkspaceServer makes this cast throw ClassCastException.
		_serverWhenV2Unresolved = (OMASASWorkspaceServer) server;
	}

	/**
	 * For deserialization, provide the workspace server associated with this library when it was
	 * unresolved and written.
	 * 
	 * @return the workspace server accessing this library, or null.
	 */
	public SASWorkspaceServer getAccessingServerWhenUnresolved() {
		return _serverWhenV2Unresolved;
	}

	/**
	 * Fetch the tables of this library from the metadata server.
	 * 
	 */
	private void fetchAccessibleTables() throws RemoteException, MdException {
		String template = OMRTemplates.getTablesInLibraryTemplate();
		MdOMIUtil omiUtil = omrLib.getObjectStore().getFactory().getOMIUtil();
		// 260 is the set of retrieval flags used for this request
		omiUtil.getMetadataAllDepths(omrLib, null, null, template, 260);
	}

	/**
	 * Find the Table with the given label in this library by looking through the Tables returned
	 * via {@link #getAccessibleTables()}.
	 * 
	 * @param tableLabel the label of the requested Table.
	 * @return the Table read from the OMR store.
	 * @throws MetadataException if an error occurs creating the table.
	 */
	@Override
	public Table getTableWithLabel(String tableLabel) throws MetadataException {
		List<Table> tables = getAccessibleTables();
		return getTableWithLabel(tableLabel, tables);
	}

	/**
	 * Get the parent resource for this object, if any.
	 * 
	 * @return the server or library representing the parent of this object, if there is one.
	 * @throws MetadataException if an error occurs fetching the parent resource.
	 */
	@Override
	public PhysicalResource getParentResource() throws MetadataException {
		PhysicalResource returnValue = null;
		if (isUnresolved()) {
			returnValue = getAccessingServerWhenUnresolved();
		} else {
			returnValue = super.getParentResource();
			if (returnValue == null) {
				returnValue = getAccessingServerWhenUnresolved();
			}

			try {
				// The used-by fallback runs only for non-DBMS libnames and only when neither the
				// parent lookup nor the stored unresolved server gave a result.
				if (returnValue == null && omrLib.getIsDBMSLibname() == 0) {
					List usedByPackages = AssociationListUtil.get(omrLib.getUsedByPackages(true));
					if (usedByPackages != null && usedByPackages.size() > 0) {
						// Only the first used-by package is examined, and it becomes the parent
						// only if that object is itself a SAS library.
						RelationalSchema assocMetadata = (RelationalSchema) usedByPackages.get(0);
						if (assocMetadata instanceof com.ralnoro.metadata.remote.SASLibrary) {
							returnValue = (PhysicalResource) getReposObject(assocMetadata);
						}
					}
				}
			} catch (RemoteException e) {
				error(e);
			} catch (MdException e) {
				error(e);
			}

		}
		return returnValue;
	}

	/**
	 * Get the child tables.
	 * 
	 * @param type value indicating the type of child resources to return.
	 * @return the List of tables for this library.
	 * @throws MetadataException if an error occurs fetching the child resources.
	 */
	@Override
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		// The type argument is ignored; the library's tables are always returned.
		return getAccessibleTables();
	}

	/**
	 * Get the SearchString (used in metadata searches) for this library.
	 * 
	 * 
	 * @return the SearchString (used in metadata searches) for this library.
	 * @throws MetadataException if an error occurs setting up and optionally refreshing this object
	 *             and/or getting the search string.
	 */
	@Override
	public String getSearchString() throws MetadataException {
		StringBuffer search = new StringBuffer("*[@Name='");
		String name = getLabel();
		// getParentResource can return null here (unresolved library with no accessing server),
		// and the search then matches on the name alone.
		OMAResourceImpl parent = (OMAResourceImpl) getParentResource();
		String parentSearchStr = (parent == null) ? null : parent.getUsedBySearchString(getResourceType());

		search.append(name).append("']");
		if (parentSearchStr != null) {
			search.append("[").append(parentSearchStr).append("]");
		}

		return search.toString();
	}

	/**
	 * Get the OMA association search string indicating the range via "usedBy" associations to
	 * resources of the given usingType that could possibly use this library in a libname statement
	 * for that using type by checking what the parent resource of this library can handle.
	 * 
	 * @return the OMA association search string indicating the range of client of type usingType
	 *         requesting this library.
	 * @param usingType to indicate which "usedBy" target type we are interested in the result for.
	 * @throws MetadataException if an error occurs accessing server information.
	 */
	@Override
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		String search = null;
		// The schema-based path applies only when the library is unresolved and a schema name was
		// read from an external reference; otherwise the search goes straight through this
		// library's parent.
		boolean isUnresolvedSchema = isUnresolved() && (_unresolvedSchemaName != null);
		if (isUnresolvedSchema) {
			// The association from the using type to the schema type leads the path, then the
			// schema selected by name, then the library path computed relative to the schema type.
			ExternalResourceType schemaType = ExternalResourceType
					.getExternalResourceTypeForMetadataType(_unresolvedOMASchemaType);
			String associationName = usingType.getAssociationToTypeName(schemaType);
			StringBuffer buf = new StringBuffer(associationName);
			buf.append("/*[@Name='").append(_unresolvedSchemaName)
					.append("']/").append(
							getOMALibraryUsedBySearchString(schemaType));
			search = buf.toString();
		} else {
			search = getOMALibraryUsedBySearchString(usingType);
		}
		return search;
	}

	/**
	 * Calculate the OMA "usedByRepresentation" string for library.
	 */
	private String getOMALibraryUsedBySearchString(ExternalResourceType usingType)
			throws MetadataException {
		OMAResourceImpl parent = (OMAResourceImpl) getParentResource();
		ExternalResourceType type = getResourceType();
		String associationName = usingType.getAssociationToTypeName(type);
		StringBuffer search = new StringBuffer(associationName);
		// When the using type is a schema or library the step names the SASLibrary metadata type;
		// for any other using type it uses a wildcard.
		if (usingType == ExternalResourceType.DatabaseSchema
				|| usingType == ExternalResourceType.RelationalSchema
				|| usingType == ExternalResourceType.Library) {
			search.append("/SASLibrary");
		} else {
			search.append("/*");
		}
		// The label is placed between single quotes without escaping, so a label containing a
		// quote yields an invalid search expression.
		search.append("[@Name='").append(getLabel()).append(
				"']/").append(
				parent.getUsedBySearchString(type));
		return search.toString();
	}

	/**
	 * Add an unresolved child resource to this object.
	 * 
	 * @param childResource null or an instance of OMATable.
	 */
	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource)
			throws MetadataException {
		// Duplicate tables are skipped by an equals-based contains check, so adding the same table
		// twice has no effect; null values and non-OMATable values are ignored.
		if (childResource != null && childResource instanceof OMATable
				&& !_unresolvedAccessibleTablesWhenV2Unresolved.contains(childResource)) {
			_unresolvedAccessibleTablesWhenV2Unresolved.add(childResource);
			((OMATable) childResource).setAccessingSASLibraryWhenUnresolved(this);
		}
	}

	/**
	 * Set the parent resource for an unresolved instance of this class.
	 * 
	 * @param parentResource null or an instance of OMASASWorkspaceServer.
	 * @throws MetadataException if a data error is encountered.
	 */
	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource)
			throws MetadataException {
		// A null parent, or one that is not an OMASASWorkspaceServer, is ignored, and any
		// previously stored server stays in place.
		if (parentResource != null) {
			if (parentResource instanceof OMASASWorkspaceServer) {
				OMASASWorkspaceServer server = (OMASASWorkspaceServer) parentResource;
				setAccessingServerWhenUnresolved(server);
			}
		}
	}

	/**
	 * Set any relevant properties from the given sourceResource on this (unresolved) instance.
	 * 
	 * @param sourceResource null or an instance of OMASASLibrary.
	 * @throws MetadataException if a data error is encountered.
	 */
	@Override
	public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
		super.setUnresolvedProperties(sourceResource);
		// use the RelationalSchema object in case this is a DBMS libname.
		if (sourceResource != null) {
			if (sourceResource instanceof OMASASLibrary) {
				OMASASLibrary sourceLibrary = ((OMASASLibrary) sourceResource);
				RelationalSchema schema = sourceLibrary.getRelationalSchema();
				if (schema != null) {
					OMAResourceImpl omaSchema = (OMAResourceImpl) getReposObject(schema);
					_unresolvedSchemaName = omaSchema.getLabel();
					_unresolvedOMASchemaType = omaSchema.getResourceType().getOMRType();
				} else if (sourceLibrary.isUnresolved()
						&& sourceLibrary._unresolvedSchemaName != null) {
					_unresolvedSchemaName = sourceLibrary._unresolvedSchemaName;
					_unresolvedOMASchemaType = sourceLibrary._unresolvedOMASchemaType;
				}
			}
		}
	}

	public String getDBMSHost() throws MetadataException {
		String host = null;
		SASClientConnection connection;
		try {
			connection = omrLib.getLibraryConnection();
			if (connection != null) {
				List<Object> props = AssociationListUtil.get(connection
						.getProperties(true));
				for (Object propObj : props) {
					Property prop = (Property) propObj;
					String propName = prop.getPropertyName();
					// The property name is matched without regard to case, and the first match
					// wins; with no connection or no match the result is null.
					if (propName.equalsIgnoreCase("Host")) {
						host = prop.getDefaultValue();
						break;
					}
				}
			}
		} catch (RemoteException e) {
			error(e);
		} catch (MdException e) {
			error(e);
		}
		return host;
	}

	public String getDBMSPort() throws MetadataException {
		String port = null;
		SASClientConnection connection;
		try {
			connection = omrLib.getLibraryConnection();
			if (connection != null) {
				List<Object> props = AssociationListUtil.get(connection
						.getProperties(true));
				for (Object propObj : props) {
					Property prop = (Property) propObj;
					String propName = prop.getPropertyName();
					// The port is read from the connection property named "Serv", matched without
					// regard to case; with no such property the result is null.
					if (propName.equalsIgnoreCase("Serv")) {
						port = prop.getDefaultValue();
						break;
					}
				}
			}
		} catch (RemoteException e) {
			error(e);
		} catch (MdException e) {
			error(e);
		}
		return port;
	}

	public List<String> getTableLabels() throws MetadataException {
		List<String> labels = new ArrayList<String>();
		// For an unresolved library with no V2 relationships, getAccessibleTables can return null,
		// and this loop would then throw NullPointerException.
		List<Table> tables = getAccessibleTables();
		for (Table table : tables) {
			labels.add(table.getLabel());
		}
		return labels;
	}
}
