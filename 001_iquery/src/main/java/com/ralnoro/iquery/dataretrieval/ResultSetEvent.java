package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.EventObject;

/**
 * ResultSetEvent is used to notify interested participants that an operation has occurred on a {@link ResultSetInterface}.
 */
public class ResultSetEvent extends EventObject
{
    /**
     * CLOSE is the only type at present, so listeners currently receive only close events.
     */
    private EventType _eventType;
    private ResultSetInterface _resultSet;

    /**
     * {@link ResultSetEvent} types.
     */
    public enum EventType
    {
        CLOSE
    }

    /**
     * Constructs a ResultSetEvent object.
     * 
     * @param source the object on which the event initially occurred
     * @param eventType the operation performed on the result set
     * @param resultSet the result set which triggered the event
     */
    public ResultSetEvent(Object source, EventType eventType, ResultSetInterface resultSet)
    {
        // EventObject throws IllegalArgumentException when the source is null; eventType and
        // resultSet are not checked.
        super(source);
        _eventType = eventType;
        _resultSet = resultSet;
    }

    /**
     * @return the eventType
     */
    public EventType getEventType()
    {
        return _eventType;
    }

    /**
     * @return the resultSet
     */
    public ResultSetInterface getResultSet()
    {
        return _resultSet;
    }
}
