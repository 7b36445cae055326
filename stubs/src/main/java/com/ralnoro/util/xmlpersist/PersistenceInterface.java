// Stand-in for the platform's XML persistence interface: objects that write themselves under an element and read themselves back.
package com.ralnoro.util.xmlpersist;

import java.util.prefs.BackingStoreException;
import org.w3c.dom.Element;

/**
 * An object that writes its state into an element (and records its class there, so that
 * {@link com.ralnoro.util.xmlpersist.impl.PersistenceFactory#read} can make it again) and reads
 * it back. Persistable classes have a public no-argument constructor.
 */
public interface PersistenceInterface
{
    /** Writes this object's state into the element (attributes and child elements). */
    void write(Element element, PromptsWritingContext context) throws BackingStoreException;

    /** Sets this object's state from an element written by {@link #write}. */
    void read(Element element, PromptsReadingContext context) throws BackingStoreException;
}
