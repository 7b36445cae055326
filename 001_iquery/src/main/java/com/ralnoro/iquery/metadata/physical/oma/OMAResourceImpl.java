package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This is a resource that wraps a CMetadata object retrieved
 * from the SAS Metadata Repository.
 */
public abstract class OMAResourceImpl
    extends AbstractModelRepositoryResource implements OMAResource, Serializable {


	/**
	 * A shared flag for subclasses. Nothing in this class reads it.
	 */
	protected static final boolean FORCE_TO_SERVER = true;
	
    /** A temporary reference to the actual OMA object that this
     *  class wrappers. And it may be null only if this instance
     *  came from an unresolved resource XML element, as with any
     *  BusinessModelItem, we build the wrapper here and then resolve the
     *  actual OMA data object later.
     * 
     * Any access to this object must be prefaced with a call to isUnResolved().
     */
    private CMetadata underlyingOmrObject;

    /** This provides access to the omr system.*/
    private MetadataServerInterface _metadataServer;
    
    protected SessionContextInterface session;

    /** the name to use if this object is unresolved */
    private String nameWhenUnresolved = "";

    /** the description to use if this object is unresolved */
    private String descriptionWhenUnresolved = "";

    /** the type of metadata repository that this resource came from,
     *  to use when we don't have an underlying OMA object. */
    private String repositoryTypeWhenUnresolved = "";

    protected static final Logger _logger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.oma"); 

	public static final String PHYSICAL_RESOURCE_ID_PREFIX = "XR";

    public OMAResourceImpl() {
        // intentionally empty
    }

    /**
     * This constructor builds a resolved resource. The name, description and repository type
     * fields stay "" because they are only read while the resource is unresolved.
     */
    public OMAResourceImpl(CMetadata omrObject, SessionContextInterface inputSession, MetadataServerInterface metadataServer) throws MetadataException {
        underlyingOmrObject = omrObject;
        session = inputSession;
        _metadataServer = metadataServer;
    }


    /** Create an unresolved object. */
    protected OMAResourceImpl(SessionContextInterface inputSession, String name) {
        // The metadata server is left null here, so the getReposObject and getReposObjects helpers
        // pass a null server on to the factory.
        underlyingOmrObject = null;
        session = inputSession;
        nameWhenUnresolved = name;
    }

    /** 
     * Call this when you know what type of object metadata object this is.
     */
    protected OMAWrapper getReposObject(CMetadata forThisOmaObject) throws MetadataException {
        OMAWrapper outObject = OMAResourceFactory.getReposObject(forThisOmaObject, session, _metadataServer);
        
        return outObject;
    }
    
    protected List getReposObjects(List omrObjects, @Nonnull Class c) throws MetadataException {
        List out = OMAResourceFactory.getReposObjects(omrObjects, c, session, _metadataServer);
        return out;
    }

    protected List getReposObjects(List omrObjects) throws MetadataException {
        List out = OMAResourceFactory.getReposObjects(omrObjects, session, _metadataServer);
        return out;
    }
    
    public MetadataServerInterface getMetadataServer() { 
        return _metadataServer; 
    }

    /** THIS DEFAULT IMPLEMENTATION RETURNS NULL  */
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // return whatever you have, or you may need to make an
        // internal get calls to retrieve the value.
        return null;
    }

    /**
     * The constraining resource is the container, which defaults to null unless a subclass
     * overrides getResourceContainer().
     */
    public AbstractModelRepositoryResource getConstrainingResource() throws MetadataException {
        return getResourceContainer();
    }

    public String getName() { return getLabel(); }
    
    public String getLabel() {
        // use the unresolved name, or the name of the underlying OMA object
        // if we're not unresolved.
        String out = null;
        // A RemoteException from the OMA object is swallowed, so callers get null rather than an
        // exception. The same holds for toString() and getName(), which both delegate here.
        try {
            if (isUnresolved()) {
                out = nameWhenUnresolved;
            } else {
                CMetadata omaObject = getOMAObject();
                if (omaObject != null)
                    out = omaObject.getName();
            }
        } catch (java.rmi.RemoteException e) {}
        return out;
	}


	public String getDescription() {
        String out = null;

        // Unlike getLabel(), this does not check the OMA object for null, so a resolved instance
        // with no underlying object throws NullPointerException here.
        try {
            if (isUnresolved())
                out = descriptionWhenUnresolved;
            else
                out = getOMAObject().getDesc();
        } catch (java.rmi.RemoteException e) {}
        return out;
	}


	/**
	 * Always null; code that needs an identity for this resource should use getIdentityString()
	 * instead.
	 */
	public String getID() {
		// resources don't have ids
		return null;
	}


    /** Simple delegate to the getLabel() method. */
    public final String toString() { return getLabel(); }

    public String toDebugString() { return getIdentityString(); }


    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        setAttr(thisElement, "name", getLabel());
    }


    /**
     * Reads only the V1 label, desc and omrType attributes into the unresolved fields, then turns
     * off V2 resolution so this instance keeps acting on those saved values and is not
     * re-resolved.
     */
    protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        nameWhenUnresolved = getAttr(thisElement, "label");
        descriptionWhenUnresolved = getAttr(thisElement, "desc");
        repositoryTypeWhenUnresolved = getAttr(thisElement, "omrType");

        // turn off resolution
        setV2ResourceResolutionRelationshipsApply(false);
    }
    
    /**
     * The superclass consumes its attributes first. Only "name" is taken here; a missing name
     * becomes "" so getLabel() never returns null for an unresolved resource. Description and
     * repository type are always reset to "".
     */
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        
        nameWhenUnresolved = attrsProvider.consumeAttr("name");
        
        if (nameWhenUnresolved == null) {
            nameWhenUnresolved = "";
        }
        descriptionWhenUnresolved = "";
        repositoryTypeWhenUnresolved = "";
    }

    /**
     * Returns null when the resource is unresolved or when the lookup fails. Remote and service
     * failures are only logged at ERROR level, never thrown.
     */
    public RepositoryInterface getRepository() {
        // get the repo from the omr object, if we know what it is.
        RepositoryInterface repos = null;
        if (!this.isUnresolved()) {
        	try {
				repos = getRepos(getOMAObject(), this.session);
			} catch (RemoteException re) {
				if (_logger.isEnabledFor(Level.ERROR))
					_logger.error(re.getMessage());
			} catch (ServiceException e) {
				if (_logger.isEnabledFor(Level.ERROR))
					_logger.error(e.getMessage());

			}
        } else {
            if (_logger.isDebugEnabled())
                _logger.debug("The OMA resource " + this.getLabel() + " is unresolved.");
        }
        
        return repos;
    }
    
    /**
     * Returns null for an unresolved resource. Remote and service failures are wrapped in a
     * MetadataException with no message of its own.
     */
    public MetadataInterface getJFSObject() throws MetadataException {
    	MetadataInterface outObject = null;
	    try {
		    // The cast throws ClassCastException unless the subclass's OMA object is a Root, as
		    // newJFSObject() requires.
		    if (!this.isUnresolved())
		    	outObject = newJFSObject((Root)this.getOMAObject());
	    } catch (ServiceException e) {
	        throw new MetadataException(null, e);
	    } catch (java.rmi.RemoteException e) {
	        throw new MetadataException(null, e);
	    }

	    return outObject;
    }

    /** 
     * This method will take the OMA object for this wrapper to
     * create the related JFS object.
     * The implementation will depend on what type of object the JFS
     * interface requires as an input object.
     * Implementors must ensure that the available OMA object is
     * an instance of Root.
     *
     * @return the JFS MetadataObject.
     */
    MetadataInterface newJFSObject(Root omrObject) throws ServiceException, RemoteException {
      // Converts through the server given to the constructor. An instance made by the unresolved
      // constructor has no server, so this call fails on null.
      MetadataServerInterface server = getMetadataServer();
      return server.factoryProcess(omrObject);
    }
    

	public String getIdentityString() {
		// The message is formatted from the type and the label, and the label may be null when
		// lookup of the OMA object failed.
		String[] msgArgs = { getType(), this.getLabel() };
        String msg = IQMetadataResourceBundle.getMessageString("IdentityStringTwoArgs.fmt.txt", msgArgs);
        return msg;
	}

    public CMetadata getOMAObject() { return underlyingOmrObject; }

    public SessionContextInterface getSession() { return session; }

    /**
     * Always throws after logging, so callers may treat this call as the end of their code path.
     */
    protected final void unexpectedConditionFound() throws MetadataException {
        MessageFormatter msg = getMessageFormatter("OMAResourceImpl.UnexpectedConditionFound.txt");
        if (_logger.isEnabledFor(Level.ERROR))
            _logger.error(msg.toString());
        throw new MetadataException(msg);
    }

    /**
     * Both replaceResource overloads do nothing, so a replace request on this resource leaves it
     * unchanged.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
    };

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
    };

    /** Stub out the listener implementation, we don't use this ! */
    public final void addListener(PropertyChangeListener listener) { }
    /** Stub out the listener implementation, we don't use this ! */
    protected final void addListenersUnsynchronized(IdentityList listeners) { }

    /** 
     * Utility method for reading a collection of external references.
     * This is for reading the XML, so we must extend the readExternalReferenceElement()
     * to handle a variety of resources defined as V1 references.
     * 
     * @return List containing AbstractModelItem objects.
     */
    protected static List pre92_readExternalReferenceListDirectlyUnderElement(Element parentElement,
                                                                                ReadingContext readingContext,
                                                                                String subelementName,
                                                                                Class[] allowedTypes)
    throws MetadataException {
        // The output keeps the order of the subelements and has one entry for each. The
        // allowedTypes argument is never consulted here.
        List subelements = getSubelementsNamed(parentElement, subelementName);
        int size = subelements.size();
        List outList = ListUtils.newList(size);
        for (int i = 0; i < size; i++) {
            Element subelement = (Element)subelements.get(i);
            AbstractModelItem item = readingContext.readExternalReferenceElement(subelement);
            outList.add(item);
        }
        return outList;
    }

    /** Allows subclasses of this class to set the
     *  upfront data for a repository resource when invoking the constructor.
     */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // A non-null sourceResource always passes this test, so null is the only input that skips
        // copying the label and description.
        if (sourceResource instanceof PhysicalResource) {
            PhysicalResource physicalResource = sourceResource;
            // set the default resolution properties
            nameWhenUnresolved = physicalResource.getLabel();
            descriptionWhenUnresolved = physicalResource.getDescription();
        }
        
        // Only an OMA source can also pass on its resolution setting, session and repository type.
        // For any other PhysicalResource these keep their current values.
        if (sourceResource instanceof OMAResourceImpl) {
            OMAResourceImpl omaSourceResource = (OMAResourceImpl)sourceResource;
            // carry over the resolution setting of the source resource
            setV2ResourceResolutionRelationshipsApply(omaSourceResource.getV2ResourceResolutionRelationshipsApply());
            session = omaSourceResource.getSession();
            repositoryTypeWhenUnresolved = omaSourceResource.repositoryTypeWhenUnresolved;
        }
    }
    
	public String getSearchString() throws MetadataException {
		return null;
	}
 }
