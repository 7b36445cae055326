package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdStore;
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
        String foundationRepository = System.getProperty(FOUNDATION_REPOSITORY_PROPERTY, DEFAULT_FOUNDATION_REPOSITORY);
        if (_logger.isDebugEnabled()) {
            _logger.debug("New security broker for session " + session + ", repository " + foundationRepository);
        }
        return new SolutionsSecurityImpl(session, foundationRepository);
    }

    /**
     * @param metadataObject a metadata object
     * @return the name of the repository the object belongs to, or "" if it has no store
     * @throws RemoteException if the metadata server cannot be reached
     */
    public static String getRepositoryName(CMetadata metadataObject) throws RemoteException {
        MdStore store = metadataObject.getObjectStore();
        String name = (store == null) ? null : store.getName();
        return (name == null) ? "" : name;
    }
}
