package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.util.EventObject;

/**
 * Tells that the replacement chosen by a mediator changed; the source is that mediator.
 */
public class MappingChangedEvent extends EventObject {

    /**
     * EventObject is Serializable; a fixed ID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param source the mediator whose choice changed
     */
    public MappingChangedEvent(ReplacementMediator source) {
        super(source);
    }
}
