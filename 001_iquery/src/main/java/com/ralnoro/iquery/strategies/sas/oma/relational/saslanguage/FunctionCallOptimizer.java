/*
 * Rewrites calls to a fixed set of string functions by applying each function's effect to the
 * argument text during SQL generation, and returns that text in place of the call. The public
 * extractString first checks that the function has an entry in the static formatter table and that
 * no argument, including those of nested calls, refers to a qualified column; otherwise it hands
 * the call to the SQL expression object unchanged. On the optimized path, a recursive walk
 * generates each argument's text and pushes the current function ID on an instance stack so that
 * process applies the innermost call's formatter. Inner results are then reformatted by every
 * enclosing call.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FunctionCallOptimizer {
	
	/**
	 * Maps a FunctionNameID to the Formatter that mimics that function on literal text; it is
	 * filled once in the static block below, and membership in it is what isReplaceable(Function)
	 * tests.
	 */
	private static Map replaceableFunctions;
	private static final String NEWLINE = "\n";
	
	private SQLExpressionAbstract sqlExpr;
	private FunctionCall call;
	/**
	 * Holds the FunctionNameID of each call currently being expanded; the top entry selects the
	 * formatter in process, so every push in extractString needs a matching pop.
	 */
	private Stack functionStack;
	
	static {
		
		replaceableFunctions = new HashMap();
		
		// Removes trailing blanks inside the quotes, so "'ab  '" becomes "'ab'"; leading blanks
		// inside the quotes stay.
		replaceableFunctions.put(FunctionNameID.TRIM, new Formatter() {
			public String format(ExpressionInterface expression, String value) {
				
				boolean isRASE = isResourceAwareStringExpression(expression);
				boolean isCharType = isCharacterType(expression);

				if ( isRASE == true ) {
					value = stripBrackets(expression, value);								
				}
				
				char[] quote = null;
				StringBuffer bufValue = new StringBuffer(value.trim());
				if ( isCharType == true ) {
					quote = stripQuotes(bufValue);
				}

				// Steps back from the end while the last character is whitespace; an all-blank
				// value ends with length 0 and becomes "''" once quotes are restored.
				int len = bufValue.length();
				while ( len > 0 && Character.isWhitespace(bufValue.charAt(len-1)) ) len--;
				bufValue.setLength(len);

				if ( isCharType == true ) {
					addQuotes(quote, bufValue);
				}
				
				if ( isRASE ) {
					addBrackets(bufValue);
				}
				
				return bufValue.toString();
			}
		});
		
		// Moves leading blanks to the end so the length is kept: "'  ab'" gives "ab", plus two pad
		// spaces, giving "'ab  '".
		replaceableFunctions.put(FunctionNameID.LEFT, new Formatter() {
			public String format(ExpressionInterface expression, String value) {

				boolean isRASE = isResourceAwareStringExpression(expression);
				boolean isCharType = isCharacterType(expression);

				String tmpStr = value;
				if ( isRASE == true ) {
					tmpStr = stripBrackets(expression, tmpStr);								
				}
				
				char[] quote = null;
				StringBuffer bufValue = new StringBuffer(tmpStr.trim());
				if ( isCharType == true ) {
					quote = stripQuotes(bufValue);
				}

				int st = 0;
				int len = bufValue.length();
				while ( st < len && Character.isWhitespace(bufValue.charAt(st)) ) st++;
				String result = null;
				if ( st > 0 ) {
					// The new array keeps the full length; the shifted text fills indexes 0 to
					// len-st, and the remaining st slots are filled with spaces.
					char[] newVal = new char[len];
					bufValue.getChars(st, len, newVal, 0);
					Arrays.fill(newVal, len - st, len, ' ');
					bufValue.setLength(0);
		            bufValue.append(newVal);

					if ( isCharType == true ) {
						addQuotes(quote, bufValue);
					}
					if ( isRASE ) {
						addBrackets(bufValue);
					}			            
					result = bufValue.toString();
				} else {
					// With no leading blanks, the untouched input is returned, including any
					// surrounding whitespace and brackets.
					result = value;
				}
				return result;
			}
		});
		
		// Moves trailing blanks to the front: for "'ab  '" the loop counts two blanks into fill,
		// cuts the value to "ab", and inserts two spaces, giving "'  ab'".
		replaceableFunctions.put(FunctionNameID.RIGHT, new Formatter() {
			public String format(ExpressionInterface expression, String value) {

				boolean isRASE = isResourceAwareStringExpression(expression);
				boolean isCharType = isCharacterType(expression);

				String tmpStr = value;
				if ( isRASE == true ) {
					tmpStr = stripBrackets(expression, tmpStr);								
				}
				
				char[] quote = null;
				StringBuffer bufValue = new StringBuffer(tmpStr.trim());
				if ( isCharType == true ) {
					quote = stripQuotes(bufValue);
				}

				int len = bufValue.length();
				char[] fill = new char[len];
				while ( len > 0 && Character.isWhitespace(bufValue.charAt(len-1)) ) {
					// Each blank found is recorded at the next free index of fill, counting up
					// from 0, so fill.length - len is the number of blanks found so far.
					fill[fill.length - len] = ' ';
					len--;
				}
				String result = null;
				// An unchanged length means there were no trailing blanks, so the original value
				// is returned as is.
				if ( len != bufValue.length() ) {
					bufValue.setLength(len);
					bufValue.insert(0, fill, 0, fill.length - len);

					if ( isCharType == true ) {
						addQuotes(quote, bufValue);
					}
					if ( isRASE ) {
						addBrackets(bufValue);
					}			            
					result = bufValue.toString();
				} else {
					result = value;
				}
				return result;
			}
		});
		
		// Converts the whole value, including any quotes and brackets, using String.toUpperCase
		// with the default locale; the same applies to LOWCASE below.
		replaceableFunctions.put(FunctionNameID.UPCASE, new Formatter() {
			public String format(ExpressionInterface expression, String value) {
				return value.toUpperCase();
			}
		});

		replaceableFunctions.put(FunctionNameID.LOWCASE, new Formatter() {
			public String format(ExpressionInterface expression, String value) {
				return value.toLowerCase();
			}
		});
		
		// Trims both ends inside the quotes, so "' ab '" becomes "'ab'".
		replaceableFunctions.put(FunctionNameID.STRIP, new Formatter() {
			public String format(ExpressionInterface expression, String value) {
				
				boolean isRASE = isResourceAwareStringExpression(expression);
				boolean isCharType = isCharacterType(expression);

				if ( isRASE == true ) {
					value = stripBrackets(expression, value);								
				}
				
				char[] quote = null;
				StringBuffer bufValue = new StringBuffer(value.trim());
				if ( isCharType == true ) {
					quote = stripQuotes(bufValue);
				}

				value = bufValue.toString().trim();
				bufValue.setLength(0);
				bufValue.append(value);
				
				if ( isCharType == true ) {
					addQuotes(quote, bufValue);
				}
				
				if ( isRASE ) {
					addBrackets(bufValue);
				}
				
				return bufValue.toString();
			}
		});

	}

	/**
	 * Base for the per-function formatters; its helpers peel off brackets (for resource-aware
	 * expressions) and quotes (for character type), and put them back in reverse order after the
	 * text is changed.
	 */
	abstract static class Formatter {
		public abstract String format(ExpressionInterface expression, String value);
		
		/**
		 * Removes a leading and trailing quote only when the value has at least two characters and
		 * both ends are ' or "; the two ends need not match. It returns the removed pair, or two
		 * NUL characters when nothing was removed.
		 */
		char[] stripQuotes(StringBuffer value) {
			char[] result = {'\0', '\0'}; 
			int len = value.length();
			if ( len > 1 ) {
				char first = value.charAt(0);
				char last = value.charAt(len-1);
				if ( first == '\'' || first == '"' ) {
					if ( last == '\'' || last == '"' ) {
						value.setLength(len-1);
						value.deleteCharAt(0);
						result[0] = first;
						result[1] = last;
					}
				}
			}
			
			return result;
		}

		/**
		 * Keeps only the text between the first "(" and the last ")", so "(abc)" gives "abc"; the
		 * value is left alone if either bracket is missing.
		 */
		String stripBrackets(ExpressionInterface expression, String value) {

			int indexOpenBracket = value.indexOf("(");
			int indexClosingBracket = value.lastIndexOf(")");

			if (indexOpenBracket != -1 && indexClosingBracket != -1) {
				if ( indexOpenBracket + 1 < value.length() ) {
					value = value.substring(indexOpenBracket+1, indexClosingBracket);
				}
			}
			return value;
		}
		
		/**
		 * Always wraps the value in a pair of brackets, whether or not stripBrackets found any.
		 */
		StringBuffer addBrackets(StringBuffer value) {

			value.insert(0, '(');
			value.append(')');

			return value;
		}
		
		/**
		 * Restores quotes only when stripQuotes removed some, which it signals with a non-NUL
		 * character in the pair.
		 */
		StringBuffer addQuotes(char[] quotes, StringBuffer value) {
			if ( quotes != null && (quotes[0] != '\0' || quotes[1] != '\0') ) {
				value.insert(0, quotes[0]);
				value.append(quotes[1]);
			}
			return value;
		}
		
		boolean isResourceAwareStringExpression(ExpressionInterface expression) {
			boolean result = false;

			if ( expression instanceof ResourceAwareStringExpression ) {
				result = true;
			}
			
			return result;
		}

		/**
		 * Character type here means an expression type code equal to 3, the same code passed to
		 * generateExpressionSQL for arguments.
		 */
		boolean isCharacterType(ExpressionInterface expression) {
			boolean result = false;
			if ( expression.getExpressionType() == 3 ) {
				result = true;
			}
			
			return result;
		}
	}


	public FunctionCallOptimizer(SQLExpressionAbstract sqlExpr, FunctionCall call) {
		this.sqlExpr = sqlExpr;
		this.call = call;
		// A fresh stack per instance; calls on the same instance share it.
		functionStack = new Stack();
	}
	
	public static boolean isReplaceable(Function fctn) {
		boolean result = false;
		if ( replaceableFunctions.containsKey(fctn.getFunctionNameID()) ) {
			result = true;
		}
		return result;
	}
	
	public String extractString(Map exprValues) 
		throws MetadataException, GenerationException {

		String result = null;
		
		// Both checks must pass: the function must have a formatter, and the call must have no
		// qualified-column references in it or in any nested call.
		if ( isReplaceable(call.getFunction()) && isReplaceable(call) ) {
			List values = extractString(call, exprValues);
			// No arguments give an empty string; one value is returned directly; for example, the
			// values a and b join as "a,\nb".
			if ( values.size() == 0 ) {
				result = "";
			} else if (values.size() == 1) {
				result = (String)values.get(0);
			} else {
				// Join multiple values into a comma separated list
				StringBuffer dbmsString = new StringBuffer();
				Iterator it = values.iterator();
				while (it.hasNext()) {
					dbmsString.append((String)it.next());
					if (it.hasNext()) {
						dbmsString.append(',');
						dbmsString.append(NEWLINE);
					}
				}
				result = dbmsString.toString();
			}
		} else {
			// Any other call is left to the SQL expression object to render normally.
			result = sqlExpr.extractString(call, exprValues);
		}
		return result;
	}
	
	private List extractString(FunctionCall fctnCall, Map exprValues) 
		throws MetadataException, GenerationException {

		List args = fctnCall.getArguments();
		List argsSQL = new ArrayList();

		Function function = fctnCall.getFunction();
		// A null signature means the arguments match no form of the function, and a
		// GenerationException listing the function and its arguments is thrown.
		FunctionSignature signature = function.getCompatibleSignature(args);

		if ( signature != null ) {

			functionStack.push(function.getFunctionNameID());		

			List values = new ArrayList();
			ExpressionInterface expression = null;
			for( int index = 0; index < args.size(); index++ ) {
				expression = (ExpressionInterface)args.get(index);
				// Nested calls to replaceable functions are expanded recursively, so their values
				// come back already formatted by the inner function.
				if ( expression instanceof FunctionCall && isReplaceable(((FunctionCall)expression).getFunction()) ) {
					values.addAll(extractString((FunctionCall)expression, exprValues));
				} else if ( expression instanceof Prompt ) {
					// A prompt can add several values, and each one is formatted separately.
					values.addAll(sqlExpr.extractString((Prompt)expression, false));
				} else {
					try {
						values.add(sqlExpr.generateExpressionSQL(expression, 3, exprValues));
					} catch (GenerationException ge) {
						// Pops the ID pushed above before rethrowing, so the stack stays balanced
						// for a caller that catches the error.
						functionStack.pop();
						throw ge;
					}
				}
				
				// The top of the stack is still this call's function here, because any nested call
				// has popped its own ID.
				values = process(expression, values);
				
				argsSQL.addAll(values);
				
				// Clearing is safe because argsSQL has already copied the elements, and the list
				// is reused for the next argument.
				values.clear();
			}
			functionStack.pop();
			
		} else {
		
			MessageFormatter argsMsg = new ArrayMessageFormatter(
				0, 
				args.toArray(new Object[args.size()]));
	
			throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
				"FunctionCallOptimizer.extractString.NoFunctionSignature.fmt.txt",
				new Object[] {
					function, argsMsg } ));
		}
		
        return argsSQL;
	}
	
	private List process(ExpressionInterface expression, List values) {

		// If the function on top has no formatter, the values pass through unchanged.
		FunctionNameID function = (FunctionNameID)functionStack.peek();
		Formatter functionFormatter = (Formatter)replaceableFunctions.get(function);
		
		if ( functionFormatter != null ) {
			for ( int i = 0; i < values.size(); i++ ) {
				String value = (String)values.get(i);
				values.set(i, functionFormatter.format(expression, value));
			}
		}
		return values;
	}
	/**
	 * An expression qualifies only if it neither is nor contains a qualified column; a prompt
	 * skips the resource scan, and a function call must also pass isValidInputFunctionCall.
	 */
	private static boolean isReplaceable(ExpressionInterface exp)
	{
		boolean returnValue = true;
		if(exp instanceof QualifiedColumn)
		{
			returnValue = false;
		}else
		{
			if(exp instanceof FunctionCall)
			{
				returnValue = isValidInputFunctionCall((FunctionCall)exp);
			}
			if(returnValue && !(exp instanceof Prompt))
			{
				List resources = exp.getResources(QualifiedColumn.class, 65531);
				if(resources.size()>0)
					returnValue = false;
			}
		}
		return returnValue;
	}

	/**
	 * A call with no function object passes. A function without a formatter must be independently
	 * evaluatable, and every argument must pass isReplaceable, which recurses through nested
	 * calls.
	 */
	private static boolean isValidInputFunctionCall(FunctionCall input)
	{
		boolean returnValue = true;
		Function call = input.getFunction();
		if(call != null)
		{
			if(returnValue && !isReplaceable(call))
				if(!call.isIndependentlyEvaluatable())
					returnValue = false;
			if(returnValue)
				returnValue = isValidFunctionArguements(input);
		}
		return returnValue;
	}

	/**
	 * Stops at the first argument that fails; arguments that are not an ExpressionInterface are
	 * not checked.
	 */
	private static boolean isValidFunctionArguements(FunctionCall input)
	{
		boolean returnValue = true;
		for(Iterator iter = input.getArguments().iterator(); iter.hasNext() && returnValue;)
		{
			Object iterValue = iter.next();
			if((iterValue instanceof ExpressionInterface) && !isReplaceable((ExpressionInterface)iterValue))
				returnValue = false;
		}

		return returnValue;
	}
}
