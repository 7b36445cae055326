package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A member filter that defines a business group: the members listed are the members of a
 * group of the compared OLAP data item, rather than a filter of the query. Generators
 * therefore leave it out of the query's filters and use it to build the group.
 */
@SASScope("ALL")
@SubjectToChange
public class BusinessGroupMemberFilterExpression extends MemberFilterExpression {

    /**
     * Creates a group filter with no members yet.
     */
    @SASScope("ALL")
    @SubjectToChange
    public BusinessGroupMemberFilterExpression() {
        super();
    }

    @Override
    @SASScope
    public String toString() {
        // Prefixes the parent's text with "GROUP", so a group filter prints apart from an ordinary
        // member filter.
        return "GROUP" + super.toString(); //$NON-NLS-1$
    }

    @Override
    @SASScope
    protected String getDefinitionElementName() {
        // Its own element name, distinct from the parent's, under which a group filter is written;
        // changing it changes the stored form.
        return "GroupFilterExpr"; //$NON-NLS-1$
    }
}
