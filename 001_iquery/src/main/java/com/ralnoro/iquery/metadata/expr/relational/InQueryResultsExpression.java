package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;

import java.util.List;

/**
 * Filter expression that tests whether the value of the compared
 * expression is in the results of the given query.
 */
@SASScope
public class InQueryResultsExpression extends
		AbstractComparisonWithQueryResultsExpression {

	/**
	 * Default Constructor.
	 */
	public InQueryResultsExpression() {
		super();

	}

	/**
	 * Constructor which sets what to compare and the query to filter by.
	 * @param sourceWhatToCompare data item to be filtered
	 * @param sourceQuery subquery used to filter by
	 */
	public InQueryResultsExpression(ExpressionInterface sourceWhatToCompare,
			BusinessQuery sourceQuery) {
		super(sourceWhatToCompare, sourceQuery);

	}

	protected String getDefinitionElementName() {
		return "InQueryResults";
	}

    /**
     * Returns a human-readable description of this expression, suitable for use in the UI.
     *
     * @return  a String containing a description of this expression.
     */
	public String toString() {
	    // Any MetadataException yields an empty string instead of propagating.
	    try {
	    	// A negated expression gets a " NOT " prefix ahead of the parenthesised comparison.
	    	return ( isNegated() ? " NOT "  : "" ) + "(" + StringExpressionUtil.getInstance().getText(getWhatToCompare()) + " " + getMessage("InQueryResultsExpressions.INQuery.txt") + ")";
	    } catch( MetadataException e ) {
	        return "";
	    }
	}

	/**
	 * Along with the inherited reasons, the referenced query must itself be usable with this
	 * expression.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(List reasonsHere) {
		super.accumulateReasonsItemItselfIsUnusable(reasonsHere);
		// the query must be usable with this expression
		Reason reason = this.getReasonNotUsableWith( getQuery() );
		// A null reason means the query is usable, so nothing is added.
		if( reason != null ) reasonsHere.add( reason );
	}

}
