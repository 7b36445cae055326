// Stand-in for the prompt framework's prompt definition: a named prompt with labels, a data type and a default value.
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** A prompt: its name and id, labels and descriptions, the type of its values and its default. */
public interface PromptDefinitionInterface extends PersistenceInterface, Cloneable
{
    String getPromptName();
    void setPromptName(String name);

    /** An id that stays the same for the prompt across copies and saves. */
    String getPromptID();

    String getPromptLabel(Locale locale);
    LocalizableString getPromptLabels();
    void setPromptLabel(String label, Locale locale);

    String getPromptDescription(Locale locale);
    LocalizableString getPromptDescriptions();
    void setPromptDescription(String description, Locale locale);

    DataTypeInterface getPromptDataType();

    Object getDefaultValue();
    boolean isDefaultValueSet();
    void setDefaultValue(Object value);
    void clearDefaultValue();

    boolean isHidden();
    void setHidden(boolean hidden);

    /** Named values attached to the prompt by its users. */
    MutableUserInfoInterface getUserInfo();

    /** The problems of the definition, as messages in the locale; empty if there are none. */
    Collection<String> validateDefinition(Locale locale);

    /** The resources of the given type the prompt refers to (e.g. the items its values come from). */
    List getReferencedResources(Class type, boolean recursive);

    /** A copy with the same id, labels, default and user information. */
    Object clone();
}
