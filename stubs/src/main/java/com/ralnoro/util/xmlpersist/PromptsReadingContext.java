// Stand-in for the platform's prompts reading context: host references and objects read so far while reading prompts.
package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.log.LoggerFactoryInterface;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * What reading prompts needs: the host's resolution of references, the objects already read by
 * their ids (so that a reference to a prompt read earlier finds it), and a logger factory.
 */
public class PromptsReadingContext
{
    private final LoggerFactoryInterface _loggerFactory;
    private final IntegratedReadingContext _integrated;
    private final Map<String, Object> _read = new HashMap<String, Object>();

    public PromptsReadingContext(LoggerFactoryInterface loggerFactory, IntegratedReadingContext integrated)
    {
        _loggerFactory = loggerFactory;
        _integrated = integrated;
    }

    /** Records an object read under its id. */
    public synchronized void register(String id, Object object)
    {
        if (id != null)
            _read.put(id, object);
    }

    /** The object of a reference: one read here under that id, else the host's, else null. */
    public synchronized Object getObject(String reference)
    {
        Object o = _read.get(reference);
        if (o == null && _integrated != null)
            o = _integrated.getObject(reference);
        return o;
    }

    public IntegratedReadingContext getIntegratedReadingContext()
    {
        return _integrated;
    }

    /** A logger of the given name, from the factory given (or log4j). */
    public Logger getLogger(String name)
    {
        return _loggerFactory == null ? Logger.getLogger(name) : _loggerFactory.getLogger(name);
    }
}
