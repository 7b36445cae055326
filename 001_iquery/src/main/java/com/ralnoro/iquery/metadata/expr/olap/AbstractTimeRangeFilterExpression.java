package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The base of the filters that keep the members of a time hierarchy within a range, at a
 * given level (the level name, a character constant or a prompt).
 */
@SASScope
public abstract class AbstractTimeRangeFilterExpression extends BaseFilterExpression {

    /**
     * Fired when the level changes.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";

    /**
     * The level whose members bound the range.
     */
    protected ExpressionInterface _level = null;

    /**
     * Only nullLevel() logs, and only at error level, before the exception is thrown.
     */
    private static final Logger _logger = Logger.getLogger(AbstractTimeRangeFilterExpression.class);

    /**
     * Subclasses only.
     */
    protected AbstractTimeRangeFilterExpression() {
        super();
    }

    /**
     * Sets the level by its unique name.
     *
     * @param level the level name
     * @throws IllegalArgumentException if the name is null
     */
    public void setLevel(String level) throws IllegalArgumentException {
        if (level == null) {
            // nullLevel() logs and returns the exception. Throwing it here makes the stack trace
            // start at this setter. The current level is kept.
            throw nullLevel();
        }
        ConstantExpression constant = new ConstantExpression();
        // Type 3 is the character type that accumulateReasonsItemItselfIsUnusable requires of a
        // level, so a name set here always passes that check.
        constant.setExpressionType(3);
        constant.setValue(level);
        _level = constant;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Sets the level as an expression: a character constant or a prompt.
     *
     * @param level the level expression
     * @throws IllegalArgumentException if the level is null
     */
    public void setLevelName(ExpressionInterface level) throws IllegalArgumentException {
        if (level == null) {
            throw nullLevel();
        }
        // Any expression is accepted here. A level of the wrong type is reported later as a
        // reason, not rejected at this point.
        _level = level;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Returns the level name when the level is a constant.
     *
     * @return the level name, or an empty string when the level is not a constant
     */
    public String getLevel() {
        // A prompt level, or no level at all, gives "", so "" does not mean that no level is set.
        return (_level instanceof ConstantExpression) ? ((ConstantExpression) _level).getValue() : "";
    }

    /**
     * Returns the level expression.
     *
     * @return the level, or null
     */
    public ExpressionInterface getLevelName() {
        return _level;
    }

    private IllegalArgumentException nullLevel() {
        String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
        _logger.error(errmsg);
        return new IllegalArgumentException(errmsg);
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The level is always written as the related object "Level", never as the "levelName"
        // attribute. Reading it back therefore goes through consumeRelatedObjects.
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The "levelName" attribute holds only a name, so it becomes a character constant, the
        // same as setLevel(String) makes.
        String level = attrsProvider.consumeAttr("levelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
        // A missing "Level" object leaves any level taken from the "levelName" attribute in place.
        // When both are present, the one consumed last wins.
        if (level != null) {
            _level = level;
        }
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // This format stores the level only as a name, so it is rebuilt as a character constant.
        String level = getAttr(thisElement, "levelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // No null is added, so the list holds only real references.
        if (_level != null) {
            intoList.add(_level);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The field gets back whatever replace returns, so the level is swapped only when it
        // matches oldObject.
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    /**
     * A level given must be a character value.
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Only a resolved filter with a level is checked.
        if (!isUnresolved() && _level != null) {
            int expType = _level.getExpressionType();
            if (expType != 3) {
                List exprTypes = ExpressionUtil.getJdbcTypes(expType);
                // Reason arguments: the level, the name of JDBC type 1 (CHAR, the expected type),
                // and the name of the first JDBC type mapped to the level's type. get(0) relies on
                // that list not being empty.
                Object[] reasonArgs = { _level, JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer) exprTypes.get(0)) };
                reasons.add(new Reason(this, 2, 226, "DataItemTimeFilterBadExpressionType.txt", reasonArgs));
            }
        }
    }

    /**
     * A level prompt must select one value.
     */
    @Override
    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        // super adds the base check, a reason when the compared item is itself a prompt.
        super.accumulateReasonsPromptsAreUnusable(reasons);
        // instanceof is false for null, so a missing level adds no reason here.
        if (_level instanceof Prompt && !ExpressionUtil.isSingleSelectionPrompt((Prompt) _level)) {
            reasons.add(new Reason(this, 8, 225, "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
                    new Object[] { this, _level }));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractTimeRangeFilterExpression clone = (AbstractTimeRangeFilterExpression) super.clone();
        // super.clone() copied only the reference. The level goes through
        // cloneReferencedExpression, as the compared item does in the base class.
        clone._level = cloneReferencedExpression(_level);
        return clone;
    }
}
