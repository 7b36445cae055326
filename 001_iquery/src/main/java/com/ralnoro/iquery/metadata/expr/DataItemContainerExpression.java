package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * An expression that references data items.
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface DataItemContainerExpression extends ExpressionInterface {

	/**
	 * Gets the "leaf" data items referred to by this expression.
	 * 
	 * @return a list of DataItem instances
	 */
	@SASScope("ALL")
	@SubjectToChange
	public List getLeafDataItems();


	/**
	 * Tests whether this expression or anything beneath it has 
	 * user-typed aggregation.
	 * 
	 * @return whether or not this expression contains an
	 * AggregationExpression that was defined by the user.
	 * 
	 * @throws MetadataException if the test cannot be performed
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean containsUserTypedAggregation() throws MetadataException;


}
