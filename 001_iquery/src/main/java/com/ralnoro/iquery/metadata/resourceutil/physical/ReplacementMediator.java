package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the mediators that choose replacements for resources. It holds the relationships
 * between the basic resources, and the listeners to tell when the choice changes: the child
 * mediators, whose candidates depend on this choice, and the local mediators that follow the
 * choice of a global one.
 */
public abstract class ReplacementMediator extends IQModelImplUtilities {

    /** The relationships between the basic resources, to find candidates. */
    protected final BasicResourceRelationshipUtility _relationships;

    /** The mediators told when this mediator's choice changes, in the order they were added. */
    private final List<MappingChangedListener> _mappingChangedListeners = new ArrayList<MappingChangedListener>();

    /** The local mediators told when this global mediator's choice changes. */
    private final List<GlobalMappingChangedListener> _globalMappingChangedListeners = new ArrayList<GlobalMappingChangedListener>();

    /** While false, no listener is told of changes. */
    private boolean _listenersEnabled = true;

    /**
     * @param relationships the relationships between the basic resources
     */
    protected ReplacementMediator(BasicResourceRelationshipUtility relationships) {
        _relationships = relationships;
    }

    /**
     * Adds a mediator to tell when this mediator's choice changes; a listener is added once.
     *
     * @param listener the listener
     */
    public void addMappingChangedListener(MappingChangedListener listener) {
        // contains uses equals, so a listener equal to one already held is not added again.
        if (listener != null && !_mappingChangedListeners.contains(listener)) {
            _mappingChangedListeners.add(listener);
        }
    }

    /**
     * @param listener the listener to tell no more
     */
    public void removeMappingChangedListener(MappingChangedListener listener) {
        _mappingChangedListeners.remove(listener);
    }

    /**
     * Adds a local mediator to tell when this global mediator's choice changes; a listener is
     * added once.
     *
     * @param listener the listener
     */
    public void addGlobalMappingChangedListener(GlobalMappingChangedListener listener) {
        // A mediator is never its own global listener.
        if (listener != null && listener != this && !_globalMappingChangedListeners.contains(listener)) {
            _globalMappingChangedListeners.add(listener);
        }
    }

    /**
     * @return the local mediators that follow this one
     */
    public List<GlobalMappingChangedListener> getGlobalMappingChangedListeners() {
        return new ArrayList<GlobalMappingChangedListener>(_globalMappingChangedListeners);
    }

    /**
     * Stops telling the listeners of changes, until {@link #enableListeners()}.
     */
    protected void disableListeners() {
        _listenersEnabled = false;
    }

    /**
     * Tells the listeners of changes again.
     */
    protected void enableListeners() {
        _listenersEnabled = true;
    }

    /**
     * @return whether the listeners are told of changes
     */
    protected boolean areListenersEnabled() {
        return _listenersEnabled;
    }

    /**
     * Tells the child mediators that the choice of this mediator changed.
     *
     * @throws MetadataException if a child cannot update its choice
     */
    protected void fireUpdateChildMappingFromParent() throws MetadataException {
        // While listeners are disabled, changes are dropped, not queued. Enabling them again does
        // not tell the listeners what was missed.
        if (_listenersEnabled) {
            MappingChangedEvent event = new MappingChangedEvent(this);
            // The loop works on a copy, so a listener may add or remove listeners during the call.
            // Listeners added then are not told of this change.
            for (MappingChangedListener listener : new ArrayList<MappingChangedListener>(_mappingChangedListeners)) {
                // The first exception ends the loop, and the listeners after it are not told.
                listener.updateChildMappingFromParent(event);
            }
        }
    }

    /**
     * Tells the local mediators that the choice of this global mediator changed: first they all
     * take the new choice, then each tells its own children.
     *
     * @throws MetadataException if a local mediator cannot update its choice
     */
    protected void fireUpdateGlobalMappingChange() throws MetadataException {
        if (_listenersEnabled) {
            MappingChangedEvent event = new MappingChangedEvent(this);
            // One snapshot serves both passes, so both reach the same listeners even if the list
            // changes in between.
            List<GlobalMappingChangedListener> listeners = new ArrayList<GlobalMappingChangedListener>(_globalMappingChangedListeners);
            // Every local mediator takes the new choice before any of them tells its children.
            // When the children update, all the local mediators already hold the new choice.
            for (GlobalMappingChangedListener listener : listeners) {
                listener.updateFromGlobalChange(event);
            }
            for (GlobalMappingChangedListener listener : listeners) {
                listener.updateLocalChildren(event);
            }
        }
    }
}
