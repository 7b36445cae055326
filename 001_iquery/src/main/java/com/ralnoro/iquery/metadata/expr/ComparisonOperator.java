/*
 * Defines a fixed set of six comparison operators: less than, less or equal, greater than, greater
 * or equal, equal and not equal. Each constant pairs a resource key used for display with a short
 * persisted code used in saved definitions. The static lookup and enumeration methods all pass the
 * class's own ALL_DEFINED array to inherited helpers, so that array is what maps persisted text
 * back to a constant.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

@SASScope("ALL")
@SubjectToChange
public class ComparisonOperator extends AbstractEnumerationObject {
    /**
     * Static fields initialize in textual order, so this empty array exists before any constant
     * below is constructed. registerInstance replaces it with a longer copy rather than changing
     * it in place.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED =
        new AbstractEnumerationObject[0];

    // persisted "translation" values
    private static final String PERSISTED_LT = "LT";
    /**
     * These codes are written to and read from saved definitions, so changing one breaks lookups
     * of text persisted with the old value.
     */
    private static final String PERSISTED_LE = "LE";
    private static final String PERSISTED_GT = "GT";
    private static final String PERSISTED_GE = "GE";
    private static final String PERSISTED_EQ = "EQ";
    private static final String PERSISTED_NEQ = "NEQ";

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_LT = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_LessThan.txt", PERSISTED_LT);

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_LE = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_LessThanOrEquals.txt", PERSISTED_LE);

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_GT = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_GreaterThan.txt", PERSISTED_GT);

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_GE = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_GreaterThanOrEquals.txt", PERSISTED_GE);

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_EQ = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_Equals.txt", PERSISTED_EQ);

@SASScope("ALL")
@SubjectToChange
public static final ComparisonOperator COMPARE_NEQ = new ComparisonOperator(
  "StringExpressionUtil.ComparisonOperator_NotEquals.txt", PERSISTED_NEQ);




    /**
     * Private constructor.
     *
     * @param sqlSymbol
     *              string resource name of the symbol used to show this enumeration.
     * @param persistedForm
     *              Persisted symbol, used to identify this enumeration
     *              in serialized form. Not translatable!!!
     */
    private ComparisonOperator(String sqlSymbol, String persistedForm) {
        // The persisted form is passed for both of the last two superclass parameters.
        super(sqlSymbol, persistedForm, persistedForm);
    }


    @SASScope
    public static ComparisonOperator fromPersistentForm(String persistentForm) {
        // Searches only the operators registered in ALL_DEFINED at the time of the call.
        return (ComparisonOperator)
               fromPersistentForm(persistentForm, ALL_DEFINED);
    }

    @SASScope
    public static ComparisonOperator consumeValue(AttributesProvider attrsProvider,
                                           String attrName,
                                           ComparisonOperator defaultValue)
    {
        // Reads the named attribute and maps it to a registered operator, falling back to
        // defaultValue as the inherited helper decides.
        return (ComparisonOperator)
               consumeValue(attrsProvider, attrName, ALL_DEFINED, defaultValue);
    }


    @SASScope
    public static ComparisonOperator fromPersistentFormV2(String attrName,
                                                    String persistentForm)
        {
        return (ComparisonOperator)
               fromPersistentFormV2
              (attrName, persistentForm, ALL_DEFINED);
    }


    @Override
    @SASScope
    protected void registerInstance() {
        // Grows the registry by one: for example, with five entries already registered, a six-slot
        // array is built, the five are copied, and this instance goes in the last slot.
        AbstractEnumerationObject[] target =
          new AbstractEnumerationObject [ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    @SASScope
    public static Enumeration enumeration() {
        // Enumerates the registry array as it stands when called.
        return new AEOEnumerator(ALL_DEFINED);
    }

    @Override
    @SASScope
    public Enumeration enumerateSiblings() {
        // Every operator's siblings are the full set of registered operators, including itself.
        return enumeration();
    }
}
