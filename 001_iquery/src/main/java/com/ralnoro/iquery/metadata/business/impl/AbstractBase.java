package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

abstract public class AbstractBase extends IQModelImplUtilities
        implements PropertyChangeListenee, PropertyChangeListener{

    // changeable state, managed through the package-scope methods below
    private boolean _changeable = true;
    private boolean _setChangeableAllowed = true;

    private static final int INITIAL_SIZE_OF_LISTENER_LIST = 1;

    private List _listeners = ListUtils.newList(INITIAL_SIZE_OF_LISTENER_LIST);

    /**
     * BusinessModelResources can be "unresolved", which means they were not (completely) constructed
     * from a fully-formed metadata tree, but instead were constructed from partial metadata, or no
     * metadata.
     */
    private boolean _unresolved = false;

    private static final Logger _logger = Logger.getLogger(AbstractBase.class);

    public final boolean isUnresolved() {
        return _unresolved;
    }

    /**
     * Sets or clears the unresolved status.
     */
    protected void setIsUnresolved(boolean value) {
        _unresolved = value;
    }

    /**
     * Marks this object as unresolved.
     */
    public void setUnresolved() {
        _unresolved = true;
    }

    /*
     * Note - in the current implementation, every AbstractBase is either live, or unresolved.
     */
    public final boolean isLive() {
        return ! this._unresolved;
    }

    /**
     * Throws if this object is unresolved.
     */
    protected final void unresolvedCheck() {
        // Only resources may be unresolved; an unresolved object of another kind throws a plain
        // RuntimeException instead.
        if (_unresolved)
        {
            if (this instanceof BusinessModelResource)
            {
                throw new MetadataUnresolvedException((BusinessModelResource) this, getMessageFormatter("BusinessModelUnresolvedCheck.txt"));
            }
            else
            {
                // only resources are expected to be unresolved
                String msg = getMessage("OMAResourceFactoryUnexpectedCodePathError.txt");
                throw new RuntimeException(	msg);
            }
        }
    }

    /**
     * Whether this object can currently be directly changed; an unresolved object is never changeable.
     */
    boolean isChangeable()
    {
        // An unresolved object reports false here even when its changeable flag is set.
        return (_changeable && !_unresolved);
    }

    /**
     * Sets the change status.  This may not be called on
     * objects that have been unresolved.
     */
    void setIsChangeable(boolean changeable) throws MetadataException
    {
        // Unresolved objects may not change state, even to the value they already have.
        if(_unresolved)
        {
            MessageFormatter message = getMessageFormatter("AbstractBase.CannotModifyUnresolved.fmt.txt",
                    new Object[] { this });
            throw new MetadataException(message);
        }

        boolean current = isChangeable();
        // no transition, so nothing to do
        if(current != changeable)
        {
            if(!isSetIsChangeableAllowed())
            {
                MessageFormatter message = getMessageFormatter("AbstractBase.CannotModifyIsChangable.fmt.txt",
                        new Object[] { this });
                throw new MetadataException(message);
            }

            trustedSetIsChangeable(changeable);
        }
    }

    /**
     * This is whether we are allowed to call setIsChangeable()
     */
    boolean isSetIsChangeableAllowed()
    {
        return _setChangeableAllowed;
    }

    /**
     * Sets the changeable flag without any validation.
     */
    void trustedSetIsChangeable(boolean changeable)
    {
        _changeable = changeable;
    }

    void trustedSetChangeableAllowed(boolean setChangeableAllowed)
    {
        _setChangeableAllowed = setChangeableAllowed;
    }

    /**
     * Makes this object non-changeable and forbids making it changeable again.
     */
    void trustedMarkNeverChangeable()
    {
        // no validation here, unlike setIsChangeable()
        _setChangeableAllowed = false;
        _changeable = false;
    }

    /**
     * Checks whether the object can be changed.
     * Always invokes unresolvedCheck()
     * @throws MetadataNotChangeableException if !_changeable
     * @throws MetadataUnresolvedException if _unresolved
     */
    protected void changeableCheck() throws MetadataNotChangeableException
    {
        // The changeable flag is checked before the unresolved state, so an object that is both
        // read-only and unresolved throws MetadataNotChangeableException.
        if(!_changeable)
        {
            throw new MetadataNotChangeableException(getMessageFormatter("BusinessModelObjectImplModelReadOnly.txt"),1);
        }
        unresolvedCheck();
    }

    void setModel(AbstractModel model) {
    }

    /*
     * Used to give an object the stock ability to identify itself, so
     * different object types can return a string that is useful in
     * identifying a specific instance.
     */
    public abstract String getIdentityString();

    public List getListeners() {
        return ListUtils.newList(_listeners);
    }

    /**
     * Adds the listener unless it is already registered.
     */
    public void addListener(PropertyChangeListener listener) {
        if (listener != null) {
            synchronized (_listeners) {
                // Duplicates are found by identity (==), not equals(), so two equal but distinct
                // listeners are both kept.
                if (-1 == firstIndexOfUsingEqualsEquals(_listeners, listener)) {
                    _listeners.add(listener);
                }
            }
        }
    }

    /**
     * Use when no synch is necessary, for example, when construction has not completed
     * and no listeners know about this object.
     */
    protected void addListenerUnsynchronized(PropertyChangeListener listener) {
        // An empty list needs no duplicate search; otherwise a listener already present by
        // identity is not added twice.
        if (0 == _listeners.size() || (-1 == firstIndexOfUsingEqualsEquals(_listeners, listener))) {
            _listeners.add(listener);
        }
    }

    /**
     * Use when no synch is necessary, for example, when construction has not completed
     * and no listeners know about this object.
     */
    protected void addListenersUnsynchronized(IdentityList listeners) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            Object listener = listeners.get(i);
            if (-1 == firstIndexOfUsingEqualsEquals(_listeners, listener)) {
                _listeners.add(listener);
            }
        }
    }

    /**
     * Add this as a listener to the given object
     * @param listenee
     */
    protected void listenTo(PropertyChangeListenee listenee) {
        if (listenee != null) {
            listenee.addListener(this);
        }
    }

    /**
     * Add this as a listener to the given objects
     * @param objs
     */
    protected void listenTo(List objs) {
        if (objs != null) {
            int size = objs.size();
            for (int i = 0; i < size; i++) {
                Object obj = objs.get(i);
                if (obj instanceof PropertyChangeListenee) {
                    ((PropertyChangeListenee) obj).addListener(this);
                }
            }
        }
    }

    public void removeListener(PropertyChangeListener listener) {
        if (listener != null) {
            synchronized (_listeners) {
                // Only the first identical entry is removed; addListener keeps at most one per
                // listener, so that is all of them.
                int index = firstIndexOfUsingEqualsEquals(_listeners, listener);
                if (-1 != index) {
                    _listeners.remove(index);
                }
            }
        }
    }

    /**
     * Stops listening to the base objects directly referenced in the downward definition.
     */
    protected void clearListeningToBaseObjects() {
        removeListeningTo(getDirectlyReferencedBaseObjectsInDownwardDefinition());
    }

    /**
     * Called by derived classes to notify listeners of a change to "this"
     * This causes listeners to be notified
     */
    protected void fireChangeEvent(String eventID) {
        fireChangeEvent(eventID, null, null);
    }

    protected void fireChangeEvent(String eventID, Object oldObject, Object newObject) {
        // The size is checked before taking the lock, so a listener added or removed by another
        // thread or by a listener during notification changes which listeners are reached; removal
        // during the loop can skip one.
        int listenerSize = _listeners.size();
        if(listenerSize > 0) {
            PropertyChangeEvent event = new PropertyChangeEvent(this, eventID, oldObject, newObject);
            synchronized(_listeners) {
                for(int i=0; i<_listeners.size(); i++) {
                    PropertyChangeListener listener = (PropertyChangeListener)_listeners.get(i);
                    try {
                        listener.propertyChange(event);
                    }
                    catch (Exception e) {
                        if (_logger.isEnabledFor(Level.ERROR)) {
                            _logger.error( getMessage("Utils.ExceptionDuringListenerNotif.txt"),e);
                        }
                    }
                }
            }
        }
    }

    protected void removeListeningTo(ModelItem oldObject) {
        if(oldObject != null) {
            List<AbstractModelItem> downwardItems = getDirectlyReferencedItemsInDownwardDefinition();
            // The count includes the reference being dropped, so listening stops only when this
            // object refers to the item at most once; with two references, for example membership
            // in two lists, it keeps listening.
            if(1 >= referenceCount(downwardItems, oldObject)) {
                oldObject.removeListener(this);
            }
        }
    }

    /**
     * Remove listenership to these objects, but only if this object no
     * longer references them more than once.  This avoids the problem of
     * multiple-references-to-single-object (e.g. membership in two
     * different lists).
     *
     * @param oldObjects
     */
    protected void removeListeningTo(List oldObjects) {
        if (oldObjects != null) {
            List<AbstractModelItem> downwardItems = getDirectlyReferencedItemsInDownwardDefinition();
            int size = oldObjects.size();
            for (int i = 0; i < size; i++) {
                ModelItem oldObject = (ModelItem) oldObjects.get(i);
                if (1 >= referenceCount(downwardItems, oldObject)) {
                    oldObject.removeListener(this);
                }
            }
        }
    }

    /**
     * if appropriate, stop listening to old, and listen to new.
     * (no listenership changes if objects are the same)
     * @param oldObject
     * @param newObject
     */
    protected void moveListeningTo(ModelItem oldObject, ModelItem newObject) {
        if (oldObject != newObject) {
            removeListeningTo(oldObject);
            listenTo(newObject);
        }
    }

    protected void moveListeningTo(List oldObjects, List newObjects) {
        if (oldObjects != newObjects) {
            removeListeningTo(oldObjects);
            listenTo(newObjects);
        }
    }

    /**
     * The clone starts with no listeners and is changeable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractBase clone = (AbstractBase) super.clone();
        // Without a fresh list, the clone would share the original's listener list, and notifying
        // either would reach listeners of both.
        clone._listeners = ListUtils.newList(INITIAL_SIZE_OF_LISTENER_LIST);
        clone._changeable = true;
        clone._setChangeableAllowed = true;
        return clone;
    }

    /**
     * Called to accumulate all items directly referenced in the Business Model downward definition
     * of this object. The object should use ADD to append the items to the list.
     * @param intoList
     */
    abstract protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList);

    /**
     * Accumulates directly referenced items outside the downward definition; does nothing by default.
     * @param intoList
     */
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList) {
    }

    /**
     * Accumulates the directly referenced items of both the downward and non-downward definition.
     */
    void accumulateDirectlyReferencedItems(List intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);
    }

    /**
     * Returns the items directly referenced in the downward definition, without
     * OMA columns and levels.
     * @return
     */
    final public List<AbstractModelItem> getDirectlyReferencedItems() {
        List<AbstractModelItem> items = getDirectlyReferencedItemsInDownwardDefinition();
        int size = items.size();

        // Removal runs from the end so the indexes still to be visited are not shifted.
        for (int i = size - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (item instanceof OMAColumn ||
                item instanceof OMALevel) {
                    items.remove(i);
            }
        }
        return items;
    }


    final public List<AbstractModelItem> getDirectlyReferencedItemsInDownwardDefinition()
    {
        List outList = new ArrayList();
        accumulateDirectlyReferencedItemsInDownwardDefinition(outList);
//
// references may be null if the reference
// has not been defined or was removed
//
        outList.removeAll(Collections.singleton(null));
        return outList;
    }

    protected final List getRecursivelyReferencedItemsInDownwardDefinition() {
        return getRecursivelyReferencedItemsInDownwardDefinition(null, null, null);
    }

    /**
     * Collects the items referenced, recursively, in the downward definition of this object.
     *
     * @param barrierItemTypes
     * null to stop at nothing, or class types beneath whose instances nothing will be traversed.
     * barrierItemTypes should not contain a null element.
     * @param onlyWithinThisContainer
     * not null if the results should only include those objects that are children within the given AbstractModel
     * @param returnItemType
     * null to return non-filtered list, or a class that means to return only instances of this type and their subtypes
     * @return
     */
    protected final List getRecursivelyReferencedItemsInDownwardDefinition(Class[] barrierItemTypes, AbstractModel onlyWithinThisContainer, Class returnItemType) {
        List outList = ListUtils.newList();
        accumulateRecursivelyReferencedItemsInDownwardDefinition(outList, barrierItemTypes, onlyWithinThisContainer);
        if (returnItemType != null) {
            filterListInPlace(outList, returnItemType);
        }
        // Duplicates are removed again after filtering, although the walk already skips items
        // present by identity.
        removeDuplicates(outList);
        return outList;
    }

    private static final Class[] NO_BARRIER_TYPES = new Class[0];

    private void accumulateRecursivelyReferencedItemsInDownwardDefinition(List intoList, Class[] barrierItemTypes, AbstractModel onlyWithinThisContainer) {
        if (barrierItemTypes == null) {
            barrierItemTypes = NO_BARRIER_TYPES;
        }
        _accumulateRecursivelyReferencedItemsInDownwardDefinition(this, intoList, barrierItemTypes, onlyWithinThisContainer);
    }

    private static void _accumulateRecursivelyReferencedItemsInDownwardDefinition (AbstractBase thisBase, List intoList, Class[] barrierItemTypes, AbstractModel onlyWithinThisContainer) {
        List directlyReferencedItems = thisBase.getDirectlyReferencedItemsInDownwardDefinition();
        int size = directlyReferencedItems.size();
        for (int i = 0; i < size; i++) {
            Object object = directlyReferencedItems.get(i);
            if (object instanceof AbstractModelItem) {
                AbstractModelItem item = (AbstractModelItem) object;
                boolean outsideBoundary = false;
                // An item with no model is treated as inside the boundary; only an item belonging
                // to a different model is excluded.
                if (null != onlyWithinThisContainer) {
                    AbstractModel itemContainer = item.getModel();
                    if (    null != itemContainer &&
                            onlyWithinThisContainer != itemContainer) {
                        outsideBoundary = true;
                    }
                }
                if (!outsideBoundary) {
                    // Items already collected are neither added again nor walked again, which also
                    // stops endless recursion through cyclic references.
                    if (-1 == firstIndexOfUsingEqualsEquals(intoList, item)) {
                        intoList.add(item);
                        boolean typeBarrier = false;
                        // An item of a barrier type is itself collected, but nothing beneath it is
                        // traversed.
                        for (int j = 0; j < barrierItemTypes.length && !typeBarrier; j++) {
                            if (barrierItemTypes[j].isInstance(item)) {
                                typeBarrier = true;
                            }
                        }
                        if (!typeBarrier) {
                            _accumulateRecursivelyReferencedItemsInDownwardDefinition(item, intoList, barrierItemTypes, onlyWithinThisContainer);
                        }
                    }
                }
            }
        }
    }

    private static void filterNonBaseObjects(List list) {
        int listSize = list.size();
        for (int i = listSize - 1; i >= 0; i--) {
            Object obj = list.get(i);
            if (!(obj instanceof AbstractBase)) {
                list.remove(i);
            }
        }
    }


    /**
     * Called to accumulate all Models directly referenced in the Business Model downward definition
     * of this object. Does nothing by default.
     */
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList) {
    }

    /**
     * Returns the AbstractBase objects directly referenced in the downward definition:
     * the directly referenced items plus the directly referenced models.
     */
    private List getDirectlyReferencedBaseObjectsInDownwardDefinition() {
        List outList = ListUtils.newList();
        accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(outList);
        // Accumulators may add nulls or non-base objects; these are dropped so callers can treat
        // every element as an AbstractBase.
        filterNonBaseObjects(outList);
        return outList;
    }

    /**
     * Adds the directly referenced items and models to the list passed.
     *
     * WARNING: code using this method must be ready to deal with nulls.
     *
     * @param intoList
     */
    private void accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(List intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }

    protected final void accumulateDirectlyReferencedBaseObjects(List intoList) {
        accumulateDirectlyReferencedItems(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }


    /**
     * When an object is replaced everywhere in a model, all references to it from within the model must be
     * switched to refer to the new object. Implementers switch any object references they have
     * to the new object.
     * @param oldObject - the original object
     * @param newObject - the new object
     */
    abstract protected void replaceDirectReferences(Object oldObject, Object newObject);

    /**
     * Used during resource replacement; defaults to calling replaceDirectReferences()
     * but allows individual subclasses to override
     */
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        replaceDirectReferences(oldObject, newObject);
    }

    protected static Object replace(Object referencedObject, Object oldObject, Object newObject) {
        Object out = referencedObject;
        if (referencedObject == oldObject) {
            out = newObject;
        }
        return out;
    }

    /**
     * Replaces oldItem with newItem in the list and any nested lists.
     * @param referencedItems
     * @param oldItem
     * @param newItem
     */
    protected static void replaceInList(List referencedItems, Object oldItem, Object newItem) {
        if (referencedItems != null) {
            int size = referencedItems.size();
            for (int i = 0; i < size; i++) {
                Object obj = referencedItems.get(i);
                // Identity comparison: only the very object oldItem is replaced, not equal copies.
                if (obj == oldItem) {
                    referencedItems.set(i, newItem);
                } else if (obj instanceof List) {
                    // traverse sublists if there are any.
                    replaceInList((List)obj, oldItem, newItem);
                }
            }
        }
    }

    /**
     * Replaces oldItem with newItem among the map's values, and inside values that are lists.
     * Keys are not replaced.
     *
     * @param map
     * @param oldItem
     * @param newItem
     */
    protected static void replaceInJavaMap(java.util.Map map, Object oldItem, Object newItem) {
        if (map != null) {
            // changes to the map's values are deferred until iteration is done
            Map additionalChangesToMake = null;
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
                Object value = entry.getValue();
                if (value == oldItem) {
                    if (additionalChangesToMake == null) {
                        additionalChangesToMake = new HashMap();
                    }
                    Object key = entry.getKey();
                    additionalChangesToMake.put(key, newItem);
                } else if (value instanceof List) {
                    List list = (List)value;
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (list.get(i) == oldItem) {
                            list.set(i, newItem);
                        }
                    }
               }
            }
            if (null != additionalChangesToMake) {
                for (Iterator it2 = additionalChangesToMake.entrySet().iterator(); it2.hasNext(); ) {
                    java.util.Map.Entry entry = (java.util.Map.Entry) it2.next();
                    Object key =entry.getKey();
                    Object value = entry.getValue();
                    map.put(key, value);
                }
            }
        }
    }

    /**
     * Checks whether the downward definition of this object contains a cycle.
     * All directly referenced base objects are checked, as cycles could go through any of them.
     */
     protected final boolean hasCycleInDownwardDefinition()
     {
            UnsynchronizedStack stack = new UnsynchronizedStack();

            // Because this object starts on the stack, any path leading back to it is reported as
            // a cycle.
            stack.push(this);	// ensure that any links back to this count as cycle

            return hasCycleInDownwardDefinition(stack);
    }
    /**
     * Recursive check for cycles in Down-Link references
     */
    private boolean hasCycleInDownwardDefinition(UnsynchronizedStack stack)
    {
            boolean hasCycle = false;

            List baseObjs = getDirectlyReferencedBaseObjectsInDownwardDefinition();
             // the same object may occur twice
             // in the list so we have to remove the doublets
            removeDuplicatesUsingEqualsEquals(baseObjs);

            int size = baseObjs.size();
            for(int i=0; i<size && !hasCycle; i++)
            {
                AbstractBase baseObj = (AbstractBase) baseObjs.get(i);
                if(firstIndexOfUsingEqualsEquals(stack, baseObj) >= 0)
                {
                    hasCycle = true;	// is a cycle
                }
                else
                {
                    // The stack holds only the current path, push before and pop after, so an
                    // object reached by two separate paths is shared, not a cycle.
                    stack.push(baseObj);
                    // The walk stops at the first cycle found; without cycles it can visit a
                    // shared object once per path, which may be exponential.
                    hasCycle = baseObj.hasCycleInDownwardDefinition(stack);
                    stack.pop();
                }
            }
            return hasCycle;
    }

    /*
     * helper; removes duplicates by identity (==), keeping the first occurrence
     */
    private static void removeDuplicatesUsingEqualsEquals(List list)
    {
            int size = list.size();
            for(int i = size-1; i>= 0; i--)
            {
                    Object obj = list.get(i);
                    // Walking from the end, an element is removed whenever an identical one occurs
                    // earlier, so the first occurrence survives; for [a, b, a] the last a goes.
                    if(firstIndexOfUsingEqualsEquals(list,obj) != i)
                    {
                            list.remove(i);
                    }
            }

    }

    /**
     * Writes this object beneath the given parent node: a reference if it has already been written,
     * is external or is lazily written, otherwise its definition.
     *
     * @param parentNode
     * @param writingContext
     * @throws MetadataException
     */
    protected final void write(Node parentNode, WritingContext writingContext) throws MetadataException {
        // The order matters: an object already written is always a reference, even if it is
        // external or lazily written.
        if(writingContext.hasBeenWritten(this)) {
            // if we already wrote the object, it's always a ref
            writeReferenceUnder(parentNode, writingContext);
        }
        else if (writingContext.testForAndAccumulateExternalObject(this)) {
            // it is an external reference (to something in another file)
            writeReferenceToExternalReferenceUnder(parentNode, writingContext);
            // Resource registration happens only for external references, after the reference
            // element is written.
            registerExternalResources(writingContext);
        }
        else if (this instanceof LazyWrittenInterface) {
            writeReferenceUnder(parentNode, writingContext);
        }
        else {
            writeDefinitionUnder(parentNode, writingContext);
        }
    }


    /**
     * Called after an external reference to this object has been written; does nothing by default.
     */
    protected void registerExternalResources(WritingContext writingContext) throws MetadataException {}

    /**
     * Writes a reference to the given object beneath the given parent node,
     * using the internal persistence ID of the object
     * @param parentNode
     */
    private void writeReferenceUnder(Node parentNode, WritingContext writingContext)	throws MetadataException {
        Element refElement = newSubelement(parentNode, getWriteUseElementName());

        // Use INTERNAL ID and mark referenced
        String idValue = writingContext.getInternalPersistenceIDForWritingReferenceTo(this);
        writingContext.markInternalPersistenceIDReferenced(idValue);
        setAttr(refElement, "ref", idValue);
    }

    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        // Use INTERNAL ID for objects
        String persistenceID = writingContext.getInternalPersistenceIDFor(this);
        return writeDefinitionUnder(parentNode, writingContext, persistenceID);
    }

    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext, String persistenceID) throws MetadataException
    {
            // Marking before writing the definition makes any reference back to this object from
            // within its own definition be written as a reference, not recursively as a second
            // definition.
            writingContext.markObjAsWritten(this);

            Element thisElement;
            // A nested model other than the one being written is written with its own model
            // definition.
            if((this instanceof AbstractModel) && (this != writingContext.getModel()))
            {
                AbstractModel modelToWrite = (AbstractModel)this;
                thisElement = modelToWrite.writeElementWithModelDefinition(parentNode, writingContext, persistenceID, false);
            }
            else
            {
                thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
            }
            return thisElement;
    }

    protected final Element writeElementWithDefinition(Node parentNode, WritingContext writingContext, String persistenceID)	throws MetadataException {
        Element thisElement = createDefinitionElement(parentNode, writingContext);
        setAttr(thisElement, "obj", persistenceID);
        writeDefinition(thisElement, writingContext);
        return thisElement;
    }

    /**
     * Return the <obj> definition element.  May be overridden.
     */
    protected Element createDefinitionElement(Node parentNode, WritingContext writingContext) {
        return newSubelement(parentNode, getDefinitionElementName());
    }

    /**
     * Called on the definition element, which tells this method where to place the
     * output data.
     */
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
    // default implementation does nothing
    }

    /**
     * Name of subelement under which the object definition will be placed
     */
    abstract protected String getDefinitionElementName();


    /**
     * Element name used when referring to this object; defaults to the definition element name
     */
    protected String getReferredToElementName() {
        return getDefinitionElementName();
    }


    /**
     * Name of subelement whereby the object is referenced.  Derived from the above
     */
    private String getWriteUseElementName() {
        String objElementName = getReferredToElementName();
        return XMLV2.getObjectUseElementName(objElementName);
    }

    /**
     * Consumes the related objects read for this object; does nothing by default.
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {
        // overridden by loadable objects
    }

    /**
     * Whether consumeRelatedObjects() must be called for this object; false by default.
     */
    protected boolean mustCallConsumeRelatedObjects() {
        return false;
    }

    /**
     * Parse saved properties from the saved persistence element.
     * Default implementation does nothing.
     */
    public void consumeAttributes(AttributesProvider attrsHolder) throws SAXException {
    }

    /**
     * Writes a reference to the external given object beneath the given parent node,
     * using the external persistence ID of the object
     * @param parentNode
     * @param writingContext
     */
    private void writeReferenceToExternalReferenceUnder(Node parentNode, WritingContext writingContext) {
        Element refElement = newSubelement(parentNode, getWriteUseElementName());
        String idValue = writingContext.getExternalPersistenceIDFor(this);
        setAttr(refElement, "ref", idValue);
    }

    /**
     * Writes an external reference for this object beneath the given parent node
     * @param parentNode
     * @param writingContext
     */
    final Element writeExternalReferenceUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        Element xrefElement = newSubelement(parentNode, getDefinitionElementName());

        // mark as written so that no further definition is written
        writingContext.markObjAsWritten(this);

        String persistenceID = writingContext.getExternalPersistenceIDFor(this);
        setAttr(xrefElement, "obj", persistenceID);

        writeExternalReference(xrefElement, writingContext);
        return xrefElement;
    }

    /**
     * Writes the external reference contents; throws UnsupportedOperationException unless overridden
     * @param thisElement
     * @param writingContext
     */
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        throw new UnsupportedOperationException();
    }

    /**
     * External reference objects aren't fully defined by reading the XML; by default
     * this marks the object as unresolved.
     */
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        // Reading an external reference leaves the object unresolved until it is fully loaded, so
        // changeableCheck() throws for it.
        _unresolved=true;
    }

    /**
     * External reference objects aren't fully defined by reading the XML; does nothing by default.
     */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
    }

    /**
     * Returns true if this object is reachable from the model via the links
     * that are created during the read/write process
     * @param model
     * @return
     */
    abstract boolean isReachableViaPersistenceFromGivenModel(AbstractModel model);

    /**
     * Indicates whether an object is a resource in another file or not
     * @param model
     * @return
     */
    abstract boolean isLocatedExternalToGivenModel(AbstractModel model);

    /**
     * Records the relationships of this object with other unresolved resources in the mapping,
     * then does the same for the related objects. Objects already in the mapping are skipped.
     * @param mapping
     */
    protected final void recursivelyNoteRelationshipsWithOtherUnresolvedResources(IdentityHashMap mapping)
    {
            // An object already present in the mapping was handled before, which also stops the
            // recursion on cycles between related objects.
            List listOfRelationships = (List)mapping.get(this);
            if(listOfRelationships == null)
            {
                    addRelationshipsToUnresolvedResources(mapping);

                    listOfRelationships = (List)mapping.get(this);
                    if(listOfRelationships == null)
                    {
                            // manage our involvement in the mapping:
                            mapping.put(this, new ArrayList());
                    }
                    else
                    {
                        // walk into related objects, recursively
                        for(int i=0; i<listOfRelationships.size(); i++)
                        {
                            RelatedObjectList relatedItems = (RelatedObjectList) listOfRelationships.get(i);
                            List items = relatedItems.getObjects();
                            if(items != null)
                            {
                                for(int j=0; j< items.size(); j++)
                                {
                                    // Related objects must be AbstractBase instances, or this cast
                                    // throws ClassCastException.
                                    AbstractBase relatedItem = (AbstractBase)items.get(j);
                                    relatedItem.recursivelyNoteRelationshipsWithOtherUnresolvedResources(mapping);
                                }
                            }
                        }
                    }
            }
    }

    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {

    }

    /**
     * Adds a named relationship to the given unresolved objects to this object's entry in the mapping
     */
    protected void noteRelationshipsWithOtherUnresolvedResources(IdentityHashMap mapping, String relationshipName, List otherUnresolvedObjects)
    {
        // A null or empty list records no relationship, and no entry is created for it.
        if(otherUnresolvedObjects != null && otherUnresolvedObjects.size() > 0)
        {
            List listOfRelationships = (List) mapping.get(this);
            if(listOfRelationships == null)
            {
                listOfRelationships = new ArrayList();
                mapping.put(this, listOfRelationships);
            }

            RelatedObjectList relatedItems = new RelatedObjectList(relationshipName, otherUnresolvedObjects);

            listOfRelationships.add(relatedItems);
        }
    }

    /**
     * Used for all non-list subobjects
     */
    protected static void writeRelatedObject(Base object, Node parentNode, WritingContext writingContext, String relationshipName) throws MetadataException
    {
        writeRelatedObject(object, parentNode, writingContext, relationshipName, (ModelVersion)null);
    }

    protected static final void writeRelatedObject(Base object, Node parentNode, WritingContext writingContext, String relationshipName, ModelVersion adjustedModelVersion) throws MetadataException
    {
        if(object != null)
        {
            Element newSubelement = newSubelement(parentNode, relationshipName);
            AbstractBase obj = (AbstractBase) object;

            obj.write(newSubelement, writingContext);
            // The version adjustment is applied after each successful write, only when a version
            // is given.
            if (adjustedModelVersion != null) {
                writingContext.adjustModelVersion(adjustedModelVersion);
            }

        }
    }

    protected static final void writeRelatedObjects(List objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName) throws MetadataException {
        writeRelatedObjects(objsToWrite, parentNode, writingContext, relationshipName, null);
    }

    protected static final void writeRelatedObjects(List objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName, ModelVersion adjustedModelVersion) throws MetadataException {
        if(objsToWrite != null)
        {
            int size = objsToWrite.size();
            // An empty list writes no relationship subelement at all.
            if(size > 0)
            {
                Element newSubelement = newSubelement(parentNode, relationshipName);

                for (int i = 0; i < size; i++)
                {
                    Object objToWrite = objsToWrite.get(i);
                    // Elements that are not AbstractBase, including nulls, are skipped silently.
                    if (objToWrite instanceof AbstractBase)
                    {
                        AbstractBase obj = (AbstractBase) objToWrite;
                        obj.write(newSubelement, writingContext);
                        if (adjustedModelVersion != null) {
                            writingContext.adjustModelVersion(adjustedModelVersion);
                        }

                    }
                }
            }
        }
    }


    private static IntegratedObjectWriter _integratedObjectWriter = IntegratedObjectWriter.getInstance();


    // fails if classes from an incompatible deployment are present
    static {
        checkForDeploymentError("com.ralnoro.iquery.metadata.business.impl.InMemoryInformationMapImpl");
        checkForDeploymentError("com.ralnoro.iquery.dataservices.FileBasedInformationMapFactory");
    }

    protected void writeDataLocale(Locale locale, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        writeForeignObjectUnderNewSubelement(locale, parentNode, writingContext, newSubelementName);
    }

    /**
     * Writes a non-model object (Locale, LinkedHashMap, entity, localizable string or persistable object)
     * beneath a new subelement; other types cause a MetadataException
     */
    protected static void writeForeignObjectUnderNewSubelement(Object object, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        if (object != null) {
            if (object instanceof Locale) {
                writeRelatedObject(PersistenceProvider.newProviderForWritingLocale((Locale)object), parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof LinkedHashMap) {
                writeRelatedObject(PersistenceProvider.newProviderForWritingLinkedHashMap((LinkedHashMap)object), parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof EntityInterface) {
                _integratedObjectWriter.writeUnderNewSubelement((EntityInterface)object, parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof LocalizableString) {
                _integratedObjectWriter.writeUnderNewSubelement((LocalizableString)object, parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof PersistenceInterface) {
                _integratedObjectWriter.writeUnderNewSubelement((PersistenceInterface)object, parentNode, writingContext, newSubelementName);
            }
            else {
                // Any type not listed above is rejected, rather than written in some partial form.
                MessageFormatter message = getMessageFormatter("AbstractBase.CannotPersistNoSupportForObject.fmt.txt", new Object[] { object.getClass().getName()});
                throw new MetadataException(message);
            }
        }
    }

    protected abstract void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException;

    protected static AbstractModelItem v1_readItemDirectlyUnderElement(Element parentElement, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        AbstractModelItem out = null;
        Element subelement = getFirstSubelementNamed(parentElement, subelementName);
        if (null != subelement) {
            out = readingContext.readModelElement(subelement);
            if(out != null) {
                v1_validateItemTypeDuringReading(out, allowedTypes);
            }
        }
        return out;
    }

    protected static List v1_readItemListDirectlyUnderElement(Element parentElement, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException
    {
            List subelements = null;
            if (subelementName == null) {
                subelements = AbstractBase.getSubelements(parentElement);
            }
            else {
                subelements = AbstractBase.getSubelementsNamed(parentElement, subelementName);
            }
            // Unlike the other readers, items are not type checked here, and null items are kept
            // in the list.
            int size = subelements.size();
            List outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++)
            {
                Element subelement = (Element) subelements.get(i);
                AbstractModelItem item = readingContext.readModelElement(subelement);
                outList.add(item);
            }
            return outList;
    }



    /**
     * Reads the item whose persistence ID is held in the given attribute of thisElement
     * @param thisElement element holding the attribute
     * @param attributeName name of the attribute holding the ID
     * @param readingContext provides way to retrieve objects
     * @return
     */
    protected static AbstractModelItem v1_readItemUseFromAttribute(Element thisElement, String attributeName, ReadingContext readingContext) throws MetadataException {
        AbstractModelItem out = null;
        String persistenceID = getAttr(thisElement, attributeName);
        // A missing ID attribute is an error, while a missing subelement in the other readers just
        // yields null.
        if (persistenceID == null) {
            MessageFormatter message = getMessageFormatter("AbstractBase.InvalidNullID.txt", null);
            throw new MetadataException(message);
        } else {
            out = readingContext.getDefinition(persistenceID);
        }
        return out;
    }



    /**
     * Reads a single reference whose value will be found within one subelement of a named subelement beneath parentNode
     * @param parentNode
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return
     */
    protected static AbstractModelItem v1_readItemUnderSubelement(Node parentNode, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        AbstractModelItem out = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (null != subelement) {
            Element objElement = AbstractBase.getOnlySubelement(subelement);
            if(null != objElement) {
                out = readingContext.readModelElement(objElement);
                if(out != null) {
                    v1_validateItemTypeDuringReading(out, allowedTypes);
                }
            }
        }
        return out;
    }

    /**
     * Reads list of references that are all found within the subelements of a named subelement
     * beneath parentNode
     * @param parentNode
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return
     */
    protected static List v1_readItemListUnderSubelement(Node parentNode, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        List outList = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (null != subelement) {
            List itemElements = AbstractBase.getSubelements(subelement);
            int size = itemElements.size();
            outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element) itemElements.get(i);
                AbstractModelItem item = readingContext.readModelElement(itemElement);
                if (null != item) {
                    v1_validateItemTypeDuringReading(item, allowedTypes);
                }
                // Null items are kept, so the list has one entry per subelement and positions
                // match the XML.
                outList.add(item);
            }
        }
        else {
            // A missing subelement yields an empty list, never null.
            outList = ListUtils.newList(0);
        }
        return outList;
    }

    /**
     * Reads list of references that are all found within the subelements of a named subelement
     * beneath parentNode, skipping subelements with the given tag name
     * @param parentNode
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @param ignoreElementNamed
     * @return
     */
    protected static final List v1_readItemListUnderSubelementIgnoreElementNamed(Node parentNode, ReadingContext readingContext, String subelementName, Class[] allowedTypes, String ignoreElementNamed) throws MetadataException {
        List outList = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (null != subelement) {
            List itemElements = AbstractBase.getSubelements(subelement);
            int size = itemElements.size();
            outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element) itemElements.get(i);
                // ignoreElementNamed must not be null, or this throws NullPointerException when a
                // subelement exists.
                if (!ignoreElementNamed.equals(itemElement.getTagName())) {
                    AbstractModelItem item = readingContext.readModelElement(itemElement);
                    if (null != item) {
                        v1_validateItemTypeDuringReading(item, allowedTypes);
                    }
                    outList.add(item);
                }
            }
        }
        else {
            outList = ListUtils.newList(0);
        }
        return outList;
    }


    /**
     * Makes sure object is one of the allowed types
     */
    protected static void v1_validateItemTypeDuringReading(AbstractModelItem item, Class[] allowedTypes) throws MetadataException {
        boolean ok = objectIsOneOfTheseTypes(item, allowedTypes);
        if (!ok) {
            throw new MetadataException( getMessageFormatter("AbstractBase.WrongObjectType.fmt.txt", new Object[] { item.getClass().getName(), new ArrayMessageFormatter(1, allowedTypes)}) );
        }
    }

    /**
     * Reads extended attributes from XML, from either an "ExtendedAttribute" or an
     * "ExtendedAttributes" subelement.
     */
    protected EntityInterface v1_readExtendedAttributes(Element parentElement) throws MetadataException {
        EntityInterface out = null;
        // The singular "ExtendedAttribute" form is tried first; the plural form is read only when
        // it is absent.
        Element xasElement = getFirstSubelementNamed(parentElement, "ExtendedAttribute");
        if (xasElement != null) {
            // The Entity is held in an attribute of the element
            out = getEntityAttr(xasElement, "entity");
        }
        else {
            xasElement = getFirstSubelementNamed(parentElement, "ExtendedAttributes");
            if (xasElement != null) {
                Element entityElement = getFirstSubelementNamed(xasElement, "Entity");
                if (entityElement != null) {
                    out = EntityPersistenceUtility.read(entityElement);
                }
            }
        }
        return out;
    }

    // run something that we *don't* want to succeed
    private static void checkForDeploymentError(String classname) {
        try {
            // Success is the failure case: finding the class means an incompatible deployment.
            Class.forName(classname);
            invalidIqueryDeployment();
        }
        catch (ClassNotFoundException e) {
            // everything is ok, the class is not found
        }
        // any other exception means problems
        catch (Exception e) {
            invalidIqueryDeployment();
        }
    }

    private static void invalidIqueryDeployment() {
        MessageFormatter message = getMessageFormatter("AbstractBase.ErrorVersion92DeploymentRequiresJarRemoval.txt", null);
        throw new IQueryServicesRuntimeException(message);
    }

    /**
     * Whether this object can be referred to from within the model.
     * @return
     */
    protected boolean isReferrableToWithinModel() {
        return true;
    }
}
