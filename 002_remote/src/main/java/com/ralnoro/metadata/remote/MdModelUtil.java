package com.ralnoro.metadata.remote;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.net.PasswordAuthentication;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The library name generator class. This class defines methods to generate a
 * SASLibrary path, libref, or options string. A user must use the methods and
 * constants found in this class to generate fully qualified libraries
 * (including their options and password encoding) in the correct form of a SAS
 * library reference.<br/>
 * <br/>
 * The class also defines methods which assist interaction with the
 * generator&#39;s caller. For instance, when generating a library reference
 * the generator may need to request credentials from the generator user.
 * Generator users should supply a <code>CredentialResolver</code> to manage
 * this process.<br/>
 */
@SASScope
public class MdModelUtil {

    // three different quoting characters
    protected static final char SINGLE_QUOTE = '\'';
    protected static final char DOUBLE_QUOTE = '"';
    protected static final char BLANK_SPACE = ' ';

    /**
     * The metadata resource bundle identifier.
     */
    protected static MetadataResource bundle = new MetadataResource(
            MdModelUtil.class);
    
    /**
     * Engines that quote any option value with special characters, not only DSN, CATALOG, SCHEMA
     * and NOPROMPT.
     */
    private final static String[] SPECIAL_QUOTING_ENGINES = {
        "HADOOP", "SASIOLA", "SASHDAT" };
    
    /** The client connection options allowed for each engine. */
    private static final Map<String, List<String>> VALID_CLIENTCONNECTION_OPTIONS;

    /** Flag to encode the passwords in the generated text. */
    public static final int ENCODE_PASSWORDS = 1;
    /** Flag to generate the FILENAME statement for XML libraries. */
    public static final int GEN_FILENAME_FOR_XML = 2;
    /** Flag to ignore the preassigned setting of a library. */
    public static final int IGNORE_PREASSIGNED = 4;
    /** Flag to generate the authentication domain instead of credentials. */
    public static final int GEN_AUTHDOMAIN = 8;

    static {
      // The allowed names are matched case-sensitively against property names. Engines without an
      // entry keep all their connection properties.
      Map<String, List<String>> aMap = new HashMap<String, List<String>>();
      List<String> sashdat = new ArrayList<String>();
      sashdat.add( "SERVER" );
      sashdat.add( "INSTALL" );
      aMap.put( "SASHDAT", sashdat );
      List<String> hadoop = new ArrayList<String>();
      hadoop.add( "SERVER" );
      aMap.put( "HADOOP", hadoop );
      // The outer map cannot be modified, but the inner lists still can.
      VALID_CLIENTCONNECTION_OPTIONS = Collections.unmodifiableMap( aMap );
    }

    /**
     * Hidden constructor thus forcing the class to be used as a utility.
     */
    private MdModelUtil() {
    }

    /**
     * The <code>LibnameGenerator</code> class is an abstract class used to
     * define the common structure of library name generator classes.
     * Extending classes must define the <code>getCredentials</code> methods
     * to determine the correct PasswordAuthentication data for a credential.
     */
    @SASScope
    public static abstract class LibnameGenerator implements MdLibGenInterface {

        /**
         * The class ID for the table server logical server class.
         */
        public static final String CLASSID_TABLESERVER = "E803E04B-AAF0-4C74-86A6-F7008AA702DC";

        /**
         * Key of the <code>PasswordAuthentication</code> object in the
         * credential Map.
         */
        public static final String USER_PASS_KEY = "UserPass";

        /**
         * Key of the authentication domain name in the credential Map.
         */
        public static final String AUTHDOM_KEY = "Domain";

        /**
         * Key of the DSN <code>PasswordAuthentication</code> object in the
         * credential Map.
         */
        public static final String DSN_USER_PASS_KEY = "DsnUserPass";

        /**
         * The initial size for the credential map.
         */
        public static final int CREDMAP_SIZE = 3;

        /**
         * Extending classes must implement the <code>getCredentials()</code>
         * method to determine the correct PasswordAuthentication data for the
         * main user/password credential of the target library connection.
         * <p>
         * 
         * @param iMeta
         *            the SAS library for which to produce credentials.
         * @return a Map containing the credentials found for the input SAS
         *         library.
         * @throws MdException
         *             if the credentials cannot be found.
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        public abstract Map getCredentials(SASLibrary iMeta)
                throws MdException, java.rmi.RemoteException;

        /**
         * The method returns the options for an information map library.
         * <p>
         * 
         * @param iMeta
         *            the SAS library for which to retrieve the infomap
         *            properties.
         * @return the value for the infomap properties.
         * @throws MdException
         *             if any error occurs.
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected abstract String processInfomapProperties(SASLibrary iMeta)
                throws MdException, java.rmi.RemoteException;

        /**
         * The method returns the path to the content server from the library.
         * <p>
         * 
         * @param iLib
         *            the SAS library for which to retrieve the content server.
         * @param genDAVOptions
         *            if true, generate metadata credentials and returns the
         *            DAV credential options in the path; otherwise, will just
         *            return a normal WEBDAV path.
         * @return the name of the generated library path.
         * @throws MdException
         *             if any error occurs.
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected abstract String processContentServerPath(SASLibrary iLib,
                boolean genDAVOptions) throws MdException,
                java.rmi.RemoteException;

        /**
         * Processes table server information by building
         * "SERVER" and "PORT" parms. If the table server
         * connection is LOCAL then it adds the "TSID" parm based
         * on the source of the connection.
         *
         * @param conn the client connection to the data
         * @param iMeta SAS Library Object
         * @return the string containing the table server options
         *
         * @throws MdException a metadata exception occurred
         * @throws java.rmi.RemoteException A system problem occurred
         */
        protected String processTableConnectionProperties(SASClientConnection conn, SASLibrary iMeta)
            throws MdException, java.rmi.RemoteException {
            // Only TKTS connections produce table server options; any other protocol yields an
            // empty string.
            StringBuilder retString = new StringBuilder();
            if (!conn.getApplicationProtocol().equalsIgnoreCase("TKTS")) {
                return retString.toString();
            }
            // Combination of TKTS and LOCAL determines remote or local with TSID
            // The TSID is based on the source of the connection.
            if (conn.getCommunicationProtocol().equalsIgnoreCase("LOCAL")) {
                // A local table server is addressed only by the FQID of the connection source,
                // with no SERVER or PORT.
                retString.append(" TSID=\"" + conn.getSource().getFQID() + '"');
                return retString.toString();
            }

            // This is the full table server case rather than LOCAL table server.
            retString.append(" SERVER=\"" + conn.getRemoteAddress() + '"');
            // PORT is written only for TCP connections, SERVICE only when it is non-empty.
            // getService must not return null.
            if (conn.getCommunicationProtocol().equalsIgnoreCase("TCP")) {
            	retString.append(" PORT=" + String.valueOf(conn.getPort()));
            
            }
            if (conn.getService().length() > 0 ) {
                retString.append(" SERVICE=" + conn.getService());
            }
            return retString.toString();
        }

        /** Generates the PORT option for a Hadoop library. If the TCP connection
         * has a port, that port is used; otherwise the PORT property of the
         * connection, if any, is used.
         *
         * @param conn The hadoop connection object
         * @param iMeta SAS Library Object
         * @return the string containing the PORT option
         *
         * @throws MdException a metadata exception occurred
         * @throws java.rmi.RemoteException A system problem occurred
         */
        protected String processHadoopConnectionProperties(SASClientConnection conn, SASLibrary iMeta)
            throws MdException, java.rmi.RemoteException {
          StringBuilder retString = new StringBuilder();
          if (!conn.getApplicationProtocol().equalsIgnoreCase("HadoopProtocol")) {
            return retString.toString();
          }
          if (conn.getCommunicationProtocol().equalsIgnoreCase("TCP")) {
             int port = conn.getPort();
             // If a port is found then generate the PORT property
             if ( port > 0 ) {
               retString.append(" PORT=" + String.valueOf(port));
             }
             // else use the PORT property of the connection
             else {
              List<Property> props = conn.getProperties();
              for ( int i = 0; i < props.size(); i++ ) {
                Property p = props.get(i);
                if ( "PORT".equalsIgnoreCase(p.getPropertyName()) ) {
                  retString.append(" PORT=" + p.getDefaultValue() );
                  break;
                }
              }
            }
          }
          return retString.toString();
        }
        /** Generates the PORT option for a LASR library.
        * The port is generated only for a TCP connection with a port.
        *
        * @param conn The LASR connection object
        * @param iMeta SAS Library Object
        * @return the string containing the PORT option
        *
        * @throws MdException a metadata exception occurred
        * @throws java.rmi.RemoteException A system problem occurred
        */
       protected String processLasrConnectionProperties(SASClientConnection conn, SASLibrary iMeta)
           throws MdException, java.rmi.RemoteException {
         StringBuilder retString = new StringBuilder();
         if (!conn.getApplicationProtocol().equalsIgnoreCase("LASRProtocol")) {
           return retString.toString();
         }
         if (conn.getCommunicationProtocol().equalsIgnoreCase("TCP")) {
            int port = conn.getPort();
            // If a port is found then generate the PORT property
            if ( port > 0 ) {
              retString.append(" PORT=" + String.valueOf(port));
            }
         }
         return retString.toString();
       }


        /**
         * Checks to see if the given library is a remote engine library.
         * 
         * @param iMeta
         *            the SAS library to determine whether it is a remote
         *            library.
         * @return true if the library is a remote library; otherwise, false.
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected boolean isRemoteEngineLibrary(SASLibrary iMeta)
                throws java.rmi.RemoteException {
            boolean m_bIsRemote = false;
            // The engine prefix is compared ignoring case, and the library must also be a DBMS
            // libname.
            if (iMeta.getEngine().toUpperCase().startsWith("REMOTE")
                    && iMeta.getIsDBMSLibname() > 0) {
                m_bIsRemote = true;
            }
            return m_bIsRemote;
        }

        /**
         * Checks if the SAS library is a DB2/OS390 type library.<br/>
         * <br/>
         * This method checks to see the library is associated with a DB2/OS390
         * database type. If the database type cannot be resolved, it
         * assumes it is not of DB2/OS390 type.<br/>
         * 
         * @param iMeta
         *            the SAS library to check.
         * @return true if the library is a DB2/OS390 type library; otherwise,
         *         false.
         */
        protected boolean isDB2OS390Library(SASLibrary iMeta) {
            boolean isDB2OS390 = false;

            // Any failure, including a source that is not a ServerComponent or a null product
            // name, is treated as not DB2/OS390.
            try {
                if (iMeta.getIsDBMSLibname() > 0) {
                    SASClientConnection iConn = iMeta.getLibraryConnection();
                    ServerComponent sc = (ServerComponent) iConn.getSource();
                    String productName = sc.getProductName();
                    if (productName.equals("DB2OS390")) {
                        isDB2OS390 = true;
                    }
                }
            } catch (Exception e) {
                isDB2OS390 = false;
            }

            return isDB2OS390;
        }

        /**
         * Checks if the SAS library is a LOCAL TKTS type library.
         * <p>
         * This method checks to see if the library uses the FEDSVR engine and
         * has a LOCAL TKTS type connection.
         * <p>
         * 
         * @param iMeta
         *            the SAS library to check.
         * @return true if the library is a LOCAL TKTS type library; otherwise,
         *         false.
         */
        protected boolean isLocalTKTSLibrary(SASLibrary iMeta)
                throws java.rmi.RemoteException, MdException {
            boolean isLocalTKTS = false;
            if ((iMeta.getIsDBMSLibname() > 0)
                    && (iMeta.getEngine().equalsIgnoreCase("FEDSVR"))) {
                SASClientConnection conn = iMeta.getLibraryConnection();
                if (conn.getApplicationProtocol().equalsIgnoreCase("TKTS")
                        && conn.getCommunicationProtocol().equalsIgnoreCase(
                                "LOCAL")) {
                    isLocalTKTS = true;
                }
            }
            return isLocalTKTS;
        }

        /**
         * Checks to see if the given library references a content server.
         * 
         * @param iMeta
         *            the SAS library to check.
         * @return true if the library references a content server; otherwise,
         *         false.
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected boolean checkLib4ContentServer(SASLibrary iMeta)
                throws java.rmi.RemoteException, MdException {
            boolean m_bHasContentServer = false;
            AssociationList lDDP = iMeta.getUsingPackages();
            if (lDDP.size() > 0) {
                // Only the first package and its first deployed component are checked.
                AssociationList lContentServers = ((DeployedDataPackage) lDDP
                        .get(0)).getDeployedComponents();
                if (lContentServers.size() > 0) {
                    ServerComponent iContentServer = (ServerComponent) lContentServers
                            .get(0);
                    // The product names are compared exactly, including case.
                    if (iContentServer.getProductName().equals("Http Server")
                            || iContentServer.getProductName().equals(
                                    "Ftp Server")) {
                        m_bHasContentServer = true;
                    }
                }
            }
            return m_bHasContentServer;
        }

    }

    /**
     * The <code>SAS9Generator</code> class implements the library name
     * generator interface for a SAS9 application server.
     */
    @SASScope
    public static class SAS9Generator extends LibnameGenerator {

        /**
         * Flag to indicate whether to encode the password in the library name.
         */
        protected final boolean b_encodePassword;
        /**
         * Flag to indicate whether to generate the FILENAME statement for an
         * XMLfilelib
         */
        protected final boolean genFileNameForXML;
        /**
         * Flag to indicate whether we should ignore library preassign
         * information
         */
        protected final boolean ignorePreassigned;
        /**
         * Flag to indicate whether an Authentication Domain should be returned
         */
        protected final boolean genAuthDomain;

        /**
         * Constructor
         * 
         * @param flags
         *            combination of ENCODE_PASSWORDS, GEN_FILENAME_FOR_XML,
         *            IGNORE_PREASSIGNED and GEN_AUTHDOMAIN
         */
        SAS9Generator(int flags) {
            // Each flag is a separate bit, so any combination of the four can be passed as one
            // int, e.g. 1|4 = 5.
            if ((flags & ENCODE_PASSWORDS) == ENCODE_PASSWORDS) {
                b_encodePassword = true;
            } else {
                b_encodePassword = false;
            }
            if ((flags & GEN_FILENAME_FOR_XML) == GEN_FILENAME_FOR_XML) {
                genFileNameForXML = true;
            } else {
                genFileNameForXML = false;
            }
            if ((flags & IGNORE_PREASSIGNED) == IGNORE_PREASSIGNED) {
                ignorePreassigned = true;
            } else {
                ignorePreassigned = false;
            }
            if ((flags & GEN_AUTHDOMAIN) == GEN_AUTHDOMAIN) {
                genAuthDomain = true;
            } else {
                genAuthDomain = false;
            }
        }

        /**
         * Generates the credential options (authentication domain, user and
         * password) for a library.
         * 
         * @param iMeta
         *            the SAS library
         * @param c
         *            the connection to take the credentials from, or null to
         *            use the library
         * @param b_quoteUser
         *            if true, quote the user name
         * @param b_quotePassword
         *            if true, quote the password
         * @return the credential options
         * @throws MdException
         *             a metadata exception occurred
         * @throws java.rmi.RemoteException
         *             A system problem occurred
         */
        public String genCredentials(SASLibrary iMeta, Connection c,
                boolean b_quoteUser, boolean b_quotePassword)
                throws MdException, java.rmi.RemoteException {
            StringBuilder returnStr = new StringBuilder();
            Map map = null;
            PasswordAuthentication pw = null;
            String authD = null;

            // A null connection selects the library-level lookup, which subclasses may override.
            if (c == null) {
                map = getCredentials(iMeta);
            } else {
                map = getCredentials(iMeta, c);
            }

            if (map != null) {
                // The map may hold either key or both. Values of an unexpected type are ignored.
                if (map.containsKey(AUTHDOM_KEY)) {
                    Object temp = map.get(AUTHDOM_KEY);
                    if (temp instanceof String) {
                        authD = (String) temp;
                    }
                }
                if (map.containsKey(USER_PASS_KEY)) {
                    Object temp = map.get(USER_PASS_KEY);
                    if (temp instanceof PasswordAuthentication) {
                        pw = (PasswordAuthentication) temp;
                    }
                }
            }

            // information map libraries use DOMAIN, MetaUser and MetaPass
            boolean isIMLE = false;
            // Information map libraries use the DOMAIN keyword and MetaUser/MetaPass; all others
            // use AUTHDOMAIN and USER/PASSWORD.
            if (iMeta.getEngine().equalsIgnoreCase("SASIOIME")) {
                isIMLE = true;
            }

            if (authD != null) {
                returnStr.append(BLANK_SPACE);
                if (isIMLE) {
                    returnStr.append("DOMAIN=");
                } else {
                    returnStr.append("AUTHDOMAIN=");
                }
                // The domain is always double quoted and followed by a blank.
                returnStr.append("\"" + authD + "\" ");
            }

            if (pw != null) {
                returnStr.append(getUserAndPassword(pw, b_quoteUser,
                        b_quotePassword, isIMLE));
            }

            return returnStr.toString();
        }

        /**
         * Generates the user and password options. Nothing is generated
         * unless both a user name and a password are present.
         * 
         * @param pw
         *            the credentials
         * @param isUserNameNeedingQuotes
         *            if true, always quote the user name
         * @param isPasswordNeedingQUuotes
         *            if true, always quote the password
         * @param isInfomapsEngine
         *            if true, generate MetaUser and MetaPass
         * @return the user and password options
         */
        private StringBuilder getUserAndPassword(PasswordAuthentication pw,
                boolean isUserNameNeedingQuotes,
                boolean isPasswordNeedingQUuotes, boolean isInfomapsEngine) {
            String userName = pw.getUserName();
            String password = new String(pw.getPassword());
            StringBuilder returnStr = new StringBuilder("");
            boolean isUserNamePresent = userName != null && userName.length() > 0;
            boolean isPasswordPresent = password != null && password.length() > 0;

            // Nothing is written unless both a user name and a password are non-empty.
            if (isUserNamePresent && isPasswordPresent) {
                // Encoding happens before quoting is decided, so the quoting test looks at the
                // encoded text.
                if (b_encodePassword) {
                    password = encodePassword(password);
                }

                // Information map credentials are always quoted, regardless of the quoting flags.
                if (isInfomapsEngine) {
                    String metauserOptionKeyword = "MetaUser=";
                    returnStr.append(genOptionPairQuoted(metauserOptionKeyword,
                            userName));
                    String metapassOptionKeyword = "MetaPass=";
                    returnStr.append(genOptionPairQuoted(metapassOptionKeyword,
                            password));
                } else {
                    String userOptionKeyword = "USER=";
                    // Unquoted output is used only when quoting was not requested and the value
                    // consists solely of letters, digits and underscores.
                    if (!isUserNameNeedingQuotes
                            && !isStringNeedingQuotes(userName)) {
                        returnStr.append(genOptionPair(userOptionKeyword,
                                userName));
                    } else {
                        returnStr.append(genOptionPairQuoted(
                                userOptionKeyword, userName));
                    }

                    String passwordOptionKeyword = "PASSWORD=";
                    if (!isPasswordNeedingQUuotes
                            && !isStringNeedingQuotes(password)) {
                        returnStr.append(genOptionPair(passwordOptionKeyword,
                                password));
                    } else {
                        returnStr.append(genOptionPairQuoted(
                                passwordOptionKeyword, password));
                    }
                }
            }

            return returnStr;
        }

        /**
         * Generates an unquoted option pair surrounded by blanks.
         * 
         * @param optionKeyword
         *            the option keyword including the equal sign
         * @param optionValue
         *            the option value
         * @return the option pair
         */
        private StringBuilder genOptionPair(String optionKeyword,
                String optionValue) {
            StringBuilder optionPair = new StringBuilder();
            optionPair.append(BLANK_SPACE + optionKeyword + optionValue
                    + BLANK_SPACE);
            return optionPair;
        }

        /**
         * Generates a quoted option pair surrounded by blanks. Single quotes
         * are used when the value contains a double quote.
         * 
         * @param optionKeyword
         *            the option keyword including the equal sign
         * @param optionValue
         *            the option value
         * @return the option pair
         */
        private StringBuilder genOptionPairQuoted(String optionKeyword,
                String optionValue) {
            // The quote character is the one not found in the value. A value holding both kinds of
            // quote still gets single quotes, with no escaping.
            boolean isDoubleQuoteInValue = optionValue.indexOf(DOUBLE_QUOTE, 0) != -1;
            char quoteCharacter;
            if (isDoubleQuoteInValue) {
                quoteCharacter = SINGLE_QUOTE;
            } else {
                quoteCharacter = DOUBLE_QUOTE;
            }
            StringBuilder optionPair = new StringBuilder();
            optionPair.append(BLANK_SPACE + optionKeyword + quoteCharacter
                    + optionValue + quoteCharacter + BLANK_SPACE);
            return optionPair;
        }

