// Stand-in for the information service's search filter: attribute tests joined by AND or OR.
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A search filter: either one attribute test, or a group of filters joined by AND
 * ({@link #AND}, the default) or OR ({@link #OR}).
 */
public class FilterComponent
{
    public static final int AND = 0;
    public static final int OR = 1;

    /** Test operators: equal, not equal, contains, starts with. */
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int CONTAINS = 2;
    public static final int STARTS_WITH = 3;

    private final String _attribute;
    private final int _operator;
    private final String _value;
    private int _aggregation = AND;
    private final List<FilterComponent> _components = new ArrayList<FilterComponent>();

    /** A group of filters. */
    public FilterComponent()
    {
        this(null, EQUAL, null);
    }

    /** A test of one attribute ("Id", "Name", ...) against a value. */
    public FilterComponent(String attribute, int operator, String value)
    {
        _attribute = attribute;
        _operator = operator;
        _value = value;
    }

    public void setAggregation(int aggregation)
    {
        _aggregation = aggregation;
    }

    public int getAggregation()
    {
        return _aggregation;
    }

    public void addComponent(FilterComponent component)
    {
        _components.add(component);
    }

    public List getComponents()
    {
        return new ArrayList<FilterComponent>(_components);
    }

    /** @return whether an object passes the filter (an empty group passes everything) */
    public boolean accepts(CMetadata obj) throws RemoteException
    {
        if (_attribute != null)
        {
            String v = "Id".equalsIgnoreCase(_attribute) ? obj.getId() : obj.getAttribute(_attribute);
            String want = _value == null ? "" : _value;
            switch (_operator)
            {
                case NOT_EQUAL:
                    return !v.equals(want);
                case CONTAINS:
                    return v.contains(want);
                case STARTS_WITH:
                    return v.startsWith(want);
                default:
                    return v.equals(want);
            }
        }
        if (_components.isEmpty())
            return true;
        for (FilterComponent c : _components)
        {
            boolean one = c.accepts(obj);
            if (_aggregation == OR && one)
                return true;
            if (_aggregation != OR && !one)
                return false;
        }
        return _aggregation != OR;
    }

    public String toString()
    {
        if (_attribute != null)
            return "@" + _attribute + (_operator == NOT_EQUAL ? "!=" : "=") + "'" + _value + "'";
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < _components.size(); i++)
        {
            if (i > 0)
                b.append(_aggregation == OR ? " OR " : " AND ");
            b.append(_components.get(i));
        }
        return b.append(")").toString();
    }
}
