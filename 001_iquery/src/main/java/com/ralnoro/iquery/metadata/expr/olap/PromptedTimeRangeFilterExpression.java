/*
 * Defines a time-range filter whose range comes from a single prompt object rather than fixed
 * values. The prompt is set through the constructor or setter, which reject null and fire a change
 * event, or restored while reading. It then flows through each persistence and reference hook: it
 * is written as the related object "RangePrompt", read back under the same key, reported to
 * reference walks, swapped on replacement and cloned through cloneReferencedExpression. Validation
 * runs in two hooks, one on the prompt's expression type and one on whether it is a range prompt
 * with an OLAP member name definition.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope
public class PromptedTimeRangeFilterExpression extends AbstractTimeRangeFilterExpression {

   /**
    * Event name passed to fireChangeEvent whenever setRangePrompt stores a new prompt.
    */
   public static final String EVENT_RANGE_PROMPT_MEMBER_CHANGED = "The range prompt attribute has changed";

   /**
    * Stays null after the no-argument constructor until setRangePrompt or consumeRelatedObjects
    * assigns it; the unusable-reason hook reports a null prompt as a reason.
    */
   private Prompt _rangePrompt = null;

   private static final org.apache.log4j.Logger _logger = 
         org.apache.log4j.Logger.getLogger( PromptedTimeRangeFilterExpression.class );

   public PromptedTimeRangeFilterExpression() {}

   public PromptedTimeRangeFilterExpression(Prompt rangePrompt)
   {
      setRangePrompt(rangePrompt);
   }

   public void setRangePrompt(Prompt rangePrompt)
         throws IllegalArgumentException
   {
      // A null prompt is logged and rejected, so a prompt already held is kept unchanged.
      if ( rangePrompt != null) {
         _rangePrompt = rangePrompt;
         // The event fires only after the field is updated, so listeners see the new prompt.
         fireChangeEvent(EVENT_RANGE_PROMPT_MEMBER_CHANGED);
      }
      else {
         String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
         _logger.error(errmsg);
         throw new IllegalArgumentException(errmsg);
      }
   }

   public Prompt getRangePrompt()
   {
      return _rangePrompt;
   }

   @Override
   protected String getDefinitionElementName() { return "PromptedTimeRangeFilterExpr"; }

   @Override
   public String toString() {
      String result = null;
      try {
         result = StringExpressionUtil.getInstance().getReadableText(this);
      }
      catch ( MetadataException me ) {
         // Fallback text when readable-text generation fails; the failure is logged only at debug
         // level.
         result = "PromptedTimeRangeFilterExpression(Prompt=" + _rangePrompt + ")";
         _logger.debug("Exception getting readable text for PromptedTimeRangeFilterExpression", me);
      }
      return result;
   }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PromptedTimeRangeFilterExpression clone = 
             (PromptedTimeRangeFilterExpression) super.clone();

        // Replaces the prompt reference that super.clone carried over with the result of
        // cloneReferencedExpression.
        clone._rangePrompt = (Prompt) cloneReferencedExpression(_rangePrompt);

        return clone;
    }

   //------------------------------------------

   /**
    * Writes the superclass definition, then the range prompt as a related object.
    * @param thisElement the element to write into
    * @param writingContext the writing context
    * @exception  MetadataException if writing fails
    */
   @Override
   protected void writeDefinition(Element thisElement,
                                  WritingContext writingContext)
      throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);

      // The "RangePrompt" key must match the one consumed in consumeRelatedObjects, or a written
      // definition will not read its prompt back.
      writeRelatedObject(_rangePrompt, thisElement, writingContext, "RangePrompt");
   }

   @Override
   public void consumeRelatedObjects( RelatedObjectListsHolder riHolder ) throws SAXException {
      super.consumeRelatedObjects(riHolder);
      // Assigns the field directly, so a restored prompt bypasses the null check and the change
      // event in setRangePrompt.
      _rangePrompt = (Prompt) riHolder.consumeObject("RangePrompt");
   }

   @Override
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList ) {
      super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
      // Appended after the superclass items so reference walks reach the prompt as well.
      intoList.add(_rangePrompt);
   }

   @Override
   protected void replaceDirectReferences( Object oldObject, Object newObject ) {
      super.replaceDirectReferences( oldObject, newObject );
      // Like consumeRelatedObjects, this assigns the field without firing the change event.
      _rangePrompt = (Prompt) replace(_rangePrompt, oldObject, newObject);
   }

   @Override
   protected void accumulateReasonsItemItselfIsUnusable( List reasons ) {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      // When isUnresolved() is true, neither prompt check runs and only the superclass reasons are
      // added.
      if (!isUnresolved()) {
         //--- The range prompt must be present and have expression type 3

         if (_rangePrompt != null) {
            int expType = _rangePrompt.getExpressionType();

            if (expType != 3 ) {
               // Only the first JDBC type that ExpressionUtil lists for the prompt's actual
               // expression type is named in the message, beside the fixed type from
               // getJDBCTypeString(1).
               List expTypes = ExpressionUtil.getJdbcTypes(expType);
               Object[] reasonArgs = { _rangePrompt,
                                       JDBCDataTypeInfo.getJDBCTypeString(1),
                                       JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0)) };

               Reason reason = new Reason( this, 2,
                                           226,
                                           "DataItemTimeFilterBadExpressionType.txt",
                                           reasonArgs );
               reasons.add(reason);
            }
         }
         else {
            // A missing prompt gets its own reason and message rather than the type-mismatch one.
            Reason reason = new Reason( this, 2,
                                        32,
                                        "DataItemTimeFilterNullRangePrompt.txt",
                                        null );
            reasons.add(reason);
         }
      }
   }

   /**
    * The prompt must be a range prompt with an OLAP member name definition.
    */
   @Override
   protected void accumulateReasonsPromptsAreUnusable(List reasons) {
      super.accumulateReasonsPromptsAreUnusable(reasons);
      // One reason covers both failures: a prompt that is not a range prompt, and one without an
      // OLAP member name definition.
      if ( !ExpressionUtil.isRangePrompt( _rangePrompt) || !isOLAPMemberNameDefinition(_rangePrompt)) {
         Reason reason = new Reason( this,
            8,
            225,
            "Expression.InvalidRangeOlapMemberPrompt.fmt.txt",
            new Object[] { this, _rangePrompt } );
         reasons.add( reason );
      }
   }
}
