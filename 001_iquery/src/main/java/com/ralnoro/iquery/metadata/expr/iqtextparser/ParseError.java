package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Thrown when an expression text is made of valid tokens that do not form an expression of
 * the kind asked for, e.g. "a + )". It carries the position in the text where reading
 * stopped.
 */
public class ParseError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _position;

    /**
     * @param message what was expected and found
     * @param position the position in the text, counted from 0
     */
    public ParseError(String message, int position) {
        // The position goes into the message as well, so a caller that only logs getMessage()
        // still sees where reading stopped; getPosition() gives it as a number.
        super(message + " (position " + position + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        _position = position;
    }

    /**
     * @return the position in the text where reading stopped, counted from 0
     */
    public int getPosition() {
        return _position;
    }
}
