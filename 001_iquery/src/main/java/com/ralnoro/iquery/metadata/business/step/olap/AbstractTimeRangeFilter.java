package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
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
 * Provides the base implementation of a filter based on a time range.
 */
@SASScope
abstract class AbstractTimeRangeFilter extends BaseFilter {
	public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";
	 /**
   *  The expression that represents the the level that has values that
   *  will be used in the filter.
   */
  protected ExpressionInterface _level = null;
			
  private static final Logger _logger = Logger.getLogger(AbstractTimeRangeFilter.class);

  public AbstractTimeRangeFilter() {
	  	
  }

  /**
   * Sets the new level name value in model coordinates.
   *
   * @param level the level name
   * @throws IllegalArgumentException if a null level name is given.
   */
  public void setLevel(String level) throws IllegalArgumentException {
    // Rejects null instead of clearing the level; a null level only arises from reading XML that
    // has neither a levelName attribute nor a Level related object.
    if (level != null) {
    	// The string is wrapped as a constant expression of type 3, the type the unusability check
    	// accepts, so a level set here never triggers the bad-type reason.
    	ConstantExpression constant = new ConstantExpression();
    	constant.setExpressionType(3);
    	constant.setValue(level);
      _level = constant;
      fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    } else {
      final String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
      _logger.error(errmsg);
      throw new IllegalArgumentException(errmsg);
    }
  }
  
  /**
   * Accepts any expression, including a prompt or non-string expression; such values are validated
   * later by the reason-accumulation methods, not here.
   */
  public void setLevelName(ExpressionInterface level) {
    if (level != null) {
      _level = level;
      fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    } else {
      final String errmsg = getMessage("DataItemTimeFilterNullLevelName.txt");
      _logger.error(errmsg);
      throw new IllegalArgumentException(errmsg);
    }
  }

  /**
   * Returns the level name, in model coordinates, of the member used 
   * in the filter.
   *
   * @return the level name, or an empty string if the level is not a constant
   */
  public String getLevel() {
  	String level;
  	// A prompt or other non-constant level yields "" rather than null, so callers cannot tell "no
  	// level" from "non-constant level" through this method; use getLevelName for that.
  	if (_level instanceof ConstantExpression) {
  		ConstantExpression constant = (ConstantExpression) _level;
  		level = constant.getValue();
  	} else {
  		level = "";
  	}
  	return level;
  }
  
  public ExpressionInterface getLevelName() {
    return _level;
  }

  @Override
	protected void writeDefinition(Element thisElement,
                                 WritingContext writingContext)
			throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// The level is written as a related object under "Level"; the older levelName attribute is
		// never written, only read for compatibility.
		writeRelatedObject(_level, thisElement, writingContext, "Level");
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);	
    // Older definitions carry the level as a plain attribute; it is turned into a type-3 constant,
    // the same shape setLevel produces.
    String level = attrsProvider.consumeAttr("levelName");
    if (level != null) {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(3);
      constant.setValue(level);
      _level = constant;
    }
	}
	
	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
			throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Runs after consumeAttributes, so a Level related object replaces any level taken from
		// levelName; an absent one leaves that level in place.
		ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
		if (level != null) {
			_level = level;
		}
	}
	
	@Override
	protected void readDefinitionV1(Element thisElement,
                                  ReadingContext readingContext)
			throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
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
		if (_level != null) {
			intoList.add(_level);
		}
	}
	
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Only the level is replaced here; nothing is delegated to the base class, whose version
		// has no references to replace.
		_level = (ExpressionInterface) replace(_level, oldObject, newObject);
	}
	
	/**
	 * Adds to the specified list any Reasons why this item is unusable for
	 * itemReason.itemItself().
   *
   * @param reasons the list to add reasons to
	 */
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// Skipped when unresolved or when no level exists, so a filter without a level reports no
		// type problem here.
		if (!isUnresolved() && _level != null) {
			int expType = _level.getExpressionType();
			// Make sure the level name is a string expression.
			if (expType != 3) {
				final List exprTypes = ExpressionUtil.getJdbcTypes(expType);
				final Object[] reasonArgs = {_level, JDBCDataTypeInfo.getJDBCTypeString(1),
                  JDBCDataTypeInfo.getJDBCTypeString((Integer)exprTypes.get(0))};
				final Reason reason = new Reason(this, 2, 226,
						"DataItemTimeFilterBadExpressionType.txt", reasonArgs);
				reasons.add(reason);
			}
		}	
	}
	
	@Override
	protected void accumulateReasonsPromptsAreUnusable(List reasons) {
		super.accumulateReasonsPromptsAreUnusable(reasons);
		// Only a prompt that allows more than one selection is rejected; non-prompt levels pass
		// this check.
		if (_level instanceof Prompt && 
				!ExpressionUtil.isSingleSelectionPrompt((Prompt) _level)) {
      final Reason notSingleSelectionPrompt = new Reason(this, 8, 225,
          "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", new Object[]{this, _level});
			reasons.add(notSingleSelectionPrompt);
		}
	}
	
	@Override
	public Object clone()
			throws CloneNotSupportedException {
		AbstractTimeRangeFilter clone = ((AbstractTimeRangeFilter) super.clone());
		// The level is cloned rather than shared so edits to the clone's expression do not alter
		// this filter.
		clone._level=cloneReferencedExpression(_level);

		return clone;
	}

}
