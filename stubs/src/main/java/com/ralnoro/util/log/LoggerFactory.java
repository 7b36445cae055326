// Stand-in for the platform's logger factory: hands out log4j loggers under an optional prefix.
package com.ralnoro.util.log;

import org.apache.log4j.Logger;

/** Hands out the log4j loggers of the given names, each under the prefix given (if any). */
public class LoggerFactory implements LoggerFactoryInterface
{
    private final String _prefix;

    public LoggerFactory()
    {
        this(null);
    }

    public LoggerFactory(String prefix)
    {
        _prefix = (prefix == null || prefix.length() == 0) ? null : prefix;
    }

    public Logger getLogger(String name)
    {
        return Logger.getLogger(_prefix == null ? name : _prefix + "." + name);
    }
}
