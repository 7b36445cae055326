package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the resources that wrap an object of the information services (a stored process, for
 * one). A resource is known by the absolute path of its object in the metadata folders; a resource
 * read from a saved map keeps only that path, its name and description until it is resolved
 * against the repository.
 */
public abstract class JFSResourceImpl extends AbstractModelRepositoryResource implements JFSResource {

    protected static final Logger _logger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.jfs");

    /** The wrapped object, null while unresolved. */
    private MetadataInterface _metadataInterface;

    /** The absolute path of the object in the metadata folders, such as "/Shared/Reports/Sales". */
    private String _location;

    /** The name to use while unresolved. */
    private String _nameWhenUnresolved = "";

    /** The description to use while unresolved. */
    private String _descriptionWhenUnresolved = "";

    /**
     * Builds an unresolved resource, filled in later from its external reference.
     */
    protected JFSResourceImpl() {
        // the properties are read afterwards
    }

    /**
     * Builds a resolved resource.
     *
     * @param metadataInterface the wrapped object
     */
    protected JFSResourceImpl(MetadataInterface metadataInterface) {
        _metadataInterface = metadataInterface;
    }

    /**
     * The type of information services object this resource wraps, as used in path URLs.
     *
     * @return the object type, such as "StoredProcess"
     */
    protected abstract String getObjectType();

    public MetadataInterface getMetadataInterface() {
        return _metadataInterface;
    }

    public String getLabel() {
        // On a remote error the failure is logged and the name read from the saved map is returned
        // instead.
        String out = _nameWhenUnresolved;
        if (_metadataInterface != null) {
            try {
                out = _metadataInterface.getName();
            } catch (RemoteException e) {
                _logger.error(e.getMessage(), e);
            }
        }
        return out;
    }

    public String getDescription() {
        String out = _descriptionWhenUnresolved;
        if (_metadataInterface != null) {
            try {
                out = _metadataInterface.getDescription();
            } catch (RemoteException e) {
                _logger.error(e.getMessage(), e);
            }
        }
        return out;
    }

    /**
     * Returns the absolute path of the object in the metadata folders; for a resolved resource
     * without a kept path, the path of its object.
     */
    public String getLocation() {
        // A path found once is kept for later calls. When the lookup fails, the error is logged,
        // null is returned, and the next call tries again.
        if (_location == null && _metadataInterface != null) {
            try {
                _location = getPathOf(_metadataInterface);
            } catch (ServiceException e) {
                _logger.error(e.getMessage(), e);
            } catch (RemoteException e) {
                _logger.error(e.getMessage(), e);
            }
        }
        return _location;
    }

    private static String getPathOf(MetadataInterface metadataInterface) throws ServiceException, RemoteException {
        PathUrl pathUrl = metadataInterface.getPathUrl();
        // An object without a path URL gives a null path.
        return (pathUrl == null) ? null : pathUrl.getAbsolutePath();
    }

    /**
     * Sets the absolute path by which the object was found.
     *
     * @param location the absolute path
     */
    public void setAbsolutePathLocation(String location) {
        _location = location;
    }

    /**
     * Makes sure the resource knows its path, which is what a saved map keeps of it.
     *
     * @throws MetadataException if the path cannot be found
     */
    public void ensureHasPath() throws MetadataException {
        // Unlike getLocation, a lookup failure here is thrown as MetadataException rather than
        // logged.
        if (_location == null) {
            if (_metadataInterface == null) {
                throw new MetadataException(IQMetadataResourceBundle.getMessageString("JFSResourceImpl.NoPath.fmt.txt",
                    new Object[] { getIdentityString() }));
            }
            try {
                _location = getPathOf(_metadataInterface);
            } catch (ServiceException e) {
                throw new MetadataException(null, e);
            } catch (RemoteException e) {
                throw new MetadataException(null, e);
            }
        }
    }

