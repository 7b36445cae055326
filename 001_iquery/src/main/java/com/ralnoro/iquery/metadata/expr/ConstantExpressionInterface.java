package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;

/**
 * An expression that holds a literal value together with its expression type.
 *  
 * @see ConstantExpression
 * 
 */
@SASScope
public interface ConstantExpressionInterface extends ExpressionInterface {

	/**
	 * Value is a string regardless of the expression type; numeric values use a period as decimal
	 * separator.
	 */
	@SASScope public String getValue();
	@SASScope public void setValue(String value);

	/**
	 * Sets the expression type (defined in ExpressionTypes). Clients must ensure
	 * that the expression type is correct for both the value of this constant
	 * expression and for the data type of the resource into which the value will
	 * be placed.
	 * 
	 * @param type the expression type
	 * 
	 * @see ExpressionTypes
	 */
	@SASScope void setExpressionType(final int type);

	/**
	 * Returns the value of this constant expression.
	 */
	@SASScope String toString();
}
