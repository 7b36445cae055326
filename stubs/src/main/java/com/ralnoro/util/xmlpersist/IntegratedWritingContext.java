// Stand-in for the platform's integrated writing context: how the host application names its own objects in written XML.
package com.ralnoro.util.xmlpersist;

/** Lets persisted objects refer to objects of the host application by a reference text. */
public interface IntegratedWritingContext
{
    /** The reference text of a host object, or null if it is not one the host knows. */
    String getReference(Object object);

    /** The server the host writes for (e.g. its metadata server), or null. */
    Object getServer();

    void setServer(Object server);
}
