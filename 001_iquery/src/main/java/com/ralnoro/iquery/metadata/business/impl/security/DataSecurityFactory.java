package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Makes the security brokers that check the data permissions of the user of a session. The
 * brokers ask the security service of the foundation repository, whose name is the value of the
 * system property {@value #FOUNDATION_REPOSITORY_PROPERTY}, by default
 * {@value #DEFAULT_FOUNDATION_REPOSITORY}.
 */
public final class DataSecurityFactory {

    /** System property naming the foundation repository. */
    public static final String FOUNDATION_REPOSITORY_PROPERTY = "com.ralnoro.iquery.security.foundationRepository";

    /** The foundation repository used when the property is not set. */
    public static final String DEFAULT_FOUNDATION_REPOSITORY = "Foundation";

    private static final Logger _logger = Logger.getLogger(DataSecurityFactory.class);

    /**
     * The factory is created eagerly and holds no state, so the single instance can be shared.
     */
    private static final DataSecurityFactory INSTANCE = new DataSecurityFactory();

    private DataSecurityFactory() {
    }

    /**
     * @return the factory
     */
    public static DataSecurityFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Makes a security broker for the user of a session.
     *
     * @param session the session
     * @return the broker
     * @throws MetadataException if the broker cannot be made
     */
    public DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException {
        // The property is read on every call, so a changed value applies to the next broker made.
        String foundationRepository = System.getProperty(FOUNDATION_REPOSITORY_PROPERTY, DEFAULT_FOUNDATION_REPOSITORY);
        if (_logger.isDebugEnabled()) {
            _logger.debug("New security broker for session " + session + ", repository " + foundationRepository);
        }
        return new SolutionsSecurityImpl(session, foundationRepository);
    }

    /**
     * Finds, among the metadata servers of the information service, the repository whose ID
     * begins the ID of the object.
     *
     * @param metadataObject a metadata object
     * @return the name of the repository the object belongs to, or "" if none is found
     * @throws RemoteException if the metadata server cannot be reached
     */
    public static String getRepositoryName(CMetadata metadataObject) throws RemoteException {
        String id = metadataObject.getId();
        // A null ID is treated as an ID without a dot and gives "".
        int dot = (id == null) ? -1 : id.indexOf('.');
        // The test dot > 0 needs at least one character before the dot. An ID that has no dot or
        // starts with one gives "". For example, "ABC.XYZ" gives reposPart "ABC".
        if (dot > 0) {
            String reposPart = id.substring(0, dot);
            try {
                InformationServiceInterface info = (InformationServiceInterface) DiscoveryService.defaultInstance()
                        .findService(new ServiceTemplate(new Class[] { InformationServiceInterface.class }));
                for (Object server : info.getServers()) {
                    for (Object candidate : ((ServerInterface) server).getRepositories()) {
                        RepositoryInterface repository = (RepositoryInterface) candidate;
                        String base = repository.getBase();
                        // Only the part of the base after its first dot is compared. A base
                        // without a dot is compared whole, because indexOf gives -1 and
                        // substring(0) keeps everything; base "X.ABC" matches "ABC".
                        if (base != null && reposPart.equals(base.substring(base.indexOf('.') + 1))) {
                            // The first match found, taking servers and then repositories in
                            // order, wins.
                            return repository.getName();
                        }
                    }
                }
            } catch (ServiceException e) {
                // A missing information service is only logged at debug level and gives ""; a
                // RemoteException from a server still reaches the caller.
                _logger.debug("No information service to find the repository of " + id, e);
            }
        }
        return "";
    }
}