        /**
         * Returns the credentials of the best login of the library.
         * 
         * @param iMeta
         *            the library metadata object
         * @return the credential mapping, or null if none was found
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        public Map getCredentials(SASLibrary iMeta) throws MdException,
                java.rmi.RemoteException {
            Map credMap = null;
            PasswordAuthentication pw = null;
            Login aLogin = null;

            pw = getCredentials(iMeta, aLogin);
            if (pw != null) {
                credMap = new HashMap(CREDMAP_SIZE);
                credMap.put(USER_PASS_KEY, pw);
            }
            return credMap;
        }

        /**
         * Returns the credentials found in the authentication domain of the
         * connection.
         * 
         * @param iMeta
         *            the library metadata object
         * @param iConn
         *            the connection
         * @return the credential mapping, or null if none was found
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected Map getCredentials(SASLibrary iMeta, Connection iConn)
                throws MdException, java.rmi.RemoteException {
            Map credMap = null;
            PasswordAuthentication pw = null;
            AuthenticationDomain iDom = iConn.getDomain();

            // No domain or a DB2/OS390 library yields null. Callers treat a null map as having no
            // credentials.
            if (iDom != null && !isDB2OS390Library(iMeta)) {
                MdObjectStore store = (MdObjectStore) iMeta.getObjectStore();
                MdFactory iMdFactory = store.getFactory();
                pw = getCredential(iMdFactory, iDom.getName(),
                        getReposID(iMeta.getId()));
                if (pw != null) {
                    credMap = new HashMap(CREDMAP_SIZE);
                    credMap.put(USER_PASS_KEY, pw);
                }
            }
            return credMap;
        }

        /**
         * Returns the credentials of a login. If no login is given, the best
         * login of the library is used.
         * 
         * @param iMeta
         *            the library metadata object
         * @param iLogin
         *            the login, or null
         * @return the credentials, or null if none have a password
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected PasswordAuthentication getCredentials(SASLibrary iMeta,
                Login iLogin) throws MdException, java.rmi.RemoteException {
            PasswordAuthentication pw = null;
            // DB2/OS390 libraries never get credentials from this generator.
            boolean needsCredentials = !isDB2OS390Library(iMeta);

            if (needsCredentials) {
                if (iLogin == null) {
                    iLogin = getBestLogin(iMeta);
                }
                if (iLogin != null && iLogin.getUserID() != null) {
                    String password = iLogin.getPassword();
                    // A login with an empty password is treated as no credentials at all.
                    if (password != null && password.length() > 0) {
                        pw = getPasswordAuthentication(iLogin.getUserID(),
                                password);
                    }
                }
            }
            return pw;
        }

        /**
         * Generates the MetaServer, MetaPort and credential options for an
         * information map library.
         * 
         * @param iMeta
         *            the library metadata object
         * @return the information map options
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected String processInfomapProperties(SASLibrary iMeta)
                throws MdException, java.rmi.RemoteException {
            StringBuilder returnStr = new StringBuilder();
            SASClientConnection iConn = iMeta.getLibraryConnection();
            String host = iConn.getRemoteAddress();
            int port = iConn.getPort();
            MdObjectStore store = (MdObjectStore) iMeta.getObjectStore();

            if (host != null) {
                returnStr.append("MetaServer=\"" + host + "\" ");
            }
            // A port of 0 means no port, so MetaPort is omitted.
            if (port != 0) {
                returnStr.append("MetaPort=" + port + " ");
            }
            // Information map credentials come from the library connection with user and password
            // both quoted.
            returnStr.append(genCredentials(iMeta, iConn, true, true));
            return returnStr.toString();
        }

        /**
         * Generates the WebDAV path of a content server library. Every
         * directory of the library must support WebDAV.
         * 
         * @param iLib
         *            the library metadata object
         * @param genDAVOptions
         *            if true, generate the WEBDAV option and credentials
         * @return the library path
         * @throws MdException
         *             if the library is not a WebDAV library
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected String processContentServerPath(SASLibrary iLib,
                boolean genDAVOptions) throws MdException,
                java.rmi.RemoteException {
            StringBuilder returnStr = new StringBuilder();
            AssociationList packages = iLib.getUsingPackages();

            // Only the first package is checked to be a Directory. Every later package is cast to
            // Directory and fails with ClassCastException otherwise.
            if (packages.size() > 1) {
                returnStr.append("(");
            }

            DeployedDataPackage temp = (DeployedDataPackage) iLib
                    .getUsingPackages().get(0);
            Directory iDir = null;

            if (temp instanceof Directory) {
                iDir = (Directory) temp;
                // The host, protocol and port all come from the first content server of the first
                // directory. The same values are used to build every directory's path.
                ServerComponent iContentServer = (ServerComponent) iDir
                        .getDeployedComponents().get(0);
                TCPIPConnection iConn = (TCPIPConnection) iContentServer
                        .getSourceConnections().get(0);
                String sHostName = iConn.getHostName();
                String sAppProtocol = iConn.getApplicationProtocol();
                int sPort = iConn.getPort();
                boolean supportsDAV = false;

                for (int i = 0; i < packages.size(); i++) {
                    iDir = (Directory) packages.get(i);
                    AssociationList props = iDir.getProperties();
                    for (int j = 0; j < props.size(); j++) {
                        Property iProp = (Property) props.get(j);
                        if (iProp.getPropertyName().equals("SupportsWebDAV")
                                && iProp.getDefaultValue().equals("1")) {
                            supportsDAV = true;
                        }
                    }
                    // supportsDAV is never reset between directories, so once one directory
                    // supports WebDAV, later ones pass this check.
                    if (!supportsDAV) {
                        throw new MdException(
                                bundle.getString("MdModelUtil.WebDAVPathType.msg.txt"));
                    }

                    String path = sAppProtocol + "://" + sHostName + ":"
                            + sPort + iDir.getDirectoryName();
                    if (!path.startsWith("\"")) {
                        returnStr.append("\"");
                    }
                    returnStr.append(path);
                    if (!path.endsWith("\"")) {
                        // A closing quote is always followed by a blank. An already quoted path
                        // gets neither a closing quote nor the blank.
                        returnStr.append("\" ");
                    }
                }

                if (packages.size() > 1) {
                    returnStr.append(")");
                }

                if (supportsDAV && genDAVOptions) {
                    processDAVOptions(iLib, returnStr, iConn);
                }
                return returnStr.toString();
            }

            throw new MdException(
                    bundle.getString("MdModelUtil.WebDAVPath.msg.txt"));
        }

        /**
         * Appends the WEBDAV option and the credentials of the content server
         * connection.
         * 
         * @param iLib
         *            the library metadata object
         * @param returnStr
         *            the text to append to
         * @param iConn
         *            the content server connection
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        private void processDAVOptions(SASLibrary iLib,
                StringBuilder returnStr, TCPIPConnection iConn)
                throws MdException, java.rmi.RemoteException {
            returnStr.append(" WEBDAV ");
            returnStr.append(genCredentials(iLib, iConn, true, true));
        }

        /**
         * Generates the parts of a libref assignment as a map with the keys
         * Name, Engine, Path and Options.
         * 
         * @param aLibrary
         *            the library metadata object
         * @param aLibref
         *            the libref to use, or null to use the library libref
         * @return the map of libref parts
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         * @throws MdException
         *             if a metadata query fails
         */
        public Map genAssignLibrefMap(SASLibrary aLibrary, String aLibref)
                throws java.rmi.RemoteException, MdException {
            HashMap libMap = new HashMap(4);
            boolean m_bIsRemote = isRemoteEngineLibrary(aLibrary);
            boolean m_bHasContentServer = checkLib4ContentServer(aLibrary);
            File xmlMapFile = null;

            String temp = processLibref(aLibrary, aLibref, false);
            if (temp == null) {
                temp = "";
            }
            libMap.put("Name", temp);

            temp = aLibrary.getEngine();
            if (temp == null) {
                temp = "";
            }
            libMap.put("Engine", temp);

            temp = null;
            // Only non-DBMS libraries have a path. An XML library path comes from its
            // XMLLibraryFile package; any content server path is replaced by it.
            if (aLibrary.getIsDBMSLibname() == 0) {
                if (m_bHasContentServer) {
                    temp = processContentServerPath(aLibrary, false);
                }
                if (aLibrary.getEngine().equalsIgnoreCase("XML")) {
                    for (int i = 0; i < aLibrary.getUsingPackages().size(); i++) {
                        DeployedDataPackage iDDP = (DeployedDataPackage) aLibrary
                                .getUsingPackages().get(i);
                        if (iDDP instanceof File) {
                            File tempfile = (File) iDDP;
                            if (tempfile.getTextRole().equalsIgnoreCase(
                                    "XMLLibraryFile")) {
                                temp = processPath(tempfile).toString();
                            } else if (tempfile.getTextRole()
                                    .equalsIgnoreCase("XMLLibraryMap")) {
                                xmlMapFile = tempfile;
                            }
                        }
                    }
                } else {
                    // In this map form a single path is not forced into quotes, unlike the LIBNAME
                    // statement.
                    boolean quote_single_path = false;
                    temp = processPath(aLibrary, quote_single_path);
                }
            } else {
                temp = "";
            }
            if (temp == null) {
                temp = "";
            }
            libMap.put("Path", temp);

            StringBuilder options = new StringBuilder();
            // Options are built with WebDAV credentials disabled.
            processOptions(aLibrary, options, m_bIsRemote, false, xmlMapFile);
            temp = options.toString();
            libMap.put("Options", temp);

            return libMap;
        }

        /**
         * Generates the engine specific connection options of a library.
         * 
         * @param iMeta
         *            the library metadata object
         * @return the connection options
         * @throws MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        public String genConnectionOptions(SASLibrary iMeta)
                throws MdException, java.rmi.RemoteException {
            StringBuilder retString = new StringBuilder();
            ConnectionString engineConnection = null;
            SASClientConnection iDbms = iMeta.getLibraryConnection();

            engineConnection = getEngineSpecifics(iMeta);
            if (engineConnection != null) {
                retString.append(engineConnection.getConnectionOptions(iMeta,
                        iDbms));
            }
            return retString.toString();
        }

        /**
         * Abstract child class to handle the engine specific requests.
         */
        abstract class ConnectionString {

            /** The engine-generic options using resource names. */
            protected final String[] portableOptions = new String[] { "CONNECTION",
                    "CONNECTION_GROUP", "DBCONINIT", "DBINITCMD", "INITCMD",
                    "DBCONTERM", "DBTERMCMD", "TERMCMD", "DBGEN_NAME",
                    "DBMAX_TEXT", "TEXTSIZE", "DEFER", "VALIDVARNAME" };

            /** Initial size for the StringBuilder object for the connection. */
            protected final int initialStringLen = 512;
            /** Invalid character value indicator. */
            protected final int charNotFound = -1;
            /** Invalid character value indicator. */
            protected final int noDelimiterFound = Integer.MAX_VALUE;

            /** StringBuilder to return to the user, including good options only. */
            StringBuilder connectionOptions = new StringBuilder(initialStringLen);

            /**
             * Gets the connection options from the library and its connection
             * and writes them into the return value.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @return the engine-specific or entire connection string, i.e.
             *         Options string
             * @throws MdException
             *             if any other metadata extraction fails
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             */
            abstract String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException;

            /**
             * Creates the schema option for the SAS libname string.
             * 
             * @param iMeta
             *            SASLibrary Instance Object reference.
             * 
             * @throws MdException
             *             if any other metadata extraction fails
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             */
            protected String addSchemaOption(SASLibrary iMeta)
                    throws java.rmi.RemoteException, MdException {
                // Assumes the first using package is a DatabaseSchema. The schema is always double
                // quoted, with no check for embedded quotes.
                StringBuilder schemaOption = new StringBuilder(initialStringLen);
                DatabaseSchema iSchema = (DatabaseSchema) iMeta
                        .getUsingPackages().get(0);

                schemaOption.append(" schema=\"" + iSchema.getSchemaName()
                        + '"');

                return schemaOption.toString();
            }

            /**
             * Creates the credential options for the SAS libname string. The
             * password is always quoted.
             * 
             * @param iMeta
             *            SASLibrary Instance Object reference.
             * @param isUserNameToBeQuoted
             *            indication that the username is to be quoted
             * 
             * @throws MdException
             *             if any other metadata extraction fails
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             */
            protected String addCredentials(SASLibrary iMeta,
                    boolean isUserNameToBeQuoted)
                    throws java.rmi.RemoteException, MdException {
                // Pass-through credentials come from the library itself and always quote the
                // password.
                boolean isPasswordToBeQuoted = true;
                // the credentials are taken from the library itself rather
                // than from one of its connections
                Connection currentConnection = null;

                return genCredentials(iMeta, currentConnection,
                        isUserNameToBeQuoted, isPasswordToBeQuoted);
            }

            /**
             * The getConnectionProperties traverses a list of properties and
             * returns the supported options as option=optionValue text.
             * 
             * @param lProps
             *            list container for the option name and values
             * @param optionNames
             *            list of valid engine options
             * @param sasOptions
             *            the input free format options
             * 
             * @return text as option=optionValue text
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             */
            protected String getConnectionProperties(List<Property> lProps,
                    String[] optionNames, ArrayList<SasLibnameOption> sasOptions)
                    throws java.rmi.RemoteException {
                int initialLen = 64;
                StringBuffer optionString = new StringBuffer(initialLen);
                int totalOptionCount = optionNames.length;
                String propertyName = null;

                for (Iterator it = lProps.iterator(); it.hasNext();) {
                    Property iProp = (Property) it.next();
                    propertyName = iProp.getPropertyName();

                    optionString.append(findSupportedOption(optionNames,
                            totalOptionCount, iProp, propertyName, sasOptions));
                }

                return optionString.toString();
            }

            /**
             * Method looks for the special SAS LIBNAME option DSN in the
             * property list of the connection.
             * 
             * @param iDbms
             *            SASClientConnection, i.e. the Property list
             * 
             * @return true if a DSN property is present; otherwise, false
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             * @throws MdException
             *             if any other metadata extraction fails.
             */
            protected boolean isDNSOptionPresent(SASClientConnection iDbms)
                    throws java.rmi.RemoteException, MdException {
                boolean foundDSNOption = false;
                if (iDbms != null) {
                    List lProps = iDbms.getProperties();
                    int numOptions = lProps.size();

                    String dsnOption = "DSN";

                    for (int i = 0; i < numOptions; i++) {
                        Property iProp = (Property) lProps.get(i);
                        String propertyName = iProp.getPropertyName();

                        if (dsnOption.equalsIgnoreCase(propertyName)) {
                            foundDSNOption = true;
                            break;
                        }
                    }
                }
                return foundDSNOption;
            }

            /**
             * Method retrieves an option in the format, optionName=optionValue
             * 
             * @param optionNames
             *            name of the expected optional SAS option
             * @param totalOptionCount
             *            count of option possibilities
             * @param iProp
             *            Property container initialized by server
             * @param currentOptionName
             *            name of the property
             * @param sasOptions
             *            the input free format options
             * 
             * @return text as option=optionValue text
             * @throws java.rmi.RemoteException
             *             if a system problem occurs.
             */
            private String findSupportedOption(String[] optionNames,
                    int totalOptionCount, Property iProp,
                    String currentOptionName,
                    ArrayList<SasLibnameOption> sasOptions)
                    throws java.rmi.RemoteException {
                StringBuffer optionString = new StringBuffer();

                for (String optionName : optionNames) {
                    // A property with UseValueOnly set holds free-form option text. Its option
                    // names are looked up inside the text instead of being compared with the
                    // property name.
                    boolean isFreeFormatOptionPresent = iProp
                            .getUseValueOnly() != 0;
                    boolean isOptionFound = false;
                    SasLibnameOption optionElement = null;

                    if (isFreeFormatOptionPresent) { // retrieves free form
                        // optional values from
                        // one name property
                        String freeFormOptions = iProp.getDefaultValue();

                        // the option name occurs somewhere in the free form text
                        if (isOptionStringPresent(freeFormOptions, optionName)) {

                            // Tokenization happens once per call into findSupportedOption.
                            // sasOptions is a parameter, so the parsed list is not kept for later
                            // properties; each free-form property is parsed again.
                            boolean isNeedingTokenization = (sasOptions == null);

                            if (isNeedingTokenization) {
                                // handles quoted values and values with spaces
                                sasOptions = tokenizeFreeFormatOptionString(freeFormOptions);
                            }

                            optionString.append(getFreeFormatOption(optionName,
                                    sasOptions));
                        }
                    } else { // retrieve name=option combination from property
                        // list listing
                        isOptionFound = currentOptionName
                                .equalsIgnoreCase(optionName);

                        if (isOptionFound) {
                            optionElement = new SasLibnameOption();

                            optionElement.setName(optionName);
                            optionElement.setValue(iProp.getDefaultValue());

                            // A null value leaves the delimiter null too, so the option is emitted
                            // as the bare name.
                            if (optionElement.getValue() != null) {
                                optionElement.setDelimiter(iProp
                                        .getDelimiter());
                            }

                            optionString.append(assembleOption(optionElement));
                            // A named property matches at most one supported option name, so
                            // duplicates in the list cannot emit it twice.
                            break; // only one name match per property
                        }
                    }
                }

                return optionString.toString();
            }

            /**
             * Checks to see if the target option name occurs within the free
             * form option text, ignoring case.
             * 
             * @param freeFormatOptions
             *            the free form text
             * @param optionName
             *            target option name which needs to be found
             * 
             * @return true if the option name occurs in the text
             */
            private boolean isOptionStringPresent(String freeFormatOptions,
                    String optionName) {

                String uppercasedFreeFormatOptions = freeFormatOptions
                        .toUpperCase(); // to ignore case
                String uppercasedOptionName = optionName.toUpperCase(); // to ignore case

                return uppercasedFreeFormatOptions
                        .contains(uppercasedOptionName);
            }

            /**
             * Method creates a list of SasOption objects in which each entry
             * represented optionName=optionValue text.
             * 
             * @param freeFormatText
             *            String of SAS option names and values
             * 
             * @return tokenizedSasOptions those only the options found in the
             *         tokenized text
             */
            private ArrayList<SasLibnameOption> tokenizeFreeFormatOptionString(
                    String freeFormatText) {
                // Trimming first keeps trailing blanks from producing an empty final option.
                freeFormatText = freeFormatText.trim();
                FreeFormatOptionsText optionText = new FreeFormatOptionsText(
                        freeFormatText);

                ArrayList<SasLibnameOption> tokenizedOptions = new ArrayList<SasLibnameOption>();
                SasLibnameOption currentOption = null;

                // A new option object is created only when a name is about to be parsed. Delimiter
                // and value tokens fill in the same object that the name started.
                do {
                    // start a new option when starting or a new name just
                    // completed parsing
                    if (optionText.isParsingName()) {
                        currentOption = new SasLibnameOption();
                        tokenizedOptions.add(currentOption);
                    }

                    optionText.getToken(currentOption);
                } while (!optionText.isParsingFinished());

                return tokenizedOptions;
            }

            /**
             * Method retrieves options by the desired or expected name and
             * returns the contents as optionName=optionValue text.
             * 
             * @param desiredOptionName
             *            this is the exact name of the source database desired
             *            to be placed in the SAS library option string
             * @param optionList
             *            list of SasLibnameOption objects
             * 
             * @return optionString the option name equals the desired name
             */
            private String getFreeFormatOption(String desiredOptionName,
                    ArrayList<SasLibnameOption> optionList) {
                StringBuffer optionString = new StringBuffer();

                for (SasLibnameOption currentOptionElement : optionList) {
                    String currentOptionName = currentOptionElement.getName();

                    // Every parsed option with this name is emitted, so a name repeated in the
                    // free-form text appears repeatedly in the output.
                    if (currentOptionName.equalsIgnoreCase(desiredOptionName)) {
                        optionString
                                .append(assembleOption(currentOptionElement));
                    }
                }

                return optionString.toString();
            }

            /**
             * Method assembles the option text with a leading blank.
             * 
             * @param optionElement
             *            the current sas library option
             * 
             * @return option string containing both the option name and value
             */
            private String assembleOption(SasLibnameOption optionElement) {
                StringBuffer optionString = new StringBuffer();
                optionString.append(BLANK_SPACE);
                optionString.append(optionElement.getSasLibnameOption());

                return optionString.toString();
            }

