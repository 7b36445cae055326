package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents a filter of "N periods, starting at a certain date"
 */
@SASScope("ALL")
@SubjectToChange
public class TimeFilterNPeriodsExpression extends TimeFilterExpression
{
   /** An event mask to notify the value of the date member value has changed */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATE_CHANGED = "The date attribute has changed";
   
   /** The date member that the expression uses */
   private ExpressionInterface _dateMember = null;

   /** The logger */
   private final static Logger _logger = Logger.getLogger(TimeFilterNPeriodsExpression.class);

   /**
    * Constructor
    */
   public TimeFilterNPeriodsExpression()
   {
      super();
   }

   /**
    * Sets the date member for this object. The date member is expected to be a
    * date value.
    * This version takes the date as a string and wraps it in a constant expression.
    * 
    * @param aDate
    *           the string that represents the date member
    * @exception IllegalArgumentException
    *               if date member represents null
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setDateMember(String aDate) throws IllegalArgumentException
   {
      if (aDate != null)
      {
         ConstantExpression consExpr = new ConstantExpression();
         // Expression type 3 is the only type that accumulateReasonsItemItselfIsUnusable accepts
         // without a reason. Every path that builds a date constant uses it.
         consExpr.setExpressionType(3);
         consExpr.setValue(aDate);

         _dateMember = consExpr;
         
         // The date tuple is only fixed when the filter compares against a data item and no member
         // level root is set. In any other case the constant is stored as given.
         ExpressionInterface toCompare = getWhatToCompare();
         if (toCompare instanceof DataItem &&
             getMemberLevelRoot() == null)
         {
           fixDateTuple(toCompare);
         }

         // The event fires only after the date member and its tuple are updated, so listeners see
         // the final value.
         fireChangeEvent(EVENT_DATE_CHANGED);
      }
      else
      {
        String errmsg = 
          IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
        _logger.error(errmsg);
        throw new IllegalArgumentException(errmsg);
      }
      
   }

   /**
    * Sets the date member for this object. The date member is expected to be a
    * date value.
    * 
    * @param aDate
    *           the expression that represents the date member
    * @exception IllegalArgumentException
    *               if date member represents null
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setDate(ExpressionInterface aDate) throws IllegalArgumentException
   {
      if (aDate != null)
      {
        _dateMember = aDate;
        
        // This is the same tuple fix as in setDateMember, applied to any expression, including
        // prompts.
        ExpressionInterface toCompare = getWhatToCompare();
        if (toCompare instanceof DataItem &&
            getMemberLevelRoot() == null)
        {
          fixDateTuple(toCompare);
        }
        
        fireChangeEvent(EVENT_DATE_CHANGED);
      }
      else
      {
        String errmsg = 
          IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
        _logger.error(errmsg);
        throw new IllegalArgumentException(errmsg);
      }

   }

   /**
    * Gets the date member of this object as a string. Returns an empty string
    * if the date member is not a constant expression.
    * 
    * @return The dateMember
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getDateMember()
   {
      String aDate;
      if (_dateMember instanceof ConstantExpression)
      {
        ConstantExpression consExpr = (ConstantExpression) _dateMember;
        aDate = consExpr.getValue();
      }
      else
      {
        // An empty string is also returned when no date member is set. Callers cannot tell "unset"
        // apart from "not a constant".
        aDate = "";
      }
      return aDate;
   }

   /**
    * Gets the date member of this object. The date member is a date value.
    * 
    * @return The dateMember
    */
   @SASScope("ALL")
   @SubjectToChange
   public ExpressionInterface getDate()
   {
      return _dateMember;
   }

