// Stand-in for the prompt framework's prompt values: the values of a group of prompts, with delegates for other prompts.
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The values of the prompts of a group. Prompts not in the group are looked for in the delegates
 * (other prompt values), in the order they were added.
 */
public interface PromptValuesInterface extends PersistenceInterface
{
    PromptGroupInterface getPromptGroup();

    /** Uses another group; values of prompts whose names are still in it are kept. */
    void setPromptGroup(PromptGroupInterface group);

    /** The prompt of that name here, or (with searchDelegates) in the delegates; null if none. */
    PromptDefinitionInterface getPromptDefinition(String name, boolean searchDelegates);

    /** The prompt values (this or a delegate) whose group has the prompt, or null. */
    PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface definition);

    /** Whether a value was set for the prompt. */
    boolean isPromptValueSet(PromptDefinitionInterface definition);

    /** Whether the prompt has a value: one set, or its default. */
    boolean isPromptValueAvailable(PromptDefinitionInterface definition);

    /** The value set for the prompt, or its default. */
    Object getPromptValue(PromptDefinitionInterface definition) throws PromptValueNotFoundException;

    /** The value as a list (a single value gives a list of one). */
    List getPromptValueAsList(PromptDefinitionInterface definition) throws PromptValueNotFoundException;

    /**
     * Sets the value of the prompt (text is read with the prompt's data type).
     * @throws java.util.NoSuchElementException if neither these values nor a delegate have the prompt
     */
    void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException;

    /** Drops the value set for the prompt. */
    void clearPromptValue(PromptDefinitionInterface definition);

    /** The values available, by prompt name, these values' first, then the delegates'. */
    Map<Object, Object> getPromptValues();

    /**
     * Sets values by prompt name (or definition); text is read in the locale. Unknown names are
     * skipped; a value a prompt does not take stops the setting there.
     */
    void setPromptValues(Map values, Locale locale) throws InvalidPromptValueException;

    void addPromptValuesDelegate(PromptValuesInterface delegate);
    void removePromptValuesDelegate(PromptValuesInterface delegate);
    List getPromptValuesDelegates();

    void addPromptValueChangeListener(PromptValueChangeListener listener);
    void removePromptValueChangeListener(PromptValueChangeListener listener);
    PromptValueChangeListener[] getPromptValueChangeListeners();

    /** Lets the visitor visit these values, then the delegates while it wants to go on. */
    void acceptPromptValuesVisitor(PromptValuesVisitorInterface visitor);

    /** Named values attached by the users of these prompt values. */
    MutableUserInfoInterface getMutableUserInfo();

    /** Sets a parameter for the value providers (e.g. the server to read choices from). */
    void setInitParameter(String name, Object value);
    Object getInitParameter(String name);
}
