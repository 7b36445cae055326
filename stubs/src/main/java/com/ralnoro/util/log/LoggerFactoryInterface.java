// Stand-in for the platform's logger factory: hands out loggers by name.
package com.ralnoro.util.log;

import org.apache.log4j.Logger;

/** Hands out loggers by name. */
public interface LoggerFactoryInterface
{
    /** The logger of the given name. */
    Logger getLogger(String name);
}
