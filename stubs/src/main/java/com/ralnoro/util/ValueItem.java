// Stand-in for the prompt framework's value item: one value of a list of choices, with its label.
package com.ralnoro.util;

/** One choice of a list: the value and the label shown for it. */
public class ValueItem implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;
    private final Object _value;
    private final String _label;

    public ValueItem(Object value, String label)
    {
        _value = value;
        _label = label;
    }

    public Object getValue() { return _value; }

    /** The label, or the value's text when there is no label. */
    public String getLabel() { return _label != null ? _label : String.valueOf(_value); }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ValueItem && java.util.Objects.equals(_value, ((ValueItem) o)._value)
            && java.util.Objects.equals(_label, ((ValueItem) o)._label);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(_value, _label); }

    @Override
    public String toString() { return getLabel(); }
}
