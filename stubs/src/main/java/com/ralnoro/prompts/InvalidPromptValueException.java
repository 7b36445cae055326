// Stand-in for the prompt framework's exception for a value a prompt does not accept.
package com.ralnoro.prompts;

/** Thrown for a value a prompt does not accept. */
public class InvalidPromptValueException extends com.ralnoro.util.ChainedException
{
    private static final long serialVersionUID = 1L;

    public InvalidPromptValueException() { super(); }
    public InvalidPromptValueException(String message) { super(message); }
    public InvalidPromptValueException(String message, Throwable cause) { super(message, cause); }
    public InvalidPromptValueException(Throwable cause) { super(cause); }
}
