/*
 * Compiles a parsed expression tree (ParsedNode) into metadata expression objects for a business
 * model, and hands all plain text rendering to a retextualizer Formatter created in the
 * constructor. newExpressionInterface switches on each node's integer type and recurses into the
 * children with the same flags and scope. Each node becomes a function call resolved through the
 * model's ServerProperties, a dedicated conditional expression object, or a constant built from
 * the node's re-rendered text. The useFuncCallsFirst flag chooses between function-call forms and
 * the conditional classes for comparisons, null tests, LIKE, BETWEEN, IN, CONTAINS and NOT/AND/OR.
 * Function calls, aggregates, CASE lists, FractionOfTotal and DataItemFormattingExpression have
 * their own helpers, and aggregates are resolved through a static table keyed by name, modifier
 * and argument count.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionParser;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementor to compile a parsed iQuery expression into a metadata expression.
 * Textual formatting is delegated to the retextualizer.
 *
 * @see BusinessModel
 */
class FormatterExpressionizer implements Formatter {

	/**
	 * Delegate that renders nodes back to text. Both format overloads forward to it, and retext
	 * uses it to build constants, parser input and error message arguments. It is assigned once,
	 * in the constructor, and never replaced.
	 */
	protected Formatter _retextualizer;

	/**
	 * Takes the delegate from FormatterFactory, so any text this class produces is exactly what
	 * the retextualizer would produce for the same node.
	 */
	public FormatterExpressionizer() {
		_retextualizer = FormatterFactory.newRetextualizer();
	}
	
