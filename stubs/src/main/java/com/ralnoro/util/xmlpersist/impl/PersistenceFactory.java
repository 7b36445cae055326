// Stand-in for the platform's persistence factory: makes prompt reading and writing contexts and reads persisted objects back.
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import org.w3c.dom.Element;

/** Makes the contexts for writing and reading prompts, and reads persisted objects back. */
public final class PersistenceFactory
{
    /** The attribute in which a persisted object records its class. */
    public static final String CLASS_ATTRIBUTE = "class";

    private PersistenceFactory()
    {
    }

    public static PromptsWritingContext newWritingContext(Map<?, ?> options, LoggerFactoryInterface loggerFactory,
        IntegratedWritingContext integrated)
    {
        return new PromptsWritingContext(options, loggerFactory, integrated);
    }

    public static PromptsReadingContext newReadingContext(LoggerFactoryInterface loggerFactory, IntegratedReadingContext integrated)
    {
        return new PromptsReadingContext(loggerFactory, integrated);
    }

    /** Records the class of the object in the element, for {@link #read}. */
    public static void writeClass(Element element, Object object)
    {
        element.setAttribute(CLASS_ATTRIBUTE, object.getClass().getName());
    }

    /**
     * Makes the object an element was written from: an instance of the class recorded in it,
     * which then reads its state from the element.
     */
    public static PersistenceInterface read(Element element, PromptsReadingContext context) throws BackingStoreException
    {
        String className = element.getAttribute(CLASS_ATTRIBUTE);
        if (className.length() == 0)
            throw new BackingStoreException("The element <" + element.getTagName() + "> records no class.");
        Object o;
        try
        {
            Class<?> c = Class.forName(className, true, PersistenceFactory.class.getClassLoader());
            if (!PersistenceInterface.class.isAssignableFrom(c))
                throw new BackingStoreException(className + " is not persistable.");
            o = c.getConstructor().newInstance();
        }
        catch (BackingStoreException e)
        {
            throw e;
        }
        catch (ReflectiveOperationException e)
        {
            BackingStoreException b = new BackingStoreException("Cannot make a " + className);
            b.initCause(e);
            throw b;
        }
        PersistenceInterface p = (PersistenceInterface) o;
        p.read(element, context);
        return p;
    }
}
