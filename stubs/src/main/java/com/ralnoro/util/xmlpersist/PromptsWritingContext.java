// Stand-in for the platform's prompts writing context: options and host references used while writing prompts.
package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.log.LoggerFactoryInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * What writing prompts needs: the writing options (a key present means the option is on), the
 * host's references to its objects, and a logger factory.
 */
public class PromptsWritingContext
{
    /** Option: a prompt group writes references to its prompts instead of their definitions. */
    public static final String WRITE_REFS_NOT_DEFINITIONS = "PROMPT_GROUP_XML_WRITE_REFS_NOT_DEFINITIONS";

    private final LoggerFactoryInterface _loggerFactory;
    private final IntegratedWritingContext _integrated;
    private Map<?, ?> _options = Collections.emptyMap();

    public PromptsWritingContext(Map<?, ?> options, LoggerFactoryInterface loggerFactory, IntegratedWritingContext integrated)
    {
        _loggerFactory = loggerFactory;
        _integrated = integrated;
        setOptionsMap(options);
    }

    /** Sets the writing options (copied). */
    public synchronized void setOptionsMap(Map<?, ?> options)
    {
        _options = options == null ? Collections.emptyMap() : new HashMap<Object, Object>(options);
    }

    public synchronized Map<?, ?> getOptionsMap()
    {
        return Collections.unmodifiableMap(_options);
    }

    /** Whether the option is on (its key is present). */
    public synchronized boolean isOptionSet(String option)
    {
        return _options.containsKey(option);
    }

    /** The host's reference to an object, or null. */
    public String getReference(Object object)
    {
        return _integrated == null ? null : _integrated.getReference(object);
    }

    public IntegratedWritingContext getIntegratedWritingContext()
    {
        return _integrated;
    }

    /** A logger of the given name, from the factory given (or log4j). */
    public Logger getLogger(String name)
    {
        return _loggerFactory == null ? Logger.getLogger(name) : _loggerFactory.getLogger(name);
    }
}
