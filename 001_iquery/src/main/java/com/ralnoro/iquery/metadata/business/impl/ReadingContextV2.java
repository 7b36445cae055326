/*
 * Tracks the state of one model while it is read from XML. It maps persistence IDs to the objects
 * created for them, keeps placeholders for IDs that are used before their defining element, and
 * records every object it creates so that external resource references can later be swapped for
 * resolved ones. Nested models get inner contexts, and these share one XML-wide holder of reusable
 * models, the entity document and external models already resolved. Resolution starts when
 * unresolved resources are reported and may run on a thread pool.
 * replaceExternalResourcesWithinModel waits for it to finish and rewrites the references.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.impl.thread.ThreadPool;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.information.metadata.prompt.PromptsPersistUtil;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ReadingContextV2 extends IQModelImplUtilities
	{	
	private AbstractModel _modelBeingRead;
	/**
	 * Maps a persistence ID to the object its defining element produced, to the model itself, or
	 * to an unrecognized item. It is inverted when associated prompts are matched to their IDs.
	 */
	private HashMap _regularItemsRefdByPersistenceID = new HashMap();
	/**
	 * Holds placeholders created when an ID is used before its defining element. An entry moves to
	 * the regular map when that element arrives, and any entry left at the end makes
	 * verifyNoForwardReferencesRemaining throw.
	 */
	private HashMap _unresolvedForwardReferencesWithinModel = new HashMap(40);
	private StructuredExternalResources _structuredUnresolvedExternalResources;
	private V2ResourceResolver _resolver;	
	/**
	 * Holds every object made through newObject, in creation order. The replacement pass scans
	 * these for references to external resources. UnrecognizedItem instances bypass newObject and
	 * are not recorded here.
	 */
	private ArrayList _allObjsCreated = new ArrayList(100);
	private DataItemActionType _diUsageWhenMissing = null;
	/**
	 * Null for the outermost context. The private constructor sets it for the context of an
	 * enclosed model.
	 */
	private ReadingContextV2 _outerModelContext;
	private List _immediateInnerModelContexts = new ArrayList();
	/**
	 * Shared by reference between an outer context and all its inner contexts. Reusable models,
	 * the entities document and resolved external models are therefore visible across the whole
	 * XML document.
	 */
	private XMLWideReadingContext _xmlWideContext;
	private Element _embeddedDataElement;
	private boolean _doResolveExternalResources = true;
	private IQIntegratedReadingContext _integratedReadingContext;
	private LoggerFactoryInterface _promptsLogger;
	/**
	 * Created lazily by getReusedPromptsReadingContext.
	 */
	private PromptsReadingContext _reusedPromptsReadingContext;
	private List _associatedPromptSmartObjects = new ArrayList();
	private List _dstReadMods = ListUtils.newList();
    private MetadataServerInterface _metadataServer;
	private static final Logger _logger = Logger.getLogger(ReadingContextV2.class);
	private static final Logger _perfRFSLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
	
	/**
	 * Passes a null server, so getMetadataServer falls back to the model's auth server.
	 */
	public ReadingContextV2(AbstractModel modelBeingRead)
	    {
        this(modelBeingRead, (MetadataServerInterface)null);
	    }
	
    public ReadingContextV2(AbstractModel modelBeingRead, MetadataServerInterface metadataServer) {
        _metadataServer = metadataServer;
        _modelBeingRead = modelBeingRead;
        _xmlWideContext = new XMLWideReadingContext();
    }

    public ReadingContextV2(AbstractModel modelBeingRead, Element embeddedDataElement)
	    {
	    this(modelBeingRead);
	    _embeddedDataElement = embeddedDataElement;
	    }
	
	/**
	 * The inner context shares the outer context's XML-wide state but not its metadata server,
	 * embedded element or resolve flag. These keep their defaults, so the server comes from the
	 * inner model's auth server and resolution stays enabled.
	 */
	private ReadingContextV2(AbstractModel enclosedModelBeingRead, ReadingContextV2 outerModelContext)
	    {
	    _modelBeingRead = enclosedModelBeingRead;
	    _outerModelContext = outerModelContext;
	    _xmlWideContext = outerModelContext._xmlWideContext;
	    }
	
    /**
     * Prefers the server given to the constructor, otherwise asks the model being read for its
     * auth server.
     */
    MetadataServerInterface getMetadataServer() throws MetadataException {
	    MetadataServerInterface out = _metadataServer;
	    if (out == null) out = _modelBeingRead.getAuthServer();
	    return out;
	}

    /**
     * Built once from the model's session and cached for later calls.
     */
    LoggerFactoryInterface getPromptsLogger() {
		if(_promptsLogger == null){
			SessionContextInterface session = _modelBeingRead.getSession();
			_promptsLogger = PersistenceFactoryWithServices.newLoggerFactory(session);
		}
		return _promptsLogger;
		
	}
	
	/**
	 * Creates a new prompts reading context backed by an integrated reading
	 * context that resolves object references through this context.
	 */
	private PromptsReadingContext newPromptsReadingContext() throws SAXException {
		PromptsReadingContext out = null;
		try {
		    // The integrated context is created once and then shared by every prompts reading
		    // context this method returns, although each call builds a new prompts reading context
		    // around it.
		    if (_integratedReadingContext == null)
			{
                _integratedReadingContext = new IQIntegratedReadingContext(this);
                _integratedReadingContext.setServer(getMetadataServer());
			}
		    SessionContextInterface session = _modelBeingRead.getSession();
		    UserContextInterface userContext = session.getUserContext();
		    out = PersistenceFactoryWithServices.newReadingContext(userContext, _integratedReadingContext);
		} catch (IllegalStateException e) {
			SAXException se = new SAXException(e);
			throw se;			
		} catch (RemoteException e) {
			SAXException se = new SAXException(e);
			throw se;
		} catch (MetadataException e) {
			SAXException se = new SAXException(e);
			throw se;
		}
		return out;
	}
	/**
	 * Gets the reused prompts reading context, creating it on first use.
	 */
	PromptsReadingContext getReusedPromptsReadingContext() throws SAXException
		{
		if(_reusedPromptsReadingContext == null)
			_reusedPromptsReadingContext = newPromptsReadingContext();
		return _reusedPromptsReadingContext;
	}

	/**
	 * The child is recorded in this context's list. Its own external resources are not resolved
	 * when reported (see reportUnresolvedExternalResources).
	 */
	ReadingContextV2 newInnerModelContext(AbstractModel innerModel)
	    {
	    ReadingContextV2 out = new ReadingContextV2(innerModel, this);
	    _immediateInnerModelContexts.add(out);
	    return out;
	    }
	
	ReadingContextV2 getOuterModelContext()
		{
		return _outerModelContext;
		}
	
	List trustedGetImmediateInnerModelContexts()
		{
		return _immediateInnerModelContexts;
		}
	
	public AbstractModel getModelBeingRead()
		{
		return _modelBeingRead;
		}
	
	/**
	 * Looks in the regular map first, then the forward map, and only then makes a new placeholder.
	 * For example, if ID "7" is used before it is defined, a placeholder is stored. A later
	 * getObjectForNewObjectElement("7", ...) promotes that same instance, so earlier references
	 * already point at the final object. Returns null if the type is unknown and unrecognized
	 * objects are not allowed.
	 */
	public AbstractBase getObjectForUsedObjectElement(String useOfType, String persistenceID, boolean allowReturningUnrecognizedObject)
	    {
	    AbstractBase out = (AbstractBase) _regularItemsRefdByPersistenceID.get(persistenceID);
	    if (out == null)
	        {
	        out = (AbstractBase) _unresolvedForwardReferencesWithinModel.get(persistenceID);
	        if (out == null)
	            out = newForwardReferenceObject(useOfType, persistenceID, allowReturningUnrecognizedObject);
	        }
	    return out;
	    }
	
	/**
	 * With a null ID the object is still created but is not registered, so nothing can refer to it
	 * by ID.
	 */
	private AbstractBase getNewRegularObject(String type, String persistenceID)
		{
		AbstractBase out = newObject(type);
	    if (persistenceID != null && out != null)
	        {
	        _regularItemsRefdByPersistenceID.put(persistenceID, out);
	        }
	    return out;
	    }
	
	private AbstractBase newForwardReferenceObject(String type, String persistenceID, boolean allowReturningUnrecognizedObject)
	    {
	    AbstractBase out = newObject(type);
	    // newObject returns null for a type the factory does not know. Only when the caller allows
	    // it is an UnrecognizedItem substituted and a warning logged.
	    if (out == null && allowReturningUnrecognizedObject)
	        {
	        out = newUnrecognizedItem(persistenceID);
	        if (_logger.isEnabledFor(Level.WARN))
	            {
	            String msg = getMessage("XMLV2ModelHandler.UnrecognizedElementName.fmt.txt", new Object[]{type});
	            _logger.warn(msg);
	            }
	        }
	    if (out != null)
	        {
	        _unresolvedForwardReferencesWithinModel.put(persistenceID, out);
	        }
	    return out;
	    }
	
	private static final ReadFactoryV2 readFactory = ReadFactoryV2.getInstance();
	/**
	 * The factory decides which element names map to objects. Each object it creates is bound to
	 * the model being read and recorded for the later replacement pass.
	 */
	private AbstractBase newObject(String type)
		{
		AbstractBase out = readFactory.newObject(type);
		if (out != null)
			{
			out.setModel(_modelBeingRead);
			_allObjsCreated.add(out);
			}
		return out;
		}
	
	/**
	 * Removing the entry and adding it to the regular map ensures that a placeholder is promoted
	 * at most once. It also keeps the placeholder out of the remaining-forward-references check.
	 */
	private AbstractBase findAndUseForwardReferenceAsRegularObject(String persistenceID)
	    {
	    AbstractBase out = (AbstractBase) _unresolvedForwardReferencesWithinModel.remove(persistenceID);
	    if (out != null)
	        {
	        _regularItemsRefdByPersistenceID.put(persistenceID, out);
	        }
	    return out;
	    }
	
	/**
	 * Registers the model under its own ID so that references to that ID resolve to the model
	 * itself.
	 */
	public void notePersistenceIDOfModelBeingRead(AbstractModel model, String persistenceID)
		{
		if (persistenceID != null)
			{
			_regularItemsRefdByPersistenceID.put(persistenceID, model);
			}
		}
	
	/**
	 * Reuses the placeholder if the ID was referenced earlier, which keeps object identity intact.
	 * Otherwise it creates a fresh registered object, and returns null if the element name is
	 * unknown.
	 */
	public AbstractBase getObjectForNewObjectElement(String persistenceID, String elementName)
			throws SAXException
	    {
	    AbstractBase obj = null;
	    if (persistenceID != null)
	        obj = findAndUseForwardReferenceAsRegularObject(persistenceID);
	    if (obj == null)
	        {
			obj = getNewRegularObject(elementName, persistenceID);
	        }
	    return obj;
	    }

	/**
	 * Not created through newObject, so the item has no model set and is not in the
	 * created-objects list.
	 */
	AbstractModelItem newUnrecognizedItem(String persistenceID)
	    {
	    UnrecognizedItem out = new UnrecognizedItem();
	    if (persistenceID != null)
	        {
	        _regularItemsRefdByPersistenceID.put(persistenceID, out);
	        }
	    return out;
	    }
	
	/**
	 * For the outermost context, resolution starts immediately. For an inner context, the
	 * structure is only stored, and resolution begins later in finishExternalResourceResolution.
	 */
	public void reportUnresolvedExternalResources(List topLevelExternalResources) throws SAXException	
		{
		_structuredUnresolvedExternalResources = new StructuredExternalResources(_modelBeingRead);
		_structuredUnresolvedExternalResources.initializeWithUnresolvedResources(topLevelExternalResources);
		if (_outerModelContext == null)
			startResolution();
		else
			{
			ExtraLoggingContexts.debugLogReadFlowSummary("Delaying resolution for an inner model's external resources until outer models are fully populated ...");
			}
		}
	
	/**
	 * Works in two passes. The first converts each stored smart object into a real prompt
	 * definition, keyed by the ID parsed from its name. The second finds each provider's
	 * persistence ID through the inverted regular map and sets the matching prompt. A provider
	 * that is not in that map gets a null ID and therefore a null prompt.
	 */
	void reportExternalAssociatedPromptsReferenced(List associatedPrompts) throws SAXException	
		{
		try {
			PromptsReadingContext prc = newPromptsReadingContext();
			HashMap availableObjects = new HashMap();
			for (int i = 0; i < _associatedPromptSmartObjects.size(); i++)
				{
				//Convert the smart objects to real promptdefinitions
				OMRPromptDefinitionInterface omrPrompt = (OMRPromptDefinitionInterface)_associatedPromptSmartObjects.get(i);
				String promptPersistenceID = getPromptPersistenceID(omrPrompt);
				PromptDefinitionInterface realPromptDefinition = PromptsPersistUtil.getPromptDefinitionFromSmartObject(omrPrompt, prc, _modelBeingRead.getSession());
				availableObjects.put(promptPersistenceID, realPromptDefinition);
				}
			
			// Inverting relies on each object being registered under one ID. If an object has two
			// IDs, whichever entry is iterated last wins.
			Map objectToPersistenceID = reverseUniqueValuedMap(_regularItemsRefdByPersistenceID);
			int size = associatedPrompts.size();
			for (int i = 0; i < size; i++)
				{
				PersistenceProvider.PersistenceProviderForAssociatedPrompt pp = (PersistenceProvider.PersistenceProviderForAssociatedPrompt)associatedPrompts.get(i);
				String persistenceID = (String)objectToPersistenceID.get(pp);
				PromptDefinitionInterface realPromptDefinition = (PromptDefinitionInterface)availableObjects.get(persistenceID);
				pp.setPrompt(realPromptDefinition);
				}
		}catch (RemoteException e) {
			SAXException se = new SAXException(e);
			throw se;
		} catch (ServiceException e) {
			SAXException se = new SAXException(e);
			throw se;
		}		
		}
	
	/**
	 * Turns values into keys. When two keys share a value, only one survives, depending on HashMap
	 * iteration order.
	 */
	private Map reverseUniqueValuedMap(Map map)
		{
		Map out = new HashMap();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
			{
			Map.Entry entry = (Map.Entry)it.next();
			out.put(entry.getValue(), entry.getKey());
			}
		return out;
		}
   /**
    * The smart object's name must carry the fixed prefix, and the rest is the ID. For example,
    * "Private Prompt. ID in XML: 12" yields "12". Any other name throws a SAXException.
    */
   private String getPromptPersistenceID(OMRPromptDefinitionInterface omrPrompt) throws RemoteException, SAXException
	{
		String promptName = omrPrompt.getName();
		if(!promptName.startsWith("Private Prompt. ID in XML: ")){
			throw new SAXException(getMessage("ReadingContextV2.InvalidPrivatePromptName.fmt.txt", new Object[]{promptName, "Private Prompt. ID in XML: "}));
		}
		String promptPersistenceID = promptName.substring("Private Prompt. ID in XML: ".length());
		return promptPersistenceID;
	}
	
	private static final boolean ENABLE_ASYNCHRONOUS_RESOLUTION = true;
	
	/**
	 * Information maps resolve on a pool thread so that reading can continue, while other models
	 * resolve synchronously on the caller's thread. The resolve flag is copied here, so changing
	 * it afterwards does not affect this run.
	 */
	private void startResolution()
		{
		_resolver = new V2ResourceResolver(_structuredUnresolvedExternalResources, this);
		_resolver.setDoResolve(_doResolveExternalResources);
		ExtraLoggingContexts.debugLogReadFlowSummary("starting resolution ...");
		if (_modelBeingRead instanceof InformationMap && ENABLE_ASYNCHRONOUS_RESOLUTION)
			{
			ThreadPool.instance().executeAsynchronously(_resolver);
			}
		else
			{
			_resolver.run();
			}
		}
	
	public List trustedGetObjsCreatedDuringRead()
		{
		return _allObjsCreated; 
		}
	
	private boolean hasExternalResources()
		{
		return _structuredUnresolvedExternalResources != null;
		}
	
	private boolean isResolutionStarted()
		{
		return _resolver != null;
		}
	
	/**
	 * Returns an empty list when no external resources were reported. Otherwise it waits for
	 * resolution, rewrites references and returns the resources the resolver could not resolve.
	 */
	List replaceExternalResourcesWithinModel() throws MetadataException
		{
		List out = new ArrayList();
		if (hasExternalResources())
			{		
			finishExternalResourceResolution();
			
			ExtraLoggingContexts.debugLogReadFlowSummary("start bound resource replacement");
			IdentityHashMap resourceMapping = _resolver.trustedGetResourceMapping();
			replaceUnresolvedResourcesWithResolvedResources(resourceMapping);		
			out.addAll(_resolver.getResourcesNotResolved());
			ExtraLoggingContexts.debugLogReadFlowSummary("end   bound resource replacement");
			}
		return out;
		}
	
	/**
	 * Starts resolution first if it was deferred, which is the case for inner contexts, and then
	 * blocks. An exception recorded by the resolver is rethrown here on the reading thread. Its
	 * message is taken from a SAXException's wrapped cause when one exists.
	 */
	private void finishExternalResourceResolution() throws MetadataException
		{
	if (!isResolutionStarted())
		{
		startResolution();
		}
	
	waitForResolutionToBeDone();
	
	Exception exceptionDuringResolution = _resolver.getExceptionWhileRunning();
	if (exceptionDuringResolution != null)
		{
		ExtraLoggingContexts.debugLogReadFlowSummary("Exception occurred during resource resolution and is being thrown now by our main thread!!");
		MessageFormatter message = null;
		if (exceptionDuringResolution instanceof SAXException)
			{
			SAXException e = (SAXException)exceptionDuringResolution;
			if (e.getException() != null)
				message = getMessageFormatter(e.getException());
			}		
		throw new MetadataException(message, exceptionDuringResolution);
		}
		}
	
	private void waitForResolutionToBeDone() throws MetadataException
		{
	if (isResolutionStarted() && !_resolver.isDone())
		{
		// The start time is only taken when the summary logger is at debug level, so timing costs
		// nothing otherwise.
		long startWait = 0L;
		if (_perfRFSLogger.isDebugEnabled())
			{
			startWait = System.currentTimeMillis();	
			ExtraLoggingContexts.debugLogReadFlowSummary("Waiting for resolution to be done ...");
			}
		// Waits on the resolver's monitor and rechecks isDone after every wakeup. An interrupt
		// becomes a MetadataException with no message.
		synchronized (_resolver)
			{
			try
				{
				while (!_resolver.isDone())
					{
					_resolver.wait();
					}
				}
			catch (InterruptedException e)
				{
				throw new MetadataException(null, e);
				}
			if (_perfRFSLogger.isDebugEnabled())
				{
				long endWait = System.currentTimeMillis();
				ExtraLoggingContexts.debugLogReadFlowSummary("Done waiting for resolution (waited " + (endWait - startWait) + "ms).");
				}
			}
		}
		}
		
	/**
	 * Collects every created object that is not an unresolved placeholder, plus the model itself.
	 * For each, it gathers the directly referenced objects and replaces those the mapping sends to
	 * a different object. Null references are skipped, and any other non-AbstractBase reference
	 * throws.
	 */
	private void replaceUnresolvedResourcesWithResolvedResources(IdentityHashMap resourceMapping) throws MetadataException
		{
	int allSize = _allObjsCreated.size();
	ArrayList objectsThatMayReferenceResources = new ArrayList(allSize + 1);
	for (int i = 0; i < allSize; i++)
		{
		AbstractBase obj = (AbstractBase)_allObjsCreated.get(i);
		// Unresolved placeholders are the targets of replacement, not holders of references, so
		// they are left out of the scan.
		if (obj.isUnresolved() == false)
			objectsThatMayReferenceResources.add(obj);
		}
	// The model may not have been created through newObject, so it is added here once, compared by
	// reference.
	if (firstIndexOfUsingEqualsEquals(objectsThatMayReferenceResources, _modelBeingRead) == -1)
		objectsThatMayReferenceResources.add(_modelBeingRead);
	
	ArrayList workingList = new ArrayList();
	for (int i = 0, size = objectsThatMayReferenceResources.size(); i < size; i++)
		{
		AbstractBase obj = (AbstractBase)objectsThatMayReferenceResources.get(i);
		workingList.clear();
		obj.accumulateDirectlyReferencedBaseObjects(workingList);
		for (int j = 0, workingSize = workingList.size(); j < workingSize; j++)
			{
			Object workingObject = workingList.get(j);
			if (workingObject instanceof AbstractBase)
				{
				AbstractBase refdObj = (AbstractBase)workingObject;
				// The mapping is an IdentityHashMap, so each lookup matches the exact placeholder
				// instance rather than an equal one.
				AbstractBase shouldReplaceWith = (AbstractBase)resourceMapping.get(refdObj);
				if (shouldReplaceWith != null && refdObj != shouldReplaceWith)
					{
					obj.replaceDirectReferences(refdObj, shouldReplaceWith);
					}
				}
			else
				{
				if (workingObject != null)
					{
					throw new MetadataException(getMessageFormatter("ReadingContextV2.UnexpectedObjectTypeFound.fmt.txt", new String[]{workingObject.getClass().getName()}));
					}
				}
			}
		}
		}

	/**
	 * A null argument becomes an empty map. Because it is stored in the shared holder, it applies
	 * to the outer and inner contexts alike.
	 */
	public void setModelsToReuse(Map modelsToReuse)
		{
		if (modelsToReuse == null)
			modelsToReuse = new HashMap();
		_xmlWideContext._modelsToReuse = modelsToReuse;
		}
	
	public Map getModelsToReuse()
	    {
	    return _xmlWideContext._modelsToReuse;
	    }
	
	/**
	 * One document is created lazily and then reused for reading entities across the whole XML
	 * document.
	 */
	public Document getDocToReuseForReadingEntities() throws SAXException
		{
		if (_xmlWideContext._reuseEntitiesDoc == null)
			{
			try
				{
				_xmlWideContext._reuseEntitiesDoc = newDocument();
				}
			catch (MetadataException e)
				{
				SAXException se = new SAXException(e);
				throw se;
				}
			}
		return _xmlWideContext._reuseEntitiesDoc;
		}
	
	public DataItemActionType getDataItemUsageWhenMissing()
		{
		return _diUsageWhenMissing;
		}

	public void setDataItemUsageWhenMissing(DataItemActionType usage)
		{
		_diUsageWhenMissing = usage;
		}
	
	/**
	 * Reports the total count and one remaining entry, picked by HashMap key order.
	 */
	public void verifyNoForwardReferencesRemaining() throws SAXException
		{
		int unresolvedForwardReferenceCount = _unresolvedForwardReferencesWithinModel.size();
		if (unresolvedForwardReferenceCount > 0)
			{
			String persistenceID = (String)new ArrayList(_unresolvedForwardReferencesWithinModel.keySet()).get(0);
			AbstractBase unresolvedForwardReference = (AbstractBase)_unresolvedForwardReferencesWithinModel.get(persistenceID);
			String[] args = {Integer.toString(unresolvedForwardReferenceCount), unresolvedForwardReference.getClass().getName(), persistenceID};
			throw new SAXException(getMessage("ReadingContextV2.UnresolvedForwardReferencesRemain.fmt.txt", args));
			}
		}

	public boolean isDoResolveExternalResources()
	    {
	    return _doResolveExternalResources;
	    }
	
	public void setDoResolveExternalResources(boolean resolveExternalResources)
	    {
	    _doResolveExternalResources = resolveExternalResources;
	    }
	
	void setDSTReadMods(List readMods)
		{
		_dstReadMods = readMods;
		}
	
	List getDSTReadMods()
		{
		return _dstReadMods;
		}
	
	
	
	/**
	 * Adapter given to prompt persistence so that its string object references resolve through
	 * this reading context.
	 */
	private static class IQIntegratedReadingContext implements IntegratedReadingContext
		{
		private ReadingContextV2 _internalReadingContext;
		private Object _server;
		
		private IQIntegratedReadingContext(ReadingContextV2 internalReadingContext)
			{
			_internalReadingContext = internalReadingContext;
			}

		public Object getServer()
		    {
		    return _server;
		    }

		public void setServer(Object server)
		    {
		    _server = server;
		    }

		/**
		 * Returns the URL unchanged.
		 */
		public String modifySbipURL(String input)
			{
			return input;
			}
		
		/**
		 * Splits on the first colon. For example, "DataItem:42" gives type "DataItem" and ID "42",
		 * and a reference with no colon yields null. Passing false means an unknown type gives
		 * null rather than an UnrecognizedItem. A known but not yet defined ID gets a forward
		 * placeholder.
		 */
		public Object getObject(String reference)
			{
			Object out = null;
			int indexOfColon = reference.indexOf(':');
			if (indexOfColon >= 0)
				{
				String type = reference.substring(0, indexOfColon);
				String persistenceID = reference.substring(indexOfColon + 1);
				out = _internalReadingContext.getObjectForUsedObjectElement(type, persistenceID, false);
				if (out == null && _logger.isDebugEnabled())
					{
					_logger.debug("Did not recognize the type in the integrated object reference: "
							+ reference);
					}
				}
			return out;
			}
		}
	
	public Element getEmbeddedDataElement()
		{
		return _embeddedDataElement;
		}
	
	/**
	 * Walks outward through the enclosing contexts and keys each model by its model reference. The
	 * model of this context is not included.
	 */
	Map getEnclosingModelsMap() throws MetadataException
		{
		HashMap out = new HashMap();
		ReadingContextV2 outerModelContext = _outerModelContext;
		while (outerModelContext != null)
			{
			AbstractModel outerModel = outerModelContext.getModelBeingRead();
			AbstractModelReference modelRef = outerModel.getModelReference();
			out.put(modelRef, outerModel);
			outerModelContext = outerModelContext.getOuterModelContext();
			} 
		return out;
		}
	
	/**
	 * Keyed by model location and shared across the XML document, so each location is resolved
	 * once for all nested contexts.
	 */
	AbstractModel getResolvedModel(String modelLocation)
		{
		return (AbstractModel)_xmlWideContext._externalModelsAlreadyResolved.get(modelLocation);
		}
	
	void addResolvedModel(AbstractModel resolvedModel, String modelLocation)
		{
		_xmlWideContext._externalModelsAlreadyResolved.put(modelLocation, resolvedModel);
		}
	
	void setAssociatedPromptSmartObjects(List privatePromptSmartObjects)
	    {
	    _associatedPromptSmartObjects = privatePromptSmartObjects;
	    }
	
	/**
	 * Created only by the public constructors; inner contexts hold a reference to their outer
	 * context's instance.
	 */
	private static class XMLWideReadingContext
		{
		private Map _modelsToReuse = new HashMap();
		private Document _reuseEntitiesDoc;
		private Map _externalModelsAlreadyResolved = new HashMap();
		}	
	
	static class UnrecognizedItem extends AbstractModelItem
		{
	    protected void replaceDirectReferences(Object oldObject, Object newObject)
		    {
		    }
		
	    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
		    {
		    }
		
		protected String getDefinitionElementName()
			{
			return null;
			}
		}	
	}
