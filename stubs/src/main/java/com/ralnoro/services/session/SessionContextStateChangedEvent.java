// Stand-in for the session service's event of a session state change.
package com.ralnoro.services.session;

import java.util.EventObject;

/** A change of a session's state: which session, and what changed. */
public class SessionContextStateChangedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The listener was removed from the session's attributes. */
    public static final int OBJECT_REMOVED = 1;
    /** The session ended. */
    public static final int SESSION_CONTEXT_DESTROYED = 2;

    private final int _stateChange;

    public SessionContextStateChangedEvent(SessionContextInterface session, int stateChange)
    {
        super(session);
        _stateChange = stateChange;
    }

    /** The session whose state changed. */
    public SessionContextInterface getSessionContext()
    {
        return (SessionContextInterface) getSource();
    }

    /** What changed: {@link #OBJECT_REMOVED} or {@link #SESSION_CONTEXT_DESTROYED}. */
    public int getStateChange()
    {
        return _stateChange;
    }

    @Override
    public String toString()
    {
        return "SessionContextStateChangedEvent[" + (_stateChange == OBJECT_REMOVED ? "OBJECT_REMOVED"
                : _stateChange == SESSION_CONTEXT_DESTROYED ? "SESSION_CONTEXT_DESTROYED" : String.valueOf(_stateChange))
                + ", " + getSource() + "]";
    }
}
