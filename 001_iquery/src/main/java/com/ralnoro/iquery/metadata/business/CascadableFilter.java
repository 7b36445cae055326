package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * Implemented by filters that can be dependents of a cascade rule; CascadeRule.getDependentFilters
 * returns elements of this type.
 */
@SASScope("ALL")
@SubjectToChange
public interface CascadableFilter
{
   
   /**
    * Gets the underlying expression for this filter. 
    * @return The expressiona associated with this filter.
    */
   @SASScope("ALL")
   @SubjectToChange
   ExpressionInterface getExpression();

}