            /**
             * Class to store the metadata about each sas option. Each instance
             * of this class represents the attributes of an individual sas
             * option in the free form options text.
             */
            class SasLibnameOption {
                /**
                 * Name of the option.
                 */
                private String name = null;
                /**
                 * An option delimiter, which is set to '=' or null only.
                 */
                private String delimiter = null;
                /**
                 * The value of the option. The value string may be one of the
                 * following forms: 1 - an empty string which results in a SAS
                 * library name of the form, "optionName=". 2 - simple text,
                 * which results in a SAS library name of the form,
                 * "optionName=optionValue". 3 - text within parentheses which
                 * result in a SAS library name of the form,
                 * "optionName=(optionValue1, optionValue2, ...)"
                 */
                private String value = null;

                /**
                 * Constructor.
                 */
                protected SasLibnameOption() {
                }

                /**
                 * The name of the option that will also be written to the sas
                 * library name property.
                 * 
                 * @param name
                 *            the name of the option
                 */
                protected void setName(String name) {
                    this.name = name;
                }

                /**
                 * The delimiter, always '=' or null, for the option.
                 * 
                 * @param delimiter
                 *            the delimiter
                 */
                protected void setDelimiter(String delimiter) {
                    this.delimiter = delimiter;
                }

                /**
                 * The value of the option that will also be written to the sas
                 * library name property.
                 * 
                 * @param value
                 *            the option value
                 */
                protected void setValue(String value) {
                    this.value = value;
                }

                /**
                 * The name of the sas library option
                 * 
                 * @return the name of the option
                 */
                protected String getName() {
                    return name;
                }

                /**
                 * The value of the sas library option.
                 *
                 * @return the value of the option, or an empty string if not
                 *         set
                 */
                protected String getValue() {
                    return getString(value);
                }

                /**
                 * The sas option name and value pair in the form
                 * optionName=optionValue, or only the name if neither
                 * delimiter nor value is set.
                 * 
                 * @return sasLibnameOption the option and value
                 */
                protected String getSasLibnameOption() {
                    String sasLibnameOption = null;

                    // Only a null value together with a null delimiter gives the bare name. A
                    // delimiter with an empty value gives "NAME=".
                    if ((delimiter == null) && (value == null)) {
                        sasLibnameOption = getName();
                    } else {
                        sasLibnameOption = getName() + getDelimiter()
                                + getValue();
                    }

                    return sasLibnameOption;
                }

                /**
                 * Returns the delimiter text, or an empty string if not set.
                 * 
                 * @return delimiterString the equal sign or an empty string
                 */
                private String getDelimiter() {
                    return getString(delimiter);
                }

                /**
                 * Provides the means to return a string if given a null
                 * reference to text.
                 * 
                 * @param valueString
                 *            a string with text or a null reference
                 * @return valueString a string with text or a zero size string
                 */
                private String getString(String valueString) {
                    String newString = null;

                    if (valueString == null) {
                        newString = "";
                    } else {
                        newString = valueString;
                    }

                    return newString;
                }
            }

            /**
             * Abstract class that defines how each state of the option parse
             * should function.
             * <p>
             * Each state executes its expected responsibility and sets the
             * next state of the free format text.
             */
            abstract class OptionParseState {

                /** The delimiter, =, between an option name and value. */
                final char delimiter = '=';

                /**
                 * Allows a token to be taken from the original free form
                 * format string.
                 * 
                 * @param freeFormatOptions
                 *            the free format option text
                 * @param sasOption
                 *            the string resulting from the parsed state
                 * @param optionNameState
                 *            which resolves the next state
                 * @param optionDelimiterState
                 *            which resolves the next state
                 * @param optionValueState
                 *            which resolves the next state
                 * @param optionsFinishedState
                 *            which resolves the next state
                 */
                abstract void getToken(FreeFormatOptionsText freeFormatOptions,
                        SasLibnameOption sasOption,
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState);

                /**
                 * Defines the next state of the sequence of states based on the
                 * possible state objects passed in as arguments. The method
                 * returns the next state of the sequence.
                 * 
                 * @param optionNameState
                 *            which resolves the next state
                 * @param optionDelimiterState
                 *            which resolves the next state
                 * @param optionValueState
                 *            which resolves the next state
                 * @param optionsFinishedState
                 *            which resolves the next state
                 * @param freeFormatOptions
                 *            the free format option text
                 * @return the next state in the sequence
                 */
                abstract OptionParseState nextState(
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState,
                        FreeFormatOptionsText freeFormatOptions);
            }

            /**
             * Abstract class which defines value parsing.
             * <p>
             * The extended classes each parse one type of value, determined
             * from the first character of the value text: parenthesized,
             * single quoted, double quoted or plain text.
             */
            abstract class ValueParseState {

                /** Opening parenthesis character. */
                final char openParen = '(';
                /** Closing parenthesis character. */
                final char closeParen = ')';
                /** Character length, 1, of parenthesis. */
                final int charLen = 1;

                /**
                 * Class to obtain text with the leading character stripped off.
                 * This also returns the index of the text within the original
                 * string.
                 */
                protected class StripLeadingChar {
                    /** Text with leading text stripped off. */
                    private final String text;
                    /** Index within the original string. */
                    private final int index;

                    /**
                     * Constructor
                     * <p>
                     * Creates the text without the leading character and
                     * returns the string and the current index.
                     * 
                     * @param text
                     *            The text string to parse
                     * @param index
                     *            The current index into the text
                     */
                    protected StripLeadingChar(String text, int index) {
                        // Drops exactly one leading character and advances the index by one,
                        // keeping positions relative to the original text. The text must not be
                        // empty.
                        this.text = text.substring(charLen);
                        this.index = ++index;
                    }

                    /**
                     * Returns the text after removing the leading character.
                     * 
                     * @return text without the leading character
                     */
                    protected String getText() {
                        return text;
                    }

                    /**
                     * Returns the current index within the original text.
                     * 
                     * @return index int into the original text
                     */
                    protected int getIndex() {
                        return index;
                    }
                }

                /**
                 * Class to determine where the next delimiter exists for the
                 * current value.
                 */
                class ValueDelimiters {
                    /** Index where the next delimiter is positioned. */
                    private int delimiterIndex;

                    /**
                     * Constructor
                     * 
                     * @param valueText
                     *            value string being searched for possible
                     *            delimiters
                     * @param relevantDelimiters
                     *            list of what delimiters should be considered
                     */
                    public ValueDelimiters(String valueText,
                            char[] relevantDelimiters) {
                        getClosestDelimiterIndex(valueText, relevantDelimiters);
                    }

                    /**
                     * Searches the given value text for any delimiters. If more
                     * than one delimiter is found, the position of the first
                     * delimiter is kept. If none is found, the position after
                     * the next blank, or the text length, is kept.
                     * 
                     * @param valueText
                     *            text to search
                     * @param relevantDelimiters
                     *            list of characters to consider in search
                     */
                    private void getClosestDelimiterIndex(String valueText,
                            char[] relevantDelimiters) {
                        // Integer.MAX_VALUE means no relevant delimiter was found. getIndexOfChar
                        // reports absence with the same value, so Math.min keeps the nearest real
                        // one.
                        int closestDelimiterIndex = Integer.MAX_VALUE;
                        int delimiterCount = relevantDelimiters.length;

                        for (int i = 0; i < delimiterCount; i++) {
                            int currentDelimiterIndex = getIndexOfChar(
                                    valueText, relevantDelimiters[i]);
                            closestDelimiterIndex = Math.min(
                                    currentDelimiterIndex,
                                    closestDelimiterIndex);
                        }

                        if (closestDelimiterIndex == Integer.MAX_VALUE) {
                            int nextBlank = valueText.indexOf(' ');

                            boolean isBlankSeparatorPresent = nextBlank != charNotFound;

                            if (isBlankSeparatorPresent) {
                                // The fallback lands one past the blank, so the blank is counted
                                // in the value end. For example, "ab cd" gives 3, not 2.
                                delimiterIndex = nextBlank + charLen;
                            } else {
                                delimiterIndex = valueText.length();
                            }
                        } else {
                            delimiterIndex = closestDelimiterIndex;
                        }
                    }

                    /**
                     * Returns the int for the index of the next delimiter.
                     * 
                     * @return delimiterIndex int position where next delimiter
                     *         is located
                     */
                    public int getNextDelimiterIndex() {
                        return delimiterIndex;
                    }
                }

                /**
                 * Retrieves the index of the end of the type-specific value
                 * string.
                 * 
                 * @param valueText
                 *            all of or the rest of the option text string
                 *            starting with the value of the option to search
                 * @return next index into the text that represents the value
                 *         string or text after the value
                 */
                abstract int getEndIndex(String valueText);

                /**
                 * Chooses the value parser from the first character of the
                 * value string and returns the index to the end of the value.
                 * 
                 * @param valueText
                 *            current string of text starting with the value of
                 *            the option to be parsed
                 * @return index to next position to parse or end of string
                 */
                public int getValueEndIndex(String valueText) {
                    final int startOfStringindex = 0;
                    int endIndex = startOfStringindex;

                    // Throws StringIndexOutOfBoundsException on empty text. Callers reach this
                    // only when text remains after a delimiter.
                    char currentCharacter = valueText.charAt(startOfStringindex);

                    ValueParseState parseState;

                    // The first character alone selects the value grammar: parenthesized, single
                    // quoted, double quoted, or plain text up to a blank.
                    if (currentCharacter == openParen) {
                        parseState = new ValueParensState();
                    } else {
                        if (currentCharacter == SINGLE_QUOTE) {
                            parseState = new ValueSingleQuoteState();
                        } else {
                            if (currentCharacter == DOUBLE_QUOTE) {
                                parseState = new ValueDoubleQuoteState();
                            } else {
                                parseState = new ValueTextState();
                            }
                        }
                    }

                    endIndex = parseState.getEndIndex(valueText);
                    parseState = null;

                    return endIndex;
                }

                /**
                 * Retrieves the index of the first instance of the character in
                 * the given string. If the character is not found in the
                 * string, then the integer MAX value is returned.
                 * 
                 * @param valueText
                 *            the string to search
                 * @param desiredChar
                 *            value character to find first position of
                 * @return desiredCharIndex returns the next occurrence of the
                 *         desired character value or MAX integer value
                 */
                protected int getIndexOfChar(String valueText, char desiredChar) {
                    int desiredCharIndex = valueText.indexOf(desiredChar);

                    if (desiredCharIndex == charNotFound) {
                        desiredCharIndex = java.lang.Integer.MAX_VALUE;
                    }

                    return desiredCharIndex;
                }

                /**
                 * Returns the text index of the closest delimiter of the list
                 * which are relevant to the value being evaluated.
                 * 
                 * @param optionText
                 *            current option text used to search for next
                 *            relevant delimiters
                 * @param revelantDelimiters
                 *            the valid delimiters allowed and expected
                 * @return delimiterIndex the index where the relevant delimiter
                 *         is located
                 */
                protected int getIndexOfClosestDelimiter(String optionText,
                        char[] revelantDelimiters) {
                    ValueDelimiters nextDelimiter = new ValueDelimiters(
                            optionText, revelantDelimiters);

                    int delimiterIndex = nextDelimiter.getNextDelimiterIndex();
                    nextDelimiter = null;

                    return delimiterIndex;
                }
            }

            /**
             * Subdelegates the parsing for the value if found in parentheses.
             * The entire parenthesized string is parsed, including nested
             * parentheses and quotes. What results is an option string like
             * optionName=(optionValue1 OptionValue2 ...).
             */
            class ValueParensState extends ValueParseState {
                /** Defines this is the parenthesis subdelegate class. */
                ValueParensState() {
                }

                /**
                 * Returns the end index for the closing parenthesis of the open
                 * parenthesis.
                 * 
                 * @param valueText
                 *            current option text used to search for end of
                 *            parentheses string
                 */
                int getEndIndex(String valueText) {
                    final char expectedChar = closeParen;

                    return getEndIndex(expectedChar, valueText);
                }

                /**
                 * Returns the end index which is not necessarily the ending
                 * delimiter, but represents the minimum end of the value.
                 * 
                 * @param expectedChar
                 *            characters determining what any delimiters means
                 * @param valueText
                 *            current option text used to search for end of
                 *            parentheses
                 * @return endIndex index where the end of the value string
                 *         occurs or end of parenthesized descriptor
                 */
                private int getEndIndex(char expectedChar, String valueText) {
                    int endIndex = 0;

                    int parenthesesDelimiterIndex = 0;
                    boolean isStillSearching = true;

                    // skip the opening parenthesis
                    StripLeadingChar tempValue = new StripLeadingChar(valueText,
                            endIndex);
                    valueText = tempValue.getText();
                    endIndex = tempValue.getIndex();
                    tempValue = null;

                    char[] relevantDelimiters = new char[] { openParen,
                            closeParen, SINGLE_QUOTE, DOUBLE_QUOTE };

                    // The loop walks forward over nested parentheses and quoted strings. Each
                    // nested value is skipped as a whole by handing it back to getValueEndIndex,
                    // so a ')' inside quotes or inner parentheses never ends the outer value.
                    while (isStillSearching) {
                        parenthesesDelimiterIndex = getIndexOfClosestDelimiter(
                                valueText, relevantDelimiters);

                        boolean isDelimiterWithinValueText = parenthesesDelimiterIndex < valueText
                                .length();

                        if (isDelimiterWithinValueText) {
                            char foundDelimiterChar = valueText
                                    .charAt(parenthesesDelimiterIndex);

                            // Only the expected closing character ends the search. Any other
                            // delimiter marks the start of a nested value.
                            isStillSearching = foundDelimiterChar != expectedChar;

                            if (isStillSearching) { //assume embedded parens or quotes, change text and search again
                                valueText = valueText
                                        .substring(parenthesesDelimiterIndex);
                                endIndex = endIndex + parenthesesDelimiterIndex;

                                // This recurses through the value-type dispatcher. For example,
                                // "('a)' b)" skips the quoted "'a)'" as one unit before finding
                                // the real closing parenthesis.
                                parenthesesDelimiterIndex = getValueEndIndex(valueText);
                                valueText = valueText
                                        .substring(parenthesesDelimiterIndex);
                                endIndex = endIndex + parenthesesDelimiterIndex;
                            } else { //it is closing paren
                                // The closing parenthesis belongs to the value, so its one
                                // character is added to the index. For example, "(a b)" yields an
                                // end index of 5, the full text length.
                                if (expectedChar != BLANK_SPACE) {
                                    // count closing parens as part of index
                                    parenthesesDelimiterIndex = parenthesesDelimiterIndex
                                            + charLen;
                                }
                            }
                        } else { //no more delimiters
                            // With no closing parenthesis, the end index stops at the last
                            // delimiter position found. This is the text length when nothing
                            // remains.
                            isStillSearching = false;
                        }
                    }

                    // endIndex already includes the one character stripped for the opening
                    // parenthesis.
                    endIndex = endIndex + parenthesesDelimiterIndex;

                    return endIndex;
                }

            }

            /**
             * Abstraction which supports value parsing that might have a
             * mixture of opposing quotes within the quoted text.
             */
            abstract class ValueQuotesState extends ValueParseState {
                /** Intializes quotation subdelegates. */
                ValueQuotesState() {
                }

                /**
                 * Returns the end index for the closing quote of the the single
                 * or double quote. Any embedded opposing quotes are skipped.
                 * 
                 * @param requiredDelimiter
                 *            the primary string terminator this state is
                 *            expecting
                 * @param possibleDelimiter
                 *            the secondary string terminator this state is
                 *            expecting due to quoted characters
                 * @param valueText
                 *            current option text used to search for string
                 *            ending quote
                 * @return last index to search for strings ending delimiter
                 */
                protected int getEndIndex(char requiredDelimiter,
                        char possibleDelimiter, String valueText) {
                    int endIndex = 0;

                    int currentIndex = 0;
                    boolean isStillSearching = true;

                    StripLeadingChar tempValue = new StripLeadingChar(
                            valueText, endIndex);

                    valueText = tempValue.getText();
                    endIndex = tempValue.getIndex();
                    tempValue = null;

                    // search through the string buffer to find the closing
                    // delimiter
                    do {
                        if (currentIndex > 0) {
                            // skip past the embedded quoted text
                            valueText = valueText.substring(currentIndex);
                            currentIndex = 0;
                        }

                        int nextRequiredCharIndex = getIndexOfChar(valueText,
                                requiredDelimiter);
                        int nextPossibleCharindex = getIndexOfChar(valueText,
                                possibleDelimiter);

                        // An opposing quote before the next matching quote starts an embedded
                        // quoted run. That run is skipped whole so its characters cannot close
                        // this value. getIndexOfChar returns Integer.MAX_VALUE for an absent
                        // quote, so the comparison works when either quote is missing.
                        boolean isEmbeddedQuotes = nextPossibleCharindex < nextRequiredCharIndex;

                        if (isEmbeddedQuotes) {
                            // The text is advanced to the opposing quote, and the nested quoted
                            // string is measured from there by the dispatcher.
                            currentIndex = nextPossibleCharindex;
                            endIndex = endIndex + currentIndex;

                            valueText = valueText.substring(currentIndex);
                            currentIndex = getValueEndIndex(valueText);

                            endIndex = endIndex + currentIndex;
                        } else {
                            int endingDelimiter = 0;
                            final int noDelimiterPresent = 0;
                            final int delimiterPresent = 1;

                            int valueTextLen = valueText.length();

                            // With no closing quote, the value runs to the end of the remaining
                            // text.
                            if (nextRequiredCharIndex == Integer.MAX_VALUE) {
                                // use last index
                                nextRequiredCharIndex = valueTextLen;
                            } else {
                                // Inside this branch a closing quote was found, so the text cannot
                                // be empty. endingDelimiter is therefore always 1 here, which adds
                                // the closing quote to the length.
                                boolean isEndOfText = valueTextLen == 0;
                                if (isEndOfText) {
                                    endingDelimiter = noDelimiterPresent;
                                } else {
                                    endingDelimiter = delimiterPresent;
                                }
                            }

                            // For example, with "\"ab\" x", the opening quote is stripped
                            // (endIndex 1) and the closing quote is found at index 2. The result
                            // is 1 + 2 + 0 + 1 = 4, which covers "\"ab\"".
                            endIndex = endIndex + nextRequiredCharIndex
                                    + currentIndex + endingDelimiter; // delimiter

                            isStillSearching = false;
                        }

                    } while (isStillSearching);

                    return endIndex;
                }
            }

            /**
             * Subdelegates the parse of a value string for the single quote
             * value.
             */
            class ValueSingleQuoteState extends ValueQuotesState {
                /**
                 * Defines this subdelegate state
                 **/
                ValueSingleQuoteState() {
                }

                /**
                 * Returns the end index of the open single quote. Any
                 * double-quoted text within the string is bypassed.
                 * 
                 * @param valueText
                 *            current option text used to search for end of the
                 *            the quoted string
                 * @return last index to search for strings ending delimiter
                 */
                int getEndIndex(String valueText) {
                    final char requiredDelimiter = SINGLE_QUOTE;
                    final char possibleDelimiter = DOUBLE_QUOTE;

                    return getEndIndex(requiredDelimiter, possibleDelimiter,
                            valueText);
                }

            }

            /**
             * Subdelegates the parse of a value string for the double quote
             * value.
             */
            class ValueDoubleQuoteState extends ValueQuotesState {
            	/**
                 * Defines this subdelegate state
                 **/
                ValueDoubleQuoteState() {
                }

                /**
                 * Returns the end index of the open double quote. Any
                 * single-quoted text within the string is bypassed.
                 * 
                 * @param valueText
                 *            current option text used to search for end of the
                 *            the quoted string
                 * @return last index to search for strings ending delimiter
                 */
                int getEndIndex(String valueText) {
                    final char requiredDelimiter = DOUBLE_QUOTE;
                    final char possibleDelimiter = SINGLE_QUOTE;

                    return getEndIndex(requiredDelimiter, possibleDelimiter,
                            valueText);
                }

            }

            /**
             * The subdelegate to take a plain text value for an option. The
             * value ends at the next blank.
             */
            class ValueTextState extends ValueParseState {
                /**
                 * Defines this subdelegate state
                 **/
                ValueTextState() {
                }

                /**
                 * Returns the end index for any closing blank which delimits
                 * an option value from the next option name.
                 * 
                 * @param valueText
                 *            current option text used to search for end of the
                 *            value string
                 * @return last index to search for strings ending delimiter
                 */
                int getEndIndex(String valueText) {
                    final char expectedChar = BLANK_SPACE;

                    return getEndIndex(expectedChar, valueText);
                }

