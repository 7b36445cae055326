package com.ralnoro.iquery.execution.instructions;

/**
 * Options of the JDBC access to the workspace server: whether values come formatted (as the
 * text of their SAS format) or unformatted (raw values, with the format name as the column
 * type name), and whether the result set can be scrolled.
 */
public class ExecutionOptions {

    /**
     * Both default to true, so a new options object asks for formatted values in a scrollable
     * result set. Callers set only what differs.
     */
    private boolean _formatted = true;
    private boolean _scrollable = true;

    /**
     * Tells whether formatted values are requested.
     *
     * @return true for formatted values (the default)
     */
    public boolean isFormatted() {
        return _formatted;
    }

    /**
     * Sets whether formatted values are requested.
     *
     * @param formatted true for formatted values, false for raw values
     */
    public void setFormatted(boolean formatted) {
        _formatted = formatted;
    }

    /**
     * Tells whether a scrollable result set is requested.
     *
     * @return true for a scrollable result set (the default)
     */
    public boolean isScrollable() {
        return _scrollable;
    }

    /**
     * Sets whether a scrollable result set is requested.
     *
     * @param scrollable true for a scrollable result set, false for forward only
     */
    public void setScrollable(boolean scrollable) {
        _scrollable = scrollable;
    }

    @Override
    public String toString() {
        return "ExecutionOptions[formatted=" + _formatted + ", scrollable=" + _scrollable + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
