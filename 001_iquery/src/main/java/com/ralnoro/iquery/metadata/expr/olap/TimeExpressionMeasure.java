/*
 * Models a measure computed over time: a measure data item combined with one of five named time
 * functions and an optional starting period. The setters validate the measure and the function and
 * fire one change event per attribute, while the read paths assign fields directly. The measure is
 * persisted as the related object "Measure", and the function and period as the attributes "ftn"
 * and "period". An older format is read from an "Expression" subelement and a "function"
 * attribute. Reference walks, resource replacement and the unusable-reason check all work on the
 * single measure field.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class TimeExpressionMeasure extends AbstractExpression
	implements ExpressionInterface {


   /**
    * Event names fired by setMeasure, setFunction and setPeriod respectively.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_TIME_MEASURE_CHANGED ="Measure changed";

   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_TIME_FUNCTION_CHANGED ="Function changed";

   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_START_PERIOD_CHANGED ="The Starting Period attribute has changed";

   /**
    * The five function names setFunction accepts; matching is exact and case-sensitive through
    * equals.
    */
   @SASScope("ALL")
   @SubjectToChange
   final public static String DIFFERENCE_PREVIOUS_PERIOD ="DIFFERENCE_PREVIOUS_PERIOD";

   @SASScope("ALL")
   @SubjectToChange
   final public static String DIFFERENCE_PREVIOUS_YEAR ="DIFFERENCE_PREVIOUS_YEAR";

   @SASScope("ALL")
   @SubjectToChange
   final public static String PERCENTCHANGE_PREVIOUS_PERIOD ="PERCENTCHANGE_PREVIOUS_PERIOD";

   @SASScope("ALL")
   @SubjectToChange
   final public static String PERCENTCHANGE_PREVIOUS_YEAR ="PERCENTCHANGE_PREVIOUS_YEAR";

   @SASScope("ALL")
   @SubjectToChange
   final public static String CUMULATIVE ="CUMULATIVE";

   /**
    * Free-form period string: setPeriod stores any value, including null, without checks.
    */
   private String _startingPeriod = null;
   private DataItem _measure = null;
   /**
    * Holds one of the five function constants when set through setFunction, but the read paths can
    * store any string.
    */
   private String _function = null;

   private static final org.apache.log4j.Logger _logger =
         org.apache.log4j.Logger.getLogger( TimeExpressionMeasure.class );

   @SASScope("ALL")
   @SubjectToChange
    public TimeExpressionMeasure() {
    }

   @SASScope("ALL")
   @SubjectToChange
    public TimeExpressionMeasure(DataItem measure, String function)
    {
       // The function is validated and stored before the measure, so an invalid function throws
       // before setMeasure runs; each setter fires its own change event.
       setFunction(function);
       setMeasure(measure);
    }


   @SASScope("ALL")
   @SubjectToChange
   public void setMeasure(DataItem measure ) throws IllegalArgumentException
   {
      if( measure != null && measure.getExpressionType() != 2)
      {
         throw new IllegalArgumentException(getMessage("TimeExpressionMeasureNullMeasureName.txt"));
      }
      if(measure == null)
      {
         throw new IllegalArgumentException(getMessage("TimeExpressionMeasureNullMeasureName.txt"));
      }
      ExpressionInterface expression = measure.getExpression();
      Utils.ensureProperArgumentType( measure,
              new Class[] { ExpressionInterface.class } );

           // A measure whose expression is neither a Measure nor a StringExpression is rejected;
           // accumulateReasonsItemItselfIsUnusable repeats this test for measures that were never
           // passed through this setter.
           if (!(expression instanceof Measure) && !(expression instanceof StringExpression)  )
           {
               throw new IllegalArgumentException(getMessage("TimeExpressionMeasureNotAMeasure.txt"));
           }


      // Stored and announced only after every check has passed, so a failed call leaves the
      // previous measure in place.
      _measure = measure;
      fireChangeEvent(EVENT_TIME_MEASURE_CHANGED);
   }

   @SASScope("ALL")
   @SubjectToChange
   public DataItem getMeasure() {
      return _measure;
   }

   @SASScope("ALL")
   @SubjectToChange
   public void setFunction(String function) throws IllegalArgumentException
   {
      // For example "CUMULATIVE" is accepted, while "cumulative" or null is logged and rejected,
      // leaving the old function unchanged.
      if (function == null ||
         !(    function.equals(CUMULATIVE) ||
               function.equals(DIFFERENCE_PREVIOUS_PERIOD) ||
               function.equals(DIFFERENCE_PREVIOUS_YEAR) ||
               function.equals(PERCENTCHANGE_PREVIOUS_YEAR) ||
               function.equals(PERCENTCHANGE_PREVIOUS_PERIOD)
            ))
      {
         String errmsg = IQMetadataResourceBundle.getStringResource("TimeExpressionMeasureInvalidFunction.txt");
         _logger.error(errmsg);
         throw new IllegalArgumentException(errmsg);

      }
      else
      {
         _function = function;
         fireChangeEvent(EVENT_TIME_FUNCTION_CHANGED);
      }
   }
   @SASScope("ALL")
   @SubjectToChange
   public String getFunction()
   {
      return _function;
   }

   @SASScope("ALL")
   @SubjectToChange
   public void setPeriod(String startingPeriod)
   {
      // Unlike the other setters, no validation happens here, and the event fires even for null.
      _startingPeriod = startingPeriod;
      fireChangeEvent(EVENT_START_PERIOD_CHANGED);
   }

   @SASScope("ALL")
   @SubjectToChange
   public String getPeriod()
   {
      return _startingPeriod;
   }
   @SASScope("ALL")
   @SubjectToChange
   public int getExpressionType() {
      // Constant type, the same value setMeasure requires of the measure's own expression type.
      return 2;
   }

   @SASScope
   public void replaceResource( BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel model )
         throws MetadataException
   {
      // Delegates with recursive set to true.
      replaceResource(oldResource, newResource, model, true);
   }

   @SASScope
   public void replaceResource( BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel model, boolean recursive)
         throws MetadataException
   {
      // The old item is kept so that, when Utils.replaceResource returns a different object,
      // listening moves from the old measure to the new one; the reference comparison skips the
      // move when nothing changed.
      DataItem oldTimeItem = _measure;
      _measure = (DataItem) Utils.replaceResource( _measure, oldResource, newResource,
                                                           model, recursive );
      if ( oldTimeItem != _measure)
      {
         moveListeningTo(oldTimeItem, _measure);
      }
   }

   /**
    * Accumulates reasons why this expression is unusable: the measure is missing,
    * the function is missing, or the measure's expression is not a measure.
    * @param reasons    list that receives the reasons
    */
   @Override
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable( List reasons )
   {
      super.accumulateReasonsItemItselfIsUnusable(reasons);

      // The checks are independent, so a measure and a function that are both null yield two
      // reasons.
      if ( _measure == null)
      {
         reasons.add(new Reason(this, 2, 99,
                                "TimeExpressionMeasure.measureIsNull.txt" , new String[0]));
      }
      if (_function == null)
      {
         reasons.add(new Reason(this, 2, 100,
                                "TimeExpressionMeasure.FunctionIsNull.txt" , new String[0]));
      }
      DataItem measureItem = getMeasure();

      if (measureItem != null)
      {
         ExpressionInterface expression = measureItem.getExpression();
         // Repeats setMeasure's expression check for measures that arrived through reading or
         // replacement without validation.
         if (!(expression instanceof Measure) && !(expression instanceof StringExpression)  )
         {
            reasons.add(new Reason(this, 2, 202,
                                   "TimeExpressionMeasureNotAMeasure.txt" , new String[0]));
         }
      }
   }

   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
   {
      // Only the measure is reported; the function and period are plain strings.
      intoList.add(_measure);
   }
   @Override
   @SASScope
   protected void replaceDirectReferences( Object oldObject, Object newObject )
   {
      // Assigns the field directly without moving listeners, unlike replaceResource.
      _measure = (DataItem) replace(_measure, oldObject, newObject);
   }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {
        TimeExpressionMeasure clone =
              (TimeExpressionMeasure) super.clone();
        // Plain reference assignment: the clone shares the same measure DataItem object with this
        // one.
        clone._measure = this._measure;
        clone._function = this._function;
        return clone;
    }

   /**
    * Writes the measure as a related object and the function and period as attributes.
    * @param thisElement the element to write into
    * @param writingContext the writing context
    * @exception  MetadataException if writing fails
    */
   @Override
   @SASScope
   protected void writeDefinition(Element thisElement, WritingContext writingContext)
                                                        throws MetadataException
   {
      // The names "Measure", "ftn" and "period" must match those read in consumeRelatedObjects and
      // consumeAttributes, or a written definition will not read back.
      writeRelatedObject(_measure, thisElement, writingContext, "Measure");
      setAttr(thisElement, "ftn", _function);
      setAttr(thisElement, "period", _startingPeriod);
   }

   @Override
   @SASScope
   public void consumeAttributes(AttributesProvider attrsProvider)
         throws SAXException
   {
      super.consumeAttributes(attrsProvider);
      // The function is read without the checks in setFunction, so an unknown name is stored as
      // is; a missing function is reported later by the unusable-reason check.
      _function = attrsProvider.consumeAttrAndInternResult("ftn");
      _startingPeriod = attrsProvider.consumeAttr("period");
   }

      @Override
      @SASScope
      public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException
      {
         super.consumeRelatedObjects(riHolder);
         // The measure is restored without setMeasure's checks or change event.
         _measure = (DataItem)riHolder.consumeObject("Measure");
      }

   /**
    * Reads the measure, function and period from the version 1 format.
    * @param thisElement the element to read from
    * @param readingContext the reading context
    * @exception  MetadataException if reading fails
    */
   @Override
   @SASScope
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
                                                   throws MetadataException
   {
      // The older format uses other names: the measure sits under an "Expression" subelement and
      // the function under "function" rather than "ftn".
      _measure = (DataItem)v1_readItemUnderSubelement(thisElement, readingContext, "Expression", 
                                                      new Class[] { ExpressionInterface.class } );
      _function = getAttrAndInternResult(thisElement, "function");
      _startingPeriod = getAttr( thisElement , "period");
   }

   @Override
   @SASScope
   protected String getDefinitionElementName()
   {
      return "TimeExpressionMeasure";
   }


   /**
   Returns a short, human-readable string describing the object
   */
   @Override
   @SASScope
   public String toString()
   {
      // For example, function CUMULATIVE, no period and a measure that prints as Sales give "(OLAP
      // Time Measure: CUMULATIVE null Sales))".
      return "(OLAP Time Measure: "
            + _function
            + " "
            + _startingPeriod
            + " "
            + Utils.toString(_measure)
            + "))";
   }



}
