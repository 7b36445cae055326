package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Thrown when an expression text cannot be cut into tokens: an unterminated string,
 * comment or resource reference, or a character that starts no token. It carries the
 * position in the text of the offending character.
 */
public class TokenError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _position;

    /**
     * @param message what could not be read
     * @param position the position in the text, counted from 0
     */
    public TokenError(String message, int position) {
        // The position goes into the message as well, so a caller that only logs getMessage()
        // still sees the offending character; getPosition() gives it as a number.
        super(message + " (position " + position + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        _position = position;
    }

    /**
     * @return the position in the text of the offending character, counted from 0
     */
    public int getPosition() {
        return _position;
    }
}
