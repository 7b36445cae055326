// Stand-in for the value provider API's provider of a fixed list of values.
package com.ralnoro.storage.valueprovider;

import com.ralnoro.util.ValueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A fixed list of value items, the same in every locale. */
public class StaticValueProvider implements ValueProviderInterface
{
    private final List<ValueItem> _values;

    public StaticValueProvider(List<ValueItem> values)
    {
        _values = new ArrayList<ValueItem>(values);
    }

    /** The value items, in order; a copy. */
    public List<ValueItem> getValues(Locale locale) throws ValueProviderException
    {
        return new ArrayList<ValueItem>(_values);
    }
}
