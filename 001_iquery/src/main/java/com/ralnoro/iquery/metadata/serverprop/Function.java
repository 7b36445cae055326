package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * A function of the server properties of a server, as expressions call it: its ID, the token it
 * is written with, its category and its signatures (the argument lists it accepts, with the
 * template of the code for each). Its label and description come from the resources of its server
 * properties, under the keys <code>&lt;nameId&gt;.label.txt</code> and
 * <code>&lt;nameId&gt;.description.txt</code>.
 */
@SASScope(value = "ALL")
@SubjectToChange
@ThreadSafe
public class Function extends IQModelImplUtilities implements NamedObjectInterface
{
    private static final String DOT = ".";

    private final String _serverId;
    private final String _nameId;
    private final String _syntaxToken;
    private final boolean _distinct;
    private final Category _category;
    private final List<FunctionSignature> _signatures;
    private final IQMetadataResourceBundle _resourceBundle;
    private final boolean _independentEval;

    /**
     * Creates a function.
     * @param serverId the name-ID of the server properties that define it
     * @param nameId its name-ID, unique within those server properties
     * @param syntaxToken the token it is written with (e.g. SUM)
     * @param distinct whether it works on the distinct values of its argument
     * @param category its category
     * @param signatures the argument lists it accepts
     * @param resourceBundle the resources that hold its label and description
     * @param independentEval whether it can be evaluated on its own, apart from the query
     */
    Function(final String serverId,
             final String nameId,
             final String syntaxToken,
             final boolean distinct,
             final Category category,
             final List<FunctionSignature> signatures,
             final IQMetadataResourceBundle resourceBundle,
             final boolean independentEval)
    {
        _serverId = serverId;
        _nameId = nameId;
        // A null token becomes empty, so getLabel can test its length without a null check.
        _syntaxToken = (syntaxToken == null) ? "" : syntaxToken;
        _distinct = distinct;
        _category = category;
        // The list is copied, then wrapped. Later changes to the caller's list do not reach the
        // function, and trustedGetSignatures can hand out this list without letting anyone change
        // it.
        _signatures = Collections.unmodifiableList(
            (signatures == null) ? new ArrayList<FunctionSignature>() : new ArrayList<FunctionSignature>(signatures));
        _resourceBundle = (resourceBundle == null) ? IQMetadataResourceBundle.defaultBundle : resourceBundle;
        _independentEval = independentEval;
    }

    /**
     * Creates a function known only by its full ID (one its server properties do not define), so
     * that an expression calling it keeps the ID when it is written again. It has no category
     * and no signature.
     * @param fullID the full ID, "serverPropertiesID.nameID" (or a name-ID alone)
     */
    public Function(final String fullID)
    {
        // When rightOfDot gives null, the whole full ID is used as both name-ID and syntax token.
        this(leftOfDot(fullID), (rightOfDot(fullID) == null) ? fullID : rightOfDot(fullID),
             (rightOfDot(fullID) == null) ? fullID : rightOfDot(fullID), false, null, null, null, false);
    }

    /**
     * @return the full ID of the function: the name-ID of its server properties, a dot, and its
     *         own name-ID
     */
    @SubjectToChange
    public String getID()
    {
        if (_nameId == null) {
            return null;
        }
        // Without a server ID, the name-ID alone is the full ID. Server "S" and name "SUM" give
        // "S.SUM"; server "" gives "SUM".
        return (_serverId == null || _serverId.length() == 0) ? _nameId : _serverId + DOT + _nameId;
    }

    /**
     * @return the name-ID of the function within its server properties
     */
    @SubjectToChange
    public String getNameID()
    {
        return _nameId;
    }

    /**
     * @return the well-known name-ID of the function, or null if it is not one of those
     */
    @SubjectToChange
    public FunctionNameID getFunctionNameID()
    {
        return FunctionNameID.get(_nameId);
    }

    /**
     * @return the token the function is written with
     */
    @SubjectToChange
    public String getSyntaxToken()
    {
        return _syntaxToken;
    }

    /**
     * @return whether the function works on the distinct values of its argument
     */
    @SubjectToChange
    public boolean isDistinct()
    {
        return _distinct;
    }

