package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASExpression;

/**
 * A SAS SQL expression writer whose forced formatting of data items is decided by its caller
 * instead of by the items: when the override is on, every item is written formatted (with PUT)
 * or unformatted as the override value says. An item without a format is then written formatted
 * only when it is to be treated as character data.
 */
public class SQLSASFFOverriddenExpression extends SQLSASExpression
{
    private final boolean _isFormattingForcedOverridden;
    private final boolean _formattingForcedOverrideValue;
    private final boolean _isCharacterFormattedWhenNoFormat;

    /**
     * Creates the writer.
     *
     * @param isFormattingForcedOverridden whether the forced formatting of the items is overridden.
     * @param formattingForcedOverrideValue whether items are written formatted when overridden.
     * @param isCharacterFormattedWhenNoFormat whether an item without a format counts as formatted.
     */
    public SQLSASFFOverriddenExpression(boolean isFormattingForcedOverridden, boolean formattingForcedOverrideValue,
        boolean isCharacterFormattedWhenNoFormat)
    {
        _isFormattingForcedOverridden = isFormattingForcedOverridden;
        _formattingForcedOverrideValue = formattingForcedOverrideValue;
        _isCharacterFormattedWhenNoFormat = isCharacterFormattedWhenNoFormat;
    }

    /**
     * Decides the forced formatting of an item under the override.
     */
    private boolean overriddenValue(DataItem item) throws GenerationException
    {
        // When the override value is false, every item is written unformatted and its format is
        // not even generated.
        if (!_formattingForcedOverrideValue)
        {
            return false;
        }
        String format = GenerationUtil.generateFormat(item);
        // A format of only blanks counts as no format.
        boolean hasFormat = format != null && format.trim().length() > 0;
        // For example, with the override on, its value true and the character flag false, an item
        // without a format is written unformatted.
        return hasFormat || _isCharacterFormattedWhenNoFormat;
    }

    @Override
    public boolean forceFormatItemDeclaration(DataItem item) throws GenerationException
    {
        // Under the override, declaration and reference of one item always get the same answer;
        // without it, the superclass decides each one.
        return _isFormattingForcedOverridden ? overriddenValue(item) : super.forceFormatItemDeclaration(item);
    }

    @Override
    public boolean forceFormatItemReference(DataItem item) throws GenerationException
    {
        return _isFormattingForcedOverridden ? overriddenValue(item) : super.forceFormatItemReference(item);
    }
}