	/**
	 * Pure delegation: this class adds no text formatting of its own, so the result is whatever
	 * the retextualizer returns for these prefix, indent and comment settings.
	 */
	public Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments) {
		return _retextualizer.format(node, childPrefixText, childIndentText, includeComments);
	}

	public Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments, int nesting) {
		return _retextualizer.format(node, childPrefixText, childIndentText, includeComments, nesting); 
	}

	/**
	 * Renders a node with empty prefix and indent, which gives one flat text form for comparisons
	 * such as "NULL" and for re-parsing. String.valueOf turns a null format result into the
	 * four-character text "null" instead of returning null.
	 */
	private String retext(ParsedNode node, boolean includeComments) {
		return String.valueOf(
				    _retextualizer.format(node, "", "", includeComments)
		       );
	}
	
	/**
	 * Builds one ExpressionInterface for the node and recurses into the children with the same
	 * model, flags and scope. Several node kinds are not compiled at all and are kept as text
	 * constants. Unsupported kinds throw MetadataException with the node's text as the message
	 * argument. Any type not listed falls to the default branch, which re-parses the text.
	 */
	public ExpressionInterface newExpressionInterface(BusinessModel model,
													  ParsedNode node,
													  boolean includeComments,
													  boolean useFuncCallsFirst,
													  ResourceScope allowedScope) throws MetadataException {

		// Supplies the Function definitions that every newFunction and findFunctionByID call looks
		// up. A FunctionNameID that these properties cannot resolve makes those helpers throw
		// MetadataException.
		ServerProperties serverProperties = model.getServerProperties();
		ExpressionInterface expr = null;
		
		// The cases index children and keywords at fixed positions without checking length, so
		// each case relies on the parser having produced the expected number of children for that
		// node type.
		int type = node.getType();
		ParsedNode[] children = node.getChildren();
		Object keywords[] = node.getKeywords();
		switch (type) {
			// NODE_EMPTY=0 -- Empty node (placeholder)
			// <empty>
			case 0: 
				// An empty placeholder becomes an empty constant of expression type 11. Type 11 is
				// the same type that most text-constant cases below use.
				expr = this.newStringConstant(11, "");
				break;
			// NODE_PARENTHESIS=1 -- Enclosed by parentheses
			// "(" + children[0].expr + ")"
			case 1: 
				// Parentheses are kept as an explicit PARENTHESIS function around the compiled
				// inner expression, so the grouping survives in the metadata form and is not
				// dropped.
				expr = this.newFunction(serverProperties, 
										FunctionNameID.PARENTHESIS, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// NODE_PRECOMMENT=2
			// children[0].expr + "/*" + children[1].expr + "*/"
			case 2: 
				// Comment nodes become two-argument functions of the commented expression and the
				// comment. Because includeComments is passed down, any nested text constants also
				// keep or drop comments as the caller chose.
				expr = this.newFunction(serverProperties, 
										FunctionNameID.PRECOMMENT, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// NODE_POSTCOMMENT=3
			// children[0].expr + "/*" + children[1].expr + "*/"
			case 3: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.POSTCOMMENT, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// NODE_PREXMLCOMMENT=5
			// children[0].expr + "<!--" + children[1].expr + "-->"
			case 5: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.PREXMLCOMMENT, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// NODE_POSTXMLCOMMENT=6
			// children[0].expr + "<!--" + children[1].expr + "-->"
			case 6: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.POSTXMLCOMMENT, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// Not yet supported
			case 17: 
				// Type-cast syntax is rejected. The message carries the re-rendered node, so the
				// user sees the exact fragment that could not be compiled.
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnsupportedSyntaxTypeCastOp.fmt.txt",       //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			// Not yet supported
			case 16: 
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnsupportedSyntaxTypeCastAs.fmt.txt",       //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));

			// NODE_INTVLABEL=18 -- Interval label
			// Special as a constant
			case 18: 
				// Label-like nodes are not compiled into structure. The whole node text, with
				// comments when includeComments is set, becomes a type 11 constant.
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			
			// NODE_SEQUENCEINTVLABEL=19 -- Sequence Interval label
			// Special as a constant
			case 19: 
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			
			// NODE_INTVEXPRERROR=20
			// Special as a constant
			case 20: 
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;

			// NODE_NUMLIT=4 -- Numeric constant
			// NODE_RESOURCEQUALIFIER=327700 -- Simple case (name is dataitem, libref is physical table)
			// NODE_RESOURCEQUALIFIER=327720 -- Simple case (name is dataitem, libref is library)
			// Let the string expression parser resolve the text
			case 4: 
			case 327700:
			case 327720: {
				// Renders the node including comments and lets StringExpressionUtil resolve
				// resource names in that text. Expression type 2 is passed through, and
				// allowedScope limits which resources it may resolve.
				String text = retext(node, includeComments);
				expr = StringExpressionUtil.getInstance().newExpression(model, text, 2, allowedScope);
				break;
			}
			
			// NODE_CHARLIT=327684 -- Quoted character constant
			// Special as a constant
			case 327684: {
				// Double the embedded quotes
				String text = retext(children[0], false).replaceAll("\"", "\"\"");
				// The text stored here comes from the literal's child without comments, with each
				// embedded double quote doubled: for example the text a"b is stored as a""b.
				expr = this.newStringConstant(11, text);
				break;
			}
			
			// NODE_SPDSLIT=327685
			// Special as a constant
			case 327685: 
				// Unlike other literals, this one is stored with expression type 3, and its text
				// comes from the first child without comments.
				expr = this.newStringConstant(3, retext(children[0], false));
				break;
				
			// NODE_TERNARYQUALIFIER=32
			// NODE_RESOURCEQUALIFIER=327712 -- Major case (name is dataitem, libref is physical table or library)
			case 32: 
			case 327712: {
				// The resolution is tried in two steps. First the comment-free text is parsed; if
				// it names exactly one resource and that resource is itself an
				// ExpressionInterface, that object is returned directly with no wrapper. In every
				// other outcome the node goes down the raw-text path used for simple qualifiers.
				boolean useRawText = false;
				try {
					// Does the text resolve to exactly one expression resource?
					String noCommentsText = retext(node, false);
					// Comments are left out here so that comment text cannot add or hide
					// identifiers during resolution; the fallback below does include them.
					ExpressionIdentifierList eiList = StringExpressionParser.parseExpression(model, noCommentsText, allowedScope);
					// Zero matches, or several (for example text naming two items gives size 2),
					// cannot be narrowed to one resource, so the raw-text path is used.
					if (eiList.size() == 0 || eiList.size() > 1) {
						useRawText = true;
					} else {
						ExpressionIdentifier exprIdentifier = eiList.get(0);
						BusinessModelResource bmr = exprIdentifier.getBusinessModelResource();
						if (bmr instanceof ExpressionInterface) {
							// The resolved model resource is returned as the expression itself, so
							// later changes to that object are seen through this result.
							expr = (ExpressionInterface) bmr;
						} else {
							useRawText = true;
						}
					}
				} catch (MetadataException me) {
					// Only a MetadataException from this resolution attempt is absorbed. The
					// fallback call below can still throw to the caller.
					useRawText = true;
				}
				if (useRawText) {
					// Fallback: the same resolution as numeric literals and simple qualifiers, on
					// the text including comments, as expression type 2 within allowedScope.
					String text = retext(node, includeComments);
					expr = StringExpressionUtil.getInstance().newExpression(model, text, 2, allowedScope);
				}
				break;
			}
			
			// NODE_DATALITERAL=48 -- Numeric with DATE., DATETIME., or TIME(DECIMAL) postfix
			// NODE_SPDSDATETIMELIT=327760 -- DATE., DATETIME. postfix
			// NODE_DATETIMELITERAL=51
			// NODE_TIMELITERAL=49 -- TIME(DECIMAL) postfix
			// NODE_DATELITERAL=50 -- DATE postfix
			// Special as a functions
			case 48:
				// Date and time literals become conversion function calls over the two children.
				// Each literal node type selects its own FunctionNameID: PUT, PUT_Q, INPUT or
				// INPUT_Q.
				expr = this.newFunction(serverProperties,
						                FunctionNameID.PUT,
						                newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope),
				                        newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			case 49:
				expr = this.newFunction(serverProperties,
						                FunctionNameID.PUT_Q,
						                newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope),
						                newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			case 50:
				expr = this.newFunction(serverProperties, 
						                FunctionNameID.INPUT,
						                newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope),
						                newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			case 51:
				// INPUT_Q is the only three-argument form here. Its middle argument is a type 10
				// constant from the node's second keyword, placed between the compiled first and
				// second children; String.valueOf turns a null keyword into "null".
				expr = this.newFunction(serverProperties, 
						                FunctionNameID.INPUT_Q,
						                newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope),
						                newStringConstant(10, String.valueOf(keywords[1])),
						                newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			// These two literal types are not split into parts; the whole node text becomes a type
			// 11 constant.
			case 327760: 
			case 52: 
		
				// Special as a constant
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			
			// NODE_UNARYPLUS=65537 -- Unary + operator
			// children[0].expr
			case 65537: 
				// Unary plus is kept as a UNITY call and not discarded, so an explicit sign in the
				// source remains visible in the compiled form.
				expr = this.newFunction(serverProperties, 
										FunctionNameID.UNITY, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope));
				break;
			
			// NODE_UNARYMINUS=65538 -- Unary - operator
			// "-" + children[0].expr
			case 65538: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.NEGATION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_POWER=131073 -- Power operator
			// children[0].expr + "**" + children[1].expr 
			case 131073: 
				// Both power node types compile to the same EXPONENTIATION function, so the two
				// spellings produce identical metadata.
				expr = this.newFunction(serverProperties, 
										FunctionNameID.EXPONENTIATION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_EXPONENTIATION=131074 --- Exponentiate operator
			// children[0].expr + "**" + children[1].expr
			case 131074: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.EXPONENTIATION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
			
			// NODE_MULTIPLICATION=196609 -- Multiplication operator
			// children[0].expr + "*" + children[1].expr
			case 196609: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.MULTIPLICATION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_DIVISION=196610 -- Division operator
			// children[0].expr + "/" + children[1].expr
			case 196610: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.DIVISION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_REMAINDER=196611 -- MOD operator
			// "MOD(" + children[0].expr + "," + children[1].expr + ")"
			case 196611: {
				// MOD is located by the name "Mod" and the compiled argument list instead of by a
				// fixed ID, so the chosen function depends on which signatures the server declares
				// as compatible with these two arguments.
				List parms = new ArrayList();
				parms.add(newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope));
				parms.add(newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				// Locate the declared function
				expr = this.newFunction(serverProperties, this.findFunction(node, serverProperties, "Mod", parms), parms);
				break;
			}
				
			// NODE_ADDITION=262145 -- Addition operator
			// children[0].expr + "+" + children[1].expr
			case 262145: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.ADDITION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_SUBTRACTION=262146 -- Subtraction operator
			// children[0].expr + "-" + children[1].expr
			case 262146: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.SUBTRACTION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
				
			// NODE_CONCATENATE=262147 -- Concatenation operator
			// children[0].expr + "||" + children[1].expr
			case 262147: 
				expr = this.newFunction(serverProperties, 
										FunctionNameID.CONCATENATION, 
										newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope), 
										newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope));
				break;
					
			// NODE_FUNCTION=327681 -- Function call
			// keywords[0].name + "(" + children[0].expr +")"
			case 327681: {
				// The first keyword holds the function name. Two names, compared without regard to
				// case, are built into dedicated expression objects; the break inside each if
				// leaves the whole switch.
				String functionName = String.valueOf(keywords[0]);
				if ("FractionOfTotal".compareToIgnoreCase(functionName) == 0) {
					expr = this.compile_FractionOfTotalExpression(model, node, includeComments, useFuncCallsFirst, allowedScope);
					break;
				}
				if ("DataItemFormattingExpression".compareToIgnoreCase(functionName) == 0) {
					expr = this.compile_DataItemFormattingExpression(model, node, includeComments, useFuncCallsFirst, allowedScope);
					break;
				}
				// Arguments are flattened: a list node gives one entry per element, a single node
				// gives one entry, and a call with no children gives an empty list.
				List parms = new ArrayList();
				if (children != null && children.length > 0) {
					this.compile_listParms(model, parms, children[0], includeComments, useFuncCallsFirst, allowedScope);
				}
				// Locate the declared function
				Function function = this.findFunction(node, serverProperties, functionName, parms);
				// When no non-aggregate server function matches both name and argument signature,
				// the call becomes USER_FN with the name as a leading type 11 constant. For
				// example, MyFn(a, b) becomes USER_FN("MyFn", a, b).
				if (function == null) {
					ConstantExpression fnConst = new ConstantExpression();
					fnConst.setExpressionType(11);
					fnConst.setValue(functionName);
					parms.add(0, fnConst);
					// findFunctionByID throws if the server does not define USER_FN, so unknown
					// functions then fail instead of falling back.
					function = this.findFunctionByID(serverProperties, FunctionNameID.USER_FN);
				}
				expr = this.newFunction(serverProperties, function, parms);
				break;
			}
			// NODE_LIST=327682 -- List of items
			case 327682: 
				// Unexpected
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnexpectedListNode.fmt.txt",       //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			// NODE_ANONYMOUSTABLE=327683 -- Anonymous table
			// Special as a constant
			case 327683:
				// Anonymous tables are not compiled into structure; the node text becomes a type
				// 11 constant.
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			// NODE_INTERVAL=327686 -- Interval expression
			// Special as a constant
			case 327686:
				// Interval expressions are kept as text but as expression type 2, not the type 11
				// used for most text constants.
				expr = this.newStringConstant(2, retext(node, includeComments));
				break;
			// NODE_RESOURCEQUALIFIER=327713 -- Too complex, unsupported
			// NODE_RESOURCEQUALIFIER=327714 -- Too complex, unsupported
			case 327713:
			case 327714: 
				// Qualifiers of these two forms are rejected outright, with the node text in the
				// message.
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnexpectedResourceQualifier.fmt.txt",       //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			
			// NODE_AGGREAGTE1=327695 -- Aggregation N^2 function
			// Let's wait and see
			case 327695: 
				// This aggregation form is not compiled into a function; the node text becomes a
				// type 11 constant.
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
				
			// NODE_AGGREAGTE2=327693 -- Aggregation 1^1 function
			// NODE_AGGREAGTE3=327694 -- Aggregation 1^1 function distinct
			// NODE_AGGREAGTE4=327696..327699 -- Aggregation 1^N function
			case 327693:
			case 327694:
			case 327696: 
			case 327697:
			case 327698: 
			case 327699: 
				// Let's wait and see
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			// NODE_AGGREAGTE5=327690 -- Aggregation 1^N function
			case 327690: 
			case 327691: 
			case 327692: {
				// 327690 has no modifier child and its arguments are children[0]. The other two
				// types carry the modifier in children[0] and the arguments in children[1]. If the
				// argument child is missing, the argument list stays empty.
				String functionName = String.valueOf(keywords[0]);
				ParsedNode modifier = (type == 327690) ? null : children[0];
				List parms = new ArrayList();
				int listIndex = (type == 327690) ? 0 : 1;
				if (children != null && children.length > listIndex) {
					this.compile_listParms(model, parms, children[listIndex], includeComments, useFuncCallsFirst, allowedScope);
				}
				// Locate the declared function
				FunctionNameID functID = this.findAggregate(serverProperties, functionName, modifier, parms);
				if (functID == null) {
					// Fallback: with no modifier, or an ALL modifier (327693), the call becomes
					// USER_FN; with any other modifier it becomes USER_FN_DISTINCT. In both cases
					// the name is prepended as a constant, so MEDIAN(x) becomes USER_FN("MEDIAN",
					// x).
					functID = (modifier == null || modifier.getType() == 327693) ? FunctionNameID.USER_FN : FunctionNameID.USER_FN_DISTINCT;
					parms.add(0, this.newStringConstant(11, functionName));
				}
				expr = this.newFunction(serverProperties, findFunctionByID(serverProperties, functID), parms);
				break;
			}
			
			// NODE_CASESIMPLE=327728 -- CASE statement
			case 327728: {
				// Simple CASE: the tested value comes first, then the WHEN/THEN entries and any
				// ELSE from children[1] are appended in order. The result is passed to CASE_SIMPLE
				// as one flat argument list.
				List simpleParms = new ArrayList();
				// Simple case statement
				ParsedNode simpleList = children[1];
				ExpressionInterface value = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				simpleParms.add(value);
				// 327730 tells compile_caseParms which WHEN node type is legal in this list. A
				// search-case WHEN node here makes it throw.
				this.compile_caseParms(model, simpleParms, node, simpleList, includeComments, useFuncCallsFirst, allowedScope, 327730);
				expr = this.newFunction(serverProperties, this.findFunctionByID(serverProperties, FunctionNameID.CASE_SIMPLE), simpleParms);
				break;
			}
			
			// NODE_CASESEARCH=327729 -- CASE statement
			case 327729: {
				List searchParms = new ArrayList();
				// Search case statement
				ParsedNode searchList = children[0];
				// Search CASE has no tested value, so its argument list starts directly with the
				// first WHEN condition, and only 327731 WHEN nodes are accepted.
				this.compile_caseParms(model, searchParms, node, searchList, includeComments, useFuncCallsFirst, allowedScope, 327731);
				expr = this.newFunction(serverProperties, this.findFunctionByID(serverProperties, FunctionNameID.CASE_SEARCH), searchParms);
				break;
			}
			
			// NODE_WHENTHENSIMPLE=327730 -- WHEN..THEN within simple-case
			case 327730: {
				// A WHEN..THEN node compiled on its own, as every entry after the first in a CASE
				// list is, becomes a CASE_WHENTHEN call over its two values [when, then].
				List simpleWhenThenValues = new ArrayList();
				this.complie_whenThenValues(model, simpleWhenThenValues, node, includeComments, useFuncCallsFirst, allowedScope, 327730);
				// Locate the declared function
				expr = this.newFunction(serverProperties, this.findFunctionByID(serverProperties, FunctionNameID.CASE_WHENTHEN), simpleWhenThenValues);
				break;
			}
			
			// NODE_WHENTHENSEARCH=327731 -- WHEN..THEN within search-case
			case 327731: {
				List whenThenValues = new ArrayList();
				this.complie_whenThenValues(model, whenThenValues, node, includeComments, useFuncCallsFirst, allowedScope, 327731);
				// Locate the declared function
				expr = this.newFunction(serverProperties, this.findFunctionByID(serverProperties, FunctionNameID.CASE_WHENTHEN), whenThenValues);
				break;
			}
			
			// NODE_WHENTHEN=327732 -- THEN value for simple-case and search-case
			case 327732: 
				// One of value, just take this and ignore the other(s)
				expr = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				break;
			// NODE_WHENTHENELSE=327733 -- ELSE value for simple-case and search-case
			case 327733: 
				// One of value, just take this and ignore the other(s)
				expr = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				break;
				
			// NODE_INTERVALLIT=327744 -- Interval analysis
			// Let's wait and see
			case 327744: 
				// Special as a constant
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
				
			// NODE_SEQUENCEDINTERVALLIT=327745 -- Sequenced Interval analysis
			// Let's wait and see
			case 327745: 
				// Special as a constant
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
				
			// NODE_EQUALS=393217 -- Test for equals condition
			// NODE_NOTEQUALS=393218 -- Test for not-equals condition
			// NODE_LESSTHAN=393219 -- Test for less-than condition
			// NODE_LESSTHANOREQUALS=393220 -- Test for less-than-or-equals condition
			// NODE_GREATERTHAN=393221 -- Test for greater-than condition
			// NODE_GREATERTHANOREQUALS=393222 -- Test for greater-than-or-equals condition
			// NODE_EQUALS_TRUNC=393233 -- Test for equals condition
			// NODE_NOTEQUALS_TRUNC=393234 -- Test for not-equals condition
			// NODE_LESSTHAN_TRUNC=393235 -- Test for less-than condition
			// NODE_LESSTHANOREQUALS_TRUNC=393236 -- Test for less-than-or-equals condition
			// NODE_GREATERTHAN_TRUNC=393237 -- Test for greater-than condition
			// NODE_GREATERTHANOREQUALS_TRUNC=393238 -- Test for greater-than-or-equals condition
			// children[0].expr + comparator + children[1].expr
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
			case 393238: {
				// The six truncated comparisons have no ComparisonOperator, so operator stays null
				// for them. They always take the function branch below, even when
				// useFuncCallsFirst is false.
				ComparisonOperator operator = null;
				FunctionNameID functID = null;
				switch (type) {
					case 393217: operator = ComparisonOperator.COMPARE_EQ; functID = FunctionNameID.EQUALS; break;
					case 393218: operator = ComparisonOperator.COMPARE_NEQ; functID = FunctionNameID.NOT_EQUALS; break;
					case 393219: operator = ComparisonOperator.COMPARE_LT; functID = FunctionNameID.LESS_THAN; break;
					case 393220: operator = ComparisonOperator.COMPARE_LE; functID = FunctionNameID.LESS_THAN_OR_EQUALS; break;
					case 393221: operator = ComparisonOperator.COMPARE_GT; functID = FunctionNameID.GREATER_THAN; break;
					case 393222: operator = ComparisonOperator.COMPARE_GE; functID = FunctionNameID.GREATER_THAN_OR_EQUALS; break;
					// Truncated Right Side Compares
					case 393233: functID = FunctionNameID.EQUALS_TRUNC; break;
					case 393234: functID = FunctionNameID.NOT_EQUALS_TRUNC; break;
					case 393235: functID = FunctionNameID.LESS_THAN_TRUNC; break;
					case 393236: functID = FunctionNameID.LESS_THAN_OR_EQUALS_TRUNC; break;
					case 393237: functID = FunctionNameID.GREATER_THAN_TRUNC; break;
					case 393238: functID = FunctionNameID.GREATER_THAN_OR_EQUALS_TRUNC; break;
				}
				// Both sides are compiled before the form is chosen, so every nested node is
				// compiled, and can throw, whichever branch is taken.
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				ExpressionInterface compareToValue = newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope);
				// For example, a = 1 with useFuncCallsFirst false gives a
				// SimpleConditionalExpression_Comparison with COMPARE_EQ; with it true the same
				// input gives an EQUALS function call.
				if (!useFuncCallsFirst && operator != null) {
					SimpleConditionalExpression_Comparison compare = new SimpleConditionalExpression_Comparison();
					compare.setComparisonOperator(operator);
					compare.setLeftExpression(whatToCompare);
					compare.setRightExpression(compareToValue);
					expr = compare;
				} else {
					expr = this.newFunction(serverProperties, functID, whatToCompare, compareToValue);
				}
				break;
			}
			
			// 458753 -- Test for IS NULL or IS MISSING condition
			// 458754 -- Test for IS NOT NULL or IS NOT MISSING condition
			case 458753: 
			case 458754: {
				// The odd type tests IS, the even type tests IS NOT.
				boolean negated = type == 458754;
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);;
				// The term after IS is re-rendered from the second child and compared without
				// regard to case. Only NULL and MISSING are accepted.
				Object textualizeChild = retext(children[1], includeComments);
				if ("NULL".equalsIgnoreCase(textualizeChild.toString())) {
					// The NULL function form needs useFuncCallsFirst and non-null server
					// properties; otherwise a SimpleConditionalExpression_TestForNull carries the
					// negation flag.
					if (useFuncCallsFirst && serverProperties != null) {
						expr = this.newFunction(serverProperties,
								                (negated ? FunctionNameID.IS_NOT_NULL : FunctionNameID.IS_NULL),
								                whatToCompare);
					} else {
						SimpleConditionalExpression_TestForNull test = new SimpleConditionalExpression_TestForNull();
						test.setIsNegated(negated);
						test.setWhatToCompare(whatToCompare);
						expr = test;
					}
				} else if ("MISSING".equalsIgnoreCase(textualizeChild.toString())) { //$NON-NLS-1$
					// MISSING has no conditional class, so it always becomes an IS_MISSING or
					// IS_NOT_MISSING call, whatever useFuncCallsFirst says.
					expr = this.newFunction(serverProperties, 
							                (negated ? FunctionNameID.IS_NOT_MISSING : FunctionNameID.IS_MISSING),
							                whatToCompare);
				} else {
					// Any other term throws. The message key depends on whether the IS form was
					// negated, and the message argument is the offending term's text.
					throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
							 (negated ? "FormatterExpressionizer.Error.InvalidIsNotClauseTerm.fmt.txt" : // Only NULL and MISSING permitted //$NON-NLS-1$
								        "FormatterExpressionizer.Error.InvalidIsClauseTerm.fmt.txt"),     // Only NULL and MISSING permitted //$NON-NLS-1$
							 new Object[]{textualizeChild}));
				}
				break;
			}
			
			// LIKE condition, possibly negated, possibly with an escape character
			// children[0].expr + "LIKE" + children[1].expr [+ "ESCAPE" + children[2].expr]
			case 458755: // Like
			case 458756: // Not Like
			case 458757: // Like Escape
			case 458758: {  // Not Like Escape
				// The four LIKE types encode two flags: 458756 and 458758 are negated, 458757 and
				// 458758 have an ESCAPE clause.
				boolean negated = type == 458756 || type == 458758;
				boolean escaped = type == 458757 || type == 458758;
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);;
				ExpressionInterface  pattern = newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope);;
				// The escape text comes from the third child, without comments, and only for the
				// ESCAPE types. If it is blank or whitespace only, escaped is cleared and the node
				// compiles like a plain LIKE.
				ParsedNode escapeNode = (escaped) ? children[2] : null;
				String escape = "";
				if (escapeNode != null) {
					Object escapeText = retext(escapeNode, false);
					if (escapeText == null || escapeText.toString().trim().length() <= 0) {
						// No escape character
						escaped = false;
					} else {
						escape = escapeText.toString().trim();
					}
				} else {
					// No escape character
					escaped = false;
				}
				// Function form: the two flags pick one of four FunctionNameIDs. With an escape,
				// only the first character of the trimmed escape text is passed, as a type 3
				// constant: trimmed text "#x" gives "#".
				if (useFuncCallsFirst && serverProperties != null) {
					FunctionNameID functID = (negated ?
								(escaped ? FunctionNameID.NOT_LIKE_ESC : FunctionNameID.NOT_LIKE) : 
								(escaped ? FunctionNameID.LIKE_ESC : FunctionNameID.LIKE));
					if (escaped) {
						expr = this.newFunction(serverProperties,
                                				functID, 
                                				whatToCompare,
                                				pattern,
                                				newStringConstant(3, escape.substring(0, 1)));
					} else {
						expr = this.newFunction(serverProperties,functID,whatToCompare,pattern);
					}
				} else {
					// Object form keeps the negation flag and pattern. Like the function form, it
					// takes the escape as the first character of the trimmed escape text, and only
					// when escaped survived the blank check above.
					SimpleConditionalExpression_Like like = new SimpleConditionalExpression_Like();
					like.setIsNegated(negated);
					like.setWhatToCompare(whatToCompare);
					like.setPatternExpression(pattern);
					if (escaped) {
						like.setEscapeCharacter(new Character(escape.charAt(0)));
					}
					expr = like;
				}
				break;
			}
			
			// BETWEEN condition (458760 is negated)
			// children[0].expr + "BETWEEN" + children[1].expr
			case 458759: 
			case 458760: {
				// BETWEEN reads three children: the tested value, the lower bound and the upper
				// bound. The object form stores the bounds as its left and right expressions.
				boolean negated = type == 458760;
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);;
				ExpressionInterface lower = newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope);
				ExpressionInterface upper = newExpressionInterface(model, children[2], includeComments, useFuncCallsFirst, allowedScope);
				if (useFuncCallsFirst && serverProperties != null) {
					expr = this.newFunction(serverProperties, 
                            				(negated ? FunctionNameID.NOT_BETWEEN : FunctionNameID.BETWEEN), 
                            				whatToCompare,
                            				lower,
                            				upper);
				} else {
					SimpleConditionalExpression_Between between = new SimpleConditionalExpression_Between();
					between.setIsNegated(negated);
					between.setWhatToCompare(whatToCompare);
					between.setLeftExpression(lower);
					between.setRightExpression(upper);
					expr = between;
				}
				break;
			}
			// IN condition (458762 is negated)
			case 458761: 
			case 458762: {
				boolean negated = type == 458762;
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);;
				// The IN values are flattened from children[1] by compile_listParms, so a single
				// value and a parenthesised list are both accepted.
				List values = new ArrayList();
				this.compile_listParms(model, values, children[1], includeComments, useFuncCallsFirst, allowedScope);
				// Function form puts the tested value first, then the values: x IN (1, 2, 3)
				// becomes IN(x, 1, 2, 3). The object form keeps the tested value and the list
				// separate.
				if (useFuncCallsFirst && serverProperties != null) {
					List inParms = new ArrayList();
					inParms.add(whatToCompare);
					inParms.addAll(values);
					expr = this.newFunction(serverProperties, 
                            				this.findFunctionByID(serverProperties, (negated ? FunctionNameID.NOT_IN : FunctionNameID.IN)),
                            				inParms);
					
				} else {
					SimpleConditionalExpression_In in = new SimpleConditionalExpression_In();
					in.setIsNegated(negated);
					in.setWhatToCompare(whatToCompare);
					in.setComparisonList(values);
					expr = in;
				}
				break;
			}
			// CONTAINS condition (458764 is negated)
			// children[0].expr + "CONTAINS" + children[1].expr
			case 458763: 
			case 458764: {
				// CONTAINS takes the tested value and the text it must contain, and 458764 is the
				// negated form; the choice of form follows the same rule as the other conditions.
				boolean negated = type == 458764;
				ExpressionInterface whatToCompare = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);;
				ExpressionInterface whatToContain = newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope);;
				if (useFuncCallsFirst && serverProperties != null) {
					expr = this.newFunction(serverProperties, 
		                    				(negated ? FunctionNameID.NOT_CONTAINS : FunctionNameID.CONTAINS),
		                    				whatToCompare,
		                    				whatToContain);
				} else {
					SimpleConditionalExpression_Contains contains = new SimpleConditionalExpression_Contains();
					contains.setIsNegated(negated);
					contains.setWhatToCompare(whatToCompare);
					contains.setWhatToContain(whatToContain);
					expr = contains;
				}
				break;
			}
			// EXISTS
			// Not yet supported
			case 524289: 
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnsupportedSyntaxExists.fmt.txt", //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			// NODE_TYPEISOF=589825 -- IS OF special case!
			// Not yet supported
			case 589825: 
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.UnsupportedSyntaxTypeIsOf.fmt.txt", //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			// NODE_NOTEXP=655361 -- NOT operator
			// NODE_ANDEXP=655362 -- AND operator
			// NODE_OREXP=655363 -- OR operator
			case 655361: 
			case 655362: 
			case 655363: {
				// The left operand is compiled for all three operators; NOT uses only this child,
				// while AND and OR also compile children[1].
				ExpressionInterface leftExpr = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				if (type == 655361) {
					//"NOT (" + children[0].expr + ")"
					if (useFuncCallsFirst && serverProperties != null) {
						// NOT becomes a one-argument NOT call, or else a
						// CompoundConditionalExpression with isNegated set and only a left
						// expression.
						expr = this.newFunction(serverProperties, FunctionNameID.NOT, leftExpr);
					} else {
						CompoundConditionalExpression compound = new CompoundConditionalExpression();
						compound.setIsNegated(true);
						compound.setLeftExpression(leftExpr);
						expr = compound;
					}
				} else {
					// AND/OR
					ExpressionInterface rightExpr = newExpressionInterface(model, children[1], includeComments, useFuncCallsFirst, allowedScope);
					// AND and OR share construction; they differ only in the FunctionNameID or the
					// ConditionalRelationType set on the compound.
					if (type == 655362) {
						// "(" + children[0].expr + ") AND (" + children[1].expr + ")"
						if (useFuncCallsFirst && serverProperties != null) {
							expr = this.newFunction(serverProperties, FunctionNameID.AND, leftExpr, rightExpr);
						} else {
							CompoundConditionalExpression compound = new CompoundConditionalExpression();
							compound.setLeftExpression(leftExpr);
							compound.setRightExpression(rightExpr);
							compound.setRelationType(ConditionalRelationType.AND);
							expr = compound;
						}
					} else {
						// "(" + children[0].expr +") OR (" + children[1].expr +")"
						if (useFuncCallsFirst && serverProperties != null) {
							expr = this.newFunction(serverProperties, FunctionNameID.OR, leftExpr, rightExpr);
						} else {
							CompoundConditionalExpression compound = new CompoundConditionalExpression();
							compound.setLeftExpression(leftExpr);
							compound.setRightExpression(rightExpr);
							compound.setRelationType(ConditionalRelationType.OR);
							expr = compound;
						}
					} 
				}
				break;
			}

			// NODE_WILDCARDCHAR=5242961 -- wildcard character
			// NODE_EXPR=16711681 -- Free-standing quoted character expression
			// Special as a constant
			case 5242961: 
			case 16711681: 
				expr = this.newStringConstant(11, retext(node, includeComments));
				break;
			// NODE_BOUNDEXP=16711682 -- In-use function or operator
			// Skip the bounds
			case 16711682: 
				// Bound nodes add no meaning of their own; the bounds are skipped and the result
				// is that of the first child.
				expr = newExpressionInterface(model, children[0], includeComments, useFuncCallsFirst, allowedScope);
				break;
			default:
				// Let the string expression parser resolve any resources in the text
				String text = retext(node, includeComments);
				// Any other type is re-parsed from its text, with comments if requested, as
				// expression type 2. This call uses the overload without allowedScope.
				expr = StringExpressionUtil.getInstance().newExpression(model, text, 2);
				break;
		}
		return expr;
	}
	
	/**
	 * Compiles FractionOfTotal(numerator, denominatorType, denominator).
	 */
	private ExpressionInterface compile_FractionOfTotalExpression(BusinessModel model, ParsedNode node, boolean includeComments, boolean useFuncCallsFirst, ResourceScope allowedScope) throws MetadataException {
		// The arguments are the children of the first child, the argument list. A call with no
		// children is treated as having no arguments, so each parameter below falls back to its
		// absent form.
		ParsedNode[] children = node.getChildren();
		ParsedNode[] parms = (children != null && children.length > 0) ? children[0].getChildren() : new ParsedNode[0];
		
		ParsedNode numItemNode = (parms.length > 0) ? parms[0] : null;
		String numItemText = (numItemNode == null) ? null : this.retext(numItemNode, false);
		// Argument positions: 0 is the numerator, 1 is the denominator type, 2 is the denominator.
		// A numerator or denominator that is missing, or written as null in any case, leaves that
		// expression null and is not compiled.
		ExpressionInterface numItemExpr = (numItemText == null || numItemText.equalsIgnoreCase("null")) ? null : this.newExpressionInterface(model, numItemNode, includeComments, useFuncCallsFirst, allowedScope);
		
		ParsedNode denItemNode = (parms.length > 2) ? parms[2] : null;
		String denItemText = (denItemNode == null) ? null : this.retext(denItemNode, false);
		ExpressionInterface demItemExpr = (denItemText == null || denItemText.equalsIgnoreCase("null")) ? null : this.newExpressionInterface(model, denItemNode, includeComments, useFuncCallsFirst, allowedScope);
		
		ParsedNode denTypeNode = (parms.length > 1) ? parms[1] : null;
		// -1 marks the denominator type as not yet decided. The exact quoted names map as follows:
		// 'Subtotal of Category' 0, 'Grand Total' 1, 'Row Total' 2, 'Column Total' 3, 'Row
		// Subtotal' 4, 'Column Subtotal' 5.
		int denType = -1;
		String denTypeText = this.retext(denTypeNode, false);
		// The comparison includes the single quotes, because the retextualized literal keeps them;
		// the case of the letters does not matter.
		if ("'Subtotal of Category'".compareToIgnoreCase(denTypeText) == 0) {
			denType = 0;
		} else if ("'Row Subtotal'".compareToIgnoreCase(denTypeText) == 0) {
			denType = 4;
		} else if ("'Column Subtotal'".compareToIgnoreCase(denTypeText) == 0) {
			denType = 5;
		} else if ("'Grand Total'".compareToIgnoreCase(denTypeText) == 0) {
				denType = 1;
		} else if ("'Row Total'".compareToIgnoreCase(denTypeText) == 0) {
				denType = 2;
		} else if ("'Column Total'".compareToIgnoreCase(denTypeText) == 0) {
				denType = 3;
		} else {
			// Maybe a message format 'Unknown Denominator Type=[{0}]'
			MessageFormat inFormat = new MessageFormat("'Unknown Denominator Type=[{0,number,integer}]'");
			// If MessageFormat parsing throws, or does not yield exactly one Number, denType stays
			// -1 and the keyword scan below decides.
			try {
				Object[] objects = inFormat.parse(denTypeText);
				if (objects.length == 1 && objects[0] instanceof Number) {
					denType = ((Number)objects[0]).intValue();
				}
		    } catch (ParseException pe) {
		    	denType = -1;
		    }
		}
		// Keyword scan on the lowercased text, in priority order: "category" gives 0, "grand"
		// gives 1, "subtotal" gives 4 if "row" also appears and 5 otherwise. Any other text gives
		// 2 if it contains "row" and 3 if not. For example 'Subtotal by row' gives 4 and 'Sales'
		// gives 3.
		if (denType == -1) {
			String scanText = denTypeText.toLowerCase();
			int categoryMark = scanText.indexOf("category");
			if (categoryMark != -1) {
				denType = 0;
			} else {
				int grandMark = scanText.indexOf("grand");
				if (grandMark != -1) {
					denType = 1;
				} else {
					int subtotalMark = scanText.indexOf("subtotal");
					if (subtotalMark != -1) {
						int rowMark = scanText.indexOf("row");
						if (rowMark != -1) {
							denType = 4;
						} else {
							denType = 5;
						}
					} else {
						// gotta be a total
						int rowMark = scanText.indexOf("row");
						if (rowMark != -1) {
							denType = 2;
						} else {
							denType = 3;
						}
					}
				}
			}
		}
		
		// Build the FractionOfTotalExpression
		FractionOfTotalExpression fot = new FractionOfTotalExpression();
		// Only DataItem results are stored. A compiled numerator or denominator of any other
		// ExpressionInterface kind is dropped, and that side of the fraction stays unset.
		DataItem numerator = numItemExpr instanceof DataItem ? (DataItem)numItemExpr : null;
		DataItem denominator = demItemExpr instanceof DataItem ? (DataItem)demItemExpr : null;
		if (numerator != null) {
			fot.setNumerator(numerator);
		}
		// The denominator type is only set once it has been decided; the keyword scan above gives
		// a value from 0 to 5 whenever the earlier steps left -1.
		if (denType != -1) {
			fot.setDenominatorType(denType);
		}
		if (denominator != null) {
			fot.setDenominator(denominator);
		}
		return fot;
	}
	
	/**
	 * Compiles DataItemFormattingExpression(dataItem, formatted, charFormattedWhenNoFormat).
	 */
	private ExpressionInterface  compile_DataItemFormattingExpression(BusinessModel model, ParsedNode node, boolean includeComments, boolean useFuncCallsFirst, ResourceScope allowedScope) throws MetadataException {
		ParsedNode[] children = node.getChildren();
		// Arguments come from the child list as in compile_FractionOfTotalExpression. The first is
		// the data item, and null text leaves it uncompiled.
		ParsedNode[] parms = (children != null && children.length > 0) ? children[0].getChildren() : new ParsedNode[0];
		
		ParsedNode numItemNode = (parms.length > 0) ? parms[0] : null;
		String diItemText = (numItemNode == null) ? null : this.retext(numItemNode, false);
		ExpressionInterface diItemExpr = (diItemText == null || diItemText.equalsIgnoreCase("null")) ? null : this.newExpressionInterface(model, numItemNode, includeComments, useFuncCallsFirst, allowedScope);
		
		// Parameter 2
		boolean isFormatted = true;
		// Defaults apply when arguments are absent: the item is formatted, and character values
		// are not formatted when there is no format.
		boolean isCharacterFormattedWhenNoFormat = false;
		ParsedNode parm2node = (parms.length > 1) ? parms[1] : null;
		// The second argument accepts the formatted keywords and also the char-format keywords, so
		// both options can be given in either order. For example ('charFormattedWhenNoFormat',
		// 'unformatted') sets the char flag from argument 2 and clears isFormatted from argument
		// 3.
		if (parm2node != null) {
			String parm2text = this.retext(parm2node, false);
			// Empty text, true, 'true', null, 'formatted' and formatted='true' all mean formatted.
			// Matching ignores case but requires the exact spelling, including quotes.
			if (parm2text == null || parm2text.length() == 0 || 
				("'formatted'".compareToIgnoreCase(parm2text) == 0 ) ||
				("formatted='true'".compareToIgnoreCase(parm2text) == 0 ) ||
				("true".compareToIgnoreCase(parm2text) == 0 ) ||
				("null".compareToIgnoreCase(parm2text) == 0 ) ||
				("'true'".compareToIgnoreCase(parm2text) == 0 )) {
				// formatted was found (can't distinguish default from actual a priori)
				isFormatted = true;
			} else if (("'unformatted'".compareToIgnoreCase(parm2text) == 0 ) ||
					   ("formatted='false'".compareToIgnoreCase(parm2text) == 0 ) ||
					   ("false".compareToIgnoreCase(parm2text) == 0 ) ||
					   ("'false'".compareToIgnoreCase(parm2text) == 0 )) {
				isFormatted = false;
			} else if (("'charNotFormattedWhenNoFormat'".compareToIgnoreCase(parm2text) == 0 ) ||
					   ("charFormattedWhenNoFormat='false'".compareToIgnoreCase(parm2text) == 0 )) {
				isCharacterFormattedWhenNoFormat = false;
			} else if (("'charFormattedWhenNoFormat'".compareToIgnoreCase(parm2text) == 0 ) ||
					   ("charFormattedWhenNoFormat='true'".compareToIgnoreCase(parm2text) == 0 )) {
				isCharacterFormattedWhenNoFormat = true;
			} else {
				// Text that matches none of the accepted spellings throws, with the whole call's
				// text as the message argument.
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.DataItemFormattingExpression.InvalidFormattedParm.fmt.txt", //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			}
		}
		// Parameter 3
		ParsedNode parm3node = (parms.length > 2) ? parms[2] : null;
		// The third argument mirrors the second with the roles swapped. An explicit false, null or
		// empty value here resets the char flag even if the second argument set it.
		if (parm3node != null) {
			String parm3text = this.retext(parm3node, false);
			if (parm3text == null || parm3text.length() == 0 ||
				("'charNotFormattedWhenNoFormat'".compareToIgnoreCase(parm3text) == 0 ) ||
				("charFormattedWhenNoFormat='false'".compareToIgnoreCase(parm3text) == 0 ) ||
				("null".compareToIgnoreCase(parm3text) == 0 ) ||
				("false".compareToIgnoreCase(parm3text) == 0 ) ||
				("'false'".compareToIgnoreCase(parm3text) == 0 )) {
				// charFormat was found (can't distinguish default from actual a priori)
				isCharacterFormattedWhenNoFormat = false;
			} else if (("'charFormattedWhenNoFormat'".compareToIgnoreCase(parm3text) == 0 ) ||
					   ("charFormattedWhenNoFormat='true'".compareToIgnoreCase(parm3text) == 0 ) ||
					   ("true".compareToIgnoreCase(parm3text) == 0 ) ||
					   ("'true'".compareToIgnoreCase(parm3text) == 0 )) {
				isCharacterFormattedWhenNoFormat = true;
			} else if (("'formatted'".compareToIgnoreCase(parm3text) == 0 ) ||
					   ("formatted='true'".compareToIgnoreCase(parm3text) == 0 )) {
				isFormatted = true; 
			} else if (("'unformatted'".compareToIgnoreCase(parm3text) == 0 ) ||
					   ("formatted='false'".compareToIgnoreCase(parm3text) == 0 )) {
				isFormatted = false;
			} else {
				throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
						 "FormatterExpressionizer.Error.DataItemFormattingExpression.InvalidCharFormatParm.fmt.txt", //$NON-NLS-1$
						 new Object[]{retext(node, includeComments)}));
			}
		}
		// Build the DataItemFormattingExpression
		DataItemFormattingExpression dife = new DataItemFormattingExpression();
		// A first argument that did not compile to a DataItem, or was null, stores a null item;
		// the two flags are set in every case.
		DataItem item = diItemExpr instanceof DataItem ? (DataItem)diItemExpr : null;
		dife.setDataItem(item);
		dife.setIsFormatted(isFormatted);
		dife.setIsCharacterFormattedWhenNoFormat(isCharacterFormattedWhenNoFormat);
		return dife;
	}

	/**
	 * Static aggregate table keyed "NAME,MODIFIER,COUNT" in upper case. It is filled once when the
	 * class is loaded and only read by findAggregate.
	 */
	static final Map _lookupMap;
	
	static {
		_lookupMap = new HashMap();
		
		// Every key has an argument count of 1, so an aggregate with any other number of arguments
		// never resolves here and ends up as a user function.
		_lookupMap.put("AVG,ALL,1",FunctionNameID.AVG);
		_lookupMap.put("SUM,ALL,1",FunctionNameID.SUM);
		_lookupMap.put("MEAN,ALL,1",FunctionNameID.MEAN);
		_lookupMap.put("FREQ,ALL,1",FunctionNameID.FREQ);
		_lookupMap.put("COUNT,ALL,1",FunctionNameID.COUNT);
		_lookupMap.put("N,ALL,1",FunctionNameID.N);
		_lookupMap.put("NMISS,ALL,1",FunctionNameID.NMISS);
		_lookupMap.put("MAX,ALL,1",FunctionNameID.MAX);
		_lookupMap.put("MIN,ALL,1",FunctionNameID.MIN);
		_lookupMap.put("CV,ALL,1",FunctionNameID.CV);
		_lookupMap.put("CSS,ALL,1",FunctionNameID.CSS);
		_lookupMap.put("PRT,ALL,1",FunctionNameID.PRT);
		_lookupMap.put("RANGE,ALL,1",FunctionNameID.RANGE);
		_lookupMap.put("STD,ALL,1",FunctionNameID.STD);
		_lookupMap.put("STDERR,ALL,1",FunctionNameID.STDERR);
		_lookupMap.put("T,ALL,1",FunctionNameID.T);
		_lookupMap.put("USS,ALL,1",FunctionNameID.USS);
		_lookupMap.put("VAR,ALL,1",FunctionNameID.VAR);
		
		// The DISTINCT entries map the same names to their _DISTINCT IDs, so one name can resolve
		// to two functions depending on the modifier node.
		_lookupMap.put("AVG,DISTINCT,1",FunctionNameID.AVG_DISTINCT);
		_lookupMap.put("SUM,DISTINCT,1",FunctionNameID.SUM_DISTINCT);
		_lookupMap.put("MEAN,DISTINCT,1",FunctionNameID.MEAN_DISTINCT);
		_lookupMap.put("FREQ,DISTINCT,1",FunctionNameID.FREQ_DISTINCT);
		_lookupMap.put("COUNT,DISTINCT,1",FunctionNameID.COUNT_DISTINCT);
		_lookupMap.put("N,DISTINCT,1",FunctionNameID.N_DISTINCT);
		_lookupMap.put("NMISS,DISTINCT,1",FunctionNameID.NMISS_DISTINCT);
		_lookupMap.put("MAX,DISTINCT,1",FunctionNameID.MAX_DISTINCT);
		_lookupMap.put("MIN,DISTINCT,1",FunctionNameID.MIN_DISTINCT);
		_lookupMap.put("CV,DISTINCT,1",FunctionNameID.CV_DISTINCT);
		_lookupMap.put("CSS,DISTINCT,1",FunctionNameID.CSS_DISTINCT);
		_lookupMap.put("PRT,DISTINCT,1",FunctionNameID.PRT_DISTINCT);
		_lookupMap.put("STD,DISTINCT,1",FunctionNameID.STD_DISTINCT);
		_lookupMap.put("RANGE,DISTINCT,1",FunctionNameID.RANGE_DISTINCT);
		_lookupMap.put("STDERR,DISTINCT,1",FunctionNameID.STDERR_DISTINCT);
		_lookupMap.put("T,DISTINCT,1",FunctionNameID.T_DISTINCT);
		_lookupMap.put("USS,DISTINCT,1",FunctionNameID.USS_DISTINCT);
		_lookupMap.put("VAR,DISTINCT,1",FunctionNameID.VAR_DISTINCT);
	}

	/**
	 * Find an aggregate function by name, ALL/DISTINCT modifier and number of parameters
	 */
	private FunctionNameID findAggregate(ServerProperties serverProperties,
										   String functionName, 
										   ParsedNode modifier, 
										   List parms) {
		// The modifier defaults to ALL. Only node type 327694 switches it to DISTINCT; a missing
		// modifier, type 327693 or any other type stays ALL.
		String modText = "ALL";
		if (modifier != null) {
			if (modifier.getType() == 327693) {
				modText = "ALL";
			} else if (modifier.getType() == 327694) {
				modText = "DISTINCT";
			} 
		}
		// The name is trimmed and the whole key upper-cased, so matching ignores case: " sum" with
		// DISTINCT and one argument gives "SUM,DISTINCT,1". Returns null when the table has no
		// entry.
		String lookupValue = functionName.trim() + ',' + modText + ','+ parms.size();
		String key = lookupValue.toUpperCase();
		FunctionNameID functID = (FunctionNameID)_lookupMap.get(key);
		return functID;
	}
	
	/**
	 * Find a function with the exact number of parameters
	 */
	private Function findFunction(ParsedNode node,
                                  ServerProperties serverProperties,
								  String functionName,
								  List parms) {
		// The server's function list is scanned in order and the first match wins, so the list
		// order decides between overloads that are equally compatible. Returns null when nothing
		// matches.
		int argLen = parms.size();
		Function match = null;
		String compName = functionName.trim();
		// No special handling, going against the Function strings (the argument list)
		List functions = serverProperties.getFunctions();
		Iterator iterFunctions = functions.iterator();
		while (iterFunctions.hasNext() && match == null) {
			Function function = (Function)iterFunctions.next();
			// Skip aggregate and DISTINCT functions
			boolean ignore = function.isDistinct() || function.isInCategory(Category.CAT_AGGREGATE) || function.isInCategory(Category.CAT_COUNTING_AGGREGATE);
			// Distinct functions and both aggregate categories are skipped here; aggregates are
			// resolved by findAggregate instead.
			if (!ignore) {
				String fSyntaxToken = function.getSyntaxToken().trim();
				// The name is compared, ignoring case, with the function's trimmed syntax token,
				// not with its FunctionNameID.
				if (compName.compareToIgnoreCase(fSyntaxToken) == 0) {
					// Correct name, check number of parameters
					String argSigTemp = function.getSyntaxTemplateFor(argLen);
					// A non-empty syntax template for this exact argument count is required before
					// the costlier signature check runs.
					if (argSigTemp != null && argSigTemp.length() != 0) {
						// Correct number of parameters, now do a tighter test
						FunctionSignature fSig = function.getCompatibleSignature(parms);
						// The final test is a compatible signature for the already compiled
						// argument expressions, so the argument types also decide the match.
						if (fSig != null) {
							match = function;
						}
					}
				}
			}
		}
		return match;
	}
	
	/**
	 * Appends compiled values to the caller's list in source order. A null node adds nothing, a
	 * non-list node adds one value, and a list node adds one value per element.
	 */
	private void compile_listParms(BusinessModel model, List values, ParsedNode listNode, boolean includeComments, boolean useFuncCallsFirst, ResourceScope allowedScope) throws MetadataException {
		if (listNode != null) {
			// Only one level is expanded; an element that is itself a list node is passed to
			// newExpressionInterface, which throws for list nodes.
			if (listNode.getType() != 327682) {
				values.add(this.newExpressionInterface(model, listNode, includeComments, useFuncCallsFirst, allowedScope));
			} else {
				ParsedNode[] listElements = listNode.getChildren();
				for (int i=0; i<listElements.length; i++) {
					ParsedNode nodeInList = listElements[i];
					values.add(this.newExpressionInterface(model, nodeInList, includeComments, useFuncCallsFirst, allowedScope));
				}
			}
		}
	}
			
	/**
	 * Fills parms with the body of a CASE. The list must be a list node or a single WHEN node of
	 * the allowed type; anything else throws with both the CASE text and the list text.
	 */
	private void compile_caseParms(BusinessModel model, List parms, ParsedNode node, ParsedNode list, boolean includeComments, boolean useOperFuncsOnly, ResourceScope allowedScope, int whenNodeTypeAllowed)   throws MetadataException {
		ParsedNode[] whenThenElses;
		if (list.getType() == 327682) {
			// List of WHEN..THEN entries, possibly followed by an ELSE
			whenThenElses = list.getChildren();
		} else if (list.getType() != whenNodeTypeAllowed) {
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidCaseStatementList.fmt.txt", //$NON-NLS-1$
					 new Object[]{retext(node, includeComments), retext(list, includeComments)}));
		} else {
			// One only!
			whenThenElses = new ParsedNode[] { list }; 
		}
		// Start with a WHEN..THEN
		ParsedNode whenNode = whenThenElses[0];
		// The first entry must be a WHEN..THEN of the allowed type (complie_whenThenValues throws
		// otherwise), and its WHEN and THEN values are appended directly as two flat entries.
		this.complie_whenThenValues(model, parms, whenNode, includeComments, useOperFuncsOnly, allowedScope, whenNodeTypeAllowed);
		// Take care of the rest, including ELSE
		for (int i=1; i<whenThenElses.length; i++) {
			// For the later entries, a node of the allowed WHEN type is compiled into its own
			// CASE_WHENTHEN call, and any other node, such as ELSE, is compiled to its value. For
			// example CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b' ELSE 'c' END gives [x, 1, 'a',
			// CASE_WHENTHEN(2, 'b'), 'c'].
			ParsedNode nextNode = whenThenElses[i];
			if (nextNode.getType() != whenNodeTypeAllowed) {
				parms.add(this.newExpressionInterface(model, nextNode, includeComments, useOperFuncsOnly, allowedScope));
			} else {
				// WHEN..THEN
				if (nextNode.getType() == 327733) {
					throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
							 "FormatterExpressionizer.Error.InvalidCaseStatementWhenElse.fmt.txt", //$NON-NLS-1$
							 new Object[]{retext(node, includeComments), retext(nextNode, includeComments)}));
				} else {
					parms.add(this.newExpressionInterface(model, nextNode, includeComments, useOperFuncsOnly, allowedScope));
				}
			}
		}
	}
	
	/**
	 * Appends exactly two expressions, the WHEN value and then the THEN value. The node must be of
	 * the allowed WHEN type, and its second child must be a THEN node (327732), which compiles to
	 * its first child's expression.
	 */
	private void complie_whenThenValues(BusinessModel model, List whenThenValues, ParsedNode node, boolean includeComments, boolean useOperFuncsOnly, ResourceScope allowedScope, int whenNodeTypeAllowed)  throws MetadataException { 
		ParsedNode[] children = node.getChildren();
		// The WHEN check runs first and reads children[0] for its message, so a wrong node type is
		// reported before the THEN child is examined.
		if (node.getType() != whenNodeTypeAllowed) {
			// Unexpected
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidCaseStatementWhen.fmt.txt", //$NON-NLS-1$
					 new Object[]{retext(node, includeComments), retext(children[0], includeComments)}));
		} else {
			// WHEN value
			ExpressionInterface whenValue = newExpressionInterface(model, children[0], includeComments, useOperFuncsOnly, allowedScope);
			whenThenValues.add(whenValue);
		}
		// The THEN child's type is checked before it is compiled; any other node type in that
		// position throws with the WHEN..THEN text and the child's text.
		if (children[1].getType() != 327732) {
			// Unexpected THEN value
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidCaseStatementThen.fmt.txt", //$NON-NLS-1$
					 new Object[]{retext(node, includeComments), retext(children[1], includeComments)}));
		} else {
			// THEN
			ExpressionInterface thenValue = newExpressionInterface(model, children[1], includeComments, useOperFuncsOnly, allowedScope);
			whenThenValues.add(thenValue);
		}
	}
	
	/**
	 * The fixed-arity overloads resolve the ID through ServerProperties and throw
	 * MetadataException, naming the ID, when the server does not define it; they then wrap the
	 * function and its arguments in a FunctionCall.
	 */
	private ExpressionInterface newFunction(ServerProperties serverProperties, FunctionNameID functionNameID, ExpressionInterface expression) throws MetadataException {
		Function function =	serverProperties.getFunctionByNameID(functionNameID);
		if (function == null) {
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt", //$NON-NLS-1$
					 new Object[]{functionNameID}));
		}
		return new FunctionCall(function, expression);
	}
	
	private ExpressionInterface newFunction(ServerProperties serverProperties, FunctionNameID functionNameID, ExpressionInterface expression1, ExpressionInterface expression2) throws MetadataException {
		Function function =	serverProperties.getFunctionByNameID(functionNameID);
		if (function == null) {
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt", //$NON-NLS-1$
					 new Object[]{functionNameID}));
		}
		return new FunctionCall(function, expression1, expression2);
	}
	
	private ExpressionInterface newFunction(ServerProperties serverProperties, FunctionNameID functionNameID, ExpressionInterface expression1, ExpressionInterface expression2, ExpressionInterface expression3) throws MetadataException {
		Function function =	serverProperties.getFunctionByNameID(functionNameID);
		if (function == null) {
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt", //$NON-NLS-1$
					 new Object[]{functionNameID}));
		}
		return new FunctionCall(function, expression1, expression2, expression3);
	}
	
	/**
	 * Performs the same checked lookup but returns the Function itself, for callers that build
	 * variable-length argument lists.
	 */
	private Function findFunctionByID(ServerProperties serverProperties, FunctionNameID functionNameID) throws MetadataException {
		Function function =	serverProperties.getFunctionByNameID(functionNameID);
		if (function == null) {
			throw new MetadataException(MetadataException.newMessage(Messages.getBundleName(), 
					 "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt", //$NON-NLS-1$
					 new Object[]{functionNameID}));
		}
		return function;
	}
	
	/**
	 * Does no lookup or null check; the caller passes a Function it has already resolved, together
	 * with the ordered argument list.
	 */
	private ExpressionInterface newFunction(ServerProperties serverProperties, Function function, List expressions) {
		return new FunctionCall(function, expressions);
	}

	/**
	 * Builds a ConstantExpression holding the raw text. The expression type number comes from the
	 * caller: 11 for most constants, 2 for intervals, 3 for SPDS literals and escape characters,
	 * 10 for the INPUT_Q keyword.
	 */
	private ExpressionInterface newStringConstant(int type, String text) {
		ConstantExpression se = new ConstantExpression();
		se.setExpressionType(type);
		se.setValue(text);
		return se;
	}

}
