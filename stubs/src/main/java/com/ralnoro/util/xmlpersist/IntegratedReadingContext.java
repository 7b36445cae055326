// Stand-in for the platform's integrated reading context: how the host application resolves its own objects in read XML.
package com.ralnoro.util.xmlpersist;

/** Resolves the references that persisted objects hold to objects of the host application. */
public interface IntegratedReadingContext
{
    /** The host object of the reference text, or null. */
    Object getObject(String reference);

    /** The server the host reads for (e.g. its metadata server), or null. */
    Object getServer();

    void setServer(Object server);

    /** The URL of a content location as the host wants it (the host may rewrite it). */
    String modifySbipURL(String url);
}
