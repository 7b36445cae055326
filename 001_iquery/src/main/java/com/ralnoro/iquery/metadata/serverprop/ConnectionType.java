package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The kind of connection through which generated code reaches a server, when a server's
 * properties differ between kinds: plain IOM (SAS SQL), or IOM with the threaded standard SQL
 * dialect (TSSQL), which writes literals in the SQL 99 forms.
 */
@SASScope(value = "ALL")
@SubjectToChange
@Immutable
public final class ConnectionType
{
    /** The connection types by persistent form. */
    private static final Map<String, ConnectionType> BY_PERSISTENT_FORM = new HashMap<String, ConnectionType>();

    /** A connection through IOM, with SAS SQL. */
    @SubjectToChange
    public static final ConnectionType IOM = new ConnectionType("IOM");

    /** A connection through IOM, with the threaded standard SQL dialect. */
    @SubjectToChange
    public static final ConnectionType IOM_TSSQL = new ConnectionType("IOM_TSSQL");

    private final String _persistentForm;

    private ConnectionType(String persistentForm)
    {
        _persistentForm = persistentForm;
        // Only the two constants fill the registry, since the constructor is private. Types can
        // therefore be compared by identity.
        BY_PERSISTENT_FORM.put(persistentForm, this);
    }

    /**
     * Finds the connection type with a persistent form, as the server properties file names it.
     * @param persistentForm the persistent form, e.g. "IOM_TSSQL"; case is ignored
     * @return the connection type, or null if none has that form
     */
    @SubjectToChange
    public static ConnectionType fromPersistentForm(String persistentForm)
    {
        if (persistentForm == null) {
            return null;
        }
        // The exact lookup does not trim its input; the case-insensitive scan does. "iom_tssql"
        // and " IOM " both find their type.
        ConnectionType out = BY_PERSISTENT_FORM.get(persistentForm);
        if (out == null) {
            for (ConnectionType type : BY_PERSISTENT_FORM.values()) {
                // The two forms differ by more than case, so at most one type matches.
                if (type._persistentForm.equalsIgnoreCase(persistentForm.trim())) {
                    out = type;
                }
            }
        }
        return out;
    }

    /**
     * @return the persistent form of the connection type
     */
    @SubjectToChange
    public String getPersistentForm()
    {
        return _persistentForm;
    }

    @Override
    public String toString()
    {
        // The persistent form is returned, so the text reads back through fromPersistentForm.
        return _persistentForm;
    }
}
