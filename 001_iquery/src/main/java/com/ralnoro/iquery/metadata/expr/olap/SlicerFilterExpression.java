/*
 * Specializes the member filter for an OLAP slicer. It keeps the member names, comparison target
 * and negation, but builds no member tuples and does no orphan fixing, since each of those
 * overrides is empty. It is persisted under the element name "SlicerFilterExpr".
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

@SASScope
public class SlicerFilterExpression extends MemberFilterExpression
{
   @Override
   public String toString()
   {
      // Negation picks the operator, so a negated filter prints "... NOT IN (names))" and an
      // unnegated one "... IN (names))".
      return "(OLAP Slicer Definition for "
      	+ Utils.toString(getWhatToCompare())
      	+(isNegated() ? " NOT IN (" : " IN (")
		+ Utils.toString(super.getMemberNames())
		+ "))";
   }

   @Override
   protected String getDefinitionElementName()
   {
      return "SlicerFilterExpr";
   }

   @Override
   protected void buildMemberTuples(List memberNames, DataItem dataItem) throws MetadataException
   {
      //do nothing
   }

   @Override
   protected void buildMemberTuples(List memberNames, BusinessModel model) throws MetadataException
   {
      //do nothing
   }

   @Override
   public void fixOrphanMembers(boolean orphansToBeFixed)
   {
	  //do nothing
   }
}