                /**
                 * Returns the end index for any closing blank of the value
                 * string. Only the blank space is searched for, any quotes or
                 * equal signs are part of the string value for this option.
                 * 
                 * @param expectedChar
                 *            The character in the string to end the string
                 * @param valueText
                 *            current option text used to search for end of the
                 *            the string
                 * @return last index to search for blank delimiter
                 */
                private int getEndIndex(char expectedChar, String valueText) {
                    final char[] relevantDelimiters = new char[] { expectedChar };

                    int nextOptionIndex = getIndexOfClosestDelimiter(
                            valueText, relevantDelimiters);

                    return nextOptionIndex;
                }

            }

            /**
             * Used to determine the parse state.
             */
            class ValueUndeterminedState extends ValueParseState {
                /**
                 * Defines this subdelegate state
                 **/
                ValueUndeterminedState() {
                }

                /**
                 * Returns the end index of a value of any type.
                 * 
                 * @param valueText
                 *            current option text starting with the value
                 * @return the end index of the value
                 */
                int getEndIndex(String valueText) {
                    return getValueEndIndex(valueText);
                }
            }

            /**
             * Class to tokenize free form options text.
             * <p>
             * This class defines an instance of the state pattern, through which
             * the free form options text is parsed. The client (i.e. the free form
             * options text) holds a reference to the next parse state, which is set
             * by the states themselves.
             */
            class FreeFormatOptionsText {
                /** The free form format text from which tokens will be parsed. */
                private String freeFormatText;
                /** Current index into the options text that will be taken as a token. */
                private int currentIndex;
                /** The current parse state. */
                private OptionParseState parseState;
                /** Defines the last index of the text. */
                private int maxIndex;

                /** Reference to the option name parse state. */
                private final OptionNameState optionNameState = new OptionNameState();
                /** Reference to the option delimiter parse state. */
                private final OptionDelimiterState optionDelimiterState = new OptionDelimiterState();
                /** Reference to the option value parse state. */
                private final OptionValueState optionValueState = new OptionValueState();
                /** Reference to the close of the options token state. */
                private final OptionsFinishedState optionsFinishedState = new OptionsFinishedState();

                /**
                 * Constructor.
                 * 
                 * @param optionsText
                 *            the free format text
                 */
                protected FreeFormatOptionsText(String optionsText) {
                    currentIndex = 0;
                    maxIndex = optionsText.length();
                    freeFormatText = optionsText;
                    parseState = optionNameState;
                }

                /**
                 * Gets the next token within the free form text and defines the
                 * attributes of the sas library option in which the properties
                 * consist of the option name, delimiter, and the value.
                 * 
                 * @param currentOption
                 *            the sas library option which is to be created by this
                 *            method.
                 */
                protected void getToken(SasLibnameOption currentOption) {
                    parseState.getToken(this, currentOption, optionNameState,
                            optionDelimiterState, optionValueState,
                            optionsFinishedState);
                }

                /**
                 * Updates the current index into the options string as tokens are
                 * parsed from this string.
                 * 
                 * @param index
                 *            the number of characters read from the currently
                 *            indexed offset
                 */
                protected void updateCurrentIndex(int index) {
                    currentIndex += index;
                    // The check runs only when assertions are enabled. Otherwise an index past the
                    // end would surface later from substring.
                    assert (currentIndex <= maxIndex) : "Exceeded max index: "
                            + currentIndex;
                }

                /**
                 * Obtains the current index to the option parsed.
                 * 
                 * @return the current index
                 */
                protected int getCurrentIndex() {
                    return currentIndex;
                }

                /**
                 * Access to the text following the current index.
                 * 
                 * @return this is the text of the remaining options at the current
                 *         index
                 */
                protected String getCurrentOptionsText() {
                    return freeFormatText.substring(currentIndex);
                }

                /**
                 * Indicates whether or not the option name is being parsed.
                 * 
                 * @return true, indicates parsing the option name; otherwise,
                 *         false
                 */
                protected boolean isParsingName() {
                    // States are compared by identity. Each text holds one instance per state,
                    // created with it.
                    if (parseState == optionNameState) {
                        return true;
                    } else {
                        return false;
                    }
                }

                /**
                 * Indicates whether or not the delimiter, =, is being parsed.
                 * 
                 * @return true, indicates parsing the delimiter; otherwise, false
                 */
                protected boolean isParsingDelimiter() {
                    if (parseState == optionDelimiterState) {
                        return true;
                    } else {
                        return false;
                    }
                }

                /**
                 * Indicates whether or not the parsing is finished.
                 * 
                 * @return true, indicates the parsing is finished; otherwise, false
                 */
                protected boolean isParsingFinished() {
                    if (parseState == optionsFinishedState) {
                        return true;
                    } else {
                        return false;
                    }
                }

                /**
                 * Sets the next state in the state sequence.
                 * 
                 * @param nextParseState
                 *            the next parse state
                 */
                protected void setNextState(OptionParseState nextParseState) {
                    parseState = nextParseState;
                }

                /**
                 * Skips blanks and updates the current index version of the
                 * options. This increases the current index to the text.
                 */
                protected void ignoreBlanks() {
                    int blanksCount = 0;

                    String optionText = getCurrentOptionsText();
                    boolean isMoreOptionsTextString = optionText.length() != 0;

                    if (isMoreOptionsTextString) {
                        boolean isBlank;

                        // Stops at the first non-blank. Text made only of blanks would run past
                        // its end and throw StringIndexOutOfBoundsException. The tokenizer trims
                        // its input and only calls this after consuming a token.
                        do {
                            char currentChar = optionText.charAt(blanksCount);

                            isBlank = currentChar == BLANK_SPACE;

                            if (isBlank) {
                                ++blanksCount;
                            }
                        } while (isBlank);
                    }

                    // skip over any blanks
                    if (blanksCount > 0) {
                        updateCurrentIndex(blanksCount);
                    }
                }

                /**
                 * Checks to see if text remains after the current index.
                 * 
                 * @return true if text remains; otherwise, false
                 */
                protected boolean isRemainingText() {
                    if (freeFormatText.length() > currentIndex) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            /**
             * The state that takes the option name from the options text.
             */
            class OptionNameState extends OptionParseState {
                /**
                 * Declares the class that executes the option name state.
                 */
                OptionNameState() {
                }

                /**
                 * Takes the name of a free form option.
                 * 
                 * @param freeFormatOptions
                 *            the free format option text
                 * @param sasOption
                 *            the current sas library option
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 */
                protected void getToken(FreeFormatOptionsText freeFormatOptions,
                        SasLibnameOption sasOption,
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState) {
                    final int startOfStringindex = 0;

                    String options = freeFormatOptions.getCurrentOptionsText();

                    int endOfNameIndex = getEndOfNameIndex(options);

                    freeFormatOptions.updateCurrentIndex(endOfNameIndex);

                    // skip over any blanks
                    freeFormatOptions.ignoreBlanks();

                    freeFormatOptions.setNextState(nextState(optionNameState,
                            optionDelimiterState, optionValueState,
                            optionsFinishedState, freeFormatOptions));

                    String optionName = options.substring(startOfStringindex,
                            endOfNameIndex);
                    sasOption.setName(optionName);
                }

                /**
                 * Determines the next state and returns it.
                 * <p>
                 * A name is followed by the delimiter state, or by the finished
                 * state if the text is exhausted.
                 * 
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 * @param freeFormatOptions
                 *            text to be parsed
                 */
                protected OptionParseState nextState(
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState,
                        FreeFormatOptionsText freeFormatOptions) {
                    OptionParseState optionState = null;

                    if (freeFormatOptions.isRemainingText()) {
                        optionState = optionDelimiterState;
                    } else {
                        optionState = optionsFinishedState;
                    }

                    return optionState;
                }

                /**
                 * Returns the index of the end of the name: the first blank or
                 * equal sign, or the text length if neither is found.
                 * 
                 * @param text
                 *            the text string to parse for the end of the next name
                 *            token
                 * @return the index into the given string indicating where the name
                 *         delimiter is located or input string length
                 */
                private int getEndOfNameIndex(String text) {
                    final int startOfStringindex = 0;

                    int blankIndex = text.indexOf(BLANK_SPACE, startOfStringindex);

                    int delimiterIndex = text.indexOf(delimiter, startOfStringindex);
                    boolean isDelimiterFound = delimiterIndex != charNotFound;

                    if (!isDelimiterFound) {
                        delimiterIndex = java.lang.Integer.MAX_VALUE;
                    }

                    boolean isBlankFound = blankIndex != charNotFound;

                    if (!isBlankFound) {
                        blankIndex = java.lang.Integer.MAX_VALUE;
                    }

                    final boolean compareCharBlanks = isBlankFound || isDelimiterFound;

                    int endOfNameIndex;
                    if (!compareCharBlanks) {
                        // no delimiter or blank found, so use entire name field
                        endOfNameIndex = text.length();
                    } else {
                        // A name ends at the first blank or '=', whichever comes first. For
                        // example, "DSN=x" gives 3 and "NOPROMPT DSN=x" gives 8.
                        endOfNameIndex = Math.min(blankIndex, delimiterIndex);
                    }

                    return endOfNameIndex;
                }
            }

            /**
             * Class to take the delimiter from the options text. The delimiter is
             * an equal sign.
             */
            class OptionDelimiterState extends OptionParseState {
                /** Set to indicate a name/delimiter/value combination. */
                private boolean isDelimiterFound;

                /** Class entry for the delimiter parse state */
                OptionDelimiterState() {
                }

                /**
                 * Retrieves the delimiter based on the current index.
                 * 
                 * @param freeFormatOptions
                 *            the free format option text
                 * @param sasOption
                 *            the current sas library option
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 */
                protected void getToken(FreeFormatOptionsText freeFormatOptions,
                        SasLibnameOption sasOption,
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState) {
                    final int startOfStringindex = 0;

                    String options = freeFormatOptions.getCurrentOptionsText();

                    if (options.length() > 0) {
                        char nextCharacter = options.charAt(startOfStringindex);
                        // Only '=' as the very next character after the name and any blanks makes
                        // this a name/value pair. Anything else means the name was a bare flag
                        // option.
                        isDelimiterFound = nextCharacter == delimiter;
                    } else {
                        isDelimiterFound = false;
                    }

                    if (isDelimiterFound) {
                        final int charLength = 1;

                        freeFormatOptions.updateCurrentIndex(charLength);

                        final String delimiterString = Character
                                .toString(delimiter);

                        sasOption.setDelimiter(delimiterString);
                    } else { // must have been simple text
                        // A bare option has null delimiter and value, so getSasLibnameOption emits
                        // the name alone.
                        final String noDelimiterString = null;
                        sasOption.setDelimiter(noDelimiterString);

                        final String noValueString = null;
                        sasOption.setValue(noValueString);
                    }

                    // skip over any blanks
                    freeFormatOptions.ignoreBlanks();

                    freeFormatOptions.setNextState(nextState(optionNameState,
                            optionDelimiterState, optionValueState,
                            optionsFinishedState, freeFormatOptions));
                }

                /**
                 * Determines the next state and returns it. This state can only be
                 * followed by an option value string or an option name string
                 * 
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 * @param freeFormatOptions
                 *            text to be parsed
                 */
                protected OptionParseState nextState(
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState,
                        FreeFormatOptionsText freeFormatOptions) {
                    OptionParseState optionState = null;

                    if (freeFormatOptions.isRemainingText()) {
                        // After a bare name, the next token is parsed as a new name, not as a
                        // value.
                        if (isDelimiterFound) {
                            optionState = optionValueState;
                        } else {
                            optionState = optionNameState;
                        }
                    } else {
                        optionState = optionsFinishedState;
                    }

                    return optionState;
                }
            }

            /**
             * Class for the end of the options text. This only sets the
             * finished state.
             */
            class OptionsFinishedState extends OptionParseState {
                /** Class entry for the end of string parse state */
                OptionsFinishedState() {
                }

                /**
                 * Empty method call which indicates the options text is finished.
                 * 
                 * @param freeFormatOptions
                 *            the free format option text
                 * @param sasOption
                 *            the current sas library option
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 */
                protected void getToken(FreeFormatOptionsText freeFormatOptions,
                        SasLibnameOption sasOption,
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState) {
                    // no op
                }

                /**
                 * Provides the parsing done state.
                 * 
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 * @param freeFormatOptions
                 *            text to be parsed
                 */
                protected OptionParseState nextState(
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState,
                        FreeFormatOptionsText freeFormatOptions) {
                    OptionParseState optionState = optionsFinishedState;

                    return optionState;
                }
            }

            /**
             * Class to take the option value of the options text. The value
             * includes any quote or parenthesis characters.
             */
            class OptionValueState extends OptionParseState {

                /** Class entry for the value parse state */
                OptionValueState() {
                }

                /**
                 * Retrieves the option's value. The current index must already be
                 * positioned beyond the delimiter.
                 * 
                 * @param freeFormatOptions
                 *            the free format option text
                 * @param sasOption
                 *            the current sas library option
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 */
                protected void getToken(FreeFormatOptionsText freeFormatOptions,
                        SasLibnameOption sasOption,
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState) {
                    final int beginIndex = 0;

                    String options = freeFormatOptions.getCurrentOptionsText();

                    // pass in the free format text which starts with a value
                    ValueParseState parseState = new ValueUndeterminedState();

                    int endOfValueIndex = parseState.getEndIndex(options);

                    // text directly following a quoted value belongs to the value
                    endOfValueIndex = verifyEndOfValue(options,
                            endOfValueIndex);

                    freeFormatOptions.updateCurrentIndex(endOfValueIndex);

                    // skip over any blanks
                    freeFormatOptions.ignoreBlanks();

                    freeFormatOptions.setNextState(nextState(optionNameState,
                            optionDelimiterState, optionValueState,
                            optionsFinishedState, freeFormatOptions));

                    // The value keeps its quotes and parentheses exactly as written, so it is
                    // echoed unchanged into the LIBNAME text.
                    String valueString = options.substring(beginIndex,
                            endOfValueIndex);
                    sasOption.setValue(valueString);
                }

                /**
                 * If the value found is not followed by a blank or the end of
                 * the text, the value is extended to the next blank or the end
                 * of the text.
                 * 
                 * @param options
                 *            current state of text
                 * @param endOfValueIndex
                 *            index represented the end of the value found
                 * @return the verified end of the value
                 */
                private int verifyEndOfValue(String options, int endOfValueIndex) {
                    int remainingTextLen = options.length();

                    boolean isEndOfOptionText = endOfValueIndex == remainingTextLen;

                    if (!isEndOfOptionText) {
                        // If the end index already sits on a blank, it is kept. The blank is then
                        // skipped by ignoreBlanks rather than becoming part of the value.
                        char currentChar = options.charAt(endOfValueIndex);

                        boolean isLastCharABlank = currentChar == BLANK_SPACE;

                        if (!isLastCharABlank) {
                            int nextBlank = options.indexOf(BLANK_SPACE,
                                    endOfValueIndex);

                            if (nextBlank == charNotFound) {
                                endOfValueIndex = options.length();
                            } else {
                                endOfValueIndex = nextBlank;
                            }
                        }
                    }
                    
                    return endOfValueIndex;
                }

                /**
                 * Determines the next state and returns it.<br>
                 * <br>
                 * This state can only have more name/option combinations or if the
                 * string text is fully exhausted, the finished state.<br>
                 * 
                 * @param optionNameState
                 *            option name parse state
                 * @param optionDelimiterState
                 *            option delimiter parse state
                 * @param optionValueState
                 *            option value parse state
                 * @param optionsFinishedState
                 *            option finished parse state
                 * @param freeFormatOptions
                 *            text to be parsed
                 */
                protected OptionParseState nextState(
                        OptionNameState optionNameState,
                        OptionDelimiterState optionDelimiterState,
                        OptionValueState optionValueState,
                        OptionsFinishedState optionsFinishedState,
                        FreeFormatOptionsText freeFormatOptions) {
                    OptionParseState optionState = null;

                    if (freeFormatOptions.isRemainingText()) {
                        optionState = optionNameState;
                    } else {
                        optionState = optionsFinishedState;
                    }

                    return optionState;
                }
            }

            /**
             * Generates the options of a pass through library: the portable
             * and the engine specific options of the library and its
             * connection, the credentials and, if supported, the schema.
             * 
             * @param iMeta
             *            the SAS library used for the connection
             * @param iDbms
             *            the associated connection
             * @param isUserNameToBeQuoted
             *            indicates if there is need to add extra quotes to username
             * @param specificOptions
             *            specified options
             * 
             * @return optionsString options, delimiters, and values
             */
            protected String genPassThruOptionsString(SASLibrary iMeta,
                    SASClientConnection iDbms, boolean isUserNameToBeQuoted,
                    final String[] specificOptions) throws MdException,
                    java.rmi.RemoteException {
                AssociationList iMetaProperties = iMeta.getProperties();

                AssociationList iDbmsProperties;
                if (iDbms != null) {
                    iDbmsProperties = iDbms.getProperties();
                } else {
                    iDbmsProperties = null;
                }
                boolean isDbmsPropertiesAvailable = iDbmsProperties != null;

                StringBuilder optionsString = new StringBuilder();
                ArrayList<SasLibnameOption> tokenizedSasOptions = null; // tokenized on request

                // The order is fixed: portable options from the library, then from the connection,
                // then the engine-specific options from each, then credentials, then schema. A
                // property matching in both lists is emitted twice.
                optionsString.append(getConnectionProperties(iMetaProperties,
                        portableOptions, tokenizedSasOptions));

                if (isDbmsPropertiesAvailable) { // the library may have no
                    // connection
                    optionsString.append(getConnectionProperties(iDbmsProperties,
                            portableOptions, tokenizedSasOptions));
                }

                optionsString.append(getConnectionProperties(iMetaProperties,
                        specificOptions, tokenizedSasOptions));

                if (isDbmsPropertiesAvailable) { // the library may have no
                    // connection
                    optionsString.append(getConnectionProperties(iDbmsProperties,
                            specificOptions, tokenizedSasOptions));
                }

                optionsString.append(addCredentials(iMeta, isUserNameToBeQuoted));

                if (isSchemaOptionSupported(specificOptions)) {
                    // Throws MdException when the library has no using packages. The schema option
                    // is added only when the first package is a DatabaseSchema.
                    DeployedDataPackage iPkg = getDeployedDataPackage(iMeta);
                    DatabaseSchema iSchema = getSchema(iPkg);
                    // Pass-through engines never use the SPDS rule that always quotes the schema.
                    boolean isSpdsEngine = false;
                    optionsString.append(getSchemaOption(isSpdsEngine, iSchema));
                }
                return optionsString.toString();
            }

            /**
             * Checks whether SCHEMA is one of the engine specific options.
             * 
             * @param specificOptions
             *            the engine specific options
             * @return true if SCHEMA is supported; otherwise, false
             */
            private boolean isSchemaOptionSupported(String[] specificOptions) {
                String schemaOption = "SCHEMA";
                boolean isSupported = false;

                for (String specificOption : specificOptions) {
                    if (schemaOption.equalsIgnoreCase(specificOption)) {
                        isSupported = true;
                        break;
                    }
                }
                return isSupported;
            }
        }

        /**
         * Subdelegate for DB2 connection options. This class subfacets
         * out the DB2 specific connection options and invokes the
         * connection methods.
         */
        private final class Db2Connection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "AUTOCOMMIT",
                    "CURSOR_TYPE", "CURSOR", "QUERY_TIMEOUT", "READBUFF",
                    "ROWSET", "ROWSET_SIZE", "READ_ISOLATION_LEVEL", "RIL",
                    "DATASRC", "DSN", "DATABASE", "COMPLETE", "NOPROMPT",
                    "PROMPT", "REQUIRED", "SSID", "SERVER", "LOCATION",
                    "AUTHID", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private Db2Connection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Aster connection options. This class subfacets out
         * the Aster specific connection options and invokes the connection
         * methods.
         */
        private final class AsterConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER",
                    "ENGINENAME", "DATABASE", "DB", "PORT", "SERVICE",
                    "SERVICE_NAME", "DSN", "DS", "DATASRC", "NOPROMPT",
                    "PROMPT", "REQUIRED", "AUTHDOMAIN", "AUTOCOMMIT",
                    "DBSASLABEL", "IGNORE_READ_ONLY_COLUMNS",
                    "IGNORE_READONLY", "INSERTBUFF", "QUERY_TIMEOUT",
                    "TIMEOUT", "READBUFF", "ROWSET", "ROWSET_SIZE",
                    "STRINGDATES", "STRDATES", "TRACE", "TRACEFILE",
                    "USE_ODBC_CL", "UTILCONN_TRANSIENT", "DBPROMPT" };

