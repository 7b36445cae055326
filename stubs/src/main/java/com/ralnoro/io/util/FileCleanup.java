// Stand-in for the platform's temporary file manager: makes temporary files and deletes them.
package com.ralnoro.io.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Makes temporary files and deletes those still there on {@link #cleanup()} or when the JVM ends. */
public final class FileCleanup
{
    private static final FileCleanup INSTANCE = new FileCleanup();

    private final Set<File> _files = new LinkedHashSet<File>();

    private FileCleanup()
    {
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanup, "FileCleanup"));
    }

    public static FileCleanup getInstance()
    {
        return INSTANCE;
    }

    /** A new empty temporary file, deleted later by this manager. */
    public File newTemporaryFile()
    {
        try
        {
            File f = File.createTempFile("ralnoro", ".tmp");
            f.deleteOnExit();
            synchronized (_files)
            {
                _files.add(f);
            }
            return f;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot make a temporary file", e);
        }
    }

    /** Deletes a file made here now; returns whether it is gone. */
    public boolean delete(File file)
    {
        synchronized (_files)
        {
            _files.remove(file);
        }
        return !file.exists() || file.delete();
    }

    /** Deletes every file made here that is still there. */
    public void cleanup()
    {
        File[] files;
        synchronized (_files)
        {
            files = _files.toArray(new File[0]);
            _files.clear();
        }
        for (File f : files)
            if (f.exists())
                f.delete();
    }
}
