// Stand-in for the value provider API's interface of a source of prompt values.
package com.ralnoro.storage.valueprovider;

/** A source of the values a prompt offers; {@link StaticValueProvider} holds a fixed list. */
public interface ValueProviderInterface
{
}
