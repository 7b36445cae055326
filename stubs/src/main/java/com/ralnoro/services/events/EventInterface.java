// Stand-in for the event service's event: a named message with a sender, credentials and a body.
package com.ralnoro.services.events;

/** An event: its name, identity, sender, priority, wanted response type, credentials and body. */
public interface EventInterface
{
    /** The XML form made by {@link #serialize(int)}. */
    int XML_FORMAT = 0;

    String getName();
    String getIdentity();
    void setIdentity(String identity);
    String getBody();
    void setBody(String body);
    String getFrom();
    void setFrom(String from);
    int getPriority();
    void setPriority(int priority);
    String getResponseType();
    void setResponseType(String responseType);
    void setCredentials(String user, String password, String domain);
    String getUser();
    String getDomain();

    /** The event in the given form; {@link #XML_FORMAT} (0) gives an XML string. */
    Object serialize(int format);
}
