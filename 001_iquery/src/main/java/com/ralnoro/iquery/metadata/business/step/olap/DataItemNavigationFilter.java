package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter which selects an item describing level as current location in the
 * hierarchy (such as an OLAP level) and other items dynamically based on
 * location such as parent, children or ancestors.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemNavigationFilter extends BaseFilter {

	/**
	 * Fired by {@link #setLevelName(String)}.
	 */
	public static final String EVENT_LEVEL_NAME_CHANGED = "Level name changed";

	/**
	 * Fired by {@link #setNavigationFilterType(int)}.
	 */
	public static final String EVENT_NAVIGATION_FILTER_TYPE_CHANGED = "Navigation filter type changed";

	/**
	 * Fired by {@link #setNavigationMemberName(String)}.
	 */
	public static final String EVENT_NAVIGATION_MEMBER_NAME_CHANGED = "Navigation member name changed";

	/**
	 * Indicates a parent filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int PARENT_NAVIGATION_FILTER_TYPE = 0;

	/**
	 * Indicates an ancestors filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int ANCESTORS_NAVIGATION_FILTER_TYPE = 1;

	/**
	 * Indicates a descendants filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int DESCENDANTS_NAVIGATION_FILTER_TYPE = 2;

	/**
	 * Indicates a siblings filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int SIBLINGS_NAVIGATION_FILTER_TYPE = 3;

	/**
	 * Indicates a children filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int CHILDREN_NAVIGATION_FILTER_TYPE = 4;

	/**
	 * Indicates a roots filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int ROOTS_NAVIGATION_FILTER_TYPE = 5;

	/**
	 * Indicates a leaves filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int LEAVES_NAVIGATION_FILTER_TYPE = 6;

	/**
	 * Indicates a level filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int LEVEL_NAVIGATION_FILTER_TYPE = 7;

	/**
	 * Indicates a parent-level filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #setNavigationFilterType(int)
	 */
	public static final int PARENT_LEVEL_NAVIGATION_FILTER_TYPE = 8;

	/**
	 * Holds one of the navigation filter constants; stays 0 (parent) unless set, and parent is
	 * also what reading falls back to when the attribute is absent.
	 */
	private int _navigationFilterType;

	private String _navigationName;

	/**
	 * Deprecated way of naming the level; getLevelName prefers _level when both are set.
	 */
	private String _levelName = null;
	
	/**
	 * Only ever assigned a Level by setLevel, but consumeRelatedObjects can store any
	 * ExpressionInterface, so readers still check the type.
	 */
	private ExpressionInterface _level = null;
	
	
	private static final Logger _logger = Logger.getLogger(DataItemNavigationFilter.class);

	/** Default constructor */
	public DataItemNavigationFilter() {
		super();
	}

	/**
	 * Constructs a DataItemNavigationFilter.
	 * 
	 * @param navigationFilterType
	 *            the type of nagivation this filter represents - must be one of
	 *            the navigation filter constants, such as
	 *            PARENT_NAVIGATION_FILTER_TYPE
	 * 
	 * @param navigationName
	 *            name of the DataItem used to navigate around
	 */
	public DataItemNavigationFilter(int navigationFilterType, String navigationName) {
		super();

		setNavigationMemberName(navigationName);
		// Runs after the member name is set; both setters fire change events, so listeners see the
		// name change first.
		setNavigationFilterType(navigationFilterType);
	}

	/**
	 * Constructs a DataItemNavigationFilter.
	 * 
	 * @param navigationFilterType
	 *            the type of nagivation this filter represents - must be one of
	 *            the navigation filter constants, such as
	 *            PARENT_NAVIGATION_FILTER_TYPE
	 * 
	 * @param navigationName
	 *            name of the DataItem used to navigate around
	 * 
	 * @param levelName
	 *            name of the level in the hierarchy this navigation is to use.
	 * 
	 * @deprecated Use
	 *             {@link #DataItemNavigationFilter(int, String, ExpressionInterface)}.
	 */
	@Deprecated
	public DataItemNavigationFilter(int navigationFilterType, String navigationName, String levelName) {
		super();

		setNavigationMemberName(navigationName);
		setNavigationFilterType(navigationFilterType);
		// Must follow setNavigationFilterType, because the null-level check here reads the type
		// already stored.
		setLevelName(levelName);
	}
	
	
	
	/**
	 * Constructs a DataItemNavigationFilter.
	 * 
	 * @param navigationFilterType
	 *            the type of nagivation this filter represents - must be one of
	 *            the navigation filter constants, such as
	 *            PARENT_NAVIGATION_FILTER_TYPE
	 * 
	 * @param navigationName
	 *            name of the DataItem used to navigate around
	 * 
	 * @param levelBy
	 *            the level by which navigation is to be performed dynamically
	 */
	public DataItemNavigationFilter(int navigationFilterType, String navigationName, ExpressionInterface levelBy) {
		super();

		setNavigationMemberName(navigationName);
		setNavigationFilterType(navigationFilterType);
		setLevel(levelBy);
	}
	

	/**
	 * Sets the filter type.
	 * 
	 * @see #getNavigationFilterType()
	 * @see #PARENT_NAVIGATION_FILTER_TYPE
	 * @see #ANCESTORS_NAVIGATION_FILTER_TYPE
	 * @see #DESCENDANTS_NAVIGATION_FILTER_TYPE
	 * @see #SIBLINGS_NAVIGATION_FILTER_TYPE
	 * @see #CHILDREN_NAVIGATION_FILTER_TYPE
	 * @see #ROOTS_NAVIGATION_FILTER_TYPE
	 * @see #LEAVES_NAVIGATION_FILTER_TYPE
	 * @see #LEVEL_NAVIGATION_FILTER_TYPE
	 * @see #PARENT_LEVEL_NAVIGATION_FILTER_TYPE
	 * @throws IllegalArgumentException
	 *             if the type is not one of the above constants
	 */
	public void setNavigationFilterType(int type) {
		changeableCheck();

		// The valid range is tied to the persistence table length, so adding a constant without a
		// matching persisted string makes it invalid here, e.g. 9 is rejected with nine entries.
		if (type < PARENT_NAVIGATION_FILTER_TYPE || type >= NAVIGATION_TYPE_PERSISTENCE_VALUES.length) {
			String str = getMessage("DataItemNavigationFilter.HasInvalidFilterType.txt", new String[] { type + "" });
			throw new IllegalArgumentException(str);
		} else {
			// No event fires when the type is unchanged.
			if (_navigationFilterType != type) {
				_navigationFilterType = type;

				fireChangeEvent(EVENT_NAVIGATION_FILTER_TYPE_CHANGED);
			}
		}
	}

	/**
	 * Gets the filter type.
	 * 
	 * @see #setNavigationFilterType(int)
	 * @see #PARENT_NAVIGATION_FILTER_TYPE
	 * @see #ANCESTORS_NAVIGATION_FILTER_TYPE
	 * @see #DESCENDANTS_NAVIGATION_FILTER_TYPE
	 * @see #SIBLINGS_NAVIGATION_FILTER_TYPE
	 * @see #CHILDREN_NAVIGATION_FILTER_TYPE
	 * @see #ROOTS_NAVIGATION_FILTER_TYPE
	 * @see #LEAVES_NAVIGATION_FILTER_TYPE
	 * @see #LEVEL_NAVIGATION_FILTER_TYPE
	 * @see #PARENT_LEVEL_NAVIGATION_FILTER_TYPE
	 */
	public int getNavigationFilterType() {
		return _navigationFilterType;
	}

	/**
	 * Sets the name of the DataItem used to navigate around.
	 */
	public void setNavigationMemberName(String navigationName) {
		changeableCheck();

		if (!same(_navigationName, navigationName)) {
			_navigationName = navigationName;

			fireChangeEvent(EVENT_NAVIGATION_MEMBER_NAME_CHANGED);
		}
	}

	/**
	 * Gets the name of the DataItem used to navigate around.
	 */
	public String getNavigationName() {
		return _navigationName;
	}

	/**
	 * Sets the name of the level in the hierarchy this navigation filter is to
	 * use.
	 * 
	 * <p>
	 * Conditionally required by ANCESTORS_NAVIGATION_FILTER_TYPE and
	 * DESCENDANTS_NAVIGATION_FILTER_TYPE.
	 * 
	 * @param levelName
	 *            the new levelName.
	 * @throws IllegalArgumentException
	 *             if the given levelName is null for an ancestors or
	 *             descendants filter.
	 * 
	 * @deprecated Use {@link #setLevel(ExpressionInterface)}.
	 */
	@Deprecated
	public void setLevelName(String levelName) {
		changeableCheck();

		if (!same(_levelName, levelName)) {
			// A null level name is refused only for ancestors and descendants; for other types
			// null is accepted and clears the name.
			if (levelName == null
					&& (_navigationFilterType == ANCESTORS_NAVIGATION_FILTER_TYPE || _navigationFilterType == DESCENDANTS_NAVIGATION_FILTER_TYPE)) {
				String str = getMessage("DataItemNavigationFilter.HasNullLevelName.txt", new Object[] { levelName + "" });
				throw new IllegalArgumentException(str);
			} else {
				_levelName = levelName;

				fireChangeEvent(EVENT_LEVEL_NAME_CHANGED);
			}
		}
	}
	
	/**
	 * Sets the level (hierarchy) where this navigation is to be performed.
	 * @param level Must be a <code>Level</code>; must not be <code>null</code>.
	 */
	public void setLevel(ExpressionInterface level){
	    changeableCheck();
	    
	    // A null argument fails this instanceof test, so null also throws, with no message.
	    if( level instanceof Level ){
	        // No change event is fired for a level change, unlike the other setters.
	        _level = level;
	    }else{
	        throw new IllegalArgumentException();
	    }
	}
	
	/**
	 * Returns the the level (hierarchy) where this navigation is to be performed.
	 */ 
	public ExpressionInterface getLevel(){
	    return _level;
	}

	/**
	 * Gets the name of the level in the hierarchy this navigation is to use.
	 * Required for ANCESTORS_NAVIGATION_FILTER_TYPE and
	 * DESCENDANTS_NAVIGATION_FILTER_TYPE.
	 * 
	 * <p>
	 * The unique name of the level is returned if a level is set; otherwise
	 * the level name, if a navigation name is also set.
	 */
	public String getLevelName() {
		String returnValue = null;
		
		// A set level wins over _levelName; if getUniqueName fails, the error is logged and null
		// is returned rather than falling back to _levelName.
		if( _level != null){
		    if( _level instanceof Level){
			    try{
			        returnValue = ((Level)_level).getUniqueName();
			    }catch(MetadataException e){
			        if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
						_logger.error(e.getLocalizedMessage());
					}
			    }
		    }
		}else if (_navigationName != null && _levelName != null) {
			returnValue = _levelName;
		}
		return returnValue;
	}

	@Override
	@SASScope
	protected String getDefinitionElementName() {
		return "DataItemNavigationFilter";
	}

	/**
	 * Index in this array is the model int value, so order must match the constants exactly: index
	 * 8 is PARENT_LEVEL.
	 */
	private static final String[] NAVIGATION_TYPE_PERSISTENCE_VALUES = { "PARENT", "ANCESTORS", "DESCENDANTS", "SIBLINGS",
			"CHILDREN", "ROOTS", "LEAVES", "LEVEL", "PARENT_LEVEL", };

	private static final int[] NAVIGATION_TYPE_MODEL_INT_VALUES = { PARENT_NAVIGATION_FILTER_TYPE,
			ANCESTORS_NAVIGATION_FILTER_TYPE, DESCENDANTS_NAVIGATION_FILTER_TYPE, SIBLINGS_NAVIGATION_FILTER_TYPE,
			CHILDREN_NAVIGATION_FILTER_TYPE, ROOTS_NAVIGATION_FILTER_TYPE, LEAVES_NAVIGATION_FILTER_TYPE,
			LEVEL_NAVIGATION_FILTER_TYPE, PARENT_LEVEL_NAVIGATION_FILTER_TYPE, };

	private static final MonotonicIntegerToStringMapping navigationTypePersistor = new MonotonicIntegerToStringMapping(
			NAVIGATION_TYPE_PERSISTENCE_VALUES, NAVIGATION_TYPE_MODEL_INT_VALUES);

	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// Parent is the read default, so it is not written; a missing attribute reads back as
		// parent.
		if (_navigationFilterType != PARENT_NAVIGATION_FILTER_TYPE) {
			setAttr(thisElement, "navFilterType", navigationTypePersistor.stringValue(_navigationFilterType));
		}
		setAttr(thisElement, "navName", _navigationName);
		if (_level == null){
			// The level name is written only when no level object is set; with a level set, the
			// level is written instead, under the name consumeRelatedObjects reads.
			if (_levelName != null) {
				setAttr(thisElement, "levelName", _levelName);
			}
		}else{
			writeRelatedObject(_level, thisElement, writingContext, "Level");
		}
	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Replaces _level with whatever was stored under "Level", without the Level type check
		// setLevel does.
		_level = (ExpressionInterface) riHolder.consumeObject("Level");

	}

	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

		// Fields are set directly rather than through setters, so no change events fire and no
		// range check or changeable check runs during reading.
		_navigationFilterType = attrsProvider.consumeIntWrittenAsString("navFilterType",
				navigationTypePersistor, PARENT_NAVIGATION_FILTER_TYPE);
		_navigationName = attrsProvider.consumeAttr("navName");
		_levelName = attrsProvider.consumeAttr("levelName");
		
		
	}



	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		String navigationFilterTypeStr = getAttr(thisElement, "navFilterType");
		_navigationFilterType = navigationTypePersistor.intValue(navigationFilterTypeStr, PARENT_NAVIGATION_FILTER_TYPE);
		_navigationName = getAttr(thisElement, "navName");
		_levelName = getAttr(thisElement, "levelName");
	}

	@SASScope
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		// Ancestors and descendants are unusable only when neither a level name nor a level object
		// is present.
		if ((_navigationFilterType == ANCESTORS_NAVIGATION_FILTER_TYPE || _navigationFilterType == DESCENDANTS_NAVIGATION_FILTER_TYPE)
				&& _levelName == null && _level == null) {
			reasons.add(new Reason(this, 2, 64, "DataItemNavigationFilter.HasNullLevelName.txt",
					new String[] {}));
		}

		if (_navigationName == null) {
			reasons.add(new Reason(this, 2, 65, "DataItemNavigationFilter.HasNullNavigationName.txt",
					new String[] {}));
		}

		// Fields loaded by reading bypass the setter range check, so an out-of-range type is
		// reported here instead.
		if (_navigationFilterType < PARENT_NAVIGATION_FILTER_TYPE || _navigationFilterType >= NAVIGATION_TYPE_PERSISTENCE_VALUES.length) {
			reasons.add(new Reason(this, 2, 66, "DataItemNavigationFilter.HasInvalidFilterType.txt",
					new String[] { _navigationFilterType + "" }));
		}
	}

	@SASScope
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List into) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(into);
		// Only a level that is also a model item is listed as a referenced item.
		if ((_level != null) && (_level instanceof AbstractModelItem)) {
			into.add(_level);
		}
	}

	@SASScope
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		super.replaceDirectReferences(oldObject, newObject);
		if(_level != null) {
			// The replaced value is cast back, so replacing with a non-expression object fails
			// with ClassCastException.
			_level = (ExpressionInterface) replace(_level,oldObject,newObject);
		} 
	}
	
	@SASScope
	public String toString(Locale locale) {
		StringBuffer buffer = new StringBuffer();
		// Shows the stored level name only, not the level object.
		buffer.append("DataItemNavigationFilter(").append(actionTypeMessageFormatter()).append(',').append(
				navigationTypePersistor.stringValue(_navigationFilterType)).append(',').append(_navigationName)
				.append(',').append(_levelName).append(')');
		return buffer.toString();
	}
}
