/*
 * Creates library metadata through a factory over an MdServer object store, then generates LIBNAME
 * statements with MdModelUtil for a user context that holds a login for one authentication domain.
 * Every test builds fresh objects in setUp. The make helper creates a typed metadata object, and
 * library, property and directory fill in the fields the generator reads. The tests cover a base
 * library with its paths and options, the line break before options after a long path, credentials
 * drawn from the user's identity for a DBMS connection's domain, and the errors raised for a
 * missing libref or connection.
 */
package com.ralnoro.metadata.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserIdentity;
import com.ralnoro.util.SasPasswordString;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LIBNAME statements generated from library metadata held by the metadata server stand-in. */
class MdModelUtilTest {

    private MdServer server;
    private MdFactory factory;
    private MdObjectStore store;
    private UserContext user;

    @BeforeEach
    void setUp() throws Exception {
        server = new MdServer();
        factory = new MdFactoryImpl(server);
        // All metadata objects in a test are created in this one store.
        store = factory.createObjectStore(null, "libs");
        user = new UserContext("sasdemo");
        // The generator resolves credentials by matching a connection's authentication domain
        // against the identities held here.
        user.addIdentity(new UserIdentity("OraAuth", "scott", "tiger"));
    }

    private <T> T make(String type, String name) throws Exception {
        // The cast to T is unchecked, so a type string that does not match the variable it is
        // assigned to fails with ClassCastException at the caller.
        return (T) factory.createComplexMetadataObject(store, null, name, type, server.getFoundationShortId());
    }

    private SASLibrary library(String libref, String engine) throws Exception {
        SASLibrary lib = make("SASLibrary", libref + " library");
        lib.setLibref(libref);
        lib.setEngine(engine);
        return lib;
    }

    private Property property(String name, String value) throws Exception {
        Property p = make("Property", name);
        p.setPropertyName(name);
        p.setDefaultValue(value);
        // The "=" delimiter makes the property print as NAME=VALUE, for example ACCESS=READONLY.
        p.setDelimiter("=");
        return p;
    }

    private Directory directory(String path) throws Exception {
        Directory d = make("Directory", path);
        d.setDirectoryName(path);
        return d;
    }

    /** An Oracle library whose connection uses user/password in the OraAuth domain. */
    private SASLibrary oracleLibrary() throws Exception {
        SASLibrary lib = library("ORALIB", "ORACLE");
        lib.setIsDBMSLibname(1);
        SASClientConnection conn = make("SASClientConnection", "Oracle connection");
        conn.setAuthenticationType("user/password");
        AuthenticationDomain dom = make("AuthenticationDomain", "OraAuth");
        // This domain's name matches the identity added in setUp, which is where the credentials
        // come from.
        conn.setDomain(dom);
        ServerComponent oracle = make("ServerComponent", "Oracle server");
        oracle.setProductName("Oracle");
        conn.setSource(oracle);
        conn.getProperties().add(property("PATH", "orcl"));
        lib.setLibraryConnection(conn);
        DatabaseSchema schema = make("DatabaseSchema", "sales");
        // The schema name contains a space, and the expected output quotes it as SCHEMA="SALES
        // DATA".
        schema.setSchemaName("SALES DATA");
        lib.getUsingPackages().add(schema);
        return lib;
    }

    @Test
    void baseLibraryStatementHasQuotedPathsAndOptions() throws Exception {
        SASLibrary lib = library("MYLIB", "BASE");
        lib.getUsingPackages().add(directory("/data/sales"));
        lib.getProperties().add(property("ACCESS", "READONLY"));
        MdLibGenInterface gen = MdModelUtil.getInstance(user);
        // A single path is quoted without parentheses, and each option is followed by a space
        // before the closing semicolon.
        assertEquals("LIBNAME MYLIB BASE \"/data/sales\" ACCESS=READONLY ;\n", gen.genLibname(lib));

        lib.getUsingPackages().add(directory("/data/2024"));
        // With two paths, the list is parenthesized, and the libref passed in replaces the
        // library's own.
        assertEquals("LIBNAME OTHER BASE (\"/data/sales\" \"/data/2024\") ACCESS=READONLY ;\n",
                gen.genLibnameUsing(lib, "OTHER"));
    }

