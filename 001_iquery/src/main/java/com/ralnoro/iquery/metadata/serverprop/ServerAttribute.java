/*
 * Defines a fixed set of named server attribute keys, each a singleton constant built once during
 * class initialization. The private constructor records each instance in a shared map keyed by its
 * string ID, so package code can turn a name back into the same constant through get. Since
 * construction is private, the constants declared here are the only instances, and they can be
 * compared by reference.
 */
package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.Immutable;

/**
 * An immutable object representing a server attribute.
 */
@SASScope("ALL")
@SubjectToChange
@Immutable
public final class ServerAttribute
{
    /**
     * Must stay declared above the constants: static initializers run in text order, so each
     * constructor needs this map already created or it would throw NullPointerException.
     */
    private static ConcurrentMap<String, ServerAttribute> ID_TO_OBJECT_MAP = new ConcurrentHashMap<String, ServerAttribute>();

    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute IDENTIFIER_QUOTE_START = new ServerAttribute("IdentifierQuoteStart");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute IDENTIFIER_QUOTE_END = new ServerAttribute("IdentifierQuoteEnd");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute LITERAL_INTERNAL_ESCAPED_QUOTE = new ServerAttribute("LiteralInternalEscapedQuote");
    @SASScope()
    public static final ServerAttribute DATE_FORMAT = new ServerAttribute("DateFormat");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute DATE_QUERY_GENERATION_PATTERN = new ServerAttribute("DateQueryGenerationPattern");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute TIME_QUERY_GENERATION_PATTERN = new ServerAttribute("TimeQueryGenerationPattern");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute TIMESTAMP_QUERY_GENERATION_PATTERN = new ServerAttribute("TimestampQueryGenerationPattern");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute UNQUOTE_NAME_CHARACTERS = new ServerAttribute("UnquotedNameCharacters");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute SUPPORTS_GROUPBY_UNRELATED = new ServerAttribute("SupportsGroupByUnrelated");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute SUPPORTS_ORDERBY_UNRELATED = new ServerAttribute("SupportsOrderByUnrelated");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute SUPPORTS_ORDERBY_UNRELATED_MEASURE = new ServerAttribute("SupportsOrderByUnrelatedMeasure");
    @SASScope("ALL")
    @SubjectToChange    
    public static final ServerAttribute CAPTION_LABEL_MAX_LENGTH = new ServerAttribute("CaptionLabelMaxLength");
    @SASScope("ALL")
    @SubjectToChange
    public static final ServerAttribute CAPTION_LABEL_VALID_CHARS_RULE_ATTR = new ServerAttribute("CaptionLabelValidCharsRule");

    /**
     * The key used for lookup and returned by toString; it need not match the field name, e.g.
     * UNQUOTE_NAME_CHARACTERS is stored under "UnquotedNameCharacters".
     */
    private final String _nameID;

    /**
     * Constructor.
     * 
     * @param id
     */
    private ServerAttribute(String id)
    {
        _nameID = id;
        // A second constant with the same ID would replace the first one in the map.
        ID_TO_OBJECT_MAP.put(_nameID, this);
    }


    /**
     * Return the ID as an internal string.
     * 
     * @return String the ID.
     */
    String getID()
    {
        return _nameID;
    }
    /**
     * Get the server attribute which matches the input attribute name.
     * 
     * @param id the attribute name to find.
     * @return ServerAttribute or null if not found.
     */

    static ServerAttribute get(String id){
        ServerAttribute result = null;
        // ConcurrentHashMap rejects null keys with NullPointerException, so this guard makes a
        // null ID yield null instead.
        if (id != null){
            result = ID_TO_OBJECT_MAP.get(id);
        }
        return result;
    }
    /**
     * @see java.lang.Object#toString()
     */  
    @Override
    @SASScope()
    public String toString(){
        // Returns the raw ID, the same text that get accepts.
        return _nameID;
    }
    
	
}