    /**
     * Looks the object of this resource up by its path in the repository.
     *
     * @param session the session of the user
     * @param metadataServer the metadata server to search
     * @return the resolved resource, or null when no object is found at the path
     * @throws MetadataException if the search fails
     */
    public JFSResourceImpl resolveWithRepository(SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        JFSResourceImpl out = null;
        String location = getLocation();
        if (location != null && metadataServer != null) {
            try {
                PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(metadataServer, location);
                // When the path does not fix the object type, a URL built from its string form is
                // given this resource's type, so only an object of that type is looked up.
                if (pathUrl.getType() == null) {
                    pathUrl = new PathUrl(pathUrl.toString());
                    pathUrl.setType(getObjectType());
                }
                MetadataInterface found = metadataServer.getObjectByPath(pathUrl);
                if (found != null) {
                    // The factory may return null, and that counts as not found. Its result must
                    // be a JFSResourceImpl or the cast fails.
                    out = (JFSResourceImpl) JFSResourceFactory.newJFSResource(found);
                    if (out != null) {
                        // The resolved resource keeps the path it was searched by, not one read
                        // back from its object.
                        out.setAbsolutePathLocation(location);
                    }
                }
            } catch (ServiceException e) {
                throw new MetadataException(null, e);
            } catch (RemoteException e) {
                throw new MetadataException(null, e);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is logged as a warning and treated as not found;
                // null is returned.
                _logger.warn(e.getMessage(), e);
            }
        }
        // The debug message is also written when the search was skipped because the location or
        // the server was null.
        if (out == null && _logger.isDebugEnabled()) {
            _logger.debug("No " + getObjectType() + " found at " + location);
        }
        return out;
    }

    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // Called first so that a resource with neither a path nor an object fails the write,
        // rather than being saved without a location.
        ensureHasPath();
        setAttr(thisElement, "name", getLabel());
        setAttr(thisElement, "desc", getDescription());
        setAttr(thisElement, "location", getLocation());
    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // A missing name or description becomes "", while a missing location stays null.
        _nameWhenUnresolved = attrsProvider.consumeAttr("name");
        if (_nameWhenUnresolved == null) {
            _nameWhenUnresolved = "";
        }
        _descriptionWhenUnresolved = attrsProvider.consumeAttr("desc");
        if (_descriptionWhenUnresolved == null) {
            _descriptionWhenUnresolved = "";
        }
        _location = attrsProvider.consumeAttr("location");
    }

    /**
     * The identity of the resource: its type and its path, or its label when it has no path.
     */
    public String getIdentityString() {
        // Reads the field rather than getLocation, so building the identity never calls the
        // server.
        String where = (_location != null) ? _location : getLabel();
        String[] msgArgs = { getType(), where };
        return IQMetadataResourceBundle.getMessageString("IdentityStringTwoArgs.fmt.txt", msgArgs);
    }

    /**
     * A resource of the information services refers to no business model resource.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * A resource of the information services refers to no business model resource; only the
     * replacement of a resource by itself is accepted.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Nothing to replace in " + getIdentityString() + " for " + oldResource);
        }
    }

    /**
     * These resources hold no other physical resource.
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return new ArrayList();
    }

    /**
     * These resources hold no other physical resource; nothing is kept.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // no children
    }

    /**
     * Copies the name, description and path of the given resource.
     */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // A null source changes nothing. The path is copied only from another JFSResource;
        // otherwise the current path is kept.
        if (sourceResource != null) {
            _nameWhenUnresolved = sourceResource.getLabel();
            _descriptionWhenUnresolved = sourceResource.getDescription();
            if (sourceResource instanceof JFSResource) {
                _location = ((JFSResource) sourceResource).getLocation();
            }
        }
    }

    /**
     * A resource of the information services is found by its name.
     */
    public String getSearchString() throws MetadataException {
        // For a resource named "Sales" this gives "*[@Name='Sales']".
        return "*[@Name='" + getLabel() + "']";
    }

    public String toString() {
        return getLabel();
    }
}
