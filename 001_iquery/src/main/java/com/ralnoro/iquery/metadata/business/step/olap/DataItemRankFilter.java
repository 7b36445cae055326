package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class DataItemRankFilter extends BaseFilter {

	/**
	 * Fired by {@link #setRankQualifiers(List)} or {@link #setbyRankName(String)}
	 * or {@link #setbyRankNames(String[])}.
	 */
	public static final String EVENT_BY_RANK_NAMES_CHANGED = "By rank names changed";

	/**
	 * Fired by {@link #setRankOrder(int)}.
	 */
	public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed";

	/**
	 * Fired by {@link #setRankType(int)}.
	 */
	public static final String EVENT_BY_RANK_TYPE_CHANGED = "By rank type changed";

	/**
	 * Fired by {@link #setValue(int)}.
	 */
	public static final String EVENT_VALUE_CHANGED = "Value changed";

	/**
	 * Rank names and rank qualifiers are alternatives: each setter clears the other.
	 */
	private String[] _byRankNames;

	/**
	 * Starts as an empty list, but becomes null once rank names are set, so callers must handle
	 * both empty and null.
	 */
	private List/* <ExpressionInterface> */_byRankQualifiers = ListUtils.newList();

	private int _rankOrder = TOP;

	private int _rankType = COUNT;

	private int _value = 0;

	/**
	 * Only true together with rank type COUNT when set through setIncludeTies.
	 */
	private boolean _includeTies = false;

	/**
	 * Specify that the ranking order is top.
	 */
	public static final int TOP = 0;

	/**
	 * Specify that the ranking order is bottom.
	 */
	public static final int BOTTOM = 1;

	/**
	 * Specify that the ranking type is count.
	 */
	public static final int COUNT = 0;

	/**
	 * Specify that the ranking type is percent.
	 */
	public static final int PERCENT = 1;

	/**
	 * Specify that the ranking type is sum.
	 */
	public static final int SUM = 2;

	private static final Logger _logger = Logger.getLogger(DataItemRankFilter.class);

	/**
	 * Constructs a new DataItemRankFilter specifying rank by names.
	 */
	public DataItemRankFilter(int rankOrder, int value, String[] byRankNames, int rankType) {
		super();

		// A null array is skipped, leaving qualifiers as the initial empty list rather than
		// nulling them.
		if (byRankNames != null) {
			setbyRankNames(byRankNames);
		}
		// Rank type is set before includeTies in the other constructors, since setIncludeTies
		// checks the stored type.
		setRankType(rankType);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Constructs a new DataItemRankFilter specifying rank by qualifiers.
	 */
	public DataItemRankFilter(int rankOrder, int value, List byRankQualifierNames, int rankType) {
		super();

		if (byRankQualifierNames != null) {
			setRankQualifiers(byRankQualifierNames);
		}

		setRankType(rankType);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Constructs a new DataItemRankFilter.
	 */
	public DataItemRankFilter() {
		super();
	}

	/**
	 * Constructs a new DataItemRankFilter specifying rank by names.
	 */
	public DataItemRankFilter(int rankOrder, int value, String[] byRankNames, int rankType, boolean includeTies) {
		super();

		if (byRankNames != null) {
			setbyRankNames(byRankNames);
		}
		setRankType(rankType);
		// Must follow setRankType; with PERCENT or SUM a true value throws here.
		setIncludeTies(includeTies);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Constructs a new DataItemRankFilter specifying rank by qualifiers.
	 */
	public DataItemRankFilter(int rankOrder, int value, List byRankQualifierNames, int rankType, boolean includeTies) {
		super();

		if (byRankQualifierNames != null) {
			setRankQualifiers(byRankQualifierNames);
		}

		setRankType(rankType);
		setIncludeTies(includeTies);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Constructs a new DataItemRankFilter specifying rank by self
	 */
	public DataItemRankFilter(int rankOrder, int value) {
		super();

		setRankType(DataItemRankFilter.COUNT);
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Constructs a new DataItemRankFilter specifying rank by self
	 */
	public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
		super();

		setRankType(DataItemRankFilter.COUNT);
		setIncludeTies(includeTies);
		setRankOrder(rankOrder);
		setValue(value);
	}


	/**
	 * set the name of an item in the model to rank by.
	 * 
	 * @param byRankName
	 *            a DataItem name to rank by.
	 */
	public void setbyRankName(String byRankName) {
		changeableCheck();

		if (byRankName != null) {
			_byRankNames = new String[1];
			_byRankNames[0] = byRankName;
		} else {
			_byRankNames = null;
		}
		// Setting names discards any qualifiers so only one rank source is kept.
		_byRankQualifiers = null;
		fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
	}

	/**
	 * set the includeTies flag for rank type count
	 * 
	 * @param includeTies
	 *            boolean indicating if tied values should be included
	 *            
	 * @throws IllegalArgumentException if the includeTies argument is true and its rank type 
	 * is not COUNT.
	 */
	public void setIncludeTies(boolean includeTies) {
		// No changeable check and no change event are done here, unlike the other setters.
		if (_rankType == COUNT) {
			_includeTies = includeTies;
		} else {
			// False is accepted for any rank type but is not stored when the type is not COUNT.
			if (includeTies) {
				String rankType;
				switch (_rankType) {
				// Unreachable, as the COUNT case is handled by the outer if; kept only to label
				// every known type.
				case COUNT:
					rankType = _rankType + "(Count)";
					break;
				case PERCENT:
					rankType = _rankType + "(Percent)";
					break;
				case SUM:
					rankType = _rankType + "(Sum)";
					break;
				default:
					rankType = Integer.toString(_rankType);
					break;
				}
				String str = getMessage("RankFilterIncludeTiesErrorWithRankType.txt", new Object[] { rankType });
				throw new IllegalArgumentException(str);
			}
		}
	}

	/**
	 * @return return the name of the rank qualifier, if set by name.
	 */
	public String getbyRankName() {
		String out = null;
		
		// An empty names array gives null, the same as no names.
		if ((_byRankNames != null) && (_byRankNames.length >= 1)) {
			out = _byRankNames[0];
		}
		
		return out;
	}	
	
	/**
	 * 
	 * @return boolean indicating if rank type count includes tied value
	 */
	public boolean isIncludeTies() {
		return _includeTies;
	}

	/**
	 * Set the List of Expression items to be used when ordering
	 * 
	 * @param byRankQualifiers
	 * 
	 */
	public void setRankQualifiers(List byRankQualifiers) {
		changeableCheck();

		// The list is copied before type checking, so later changes to the caller's list do not
		// reach this filter.
		byRankQualifiers = getDefensiveCopy(byRankQualifiers);
		ensureProperArgumentTypes(byRankQualifiers, VALID_TYPES_ANY_EXPRESSION);
		_byRankNames = null;
		_byRankQualifiers = byRankQualifiers;
		fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
	}

	/**
	 * set the names of items in the model to rank by.
	 * 
	 * @param byRankNames
	 *            a String array of DataItem names to rank by.
	 */
	public void setbyRankNames(String[] byRankNames) {
		changeableCheck();

		if (byRankNames != null) {
			// Cloned before the null scan, so the caller cannot alter the stored array afterwards.
			byRankNames = byRankNames.clone();
			for (int i = 0; i < byRankNames.length; i++) {
				// Any null element rejects the whole array and leaves the previous names in place.
				if (byRankNames[i] == null) {
					throw new IllegalArgumentException(
							getMessage("DataItemRankFilter.NullArgAtIndexForByRankName.txt"));
				}
			}

			_byRankNames = byRankNames;
		} else {
			_byRankNames = null;
		}
		_byRankQualifiers = null;
		fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
	}

	/**
	 * Get the String array of model items used for rank ordering, if set
	 * 
	 * @return the String array of model items the rank will be by, or null if
	 *         the by rank qualifiers are set instead.
	 */
	public String[] getbyRankNames() {
		return _byRankNames == null ? null : _byRankNames.clone();
	}

	/**
	 * Gets the list of Expressions used for rank order unless not set. This
	 * method does not defensively copy.
	 *
	 * @return the list of Expressions by which rank ordering will be performed,
	 *         can be null if rank by names instead
	 */
	public List/* <ExpressionInterface> */getRankQualifiers() {
		return _byRankQualifiers;
	}

	/**
	 * Set the sort order for this filter. The sort order choices are
	 * TOP or BOTTOM.
	 * 
	 * @param rankOrder
	 *            the sort order (either TOP or BOTTOM).
	 * 
	 * @see DataItemRankFilter#BOTTOM
	 * @see DataItemRankFilter#TOP
	 */
	public void setRankOrder(int rankOrder) {
		changeableCheck();

		// Valid orders are 0 and 1, the length of the persistence table; anything else is logged
		// and thrown.
		if (rankOrder >= 0 && rankOrder < RANK_ORDER_PERSISTENCE_VALUES.length) {
			_rankOrder = rankOrder;
			// Fires an event even if the order is unchanged.
			fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
		} else {
			final String msg = getMessage("DataItemRankBadRankOrder.txt");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Get the rank order for this item.
	 * 
	 * @return the rank order. This is a constant with the value being either
	 *         BOTTOM or TOP
	 * 
	 * @see DataItemRankFilter#BOTTOM
	 * @see DataItemRankFilter#TOP
	 */
	public int getRankOrder() {
		return _rankOrder;
	}

	/**
	 * Set the rank type. The rank type value can be one of the following
	 * constants: DataItemRankFilter.COUNT, DataItemRankFilter.PERCENT
	 * or DataItemRankFilter.SUM. Any other value is logged and COUNT is used.
	 * 
	 * @param rankType
	 *            one of type COUNT, PERCENT or SUM.
	 */
	public void setRankType(int rankType) {
		changeableCheck();

		// Unlike rank order, an invalid type does not throw; it is logged and COUNT is used, e.g.
		// 5 becomes COUNT.
		if (rankType >= 0 && rankType < RANK_TYPE_PERSISTENCE_VALUES.length) {
			_rankType = rankType;
			fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
			
		} else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(getMessage("DataItemRankFilterBadRankType.txt"));
			}
			// No change event fires on this fallback path.
			_rankType = COUNT;
		}
	}

	/**
	 * Get the rank type for this item
	 * 
	 * @return the rank type. The rank type returned can have the following
	 *         values: DataItemRankFilter.COUNT, DataItemRankFilter.PERCENT
	 *         or DataItemRankFilter.SUM.
	 */
	public int getRankType() {
		return _rankType;
	}

	/**
	 * Set the value for this filter
	 * 
	 * @param value
	 *            the value to use when constructing the filter
	 */
	public void setValue(int value) {
		changeableCheck();
		if (_value != value) {
			_value = value;
			fireChangeEvent(EVENT_VALUE_CHANGED);
		}
	}

	/**
	 * Get the value for this filter
	 * 
	 * @return the value used to construct the filter
	 */
	public int getValue() {
		return _value;
	}

	@SASScope
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model) throws MetadataException {

		replaceResource(oldResource, newResource, model, true);
	}

	@SASScope
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model, boolean recursive) throws MetadataException {

		// Only list elements that are expressions are replaced; others stay in place.
		if ((_byRankQualifiers != null) && (_byRankQualifiers.size() > 0)) {
			for (int i = 0; i < _byRankQualifiers.size(); i++) {

				Object _obj = _byRankQualifiers.get(i);
				if (_obj instanceof ExpressionInterface) {
					ExpressionInterface expression = (ExpressionInterface) _obj;
					ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model,
							recursive);
					_byRankQualifiers.set(i, newExp);
				}

			}
		}
	}

	@SASScope
	@Override
	protected String getDefinitionElementName() {
		return "DataItemOLAPRankFilter";
	}

	private static final String[] RANK_ORDER_PERSISTENCE_VALUES = { "TOP", "BOTTOM" };
	private static final int[] RANK_ORDER_MODEL_INT_VALUES = {TOP,BOTTOM};

	private static final String[] RANK_TYPE_PERSISTENCE_VALUES = { "COUNT", "PERCENT", "SUM" };
	private static final int[] RANK_TYPE_MODEL_INT_VALUES = {COUNT,PERCENT,SUM};

	private static final MonotonicIntegerToStringMapping rankOrderPersistor = new MonotonicIntegerToStringMapping(RANK_ORDER_PERSISTENCE_VALUES ,RANK_ORDER_MODEL_INT_VALUES);
	private static final MonotonicIntegerToStringMapping rankTypePersistor = new MonotonicIntegerToStringMapping(RANK_TYPE_PERSISTENCE_VALUES,RANK_TYPE_MODEL_INT_VALUES);
			

	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// Order and type are written as names, e.g. BOTTOM for 1, so stored values survive any
		// renumbering of the ints.
		setAttr(thisElement, "rankOrder", rankOrderPersistor.stringValue(_rankOrder));
		setIntAttr(thisElement, "rankValue", _value);
		setAttr(thisElement, "rankType", rankTypePersistor.stringValue(_rankType));
		// false is the default and read-back default for includeTies.
		setBooleanAttr(thisElement, "includeTies", _includeTies, false);

		writeByRankNames(thisElement);

		writeRelatedObjects(_byRankQualifiers, thisElement, writingContext, "RankByQualifiers");
	}

	private void writeByRankNames(Element thisElement) throws MetadataException {
		// An empty names array writes no attribute, and reads back as absent.
		if ((_byRankNames != null) && (_byRankNames.length > 0)) {
			setCommaSeparatedStringAttr(thisElement, "rankBy", _byRankNames);
		}
	}

	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

		_rankOrder = attrsProvider.consumeIntWrittenAsString("rankOrder", rankOrderPersistor, TOP);
		_rankType = attrsProvider.consumeIntWrittenAsString("rankType", rankTypePersistor, COUNT);
		_value = attrsProvider.consumeIntAttr("rankValue", 0);
		_includeTies = attrsProvider.consumeBooleanAttr("includeTies", false);
		// Names and qualifiers are read independently, so both can be non-null after reading,
		// unlike after the setters.
		_byRankNames = attrsProvider.consumeCommaSeparatedString("rankBy");

	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);

		_byRankQualifiers = riHolder.consumeObjects("RankByQualifiers", ExpressionInterface.class);
	}

	/**
	 * Reads a version 1 definition.
	 */
	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		
		String rankOrderStr = getAttr(thisElement, "rankOrder");
		_rankOrder = rankOrderPersistor.intValue(rankOrderStr, TOP);

		String rankTypeStr = getAttr(thisElement, "rankType");
		_rankType = rankTypePersistor.intValue(rankTypeStr, COUNT);

		_value = getIntAttr(thisElement, "rankValue", 0);

		// Version 1 reads the flag from "includeTies", the name the current format writes, or else
		// from "rankIncludeTies".
		_includeTies = getBooleanAttr(thisElement, "includeTies", getBooleanAttr(thisElement, "rankIncludeTies", false));

		String rankByList = getAttr(thisElement, "rankBy");
		if (rankByList != null && rankByList.length() > 0) {
			List temp = new ArrayList();
			// Consecutive commas yield no empty token, so "a,,b" reads as two names.
			StringTokenizer st = new StringTokenizer(rankByList, ",");
			while (st.hasMoreTokens()) {
				temp.add(st.nextToken());
			}
			if (temp.size() > 0) {
				_byRankNames = (String[]) temp.toArray(new String[temp.size()]);
			}
		}

		_byRankQualifiers = v1_readItemListUnderSubelement(thisElement, readingContext, "rankQualBy",
				VALID_TYPES_ANY_EXPRESSION);

	}

	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);

	}

	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// With names set the qualifier list is null, so nothing is added.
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
		// The clone shares the qualifier list from super.clone until replaced below.
		DataItemRankFilter clone = (DataItemRankFilter) super.clone();

		if (_byRankQualifiers != null) {
			// Going through setRankQualifiers nulls the clone's rank names, so a clone carrying
			// both names and qualifiers keeps only the qualifiers.
			clone.setRankQualifiers(cloneReferencedExpressionList(_byRankQualifiers));
		}
		return clone;
	}

	/**
	 * Get the string representation of this filter.
	 * 
	 * @return the string representation of this filter.
	 */
	@SASScope
	public String toString(Locale locale) {
		int rankQualifierSize;
		Object rankQualifier;

		// Names take priority; with names set, qualifiers are ignored.
		if (_byRankNames != null) {
			rankQualifierSize = _byRankNames.length;
			rankQualifier = new ArrayMessageFormatter(0, (Object[])_byRankNames);
		} else if (_byRankQualifiers == null){
			rankQualifier = null;
			rankQualifierSize = 0;
		} else {
			rankQualifierSize = _byRankQualifiers.size();
			if (rankQualifierSize == 0){
			 	rankQualifier = null;
			 }else if (_byRankQualifiers.size()==1) {
			 	rankQualifier = _byRankQualifiers.get(0);
			 }else{
				rankQualifier = new ArrayMessageFormatter(0, _byRankQualifiers.toArray());
			 }
		}

		MessageFormatter message = getMessageFormatter("DataItemRankFilterOlap.toString.fmt.txt",
				new Object[] { actionTypeMessageFormatter(), 
				Integer.valueOf(_rankOrder),
				Integer.valueOf(_value), 
				Integer.valueOf(_rankType),
				Integer.valueOf(rankQualifierSize), 
				rankQualifier,
				Integer.valueOf(_includeTies?1:0)
				});

		return message.getMessage(locale);
	}
}
