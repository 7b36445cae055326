/*
 * A compound business filter that joins a left and a right filter item with a relation type, can
 * be negated, and holds its own list of filter cascades. Prompt, data item, cascade and subquery
 * lookups collect results from both operands, and getExpression builds a fresh
 * CompoundConditionalExpression from the same state on each call. The setters and replaceResource
 * call changeableCheck before they change anything. State is written by writeDefinition and read
 * back either by consumeAttributes followed by consumeRelatedObjects, or by readDefinitionV1 for
 * the older layout. accumulateReasonsItemItselfIsUnusable checks which combinations of operands
 * and relation type are allowed.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CompoundFilterImpl
   extends AbstractLocalizableBusinessModelObject
   implements CompoundFilter, FolderItem
{
   /**
    * Either operand may be null; the allowed combinations with _relationType are enforced only
    * when usability reasons are gathered, not by the setters.
    */
   private FilterItem               _left               = null;
   private ConditionalRelationType  _relationType       = null;
   private FilterItem               _right              = null;
   private boolean                  _negate             = false;
   /**
    * Null means no cascades of this filter's own. setCascades stores the list it is given rather
    * than a copy, so replaceResource and replaceDirectReferences change that same list.
    */
   private List                     _filterCascades     = null;

   public CompoundFilterImpl()
   {
      super();
   }

   CompoundFilterImpl(AbstractBusinessModel businessModel)
   {
      super(businessModel);
   }

   protected String getDefaultIDPrefix()
   {
      return "CFI_";
   }

   public void replaceResource(BusinessModelResource oldItem,
      BusinessModelResource newItem, BusinessModel bqModel)
      throws MetadataException
   {
      // Uses testUsability = true.
      replaceResource(oldItem,newItem,bqModel,true);
   }

   public void replaceResource(BusinessModelResource oldItem,
      BusinessModelResource newItem, BusinessModel bqModel,
      boolean testUsability) throws MetadataException
   {
      // The check comes before the argument checks and replacements, so a filter that may not be
      // changed is left exactly as it was.
      changeableCheck();
      Utils.ensureNonNullArgument(oldItem);
      Utils.ensureNonNullArgument(newItem);

      // The cast throws ClassCastException if the replacement returned for an operand is not a
      // FilterItem.
      _left = (FilterItem)Utils.replaceResource(_left,oldItem,newItem,bqModel,testUsability);
      _right = (FilterItem)Utils.replaceResource(_right,oldItem,newItem,bqModel,testUsability);
      if ( null != _filterCascades )
      {
         for (int i=0; i < _filterCascades.size(); i++)
         {
            FilterCascadeInterface filterCascade = (FilterCascadeInterface)_filterCascades.get(i);
            FilterCascadeInterface newFilterCascade = (FilterCascadeInterface)Utils.replaceResource(filterCascade,oldItem,newItem,bqModel,testUsability);
            // Each cascade is replaced at its own index, so the list keeps its order and size.
            _filterCascades.set(i, newFilterCascade);
         }
      }
   }

   // method descriptions:  see CompoundFilter

   public ConditionalRelationType getRelationType()
   {
      return _relationType;
   }

   public void setRelationType(ConditionalRelationType inRelationType)
   {
      changeableCheck();
      _relationType = inRelationType;
   }

   public void setLeftFilter(FilterItem lhs)
   {
      changeableCheck();
      _left = lhs;
   }

   public FilterItem getLeftFilter()
   {
      return _left;
   }

   public void setRightFilter(FilterItem rhs)
   {
      changeableCheck();
      _right = rhs;
   }

   public FilterItem getRightFilter()
   {
      return _right;
   }

   public boolean isNegated()
   {
      return _negate;
   }

   public void setIsNegated(boolean inNegated)
   {
      changeableCheck();
      _negate = inNegated;
   }

   public void setCascades(List filterCascades)
   {
      changeableCheck();
      if (null != filterCascades)
      {
         // Element types are checked only for a non-null list; passing null clears the cascades.
         ensureProperArgumentTypes(filterCascades, new Class[] { FilterCascadeInterface.class });
      }
      _filterCascades = filterCascades;
   }

   public List getCascades(boolean canWalkRelationshipChain)
   {
      // A new list is built on each call, so callers can change it without touching this filter's
      // state.
      List result = new ArrayList();

      if (_filterCascades != null)
      {
         // This filter's own cascades come first; the left operand's and then the right operand's
         // are added only when walking is allowed, and the flag is passed down so nested compound
         // filters walk the same way.
         Utils.addButNoDuplicates(result, _filterCascades);
      }

      if (canWalkRelationshipChain)
      {
         if (_left != null)
         {
            Utils.addButNoDuplicates(result, _left.getCascades(canWalkRelationshipChain));
         }
         if (_right != null)
         {
            Utils.addButNoDuplicates(result, _right.getCascades(canWalkRelationshipChain));
         }
      }

      return result;
   }

   public List getPrompts(int whatToGet)
   {
      // This filter contributes no prompts of its own; only the operands' prompts are collected,
      // left first, and a null operand is skipped.
      List out = new ArrayList();
      if ( _left != null )
         Utils.addButNoDuplicates(out,_left.getPrompts(whatToGet));
      if ( _right != null )
         Utils.addButNoDuplicates(out,_right.getPrompts(whatToGet));
      return out;
   }

   public List getDataItems(int whatToGet)
   {
      List out = new ArrayList();
      if ( _left != null )
         Utils.addButNoDuplicates(out,_left.getDataItems(whatToGet));
      if ( _right != null )
         Utils.addButNoDuplicates(out,_right.getDataItems(whatToGet));
      return out;
   }

   public ExpressionInterface getExpression()
   {
      // Operand expressions are produced recursively, so a nested compound filter becomes a nested
      // compound expression. A null operand leaves that side of the expression unset.
      CompoundConditionalExpression condExpr = new CompoundConditionalExpression();
      condExpr.setRelationType(_relationType);
      condExpr.setIsNegated(_negate);
      if ( null != _left )
         condExpr.setLeftExpression(_left.getExpression());
      if ( null != _right )
         condExpr.setRightExpression(_right.getExpression());
      if ( null != _filterCascades )
         condExpr.setCascades(_filterCascades);
      return condExpr;
   }

   public void setExpression(ExpressionInterface source) throws MetadataException
   {
      // Always fails, so a compound filter cannot be rebuilt from an expression; its parts must be
      // set through the setters.
      throw new MetadataException(getMessageFormatter("CompoundFilterImplBadClass.txt"));
   }

   protected String getDefinitionElementName()
   {
      return "CompoundFilter";
   }

   protected void writeDefinition(Element parent, WritingContext writingContext) throws MetadataException
   {
      super.writeDefinition(parent, writingContext);
      // The NOXML values below are passed as defaults, which consumeAttributes also uses, so a
      // filter that is not negated or has no operator reads back as false and null.
      setBooleanAttr(parent,"negate",_negate,NOXML_NEGATE);
      setEnumAttr(parent,"operator",_relationType,NOXML_CONDITION);
      writeRelatedObject(_left,parent,writingContext,"LeftFilter");
      writeRelatedObject(_right,parent,writingContext,"RightFilter");
      writeRelatedObjects(_filterCascades,parent,writingContext,"FilterCascades");
   }

   private static final boolean NOXML_NEGATE = false;   // false, means "don't persist the
                                                        // 'negate' attr in XML if this
                                                        // attribute's value if 'false'"
   private static final ConditionalRelationType NOXML_CONDITION = null;

   public void consumeAttributes(AttributesProvider attrsProvider)
      throws SAXException
   {
      super.consumeAttributes(attrsProvider);
      // An attribute missing from the XML yields the same default that writeDefinition left out,
      // so the write and read round-trip matches.
      _negate = attrsProvider.consumeBooleanAttr("negate",NOXML_NEGATE);
      _relationType = ConditionalRelationType.consumeValue(attrsProvider,"operator",NOXML_CONDITION);
   }

   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException
   {
      super.consumeRelatedObjects(riHolder);
      // The element names must match those used in writeDefinition, or the operands and cascades
      // are read back as whatever consumeObject returns for a missing name.
      _left = (FilterItem)riHolder.consumeObject("LeftFilter");
      _right = (FilterItem)riHolder.consumeObject("RightFilter");
      _filterCascades = riHolder.consumeObjects("FilterCascades", FilterCascadeInterface.class);
   }

   /**
    * Limits what readDefinitionV1 accepts under LeftFilter and RightFilter to FilterItem objects.
    */
   private static final Class[] VALID_FILTER_TYPES = new Class[] { FilterItem.class };
   protected void readDefinitionV1(Element managedElement,
                                   ReadingContext readingContext)
      throws MetadataException
   {
      super.readDefinitionV1(managedElement, readingContext);

      // The older layout uses the attribute names "neg" and "op" and stores no cascades, so
      // _filterCascades is left unchanged here.
      _negate = getBooleanAttr(managedElement,"neg",false);
      _relationType = ConditionalRelationType.fromPersistentForm(getAttr(managedElement,"op"));
      _left = (FilterItem)v1_readItemUnderSubelement(managedElement, readingContext, "LeftFilter",VALID_FILTER_TYPES);
      _right = (FilterItem)v1_readItemUnderSubelement(managedElement, readingContext, "RightFilter",VALID_FILTER_TYPES);
   }

   public Object clone()
      throws CloneNotSupportedException
   {
      CompoundFilterImpl result = (CompoundFilterImpl)super.clone();

      // Clone the Filter iff it isn't visible to the user.  We want to have the
      // "front end" of this Filter in the clone refer to the same underlying
      // Filter-like objects as they do in the original, but we do want to clone the
      // "hidden" underlying Filter-like objects (in the same "clone" that we clone
      // the Filter(s)-like object everyone else sees).
      FilterItem left = getLeftFilter();
      if (left != null && left.isHidden())
      {
         result._left = (FilterItem)left.clone();
      }
      FilterItem right = getRightFilter();
      if (right != null && right.isHidden())
      {
         result._right = (FilterItem)right.clone();
      }

      // A separate list is needed because replaceResource sets elements in place, so with a shared
      // list a replacement made in the clone would also change the original's cascades.
      if (_filterCascades != null)
      {
      // the clone gets its own list holding the same cascades
         result._filterCascades = new ArrayList(_filterCascades);
      }

      return result;
   }

   protected void accumulateReasonsItemItselfIsUnusable(List into_Reason)
   {
      super.accumulateReasonsItemItselfIsUnusable(into_Reason);

      // Checks run only for a resolved filter. Both operands set with no relation type is
      // reported, as is a relation type with one or both operands missing, and so is no operand
      // with no relation type. A single operand with a null relation type is accepted, for example
      // left = F1, right = null, relation = null produces no reason.
      if (!isUnresolved())
      {
         String specifiedProblem = null;
         if ((_left != null) && (_right != null))
         {
            if (_relationType == null)
            {
               specifiedProblem = "CompoundFilterImplRelationTypeNull.fmt.txt";
            }
         }
         else
         {
            if (_relationType != null)
            {
               specifiedProblem = "CompoundFilterImplRelationTypeNotNull.fmt.txt";
            }
            else
            {
               if ((_left == null) && (_right == null))
               {
                  specifiedProblem = "CompoundFilterImplRelationOperandNull.fmt.txt";
               }
            }
         }
         if (specifiedProblem != null)
         {
            // The filter's identity string is the only argument passed for the message.
            Reason reason
               = new Reason(this,2,4,
                    specifiedProblem,new String[] { getIdentityString() });
            into_Reason.add(reason);
         }
      }
   }

   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoMutableList)
   {
      // Only the direct references are added, left, right and then each cascade; unlike
      // getCascades this does not descend into the operands.
      if (_left != null)
      {
         intoMutableList.add(_left);
      }
      if (_right != null)
      {
         intoMutableList.add(_right);
      }
      if (_filterCascades != null)
      {
         intoMutableList.addAll(_filterCascades);
      }

   }

   protected void replaceDirectReferences(Object oldRef, Object newRef)
   {
      // The cascade list is updated in place, so a list passed to setCascades sees the change.
      _left = (FilterItem)replace(_left, oldRef, newRef);
      _right = (FilterItem)replace(_right,oldRef, newRef);
      replaceInList(_filterCascades,oldRef,newRef);
   }

   boolean isBasedOn(BusinessQuery query)
   {
      // True if either operand is based on the query; cascades are not considered. Each non-null
      // operand is cast to AbstractBusinessModelObject, which throws ClassCastException for any
      // other type.
      return ( ( _left != null
                 && ( (AbstractBusinessModelObject)_left ).isBasedOn( query ) )
               || ( _right != null
                      && ( (AbstractBusinessModelObject)_right ).isBasedOn( query ) )
             );
   }

   public List getImmediateSubqueries()
   {
      IdentityList out = new IdentityList(1); // there shouldn't be more than one
      // Left operand's subqueries come before the right's.
      addImmediateSubqueriesFor(_left, out);
      addImmediateSubqueriesFor(_right, out);
      return out.toList();
   }

   private void addImmediateSubqueriesFor(Object obj, IdentityList to)
   {
      // Only FilterItemImpl and CompoundFilterImpl operands add subqueries; null or any other type
      // adds none, and a nested compound filter recurses through its own operands.
      if (obj instanceof FilterItemImpl)
      {
         to.addAll(((FilterItemImpl)obj).getImmediateSubqueries());
      }
      else if (obj instanceof CompoundFilterImpl)
      {
         to.addAll(((CompoundFilterImpl)obj).getImmediateSubqueries());
      }
   }

   public void copyFrom(Object other) throws MetadataException
   {
      _copyFrom(other);
   }

   // Localization methods
   public PropertyList getLocalizableProperties(Locale locale) throws MetadataException
   {
   	return super.newLocalizableProperties(locale, this);
   }
   public void setLocalizableProperties(Locale locale, PropertyMap newLocalizableProperties) throws MetadataException
   {
      super.setLocalizableProperties(locale, this, newLocalizableProperties);
   }
   public String getLocalizationPrependKey()
   {
      return "FilterItems";
   }
}
