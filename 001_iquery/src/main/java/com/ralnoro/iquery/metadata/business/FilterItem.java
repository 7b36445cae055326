package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
	Defines the behavior of a filter item.  For. ex., "Country = 'USA'"
*/
@SASScope("ALL") @SubjectToChange
public interface FilterItem extends BusinessItem, ModelItemWithIdentity, LocalizableModelObject, 
                            CascadableFilter, FilterCascadeContainer, AssociationItem {
    /**
        Event which indicates that the filter's expression has changed by assignment.
     */
    @SASScope("ALL") @SubjectToChange
    static final String EVENT_FILTER_EXPRESSION_CHANGED = "The filters's expression changed.";
    /**
        Retrieve this item's expression.  For. ex., "Country = 'USA'"
    */
    @SASScope("ALL") @SubjectToChange
    public ExpressionInterface getExpression();
    /**
        Set this item's expression.  For. ex., "Country = 'USA'"
    */
    @SASScope("ALL") @SubjectToChange
    void setExpression(ExpressionInterface expression) throws MetadataException;
    /**
        Retrieve the list of all prompts that this filter references.
    */
    @SASScope("ALL") @SubjectToChange
    List getPrompts(int recursiveAction);
    /**
     Retrieve the list of all data items that this filter references.
    */
    @SASScope("ALL") @SubjectToChange
    List getDataItems(int recursiveAction);
}
