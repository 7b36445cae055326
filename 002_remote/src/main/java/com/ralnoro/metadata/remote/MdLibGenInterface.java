package com.ralnoro.metadata.remote;

import java.util.Map;

/**
 * The library name generator: produces the SAS LIBNAME statement, the
 * connection options and the librefs assignment values of a
 * <code>SASLibrary</code> from its metadata. Instances are obtained from
 * <code>MdModelUtil.getInstance</code>.
 */
public interface MdLibGenInterface {

    /**
     * Generates the LIBNAME statement of a library, using the libref of the
     * library.
     *
     * @param iMeta
     *            the SAS library
     * @return the LIBNAME statement
     * @throws MdException
     *             if the metadata of the library is incomplete or wrong
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    String genLibname(SASLibrary iMeta) throws MdException,
            java.rmi.RemoteException;

    /**
     * Generates the LIBNAME statement of a library with the given libref
     * instead of the libref of the library.
     *
     * @param iMeta
     *            the SAS library
     * @param aLibref
     *            the libref to use; if null or empty, the libref of the
     *            library is used
     * @return the LIBNAME statement
     * @throws MdException
     *             if the metadata of the library is incomplete or wrong
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    String genLibnameUsing(SASLibrary iMeta, String aLibref)
            throws MdException, java.rmi.RemoteException;

    /**
     * Generates the connection options of a library (the options that
     * follow the engine name in the LIBNAME statement).
     *
     * @param iMeta
     *            the SAS library
     * @return the connection options
     * @throws MdException
     *             if the metadata of the library is incomplete or wrong
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    String genConnectionOptions(SASLibrary iMeta) throws MdException,
            java.rmi.RemoteException;

    /**
     * Generates the parts needed to assign a libref for a library, as a map
     * of part names to values.
     *
     * @param aLibrary
     *            the SAS library
     * @param aLibref
     *            the libref to assign
     * @return the map of the assignment parts
     * @throws MdException
     *             if the metadata of the library is incomplete or wrong
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    Map genAssignLibrefMap(SASLibrary aLibrary, String aLibref)
            throws MdException, java.rmi.RemoteException;

    /**
     * Generates the credential options (user and password) of a library
     * connection.
     *
     * @param iMeta
     *            the SAS library
     * @param c
     *            the connection of the library
     * @param b_quoteUser
     *            true to quote the user value
     * @param b_quotePassword
     *            true to quote the password value
     * @return the credential options
     * @throws MdException
     *             if the metadata of the library is incomplete or wrong
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    String genCredentials(SASLibrary iMeta, Connection c, boolean b_quoteUser,
            boolean b_quotePassword) throws MdException,
            java.rmi.RemoteException;

    /**
     * Returns the credentials needed by the main connection of a library.
     *
     * @param iMeta
     *            the SAS library
     * @return a map of the credentials found
     * @throws MdException
     *             if the credentials cannot be found
     * @throws java.rmi.RemoteException
     *             if a system problem occurs
     */
    Map getCredentials(SASLibrary iMeta) throws MdException,
            java.rmi.RemoteException;
}
