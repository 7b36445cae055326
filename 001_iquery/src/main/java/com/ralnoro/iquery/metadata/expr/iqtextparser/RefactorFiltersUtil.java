/*
 * Turns a filter's expression tree into a ParsedNode tree and back again. parse picks a handler by
 * the expression's runtime type. AND/OR groups and negated adapters are rebuilt as node structure.
 * Simple conditions and string-like leaves are printed to text and reparsed by the NodeParser. The
 * remaining kinds are wrapped whole in custom nodes with negative type codes. newParseContext
 * builds a node factory, retextualizer and expressionizer that all recognise those codes, so a
 * wrapped expression prints as its own text and converts back to the same object. writeExpression
 * turns a tree back into an expression, and isAggFilter and its helpers walk a tree looking for
 * aggregate parts.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPMemberStringExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every member except example is static, and state is passed along in a ParseContext instead of
 * being kept in fields, so the same methods can serve many contexts at once.
 */
public class RefactorFiltersUtil
{

      /**
       * Custom node types used by this class. They are negative, and the node factory,
       * retextualizer, expressionizer, isCondition and isAggFunction all test against these exact
       * values.
       */
      static

          final int                      TYPE_NOT_PARSED                = -1;
      /**
       * Placeholder for an expression whose handling threw IllegalArgumentException; unlike the
       * other placeholders its keywords carry the exception as a third element.
       */
      static final int                   TYPE_PARSE_FAILED              = -2;
      /**
       * Placeholder for kinds that parse hands to dontKnow, such as the physical metadata objects
       * and slicer filters; no text parsing is tried for them.
       */
      static final int                   TYPE_DO_NOT_KNOW_HOW_TO_PARSE  = -3;
      /**
       * Node for a between-style data-based filter; it keeps the original expression as its first
       * keyword and holds the parsed target, compare items and both bounds as children.
       */
      static final int                   TYPE_PARTIAL_DBFE_BETWEEN      = -4;
      /**
       * Node for a data-based filter; it is built like the between case, but its children come
       * from the left and right expressions instead of from bounds.
       */
      static final int                   TYPE_PARTIAL_DBFE              = -5;

      /**
       * Wraps e whole; keyword 0 is the expression and keyword 1 the model, the layout that the
       * retextualizer, the expressionizer and isAggFunction read back.
       */
      private static ParsedNode dontKnow(ExpressionInterface e, ParseContext context)
      {
            return context._nodeFactory.newCustomParsedNode(TYPE_DO_NOT_KNOW_HOW_TO_PARSE, new Object[] { e, context._businessModel },null);
      }

      /**
       * Same keyword layout as dontKnow, under the type code for expressions that are deliberately
       * kept unparsed.
       */
      private static ParsedNode dontParse(ExpressionInterface e, ParseContext context)
      {
            return context._nodeFactory.newCustomParsedNode(TYPE_NOT_PARSED, new Object[] { e, context._businessModel },null);
      }

      /**
       * Adds the cause as keyword 2; the readers of these nodes only look at indexes 0 and 1, so
       * the cause is carried but not used in this class.
       */
      private static ParsedNode failedParse(ExpressionInterface e, ParseContext context, Object cause)
      {
            return context._nodeFactory.newCustomParsedNode(TYPE_PARSE_FAILED, new Object[] { e, context._businessModel, cause },null);
      }

      /**
       * Prints e in the context's scope, then reparses the text as a predicate, so the resulting
       * nodes come from whatever factory the context's parser was built with; MetadataException
       * from either step propagates.
       */
      static ParsedNode parseAsText(ExpressionInterface e, ParseContext context) throws MetadataException
      {
            String text = StringExpressionUtil.getInstance().getText(e, context._scope, context._businessModel);
            return context._nodeParser.parsePredicate(text, context._keepComments, context._enableTuples, context._enableSets, context._enableObjRefs);
      }

      /**
       * Entry point used by example; it adds nothing to parse and exists only to name the
       * top-level call.
       */
      private static ParsedNode parseExpression(ExpressionInterface e, ParseContext context) throws MetadataException
      {
            return parse(e, context);
      }