   @Override
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(List reasons)
   {
      super.accumulateReasonsItemItselfIsUnusable(reasons);

      // Unresolved items are not checked here, so a missing date member gives no reason while the
      // item is unresolved.
      if (!isUnresolved())
      {
         if (_dateMember == null)
         {
            reasons.add(new Reason(this, 2,
               104, "DataItemTimeFilterNullDateMember.txt",
               new String[]
               {}));
         }
         else
         {
           int expType = _dateMember.getExpressionType();
           // Any date member whose type is not 3 is reported. The message shows the date member,
           // the JDBC type string for 1 and the first type that getJdbcTypes returns for the
           // actual type.
           if (expType != 3)
           {
             // List of type conversions that are allowed for contained expression
             List expTypes = ExpressionUtil.getJdbcTypes(expType);
             Object[] reasonArgs = { _dateMember
                                   , JDBCDataTypeInfo.getJDBCTypeString(1)
                                   , JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0))
             };
             String key = "DataItemTimeFilterBadExpressionType.txt";
             Reason reason = new Reason(this, 2,
                 226, key, reasonArgs);
             reasons.add(reason);
           }
        }
      }

   }

   @Override
   @SASScope
   protected void accumulateReasonsPromptsAreUnusable(List reasons)
   {
      super.accumulateReasonsPromptsAreUnusable(reasons);

      // Non-prompt date members always pass. A prompt passes only if it is valid as an OLAP member
      // prompt.
      boolean okay = !(_dateMember instanceof Prompt)
          || isValidOlapMemberPrompt((Prompt) _dateMember);
      if (!okay)
      {
         Reason reason = new Reason(this, 8,
             225,
             "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
             new Object[]
             {this, _dateMember});
         reasons.add(reason);
      }

   }

   @Override
   @SASScope
   public Object clone() throws CloneNotSupportedException
   {
      TimeFilterNPeriodsExpression cloned = (TimeFilterNPeriodsExpression) super.clone();
      // clone dateMember
     cloned._dateMember = cloneReferencedExpression(_dateMember);

     return cloned;
   }

   @Override
   @SASScope
   public String toString()
   {
      String result = null;
      try
      {
         result = StringExpressionUtil.getInstance().getReadableText(this);
      }
      catch (MetadataException me)
      {
         // This is the fallback text when readable text cannot be built, so toString never throws.
         result = "(Date Member: " + _dateMember + ")";
         if (_logger.isDebugEnabled())
         {
           _logger.debug("Exception getting readable text for TimeFilterNPeriodsExpression", me);
         }
      }

      return result;
   }

   @Override
   @SASScope
   protected String getDefinitionElementName()
   {
      // note the inconsistency between tagname and class name exists in the metadata
      return "TimeNPeriodsFilterExpr";
   }

   @Override
   @SASScope
   protected void writeDefinition(Element thisElement,
      WritingContext writingContext) throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);

      // The date member is written only as the related "DateMember" object. It is never written as
      // the "timeDateMember" attribute that consumeAttributes and readDefinitionV1 accept.
      writeRelatedObject(_dateMember, thisElement, writingContext,
          "DateMember");
   }

   @Override
   @SASScope
   public void consumeAttributes(AttributesProvider attrsProvider)
      throws SAXException
   {
      super.consumeAttributes(attrsProvider);

      // This older attribute form is turned into a type 3 constant. A "DateMember" related object
      // read later in consumeRelatedObjects replaces it.
      String aDate = attrsProvider.consumeAttr("timeDateMember");

      if (aDate != null)
      {
        ConstantExpression consExpr = new ConstantExpression();
        consExpr.setExpressionType(3);
        consExpr.setValue(aDate);
        
        _dateMember = consExpr;
      }
   }

   @Override
   @SASScope
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException
   {
      super.consumeRelatedObjects(riHolder);

      Object relatedObj = riHolder.consumeObject("DateMember");
      if (relatedObj != null)
      {
         // A missing related object leaves any date member taken from the attribute untouched.
         _dateMember = (ExpressionInterface)relatedObj;
      }
   }

   @Override
   @SASScope
   protected void readDefinitionV1(Element thisElement,
                        ReadingContext readingContext)
      throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);
      String aDate = getAttr(thisElement, "timeDateMember");

      if (aDate != null)
      {
        ConstantExpression consExpr = new ConstantExpression();
        consExpr.setExpressionType(3);
        consExpr.setValue(aDate);
        
        _dateMember = consExpr;
      }

   }
   
   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
       List intoList)
   {
     super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
     // Only model items are reported as referenced. Constant dates add nothing to the list.
     if (_dateMember instanceof AbstractModelItem)
       intoList.add(_dateMember);
   }
   
   @Override
   @SASScope
   protected void replaceDirectReferences(Object oldObject, Object newObject)
   {
      super.replaceDirectReferences(oldObject, newObject);
      
      // replace returns either the new object or the current date member, which is then cast to
      // ExpressionInterface.
      this._dateMember = (ExpressionInterface) replace(_dateMember, oldObject, newObject);
   }
   
   /**
    * This version is called during a replaceResourceReferences call.  Otherwise
    * it behaves like the normal replaceDirectReferences method.
    * 
    * TimeFilterNPeriodsExpression overrides this to replace the hierarchy in the date member.
  */
 @Override
 @SASScope
 protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
 {
   // An unresolved physical resource as the replacement stops all replacement here, including the
   // superclass step at the end.
   if (newObject instanceof PhysicalResource && ((PhysicalResource)newObject).isUnresolved() )
     return;
     
    ExpressionInterface whatToCompare = getWhatToCompare();
    // see if the hierarchy for data items must be translated
    if (whatToCompare instanceof DataItem)
    {
     ExpressionInterface hierarchyOfDataItem = ((DataItem)whatToCompare).getExpression();
     if ((hierarchyOfDataItem instanceof OMAHierarchy))
     {
       OMAHierarchy hierarchy = (OMAHierarchy) hierarchyOfDataItem;
       // If the data item's hierarchy is unresolved, nothing is replaced and the superclass is not
       // called, so the old references stay in place.
       if (hierarchy.isUnresolved())
       {
         _logger.error("Hierarchy is not resolved, string in filter can not be replaced");
         return;
       }
     }
    }
    // "this" iterated over with new object is replaceable.. yes check across duplicate hierarchies 
    if ( BusinessQueryOLAPUtil.shouldReplaceStringInFilter(whatToCompare,newObject) &&     
         // the persistence path replacement is always possible, does not mean any data compatibility, so it does not qualify 
         !BusinessQueryOLAPUtil.isPersistencePath(oldObject,newObject) &&
        _dateMember instanceof ConstantExpression)
    {
      // Never false here: the instanceof test in the enclosing condition already rules out a null
      // date member.
      if (_dateMember != null)
      {
        ExpressionInterface prevdate = _dateMember; 
        
        // The date member is only rewritten when it is a ConstantExpression. A prompt or other
        // expression keeps its reference and is left to the superclass replacement below.
        BusinessQueryOLAPUtil.replaceHierarchyInFilter(_dateMember, whatToCompare, newObject);
        MDXGenerationUtil.applyDebugStatement("Date member replaced from " + prevdate.toString() + " to " 
            + _dateMember.toString(), this.getClass());
      }
    }
     
   // This runs after the date string is rewritten, so other references are replaced only once the
   // date member has been translated.
   super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
 
 }
}
