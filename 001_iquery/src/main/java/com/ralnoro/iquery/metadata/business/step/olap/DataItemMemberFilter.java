package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Filter for an OLAP data item that selects a list or a range of members.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemMemberFilter extends BaseFilter implements BusinessModelResourceReferencer
{
  //-- Events
  /** Event reported when the memberFilterType is changed. Observe using ChangeEventListener */
  public static final String EVENT_MEMBER_FILTER_TYPE_CHANGED = "Member filter type changed";

  /** Event reported when the memberNames are changed. Observe using ChangeEventListener */
  public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

  /** Event reported when the negate attribute is changed. Observe using ChangeEventListener */
  public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";

  //-- Member Fields
  private List _memberNames;
  private int _memberFilterType;
  /** 
   * When false, the default value of this property, the filter is positive. 
   * When true, the generated filter is negated.
   * @see #isNegated()
   * @see #setIsNegated(boolean)
   */
  private boolean _negateThisExpression = false;

  /** 
   * Member filter types: the member names form either a list of members or a range of members.
   *
   * @see #setMemberFilterType(int)
   * @see #getMemberFilterType()
   */
  public final static int LIST_MEMBER_FILTER_TYPE = 0;
  public final static int RANGE_MEMBER_FILTER_TYPE = 1;

  private static final Logger _logger = Logger.getLogger(DataItemMemberFilter.class);

  //----------------------------------------

  /** Constructs a default instance of <code>DataItemMemberFilter</code> */
  public DataItemMemberFilter()
  {
    this(null, LIST_MEMBER_FILTER_TYPE);
  }

  /**
   * Constructs an instance of <code>DataItemMemberFilter</code> using the given memberNames and memberFilterType.
   *
   * @param memberNames List of strings for the list
   * @param memberFilterType memberFilterType for this DataItemMemberFilter
   * @see #setMemberFilterType(int)
   * @see #setMemberNames(List)
   */
  public DataItemMemberFilter(String[] memberNames, int memberFilterType)
  {
    // The type is checked and stored first, so a bad type throws before any member list is built.
    setMemberFilterType(memberFilterType);

    List memberNameList = new ArrayList();

    // A null array gives an empty member list rather than a null one, which later counts as a
    // reason the filter is unusable.
    if (memberNames != null)
    {
      for (int i = 0; i < memberNames.length; i++)
      {
        StringExpression member = new StringExpression();
        member.setText(memberNames[i]);
        // Each name becomes a StringExpression with expression type 3; the same type is used for
        // right-side values in DataItemMemberPropertiesFilter.
        member.setExpressionType(3);

        memberNameList.add(member);
      }
    }

    setMemberNames(memberNameList);
  }

  //----------------------------------------

  /**
   * Sets the member filter type. Either <code>LIST_MEMBER_FILTER_TYPE</code> or <code>RANGE_MEMBER_FILTER_TYPE</code>.
   *
   * @param memberFilterType int value of type
   * @throws IllegalArgumentException if memberFilterType not <code>LIST_MEMBER_FILTER_TYPE</code> or 
   * <code>RANGE_MEMBER_FILTER_TYPE</code>.
   * 
   * @see #fireChangeEvent(String)
   * @see #EVENT_MEMBER_FILTER_TYPE_CHANGED
   */
  public void setMemberFilterType(int memberFilterType)
  {
    // The range check uses the length of TYPE_PERSISTENCE_VALUES, so with two persisted names only
    // 0 and 1 pass. A new filter type needs a persisted name here or the setter rejects it.
    if (memberFilterType < 0 || memberFilterType >= TYPE_PERSISTENCE_VALUES.length)
    {
      String msg = getMessage("DataItemMemberFilterBadFilter.txt");
      _logger.error(msg);
      throw new IllegalArgumentException(msg);
    }
    // Unlike setIsNegated, this fires a change event even when the value is the same.
    _memberFilterType = memberFilterType;

    fireChangeEvent(EVENT_MEMBER_FILTER_TYPE_CHANGED);
  }

  /**
   * Returns the member filter type.
   *
   * @return memberFilterType int value of the type
   */
  public int getMemberFilterType()
  {
    return _memberFilterType;
  }

  /** 
   * See if this expression should be negative or positive. the default is positive.
   * @return <code>true</code> indicates the attribute has been negated from the default.
   * @see #_negateThisExpression
   * @see #setIsNegated(boolean)
   */
  public boolean isNegated()
  {
    return _negateThisExpression;
  }

  /**
   * Set the negation flag for this expression.
   * @param flag <code>true</code> negates the generated filter. 
   * <code>false</code> or leaving this unset, keeps the expression as positive.
   * 
   * @see #fireChangeEvent(String)
   * @see #EVENT_NEGATION_CHANGED
   * @see #_negateThisExpression
   */
  public void setIsNegated(boolean flag)
  {
    if (flag != _negateThisExpression)
    {
      _negateThisExpression = flag;

      fireChangeEvent(EVENT_NEGATION_CHANGED);
    }
  }

  //----------------------------------------

  private static final Class[] VALIDTYPES_MEMBER_NAMES = new Class[]{ StringExpression.class, 
                                                                      ConstantExpressionInterface.class,
                                                                      Prompt.class };

  /** 
   * Set the list of members to be used for the filter. 
   * The input list can be a list of StringExpressions, ConstantExpressionInterfaces or Prompts. 
   *
   * @param memberNames The member names as either <code>StringExpression</code>s, 
   * <code>ConstantExpressionInterface</code>s, or <code>Prompt</code>s.
   * @throws ClassCastException If the list contains an object that is not one of the above. 
   * @see com.ralnoro.iquery.metadata.expr.StringExpression
   * @see com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface
   * @see com.ralnoro.iquery.metadata.business.Prompt
   * @see #VALIDTYPES_MEMBER_NAMES
   * @see #EVENT_MEMBER_NAMES_CHANGED
   */
  @SuppressWarnings("unchecked")
  public void setMemberNames(List memberNames)
  {
    // Types are checked on the caller's list before it is copied, so an invalid element throws and
    // leaves the current members and listeners untouched.
    ensureProperArgumentTypes(memberNames, VALIDTYPES_MEMBER_NAMES);
    memberNames = getDefensiveCopy(memberNames);
    _memberNames = memberNames;
    fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);
  }

  /** 
   * Return the list of members to be used for the filter.
   * @return the list of members to be used for the filter. The member names will be either 
   * <code>StringExpression</code>s, <code>ConstantExpressionInterface</code>s or <code>Prompt</code>s.
   */
  public List getMemberNames()
  {
    // A new list is returned, so callers cannot change the stored members without going through
    // setMemberNames and its change event.
    return ListUtils.newList(_memberNames);
  }

  //-- Interface Implementation

  /**
   * Replaces the references to <code>oldResource</code> with references to <code>newResource</code> in the given
   * <code>model</code>, including descendants.
   * @param oldResource the <code>BusinessModelResource</code> to be removed
   * @param newResource the <code>BusinessModelResource</code> that will take the place of 
   * <code>oldResource</code>
   * @param model the <code>BusinessModel</code> upon which the operation occurs.
   * @see #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)
   */
  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
      throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }

  /**
   * Replaces the references to <code>oldResource</code> with references to <code>newResource</code> in the 
   * member names of this filter.
   * @param oldResource the <code>BusinessModelResource</code> to be removed
   * @param newResource the <code>BusinessModelResource</code> that will take the place of 
   * <code>oldResource</code>
   * @param model the <code>BusinessModel</code> upon which the operation occurs.
   * @param recursive whether the replacement also applies to descendants.
   * @see #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel)
   */
  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
                              BusinessModel model, boolean recursive) throws MetadataException
  {
    if (_memberNames != null)
    {
      // Entries are replaced in place, by index, in the stored list. No change event is fired and
      // the element types are not checked again.
      for (int i = 0; i < _memberNames.size(); i++)
      {
        ExpressionInterface expression = (ExpressionInterface) _memberNames.get(i);

        ExpressionInterface newExp = (ExpressionInterface) Utils.replaceResource(expression, oldResource, 
                                                                                 newResource, model, recursive);
        _memberNames.set(i, newExp);
      }
    }
  }

  //-- Protected Implementation

  /** Return the name of the objects xml element. */
  @Override
  @SASScope
  protected String getDefinitionElementName()
  {
    return "DataItemMemberFilter";
  }

  /**
   * Persisted names of the member filter types.
   * 
   * @see #writeDefinition(Element, WritingContext)
   * @see #valuePersistor
   */
  private static final String[] TYPE_PERSISTENCE_VALUES = { "LIST_MEMBER_FILTER",
                                                            "RANGE_MEMBER_FILTER" };
  /**
   * Must stay in the same order as TYPE_PERSISTENCE_VALUES. Entry i pairs a persisted name with a
   * type, for example 1 with "RANGE_MEMBER_FILTER".
   */
  private static final int[] TYPE_MODEL_INT_VALUES = { LIST_MEMBER_FILTER_TYPE,
                                                       RANGE_MEMBER_FILTER_TYPE };
  
  /**
   * Mapping between the persisted names and the member filter type values.
   * @see #writeDefinition(Element, WritingContext)
   * @see #TYPE_PERSISTENCE_VALUES
   * @see #TYPE_MODEL_INT_VALUES
   */
  private static final MonotonicIntegerToStringMapping valuePersistor = 
    new MonotonicIntegerToStringMapping(TYPE_PERSISTENCE_VALUES, TYPE_MODEL_INT_VALUES);

  /** Write the attributes and related objects for this object. */
  @Override
  @SASScope
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);
    // The last argument is the default, so the attribute can be left out when the filter is not
    // negated.
    setBooleanAttr(thisElement, "negate", _negateThisExpression, false);
    // The list type is the default and is not written, so readers must fall back to
    // LIST_MEMBER_FILTER_TYPE when the attribute is missing.
    if (_memberFilterType != LIST_MEMBER_FILTER_TYPE)
      setAttr(thisElement, "filterMemberType", valuePersistor.stringValue(_memberFilterType));
    writeRelatedObjects(_memberNames, thisElement, writingContext, "MemberFilters");
  }

  /** Consume the attributes for this object. */
  @Override
  @SASScope
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
  {
    super.consumeAttributes(attrsProvider);

    // Fields are assigned directly, not through the setters, so reading fires no change events and
    // skips the range check.
    _negateThisExpression = attrsProvider.consumeBooleanAttr("negate", false);
    _memberFilterType = attrsProvider.consumeIntWrittenAsString("filterMemberType",
                                                                valuePersistor,
                                                                LIST_MEMBER_FILTER_TYPE);
  }

  /**
   * Consume the related objects for this class.
   * @param riHolder <code>RelatedObjectListsHolder</code> holding the related objects.
   */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
  {
    super.consumeRelatedObjects(riHolder);

    _memberNames = riHolder.consumeObjects("MemberFilters");
    // Unlike setMemberNames, the consumed list is stored before its types are checked, so a bad
    // element throws after _memberNames has already been replaced.
    ensureProperArgumentTypes(_memberNames, VALIDTYPES_MEMBER_NAMES);
  }

  /** Reads the definition. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    super.readDefinitionV1(thisElement, readingContext);

    // For version 1.0, the negation attribute has a different name
    _negateThisExpression = getBooleanAttr(thisElement, "NegativeCompoundStep", false);

    String filterTypeStr = getAttr(thisElement, "filterMemberType");
    // A missing attribute falls back to the list type, which matches what writeDefinition leaves
    // out.
    _memberFilterType = valuePersistor.intValue(filterTypeStr, LIST_MEMBER_FILTER_TYPE);

    //-- Read the related items
    _memberNames = v1_readItemListUnderSubelement(thisElement, readingContext, "memberFilterList",
                                                   VALIDTYPES_MEMBER_NAMES);
  }

  /** Accumulate the reasons (only the "<em>Downward reasons</em>") this object is unusable. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void accumulateReasonsItemItselfIsUnusable(List reasons)
  {
    super.accumulateReasonsItemItselfIsUnusable(reasons);

    // Both a null list and an empty list make the filter unusable.
    if (_memberNames == null || _memberNames.size() == 0)
    {
      reasons.add(new Reason(this, 2, 
                             63,
                             "DataItemMemberFilterEmptyMemberNames.txt", new String[0]));
    }
  }

  /** Accumulates all directly referenced objects in the downward definition. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
  {
    if (_memberNames != null)
      intoList.addAll(_memberNames);
  }

  /** Replace a direct object reference with another in the "private" domain. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
    replaceInList(_memberNames, oldObject, newObject);
  }

  /** 
   * Create a clone of this object. The list of member names is cloned as well.
   * @return the new clone of this object. If subclassing, 
   * be sure to cast the return to the appropriate class.
   */ 
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  public Object clone() throws CloneNotSupportedException
  {
    // Goes through setMemberNames so the clone holds its own copied list of cloned expressions and
    // does not share the original's list. This also fires a change event on the clone.
    DataItemMemberFilter clone = (DataItemMemberFilter) super.clone();
    if (_memberNames != null)
      clone.setMemberNames(cloneReferencedExpressionList(_memberNames));

    return clone;
  }

  /**
   * Format a text presentation of this object. 
   * @return a text presentation of this object.
   */
  @SASScope
  public String toString(Locale locale)
  {
    // Negation is passed as 1 or 0 rather than as a boolean.
    MessageFormatter message = getMessageFormatter("DataItemMemberFilter.toString.fmt.txt",
                                       new Object[]{ actionTypeMessageFormatter(), 
                                                     Integer.valueOf(_memberFilterType), 
                                                     Integer.valueOf(_negateThisExpression ? 1 : 0), 
                                                     new ArrayMessageFormatter(0,
                                                       _memberNames == null ? null : _memberNames.toArray()) } );
    return message.getMessage(locale);
  }
}
