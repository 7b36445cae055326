package com.ralnoro.iquery.metadata.business.step.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A rank step on a relational data item: keeps the rows whose value of the item is among the top
 * (or bottom) <i>n</i> values, <i>n</i> percent of the rows, or the rows whose values add up to
 * <i>n</i>, with or without ties. The item itself is what the rows are ranked by.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemRankFilter extends BaseFilter {

    /** Fired when the rank order changes. */
    @SASScope("ALL")
    public static final String EVENT_RANK_ORDER_CHANGED = "Rank order changed";
    /** Fired when the rank type changes. */
    @SASScope("ALL")
    public static final String EVENT_RANK_TYPE_CHANGED = "Rank type changed";
    /** Fired when the rank value changes. */
    @SASScope("ALL")
    public static final String EVENT_VALUE_CHANGED = "Value changed";
    /** Fired when the ties setting changes. */
    @SASScope("ALL")
    public static final String EVENT_INCLUDE_TIES_CHANGED = "Include ties changed";

    /** Rank order: the highest values. */
    @SASScope("ALL")
    public static final int TOP = 0;
    /** Rank order: the lowest values. */
    @SASScope("ALL")
    public static final int BOTTOM = 1;

    /** Rank type: a number of rows. */
    @SASScope("ALL")
    public static final int COUNT = 0;
    /** Rank type: a percentage of the rows. */
    @SASScope("ALL")
    public static final int PERCENT = 1;
    /** Rank type: rows whose values add up to the rank value. */
    @SASScope("ALL")
    public static final int SUM = 2;

    /**
     * Each string array pairs index by index with the int array below it, e.g. "BOTTOM" for
     * BOTTOM; the pairs must keep the same length and order.
     */
    private static final String[] RANK_ORDER_PERSISTENCE_VALUES = { "TOP", "BOTTOM" };
    private static final int[] RANK_ORDER_MODEL_INT_VALUES = { TOP, BOTTOM };
    private static final String[] RANK_TYPE_PERSISTENCE_VALUES = { "COUNT", "PERCENT", "SUM" };
    private static final int[] RANK_TYPE_MODEL_INT_VALUES = { COUNT, PERCENT, SUM };

    /**
     * The order and type are stored by name, not by their int value, through these mappings.
     */
    private static final MonotonicIntegerToStringMapping rankOrderPersistor =
        new MonotonicIntegerToStringMapping(RANK_ORDER_PERSISTENCE_VALUES, RANK_ORDER_MODEL_INT_VALUES);
    private static final MonotonicIntegerToStringMapping rankTypePersistor =
        new MonotonicIntegerToStringMapping(RANK_TYPE_PERSISTENCE_VALUES, RANK_TYPE_MODEL_INT_VALUES);

    /**
     * These defaults are the same ones used when an attribute is missing or unknown on reading.
     */
    private int _rankOrder = TOP;
    private int _rankType = COUNT;
    private int _value = 0;
    private boolean _includeTies = false;

    /**
     * Makes a rank filter keeping nothing yet; used when it is read.
     */
    @SASScope("ALL")
    public DataItemRankFilter() {
    }

    /**
     * Makes a rank filter.
     * @param rankOrder {@link #TOP} or {@link #BOTTOM}
     * @param value the number of rows, the percentage or the sum
     * @param rankType {@link #COUNT}, {@link #PERCENT} or {@link #SUM}
     * @param includeTies whether rows tied with the last one kept are kept too
     */
    @SASScope("ALL")
    public DataItemRankFilter(int rankOrder, int value, int rankType, boolean includeTies) {
        // An unknown order or type falls back to TOP or COUNT without an error, e.g. rankOrder 5
        // gives TOP; the value is taken as given, zero or negative included.
        _rankOrder = checkedValue(rankOrder, RANK_ORDER_MODEL_INT_VALUES, TOP);
        _value = value;
        _rankType = checkedValue(rankType, RANK_TYPE_MODEL_INT_VALUES, COUNT);
        _includeTies = includeTies;
    }

    /** Returns the value if it is one of the allowed ones, else the default. */
    private static int checkedValue(int value, int[] allowed, int defaultValue) {
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] == value) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * @return {@link #TOP} or {@link #BOTTOM}
     */
    @SASScope("ALL")
    public int getRankOrder() {
        return _rankOrder;
    }

    /**
     * @param rankOrder {@link #TOP} or {@link #BOTTOM}; other values set TOP
     */
    @SASScope("ALL")
    public void setRankOrder(int rankOrder) {
        _rankOrder = checkedValue(rankOrder, RANK_ORDER_MODEL_INT_VALUES, TOP);
        fireChangeEvent(EVENT_RANK_ORDER_CHANGED);
    }

    /**
     * @return {@link #COUNT}, {@link #PERCENT} or {@link #SUM}
     */
    @SASScope("ALL")
    public int getRankType() {
        return _rankType;
    }

    /**
     * @param rankType {@link #COUNT}, {@link #PERCENT} or {@link #SUM}; other values set COUNT
     */
    @SASScope("ALL")
    public void setRankType(int rankType) {
        _rankType = checkedValue(rankType, RANK_TYPE_MODEL_INT_VALUES, COUNT);
        fireChangeEvent(EVENT_RANK_TYPE_CHANGED);
    }

    /**
     * @return the number of rows, the percentage or the sum
     */
    @SASScope("ALL")
    public int getValue() {
        return _value;
    }

    /**
     * @param value the number of rows, the percentage or the sum
     */
    @SASScope("ALL")
    public void setValue(int value) {
        // The value is not range-checked: a percentage above 100 or a negative count is stored as
        // given.
        _value = value;
        fireChangeEvent(EVENT_VALUE_CHANGED);
    }

    /**
     * @return true if rows tied with the last one kept are kept too
     */
    @SASScope("ALL")
    public boolean isIncludeTies() {
        return _includeTies;
    }

    /**
     * @param includeTies whether rows tied with the last one kept are kept too
     */
    @SASScope("ALL")
    public void setIncludeTies(boolean includeTies) {
        _includeTies = includeTies;
        fireChangeEvent(EVENT_INCLUDE_TIES_CHANGED);
    }

    @Override
    @SASScope
    protected String getDefinitionElementName() {
        return "DataItemRelationalRankFilter";
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Written by name, e.g. BOTTOM as "BOTTOM", which consumeAttributes maps back with the
        // same persistor.
        setAttr(thisElement, "rankOrder", rankOrderPersistor.stringValue(_rankOrder));
        setIntAttr(thisElement, "rankValue", _value);
        setAttr(thisElement, "rankType", rankTypePersistor.stringValue(_rankType));
        setBooleanAttr(thisElement, "includeTies", _includeTies, false);
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing or unknown name reads back as TOP or COUNT, the same fallbacks as the setters.
        _rankOrder = attrsProvider.consumeIntWrittenAsString("rankOrder", rankOrderPersistor, TOP);
        _rankType = attrsProvider.consumeIntWrittenAsString("rankType", rankTypePersistor, COUNT);
        _value = attrsProvider.consumeIntAttr("rankValue", 0);
        _includeTies = attrsProvider.consumeBooleanAttr("includeTies", false);
    }

    /**
     * Reads a version 1 definition.
     */
    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        _rankOrder = rankOrderPersistor.intValue(getAttr(thisElement, "rankOrder"), TOP);
        _rankType = rankTypePersistor.intValue(getAttr(thisElement, "rankType"), COUNT);
        _value = getIntAttr(thisElement, "rankValue", 0);
        // Version 1 definitions may carry "rankIncludeTies" instead; "includeTies" takes
        // precedence when both are present, and false applies when neither is.
        _includeTies = getBooleanAttr(thisElement, "includeTies", getBooleanAttr(thisElement, "rankIncludeTies", false));
    }

    /**
     * Returns a description of this step.
     *
     * @param locale the locale of the description
     * @return a description of this step in the given locale
     */
    @SASScope
    public String toString(Locale locale) {
        // Order, value and type go as numbers and ties as 1 or 0, at positions the format file
        // refers to; the format picks the wording for each number.
        MessageFormatter message = getMessageFormatter("DataItemRankFilterRelational.toString.fmt.txt",
            new Object[] { actionTypeMessageFormatter(), Integer.valueOf(_rankOrder), Integer.valueOf(_value),
                Integer.valueOf(_rankType), Integer.valueOf(_includeTies ? 1 : 0) });
        return message.getMessage(locale);
    }
}
