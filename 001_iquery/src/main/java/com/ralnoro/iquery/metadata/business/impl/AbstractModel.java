package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Model;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.ModelItemReadFactory;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractModel extends AbstractBase implements Model {
	// This is the BusinessModel identity string for this BusinessModel.
	private String _identity = null;

	// This is a human readable string that is associated with this BusinessModel.
	private String _label = "";

	//This is a human readable string that is associated with this BusinessModel.
	private String _description = "";

	// When resolution is deferred to the persistenceLayer, a location is stored here.
	private String _absolutePathLocationWhenUnresolved;

	// This is the BusinessModel (AbstractBase) relative to which the child thinks of itself.  Can be null.
	private AbstractModel _baseModel = null;

	// Will be set when a model has been removed from a family.
	// As such, it is no longer going to persist itself.
	private boolean _isOrphanedFromBaseModel = false;

	// Disposal of the model allows it to be garbage collected.
	private boolean _disposed = false;

	private int _nextDefaultIDNumber = 0;

	// If this BusinessModel represents a collection, the collection's 
	// children BusinessModels are listed here.  May be empty.
	private List _knownChildContainers = new ArrayList();

	// When a data selection is read or created, unresolved resources (path-based 
	// references to objects in the repository) will be noted in here.
	private List _unresolvedResources = new ArrayList();

	// This is the last persisted model version at the time the model was read from persistence,
	// or at the time of writing success to persistence.
	private ModelVersion _lastPersistedModelVersion = null;

	// The current session state for this model running in an application server web context.  Can be null.  Not serialized.
	private SessionContextInterface _session;

	/* (non-Javadoc)
	* The change history of this model.
	*/
	protected List<ChangeHistoryItem> _changeHistory = new ArrayList<ChangeHistoryItem>();

	public void propertyChange(PropertyChangeEvent event) {
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}

	/**
	* Gets the server provided properties
	* @return the ServerProperties, which may be null
	*/
	public ServerProperties getServerProperties() throws MetadataException {
		return null;
	}

	IntelligentQueryMetadataServiceInterface getService() {
		return null;
	}

	void setService(IntelligentQueryMetadataServiceInterface service) {
	}

	/**
	* Returns the explicit OMA SoftwareServer the user has chosen to resolve
	* the metadata resources to.
	* null means "same server the associated DataSelection runs against"
	*/
	abstract OMASoftwareServer getServerProvidingMetadataResourcesForResolution() throws MetadataException;

	private static final Logger _logger = Logger.getLogger(AbstractModel.class);

	private static final Logger _persistLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist");

	private static final Logger _persistRFDLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	private static final Logger _persistRFSLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");

	private static final Logger _persistWFDLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");

	protected AbstractModel() {
		_identity = getDefaultID();
	}

	protected AbstractModel(SessionContextInterface session) {
		_session = session;
		_identity = getDefaultID();
	}

	/**
	 * The parent link is added before getDefaultID runs, so the new default ID is checked against
	 * the whole family, including this model's new siblings.
	 */
	protected AbstractModel(AbstractModel parentContainer) {
		_baseModel = parentContainer;
		if (_baseModel != null) {
			_baseModel.addParentToChildLink(this);
			_session = parentContainer.getSession();
		}
		_identity = getDefaultID();
	}

	String getLocationWhenUnresolved() {
		return _absolutePathLocationWhenUnresolved;
	}

	/**
	* (non-Javadoc)
	* @see com.ralnoro.iquery.metadata.business.impl.AbstractBase#accumulateDirectlyReferencedModelsInDownwardDefinition(java.util.List)
	*/
	protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList) {
		super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
		// The base model is added even when it is null, so callers may find a null in intoList.
		intoList.add(_baseModel);
	}

	/**
	* getIdentityString one string that can be used to uniquely identify
	* this item.
	*/
	public final String getIdentityString() {
		final String[] msgArgs = { getDefinitionElementName(), _label, _identity };
		final String msg = getMessage("IdentityStringThreeArgs.fmt.txt", msgArgs);
		return msg;
	}

	/**
	* Determines if this model itself contains a given object in its model tree.
	* @return true if it is contained, false if it is not contained
	*/
	protected abstract boolean contains(Object object);

	/**
	* Determines if this model contains a given object in its model tree.
	* @param includeBaseModels true indicates containment logic should look through
	* base models for this object (based on the assumption that containment
	* logic for objects when based on a model reference should naturally
	* carry through any local model by its base model ancestors.)
	* @param obj the object which may be contained by this model
	* @return true if it is contained, false if it is not contained
	*/
	protected final boolean contains(boolean includeBaseModels, Object obj) {
		boolean found = contains(obj);
		if (!found && _baseModel != null && includeBaseModels) {
			// The search climbs the base-model chain only after a local miss, and only when asked
			// to.
			found = _baseModel.contains(includeBaseModels, obj);
		}
		return found;
	}

	/**
	* Provide access to all the root BusinessModelObjects composing (or contained
	* by) this model.  This does not include objects that are merely referenced
	* by objects contained in this model.
	* @return an iterator to all the composed objects of this model.
	*/
	public final Iterator<BusinessModelObject> iterator() {
		return getAllContainedObjects().iterator();
	}

	/**
	* Gets all the objects that are root object composing (or contained by)
	* this map.  Does not get objects merely referenced by a object in the
	* map.
	* @return all composed objects of this map
	*/
	protected abstract List<BusinessModelObject> getAllContainedObjects();

	/**
	* Gets a contained object based on its ID.  This does not look for
	* object identity within the local ID space of this model or its
	* ancestors.
	* If more than one object has the same ID, only one of them will be
	* returned, and this particular outcome is non-deterministic.
	* @param ID the ID of the intra-model object to be found
	* @return the intra-model object with that ID, or null if it 
	* is not found.
	*/
	AbstractModelItemWithIdentity getContainedItemWithID(final String ID) {
		AbstractModelItemWithIdentity out = null;
		// The loop stops at the first match. The cast assumes every contained object is an
		// AbstractModelItemWithIdentity, and otherwise throws ClassCastException.
		for (Iterator it = this.iterator(); it.hasNext() && out == null;) {
			final AbstractModelItemWithIdentity item = (AbstractModelItemWithIdentity) it.next();
			if (same(ID, item.getIntraModelID())) {
				out = item;
			}
		}
		return out;
	}

	boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
		// The model is reachable when it is the given model or one of its ancestors.
		return model == this || model.getLineage().contains(this);
	}

	boolean isLocatedExternalToGivenModel(AbstractModel model) {
		// The model counts as external when it is an ancestor of the given model, or when it has a
		// persisted storage location, but never when it is the given model itself.
		return this != model && (model.getLineage().contains(this) || hasPersistedStorageLocation());
	}

	/**
	* Gets the identity of this container.
	*/
	protected final String getIdentity() {
		return _identity;
	}

	/**
	* Sets the identity of this container.  Doing so consistent with
	* the ID constraints of this container's family.
	* @param identity the string used to identify this model locally (within the family)
	*/
	protected final void setIdentity(String identity) throws MetadataException {
		changeableCheck();
		// Only ancestor IDs are checked, not siblings or descendants, so a sibling may still share
		// the new identity.
		if (getLineageIDs().contains(identity)) {
			throw new MetadataException(getMessageFormatter("BusinessModelImplIDExist.txt"));
		}
		_identity = identity;
		fireChangeEvent("ID changed");
	}

	/**
	* Gets the label of this container.
	* The label serves as a human readable identity string for the container.  It is distinct
	* from the ID.
	*/
	public String getLabel() {
		return _label;
	}

	/**
	* Sets the label of this container.
	* @param label the collection is to be labeled
	*/
	public void setLabel(String label) throws MetadataException {
		changeableCheck();
		_label = label;
		fireChangeEvent("label changed");
	}

	/**
	* Gets the description of this container.
	*/
	public String getDescription() {
		return _description;
	}

	/**
	* Sets the description of this container.
	* @param description - The text description of this container.
	*/
	public void setDescription(String description) {
		changeableCheck();
		_description = description;
		fireChangeEvent("description changed");
	}

	/**
	* Gets this parent of this AbstractModel.  If this is
	* the root of a family, the model has no parent and null is 
	* returned.
	*/
	public AbstractModel getParent() {
		return _baseModel;
	}

	/**
	* Gets the next numerical value for an ID which is not unique within this instance.  Intended for 
	* use in creating ID's for the contained items that are objects with this model.
	* @return an unused int representing an unused id.
	*/
	public int newDefaultIDNumber() {
		// The counter is incremented before it is returned, so the first number handed out on a
		// new model is 1. After a read it continues from the stored nextDefaultID.
		return ++_nextDefaultIDNumber;
	}

	/**
	* Searches this model for a BusinessModelObject with a given ID.
	* @param intraContainerID - The ID to use in search for a specific BusinessModelObject.
	* @returns true if this model contains an object with the given ID, else false.
	*/
	public synchronized boolean containsObjectWithID(final String intraContainerID) {
		boolean found = false;
		if (intraContainerID != null) {
			for (final Iterator it = this.iterator(); it.hasNext() && !found;) {
				final AbstractModelItemWithIdentity obj = (AbstractModelItemWithIdentity) it.next();
				// A null ID always gives false. Matching here uses getIntraModelIdentity, while
				// getContainedItemWithID uses getIntraModelID.
				if (intraContainerID.equals(obj.getIntraModelIdentity())) {
					found = true;
				}
			}
		}
		return found;
	}

	/**
	* Marks this container and its content items as never changeable.
	*/
	void markContainerAndContentsNeverChangeable() throws MetadataException {
		trustedMarkNeverChangeable();
		final List listToProcess = getAllContainedObjects();
		final List accumulator = ListUtils.newList(listToProcess);
		for (Iterator it = listToProcess.iterator(); it.hasNext();) {
			final Object obj = it.next();
			if (obj instanceof AbstractModelItem) {
				final AbstractModelItem item = (AbstractModelItem) obj;
				// The accumulator starts with the contained objects and adds everything they
				// reference downward, so referenced items are also frozen. Duplicates are removed
				// before marking.
				accumulator.addAll(item.getRecursivelyReferencedItemsInDownwardDefinition(null, this, null));
			}
		}
		removeDuplicates(accumulator);
		for (Iterator it = accumulator.iterator(); it.hasNext();) {
			final Object obj = it.next();
			if (obj instanceof AbstractModelItem) {
				final AbstractModelItem item = (AbstractModelItem) obj;
				item.trustedMarkNeverChangeable();
			}
		}
	}

	/**
	* Gets a list of the child model containers 
	* for this model.
	* @return an list of all this object's family children containers, as a List.
	*/
	public List getChildren() {
		return ListUtils.newList(_knownChildContainers);
	}

	/**
	* Gets all children AbstractModels of this model, 
	* including both direct and indirect.
	* @return all the family members of this family below this object.
	*/
	public List getDescendents() {
		// The result is depth-first. Each child comes before its own descendants, but all direct
		// children come first, before any grandchildren.
		final List outList = ListUtils.newList(_knownChildContainers);
		for (int i = 0; i < _knownChildContainers.size(); i++) {
			final AbstractModel child = (AbstractModel) _knownChildContainers.get(i);
			final List grandChildren = child.getDescendents();
			outList.addAll(grandChildren);
		}
		return outList;
	}

	/**
	* Removes a child info map by breaking the child linkage.
	*/
	public void removeChild(AbstractModel child) {
		// unlinkChild runs first and always does. The child is orphaned only if it still names
		// this model as its parent, so a child that has already been re-parented keeps its new
		// parent.
		unlinkChild(child);
		//check to make sure that the model being removed is not using this model as its parent
		if (child.getParent() == this) {
			child.orphan();
		}
	}

	/**
	* Indicates to the model that it has been orphaned from its base model
	*/
	protected void orphan() {
		// clear reference to the parent model
		setParent(null);
		_isOrphanedFromBaseModel = true;
	}

	/**
	* Indicates whether or not this model has been orphaned from its base model
	*/
	public boolean isOrphaned() {
		return _isOrphanedFromBaseModel;
	}

	/**
	* Removes child-parent linkage
	*/
	protected void unlinkChild(AbstractModel child) {
		_knownChildContainers.remove(child);
		removeListener(child);
	}

	/**
	* Adds a reference on this container's children list to the given 
	* container.  This is an internal operation not generally part of 
	* client interaction with this object, whose purpose is to keep 
	* the parent-child linkage between the two containers according to
	* which container thinks the parent is.
	* @param child will be added to this container's internal children 
	* list.
	*/
	public void addParentToChildLink(AbstractModel child) {
		if (!_knownChildContainers.contains(child)) {
			_knownChildContainers.add(child);
			addListener(child);
		}
	}

	/**
	* Disposes of this AbstractModel, and all known descendents.
	* No operations may be made on this model or its descendents after
	* they are disposed.
	*/
	public final synchronized void dispose() {
		if (!_disposed) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Disposing of " + this + " [" + getID() + "]" + " " + getClass().getName() + "@"
						+ Integer.toHexString(hashCode()));
			}
			// Only models that are both a cancellable query and a DataSelection are taken out of
			// the cancel registry.
			if (this instanceof CancelQuerySupport.CancellableQuery && this instanceof DataSelection) {
				CancelQuerySupport.unRegisterQuery((DataSelection) this);
			}
			// Each child's dispose() calls removeChild on this model, which takes it out of
			// _knownChildContainers, so index 0 always holds the next undisposed child. A
			// non-AbstractModel entry would never be removed, and this loop would then never end.
			while (_knownChildContainers.size() > 0) {
				final Object child = _knownChildContainers.get(0);
				if (child instanceof AbstractModel) {
					final AbstractModel childModel = (AbstractModel) child;
					childModel.dispose();
				}
			}
			// References to model items are cleared before this model detaches from its base
			// model. _disposed is set last, so a failure partway through leaves the model marked
			// as not disposed.
			clearReferencesToModelItems();
			if (_baseModel != null) {
				_baseModel.removeChild(this);
			}
			_lastPersistedModelVersion = null;
			_disposed = true;
		}
	}

	/**
	* Returns true if this item has been disposed.  Not all model have the
	* concept of disposal, so this can be ignored if it does not apply.
	*/
	public final synchronized boolean hasBeenDispose() {
		return _disposed;
	}

	// This will be called during the dispose() sequence.  Subclasses hold references 
	// to model items, and the dispose mechanism will try to track down those references.
	protected void clearReferencesToModelItems() {
		// The same list or map instance comes back, now emptied, so any code holding a reference
		// to these fields sees them cleared.
		_changeHistory = (List) clearItemUsages(_changeHistory);
		_unresolvedResources = (List) clearItemUsages(_unresolvedResources);
	}

	// Removes this model as a listener of the given model item, or of every model item
	// in the given list or map (keys and values), and then clears that list or map.
	//
	// @param objectUsedByThisModel this is normally a list, but could be anything that the
	// caller wants made reachable to this method.  It will be traversed if it is a collection,
	// or used directly if it is not a collection object.
	protected Object clearItemUsages(Object objectUsedByThisModel) {
		Object out = null;
		if (objectUsedByThisModel != null) {
			final Object obj = objectUsedByThisModel;
			if (obj instanceof AbstractModelItem) {
				final AbstractModelItem ami = (AbstractModelItem) obj;
				ami.removeListener(this);
				out = null;
			} else if (obj instanceof List) {
				final List instanceVarList = (List) obj;
				if (instanceVarList.size() > 0) {
					final List l = new ArrayList(instanceVarList);
					clearUsagesInList(l);
					instanceVarList.clear();
				}
				out = instanceVarList;
			} else if (obj instanceof Map) {
				final Map map = (Map) obj;
				if (map.size() > 0) {
					final List keys = new ArrayList(map.keySet());
					final List values = new ArrayList(map.values());
					clearUsagesInList(keys);
					clearUsagesInList(values);
					map.clear();
				}
				out = map;
			} else {
				// Only null, an AbstractModelItem, a List or a Map are accepted. Anything else
				// throws at run time.
				throw new IQueryServicesRuntimeException(getMessageFormatter(
						"AbstractModel.ErrorCannotClearUsageOfUnknownObject.fmt.txt", new Object[] { obj.getClass()
								.getName() }));
			}
		}
		return out;
	}

	private void clearUsagesInList(List list) {
		final int listSize = list.size();
		if (listSize > 0) {
			// The loop walks backwards over a copy. Removing a listener may change the original
			// collection, and the callers clear that original afterwards.
			for (int i = listSize - 1; i >= 0; i--) {
				final Object obj = list.get(i);
				if (obj instanceof AbstractModelItem) {
					final AbstractModelItem ami = (AbstractModelItem) obj;
					ami.removeListener(this);
				}
			}
		}
	}

	/**
	* The model becomes a part of the new parent BusinessModel.
	* This involves internal linkage managed by this BusinessModel
	* (the child) as well as linkage managed by the parent.
	* @param newParent the BusinessModel that this model
	* should become part of.
	*/
	public void reParentLinkage(AbstractModel newParent) throws MetadataException {
		// break link on the parent so that it will forever think it no longer is parent to this model
		if (_baseModel != null) {
			_baseModel.unlinkChild(this);
		}
		// add essentially the same parent linkage to the new parent
		newParent.addParentToChildLink(this);
		// set this model with the parent
		setParent(newParent);

	}

	/**
	* Sets the parent.
	* @param newParent the new parent AbstractModel.
	*/
	protected final void setParent(AbstractModel newParent) {
		_baseModel = newParent;
	}

	/**
	* Gets the entire family containing this AbstractModel, as a List.
	* The returned list should not be modified.  A newly allocated
	* list will be returned, but changing that list or its ordering will
	* not have any impact on this object.
	*/
	protected List<AbstractModel> getFamily() {
		final List<AbstractModel> outList = new ArrayList<AbstractModel>();
		AbstractModel top = this;
		// The loop climbs to the root, because the family is always built from the top-most
		// ancestor down. This gives the same family no matter which member the call starts from.
		for (AbstractModel parent = top; parent != null; parent = parent.getParent()) {
			top = parent;
		}
		// must accumulate family from the top-most ancestor, 
		// regardless of what one might start with.
		outList.add(top);
		outList.addAll(top.getDescendents());
		return outList;
	}

	/**
	* Gets this model or the ancestor identified with the given
	* container identity, or null if none of them has it.
	* @param identity identity string to search for
	* @return the container with the given identity, or 
	* null if none such exists
	*/
	AbstractModel findContainerByID(String identity) {
		if (same(identity, _identity)) {
			return this;
		}
		if (_baseModel != null) {
			return _baseModel.findContainerByID(identity);
		}
		return null;
	}

	protected List getLineage() {
		final List outList = ListUtils.newList();
		for (AbstractModel parent = getParent(); parent != null; parent = parent.getParent()) {
			outList.add(parent);
		}
		return outList;
	}

	protected abstract String getDefaultIDPrefix();

	/**
	* Gets a default ID for this map.
	* @return an ID that can be used locally as an ID of this map
	*/
	private String getDefaultID() {
		// This is called from the constructors, so the subclass override runs before the
		// subclass's own fields are initialised. It must not depend on them.
		final String defaultPrefix = getDefaultIDPrefix();
		String tryThisID = defaultPrefix;
		int i = 1;
		// The family is looked up once. The IDs tried are the prefix alone, then prefix_1,
		// prefix_2 and so on until one is unused. With "Map" and "Map_1" already in the family,
		// the result is "Map_2".
		for (final List familyContainerIDs = getFamilyIDs(); familyContainerIDs.contains(tryThisID); tryThisID = defaultPrefix
				+ "_" + i++) {
		}
		return tryThisID;
	}

	/**
	* Gets the identities of all the containers that make up this family.
	*/
	private List getFamilyIDs() {
		final List family = getFamily();
		return modelsToModelIDs(family);
	}

	/**
	* Gets the identities of all the ancestors of this container.
	*/
	private List getLineageIDs() {
		final List lineage = getLineage();
		return modelsToModelIDs(lineage);
	}

	/**
	* Converts a given collection of models/maps into their
	* ID's.
	* @param models a List of AbstractModel or InformationMap's.
	*/
	private static List modelsToModelIDs(List models) {
		final List outList = new ArrayList();
		for (int i = 0, modelCount = models.size(); i < modelCount; i++) {
			final AbstractModel model = (AbstractModel) models.get(i);
			outList.add(model.getIdentity());
		}
		return outList;
	}

	/**
	* Adds to the given list the reasons that this model's representation is not
	* currently persistable.
	* @param reasons the list that Reason objects explaining why this model is
	* not fully persistable are added to.
	*/
	protected void accumulateReasonsNotPersistable(List<Reason> reasons) {

		//Check to make sure that the model has an ID.
		if (_identity == null) {
			final String[] msgArgs = { getLabel() };
			final Reason reason = new Reason(this, 1, 3,
					"BusinessModelImplIDOfModel.fmt.txt", msgArgs);
			reasons.add(reason);
		}
		final List<String> lineageIDs = getLineageIDs();
		final Set<String> lineageIdSet = new HashSet(lineageIDs);
		// If the set is smaller than the list, at least two ancestors share an ID. For example,
		// lineage [A, B, A] gives a set of size 2 against a list of size 3.
		if (lineageIdSet.size() < lineageIDs.size()) {
			final String[] msgArgs = { " " + lineageIDs };
			final Reason reason = new Reason(this, 1, 25,
					"BusinessModelImplParentChildDuplicates.fmt.txt", msgArgs);
			reasons.add(reason);
		}
	}

	/**
	* Collects the reasons that this model's representation is not
	* currently persistable.
	* If the returned list is empty, then this model is fully persistable, 
	* generally through its "writeAsInlineXMLUnder" method.
	* @return a non-null (but possibly empty) list of
	* Reason objects that explain why this model is not fully persistable.
	*/
	public final List<Reason> getReasonsNotPersistable() {

		long time = 0;
		if (_persistWFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogWriteFlowDetails("start getReasonsNotPersistable()");
			time = System.currentTimeMillis();
		}

		final List<Reason> reasons = new ArrayList<Reason>();

		// An orphaned model gives only this one reason, and the other checks are skipped.
		if (_isOrphanedFromBaseModel) {
			final String[] msgArgs = new String[] {};
			final Reason reason = new Reason(this, 1, 3,
					"DataSelectionImpl.RemovedFromModelNotPersistable.txt", msgArgs);
			reasons.add(reason);
		} else {
			accumulateReasonsNotPersistable(reasons);
		}

		if (_persistWFDLogger.isDebugEnabled()) {
			final long elapsedTime = System.currentTimeMillis() - time;
			ExtraLoggingContexts.debugLogWriteFlowDetails("end   getReasonsNotPersistable(): " + elapsedTime + "ms");
		}

		return reasons;
	}

	/**
	* Provide a means for writing this model under the given
	* node of the DOM model of the metadata.
	* When writing to memory only, its most important function is to 
	* write under a node provided as a parameter.
	* Only called for memory-from-memory persistence operations.  
	* @return the element that has been written.
	*/
	protected ModelWritingResults writeAsInlineXMLUnder(final Node parentNode,
			final Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
		final ModelWritingInput input = new ModelWritingInput(parentNode, false, false);
		input.setWritingOptions(writeOptions);
		return writeModelUnderAndFinalizeXML(input);
	}

	/**
	* Provide a means for writing this model under the given
	* node of the DOM model of the metadata.
	* When writing to memory only, its most important function is to 
	* write under a node provided as a parameter.
	* If no node is given, a new document is used.
	*/
	protected ModelWritingResults writeModelUnderAndFinalizeXML(final ModelWritingInput input)
			throws MetadataException {
		final WritingContext writingContext = new WritingContext(this, input);
		Node parentNode = input.getNodeToWriteUnder();
		if (parentNode == null) {
			parentNode = newDocument();
		}
		try {
			// If this write fails, the catch below removes the partly written top element, so the
			// parent node is not left holding broken XML.
			final Element thisElement = writeElementWithModelDefinition(parentNode, writingContext, null, true);
			// Models are finalised before the peephole pass, which needs the complete set of
			// persistence IDs referenced across the XML.
			writingContext.finalizeWritingOfModels();
			XMLV2PeepholeOptimizer peepholer = new XMLV2PeepholeOptimizer(thisElement,
					writingContext.trustedGetInternalPersistenceIDsReferencedXMLWide());
			peepholer.optimize();
			final ModelVersion version = writingContext.getModelVersion();
			// The version attribute is set last, after optimisation, so it describes the final
			// XML.
			setModelVersionAttr(thisElement, "ver", version);
			return writingContext;
		} catch (MetadataException e) {
			final Element topElementCreated = writingContext.getElement();
			if (topElementCreated != null) {
				final String xmlWritten = toString(topElementCreated);
				if (_logger.isDebugEnabled()) {
					_logger.debug("XML written at point of problem: " + xmlWritten);
				}
				// This removes the top element from parentNode, which may be a freshly created
				// document. The original exception is then rethrown unchanged.
				parentNode.removeChild(topElementCreated);
			}
			throw e;
		}
	}

	/**
	* Provides the common way of writing a model via the
	* writeElementWithDefinition method.  Performs consistency
	* checks and actions, as well as handling the writing of other
	* models referenced by this model.
	* May be called from writeAsInlineXMLUnder directly, or indirectly
	* from writeModelUnderAndFinalizeXML.
	*/
	Element writeElementWithModelDefinition(final Node parentNode, WritingContext writingContext,
			final String persistenceID, final boolean writingOutermostModel) throws MetadataException {

		// The context is swapped for an inner-model context before writing, and is restored to the
		// outer state once this model's element exists.
		writingContext = writingContext.transitionToWritingInnerModel(this, writingOutermostModel);

		// This throws before anything is written if any reason blocks persistence.
		modelPersistabilityCheck();
		final Element thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
		writingContext.transitionToWritingOuterModel(thisElement);

		return thisElement;
	}

	/**
	* Creates a new element based on this model's definition
	*/
	protected Element createDefinitionElement(final Node parentNode, WritingContext writingContext) {
		final Element definitionElement = super.createDefinitionElement(parentNode, writingContext);
		// Only the first definition element created while writing is recorded, which is the
		// outermost model's element.
		if (writingContext.getElement() == null) {
			writingContext.setElement(definitionElement);
		}
		return definitionElement;
	}

	/**
	* Computes model version info for this DataSelection WITHOUT
	* storing the version info.  This is useful for determining 
	* if two versions of (two instances of) the same query in the 
	* metadata server refer to the same set of underlying internal 
	* objects or not (other than data tables).
	* @return the version info of this query
	*/
	public ModelVersion computeModelVersion() throws MetadataException {
		// No target node is given, so the model is written into a throwaway new document. The
		// version is computed without changing this model's state.
		final ModelWritingResults results = writeModelUnderAndFinalizeXML(new ModelWritingInput(false, true));
		return results.getModelVersion();
	}

	/**
	* Provides a one-entity-to-the-next mapping of resource constraints.
	* Is normally implemented by callers of the writeAsInlineXMLUnder method, in order
	* to control the sequential writing of repository resources.
	* @return an empty map by default.  This means that no constraints are imposed
	* on the repository.  If resourceConstraints is not needed, subclasses should
	* return the empty map instance returned by a call to "super".
	*/
	protected IdentityHashMap getResourceConstraints() throws MetadataException {
		return new IdentityHashMap();
	}

	protected void notePotentialRepositoryResourceConstraint(final IdentityHashMap resourceConstraintsMapping,
			final ModelItem constrainer, final String relationshipName, final ModelItem constrainee)
			throws MetadataException {
		// Anything other than a pair of repository resources with a non-null relationship name is
		// ignored.
		if (constrainer instanceof AbstractModelRepositoryResource && constrainee instanceof AbstractModelRepositoryResource
				&& relationshipName != null) {
			// Each constrainee may have only one constrainer and relationship. Noting the same
			// pair again does nothing, and a different pair throws.
			ResourceConstraint cr = (ResourceConstraint) resourceConstraintsMapping.get(constrainee);
			if (cr != null) {
				if (!(cr.getConstrainer() == constrainer && relationshipName.equals(cr.getRelationshipName()))) {
					throw new MetadataException(
							getMessageFormatter("AbstractModel.UnexpectedMultipleConstrainmentFound.txt"));
				}
			} else {
				cr = new ResourceConstraint((AbstractModelItem) constrainer, relationshipName,
						(AbstractModelItem) constrainee);
				resourceConstraintsMapping.put(constrainee, cr);
			}
		}
	}

	/**
	* Write the core definition of this model object.  Does not refer to how to 
	* combine these definitional bits with other objects, but actually defines
	* the non-Smart XML representation of this model in non-reference variants.
	*/
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttr(thisElement, "identity", _identity);
		setAttrWithEmptyDefault(thisElement, "label", _label);
		setAttrWithEmptyDefault(thisElement, "desc", _description);
		setIntAttr(thisElement, "nextDefaultID", _nextDefaultIDNumber);
		writeRelatedObject(_baseModel, thisElement, writingContext, "BaseModel");
		writeRelatedObjects(_changeHistory, thisElement, writingContext, "ChangeHistory");
	}

	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// These attributes overwrite the default identity assigned in the constructor.
		_identity = attrsProvider.consumeAttr("identity");
		_label = attrsProvider.consumeAttrEmptyDefault("label");
		_description = attrsProvider.consumeAttrEmptyDefault("desc");
		// When the attribute is missing, numbering starts after 5000 here. The V1 reader defaults
		// to 0 instead.
		_nextDefaultIDNumber = attrsProvider.consumeIntAttr("nextDefaultID", 5000);
	}

	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_changeHistory = riHolder.consumeObjects("ChangeHistory", ChangeHistoryItem.class);
		_baseModel = (AbstractModel) riHolder.consumeObject("BaseModel");
	}

	void consumeModelVersion(ModelVersion version) throws SAXException {
		_lastPersistedModelVersion = version;
	}

	/**
	* performs consistency checks of model version
	* @param modelVersion version of the model read in
	* @return true if this model is version "pre92b" or later
	* @throws MetadataException if the version is missing, no longer supported, or
	* too recent to be read
	*/
	protected boolean checkModelVersion(ModelVersion modelVersion) throws MetadataException {
		// The version is checked in this order: missing, then a retired version, then one newer
		// than this software. Only after all three pass is it compared against pre92b.
		if (modelVersion == null) {
			final Object[] args = { "ver" };
			throw new MetadataException(getMessageFormatter("BusinessModelImpl.RequiredAttribute.fmt.txt", args));
		} else if (modelVersion.equals(ModelVersion.VERSION_pre92a)) {
			//this version can no longer be read; display a user-friendly error message
			final Object[] args = { toString(modelVersion) };
			throw new MetadataException(getMessageFormatter("AbstractModel.VersionNoLongerSupported.fmt.txt", args));
		} else if (modelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
			Object[] args = { ModelVersion.THIS_SOFTWARE_VERSION.toString(), modelVersion.toString() };
			MessageFormatter formatter;
			if (this instanceof InformationMap) {
				formatter = getMessageFormatter("BusinessModelImpl.CannotReadNewerMap.fmt.txt", args);
			} else {
				formatter = getMessageFormatter("BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt", args);
			}
			Reason reason = new Reason(this, 9, 87, formatter);
			MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[] { reason }));
			throw e;
		}
		// The result is true for pre92b or any later version, and false for older versions that
		// can still be read.
		return (modelVersion.laterThanOrSame(ModelVersion.VERSION_pre92b));
	}

	/**
	* Checks to see whether this model is persistable.
	* If this model is not fully persistable by this model,
	* an exception will be thrown.  This is a convenience method 
	* for consistently formatting the thrown exception after it has 
	* been determined that there is some reason that prevents this
	* model from being fully persisted.
	* @return void - if there are no reasons that this model is
	* not persistable, no action is taken.
	*/
	void modelPersistabilityCheck() throws MetadataException {
		final List reasons = getReasonsNotPersistable();
		if (reasons.size() > 0) {
			// The message is built from the first reason, but the exception carries every reason
			// found.
			final Reason reason = (Reason) reasons.get(0);
			final Object[] msgArgs = { reason, reason.getReason(), reason.getSubReason() };
			final MessageFormatter baseMessage = getMessageFormatter("BusinessModelImplNotPersisted.fmt.txt",
					msgArgs);
			final MetadataException e = new MetadataException(Reason.getMessageFormatter(baseMessage, reasons, true),
					reasons);
			throw e;
		}
	}

	//the following two elements should get priority to be stored in the 
	//persistence cache to reduce cost of resolving all the subsequent elements
	//subclasses may insert other elements having priority via adjustTopSubelementsOrder
	protected final String[] getStartingOrderOfMainSubelements() {
		// The subclass hook runs first. The two names are then inserted at positions 0 and 1, so
		// they always come before anything the subclass added.
		final ArrayList<String> list = new ArrayList<String>();
		adjustTopSubelementsOrder(list);
		// ExternalResources is placed first and ExternalAssociatedPrompts second.
		list.add(0, "ExternalResources");
		list.add(1, "ExternalAssociatedPrompts");
		return list.toArray(new String[list.size()]);
	}

	protected void adjustTopSubelementsOrder(final ArrayList<String> priorityElementNames) {
	}

	/**
	* @return the location this model was already stored at, for example, its OMR location.
	* Returns null by default, because not all models will bother storing themselves at OMR.
	* Subclasses may implement this, but it is not intended to be generally useful.
	*/
	protected String getLocationWhenNotUnresolved() throws MetadataException {
		return null;
	}

	/**
	* @return true if this model is unresolved and has
	* an absolute path location for that place in the OMR where the model was persisted.
	* When this method returns true, the model is being treated as if it can be referenced 
	* rather than being embedded and should be written as an external reference.
	*/
	protected boolean hasPersistedStorageLocation() {
		// This is true only when the model is unresolved and a location was read for it. Such
		// models are written as external references instead of being embedded.
		return isUnresolved() && _absolutePathLocationWhenUnresolved != null;
	}

	/**
	* Writes this item as a reference based on a particular persistence identifier.
	* Explicitly not a Smart object, there should really never be a usecase where this is an
	* issue.
	* @param thisElement the element that will be used as a reference
	*/
	protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
		setAttr(thisElement, "identity", _identity);
		String location = null;
		// An unresolved model writes back the location it was read with. A resolved model writes a
		// location only when the writing context asks for it, and otherwise writes a null location
		// attribute.
		if (isUnresolved()) {
			location = _absolutePathLocationWhenUnresolved;
		} else if (writingContext.shouldWriteExternalLocation(this)) {
			location = getLocationWhenNotUnresolved();
			writingContext.addReferencedBriefInfoMap(getSmartObject());
		}
		setAttr(thisElement, "absolutePathLocation", location);
	}

	protected MetadataInterface getSmartObject() {
		return null;
	}

	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		_identity = attrsProvider.consumeAttr("identity");
		_absolutePathLocationWhenUnresolved = attrsProvider.consumeAttr("absolutePathLocation");
		// The older "location" attribute is the fallback, converted from a full path to an
		// absolute path. The newer attribute wins when both are present.
		if (_absolutePathLocationWhenUnresolved == null) {
			final String loc = attrsProvider.consumeAttr("location");
			if (loc != null) {
				_absolutePathLocationWhenUnresolved = fullPathToAbsolutePath(loc);
			}
		}
	}

	/**
	* @return a reference to the model held in the OMR.
	*/
	public abstract AbstractModelReference getModelReference() throws MetadataException;

	/**
	 * Order matters here. External dependencies are resolved before placeholder references are
	 * swapped. The unresolved list is captured after that swap. Listeners are wired last, once all
	 * objects are final.
	 */
	protected final void readV1(Element thisElement, ReadingContext readingContext) throws MetadataException {

		// read local definition
		readDefinitionV1(thisElement, readingContext);

		resolveExternalDependenciesV1(readingContext);

		readingContext.replaceUnresolvedReferencesWithResolvedReferences();

		_unresolvedResources = readingContext.getUnresolvedObjectDefinitions();

		postReadV1(readingContext);

		setUpListenersWithinModel(readingContext.trustedGetObjsCreatedDuringRead());

	}

	protected abstract void resolveExternalDependenciesV1(ReadingContext readingContext) throws MetadataException;

	/**
	* For V1 of this map's definition
	* Use the reading context that has created all the objects for this map 
	* to set up listeners within the map.  The rule for whether one object is a 
	* listener of another is that "if you reference an object, then you listen to it."
	* This model listens to the items it references directly, and each object
	* created during the read listens to the items it references directly.
	* This is the final read step that is performed before reading is done.
	*/

	protected void setUpListenersWithinModel(final List objsCreatedDuringRead) {

		long startSetListeners = 0;
		long startModelListeners = 0;
		if (_persistRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails("start setting up listeners within model");
			startSetListeners = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogReadFlowDetails("start setting model listeners");
			startModelListeners = startSetListeners;
		}

		final List items = getDirectlyReferencedItemsInDownwardDefinition();
		for (int i = 0, size = items.size(); i < size; i++) {
			final AbstractModelItem item = (AbstractModelItem) items.get(i);
			item.addListenerUnsynchronized(this);
		}

		long startReverseMapping = 0;
		if (_persistRFDLogger.isDebugEnabled()) {
			long elapsedModelListeners = System.currentTimeMillis() - startModelListeners;
			ExtraLoggingContexts.debugLogReadFlowDetails("end   setting model listeners: " + elapsedModelListeners
					+ "ms");
			ExtraLoggingContexts.debugLogReadFlowDetails("start computing reverse mapping");
			startReverseMapping = System.currentTimeMillis();
		}

		// The extra 20 entries of capacity leave room beyond the number of created objects, since
		// referenced items may also include ones not created during this read.
		final IdentityHashMap objToItsListeners = new IdentityHashMap(objsCreatedDuringRead.size() + 20);
		for (int i = 0, objsCreatedSize = objsCreatedDuringRead.size(); i < objsCreatedSize; i++) {
			final AbstractBase objCreated = (AbstractBase) objsCreatedDuringRead.get(i);
			addToReverseMapping(objCreated, objToItsListeners);
		}

		final int count = objToItsListeners.size();

		long startInitializeListeners = 0;
		if (_persistRFDLogger.isDebugEnabled()) {
			long elapsedReverseMapping = System.currentTimeMillis() - startReverseMapping;
			ExtraLoggingContexts.debugLogReadFlowDetails("end   computing reverse mapping: " + elapsedReverseMapping
					+ "ms");
			ExtraLoggingContexts.debugLogReadFlowDetails("start initializing listeners (count=" + count + "):");
			startInitializeListeners = System.currentTimeMillis();
		}

		// The keys are copied so that adding listeners cannot disturb the iteration over the
		// identity map.
		final ArrayList keys = new ArrayList(objToItsListeners.keySet());
		for (int i = 0; i < count; i++) {
			final AbstractBase base = (AbstractBase) keys.get(i);
			final IdentityList listeners = (IdentityList) objToItsListeners.get(base);
			// Each object receives all its listeners in one batch, avoiding one synchronised add
			// per listener.
			base.addListenersUnsynchronized(listeners);
		}

		if (_persistRFDLogger.isDebugEnabled()) {
			long elapsedInitializeListeners = System.currentTimeMillis() - startInitializeListeners;
			ExtraLoggingContexts.debugLogReadFlowDetails("end   initializing listeners: " + elapsedInitializeListeners
					+ "ms");

			long elapsedSetListeners = System.currentTimeMillis() - startSetListeners;
			ExtraLoggingContexts.debugLogReadFlowDetails("end   setting up listeners within model: "
					+ elapsedSetListeners + "ms");
		}
	}

	/**
	 * This builds the inverse mapping: each item referenced by the given object maps to the
	 * objects that reference it.
	 */
	private void addToReverseMapping(final AbstractBase base, final IdentityHashMap objToItsListeners) {
		final List objs = base.getDirectlyReferencedItemsInDownwardDefinition();
		for (int i = 0, size = objs.size(); i < size; i++) {
			final AbstractModelItem obj = (AbstractModelItem) objs.get(i);
			IdentityList listeners = (IdentityList) objToItsListeners.get(obj);
			if (listeners == null) {
				listeners = new IdentityList(1);
				objToItsListeners.put(obj, listeners);
			}
			listeners.add(base); // need to use add() or otherwise to prevent duplicates
		}
	}

	private static final Class[] ONLY_CHANGE_HISTORY_ITEMS = { ChangeHistoryItem.class };

	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {

		_identity = getAttr(thisElement, "bmid");
		_label = getAttr(thisElement, "label");
		_description = getAttr(thisElement, "desc");
		// The V1 default is 0. This differs from the V2 consumeAttributes default of 5000.
		_nextDefaultIDNumber = getIntAttr(thisElement, "nextDefaultID", 0);

		_lastPersistedModelVersion = getModelVersionAttr(thisElement, "ver");
		// The V1 reader rejects a missing version itself. Unlike checkModelVersion, it does not
		// reject the pre92a version.
		if (_lastPersistedModelVersion == null) {
			throw new MetadataException(getMessageFormatter("BusinessModelImpl.RequiredAttribute.fmt.txt",
					new Object[] { "ver" }));
		}

		ModelVersion lastPersistedModelVersion = getLastPersistedModelVersion();
		if (lastPersistedModelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
			final Object[] args = { ModelVersion.THIS_SOFTWARE_VERSION.toString(), lastPersistedModelVersion };
			MessageFormatter formatter;
			if (this instanceof InformationMap) {
				formatter = getMessageFormatter(
						"BusinessModelImpl.CannotReadNewerMap.fmt.txt",
						new Object[] { ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion });
			} else {
				formatter = getMessageFormatter(
						"BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt",
						new Object[] { ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion });
			}
			Reason reason = new Reason(
					this,
					9,
					87,
					formatter);
			MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[] { reason }));
			throw e;
		}

		_changeHistory = v1_readItemListUnderSubelement(thisElement, readingContext, "ChangeHistoryList",
				ONLY_CHANGE_HISTORY_ITEMS);

	}

	/**
	* Replaces references in this model to the given object.  This method
	* is suboptimal, and should be used with care.  In general, a mapping of 
	* ID's should be created, and mapping logic should take care of getting this 
	* methods replacements done instead of this method.
	* @param replaceThis - The object to be replaced. This is the object to search for. 
	* @param withThis - The new object to replace the old.
	*/
	protected void replaceDirectReferences(final Object replaceThis, final Object withThis) {
		// Only the base-model reference is replaced at this level.
		_baseModel = (AbstractModel) replace(_baseModel, replaceThis, withThis);
	}

	/**
	* Returns the label string.
	*/
	public String toString() {
		return _label;
	}

	public String getFamilyGraph() {
		return getFamilyStateDebugString();
	}

	public String getFamilyStateDebugString() {
		final List family = getFamily();
		Element topElement = null;
		try {
			topElement = newDocumentWithElementName("ModelFamilySnapshot");
		} catch (MetadataException e) {
			// If the snapshot document cannot be created, this returns null rather than throwing.
			return null;
		}
		final Iterator it = family.iterator();
		while (it.hasNext()) {
			final AbstractModel apc = (AbstractModel) it.next();
			try {
				apc.writeAsInlineXMLUnder(topElement, null);
			} catch (MetadataException e) {
				// A failure on one member is recorded as an ExceptionWritingModel element, and the
				// snapshot carries on with the rest of the family.
				gotExceptionWritingModel(e, topElement);
			} catch (RuntimeException e) {
				gotExceptionWritingModel(e, topElement);
			}
		}

		return toPrettyString(topElement, -1);
	}

	private void gotExceptionWritingModel(Exception e, Element topElement) {
		final Element exceptionElement = newSubelement(topElement, "ExceptionWritingModel");
		setAttr(exceptionElement, "exceptionMsg", e.toString());
	}

	public String toDebugString() throws MetadataException {
		String out = getDefinitionElementName() + " contents (debug use only, do not store) = ";
		try {
			ModelWritingResults results = writeModelUnderAndFinalizeXML(new ModelWritingInput(false, false));
			Element thisElement = results.getElement();
			out += toString(thisElement);
		} catch (MetadataException e) {
			// Errors are folded into the returned string, so in practice this method does not
			// throw.
			out += "Exception occurred getting string representation for business model: " + e.toString();
		}
		return out;
	}

	/**
	* Gets the last persisted model version.  By default, this is
	* the version as specified by the last model read or write.  Null is
	* returned if this model has been neither read nor written.
	*/
	public ModelVersion getLastPersistedModelVersion() {
		return _lastPersistedModelVersion;
	}

	/**
	* Get this model's unresolved objects.  These objects are not present in this model, and 
	* they are not resolved at this time.  Future attempts to resolve them may succeed.
	* @return objects in this model that are not resolved
	*/
	public List getUnresolvedResources() {
		return ListUtils.newList(_unresolvedResources);
	}

	protected void setUnresolvedResources(List unresolvedResources) {
		_unresolvedResources = ListUtils.newList(unresolvedResources);
	}

	/**
	* Gets the session that this model is currently a part of.
	* Conceptually, this session may no longer be active.  This 
	* session variable is particularly useful for models that have 
	* been read from the OMR.
	* @return the session that this model was being read against when
	* it was read, possibly still active
	*/
	public SessionContextInterface getSession() {
		return _session;
	}

	void setSession(SessionContextInterface session) {
		_session = session;
	}

	public List getChangeHistory() throws MetadataException {
		return new ArrayList<ChangeHistoryItem>(_changeHistory);
	}

	public void setChangeHistory(List changeHistory) throws MetadataException {
		ensureProperArgumentTypes(changeHistory, ONLY_CHANGE_HISTORY_ITEMS);
		_changeHistory = new ArrayList(changeHistory);
	}

	/**
	* A common place for code after a given model is read from the OMR.
	*/
	protected void postReadV1(ReadingContext readingContext) throws MetadataException {
		v1ConvertQualifiedLevels(readingContext);
	}

	protected void v1ConvertQualifiedLevels(ReadingContext readingContext) throws MetadataException {
		final List qualifiedLevels = filterList(readingContext.trustedGetObjsCreatedDuringRead(),
				QualifiedLevelImpl.class);
		for (int i = 0, size = qualifiedLevels.size(); i < size; i++) {
			final QualifiedLevelImpl ql = (QualifiedLevelImpl) qualifiedLevels.get(i);
			final OMAHierarchy insideHierarchy = (OMAHierarchy) ql.getOwningHierarchy();
			if (!insideHierarchy.isUnresolved()) {
				final OMAQualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
				readingContext.replaceReferencesWith(ql, oql);
			} else {
				final OMAQualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
				readingContext.replaceReferencesWith(ql, oql);
			}
		}
	}

	protected String v1GetXrefPersistenceIDAttrName(final String elementName) throws MetadataException {
		String out = null;
		// Repository and metadata-resource cross-references use "prid"; every other
		// cross-reference uses "xmid".
		if (elementName.startsWith("Repos") || elementName.startsWith("MetadataResource")) {
			out = "prid";
		} else {
			out = "xmid";
		}
		return out;
	}

	protected String v1GetModelPersistenceIDAttrName(final String elementName) throws MetadataException {
		String out = null;
		//these are the only objects that are written that don't really follow a pattern
		if (elementName.equals("ReposObjUse") || elementName.equals("MetadataResourceUse")
				|| elementName.equals("InMemoryTable") || elementName.equals("InMemoryColumn")
				|| elementName.equals("QualifiedColumn") || elementName.equals("QualifiedColumnUse")
				|| elementName.equals("QualifiedLevel") || elementName.equals("QualifiedLevelUse")) {
			out = "prid";
		} else if (elementName.endsWith("Use")) {
			out = "xmid";
		} else {
			out = "imid";
		}
		return out;
	}

	private static ModelItemReadFactory v1ItemReadFactory = null;

	public AbstractModelItem newModelItemForElementName(final String elementName, ReadingContext readingContext)
			throws MetadataException {
		// The factory is cached lazily without synchronisation, so two threads may both fetch it.
		// getInstance is then called more than once.
		if (v1ItemReadFactory == null) {
			v1ItemReadFactory = ModelItemReadFactory.getInstance();
		}
		final AbstractModelItem item = v1ItemReadFactory.newItem(elementName);
		readingContext.addItemCreatedDuringRead(item);
		return item;
	}

	/**
	* Reads a composite object from OMR using the given template.
	*/
	protected static Root readCompositeObjectFromOmr(final Root mainOMRObjectForCompositeObject,
			final OMIRepositoryInterface repos, final String template) throws MetadataException, MdException,
			ServiceException, RemoteException {
		_logger.debug("Getting IQ composite object from OMR...");
		final Root outObject = reGetObjectWithTemplate(repos, mainOMRObjectForCompositeObject, template, 0);
		_logger.debug("Done getting IQ composite object from OMR.");
		if (outObject == null) {
			String[] args = null;
			// If the name lookup itself fails remotely, the message is formatted with no
			// arguments.
			try {
				final String[] tempArgs = { mainOMRObjectForCompositeObject.getName() };
				args = tempArgs;
			} catch (RemoteException e) {
				args = new String[0];
			}
			throw new MetadataException(getMessageFormatter(
					"AbstractModel.MapDoesNotExistInMetadataServer.fmt.txt", args));
		}
		return outObject;
	}

	protected static void deletePromptsQuietly(final List prompts, final OMIRepositoryInterface repos) {
		// Null or empty lists and a null repository do nothing. Prompts already deleted, and
		// non-MetadataInterface entries, are skipped.
		if (prompts != null && prompts.size() > 0 && repos != null) {
			try {
				final List<Root> rootObjs = new ArrayList<Root>();
				for (Iterator it = prompts.iterator(); it.hasNext();) {
					Object object = it.next();
					if (object instanceof MetadataInterface) {
						final MetadataInterface smartObject = (MetadataInterface) object;
						if (!smartObject.isDeleted()) {
							final Root root = unwrapOMRSmartObject(smartObject);
							if (root != null) {
								rootObjs.add(root);
							}
						}
					}
				}
				// All collected roots are deleted in one call. Failures are logged at debug level
				// and swallowed, so this can run during error recovery.
				repos.deleteEntities(rootObjs);
			} catch (RemoteException e) {
				_logger.debug("Exception while deleting previously used prompt objects", e);
			} catch (ServiceException e) {
				_logger.debug("Exception while deleting previously used prompt objects", e);
			}
		}
	}

	static class FailedWriteCleanupInfo {
		private List _updatedChangeHistory;

		private List _privatePromptsCreated = new ArrayList();

		private OMIRepositoryInterface _repos;

		void addNewPrivatePromptCreated(final OMRPromptDefinitionInterface prompt) {
			_privatePromptsCreated.add(prompt);
		}

		void setUpdatedChangeHistory(List updatedChangeHistory) {
			_updatedChangeHistory = updatedChangeHistory;
		}

		void setRepository(OMIRepositoryInterface repos) {
			_repos = repos;
		}

		/**
		 * Cleanup undoes work in three steps: the last change-history entry appended by the write
		 * is dropped, pending server changes are discarded, and prompts created by the write are
		 * deleted.
		 */
		void cleanupFromFailedWrite() {
			if (_updatedChangeHistory != null && _updatedChangeHistory.size() > 0) {
				_updatedChangeHistory.remove(_updatedChangeHistory.size() - 1);
			}
			try {
				// _repos must have been set first, or this throws NullPointerException, which is
				// not caught here.
				final ServerInterface server = _repos.getServer();
				if (server != null) {
					server.clearPendingChanges(true);
				}
			} catch (RemoteException e) {
				_logger.debug("Exception while clearing pending changes", e);
			} catch (ServiceException e) {
				_logger.debug("Exception while clearing pending changes", e);
			}
			deletePromptsQuietly(_privatePromptsCreated, _repos);
		}

	}

	/**
	* Removes the given object by removing it from its owning stores.
	* On RemoteExceptions, handles the exception.  This can be called
	* during error recovery.
	*/
	protected static void removeJomaObjectFromItsStores(final Root jomaObject) {
		try {
			final MdStore store1 = jomaObject.getObjectStore();
			if (store1 instanceof MdObjectStore) {
				final MdObjectStore objectStore = (MdObjectStore) store1;
				objectStore.removeElementFromStore(jomaObject);
			}
		} catch (RemoteException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getLocalizedMessage(), e);
			}
		}
	}

	protected static Root newOmrObject(final String objectType, final OMIRepositoryInterface repos, final String name)
			throws ServiceException, RemoteException {

		final Root root = repos.createMetadata(name, objectType);

		return root;
	}

	protected static String getReposId(final RepositoryInterface repos) throws RemoteException {
		final String base = repos.getBase();
		return getShortId(base);
	}

	protected static String getShortId(final String reposId) {
		String out = reposId;
		// Only the part after the first dot is kept. "A5.B7" gives "B7", and an ID without a dot
		// is returned unchanged.
		final int idot = reposId.indexOf('.');
		if (idot != -1) {
			out = reposId.substring(idot + 1);
		}
		return out;
	}

	/**
	* Logs and throws a static persistence error.
	*/
	protected static void staticPersistenceError(final MessageFormatter message) throws MetadataException {
		if (_logger.isEnabledFor(Level.ERROR)) {
			_logger.error(message.toString());
		}
		throw new MetadataException(message);
	}

	protected interface ModelWritingResults {

		Element getElement();

		ModelVersion getModelVersion();

		/**
		* @return similar to writingContext.getRepositoryResources(), but where resources
		* of a scheme which do not have an equivalent writing xref, check to see if any child 
		* had a writing xref to an external metadata location.
		*/
		List getMetadataRepositoryResources();

		/**
		* @return private external prompts which could just as well be stored externally.  Returned list is the same
		* references held by the writing context, until such time as it is stored "somewhere".  Then it is removed
		* as a reference from ths writing context, and returned and in possession of its
		* caller to be cleaned up by the caller as it is stored appropriately.
		*/
		List getPrivateExternalPromptsNeedingAssociations();

		/**
		* @return a list of MetadataInterface objects for all maps referenced by this model,
		*  were saved elsewhere.  Only query components represent info maps, this list contains only those.
		*/
		List getReferencedInfoMaps();

		/**
		* @return a map of PropertyList objects defined by dependent objects like columns and composite items
		*/
		HashMap<Locale, PropertyList> getPropertyMap();
	}

	/**
	* input values to writeModelUnderAndFinalizeXML
	*/
	protected interface ModelWritingInputInterface {
		boolean isWriteOperationToOMR();

		boolean isWriteOperationToGetVersionOnly();

		OMIRepositoryInterface getRepository();
	}

	/**
	* input values to writeModelUnderAndFinalizeXML
	*/
	protected static class ModelWritingInput implements ModelWritingInputInterface {

		private Node _writeUnderThisNode;

		private boolean _isWriteOperationToOMR = false;

		private boolean _writeOperationIsToGetVersionOnly = false;

		private OMIRepositoryInterface _targetRepository;

		private FailedWriteCleanupInfo _cleanupInfo;
		
		private Map<QueryWriteOption, Object> _writeOptions;

		ModelWritingInput(final boolean isWriteOperationToOMR, final boolean writeIsToGetVersionOnly) {
			_writeUnderThisNode = null;
			_isWriteOperationToOMR = isWriteOperationToOMR;
			_writeOperationIsToGetVersionOnly = writeIsToGetVersionOnly;
		}

		ModelWritingInput(final Node nodeToWriteUnder, final boolean isWriteOperationToOMR,
				final boolean writeIsToGetVersionOnly) {
			_writeUnderThisNode = nodeToWriteUnder;
			_isWriteOperationToOMR = isWriteOperationToOMR;
			_writeOperationIsToGetVersionOnly = writeIsToGetVersionOnly;
		}

		void setCleanupInfo(final FailedWriteCleanupInfo cleanupInfo) {
			_cleanupInfo = cleanupInfo;
		}

		FailedWriteCleanupInfo getCleanupInfo() {
			return _cleanupInfo;
		}
		
		Node getNodeToWriteUnder() {
			return _writeUnderThisNode;
		}

		public boolean isWriteOperationToOMR() {
			return _isWriteOperationToOMR;
		}

		public boolean isWriteOperationToGetVersionOnly() {
			return _writeOperationIsToGetVersionOnly;
		}

		void setRepository(final OMIRepositoryInterface repos) {
			_targetRepository = repos;
		}

		public OMIRepositoryInterface getRepository() {
			return _targetRepository;
		}

		public void setWritingOptions(final Map<QueryWriteOption, Object> writeOptions)
		{
			_writeOptions = writeOptions;
		}
		
		public Map<QueryWriteOption, Object> getWritingOptions()
		{
			return _writeOptions;
		}
	}

	/**
	* This guy represents a push-style parsing event sequence that gets
	* dispensed to the given XMLHandler.  The push-style event sequence
	* can come in as a SAX InputSource, or it can come in as a pre-existing
	* DOM model of the XML.
	*/
	private static class XMLV2Pusher {
		private XMLV2ModelHandler _xmlHandler;

		private Element _domElementToStartParsing;

		private InputSource _saxInputSource;

		public XMLV2Pusher(final Element domElement, final XMLV2ModelHandler xmlHandler) {
			_xmlHandler = xmlHandler;
			_domElementToStartParsing = domElement;
		}

		public XMLV2Pusher(final InputSource inputSource, final XMLV2ModelHandler xmlHandler) {
			_xmlHandler = xmlHandler;
			_saxInputSource = inputSource;
		}

		public void push() throws MetadataException {
			try {
				final long startTime = System.currentTimeMillis();

				if (_saxInputSource != null) {

					ExtraLoggingContexts.debugLogReadFlowSummary("Start getting SAX parser & parsing our XML");

					final SAXParser saxParser = getSAXParser();

					final SAXParserProperties saxParserProperties = new SAXParserProperties(saxParser);
					// The handler is told whether the parser interns strings before parsing
					// starts, because the handler's string comparisons may rely on it.
					_xmlHandler.setParserIsInterningStrings(saxParserProperties.isParserInterningStrings());
					saxParserProperties.logDebug();

					saxParser.parse(_saxInputSource, _xmlHandler);
				} else {

					ExtraLoggingContexts.debugLogReadFlowSummary("Start reading our XML via DOM (DOM already at this point)");

					final DOMDispenser dispense = new DOMDispenser(_domElementToStartParsing, _xmlHandler);
					dispense.walkDOMAndDispenseToHandler();
				}
				if (_persistRFSLogger.isDebugEnabled()) {
					final long endTime = System.currentTimeMillis();
					ExtraLoggingContexts.debugLogReadFlowSummary("Done parsing our XML.  Parsing time = "
							+ (endTime - startTime) + "ms");
				}
			} catch (ClassCastException e) {
				handleClassCastExceptionDuringRead(e, _xmlHandler);
			} catch (NumberFormatException e) {
				handleNumberFormatExceptionDuringRead(e, _xmlHandler);
			} catch (ParserConfigurationException e) {
				throw new MetadataException(getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt",
						new Object[] { _xmlHandler.getElementLocation() }), e);
			} catch (IOException e) {
				throw new MetadataException(getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt",
						new Object[] { _xmlHandler.getElementLocation() }), e);
			} catch (SAXException e) {
				// some exceptions we need to detect and rethrow here where they can be properly handled
				final Exception cause = e.getException();
				if (cause == null) {
					throw new MetadataException(getMessageFormatter("AbstractModel.FailedToParseXMLNear.fmt.txt",
							new Object[] { _xmlHandler.getElementLocation() }), e);
				} else if (cause instanceof ClassCastException) {
					handleClassCastExceptionDuringRead((ClassCastException) cause, _xmlHandler);
				} else if (cause instanceof NumberFormatException) {
					handleNumberFormatExceptionDuringRead((NumberFormatException) cause, _xmlHandler);
				} else if (cause instanceof MetadataException) {
					throw (MetadataException) cause;
				} else {
					throw new MetadataException(getMessageFormatter("AbstractModel.FailedToParseXMLNear.fmt.txt",
							new Object[] { _xmlHandler.getElementLocation() }), e);
				}
			}
		}

		private void handleClassCastExceptionDuringRead(final ClassCastException classCastException,
				final XMLV2ModelHandler xmlHandler) throws MetadataException {
			final AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();

			// These errors are given a location message only when the handler knows which object
			// was consuming input. Otherwise the raw runtime exception is rethrown.
			if (objectDoingConsumption != null) {
				throw new MetadataException(getMessageFormatter(
						"AbstractModel.UnexpectedObjectFoundAtLocation.fmt.txt", new Object[] {
								objectDoingConsumption.getClass().getName(), xmlHandler.getElementLocation() }),
						classCastException);
			} else {
				throw classCastException;
			}

		}

		private void handleNumberFormatExceptionDuringRead(final NumberFormatException numberFormatException,
				final XMLV2ModelHandler xmlHandler) throws MetadataException {
			final AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();

			if (objectDoingConsumption != null) {
				throw new MetadataException(getMessageFormatter("AbstractModel.UnexpectedValueFoundAtLocation.fmt.txt",
						new Object[] { objectDoingConsumption.getClass().getName(),
								xmlHandler.getElementLocation() }), numberFormatException);
			} else {
				throw numberFormatException;
			}
		}
	}

	/**
	* Push-parses XML from a DOM Element.  Then performs any post
	* processing that needs to occur after parsing is complete.
	* This method is meant to be called from a subclass's readDefinitionV2
	* method as a helper method for parsing the XML.
	*/
	protected void pushXMLAndPostProcess(final Element modelElement, final XMLV2ModelHandler handler,
			final ReadingContextV2 readingContext) throws MetadataException {
		final XMLV2Pusher pusher = new XMLV2Pusher(modelElement, handler);

		pusher.push();
		doPostProcessing(readingContext);
	}

	/**
	* Push-parses XML from a SAX InputSource.  Then performs any 
	* post processing that needs to occur after parsing is complete.
	* This method is meant to be called from a subclass's readDefinitionV2
	* method as a helper method for parsing the XML.
	*/
	protected void pushXMLAndPostProcess(final InputSource inputSource, final XMLV2ModelHandler handler,
			final ReadingContextV2 readingContext) throws MetadataException {
		final XMLV2Pusher pusher = new XMLV2Pusher(inputSource, handler);

		pusher.push();
		doPostProcessing(readingContext);
	}

	/**
	 * Post-processing runs parent first, then recurses into each embedded model's reading context,
	 * depth-first.
	 */
	private static void doPostProcessing(final ReadingContextV2 readingContext) throws MetadataException {
		final AbstractModel model = readingContext.getModelBeingRead();
		model.postPopulationProcessing(readingContext);
		final List readingContextsOneLevelEmbedded = readingContext.trustedGetImmediateInnerModelContexts();
		for (int i = 0; i < readingContextsOneLevelEmbedded.size(); i++) {
			final ReadingContextV2 innerContext = (ReadingContextV2) readingContextsOneLevelEmbedded.get(i);
			doPostProcessing(innerContext);
		}
	}

	protected abstract void postPopulationProcessing(final ReadingContextV2 readingContext) throws MetadataException;

	/**
	* When a resource has been resolved, its unresolved resource must be
	* removed from the list of unresolved resources.
	*/
	protected void removeUnresolvedResource(final BusinessModelResource oldResource) {
		// This removes only the first equal entry.
		if (_unresolvedResources.contains(oldResource)) {
			_unresolvedResources.remove(oldResource);
		}
	}

	protected MetadataServerInterface getAuthServer() throws MetadataException {
		MetadataServerInterface outServer = null;
		// With no session, this returns null instead of throwing.
		if (_session != null) {
			try {
				outServer = getMetadataServerAuthenticatedWith(_session);
			} catch (ServiceException e) {
				throw new MetadataException(getMessageFormatter("AbstractModel.CouldNotGetMetadataServer.txt"), e);
			} catch (RemoteException e) {
				throw new MetadataException(getMessageFormatter("AbstractModel.CouldNotGetMetadataServer.txt"), e);
			}
		}
		return outServer;
	}

	/**
	* Helper method.  The uniqueness of this idtag is:
	* Session entity key + metadata object entity key
	*/
	static Object getSynchronizationObject(MetadataInterface smartObject, SessionContextInterface session)
			throws ServiceException, RemoteException, MetadataException {
		// The key is the session entity key followed directly by the metadata entity key, with no
		// separator. Session "S1" with object "A" and session "S" with object "1A" therefore give
		// the same key.
		final StringBuffer buf = new StringBuffer(150);
		final String sessionKey = session.getEntityKey();
		final String metadataKey = smartObject.getEntityKey();
		buf.append(sessionKey);
		buf.append(metadataKey);

		String str = buf.toString();
		final SyncStringPool pool = getPool(session);
		// Equal session-plus-object keys must map to one String instance, because callers use the
		// returned object as a lock. Two separately built but equal strings would not exclude each
		// other.
		str = pool.getUniqueString(str);

		if (_logger.isDebugEnabled()) {
			_logger.debug(new StringBuilder().append("Persistence synchronization object used: \"").append(str)
					.append("\", hashCode=").append(Integer.toString(str.hashCode())).toString());
		}

		return str;
	}

	private static final String POOL_KEY = SyncStringPool.class.getName();

	private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();

	/**
	 * This is static synchronized so that two threads that both miss the cache cannot each create
	 * a pool for the same session, which would hand out different lock strings for the same key.
	 */
	private static synchronized SyncStringPool getPool(final SessionContextInterface session) throws MetadataException {
		SyncStringPool pool = (SyncStringPool) _sessionCache.get(session, POOL_KEY);
		if (pool == null) {
			String sessionKey = null;
			pool = new SyncStringPool();
			if (_persistLogger.isDebugEnabled()) {
				try {
					sessionKey = session.getEntityKey();
				} catch (RemoteException e) {
					// ignore
				}
				ExtraLoggingContexts.debugLogPersistence("Creating new SyncStringPool for session key: \"" + sessionKey
						+ "\"");
			}
			//
			// place the new pool in the session.  this way we are
			// guaranteed to have only one pool per session.  Note that
			// placing the pool into the session is not absolutely necessary,
			// except that placing the pool into the session
			// means that the pool will be removed from the session when the
			// session is dropped.
			try {
				// The pool is registered both as the cached value and as the session-end listener,
				// so sessionEnd empties it and takes it out of the cache when the session ends.
				_sessionCache.put(session, POOL_KEY, pool, pool);
				if (_persistLogger.isDebugEnabled()) {
					ExtraLoggingContexts.debugLogPersistence("Added SyncStringPool to session listener for session key: \""
							+ sessionKey + "\"");
				}
			} catch (SessionContextDependentCacheException e) {
				// we shouldn't be trying to use a pre-existing AbstractModel instance outside of a properly established
				// session.
				throw new MetadataException(null, e);
			}
		}
		return pool;
	}

	private static class SyncStringPool implements SessionContextDependentCache.SessionContextEndListener {
		private Map _pool = new HashMap();

		/**
		 * The first string offered for a value becomes the canonical instance. Later equal strings
		 * are replaced by that instance for as long as the session lasts.
		 */
		public synchronized String getUniqueString(final String value) {
			String out = value;
			final String poolValue = (String) _pool.get(value);
			if (poolValue != null) {
				out = poolValue;
				if (_persistLogger.isDebugEnabled()) {
					ExtraLoggingContexts.debugLogPersistence("Reused SyncStringPool entry: \"" + out + "\"");
				}
			} else {
				_pool.put(value, value);
				if (_persistLogger.isDebugEnabled()) {
					ExtraLoggingContexts.debugLogPersistence("Added new SyncStringPool entry: \"" + out + "\"");
				}
			}
			return out;
		}

		/**
		 * After this runs, the next getPool for the same session builds a fresh empty pool, so
		 * strings handed out earlier no longer match new ones.
		 */
		public synchronized void sessionEnd(SessionContextInterface session) {
			_pool.clear();
			_sessionCache.removeCachedValue(session, POOL_KEY);
			_sessionCache.removeSessionContextEndListener(session, this);
			if (_persistLogger.isDebugEnabled()) {
				String sessionKey = null;
				try {
					sessionKey = session.getEntityKey();
				} catch (RemoteException e) {
					// ignore
				}
				ExtraLoggingContexts.debugLogPersistence("SyncStringPool cleared for logged off session key: \""
						+ sessionKey + "\"");
			}
		}
	}

}
