/*
 * Resolves the external references collected while a model is read: other models, items inside
 * those models, and metadata repository objects (servers, libraries, tables, columns, OLAP
 * schemas, cubes, dimensions, hierarchies, levels, measures, named sets, calculated members and
 * stored processes). The work runs on a separate thread through run(), which performs three phases
 * in a fixed order: models first, then model items, then repository resources, because item
 * binding reads the binding already recorded for its owning model. Every decision goes through
 * noteBinding into one identity map from each unresolved object to its bound object. An object
 * that cannot be resolved is bound to itself and stays in the not-resolved list. Repository
 * resources are bound parent first: each bind method recursively binds the owning object, then
 * matches the child by case-insensitive name among that parent's repository children, and an
 * identity cache shares fetched child lists between siblings.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CalculatedMember;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.NamedSet;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.information.metadata.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Class to resolve external resources referenced by the model being read: other models, their items
 * and metadata repository resources.
 */
public class V2ResourceResolver extends IQModelImplUtilities
                                implements Runnable {
	/**
	 * The model being read; supplies the session, the ID used in error messages and the service
	 * passed when building information maps.
	 */
	private AbstractModel _model;

	/**
	 * Session passed to every repository object factory call and attached to rebuilt in-memory
	 * libraries.
	 */
	private SessionContextInterface _session;
	/**
	 * The resources to resolve, grouped by kind: referenced models, the items referenced from each
	 * model, and repository resources.
	 */
	private StructuredExternalResources _structuredUnresolvedResources;
	/**
	 * Keys are compared by reference, not equals, so two distinct but equal unresolved objects
	 * each get their own binding. Values are either a different, resolved object or the key
	 * itself. Every bind method first checks this map, so each resource is resolved at most once
	 * even when it is reached both directly and as the parent of another resource.
	 */
	private IdentityHashMap _unresolvedToBoundResourceMapping = new IdentityHashMap();
	/**
	 * Each phase adds all of its inputs here up front; noteBinding removes only those bound to a
	 * different object, so whatever is left at the end is what stayed unresolved.
	 */
	private IdentityList _resourcesNotResolvedYet = new IdentityList(); 
	/**
	 * Identity cache from a repository parent object (physical table, library or server context)
	 * to its list of children. bindColumn, bindTable and bindSASLibrary fill it lazily, so sibling
	 * resources under the same parent share one fetch instead of asking the repository again.
	 */
	private IdentityHashMap _jomaAssociationsMap = new IdentityHashMap();
	/**
	 * Holds whatever run() caught, for the starting thread to read after completion; stays null on
	 * success.
	 */
	private Exception _exceptionCaught;
	/**
	 * Set to true inside the monitor at the end of run(), whether or not resolution failed.
	 */
	private boolean _done = false;
	/**
	 * When false, the repository query is skipped (an empty result is used instead) and the
	 * unresolved-object warnings are suppressed, so every repository resource ends up bound to
	 * itself.
	 */
	private boolean _doResolve = true;
	/**
	 * Supplies the enclosing models, the models supplied for reuse, the cache of models already
	 * resolved by path, and the metadata server used for queries.
	 */
	private ReadingContextV2 _readingContext;
	/**
	 * Association lists fetched while binding repository resources; clearFilteredAssociationLists
	 * resets their state once all binding is done.
	 */
	private List<AssociationList> _filteredAssociationLists = new ArrayList<AssociationList>();

	/**
	 * Used for warnings about unresolved resources and for errors logged just before a
	 * MetadataException is thrown.
	 */
	private static final Logger _logger       = Logger.getLogger(V2ResourceResolver.class);
	private static final Logger _perfRFSLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
	/**
	 * Only consulted to guard the per-resource detail message in bindReposResources; the other
	 * detail messages go through ExtraLoggingContexts.
	 */
	private static final Logger _perfRFDLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	/**
	 * The reading context must already hold the model being read, since the model and its session
	 * are taken from it here.
	 */
	V2ResourceResolver(StructuredExternalResources extResources, ReadingContextV2 readingContext) {
		_readingContext              = readingContext;
		_model                       = readingContext.getModelBeingRead();
		_session                     = _model.getSession();
		_structuredUnresolvedResources = extResources;
	}
	
	/**
	 * Catches every Exception so that the notification below always happens; a waiting thread that
	 * did not get this notify would block forever. Callers must check getExceptionWhileRunning
	 * after completion, since nothing is rethrown.
	 */
	public void run()
	{
		ExtraLoggingContexts.debugLogReadFlowSummary("V2ResourceResolver starting resolution of external resources");
		try
		{
			resolveResources();
		}catch(Exception e)
		{
			_exceptionCaught = e;
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("before notifying starter thread");
		// wait/notify require holding this object's monitor. Setting _done before notify lets a
		// starter that checks isDone in its wait loop proceed even if run() finished before the
		// starter began waiting.
		synchronized(this)
		{
		   // this is to ensure it exits wait()
		   _done = true;
           notify();
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("after  notifying starter thread");
		ExtraLoggingContexts.debugLogReadFlowSummary("V2ResourceResolver done");
	}
	
	/**
	 * Read by the starting thread to tell a real completion from a spurious wake-up of wait().
	 */
	boolean isDone()
	{
		return _done;
	}
	
	/**
	 * Null when resolution succeeded. Checked failures arrive wrapped in a SAXException; unchecked
	 * exceptions arrive as thrown.
	 */
	Exception getExceptionWhileRunning()
	{
		return _exceptionCaught;
	}
	
	/**
	 * Runs the three phases; each listed checked exception is wrapped in a SAXException carrying
	 * the original as its cause, and the first failure aborts the later phases.
	 */
	private void resolveResources() throws SAXException
	{
		try{
			ExtraLoggingContexts.debugLogReadFlowDetails("start external resource resolution");
			// Must run first: locateAndBindExternalModelItems calls getBoundModel, which throws
			// when a model has no recorded binding.
			locateAndBindExternalModels();
			locateAndBindExternalModelItems();
			// Independent of the two model phases, since repository references can exist without a
			// referenced model.
			locateAndBindMetadataRepositoryResources();
			ExtraLoggingContexts.debugLogReadFlowDetails("end  external resource resolution");
		}catch(MetadataException       e){SAXException se = new SAXException(e);throw se;}
		catch(RemoteException      e){SAXException se = new SAXException(e);throw se;}
		catch(ServiceException     e){SAXException se = new SAXException(e);throw se;}
		catch(MdException          e){SAXException se = new SAXException(e);throw se;}
		catch(DataServicesException e){SAXException se = new SAXException(e);throw se;}

	}
	
	/**
	 * Returns the mapping of each unresolved resource to the resource it was bound to. Resources that could not
	 * be resolved are mapped to themselves.
	 */
	public IdentityHashMap trustedGetResourceMapping() {
		// Returns the live internal map, so bindings noted later are visible through it and
		// changes made by the caller affect this resolver.
		return _unresolvedToBoundResourceMapping;
	}

	/**
	 * Returns the resources that have not been bound to a different object, i.e. that remain unresolved.
	 * {@link #noteBinding} removes resources from this list as they get resolved.
	 */
	public List getResourcesNotResolved() {
		return _resourcesNotResolvedYet.toList();
	}

	/*
	 * Bind each model referenced by this model to a resolved model, or to itself if none is found.
	 */
	private void locateAndBindExternalModels() throws MetadataException {
		// All referenced models are registered as not resolved before any is tried; resolveModel
		// removes each one it manages to bind to another object.
		List unresolvedModels = _structuredUnresolvedResources.getModelResources();
		_resourcesNotResolvedYet.addAll(unresolvedModels);
		int size = unresolvedModels.size();
		for(int i=0;i<size;i++) 
		{
			AbstractModel unresolvedModel = (AbstractModel)unresolvedModels.get(i);
			resolveModel(unresolvedModel);
		}
	}

	/**
	 * Tries, in order: the enclosing models, the models supplied for reuse, the context's cache of
	 * models resolved by persistent path, and, for information maps only, the metadata server. For
	 * example, an information map not among the enclosing or reuse models but carrying a location
	 * is looked up in the cache and, if absent, built from the server and cached under that path.
	 * Whatever still finds nothing is bound to itself.
	 */
	private void resolveModel(AbstractModel unresolvedModel) throws MetadataException {
		// first look for it in (JFR) the set of models enclosing the currently processed LTDS (this includes the root).
		// second look for it in (V2BR) the set of models the users has provided.
		// fail otherwise.
		Map enclosingModelsMap 			   = _readingContext.getEnclosingModelsMap();
		Map mapOfModelsToReuseFromAPIUser  = _readingContext.getModelsToReuse();

		// The model reference is the key used for both the enclosing-models map and the reuse map.
		AbstractModelReference modelRef = unresolvedModel.getModelReference();
		AbstractModel boundModel        = findModelInMap(modelRef, enclosingModelsMap, unresolvedModel);
		if(boundModel==null)
			boundModel = findModelInMap(modelRef, mapOfModelsToReuseFromAPIUser, unresolvedModel);
		if(boundModel==null)
		{
			// no luck looking in the models user gave us. look at the persistent location of the unresolved model and 
			// see if they give further details. the persistent location is annotated for us by the reader,
			// if the unresolved model was coming from the repository.
			String modelPersistentAbsolutePathLocation = unresolvedModel.getLocationWhenUnresolved();
			// A null location means the reader recorded no repository path for this model, so
			// nothing further can be searched and reading fails. The message lists the missing
			// model's ID, the ID of the model being read and the comma-separated IDs of the models
			// supplied for reuse, to show what was available.
			if(modelPersistentAbsolutePathLocation == null)
			{
				String unresolvedModelID   = unresolvedModel.getID();
				String modelIDBeingRead    = _model.getID();
				String idsOfAvailableModels= AbstractModelReference.commaSeparatedListOfIDs(
						                        (AbstractModelReference[])mapOfModelsToReuseFromAPIUser.keySet().toArray(new AbstractModelReference[mapOfModelsToReuseFromAPIUser.size()]));
				
				// error
				String[] msgArgs = new String[]{unresolvedModelID,modelIDBeingRead,idsOfAvailableModels};
				MessageFormatter msg;
				// Information maps and other model kinds use different message texts; the
				// arguments are the same.
				if(unresolvedModel instanceof InformationMap) msg = getMessageFormatter("V2ResourceResolver.MissingInfoMap.fmt.txt", msgArgs);
				else                                          msg = getMessageFormatter("V2ResourceResolver.MissingQuery.fmt.txt",   msgArgs);
				throw new MetadataException(msg);
			}
			
			// The cache is keyed by absolute path, so a model referenced from several models read
			// in one context is built once and shared.
			boundModel = _readingContext.getResolvedModel(modelPersistentAbsolutePathLocation);
			if(boundModel==null)
			{
				// this model has not been found in the reading context (previous read). try looking in the 
				// metadata server
				if(unresolvedModel instanceof InformationMap)
				{
					InformationMapFactory factory = InformationMapFactory.getInstance();
					try{
						MetadataInterface mi = absolutePathToMetadataInterface(_session,
								                                               modelPersistentAbsolutePathLocation,                                              
								                                               _readingContext.getMetadataServer(),
								                                               true);
						// The path may point to some other kind of repository object; that is
						// reported as an error rather than cast.
						if((!(mi instanceof BriefInformationMap)))
						{
							Object[] args = new Object[]{modelPersistentAbsolutePathLocation};
							MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt",args);
							throw new MetadataException(mf);
						}
					    boundModel = (AbstractModel)factory.newInformationMap(_session,_model.getService(),(BriefInformationMap)mi);
					}catch(MetadataException e)
					{
						// only suppressed when the system property allows it and the failure is one of these reasons
						boolean useUnresolvedModel = false;
						// The failure is swallowed only when this system property is set (any
						// value) and the exception carries one of the three reason code pairs
						// below; boundModel then stays null and the model is bound to itself. Any
						// other MetadataException propagates and aborts resolution.
						if(System.getProperty("SASQueryServices.AllowInnerIQModelsToReferToIQModelsInBITrees")!=null)
						{
							if(e.hasReasonWithCodes(9, 216) ||
							   e.hasReasonWithCodes(9, 215) || 
							   e.hasReasonWithCodes(9, 217))
							{
								useUnresolvedModel = true;
							}
						}
						if(!useUnresolvedModel) throw e;
					}
				}
				
				// A model newly built from the server is made unchangeable, together with its
				// contents, and cached by path so later references in the same reading context
				// reuse the same instance.
				if(boundModel!=null)
				{
			       boundModel.markContainerAndContentsNeverChangeable();
			       _readingContext.addResolvedModel(boundModel, modelPersistentAbsolutePathLocation);
				}
			}
		}
		// Self-binding keeps the model in the not-resolved list, and the item phase then keeps all
		// of its items unresolved as well.
		if(boundModel==null) boundModel = unresolvedModel;
		noteBinding(unresolvedModel,boundModel);
	}
	
	/**
	 * Returns null both when the reference is absent from the map and when the found model has an
	 * incompatible type, so the caller falls through to the next source in either case.
	 */
	private AbstractModel findModelInMap(AbstractModelReference modelRef, Map mapOfModelsToUse, AbstractModel unresolvedModel) throws MetadataException
	{
		AbstractModel model = (AbstractModel)mapOfModelsToUse.get(modelRef);
		if(model!=null) model = validateModelType(unresolvedModel, model);
		return model;
	}
	
	/*
	 * One instance of an unsupported case is when an LTDS is unresolved but the user gives us a DataSelection.
	 * We're not going to allow that. So we return null. This will end up being used as unresolved. 
	 */
	private AbstractModel validateModelType(AbstractModel unresolvedModel, AbstractModel proposedBoundModel) throws MetadataException
	{
		// Class.toString gives "class " or "interface " followed by the full name, so the strings
		// are equal only for the same class name.
		String unresolvedModelClassName    = unresolvedModel.getClass().toString();
		String proposedBoundModelClassName = proposedBoundModel.getClass().toString();
		if(!proposedBoundModelClassName.equals(unresolvedModelClassName))
		{
			// Allow binding of regular DataSelection to an embedded DataSelection with embedded data
			if( (unresolvedModel instanceof DataSelectionImpl && proposedBoundModel instanceof DataSelectionWithEmbedded) ||
				(unresolvedModel instanceof LookThroughDataSelectionImpl && proposedBoundModel instanceof LookThroughDataSelectionWithEmbedded)
			  )
			{
				ExtraLoggingContexts.debugLogReadFlowSummary("Allowing to resolve a regular DataSelection or LTDS to a DataSelectionWithEmbedded or LTDSWE.");
			}else{
				proposedBoundModel = null;
				ExtraLoggingContexts.debugLogReadFlowSummary("Cannot bind an unresolved " + unresolvedModelClassName + " to a " + proposedBoundModelClassName + " type");
			}
		}
		return proposedBoundModel;
	}
	
	/*
	 * For each referenced model, bind the items referenced from it to the matching items of the resolved model.
	 */
	private void locateAndBindExternalModelItems() throws MetadataException
	{
		// Walks the same model list as the first phase so each model's bound counterpart can be
		// looked up.
		List unresolvedModels = _structuredUnresolvedResources.getModelResources();
		int modelsCount       = unresolvedModels.size();
		for(int i=0;i<modelsCount;i++) 
		{
			AbstractModel unresolvedModel = (AbstractModel)unresolvedModels.get(i);
			AbstractModel boundModel      = getBoundModel(unresolvedModel);
			// A null list means nothing is referenced from this model, so there is nothing to
			// register or bind.
			List unresolvedReferencedItems= _structuredUnresolvedResources.getModelItemResources(unresolvedModel);
			if(unresolvedReferencedItems!=null)
			{
				// Items are registered as not resolved up front; the bind calls below remove the
				// ones bound to a different object.
				_resourcesNotResolvedYet.addAll(unresolvedReferencedItems);
				for(int j=0;j<unresolvedReferencedItems.size();j++)
				{
					// for each referenced item from this model, find the corresponding "resolved" one
					AbstractModelItem unresolvedItem = (AbstractModelItem)unresolvedReferencedItems.get(j);
					AbstractModelItem boundItem      = null;
					// When the owning model stayed unresolved, its items are mapped to
					// themselves here. They remain in the not-resolved list.
					if(boundModel.isUnresolved())
					{
						// we've not been able to resolve this model ... no resolved items can be found.
						// map the unresolved item to itself
						boundItem = unresolvedItem;
						// Self-binding records that the item was handled while keeping it in the
						// not-resolved list.
						noteBinding(unresolvedItem,boundItem);
					}else {				   
						// A qualified column is matched through its owning table rather than by
						// identity, so its table is bound first.
						if(unresolvedItem instanceof QualifiedColumnImpl)
						{
							boundItem = bindQualifiedColumn(boundModel, (QualifiedColumnImpl)unresolvedItem);
						}else
						{
							boundItem = bindModelItem(boundModel, (AbstractModelItemWithIdentity)unresolvedItem);
						}
						if(boundItem==null) boundItem = unresolvedItem;
					}
				}
			}
		}
	}

	/**
	 * Get the resolved (preferred term in some code) version of the passed in unresolved model. 
	 * It is expected that {@link #locateAndBindExternalModels} has already ran and available. 
	 * @param unresolvedModel The raw unresolved one.
	 * @return The resolved model, possibly the same object as <code>unresolvedModel</code>.
	 * @throws MetadataException
	 */
	private AbstractModel getBoundModel(AbstractModel unresolvedModel) throws MetadataException {
		// Returns the binding from the first phase; a model with no recorded binding means the
		// phases ran out of order, reported as an unexpected code path.
		AbstractModel boundModel = (AbstractModel)_unresolvedToBoundResourceMapping.get(unresolvedModel);
		if(boundModel==null)
			throw new MetadataException(getMessageFormatter("UnexpectedCodePathTaken.txt"));
		return boundModel;
	}

	/**
	 * Bind to specified model the unresolved model item.
	 * @param resolvedModel The model to use to bind.
	 * @param unresolvedItem The item to bind for.
	 * @return Either the same object as <code>unresolvedItem</code> (if not resolved), or a resolved item.
	 * @throws MetadataException
	 */
	private AbstractModelItemWithIdentity bindModelItem(AbstractModel resolvedModel, AbstractModelItemWithIdentity unresolvedItem) throws MetadataException
	{
		// An item may already be bound, e.g. a data source table bound earlier while binding one
		// of its qualified columns, and the cached result is returned unchanged.
		AbstractModelItemWithIdentity boundItem = (AbstractModelItemWithIdentity)_unresolvedToBoundResourceMapping.get(unresolvedItem);
		if(boundItem==null)
		{
			// The inter-model identity is split by leftOfDot and rightOfDot into the identity of
			// the containing model and the identity of the item within it.
			String interModelIdentity  = unresolvedItem.getInterModelIdentity();
			String modelIdentity       = leftOfDot(interModelIdentity);
			String itemIdentity        = rightOfDot(interModelIdentity);
			// The container is searched for inside the resolved model, so an item can belong to a
			// model nested within it.
			AbstractModel model = resolvedModel.findContainerByID(modelIdentity);
			if(model != null) boundItem = model.getContainedItemWithID(itemIdentity);
			if(boundItem==null) 
			{
				boundItem = unresolvedItem;
				// When the container exists but lacks the item, the unresolved item is kept but
				// re-parented to the resolved container; it is still noted as bound to itself and
				// stays unresolved.
				if(model != null) boundItem.setModel(model);
			}
			noteBinding(unresolvedItem,boundItem);
		}
		return boundItem;
	}

	/**
	 * Attempt to bind a qualified column to corresponding resolved one. The owning data source table of
	 * <code>unresolvedQC</code> is bound first, so that the resolved column will also be from that resolved table.
	 * @throws MetadataException
	 */
	private QualifiedColumnImpl bindQualifiedColumn(AbstractModel resolvedModel, QualifiedColumnImpl unresolvedQC) throws MetadataException
	{
		QualifiedColumnImpl boundQC = null;
		// The owning table is bound first through bindModelItem, which also records its binding,
		// so other columns of the same table reuse it.
		DataSourceTableImpl unresolvedDST = (DataSourceTableImpl)unresolvedQC.getOwningTable();

		// bind it
		DataSourceTableImpl boundDST      = (DataSourceTableImpl)bindModelItem(resolvedModel, unresolvedDST);

		// bind the column
		if(boundDST.isLive())
		{
			// Only a live bound table has columns to match against; otherwise the column is bound
			// to itself below without being re-parented.
			List qCols = boundDST.getColumns();
			// Stops at the first column whose name and type both match ignoring case; for example
			// "Sales" of type "N" matches "SALES" of type "n". Later matches are not checked.
			for(Iterator it=qCols.iterator();it.hasNext()&&boundQC==null;)
			{
				QualifiedColumnImpl qci = (QualifiedColumnImpl)it.next();
				if(sameIgnoreCase(qci.getSasName(), unresolvedQC.getSasName()) && 
				   sameIgnoreCase(qci.getSasType(), unresolvedQC.getSasType())   )
					boundQC = qci;
			}
			if(boundQC==null)
			{
				// couldn't bind it. will be used as-is.
				unresolvedQC.setOwningTable(boundDST);
				// The unmatched column has already been moved onto the bound table just above; the
				// warning text is the character variant for type "C" and the numeric variant for
				// any other type.
				if(_logger.isEnabledFor(Level.WARN))
				{
					String msgKey = "V2ResourceResolver.FailedToFindNumericQualifiedColumn.fmt.txt";
					if("C".equals(unresolvedQC.getSasType()))
					{
						msgKey = "V2ResourceResolver.FailedToFindCharacterQualifiedColumn.fmt.txt";
					}
					String msg = getMessage(msgKey, new Object[]{unresolvedQC.getLabel(), boundDST.getLabel()});
					_logger.warn(msg);
				}
			}
		}
		if(boundQC==null) boundQC = unresolvedQC;
		// Noting the column as bound to itself keeps it in the not-resolved list.
		noteBinding(unresolvedQC, boundQC);
		return boundQC;
	}

	/*
	 * Unlike other resources, reference to repository resources can be present without a corresponding
	 * externally referenced model.
	 */
	private void locateAndBindMetadataRepositoryResources() throws MetadataException, RemoteException,
	                                                               ServiceException, MdException, DataServicesException
	{
		// convert the unresolved resources to queries and run them
		List unresolvedReposResources = _structuredUnresolvedResources.getMetadataRepositoryResources();
		// With no repository references, no query is built or run, so a model without such
		// references never needs a server.
		if(unresolvedReposResources.size() > 0)
		{
			_resourcesNotResolvedYet.addAll(unresolvedReposResources);
			
			/*
			 * the top-level repos resources found by the query are used to navigate to the rest of the
			 * resources while resolving them.
			 */
			AvailableReposResources                topLevelReposResources = null;
			{
				// One repository query fetches the top-level objects for all resources at once;
				// the result only feeds server lookup during binding.
				List omrTopLevelResourcesFound = runQueriesToGetOmrObjects(unresolvedReposResources);
				topLevelReposResources         = new AvailableReposResources(omrTopLevelResourcesFound);
			}
			bindReposResources(unresolvedReposResources, topLevelReposResources);
			// Runs after every resource is bound, so association lists fetched at any depth of the
			// recursive binding are included.
			clearFilteredAssociationLists();
		}
	}

	    
	/**
	 * Always records the pair, overwriting any earlier binding of the same key. Only a binding to
	 * a different object removes the resource from the not-resolved list; self-binding leaves it
	 * there.
	 */
	private void noteBinding(AbstractBase unresolvedObject,AbstractBase boundObject)
	{
		_unresolvedToBoundResourceMapping.put(unresolvedObject,boundObject);
		if(unresolvedObject != boundObject)
		  _resourcesNotResolvedYet.remove(unresolvedObject);
	}

	/**
	 * Take care of Repository resources binding after they have been (query-ed and) retrieved from the OMR.
	 * @param unresolvedReposResources The repository resources found in the unresolved stored model.
	 * @param topLevelReposResources The top-level resources through which the rest of the resources will be obtained.
	 * @throws RemoteException
	 * @throws ServiceException
	 * @throws MetadataException
	 * @throws MdException
	 * @throws DataServicesException
	 */
	private void bindReposResources(List unresolvedReposResources, AvailableReposResources topLevelReposResources) throws RemoteException,
	                                                                                                                      ServiceException, 
	                                                                                                                      MetadataException,
	                                                                                                                      MdException,
	                                                                                                                      DataServicesException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails("start binding OMR resources for a root model");
		for(int i=0,size=unresolvedReposResources.size();i<size;i++)
		{
			AbstractModelRepositoryResource resource = (AbstractModelRepositoryResource)unresolvedReposResources.get(i);
			// Resources already bound as parents of earlier entries, e.g. a table bound while
			// binding one of its columns, are skipped here.
			if(!_unresolvedToBoundResourceMapping.containsKey(resource))
			{
				AbstractModelRepositoryResource boundResource = null;
				// Each branch delegates to a typed bind method that recursively binds the
				// resource's parent chain up to its server before matching the resource itself;
				// the first matching branch wins.
				if(resource instanceof OMAColumn)
				{
					boundResource = bindColumn((OMAColumn)resource,topLevelReposResources);
				}else if(resource instanceof OMATable)
				{
					boundResource = bindTable((OMATable)resource,topLevelReposResources);
				}else if(resource instanceof OMASASLibrary)
				{
					boundResource = bindSASLibrary((OMASASLibrary)resource,topLevelReposResources);
				}else if(resource instanceof OMAMeasure)
				{
					boundResource = bindMeasure((OMAMeasure)resource,topLevelReposResources);
				}else if(resource instanceof OMAQualifiedLevel)
				{
					boundResource = bindLevel((OMAQualifiedLevel)resource,topLevelReposResources);
				}else if(resource instanceof OMAHierarchy)
				{
					boundResource = bindHierarchy((OMAHierarchy)resource,topLevelReposResources);
				}else if(resource instanceof OMADimension)
				{
					boundResource = bindDimension((OMADimension)resource,topLevelReposResources);
				}else if(resource instanceof OMANamedSet)
				{
					boundResource = bindNamedSet((OMANamedSet)resource,topLevelReposResources);
				}else if(resource instanceof OMACalculatedMember)
				{
					boundResource = bindCalculatedMember((OMACalculatedMember)resource,topLevelReposResources);
				}else if(resource instanceof OMACube)
				{
					boundResource = bindCube((OMACube)resource,topLevelReposResources);
				}else if(resource instanceof OMAOlapSchema)
				{
					boundResource = bindOlapSchema((OMAOlapSchema)resource,topLevelReposResources);
				}else if(resource instanceof JFSStoredProcess)
				{
					boundResource = bindStoredProcess((JFSStoredProcess)resource,topLevelReposResources);
				}else if(resource instanceof OMASoftwareServer)
				{
					boundResource = bindServer((OMASoftwareServer)resource,topLevelReposResources);
				}else if(resource instanceof InMemoryColumn)
				{
					boundResource = bindColumn((InMemoryColumn)resource,topLevelReposResources);
				}else if(resource instanceof InMemoryTable)
				{
					boundResource = bindTable((InMemoryTable)resource,topLevelReposResources);
				}else if(resource instanceof InMemorySASLibrary)
				{
					boundResource = bindInMemorySASLibrary((InMemorySASLibrary)resource,topLevelReposResources);
				}else{
					// An unsupported resource type aborts the whole repository phase with a
					// MetadataException naming its identity and class.
					throw new MetadataException(getMessageFormatter("BusinessModelResourceList.UnableToBind.UnknownObjectType.fmt.txt", 
							                                        new Object[]{resource.getIdentityString(),resource.getClass().getName()}));
				}
				// An unresolved result is only logged here; the resource stays in the not-resolved
				// list and resolution continues with the next one.
				if(boundResource.isUnresolved())
				{
					if(_perfRFDLogger.isDebugEnabled())
					{
					   ExtraLoggingContexts.debugLogReadFlowDetails("a resource is unresolved:"+boundResource);
					}
					
					// The bind methods set the duplicates flag on the unresolved object and return
					// that same object when a name matched more than once, so the flag is visible
					// on the bound result.
					if(boundResource.duplicatesFoundDuringResolution() && _logger.isEnabledFor(Level.WARN))
					{
						Object[] msgArgs = new Object[]{boundResource.getIdentityString()};
						String msg = getMessage("BusinessModelResourceList.UnableToBind.DuplicatesFound.fmt.txt", msgArgs);
						_logger.warn(msg);
					}
				}
			}
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("end   binding OMR resources for a root model");
	}
	
	/**
	 * Binds through the library's single workspace server. When the server resolves, a copy of the
	 * library is built on it and each of its tables is bound in turn; otherwise the library is
	 * bound to itself.
	 */
	private InMemorySASLibrary bindInMemorySASLibrary(InMemorySASLibrary unresolvedInMemorySASLibrary, AvailableReposResources reposResources) throws MetadataException,
                                                                                                                                                      RemoteException,
                                                                                                                                                      MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemorySASLibrary");
		InMemorySASLibrary boundLibrary;
		boundLibrary = (InMemorySASLibrary)_unresolvedToBoundResourceMapping.get(unresolvedInMemorySASLibrary);
		if(boundLibrary==null)
		{
	         // this is the server OMA uses to get to it
			 List servers = unresolvedInMemorySASLibrary.getSoftwareServers();
			 // repositoryObjectDoesNotHaveProperParentage always throws, so a null or empty server
			 // list never reaches the size check below.
			 if(servers == null || servers.size()==0) repositoryObjectDoesNotHaveProperParentage(unresolvedInMemorySASLibrary);
			 // not sure what to do , in this case.
			 if(servers.size()!=1) unexpectedConditionFound();
			 // Exactly one server is required; any other count raises an unexpected-condition
			 // error before this cast.
			 OMASASWorkspaceServer server = (OMASASWorkspaceServer)servers.get(0);
			 OMASASWorkspaceServer boundServer = (OMASASWorkspaceServer)bindServer(server,reposResources);
			 if(boundServer.isUnresolved())
			 {
				// need to see if this library is indeed unresolved ... if this object doesn't have it as one of the libraries
				// then we don't like this.
				List<SASLibrary> unresolvedLibs = boundServer.getSasLibraries();
				// An unresolved server must still list this library among its libraries; otherwise
				// the parent chain is inconsistent and reading fails.
				if(!unresolvedLibs.contains(unresolvedInMemorySASLibrary)) unexpectedConditionFound();
				boundLibrary = unresolvedInMemorySASLibrary;
				noteBinding(unresolvedInMemorySASLibrary,boundLibrary);
			}else
			{
                 // The copy is noted as the binding before its tables are bound, so when bindTable
                 // binds a table's schema that is this unresolved library, it finds this copy in
                 // the mapping instead of recursing back here.
                 boundLibrary = new InMemorySASLibrary(unresolvedInMemorySASLibrary);
                 boundLibrary.setSASWorkspaceServer(boundServer);
                 boundLibrary.setSessionContext(_session);
                 noteBinding(unresolvedInMemorySASLibrary, boundLibrary);
                 // then the tables
                 List<InMemoryTable> boundTables = new ArrayList<InMemoryTable>();
                 for(InMemoryTable unboundTable : boundLibrary.getTables())
                 {
                	 InMemoryTable boundTable = bindTable(unboundTable,reposResources);
                	 boundTables.add(boundTable);
                 }
                 // The copy's tables are replaced with their bound versions, which may include
                 // tables that stayed unresolved.
                 boundLibrary.setTables(boundTables);
			}
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bind InMemorySASLibrary");
		return boundLibrary;
	}

	/**
	 * Binds the table's schema first, either an in-memory or a repository library. An unresolved
	 * library leaves the table bound to itself; otherwise the table is copied and pointed at the
	 * bound library.
	 */
	private InMemoryTable bindTable(InMemoryTable unresolvedTable, AvailableReposResources reposResources) throws MetadataException,
                                                                                                                   RemoteException,
                                                                                                                   MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemoryTable");
		InMemoryTable boundTable;
		boundTable = (InMemoryTable)_unresolvedToBoundResourceMapping.get(unresolvedTable);
		if(boundTable==null)
		{
			 // The cast in the else branch assumes any schema that is not an in-memory library is
			 // a repository library.
			 RelationalSchema clientSASLibrary = unresolvedTable.getRelationalSchema();
			 if(clientSASLibrary==null) repositoryObjectDoesNotHaveProperParentage(unresolvedTable);
			 com.ralnoro.iquery.metadata.physical.SASLibrary boundLibrary;
			 if(clientSASLibrary instanceof InMemorySASLibrary)
			 {
				 boundLibrary = bindInMemorySASLibrary((InMemorySASLibrary)clientSASLibrary,reposResources);
			 }else
			 {
				 boundLibrary = bindSASLibrary((OMASASLibrary)clientSASLibrary,reposResources);
			 }
			 if(boundLibrary.isUnresolved())
			 {
				// make sure that the library thinks that this table is a part of it.
				if(!boundLibrary.getAccessibleTables().contains(unresolvedTable)) unexpectedConditionFound();
				// Self-binding, checked above against the library's accessible tables, keeps the
				// table in the not-resolved list.
				boundTable = unresolvedTable;
			}else
			{
				 // A query table is copied and every library it references is bound too; if any of
				 // them stays unresolved the copy is marked unresolved, though the copy still
				 // replaces the original in the mapping.
				 if(unresolvedTable instanceof InMemoryQueryTable)
				 {
				  boundTable = new InMemoryQueryTable((InMemoryQueryTable)unresolvedTable);
				  // additionally go through and bind the libraries within.
				  InMemoryQueryTable qTable = (InMemoryQueryTable)boundTable;
				  List<com.ralnoro.iquery.metadata.physical.SASLibrary> libraries = qTable.getLibraries();
          		  List<com.ralnoro.iquery.metadata.physical.SASLibrary> boundLibraries = new ArrayList<com.ralnoro.iquery.metadata.physical.SASLibrary>(libraries.size());
          		  for(com.ralnoro.iquery.metadata.physical.SASLibrary library : libraries)
          		  {
          			  com.ralnoro.iquery.metadata.physical.SASLibrary bLib;
          			  if(library instanceof InMemorySASLibrary)
          			  {
          				 bLib = bindInMemorySASLibrary((InMemorySASLibrary)library,reposResources);
          			  }else
          			  {
          				 bLib = bindSASLibrary((OMASASLibrary)library,reposResources);
          			  }
          			  // if the library is unresolved ... then this table is toast.
          			  if(bLib.isUnresolved()) qTable.setUnresolved();
          			  boundLibraries.add(bLib);
          		  }
          		  qTable.setLibraries(boundLibraries);
          		}else
          		{
          		  // A plain in-memory table is copied; both kinds then get the bound library as
          		  // their schema.
          		  boundTable = new InMemoryTable(unresolvedTable);
				}
	            // fix up the boundTable to have the boundLibrary
			    boundTable.setRelationalSchema(boundLibrary);
			}
			noteBinding(unresolvedTable,boundTable);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindTable");
		return boundTable;
	}
	
	/**
	 * Binds the owning table first. An unresolved table keeps the column as is; a query table is
	 * searched for a column with matching name and type; any other table keeps the column,
	 * re-parented to the bound table and bound to itself.
	 */
	private InMemoryColumn bindColumn(InMemoryColumn unresolvedColumn, AvailableReposResources reposResources) throws RemoteException,
                                                                                                                       MetadataException,
                                                                                                                       MdException,
                                                                                                                       DataServicesException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemoryColumn");
		InMemoryColumn boundColumn;
		boundColumn = (InMemoryColumn)_unresolvedToBoundResourceMapping.get(unresolvedColumn);
		if(boundColumn==null)
		{
			InMemoryTable owningTable = (InMemoryTable)unresolvedColumn.getOwningTable();
			if(owningTable==null) repositoryObjectDoesNotHaveProperParentage(unresolvedColumn);
			InMemoryTable boundTable = bindTable(owningTable,reposResources);
			if(boundTable.isUnresolved())
			{
				// make sure that the table thinks that this column is a part of it.
				if(!boundTable.getColumns().contains(unresolvedColumn)) unexpectedConditionFound();
				boundColumn = unresolvedColumn;
			}else if(boundTable instanceof InMemoryQueryTable)
			{
				// get the list of columns from the bound Table of the
				// query
				InMemoryQueryTable qTable = (InMemoryQueryTable)boundTable;
				// prepare runs on the query table before its column list is read below.
				qTable.prepare();
				List<Column> columns = boundTable.getColumns();

				String sasName=unresolvedColumn.getSasName();
				String sasType=unresolvedColumn.getSasType();
				int size = columns.size();
				// First column whose name and type both match ignoring case wins, as in
				// findColumn.
				for(int i=0;i<size&&boundColumn==null;i++)
				{
					InMemoryColumn col = (InMemoryColumn)columns.get(i);
					if(sameIgnoreCase(col.getSasName(), sasName)&&sameIgnoreCase(col.getSasType(), sasType)) boundColumn = col;
				}
				if(boundColumn==null)
				{
					boundColumn = unresolvedColumn;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedColumn, boundTable);
                    boundColumn.setOwningTable(boundTable);
				}
			}else
			{
				// No search for a plain in-memory table: the column is re-parented and noted as
				// bound to itself, so it stays in the not-resolved list.
				boundColumn = unresolvedColumn;
				boundColumn.setOwningTable(boundTable);
			}
			noteBinding(unresolvedColumn,boundColumn);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindColumn");
		return boundColumn;
	}
	
	/**
	 * Does nothing when resolution is turned off. A null container gives the plain not-found
	 * message with the resource's type and label; otherwise the message also names the type and
	 * label of the resolved container it was searched in.
	 */
	private void logWarningWhenUnresolvedWithResolvedConstrainer(AbstractModelRepositoryResource unresolvedResource, AbstractModelRepositoryResource withinResolvedResource) throws RemoteException
	{
		if(_doResolve)
		{
			if(_logger.isEnabledFor(Level.WARN))
			{
				String msg;
				if(withinResolvedResource==null){
					Object[] msgArgs = new Object[]{unresolvedResource.getType(), unresolvedResource.getLabel()};
					msg = getMessage("V2ResourceResolver.FailedToFindRepositoryObject.fmt.txt", msgArgs);
				}else
				{
					Object[] msgArgs = new Object[]{unresolvedResource.getType(), unresolvedResource.getLabel(), withinResolvedResource.getType(), withinResolvedResource.getLabel()};
					msg = getMessage("V2ResourceResolver.FailedToFindRepositoryObjectRelativeToAnother.fmt.txt", msgArgs);
				}
				_logger.warn(msg);
			}
		}
	}

	/**
	 * Binds the owning table first, then matches the column by name and type among the repository
	 * table's columns. When no column matches, the unresolved column is re-parented to the bound
	 * table and bound to itself.
	 */
	private OMAColumn bindColumn(OMAColumn unresolvedColumn, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindColumn");
		OMAColumn boundColumn;
		boundColumn = (OMAColumn)_unresolvedToBoundResourceMapping.get(unresolvedColumn);
		if(boundColumn==null)
		{
			OMATable owningTable = (OMATable)unresolvedColumn.getOwningTable();
			if(owningTable==null) repositoryObjectDoesNotHaveProperParentage(unresolvedColumn);
			OMATable boundTable = bindTable(owningTable,reposResources);
			if(boundTable.isUnresolved())
			{
				// make sure that the table thinks that this column is a part of it.
				if(!boundTable.getColumns().contains(unresolvedColumn)) unexpectedConditionFound();
				boundColumn = unresolvedColumn;
			}else
			{
				// has to be searched for using the names
				PhysicalTable omrTable = (PhysicalTable)boundTable.getOMAObject();
				// Keyed by the repository table, so the column list is fetched once per table and
				// reused for its other columns.
				List columns = (List)_jomaAssociationsMap.get(omrTable);
				if(columns==null)
				{
					columns = boundTable.getColumns(false);
					_jomaAssociationsMap.put(omrTable, columns);
				}
				String sasName=unresolvedColumn.getSasName();
				String sasType=unresolvedColumn.getSasType();
				// for now - look at every column to see if there is a match
				boundColumn = findColumn(columns, sasName, sasType);
				if(boundColumn==null)
				{
					boundColumn = unresolvedColumn;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedColumn, boundTable);
                    boundColumn.setOwningTable(boundTable);
				}
			}
			noteBinding(unresolvedColumn,boundColumn);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindColumn");
		return boundColumn;
	}
	
	/**
	 * Returns the first column whose name and type both equal the given ones ignoring case, or
	 * null when none does, including for an empty list. Every element must be an OMAColumn.
	 */
	static OMAColumn findColumn(List columns, String sasName, String sasType) throws MetadataException
	{
		OMAColumn boundColumn=null;
		int size = columns.size();
		for(int i=0;i<size&&boundColumn==null;i++)
		{
			OMAColumn col = (OMAColumn)columns.get(i);
			if(sameIgnoreCase(col.getSasName(), sasName)&&sameIgnoreCase(col.getSasType(), sasType)) boundColumn = col;
		}
		return(boundColumn);
	}
	
	/**
	 * Binds the accessing library first, then matches the table by case-insensitive name among the
	 * repository library's tables. A single match is turned into a new repository object; no match
	 * or a duplicate keeps the unresolved table, re-pointed at the bound library.
	 */
	private OMATable bindTable(OMATable unresolvedTable, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindTable");
		OMATable boundTable;
		boundTable = (OMATable)_unresolvedToBoundResourceMapping.get(unresolvedTable);
		if(boundTable==null)
		{
			 // The library through which the table was reached when it was stored; the table
			 // cannot be resolved without it.
			 OMASASLibrary clientSASLibrary = unresolvedTable.getAccessingSASLibraryWhenUnresolved();
			 if(clientSASLibrary==null) repositoryObjectDoesNotHaveProperParentage(unresolvedTable);
			 OMASASLibrary boundSASLibrary = bindSASLibrary(clientSASLibrary,reposResources);
			 if(boundSASLibrary.isUnresolved())
			 {
				// make sure that the library thinks that this table is a part of it.
				if(!boundSASLibrary.getAccessibleTables().contains(unresolvedTable)) unexpectedConditionFound();
				boundTable = unresolvedTable;
			 }else
			 {
  			    com.ralnoro.metadata.remote.SASLibrary omrSASLibrary = (com.ralnoro.metadata.remote.SASLibrary)boundSASLibrary.getOMAObject();
			    List<com.ralnoro.metadata.remote.PhysicalTable> tables = (List<com.ralnoro.metadata.remote.PhysicalTable>)_jomaAssociationsMap.get(omrSASLibrary);
				if(tables==null)
				{
					// With the DBMS libname flag at 0 the tables come from the library itself;
					// otherwise they come from the first RelationalSchema among the library's
					// using packages, or an empty list when it has none. The chosen list is cached
					// per library either way.
					if(omrSASLibrary.getIsDBMSLibname() == 0)
					{
						AssociationList partialSetOfTables = omrSASLibrary.getTables();
						tables = AssociationListUtil.get(partialSetOfTables);
						_filteredAssociationLists.add(partialSetOfTables);
					}else{
					
					  com.ralnoro.metadata.remote.RelationalSchema relationalSchemaToUse = null;
					  List usingPackages=new ArrayList(omrSASLibrary.getUsingPackages());
					  int size=usingPackages.size();
					  for(int i=0;i<size && relationalSchemaToUse == null;i++) 
					  {
					    Object obj=usingPackages.get(i);
					    if(obj instanceof com.ralnoro.metadata.remote.RelationalSchema) {
					      relationalSchemaToUse=(com.ralnoro.metadata.remote.RelationalSchema)obj;
					    }
					  }
					  
					  if(relationalSchemaToUse != null){
						AssociationList partialSetOfTables = relationalSchemaToUse.getTables();
					    tables = AssociationListUtil.get(partialSetOfTables);
					    _filteredAssociationLists.add(partialSetOfTables);
					  }
					  else{
					  	// An empty list, still cached, leaves every table of this library
					  	// unresolved without further repository calls.
					  	tables = new ArrayList<com.ralnoro.metadata.remote.PhysicalTable>();
					  }
					}
					_jomaAssociationsMap.put(omrSASLibrary, tables);
				}
				com.ralnoro.metadata.remote.PhysicalTable foundTable = null;
				boolean duplicate = false;
				// Scans all tables rather than stopping at the first match, so a second match
				// marks a duplicate; e.g. tables named "ORDERS" and "orders" leave the reference
				// unresolved and flagged.
				for(Iterator it=tables.iterator();it.hasNext();)
				{
					com.ralnoro.metadata.remote.PhysicalTable table = (com.ralnoro.metadata.remote.PhysicalTable)it.next();
					if(sameIgnoreCase(table.getName(),unresolvedTable.getLabel()))
					{
					   if(foundTable!=null) 
					   {
						   duplicate = true;
						   unresolvedTable.setDuplicatesFoundDuringResolution(true);
					   }
					   foundTable = table;
					}
				}
				if(duplicate || foundTable==null)
				{
					boundTable = unresolvedTable;
					// The warning names the bound library it was searched in; the table is then
					// pointed at that resolved library.
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedTable, boundSASLibrary);
                    boundTable.setAccessingSASLibraryWhenUnresolved(boundSASLibrary);
				}else {
				    // Exactly one match is turned into a repository object through the factory,
				    // using the session and the reading context's metadata server.
				    boundTable = (OMATable)OMAResourceFactory.getReposObject(foundTable,_session,_readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedTable,boundTable);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindTable");
		return boundTable;
	}

	/**
	 * Binds the library's single workspace server, then matches the library by case-insensitive
	 * name among that server context's data packages that are SASLibrary objects. No match or a
	 * duplicate keeps the unresolved library, pointed at the bound server.
	 */
	private OMASASLibrary bindSASLibrary(OMASASLibrary unresolvedSASLibrary, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindSASLibrary");
		OMASASLibrary boundSASLibrary;
		boundSASLibrary = (OMASASLibrary)_unresolvedToBoundResourceMapping.get(unresolvedSASLibrary);
		if(boundSASLibrary==null)
		{
	         // this is the server OMA uses to get to it
			 List servers = unresolvedSASLibrary.getSoftwareServers();
			 if(servers == null || servers.size()==0) repositoryObjectDoesNotHaveProperParentage(unresolvedSASLibrary);
			 // not sure what to do , in this case.
			 if(servers.size()!=1) unexpectedConditionFound();
			 OMASASWorkspaceServer server = (OMASASWorkspaceServer)servers.get(0);
			 OMASASWorkspaceServer boundServer = (OMASASWorkspaceServer)bindServer(server,reposResources);
			 if(boundServer.isUnresolved())
			 {
				// need to see if this library is indeed unresolved ... if this object doesn't have it as one of the libraries
				// then we don't like this.
				List unresolvedLibs = boundServer.getSasLibraries();
				if(!unresolvedLibs.contains(unresolvedSASLibrary)) unexpectedConditionFound();
				boundSASLibrary = unresolvedSASLibrary;
			}else
			{
				SASLibrary foundSASLibrary = null;
				boolean duplicate = false;
				 
				ServerContext omrServer = boundServer.getServerContext();
								
				// The filtered list is cached per server context; the iterator removes non-library
				// packages in place, so the list returned by AssociationListUtil must support
				// removal.
				List omrLibs = (List)_jomaAssociationsMap.get(omrServer);
				if(omrLibs==null)
				{
					// filter out everything that is not a SASLibrary
					AssociationList partialSetOfLibs = omrServer.getDataPackages();
					omrLibs = AssociationListUtil.get(partialSetOfLibs);
					_filteredAssociationLists.add(partialSetOfLibs);
					ListIterator it = omrLibs.listIterator();
					while(it.hasNext())
					{
						Object obj = it.next();
						if(!(obj instanceof SASLibrary)) it.remove();
					}
					_jomaAssociationsMap.put(omrServer, omrLibs);
				}
				// Stops as soon as a second match is seen, since the duplicate already decides the
				// outcome.
				for(int i=0,size=omrLibs.size();i<size&&!duplicate;i++)
				{
					SASLibrary lib = (SASLibrary)omrLibs.get(i);
					if(sameIgnoreCase(lib.getName(),unresolvedSASLibrary.getLabel()))
					{
					   if(foundSASLibrary!=null) 
					   {
						   duplicate = true;
						   unresolvedSASLibrary.setDuplicatesFoundDuringResolution(true);
					   }
					   foundSASLibrary = lib;
					}
				}
				if(duplicate || foundSASLibrary==null) 
				{
					boundSASLibrary = unresolvedSASLibrary;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedSASLibrary, boundServer);
                    boundSASLibrary.setAccessingServerWhenUnresolved(boundServer);
				}else{
			        // The single match becomes a repository object through the factory; the
			        // duplicate flag stays false in this branch.
			        boundSASLibrary = (OMASASLibrary)OMAResourceFactory.getReposObject(foundSASLibrary,_session,_readingContext.getMetadataServer());
				}				
			}
			noteBinding(unresolvedSASLibrary,boundSASLibrary);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindSASLibrary");
		return boundSASLibrary;
	}
	
	/**
	 * Binds the owning cube first, then matches the measure by case-insensitive name among the
	 * repository cube's measures; the measure list is read again on each call, with no caching.
	 */
	private OMAMeasure bindMeasure(OMAMeasure unresolvedMeasure, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMAMeasure boundMeasure;
		boundMeasure = (OMAMeasure)_unresolvedToBoundResourceMapping.get(unresolvedMeasure);
		if(boundMeasure==null)
		{
			OMACube owningCube = (OMACube)unresolvedMeasure.getOwningCube();
			if(owningCube==null) repositoryObjectDoesNotHaveProperParentage(unresolvedMeasure);
			OMACube boundCube = bindCube(owningCube,reposResources);
			if(boundCube.isUnresolved())
			{
				// make sure that the cube thinks that this measure is a part of it.
				if(!boundCube.getMeasures().contains(unresolvedMeasure)) unexpectedConditionFound();
				boundMeasure = unresolvedMeasure;
			}else
			{
				Cube omrCube = (Cube)boundCube.getOMAObject();
				Measure foundMeasure=null;
				boolean duplicate=false;
				// The measures are copied into a new list before iteration.
				List measures = new ArrayList(omrCube.getMeasures());
				for(Iterator it=measures.iterator();it.hasNext();)
				{
					Measure measure = (Measure)it.next();
					if(sameIgnoreCase(measure.getName(),unresolvedMeasure.getLabel()))
					{
					   if(foundMeasure!=null) 
					   {
						   duplicate=true;
						   unresolvedMeasure.setDuplicatesFoundDuringResolution(true);
					   }
					   foundMeasure=measure;
					}
				}
				// No match or a duplicate keeps the unresolved measure, re-parented to the bound
				// cube.
				if(duplicate || foundMeasure==null)
				{
					boundMeasure = unresolvedMeasure;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedMeasure, boundCube);
                    boundMeasure.setOwningCube(boundCube);
				}else{
				    boundMeasure= (OMAMeasure)OMAResourceFactory.getReposObject(foundMeasure,_session,_readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedMeasure,boundMeasure);
		} 
		 
		return boundMeasure;
	}
	
	/**
	 * Binds the owning hierarchy first and matches the level by case-insensitive name. A single
	 * match is obtained from the bound hierarchy's getRepresentativeLevel rather than from the
	 * factory.
	 */
	private OMAQualifiedLevel bindLevel(OMAQualifiedLevel unresolvedLevel, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMAQualifiedLevel boundLevel;
		boundLevel = (OMAQualifiedLevel)_unresolvedToBoundResourceMapping.get(unresolvedLevel);
		if(boundLevel==null)
		{
			OMAHierarchy owningHierarchy = (OMAHierarchy)unresolvedLevel.getOwningHierarchy();
			if(owningHierarchy==null) repositoryObjectDoesNotHaveProperParentage(unresolvedLevel);
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy,reposResources);
			if(boundHierarchy.isUnresolved())
			{
				// make sure that the hierarchy thinks that this level is a part of it.
				if(!boundHierarchy.getLevels().contains(unresolvedLevel)) unexpectedConditionFound();
				boundLevel = unresolvedLevel;
			}else
			{
				Hierarchy omrHierarchy= (Hierarchy)boundHierarchy.getOMAObject();
				com.ralnoro.metadata.remote.Level foundJomaLevel=null;
				boolean duplicate = false;
				// The levels are copied into a new list before iteration; a second name match
				// marks a duplicate.
				List levels = new ArrayList(omrHierarchy.getLevels());
				for(Iterator it=levels.iterator();it.hasNext();)
				{
					com.ralnoro.metadata.remote.Level level = (com.ralnoro.metadata.remote.Level)it.next();
					if(sameIgnoreCase(level.getName(),unresolvedLevel.getLabel()))
					{
					   if(foundJomaLevel!=null) 
					   {
						   duplicate = true;
						   unresolvedLevel.setDuplicatesFoundDuringResolution(true);
					   }
					   foundJomaLevel = level;
					}
				}
				if(duplicate || foundJomaLevel==null)
				{
					boundLevel = unresolvedLevel;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedLevel, boundHierarchy);
                    boundLevel.setOwningHierarchy(boundHierarchy);
				}else{
				    boundLevel = boundHierarchy.getRepresentativeLevel(foundJomaLevel, true);
				}
			}
			noteBinding(unresolvedLevel,boundLevel);
		} 
		 
		return boundLevel;
	}
	
	/**
	 * Binds the owning hierarchy first, then matches the calculated member by case-insensitive
	 * name among the repository hierarchy's calculated members; a single match is built through
	 * the factory.
	 */
	private OMACalculatedMember bindCalculatedMember(OMACalculatedMember unresolvedCalculatedMember, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMACalculatedMember boundCalculatedMember;
		boundCalculatedMember = (OMACalculatedMember)_unresolvedToBoundResourceMapping.get(unresolvedCalculatedMember);
		if(boundCalculatedMember==null)
		{
			OMAHierarchy owningHierarchy = (OMAHierarchy)unresolvedCalculatedMember.getOwningHierarchy();
			if(owningHierarchy==null) repositoryObjectDoesNotHaveProperParentage(unresolvedCalculatedMember);
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy,reposResources);
			if(boundHierarchy.isUnresolved())
			{
				// make sure that the hierarchy thinks that this calculated member is a part of it.
				if(!boundHierarchy.getCalculatedMembers().contains(unresolvedCalculatedMember)) unexpectedConditionFound();
				boundCalculatedMember = unresolvedCalculatedMember;
			}else{
				Hierarchy omrHierarchy= (Hierarchy)boundHierarchy.getOMAObject();
				CalculatedMember foundCalculatedMember=null;
				boolean duplicate = false;
				List omrCalculatedMembers = new ArrayList(omrHierarchy.getCalculatedMembers());
				for(Iterator it=omrCalculatedMembers.iterator();it.hasNext();)
				{
					CalculatedMember omrCalMember = (CalculatedMember)it.next();
					if(sameIgnoreCase(omrCalMember.getName(),unresolvedCalculatedMember.getLabel()))
					{
					   if(foundCalculatedMember!=null) 
					   {
						   duplicate = true;
						   unresolvedCalculatedMember.setDuplicatesFoundDuringResolution(true);
					   }
					   foundCalculatedMember = omrCalMember;
					}
				}
				// No match or a duplicate keeps the unresolved member, re-parented to the bound
				// hierarchy.
				if(duplicate || foundCalculatedMember==null)
				{
					boundCalculatedMember = unresolvedCalculatedMember;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedCalculatedMember, boundHierarchy);
                    boundCalculatedMember.setOwningHierarchy(boundHierarchy);
				}else{
				    boundCalculatedMember = (OMACalculatedMember)OMAResourceFactory.getReposObject(foundCalculatedMember,_session,_readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedCalculatedMember,boundCalculatedMember);
		} 
		 
		return boundCalculatedMember;
	}
	
	/**
	 * Binds the owning hierarchy first and matches the named set by case-insensitive name. A
	 * single match comes from the bound hierarchy's getRepresentativeNamedSet rather than from the
	 * factory.
	 */
	private OMANamedSet bindNamedSet(OMANamedSet unresolvedNamedSet, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMANamedSet boundNamedSet;
		boundNamedSet = (OMANamedSet)_unresolvedToBoundResourceMapping.get(unresolvedNamedSet);
		if(boundNamedSet==null)
		{
			OMAHierarchy owningHierarchy = (OMAHierarchy)unresolvedNamedSet.getOwningHierarchy();
			if(owningHierarchy==null) repositoryObjectDoesNotHaveProperParentage(unresolvedNamedSet);
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy,reposResources);
			if(boundHierarchy.isUnresolved())
			{
				// make sure that the hierarchy thinks that this named set is a part of it.
				if(!boundHierarchy.getNamedSets().contains(unresolvedNamedSet)) unexpectedConditionFound();
				boundNamedSet = unresolvedNamedSet;
			}else{
				Hierarchy omrHierarchy = (Hierarchy)boundHierarchy.getOMAObject();
				NamedSet foundJomaNamedSet=null;
				boolean duplicate = false;
				List namedsets = new ArrayList(omrHierarchy.getNamedSets());
				for(Iterator it=namedsets.iterator();it.hasNext();)
				{
					NamedSet omrNS = (NamedSet)it.next();
					if(sameIgnoreCase(omrNS.getName(),unresolvedNamedSet.getLabel()))
					{
					   if(foundJomaNamedSet!=null)
					   {
						   duplicate = true;
						   unresolvedNamedSet.setDuplicatesFoundDuringResolution(true);
					   }
					   foundJomaNamedSet = omrNS;
					}
				}
				if(duplicate || foundJomaNamedSet==null)
				{
					boundNamedSet = unresolvedNamedSet;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedNamedSet, boundHierarchy);
                    boundNamedSet.setOwningHierarchy(boundHierarchy);
				}else{
				    boundNamedSet = boundHierarchy.getRepresentativeNamedSet(foundJomaNamedSet);
				}
			}
			noteBinding(unresolvedNamedSet,boundNamedSet);
		} 
		 
		return boundNamedSet;
	}
	
	/**
	 * Binds the owning dimension first, then matches the hierarchy by case-insensitive name among
	 * the repository dimension's hierarchies; a single match is built through the factory.
	 */
	private OMAHierarchy bindHierarchy(OMAHierarchy unresolvedHierarchy, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMAHierarchy boundHierarchy;
		boundHierarchy = (OMAHierarchy)_unresolvedToBoundResourceMapping.get(unresolvedHierarchy);
		if(boundHierarchy==null)
		{
			OMADimension owningDimension = (OMADimension)unresolvedHierarchy.getOwningDimension();
			if(owningDimension==null) repositoryObjectDoesNotHaveProperParentage(unresolvedHierarchy);
			OMADimension boundDimension = bindDimension(owningDimension,reposResources);
			if(boundDimension.isUnresolved())
			{
				// make sure that the dimension thinks that this hierarchy is a part of it.
				if(!boundDimension.getHierarchies().contains(unresolvedHierarchy)) unexpectedConditionFound();
				boundHierarchy = unresolvedHierarchy;
			}else
			{
				Dimension omrDimension = (Dimension)boundDimension.getOMAObject();
				Hierarchy foundHierarchy=null;
				boolean duplicate = false;
				List dimensions = new ArrayList(omrDimension.getHierarchies());
				for(Iterator it=dimensions.iterator();it.hasNext();)
				{
					Hierarchy hier = (Hierarchy)it.next();
					if(sameIgnoreCase(hier.getName(),unresolvedHierarchy.getLabel()))
					{
					    if(foundHierarchy!=null)
					    {
						   duplicate = true;
						   unresolvedHierarchy.setDuplicatesFoundDuringResolution(true);
					    }
					    foundHierarchy= hier;
					}
				}
				if(duplicate || foundHierarchy==null)
				{
					boundHierarchy = unresolvedHierarchy;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedHierarchy, boundDimension);
                    boundHierarchy.setOwningDimension(boundDimension);
				}else{
			        boundHierarchy= (OMAHierarchy)OMAResourceFactory.getReposObject(foundHierarchy,_session,_readingContext.getMetadataServer());
				}				
			}
			noteBinding(unresolvedHierarchy,boundHierarchy);
		} 
		 
		return boundHierarchy;
	}
	
	/**
	 * Binds the owning cube first, then matches the dimension by case-insensitive name among the
	 * repository cube's dimensions.
	 */
	private OMADimension bindDimension(OMADimension unresolvedDimension, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMADimension boundDimension;
		boundDimension = (OMADimension)_unresolvedToBoundResourceMapping.get(unresolvedDimension);
		if(boundDimension==null)
		{
			OMACube owningCube = (OMACube)unresolvedDimension.getOwningCube();
			if(owningCube==null) repositoryObjectDoesNotHaveProperParentage(unresolvedDimension);
			OMACube boundCube = bindCube(owningCube,reposResources);
			if(boundCube.isUnresolved())
			{
				// make sure that the cube thinks that this dimension is a part of it.
				if(!boundCube.getDimensions().contains(unresolvedDimension)) unexpectedConditionFound();
				boundDimension = unresolvedDimension;
			}else
			{
				Cube omrCube = (Cube)boundCube.getOMAObject();
				Dimension foundDimension=null;
				boolean duplicate=false;
				List dimensions = new ArrayList(omrCube.getDimensions());
				for(Iterator it=dimensions.iterator();it.hasNext();)
				{
					Dimension dim = (Dimension)it.next();
					if(sameIgnoreCase(dim.getName(),unresolvedDimension.getLabel()))
					{
					   if(foundDimension!=null)
					   {
						  duplicate = true;
						  unresolvedDimension.setDuplicatesFoundDuringResolution(true);
					   }
					   foundDimension = dim;
					}
				}
				if(duplicate || foundDimension==null)
				{
					boundDimension = unresolvedDimension;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedDimension, boundCube);
                    boundDimension.setOwningCube(boundCube);
				}else{
				    boundDimension= (OMADimension)OMAResourceFactory.getReposObject(foundDimension,_session,_readingContext.getMetadataServer());
				    // Unlike the other bind methods, a dimension built from the repository is
				    // explicitly given the bound cube as its owner.
				    boundDimension.setOwningCube(boundCube);
				}
			}
			noteBinding(unresolvedDimension,boundDimension);
		} 
		 
		return boundDimension;
	}
	
	/**
	 * Binds the owning OLAP schema first, then matches the cube by case-insensitive name among the
	 * schema's cubes.
	 */
	private OMACube bindCube(OMACube unresolvedCube, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMACube boundCube;
		boundCube = (OMACube)_unresolvedToBoundResourceMapping.get(unresolvedCube);
		if(boundCube==null)
		{
			OMAOlapSchema owningOlapSchema = (OMAOlapSchema)unresolvedCube.getOwningOlapSchema();
			if(owningOlapSchema==null) repositoryObjectDoesNotHaveProperParentage(unresolvedCube);
			OMAOlapSchema boundOlapSchema = bindOlapSchema(owningOlapSchema,reposResources);
			if(boundOlapSchema.isUnresolved())
			{
				// make sure that the OLAP schema thinks that this cube is a part of it.
				if(!boundOlapSchema.getCubes().contains(unresolvedCube)) unexpectedConditionFound();
				boundCube = unresolvedCube;
			}else
			{
				OLAPSchema omrOlapSchema = (OLAPSchema)boundOlapSchema.getOMAObject();
				Cube foundCube=null;
				boolean duplicate=false;
				AssociationList partialSetOfCubes = omrOlapSchema.getCubes();
				List<Cube> cubes = AssociationListUtil.get(partialSetOfCubes);
				// The cubes association list is recorded so its state is reset after binding; it
				// is not cached, so each cube binding reads it again.
				_filteredAssociationLists.add(partialSetOfCubes);
				for(Iterator it=cubes.iterator();it.hasNext();)
				{
					Cube cube = (Cube)it.next();
					if(sameIgnoreCase(cube.getName(),unresolvedCube.getLabel()))
					{
					   if(foundCube!=null)
					   {
						   duplicate=true;
						   unresolvedCube.setDuplicatesFoundDuringResolution(true);
					   }
					   foundCube = cube;
					}
				}
				if(duplicate || foundCube==null)
				{
					boundCube = unresolvedCube;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedCube, boundOlapSchema);
                    boundCube.setOwningOlapSchema(boundOlapSchema);
				}else{
				    boundCube= (OMACube)OMAResourceFactory.getReposObject(foundCube,_session,_readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedCube,boundCube);
		} 
		 
		return boundCube;
	}
	
	/**
	 * Binds the schema's single OLAP server, then matches the schema by case-insensitive name
	 * among the server context's data packages, counting only OLAPSchema objects.
	 */
	private OMAOlapSchema bindOlapSchema(OMAOlapSchema unresolvedOlapSchema, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		OMAOlapSchema boundOlapSchema;
		boundOlapSchema = (OMAOlapSchema)_unresolvedToBoundResourceMapping.get(unresolvedOlapSchema);
		if(boundOlapSchema==null)
		{
	         // this is the server OMA uses to get to it
			 List servers = unresolvedOlapSchema.getSoftwareServers();
			 if(servers == null || servers.size()==0) repositoryObjectDoesNotHaveProperParentage(unresolvedOlapSchema);
			 // not sure what to do , in this case.
			 if(servers.size()!=1) unexpectedConditionFound();
			 OMASASOlapServer server = (OMASASOlapServer)servers.get(0);
			 OMASASOlapServer boundServer = (OMASASOlapServer)bindServer(server,reposResources);
			 if(boundServer.isUnresolved())
			 {
				// need to see if this OLAP schema is indeed unresolved ... if this object doesn't have it as one of the schemas
				// then we don't like this.
				List unresolvedOlapSchemas = boundServer.getOlapSchemas();
				if(!unresolvedOlapSchemas.contains(unresolvedOlapSchema)) unexpectedConditionFound();
				boundOlapSchema = unresolvedOlapSchema;
			}else
			{
				ServerContext serverContext = boundServer.getServerContext();
				OLAPSchema foundOlapSchema=null;
				boolean duplicate = false;
				AssociationList partialSetOfDataPackages = serverContext.getDataPackages();
				List<Root> dataPackages = AssociationListUtil.get(partialSetOfDataPackages);
				_filteredAssociationLists.add(partialSetOfDataPackages);
				for(Iterator it=dataPackages.iterator();it.hasNext();)
				{
					Root omrObject = (Root)it.next();
					// The type test comes first, so packages of other kinds sharing the name
					// neither match nor count as duplicates.
					if((omrObject instanceof OLAPSchema) && (sameIgnoreCase(omrObject.getName(),unresolvedOlapSchema.getLabel())) )
					{
					   if(foundOlapSchema!=null)
					   {
						  duplicate = true;
						  unresolvedOlapSchema.setDuplicatesFoundDuringResolution(true);
					   }
					   foundOlapSchema = (OLAPSchema)omrObject;
					}
				}
				if(duplicate || foundOlapSchema==null) 
				{
					boundOlapSchema = unresolvedOlapSchema;
					logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedOlapSchema, boundServer);
                    // The unresolved schema is pointed at the bound server so later lookups
                    // through it use the resolved server.
                    boundOlapSchema.setAccessingServerWhenUnresolved(boundServer);
				}else{
			        boundOlapSchema = (OMAOlapSchema)OMAResourceFactory.getReposObject(foundOlapSchema,_session,_readingContext.getMetadataServer());
				}				
			}
			noteBinding(unresolvedOlapSchema,boundOlapSchema);
		} 
		 
		return boundOlapSchema;
	}
	
	/**
	 * A stored process under an OLAP server is delegated before the mapping check, and
	 * bindOLAPStoredProcess does its own check. Otherwise the parent server is bound and the
	 * process is searched for among the server context's compute tasks, then among the non-pooled
	 * logical server's tasks.
	 */
	private JFSStoredProcess bindStoredProcess(JFSStoredProcess unresolvedStoredProcess, AvailableReposResources reposResources) throws RemoteException,
	                                                                                                                                    ServiceException,
	                                                                                                                                    MetadataException,
	                                                                                                                                    MdException
	{		
		/* If parent is a SASOLAPServer, then take our service that traverses the olap server relative path to the StoredProcess component
		 * NOTE: This code relies on the fact that unresolvedStoredProcess.getUnresolvedSoftwareServer() will return null
		 *	if there's no parent server */
		OMASoftwareServer server = unresolvedStoredProcess.getUnresolvedSoftwareServer();
		// repositoryObjectDoesNotHaveProperParentage always throws, so a null server never reaches
		// the branches below.
		if (server == null)
			repositoryObjectDoesNotHaveProperParentage(unresolvedStoredProcess);
		if (server instanceof OMASASOlapServer)
		{
			return bindOLAPStoredProcess(unresolvedStoredProcess,reposResources);
		}
			
		JFSStoredProcess boundStoredProcess;
		boundStoredProcess = (JFSStoredProcess)_unresolvedToBoundResourceMapping.get(unresolvedStoredProcess);
		if(boundStoredProcess==null)
		{
			OMASoftwareServer boundServer = bindServer(server,reposResources);
			if(boundServer.isUnresolved())
			{
				// need to see if this sp is indeed unresolved ... if this object doesn't have it as one of the sps
				// then we don't like this.
				List unresolvedStoredProcesses = boundServer.getUnresolvedStoredProcesses();
				if(!unresolvedStoredProcesses.contains(unresolvedStoredProcess)) unexpectedConditionFound();
				boundStoredProcess = unresolvedStoredProcess;
			}else
			{
				String absolutePathToStoredProcess = unresolvedStoredProcess.getLocation();
				// The path gives the name used as a first filter; a candidate must then also have
				// exactly the same absolute path.
				PathUrl pathToUnresolvedStoredProcess = PathUrl.newPathUrlFromAbsolutePath(_readingContext.getMetadataServer(), absolutePathToStoredProcess);		
				MetadataServerInterface metaServer = boundServer.getMetadataServer();
				// The server context is turned into its interface form through the bound server's
				// metadata server so its compute tasks can be listed.
				ServerContextInterface sci = (ServerContextInterface) metaServer.factoryProcess(boundServer.getServerContext());		
				List computeTasks = getComputeTasks(sci);		
				// need to do a find on serverContext
				List<StoredProcessInterface> matchingStoredProcesses = new ArrayList<StoredProcessInterface>();
				for(Iterator it=computeTasks.iterator();it.hasNext();)
				{
					Object obj = it.next();	
					if(obj instanceof StoredProcessInterface)
					{
						StoredProcessInterface sp = (StoredProcessInterface)obj;
						if(pathToUnresolvedStoredProcess.getName().equals(sp.getName()) )
						{
							PathUrl path = sp.getPathUrl();
							if ( (path != null) && 
								 (absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
							{
								matchingStoredProcesses.add(sp);		
							}
						}
					}
				}
				// The non-pooled logical server is searched only when the server context yielded
				// nothing, so the two searches never combine their matches.
				if(matchingStoredProcesses.isEmpty())
				{
				    // try looking in the non-pooled logical server
					   LogicalServerInterface logicalServerInterface = boundServer.getNonPooledLogicalServerInterface();
					   computeTasks = getComputeTasks(logicalServerInterface);
					   for(Iterator it=computeTasks.iterator();it.hasNext();)
					   {
					      MetadataInterface omrObject = (MetadataInterface)it.next();
					      if((omrObject instanceof StoredProcessInterface) && (pathToUnresolvedStoredProcess.getName().equals(omrObject.getName())) )
					      {
					         StoredProcessInterface sp = (StoredProcessInterface)omrObject;
							 PathUrl path = sp.getPathUrl();
					         if ( (path != null) && 
								 (absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
							 {
						        matchingStoredProcesses.add(sp);		
							 }
						 }
					   }
				}
				// Exactly one match is required. Zero matches or several leave the process bound
				// to itself, and several also set the duplicates flag; e.g. two tasks with the
				// same name and path give two matches and an unresolved, flagged process.
				if(matchingStoredProcesses.size()!=1)
				{
				  boundStoredProcess = unresolvedStoredProcess;
				  if(matchingStoredProcesses.size()>1) unresolvedStoredProcess.setDuplicatesFoundDuringResolution(true);
				  logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedStoredProcess, boundServer);
				}else{
					StoredProcessInterface sp = matchingStoredProcesses.get(0);
					boundStoredProcess = (JFSStoredProcess)(JFSResourceFactory.newJFSResource(sp));
					// The new resource keeps the absolute path it was found by.
					boundStoredProcess.setAbsolutePathLocation(absolutePathToStoredProcess);
				}
			}
			noteBinding(unresolvedStoredProcess,boundStoredProcess);
		} 
		 
		return boundStoredProcess;
	}
	
	/**
	 * For a process under an OLAP server: binds the server, takes its non-pooled logical server,
	 * and searches only when that serves exactly one server context, looking through that
	 * context's compute tasks and then those of each logical server of the context.
	 */
	private JFSStoredProcess bindOLAPStoredProcess(JFSStoredProcess unresolvedStoredProcess, AvailableReposResources reposResources) throws RemoteException,
	                                                                                                                                          ServiceException,
	                                                                                                                                          MetadataException,
	                                                                                                                          MdException
    {
		OMASoftwareServer server = unresolvedStoredProcess.getUnresolvedSoftwareServer();
		JFSStoredProcess boundStoredProcess;
		boundStoredProcess = (JFSStoredProcess)_unresolvedToBoundResourceMapping.get(unresolvedStoredProcess);
		if(boundStoredProcess==null)
		{
           if(server==null)
        	   unexpectedConditionFound();
           
			OMASoftwareServer boundServer = bindServer(server, reposResources);
			if(boundServer.isUnresolved())
			{
				boundStoredProcess = unresolvedStoredProcess;
			}else
			{
				String absolutePathToStoredProcess = unresolvedStoredProcess.getLocation();
				PathUrl pathToUnresolvedStoredProcess = PathUrl.newPathUrlFromAbsolutePath(_readingContext.getMetadataServer(), absolutePathToStoredProcess);
				LogicalServerInterface logicalOLAPServer = boundServer.getNonPooledLogicalServerInterface();
				// With zero or several served contexts no search happens, the match list stays
				// empty, and the process is bound to itself with a warning.
				List serverContextServers = AssociationListUtil.getCopyIfASL(logicalOLAPServer.getServed());
				List<StoredProcessInterface> matchingStoredProcesses = new ArrayList<StoredProcessInterface>();
				if(serverContextServers.size()==1) 
				{
					ServerContextInterface serverContext = (ServerContextInterface)serverContextServers.get(0);
					// need to do a find on serverContext
					List computeTasks = getComputeTasks(serverContext);
					for(Iterator it=computeTasks.iterator();it.hasNext();)
					{
						Object obj = it.next();	
						if(obj instanceof StoredProcessInterface)
						{
							StoredProcessInterface sp = (StoredProcessInterface)obj;
							if(pathToUnresolvedStoredProcess.getName().equals(sp.getName()) )
							{
								PathUrl path = sp.getPathUrl();
								if ( (path != null) && 
									 (absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
								{
									matchingStoredProcesses.add(sp);		
								}
							}
						}
					}
					List servers = AssociationListUtil.getCopyIfASL(serverContext.getServers());
				    for(Iterator iter=servers.iterator();iter.hasNext();)
				    {
					   LogicalServerInterface logicalServerInterface = (LogicalServerInterface)iter.next();
					   computeTasks = getComputeTasks(logicalServerInterface);
					   for(Iterator it=computeTasks.iterator();it.hasNext();)
					   {
						   MetadataInterface omrObject = (MetadataInterface)it.next();
						   if((omrObject instanceof StoredProcessInterface) && (pathToUnresolvedStoredProcess.getName().equals(omrObject.getName())) )
						   {
							   StoredProcessInterface sp = (StoredProcessInterface)omrObject;
							   PathUrl path = sp.getPathUrl();
							   if ( (path != null) && 
									(absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
							   {
								   // A process found both on the context and on one of its logical
								   // servers is counted once, so it is not mistaken for a
								   // duplicate.
								   if(!matchingStoredProcesses.contains(sp))
							       matchingStoredProcesses.add(sp);		
							   }
						   }
					   }
				    }
				}
				if(matchingStoredProcesses.size()!=1)
				{
				  boundStoredProcess = unresolvedStoredProcess;
				  if(matchingStoredProcesses.size()>1) unresolvedStoredProcess.setDuplicatesFoundDuringResolution(true);
				  logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedStoredProcess, boundServer);
				}else{
					StoredProcessInterface sp = matchingStoredProcesses.get(0);
					boundStoredProcess = (JFSStoredProcess)(JFSResourceFactory.newJFSResource(sp));
					boundStoredProcess.setAbsolutePathLocation(absolutePathToStoredProcess);
				}
			}
			noteBinding(unresolvedStoredProcess, boundStoredProcess);
		} 
		 
		return boundStoredProcess;
	}
	
	/**
	 * Records the repository component's compute-task association list for the later state reset,
	 * then returns the compute tasks obtained through the interface itself.
	 */
	private List getComputeTasks(ServerInterface serverInterface) throws RemoteException, MdException, ServiceException
	{
		ServerComponent serverComponent = (ServerComponent)serverInterface.getRepositoryEntity();
		AssociationList partialSetOfComputeTasks = serverComponent.getComputeTasks();
		_filteredAssociationLists.add(partialSetOfComputeTasks);
		return AssociationListUtil.getCopyIfASL(serverInterface.getComputeTasks(false));
	}
	
	/**
	 * Prefers the server held directly by reposResources when its label matches; otherwise it
	 * searches the top-level query results for a ServerContext with the same name ignoring case. A
	 * single match becomes a server object; no match or a duplicate binds the server to itself.
	 */
	private OMASoftwareServer bindServer(OMASoftwareServer unresolvedServer, AvailableReposResources reposResources) throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindServer");
		OMASoftwareServer boundServer;
		boundServer = (OMASoftwareServer)_unresolvedToBoundResourceMapping.get(unresolvedServer);
		if(boundServer==null)
		{
			OMASoftwareServer server = reposResources.getSoftwareServer();
			if(server!=null && sameIgnoreCase(server.getLabel(),unresolvedServer.getLabel()))
			{
				boundServer = server;
				noteBinding(unresolvedServer,boundServer);
			}
		}
		if(boundServer==null)
		{
			ServerContext foundServerContext=null;
			boolean duplicateServerContext = false;
			List serversAvailable = reposResources.getJOMAServers();
			// The loop stops once a second match is seen; the duplicate flag is then set and the
			// server remains unresolved.
			for(Iterator it=serversAvailable.iterator();it.hasNext()&&!duplicateServerContext;)
			{
				Root omrObject = (Root)it.next();
				if((omrObject instanceof ServerContext) && (sameIgnoreCase(omrObject.getName(),unresolvedServer.getLabel())) )
				{
				   if(foundServerContext!=null)
				   {
					  duplicateServerContext = true;
					  unresolvedServer.setDuplicatesFoundDuringResolution(true);
				   }
				   foundServerContext = (ServerContext)omrObject;
				}
			}
			if(!duplicateServerContext && foundServerContext!=null)
			{
				// A workspace server is requested in its relational form, and only then is the
				// context's using-components list recorded for the reset.
				boolean wantRelationalServer = unresolvedServer instanceof OMASASWorkspaceServer;
				boundServer = OMAResourceFactory.getOMAServerObject(foundServerContext,_session, _readingContext.getMetadataServer(),wantRelationalServer);
				if(wantRelationalServer)
				{
					AssociationList partialSetOfUsingComponentsWhenRelational = foundServerContext.getUsingComponents();
					_filteredAssociationLists.add(partialSetOfUsingComponentsWhenRelational);
				}
			}
			if(boundServer==null)
			{
				boundServer = unresolvedServer;
                // A null container selects the plain not-found warning, since a server has no
                // resolved parent.
                logWarningWhenUnresolvedWithResolvedConstrainer(unresolvedServer, null);
			}
			noteBinding(unresolvedServer,boundServer);
		} 
		 
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindServer");
		return boundServer;
	}
	
	/**
	 * This means that the ResourceResolver did not find an appropriate mapping for the unresolved version
	 */
	private void unexpectedConditionFound() throws MetadataException
	{
		MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("BusinessModelResourceList.UnexpectedConditionFound.txt");
		if(_logger.isEnabledFor(Level.ERROR))_logger.error(mf.toString());
		throw new MetadataException(mf);
	}
	
	/**
	 * Always logs and throws a MetadataException naming the resource's identity, used when a
	 * repository object lacks the parent needed to reach it.
	 */
	private void repositoryObjectDoesNotHaveProperParentage(AbstractModelRepositoryResource amrr) throws MetadataException
	{
		MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("V2ResourceResolver.RepositoryObjectDoesNotHaveProperParentage.fmt.txt",
                new Object[]{amrr.getIdentityString()});
		if(_logger.isEnabledFor(Level.ERROR))_logger.error(mf.toString());
		throw new MetadataException(mf);
	}
	
	/*
	 * This is the highlevel entry point to create and run a search on the OMR to resolve a particular set of 
	 * unresolved OMA items.
	 */
	private List runQueriesToGetOmrObjects(List unresolvedResourceList) throws MetadataException, 
	                                                                           RemoteException, 
                                                                               ServiceException, 
                                                                               MdException
	{
		// Builds one query template covering all repository references and runs it against the
		// metadata server, returning the unwrapped top-level objects. A null template or disabled
		// resolution yields an empty list, so binding then finds no servers.
		ExtraLoggingContexts.debugLogReadFlowDetails("start creating query to send to OMR");
		List outJomaObjects = null;
		String resourceResolutionTemplate = createResourceResolutionTemplate(unresolvedResourceList);
		ExtraLoggingContexts.debugLogReadFlowDetails("end   creating query to send to OMR");
		if(resourceResolutionTemplate!=null)
		{
	        // Passed unchanged as the flags argument of generalSearch.
	        int omrFlags = -2147475196;

	        ExtraLoggingContexts.debugLogReadFlowDetails("start querying OMR for required OMA objects");
			ExtraLoggingContexts.debugLogReadFlowDetails("Query template is:");
			ExtraLoggingContexts.debugLogReadFlowDetails(resourceResolutionTemplate);
	        ExtraLoggingContexts.debugLogReadFlowSummary("Start querying the repository");
	        // With resolution turned off the server is never contacted and the result is an empty
	        // list.
	        List smartObjects = null;
	        if(!_doResolve)
	        	smartObjects = new ArrayList();
	        else {
	        	MetadataServerInterface metadataServer = _readingContext.getMetadataServer();
		        smartObjects   = generalSearch(metadataServer,omrFlags,resourceResolutionTemplate,"Root",null);
	        }
	        ExtraLoggingContexts.debugLogReadFlowSummary("End   querying the repository");
	        outJomaObjects = unwrapOMRSmartObjects(smartObjects);
		}else{
			outJomaObjects = new ArrayList();
		}
		return outJomaObjects;
	}
	
	/**
	 * Sorts the resources by kind, then builds a template from the single server's name. A
	 * workspace server uses the relational template with libraries, tables and stored processes;
	 * an OLAP server uses the OLAP template with schemas, cubes and stored processes; any other
	 * server gives null.
	 */
	private String createResourceResolutionTemplate(List unresolvedOMRResources) throws MetadataException
	{
		String outTemplate = null;
		List servers = new ArrayList(1);
		List libs = new ArrayList();
		List tables = new ArrayList();
		List olapSchemas = new ArrayList();
		List cubes = new ArrayList();
		List storedProcesses = new ArrayList();
		{
			int size = unresolvedOMRResources.size();
			for(int i=0;i<size;i++)
			{
			   AbstractModelRepositoryResource rr = (AbstractModelRepositoryResource)unresolvedOMRResources.get(i);
			   // Columns are skipped because their tables are queried; measures, dimensions,
			   // hierarchies, levels, named sets, calculated members and in-memory resources are
			   // not collected either.
			   if(rr instanceof OMAColumn)
			   {
				   // skip. the table is enough
			   }else if(rr instanceof OMATable)
			   {
				   tables.add(rr);
			   }else if(rr instanceof OMASoftwareServer)
			   {
				   servers.add(rr);
			   }else if(rr instanceof OMASASLibrary)
			   {
				   libs.add(rr);
			   }else if(rr instanceof OMAOlapSchema)
			   {
				   olapSchemas.add(rr);
			   }else if(rr instanceof OMACube)
			   {
				   cubes.add(rr);
			   }else if(rr instanceof JFSStoredProcess)
			   {
				   storedProcesses.add(rr);
			   }
			}
		}
		// Exactly one server is required: two referenced servers raise an error, and resources
		// with no server at all raise a different one. For example, a table and its library
		// without their server fail with the must-have-one-server message.
		int serverCount = servers.size();
		if(serverCount==1)
		{
			OMASoftwareServer server = (OMASoftwareServer)servers.get(0); 
			String serverName = server.getLabel();
			if(server instanceof OMASASWorkspaceServer)
			{
			   outTemplate = OMRTemplates.getRelationalResourceResolutionTemplate(serverName, libs, tables, storedProcesses);
			}else if(server instanceof OMASASOlapServer)
			{
			   outTemplate = OMRTemplates.getOLAPResourceResolutionTemplate(serverName, olapSchemas, cubes, storedProcesses);
			}
		}else if(serverCount>1)
		{
			throw new MetadataException(getMessageFormatter("V2ResourceResolver.MoreThanOneServerNotSupported.txt"));
		}else if(unresolvedOMRResources.size()>0)
		{
			throw new MetadataException(getMessageFormatter("V2ResourceResolver.MustHaveOneServer.txt"));
		}
		return outTemplate;
	}
	
	/**
	 * Runs once after all repository binding so every association list recorded during the
	 * recursive bind calls gets reset.
	 */
	private void clearFilteredAssociationLists() throws RemoteException, MdException
	{
		// reset fully filled association lists to the never-filled state
		for(int i=0;i<_filteredAssociationLists.size();i++)
		{
			AssociationList al = _filteredAssociationLists.get(i);
			if(al.getState()==1)
				al.setState(0);
		}
	}

	
	/**
	 * Wraps the top-level objects found by the repository query; server binding looks up server
	 * contexts through it.
	 */
	private static class AvailableReposResources {
		List _resources          = new ArrayList();
		OMASoftwareServer _softwareServer;

		AvailableReposResources()                  {}
		AvailableReposResources(List resources)    {_resources       = resources;       }
		AvailableReposResources(OMASoftwareServer server) {_softwareServer=server;           }

		OMASoftwareServer getSoftwareServer() {
			return _softwareServer;
		}
		
		/**
		 * Builds a new list on each call holding only the ServerContext entries, in their original
		 * order.
		 */
		List getJOMAServers() {
			List out = new ArrayList();
			for(int i=0,size=_resources.size();i<size;i++)
			{
				Object obj = _resources.get(i);
				if(obj instanceof ServerContext)
						out.add(obj);
			}
			return out;
		}

	}


	/**
	 * Must be called before run() to have an effect; with false, the repository is not queried and
	 * no warnings are logged.
	 */
	public void setDoResolve(boolean doResolve) {
		_doResolve = doResolve;
	}

}
