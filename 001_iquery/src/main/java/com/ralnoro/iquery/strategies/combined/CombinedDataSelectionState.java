package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Whether the embedded data of a data selection still matches it. The embedded data becomes
 * valid when it is set; any later change to the definition of the data selection that may change
 * its results (items, roles, filters, sorts, totals, steps, query properties, joins) makes it not
 * valid, because it no longer holds what running the data selection would give.
 */
public class CombinedDataSelectionState implements PropertyChangeListener
{
    private static final Logger _logger = Logger.getLogger(CombinedDataSelectionState.class);

    /** The events after which the embedded data no longer matches the data selection. */
    private static final Set<String> RESULT_CHANGING_EVENTS = new HashSet<String>(Arrays.asList(new String[] {
        BusinessQuery.EVENT_QUERY_DEFINITION_CHANGED,
        BusinessQuery.EVENT_RESULT_ITEM_ROLE_CHANGED,
        BusinessQuery.EVENT_RESULT_ITEM_LIST_CHANGED,
        BusinessQuery.EVENT_FILTERS_CHANGED,
        BusinessQuery.EVENT_SORT_ORDER_CHANGED,
        BusinessQuery.EVENT_TOTAL_CHANGED,
        BusinessQuery.EVENT_TOTAL_MODE_CHANGED,
        BusinessQuery.EVENT_SORT_DIRECTION_CHANGED,
        BusinessQuery.EVENT_SORT_CRITERIA_CHANGED,
        BusinessQuery.EVENT_STEPS_CHANGED,
        BusinessQuery.EVENT_QUERY_PROPERTY_CHANGED,
        BusinessQuery.EVENT_EXPLICITJOINPATH_CHANGED,
        BusinessQuery.EVENT_TOTAL_LOCATION_CHANGED }));

    private final DataSelectionWithEmbeddedInterface _owner;
    /**
     * Starts false, so embedded data never counts as valid until transitionToEmbeddedValid is
     * called.
     */
    private boolean _embeddedValid = false;

    /**
     * Creates the state of a data selection and listens to its changes. The embedded data starts
     * not valid.
     *
     * @param owner the data selection with embedded data.
     */
    public CombinedDataSelectionState(DataSelectionWithEmbeddedInterface owner)
    {
        _owner = owner;
        // The state registers itself so that changes to the owner reach propertyChange.
        owner.addListener(this);
    }

    /**
     * Tells whether the embedded data matches the data selection.
     *
     * @return true when the embedded data can answer the data selection.
     */
    public boolean isEmbeddedValid()
    {
        return _embeddedValid;
    }

    /**
     * Marks the embedded data as matching the data selection.
     */
    public void transitionToEmbeddedValid()
    {
        // The data itself is not checked here. Callers make this call once the embedded data is
        // set.
        _embeddedValid = true;
    }

    /**
     * Marks the embedded data as no longer matching the data selection.
     */
    public void transitionToEmbeddedInvalid()
    {
        // Logs only on a real change from valid to invalid, not when the data is already invalid.
        if (_embeddedValid && _logger.isDebugEnabled())
        {
            _logger.debug("embedded data of " + _owner.getID() + " is no longer valid");
        }
        _embeddedValid = false;
    }

    /**
     * Makes the embedded data not valid when the data selection changes in a way that may change
     * its results.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        // A null event or a name outside the set leaves the state as it is. A new result-changing
        // event must be added to the set, or the embedded data stays valid after it.
        if (event != null && RESULT_CHANGING_EVENTS.contains(event.getPropertyName()))
        {
            // This is one-way. Only transitionToEmbeddedValid makes the data valid again.
            transitionToEmbeddedInvalid();
        }
    }
}