    /**
     * @return the category of the function
     */
    @SubjectToChange
    public Category getCategory()
    {
        return _category;
    }

    /**
     * Tells whether the function is in a category or in one of its descendants.
     * @param category the category
     * @return true if it is
     */
    @SubjectToChange
    public boolean isInCategory(Category category)
    {
        return _category != null && _category.isIn(category);
    }

    /**
     * @return whether the function can be evaluated on its own, apart from the query
     */
    @SubjectToChange
    public boolean isIndependentlyEvaluatable()
    {
        return _independentEval;
    }

    /**
     * Gets the signatures themselves, without copy.
     * @return the signatures (read-only)
     * @deprecated callers should use {@link #getSignatures()}
     */
    @Deprecated
    public List<FunctionSignature> trustedGetSignatures()
    {
        return _signatures;
    }

    /**
     * @return a copy of the signatures of the function
     */
    @SubjectToChange
    public List<FunctionSignature> getSignatures()
    {
        return new ArrayList<FunctionSignature>(_signatures);
    }

    /**
     * @return the number of arguments of the function: that of its first signature, -1 when
     *         it takes a varying number, 0 without signatures
     */
    @SubjectToChange
    public int getArgumentCount()
    {
        // Only the first signature counts, though later ones may take other numbers.
        return _signatures.isEmpty() ? 0 : _signatures.get(0).getArgumentCount();
    }

    /**
     * Finds the first signature that accepts arguments.
     * @param args the arguments
     * @return the signature, or null if none accepts them
     */
    @SubjectToChange
    public FunctionSignature getCompatibleSignature(List<? extends ExpressionInterface> args)
    {
        // Null arguments give null, not an exception; an empty list is still checked against the
        // signatures.
        if (args == null) {
            return null;
        }
        // Signature order matters: the first compatible one wins.
        for (FunctionSignature signature : _signatures) {
            if (signature.isCompatibleWith(args)) {
                return signature;
            }
        }
        return null;
    }

    /**
     * Gets the code template of the function for a number of arguments: that of the first
     * signature with exactly that many, or else of the first varying signature that can take
     * them, resized.
     * @param argumentCount the number of arguments
     * @return the template, or null if no signature takes that many arguments
     */
    @SubjectToChange
    public String getSyntaxTemplateFor(int argumentCount)
    {
        // Exact counts win over varying signatures, even ones listed earlier.
        for (FunctionSignature signature : _signatures) {
            if (signature.getArgumentCount() == argumentCount) {
                return signature.getDefaultSyntaxTemplate();
            }
        }
        for (FunctionSignature signature : _signatures) {
            // A varying signature needs at least as many arguments as its declared parameters.
            // With 2 parameters it takes 2, 3 or more, but not 1.
            if (signature.getArgumentCount() == -1 && signature.getParameters().size() <= argumentCount) {
                return signature.resizeTemplate(signature.getDefaultSyntaxTemplate(), argumentCount);
            }
        }
        return null;
    }

    /**
     * @return the label of the function; its syntax token (or name-ID) if it has none
     */
    @SubjectToChange
    public String getLabel()
    {
        String label = lookUp(".label.txt");
        if (label == null) {
            // An empty token falls back to the name-ID.
            label = (_syntaxToken.length() > 0) ? _syntaxToken : _nameId;
        }
        return label;
    }

    /**
     * @return the description of the function; empty if it has none
     */
    @SubjectToChange
    public String getDescription()
    {
        String description = lookUp(".description.txt");
        return (description == null) ? "" : description;
    }

    private String lookUp(String suffix)
    {
        if (_nameId == null) {
            return null;
        }
        String value = _resourceBundle.getString(_nameId + suffix);
        // An empty resource counts as missing.
        return (value == null || value.length() == 0) ? null : value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // The exact class is required, so a subclass instance never equals a Function with the
        // same ID. This keeps equals symmetric.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Function other = (Function) obj;
        // Only the full ID decides equality. Functions with the same ID but different signatures
        // or categories are equal.
        return same(getID(), other.getID());
    }

    @Override
    public int hashCode()
    {
        String id = getID();
        // This agrees with equals: the same full ID gives the same hash, and a null ID gives 0.
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public String toString()
    {
        return getLabel();
    }
}
