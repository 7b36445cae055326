package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * A component made of code that was already written, such as a DATA step built in a buffer, so
 * that it can take its place in a list of components.
 */
public class CodeStringAdapterComponent extends SQLComponentAbstract
{
    private final String _code;

    /**
     * Creates the component of some code.
     *
     * @param code the code; null is written as nothing.
     */
    public CodeStringAdapterComponent(CharSequence code)
    {
        // Null becomes an empty string, so writeSQL and toString never return null.
        _code = (code == null) ? "" : code.toString();
    }

    /**
     * The code is already written, so there is nothing to work out; this only checks the code is
     * there.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        if (_code == null)
        {
            throw new GenerationException("No code to adapt");
        }
    }

    @Override
    public String writeSQL()
    {
        // The same text is returned whether or not prepareSQL ran, since nothing is worked out.
        return _code;
    }

    @Override
    public String toString()
    {
        return _code;
    }
}
