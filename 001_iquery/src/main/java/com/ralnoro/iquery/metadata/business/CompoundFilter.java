package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;

/**
 * This interface represents a compound filter in a business model. 
 * A compound filter is a filter that contains two other filters
 * and a logical relationship between the two.
 */
@SASScope("ALL")
@SubjectToChange
public interface CompoundFilter extends FilterItem, FilterCascadeContainerUpdater
{
   /*
    * Returns the type of condition that relates the two sub-filters. 
    * @return relation type 
    */
   @SASScope("ALL")
   @SubjectToChange
   ConditionalRelationType getRelationType();
   
   /*
    * Sets the relation type. 
    * @param relationType the conditional relation type
    */
   @SASScope("ALL")
   @SubjectToChange
   void setRelationType( ConditionalRelationType relationType );
   
   /**
    * Sets the left filter.
    * @param leftFilter
    */
   @SASScope("ALL")
   @SubjectToChange
   void setLeftFilter( FilterItem leftFilter );
   
   /** 
    * Returns the left filter. 
    * @return the left filter
    */
   @SASScope("ALL")
   @SubjectToChange
   FilterItem getLeftFilter();
   
   /**
    * Sets the right filter.
    * @param rightFilter
    */
   @SASScope("ALL")
   @SubjectToChange
   void setRightFilter( FilterItem rightFilter );
   
   /** 
    * Returns the right filter. 
    * @return the right filter
    */
   @SASScope("ALL")
   @SubjectToChange
   FilterItem getRightFilter();
   
   /**
    * 
    * @return true if compound filter is negated, false otherwise.
    */
   @SASScope("ALL")
   @SubjectToChange
   boolean isNegated();
   
   /**
    * Sets the negation of the filter.
    * @param isNegated
    */
   @SASScope("ALL")
   @SubjectToChange
   void setIsNegated( boolean isNegated );
   
}
