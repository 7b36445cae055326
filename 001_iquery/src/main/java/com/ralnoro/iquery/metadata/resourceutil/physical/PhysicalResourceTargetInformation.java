package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.MediatedResourceManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What the mediators of a resource manager chose, seen from the physical resources: for each
 * mediator the physical resource it replaces its source with, and the choice of the global
 * mediator of the same source, which all the mediators of that source follow.
 */
public class PhysicalResourceTargetInformation {

    private static final Logger _clsLogger = Logger.getLogger(PhysicalResourceTargetInformation.class);

    private final MediatedResourceManager _manager;
    private final Logger _logger;

    /**
     * @param manager the manager of the mediators
     * @param logger may be null
     */
    public PhysicalResourceTargetInformation(MediatedResourceManager manager, Logger logger) {
        _manager = manager;
        _logger = logger;
    }

    /**
     * Returns all the mediators of the manager, in a new list.
     *
     * @return the mediators
     */
    public List getSources() {
        // A new list each call, so callers can change it without changing the manager's mediators.
        return new ArrayList(_manager.getMediators());
    }

    /**
     * Returns the physical resource the mediator chose for its source, or null if it chose none.
     *
     * @param mediator the mediator
     * @return the target
     * @throws MetadataException if the choice cannot be read
     */
    public PhysicalResource getTarget(BasicResourceReplacementMediator mediator) throws MetadataException {
        PhysicalResource out = null;
        // A null mediator and a mediator without a replacement both give null rather than an
        // exception.
        if (mediator != null) {
            BasicResource target = mediator.getReplacementObject();
            if (target != null) {
                out = target.getPhysicalResource();
            }
        }
        return out;
    }

    /**
     * Returns the physical resource the global mediator of the mediator's source chose, or null
     * if it chose none or its choice cannot be read (which is logged).
     *
     * @param mediator the mediator
     * @return the global target
     */
    public PhysicalResource getGlobalMapping(ReplacementMediator mediator) {
        PhysicalResource out = null;
        if (mediator instanceof BasicResourceReplacementMediator) {
            // The local mediators of a source follow its global mediator, so the global one's
            // choice is read. When the manager gives no global mediator, the mediator's own choice
            // is read instead.
            BasicResourceReplacementMediator global = _manager.getGlobalMediator((BasicResourceReplacementMediator) mediator);
            try {
                out = getTarget(global != null ? global : (BasicResourceReplacementMediator) mediator);
            } catch (MetadataException e) {
                // The instance logger is optional, so the class logger takes the warning when
                // there is none. A choice that cannot be read counts as no choice, so isReplaced
                // then answers false.
                Logger logger = (_logger != null) ? _logger : _clsLogger;
                logger.warn(e.getMessage(), e);
            }
        }
        return out;
    }

    /**
     * Whether the resource of the mediator's source is to be replaced by another one. The logical
     * mediators (of the chains that start from a column) never replace a physical resource: their
     * data source tables and qualified columns are moved by the data source replacement itself.
     *
     * @param mediator the mediator
     * @return true when a target other than the source was chosen
     */
    public boolean isReplaced(ReplacementMediator mediator) {
        boolean out = false;
        if (mediator instanceof BasicResourceReplacementMediator && !(mediator instanceof LogicalResourceReplacementMediator)) {
            PhysicalResource target = getGlobalMapping(mediator);
            PhysicalResource source = ((BasicResourceReplacementMediator) mediator).getSourceObject().getPhysicalResource();
            // Identity, not equality: a target that is the source's own physical resource is not a
            // replacement, and neither is a null target.
            out = target != null && target != source;
        }
        // Every mediator is traced, including those that are not basic mediators and the logical
        // ones, which always count as not replaced.
        if (_logger != null && _logger.isTraceEnabled()) {
            _logger.trace("\t" + mediator + (out ? " is replaced" : " is not replaced"));
        }
        return out;
    }

    /**
     * Whether the mediator is the global mediator of its source and its source is replaced.
     *
     * @param mediator the mediator
     * @return true for a replaced global mediator
     */
    public boolean isGloballyReplaced(BasicResourceReplacementMediator mediator) {
        // The global test comes first, so the global mapping is looked up only for global
        // mediators.
        return mediator.isGlobalReplacementMediator() && isReplaced(mediator);
    }

    /**
     * Returns the global mediators whose source is replaced, each with the physical resource it
     * chose.
     *
     * @return the mediators and their targets
     * @throws MetadataException if a choice cannot be read
     */
    public Map getGlobalMediators() throws MetadataException {
        // Mediators are keyed by identity, so two mediators that are equal stay separate entries.
        Map out = new IdentityHashMap();
        for (Iterator it = _manager.getMediators().iterator(); it.hasNext();) {
            // The manager's mediators must all be basic mediators; any other kind throws
            // ClassCastException here.
            BasicResourceReplacementMediator mediator = (BasicResourceReplacementMediator) it.next();
            if (isGloballyReplaced(mediator)) {
                // Here a choice that cannot be read throws, unlike in isReplaced, where it is
                // logged and counts as no choice.
                out.put(mediator, getTarget(mediator));
            }
        }
        return out;
    }
}