    @Test
    void longPathDoesNotEndTheStatementEarly() throws Exception {
        // With a path over 300 characters, the expected output breaks the line before the options
        // and ends with a space after the final newline.
        String path = "/data/" + "x".repeat(300);
        SASLibrary lib = library("MYLIB", "BASE");
        lib.getUsingPackages().add(directory(path));
        lib.getProperties().add(property("ACCESS", "READONLY"));
        assertEquals("LIBNAME MYLIB BASE \"" + path + "\"\nACCESS=READONLY ;\n ",
                MdModelUtil.getInstance(user).genLibname(lib));
    }

    @Test
    void dbmsLibraryTakesCredentialsOfItsDomainFromTheResolver() throws Exception {
        SASLibrary lib = oracleLibrary();
        // The library holds no credentials; USER and the quoted PASSWORD come from the user's
        // identity for the connection's domain.
        assertEquals("LIBNAME ORALIB ORACLE  PATH=orcl  SCHEMA=\"SALES DATA\"  USER=scott  PASSWORD=\"tiger\" ;\n",
                MdModelUtil.getInstance(user).genLibname(lib));

        // only the domain when asked for it; an encoded password decodes back
        assertEquals("LIBNAME ORALIB ORACLE  PATH=orcl  SCHEMA=\"SALES DATA\"  AUTHDOMAIN=\"OraAuth\" ;\n",
                MdModelUtil.getInstance(user, null, MdModelUtil.GEN_AUTHDOMAIN).genLibname(lib));
        String encoded = MdModelUtil.getInstance(user, null, true).genLibname(lib);
        // The regex extracts the quoted PASSWORD value from the full statement so it can be
        // decoded and its prefix checked.
        String pw = encoded.replaceAll("(?s).*PASSWORD=\"([^\"]*)\".*", "$1");
        assertEquals("tiger", SasPasswordString.decode(pw));
        assertTrue(pw.startsWith("{sas002}"), pw);
    }

    @Test
    void hiddenDefaultLoginPasswordIsTakenFromTheResolverList() throws Exception {
        SASLibrary lib = oracleLibrary();
        Login login = make("Login", "scott's login");
        login.setUserID("SCOTT");
        // A masked login password is not used. The expected output takes the user ID from the
        // login and the password from the identity list.
        login.setPassword("********");
        lib.getDefaultLogins().add(login);
        String stmt = MdModelUtil.getInstance(user).genLibname(lib);
        assertEquals(" USER=SCOTT  PASSWORD=\"tiger\" ;\n", stmt.substring(stmt.indexOf(" USER=")));
    }

    @Test
    void libraryWithoutLibrefOrConnectionIsRefused() throws Exception {
        // A libref made only of a blank counts as missing.
        SASLibrary noLibref = library(" ", "BASE");
        noLibref.getUsingPackages().add(directory("/data"));
        MdLibGenInterface gen = MdModelUtil.getInstance(user);
        MdException e = assertThrows(MdException.class, () -> gen.genLibname(noLibref));
        assertEquals("The library has no libref; a libref is required to generate its LIBNAME or FILENAME statement.",
                e.getMessage());
        // Supplying a libref lets the same library generate. Having no options, its statement ends
        // directly after the quoted path.
        assertEquals("LIBNAME NEWREF BASE \"/data\";\n", gen.genLibnameUsing(noLibref, "NEWREF"));

        SASLibrary noConnection = oracleLibrary();
        // Removing the connection from the DBMS library makes generation fail, even though a
        // libref is present.
        noConnection.setLibraryConnection(null);
        e = assertThrows(MdException.class, () -> gen.genLibname(noConnection));
        assertEquals("The database library has no connection; a connection is required to generate its LIBNAME statement.",
                e.getMessage());
    }
}
