// Stand-in for the prompt framework's transparent prompt group: a group whose prompts count as its parent's own.
package com.ralnoro.prompts.groups;

/** A group whose definitions count as its parent group's own definitions. */
public class TransparentGroup extends PromptGroup
{
    @Override
    public boolean isTransparent()
    {
        return true;
    }
}
