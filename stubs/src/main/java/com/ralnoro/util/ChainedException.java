// Stand-in for the platform's chained exception base class and its cause-chain helpers.
package com.ralnoro.util;

/**
 * A checked exception that carries a cause, with static helpers that walk any throwable's
 * cause chain.
 */
public class ChainedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ChainedException() { super(); }
    public ChainedException(String message) { super(message); }
    public ChainedException(String message, Throwable cause) { super(message, cause); }
    public ChainedException(Throwable cause) { super(cause == null ? null : cause.toString(), cause); }

    /** The direct cause of this exception, or null. */
    public Throwable getTargetException()
    {
        return getTargetException(this);
    }

    /** The innermost cause of this exception, or this exception when it has none. */
    public Throwable getRootException()
    {
        return getRootException(this);
    }

    /**
     * Returns the throwable that the given one wraps: its cause, or for a SQL exception without
     * a cause the next exception in its chain; null when there is none.
     */
    public static Throwable getTargetException(Throwable t)
    {
        if (t == null)
            return null;
        Throwable next = t.getCause();
        if (next == null && t instanceof java.sql.SQLException)
            next = ((java.sql.SQLException) t).getNextException();
        return next == t ? null : next;
    }

    /**
     * Returns the last throwable of the chain that starts at t (t itself when it wraps nothing).
     * A chain that loops back stops at the last throwable not yet visited.
     */
    public static Throwable getRootException(Throwable t)
    {
        if (t == null)
            return null;
        java.util.Set<Throwable> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Throwable, Boolean>());
        Throwable current = t;
        seen.add(current);
        Throwable next;
        while ((next = getTargetException(current)) != null && seen.add(next))
            current = next;
        return current;
    }
}