            /**
             * Constructor
             */
            private AsterConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             *
             * @param iMeta
             *            SASLibrary instance
             * @param iDbms
             *            Connection instance
             *
             * @throws MdException
             *             if any other metadata extraction fails
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for NetezzaConnection connection options. This class
         * subfacets out the NetezzaConnection specific connection options and
         * invokes the connection methods.
         */
        private final class NetezzaConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER",
                    "DATABASE", "DB", "PORT", "READ_ONLY", "READONLY", "DSN",
                    "DS", "DATASRC", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private NetezzaConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Neoview connection options. This class subfacets out
         * the Neoview specific connection options and invokes the connection
         * methods.
         */
        private final class NeoviewConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER", "SCHEMA",
                    "OWNER", "PORT", "SERVICE", "SERVICE_NAME", "DSN", "DS",
                    "DATASRC", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private NeoviewConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string. Without a DSN the schema option is added.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                // The schema is added only without a DSN property. A DSN names the data source on
                // its own.
                if (!isDNSOptionPresent(iDbms)) {
                    // connectionOptions is a field, so it accumulates across calls. Each
                    // ConnectionString instance is meant for one call, and getEngineSpecifics
                    // creates a new one every time.
                    connectionOptions.append(addSchemaOption(iMeta));
                }
                boolean isUserNameToBeQuoted = true;
                connectionOptions.append(genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions));
                return connectionOptions.toString();
            }
        }

