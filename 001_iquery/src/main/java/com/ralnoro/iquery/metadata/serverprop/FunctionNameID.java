/*
 * Defines a fixed set of function-name identifiers, each a FunctionNameID instance holding one
 * string, plus a lookup from that string back to its instance. Every public constant is built
 * through the private constructor, which records the new instance in a static map while class
 * initialization runs the field initializers from top to bottom. get then resolves a string
 * against that map, and getID and toString return the same string. No other code can construct
 * instances, so each string maps to one shared object. Because equals is not overridden, constants
 * are compared by identity, so == works between them.
 */
package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.HashMap;

import net.jcip.annotations.Immutable;

/**
 * Container class for IQuery Function Name IDs.
 */
@SASScope(value = "ALL")
@SubjectToChange
@Immutable()
public final class FunctionNameID
{
    /**
     * HashMap of FunctionNameIds.
     */
    private static final HashMap<String, FunctionNameID> map =
        new HashMap<String, FunctionNameID>();

    /**
     * Field order matters here: map is declared above the first constant, so it already exists
     * when this initializer's constructor call runs put. A constant moved above map would meet a
     * null map and fail class initialization.
     */
    @SubjectToChange
    public static final FunctionNameID AVG = new FunctionNameID("Avg");

    /**
     * The lookup key is the string passed here, not the field name, so get("AvgDistinct") returns
     * AVG_DISTINCT while get("AVG_DISTINCT") returns null.
     */
    @SubjectToChange
    public static final FunctionNameID AVG_DISTINCT =
        new FunctionNameID("AvgDistinct");

    @SubjectToChange
    public static final FunctionNameID SUM = new FunctionNameID("Sum");

    @SubjectToChange
    public static final FunctionNameID SUM_DISTINCT =
        new FunctionNameID("SumDistinct");

    @SubjectToChange
    public static final FunctionNameID MEAN = new FunctionNameID("Mean");

    @SubjectToChange
    public static final FunctionNameID MEAN_DISTINCT =
        new FunctionNameID("MeanDistinct");

    @SubjectToChange
    public static final FunctionNameID MIN = new FunctionNameID("Min");

    @SubjectToChange
    public static final FunctionNameID MAX = new FunctionNameID("Max");

    @SubjectToChange
    public static final FunctionNameID FREQ = new FunctionNameID("Freq");

    @SubjectToChange
    public static final FunctionNameID FREQ_DISTINCT =
        new FunctionNameID("FreqDistinct");

    @SubjectToChange
    public static final FunctionNameID COUNT = new FunctionNameID("Count");

    @SubjectToChange
    public static final FunctionNameID COUNT_STAR =
        new FunctionNameID("CountStar");

    @SubjectToChange
    public static final FunctionNameID COUNT_DISTINCT =
        new FunctionNameID("CountDistinct");

    @SubjectToChange
    public static final FunctionNameID N = new FunctionNameID("N");

    @SubjectToChange
    public static final FunctionNameID N_DISTINCT =
        new FunctionNameID("NDistinct");

    /**
     * Keys are matched by HashMap with exact, case-sensitive String equality, so this entry is
     * found only by "NMISS"; get("Nmiss") or get("nmiss") returns null.
     */
    @SubjectToChange
    public static final FunctionNameID NMISS = new FunctionNameID("NMISS");

    @SubjectToChange
    public static final FunctionNameID NMISS_DISTINCT =
        new FunctionNameID("NMISSDistinct");

    @SubjectToChange
    public static final FunctionNameID COUNT_PLUS_NMISS =
        new FunctionNameID("CountPlusNMISS");

    @SubjectToChange
    public static final FunctionNameID COUNT_PLUS_NMISS_DISTINCT =
        new FunctionNameID("CountPlusNMISSDistinct");

    @SubjectToChange
    public static final FunctionNameID DATE = new FunctionNameID("Date");

    @SubjectToChange
    public static final FunctionNameID DATE_PART =
        new FunctionNameID("DatePart");

    @SubjectToChange
    public static final FunctionNameID DATE_TIME =
        new FunctionNameID("DateTime");

    @SubjectToChange
    public static final FunctionNameID DAY = new FunctionNameID("Day");

