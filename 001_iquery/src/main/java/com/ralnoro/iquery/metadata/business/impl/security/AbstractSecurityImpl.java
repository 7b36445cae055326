/*
 * Decides whether the current user may read business-model objects and what row filter applies to
 * them, and assembles the login details for that user's authentication server. The public
 * isDataAccessible and getDataFilter entry points dispatch on the runtime type to abstract column
 * and table hooks that subclasses supply. hasOMRQueryReadPermission asks metadata objects for
 * "Read" authorization and records each answer in a per-instance map that every later call shares.
 * getLoginInformation reads host, port and domain from the auth server, then the principal and
 * credential for that domain, and returns them with the password encoded. The remaining helpers
 * resolve a table name with an optional libref prefix, a repository name and the
 * HonorTableSecurity extension flag.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.SecuredObjectInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The AbstractSecurityImpl contains common implementation methods between the
 * different security implementations
 */
public abstract class AbstractSecurityImpl implements DataSecurityInterface {

    /**
     * Maps each object checked by hasOMRQueryReadPermission to the Boolean answer of its "Read"
     * check, grants and denials alike. Keys are matched through the objects' equals and hashCode,
     * as HashMap does, and entries stay for the life of the instance.
     */
    private Map _readCache = new HashMap();

    /**
     * Empties the read cache and drops the session reference when the instance is finalized.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        _readCache.clear();
        _readCache = null;
        _session = null;
    }

    /**
     * Stores the session context that getSessionContext returns; the field is declared just below.
     */
    public AbstractSecurityImpl(SessionContextInterface session) throws MetadataException {
        _session = session;
    }

    /**
     * Package-private, so classes in the same package can read it; in this class it is set only by
     * the constructor and cleared in finalize.
     */
    SessionContextInterface _session = null;

    public SessionContextInterface getSessionContext() {
        return _session;
    }

    /**
     * QualifiedColumn is tested before DataSourceTable, so an object that is both goes to the
     * column hook. Any other secured object counts as accessible and returns true.
     */
    public boolean isDataAccessible(SecuredObjectInterface securedObject) throws MetadataException {
        if (securedObject instanceof QualifiedColumn) {
            return isDataAccessible((QualifiedColumn)securedObject);
        }
        if (securedObject instanceof DataSourceTable) {
            return isDataAccessible((DataSourceTable)securedObject);
        }
        return true;
    }

