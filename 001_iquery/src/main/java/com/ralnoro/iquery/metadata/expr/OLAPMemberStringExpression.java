package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A string expression whose text is the unique name of an OLAP member, for example
 * "[Time].[Year].[2004]". Its value is a character value (expression type 3).
 */
@SASScope("ALL")
@SubjectToChange
public class OLAPMemberStringExpression extends StringExpression {

	/**
	 * Instantiates a member expression with no member name yet; the expression type is
	 * character.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public OLAPMemberStringExpression() {
		super();
		// Set here so the other constructor, which calls this one, also starts with the character
		// type.
		setExpressionType(ExpressionTypes.EXP_TYPE_CHARACTER);
	}

	/**
	 * Instantiates a member expression for the given member unique name.
	 *
	 * @param memberUniqueName the unique name of the member
	 */
	@SASScope("ALL")
	@SubjectToChange
	public OLAPMemberStringExpression(String memberUniqueName) {
		this();
		setText(memberUniqueName);
	}

	/**
	 * A member name is read from the cube, not calculated.
	 *
	 * @return false
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean isCalculatedItem() {
		// Overrides the StringExpression answer of true.
		return false;
	}

	@SASScope
	protected String getDefinitionElementName() {
		return "MemberStringExpr"; //$NON-NLS-1$
	}
}
