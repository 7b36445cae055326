// Stand-in for the prompt framework's text prompt definition: a prompt for text, with value transforms.
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.StringType;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/** A prompt for text. Its transforms are written as Transform child elements. */
public class TextDefinition extends BaseDefinition implements TextDefinitionInterface
{
    private List<String> _transforms = new ArrayList<String>();

    public TextDefinition()
    {
        this(null);
    }

    public TextDefinition(String name)
    {
        super(name, new StringType());
    }

    public synchronized List getValueTransforms()
    {
        return new ArrayList<String>(_transforms);
    }

    /** Adds a transform (TRIM, UPPERCASE or LOWERCASE) to apply after those added before. */
    public synchronized void addValueTransform(String transform)
    {
        _transforms.add(transform);
    }

    @Override
    public synchronized Object clone()
    {
        TextDefinition copy = (TextDefinition) super.clone();
        copy._transforms = new ArrayList<String>(_transforms);
        return copy;
    }

    @Override
    protected void writeMore(Element element, PromptsWritingContext context)
    {
        for (String t : _transforms)
            child(element, "Transform").setTextContent(t);
    }

    @Override
    protected void readMore(Element element, PromptsReadingContext context)
    {
        _transforms = new ArrayList<String>();
        for (Element e : children(element, "Transform"))
            _transforms.add(e.getTextContent());
    }
}