      /**
       * The first matching instanceof branch wins, so for an object that is an instance of several
       * listed types the order of these tests decides which handler runs; a new type must be
       * inserted ahead of any type it extends. Anything unmatched falls to plain text parsing.
       */
      private static ParsedNode parse(ExpressionInterface e, ParseContext context) throws MetadataException
      {
            // This is not extensible. Should
            // use a visitor or other pattern.
            ParsedNode pn = null;
            // Only IllegalArgumentException is turned into a failure placeholder; a
            // MetadataException, or any other runtime exception, leaves the whole parse.
            try
            {
                  if (e instanceof RelativeDateValueExpression)
                  {
                        pn = parseIqObject((RelativeDateValueExpression) e, context);
                  }
                  else if (e instanceof RelativeTimestampValueExpression)
                  {
                        pn = parseIqObject((RelativeTimestampValueExpression) e, context);
                  }
                  else if (e instanceof DateValueExpression)
                  {
                        pn = parseIqObject((DateValueExpression) e, context);
                  }
                  else if (e instanceof TimestampValueExpression)
                  {
                        pn = parseIqObject((TimestampValueExpression) e, context);
                  }
                  else if (e instanceof TimeValueExpression)
                  {
                        pn = parseIqObject((TimeValueExpression) e, context);
                  }
                  else if (e instanceof CompareWithQueryResultsExpression)
                  {
                        pn = parseIqObject((CompareWithQueryResultsExpression) e, context);
                  }
                  else if (e instanceof InQueryResultsExpression)
                  {
                        pn = parseIqObject((InQueryResultsExpression) e, context);
                  }
                  else if (e instanceof PromptedTimeRangeFilterExpression)
                  {
                        pn = parseIqObject((PromptedTimeRangeFilterExpression) e, context);
                  }
                  else if (e instanceof TimeRangeFilterExpression)
                  {
                        pn = parseIqObject((TimeRangeFilterExpression) e, context);
                  }
                  else if (e instanceof DataBasedFilterExpression)
                  {
                        pn = parseIqObject((DataBasedFilterExpression) e, context);
                  }
                  else if (e instanceof SlicerFilterExpression)
                  {
                        pn = parseIqObject((SlicerFilterExpression) e, context);
                  }
                  else if (e instanceof BusinessGroupMemberFilterExpression)
                  {
                        pn = parseIqObject((BusinessGroupMemberFilterExpression) e, context);
                  }
                  else if (e instanceof MemberFilterExpression)
                  {
                        pn = parseIqObject((MemberFilterExpression) e, context);
                  }
                  else if (e instanceof TimeFilterFirstLastPeriodsExpression)
                  {
                        pn = parseIqObject((TimeFilterFirstLastPeriodsExpression) e, context);
                  }
                  else if (e instanceof TimeFilterNParallelPeriodsExpression)
                  {
                        pn = parseIqObject((TimeFilterNParallelPeriodsExpression) e, context);
                  }
                  else if (e instanceof TimeFilterNPeriodsExpression)
                  {
                        pn = parseIqObject((TimeFilterNPeriodsExpression) e, context);
                  }
                  else if (e instanceof CompoundConditionalExpression)
                  {
                        pn = parseIqObject((CompoundConditionalExpression) e, context);
                  }
                  else if (e instanceof ConditionalExpressionAdapter)
                  {
                        pn = parseIqObject((ConditionalExpressionAdapter) e, context);
                  }
                  else if (e instanceof DataBasedFilterExpression_Between)
                  {
                        pn = parseIqObject((DataBasedFilterExpression_Between) e, context);
                  }
                  else if (e instanceof MultipleConditionalExpression)
                  {
                        pn = parseIqObject((MultipleConditionalExpression) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_Between)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_Between) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_Comparison)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_Comparison) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_Contains)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_Contains) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_In)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_In) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_Like)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_Like) e, context);
                  }
                  else if (e instanceof SimpleConditionalExpression_TestForNull)
                  {
                        pn = parseIqObject((SimpleConditionalExpression_TestForNull) e, context);
                  }
                  else if (e instanceof ConstantExpression)
                  {
                        pn = parseIqObject((ConstantExpression) e, context);
                  }
                  else if (e instanceof FractionOfTotalExpression)
                  {
                        pn = parseIqObject((FractionOfTotalExpression) e, context);
                  }
                  else if (e instanceof FunctionCall)
                  {
                        pn = parseIqObject((FunctionCall) e, context);
                  }
                  else if (e instanceof OLAPMemberStringExpression)
                  {
                        pn = parseIqObject((OLAPMemberStringExpression) e, context);
                  }
                  else if (e instanceof OLAPResourceAwareStringExpression)
                  {
                        pn = parseIqObject((OLAPResourceAwareStringExpression) e, context);
                  }
                  else if (e instanceof ResourceAwareStringExpression)
                  {
                        pn = parseIqObject((ResourceAwareStringExpression) e, context);
                  }
                  else if (e instanceof StringExpression)
                  {
                        pn = parseIqObject((StringExpression) e, context);
                  }
                  else if (e instanceof TimeExpressionMeasure)
                  {
                        pn = parseIqObject((TimeExpressionMeasure) e, context);
                  }
                  else if (e instanceof DataItemFormattingExpression)
                  {
                        pn = parseIqObject((DataItemFormattingExpression) e, context);
                  }
                  else if (e instanceof QualifiedColumn)
                  {
                        pn = parseIqObject((QualifiedColumn) e, context);
                  }
                  else if (e instanceof DataItemReference)
                  {
                        pn = parseIqObject((DataItemReference) e, context);
                  }
                  else if (e instanceof DataItem)
                  {
                        pn = parseIqObject((DataItem) e, context);
                  }
                  else if (e instanceof Dimension)
                  {
                        pn = parseIqObject((Dimension) e, context);
                  }
                  else if (e instanceof Hierarchy)
                  {
                        pn = parseIqObject((Hierarchy) e, context);
                  }
                  else if (e instanceof QualifiedLevel)
                  {
                        pn = parseIqObject((QualifiedLevel) e, context);
                  }
                  else if (e instanceof Level)
                  {
                        pn = parseIqObject((Level) e, context);
                  }
                  else if (e instanceof Measure)
                  {
                        pn = parseIqObject((Measure) e, context);
                  }
                  else if (e instanceof Member)
                  {
                        pn = parseIqObject((Member) e, context);
                  }
                  else if (e instanceof Prompt)
                  {
                        pn = parseIqObject((Prompt) e, context);
                  }
                  else
                  {
                        pn = parseAsText(e, context);
                  }
            }
            catch (IllegalArgumentException ex)
            {
                  // The failure node stands in for e's whole subtree, so sibling expressions still
                  // get parsed normally.
                  pn = failedParse(e, context, ex);
            }
            return pn;
      }

      /**
       * The inner expression is wrapped in parentheses before NOT is applied, so the negation
       * covers the whole inner term when retextualised; without them NOT could bind to only its
       * first operand.
       */
      private static ParsedNode parseIqObject(ConditionalExpressionAdapter e, ParseContext context) throws MetadataException
      {
            ParsedNode pn = parse(e.getExpression(), context);
            pn = context._nodeFactory.newNestedTerm("(", pn, ")");
            if (e.isNegated())
            {
                  pn = context._nodeFactory.newSimpleLogicalNegationNode("NOT", pn);
            }
            return pn;
      }

      /**
       * Missing sides are skipped: with only a left side the list holds one node, and combine then
       * returns that node with no AND/OR and no parentheses.
       */
      private static ParsedNode parseIqObject(CompoundConditionalExpression e, ParseContext context) throws MetadataException
      {
            List pnl = new ArrayList();
            if (e.getLeftExpression() != null)
            {
                  pnl.add(parse(e.getLeftExpression(), context));
            }
            // right expression can be null...because many of the compile
            // methods in this package are like this one;
            // first expression goes in 'leftExpression', possibly others are
            // added with 'rightExpression'.
            // For example, if you have 'expr1 and expr2' it is likely
            // 'expr2' is right expr, BUT, if you have 'expr1 and expr2 and
            // expr3' then you get this tree:
            // '((expr1 and expr2) and expr3)', i.e. you get CompoundExpression
            // that is expr1 and expr2, then into that
            // you put the third expression
            if (e.getRightExpression() != null)
            {
                  pnl.add(parse(e.getRightExpression(), context));
            }
            // The compound's own relation type and negation flag are applied here, after both
            // sides have been parsed recursively.
            ParsedNode pn = combine(context, pnl, e.getRelationType(), e.isNegated());
            return pn;
      }

      /**
       * Each listed sub-expression is parsed in list order and then folded by combine, so n items
       * give n-1 joins.
       */
      private static ParsedNode parseIqObject(MultipleConditionalExpression e, ParseContext context) throws MetadataException
      {

            List pnl = new ArrayList();
            // The raw iterator needs the cast below; getExpressionList must hold only
            // ExpressionInterface objects, or a ClassCastException leaves parse uncaught.
            for (Iterator iterator = e.getExpressionList().iterator(); iterator.hasNext();)
            {
                  ExpressionInterface subExpr = (ExpressionInterface) iterator.next();
                  pnl.add(parse(subExpr, context));
            }
            ParsedNode pn = combine(context, pnl, e.getRelationType(), e.isNegated());
            return pn;
      }

      /**
       * Folds the nodes left to right: with nodes a, b, c and AND the result is ((a and b) and c)
       * built from two newAndPredicateNode calls, then wrapped in one outer pair of parentheses.
       * Any relation type that is not AND, including null, joins with "or".
       */
      private static ParsedNode combine(ParseContext context, List pnl, ConditionalRelationType relationType, boolean isNegated)
      {
            ParsedNode pn = null;
            // An empty list becomes a nothing node; since its size is not greater than one it gets
            // no parentheses, though NOT can still be applied.
            if (pnl == null || pnl.size() == 0)
            {
                  pn = context._nodeFactory.newNothingNode();
            }
            else
            {
                  for (Iterator iterator = pnl.iterator(); iterator.hasNext();)
                  {
                        ParsedNode pn2 = (ParsedNode) iterator.next();
                        if (pn == null)
                        {
                              pn = pn2;
                        }
                        else if (ConditionalRelationType.AND.equals(relationType))
                        {
                              // Both AND and OR go through newAndPredicateNode; only the keyword
                              // string passed to it differs.
                              pn = context._nodeFactory.newAndPredicateNode(pn, "and", pn2);
                        }
                        else
                        // or
                        {
                              pn = context._nodeFactory.newAndPredicateNode(pn, "or", pn2);
                        }
                  }
            }
            // put parans around it if there is none or more than one
            if (pnl == null || pnl.size() > 1)
            {
                  pn = context._nodeFactory.newNestedTerm("(", pn, ")");
            }
            // Negation is applied last, outside the parentheses, so it covers the whole joined
            // group.
            if (isNegated)
            {
                  pn = context._nodeFactory.newSimpleLogicalNegationNode("NOT", pn);
            }
            return pn;
      }

      /**
       * Parses each element of l that is an ExpressionInterface and silently drops any other
       * element; l must not be null. The result keeps input order, and DataBasedFilter handlers
       * rely on that to keep the child order stable.
       */
      private static List parse(List l, ParseContext context) throws MetadataException
      {
            List pnl = new ArrayList();
            for (Iterator iterator = l.iterator(); iterator.hasNext();)
            {
                  Object o = iterator.next();
                  if (o instanceof ExpressionInterface)
                  {
                        pnl.add(parse((ExpressionInterface) o, context));
                  }
            }
            return pnl;
      }

      // leaves...
      // For these kinds of expressions it is probably more convenient to
      // simply parse the SQL text rather than traverse the AST

      private static ParsedNode parseIqObject(DataItemFormattingExpression dfe, ParseContext context) throws MetadataException
      {
            // Formatting expressions are printed and reparsed like the leaves below, so the result
            // is ordinary parser nodes, not placeholders.
            return parseAsText(dfe, context);
      }

      private static ParsedNode parseIqObject(StringExpression ce, ParseContext context) throws MetadataException
      {
            return parseAsText(ce, context);
      }

      private static ParsedNode parseIqObject(ResourceAwareStringExpression rasExpr, ParseContext context) throws MetadataException
      {
            return parseAsText(rasExpr, context);
      }

      private static ParsedNode parseIqObject(OLAPResourceAwareStringExpression rasExpr, ParseContext context) throws MetadataException
      {
            return parseAsText(rasExpr, context);
      }

      private static ParsedNode parseIqObject(OLAPMemberStringExpression e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(FunctionCall e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(FractionOfTotalExpression e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      /**
       * Constants go through text parsing, so they become parser nodes that the expressionizer can
       * rebuild.
       */
      private static ParsedNode parseIqObject(ConstantExpression e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(SimpleConditionalExpression_TestForNull e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(SimpleConditionalExpression_Like e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(SimpleConditionalExpression_In e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(SimpleConditionalExpression_Contains e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      private static ParsedNode parseIqObject(SimpleConditionalExpression_Comparison e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      /**
       * Relational between conditions are reparsed from text, unlike the data-based between
       * filter, which gets a custom node.
       */
      private static ParsedNode parseIqObject(SimpleConditionalExpression_Between e, ParseContext context) throws MetadataException
      {
            return parseAsText(e, context);
      }

      // physical metadata objects are not parsed

      private static ParsedNode parseIqObject(Member e, ParseContext context)
      {
            // The cast is needed for dontKnow's parameter type; the object only arrives here from
            // parse, where it was already an ExpressionInterface.
            return dontKnow((ExpressionInterface) e, context);
      }

      private static ParsedNode parseIqObject(Measure e, ParseContext context)
      {
            return dontKnow(e, context);
      }

      private static ParsedNode parseIqObject(Level e, ParseContext context)
      {
            return dontKnow(e, context);
      }

      private static ParsedNode parseIqObject(QualifiedLevel e, ParseContext context)
      {
            return dontKnow(e, context);
      }

      private static ParsedNode parseIqObject(Hierarchy e, ParseContext context)
      {
            return dontKnow(e, context);
      }

      private static ParsedNode parseIqObject(Dimension e, ParseContext context)
      {
            return dontKnow(e, context);
      }

      /**
       * Children are laid out as the parsed filter target followed by every parsed compare,
       * lower-bound and upper-bound item, in that order; list items that are not expressions are
       * dropped by parse(List). The keywords keep the original expression, which the
       * expressionizer returns unchanged.
       */
      private static ParsedNode parseIqObject(DataBasedFilterExpression_Between e, ParseContext context) throws MetadataException
      {
            Object[] kwds = new Object[] { e, context._businessModel };
            List childList = new ArrayList();
            childList.add(parse(e.getWhatToFilter(), context));
            childList.addAll(parse(e.getWhatToCompare(), context));
            childList.addAll(parse(e.getLowerBound(), context));
            childList.addAll(parse(e.getUpperBound(), context));
            // The list must hold only ParsedNode objects here, or toArray into a ParsedNode array
            // throws ArrayStoreException.
            ParsedNode[] kids = (ParsedNode[]) childList.toArray(new ParsedNode[childList.size()]);
            return context._nodeFactory.newCustomParsedNode(TYPE_PARTIAL_DBFE_BETWEEN, kwds, kids);
      }

      // ----------------end of leaves-------------------------------------

      // these are deal breakers...
      private static ParsedNode parseIqObject(SlicerFilterExpression e, ParseContext context)
      {
            // Slicer filters are wrapped whole under the "do not know" code, the same as physical
            // metadata objects.
            return dontKnow(e, context);
      }

      /**
       * The first two children are the parsed target and compare item, followed by any parsed
       * items from the left and right expressions; the node is a condition for isCondition, so
       * isAggFilter inspects these children.
       */
      private static ParsedNode parseIqObject(DataBasedFilterExpression e, ParseContext context) throws MetadataException
      {
            Object[] kwds = new Object[] { e, context._businessModel };
            List childList = new ArrayList();
            childList.add(parse(e.getWhatToFilter(), context));
            childList.add(parse(e.getWhatToCompare(), context));
            childList.addAll(parse(e.getLeftExpression(), context));
            childList.addAll(parse(e.getRightExpression(), context));
            ParsedNode[] kids = (ParsedNode[]) childList.toArray(new ParsedNode[childList.size()]);
            return context._nodeFactory.newCustomParsedNode(TYPE_PARTIAL_DBFE, kwds, kids);
      }

      // ------processing instructions---------------------------

      private static ParsedNode parseIqObject(Prompt e, ParseContext context)
      {
            // From here on each kind is kept unparsed under TYPE_NOT_PARSED, so it prints as its
            // own text and goes back to the identical object.
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(DataItem e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(DataItemReference e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(QualifiedColumn e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(TimeExpressionMeasure time, ParseContext context)
      {
            return dontParse(time, context);
      }

      private static ParsedNode parseIqObject(TimeFilterNPeriodsExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(TimeFilterNParallelPeriodsExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(TimeFilterFirstLastPeriodsExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(MemberFilterExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(BusinessGroupMemberFilterExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(TimeRangeFilterExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(PromptedTimeRangeFilterExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(InQueryResultsExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(CompareWithQueryResultsExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      // These are basically leaves...
      // These don't work with the way we want to parse
      private static ParsedNode parseIqObject(TimeValueExpression e, ParseContext context)
      {
            // Time, date and timestamp values are kept whole instead of being printed and
            // reparsed.
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(TimestampValueExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(DateValueExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(RelativeTimestampValueExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      private static ParsedNode parseIqObject(RelativeDateValueExpression e, ParseContext context)
      {
            return dontParse(e, context);
      }

      // --end of processing instructions--------------------------

      // TODO: consider making this a singleton?
      // TODO: make someone else create the ParseContext....e.g.
      // RefactorFiltersState or whoever has these funtions as members
      public static class ParseContext
      {
            /**
             * Scope used by parseAsText when printing expressions and by writeExpression; the
             * retextualizer ignores it and always uses business-and-physical scope.
             */
            public ResourceScope       _scope;
            public BusinessModel       _businessModel;
            /**
             * Must be built on the same factory as _nodeFactory so that nodes from text parsing
             * and nodes built directly share one node family.
             */
            public NodeParser          _nodeParser;
            public NodeFactory         _nodeFactory;
            /**
             * The retextualizer and expressionizer must know the negative type codes;
             * newParseContext supplies versions that do.
             */
            public FormatterRetextualizer _retextualizer;
            public FormatterExpressionizer _expressionizer;
            /**
             * These four flags are passed straight to parsePredicate on every text parse;
             * _keepComments is also passed to the expressionizer.
             */
            public boolean             _keepComments;
            public boolean             _enableTuples;
            public boolean             _enableSets;
            public boolean             _enableObjRefs;

            /**
             * Stores each argument in the matching field; note the model comes first and the scope
             * second, which differs from the field order.
             */
            public ParseContext(BusinessModel model, ResourceScope scope, NodeParser nodeParser, NodeFactory nodeFactory, FormatterRetextualizer retextualizer, FormatterExpressionizer expressionizer, boolean keepComments, boolean enableTuples, boolean enableSets, boolean enableObjRefs)
            {
                  _businessModel = model;
                  _nodeParser = nodeParser;
                  _nodeFactory = nodeFactory;
                  _retextualizer = retextualizer;
                  _expressionizer = expressionizer;
                  _keepComments = keepComments;
                  _enableTuples = enableTuples;
                  _enableSets = enableSets;
                  _enableObjRefs = enableObjRefs;
                  _scope = scope;
            }
      }

      /**
       * Builds the factory, the parser on top of it, the retextualizer and the expressionizer as
       * one matched set; each tests the same five negative codes, so adding a code means updating
       * all three branches.
       */
      private static ParseContext newParseContext(BusinessModel model, ResourceScope scope, boolean keepComments, boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      {
                  // Created first because the node factory's custom nodes call it from toString.
                  FormatterRetextualizer myRetextualizer = new FormatterRetextualizer() 
                  {
                        protected String getTemplate( ParsedNode parsedNode, String resultPrefix,
                                                      String resultIndent, boolean isParentSimpleTerm,
                                                      int siblingPosition )
                        {
                              String res = null;
                              final int type = parsedNode.getType();
                              // Only custom nodes get special text; every other type uses the
                              // standard template.
                              if (type==TYPE_NOT_PARSED || type==TYPE_PARSE_FAILED ||
                                    type==TYPE_DO_NOT_KNOW_HOW_TO_PARSE ||
                                    type ==TYPE_PARTIAL_DBFE ||
                                    type ==TYPE_PARTIAL_DBFE_BETWEEN)
                              {
                                    ExpressionInterface e = (ExpressionInterface) parsedNode.getKeywords()[0];
                                    // A node without a second keyword has no model, so toString of
                                    // the expression is used instead of printing.
                                    BusinessModel model = (BusinessModel)(parsedNode.getKeywords().length>1?parsedNode.getKeywords()[1]:null);
                                    String str = null;
                                    if (model!=null)
                                    {
                                          try
                                          {
                                                // Always printed in business-and-physical scope,
                                                // whatever scope the context was built with; if
                                                // printing fails, toString is the fallback.
                                                str = StringExpressionUtil.getInstance().getText(e, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, model);
                                          }
                                          catch (MetadataException e1)
                                          {
                                                str = e.toString();
                                          }
                                    }
                                    else
                                    {
                                          str = e.toString();
                                    }
                                   // quote characters that are special in the template
                                   res =  str.replaceAll("'","''").replace("{","'{'");
                              }
                              else
                              {
                                   res = super.getTemplate(parsedNode,resultPrefix,resultIndent,isParentSimpleTerm,siblingPosition);
                              }
                              return res;
                        }                            
                  };
                  
                  // Only the five negative codes get the special node below; all other types are
                  // built by the base factory.
                  NodeFactory myNodeFactory = new NodeFactoryImpl()
                  {
                        public ParsedNode newCustomParsedNode( 
                              int type,
                              Object[] keywords,
                              ParsedNode[] children)
                          {
                              ParsedNode pn = null;
                              if (type==TYPE_NOT_PARSED || type==TYPE_PARSE_FAILED ||
                                    type==TYPE_DO_NOT_KNOW_HOW_TO_PARSE ||
                                    type ==TYPE_PARTIAL_DBFE ||
                                    type ==TYPE_PARTIAL_DBFE_BETWEEN)
                              {
                                    // The anonymous subclass makes toString show the original
                                    // expression's text through the retextualizer instead of the
                                    // default node display.
                                    pn = new ParsedNodeImpl(type,keywords,children)
                                    {
                                          public String toString()
                                          {
                                                return String.valueOf(myRetextualizer.format(this,null,null,true));
                                          }
                                    };
                              }
                              else
                              {
                                   pn = super.newCustomParsedNode(type, keywords, children);
                              }
                              return pn;
                        }
                              
                  };
                  // The parser is tied to the custom factory, so nodes it creates come from this
                  // factory too.
                  NodeParser nodeParser = new NodeParserImpl(myNodeFactory);
                  
                  
                  FormatterExpressionizer myExpressionizer = new FormatterExpressionizer()
                  {
                        public ExpressionInterface newExpressionInterface(
                                                                          BusinessModel businessModel,
                                                                          ParsedNode parsedNode,
                                                                          boolean keepComments,
                                                                          boolean useFuncCallsFirst,
                                                                          ResourceScope supportedScope)
                                                                          throws MetadataException
                        {
                              ExpressionInterface res = null;
                              final int type = parsedNode.getType();
                              // A custom node turns back into keyword 0, the very object that was
                              // parsed, so its children are not used here and a partial filter
                              // comes back exactly as it was.
                              if (type==TYPE_NOT_PARSED || type==TYPE_PARSE_FAILED ||
                                    type==TYPE_DO_NOT_KNOW_HOW_TO_PARSE ||
                                    type ==TYPE_PARTIAL_DBFE ||
                                    type ==TYPE_PARTIAL_DBFE_BETWEEN)
                              {
                                   res = (ExpressionInterface) parsedNode.getKeywords()[0];                     
                              }
                              else
                              {
                                   // Parser nodes are rebuilt by the base expressionizer.
                                   res = super.newExpressionInterface(businessModel, parsedNode, keepComments, useFuncCallsFirst,
                                                        supportedScope);
                              }
                              return res;
                          }

                  };
                  ParseContext parseContext = new ParseContext(model,scope,nodeParser,myNodeFactory,myRetextualizer,myExpressionizer,keepComments,enableTuples,enableSets,enableObjRefs);
                  return parseContext;
      }

      public static ExpressionInterface writeExpression(ParsedNode expr, ParseContext context) throws MetadataException
      {
            // Uses the context's model, comment setting and scope, and always asks for function
            // calls first.
            return context._expressionizer.newExpressionInterface(context._businessModel,expr,context._keepComments,true,context._scope);
      }
      
      
      public static ParsedNode removeMeasureSubFilters(ParsedNode expr, ParseContext context)
      {
            // not implemented
            return null;
      }
      
      
      /**
       * Shows the intended order of calls: build a context, parse the filter's expression, run the
       * sub-filter step on the tree, convert back and store it on the filter. Tuples and sets are
       * turned on only when isRolap is true; comments and object references are always off.
       */
      void example(BusinessModel model, FilterItem filter, boolean isRolap) throws MetadataException
      {
            ParseContext parseContext = newParseContext(model,ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,false,isRolap,isRolap,false);
            ParsedNode pn = parseExpression(filter.getExpression(),parseContext);
            pn = removeMeasureSubFilters(pn,parseContext);
            ExpressionInterface e = writeExpression(pn,parseContext);
            filter.setExpression(e);
            
      }
      
      
      /**
       * True for node types treated as conditions: TYPE_PARTIAL_DBFE and
       * TYPE_PARTIAL_DBFE_BETWEEN, and node types from the parser, which are
       * listed as they stand. Every other type, including the three placeholders for unparsed
       * expressions, gives false.
       */
      private static boolean isCondition(ParsedNode pn)
      {
            boolean res = false;
            final int type = pn.getType();
            // The last two case groups set the same result as the first; they are split only into
            // separate groups of codes.
            switch (type)
            {
            case TYPE_PARTIAL_DBFE:
            case TYPE_PARTIAL_DBFE_BETWEEN:
                  res = true;
                  break;          
            case 393217:
            case 393218:
            case 393219:
            case 393220:
            case 393221:
            case 393222:
            case 393233:
            case 393234:
            case 393235:
            case 393236:
            case 393237:
            case 393238:
            case 458755:
            case 458757:
            case 458759:
            case 458761:
            case 458763:          
                  res = true;
                  break;
            case 458756:
            case 458758:
            case 458760:
            case 458762:
            case 458764:
                  res = true;
                  break;
            }
            return res;
      }
      
      /**
       * Only a condition node is examined; it counts as aggregate if any direct child is an
       * aggregate node or has one anywhere below it, and the loop stops at the first hit.
       * getChildren() is read without a null check here, so a condition node is expected to return
       * an array.
       */
      static boolean isAggFilter(ParsedNode pn)
      {
            boolean res = false;
            boolean isCondition = isCondition(pn);
            if (isCondition)
            {
                  for (int i=0; i<pn.getChildren().length && !res; i++)
                  {
                        ParsedNode pnChild = pn.getChildren()[i];
                        res = (isAggFunction(pnChild) || containsAggFunction(pnChild));
                  }
            }
            return res;
            

      }

      /**
       * Depth-first search below pn, not counting pn itself: for a node with children x and y
       * where only a grandchild under y is aggregate, x and its subtree are checked first, then y
       * is found to contain one and the result is true. A null node or a null children array gives
       * false.
       */
      static boolean containsAggFunction(ParsedNode pn)
      {
            boolean res = false;
            if (pn!=null)
            {
                  ParsedNode[] kids = pn.getChildren();
                  if (kids!=null)
                  {
                        for (int i=0; i<kids.length && !res;i++)
                        {
                              ParsedNode pnKid = kids[i];
                              if (isAggFunction(pnKid))
                              {
                                    res = true;
                              }
                              else if (containsAggFunction(pnKid))
                              {
                                    res = true;
                              }
                        }
                  }
            }
            return res;
      }
      
      /**
       * The three placeholder types keep an expression. They count as
       * aggregate only when that expression is a DataItem whose aggregation type is
       * USAGE_AGGREGATE. The other listed codes are parser node types that are always taken as
       * aggregate. A null node gives false.
       */
      static boolean isAggFunction(ParsedNode pn)
      {
            boolean res = false;
            if (pn!=null)
            {
                  final int type = pn.getType();
                  switch (type)
                  {
                  case TYPE_DO_NOT_KNOW_HOW_TO_PARSE:
                  case TYPE_PARSE_FAILED:
                  case TYPE_NOT_PARSED:
                        // Placeholder nodes always hold their expression at keyword 0, so this
                        // cast reads what dontKnow, dontParse or failedParse stored. The two
                        // partial filter types have no case here and give false.
                        ExpressionInterface e = (ExpressionInterface)pn.getKeywords()[0];
                        if (e instanceof DataItem)
                        {
                              // A DataItem with any other aggregation type gives false, and so
                              // does any expression that is not a DataItem.
                              res = DataItemActionType.USAGE_AGGREGATE.equals(((DataItem)e).getAggregationType());
                        }
                        
                        break;
                  // These codes are returned as aggregate with no look at the node's children or
                  // keywords.
                  case 327690:
                  case 327691:
                  case 327692:
                       res = true;
                       break;
                  }
            }
            return res;
      }
                                                         
}
