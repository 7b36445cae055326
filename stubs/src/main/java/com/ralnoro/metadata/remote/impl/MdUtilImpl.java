// Stand-in for the metadata server client's output utility: keeps the messages and logs them.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.MdUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** Keeps the messages of the metadata client and writes them to the log at debug level. */
public class MdUtilImpl implements MdUtil
{
    private static final Logger _logger = Logger.getLogger(MdUtilImpl.class);
    private final List<String> _output = new ArrayList<String>();

    public synchronized void printOutputln(String message)
    {
        _output.add(message);
        _logger.debug(message);
    }

    public synchronized void printStackTrace(Exception e)
    {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        _output.add(w.toString());
        _logger.debug(e.getMessage(), e);
    }

    public synchronized List getOutput()
    {
        return new ArrayList<String>(_output);
    }
}