    /**
     * The resource must already belong to a BusinessModel that has a session, otherwise a
     * MetadataException is thrown before any check runs. The resource itself is checked first and
     * then each nested secured resource in list order, each through the SecuredObjectInterface
     * overload, and the first denial returns false at once.
     */
    public boolean isDataAccessible(BusinessModelObject resource) throws MetadataException {

        // get BusinessModel and SessionContext
        BusinessModel model = resource.getBusinessModel();
        if (model == null) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.ErrorMustBeAddedToMap.txt", new Object[] {resource, resource.getIntraModelID()}));
        }
        SessionContextInterface sessionContext = model.getSession();
        if (sessionContext == null) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.ErrorHasNoSessionContext.txt", new Object[] {resource, resource.getIntraModelID()}));
        }

        // check resource itself
        if (resource instanceof SecuredObjectInterface) {
            // Checking the parent first means a denied parent returns false without its children
            // ever being fetched.
            boolean authorized = isDataAccessible((SecuredObjectInterface)resource);
            if (!authorized) {
            	return false;
            }
        }

        // check resource's children
        List resources = resource.getResources(SecuredObjectInterface.class, 65535);
        for (int i = 0; i < resources.size(); i++) {
            SecuredObjectInterface securedObject = (SecuredObjectInterface)resources.get(i);
            boolean authorized = isDataAccessible(securedObject);
            if (!authorized) {
            	return false;
            }
        }

        return true;
    }

    /**
     * Only DataSourceTable objects get a filter from the subclass hook; every other object gets an
     * empty string.
     */
    public String getDataFilter(SecuredObjectInterface securedFilterableObject) throws MetadataException {
    	if (securedFilterableObject instanceof DataSourceTable) {
            return getDataFilter((DataSourceTable)securedFilterableObject);
    	}
        return "";
    }

    /**
     * Subclass hooks that decide access to one column and to one table, and that build the filter
     * string for a table.
     */
    protected abstract boolean isDataAccessible(QualifiedColumn securedColumnObject) throws MetadataException;
    protected abstract boolean isDataAccessible(DataSourceTable securedTableObject) throws MetadataException;
    protected abstract String getDataFilter(DataSourceTable filterableTableObject) throws MetadataException;

    /**
     * The result starts true and only a false answer, taken from the cache or from isAuthorized,
     * makes it false; objects that yield no MetadataInterface leave it as it is. Example: a
     * DataSourceTable with a cached grant gives the list [table object, its Table]; the cached
     * true keeps test true, the Table is not cached, its isAuthorized returns false, false is
     * cached for it, and the method returns false.
     */
    protected boolean hasOMRQueryReadPermission(Object startObject) throws MetadataException {
    	// readable unless a checked object denies read access
    	boolean test = true;
    	
		// A cached denial of the start object returns at once. A cached grant still has its
		// underlying table or column checked below.
		Boolean cachedTest = (Boolean)_readCache.get(startObject);
		// Only a cached denial of the start object short-circuits. A cached grant falls through so
		// that the underlying table or column is still checked.
		if (cachedTest != null && !cachedTest.booleanValue()) {
			// return read status of start object
			test = cachedTest.booleanValue();
			return test;
		}
		// The list holds the start object first and then its underlying table or column, so the
		// start object is always checked first.
		List toCheck = findResourceToCheck(startObject);
		for (int i=0; i < toCheck.size(); i++) {
			Object obj = toCheck.get(i);
			
			cachedTest = (Boolean)_readCache.get(obj);
			if (cachedTest != null) {
				// indicate read status of current object
				test = cachedTest.booleanValue();
			}
			else {
				MetadataInterface mi = null;
				// A JFSResource supplies its MetadataInterface directly. An OMAResource supplies
				// one only when it is an OMAResourceImpl with a non-null OMA object, through
				// getJFSObject.
				if (obj instanceof JFSResource) {
					JFSResource jfs = (JFSResource)obj;
					mi = jfs.getMetadataInterface();
				}
				else if (obj instanceof OMAResource) {
					// get JFS resource from underlying object
					OMAResource omaResource = (OMAResource)obj;
					CMetadata cMetadata = omaResource.getOMAObject();
					if (cMetadata != null) {
						if (obj instanceof OMAResourceImpl) {
							mi = ((OMAResourceImpl)obj).getJFSObject();
						}
					}
				}
				if (mi != null) {
					try {
						boolean test2 = mi.isAuthorized("Read");
						// The answer is cached before test is updated, so later calls reuse both
						// grants and denials without another remote call.
						_readCache.put(obj, test2);
						if (test2 == false) {
							test = test2;
						}
					}
					catch (RemoteException e) {
						// Both failure types are logged and rethrown as MetadataException with no
						// message. Nothing is cached for the object, so the next call asks again.
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + mi, e);
						}
						throw new MetadataException(null, e);
					}
					catch (ServiceException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + mi, e);
						}
						throw new MetadataException(null, e);
					}
				}
			}
			// Stops at the first denial; the remaining objects are neither checked nor cached.
			if (test == false) {
				break;
			}
		}
		return test;
    }
    
    /**
     * Returns the start object, followed by the Table of a DataSourceTable or the Column of a
     * QualifiedColumn. The underlying object is left out when the list already contains an equal
     * object, so nothing is checked twice.
     */
    private List findResourceToCheck(Object startObject) throws MetadataException {
    	List toCheck = new ArrayList();

    	// start from the top
    	toCheck.add(startObject);
    	
    	if (startObject instanceof DataSourceTable) {
    		DataSourceTable dst = (DataSourceTable)startObject;
    		Table table = dst.getTable();
    		if (!toCheck.contains(table)) {
    			toCheck.add(table);
    		}
    	}
    	else if (startObject instanceof QualifiedColumn) {
    		QualifiedColumn qc = (QualifiedColumn)startObject;
    		Column col = qc.getColumn();
    		if (!toCheck.contains(col)) {
    			toCheck.add(col);
    		}
    	}

    	return toCheck;
    }

    // retrieve login information
    protected String[] getLoginInformation(UserContextInterface userContext) throws MetadataException {

        // warning this is private information, by reading it we acknowledge that we understand and accept the
        //  risk of using this information in an undocumented and unsupported manner

		String userid = null;
		String password = null;
		String domain = null;
		String host = null;
        String port = null;
        // retrieve authentication server information from the user context
        ServerInterface server = null;
        try {
            server = (ServerInterface)userContext.getAuthServer();
            if (_logger.isDebugEnabled()) {
                _logger.debug(" using server [" + server + "]");
            }
            host = server.getHost();
            // The int port is turned into its decimal string, for example 8561 becomes "8561".
            int portInt = server.getPort();
            port = Integer.toString(portInt);
            domain = server.getDomain();
            if (_logger.isDebugEnabled()) {
                _logger.debug("host [" + host + "]");
                _logger.debug("port [" + port + "]");
                _logger.debug("domain [" + domain + "]");
            }
        }
        catch (ServiceException e) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.ErrorGettingAuthServerInfo.txt", new Object[] {userContext});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw new MetadataException(msg, e);
        }
        catch (RemoteException e) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.ErrorGettingAuthServerInfo.txt", new Object[] {userContext});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw new MetadataException(msg, e);
        }
        // A host made only of whitespace is rejected just like a null host; the same rule applies
        // to the domain below.
        if (host == null || host.trim().length() == 0) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.MissingAuthServerHostValue.txt", new Object[] {server});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        if (port == null) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.MissingAuthServerPortValue.txt", new Object[] {server});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        if (domain == null || domain.trim().length() == 0) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.MissingAuthServerDomainValue.txt", new Object[] {server});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        // get identity by domain object from UserContext
        UserIdentityInterface identityByDomain = getIdentityByDomain(userContext, domain);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Identity by Domain: [" + identityByDomain + "]");
        }

        // get userid, and password from result
        userid = (String)identityByDomain.getPrincipal();
        password = (String)identityByDomain.getCredential();
        if (_logger.isDebugEnabled()) {
            _logger.debug("userid [" + userid + "]");
        }
        // Only the userid is required. A null password is turned into an empty string by
        // ensureEncryptedPassword.
        if (userid == null) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.MissingIdentityByDomainUseridValue.txt", new Object[] {identityByDomain, domain});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        // ensure password is encrypted
        String encPassword = ensureEncryptedPassword(password);
        if (_logger.isDebugEnabled()) {
            // The password is masked in debug output, both here and in the summary line below.
            _logger.debug("encrypted password [****]");
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("after scanning principles> host=" + host +
                         ", port=" + port +
                         ", user=" + userid +
                         ", pwd=****" +
                         ", domain" + domain);
        }
        return new String[] {userid, encPassword, domain, host, port};
    }

    // get identity by domain - utilize the domain value supplied
    private UserIdentityInterface getIdentityByDomain(UserContextInterface userContext, String domain) throws MetadataException {
        UserIdentityInterface identityByDomain = null;
        try {
            identityByDomain = userContext.getIdentityByDomain(domain);
        }
        catch (RemoteException e) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.ErrorGettingIdentityByDomain.txt", new Object[] {domain, userContext});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw new MetadataException(msg, e);
        }
        if (identityByDomain == null) {
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.IdentityByDomainNotFound.txt", new Object[] {domain, userContext});
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        return identityByDomain;
    }

    // ensure a password is encrypted
    private String ensureEncryptedPassword(String password) throws MetadataException {
        if (password == null) {
            // coerce null password to empty-string
            password = "";
        }

        String encPassword = password;
        if (encPassword.length() > 0) {
            // encode non-empty passwords with the sas001 scheme
            try {
                encPassword = encrypt(password, "sas001");
                password = encPassword;
            }
            catch (SasPasswordEncodingException e) {
                MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.ErrorEncryptingPassword.txt", new Object[] {"sas001"});
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(msg.toString(), e);
                }
                throw new MetadataException(msg, e);
            }
        }
        return password;
    }

    // encrypt a value
    protected String encrypt(String value, String encodingScheme) throws SasPasswordEncodingException {
        String valToEncrypt = null;
        try {
            // (1) attempt to decode the value; if decoding fails, the value
            // is used as given.
            valToEncrypt = com.ralnoro.util.SasPasswordString.decode(value);
        }
        catch (Exception e) {
            valToEncrypt = value;
        }

        // (2) encode via the requested scheme.
        String encValue = com.ralnoro.util.SasPasswordString.encode(encodingScheme, valToEncrypt);
        return encValue;
    }

    /**
     * Returns null unless exactly one Table is found, so both zero and several matches give null.
     */
    protected Table getUnderlyingTable(DataSourceTable dsTable) {
        List underlyingTables = dsTable.getResources(Table.class, 65535);
        if (underlyingTables.size() != 1) {
            return null;
        }
        Table table = (Table)underlyingTables.get(0);
        return table;
    }

    // get fully qualified table name
    protected String getFullyQualifiedTableName(DataSourceTable dsTable) throws MetadataException {
        Table table = getUnderlyingTable(dsTable);
        if (table == null) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.ErrorGettingUnderlyingTable.txt", new Object[] {dsTable, dsTable.getIntraModelID()}));
        }
        String dbmsName = table.getDbmsName();
        String sasName = table.getSasName();
        String label = table.getLabel();
        if(_logger.isDebugEnabled()) {
            _logger.debug("getFullyQualifiedTableName for " + dsTable.getIntraModelID() + " dbmsName=[" + dbmsName + "]" + " sasName=[" + sasName + "]" + " label=[" + label + "]");
        }

        String tableName = null;
        if(dbmsName != null && dbmsName.trim().length() != 0) {
            tableName = dbmsName;
            if(_logger.isDebugEnabled()) {
                _logger.debug("using dbmsName=[" + dbmsName + "]");
            }
        }
        else if(sasName != null && sasName.trim().length() != 0) {
            tableName = sasName;
            if(_logger.isDebugEnabled()) {
                _logger.debug("using sasName=[" + sasName + "]");
            }
        }
        else if(label != null && label.trim().length() != 0) {
            tableName = label;
            if(_logger.isDebugEnabled()) {
                _logger.debug("using label=[" + label + "]");
            }
        }
        else {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.ErrorGettingUnderlyingTable.txt", new Object[] {dsTable, dsTable.getIntraModelID()}));
        }

        // 'fully qualified table name' will include the library prefix only if supplied
        RelationalSchema schema = dsTable.getAccessPath().getRelationalSchema();
        String prefix = "";
        if(schema instanceof SASLibrary) {
        	String libname = ((SASLibrary)schema).getLibref();
        	if (libname == null || libname.trim().length() ==0) {
        		if(_logger.isDebugEnabled()) {
        			_logger.debug("libname is [" + libname + "] for " + schema.getIdentityString() + " will not include library prefix");
        		}
        	} else {
        			// The libref is used untrimmed, joined to the table name by a dot.
        			prefix = libname + ".";
        	}
        }

        if(_logger.isDebugEnabled()) {
            _logger.debug("fully qualified name is [" + prefix + tableName + "]");
        }
        return prefix + tableName;

    }

    /**
     * @param session the session context (not used).
     *
     * @param dsTable a DataSourceTable whose underlying table is looked up.
     *
     * @return the repository name of the table's OMA object, or an empty string
     * if the table is not an OMA resource.
     */
    protected String getRepositoryName(SessionContextInterface session, DataSourceTable dsTable) throws MetadataException {
        try {

            Table table = (Table)dsTable.getTable();
            if (!(table instanceof OMAResource)) {
                  // not an OMA resource: no repository name available
                  return "";
            }
            OMAResource omaTableResource = (OMAResource)table;
            CMetadata omaTableObj = omaTableResource.getOMAObject();
            return DataSecurityFactory.getRepositoryName(omaTableObj);

        }
        catch (Throwable e) {
            // Any Throwable from the lookup, including a failed cast, is logged and rethrown as
            // MetadataException, with the table's label and intra-model ID as message arguments.
            String[] msgArgs = new String[] {dsTable.getLabel(), dsTable.getIntraModelID()};
            MessageFormatter msg = getMessageFormatter("AbstractSecurityImpl.ErrorGettingRepositoryName.txt", msgArgs);
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw new MetadataException(msg, e);
        }
    }

    /**
     * Message lookups go through IQMetadataResourceBundle; the args arrays fill the placeholders
     * of the keyed message.
     */
    protected static String getMessage(String key) {
        return IQMetadataResourceBundle.getStringResource(key);
    }
    protected static String getMessage(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageString(key, args);
    }
    protected static MessageFormatter getMessageFormatter(String key) {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }
    protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }

    /**
     * One logger is shared by all instances. Every call is guarded by a level check, so message
     * strings are built only when that level is enabled.
     */
    private static final Logger _logger = Logger.getLogger(AbstractSecurityImpl.class);


    /**
     * Indicates whether the underlying table of the given DataSourceTable has
     * the HonorTableSecurity extension enabled.
     */
    public boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException {

        boolean ret = false;

        Table table = dataSourceTable.getTable();
        if (table instanceof OMAResource) {

             OMAResource omaResource = (OMAResource)table;
             CMetadata cMetadata = omaResource.getOMAObject();
             if (cMetadata instanceof Root) {
                 Root root = (Root)cMetadata;
                 try {
                     ret = isHonorTableSecurityEnabled(root);
                 }
                 catch (Throwable e) {
                    // The message is logged without the exception, while the exception is attached
                    // as the cause of the MetadataException.
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt", new Object[] {dataSourceTable, dataSourceTable.getIntraModelID()});
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        _logger.error(msg.toString());
                    }
                    throw new MetadataException(msg, e);
                 }
             }
        }

        return ret;
    }

    /**
     * Returns true if the object's HonorTableSecurity extension has the value "Y", false otherwise.
     */
    private boolean isHonorTableSecurityEnabled(Root rootObject) throws RemoteException, MdException {

        boolean ret = false;

        // A null or empty extension list leaves the result false without any logging apart from
        // the final debug line.
        List extns = AssociationListUtil.get(rootObject.getExtensions(true));
        if (extns != null && extns.size() > 0) {

            boolean found = false;
            Iterator iter = extns.iterator();
            while (iter.hasNext() && !found) {

                Extension extension = (Extension)iter.next();
                String name = extension.getName();
                if (name.equalsIgnoreCase("HonorTableSecurity") || name.equalsIgnoreCase("Honor Table Security")) {

                     found = true;
                     String value = extension.getValue();

                     if (value == null) {
                         ret = false;
                         MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.InfoHonorTableSecurityValueEmpty.txt", new Object[] {value, name, rootObject.getName()});
                         if (_logger.isInfoEnabled()) {
                             _logger.info(msg.toString());
                         }
                     }
                     else {
                         value = value.trim();
                         if (value.equalsIgnoreCase("Y")) {
                             // table security enabled
                             ret = true;
                             if (_logger.isDebugEnabled()) {
                                 _logger.debug("Found value '"  +  value + "' for HonorTableSecurity extension '" + name + "' on OMR object '" + rootObject.getName() + "'.");
                             }
                         }
                         else {
                             // no table security support
                             ret = false;
                             // The value is already trimmed here, so a whitespace-only value
                             // counts as empty and is not warned about.
                             if (value.length() > 0 && !value.equalsIgnoreCase("N")) {
                                 MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.WarnHonorTableSecurityValueInvalid.txt", new Object[] {value, name, rootObject.getName()});
                                 if (_logger.isEnabledFor(Level.WARN)) {
                                     _logger.warn(msg.toString());
                                 }
                             }
                             else {
                                 if (_logger.isDebugEnabled()) {
                                     _logger.debug("Found value '"  +  value + "' for HonorTableSecurity extension '" + name + "' on OMR object '" + rootObject.getName() + "'.");
                                 }
                             }
                         }
                     }

                }
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("HonorTableSecurity for OMR object '" + rootObject.getName() + "' is " + ret + ".");
        }

        return ret;
    }

}
