// Stand-in for the prompt framework's exception for a prompt that has no value.
package com.ralnoro.prompts;

/** Thrown for a prompt that has no value. */
public class PromptValueNotFoundException extends com.ralnoro.util.ChainedException
{
    private static final long serialVersionUID = 1L;

    public PromptValueNotFoundException() { super(); }
    public PromptValueNotFoundException(String message) { super(message); }
    public PromptValueNotFoundException(String message, Throwable cause) { super(message, cause); }
    public PromptValueNotFoundException(Throwable cause) { super(cause); }
}