        /**
         * Subdelegate for MySqlConnection connection options. This class
         * subfacets out the MySqlConnection specific connection options and
         * invokes the connection methods.
         */
        private final class MySqlConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "DATABASE", "DB",
                    "SERVER", "HOST", "PORT", "MYSQL_PORT", "RESULTS",
                    "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private MySqlConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }

        }

        /**
         * Subdelegate for Informix connection options. This class subfacets out
         * the Informix specific connection options and invokes the connection
         * methods.
         */
        private final class InformixConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER",
                    "AUTOCOMMIT", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private InformixConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Greenplum connection options. This class subfacets
         * out the Greenplum specific connection options and invokes the
         * connection methods.
         */
        private final class GreenplumConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER",
                    "DATABASE", "DB", "PORT", "SERVICE", "SERVICE_NAME", "DSN",
                    "DS", "DATASRC", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private GreenplumConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Sybase connection options. This class subfacets out
         * the Sybase specific connection options and invokes the connection
         * methods.
         */
        private final class SybaseConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "DATABASE", "DB",
                    "SERVER", "INTERFACE", "INTRF", "INTERF", "SYBBUFSZ",
                    "READ_BUFFER", "BUFFSIZE", "READBUFF", "SYBUFFER",
                    "MAX_CONNECTS", "PACKETSIZE", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private SybaseConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for SybaseIq connection options. This class subfacets out
         * the SybaseIq specific connection options and invokes the connection
         * methods.
         */
        private final class SybaseIqConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "HOST", "HOSTNAME",
                    "SERVER", "ENGINENAME", "DATABASE", "DB", "PORT",
                    "SERVICE", "SERVICE_NAME", "DSN", "DATASRC", "DS",
                    "AUTOSTOP", "IN", "CREATE_IN", "READ_ISOLATION_LEVEL",
                    "RIL", "UPDATE_ISOLATION_LEVEL", "UIL", "AUTOCOMMIT",
                    "READBUFF", "ROWSET", "ROWSET_SIZE", "STRINGDATES",
                    "STRDATES", "QUERY_TIMEOUT", "TIMEOUT", "TRACE",
                    "TRACEFILE", "UPDATE_MULT_ROWS", "DELETE_MULT_ROWS",
                    "CURSOR_TYPE", "CURSOR", "KEYSET_SIZE", "KEYSET",
                    "INSERT_SQL", "UPDATE_SQL", "IGNORE_READ_ONLY_COLUMNS",
                    "IGNORE_READONLY", "LOGIN_TIMEOUT", "CONNECT_OPTIONS",
                    "CONOPTS", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private SybaseIqConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Teradata connection options. This class subfacets out
         * the Teradata specific connection options and invokes the connection
         * methods.
         */
        private final class TeradataConnection extends ConnectionString {
            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "SLEEP",
                    "TENACITY", "DBSLICEPARM", "FASTEXPORT", "SESSIONS",
                    "OVERRIDE_RESP_LEN", "MODE", "ACCOUNT", "TDPID", "SERVER",
                    "DATABASE", "DB", "DATABASE_QUOTED", "QUERY_BAND",
                    "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private TeradataConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for SQLServer connection options. This class subfacets
         * out the SQLServer specific connection options and invokes the
         * connection methods.
         */
        private final class SqlServerConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "AUTOCOMMIT",
                    "CURSOR_TYPE", "KEYSET_SIZE", "QUERY_TIMEOUT", "READBUFF",
                    "READ_ISOLATION_LEVEL", "TRACE", "TRACEFILE",
                    "USE_ODBC_CL", "DATASRC", "COMPLETE", "NOPROMPT", "PROMPT",
                    "REQUIRED", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private SqlServerConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for OleDb connection options. This class subfacets out
         * the OleDb specific connection options and invokes the connection
         * methods.
         */
        private final class OleDbConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "AUTOCOMMIT",
                    "CELLPROP", "COMMAND_TIMEOUT", "TIMEOUT", "CURSOR_TYPE",
                    "CURSOR", "QUALIFY_ROWS", "QUALIFY",
                    "READ_ISOLATION_LEVEL", "RIL", "READBUFF", "ROWSET",
                    "ROWSET_SIZE", "STRINGDATES", "STRDATES", "DATASOURCE",
                    "DS", "DSN", "PROPERTIES", "PROPS", "PROP", "PROVIDER",
                    "PROV", "PROVIDER_STRING", "PROV_STRING",
                    "EXTENDEDPROPERTIES", "EXTENDED_PROPERTIES", "EXPROPS",
                    "OLEDB_SERVICES", "SERVICES", "PROMPT", "UDL_FILE", "UDL",
                    "INIT_STRING", "INIT", "COMPLETE", "REQUIRED",
                    "AUTHDOMAIN", "DELETE_MULT_ROWS",
                    "IGNORE_READ_ONLY_COLUMNS", "IGNORE_READONLY",
                    "IGNORE_READ_ONLY", "INSERT_SQL", "INSERT_ICOMMAND",
                    "QUALIFIER", "QUOTE_CHAR", "SCHEMA", "OWNER",
                    "UPDATE_ISOLATION_LEVEL", "UIL", "UPDATE_MULT_ROWS",
                    "UTILCONN_TRANSIENT" };

            /**
             * Constructor
             */
            private OleDbConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Oracle connection options. This class subfacets out
         * the Oracle specific connection options and invokes the connection
         * methods.
         */
        private final class OracleConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "BUFFSIZE",
                    "READBUFF", "BUFF", "PRESERVE_COMMENTS", "PATH",
                    "OR_ENABLE_INTERRUPT", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private OracleConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for a table server connection options. This class is
         * similar to ODBC in the connection strings except that it also adds
         * the "SERVER" and "PORT" (or "TSID") options of the table server
         * connection.
         */
        private final class TableServerConnection extends OdbcConnection {

            /**
             * Constructor
             */
            private TableServerConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string, followed by the table server options.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = true;
                // The ODBC options come first, then the table server SERVER/PORT or TSID options.
                connectionOptions.append(genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions));
                // add the server and port
                if (iDbms != null) {
                    connectionOptions.append(processTableConnectionProperties(
                            iDbms, iMeta));
                }
                return connectionOptions.toString();
            }
        }

        /**
         * Subdelegate for Odbc connection options. This class subfacets out the
         * Odbc specific connection options and invokes the connection methods.
         */
        private class OdbcConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "AUTOCOMMIT",
                    "CURSOR_TYPE", "CURSOR", "KEYSET_SIZE", "KEYSET",
                    "QUERY_TIMEOUT", "READBUFF", "ROWSET", "ROWSET_SIZE",
                    "READ_ISOLATION_LEVEL", "RIL", "TRACE", "TRACEFILE",
                    "USE_ODBC_CL", "UTILCONN_TRANSIENT", "DATASRC", "DSN",
                    "COMPLETE", "NOPROMPT", "PROMPT", "REQUIRED",
                    "AUTHDOMAIN", "DBPROMPT", "DEFER", "DELETE_MULT_ROWS",
                    "IGNORE_READ_ONLY_COLUMNS", "IGNORE_READONLY",
                    "INSERT_SQL", "INSERTBUFF", "LOGIN_TIMEOUT", "QUOTE_CHAR",
                    "READ_LOCK_TYPE", "STRINGDATES",
                    "UPDATE_ISOLATION_LEVEL", "UPDATE_LOCK_TYPE",
                    "UPDATE_MULT_ROWS", "UPDATE_SQL", "DBPROMPT" };

            /**
             * Constructor
             */
            private OdbcConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = true;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Excel connection options. This class subfacets out
         * the Excel specific connection options and invokes the connection
         * methods.
         */
        private final class ExcelConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "INIT", "PATH",
                    "PROMPT", "UDL", "UDL_FILE", "AUTOCOMMIT",
                    "COMMAND_TIMEOUT", "TIMEOUT", "DBENCODING", "MSENGINE",
                    "STRINGDATES", "STRDATES", "USE_DATETYPE", "USEDATE",
                    "INSERT_SQL", "SCAN_TEXTSIZE", "SCAN_TIMETYPE",
                    "SQL_COMMAND", "UNICODE", "DBPROMPT" };

            /**
             * Constructor
             */
            private ExcelConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = true;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Access connection options. This class subfacets out
         * the Access specific connection options and invokes the connection
         * methods.
         */
        private final class AccessConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "INIT", "PATH",
                    "PROMPT", "UDL", "UDL_FILE", "AUTOCOMMIT",
                    "COMMAND_TIMEOUT", "TIMEOUT", "DBENCODING", "MSENGINE",
                    "STRINGDATES", "STRDATES", "USE_DATETYPE", "USEDATE",
                    "DBPASSWORD", "DBSYSFILE", "INSERT_SQL", "SCAN_TEXTSIZE",
                    "SCAN_TIMETYPE", "SQL_COMMAND", "UNICODE", "DBPROMPT",
                    "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private AccessConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = true;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for PCFiles connection options. This class subfacets out
         * the PCFiles specific connection options and invokes the connection
         * methods.
         */
        private final class PcFilesConnection extends ConnectionString {
            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "DSN",
                    "DATASRC", "DS", "DATABASE", "DB", "CONNECT_STRING",
                    "CONNECTSTR", "NOPROMPT", "PATH", "PORT", "SERVICE",
                    "SERVICE_NAME", "SERVER", "DBSYSFILE", "SYSTEMDB",
                    "MSENGINE", "MSDE", "VERSION", "VER", "READBUFF",
                    "ROWSET_SIZE", "ROWSET", "STRINGDATES", "STRDATES",
                    "SERVERUSER", "SERVERUID", "SERVERPASS", "SERVERPASSWORD",
                    "SERVERPW", "SERVERPWD", "SSPI", "IN", "CREATE_IN",
                    "READ_ISOLATION_LEVEL", "RIL", "UPDATE_ISOLATION_LEVEL",
                    "UIL", "DUMMY_CONNECT", "INSERTBUFF", "QUERY_TIMEOUT",
                    "TIMEOUT", "TRACE", "TRACEFILE", "UPDATE_MULT_ROWS",
                    "DELETE_MULT_ROWS", "QUOTE_CHAR", "KEYSET_SIZE", "KEYSET",
                    "USE_ODBC_CL", "INSERT_SQL", "UPDATE_SQL", "TYPE",
                    "IGNORE_READ_ONLY_COLUMNS",
                    "IGNORE_READONLY", "UNICODE_CONNECTION", "UNICODE",
                    "FETCH_IDENTITY", "DBSERVER_MAX_BYTES", "DB_MAX_BYTES",
                    "DBCLIENT_MAX_BYTES", "CLIENT_MAX_BYTES", "DBPROMPT", "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private PcFilesConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for Hadoop connection options. This class subfacets out
         * the Hadoop specific connection options and invokes the connection
         * methods.
         */
        private final class HadoopConnection extends ConnectionString {
            /** The engine-specific options using resource names. */
            final String[] specificOptions = new String[] { "SERVER", "HOST",
                    "PORT", "SCHEMA", "DATABASE", "DB", "READBUFF",
                    "AUTHDOMAIN" };

            /**
             * Constructor
             */
            private HadoopConnection() {
            }

            /**
             * The SAS library and connection properties are gathered into the
             * options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                boolean isUserNameToBeQuoted = false;
                return genPassThruOptionsString(iMeta, iDbms,
                        isUserNameToBeQuoted, specificOptions);
            }
        }

        /**
         * Subdelegate for connection option from a non-supported engine. This
         * class subfacets out the some engine specific connection options and
         * tries to invoke the connection methods.
         */
        private final class UnknownEngineConnection extends ConnectionString {

            /** The engine/DBMS-specific options using resource names. */
            final String[] specificOptions = new String[] { "CONNECTION" };

            /**
             * Constructor
             */
            private UnknownEngineConnection() {
            }

            /**
             * All connection properties and the supported library properties
             * are gathered into the options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                // the connection options and properties
                if (iDbms != null) {
                    AssociationList iDbmsProperties = iDbms.getProperties();
                    connectionOptions.append(processProperties(
                            iMeta.getEngine(), iDbmsProperties));
                }

                ArrayList<SasLibnameOption> tokenizedSasOptions = null; // tokenized on request
                AssociationList iMetaProperties = iMeta.getProperties();
                connectionOptions.append(getConnectionProperties(
                        iMetaProperties, specificOptions, tokenizedSasOptions));

                // credentials with an unquoted user name and a quoted password
                Connection currentConnection = null;
                boolean isUserNameToBeQuoted = false;
                boolean isPasswordToBeQuoted = true;
                connectionOptions.append(genCredentials(iMeta,
                        currentConnection, isUserNameToBeQuoted,
                        isPasswordToBeQuoted));

                return connectionOptions.toString();
            }
        }

        /**
         * Subdelegate for SPDS engine connection options. This class subfacets
         * out the SPDS specific connection options and invokes the connection
         * methods.
         */
        private final class SpdsConnection extends ConnectionString {

            /**
             * The engine/DBMS-specific options using resource names, including
             * connection properties.
             */
            final String[] specificOptions = new String[] { "DBQ", "HOST",
                    "SERVICE", "SERV", "PROMPT" };

            /**
             * Constructor
             */
            private SpdsConnection() {
            }

            /**
             * The connection properties, the schema and the credentials are
             * gathered into the options string.
             * 
             * @param iMeta
             *            the SASLibrary object
             * @param iDbms
             *            the assigned connection to be processed
             * 
             * @throws java.rmi.RemoteException
             *             A communication error has occurred.
             * @throws com.ralnoro.metadata.remote.MdException
             *             A metadata specific error has occurred.
             */
            protected String getConnectionOptions(SASLibrary iMeta,
                    SASClientConnection iDbms) throws java.rmi.RemoteException,
                    MdException {
                // the connection options and properties
                AssociationList iDbmsProperties = iDbms.getProperties();
                ArrayList<SasLibnameOption> tokenizedSasOptions = null; // tokenized on request
                connectionOptions.append(getConnectionProperties(
                        iDbmsProperties, specificOptions, tokenizedSasOptions));

                if (!(isDNSOptionPresent(iDbms))) {
                    connectionOptions.append(addSchemaOption(iMeta));
                }

                // credentials with quoted user name and password
                Connection currentConnection = null;
                boolean isUserNameToBeQuoted = true;
                boolean isPasswordToBeQuoted = true;
                connectionOptions.append(genCredentials(iMeta,
                        currentConnection, isUserNameToBeQuoted,
                        isPasswordToBeQuoted));

                return connectionOptions.toString();
            }
        }

        /**
         * Provide the means to generate the options clause using engine
         * specific methods for each engine whether supported or not.
         * 
         * @param iMeta
         *            the SASLibrary object
         * 
         * @return the engine specific connection string generator
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         */
        private ConnectionString getEngineSpecifics(SASLibrary iMeta)
                throws java.rmi.RemoteException {

            String engineName = iMeta.getEngine();
            ConnectionString engineConnection = null;
            int engineNameLen = engineName.length();

            // select by the length of the engine name first
            switch (engineNameLen) {
            case 3:
                if ("DB2".equalsIgnoreCase(engineName)) {
                    engineConnection = new Db2Connection();
                }
                break;

            case 4:
                if ("ODBC".equalsIgnoreCase(engineName)) {
                    engineConnection = new OdbcConnection();
                }
                break;

            case 5:
                if ("ASTER".equalsIgnoreCase(engineName)) {
                    engineConnection = new AsterConnection();
                    break;
                } else if ("MYSQL".equalsIgnoreCase(engineName)) {
                    engineConnection = new MySqlConnection();
                    break;
                } else if ("OLEDB".equalsIgnoreCase(engineName)) {
                    engineConnection = new OleDbConnection();
                    break;
                } else if ("EXCEL".equalsIgnoreCase(engineName)) {
                    engineConnection = new ExcelConnection();
                }
                break;

            case 6:
                if ("SYBASE".equalsIgnoreCase(engineName)) {
                    engineConnection = new SybaseConnection();
                    break;
                } else if ("ORACLE".equalsIgnoreCase(engineName)) {
                    engineConnection = new OracleConnection();
                    break;
                } else if ("SQLSVR".equalsIgnoreCase(engineName)) {
                    engineConnection = new SqlServerConnection();
                    break;
                } else if ("ACCESS".equalsIgnoreCase(engineName)) {
                    engineConnection = new AccessConnection();
                    break;
                } else if ("HADOOP".equalsIgnoreCase(engineName)) {
                    engineConnection = new HadoopConnection();
                    break;
                } else if ("FEDSVR".equalsIgnoreCase(engineName)) {
                    engineConnection = new TableServerConnection();
                    break;
                }
                break;

            case 7:
                if ("NETEZZA".equalsIgnoreCase(engineName)) {
                    engineConnection = new NetezzaConnection();
                    break;
                } else if ("NEOVIEW".equalsIgnoreCase(engineName)) {
                    engineConnection = new NeoviewConnection();
                    break;
                } else if ("SASSPDS".equalsIgnoreCase(engineName)) {
                    engineConnection = new SpdsConnection();
                    break;
                } else if ("PCFILES".equalsIgnoreCase(engineName)) {
                    engineConnection = new PcFilesConnection();
                    break;
                }
                break;

            case 8:
                if ("GREENPLM".equalsIgnoreCase(engineName)) {
                    engineConnection = new GreenplumConnection();
                    break;
                } else if ("INFORMIX".equalsIgnoreCase(engineName)) {
                    engineConnection = new InformixConnection();
                    break;
                } else if ("SYBASEIQ".equalsIgnoreCase(engineName)) {
                    engineConnection = new SybaseIqConnection();
                    break;
                } else if ("TERADATA".equalsIgnoreCase(engineName)) {
                    engineConnection = new TeradataConnection();
                    break;
                }
                break;
            }

            // Unrecognized engines still get all their connection properties, the CONNECTION
            // option and credentials.
            if (engineConnection == null) { // unsupported engine name
                engineConnection = new UnknownEngineConnection();
            }

            return engineConnection;
        }

        /**
         * Generate the SAS libname command string for any given
         * SASLibrary object.
         * 
         * @param iMeta
         *            the SASLibrary instance to be processed
         * 
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         * @throws com.ralnoro.metadata.remote.MdException
         *             A metadata specific error has occurred.
         * @return iLibName the sas library name containing the libref,
         *         engine name, path and options
         */
        public String genLibname(SASLibrary iMeta) throws MdException,
                java.rmi.RemoteException {

            return genLibnameUsing(iMeta, null);
        }

        /**
         * Generate the SAS libname command string for any given
         * SASLibrary object. This version of the method lets one
         * use a different libref from iMeta.
         * 
         * @param iMeta
         *            the SASLibrary instance to be processed
         * @param aLibref
         *            the libref to use
         * 
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         * @throws com.ralnoro.metadata.remote.MdException
         *             A metadata specific error has occurred.
         * @return iLibName the sas library name containing the libref,
         *         engine name, path and options
         */
        public String genLibnameUsing(SASLibrary iMeta, String aLibref)
                throws MdException, java.rmi.RemoteException {
            StringBuilder libref = new StringBuilder();
            boolean m_bIsRemote = false;
            String m_OverrideLibref = aLibref;
            if (iMeta != null) {
                m_bIsRemote = isRemoteEngineLibrary(iMeta);
                File xmlMapFile = null;
                File xmlFile = null;

                if (!m_bIsRemote) {
                    // getUsingPackages(true) gives the loop bound, while elements come from
                    // getUsingPackages(). Both must list the same packages in the same order.
                    for (int i = 0; i < iMeta.getUsingPackages(true).size(); i++) {
                        DeployedDataPackage iDDP = (DeployedDataPackage) iMeta
                                .getUsingPackages().get(i);
                        if (iDDP instanceof SASLibrary) {
                            // Nested SASLibrary packages are expanded recursively. Their LIBNAME
                            // statements precede this library's statement, and each nested one
                            // uses its own libref.
                            libref.append(genLibname((SASLibrary) iDDP));
                        } else if (iDDP instanceof File
                                && iMeta.getEngine().equalsIgnoreCase("XML")
                                && genFileNameForXML) {
                            File tempfile = (File) iDDP;

                            if (tempfile.getTextRole().equalsIgnoreCase(
                                    "XMLLibraryFile")) {
                                xmlFile = tempfile;

                                // The XML FILENAME statement requires the library's own libref
                                // even when an override libref is given.
                                if ("".equals(iMeta.getLibref().trim())) {
                                    throw new MdException(
                                            bundle.getString("MdModelUtil.noLibref.msg.txt"));
                                }

                                // FILENAME statement for the XML file
                                libref.append("filename ");
                                libref.append(m_OverrideLibref == null ? iMeta
                                        .getLibref() : m_OverrideLibref);
                                libref.append(" ").append(
                                        processPath(xmlFile)).append(";\n");
                            } else if (tempfile.getTextRole().equalsIgnoreCase(
                                    "XMLLibraryMap")) {
                                xmlMapFile = tempfile;
                            }
                        }
                    }
                }

                // A preassigned library gets only a "libname <libref> list;" statement unless
                // IGNORE_PREASSIGNED was set.
                if (iMeta.getIsPreassigned() == 0 || ignorePreassigned) {
                    libref.append("LIBNAME ");

                    String temp = processLibref(iMeta, m_OverrideLibref, true);

                    // only do path info if non-connection library
                    if (iMeta.getIsDBMSLibname() == 0 && xmlFile == null) {
                        boolean m_bHasContentServer = checkLib4ContentServer(iMeta);
                        if (m_bHasContentServer) {
                            temp += processContentServerPath(iMeta, true);
                        } else {
                            // path, pass in flag to force the single path
                            // value to be quoted
                            boolean quote_single_path = true;
                            // A single path is forced into quotes for the LIBNAME statement.
                            temp += processPath(iMeta, quote_single_path);
                        }
                    }

                    libref.append(temp);

                    // engine name and options
                    processOptions(iMeta, libref, m_bIsRemote, true, xmlMapFile);

                    libref.append(";\n");
                } else {
                    // The preassigned form always uses the metadata libref and ignores aLibref.
                    libref.append("libname ").append(iMeta.getLibref())
                            .append(" list;");
                }
            }
            // break the statement into lines of at most 256 characters
            if (libref.toString().length() > 256) {
                // Splitting on single blanks yields empty parts for runs of blanks. Each empty
                // part still adds one blank and counts one character toward the line length.
                String[] parts = libref.toString().split(" ");

                StringBuffer libBuffer = new StringBuffer();
                int lcount = 0;
                int x = 0;
                for (int i = 0; i < parts.length; i++) {
                    x = parts[i].length();
                    // A single word longer than 255 characters cannot be wrapped on blanks, so it
                    // is broken at its semicolons instead. The line count restarts afterwards,
                    // even though the last piece may still be long.
                    if (x > 255) {
                        String[] sub = parts[i].split(";", -1);
                        if (sub.length > 0) {
                            // a part too long for one line is split at its semicolons
                            libBuffer.append(sub[0]);
                            for (int j = 1; j < sub.length; j++) {
                                libBuffer.append(j == 1 ? ";\n" : ";");
                                libBuffer.append(sub[j]);
                            }
                            libBuffer.append("\n");
                        }
                        lcount = 0;
                    } else {
                        // For example, with lcount 250 and a 10-character word, 260 > 255, so a
                        // newline is written first. The word then starts a fresh line and lcount
                        // becomes 11.
                        if (x + lcount > 255) {
                            libBuffer.append("\n");
                            lcount = 0;
                        }
                        libBuffer.append(parts[i]).append(" ");
                        // The extra 1 counts the blank appended after the word.
                        lcount = lcount + x + 1;
                    }
                }

                return libBuffer.toString();
            }
            return libref.toString();
        }
        
        /**
         * Check if the option and property is valid to be added to the
         * connection options string. For the sashdat engine, it is only valid
         * for the SERVER and INSTALL context. If the ClientConnection option
         * is not allowed in the context, then it is ignored. For unknown engines
         * or other engines, it will just return the list. Only engines that have
         * options that are not allowed are HADOOP and SASHDAT.
         *
         * @param engine - the engine that the property is for
         * @param  properties - a list of Property objects representing the options
         *         for the given context that we want to add
         *
         * @return A list of all the valid ClientConnection properties for the given context or the
         *         list passed in for non HADOOP or SASHDAT contexts.
         */
        private List getValidClientConnectionOptions(String engine, List properties) throws RemoteException {
          // The lookup key is case-sensitive, so only the engine names "SASHDAT" and "HADOOP" in
          // upper case are filtered. Other spellings pass all properties through.
          if ( VALID_CLIENTCONNECTION_OPTIONS.containsKey(engine) ) {
            List connectionProps = VALID_CLIENTCONNECTION_OPTIONS.get(engine);
            List validProps = new ArrayList();
            for (int i = 0; i < properties.size(); i++) {
              Property p = (Property)properties.get(i);
              // Property names must match "SERVER" or "INSTALL" exactly, including case.
              if ( connectionProps.contains(p.getPropertyName()) ) {
                validProps.add(p);
              }
            }
            return validProps;
          }
          return properties;
        }

        /**
         * Generate the options in the libname statement. This method handles
         * generation of options for all engines, including remote connections
         * the SPDS and the signon engines.
         * 
         * @param iMeta
         *            the SASLibrary object
         * @param builder
         *            the gets updated based on the SASLibrary object
         * @param m_bIsRemote
         *            is this a remote connection?
         * @param genDAVCredentials
         *            if this library is a WEBDAV library, then whether or not
         *            to generate the credentials
         * @param xmlMapFile
         *            the XML Map file if this is an xml engine
         * 
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         * @throws com.ralnoro.metadata.remote.MdException
         *             A metadata specific error has occurred.
         */
        private void processOptions(SASLibrary iMeta, StringBuilder builder,
                boolean m_bIsRemote, boolean genDAVCredentials, File xmlMapFile)
                throws java.rmi.RemoteException, MdException {
            // engine specific
            boolean isSPDS = false;
            // isTKTS and isSPDS exclude the xmlmap option, so an XML map is emitted only for other
            // engines.
            boolean isTKTS = false;
            if (iMeta.getEngine().equalsIgnoreCase("SASSPDS")) {
                isSPDS = true;
            } else if (iMeta.getEngine().equalsIgnoreCase("FEDSVR")) {
                isTKTS = true;
            }
            // process xmlmap option
            else if (xmlMapFile != null) {
                builder.append("xmlmap=").append(processPath(xmlMapFile))
                        .append(" ");
            }

            if (iMeta.getProperties().size() > 0) {
                builder.append(processProperties(iMeta.getEngine(),
                        iMeta.getProperties()));
            }

            if (iMeta.getIsDBMSLibname() > 0) {
                boolean requiresCredentials = true;

                SASClientConnection iDbms = iMeta.getLibraryConnection();
                // Every DBMS library must have a library connection. Without one, generation stops
                // with an MdException.
                if (iDbms == null) {
                    throw new MdException(
                            bundle.getString("MdModelUtil.ConnectionRequired.msg.txt"));
                }
                // the server and port, if available
                if (iMeta.getEngine().equalsIgnoreCase("FEDSVR")) {
                    builder.append(processTableConnectionProperties(iDbms, iMeta));
                } else if (iMeta.getEngine().equalsIgnoreCase("SASIOIME")) {
                    // Information map options already carry MetaUser/MetaPass, so the common
                    // credential step is skipped to avoid a second user and password.
                    requiresCredentials = false; // the infomap options
                                                 // include their own
                                                 // credentials
                    builder.append(processInfomapProperties(iMeta));
                }

                
                if (iMeta.getEngine().equalsIgnoreCase("SASIOLA")) {
                  builder.append(processLasrConnectionProperties(iDbms, iMeta));
                }
                if (iMeta.getEngine().equalsIgnoreCase("HADOOP")) {
                  builder.append(processHadoopConnectionProperties(iDbms, iMeta));
                }

                // port and service and other options
                if (iDbms.getProperties().size() > 0) {
                    builder.append(processProperties(iMeta.getEngine(),
                            getValidClientConnectionOptions(iMeta.getEngine(),
                                iDbms.getProperties()) ));
                }

                // server/library and schema info
                DeployedDataPackage iPkg = getDeployedDataPackage(iMeta);
                // getDeployedDataPackage throws if the library has no using packages.
                DatabaseSchema iSchema = getSchema(iPkg);

                builder.append(getSchemaOption(isSPDS, iSchema));

                // we allow a slibref without a schema
                SASLibrary iServerLibrary = null;

                if ((iPkg instanceof SASLibrary) && m_bIsRemote) {
                    // remote case
                    iServerLibrary = (SASLibrary) iPkg;
                }

                // A DBMS library needs either a schema package or, for a remote library, a server
                // library. Otherwise generation fails.
                if (iServerLibrary == null && iSchema == null) {
                    // unknown type of datapackage
                    throw new MdException(
                            bundle.getString("MdModelUtil.InvalidDataPackageType.msg.txt"));
                } else if (iServerLibrary != null) {
                    builder.append("slibref=")
                            .append(iServerLibrary.getLibref()).append(" ");
                }

                // SAPW
                if (m_bIsRemote) {
                    // The server access password is written only for remote libraries and is
                    // encoded when ENCODE_PASSWORDS is set.
                    SASPassword sapw = iDbms.getSAPW();
                    if (sapw != null) {
                        String pw = sapw.getPassword();
                        if (pw != null && pw.compareTo("") != 0) {
                            if (b_encodePassword) {
                                pw = encodePassword(pw);
                            }
                            builder.append("sapw=\"").append(pw).append("\" ");
                        }
                    }
                }

                // generate the main connection properties
                if (requiresCredentials && !isTKTS && !isSPDS && !m_bIsRemote) {
                    // regular libraries: quote the password only
                    builder.append(genCredentials(iMeta, null, false, true));
                } else if (requiresCredentials && (isTKTS || isSPDS || m_bIsRemote)){
                    // quote the username and the password for table server,
                    // SPDS and remote libraries
                    builder.append(genCredentials(iMeta, null, true, true));
                }
            }
        }

        /**
         * Generates the SCHEMA option. For SPDS the value is always quoted;
         * otherwise it is quoted only when needed.
         * 
         * @param isSpdsEngine
         *            indication if SPDS is the engine
         * @param iSchema
         *            the database schema, or null
         * 
         * @return optionString
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         */
        private String getSchemaOption(boolean isSpdsEngine,
                DatabaseSchema iSchema) throws java.rmi.RemoteException {
            StringBuilder option = new StringBuilder();

            if (iSchema != null) {
                String optionName = null;
                String optionValue = iSchema.getSchemaName();

                if (optionValue != null && optionValue.length() > 0) {
                    optionName = "SCHEMA";

                    // Non-SPDS schema names are quoted only when isStringNeedingQuotes says so.
                    // For example, "MY SCHEMA" becomes "\"MY SCHEMA\"", while "dbo" stays bare.
                    if (!isSpdsEngine) {
                        boolean isOptionValueNeedingQuotes = isCertainOptionValueNeedingQuotes(
                                optionName, optionValue);

                        if (isOptionValueNeedingQuotes) {
                            optionValue = DOUBLE_QUOTE + optionValue
                                    + DOUBLE_QUOTE;
                        }

                        option.append(" " + optionName + "=" + optionValue
                                + " ");
                    } else {
                        // SPDS always quotes the schema
                        option.append(" " + optionName + "=\"" + optionValue
                                + "\" ");
                    }
                }
            }

            return option.toString();
        }

        /**
         * Returns the package as a database schema.
         * 
         * @param iPkg
         *            deployed data package from data-source metadata
         * 
         * @return iSchema returns database schema object, or null if the
         *         package is not a schema
         */
        private DatabaseSchema getSchema(DeployedDataPackage iPkg) {
            DatabaseSchema iSchema = null;

            if (iPkg instanceof DatabaseSchema) {
                iSchema = (DatabaseSchema) iPkg;
            }

            return iSchema;
        }

        /**
         * Returns the deployed data package assigned to the source definition.
         * If the assigned deployed data package cannot be found then an
         * exception is thrown and no return value is given.
         * 
         * @param iMeta
         *            the SASLibrary object
         * 
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         * @throws com.ralnoro.metadata.remote.MdException
         *             A metadata specific error has occurred.
         * @return iPackage the first used package is returned
         */
        private DeployedDataPackage getDeployedDataPackage(SASLibrary iMeta)
                throws java.rmi.RemoteException, MdException {
            DeployedDataPackage iPkg = null;

            if (iMeta.getUsingPackages().size() > 0) { // the first package is used
                final int onlyPackage = 0;
                iPkg = (DeployedDataPackage) iMeta.getUsingPackages().get(
                        onlyPackage);
            } else { // avoid null pointer exceptions
                throw new MdException(
                        bundle.getString("MdModelUtil.NoAssociatedDataPackages.msg.txt"));
            }

            return iPkg;
        }

        /**
         * Generates the SAS libref string.
         * 
         * @param iMeta
         *            the SASLibrary object
         * @param m_OverrideLibref
         *            the overridden libref to be used instead
         * @param genEngineName
         *            if true, append the engine name
         * 
         * @throws java.rmi.RemoteException
         *             A communication error has occurred.
         * @throws com.ralnoro.metadata.remote.MdException
         *             A metadata specific error has occurred.
         * @return iLibref
         */
        private String processLibref(SASLibrary iMeta,
                String m_OverrideLibref, boolean genEngineName)
                throws java.rmi.RemoteException, MdException {
            StringBuilder temp = new StringBuilder();
            if (m_OverrideLibref == null) { // libref
                // A libref that is empty or blank is rejected only when no override libref is
                // given.
                if (iMeta.getLibref().trim().compareTo("") == 0) { // no libref
                    throw new MdException(
                            bundle.getString("MdModelUtil.noLibref.msg.txt"));
                } else {
                    if (genEngineName) {
                        temp.append(iMeta.getLibref() + " ");
                    } else {
                        temp.append(iMeta.getLibref());
                    }
                }
            } else {
                if (genEngineName) {
                    temp.append(m_OverrideLibref + " ");
                } else {
                    temp.append(m_OverrideLibref);
                }
            }

            // An empty engine name is left out, leaving just "libref ".
            if (iMeta.getEngine().trim().compareTo("") != 0 && genEngineName) {
                temp.append(iMeta.getEngine() + " ");
            }

            return temp.toString();
        }
    }

    /**
     * The <code>PromptingGenerator</code> class provides a libname generator
     * that uses a CredentialResolver to prompt for credentials.
     */
    @SASScope
    public static class PromptingGenerator extends SAS9Generator {
        /** Authentication Type that needs no credentials */
        public static final int NONE = -1;
        /** Authentication Type that uses the users userid/password */
        public static final int USERPASSWORD = -2;
        /** Authentication Type that indicates to prompt for credentials */
        public static final int PROMPTFOR = -3;
        /**
         * Authentication Type that enables the resolver to see that a value was
         * found, however, is not one of the three valid values
         */
        public static final int UNKNOWN = -4;
        /** Reference to instantiation of the CredentialResolver interface. */
        private final CredentialResolver resolver;
        /** Prompt message that is passed to the requestCredentials() method. */
        private final String prompt;

        /**
         * Constructor
         * <p>
         * Creates a generator that prompts through the CredentialResolver
         * 
         * @param flags
         *            the generator flags
         * @param r
         *            an object of type CredentialResolver
         * @param p
         *            the prompt to display within the dialog box
         */
        PromptingGenerator(int flags, CredentialResolver r, String p) {
            super(flags);

            resolver = r;
            prompt = p;
        }

        /**
         * Retrieves the logical server that uses the given component and has
         * the given class identifier. If none is found, a null reference is
         * returned.
         * 
         * @param dc
         *            the deployed component from a library union
         * @param classID
         *            the class identifier of the logical server
         * @return found logical server
         * @throw java.rmi.RemoteException Remote method invocation error.
         */
        private LogicalServer getLogicalServer(DeployedComponent dc,
                String classID) throws MdException, java.rmi.RemoteException {
            List usedByList = dc.getUsedByComponents();
            Iterator usedByIt = usedByList.iterator();
            LogicalServer retVal = null;
            // see if this server component is used by a logical server with
            // the class identifier
            boolean serverFound = false;
            while (usedByIt.hasNext() && !serverFound) {
                DeployedComponent usingDc = (DeployedComponent) usedByIt.next();

                if (usingDc instanceof LogicalServer
                        && usingDc.getClassIdentifier().equalsIgnoreCase(
                                classID)) {
                    retVal = (LogicalServer) usingDc;
                    serverFound = true;
                }
            }
            return retVal;
        }

        /**
         * Resolves the authentication type of a connection. For a table
         * server the AuthService and SecurityPackage properties of its logical
         * server are used; otherwise the authentication type of the
         * connection.
         * <p>
         * 
         * @param c
         *            the connection component for the data source
         * @param factory
         *            the factory object to retrieve objects from the
         *            repository
         * @return authType integer representing resolved or non-resolved value
         * @throw java.rmi.RemoteException Remote method invocation error.
         */
        public int resolveAuthType(Connection c, MdFactory factory)
                throws com.ralnoro.metadata.remote.MdException,
                java.rmi.RemoteException {
            DeployedComponent dc = c.getSource();
            int authType = UNKNOWN;

            // For the table server, authentication comes from the AuthService property of the
            // logical server rather than from the connection.
            if (dc.getProductName().equalsIgnoreCase("FEDSVR")) {
                // table server: read the authentication service from the
                // logical server
                LogicalServer ls = getLogicalServer(dc, CLASSID_TABLESERVER);
                if (ls != null) {
                    String template = "<Templates><LogicalServer><Properties search=\"@PropertyName='AuthService' OR @PropertyName='SecurityPackage'\"/></LogicalServer></Templates>";
                    int flags = 268;
                    // This reads the AuthService and SecurityPackage properties from the server
                    // into ls before ls.getProperties(false) is consulted.
                    factory.getOMIUtil().getMetadataAllDepths(ls, null, null,
                            template, flags);
                    List propList = ls.getProperties(false);
                    Iterator propIt = propList.iterator();
                    String authService = null;
                    boolean hasSecurityPackage = false;
                    while (propIt.hasNext()) {
                        Property p = (Property) propIt.next();
                        if (p.getPropertyName().equalsIgnoreCase("AuthService")) {
                            authService = p.getDefaultValue();
                        } else if (p.getPropertyName().equalsIgnoreCase(
                                "SecurityPackage")) {
                            hasSecurityPackage = true;
                        }
                    }
                    if (authService != null) {
                        if (authService.equalsIgnoreCase("Metadata")) {
                            authType = NONE;
                        } else if (authService.equalsIgnoreCase("Prompt")) {
                            authType = PROMPTFOR;
                        } else if (authService.equalsIgnoreCase("Host")) {
                            // Host with a security package needs no
                            // credentials
                            if (hasSecurityPackage) {
                                authType = NONE;
                            } else {
                                authType = USERPASSWORD;
                            }
                        } else {
                            authType = UNKNOWN;
                        }
                    } else { // no AuthService is treated as user/password
                        authType = USERPASSWORD;
                    }
                }
                // no logical server found: authType stays UNKNOWN
            } else {
                String cAuthType = c.getAuthenticationType();
                // Throws NullPointerException if the connection has no authentication type.
                if (cAuthType.equalsIgnoreCase("none")) {
                    authType = NONE;
                } else if (cAuthType.equalsIgnoreCase("user/password")) {
                    authType = USERPASSWORD;
                } else if (cAuthType.equalsIgnoreCase("prompt")) {
                    authType = PROMPTFOR;
                } else {
                    authType = UNKNOWN;
                }
            }

            return authType;
        }

        /**
         * The <code>getCredentials</code> method finds the connection of the
         * library (for a WebDAV library the content server connection) and
         * returns the credentials for it.
         * <p>
         * 
         * @param iMeta
         *            the library metadata object
         * @return the library name credential mapping
         * @throws com.ralnoro.metadata.remote.MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */

        public Map getCredentials(SASLibrary iMeta)
                throws com.ralnoro.metadata.remote.MdException,
                java.rmi.RemoteException {
            PasswordAuthentication pw = null;
            Connection conn = null;
            Map credMap = null;

            if (iMeta.getIsDBMSLibname() == 0) { // if this is a WEBDAV lib,
                                                 // get credential from the
                                                 // ContentServer
                boolean m_bHasContentServer = checkLib4ContentServer(iMeta);
                if (m_bHasContentServer) {
                    // A content server library takes its credentials from the first source
                    // connection of the first deployed component of its first directory.
                    DeployedDataPackage temp = (DeployedDataPackage) iMeta.getUsingPackages().get(0);
                    Directory iDir = null;
                    // the using packages of a content server library must be
                    // directories
                    if (!(temp instanceof Directory)) {
                        throw new MdException(
                                bundle.getString("MdModelUtil.WebDAVPath.msg.txt"));
                    }
                    iDir = (Directory) temp;
                    ServerComponent iContentServer = (ServerComponent) iDir
                            .getDeployedComponents().get(0);
                    conn = (Connection) iContentServer.getSourceConnections()
                            .get(0);
                }
            } else {
                conn = iMeta.getLibraryConnection();
            }

            if (conn != null) {
                // get the credential information from the connection
                credMap = getCredentials(iMeta, conn);
            }
            return credMap;
        }

        /**
         * The <code>getCredentials</code> method resolves the credentials for
         * a connection according to its authentication type, prompting
         * through the resolver when needed.
         * <p>
         * 
         * @param iMeta
         *            the library metadata object
         * @param iConn
         *            an object of type Connection
         * @return the library name credential mapping
         * @throws com.ralnoro.metadata.remote.MdException
         *             if a metadata query fails
         * @throws java.rmi.RemoteException
         *             if a system problem occurs.
         */
        protected Map getCredentials(SASLibrary iMeta, Connection iConn)
                throws MdException, java.rmi.RemoteException {
            HashMap credMap = null;
            PasswordAuthentication pw = null;
            String authDomStr = null;

            boolean needsCredentials = !isDB2OS390Library(iMeta);
            // Local table server connections carry no credentials of their own.
            if (needsCredentials && isLocalTKTSLibrary(iMeta)) {
                // a local TKTS library does not need credentials
                needsCredentials = false;
            }

            if (needsCredentials) {
                AuthenticationDomain iDom = iConn.getDomain();
                MdObjectStore store = (MdObjectStore) iMeta.getObjectStore();
                MdFactory factory = store.getFactory();
                int authType = resolveAuthType(iConn, factory);

                switch (authType) {
                // USERPASSWORD falls through into PROMPTFOR; both resolve credentials the same
                // way.
                case USERPASSWORD:
                    // uses userid/password without prompting is the standard
                    // case
                case PROMPTFOR:
                    // or prompt while deploying
                    if (iDom != null) {
                        authDomStr = iDom.getName();
                    }
                    // With GEN_AUTHDOMAIN set, no password is looked up or prompted for. Only the
                    // domain name is returned.
                    if (!genAuthDomain) {
                        pw = getDefaultLogin(iMeta, resolver, authDomStr);
                        if (pw == null) {
                            // no default login found
                            if (resolver != null) {
                                // prompt for credentials
                                if (authDomStr != null
                                        && authDomStr.length() > 0) {
                                    MdCredential cred = resolver
                                            .requestCredentials(authDomStr,
                                                    true, prompt);
                                    if (cred != null) {
                                        pw = getPasswordAuthentication(
                                                cred.getUserid(),
                                                cred.getPassword());
                                    }
                                }
                            } else {
                                pw = super.getCredentials(iMeta, (Login) null);
                            }
                        }
                        // The domain is dropped when no password was found, and also for every
                        // engine except SASIOIME. Only information map libraries use DOMAIN
                        // together with MetaUser/MetaPass.
                        if (pw == null) {
                            authDomStr = null;
                        } else if (!iMeta.getEngine()
                                .equalsIgnoreCase("SASIOIME")) {
                            // only information map libraries keep the domain
                            // together with the user and password
                            authDomStr = null;
                        }
                    }

                    break;
                case NONE:
                    // Library connection has no associated credentials
                    needsCredentials = false;
                    break;
                default:
                    // fall back to the best login of the library
                    pw = super.getCredentials(iMeta, (Login) null);
                }
            }

            // With NONE, DB2/OS390 or local table server, no map is built, so null is returned and
            // callers emit no credentials.
            if (needsCredentials) {
                credMap = new HashMap(CREDMAP_SIZE);

                // An empty map can result here, for example when GEN_AUTHDOMAIN is set and the
                // connection has no domain.
                if (genAuthDomain) {
                    // produce only the domain instead of the userid/password
                    if (authDomStr != null) {
                        credMap.put(AUTHDOM_KEY, authDomStr);
                    }
                } else {
                    if (pw != null) {
                        credMap.put(USER_PASS_KEY, pw);
                    }

                    if (authDomStr != null) {
                        credMap.put(AUTHDOM_KEY, authDomStr);
                    }
                }
            }

            return credMap;
        }
    }

    /**
     * Get the library name generator instance, which provides the
     * <code>MdLibGenInterface</code> interface instance.
     * 
     * <p>
     * NOTE: To enable prompting for credentials the caller must supply an CredentialResolver instance
     * <p>
     *
     * @param resolver
     *            CredentialResolver instance
     * @param prompt
     *            text with the reason for needing the credentials
     * @param flags
     *            controls various behaviors, e.g. encode password &amp;
     *            genFileNameForXML
     *
     * @return the library name generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     *
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver,
            String prompt, int flags) {
        LibnameGenerator libGen = null;

        // Without a resolver the plain generator is used, which never prompts.
        if (resolver == null) {
            libGen = new SAS9Generator(flags);
        } else {
            libGen = new PromptingGenerator(flags, resolver, prompt);
        }

        return libGen;
    }

    /**
     * Get a libname generator instance with specific flags.
     * 
     * @param resolver
     *            the CredentialResolver object
     * @param prompt
     *            text with the reason for needing the credentials
     * @param encodePasswords
     *            if true, encode passwords
     * @param genFileNameForXMLLibs
     *            if true, generate FileName statement for XMLFileLib.
     * @param ignorePreassigned
     *            ignore Is Preassigned metadata.
     * @return the libname generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver,
            String prompt, boolean encodePasswords,
            boolean genFileNameForXMLLibs, boolean ignorePreassigned) {
        int flags = 0;

        if (encodePasswords) {
            flags |= ENCODE_PASSWORDS;
        }

        if (genFileNameForXMLLibs) {
            flags |= GEN_FILENAME_FOR_XML;
        }

        if (ignorePreassigned) {
            flags |= IGNORE_PREASSIGNED;
        }

        // GEN_AUTHDOMAIN cannot be set through the boolean overloads, only through the int form.
        return getInstance(resolver, prompt, flags);
    }

    /**
     * Get a libname generator instance with specific flags.
     * 
     * @param resolver
     *            the CredentialResolver object
     * @param prompt
     *            text with the reason for needing the credentials
     * @param encodePasswords
     *            if true, encode passwords
     * @param genFileNameForXMLLibs
     *            if true, generate FileName statement for XMLFileLib.
     * @return the libname generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver,
            String prompt, boolean encodePasswords,
            boolean genFileNameForXMLLibs) {
        return getInstance(resolver, prompt, encodePasswords,
                genFileNameForXMLLibs, false);
    }

    /**
     * Get a libname generator instance with specific flags. FILENAME
     * statements are generated for XML libraries.
     * 
     * @param resolver
     *            the CredentialResolver object
     * @param prompt
     *            text with the reason for needing the credentials
     * @param encodePasswords
     *            if true, encode the password in the generated connection
     *            options string.
     * @return the library name generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver,
            String prompt, boolean encodePasswords) {
        return getInstance(resolver, prompt, encodePasswords, true);
    }

    /**
     * Get a libname generator instance. Passwords are not encoded and
     * FILENAME statements are generated for XML libraries.
     * 
     * @param resolver
     *            the CredentialResolver object
     * @param prompt
     *            text with the reason for needing the credentials
     * @return the libname generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver,
            String prompt) {
        return getInstance(resolver, prompt, false, true);
    }

    /**
     * Get a libname generator instance without a prompt. Passwords are not
     * encoded.
     * 
     * @param resolver
     *            the CredentialResolver object
     * @return the library name generator instance, which provides the
     *         <code>MdLibGenInterface</code> interface instance.
     */
    public static MdLibGenInterface getInstance(CredentialResolver resolver) {
        return getInstance(resolver, null, false, true);
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * 
     * @param iMeta
     *            the SASLibrary object
     * 
     * @return path, a SAS library name.
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta) throws MdException,
            java.rmi.RemoteException {

        return accessPath(iMeta, false);
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * 
     * @param iMeta
     *            the SASLibrary object to be retrieved from the metadata object
     *            store
     * @param sLibref
     *            is used for the libref for the path instead of the libref
     *            property of the SASLibrary object
     * 
     * @return path, a SAS library name.
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta, String sLibref)
            throws MdException, java.rmi.RemoteException {

        return accessPath(iMeta, sLibref, false);
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * 
     * @param iMeta
     *            the SASLibrary object to be retrieved from the metadata object
     *            store
     * @param sLibref
     *            is used for the libref for the path instead of the libref
     *            property of the SASLibrary object
     * @param b_encodePassword
     *            if true, encode the password in the generated SAS library path
     * 
     * @return path, a SAS library name.
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta, String sLibref,
            boolean b_encodePassword) throws MdException,
            java.rmi.RemoteException {

        return accessPath(iMeta, sLibref, b_encodePassword, true);
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * <p>
     * 
     * @param iMeta
     *            the SASLibrary object to be retrieved from the metadata object
     *            store
     * @param sLibref
     *            is used for the libref for the path instead of the libref
     *            property of the SASLibrary object
     * @param b_encodePassword
     *            if true, encode the password in the generated SAS library path
     * @param genFileNameForXML
     *            if true, generate FileName statement for XMLFileLib.
     * 
     * @return path, a SAS library name.
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta, String sLibref,
            boolean b_encodePassword, boolean genFileNameForXML)
            throws MdException, java.rmi.RemoteException {
        // Static accessPath always uses a generator without a resolver, so it never prompts.
        MdLibGenInterface libGen = getInstance(null, null, b_encodePassword,
                genFileNameForXML);
        String path = libGen.genLibnameUsing(iMeta, sLibref);
        return path;
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * 
     * @param iMeta
     *            the SASLibrary object to be retrieved from the metadata object
     *            store
     * @param b_encodePassword
     *            if true, then encode the password
     * 
     * @return path, a SAS library name
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta, boolean b_encodePassword)
            throws MdException, java.rmi.RemoteException {

        return accessPath(iMeta, b_encodePassword, true);
    }

    /**
     * De-references a SASLibrary reference and returns the SAS libname command
     * for a specific library.
     * 
     * @param iMeta
     *            the SASLibrary object to be retrieved from the metadata object
     *            store
     * @param b_encodePassword
     *            if true, then encode the password
     * @param genFileNameForXML
     *            if true, generate FileName statement for XMLFileLib.
     * 
     * @return path, a SAS library name
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String accessPath(SASLibrary iMeta, boolean b_encodePassword,
            boolean genFileNameForXML) throws MdException,
            java.rmi.RemoteException {

        return accessPath(iMeta, null, b_encodePassword, genFileNameForXML);
    }

    /**
     * Returns the quoted file name of a <code>File</code> object.
     * <p>
     * 
     * @param file
     *            the file
     * 
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @return returnStr the quoted file name
     */
    private static StringBuilder processPath(File file)
            throws java.rmi.RemoteException {
        StringBuilder returnStr = new StringBuilder();
        String path = file.getFileName();

        // An existing leading or trailing quote is kept, so the name is never doubly quoted. A
        // closing quote added here is followed by a blank.
        if (!path.startsWith("\"")) {
            returnStr.append("\"");
        }
        returnStr.append(path);
        if (!path.endsWith("\"")) {
            returnStr.append("\" ");
        }

        return returnStr;
    }

    /**
     * Generates the options text of a list of properties.
     * 
     * @param engineName
     *            the name of the engine which the SASLibrary assigns
     * @param lProps
     *            list used as container of properties and their values
     * 
     * @return returnString
     * @throws java.rmi.RemoteException
     *             A communication error has occurred.
     * 
     */
    protected static String processProperties(String engineName, List<Property> lProps)
            throws java.rmi.RemoteException {
        StringBuilder retStr = new StringBuilder();
        for (int i = 0; i < lProps.size(); i++) {
            Property iProp = lProps.get(i);

            // a property produces either its value only, or
            // name=SINGLE VALUE or name=(MULTIPLE VALUES)
            String propertyName = iProp.getPropertyName();
            String propertyValue = iProp.getDefaultValue();

            // A value-only property is written as its raw value, even if that value is null or
            // empty.
            if (iProp.getUseValueOnly() != 0) {
                retStr.append(BLANK_SPACE + propertyValue + BLANK_SPACE);
            } else {
                // Named properties with a null or empty value are skipped entirely.
                if ((propertyValue != null)
                        && (iProp.getDefaultValue().length() != 0)) {

                    boolean isOptionValueNeedingQuotes = isOptionValueNeedingQuotes(
                            engineName, propertyName, propertyValue);

                    if (isOptionValueNeedingQuotes) {
                        propertyValue = DOUBLE_QUOTE + propertyValue
                                + DOUBLE_QUOTE;
                    }

                    // the table server takes NOPROMPT through the
                    // CONNECT_STRING option
                    if (engineName.equals("FEDSVR")
                            && propertyName.equals("NOPROMPT")) {

                        propertyName = "CONNECT_STRING";
                    }
                    retStr.append(BLANK_SPACE + propertyName
                            + iProp.getDelimiter() + propertyValue
                            + BLANK_SPACE);
                }
            }

        } // next property entry

        return retStr.toString();
    }

    /**
     * Checks whether the value of one of the options DSN, CATALOG, SCHEMA
     * and NOPROMPT needs quotes. Values of other options are never quoted.
     * 
     * @param optionName
     *            name of the option
     * @param optionValue
     *            the option value
     * 
     * @return true if the value needs to be quoted
     */
    private static boolean isCertainOptionValueNeedingQuotes(String optionName,
            String optionValue) {
        final String[] optionsToQuote = new String[] { "DSN", "CATALOG",
                "SCHEMA", "NOPROMPT" }; // applies to many engines

        int optionNameLength = optionName.length();
        int optionsCount = optionsToQuote.length;
        boolean isQuotingNeeded = false;

        for (int index = 0; index < optionsCount; index++) {
            // The length check is only a quick filter before the exact, case-sensitive comparison.
            if (optionNameLength == optionsToQuote[index].length()) {
                boolean isCertainOptionNeedingQuotes = optionsToQuote[index]
                        .equals(optionName);

                if (isCertainOptionNeedingQuotes) {
                    isQuotingNeeded = isStringNeedingQuotes(optionValue);
                    break;
                }
            }
        }

        return isQuotingNeeded;
    }

    private static boolean isOptionValueNeedingQuotes(String engineName, String optionName, String optionValue) {
      boolean isQuotingNeeded;
      // HADOOP, SASIOLA and SASHDAT quote any value that needs it. Other engines quote only DSN,
      // CATALOG, SCHEMA and NOPROMPT values.
      if ( doesEngineDoSpecialQuoting( engineName) ) {
        // add double quotes around option values that contain special
        // characters
        isQuotingNeeded = isStringNeedingQuotes(optionValue);
      } else {
        isQuotingNeeded = isCertainOptionValueNeedingQuotes(optionName, optionValue);
      }
      return isQuotingNeeded;
    }
    
    private static boolean doesEngineDoSpecialQuoting( String engineName ) {
      for ( String engine : SPECIAL_QUOTING_ENGINES ) {
        if (engine.equalsIgnoreCase(engineName) ) {
          return true;
        }
      }
      return false;
    }

    /**
     * Checks whether a value needs quotes: it is not already quoted and
     * contains a character other than a letter, a digit or an underscore.
     * 
     * @param stringValue
     *            text value to check if it needs to be quoted
     *
     * @return isQuotingNeeded indicates that the value needs to be quoted
     */
    private static boolean isStringNeedingQuotes(String stringValue) {
        final char underscore = '_';

        boolean isQuotingNeeded = false;

        // A value already wrapped in matching quotes is left alone. A value with only a leading
        // quote is still checked and quoted.
        if (!isValueQuoted(stringValue)) {
            int stringValueLength = stringValue.length();

            for (int index = 0; index < stringValueLength; index++) {
                char currentChar = stringValue.charAt(index);
                // Character.isLetterOrDigit accepts Unicode letters and digits, so non-ASCII names
                // stay unquoted.
                boolean isValidCharacter = (Character
                        .isLetterOrDigit(currentChar) || currentChar == underscore);

                if (!isValidCharacter) { // the string should be quoted
                    isQuotingNeeded = true;
                    break;
                }
            }
        }

        return isQuotingNeeded;
    }

    /**
     * Checks whether a value is wrapped in single or in double quotes.
     * 
     * @param value
     *            text value to check for quotations
     * 
     * @return true if the string is quoted
     */
    private static boolean isValueQuoted(String value) {
        // The shortest quoted value is two characters long, the two quote characters themselves.
        final String minQuotedString = SINGLE_QUOTE + "" + SINGLE_QUOTE;
        final int minQuotedLength = minQuotedString.length();
        int valueLength = value.length();
        boolean isQuoted = false;

        // A single "\"" starts and ends with a quote but is shorter than 2, so it counts as
        // unquoted.
        if (valueLength >= minQuotedLength) {
            String singleQuote = String.valueOf(SINGLE_QUOTE);
            String doubleQuote = String.valueOf(DOUBLE_QUOTE);

            boolean isWrappedInSingleQuotes = value.startsWith(singleQuote)
                    && value.endsWith(singleQuote);
            boolean isWrappedInDoubleQuotes = value.startsWith(doubleQuote)
                    && value.endsWith(doubleQuote);

            if (isWrappedInSingleQuotes || isWrappedInDoubleQuotes) {
                isQuoted = true;
            }
        }

        return isQuoted;
    }

    /**
     * Generates the path of a library from its librefs and directories.
     * More than one path is enclosed in parentheses.
     * <p>
     * 
     * @param iLib
     *            the SASLibrary object
     * @param quote_single_path
     *            a flag used to force the single path to be quoted
     * 
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     * @return the path of the SAS library occurrence
     */
    private static String processPath(SASLibrary iLib, boolean quote_single_path)
            throws MdException, java.rmi.RemoteException {
        StringBuilder returnStr = new StringBuilder();
        AssociationList packages = iLib.getUsingPackages();
        int packagesFound = 0;
        int total_packages = packages.size();
        // A single package is quoted only when requested. Two or more directories are always
        // quoted.
        boolean single_path_value = (total_packages == 1);
        final int zero_based_count = 1;
        boolean quote_the_path;

        if (single_path_value) {
            // quote according to user input in this case
            if (quote_single_path) {
                quote_the_path = true;
            } else {
                quote_the_path = false;
            }
        } else {
            // two or more directories are always quoted
            quote_the_path = true;
        }

        for (int i = 0; i < total_packages; i++) {
            DeployedDataPackage iDDP = (DeployedDataPackage) packages.get(i);
            if (iDDP instanceof SASLibrary) {
                // A libref package adds a trailing blank, while directories are separated by a
                // single blank between them.
                returnStr.append(((SASLibrary) iDDP).getLibref() + " ");
                packagesFound++;
            } else if (iDDP instanceof Directory) {
                String path = ((Directory) iDDP).getDirectoryName();
                if (quote_the_path && !path.startsWith("\"")) {
                    returnStr.append("\"");
                }
                returnStr.append(path);
                if (quote_the_path && !path.endsWith("\"")) {
                    returnStr.append("\"");
                }

                final boolean last_library = (i + zero_based_count == total_packages);

                if (!last_library) {
                    returnStr.append(BLANK_SPACE);
                }

                packagesFound++;
            }
        } // next packages entry

        // More than one libref or directory is wrapped in parentheses. For example, two
        // directories give ("a" "b").
        if (packagesFound > 1) {
            return "(" + returnStr.toString() + ')';
        }

        return returnStr.toString();
    }

    /**
     * Generates the SAS library engine options of a library: for SPDS the
     * schema and login, for the table server the library and table server
     * options, followed by the connection properties.
     * 
     * @param iMeta
     *            the SASLibrary object
     * 
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     * @return the SAS library engine options
     */
    public static String getConnectionOptions(SASLibrary iMeta)
            throws MdException, java.rmi.RemoteException {
        StringBuilder retString = new StringBuilder("");
        SASClientConnection iDbms = iMeta.getLibraryConnection();
        String loginStr;
        String pass;

        // This comparison is case-sensitive, unlike the FEDSVR check below.
        if (iMeta.getEngine().equals("SASSPDS")) {
            DatabaseSchema iSchema = (DatabaseSchema) iMeta.getUsingPackages()
                    .get(0);
            retString.append(" schema=\"").append(iSchema.getSchemaName())
                    .append("\"");

            Login iLogin = getBestLogin(iMeta);
            StringBuilder loginStr_sb = new StringBuilder("");
            if (iLogin != null) {
                if ((iLogin.getUserID() == null)
                        || (iLogin.getUserID().length() == 0)) {
                    // no user ID
                } else {
                    loginStr_sb
                            .append(" USER=\"" + iLogin.getUserID() + "\"");
                }

                if ((iLogin.getPassword() == null)
                        || (iLogin.getPassword().length() == 0)) {
                    // no password
                } else {
                    pass = iLogin.getPassword();
                    // The SPDS password is always encoded here, regardless of any flag.
                    pass = encodePassword(pass);
                    loginStr_sb.append(" PASSWORD=\"" + pass + "\" ");
                }

                loginStr = loginStr_sb.toString();
                retString.append(loginStr);
            }
        } else if (iMeta.getEngine().equalsIgnoreCase("FEDSVR")) {
            retString.append(processProperties(iMeta.getEngine(), iMeta.getProperties()));
            // A throwaway generator with no flags gives access to the instance method for the
            // table server options.
            LibnameGenerator libGen = new SAS9Generator(0); // to access
            // method
            if (iDbms != null) {
                retString
                        .append(libGen.processTableConnectionProperties(iDbms, iMeta));
            }
        }

        if ((iDbms != null) && (iDbms.getProperties().size() > 0)) {
            retString.append(processProperties(iMeta.getEngine(),
                    iDbms.getProperties()));
        }

        return retString.toString();
    }

    /**
     * Returns the first default login of the library. Without one, a login
     * is made from the credentials found in the authentication domain of the
     * library connection.
     * 
     * @param iMeta
     *            the SASLibrary object
     * 
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     * @return iLogin best login for library object
     */
    public static Login getBestLogin(SASLibrary iMeta) throws MdException,
            java.rmi.RemoteException {
        // use default login from the SASLibrary if there is one
        AssociationList lLogins = iMeta.getDefaultLogins(true);
        // The library's own default login wins over the connection's domain credentials.
        if (lLogins.size() > 0) {
            return (Login) lLogins.get(0);
        }

        // get default login from the connection
        SASClientConnection iDbms = iMeta.getLibraryConnection();

        if (iDbms != null) {
            AuthenticationDomain iDom = iDbms.getDomain();
            if (iDom != null) {
                // The login built from the domain is not part of the store's change list.
                Login login = getLogin(iDom, iDom.getName());
                return login;
            }
        }

        return null;
    }

    /**
     * Returns a formated credentials string for a Login object. The password
     * is always quoted.
     * 
     * @param iLogin
     *            the login information to be used in the credentials string
     * @param b_encodePassword
     *            if true, then encode the password
     * @param b_quotePassword
     *            if true, then quote the user ID
     * 
     * @return strBestLogin
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String getBestLoginString(Login iLogin,
            boolean b_encodePassword, boolean b_quotePassword)
            throws MdException, java.rmi.RemoteException {
        StringBuilder strBestLogin = new StringBuilder("");

        if (iLogin != null) {
            if ((iLogin.getUserID() == null)
                    || (iLogin.getUserID().length() == 0)) {
                // no user ID
            } else {
                // Despite its name, b_quotePassword controls quoting of the user ID. The password
                // is always quoted.
                if (b_quotePassword) {
                    strBestLogin.append(" USER=\"" + iLogin.getUserID()
                            + "\" ");
                } else {
                    strBestLogin.append(" USER=" + iLogin.getUserID() + " ");
                }
            }

            if ((iLogin.getPassword() == null)
                    || (iLogin.getPassword().length() == 0)) {
                // no password
            } else {
                String pw = iLogin.getPassword();

                if (b_encodePassword) {
                    pw = encodePassword(pw);
                }

                strBestLogin.append(" PASSWORD=\"" + pw + "\" ");
            }

        }
        return strBestLogin.toString();
    }

    /**
     * Returns a formated credentials string for a Login object. The user ID
     * is not quoted.
     * 
     * @param iLogin
     *            the login information to be used in the credentials string
     * @param b_encodePassword
     *            if true, then encode the password
     * 
     * @return strBestLogin
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String getBestLoginString(Login iLogin,
            boolean b_encodePassword) throws MdException,
            java.rmi.RemoteException {
        return getBestLoginString(iLogin, b_encodePassword, false);
    }

    /**
     * Returns a formated credentials string for a Login object. The password
     * is not encoded and the user ID is not quoted.
     * 
     * @param iLogin
     *            the login information to be used in the credentials string
     * 
     * @return strBestLogin the login information to be used in the credentials
     *         string
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     */
    public static String getBestLoginString(Login iLogin) throws MdException,
            java.rmi.RemoteException {
        return getBestLoginString(iLogin, false);
    }

    /**
     * The <code>getPasswordAuthentication</code> method takes the strings
     * provided as the username and password and returns a
     * <code>PasswordAuthentication</code> object.
     * <p>
     * 
     * @param strUserID
     *            the userid string to be used in the credential
     * @param strPassword
     *            the password string to be used in the credential
     * @return credentials the password credentials
     */
    public static PasswordAuthentication getPasswordAuthentication(
            String strUserID, String strPassword) {
        PasswordAuthentication credentials;

        // strPassword must not be null; toCharArray would throw. The user ID may be null.
        credentials = new PasswordAuthentication(strUserID,
                strPassword.toCharArray());

        return credentials;
    }

    /**
     * The <code>getCredential</code> method takes the input metadata factory,
     * the authentication domain name and the repository ID and attempts to
     * find the credentials of the connected user in that
     * <code>AuthenticationDomain</code>. The cached credentials of the
     * connection are used when their domain matches. A
     * <code>PasswordAuthentication</code> object is returned, or null if no
     * single login is found.
     * <p>
     * 
     * @param iMdFactory
     *            Metadata factory object
     * @param strAuthDomain
     *            the name of the desired AuthenticationDomain
     * @param strReposID
     *            the Repository ID for the authentication object
     * @return the user-password performed query for the domain
     * @throw MdException a metadata exception occurred
     * @throw java.rmi.RemoteException A system problem occurred
     */
    public static PasswordAuthentication getCredential(MdFactory iMdFactory,
            String strAuthDomain, String strReposID) throws MdException,
            java.rmi.RemoteException {
        PasswordAuthentication credentials = null;

        // check for cached credentials of the connection
        MdOMRConnection iMdConn = iMdFactory.getConnection();
        Map credMap = iMdConn.getCredentialMap();

        if (credMap != null) {
            String metadataDomain = (String) credMap
                    .get("AuthenticationDomain");

            if (metadataDomain != null) {
                // Domains are compared ignoring case. strAuthDomain must not be null when cached
                // credentials are present.
                if (metadataDomain.toUpperCase().compareTo(
                        strAuthDomain.toUpperCase()) == 0) {
                    // domain match
                    String userid = (String) credMap.get("Username");
                    String password = (String) credMap.get("Password");

                    // The cached password must be present; toCharArray would throw on null.
                    credentials = new PasswordAuthentication(userid,
                            password.toCharArray());

                    produceLogMessage(iMdFactory,
                            "DEBUG NOTE: Reusing cached metadata credentials - "
                                    + userid);

                    return credentials;
                }
            }
        }

        // query the metadata for the identity and its logins
        MdObjectStore store = iMdFactory.createObjectStore(null,
                "Temporary Credential Store");
        Identity iIdentity = null;

        try {
            // A metadata failure is logged and yields null instead of an exception. The temporary
            // store is not disposed on this path.
            iIdentity = populateStoreWithIdentity(store);
        } catch (Exception e) {
            produceLogMessage(
                    iMdFactory,
                    "DEBUG NOTE: The following exception occurred retriving metadata. No credentials can be found.");

            MdUtil mdutil = iMdFactory.getUtil();
            mdutil.printStackTrace(e);

            return null;
        }

        AuthenticationDomain domain = null;

        if ((strAuthDomain != null) && (strAuthDomain.length() > 0)) {
            domain = getAuthDom(store, strAuthDomain, strReposID);
        }

        // The temporary store is not disposed on this return.
        if (domain == null) {
            produceLogMessage(iMdFactory,
                    "DEBUG NOTE: No AuthenticationDomain so no credentials can be found");

            return null;
        }

        List lLogins = domain.getLogins(false);
        Vector listOfLogins = new Vector();

        for (int i = 0; i < lLogins.size(); i++) {
            // only logins with a readable password are usable
            Login iLogin = (Login) lLogins.get(i);
            String password = iLogin.getPassword();

            // Logins with empty, blank or "********" passwords are skipped, so only usable
            // passwords count toward the single-login rule.
            if ((password != null) && (password.trim().compareTo("") != 0)
                    && (password.compareTo("********") != 0)) {
                listOfLogins.add(iLogin);
            } else {
                produceLogMessage(
                        iMdFactory,
                        "DEBUG NOTE: The following Login contains an invalid password: "
                                + iLogin.getName());
            }
        }

        // Exactly one usable login is required. With two or more the choice would be ambiguous, so
        // none is used.
        if (listOfLogins.size() == 1) {
            Login iLogin = (Login) listOfLogins.get(0);

            credentials = getPasswordAuthentication(iLogin.getUserID(),
                    iLogin.getPassword());

            produceLogMessage(iMdFactory,
                    "DEBUG NOTE: The following Login was found in metadata: "
                            + iLogin.getName());
        } else if (listOfLogins.size() > 1) {
            if (iIdentity == null) {
                produceLogMessage(iMdFactory,
                        "DEBUG NOTE: More than one Login found in "
                                + domain.getName()
                                + " and no Identity exists, so none will be used");
            } else {
                produceLogMessage(iMdFactory,
                        "DEBUG NOTE: More than one Login found in "
                                + domain.getName() + " for "
                                + iIdentity.getName() + " so none will be used");
            }
        }

        if (credentials == null) {
            produceLogMessage(iMdFactory,
                    "DEBUG NOTE: No Login chosen in AuthDom: "
                            + domain.getName());
        }

        store.dispose();
        return credentials;
    }

    /**
     * Builds the repository identifier from the first eight characters of
     * an object identifier.
     * 
     * @param strObjectID
     *            Object ID of the object instance
     * @return the repository identifier
     */
    public static String getReposID(String strObjectID) {
        // For example, an ID "A5B6C7D8.X1" gives "A0000001.A5B6C7D8". IDs shorter than 8
        // characters throw StringIndexOutOfBoundsException.
        return "A0000001." + strObjectID.substring(0, 8);
    }

    /**
     * Retrieves the credentials of an authentication domain and returns them
     * as a new login object that is not part of the change list of the store.
     * 
     * @param obj
     *            the object whose store and repository are used
     * @param domainName
     *            the name of the authentication Domain object
     * @throw MdException a metadata exception occurred
     * @throw java.rmi.RemoteException A system problem occurred
     * @return the login object, or null if no credentials are found
     */
    public static Login getLogin(Root obj, String domainName)
            throws MdException, java.rmi.RemoteException {
        MdObjectStore store = (MdObjectStore) obj.getObjectStore();
        MdFactory iMdFactory = store.getFactory();
        String strObjID = obj.getId();
        String strReposID = getReposID(strObjID);
        PasswordAuthentication pw = getCredential(iMdFactory, domainName,
                strReposID);

        if (pw == null) {
            return null;
        }

        // create the login in the store of the object, in its repository
        Login iLogin = (Login) iMdFactory.createComplexMetadataObject(store,
                null, "", "Login",
                strReposID.substring(strReposID.indexOf('.') + 1));
        iLogin.setUserID(pw.getUserName());
        iLogin.setPassword(new String(pw.getPassword()));

        // Removing the login from the change list keeps it from being written back if the store is
        // committed.
        store.removeElementFromChangeList(iLogin);
        return iLogin;
    }

    /**
     * Retrieves the credentials of an authentication domain for a logical
     * server and returns them as a new login object.
     * 
     * @param ls
     *            the logical server
     * @param domainName
     *            the name of the authentication Domain object
     * @throw MdException a metadata exception occurred
     * @throw java.rmi.RemoteException A system problem occurred
     * @return the login object, or null if no credentials are found
     */
    public static Login getLogin(LogicalServer ls, String domainName)
            throws MdException, java.rmi.RemoteException {
        return getLogin((Root) ls, domainName);
    }

    /**
     * Gets the <code>AuthenticationDomain</code> object by its name, within the
     * <code>MdObjectStore</code> passed as the store object argument.
     * 
     * @param store
     *            the metadata object store
     * @param strAuthDomain
     *            the name of the authentication domain
     * @param strReposID
     *            the Repository ID to search
     * @throw MdException a metadata exception occurred
     * @throw java.rmi.RemoteException A system problem occurred
     * @return the authentication domain object, or null if not found
     */
    private static AuthenticationDomain getAuthDom(MdObjectStore store,
            String strAuthDomain, String strReposID) throws MdException,
            java.rmi.RemoteException {
        String strType = "AuthenticationDomain";
        int flags = 8320;
        // The domain name goes into the search text unescaped, so a name containing a quote
        // changes the expression.
        String strXMLSelect = "<XMLSELECT search=\"AuthenticationDomain[@Name='"
                + strAuthDomain + "']\" />";

        MdFactory iMdFactory = store.getFactory();
        List authDomainsList = iMdFactory.getOMIUtil().getMetadataObjectsSubset(
                store, strReposID, strType, flags, strXMLSelect, true);

        final int domainIndex = 0;
        if (domainIndex < authDomainsList.size()) {
            return (AuthenticationDomain) authDomainsList.get(domainIndex);
        }

        return null;
    }

    /**
     * Reads the identity of the connected user with its groups and logins,
     * and the PUBLIC (and, with an identity, SASUSERS) groups with their
     * logins, into the store.
     * 
     * @param store
     *            the <code>MdObjectStore</code> to store identity into
     * 
     * @return instance version of identity, or null if not found.
     * @throw MdException a metadata exception occurred
     * @throw java.rmi.RemoteException A system problem occurred
     */
    protected static Identity populateStoreWithIdentity(MdObjectStore store)
            throws MdException, java.rmi.RemoteException {
        MdFactory iMdFactory = store.getFactory();
        MdOMIUtil iMdUtil = iMdFactory.getOMIUtil();

        // Find the Identity within the repository
        Identity iIdentity = iMdUtil.getIdentity(store);

        if (iIdentity != null) {
            // An identity was found
            String strTemplate = "<TEMPLATES><Person><IdentityGroups/><Logins/></Person><IdentityGroup><IdentityGroups/><Logins/></IdentityGroup><Login><Domain/></Login></TEMPLATES>";
            int flags = 8220;
            Vector inSimpleAttr = new Vector();
            Vector inComplexAttr = new Vector();
            iIdentity = (Identity) iMdUtil.getMetadataAllDepths(iIdentity,
                    inSimpleAttr, inComplexAttr, strTemplate, flags);

        }

        // cache the PUBLIC and SASUSERS access groups
        String strOptions = "<XMLSELECT Search=\"*[@name='PUBLIC'";

        if (iIdentity != null) {
            // SASUSERS is read only when an identity exists. PUBLIC is always read.
            strOptions = strOptions + " OR @name='SASUSERS'";
        }

        strOptions = strOptions + "]\"/>";
        String strTemplate = "<TEMPLATES><IdentityGroup><Logins/></IdentityGroup><Login><Domain/></Login></TEMPLATES>";
        int flags = 8588;
        iMdFactory.getOMIUtil().getMetadataObjectsSubset(store,
                iMdUtil.getFoundationReposID(), "IdentityGroup", flags,
                strOptions + strTemplate);
        return iIdentity;
    }

    /**
     * Encodes a password string. If the encoding fails, the password is
     * returned unchanged.
     * 
     * @param strPassword
     *            the iCredential password
     * @return a string representing a possible encoded password.
     */
    private static String encodePassword(String strPassword) {
        String strNewPwString = strPassword;

        try {
            // A failed encoding is swallowed and the plain password is returned. Callers cannot
            // tell whether encoding happened.
            strNewPwString = SasPasswordString.encode("sas002", strPassword);
        } catch (SasPasswordEncodingException e) {
        }
        return strNewPwString;
    }

    /**
     * Writes a message to the output of the metadata utility.
     * 
     * @param iMdFactory
     *            the factory object
     * @param message
     *            the message to be written to the log
     * 
     * @throws java.rmi.RemoteException
     *             RemoteException A system problem occurred
     */
    private static void produceLogMessage(MdFactory iMdFactory, String message)
            throws java.rmi.RemoteException {
        MdUtil util = iMdFactory.getUtil();

        util.printOutputln(message);
    }

    /**
     * Retrieve the default login from metadata. If its password is hidden,
     * the password is taken from the resolver credentials with the same
     * user ID.
     * 
     * @param iMeta
     *            the SASLibrary for which we are trying to resolve connection
     *            credentials
     * @param resolver
     *            the resolver of the credential
     * @param authDomStr
     *            the authentication domain
     *
     * @throws java.rmi.RemoteException
     *             indicates an error forwarding information or communicating
     *             with a remote object
     * @throws com.ralnoro.metadata.remote.MdException
     *             reflects errors generated by the Metadata Model
     *
     * @return the password authentication object
     */
    private static PasswordAuthentication getDefaultLogin(SASLibrary iMeta,
            CredentialResolver resolver, String authDomStr)
            throws MdException, java.rmi.RemoteException {
        PasswordAuthentication pw = null;
        final int isDatabaseLibname = 1;

        // Only a DBMS libname value of exactly 1 uses the default login; other positive values do
        // not.
        if (iMeta.getIsDBMSLibname() == isDatabaseLibname) {
            // use default login from the SASLibrary if there is one
            AssociationList lLogins = iMeta.getDefaultLogins(true);
            if (lLogins.size() > 0) {
                Login iLogin = (Login) lLogins.get(0);
                pw = getPasswordAuthentication(iLogin.getUserID(),
                        iLogin.getPassword());

                // a hidden password with a valid userid: the password is
                // taken from the resolver
                String password = new String(pw.getPassword());
                String blottedPassword = "********";

                // A hidden password is replaced from the resolver's list for this domain. resolver
                // must not be null here; getInstance only builds PromptingGenerator with one.
                if (password.contentEquals(blottedPassword)) {

                    boolean issueChallenge = true;
                    String prompt = null;

                    pw = null;
                    List credentialList = resolver.requestCredentialList(
                            authDomStr, issueChallenge, prompt);

                    // A null list is treated as empty.
                    int rowCount = (credentialList == null) ? 0
                            : credentialList.size();

                    // match the user name of the login
                    String username = iLogin.getUserID();

                    // The first credential whose user ID matches, ignoring case, is taken. No
                    // match leaves pw null, so the caller goes on to prompt.
                    for (int index = 0; (pw == null) && (index < rowCount); index++) {
                        MdCredential credential = (MdCredential) credentialList
                                .get(index);
                        String listUsername = credential.getUserid();

                        if (listUsername.equalsIgnoreCase(username)) {
                            password = credential.getPassword();
                            pw = getPasswordAuthentication(username, password);
                        }
                    }
                }
            }
        }

        return pw;
    }
}
