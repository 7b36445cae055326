/*
 * Holds a rank filter definition: an order (Top or Bottom), an integer value, a rank type (Count,
 * Percent or Sum), an optional list of qualifier expressions and an include-ties flag. The
 * include-ties flag may be true only when the rank type is Count. Setters validate their input and
 * fire named change events. Because setIncludeTies reads the current rank type, the constructors
 * set the type before the ties flag. Persistence uses the attributes rankOrder, rankType,
 * rankValue and rankIncludeTies plus the related-object list "RankByQualifiers". A V1 element
 * reader fills the same fields, reading qualifiers from "rankQualBy". Both readers assign fields
 * directly, without validation or events.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.util.impl.AppliedFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope( "ALL")
@SubjectToChange
public class BusinessQueryRankFilter extends BaseFilter {

	public static final String EVENT_BY_RANK_NAMES_CHANGED = "By rank names changed";

	public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed";

	public static final String EVENT_BY_RANK_TYPE_CHANGED = "By rank type changed";

	public static final String EVENT_VALUE_CHANGED = "Value changed";

	/**
	 * Starts empty rather than null, so replaceResource, which loops without a null check, works
	 * on a filter built without qualifiers.
	 */
	private List _byRankQualifiers = ListUtils.newList();

	private String _rankOrder;

	private String _rankType;

	/**
	 * No range check is applied here or in setValue, so zero and negative values are stored as
	 * given.
	 */
	private int _value;

	/**
	 * Defaults to false and is only changed by setIncludeTies while the rank type is Count.
	 */
	private boolean _includeTies = false;

	public static final String TOP = "Top";

	public static final String BOTTOM = "Bottom";

	public static final String COUNT = "Count";

	public static final String PERCENT = "Percent";

	public static final String SUM = "Sum";

	private static final Logger _logger = Logger.getLogger(BusinessQueryRankFilter.class);

	public BusinessQueryRankFilter(String rankOrder,
			int value,
			List byRankQualifierNames,
			String rankType) {
		// A null qualifier list skips the setter and keeps the initial empty list.
		if (byRankQualifierNames != null) {
			setRankQualifiers(byRankQualifierNames);
		}
		setRankType(rankType);
		setRankOrder(rankOrder);
		setValue(value);
	}
	public BusinessQueryRankFilter(){
		
	}

	public BusinessQueryRankFilter(String rankOrder,
			int value,
			List byRankQualifierNames,
			String rankType, boolean includeTies) {
		if (byRankQualifierNames != null) {
			setRankQualifiers(byRankQualifierNames);
		}
		setRankType(rankType);
		// Must run after setRankType. For example, rank type "Percent" with includeTies true
		// throws IllegalArgumentException, while an unknown type falls back to Count and accepts
		// the flag.
		setIncludeTies(includeTies);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Creates a rank filter with no list of qualifying items
	 * and the rank type set to Count.
	 * 
	 * @param rankOrder Either TOP or BOTTOM
	 */
	public BusinessQueryRankFilter(String rankOrder,
			int value) {
		// No qualifier setter is called, so the qualifier list stays the initial empty list.
		setRankType(COUNT);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Creates a rank filter with no list of qualifying items,
	 * the rank type set to Count, and the given include ties setting.
	 * 
	 * @param rankOrder Either TOP or BOTTOM
	 */
	public BusinessQueryRankFilter(String rankOrder,
			int value,
			boolean includeTies) {
		// Count is set first so that setIncludeTies accepts either boolean value.
		setRankType(COUNT);
		setIncludeTies(includeTies);
		setRankOrder(rankOrder);
		setValue(value);
	}
	
	public boolean isIncludeTies() {
		return _includeTies;
	}
	
	/**
	 * Same fallback as the data-based filter: toString() is used unless the metadata leads to a
	 * DataSelection.
	 */
	public String getDisplayedText(MetadataInterface metadata, Role role, boolean applyPromptValues, Locale locale) {
		String returnValue = toString();
		if (metadata instanceof IQMetadataInterface) {
			IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metadata;
			BusinessModel businessModel = iqMetadataInterface.getRelatedBusinessModel();
			if (businessModel instanceof DataSelection) {
				DataSelection ds = (DataSelection) businessModel;
				returnValue = AppliedFilter.getOLAPBusinessQueryStepFilterDescription(ds, role, this, iqMetadataInterface, applyPromptValues, locale);
			}
		}
		return returnValue;
	}

	public void setRankQualifiers(List byRankQualifiers) {
		// Accepts any expression type, and fires the change event on every call.
		byRankQualifiers = getDefensiveCopy(byRankQualifiers);
		ensureProperArgumentTypes(byRankQualifiers, VALID_TYPES_ANY_EXPRESSION);
		_byRankQualifiers = byRankQualifiers;
		fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
	}

	public List getRankQualifiers() {
		return ListUtils.newList(_byRankQualifiers);
	}

	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {

		replaceResource(oldResource, newResource, model, true);
	}

	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
		// Replaces items in place and fires no change event. Non-expression items are left
		// untouched.
		for (int i = 0; i < _byRankQualifiers.size(); i++) {
			Object item = _byRankQualifiers.get(i);
			if (item instanceof ExpressionInterface) {
				ExpressionInterface expression = (ExpressionInterface) item;
				ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model, recursive);
				_byRankQualifiers.set(i, newExp);
			}
		}
	}

	public void setRankOrder(String rankOrder) {
		// Matching ignores case, but the argument is stored as passed, so "top" stays "top". A
		// null argument throws NullPointerException before any check.
		if (rankOrder.equalsIgnoreCase(BusinessQueryRankFilter.BOTTOM) || rankOrder.equalsIgnoreCase(BusinessQueryRankFilter.TOP)) {
			_rankOrder = rankOrder;
			fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
			return;
		}
		String msg = getMessage("BusinessQueryBadRankOrder.txt");
		_logger.error(msg);
		throw new IllegalArgumentException(msg);
	}

	public String getRankOrder() {
		return _rankOrder;
	}
	
	public void setIncludeTies(boolean includeTies) {
		// Requires the rank type to be set first; on a no-argument instance _rankType is null and
		// this throws NullPointerException. For a non-Count type, false is silently ignored and
		// the flag keeps its old value, while true throws. The error message names the rank type
		// only when that type is not blank. setRankType does not clear the flag afterwards.
		if (_rankType.equalsIgnoreCase(COUNT)){
			_includeTies = includeTies;
		} else if (includeTies){
			String msg = null;
			if (_rankType.trim().length()>0){
				msg=getMessage("RankFilterIncludeTiesErrorWithRankType.txt", new Object[] {_rankType});
			} else{
				msg=getMessage("RankFilterIncludeTiesError.txt");
			}
			throw new IllegalArgumentException(msg);
		}
		
	}

	public void setRankType(String rankType) {
		// Known types keep their given case, so "sum" is stored as "sum". Anything else, such as
		// "Median", is stored as COUNT. A null argument throws NullPointerException.
		if (!(rankType.equalsIgnoreCase(COUNT) || rankType.equalsIgnoreCase(PERCENT) || rankType.equalsIgnoreCase(SUM))) {
			// unknown rank types fall back to Count
			rankType = COUNT;
		}
		_rankType = rankType;
		fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
	}

	public String getRankType() {
		return _rankType;
	}

	public void setValue(int value) {
		_value = value;
		fireChangeEvent(EVENT_VALUE_CHANGED);
	}

	public int getValue() {
		return _value;
	}

	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
	}

	@Override
	@SASScope
	protected String getDefinitionElementName() {
		return "BusinessQueryRankFilter";
	}

	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttr(thisElement, "rankOrder", _rankOrder);
		setAttr(thisElement, "rankType", _rankType);
		// The defaults 0 and false match those passed to consumeIntAttr, consumeBooleanAttr,
		// getIntAttr and getBooleanAttr when reading.
		setIntAttr(thisElement, "rankValue", _value, 0);
		setBooleanAttr(thisElement, "rankIncludeTies", _includeTies, false);
		writeRelatedObjects(_byRankQualifiers, thisElement, writingContext, "RankByQualifiers");
	}

	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Values are stored as read, without the rank order or rank type checks and without
		// events. For example, a stored Sum type with ties true loads unchanged.
		_rankOrder = attrsProvider.consumeAttrAndInternResult("rankOrder");
		_rankType = attrsProvider.consumeAttrAndInternResult("rankType");
		_value = attrsProvider.consumeIntAttr("rankValue", 0);
		_includeTies = attrsProvider.consumeBooleanAttr("rankIncludeTies", false);
	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Only ExpressionInterface objects are taken, matching the "RankByQualifiers" name written
		// in writeDefinition.
		_byRankQualifiers = riHolder.consumeObjects("RankByQualifiers", ExpressionInterface.class);
	}

	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		_rankOrder = getAttrAndInternResult(thisElement, "rankOrder");
		_rankType = getAttrAndInternResult(thisElement, "rankType");
		_value = getIntAttr(thisElement, "rankValue", 0);
		_includeTies = getBooleanAttr(thisElement, "rankIncludeTies", false);
		_byRankQualifiers = v1_readItemListUnderSubelement(thisElement, readingContext, "rankQualBy", VALID_TYPES_ANY_EXPRESSION);
	}

	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		if (_byRankQualifiers != null) {
			intoList.addAll(_byRankQualifiers);
		}
	}

	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(_byRankQualifiers, oldObject, newObject);
	}

	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		BusinessQueryRankFilter clone = (BusinessQueryRankFilter) super.clone();
		if (_byRankQualifiers != null) {
			// Assigned directly rather than through setRankQualifiers, so the clone fires no
			// change event.
			clone._byRankQualifiers = cloneReferencedExpressionList(_byRankQualifiers);
		}
		return clone;
	}

	@SASScope
	public String toString(Locale locale) {
		Object rankQualifier;
		int rankQualifierSize;
		// The qualifier argument depends on the list size. A null or empty list gives null, one
		// qualifier gives the element itself, and more give an ArrayMessageFormatter. For two
		// qualifiers the size argument is 2 and the qualifier argument is an array formatter.
		if (_byRankQualifiers == null) {
			rankQualifier = null;
			rankQualifierSize = 0;
		} else {
			rankQualifierSize = _byRankQualifiers.size();
			if (rankQualifierSize == 0) {
				rankQualifier = null;
			} else if (_byRankQualifiers.size() == 1) {
				rankQualifier = _byRankQualifiers.get(0);
			} else {
				rankQualifier = new ArrayMessageFormatter(0, _byRankQualifiers.toArray());
			}
		}

		// The argument order fixes the positions the format pattern refers to. includeTies is
		// passed as 1 or 0 rather than a boolean.
		MessageFormatter message = getMessageFormatter("BusinessQueryRankFilter.toString.fmt.txt", new Object[] { actionTypeMessageFormatter(), _rankOrder, Integer.valueOf(_value), _rankType, Integer.valueOf(rankQualifierSize), rankQualifier, Integer.valueOf(_includeTies?1:0)});
		return message.getMessage(locale);
	}
}
