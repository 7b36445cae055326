// Stand-in for the prompt framework's prompt group: an ordered set of prompts and sub-groups with a label.
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import java.util.List;
import java.util.Locale;

/** An ordered set of prompt definitions and sub-groups, with a label, that may be hidden. */
public interface PromptGroupInterface extends PersistenceInterface
{
    /**
     * The definitions of this group, and those of transparent sub-groups; with recursive, those
     * of every sub-group as well.
     */
    List<PromptDefinitionInterface> getPromptDefinitions(boolean recursive);

    void addPromptDefinition(PromptDefinitionInterface definition);

    /** Removes a definition from this group or its sub-groups; returns whether it was there. */
    boolean removePromptDefinition(PromptDefinitionInterface definition);

    /** Puts a definition in the place of another (in this group or a sub-group); returns whether it was there. */
    boolean replacePromptDefinition(PromptDefinitionInterface oldDefinition, PromptDefinitionInterface newDefinition);

    void addPromptGroup(PromptGroupInterface group);
    List<PromptGroupInterface> getPromptGroups();

    String getPromptGroupLabel(Locale locale);
    void setPromptGroupLabel(String label, Locale locale);

    boolean isPromptGroupHidden();
    void setPromptGroupHidden(boolean hidden);

    /** Whether this group's definitions count as its parent's own. */
    boolean isTransparent();
}
