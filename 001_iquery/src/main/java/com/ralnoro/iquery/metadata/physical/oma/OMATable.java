/*
 * Wraps a remote repository PhysicalTable so that the query layer can read its names, columns,
 * keys, owning schema, parent resource and access paths; each read queries the remote object and
 * maps the remote results to local resources through getReposObject or getReposObjects. While the
 * table is unresolved, those reads fall back to the cached owning schema, accessing SAS library
 * and column list. The cached columns are filled either from a V1 element list or from the V2
 * charCols and numCols attributes, which use the same semicolon-separated format that
 * writeReposColumns produces. Quoting flags are read once, in the constructor, from the DBMSNames
 * property set, and setUnresolvedProperties copies them from another table. Search strings are
 * built by appending this table's name filter to the string its parent association supplies.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableRelationshipKey;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OMATable extends OMAResourceImpl implements Table, TableResource {

	private static final long serialVersionUID = 1L;
	/**
	 * Remote table backing every resolved query; only the argument constructor assigns it, so the
	 * no-argument constructor leaves it null.
	 */
	private PhysicalTable omrTable;
	/**
	 * Owning schema cached for V1 unresolved tables; getRelationalSchema and getParentAssociation
	 * return it instead of asking the remote table.
	 */
	private OMARelationalSchema relationalSchemaWhenV1Unresolved= null;
	/**
	 * Accessing library cached for V2 unresolved tables, used by getParentResource and
	 * getParentAssociation.
	 */
	private OMASASLibrary _accessingSASLibraryWhenV2Unresolved = null;
	/**
	 * Columns gathered while unresolved, from V1 elements, V2 attributes or
	 * addUnresolvedChildResource; getColumns returns a list built from them whenever the table is
	 * unresolved.
	 */
	private List unresolvedColumnsWhenUnresolved = new ArrayList();
	/**
	 * Quoting flags; both stay false unless a DBMSNames property set says otherwise or another
	 * table's values are copied in.
	 */
	private boolean caseEnabled;
	private boolean specialCharEnabled;
	public OMATable() {
		
	}
	private static final Logger _logger = Logger.getLogger(OMATable.class);
	private static final Logger _OMALogger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.oma");
	/**
	 * Member type compared case-insensitively in getColumns to decide whether duplicate column
	 * names are dropped.
	 */
	private static final String MEMBER_TYPE_VIEW = "View";

	public OMATable(PhysicalTable item, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException {
		super(item, session, metadataServer);
		this.omrTable = item;
		// Runs during construction, so the quoting flags reflect the remote property sets at that
		// moment and are not refreshed later.
		loadQuotingProperties();
	}
	
	protected String getDefinitionElementName() {
		return "ReposTable";
	}
	protected void addRelationshipsToUnresolvedResources(final IdentityHashMap mapping) {
		// Links the cached unresolved columns to other unresolved resources under the Columns
		// relationship name.
		noteRelationshipsWithOtherUnresolvedResources(mapping, "Columns",unresolvedColumnsWhenUnresolved);
	}

	/**
	 * Return this table's accessing SAS library while unresolved, or null if none was set.
	 * You can determine the parent SAS Library by calling this method and/or calling
	 * getResourceContainer().
	 */
	public OMASASLibrary getAccessingSASLibraryWhenUnresolved() {
		return _accessingSASLibraryWhenV2Unresolved;
	}
	/**
	 * Sets the accessing SAS library for this table.
	 */
	public void setAccessingSASLibraryWhenUnresolved(SASLibrary lib) {
		this._accessingSASLibraryWhenV2Unresolved = (OMASASLibrary)lib;
	}
	/**
	 * Retrieves this OMATable's SASTableName or null if it is unable to be retrieved.
	 */
	public String getSasName() throws MetadataException {
		String name = null;
		try {
			// An unresolved table has no remote object to ask, so the call fails rather than
			// returning null.
			if (isUnresolved()) {throw new MetadataUnresolvedException(this, getLabel());}
			name = omrTable.getSASTableName();
		} catch (RemoteException e) {
			// A remote failure is passed to the inherited error handler; if that handler returns,
			// the method returns null.
			error(e);
		}
		return name;
	}
	/**
	 * Retrieves this OMATable's dbms name or null if it is unable to be retrieved.
	 */
	public String getDbmsName() throws MetadataException {
		String name = null;
		try {
			if (isUnresolved()) {throw new MetadataUnresolvedException(this, getLabel());}
			name = omrTable.getTableName();
		} catch (RemoteException e) {
			error(e);
		}
		return name;
	}
	/**
	 * 
	 * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#getResourceContainer()
	 */
	public OMAResourceImpl getResourceContainer() throws MetadataException {
		// Unresolved V1 tables yield the cached schema here, while V2 tables make
		// getRelationalSchema throw.
		return (OMAResourceImpl)getRelationalSchema();
	}
	/**
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource#getRelationshipNameFromKnownConstrainer()
	 */
	public String getRelationshipNameFromKnownConstrainer() {
		return "Tables";
	}
	/**
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource#getConstrainingResource()
	 */
	public AbstractModelRepositoryResource getConstrainingResource() throws MetadataException {
		//	this should not be constrained
		return null;
	}

	/**
	 * Retrieves this OMATable's relational schema, the table package of the PhysicalTable object
	 * in the OMR. When unresolved, the cached owning schema is returned, or an unresolved
	 * exception is thrown if V2 resolution relationships apply.
	 * @return An OMRRelationalSchema.
	 */
	public RelationalSchema getRelationalSchema() throws MetadataException {
		RelationalSchema outSchema = null;
		if (isUnresolved()) {
			// V2 tables track their parent as an accessing library, not a schema, so there is no
			// schema to return.
			if (super.getV2ResourceResolutionRelationshipsApply()) {
				super.unresolvedCheck();// this method forces a throw of unresolved exception, all that we need
			} else {
				outSchema = relationalSchemaWhenV1Unresolved;
			}
		} else {
			try {
				com.ralnoro.metadata.remote.RelationalSchema schema = omrTable.getTablePackage();
				// Maps the remote table package to its local resource; both remote exception types
				// are wrapped in MetadataException.
				outSchema = (RelationalSchema) getReposObject(schema);
			}
			catch (MdException e) { throw new MetadataException(null, e);}
			catch (RemoteException e) { throw new MetadataException(null, e);}
		}
		return outSchema;
	}
	
	/**
	 * Allows this table to cache the relational schema that owns it. Should not be called if unresolved.
	 * @param inputRelationalSchema
	 */
	public void setOwningRelationalSchema(OMARelationalSchema inputRelationalSchema) {
		relationalSchemaWhenV1Unresolved = inputRelationalSchema;
	}


	public List getColumns() throws MetadataException {
		// Forces the remote prefetch; getChildResources uses the non-forcing variant instead.
		return getColumns(true);
	}
	
	public List getColumns(boolean forceQueryToOMR) throws MetadataException {
		_OMALogger.debug(">> getColumns");
		List columns = null;
		try {
			if (!isUnresolved()) {
				if (forceQueryToOMR) {
					// Prefetches the columns in one template-driven remote call before they are
					// read below.
					fetchColumns();
				}
				// Copies the remote list so that duplicate columns can be removed without changing
				// the remote object's list.
				List omrColumns = new ArrayList(omrTable.getColumns());
				columns = getReposObjects(omrColumns);
					if (MEMBER_TYPE_VIEW.equalsIgnoreCase(omrTable.getMemberType())) {
						// Remove duplicate columns from the list, and log each duplicate
						// found.
						HashMap map = new HashMap(columns.size() * 2);
						Iterator it = columns.iterator();
						while (it.hasNext()) {
							Column column = (Column) it.next();
							String columnName = column.getSasName().toUpperCase();
							if (!map.containsKey(columnName)) {
								map.put(columnName, Boolean.FALSE);
							} else {
								// Only report duplicates the first time we see one for a particular
								// name.
								if (map.get(columnName) == Boolean.FALSE) {
									if (_logger.isDebugEnabled()) {
										_logger.debug("Column named " + columnName + " is duplicated in the table " + getLabel() + ". Explicit references to it will be to the first one.");
									}
									map.put(columnName, Boolean.TRUE);
								}
								it.remove(); // Remove the Column to prevent duplicates.
							}
						}
					}
			} else {
				// Unresolved tables never contact the repository, so forceQueryToOMR has no effect
				// here.
				columns = ListUtils.newList(unresolvedColumnsWhenUnresolved);
			}
		} catch (MdException e) {
			// Remote failures go to the inherited error handler; if it returns, columns may still
			// be null.
			error(e);
		} catch (RemoteException e) {
			error(e);
		}

		if (_OMALogger.isDebugEnabled())
			_OMALogger.debug("<< getColumns returning: " + columns);

		return columns;
	}
	
	private void fetchColumns() throws RemoteException, MdException {
		String template = OMRTemplates.getColumnsInTableTemplate();

		MdOMIUtil omiUtil = omrTable.getObjectStore().getFactory()
				.getOMIUtil();
		// Loads the table with its columns to every depth that the template allows; the last
		// argument is passed through as it stands.
		omiUtil.getMetadataAllDepths(omrTable, null, null,
				template, 260);
	}

	public List getKeys() throws MetadataException {
		_OMALogger.debug(">> getKeys");
		// Key.class selects the broadest branch of getKeys(Class), which gathers relationship keys
		// and index keys.
		List results = getKeys(Key.class);
		if (_OMALogger.isDebugEnabled())
			_OMALogger.debug("<< getKeys returning: " + results);
		return results;
	}

	public List getKeys(Class c) throws MetadataException {
		_OMALogger.debug(">> getKeys");
		// Keys are read only from the remote table, so an unresolved table is rejected before the
		// argument checks.
		unresolvedCheck();
		if (c == null)
			throw new IllegalArgumentException("");
		// Rejects any class outside the Key hierarchy with a localized message naming the expected
		// interface.
		if (!Key.class.isAssignableFrom(c)) {
			String[] args = { "com.ralnoro.iquery.metadata.physical.Key" };
			String msgKey = "OMAColumn.illegalType.fmt.txt";
			String errorMsg =
				IQMetadataResourceBundle.getMessageString(msgKey, args);
			throw new IllegalArgumentException(errorMsg);
		}
		List results = ListUtils.newList();
		try {
			// The branches test from the most specific class to the broadest, and the first match
			// wins; for example, TableRelationshipKey.class skips the three branches above it and
			// recurses for UniqueKey and ForeignKey.
			if (PrimaryKey.class.isAssignableFrom(c)) {
				// Primary keys come from the remote unique-key list; only entries that map to
				// OMAPrimaryKey are kept.
				List keys = getReposObjects(omrTable.getUniqueKeys());
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					Object object = it.next();
					if (object instanceof OMAPrimaryKey) {
						results.add(object);
					}
				}
			}
			else if (UniqueKey.class.isAssignableFrom(c)) {
				results.addAll(getReposObjects(omrTable.getUniqueKeys()));
			}
			else if (ForeignKey.class.isAssignableFrom(c)) {
				results.addAll(getReposObjects(omrTable.getForeignKeys()));
			}
			else if (TableRelationshipKey.class.isAssignableFrom(c)) {
				results.addAll(getKeys(UniqueKey.class));
				results.addAll(getKeys(ForeignKey.class));
			}
			else if (IndexKey.class.isAssignableFrom(c)) {
				// Each index contributes its key, one per index, in the order the remote table
				// lists them.
				List indexes = getReposObjects(omrTable.getIndexes());
				Iterator it = indexes.iterator();
				while(it.hasNext()) {
					Index index = (Index)it.next();
					IndexKey indexKey = index.getKey();
					results.add(indexKey);
				}
			}
			else if (Key.class.isAssignableFrom(c)) {
				// Recursing lets each sub-request apply its own filtering, so results hold the
				// unique, foreign and index keys in that order.
				results.addAll(getKeys(TableRelationshipKey.class));
				results.addAll(getKeys(IndexKey.class));
			} else {
				String[] args = { "com.ralnoro.iquery.metadata.physical.Key" };
				String msgKey = "OMAColumn.illegalType.fmt.txt";
				String errorMsg = IQMetadataResourceBundle.getMessageString(msgKey, args);
				throw new IllegalArgumentException(errorMsg);
			}
		} catch (MdException e) {
			// Failures go to the inherited error handler; if it returns, any keys already gathered
			// are returned.
			error(e);
		} catch (RemoteException e) {
			error(e);
		}
		if (_OMALogger.isDebugEnabled())
			_OMALogger.debug("<< getKeys returning: " + results);
		return results;
	}

	/**
	 * Returns the String that should be used for searching on this resource type.
	 *
	 * @return The searchString value
	 */
	public String getSearchString() throws MetadataException{
		// For a table labelled T1 the result is *[@Name='T1'][P], where P is what the parent
		// association returns for the Table type.
		StringBuffer search = new StringBuffer("*[@Name='");
		search.append(getLabel()).append("'][");
		// While unresolved, the parent comes from the cached V1 schema or V2 library rather than
		// the remote table package.
		OMAResourceImpl parent = (OMAResourceImpl)this.getParentAssociation();
		ExternalResourceType ctype = this.getResourceType();

		search.append(parent.getUsedBySearchString(ctype)).append("]");
		return search.toString();
	}

	/**
	 * Returns the String that a resource of the given type should use to search through this resource.
	 *
	 * @return The searchString value
	 */
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException{
		OMAResourceImpl parent = (OMAResourceImpl)this.getParentAssociation();
		ExternalResourceType type = this.getResourceType();
		String associationName = usingType.getAssociationToTypeName(type);
		StringBuffer search = new StringBuffer(associationName);
		search.append("/*[@Name='").append(getLabel()).append("']/").append(parent.getUsedBySearchString(type));
		return search.toString();
	}

	/**
	 * Reads the character and numeric column references from the attributes
	 * and links the columns to this table.
	 *
	 * @param attrsProvider
	 * @throws SAXException
	 */
	public void consumeExternalReferenceAttributes(final AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		final ReadingContextV2 readingContext = attrsProvider.getReadingContext();
		// Character columns are parsed before numeric ones, so in the cached list all char columns
		// come first.
		String attr = attrsProvider.consumeAttr("charCols");
		if(attr != null) {
			parseAndAddColumns(attr, readingContext, false);
		}
		attr = attrsProvider.consumeAttr("numCols");
		if(attr != null) {
			parseAndAddColumns(attr, readingContext, true);
		}
		// Sets this table as owner of every cached column, including any that were in the list
		// before this call.
		setColumnToTableLink();
	}
	
	private void parseAndAddColumns(final String attr, final ReadingContextV2 readingContext,
										final boolean colTypeIsNumeric) throws SAXException {
		// Splits on single semicolons, treating a doubled semicolon as a literal one. For
		// 12,A;;B;34,C the first segment is 12,A;;B, which is undoubled to 12,A;B, and the second
		// segment is 34,C.
		boolean done = false;
		int semiColon = -1;
		int columnTextStart = 0;
		boolean columnHasDoubledSemicolons = false;
		while(!done) {
			semiColon = attr.indexOf(';', semiColon+1);
			// No separator is left, so the rest of the string is the last segment; an empty rest,
			// as after a trailing semicolon, has no comma and is skipped by processColumnText.
			if(semiColon == -1) {
				final String text = attr.substring(columnTextStart);
				processColumnText(text, readingContext, colTypeIsNumeric, columnHasDoubledSemicolons);
				done = true;
			}
			else if(semiColon+1 < attr.length()) {
				final char nextChar = attr.charAt(semiColon+1);
				if(nextChar == ';') {
					// allow for escaping semicolons inside the attr value by doubling them.
					semiColon++;
					columnHasDoubledSemicolons = true;
				} else {
					final String text = attr.substring(columnTextStart, semiColon);
					processColumnText(text, readingContext, colTypeIsNumeric, columnHasDoubledSemicolons);
					// Resets the escape flag so that only segments which really contain pairs pay
					// for the undoubling pass.
					columnTextStart = semiColon + 1;
					columnHasDoubledSemicolons = false;
				}
			}
		}
	}
	
	private void processColumnText(String columnText, final ReadingContextV2 readingContext, final boolean colTypeIsNumeric, final boolean hasSemi) throws SAXException {
		if(hasSemi) {
			columnText = unDoubleSemicolons(columnText);
		}
		// Splits at the first comma, so the persistence ID cannot hold a comma but the SAS name
		// may; a segment with no comma is ignored.
		final int iComma = columnText.indexOf(',');
		if(iComma >= 0) {
			final String columnPersistenceID = columnText.substring(0, iComma);
			final String sasName = columnText.substring(iComma+1);
			// The reading context supplies the column object for this ID; the cast assumes the
			// ReposColumn element maps to OMAColumn.
			OMAColumn omaColumn = (OMAColumn)readingContext.getObjectForNewObjectElement(columnPersistenceID, "ReposColumn");
			omaColumn.setExternalReferenceInfo(sasName, colTypeIsNumeric);
			// Appends rather than replaces, so a table read through both attributes ends up with
			// both sets of columns.
			unresolvedColumnsWhenUnresolved.add(omaColumn);
		}
	}
	
	/**
	 * Collapses each pair of semicolons into one; a run of three, as in a;;;b, becomes a;;b,
	 * because the third semicolon is copied as a single one.
	 */
	private static String unDoubleSemicolons(final String text) {
		final StringBuffer buf = new StringBuffer(text.length());
		for(int i=0; i<text.length(); i++) {
			final char c = text.charAt(i);
			buf.append(c);
			if((c == ';') && (i+1<text.length())) {
				if(text.charAt(i+1) == ';') {
					i++;
				}
			}
		}
		return buf.toString();
	}
	
	protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readExternalReferenceV1(thisElement, readingContext);
		
		// Replaces the whole cached list with the columns found directly under the element,
		// discarding any gathered earlier.
		unresolvedColumnsWhenUnresolved = super.pre92_readExternalReferenceListDirectlyUnderElement(thisElement, readingContext,
				"ReposColumn", new Class[] {OMAColumn.class});
		//now make sure that the columns know this table is their owner. This is a pre-9.2 specific issue
		setColumnToTableLink();
	}


	private void setColumnToTableLink() {
		int size = unresolvedColumnsWhenUnresolved.size();
		// Columns read from external references do not know their owner until this loop sets it.
		for(int i = 0; i < size; i++) {
			OMAColumn unresolvedColumn = (OMAColumn)unresolvedColumnsWhenUnresolved.get(i);
			unresolvedColumn.setOwningTable(this);
		}
	}


	/**
	 * @see com.ralnoro.iquery.metadata.physical.Table#getAccessPaths()
	 */
	public List getAccessPaths() throws MetadataException {
		unresolvedCheck();
		List outPaths = new ArrayList();
		try {
			// Each client library is matched with each of its software servers; servers that are
			// not RelationalServer are skipped, so a library with none adds no path.
			List ourLibs = this.getClientSASLibrariesThatCanAccessThisTable();
			Iterator itLibs = ourLibs.iterator();
			while(itLibs.hasNext()) {
				OMASASLibrary ourLib = (OMASASLibrary)itLibs.next();
				List relationalServers = ourLib.getSoftwareServers();
				Iterator itServers = relationalServers.iterator();
				while(itServers.hasNext()) {
					Object obj = itServers.next();
					if(obj instanceof RelationalServer) {
						RelationalServer relationalServer = (RelationalServer)obj;
						AccessPath path = new AccessPathToRelationalData(relationalServer, ourLib);
						outPaths.add(path);
					}
				}
			}
		}
		catch (MdException e) { throw new MetadataException(null, e);}
		catch (RemoteException e) { throw new MetadataException(null, e);}

		return outPaths;
	}

	private List getClientSASLibrariesThatCanAccessThisTable() throws MdException, RemoteException, MetadataException {
		// A DBMS schema starts the walk from the packages that use it, restricted to SAS
		// libraries; a SAS library starts from itself, and any other package type starts with no
		// libraries.
		com.ralnoro.metadata.remote.RelationalSchema tablePackage = omrTable.getTablePackage();
		List tempLibList = null;
		if(tablePackage instanceof DatabaseSchema) {
			tempLibList = new ArrayList(tablePackage.getUsedByPackages());
			tempLibList = filterList(tempLibList, com.ralnoro.metadata.remote.SASLibrary.class);
		}
		else {
			tempLibList = new ArrayList();
			if(tablePackage instanceof com.ralnoro.metadata.remote.SASLibrary) {
				tempLibList.add(tablePackage);
			}
		}

		List libs = new ArrayList();
		
		// walk up the libraries using each library; those used by no other library are the client libraries
		for(int size = tempLibList.size(); size>0; size = tempLibList.size()) {
			// Walks backward so that libraries appended at the end are handled in the next pass
			// and removing index i does not shift the entries still to be visited.
			for(int i=size-1; i>=0; i--) {
				com.ralnoro.metadata.remote.SASLibrary omrLib = (com.ralnoro.metadata.remote.SASLibrary)tempLibList.get(i);
				List usedByPackages = AssociationListUtil.get(omrLib.getUsedByPackages(true));
				if(usedByPackages.size() == 0) {
					SASLibrary ourLib = (SASLibrary)getReposObject(omrLib);
					// Entries with no local counterpart are left out of the result.
					if(ourLib != null) {
						libs.add(ourLib);
					}
				}
				else {
					List higherLibs = filterList(usedByPackages, com.ralnoro.metadata.remote.SASLibrary.class);
					tempLibList.addAll(higherLibs);
				}
				tempLibList.remove(i);
			}
		}
		return libs;
	}


	/**
	 * This method combines the dataset option properties with their values
	 * @return data set options string
	 */
	public String getDataSetOptionsAsString()
	{
		// On any remote failure, options stays empty, because it is assigned only after the loop
		// finishes.
		String options =""; 
		try{
			CMetadata metadata = this.getOMAObject();
			if (metadata instanceof PhysicalTable) {
				List datasetOptions = AssociationListUtil.get(((PhysicalTable)metadata).getProperties(true));
				StringBuffer optionsBuf = new StringBuffer();
				for (Iterator iter = datasetOptions.iterator(); iter.hasNext();) {
					Property datasetOption = (Property) iter.next();
					// A non-zero UseValueOnly flag writes just the value; other options write
					// name, delimiter and value. A blank delimiter becomes =, so OBS with value 10
					// and a value-only X give " OBS=10 X", with a leading space.
					if(datasetOption.getUseValueOnly() != 0){
						optionsBuf.append(" ").append(datasetOption.getDefaultValue());
					}else{
						String delim = datasetOption.getDelimiter();
						if(delim.trim().length() == 0)	delim = "=";
						optionsBuf.append(" ");
						optionsBuf.append(datasetOption.getPropertyName());
						optionsBuf.append(delim).append(datasetOption.getDefaultValue());
					}
				}
				options= optionsBuf.toString(); 
			}
		} catch (com.ralnoro.metadata.remote.MdException e) {
			// Failures are only logged, at WARN, with the table label, so callers always get a
			// string back.
			if (_logger.isEnabledFor(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt", new Object[] {this.getLabel()});
				_logger.warn(msg, e);
			}
		} catch (java.rmi.RemoteException e) {
			if (_logger.isEnabledFor(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt",	new Object[] {this.getLabel()});
				_logger.warn(msg, e);
			}
		}

		return options;
	}

	/**
	 * Returns whether this table name should be quoted with DBMS case sensitive quoting
	 * @return if case sensitive
	 */
	public boolean isCaseEnabled() {
		return caseEnabled;
	}
	
	/**
	 * Returns whether this table name should be quoted with DBMS special characters quoting
	 * @return if special character is enabled
	 */
	public boolean isSpecialCharEnabled() {
		return specialCharEnabled;
	}

	/**
	 * Loads quoting properties. Failures are logged as warnings.
	 */
	private void loadQuotingProperties() throws MetadataException {
		try {
			List propertySets =
				Collections.unmodifiableList(omrTable.getPropertySets());
			Iterator iter = propertySets.iterator();
			while (iter.hasNext()) {
				PropertySet propertySet = (PropertySet) iter.next();
				// Only property sets with the DBMSNames role are read; Case and SpecChar are true
				// only for a value of Y in any case, and any other value sets them false.
				if (propertySet.getSetRole().equals("DBMSNames")) {
					List properties = AssociationListUtil.get(propertySet.getProperties());
					Iterator propIter = properties.iterator();
					while (propIter.hasNext()) {
						Property property = (Property) propIter.next();
						if (property.getName().equals("Case"))
							caseEnabled = "Y".equalsIgnoreCase(property.getDefaultValue());
						if (property.getName().equals("SpecChar"))
							specialCharEnabled = "Y".equalsIgnoreCase(property.getDefaultValue());
					}
				}
			}
		} catch (MdException e) {
			// Quoting failures are logged and construction goes on with whichever flags were set
			// before the failure.
			if (_logger.isEnabledFor(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt", new Object[] {this.getLabel()});
				_logger.warn(msg, e);
			}
		} catch (java.rmi.RemoteException e) {
			if (_logger.isEnabledFor(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt",	new Object[] {this.getLabel()});
				_logger.warn(msg, e);
			}
		}
	}
	
	/**
	 *
	 * @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getType()
	 */
	public String getType() {
		// Localized display name for the table type.
		return getMessage("Type.Table.txt");
	}
	
	
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Table;
	}
	
	/**
	 * Writes the columns to the given reposTableElement
	 *
	 * @param reposTableElement
	 * @param columns
	 * @param writingContext
	 * @throws MetadataException 
	 */
	public static void writeReposColumns(final Element reposTableElement, final List columns,
									final WritingContext writingContext) throws MetadataException {
		// A null list writes no attributes; an empty list writes none either, because both buffers
		// stay empty.
		if(columns != null) {
			final int size = columns.size();
			final StringBuffer numColBuf = new StringBuffer(size * 20),
								charColBuf = new StringBuffer(size * 20); // estimate that there are about 20 chars per column string.
			for(int i=0; i<size; i++) {
				final AbstractModelRepositoryResource col = (AbstractModelRepositoryResource)columns.get(i);
				final String persistenceID = writingContext.getExternalPersistenceIDFor(col);
				// Marks each column as written so the writing context does not also write it
				// elsewhere.
				writingContext.markObjAsWritten(col);
				// SAS type C goes to charCols, and every other type goes to numCols. For A of type
				// C with ID x1 and B of type N with ID x2, the result is charCols x1,A and numCols
				// x2,B.
				if("C".equalsIgnoreCase(((Column)col).getSasType())) {
					// A semicolon separates entries, which is why semicolons inside names are
					// doubled by getSASColumnNameToWrite.
					if(charColBuf.length() != 0) {
						charColBuf.append(';');
					}
					charColBuf.append(persistenceID);
					charColBuf.append(',');
					String sasName = getSASColumnNameToWrite(((Column)col).getSasName());
					charColBuf.append(sasName);
				}
				else {
					if(numColBuf.length() != 0) {
						numColBuf.append(';');
					}
					numColBuf.append(persistenceID);
					numColBuf.append(',');
					String sasName = getSASColumnNameToWrite(((Column)col).getSasName());
					numColBuf.append(sasName);
				}
			}
			// Each attribute is set only when it has at least one column, matching the null checks
			// in consumeExternalReferenceAttributes.
			if(numColBuf.length() > 0) {
				AbstractModelRepositoryResource.setAttr(reposTableElement, "numCols", numColBuf.toString());
			}
			if(charColBuf.length() > 0) {
				AbstractModelRepositoryResource.setAttr(reposTableElement, "charCols", charColBuf.toString());
			}
		}
	}
	/**
	 * Doubles every semicolon so that parseAndAddColumns can tell it from a separator; a name with
	 * none, or null, is returned unchanged. For example, a;b becomes a;;b.
	 */
	private static String getSASColumnNameToWrite(final String sasColumnName) {
		String out = sasColumnName;
		if(sasColumnName != null) {
			final int iSemi = sasColumnName.indexOf(';');
			if(iSemi != -1) {
				final StringBuffer buf = new StringBuffer(sasColumnName.length() + 2);
				for(int i=0; i<sasColumnName.length(); i++) {
					final char c = sasColumnName.charAt(i);
					buf.append(c);
					if(c == ';') {
						buf.append(';'); // duplicate it to escape it.
					}
				}
				out = buf.toString();
			}
		}
		return out;
	}


	public List getChildResources(final ExternalResourceType type )
	throws MetadataException {
		// Ignores the type and skips the remote prefetch, so children come from whatever the
		// remote table already holds, or from the unresolved cache.
		return getColumns(false);
	}

	/**
	 * The parent resource of a table is a special case.
	 * 1.) If the table is unresolved, the accessing library is returned, or the resource
	 *     container if there is no accessing library.
	 * 2.) If we are resolved and the container is a non-DBMS SAS library, the first SAS library
	 *     using it is returned, or the container itself if there is none. Any other container
	 *     returns its own parent resource.
	 * @return PhysicalResource
	 * @throws MetadataException
	 */
	public PhysicalResource getParentResource()  throws MetadataException{
		PhysicalResource returnValue = null;
		if(this.isUnresolved()) {
			returnValue = getAccessingSASLibraryWhenUnresolved();
			if (returnValue == null) {
				returnValue = getResourceContainer();
			}
		} else {
			returnValue = getResourceContainer();
			if (returnValue instanceof OMASASLibrary) {
				if (!((OMASASLibrary) returnValue).isDBMSLibname()) {
					com.ralnoro.metadata.remote.SASLibrary omrLib = (com.ralnoro.metadata.remote.SASLibrary) ((OMASASLibrary) returnValue)
							.getOMAObject();
					// If either remote call fails and the error handler returns, this stays null
					// and the container itself is returned.
					List usedByPackages = null;
					try {
						usedByPackages = AssociationListUtil
								.get(omrLib.getUsedByPackages(true));
					} catch (RemoteException e) {
						error(e);
					} catch (MdException e) {
						error(e);
					}
					if (usedByPackages != null && usedByPackages.size() > 0) {
						// Only the first using package is considered, and it replaces the
						// container only if it is a SAS library.
						com.ralnoro.metadata.remote.RelationalSchema assocMetadata = (com.ralnoro.metadata.remote.RelationalSchema) usedByPackages
								.get(0);
						if (assocMetadata instanceof com.ralnoro.metadata.remote.SASLibrary) {
							returnValue = (PhysicalResource) getReposObject(assocMetadata);
						}
					}
				}
			} else {
				// Containers that are not SAS libraries, such as DBMS schemas, hand the question
				// to their own parent.
				returnValue = ((OMAResourceImpl)returnValue).getParentResource();// go one level above the container
			}
		
		}
		return returnValue;
	}

	/**
	 * When this table is unresolved it may not have been associated with a resource container.
	 * Rather than call getResourceContainer(), the cached parent reference is returned while
	 * unresolved; otherwise getResourceContainer() is called.
	 * @return PhysicalResource
	 * @throws MetadataException
	 */
	private PhysicalResource getParentAssociation() throws MetadataException {
		PhysicalResource parent = null;
		if (this.isUnresolved()) {
			// V2 tables keep their parent as an accessing library, and V1 tables keep it as an
			// owning schema; either may be null if never set.
			if (super.getV2ResourceResolutionRelationshipsApply()) {
				parent = getAccessingSASLibraryWhenUnresolved();
			} else {
				parent = (PhysicalResource) relationalSchemaWhenV1Unresolved;
			}
		}
		else {
			parent = getResourceContainer();
		}
		return parent;
	}


	/**
	 * Adds an unresolved column to this table's list of unresolved columns and
	 * sets this table as its owner.
	 *
	 * @param childResource
	 * @throws MetadataException
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		// Resources that are not columns, including null, are ignored.
		if(childResource != null && childResource instanceof OMAColumn) {
			OMAColumn col = (OMAColumn)childResource;
			// A column already in the list is not added twice, but it is still made to point at
			// this table.
			if(!unresolvedColumnsWhenUnresolved.contains(childResource)) {
				unresolvedColumnsWhenUnresolved.add(col);
			}
		col.setOwningTable(this);
		}
	}

	/**
	 * Sets the unresolved parent
	 * @param parentResource
	 * @throws MetadataException
	 */
	public void setUnresolvedParentResource(PhysicalResource parentResource ) throws MetadataException {
		// Null and any parent type other than a SAS library or relational schema are ignored.
		if (parentResource != null) {
			if (parentResource instanceof OMASASLibrary) {
				this.setAccessingSASLibraryWhenUnresolved((OMASASLibrary)parentResource);
			} else if (parentResource instanceof OMARelationalSchema) {
				this.setOwningRelationalSchema((OMARelationalSchema)parentResource);
			}
		}
	}
	
	public void setUnresolvedProperties(PhysicalResource sourceResource ) throws MetadataException {
          
           super.setUnresolvedProperties(sourceResource);
       
    
           // Quoting flags are otherwise loaded only from the remote table in the constructor, so
           // they are copied when the source is also a table.
           if (sourceResource != null && sourceResource instanceof OMATable) {
           OMATable sourceTable=(OMATable)sourceResource;
           this.caseEnabled=sourceTable.caseEnabled;
           this.specialCharEnabled=sourceTable.specialCharEnabled;
           }
      

    }	
}
