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
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <code>DataItemMemberPropertiesFilter</code> provides a filter for an OLAP data item. This filter specifies one
 * of the members property names, a comparison operator (such as "greater than", "is equal to", ...) and a
 * right side expression. The right side expression may be a constant, such as a string value. 
 * This allows one to specify expressions such as ...<br/>
 * <code>Cube.[country].[pop] &gt; 100000</code>.<br/>
 * or<br/>
 * <code>Cube.[year] = '1991'</code>.<br/>
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemMemberPropertiesFilter extends BaseFilter implements BusinessModelResourceReferencer
{
  //Member variables
  private String _memberPropertyName;
  private ComparisonOperator _operator;
  private List _rightExpressionList; // StringExpressions, ConstantExpressionInterfaces or Prompts
  private static final Logger _logger = Logger.getLogger(DataItemMemberPropertiesFilter.class);
  
  //>>-- EVENTS

  /** Event reported when fireChangeEvent() is called, in a setter method. */
  public static final String EVENT_MEMBER_PROPERTY_NAME_CHANGED = "Member property name changed";

  /** Event reported when fireChangeEvent() is called, in a setter method. */
  public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

  /** Event reported when fireChangeEvent() is called, in a setter method. */
  public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";



  /** Default Constructor */
  public DataItemMemberPropertiesFilter()
  {
      super();
  }

  public DataItemMemberPropertiesFilter(String memberPropertyName, 
                                        ComparisonOperator operator,
                                        Object value)
  {
    super();

    // This goes through the Expression alias, which only forwards to setMemberPropertyName.
    setMemberPropertyNameExpression(memberPropertyName);
    // Throws on a null operator before the right side is set.
    setOperator(operator);

    List rightExpression = ListUtils.newList();

    // A null value leaves the right side empty, which later counts as a reason the filter is
    // unusable. Any other value is stored as its toString() text.
    if (value != null)
    {
      StringExpression valueExpression = new StringExpression();
      valueExpression.setText(value.toString());
      valueExpression.setExpressionType(3);
      rightExpression.add(valueExpression);
    }

    setRightExpression(rightExpression);
  }

  //public + protected methods:
  
  /**
   * Set the name of the property whose value is to be compared with another value 
   * using the specified filter operation.
   * @param nameOfProperty name of the property to compare. 
   */
  public void setMemberPropertyName(String nameOfProperty)
  {
    _memberPropertyName = nameOfProperty;
    fireChangeEvent(EVENT_MEMBER_PROPERTY_NAME_CHANGED);
  }

  /**
   * Set the name of the property whose value is to be compared with another value 
   * using the specified filter operation.
   * @param nameOfProperty name of the property to compare. 
   * @see #setMemberPropertyName(String)
   */
  public void setMemberPropertyNameExpression(String nameOfProperty)
  {
      setMemberPropertyName(nameOfProperty);
  }

  /**
   * Retrieve the name of property whose value is to be compared with another value
   * using the specified filter operation.
   * @return name of the property whose value is to be compared with another value
   * using the specified filter operation.  
   */
  public String getMemberPropertyName()
  {
    return _memberPropertyName;
  }

  /**
   * Retrieve the name of property whose value is to be compared with another value
   * using the specified filter operation.  
   * @return name of the property whose value is to be compared with another value
   * using the specified filter operation.
   * @see #getMemberPropertyName()
   */
  public String getmemberPropertyNameExpression()
  {
      return getMemberPropertyName();
  }

  /**
   * Set the <code>ComparisonOperator</code> to be used for the filter.
   * @param operator the <code>ComparisonOperator</code> to use.
   * @throws IllegalArgumentException if passed operator is null.
   * @see com.ralnoro.iquery.metadata.expr.ComparisonOperator
   */
  public void setOperator(ComparisonOperator operator)
  {
    // Null is rejected here, but readDefinitionV1 and consumeAttributes assign _operator directly,
    // so a loaded filter can still hold a null operator.
    if (operator == null)
    {
      String errorMsg = getMessage("DataItemMemberPropertiesFilterBadOperator.txt");
      _logger.error(errorMsg);
      throw new IllegalArgumentException(errorMsg);
    }
    _operator = operator;
    fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
  }

  /** 
   * Return the <code>ComparisonOperator</code> to be used for the filter.
   * @return the <code>ComparisonOperator</code> to be used for the filter.
   * @see com.ralnoro.iquery.metadata.expr.ComparisonOperator
   */
  public ComparisonOperator getOperator()
  {
    return _operator;
  }

  private static final Class[] VALID_RIGHT_EXPRESSIONS =
                                      { StringExpression.class, 
                                        ConstantExpressionInterface.class,
                                        Prompt.class };

  /** 
   * Set a constant value as the right side of the filter.
   *
   * @param values the values -- either a <code>StringExpression</code> (that should only contain a value or 
   * and evaluated expression), a <code>ConstantExpressionInterface</code>, or a <code>Prompt</code>. 
   * @throws ClassCastException If the list contains an object that is not one of the above. 
   * @see com.ralnoro.iquery.metadata.expr.StringExpression
   * @see com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface
   * @see com.ralnoro.iquery.metadata.business.Prompt
   */
  @SuppressWarnings("unchecked")
  public void setRightExpression(List values)
  {
    // Keep a private copy of the caller's list
    values = getDefensiveCopy(values);

    // Here the list is copied before its types are checked, the opposite order from
    // DataItemMemberFilter.setMemberNames. Either way, a bad element throws before the field is
    // replaced.
    ensureProperArgumentTypes(values, VALID_RIGHT_EXPRESSIONS);

    _rightExpressionList = values;

    fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
  }

  /** 
   * Return the the right side of the filter, the right hand side expression for the filter. 
   * @return the right side of the filter, the right hand side expression for the filter. 
   */
  public List getRightExpression()
  {
    // A new list is returned, so callers cannot change the stored right side without going through
    // setRightExpression.
    return ListUtils.newList(_rightExpressionList);
  }
  
  /** 
   * Accumulate the reasons (only the "<em>Downward reasons</em>") this object is unusable. 
   * @param reasons the List of reasons this object is unusable.
   */
  @Override
  @SASScope
  protected void accumulateReasonsItemItselfIsUnusable(List reasons)
  {
    super.accumulateReasonsItemItselfIsUnusable(reasons);  //-- call super implementation

    // Both a null list and an empty list make the filter unusable.
    if ((null == _rightExpressionList) || (_rightExpressionList.size() == 0))
    {
      reasons.add(new Reason(this, 2,
                             95,
                             "DataItemMemberPropertiesFilterEmptyRight.txt", 
                             new String[0]));
    }
  }

  /**
   * Replaces the references to the passed in <code>oldResource</code> with references to 
   * the passed in <code>newResource</code> in the given <code>model</code>, including descendants. 
   * @param oldResource the <code>BusinessModelResource</code> to be removed
   * @param newResource the <code>BusinessModelResource</code> that will take the place of 
   *        the passed in <code>oldResource</code>
   * @param model the <code>BusinessModel</code> upon which the operation occurs.
   * @see #replaceResource(BusinessModelResource,BusinessModelResource,BusinessModel,boolean)
   */
  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
                              BusinessModel model) throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }


  /**
   * Replaces the references to the passed in <code>oldResource</code> with references to 
   * the passed in <code>newResource</code> in the right side expressions of this filter. 
   * @param oldResource the <code>BusinessModelResource</code> to be removed
   * @param newResource the <code>BusinessModelResource</code> that will take the place of 
   *        the passed in <code>oldResource</code>
   * @param model the <code>BusinessModel</code> upon which the operation occurs.
   * @param recursive whether the replacement also applies to descendants.
   * @see #replaceResource(BusinessModelResource,BusinessModelResource,BusinessModel)
   */
  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
                              BusinessModel model, boolean recursive) throws MetadataException
  {
    if (_rightExpressionList != null)
    {
      for (int i = 0; i < _rightExpressionList.size(); i++)
      {
        ExpressionInterface expression = (ExpressionInterface) _rightExpressionList.get(i);

        ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, 
                                                            model, recursive);
        // Entries are replaced in place, by index, with no change event.
        _rightExpressionList.set(i, newExp);
      }
    }
  }


  /** Return the name of the objects xml element. */
  @Override
  @SASScope
  protected String getDefinitionElementName()
  {
    return "DataItemMemberPropertiesFilter";
  }

  /** Write the attributes and related objects for this object. */
  @Override
  @SASScope
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);

    // Write Simple Attributes
    setEnumAttr(thisElement, "operator", _operator);
    setAttr(thisElement, "memberPropertyName", _memberPropertyName);

    // Write related objects
    writeRelatedObjects(_rightExpressionList, thisElement, writingContext, "RightExprs");
  }

  /** Consume the attributes for this object. */
  @Override
  @SASScope
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
  {
    super.consumeAttributes(attrsProvider);

    // Parse in attributes
    _operator = ComparisonOperator.consumeValue(attrsProvider, "operator", null);
    // Assigned directly, so loading fires no change events and the operator null check does not
    // apply.
    _memberPropertyName = attrsProvider.consumeAttr("memberPropertyName");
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

    _rightExpressionList = riHolder.consumeObjects("RightExprs");

    // The list is already stored when this check throws.
    if (!objectsAreOfTypes(_rightExpressionList, VALID_RIGHT_EXPRESSIONS))
      throw new ClassCastException("Invalid expression type used within DataItemMemberPropertiesFilter " +
                                   "expression list.");
  }

  /**
   * Reads the definition.
   */
  @Override
  @SASScope
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    super.readDefinitionV1(thisElement, readingContext);

    //-- read in Simple Attributes
    _operator = ComparisonOperator.fromPersistentForm(getAttr(thisElement, "operator"));
    _memberPropertyName = getAttr(thisElement, "memberPropertyName");

    //-- Read the related items
    _rightExpressionList = v1_readItemListUnderSubelement(thisElement, readingContext, "RightFilterExprList",
                                                          VALID_RIGHT_EXPRESSIONS);
  }

  /** Accumulates all directly referenced objects in the downward definition. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
  {
    if (_rightExpressionList != null)
      intoList.addAll(_rightExpressionList);
  }

  /** Replace a direct object reference with another in the "private" domain. */
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
    replaceInList(_rightExpressionList, oldObject, newObject);
  }

  /** 
   * Create a clone of this object. The list of right side expressions is cloned as well.
   * @return the new clone of this object. If subclassing, 
   * be sure to cast the return to the appropriate class.
   */ 
  @Override
  @SuppressWarnings("unchecked")
  @SASScope
  public Object clone() throws CloneNotSupportedException
  {
    DataItemMemberPropertiesFilter clone = (DataItemMemberPropertiesFilter) super.clone();

    // Goes through setRightExpression so the clone holds its own list of cloned expressions.
    if (_rightExpressionList != null)
      clone.setRightExpression(cloneReferencedExpressionList(_rightExpressionList));
    
    return clone;
  }
  
  /**
   * Format a text presentation of this object. 
   * @return a text presentation of this object.
   */
  @SASScope
  public String toString(Locale locale)
  {
    MessageFormatter message = getMessageFormatter("DataItemMemberPropertiesFilter.toString.fmt.txt",
                                       new Object[]{ actionTypeMessageFormatter(), 
                                                     _memberPropertyName, 
                                                     _operator, 
                                                     new ArrayMessageFormatter(0, 
                                                       _rightExpressionList == null ? 
                                                       null : _rightExpressionList.toArray()) });
    return message.getMessage(locale); 
  }  
}