    @SubjectToChange
    public static final FunctionNameID MONTH = new FunctionNameID("Month");

    @SubjectToChange
    public static final FunctionNameID TIME = new FunctionNameID("Time");

    @SubjectToChange
    public static final FunctionNameID TIME_PART =
        new FunctionNameID("TimePart");

    @SubjectToChange
    public static final FunctionNameID TODAY = new FunctionNameID("Today");

    @SubjectToChange
    public static final FunctionNameID LEFT = new FunctionNameID("Left");

    @SubjectToChange
    public static final FunctionNameID LENGTH = new FunctionNameID("Length");

    @SubjectToChange
    public static final FunctionNameID LOWCASE = new FunctionNameID("Lowcase");

    @SubjectToChange
    public static final FunctionNameID PUT = new FunctionNameID("Put");

    @SubjectToChange
    public static final FunctionNameID PUT_Q = new FunctionNameID("PutQ");

    @SubjectToChange
    public static final FunctionNameID RIGHT = new FunctionNameID("Right");

    @SubjectToChange
    public static final FunctionNameID STRIP = new FunctionNameID("Strip");

    @SubjectToChange
    public static final FunctionNameID TRIM = new FunctionNameID("Trim");

    /**
     * The registered spelling is "Trimn" with a lower-case n, unlike the upper-case NMISS keys
     * above; get("TrimN") returns null.
     */
    @SubjectToChange
    public static final FunctionNameID TRIM_N = new FunctionNameID("Trimn");

    @SubjectToChange
    public static final FunctionNameID UPCASE = new FunctionNameID("Upcase");

    @SubjectToChange
    public static final FunctionNameID LIKE = new FunctionNameID("Like");

    @SubjectToChange
    public static final FunctionNameID BETWEEN = new FunctionNameID("Between");

    @SubjectToChange
    public static final FunctionNameID NOT_BETWEEN =
        new FunctionNameID("NotBetween");

    @SubjectToChange
    public static final FunctionNameID IS_NULL = new FunctionNameID("IsNull");

    @SubjectToChange
    public static final FunctionNameID IN = new FunctionNameID("In");

    @SubjectToChange
    public static final FunctionNameID NOT_IN = new FunctionNameID("NotIn");

    @SubjectToChange
    public static final FunctionNameID CONTAINS =
        new FunctionNameID("Contains");

    @SubjectToChange
    public static final FunctionNameID NOT_CONTAINS =
        new FunctionNameID("NotContains");

    /**
     * Each key must be unique across the class. A second constant built with an existing string
     * would replace the earlier instance in map, so get would return the newer one while the older
     * field still holds the same string.
     */
    @SubjectToChange
    public static final FunctionNameID INTERNAL_AGGREGATION =
        new FunctionNameID("InternalAggregation");

    @SubjectToChange
    public static final FunctionNameID INTERNAL_AGGREGATION_ADDITIVE =
        new FunctionNameID("InternalAggregationAdditive");

    @SubjectToChange
    public static final FunctionNameID MIN_DISTINCT =
        new FunctionNameID("MinDistinct");

    @SubjectToChange
    public static final FunctionNameID MAX_DISTINCT =
        new FunctionNameID("MaxDistinct");

    @SubjectToChange
    public static final FunctionNameID INPUT = new FunctionNameID("Input");

    @SubjectToChange
    public static final FunctionNameID INPUT_Q = new FunctionNameID("InputQ");

    @SubjectToChange
    public static final FunctionNameID NOT_LIKE =
        new FunctionNameID("NotLike");

    @SubjectToChange
    public static final FunctionNameID LIKE_ESC = new FunctionNameID("LikeEsc");

    @SubjectToChange
    public static final FunctionNameID NOT_LIKE_ESC =
        new FunctionNameID("NotLikeEsc");

    @SubjectToChange
    public static final FunctionNameID IS_NOT_NULL =
        new FunctionNameID("IsNotNull");

    @SubjectToChange
    public static final FunctionNameID IS_MISSING =
        new FunctionNameID("IsMissing");

    @SubjectToChange
    public static final FunctionNameID IS_NOT_MISSING =
        new FunctionNameID("IsNotMissing");

