package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * An implementation of {@link Connection} based on the OMA.
 * 
 */
public class OMAConnection extends OMAResourceImpl implements Connection {

    /**
     * serialVersionUID for serialization compatibility
     */
    private static final long serialVersionUID = 1L;

    /**
     * OMR reference to object
     */
    private TCPIPConnection _omrConnection;

    /**
     * Constructs an instance
     */
    public OMAConnection() {
    }

    /**
     * Constructs an instance
     * 
     * @param omrConnection
     *            the omr reference
     * @param session
     *            the session
     * @param metadataServer
     *            the metadata server
     * @throws MetadataException
     *             if unable to communicate with the metadata server
     */
    public OMAConnection( TCPIPConnection omrConnection, SessionContextInterface session, MetadataServerInterface metadataServer ) throws MetadataException {
        super( omrConnection, session, metadataServer );
        // The remote connection is kept as TCPIPConnection so the host, port and protocol getters
        // can be called directly.
        _omrConnection = omrConnection;
    }

    /**
     * Persistence of connections is not supported; always throws.
     */
    @Override
    protected String getDefinitionElementName() {
        // Any attempt to persist a connection fails at run time here, since the element name is
        // needed to write a definition.
        throw new IQueryServicesRuntimeException( "Persistence of OMAConnection objects by SAS Query Services is not supported" );
    }

    /**
     * Returns the hostname part of this Connection.
     * 
     * @return a String containing the hostname part of this Connection
     * @throws MetadataException
     *             if unable to communicate with the metadata server
     */
    public String getHostname() throws MetadataException {
        String hostName = null;
        try {
            hostName = _omrConnection.getHostName();
        } catch ( RemoteException e ) {
            error( e );
        }
        return hostName;
    }

    /**
     * Returns the port part of this Connection.
     * 
     * @return a String containing the port part of this Connection
     */
    public String getPort() throws MetadataException {
        String returnValue = null;
        try {
            // The port is turned into a string by concatenation with "", so the numeric port 8561
            // is returned as "8561".
            returnValue = "" + _omrConnection.getPort();
        } catch ( RemoteException e ) {
            error( e );
        }
        return returnValue;
    }

    /**
     * Gets the communication protocol between client and server.
     * 
     * @return the communication between client and server
     */
    public String getCommunicationProtocol() throws MetadataException {
        String returnValue = null;
        try {
            returnValue = _omrConnection.getCommunicationProtocol();
        } catch ( RemoteException e ) {
            error( e );
        }
        return returnValue;
    }

    /**
     * Returns the application protocol used by the client to communicate with
     * the server.
     * 
     * @return the application protocol used by the client to communicate with
     *         the server
     */
    public String getApplicationProtocol() throws MetadataException {
        String returnValue = null;
        try {
            returnValue = _omrConnection.getApplicationProtocol();
        } catch ( RemoteException e ) {
            error( e );
        }
        return returnValue;
    }

    /**
     * Gets the authentication type for the connection.
     * 
     * @return the authentication type for the connection
     */
    public String getAuthenticationType() throws MetadataException {
        String returnValue = null;
        try {
            returnValue = _omrConnection.getAuthenticationType();
        } catch ( RemoteException e ) {
            error( e );
        }
        return returnValue;
    }

    /**
     * Returns the logins of this connection's authentication domain, or null
     * if the connection has no domain.
     * 
     * @return a List of Credentials
     */
    public List getCredentialsList() throws MetadataException {
        _logger.debug( ">> getCredentialsList" );
        List ourCredentials = null;
        try {
            // A connection without an authentication domain returns null rather than an empty
            // list, so callers must check for null.
            AuthenticationDomain domain = _omrConnection.getDomain();
            if ( domain != null ) {
                _logger.debug( "getting domains ..." );
                // The logins are copied into a new list, so changes by the caller do not reach the
                // list returned by the domain.
                ourCredentials = ListUtils.newList( getReposObjects( domain.getLogins() ) );
            }
            if ( _logger.isDebugEnabled() ) {
                _logger.debug( "<< getCredentialsList returning: " + ourCredentials );
            }
        } catch ( MdException e ) {
            error( e );
        } catch ( RemoteException e ) {
            error( e );
        }
        return ourCredentials;
    }

    /**
     * Returns the type of this physical resource.
     * 
     * @return the resource type
     */
    @Override
    public String getType() {
        // Always the empty string; connections have no localized type label, unlike columns.
        return "";
    }

    /**
     * OMAConnection does not implement these methods
     */
    public List getChildResources( ExternalResourceType type ) throws MetadataException {
        // Connections take no part in the parent and child resource tree, so null is returned.
        return null;
    }

    /**
     * OMAConnection does not implement these methods
     */
    public PhysicalResource getParentResource() throws MetadataException {
        // No parent is reported, so callers walking up from a connection stop here.
        return null;
    }

    /**
     * OMAConnection does not implement this method
     */
    public void addUnresolvedChildResource( PhysicalResource childResource ) throws MetadataException {
    }

    /**
     * OMAConnection does not implement this method
     */
    public void setUnresolvedParentResource( PhysicalResource parentResource ) throws MetadataException {
    }

}
