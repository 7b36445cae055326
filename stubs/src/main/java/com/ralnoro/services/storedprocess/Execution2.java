// Stand-in for the stored process service's run of a stored process: holds the outcome its maker records.
package com.ralnoro.services.storedprocess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A run whose status, condition code, errors and log lines are what its maker recorded. */
public class Execution2 implements Execution2Interface
{
    private final int _status;
    private final int _conditionCode;
    private final List<ExecutionException> _exceptions;
    private final List<String> _log;
    private boolean _destroyed;

    public Execution2(int status, int conditionCode, List<String> logLines, ExecutionException... exceptions)
    {
        _status = status;
        _conditionCode = conditionCode;
        _log = logLines == null ? new ArrayList<String>() : new ArrayList<String>(logLines);
        _exceptions = exceptions == null ? new ArrayList<ExecutionException>() : new ArrayList<ExecutionException>(Arrays.asList(exceptions));
    }

    private void check()
    {
        if (_destroyed)
            throw new IllegalStateException("The stored process run has been destroyed.");
    }

    public synchronized int getStatus()
    {
        check();
        return _status;
    }

    public synchronized int getSASConditionCode()
    {
        check();
        return _conditionCode;
    }

    public synchronized ExecutionException[] getExceptions()
    {
        check();
        return _exceptions.toArray(new ExecutionException[_exceptions.size()]);
    }

    public synchronized String readSASLog(int format, int lines)
    {
        check();
        List<String> wanted = lines < 0 || lines >= _log.size() ? _log : _log.subList(0, lines);
        StringBuilder b = new StringBuilder();
        // In HTML a colored line's closing tag starts the next line (or ends the block).
        String close = "";
        for (String line : wanted)
        {
            if (format == LOG_HTML)
            {
                String esc = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                b.append(close);
                close = "";
                if (line.startsWith("ERROR"))
                {
                    esc = "<strong><font color=red>" + esc;
                    close = "</font></strong>";
                }
                else if (line.startsWith("WARNING"))
                {
                    esc = "<em><font color=green>" + esc;
                    close = "</font></em>";
                }
                else if (line.startsWith("NOTE"))
                {
                    esc = "<font color=blue>" + esc;
                    close = "</font>";
                }
                b.append(esc);
            }
            else
                b.append(line);
            b.append('\n');
        }
        return format == LOG_HTML ? "<pre>" + b + close + "</pre>" : b.toString();
    }

    public synchronized void destroy()
    {
        check();
        _destroyed = true;
    }
}