    @SubjectToChange
    public static final FunctionNameID CV = new FunctionNameID("CV");

    @SubjectToChange
    public static final FunctionNameID CV_DISTINCT =
        new FunctionNameID("CVDistinct");

    @SubjectToChange
    public static final FunctionNameID CSS = new FunctionNameID("CSS");

    @SubjectToChange
    public static final FunctionNameID CSS_DISTINCT =
        new FunctionNameID("CSSDistinct");

    @SubjectToChange
    public static final FunctionNameID PRT = new FunctionNameID("PRT");

    @SubjectToChange
    public static final FunctionNameID PRT_DISTINCT =
        new FunctionNameID("PRTDistinct");

    @SubjectToChange
    public static final FunctionNameID RANGE = new FunctionNameID("Range");

    @SubjectToChange
    public static final FunctionNameID RANGE_DISTINCT =
        new FunctionNameID("RangeDistinct");

    @SubjectToChange
    public static final FunctionNameID STD = new FunctionNameID("STD");

    @SubjectToChange
    public static final FunctionNameID STD_DISTINCT =
        new FunctionNameID("STDDistinct");

    @SubjectToChange
    public static final FunctionNameID STDERR = new FunctionNameID("STDERR");

    @SubjectToChange
    public static final FunctionNameID STDERR_DISTINCT =
        new FunctionNameID("STDERRDistinct");

    @SubjectToChange
    public static final FunctionNameID T = new FunctionNameID("T");

    @SubjectToChange
    public static final FunctionNameID T_DISTINCT =
        new FunctionNameID("TDistinct");

    @SubjectToChange
    public static final FunctionNameID USS = new FunctionNameID("USS");

    @SubjectToChange
    public static final FunctionNameID USS_DISTINCT =
        new FunctionNameID("USSDistinct");

    @SubjectToChange
    public static final FunctionNameID VAR = new FunctionNameID("Var");

    @SubjectToChange
    public static final FunctionNameID VAR_DISTINCT =
        new FunctionNameID("VarDistinct");

    @SubjectToChange
    public static final FunctionNameID PRECOMMENT =
        new FunctionNameID("PreComment");

    @SubjectToChange
    public static final FunctionNameID POSTCOMMENT =
        new FunctionNameID("PostComment");

    @SubjectToChange
    public static final FunctionNameID PREXMLCOMMENT =
        new FunctionNameID("PreXmlComment");

    @SubjectToChange
    public static final FunctionNameID POSTXMLCOMMENT =
        new FunctionNameID("PostXmlComment");

    @SubjectToChange
    public static final FunctionNameID PARENTHESIS =
        new FunctionNameID("Parenthesis");

    /**
     * The field name and key differ here: get("Exp") returns EXPONENTIATION, and
     * get("Exponentiation") returns null.
     */
    @SubjectToChange
    public static final FunctionNameID EXPONENTIATION = new FunctionNameID(
        "Exp");

    @SubjectToChange
    public static final FunctionNameID UNITY = new FunctionNameID("Unity");

    @SubjectToChange
    public static final FunctionNameID NEGATION = new FunctionNameID(
        "Negation");

    @SubjectToChange
    public static final FunctionNameID ADDITION = new FunctionNameID("Add");

    @SubjectToChange
    public static final FunctionNameID SUBTRACTION = new FunctionNameID("Sub");

    @SubjectToChange
    public static final FunctionNameID MULTIPLICATION = new FunctionNameID(
        "Mult");

    @SubjectToChange
    public static final FunctionNameID DIVISION = new FunctionNameID("Div");

    @SubjectToChange
    public static final FunctionNameID CONCATENATION = new FunctionNameID(
        "Concat");

    @SubjectToChange
    public static final FunctionNameID NOT = new FunctionNameID("Not");

    @SubjectToChange
    public static final FunctionNameID AND = new FunctionNameID("And");

    @SubjectToChange
    public static final FunctionNameID OR = new FunctionNameID("Or");

    /**
     * The comparison constants use short keys: get("Eq") resolves to EQUALS, and toString on
     * EQUALS returns "Eq" rather than the field name.
     */
    @SubjectToChange
    public static final FunctionNameID EQUALS = new FunctionNameID("Eq");

