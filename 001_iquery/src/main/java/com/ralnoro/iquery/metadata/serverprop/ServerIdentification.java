package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <code>ServerIdentification</code> is the metadata object class for server identification
 * properties.
 */
@SASScope()
public class ServerIdentification
{
    private String _classIdentifier;
    private String _version;
    private static final Logger _logger = Logger.getLogger(ServerIdentification.class);

    /**
     * Constructs a <code>ServerIdentification</code> for the specified
     * class identifier and version.
     * 
     * @param classIdentifier
     * @param version
     */
    ServerIdentification(String classIdentifier, String version)
    {
        _classIdentifier = classIdentifier;
        _version = version;
    }

    /**
     * Return true if this set of server identification properties are
     * applicable to the passed server.<br />
     * 
     * If the passed server version is 'unspecified', only wildcard version
     * server identifiers will be applicable.<br />
     * 
     * If the server version specified in this set of identification properties
     * contains "*" (asterisk) characters, regex is used for pattern matching
     * against the passed server's version.<br />
     * 
     * If the passed server version equals the version specified in this
     * server identification, this is considered a 'specific' match.
     * 
     * @param server the server to compare identifiers with
     * @return true if this set of server properties apply to the passed server.
     * @throws MetadataException
     */
    public boolean isPropertiesFor(SoftwareServer server) throws MetadataException
    {
        // Stays false for anything that is not a resolved OMASoftwareServer, and when looking up
        // the class identifier fails with a remote or service error, which is only logged.
        boolean rc = false;
        if (server instanceof OMASoftwareServer){
            if (!((OMASoftwareServer)server).isUnresolved())
            {
                // The non-pooled logical server is preferred; the pooled one is tried only when
                // the non-pooled one is null, and having neither is an error.
                LogicalServerInterface logicalServer =  ((OMASoftwareServer)server).getNonPooledLogicalServerInterface();
                if(logicalServer == null){
                    logicalServer =  ((OMASoftwareServer)server).getPooledLogicalServerInterface();                        
                }
                if (logicalServer == null){
                    throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("ServerIdentification.NoServer.txt"));
                } else {
                    try
                    {
                        String classIdentifier = getClassIdForServer(logicalServer);
                        // Class identifiers compare case-insensitively, so the same identifier in
                        // upper or lower case still matches.
                        if (_classIdentifier.equalsIgnoreCase(classIdentifier))
                        {
                            // If the versions are the same, its a match!
                            String serverVersion = server.getVersion();
                            // An exact version match is tried first; a server with a null version
                            // can match only an entry whose version is exactly "*".
                            if (serverVersion != null && serverVersion.equals(_version))
                                rc = true;
                            // Otherwise, if the version of this server contains a wild card, try pattern 
                            // matching against the version of the passed server
                            else if (serverVersion != null && _version.indexOf('*') != -1)
                            {
                                // If the version of the passed server matches the version pattern 
                                // or of wild card contained in this server...
                                if (_version.equals("*") || Pattern.matches(_version, serverVersion))
                                    rc = true;
                            }
                            else if (_version.equals("*"))
                                rc = true;
                        }
                    }
                    catch (RemoteException e)
                    {
                        // Errors are logged and swallowed, so a failed lookup reads as "not
                        // applicable" rather than propagating.
                        if (_logger.isEnabledFor(Level.ERROR))
                        {
                            String[] msgArgs = { server.getLabel() };
                            String msg = IQMetadataResourceBundle.getMessageString("ServerIdentifier.ErrorGettingClassIdentifier.fmt.txt", msgArgs);
                            _logger.error(msg, e);
                        }
                    }
                    catch (ServiceException e)
                    {
                        if (_logger.isEnabledFor(Level.ERROR))
                        {
                            String[] msgArgs = { server.getLabel() };
                            String msg = IQMetadataResourceBundle.getMessageString("ServerIdentifier.ErrorGettingClassIdentifier.fmt.txt", msgArgs);
                            _logger.error(msg, e);
                        }
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Identifiers compare case-insensitively; the first identifier below is replaced by the second
     * so both select the same properties.
     */
    private String getClassIdForServer(LogicalServerInterface logicalServer) throws ServiceException, RemoteException{
        String classId = logicalServer.getClassIdentifier();
        // treat this class identifier as the equivalent one below
        if(classId.equalsIgnoreCase("620963ee-32bf-4128-bf5f-4b0df8ff90eb")){
            classId = "440196d4-90f0-11d0-9f41-00a024bb830c";
        }
        return classId;        
    }
  

   
}
