/*
 * Operator is a Function that also carries a precedence, and its construction fails unless it has
 * a non-empty id and a category. Its arity tests read the argument count from the inherited
 * Function. Equality and hashing are both delegated to Function, so precedence affects neither.
 */
package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Container class for IQuery operators.
 */
@SASScope(value = "ALL")
@SubjectToChange
@ThreadSafe
public final class Operator extends Function
{
    /**
     * The Precedence of the operator.
     */
    private final int _precedence;

    /**
     * Create an Operator object.
     * 
     * @param serverId
     *            String
     * @param id
     *            String
     * @param precedence
     *            int
     * @param syntaxToken
     *            String
     * @param category
     *            Category
     * @param signatures
     *            List&lt;FunctionSignature&gt;
     * @param resourceBundle
     *            IQMetadataResourceBundle
     * @param independentEval
     *            boolean
     */
    Operator( final String serverId,
              final String id,
              final int precedence,
              final String syntaxToken,
              final Category category,
              final List<FunctionSignature> signatures,
              final IQMetadataResourceBundle resourceBundle,
              final boolean independentEval )
    {
        super(serverId, id, syntaxToken, false, category, signatures,
                resourceBundle, independentEval);

        _precedence = precedence;
        // Validation runs after super because Java requires the superclass call first. getID()
        // therefore reads the id as Function stored it, and an empty string fails just like null.
        if ( getID() == null || getID().length() == 0 || category == null )
        {
            throw new IllegalArgumentException(
                                                getMessage("ServerProperties.NotFullyDefined.txt"));
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        // Delegating both equals and hashCode keeps them consistent: two operators that differ
        // only in precedence compare as Function decides.
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @SubjectToChange
    public int getPrecedence()
    {
        return _precedence;
    }

    @SubjectToChange
    public boolean isUnary()
    {
        // True only for a count of exactly 1. Any other value, including a negative one, makes
        // both isUnary and isBinary false.
        return getArgumentCount() == 1;
    }

    @SubjectToChange
    public boolean isBinary()
    {
        return getArgumentCount() == 2;
    }
}