    @SubjectToChange
    public static final FunctionNameID NOT_EQUALS = new FunctionNameID("Neq");

    @SubjectToChange
    public static final FunctionNameID LESS_THAN = new FunctionNameID("Lt");

    @SubjectToChange
    public static final FunctionNameID LESS_THAN_OR_EQUALS = new FunctionNameID(
        "Lte");

    @SubjectToChange
    public static final FunctionNameID GREATER_THAN = new FunctionNameID("Gt");

    @SubjectToChange
    public static final FunctionNameID GREATER_THAN_OR_EQUALS = new FunctionNameID(
        "Gte");

    /**
     * The _TRUNC constants have their own keys ("Eqt", "Net", "Ltt", "Let", "Gtt", "Get"),
     * distinct from "Eq", "Neq", "Lt", "Lte", "Gt" and "Gte", so both groups stay registered side
     * by side without replacing each other in map.
     */
    @SubjectToChange
    public static final FunctionNameID EQUALS_TRUNC = new FunctionNameID("Eqt");

    @SubjectToChange
    public static final FunctionNameID NOT_EQUALS_TRUNC = new FunctionNameID(
        "Net");

    @SubjectToChange
    public static final FunctionNameID LESS_THAN_TRUNC = new FunctionNameID(
        "Ltt");

    @SubjectToChange
    public static final FunctionNameID LESS_THAN_OR_EQUALS_TRUNC = new FunctionNameID(
        "Let");

    @SubjectToChange
    public static final FunctionNameID GREATER_THAN_TRUNC = new FunctionNameID(
        "Gtt");

    @SubjectToChange
    public static final FunctionNameID GREATER_THAN_OR_EQUALS_TRUNC = new FunctionNameID(
        "Get");

    @SubjectToChange
    public static final FunctionNameID CASE_SIMPLE = new FunctionNameID(
        "CaseSimple");

    /**
     * The CASE constants are separate instances with separate keys. Since equality is identity,
     * CASE_SIMPLE never equals CASE_SEARCH even though both keys start with "Case".
     */
    @SubjectToChange
    public static final FunctionNameID CASE_SEARCH = new FunctionNameID(
        "CaseSearch");

    @SubjectToChange
    public static final FunctionNameID CASE_WHENTHEN = new FunctionNameID(
        "CaseWhenThen");

    /**
     * USER_FN is the name ID assigned to user defined functions.
     */
    @SASScope
    public static final FunctionNameID USER_FN = new FunctionNameID("UserFn");

    /**
     * This constant and USER_FN carry a different scope annotation from the constants above. They
     * are still registered in map and resolved by get in the same way.
     */
    @SASScope
    public static final FunctionNameID USER_FN_DISTINCT =
        new FunctionNameID("UserFnDistinct");

    /**
     * nameID contains the String value of this nameID.
     */
    private final String _nameID;

    /**
     * Create a FunctionNameID from a string and register it by that string.
     * 
     * @param id
     *            String
     */
    private FunctionNameID(String id)
    {
        // Assigned before the put below because put uses _nameID as the key. With the two lines
        // swapped, every instance would be registered under null, each replacing the last.
        _nameID = id;
        // map is written only here, and this constructor runs only from the static initializers
        // above. The map's contents are therefore fixed once class initialization completes.
        map.put(_nameID, this);
    }

    /**
     * Package-private accessor returning the same string as toString; it is the key under which
     * get finds this instance.
     */
    String getID()
    {
        return _nameID;
    }

    /**
     * Reverse of getID: for any constant C, get(C.getID()) returns C itself, given that no two
     * constants share a string.
     */
    static FunctionNameID get(String id)
    {
        FunctionNameID result = null;
        // A null id returns null without touching the map. An unknown or differently cased string
        // also yields null, from map.get, so callers must handle null either way.
        if (id != null)
        {
            result = map.get(id);
        }
        // result stays null on both paths that miss, so a bad id gives null rather than an
        // exception.
        return result;
    }

    /**
     * Returns the raw key, for example "Add" for ADDITION, so printing a constant shows the
     * registered string rather than the Java field name.
     */
    @Override
    @SASScope
    public String toString()
    {
        return _nameID;
    }
}
