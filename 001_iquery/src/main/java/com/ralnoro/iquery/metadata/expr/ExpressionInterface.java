package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;

/**
 * This is the interface implemented by all expressions.
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface ExpressionInterface extends ModelItem, BusinessModelResourceReferencer, Cloneable {

	/** 
	 * Returns an integer constant representing expression type. See 
	 * {@code ExpressionTypes} for legal expression type codes.
	 * 
     * @return an integer constant representing expression type
	 * 
	 * @see ExpressionTypes
	 * 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getExpressionType();


	/**
	 * Creates a clone of this expression.
	 * 
	 * @return a clone of this expression
	 * 
	 * @throws CloneNotSupportedException
	 */
	@SASScope 
	public Object clone() throws CloneNotSupportedException;
}
