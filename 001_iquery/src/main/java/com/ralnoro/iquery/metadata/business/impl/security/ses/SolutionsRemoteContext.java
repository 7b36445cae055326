/*
 * Mirrors a local user onto remote services found through discovery. The constructor finds the
 * remote session and user services, rebuilds the user context there from its byte form, opens a
 * remote session for it and links the two. getRemoteEntityKey exposes that session's key until
 * close destroys both remote contexts, and finalize also calls close. After close,
 * getRemoteEntityKey throws, with the cause recording where close was called.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

class SolutionsRemoteContext
{
	private static final String SOLUTIONS_REMOTE_SERVICE_NAME = "Remote Services";

	private UserContextInterface _remoteUserContext = null;
	private SessionContextInterface _remoteSessionContext = null;

	/**
	 * Order matters: the user context is rebuilt and set on the user service before the session is
	 * created from it, and the session is attached back to the user last. A null session stops
	 * construction with a RuntimeException.
	 */
	public SolutionsRemoteContext(DiscoveryServiceInterface disc,
			UserContextInterface userContext)
			throws ServiceException, RemoteException
	{
		SessionServiceInterface ss = findRemoteSessionService(disc);
		UserServiceInterface us = findRemoteUserService(disc);

		_remoteUserContext = us.fromByteArray(userContext.toByteArray());
		if (_logger.isDebugEnabled())
		{
			_logger.debug("remoteUserContext: " + _remoteUserContext);
		}
		us.setUser(_remoteUserContext);

		_remoteSessionContext = ss.newSessionContext(_remoteUserContext);
		if (_remoteSessionContext == null)
		{
			throw new RuntimeException("Remote Session Context is null!");
		}
		if (_logger.isDebugEnabled())
		{
  		    _logger.debug("remoteSessionContext: " + _remoteSessionContext);
        }
		_remoteUserContext.setSessionContext(_remoteSessionContext);
	}

	public String getRemoteEntityKey() throws RemoteException
	{
		// close sets destroyedAt, so any call after close fails here and carries close's stack
		// trace as the cause.
		if (destroyedAt != null)
		{
			throw new RuntimeException("Remote Session Context already destroyed", destroyedAt);
		}
		return _remoteSessionContext.getEntityKey();
	}

	protected void finalize() throws Throwable
    {
		close();
        super.finalize();
    }
    /**
     * Holds an exception made in close purely for its stack trace; it stays null until close runs.
     */
    RuntimeException destroyedAt = null;
	/**
	 * Can run repeatedly: each context is destroyed only if non-null and is then cleared, so later
	 * calls only renew destroyedAt. Failures while destroying are logged at debug level and
	 * swallowed, so the user context is still destroyed after a session failure.
	 */
	public void close()
	{
		destroyedAt = new RuntimeException("Destroyed at");
		if (_remoteSessionContext != null)
		{
			try {
				_remoteSessionContext.destroy();
			} catch (ServiceException e1) {
				if (_logger.isDebugEnabled())
				{
					_logger.debug("ServiceException while cleaning up _remoteSessionContext="+_remoteSessionContext, e1);
				}
			} catch (RemoteException e2) {
				if (_logger.isDebugEnabled())
				{
					_logger.debug("RemoteException while cleaning up _remoteSessionContext="+_remoteSessionContext, e2);
				}
			}
			_remoteSessionContext = null;
		}
		if (_remoteUserContext != null)
		{
			try {
				_remoteUserContext.destroy();
			} catch (RemoteException e3) {
				if (_logger.isDebugEnabled())
				{
					_logger.debug("RemoteException while cleaning up _remoteUserContext="+_remoteUserContext, e3);
				}
			}
			_remoteUserContext = null;
		}
	}

	/**
	 * Both lookups use the same attribute naming the remote services component; only the requested
	 * interface differs.
	 */
	private SessionServiceInterface findRemoteSessionService(
			DiscoveryServiceInterface disc) throws InitializationException,
			RemoteException, ServiceException, ServiceNotAvailableException
	{
		ServiceAttributeInterface[] sessionAttrs = new ServiceAttributeInterface[] { new MetadataAttribute(
				null, SOLUTIONS_REMOTE_SERVICE_NAME,
				"SoftwareComponent", null) };

		Class[] sessionClasses = new Class[] { SessionServiceInterface.class };

		ServiceTemplate sessionTemplate = new ServiceTemplate(sessionClasses,
				sessionAttrs);

		SessionServiceInterface ss = (SessionServiceInterface) disc
				.findService(sessionTemplate);
		return ss;
	}

	private UserServiceInterface findRemoteUserService(
			DiscoveryServiceInterface disc) throws InitializationException,
			RemoteException, ServiceException, ServiceNotAvailableException
	{
		ServiceAttributeInterface[] userAttrs = new ServiceAttributeInterface[] { new MetadataAttribute(
				null, SOLUTIONS_REMOTE_SERVICE_NAME,
				"SoftwareComponent", null) };

		Class[] userClasses = new Class[] { UserServiceInterface.class };

		ServiceTemplate userTemplate = new ServiceTemplate(userClasses,
				userAttrs);

		UserServiceInterface us = (UserServiceInterface) disc
				.findService(userTemplate);
		return us;
	}

	private static final Logger _logger = Logger
			.getLogger(SolutionsRemoteContext.class);

}
