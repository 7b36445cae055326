/*
 * Turns query expression trees into SQL text. generateExpressionSQL first checks the exprValues
 * cache, then dispatches on the expression's runtime type to one of the
 * extractStringFromExpression overloads, and those overloads call back into it for
 * sub-expressions. Prompt values are read from the data selection, with the special value ALL,
 * date periods and missing values expanded before they are written as literals, IN lists,
 * comparisons or BETWEEN predicates. Data items are written as declarations, short declarations or
 * references, optionally wrapped in a PUT with their format or replaced by a matching select-list
 * alias. Date, time and datetime constants are converted between SAS and SQL99 literal forms
 * depending on whether the data selection processor reports TSSQL. The data selection, its
 * processor, the SQL factory and the join generator are fields not declared here and are shared by
 * every method.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.IndependentExpressionGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FunctionCallOptimizer;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFOverriddenExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.models.FileLocationInterface;
import com.ralnoro.models.HyperlinkInterface;
import com.ralnoro.models.metadataSource.MetadataSource;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.SupportedSpecialValuesInterface;
import com.ralnoro.util.ValueItem;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Declared abstract, so only subclasses are created. Most generation paths dereference
 * getDataSelectionProcessor(), _dataSelection and m_joinGenerator without a null check, so these
 * must be set before any generate call is made.
 */
public abstract class SQLExpressionAbstract extends SQLComponentAbstract
{

/**
 * These formatters turn SAS date, time and datetime literals to and from SQL99 DATE, TIME
 * and TIMESTAMP literals. The quoting in each pattern produces text like '14MAR2006'D or
 * DATE'2006-03-14'. A SimpleDateFormat is not thread-safe, so each use works on its own clone
 * and these instances are never used directly.
 */
private static final SimpleDateFormat SAS_DATE7_SDF = new SimpleDateFormat("''ddMMMyy'''D'", Locale.US); //$NON-NLS-1$
/**
 * DATE9 form with a four-digit year. Parsing of SAS date constants tries it after DATE7, and SQL99
 * DATE constants are written back to SAS text with it.
 */
private static final SimpleDateFormat SAS_DATE9_SDF = new SimpleDateFormat("''ddMMMyyyy'''D'", Locale.US); //$NON-NLS-1$
/**
 * Used in both directions: to parse SAS time constants such as '12:15:00'T, and to write SQL99
 * TIME constants back as SAS time literals.
 */
private static final SimpleDateFormat SAS_TIME_LITERAL_SDF = new SimpleDateFormat("''HH:mm:ss'''T'", Locale.US); //$NON-NLS-1$
/**
 * Two-digit-year datetime form. Parsing of SAS datetime constants tries it before the DATETIME19
 * form.
 */
private static final SimpleDateFormat SAS_DATETIME17_SDF = new SimpleDateFormat("''ddMMMyy:HH:mm:ss'''DT'", Locale.US); //$NON-NLS-1$
/**
 * Four-digit-year datetime form. It is the second parse attempt for SAS datetime constants, and
 * SQL99 TIMESTAMP constants are written back to SAS text with it.
 */
private static final SimpleDateFormat SAS_DATETIME19_SDF = new SimpleDateFormat("''ddMMMyyyy:HH:mm:ss'''DT'", Locale.US); //$NON-NLS-1$
/**
 * The three SQL99 formatters use the JVM's default zone. They handle text-to-text conversions,
 * where a Date is parsed and formatted again by formatters in the same zone, so the wall-clock
 * fields come back unchanged.
 */
private static final SimpleDateFormat SQL99_DATE_SDF = new SimpleDateFormat("'DATE'''yyyy-MM-dd''", Locale.US); //$NON-NLS-1$
private static final SimpleDateFormat SQL99_TIME_SDF = new SimpleDateFormat("'TIME'''HH:mm:ss''", Locale.US); //$NON-NLS-1$
private static final SimpleDateFormat SQL99_TIMESTAMP_SDF = new SimpleDateFormat("'TIMESTAMP'''yyyy-MM-dd HH:mm:ss''", Locale.US); //$NON-NLS-1$
/**
 * The GMT variants are used only when a numeric SAS value is turned into a millisecond count. The
 * count is relative to 1970 GMT, so formatting it in GMT gives the same date and time whatever
 * zone the JVM runs in.
 */
private static final SimpleDateFormat SQL99_DATE_GMT_SDF = new SimpleDateFormat("'DATE'''yyyy-MM-dd''", Locale.US); //$NON-NLS-1$
private static final SimpleDateFormat SQL99_TIME_GMT_SDF = new SimpleDateFormat("'TIME'''HH:mm:ss''", Locale.US); //$NON-NLS-1$
private static final SimpleDateFormat SQL99_TIMESTAMP_GMT_SDF = new SimpleDateFormat("'TIMESTAMP'''yyyy-MM-dd HH:mm:ss''", Locale.US); //$NON-NLS-1$
/**
 * Compiled in the static block below and tested with matches() on the trimmed, upper-cased
 * constant text. The whole string must fit the pattern, not just a part of it.
 */
private static final Pattern SAS_DATE_PATTERN;
private static final Pattern SAS_TIME_PATTERN;
private static final Pattern SAS_DATETIME_PATTERN;
private static final Pattern SQL99_DATE_PATTERN;
private static final Pattern SQL99_TIME_PATTERN;
private static final Pattern SQL99_TIMESTAMP_PATTERN;

/**
 * Line break used by smartAppend and between the entries of an IN list, which keeps long generated
 * value lists split over several lines.
 */
private static final String NEWLINE = "\n"; //$NON-NLS-1$


/**
 * Read once per instance. Together with the next flag, it turns on the step in
 * generateExpressionSQL that registers function calls and relative time values with the
 * IndependentExpressionGeneration. setExecuteMacroExpressions can override it afterwards.
 */
private boolean _executeMacroExpressions = IQSystemProperties.isBooleanPropertyEnabled("SASQueryServices.EnableMacroExecOfExpressions"); //$NON-NLS-1$
/**
 * Boolean.getBoolean is true only when the JVM system property exists and equals "true", ignoring
 * case. When set, this flag also wraps date-typed function calls in a put(...,date9.) string form.
 */
private boolean _useAltSyntaxForRelDate = Boolean.getBoolean("SASQueryServices.AltRelDateSyntax"); //$NON-NLS-1$

static {
    // With non-lenient parsing, an impossible date such as 31FEB2006 raises ParseException instead
    // of rolling over into March. The literal converters below treat that exception as a bad
    // constant.
    SAS_DATE7_SDF.setLenient(false);
    SAS_DATE9_SDF.setLenient(false);
    SAS_TIME_LITERAL_SDF.setLenient(false);
    SAS_DATETIME17_SDF.setLenient(false);
    SAS_DATETIME19_SDF.setLenient(false);
    SQL99_DATE_SDF.setLenient(false);
    SQL99_TIME_SDF.setLenient(false);
    SQL99_TIMESTAMP_SDF.setLenient(false);
    // Only these three instances get the GMT zone. The non-GMT SQL99 formatters keep the default
    // zone because they only round-trip text.
    SQL99_DATE_GMT_SDF.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    SQL99_DATE_GMT_SDF.setLenient(false);
    SQL99_TIME_GMT_SDF.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    SQL99_TIME_GMT_SDF.setLenient(false);
    SQL99_TIMESTAMP_GMT_SDF.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    SQL99_TIMESTAMP_GMT_SDF.setLenient(false);
    
    // Matches a quoted run of word characters and colons followed by D, for example '14MAR2006'D
    // or "14MAR06" D. Blanks are allowed before the closing quote and before the suffix.
    SAS_DATE_PATTERN = Pattern.compile("['\"]\\s*[\\w:]*['\"]\\s*[Dd]"); //$NON-NLS-1$
    // Matches quoted digits, colons and dots followed by T, for example '12:15:30.5'T. Letters
    // inside the quotes prevent a match, so datetime text falls through to the next pattern.
    SAS_TIME_PATTERN = Pattern.compile("['\"][\\d\\:\\.]*['\"]\\s*[Tt]"); //$NON-NLS-1$
    // The broadest SAS pattern: D and T may each repeat or be absent, and blanks are allowed
    // inside the quotes. It is tested only after the date and time patterns, so
    // '14MAR2006:13:30'DT ends up here.
    SAS_DATETIME_PATTERN = Pattern.compile("['\"][\\w\\s\\:\\.]*['\"]\\s*[Dd]*[Tt]*"); //$NON-NLS-1$
    // Matches SQL99 date text such as DATE '2006-03-14'. Only digits and hyphens are allowed
    // inside the quotes.
    SQL99_DATE_PATTERN = Pattern.compile("DATE\\s*'[\\d-]*'*"); //$NON-NLS-1$
    // A quote must follow TIME after optional whitespace, so TIMESTAMP text cannot match here.
    // That is why the TIME test can safely run before the TIMESTAMP test.
    SQL99_TIME_PATTERN = Pattern.compile("TIME\\s*'[\\d:.]*'*"); //$NON-NLS-1$
    // Allows blanks, digits, colons, hyphens and dots inside the quotes, for example TIMESTAMP
    // '2006-03-14 13:10:33.5'.
    SQL99_TIMESTAMP_PATTERN = Pattern.compile("TIMESTAMP\\s*'[\\s\\d\\:\\-\\.]*'*"); //$NON-NLS-1$
    
}

private static final Logger _logger = Logger.getLogger(SQLExpressionAbstract.class);

private static final String COMPARISON_PATTERN = "{0} {1} {2}"; // {leftExpr} {operator} {rightExpr} e.g. price = 0 // $NON-NLS-1$
private static final String BETWEEN_PATTERN = "{0} BETWEEN {1} AND {2}"; // {whatToTest} BETWEEN {start} AND {end} e.g. salary BETWEEN 100 AND 200 // $NON-NLS-1$
private static final String NOT_BETWEEN_PATTERN = "NOT ( {0} BETWEEN {1} AND {2} )"; // brackets around 'not between', e.g. NOT ( salary BETWEEN 100 AND 200 ) // $NON-NLS-1$

/**
 * The SQL LIKE wildcards and the default escape character. escapeProcessPattern translates custom
 * wildcards into these, and escapes them when they appear as literal text.
 */
public static final char SQL_LIKE_MATCH_MANY_CHAR = '%';
public static final char SQL_LIKE_MATCH_ONE_CHAR = '_';
public static final char SQL_DEFAULT_LIKE_ESCAPE_CHAR = '\\';


/**
 * declareOrReference is passed on to the overloads; the DataItem overload reads 1 as a
 * declaration, 3 as a short declaration and anything else as a reference. exprValues, when not
 * null, maps expressions to SQL that was worked out earlier. A hit returns that text with no
 * further work.
 */
public String generateExpressionSQL(ExpressionInterface expression, int declareOrReference, Map exprValues) throws GenerationException
{
	// Set only for relative time values and function calls. After dispatch it decides whether the
	// result may be replaced by a mapping from IndependentExpressionGeneration.
	boolean independentExpression = false;
	
    if (_logger.isDebugEnabled())
    {
        _logger.debug("_generateExpressionSQL(" + expression + ", " + declareOrReference + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    try{

	    String returnSQL = null;
	
	    // A null expression is rejected before the cache is consulted, so exprValues is never
	    // probed with a null key.
	    if (expression == null) {
			_logger.debug("In if condition: expresssion == null"); //$NON-NLS-1$
	    	throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt")); //$NON-NLS-1$
	    }
	    
	    // A cached entry is returned as stored. It skips both the type dispatch and the
	    // independent-expression mapping step.
	    if(exprValues != null && exprValues.containsKey(expression)){
			returnSQL = (String) exprValues.get(expression);		    	
	    }else{
		    // The instanceof checks run from top to bottom and the first match wins. An expression
		    // that is an instance of several listed types takes the earliest branch, so a new
		    // branch for a subtype belongs above its supertype.
		    if (expression instanceof AbstractTimeValueExpression) {
		    	
		    	_logger.debug("In if condition: AbstractTimeValueExpression"); //$NON-NLS-1$
		    	
		        AbstractTimeValueExpression abstractTimeValue = (AbstractTimeValueExpression)expression;
		
		        returnSQL = extractStringFromExpression(abstractTimeValue);
		        
		    } else if (expression instanceof AbstractRelativeTimeValueExpression) {
		    	
		    	_logger.debug("In if condition: AbstractRelativeTimeValueExpression"); //$NON-NLS-1$
		    	
		    	independentExpression = true;
		    	
		        AbstractRelativeTimeValueExpression abstractRelativeTimeValue = (AbstractRelativeTimeValueExpression)expression;
		
		        returnSQL = extractStringFromExpression(abstractRelativeTimeValue, declareOrReference, exprValues);
		        
		    } else if (expression instanceof SimpleConditionalExpression_Comparison) {
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_Comparison"); //$NON-NLS-1$
		    	
		        SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison)expression;
		        
		        returnSQL = extractStringFromExpression(declareOrReference, comparison, exprValues);
		        
		    } else if (expression instanceof SimpleConditionalExpression_Between) {
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_Between"); //$NON-NLS-1$
		    	
		        SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between)expression;
		
		        returnSQL = extractStringFromExpression(declareOrReference, between, exprValues);
		        
		    } else if (expression instanceof SimpleConditionalExpression_Like){
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_Like"); //$NON-NLS-1$
		    	
		    	SimpleConditionalExpression_Like comparison = (SimpleConditionalExpression_Like)expression;
		    	
		    	returnSQL = extractStringFromExpression(declareOrReference,comparison,exprValues);
		    	
		    } else if (expression instanceof SimpleConditionalExpression_Contains){
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_Contains"); //$NON-NLS-1$
		    	
		    	SimpleConditionalExpression_Contains comparison = (SimpleConditionalExpression_Contains)expression;
		    	
		    	returnSQL = extractStringFromExpression(declareOrReference,comparison,exprValues);
		    	
		    } else if (expression instanceof SimpleConditionalExpression_In) {
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_In"); //$NON-NLS-1$
		    	
		        SimpleConditionalExpression_In in = (SimpleConditionalExpression_In)expression;
		        
		        returnSQL = extractStringFromExpression(declareOrReference, in, exprValues);
		        
		    } else if (expression instanceof SimpleConditionalExpression_TestForNull) {
		    	
		    	_logger.debug("In if condition: SimpleConditionalExpression_TestForNull"); //$NON-NLS-1$
		    	
		        SimpleConditionalExpression_TestForNull testForNull = (SimpleConditionalExpression_TestForNull)expression;
		
		        returnSQL = extractStringFromExpression(declareOrReference, testForNull, exprValues);
		    	
		    } else if (expression instanceof Prompt) {
		    	
		    	_logger.debug("In if condition: Prompt"); //$NON-NLS-1$
		    	
		        Prompt prompt = (Prompt)expression;
		
		        returnSQL = extractStringFromExpression(prompt);
		        
		    } else if (expression instanceof ConstantExpression) {
		    	
		    	_logger.debug("In if condition: ConstantExpression"); //$NON-NLS-1$
		    	
		        ConstantExpression constant = (ConstantExpression)expression;
		
		        returnSQL = extractStringFromExpression(constant);
		        
		    } else if (expression instanceof CompoundConditionalExpression) {
		    	
		    	_logger.debug("In if condition: CompoundConditionalExpression"); //$NON-NLS-1$
		    	
		        CompoundConditionalExpression conditional =(CompoundConditionalExpression)expression;
		        
		        returnSQL = extractStringFromExpression(declareOrReference, conditional, exprValues);
		        
		    } else if (expression instanceof MultipleConditionalExpression) {
		    	
		    	_logger.debug("In if condition: MultipleConditionalExpression"); //$NON-NLS-1$
		    	
		        MultipleConditionalExpression conditional =(MultipleConditionalExpression)expression;
		        returnSQL = extractStringFromExpression(declareOrReference, conditional, exprValues);
		    } else if (expression instanceof ResourceAwareStringExpression) {
		    	
		    	_logger.debug("In if condition: ResourceAwareStringExpression"); //$NON-NLS-1$
		    	
		        ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expression;
		        returnSQL = extractStringFromExpression(rase, exprValues);
		    } else if( expression instanceof ConditionalExpressionAdapter ){
		    	
		    	_logger.debug("In if condition: StringConditionalExpression"); //$NON-NLS-1$
		    	
		    	ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)expression;
		    	returnSQL = extractStringFromExpression(declareOrReference, cea, exprValues);
		    } else if (expression instanceof StringExpression) {
		    	
		    	_logger.debug("In if condition: StringExpression"); //$NON-NLS-1$
		    	
		        StringExpression string = (StringExpression)expression;
		
		        returnSQL = extractStringFromExpression(string);
		        
		    } else if (expression instanceof FunctionCall) {
		    	
		    	_logger.debug("In if condition: FunctionCall"); //$NON-NLS-1$
		    	
		    	independentExpression = true;
		    	
		        FunctionCall call = (FunctionCall)expression;
		
		        // Function calls go through the optimizer check in the FunctionCall overload and
		        // may not use the server template directly.
		        returnSQL = extractStringFromExpression(call, exprValues);
		        // date-typed function results are rendered as a quoted date literal
		        if(	expression.getExpressionType() == 4 &&
		        	_useAltSyntaxForRelDate )
		        {
		        	// When the call has expression type 4 and the alternative syntax is on, call
		        	// text X becomes "'" || put(X,date9.) || "'d". When evaluated, this builds a
		        	// string shaped like a SAS date literal, such as '14MAR2006'd.
		        	returnSQL = "\"'\" || put(" + returnSQL + ",date9.) || \"'d\""; //$NON-NLS-1$ //$NON-NLS-2$
		        }
		        
		    } else if (expression instanceof DataItem) {
		    	
		    	_logger.debug("In if condition: DataItem"); //$NON-NLS-1$
		    	
		        DataItem item = (DataItem)expression;
		
		        returnSQL = extractStringFromExpression(declareOrReference, item, exprValues);
		        
		    } else if (expression instanceof Column) {
		    	
		    	_logger.debug("In if condition: Column"); //$NON-NLS-1$
		    	
		        Column column = (Column)expression;
		
		        returnSQL = extractStringFromExpression(column);
		        
		    } else if (expression instanceof DataItemFormattingExpression) {
		    	
		    	_logger.debug("In if condition: DataItemFormattingExpression"); //$NON-NLS-1$
		         
		    	DataItemFormattingExpression itemExpression = (DataItemFormattingExpression)expression;
		    	  
		    	returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
		        
		    } else if (expression instanceof CompareWithQueryResultsExpression) {
		    	
		    	_logger.debug("In if condition: CompareWithQueryResultsExpression"); //$NON-NLS-1$
		    	
		        CompareWithQueryResultsExpression itemExpression = (CompareWithQueryResultsExpression)expression;
		
		        returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
		        
		    } else if (expression instanceof InQueryResultsExpression) {
		    	
		    	_logger.debug("In if condition: InQueryResultsExpression"); //$NON-NLS-1$
		    	
		        InQueryResultsExpression itemExpression = (InQueryResultsExpression)expression;
		
		        returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
		        
		    } else if (expression instanceof FractionOfTotalExpression) {
		        // FoT expression are treated as FoT fields, not expressions. so if we get
		        // here, something is wrong.

		    	_logger.debug("In if condition: Invalid FractionOfTotalExpression usage"); //$NON-NLS-1$
		    	
		    	// The data item paths (generateDataItemSql and generateDataItemDeclarationSQL)
		    	// send fraction-of-total expressions to their own private overload. Reaching this
		    	// branch means one was nested elsewhere, and that is rejected.
		    	throw new GenerationException("Fraction of total expression encountered other than as a expression of a data item.  FoT Expr=" + expression);
		        
		    } else {
		    	
		    	_logger.debug("In if condition: GenerationException"); //$NON-NLS-1$
		        
		    	// Every expression type not listed above fails here; the message carries the
		    	// runtime class name.
		    	throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLComponentAbstract._generateExpressionSQL.UnknownExpression.fmt.txt", new Object[]{expression.getClass().getName()})); //$NON-NLS-1$
		    }
		    
		    // Runs only on freshly generated text for a relative time value or a function call,
		    // and only when one of the two flags is on. A missing processor or generator just logs
		    // and keeps the text.
		    if( (_executeMacroExpressions || _useAltSyntaxForRelDate) && 
		    	independentExpression )
		    {
		    	DataSelectionProcessorAbstract dsproc = 
		    		getDataSelectionProcessor();
		    	if( dsproc != null )
		    	{
			    	IndependentExpressionGeneration ieg = 
			    		dsproc.getIndependentExpressionGenerator();
			    	if( ieg != null )
			    	{
						// addMapping returns the text to use in place of the generated SQL. The
						// isMappedTo check stops the same SQL text from being mapped a second time
						// when another expression produces it.
						if (ieg.isReplaceable(expression) && !ieg.isMappedTo(returnSQL)) 
						{					
			    			returnSQL = ieg.addMapping(expression, returnSQL);
						}
			    	}
			    	else
			    	{
			    		_logger.debug("Null IndependentExpressionGeneration specified");
			    	}
		    		
		    	}
		    	else
		    	{
		    		_logger.debug("Null DataSelectionProcessor specified");
		    	}
		    }
	    }
	    return returnSQL;  

    } catch( MetadataException e){
		_logger.debug("The following exception was found while trying to generate SQL", e); //$NON-NLS-1$
		throw new GenerationException(e, null);
	}
}


/**
 * Functions that FunctionCallOptimizer reports as replaceable are handed to a new optimizer built
 * on this generator. All other calls go straight to the plain template rendering below.
 */
protected String extractStringFromExpression(FunctionCall call, Map exprValues) 
	throws GenerationException, MetadataException
{

	Function function = call.getFunction();
	if( FunctionCallOptimizer.isReplaceable(function) )
	{
		FunctionCallOptimizer optimizer = 
			new FunctionCallOptimizer(this, call);
		return optimizer.extractString(exprValues);
	}
	else
	{
		return extractString(call, exprValues);
	}

}

/**
 * Public rendering with no optimizer check: the call's own arguments, no forced formatting on the
 * first argument, and the server template chosen for those arguments.
 */
public String extractString(FunctionCall call, Map exprValues) throws GenerationException,  MetadataException {
	List<ExpressionInterface> args = call.getArguments();
	Function function = call.getFunction();
	return extractString(function, args, exprValues, false, false);
}

/**
 * Picks the signature compatible with the argument list and fills in its syntax template. Under
 * TSSQL the result of a function whose name ID is "Put" is further wrapped as CAST (text AS CHAR).
 */
private String extractString(Function function, List args, Map exprValues, boolean applyForcedFormattingToFirstParmAsNeeded, boolean formattingForcedOverrideValue) throws GenerationException,  MetadataException {
	
	FunctionSignature signature = function.getCompatibleSignature(args);
	
	if (signature != null) {			
		// canParenWrap decides whether the whole filled template is put in parentheses by the
		// worker below.
		boolean canWrap = signature.canParenWrap();
		String template = signature.getSyntaxTemplateFor(args);

	    if (template != null) {
			
			String dbmsString = extractString(function, template, args, exprValues, applyForcedFormattingToFirstParmAsNeeded, formattingForcedOverrideValue, canWrap);
			
			DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
			// Only the name ID "Put" is cast, and only when the processor reports TSSQL. Every
			// other function keeps its template text unchanged.
			if( dsp != null && dsp.isTSSQL() && function.getNameID().equals("Put") )
			{
				dbmsString = "CAST ("+dbmsString+" AS CHAR)";
			}
			return dbmsString;
			
	    }

	}
	
	// Reached when there is no compatible signature or the signature has no template for these
	// arguments. The error lists the function and every argument.
	MessageFormatter argsMsg = new ArrayMessageFormatter(0, args.toArray(new Object[args.size()]));
	throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractString.NoFunctionSignature.fmt.txt", 
			new Object[] {function, argsMsg }));  //$NON-NLS-1$	
}


/**
 * Each argument is generated as a short declaration (3) and placed into placeholder {index} of the
 * template. context appears only in the error raised when a prompt argument resolves to ALL.
 */
private String extractString(Object context, String template, List args, Map exprValues, boolean applyForcedFormattingToFirstParmAsNeeded, boolean formattingForcedOverrideValue, boolean canWrap) throws GenerationException,  MetadataException {
	
	String[] argsSQL = new String[args.size()];

	for (int index = 0; index < args.size(); index++) {
		
		ExpressionInterface expr = (ExpressionInterface)args.get(index);
		
		// The forced-formatting path applies only to a DataItem in the first position. The
		// Contains overload uses it so the compared item can be written in its formatted form.
		if (index == 0 && applyForcedFormattingToFirstParmAsNeeded && expr instanceof DataItem) {
			
			argsSQL[index] = generateFormattingForcedOverriddenSQL( (DataItem)expr, 
					3, 
					exprValues,
					applyForcedFormattingToFirstParmAsNeeded, 
					formattingForcedOverrideValue,
					true);
			
		} else if (expr instanceof Prompt) {
			
			// A prompt whose value is the special value ALL cannot become a function argument, so
			// generation stops with an error.
			if (ExpressionUtil.returnsSpecialValuesALL(expr, _dataSelection)) {
				Object[] msgArgs = {context};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs); //$NON-NLS-1$
				throw new GenerationException(msg);
			}
			// Only the first prompt value is used as the argument. A prompt with no values leaves
			// this slot null in argsSQL.
			List promptValues = extractString((Prompt)expr, false);

			if (promptValues.size() >= 1)
			{
				argsSQL[index] = (String)promptValues.get(0);
			}
			
			
		} else {
			argsSQL[index] = generateExpressionSQL(expr, 3, exprValues);		    
		}
		
	}

	// MessageFormat replaces {n} with argsSQL[n]. Apostrophes in a template follow MessageFormat's
	// quoting rules. For example, template "UPCASE({0})" with argument t.name and canWrap true
	// gives (UPCASE(t.name)).
	String pattern = canWrap ? "("+template+")" : template;
	String dbmsString = MessageFormat.format(pattern, (Object[])argsSQL);
	
	return dbmsString;
}


/**
 * Builds a map from each referenced business model resource to its SQL text, and lets the
 * expression substitute them into its own text. Expressions are generated as short declarations
 * and data source tables become correlated table identifiers. Other resource kinds are left out of
 * the map.
 */
protected String extractStringFromExpression(ResourceAwareStringExpression expression, Map exprValues) throws GenerationException, MetadataException {
	Map<BusinessModelResource,String> resourceMap = new HashMap<BusinessModelResource,String>();
	Iterator resources = expression.getResources(BusinessModelResource.class, 0).iterator();
	while (resources.hasNext()) {
		BusinessModelResource resource = (BusinessModelResource)resources.next();
		
		if( resource instanceof ExpressionInterface )
		{
			// if the resource is an expression then generate the text for the sub expression
			ExpressionInterface expr = (ExpressionInterface)resource;
			resourceMap.put(resource, generateExpressionSQL(expr, 3, exprValues));
		}
		else if( resource instanceof DataSourceTable )
		{
			DataSourceTable table = (DataSourceTable)resource;
			// The correlated name comes from the join generator, so the qualifier matches the
			// alias used for that table in the FROM clause.
			String tableName = m_joinGenerator.getCorrelatedTableName(table);
			String tableIdentifier = getDataSelectionProcessor().generateTableIdentifier(tableName);
			resourceMap.put(resource, tableIdentifier);
		}
		
	}
	
	String text = expression.getText(resourceMap);
	boolean hasAll = ExpressionUtil.returnsSpecialValuesALL(expression, _dataSelection);
	String s;
	if (hasAll && expression.getExpressionType()==9) 
	{
		s="(1=1 " + generateSQLComment(text) + ")";
	} 
	else 
	{
		// In every other case the text is returned in padded parentheses, so it can sit next to
		// AND, OR or NOT safely.
		s=" ( " + text + " ) ";
	}

	// Under TSSQL, double-quoted literals become single-quoted ones and any single quote inside
	// them is doubled. For example, name = "O'Brien" becomes name = 'O''Brien'.
	if( getDataSelectionProcessor().isTSSQL() )
	{
		// turn double-quoted literals into single-quoted ones, doubling embedded single quotes
		char[] srcArray = s.toCharArray();
		// Twice the source length is enough, because each source character writes at most two
		// characters.
		char[] destArray = new char[s.length()*2];
		boolean insideLiteral = false;
		boolean lastNonBlankWasDot = false;
		int j=0;
		for( int i=0; i<srcArray.length; i++ )
		{
			if( !insideLiteral )
			{
				// The dot state is updated only outside a literal, and blanks and double quotes
				// leave it unchanged. A double quote that follows a dot, as in t."My Col", is
				// therefore kept as a quoted name.
				if( srcArray[i]=='.' )
				{
					lastNonBlankWasDot = true;
				}
				else if( srcArray[i]!=' ' && srcArray[i]!='"' )
				{
					lastNonBlankWasDot = false;
				}
			}
			
			// Each double quote toggles insideLiteral. The replace-or-keep choice uses the dot
			// state from before the literal, so the opening and closing quote of a pair always get
			// the same treatment.
			if( srcArray[i]=='"' ) 
			{
				if( !lastNonBlankWasDot )
				{
					destArray[j++] = '\'';
				}
				else
				{
					destArray[j++] = srcArray[i];
				}
				
				if( insideLiteral )
				{
					insideLiteral = false;
				}
				else
				{
					insideLiteral = true;
				}
			}
			else if( srcArray[i]=='\'' && insideLiteral )
			{
				// A single quote inside a double-quoted literal is written twice, so it stays
				// literal text once the delimiters become single quotes.
				destArray[j++] = srcArray[i];
				destArray[j++] = '\'';
			}
			else
			{
				destArray[j++] = srcArray[i];
			}
			
		}
		s = new String(destArray, 0, j);
	}
	
	return s;
}


/**
 * Generates the wrapped expression with the same declareOrReference, then optionally rewrites it
 * for ALL and adds a negation.
 */
protected String extractStringFromExpression(int declareOrReference, ConditionalExpressionAdapter expression, Map exprValues) throws GenerationException {
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	boolean isNegated = expression.isNegated();
	ExpressionInterface innerExpr = expression.getExpression();
	String text = generateExpressionSQL(innerExpr, declareOrReference, exprValues);

	if( !(
			innerExpr instanceof ResourceAwareStringExpression ||
			innerExpr instanceof SimpleConditionalExpression_TestForNull ||
			innerExpr instanceof SimpleConditionalExpression_Between ||
			innerExpr instanceof SimpleConditionalExpression_Comparison ||
			innerExpr instanceof SimpleConditionalExpression_In
			)
			)
	{
		boolean hasAll = ExpressionUtil.returnsSpecialValuesALL(innerExpr, _dataSelection);
		if (hasAll) 
		{
			text = "(1=1 " + generateSQLComment(text) + ")";	
		} 		
	}

	dbmsStringStringBuffer.append(text);
	
	// Negation wraps the finished text as NOT ( text ).
	if( isNegated )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	return dbmsStringStringBuffer.toString();
}


/**
 * The processor overload is preferred when a processor is set. Otherwise the text is produced from
 * the data selection with the IOM connection type.
 */
protected String extractStringFromExpression(AbstractTimeValueExpression abstractTimeValue) throws MetadataException {
	String dbmsString;
    
    if( _dataSelectionProcessor != null )
    {
    	dbmsString =
    		abstractTimeValue.generateQueryText(_dataSelectionProcessor);
    }
    else
    {
        dbmsString =
            abstractTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM);
    }

	return dbmsString;
}

/**
 * The base that the value shifts from is always generated as a short declaration (3), whatever
 * declareOrReference says. The resulting text is passed to the expression, which builds the
 * shifted value for the IOM connection type.
 */
protected String extractStringFromExpression(AbstractRelativeTimeValueExpression abstractRelativeTimeValue, 
		int declareOrReference, Map exprValues) throws MetadataException, GenerationException {
	
	ExpressionInterface shiftFromExpr = abstractRelativeTimeValue.getShiftingFrom();
	String shiftFromValue = generateExpressionSQL(shiftFromExpr, 3, exprValues);
       
	String dbmsString = abstractRelativeTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM, shiftFromValue);  

	return dbmsString;
}

/**
 * Writes left operator right. A right side that is a plain expression is generated directly. A
 * prompted right side is expanded into its values, becoming a BETWEEN for range prompts compared
 * with = or <>, or a value-by-value predicate otherwise. Negation and an IS NULL alternative for
 * missing prompt values are applied last.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Comparison comparison, Map exprValues) throws MetadataException, GenerationException {
	

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	ExpressionInterface left = comparison.getLeftExpression();
	ExpressionInterface right = comparison.getRightExpression();
	ComparisonOperator operator = comparison.getComparisonOperator();

	// A range prompt on the left cannot be written as a single operand, so it is rejected before
	// anything is generated.
	if (isPromptedRange(left))
	{
        String msg = IQDataServicesResourceBundle.getStringResource("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
        throw new GenerationException(msg);
	}
	
	boolean ffOverriden = comparison.isFormattingForcedOverridden();
	boolean ffValue = comparison.getFormattingForcedOverrideValue();
	// Passes the comparison's forced-formatting settings, so a DataItem on the left may be written
	// through the formatting-override generator.
	String strLeft = generateExpressionSQL(left, declareOrReference, exprValues, ffOverriden, ffValue); // remember what left is
	
	if(operator == null) // verify it after left so as not to mask some issues
		throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt")); //$NON-NLS-1$
	
	StringBuffer addMissingValueNote = new StringBuffer();
	boolean addMissingValue = false;

	if (ExpressionUtil.returnsSpecialValuesALL(right, _dataSelection)) {
		
		if (!operator.equals(ComparisonOperator.COMPARE_EQ)) {
			Object[] msgArgs = {comparison};
			MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs); //$NON-NLS-1$
			throw new GenerationException(msg);
		}
		// No opportunity to insert missing value this way.
		dbmsStringStringBuffer.append("1=1"); //$NON-NLS-1$
		dbmsStringStringBuffer.append(generateSQLComment(strLeft + " = ALL"));

	} else {

		boolean usesRangePrompts = isPromptedRange(right);
		boolean usesValuePrompts = isPromptedValue(right);
		
		// With no prompt on the right, the result is simply the left text, the operator's string
		// form and the right text, separated by blanks.
		if( !usesRangePrompts && !usesValuePrompts )
			dbmsStringStringBuffer.append(MessageFormat.format(COMPARISON_PATTERN, new Object[] {strLeft, operator, generateExpressionSQL(right, declareOrReference, exprValues)}));
		else {				
			List<String> rangeValues = new ArrayList<String>();
			// Fills rangeValues with rendered values. Null values and simple missing values
			// (_BLANK_ or Dot) are left out, and the method returns true if any were seen. That
			// tells the code below to add an IS NULL alternative.
			addMissingValue = extractValues((Prompt)right, usesRangePrompts, rangeValues, addMissingValueNote, true);

			// Equality or inequality against a range prompt becomes BETWEEN or NOT BETWEEN. Other
			// operators, and value prompts, go to generateComparisonPredicate.
			if (usesRangePrompts && (operator.equals(ComparisonOperator.COMPARE_EQ) || operator.equals(ComparisonOperator.COMPARE_NEQ)))
			{
				String lowerBounds;
				String upperBounds;
				
				// A single value is used as both bounds, and generateBetweenPredicate turns equal
				// bounds into a plain = or <> comparison.
				if( rangeValues.size()==1 )
				{
					lowerBounds = rangeValues.get(0);
					upperBounds = rangeValues.get(0);
				}
				else if(rangeValues.size()>=2)
				{
					
					int expressionType = right.getExpressionType();
					 
					if(expressionType == 3){
						
						/**
						 * SAS uses a CHUNK algorithm for comparisons of prompted ranges against
						 * character values.  It uses the min and max of each chunk to compare,
						 * so don't do a min and max on the entire list.
						 * 
						 * Create the between statement based on the first non null and the last non null
						 *  
						 */ 
						lowerBounds = null;
						upperBounds = null;
						// Walks in from both ends at once, taking the first non-null value from
						// the front as the lower bound and from the back as the upper bound. For
						// example ['A','M','Z'] gives BETWEEN 'A' AND 'Z'.
						for(int index=0;index<rangeValues.size();index++){
							
							String value = rangeValues.get(index);
							
							if (value != null && lowerBounds == null)
							{
								lowerBounds = value;
							}
							
							String value2 = rangeValues.get(rangeValues.size()-(index+1));
							
							if (value2 != null && upperBounds == null)
							{
								upperBounds = value2;
							}
							
							if( lowerBounds != null && upperBounds != null )
							{
								break;
							}
						
						}
						
					}else{
						
						// For exactly two non-character values, the bounds are taken in list order
						// without comparing them. [1,5] gives BETWEEN 1 AND 5.
						if(rangeValues.size()==2)
						{
							
							lowerBounds = rangeValues.get(0);
							upperBounds = rangeValues.get(1);
						
						}
						else
						{
							
							// With three or more values, each is wrapped as a constant, and Min
							// and Max calls over all of them form the bounds. For [1,5,3], with no
							// DescripStatMin function in the server properties, this gives
							// Min(1,5,3) and Max(1,5,3).
							List<ExpressionInterface> exprs = promptValuesToExprs(rangeValues, expressionType);
		
							lowerBounds = generateNonAggregateFunction("Min", "DescripStatMin", declareOrReference, exprValues, exprs );
							upperBounds = generateNonAggregateFunction("Max", "DescripStatMax", declareOrReference, exprValues, exprs );
							
						}
						
					}

				}
				else
				{
					lowerBounds = null;
					upperBounds = null;
				}
				
				// Fails only when there are no bounds and no missing value. With only missing
				// values the BETWEEN text is empty, and addMissingValue below reduces the result
				// to left IS NULL.
				if (!addMissingValue && lowerBounds == null && upperBounds == null)
					throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt")); //$NON-NLS-1$

				// Inequality becomes NOT ( x BETWEEN a AND b ), or x <> a when the bounds are
				// equal.
				String patternFmt = generateBetweenPredicate(
						operator.equals(ComparisonOperator.COMPARE_NEQ),
						strLeft, lowerBounds, upperBounds );
				
				dbmsStringStringBuffer.append(patternFmt);
			}
			else
			{
				// Handles value prompts with any operator, and range prompts with operators other
				// than = and <>.
				String generateComparisonPredicate 
					= generateComparisonPredicate( 
						declareOrReference, strLeft, operator, right.getExpressionType(), rangeValues, exprValues );
				
				dbmsStringStringBuffer.append(generateComparisonPredicate);
			}
		}
	}
	
	boolean isNegated = comparison.isNegated();
	// The negation is skipped when nothing was written. An empty text then stays empty, and
	// addMissingValue writes only the IS NOT NULL test.
	if( isNegated && dbmsStringStringBuffer.length()>0 )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();	
	if( addMissingValue )
	{
		dbmsString = addMissingValue(dbmsString, isNegated, strLeft, addMissingValueNote);
	}

	return dbmsString;
}

/**
 * Generates a data item through a SQLSASFFOverriddenExpression. The helper is given this
 * generator's factory, processor, data selection and join generator, so its output matches the
 * surrounding SQL. For references (2), it may first switch to a short declaration.
 */
private String generateFormattingForcedOverriddenSQL(DataItem item, int declareOrReference, Map exprValues, boolean isFormattingForcedOverridden, boolean formattingForcedOverrideValue, boolean isCharacterFormattedWhenNoFormat) throws GenerationException, MetadataException {
	
	SQLSASFFOverriddenExpression overridden = new SQLSASFFOverriddenExpression(isFormattingForcedOverridden, formattingForcedOverrideValue, isCharacterFormattedWhenNoFormat);

	overridden.setSQLFactory( getSQLFactory() );
	overridden.setDataSelectionProcessor( getDataSelectionProcessor() );
	overridden.setDataSelection( _dataSelection );
	overridden.setJoinGenerator( m_joinGenerator );
	
	StringBuffer sql = new StringBuffer();
	
	// a reference is turned into a short declaration when the formatting differs from the declared column
	if( declareOrReference==2 )
	{
		// Compares whether the item's select declaration uses a PUT with whether the override
		// would PUT the reference. If they differ, a short declaration is used when the override
		// is on. If both PUT, a short declaration is used. If neither does, it stays a reference.
		boolean usedPutInDecl = forceFormatItemDeclaration(item);
		boolean usePutInRef = overridden.forceFormatItemReference(item);

		if( usedPutInDecl != usePutInRef )
		{
			// Every caller in this class passes true for isFormattingForcedOverridden, so in
			// practice a differing PUT choice always leads to a short declaration.
			if( isFormattingForcedOverridden )
				declareOrReference = 3;
		}
		else if( usePutInRef )
		{
			declareOrReference = 3;			
		}
	}
	
	String text = overridden.generateExpressionSQL(item, declareOrReference, exprValues);
	sql.append(text);

	return sql.toString();
}


/**
 * Writes x BETWEEN low AND high. When one plain bound is missing it is reduced to an equality.
 * Prompted bounds are expanded into values and handed to the prompt-aware
 * generateBetweenPredicate.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Between between, Map exprValues) throws MetadataException, GenerationException {

	ExpressionInterface whatToCompare = between.getWhatToCompare();

	// As with comparisons, a range prompt cannot be the tested value.
	if (isPromptedRange(whatToCompare))
	{
        String msg = IQDataServicesResourceBundle.getStringResource("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
        throw new GenerationException(msg);
	}
	
	String strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, between.isFormattingForcedOverridden(), between.getFormattingForcedOverrideValue()); // remember what whatToTest is

	ExpressionInterface left = between.getLeftExpression();
	ExpressionInterface right = between.getRightExpression();
	
	boolean specialValueAll = ExpressionUtil.returnsSpecialValuesALL(left, _dataSelection) || ExpressionUtil.returnsSpecialValuesALL(right, _dataSelection);
	boolean usesRangePrompts = isPromptedRange(left) || isPromptedRange(right);
	// An ALL bound also clears usesValuePrompts, so an ALL value prompt reaches the non-prompt
	// branch below and is rejected there with the special-values message.
	boolean usesValuePrompts = !specialValueAll && (isPromptedValue(left) || isPromptedValue(right));
	boolean simplifyToComparison = (left == null || right == null) && !usesRangePrompts && !usesValuePrompts; // the missing right or left means simplify to a comparison
	
	String result;
	if (simplifyToComparison) {
		
		ExpressionInterface rightOfEq = null;
		if (left != null)
			rightOfEq = left;
		else
			rightOfEq = right;
		
		// Builds x = bound as a new comparison that carries the negation and forced-formatting
		// settings. For example x BETWEEN 5 AND (none) is generated as x = 5.
		SimpleConditionalExpression_Comparison sceq = new SimpleConditionalExpression_Comparison();
		sceq.setIsNegated(between.isNegated());
		sceq.setLeftExpression(whatToCompare);
		sceq.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		sceq.setRightExpression(rightOfEq);
		sceq.setFormattingForcedOverridden(between.isFormattingForcedOverridden());
		sceq.setFormattingForcedOverrideValue(between.getFormattingForcedOverrideValue());
		
        result = generateExpressionSQL(sceq, declareOrReference, exprValues);
        
	} else if(!usesRangePrompts && !usesValuePrompts) {
		
		// With plain bounds, an ALL bound has no meaning for a range and is rejected.
		if (specialValueAll) {
			Object[] msgArgs = {between};
			MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs); //$NON-NLS-1$
			throw new GenerationException(msg);
		}
		
		// Both plain bounds are generated with the caller's declareOrReference. Equal texts become
		// a plain comparison inside generateBetweenPredicate.
		String lowerBounds = generateExpressionSQL(left, declareOrReference, exprValues);
		String upperBounds = generateExpressionSQL(right, declareOrReference, exprValues);

		result = generateBetweenPredicate(between.isNegated(), strWhatToCompare, lowerBounds, upperBounds);		
	} else {
		
		// The type used for bound handling comes from the left bound, then the right, and is 0
		// when both are absent.
		int expressionType = 0;
		if( left!=null )
		{
			expressionType = left.getExpressionType();
		}
		else if( right!=null )		
		{
			expressionType = right.getExpressionType();
		}
		
		boolean isNegated = between.isNegated();
		
		result = generateBetweenPredicate(declareOrReference,
				exprValues, expressionType, isNegated, strWhatToCompare, left,
				right, usesRangePrompts);
	}
	return result;
}


/**
 * Uses the formatting-override generator only for an overridden DataItem. Any other expression, or
 * a case without an override, is generated normally.
 */
private String generateExpressionSQL(ExpressionInterface expression, int declareOrReference, Map exprValues, boolean formattingForcedOverridden, boolean formattingForcedOverrideValue) throws GenerationException, MetadataException {

	String strWhatToCompare;
	
	if (formattingForcedOverridden && expression instanceof DataItem) {
		
		strWhatToCompare = generateFormattingForcedOverriddenSQL((DataItem)expression, declareOrReference, exprValues, formattingForcedOverridden, formattingForcedOverrideValue, true);
		
	} else {
		
		strWhatToCompare = generateExpressionSQL(expression, declareOrReference, exprValues); // remember what whatToTest is

	}
	return strWhatToCompare;
}


/**
 * Neither bound may be null for a BETWEEN, and equal bounds collapse to one comparison. For
 * example bounds "1" and "5" give x BETWEEN 1 AND 5; "5" and "5" give x followed by the equality
 * operator and 5. Both null give an empty string.
 */
private String generateBetweenPredicate(boolean isNegated,
		String left, String lowerBound, String upperBound) {
	String result = "";
	if (lowerBound != null && upperBound != null && !lowerBound.equals(upperBound))
	{
		String msgFormat;
		if (isNegated)
		{
			msgFormat = NOT_BETWEEN_PATTERN;
		}
		else
		{
			msgFormat = BETWEEN_PATTERN;
		}
			
		// MessageFormat fills {0}, {1} and {2} with the tested text and the two bounds, in that
		// order.
		result = MessageFormat.format(msgFormat, left, lowerBound, upperBound);
		
	} else {
		
		String useValue = lowerBound;
		
		if (lowerBound == null)
			useValue = upperBound; // one or the other
		
		if (useValue != null)
		{
			ComparisonOperator operator;
			if (isNegated)
			{
				operator = ComparisonOperator.COMPARE_NEQ;
			}
			else
			{
				operator = ComparisonOperator.COMPARE_EQ;
			}
				
			result = MessageFormat.format(COMPARISON_PATTERN, new Object[] { left, operator, useValue });
		}
	}
	return result;
}


/**
 * Writes x LIKE pattern, where the pattern is rewritten to SQL wildcards and may gain an ESCAPE
 * clause. Negation wraps the whole predicate.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Like like, Map exprValues) throws GenerationException, MetadataException {
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	boolean isNegated = like.isNegated();
	Character escapeChar = like.getEscapeCharacter();
	ExpressionInterface whatToCompare = like.getWhatToCompare();
	ExpressionInterface patternExpr = like.getPatternExpression();
	Character matchManyChar = like.getMatchManyCharacter();
	Character matchOneChar = like.getMatchOneCharacter();
	
	dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues, like.isFormattingForcedOverridden(), like.getFormattingForcedOverrideValue()));
	dbmsStringStringBuffer.append(" LIKE "); //$NON-NLS-1$
	
	// get the value of the pattern expression

	String patternString = 
		generatePatternSQL(patternExpr, declareOrReference, exprValues, 
				escapeChar, matchManyChar, matchOneChar);
		
	dbmsStringStringBuffer.append(patternString);
	
	if( isNegated )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}


/**
 * Generates the pattern expression's SQL, usually a quoted string, and passes that text to
 * escapeProcessPattern.
 */
private String generatePatternSQL(
			ExpressionInterface patternExpr,
			int declareOrReference,
			Map exprValues,
			Character escapeChar,
			Character matchManyChar,
			Character matchOneChar)  throws GenerationException
{
	String pattern =
		generateExpressionSQL(patternExpr, declareOrReference, exprValues);

	// null values for the chars mean the SQL defaults are used
	String result = escapeProcessPattern(pattern, escapeChar, matchManyChar, matchOneChar );

	return result;
}

/**
 * Rewrites the quoted text of a LIKE pattern to the SQL wildcards '%' and '_',
 * escaping literal SQL wildcards and escape characters as needed, and appends an
 * ESCAPE clause when an escape character was written.
 */
private String escapeProcessPattern(String pattern,
			Character escapeCharCh,
			Character matchManyCh,
			Character matchOneCh)
{
    if (_logger.isDebugEnabled()) {
        _logger.debug("LIKE: orig pattern ["+pattern+"] escape="+escapeCharCh+", many="+matchManyCh+", one="+matchOneCh);
    }

    // A custom wildcard is translated only when one was given and it differs from the SQL
    // wildcard. When it is the SQL wildcard already, the text passes through as is.
    boolean replaceMatchMany =
        matchManyCh != null && matchManyCh.charValue() != SQL_LIKE_MATCH_MANY_CHAR; //'%' SQL WILDCARD
    boolean replaceMatchOne =
        matchOneCh != null && matchOneCh.charValue() != SQL_LIKE_MATCH_ONE_CHAR; //_ SQL WILDCARD
    
    boolean needsEscapeClause = false;
    
    // The escape character written before literal wildcards. The default backslash is used when
    // the expression gives none.
    char useEscapeCh =
    	escapeCharCh == null ? SQL_DEFAULT_LIKE_ESCAPE_CHAR : escapeCharCh.charValue();
    		
    // The wildcard characters as they appear in the source pattern. The escape handling below uses
    // them to recognise an escaped wildcard.
    char patternMatchManyCh =
        replaceMatchMany ? matchManyCh.charValue() : SQL_LIKE_MATCH_MANY_CHAR; //'%' SQL WILDCARD
    char patternMatchOneCh =
        replaceMatchOne ? matchOneCh.charValue() : SQL_LIKE_MATCH_ONE_CHAR; //_ SQL WILDCARD
    
    StringBuffer result = new StringBuffer();
    
    boolean inQuote = false;
    boolean inComment = false;
    char quoteChar = 0;
    int len = pattern.length();
    
    for ( int i = 0; i < len; i++ )
    {
    	char ch = pattern.charAt(i);

    	// Inside a quote, the matching quote character ends the section. A custom wildcard becomes
    	// the SQL one, and a literal SQL wildcard is escaped. For example, with match-many '*',
    	// '50%*' becomes '50\%%' ESCAPE '\'.
    	if (inQuote)
		{
			if (ch == quoteChar)
			{
				inQuote = false;
				quoteChar = 0;
			}
			else 
			if (replaceMatchMany && ch == matchManyCh.charValue())
			{
				// the custom match-many char becomes the SQL wildcard
				ch = SQL_LIKE_MATCH_MANY_CHAR;
			}
			else 
			if (replaceMatchMany && ch == SQL_LIKE_MATCH_MANY_CHAR)
			{
				// a literal SQL_LIKE_MATCH_MANY_CHAR char, so we need to escape it
				result.append(useEscapeCh);
				needsEscapeClause = true;
			}
			else 
			if (replaceMatchOne && ch == matchOneCh.charValue())
			{
				// the custom match-one char becomes the SQL wildcard
				ch = SQL_LIKE_MATCH_ONE_CHAR;
			}
			else 
			if (replaceMatchOne && ch == SQL_LIKE_MATCH_ONE_CHAR)
			{
				// a literal SQL_LIKE_MATCH_ONE_CHAR char, so we need to escape it
				result.append(useEscapeCh);
				needsEscapeClause = true;
			}
			else 
			if (ch == useEscapeCh)
			{
				// handle embedded escape chars
				boolean inlineEscapeCh  = true;
				boolean inlineNextCh    = false;
				
				boolean notAtEnd = len > i+1;
				
				char next = 0;
                if( notAtEnd )
                {
                    next = pattern.charAt(i+1);
                }

    			// An escaped custom wildcard, as in 'a\*' with match-many '*', becomes the plain
    			// character '*'. The escape is dropped because '*' is not special in SQL. An
    			// escaped SQL wildcard keeps its escape.
    			if( notAtEnd && 
    			    next == patternMatchManyCh )
    			{
    				inlineEscapeCh  = !replaceMatchMany;
    				inlineNextCh    = true;
    			}
    			else if( notAtEnd && 
    			         next == patternMatchOneCh )
    			{
    				inlineEscapeCh  = !replaceMatchOne;;
    				inlineNextCh    = true;
    			}
    			else if( notAtEnd && 
    			         next == useEscapeCh )
    			{
    				// A doubled escape character is copied as both characters and needs the ESCAPE
    				// clause.
    				inlineEscapeCh  = true;
    				inlineNextCh    = true;
    			}
    			else
    			{
    				// the user entered a lone escape char, so we need to escape it
    				inlineEscapeCh  = true;
    			}
    			
                // A lone escape character is written twice, so 'a\b' becomes 'a\\b' ESCAPE '\'.
                // The second copy comes from the normal copy of ch below.
                if( inlineEscapeCh )
                {
    				result.append(useEscapeCh);
    				needsEscapeClause = true;
    			}
    			// Skips the protected character, so it is copied once and not processed again as a
    			// wildcard or quote.
    			if( inlineNextCh )
    			{
    			    i++;
                    ch = next;
    			}
			}
		}
		else 
	    if (inComment)
		{
		    // check for end of comment
			if (ch == '*' && len > i+1 && pattern.charAt(i+1) == '/')
			{
				inComment = false;
			}
		}
	    else
		{
			// check for start of comment
	    	if (ch == '/' && len > i+1 && pattern.charAt(i+1) == '*')
			{
				inComment = true;
			}
			else
			// check for start of a quote
			if (ch == '\'' || ch == '"') 
			{
				inQuote = true;
				quoteChar = ch;
			}
		}
    	// Every source character is copied here after any escape was added before it, including
    	// quote and comment delimiters.
    	result.append( ch ); // else copy the char
	}
    
    if (_logger.isDebugEnabled()) {
        _logger.debug(
            "LIKE: processing vars: "
                + "needsEscapeClause="+needsEscapeClause
                + ", "
                + "patternMatchManyCh="+patternMatchManyCh
                + ", "
                + "patternMatchOneCh="+patternMatchOneCh
                + ", "
                + "useEscapeCh="+useEscapeCh);
    }
    
    // The ESCAPE clause is added only when an escape character was actually written into the
    // pattern.
    if ( needsEscapeClause ) {
    	result.append( " ESCAPE '" + useEscapeCh + "'" );
    }
    
    if (_logger.isDebugEnabled()) {
        _logger.debug("LIKE: result=[" + result.toString() + "]");
    }

    return result.toString();
}


/**
 * Writes CONTAINS as the server's CONTAINS function, with the tested value and the searched text
 * as its two arguments. The first argument may use the forced formatting of the predicate. It
 * fails when the server properties or the function are missing.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Contains contains, Map exprValues) throws GenerationException, MetadataException {

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	boolean isNegated = contains.isNegated();
	
	ExpressionInterface left = contains.getWhatToCompare();
	ExpressionInterface right = contains.getWhatToContain();

	ServerProperties srvProps;
	try
	{
		// A lookup failure and a null result give the same error, so callers need not tell the two
		// apart.
		srvProps = _dataSelection.getServerProperties();
	}
	catch(MetadataException e)
	{
		throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.noServerProperties.txt"), e);//$NON-NLS-1$
	}
	// ServerProperties can be null, trap that so we don't have attempt to invoke functions on a null.
	if (srvProps == null)
	{
		throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.noServerProperties.txt"));//$NON-NLS-1$
	}
		
	Function function = srvProps.getFunctionByNameID(FunctionNameID.CONTAINS);
	if (function == null) {
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Could not find "+FunctionNameID.CONTAINS+" in the server properties"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ContainsNotSupportedByQueryServer.txt")); //$NON-NLS-1$
	} 
	else 
	{
	    List functionArgs = new ArrayList();
	    functionArgs.add(left);
	    functionArgs.add(right);

	    boolean isFormattingForcedOverriden = contains.isFormattingForcedOverridden();
	    boolean formattingForcedOverrideValue = contains.getFormattingForcedOverrideValue();
	    // Goes through the template renderer with forced formatting on. That lets a DataItem first
	    // argument be written through the formatting-override generator.
	    String sqlText = extractString(function, functionArgs, exprValues, isFormattingForcedOverriden, formattingForcedOverrideValue);
	    
	    dbmsStringStringBuffer.append(sqlText);
	}

	if( isNegated )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}


/**
 * Writes x IN ( values ). Prompt values are expanded and missing values become an IS NULL
 * alternative. ALL anywhere makes the predicate always true. Range prompts split the predicate
 * into an OR of BETWEEN-style comparisons plus an IN for the rest.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_In in, Map exprValues) throws GenerationException, MetadataException {
	
	ExpressionInterface whatToCompare = in.getWhatToCompare();
	
	if (isPromptedRange(whatToCompare))
	{
        String msg = IQDataServicesResourceBundle.getStringResource("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
        throw new GenerationException(msg);
	}
	
	boolean addMissingValue = false;
	StringBuffer addMissingValueNote = new StringBuffer();
	
	String strWhatToCompare = null;
	boolean ignoreExpression = false;
	List comparisonList = in.getComparisonList();
	
	List prComparisonValues = new ArrayList();
	
	// Range prompts are moved out of the list returned by getComparisonList() through the
	// iterator. Any entry resolving to ALL marks the whole predicate to be skipped.
	Iterator it = comparisonList.iterator();
	while (it.hasNext()) {
		ExpressionInterface expression = (ExpressionInterface)it.next();

		if (isPromptedRange(expression)) {
			
			prComparisonValues.add(expression); // save them, and removed below from the comparison list
			
			it.remove();
			
		} else if (ExpressionUtil.returnsSpecialValuesALL(expression, _dataSelection)) {
			
			ignoreExpression = true;
			
		}
	}
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	if (ignoreExpression) {       
		
		dbmsStringStringBuffer.append("1=1");
		strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(), in.getFormattingForcedOverrideValue());
		dbmsStringStringBuffer.append(generateSQLComment(strWhatToCompare + " IN ALL"));

	} else if (prComparisonValues.isEmpty()) {       											
		
		// Prompt values are joined with a bare comma through smartAppend. Other values are joined
		// with a comma, a blank and a line break. For example two prompt values give 'A','B'.
		StringBuffer valuesBuffer = new StringBuffer();
		
		for(int index=0; index<comparisonList.size(); index++) {
			
			ExpressionInterface right = (ExpressionInterface)comparisonList.get(index);
	    	
			if (right instanceof Prompt) {
				
				List extractedStrings = new ArrayList();
				// |= gathers the missing-value signal across every prompt in the list, not just
				// the last one.
				addMissingValue |= extractValues((Prompt)right, false, extractedStrings, addMissingValueNote, true);   
				
				Iterator iterator = extractedStrings.iterator();
								
				while(iterator.hasNext()) {
					
					String valueStr = (String)iterator.next();

					int length = valuesBuffer.length();
					if(length>0) {
						valuesBuffer.append(",");
					}
					smartAppend(valuesBuffer, valueStr);
					
				}
				

			} else if(right != null) {
				
				String valueStr = generateExpressionSQL(right, declareOrReference, exprValues);
				
				if(valuesBuffer.length()>0) {
					valuesBuffer.append(", ");
					valuesBuffer.append(NEWLINE);
				}
				
				valuesBuffer.append(valueStr);
				
			}
			
		}
		
		
		// The IN is left out only when there are no values and a missing value was seen. In that
		// case addMissingValue below produces x IS NULL on its own.
		if(valuesBuffer.length()>0 || !addMissingValue) {
			
			strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(), in.getFormattingForcedOverrideValue());
			
			dbmsStringStringBuffer.append(strWhatToCompare);
			dbmsStringStringBuffer.append(" IN "); //$NON-NLS-1$
			dbmsStringStringBuffer.append(" ( ");
			dbmsStringStringBuffer.append(valuesBuffer);
			dbmsStringStringBuffer.append(" ) ");
			
		}
		
	
	} else { 
		
			// Each range prompt becomes its own equality comparison, which the comparison overload
			// turns into a BETWEEN. The remaining list entries become a new IN. The two are joined
			// with OR and generated again through generateExpressionSQL.
			MultipleConditionalExpression mConditionalExpr = new MultipleConditionalExpression();
			mConditionalExpr.setRelationType(ConditionalRelationType.OR);
			
			it = prComparisonValues.iterator();
			
			while (it.hasNext()) {
				
				SimpleConditionalExpression_Comparison sceq = new SimpleConditionalExpression_Comparison();
				sceq.setLeftExpression(whatToCompare);
				sceq.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
				sceq.setRightExpression((ExpressionInterface)it.next());
				sceq.setFormattingForcedOverridden(in.isFormattingForcedOverridden());
				sceq.setFormattingForcedOverrideValue(in.getFormattingForcedOverrideValue());
			
				mConditionalExpr.addExpression(sceq);
			
			}
	  
			if (!comparisonList.isEmpty()) {
			
				SimpleConditionalExpression_In scin = new SimpleConditionalExpression_In();
				scin.setWhatToCompare(whatToCompare);
				scin.setComparisonList(comparisonList);
				scin.setFormattingForcedOverridden(in.isFormattingForcedOverridden());
				scin.setFormattingForcedOverrideValue(in.getFormattingForcedOverrideValue());
			
				mConditionalExpr.addExpression(scin);
			
			}
	
			dbmsStringStringBuffer.append(generateExpressionSQL(mConditionalExpr, declareOrReference, exprValues));
			
		}
	
	// Negation is added only when some text exists, matching the comparison overload.
	boolean isNegated = in.isNegated();
	if( isNegated && dbmsStringStringBuffer.length()>0 )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();
	
	if( addMissingValue ) {
		
		// The tested value has not been generated yet when the range-prompt OR branch was taken,
		// so it is generated here before the IS NULL test is added.
		if (strWhatToCompare == null) 
			strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(), in.getFormattingForcedOverrideValue());
	
		dbmsString = addMissingValue(dbmsString, isNegated, strWhatToCompare, addMissingValueNote);
		
	}

	return dbmsString;
}


/**
 * Writes x IS NULL, or x IS NOT NULL when negated. A tested value that resolves to ALL is
 * rejected.
 */
protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_TestForNull testForNull, Map exprValues) throws GenerationException, MetadataException {
	
	ExpressionInterface whatToCompare = testForNull.getWhatToCompare();
	if (ExpressionUtil.returnsSpecialValuesALL(whatToCompare, _dataSelection)) {
		Object[] msgArgs = {testForNull};
		MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs); //$NON-NLS-1$
		throw new GenerationException(msg);
	}
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues, testForNull.isFormattingForcedOverridden(), testForNull.getFormattingForcedOverrideValue()));
	
	boolean isNegated = testForNull.isNegated();
	
	if (isNegated)
		dbmsStringStringBuffer.append(" IS NOT NULL");
	else
		dbmsStringStringBuffer.append(" IS NULL");
	
	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}

/**
 * The column at which smartAppend starts a new line. It is checked against the length of the
 * current line plus the value to be added.
 */
private int MAX_LINE_SIZE = 600;


/**
 * Expands a prompt used on its own into text. No values give an empty string, one value gives that
 * value, and several are joined with commas through smartAppend. Date periods are expanded into
 * their start and end values first.
 */
protected String extractStringFromExpression(Prompt prompt) throws MetadataException, GenerationException {
	
    List values = extractString(prompt, true);
    
    String result = null;

    if (values.size() == 0) {
    	
    	result = ""; // a prompt may resolve to no values //$NON-NLS-1$
    	
    } else if (values.size() == 1) {
    	
        result = (String)values.get(0);
        
    } else {
    	
        StringBuffer buffer = new StringBuffer();
        Iterator it = values.iterator();
        
        while (it.hasNext()) {
        	
        	String value = (String)it.next();
        	
        	smartAppend(buffer, value);

        	if (it.hasNext()){
        		smartAppend(buffer, ","); //$NON-NLS-1$
        	}
        	
        }
        
        result = buffer.toString();
        
    }
    
    return result;
    
}


/* This method format the input so that length of each line will not be longer than MAX_LINE_SIZE characters*/
private void smartAppend(StringBuffer dbmsStringStringBuffer, String value) throws MetadataException {
	
	// Starts from the full buffer length and then reduces it to the length of the last line. The
	// count includes the newline character itself.
	int sbLen = dbmsStringStringBuffer.length();
	int valueLen = value.length();
	
	// get the length of the last line
	int lastIndex = dbmsStringStringBuffer.lastIndexOf(NEWLINE);
	if (lastIndex != -1) {
		// For example, in "abc\n" followed by 590 characters, the length is 594 and the newline
		// index is 3, so the line length is 591.
		sbLen -= lastIndex;
	}
	
	// Continuing that example, a 10-character value gives 601, which is at least 600, so a line
	// break goes first. An empty buffer with a 700-character value also starts with a line break.
	if (sbLen + valueLen >= MAX_LINE_SIZE) {
		
		dbmsStringStringBuffer.append(NEWLINE);
		
	}
	
	dbmsStringStringBuffer.append(value);
	
}



/**
 * Converts each prompt value to SQL text, in order, with the data selection's computational
 * locale. A null value becomes a null entry in the returned list.
 */
public List extractString(Prompt prompt, boolean supportsDatePeriod) throws MetadataException, GenerationException {
	
    PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();

    int eType = prompt.getExpressionType();
    
    List<Object> pValues = extractPromptValues(supportsDatePeriod, pdefinition, eType);

    Locale computationalLocale = _dataSelection.getComputationalLocale();
    
    List texts = new ArrayList(pValues.size());
    
    Iterator<Object> iterator = pValues.iterator();
    while (iterator.hasNext()) {
    	
        Object pValue = iterator.next();
 
        String text = extractPromptValueText(pValue, pdefinition, eType, computationalLocale);
       
        texts.add(text);
        
    }
    
    return texts;
}


/**
 * Reads the prompt's value from the data selection, resolves ALL through processSpecialValues,
 * then flattens the value into a list. A missing value and a failed lookup are both reported as
 * GenerationException.
 */
public List<Object> extractPromptValues(boolean supportsDatePeriod, PromptDefinitionInterface pdefinition, int eType) throws GenerationException, MetadataException {

	List<Object> pValues = null;
	PromptValuesInterface promptValues = _dataSelection.getPromptValues();     

    try {

    	Object valueObject = promptValues.getPromptValue(pdefinition);

    	// A null value means the prompt has no answer, which is an error and not an empty list.
    	if( valueObject==null ) 
    	{
    		Object[] msgArgs = {pdefinition.getPromptName(), pdefinition, _dataSelection};
    		MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrNoValue.fmt.txt", msgArgs); //$NON-NLS-1$
    		throw new GenerationException(msg);
    	}
    	
        // check to see if value is of type ALL
        valueObject = processSpecialValues(pdefinition, valueObject);

        // convert value to a list of values (only 1 value if it's not a list)
        pValues = extractValues(pdefinition, eType, valueObject, supportsDatePeriod);

    } catch (PromptValueNotFoundException re) {
    	
        Object[] msgArgs = {pdefinition.getPromptName(), pdefinition, _dataSelection};
        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs); //$NON-NLS-1$
        throw new GenerationException(msg, re);
        
    } catch (NoSuchElementException re) {
    	
        Object[] msgArgs = {pdefinition.getPromptName(), pdefinition, _dataSelection};
        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrNoAttr.fmt.txt", msgArgs); //$NON-NLS-1$
        throw new GenerationException(msg, re);
        
    }

    return pValues;
}

/**
 * Accepts a List, an Object[] or a single object and always returns a new list. With
 * supportDatePeriod, each date period broader than a single date, time or timestamp is replaced by
 * its start and its end. For example one period gives two entries.
 */
public List<Object> extractValues(PromptDefinitionInterface pdefinition, int eType, Object valueObject, boolean supportDatePeriod) 
	throws MetadataException, PromptValueNotFoundException, NoSuchElementException {
	
    List<Object> values;
    
    // The input list is copied, so the list returned by the prompt values is not changed here.
    if (valueObject instanceof List) {
    	
        // copy the list to a list of Object
        values = new ArrayList<Object>((List)valueObject);
        
    } else {
    	
        Object[] valueArray;
        
        if (valueObject instanceof Object[]) {
            valueArray = (Object[])valueObject;
        } else {
            valueArray = new Object[]{valueObject};
        }
        
        values = new ArrayList<Object>(Arrays.asList(valueArray));
        
    }  
    
    List<Object> pValues = new ArrayList<Object>();
    
    for (Object value : values) {
    	

    	// Without supportDatePeriod, a DatePeriod is passed on whole.
    	if (supportDatePeriod && value instanceof DatePeriod){
    		DatePeriod dp = (DatePeriod)value;
    		DateTypes dts = dp.getPeriodType();
    		if (dts != null && dts != DateTypes.DATE && dts != DateTypes.TIMESTAMP &&
    				dts != DateTypes.TIME ){ //date, timestamp, time are handled by AbstractTimeValueExpression()
    			// convert the period into its start and end
    			pValues.add(dp.getStartOfPeriod());
    			pValues.add(dp.getEndOfPeriod());
    		} else {
    			pValues.add(value);
    		}
    	} else {
        	pValues.add(value);
    	}        	
    }
    
    return pValues;
}

/**
 * Returns the value unchanged except for prompts backed by a value provider. With a static
 * provider, a value containing ALL is replaced by every value the provider offers, and any other
 * special value is an error. With no provider, ALL is an error.
 */
public Object processSpecialValues(PromptDefinitionInterface pdefinition, Object value) throws GenerationException{
	
	Object result=null;
	
	// Handle static value provider special value conversions
	
	if(pdefinition instanceof ValueProviderDefinitionInterface){
		
	    ValueProviderDefinitionInterface vpdefinition =	
	        (ValueProviderDefinitionInterface)pdefinition;
	                
	    ValueProviderInterface valueProvider = vpdefinition.getValueProvider();

	    // Identify static value provider
	    if (valueProvider instanceof StaticValueProvider) {
	    	
	    	boolean isSpecialValuesALL = false;
	    	
	    	boolean isValueSupported = true;
	    	
	    	// value is a list or array of values
	    	if (value instanceof List) {
	    		
	    		Iterator it = ((List)value).iterator();
	    		
	    		// The list scan stops at the first ALL or the first other special value. So [ALL,
	    		// X] is accepted as ALL, while [X, ALL] is rejected.
	    		while (it.hasNext() && !isSpecialValuesALL && isValueSupported) {
	    			Object itValue = it.next();
	    			if (itValue instanceof SpecialValues) {
	    				if (itValue.equals(SpecialValues.ALL))
	    					isSpecialValuesALL = true;
	    				else
	    					isValueSupported = false;
	    			}
	    		}
	    		
	    	} else if (value instanceof Object[]) {
	    		
	    		Object[] arrayValues = (Object[])value;
	    		// The array scan stops only at ALL. An unsupported special value before it still
	    		// clears isValueSupported, and the check below then rejects the whole value.
	    		for (int i=0, length=arrayValues.length;i<length && !isSpecialValuesALL;i++) {
	    			Object av = arrayValues[i];
	    			if (av instanceof SpecialValues) {
	    				if (av.equals(SpecialValues.ALL))
	    					isSpecialValuesALL = true; 
	    				else
	    					isValueSupported = false;
	    			}

	    		} 
	    		
	    	} else if (value instanceof SpecialValues) {
	    		
	    		if (value.equals(SpecialValues.ALL))
	    			isSpecialValuesALL = true;
	    		else
	    			isValueSupported = false;
	    		
	    	}
	    	
	    	if (!isValueSupported) {
				Object[] msgArgs = {pdefinition.getPromptName(), pdefinition, _dataSelection};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALLOnlySupported.fmt.txt", msgArgs); //$NON-NLS-1$
				throw new GenerationException(msg);
	    	}
	    	
	    	// ALL replaces the whole value, so any other entries given with it are dropped. The
	    	// provider's values are read for the default JVM locale.
	    	if (isSpecialValuesALL) {
	    		
	            // ALL expands to every value of the static value provider
	            List values = new ArrayList();
	            
	            try {
	            	
	                StaticValueProvider staticValueProvider = (StaticValueProvider)valueProvider;
	                                
	                List valueItems = (List)staticValueProvider.getValues(Locale.getDefault());
	                
	                Iterator valueItemsIterator = valueItems.iterator();
	                while (valueItemsIterator.hasNext()) {
	                	
	                    ValueItem item = (ValueItem)valueItemsIterator.next();
	                    
	                    values.add(item.getValue());
	                    
	                }
	                                
	            } catch (ValueProviderException e) {
	            	
	                Object[] msgArgs = {pdefinition.getPromptName(), pdefinition, _dataSelection};
	                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs); //$NON-NLS-1$
	                throw new GenerationException(msg, e);
	                
	            }
	            
	            if (pdefinition instanceof SupportedSpecialValuesInterface) {
	            	
	                SupportedSpecialValuesInterface svDefinition = (SupportedSpecialValuesInterface)pdefinition;
	                SupportedSpecialValues supportedSpecialValues = svDefinition.getSupportedSpecialValues();
	            	
	                // When the prompt supports missing values, the expansion also includes a
	                // missing marker: _BLANK_ for text prompts and Dot for all others.
	                if (supportedSpecialValues != null && supportedSpecialValues.isMissingValuesSupported()) {
	                	
	                    if (pdefinition instanceof TextDefinitionInterface)
	                        values.add(MissingValues._BLANK_);
	                    else
	                    	values.add(MissingValues.Dot);
	                    
	                }
	            }
	            
	            // ALL must expand to at least one value; an empty provider list is an error.
	            if (values.isEmpty()) {
	            	
	                Object[] msgArgs = {pdefinition.getPromptName()};
	                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALL.ListEmpty.fmt.txt", msgArgs); //$NON-NLS-1$
	                throw new GenerationException(msg);
	                
	            } else {
	            	
	            	result = values;
	            	
	            }
	    	} else {
	    		
	    		result = value;
	    		
	    	}
	    }
	    else if (valueProvider == null)
	    {
	    	// Without a value provider the special value ALL cannot be expanded
	    	if (ExpressionUtil.containsSpecialValuesALL(value))
	    	{
	            Object[] msgArgs = {pdefinition.getPromptName()};
	            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALL.ListEmpty.fmt.txt", msgArgs); //$NON-NLS-1$
	            throw new GenerationException(msg);
	    	}
	    	else
	    	{
	    		result = value;
	    	}
	    }
	    else {
	    	result = value;
	    }
	}
	else {
		result = value;
	}
	
	return result;
}


/**
 * Renders one prompt value as SQL text. Dates go through a time value expression for the current
 * processor. Missing values, hyperlinks, file locations and metadata sources become text, quoted
 * when the type is 3. Other type 3 values get the prompt's text transforms and are then quoted.
 * Any other value uses toString.
 */
public String extractPromptValueText(Object value, PromptDefinitionInterface pdefinition, int expressionType, Locale computationalLocale) throws MetadataException
{
	String result;
	
    if (value == null) {
        result = null;
	} else if (value instanceof Date) {
		
        AbstractTimeValueExpression abstractTimeValue = AbstractTimeValueExpression.newValue((Date)value, expressionType);
        
        // For the ROLAP view factory, the assert checks that the processor is not in TSSQL mode.
        // It runs only when Java assertions are enabled. The checked GenerationException from
        // isTSSQL is wrapped because this method declares only MetadataException.
        if( getSQLFactory() instanceof SQLSASROLAPViewFactory )
        {
        	try {
        		assert(!_dataSelectionProcessor.isTSSQL());
	        } catch (GenerationException e) {
				throw new MetadataException(e, null);
			}
        }
        
        // Initialize with target query server
        result = abstractTimeValue.generateQueryText(_dataSelectionProcessor);
        

    } else if (value instanceof MissingValues) {                         

    	// The missing value's query text is quoted only for type 3, so it compares against
    	// character columns.
    	result = MissingValues.toQueryString((MissingValues)value);
		if(expressionType == 3) {		
			result = GenerationUtil.generateQuotedLiteral(result);
		}
		
    } else if (value instanceof HyperlinkInterface) {
    	
    	result = ((HyperlinkInterface)value).getLinkLocation();
    	if(expressionType == 3) {		
			result = GenerationUtil.generateQuotedLiteral(result);
		}
    	
    } else if (value instanceof FileLocationInterface) {
    	
    	result = ((FileLocationInterface)value).getFileLocation();
    	if(expressionType == 3) {		
			result = GenerationUtil.generateQuotedLiteral(result);
		}
    	
    } else if (value instanceof MetadataSource) {
    	
    	result = ((MetadataSource)value).getMetadataSourceURL();
    	if(expressionType == 3) {		
			result = GenerationUtil.generateQuotedLiteral(result);
		}
    	
	} else if (expressionType == 3) {
		
        String valueString = value.toString();
        valueString = applyPromptTransforms(pdefinition, valueString, computationalLocale);
		result = GenerationUtil.generateQuotedLiteral(valueString);
		
    } else {
    	
    	result = value.toString();
    	
    }
    
    return result;
}


/**
 * Renders a constant. A null value stays null. Type 3 is quoted. Numbers are returned as they are,
 * or converted to SQL99 DATE, TIME or TIMESTAMP text under TSSQL. Date and time literal text is
 * converted between SAS and SQL99 forms depending on TSSQL.
 */
public String extractStringFromExpression(ConstantExpression constant) throws GenerationException {

	String dbmsString = constant.getValue();
	if (dbmsString == null)
		return null;

	int expType = constant.getExpressionType();

	if (expType == 3)
	{
		dbmsString = GenerationUtil.generateQuotedLiteral(dbmsString); // character values are quoted
		return dbmsString;
	}
	
	try
	{ 					
		// numeric values, including SAS date, time and datetime values
		double d = Double.parseDouble(dbmsString);
		// Type 2 text is returned exactly as given, including its original spelling such as 1e3.
		if (expType == 2)
		{
			return dbmsString; // numeric values are not quoted
		} else if(expType == 4) {
			if (getDataSelectionProcessor().isTSSQL()) {				
				// SAS days since 1960 to Java milliseconds since 1970
				long l = ((long)Math.floor(d)-3653L)*3600L*24L*1000L;
				
				// For example, SAS value 0 gives (0-3653)*86400000 = -315619200000 ms, which
				// formats in GMT as DATE'1960-01-01'. Math.floor drops any fraction of a day
				// first.
				dbmsString = ((SimpleDateFormat) SQL99_DATE_GMT_SDF.clone()).format(l);				
			}
			return dbmsString;
		} else if (expType == 5) {
			if (getDataSelectionProcessor().isTSSQL() ) {
				// The value is taken as seconds past midnight. The offset 315619200 equals 3653
				// days of 86400 seconds, so in GMT the time of day is unchanged. For example 3600
				// gives TIME'01:00:00'. The long cast drops any fraction before the multiplication
				// by 1000.
				long l=(long)(d-315619200D)*1000L;
				dbmsString = ((SimpleDateFormat) SQL99_TIME_GMT_SDF.clone()).format(l);				
			}
			return dbmsString;
			
		} else if(expType == 6) {
			 if (getDataSelectionProcessor().isTSSQL() ) {
				
				// SAS seconds since 1960 to Java milliseconds since 1970
				long l=(long)((d-315619200D)*1000D);
				// For example, SAS value 0 gives -315619200000 ms, which formats as
				// TIMESTAMP'1960-01-01 00:00:00'. Here the fraction is kept down to whole
				// milliseconds, because the cast comes after the multiplication.
				dbmsString = ((SimpleDateFormat) SQL99_TIMESTAMP_GMT_SDF.clone()).format(l);
				
			 }
			return dbmsString;
			
		}
		// Numeric text with any other type is returned unchanged.
		return dbmsString;
	}
	catch(NumberFormatException nfe)
	{
		// Text that is not a number is treated as a date or time literal. Upper-casing makes the
		// suffixes D, T and DT uniform before the patterns are tested.
		dbmsString = dbmsString.trim().toUpperCase(Locale.US); // insure date value is uppercase
		
		//"14Mar06"d	OR	'14Mar06'd
		if (SAS_DATE_PATTERN.matcher(dbmsString).matches())
		{
	    	// Outside TSSQL, SAS literals are valid as they are, and the original text is
	    	// returned, not the trimmed upper-cased copy.
	    	if(     !getDataSelectionProcessor().isTSSQL())
			{
				return constant.getValue();
			}
				
			// The SAS formatters expect single quotes, so "14MAR2006"D becomes '14MAR2006'D before
			// parsing.
			dbmsString = dbmsString.replace("\"", "'"); // convert double quotes to single quotes
			
			Date dt = null;
			
			try {
				// The DATE7 form is tried first and DATE9 second. For example '14MAR2006'D is
				// written as DATE'2006-03-14'.
				dt = ((SimpleDateFormat) SAS_DATE7_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {
				// ignored
			}
			
			if (dt == null) {
				try {
					dt = ((SimpleDateFormat) SAS_DATE9_SDF.clone()).parse(dbmsString);
				} catch (ParseException pe) {
					// ignored
				}
			}
			
			if (dt == null) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), constant.getValue()}));
			}
			
			dbmsString = ((SimpleDateFormat) SQL99_DATE_SDF.clone()).format(dt);
			
			return dbmsString;
		}
		else if (SAS_TIME_PATTERN.matcher(dbmsString).matches())
		{		
	    	if(     !getDataSelectionProcessor().isTSSQL())
			{
				
				return constant.getValue();
				
			}
				
			dbmsString = dbmsString.replace("\"", "'"); // convert double quotes to single quotes
			// Removes the opening quote and the two-character closing quote and T. For example
			// '12:15:30.5'T becomes 12:15:30.5.
			dbmsString = dbmsString.substring(1, dbmsString.length()-2); // strip the quotes and the T suffix
			String fractional = null;
			
			// The time formatters have no sub-second field, so any fraction is split off here and
			// appended to the output text afterwards.
			int dotPos = dbmsString.indexOf('.');
			if (dotPos != -1) {
				fractional = dbmsString.substring(dotPos+1);
				dbmsString = dbmsString.substring(0, dotPos);
			}
			
			// Handle SAS accepted "12:15"t
			if(dbmsString.length() == 5) { // convert HH:mm to HH:mm:ss
				dbmsString = dbmsString + ":00"; //$NON-NLS-1$
			}
			
			Date dt = null;
							
			try {
				dbmsString = "'"+dbmsString+"'T";
				dt = ((SimpleDateFormat) SAS_TIME_LITERAL_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {

				pe.getMessage();
			}
							
			if ( dt == null ) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), constant.getValue()}));
			}
			
			// For example 12:15 becomes 12:15:00, is parsed, and is written as TIME'12:15:00'. A
			// fraction of 5 then turns it into TIME'12:15:00.5'.
			dbmsString = ((SimpleDateFormat) SQL99_TIME_SDF.clone()).format(dt); 
			
			if (fractional != null) {
				dbmsString = dbmsString.substring(0, dbmsString.length()-1);
				dbmsString = dbmsString +"."+fractional+"'";
			}
			
			return dbmsString;
		}
		else if (SAS_DATETIME_PATTERN.matcher(dbmsString).matches())
		{
 	    	if(     !getDataSelectionProcessor().isTSSQL())
			{
				return constant.getValue();
			}
				
			dbmsString = dbmsString.replace("\"", "'"); // convert double quotes to single quotes
			// Removes the opening quote and the last three characters, the closing quote plus DT.
			// For example '14MAR2006:13:30'DT becomes 14MAR2006:13:30.
			dbmsString = dbmsString.substring(1, dbmsString.length()-3); // strip the quotes and the DT suffix
			
			String fractional = null;
			
			int dotPos = dbmsString.indexOf('.');
			if (dotPos != -1) {
				fractional = dbmsString.substring(dotPos+1);
				dbmsString = dbmsString.substring(0, dotPos);
			}

			// SAS also allows a blank between the date and the time, as in '14MAR2006 13:30'DT.
			// Turning it into a colon gives one layout for both parsers.
			dbmsString = dbmsString.replace(" ", ":"); // SAS datetime literals may separate date and time with a blank
			
			char[] dbmsArray = dbmsString.toCharArray();
			int colonCount = 0;
			for(int i=0; i < dbmsArray.length; i++){
				if(dbmsArray[i] == ':') {
					colonCount++;
				}
			}
			// The date is joined to the time by a colon, so two colons mean date:HH:mm. For
			// example 14MAR2006:13:30 becomes 14MAR2006:13:30:00.
			if(colonCount == 2) {  // the time is HH:mm, so add the seconds
				dbmsString = dbmsString + ":00";
			}
			
			Date dt = null;
							
			try {
				dbmsString = "'"+dbmsString+"'DT";
				dt = ((SimpleDateFormat) SAS_DATETIME17_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {
				pe.getMessage();
			}
			
			// added this try/catch to be able to handle SAS DATETIME19. format
			if (dt == null) {
				try {
					dbmsString = "'"+dbmsString+"'DT";
					dt = ((SimpleDateFormat) SAS_DATETIME19_SDF.clone()).parse(dbmsString);
				} catch (ParseException pe) {
					pe.getMessage();
				}
			}
			
			
			if (dt == null) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), dbmsString}));
			}
			
			// For example 14MAR2006:13:30:00 is written as TIMESTAMP'2006-03-14 13:30:00'. Any
			// fraction is placed before the closing quote.
			dbmsString = ((SimpleDateFormat) SQL99_TIMESTAMP_SDF.clone()).format(dt);
			
			if (fractional != null) {
				dbmsString = dbmsString.substring(0, dbmsString.length()-1); // strip the closing quote
				dbmsString = dbmsString +"."+fractional+"'";
			}
			
			
			return dbmsString;
		}
		else if (SQL99_DATE_PATTERN.matcher(dbmsString).matches())
		{
			// e.g. DATE '2006-03-14'

			if ( getDataSelectionProcessor().isTSSQL() ) {

				// Under TSSQL the SQL99 literal is already valid and is returned unchanged.
				// Outside TSSQL it is converted to SAS text.
				return constant.getValue();
			}


			// Removing all whitespace turns DATE '2006-03-14' into DATE'2006-03-14', which is the
			// exact layout the formatter parses.
			dbmsString = dbmsString.replaceAll("\\s*", ""); // strip all whitespace // $NON-NLS-1$ //$NON-NLS-2$

			Date dt = null;
			
			try {
				dt = ((SimpleDateFormat) SQL99_DATE_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {
				pe.getMessage();
			}
			
			if (dt == null) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), constant.getValue()}));
			}
			
			// For example DATE'2006-03-14' is written as '14Mar2006'D and then upper-cased to
			// '14MAR2006'D.
			dbmsString = ((SimpleDateFormat) SAS_DATE9_SDF.clone()).format(dt); 
			dbmsString = dbmsString.toUpperCase(); 
			
			return dbmsString;
		}
		else if (SQL99_TIME_PATTERN.matcher(dbmsString).matches())
		{
			// e.g. TIME '15:00:00'
			if ( getDataSelectionProcessor().isTSSQL() ) {

				return constant.getValue();
			}


			dbmsString = dbmsString.replaceAll("\\s*", ""); // strip all whitespace // $NON-NLS-1$ //$NON-NLS-2$

			// Once the whitespace is gone, the first five characters are TIME followed by a quote.
			// For example TIME '15:00:00.25' becomes 15:00:00.25 before the fraction is split off.
			dbmsString = dbmsString.substring(5, dbmsString.length()-1); // strip TIME' and the trailing quote
			
			String fractional = null;

			int dotPos = dbmsString.indexOf('.');
			if (dotPos != -1) {
				fractional = dbmsString.substring(dotPos+1);		
				dbmsString = dbmsString.substring(0, dotPos);		
			}

			// Handle SAS accepted "12:15"t
			if(dbmsString.length() == 5) { // convert HH:mm to HH:mm:ss
				dbmsString = dbmsString + ":00";
			}

			Date dt = null;
			
			try {
				dbmsString = "TIME'"+dbmsString+"'"; 
				dt = ((SimpleDateFormat) SQL99_TIME_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {
				// ignored
				pe.toString();
			}
			
			// A fraction made only of non-digits is rejected. That includes an empty fraction, as
			// in TIME'12:00:00.'.
			if (dt == null || (fractional != null && fractional.matches("\\D*"))) { // $NON-NLS-1$  - reject a fractional part without digits
				
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), constant.getValue()}));
			} else {
				// For example 15:00:00 with fraction 25 is written as '15:00:00.25'T.
				dbmsString = ((SimpleDateFormat) SAS_TIME_LITERAL_SDF.clone()).format(dt); 

				if (fractional != null) {
					dbmsString = dbmsString.substring(0, dbmsString.length()-2); // strip the quote and T suffix
					dbmsString = dbmsString +"."+fractional+"'T";
				}

				dbmsString = dbmsString.toUpperCase(); 
			}
			return dbmsString;
		}
		else if (SQL99_TIMESTAMP_PATTERN.matcher(dbmsString).matches())
		{
			// e.g. TIMESTAMP '2006-03-14 13:10:33'
			if ( getDataSelectionProcessor().isTSSQL() ) {

				return constant.getValue();
			}

			// Only the whitespace right after the keyword is removed. The blank between the date
			// and the time is kept for the formatter.
			dbmsString = dbmsString.replaceAll("TIMESTAMP\\s*", "TIMESTAMP"); // strip whitespace after the keyword // $NON-NLS-1$ //$NON-NLS-2$

			// Removes TIMESTAMP and the quote (ten characters) plus the closing quote. For example
			// TIMESTAMP '2006-06-15 13:30' becomes 2006-06-15 13:30.
			dbmsString = dbmsString.substring(10, dbmsString.length()-1); // strip TIMESTAMP' and the trailing quote
			
			String fractional = null;

			int dotPos = dbmsString.indexOf('.');
			if (dotPos != -1) {
				fractional = dbmsString.substring(dotPos+1);		
				dbmsString = dbmsString.substring(0, dotPos);		
			}

			char[] dbmsArray = dbmsString.toCharArray();
			int colonCount = 0;
			for(int i=0; i < dbmsArray.length; i++){
				if(dbmsArray[i] == ':') {
					colonCount++;
				}
			}

			// Handle "2006-06-15 13:30"
			if(colonCount == 1) { // convert HH:mm to HH:mm:ss
				dbmsString = dbmsString + ":00"; //$NON-NLS-1$
			}

			Date dt = null;
			
			try {
				dbmsString = "TIMESTAMP'"+dbmsString+"'"; // $NON-NLS-1$
				dt = ((SimpleDateFormat) SQL99_TIMESTAMP_SDF.clone()).parse(dbmsString);
			} catch (ParseException pe) {
				// ignored
				pe.toString();
			}
			
			if (dt == null) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", new Object[]{Integer.valueOf(constant.getExpressionType()), dbmsString}));
			} else {
				dbmsString = ((SimpleDateFormat) SAS_DATETIME19_SDF.clone()).format(dt); 

				if (fractional != null) {
					dbmsString = dbmsString.substring(0, dbmsString.length()-3); // strip the quote and DT suffix
					dbmsString = dbmsString +"."+fractional+"'DT";
				}

				dbmsString = dbmsString.toUpperCase(); 
			}
			return dbmsString;
		}
		else
		{
			// Unrecognised text is returned as the constant stores it. Under TSSQL, types 4, 5 and
			// 6 log a warning first, because that text was not converted to a SQL99 literal.
			if( getDataSelectionProcessor().isTSSQL() )
			{
				switch( expType )
				{
					case 4:
					case 5:
					case 6:
					{
						if( _logger.isEnabledFor(Level.WARN) )
						{
							MessageFormatter msg = 
								IQDataServicesResourceBundle.getMessageFormatter(
										"SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt", 
										new Object[]{Integer.valueOf(constant.getExpressionType()), dbmsString});
							_logger.warn(msg.toString());
						}
					}
				}
			}
				
			return constant.getValue();
		}
	}
}


/**
 * Writes each side with the relation between them. For example a negated AND gives " NOT (a AND b)
 * ". A missing side or relation type is left out, so only the padded parentheses remain.
 */
protected String extractStringFromExpression(int declareOrReference, CompoundConditionalExpression conditional, Map exprValues) throws GenerationException {
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	boolean isNegated = conditional.isNegated();
	ExpressionInterface left = conditional.getLeftExpression();
	ExpressionInterface right = conditional.getRightExpression();
	ConditionalRelationType type = conditional.getRelationType();

	if (isNegated)
		dbmsStringStringBuffer.append(" NOT");
	dbmsStringStringBuffer.append(" (");
	
	if (left != null)
		dbmsStringStringBuffer.append(generateExpressionSQL(left, declareOrReference, exprValues));
	if (type != null)
		dbmsStringStringBuffer.append(type == ConditionalRelationType.AND ? " AND " : " OR ");
	if (right != null)
		dbmsStringStringBuffer.append(generateExpressionSQL(right, declareOrReference, exprValues));
	
	dbmsStringStringBuffer.append(") ");

	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;

}


/**
 * Joins all sub-expressions with the relation. For example three expressions with AND give " (a
 * AND b AND c) ". With a null relation type no separator is written, and an empty array gives " ()
 * ".
 */
protected String extractStringFromExpression(int declareOrReference, MultipleConditionalExpression conditional, Map exprValues) throws GenerationException {
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	boolean isNegated = conditional.isNegated();
	ExpressionInterface[] expressions = conditional.getExpressions();
	ConditionalRelationType type = conditional.getRelationType();
	String typeString = (type == ConditionalRelationType.AND) ? " AND " : " OR ";
	int count = expressions.length;
	
	if (isNegated)
		dbmsStringStringBuffer.append(" NOT");
	dbmsStringStringBuffer.append(" (");
	
	for( int i=0; i<count; i++ )
	{
		String expressionSQL = generateExpressionSQL(expressions[i], declareOrReference, exprValues);
		dbmsStringStringBuffer.append(expressionSQL);
		if( type!=null && i+1 < count )
		{
			dbmsStringStringBuffer.append(typeString);
		}
	}
	
	dbmsStringStringBuffer.append(") ");

	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;

}


/**
 * The expression's text is used verbatim, with no quoting or escaping.
 */
protected String extractStringFromExpression(StringExpression string) throws MetadataException {
	String dbmsString = string.getText();
	return dbmsString;
}


/**
 * A column of a data source table is qualified with the table's correlated identifier. Other
 * owning tables give an unqualified column identifier built from the column's SAS name.
 */
protected String extractStringFromExpression(Column column) throws GenerationException, MetadataException {
	
	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	Table table = column.getOwningTable();
	String columnName = column.getSasName();

	if (table instanceof DataSourceTable)
	{
		String tableName = m_joinGenerator.getCorrelatedTableName((DataSourceTable)table);
		String tableIdentifier = getDataSelectionProcessor().generateTableIdentifier(tableName);
		dbmsStringStringBuffer.append(tableIdentifier);
		dbmsStringStringBuffer.append(".");
	}

	// For the ROLAP view factory, TSSQL mode is switched off on the shared processor before the
	// column identifier is generated. Later generation through the same processor sees that
	// change.
	if(      _dataSelectionProcessor.isTSSQL() &&
    	     getSQLFactory() instanceof SQLSASROLAPViewFactory )
    {
    	_dataSelectionProcessor.disableTSSQL();
    }
	
	dbmsStringStringBuffer.append(getDataSelectionProcessor().generateColumnIdentifier(columnName, table));

	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}


/**
 * Always uses the formatting-override generator, with the expression's isFormatted flag as the
 * override value.
 */
protected String extractStringFromExpression(int declareOrReference, DataItemFormattingExpression itemExpression, Map exprValues) throws GenerationException, MetadataException {

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	DataItem item = itemExpression.getDataItem();
	boolean isFormatted = itemExpression.isFormatted();
	boolean isCharacterFormattedWhenNoFormat = itemExpression.isCharacterFormattedWhenNoFormat();
	dbmsStringStringBuffer.append(generateFormattingForcedOverriddenSQL(item, declareOrReference, exprValues, true, isFormatted, isCharacterFormattedWhenNoFormat));

	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}


/**
 * Writes x op ALL (subquery), x op ANY (subquery), or x op (subquery) when neither type is set.
 * Negation wraps the whole predicate.
 */
protected String extractStringFromExpression(int declareOrReference, CompareWithQueryResultsExpression itemExpression, Map exprValues) throws GenerationException {

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	ExpressionInterface whatToCompare = itemExpression.getWhatToCompare();
	ComparisonOperator operator = itemExpression.getComparisonOperator();
	DataSelection query = (DataSelection)itemExpression.getQuery();
	
	dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues));
	dbmsStringStringBuffer.append(" ");
	dbmsStringStringBuffer.append(operator.toString());
	CompareWithQueryResultsExpression.ComparisonType type = itemExpression.getComparisonType();
	if (type == CompareWithQueryResultsExpression.ComparisonType.COMPARE_WITH_ALL_QUERY_RESULT_VALUES)
		dbmsStringStringBuffer.append(" ALL ");
	else if (type == CompareWithQueryResultsExpression.ComparisonType.COMPARE_WITH_ANY_QUERY_RESULT_VALUE)
		dbmsStringStringBuffer.append(" ANY ");

	createInlineSubqueryColumn(dbmsStringStringBuffer, query);
	
	if( itemExpression.isNegated() )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}


/**
 * Writes x IN (subquery), using the same subquery builder as the comparison form.
 */
protected String extractStringFromExpression(int declareOrReference, InQueryResultsExpression itemExpression, Map exprValues) throws GenerationException {

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	
	ExpressionInterface whatToCompare = itemExpression.getWhatToCompare();
	DataSelection query = (DataSelection)itemExpression.getQuery();
	
	dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues));
	dbmsStringStringBuffer.append(" IN ");

	createInlineSubqueryColumn(dbmsStringStringBuffer, query);
	
	if( itemExpression.isNegated() )
	{
		dbmsStringStringBuffer.insert(0, "NOT ( ");
		dbmsStringStringBuffer.append(" )");
	}
	
	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
}

/**
 * Generates the numerator's expression. It is wrapped in the numerator's analysis function when
 * one applies and the usage is not detail. A declaration (1) or an analysis function forces a
 * short declaration (3), because the full expression must appear.
 */
private String extractStringFromExpression(int declareOrReference,
		FractionOfTotalExpression itemExpression, Map exprValues,
		DataItemActionType usage)
		throws GenerationException
{
	// See if we can/should generate an analysis function:    
    DataItem numerator = itemExpression.getNumerator();
    
    boolean applyAnalysisFunction = this.isAnalysisFunctionApplicable(numerator) && (usage != DataItemActionType.USAGE_DETAIL);
    int exprDoR = declareOrReference;
	// analysis functions and declarations need the complete expression as a short declaration
	if ( applyAnalysisFunction || declareOrReference==1) 
	{
		
		exprDoR = 3;
		
	}
	
	String dbmsString = this.generateExpressionSQL(
			numerator.getExpression(), exprDoR, exprValues);
			
	if (applyAnalysisFunction)
	{
		dbmsString = GenerationUtil.generateAnalysisFunction(numerator,
				dbmsString);
	}
	
	return dbmsString;
	
}


/**
 * Appends a subquery to sqlString. For a temp-table selection this is ( Select <first output
 * column> from <temp table SQL> ). Otherwise it is the SQL of a sub-select column built by the
 * factory.
 */
private void createInlineSubqueryColumn(StringBuffer sqlString, DataSelection dataSelection) throws GenerationException {
	
	SQLComponentAbstract sqlColumn;
	
	DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
	boolean createTable = dsProcessor.isTempTable(dataSelection);
	if( createTable )
	{
		sqlString.append("( ");
		
		if( IQSystemProperties.isVerboseProcCommentsEnabled(this) )
		{
			String label = dataSelection.getLabel();
			if( label==null || label.trim().length()==0 )
			{
				label = dataSelection.getID();
			}
			label = label.replaceAll("[*][/]", "* /"); // keep the label from closing the comment // $NON-NLS-1$  //$NON-NLS-2$
			sqlString.append(NEWLINE+"/* "+label+" */"+NEWLINE);
		}

	    sqlString.append("Select ");
		Iterator iterator = dataSelection.getSelectedItems().iterator();
		while (iterator.hasNext()) {
			SelectedItem si = (SelectedItem)iterator.next();
			Role role = si.getRole();
			// Only the first selected item with an output role is selected; the loop stops after
			// it.
			if (Role.isOutputResultRole(dataSelection, role))
			{
				DataItem di = si.getItem();
				String alias = dsProcessor.generateColumnIdentifier(di.getResultSetID());
				sqlString.append(alias);
				break;
			}
		}
		sqlString.append(" from ");
		sqlColumn = getSQLFactory().createTempTableSASColumn(dataSelection);
	}
	else
	{
		sqlColumn = getSQLFactory().createSubSelectSASColumn(dataSelection);
		
	}
	
	// The column is given this processor and prepared before writeSQL, because writeSQL emits the
	// prepared text.
	sqlColumn.setDataSelectionProcessor(dsProcessor);
	sqlColumn.prepareSQL();
	
	sqlString.append(sqlColumn.writeSQL());
	
	if( createTable )
	{
		sqlString.append(")");
	}
	
}


/**
 * Dispatches on declareOrReference: 1 gives a full select declaration, 3 a short declaration, and
 * any other value a reference with child expressions as references (2). Only the declaration asks
 * whether the select column is formatted; the other two ask whether the reference is.
 */
protected String extractStringFromExpression(int declareOrReference, DataItem item, Map exprValues)
 throws InvalidIDException, MetadataException, GenerationException {

	StringBuffer sql = new StringBuffer();
	if (declareOrReference == 1) { // declaration
		
		boolean inlineFF = forceFormatItemDeclaration(item);
		String declarationSql = generateDataItemDeclarationSQL(item,exprValues,inlineFF);
		sql.append(declarationSql);
	    
	} else if (declareOrReference == 3) { // short declaration
	    		
		boolean inlineFF = forceFormatItemReference(item);
		String shortDeclarationSql = generateDataItemShortDeclarationSQL(item,exprValues,inlineFF);
		sql.append(shortDeclarationSql);
	    
	} else { // reference
	    		
		boolean inlineFF = forceFormatItemReference(item);
		String referenceSql = generateDataItemReferenceSQL(item,exprValues,2, inlineFF);
		sql.append(referenceSql);
	    
	}
	
	String dbmsString = sql.toString();
	return dbmsString;
}


/**
 * Uses a matching select alias when one exists. With inline formatting, an aggregate item's alias
 * is wrapped in a PUT with the item's format. A non-aggregate item's alias is dropped, and the
 * full expression with its PUT is generated instead.
 */
protected String generateDataItemReferenceSQL(DataItem item, Map exprValues, int childExprDoR,boolean inlineFF) throws GenerationException 
{
	boolean droppedRefToPut = false;

	String strAlias = getAliasMatching(item,exprValues);
	
	if( strAlias!=null && inlineFF )
	{
		if( item.getUsage()==DataItemActionType.USAGE_AGGREGATE )
		{
			String format = GenerationUtil.generateFormat(item);
			boolean useFormat = format!=null && format.trim().length()>0;
			if( useFormat )
			{
				DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
				strAlias = GenerationUtil.generatePut(dsp, strAlias, format);
				if (_logger.isDebugEnabled())
				{		
					strAlias = "/* biq-014: put on agg ref */ "+strAlias; //	 $biq-014 // $NON-NLS-1$  //$NON-NLS-2$
				}
					
			}
		}
		else
		{
			// A non-aggregate alias names the unformatted column, so it cannot stand for the
			// formatted value. The full expression is generated in its place.
			droppedRefToPut = true;
			strAlias = null;
		}
	}

	String referenceSql;
	if (strAlias != null)
	{
		referenceSql = strAlias;
	}
	else
	{
		referenceSql = generateDataItemSql(item,exprValues,childExprDoR, inlineFF);
	}
	   
	if (_logger.isDebugEnabled() && droppedRefToPut)
	{		
		referenceSql = "/* biq-015: no ref to ff */ "+referenceSql; //	 $biq-015 // $NON-NLS-1$  //$NON-NLS-2$
	}
	
	return referenceSql;
}


/**
 * Returns the column identifier of a selected output item that equals the data item. Failing that,
 * it returns the identifier of a post-processing item whose comparable SQL matches the item's. It
 * returns null when neither is found.
 */
public String getAliasMatching(DataItem dataItem, Map exprValues) 
	throws GenerationException
{
    DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
    List selectedItems = _dataSelection.getSelectedItems();

    String alias = null;

    // Is the dataitem in the selected items list?  If so add
    // DATAITEM102 as opposed to adding the complete 
    // data item/expression
    boolean isResultItem = false;

    Iterator iter = selectedItems.iterator();
    while(iter.hasNext())
     {
        SelectedItem selectedItem = (SelectedItem) iter.next();
        DataItem resultItem = selectedItem.getItem();
        Role role = selectedItem.getRole();
       
       if (!dataItem.equals(resultItem))
       {
    	   continue;
       }

       // Even though it matched it could be a hidden item and therefore not in
        // the result set
        boolean isOutputResultItem = Role.isOutputResultRole(_dataSelection, role);
        // A matching item that is hidden, without an output role, is not in the result set, so its
        // alias cannot be used.
        if (isOutputResultItem)
        {
            isResultItem = true;
            break;
        }
    }

    boolean nonHiddenResultItem = isResultItem;
    if (nonHiddenResultItem)
    {
        alias = dsProcessor.generateColumnIdentifier(dataItem.getResultSetID());
    }

    // If the datatem is not a selected item then perform a check
    // to see if the dataitem is identical to a selected item
    // If so then use the alias instead.
    if (alias == null)
    {
        // The comparable SQL is built once for the data item and compared with that of each
        // selected item needed for post-processing. The first text match wins.
        String itemSQL = generateComparableExpressionSQL(dataItem, exprValues);
        Iterator it = selectedItems.iterator();
        while (it.hasNext() && alias == null)
        {
            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem resultItem = selectedItem.getItem();
            Role role = selectedItem.getRole();
            
            boolean isNeededForPostProcess = dsProcessor.isNeededForPostProcess(_dataSelection, resultItem, role);
            
            if (isNeededForPostProcess)
            {
                String resultItemSql = generateComparableExpressionSQL(resultItem, exprValues);
                if (itemSQL.equals(resultItemSql))
                {
                    alias = dsProcessor.generateColumnIdentifier(resultItem.getResultSetID());
                }
            }
        }
    }
    
    return alias;
}


/**
 * Delegates to the same formatted-reference rule that forceFormatItemReference uses.
 */
public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException
{
	return GenerationUtil.useFormattedValueForReference(item);
}


/**
 * An analysis function applies exactly when GenerationUtil finds one for the item.
 */
public boolean isAnalysisFunctionApplicable(DataItem item) 
{
    return GenerationUtil.getAnalysisFunction(item) != null;
}

/**
 * Works out label and format applicability from the current processor and the item, then writes
 * the suffix.
 */
public void createColumnSuffix (StringBuffer sql, DataItem item, String strAlias,
		String strFormat, boolean enforceFormat) throws GenerationException
{
	boolean labelApplicable = isLabelApplicable();
	boolean formatApplicable = isFormatApplicable(item);
	this.createColumnSuffix(sql, item, strAlias, labelApplicable, formatApplicable,
			strFormat, enforceFormat);
	
}

/**
 * Appends AS alias, LABEL= with the quoted label, and FORMAT= with the format, each only when it
 * applies. When no format text is given but enforceFormat is on, a forced-format item whose type
 * ignoring the forced formatting is 3 still gets FORMAT=$.
 */
public void createColumnSuffix (StringBuffer sql, DataItem item, String strAlias, boolean labelApplicable, boolean formatApplicable,
		String strFormat, boolean enforceFormat) throws GenerationException
{
	if (strAlias != null)
	{	
		sql.append(" AS "); //$NON-NLS-1$
		sql.append(getDataSelectionProcessor().generateColumnIdentifier(strAlias));
	}

	if (labelApplicable == true)
	{
		String strLabel = item.getLabel();
		if (strLabel != null) 
		{
			sql.append(" LABEL="); //$NON-NLS-1$
		    sql.append(GenerationUtil.generateQuotedLiteral(strLabel));
		}
	}
		
	if (formatApplicable == true)
	{
		if ((strFormat != null) && (strFormat.trim().length() != 0))
		{
			sql.append(" FORMAT="); //$NON-NLS-1$
		    sql.append(strFormat);
		}
		else if( enforceFormat )
		{
			boolean isInlineFormatted = item.isFormattingForced();
			if( isInlineFormatted && item.getExpressionTypeIgnoringFormattingForced()==3 )
			{
		    	sql.append(" FORMAT=$."); //$NON-NLS-1$ // biq-002
	    	}
		}
	}
}

/**
 * Labels are written only when the processor is not in TSSQL mode.
 */
public boolean isLabelApplicable() throws GenerationException
{
	DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();	
	return !dsp.isTSSQL();
}


/**
 * FORMAT= is written only outside TSSQL, and only when the select column is not already the
 * formatted value.
 */
public boolean isFormatApplicable(DataItem item) throws GenerationException
{
	
	boolean notFF = !GenerationUtil.useFormattedValueForSelect(item);
	boolean notTSSQL = !getDataSelectionProcessor().isTSSQL();
	return (notFF && notTSSQL);
}


/**
 * Builds SQL used only to compare two items for equality. A fraction-of-total item compares by its
 * expression's string form. Other items use a short declaration, the analysis function if any, and
 * a PUT with the SQL output format when the declaration is formatted.
 */
public String generateComparableExpressionSQL(DataItem dataItem, Map exprValues) throws GenerationException
{
    String itemSql = ""; //$NON-NLS-1$

    ExpressionInterface expr = dataItem.getExpression();
    if (expr instanceof FractionOfTotalExpression)
    {
        // Convert to a string if its a fraction of total expression...
        itemSql = expr.toString();
    }
    else
    {
        itemSql = generateExpressionSQL(expr, 3, exprValues);
        boolean applyAnalysisFunction = this.isAnalysisFunctionApplicable(dataItem);
        if (applyAnalysisFunction)
        {
            itemSql = GenerationUtil.generateAnalysisFunction(dataItem, itemSql);
        }
    }
    
	boolean inlineFF = forceFormatItemDeclaration(dataItem);
    if (inlineFF)
    {
    	String format = GenerationUtil.getSqlOutputFormat(dataItem);
		boolean useFormat = format!=null && format.trim().length()>0 ;
    	if( useFormat )
    	{
			DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        	itemSql = GenerationUtil.generatePut(dsp, itemSql, format);
    	}
    }
    
    return itemSql;
}


/**
 * True for a range prompt. Also true for a prompt whose current value is a date period broader
 * than a single date, time or timestamp, because such a period becomes a start and an end.
 */
private boolean isPromptedRange(ExpressionInterface expression) throws GenerationException
{
	boolean result = false;
	if (expression instanceof Prompt)
	{
		if (ExpressionUtil.isRangePrompt((Prompt)expression))
		{
			result = true;
		}
		else
		{
			// a prompt value holding a date period (other than a single date, time or timestamp) is a range too
			PromptDefinitionInterface definition = ((Prompt)expression).getPromptDefinition();
			PromptValuesInterface promptValues = _dataSelection.getPromptValues();
			try
			{
				Object definitionValue = promptValues.getPromptValue(definition);
				if (definitionValue instanceof DatePeriod)
				{
					DatePeriod dp = (DatePeriod)definitionValue;
					DateTypes dts = dp.getPeriodType();
					if (dts != null && dts != DateTypes.DATE && dts != DateTypes.TIMESTAMP && dts != DateTypes.TIME)
					{
						result = true;
					}
				}
			}
			catch (PromptValueNotFoundException e)
			{
				Object[] msgArgs = {definition.getPromptName(), definition, _dataSelection};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs); //$NON-NLS-1$
				throw new GenerationException(msg, e);
			}
		}
	}
	return result;
}


/**
 * Applies a text prompt's value transforms in list order. For example [TRIM, UPPERCASE] turns " ab
 * " into "AB". Transform strings that are not recognised are skipped.
 */
private String applyPromptTransforms(PromptDefinitionInterface promptDef, String value, Locale locale)
{
	String result = value;
	if (promptDef != null && promptDef instanceof TextDefinitionInterface)
	{
		TextDefinitionInterface textDef = (TextDefinitionInterface)promptDef;
		List valueTransforms = textDef.getValueTransforms();
		if (valueTransforms != null && !valueTransforms.isEmpty())
		{
			int numOfTransforms = valueTransforms.size();
			for (int i = 0; i < numOfTransforms; i++)
			{
				Object objTransform = valueTransforms.get(i);
				if (objTransform instanceof String)
				{
					String transform = (String)objTransform;
					if (transform.equals("UPPERCASE")) //$NON-NLS-1$
					{
						result = result.toUpperCase(locale);
					}
					else if (transform.equals("LOWERCASE")) //$NON-NLS-1$
					{
						result = result.toLowerCase(locale);
					}
					else if (transform.equals("TRIM")) //$NON-NLS-1$
					{
						result = result.trim();
					}
				}
				else if (_logger.isDebugEnabled())
				{
					_logger.debug("The prompt transform is not of type string (" + objTransform.toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		else
		{
			// without transforms, fall back to the upper-case flag in the prompt's user info
			Object upcasedObject = promptDef.getUserInfo().get("promptValueUpperCased"); //$NON-NLS-1$
			if (_logger.isDebugEnabled())
			{
				_logger.debug("[pre v920] Prompt-upcasedObject = " + upcasedObject); //$NON-NLS-1$
			}
			if (upcasedObject != null)
			{
				boolean upcase = false;
				if (upcasedObject instanceof String)
				{
					upcase = Boolean.valueOf((String)upcasedObject);
				}
				else if (upcasedObject instanceof Boolean)
				{
					upcase = (Boolean)upcasedObject;
				}
				else
				{
					_logger.debug("The object returned from UserInfo map on the prompt definition is not a String or a Boolean object"); //$NON-NLS-1$
				}
				if (upcase)
				{
					result = value.toUpperCase(locale);
				}
			}
		}
	}
	return result;
}


/**
 * Overrides the value read from the system property when the instance was created.
 */
public void setExecuteMacroExpressions(boolean executeMacroExpressions)
{
	_executeMacroExpressions = executeMacroExpressions;
}


/**
 * Overrides the value read from the system property when the instance was created.
 */
public void setUseAltSyntaxForRelDate(boolean useAltSyntaxForRelDate)
{
	_useAltSyntaxForRelDate = useAltSyntaxForRelDate;
}


private String generateSQLComment(String comment)
{
	StringBuffer sqlComment = new StringBuffer();
	if (comment != null && comment.length() > 0)
	{
		// keep the text from opening or closing a comment
		String tComment = comment.replaceAll("/\\*", "/_"); //$NON-NLS-1$ //$NON-NLS-2$
		tComment = tComment.replaceAll("\\*/", "_/"); //$NON-NLS-1$ //$NON-NLS-2$
		sqlComment.append("/*").append(tComment).append("*/"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	return sqlComment.toString();
}


/**
 * Builds a Min or Max call over the given expressions. The server's function for svrPropsFuncID is
 * used when the server properties define it. Otherwise the template is built by hand: for [1,5,3]
 * it is Min({0},{1},{2}), which renders as Min(1,5,3).
 */
private String generateNonAggregateFunction(String functionTokenText, String svrPropsFuncID, int declareOrReference, Map exprValues, List rangeValues) throws GenerationException, MetadataException
{
	ServerProperties srvProps = _dataSelection.getServerProperties();
	Function function = srvProps == null ? null : srvProps.getFunctionByID(svrPropsFuncID);
	String sql;
	if (function == null)
	{
		// no server function, so build the call template by hand
		StringBuffer template = new StringBuffer();
		if (rangeValues != null && rangeValues.size() > 1)
		{
			template.append(functionTokenText).append('(');
			for (int index = 0; index < rangeValues.size(); index++)
			{
				if (index != 0)
				{
					template.append(',');
				}
				template.append("{" + index + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			template.append(')');
		}
		else
		{
			// With one value or none, the template is ({0}), with no function name. For example
			// [7] gives (7).
			template.append("({0})"); //$NON-NLS-1$
		}
		sql = extractString(functionTokenText, template.toString(), rangeValues, exprValues, false, false, false);
	}
	else
	{
		sql = generateExpressionSQL(new FunctionCall(function, rangeValues), declareOrReference, exprValues);
	}
	return sql;
}


/**
 * Produces the item's select declaration without cached expression values. The second argument is
 * not read.
 */
public String generateDataItemSelectSQL(DataItem item, Object object) throws GenerationException
{
	boolean inlineFF = forceFormatItemDeclaration(item);
	return generateDataItemDeclarationSQL(item,null,inlineFF); 
}

/**
 * Writes the item as a short declaration, with an inline PUT when grouping uses the formatted
 * value. The debug comments mark which choice was made.
 */
public String generateDataItemGroupBySQL(DataItem item) throws GenerationException
{
	StringBuffer strColumn = new StringBuffer();

	boolean groupByFormattedValue = 
		GenerationUtil.useFormattedValueForGrouping(item);

	if (_logger.isDebugEnabled())
	{
		if( groupByFormattedValue )
		{
			strColumn.append("/* biq-025: group by formatted value */ "); //	 $biq-025 // $NON-NLS-1$  //$NON-NLS-2$
		}
		else
		{
			strColumn.append("/* biq-025: group by unformatted value */ "); //	 $biq-025 // $NON-NLS-1$  //$NON-NLS-2$
		}
	}
	String sql = generateDataItemShortDeclarationSQL(item,null,groupByFormattedValue);
	strColumn.append(sql);
	
	return strColumn.toString();
}

/**
 * Sorts by a select alias when one exists, adding a PUT only when a sort direction is set, sorting
 * uses formatted values and the alias is not already formatted. Without an alias the full
 * expression is written as a reference. The sort direction's SQL is appended last.
 */
public String generateDataItemOrderBySQL(DataItem item, SQLOrderAbstract sqlSortDirection) throws GenerationException
{
	StringBuffer strColumn = new StringBuffer();
	
	String strAlias = getAliasMatching(item,null);

	String dbmsString;
	
    DataItemActionType sort = item.getSortDirection();
    boolean hasSortDirection = sort!=null && sort != DataItemActionType.SORT_NONE;
    boolean sortByFormattedValue = 
    	GenerationUtil.useFormattedValueForSorting(item);
    
    if( strAlias!=null )
    {
    	if (_logger.isDebugEnabled())
    	{
    		if( sortByFormattedValue )
    		{
    			strColumn.append("/* biq-026: sort by formatted values using alias */ "); //	 $biq-026 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    		else
    		{
    			strColumn.append("/* biq-026: sort by unformatted values using alias */ "); //	 $biq-026 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    	}
        dbmsString = strAlias;
		boolean aliasIsFormatted = forceFormatItemDeclaration(item);
        if( hasSortDirection && sortByFormattedValue && !aliasIsFormatted )
        {
        	String format = GenerationUtil.generateFormat(item);
    		boolean useFormat = format!=null && format.trim().length()>0 ;
        	if( useFormat )
        	{
    			DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
            	dbmsString = GenerationUtil.generatePut(dsp, dbmsString, format);
        	}
        }
    }
    else
    {
    	if (_logger.isDebugEnabled())
    	{
    		if( sortByFormattedValue )
    		{
    			strColumn.append("/* biq-027: sort by formatted values */ "); //	 $biq-027 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    		else
    		{
    			strColumn.append("/* biq-027: sort by unformatted values */ "); //	 $biq-027 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    	}
        dbmsString = generateDataItemSql(item,null, 2, sortByFormattedValue);
    }
    strColumn.append(dbmsString);
    String sqlSortDirectionString = sqlSortDirection.writeSQL();
    strColumn.append(sqlSortDirectionString);
    
    return strColumn.toString();
}

/**
 * Whether the select column for the item holds the formatted value; declarations and alias checks
 * share this rule.
 */
public boolean forceFormatItemDeclaration(DataItem item) throws GenerationException{
	
	return GenerationUtil.useFormattedValueForSelect(item);
}

/**
 * Whether a reference to the item should be the formatted value; references and short declarations
 * share this rule.
 */
public boolean forceFormatItemReference(DataItem item) throws GenerationException{
	
	return GenerationUtil.useFormattedValueForReference(item);
}

/**
 * Short declarations always generate child expressions as short declarations (3).
 */
public String generateDataItemShortDeclarationSQL(DataItem item, Map exprValues, boolean inlineItemFF) throws GenerationException
{
    String shortDeclarationSql = generateDataItemSql(item,exprValues,3, inlineItemFF);
    
    return shortDeclarationSql;
}

/**
 * Generates the item's expression with childExprDoR. It then applies the analysis function and,
 * when inlineItemFF is set and a format exists, a PUT. Fraction-of-total items go to their own
 * overload instead. A declaration (1) is rejected, because declarations need the column suffix
 * that only generateDataItemDeclarationSQL writes.
 */
private String generateDataItemSql(DataItem item, Map exprValues, 
	int childExprDoR, boolean inlineItemFF)
 	throws GenerationException
{
	String dataItemSql;
	
	if (childExprDoR == 1)
	{
		throw new IllegalArgumentException("Generation does not allow calls to generateDataItemSql() with childExprDoR set to EXP_GEN_DECLARATION");
	}

	ExpressionInterface expression = item.getExpression();
	if (expression instanceof FractionOfTotalExpression)
	{
		dataItemSql = extractStringFromExpression(
			childExprDoR,
			(FractionOfTotalExpression)expression,
			exprValues,
			item.getUsage());
	}
	else
	{
		dataItemSql = 
			generateDataItemsExpressionSQL(
					item, 
					childExprDoR,
					exprValues);

		boolean applyAnalysisFunction = this.isAnalysisFunctionApplicable(item);
		if (applyAnalysisFunction)
		{
			dataItemSql = GenerationUtil.generateAnalysisFunction(item, dataItemSql);
		}		
			
		if(inlineItemFF)
		{
			String format = GenerationUtil.generateFormat(item);
			boolean useFormat = format!=null && format.trim().length()>0 ;
			if( useFormat )
			{
    			DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
				dataItemSql = GenerationUtil.generatePut(dsp, dataItemSql, format);
				if (_logger.isDebugEnabled())
				{
					dataItemSql = "/* biq-023: inline put in expr */ "+dataItemSql; //	 $biq-023 // $NON-NLS-1$  //$NON-NLS-2$
				}
			}
		}						
	}
	
	return dataItemSql;
}

/**
 * Hook for subclasses to change how an item's expression is generated. The default generates the
 * expression directly.
 */
protected String generateDataItemsExpressionSQL(DataItem item, int exprDoR, Map exprValues) throws GenerationException {
    ExpressionInterface expression = item.getExpression();
    return generateExpressionSQL(expression,exprDoR, exprValues);
}

/**
 * Builds a full select column: expression, optional analysis function, optional PUT, then AS
 * alias, LABEL and FORMAT. The result set ID is the alias, so for an item whose result set ID is
 * RS1 the text ends with AS and the identifier generated for RS1.
 */
protected String generateDataItemDeclarationSQL (DataItem item, Map exprValues, boolean inlineItemFF)
	throws GenerationException
{

	// enforceFormat starts equal to inlineItemFF and is also set for grouped category items below.
	// It decides which format generateFormat returns for the FORMAT= suffix.
	boolean enforceFormat = inlineItemFF;
	
	StringBuffer sql = new StringBuffer();
	
	ExpressionInterface expression = item.getExpression();
	if (expression instanceof FractionOfTotalExpression)
	{
		// Passing 1 makes the fraction-of-total overload generate its numerator as a short
		// declaration.
		String fotSql = extractStringFromExpression(
			1,
			(FractionOfTotalExpression)expression,
			exprValues,
			item.getUsage());

		sql.append(fotSql);		
	}
	else
	{
		String dataItemSql = 
			this.generateDataItemsExpressionSQL(
					item, 
					3, 
					exprValues);

		boolean applyAnalysisFunction = this.isAnalysisFunctionApplicable(item);
		if (applyAnalysisFunction)
		{
			dataItemSql = GenerationUtil.generateAnalysisFunction(item, dataItemSql);
		}
		
		if( inlineItemFF )
		{
			String format = GenerationUtil.generateFormat(item);
			boolean useFormat = format!=null && format.trim().length()>0;
			if( useFormat )
			{
		    	if (_logger.isDebugEnabled())
		    	{
		    		sql.append("/* biq-011: inline ff */ "); //	 $biq-011 // $NON-NLS-1$  //$NON-NLS-2$
		    	}
    			DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
				dataItemSql = GenerationUtil.generatePut(dsp, dataItemSql, format);
			}
		}
		else if( item.getUsage()==DataItemActionType.USAGE_CATEGORY )
		{
			boolean groupByFormattedValue = GenerationUtil.useFormattedValueForGrouping(item);
			if (groupByFormattedValue)
			{
				// A category item grouped by formatted value is selected as MIN(expr), and a
				// FORMAT= suffix is added. This yields one value per formatted group.
				dataItemSql = MessageFormat.format("MIN({0})", dataItemSql);
				enforceFormat = true;
			}
		}
		
		sql.append(dataItemSql);
	}
		
		String strAlias = item.getResultSetID ();
		String strFormat = GenerationUtil.generateFormat(item, enforceFormat);
		createColumnSuffix(sql, item, strAlias, strFormat, true);
		
    	if (_logger.isDebugEnabled())
    	{
    		if( inlineItemFF )
    		{
    			sql.append(" /* biq-003: no format for inline ff */"); //	 $biq-003 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    		else if( enforceFormat )
    		{
    			sql.append(" /* biq-003: added format for groupby ff */"); //	 $biq-003 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    		else if( item.isFormattingForced() && 
    				item.getExpressionTypeIgnoringFormattingForced()==3 )
    		{
    			sql.append(" /* biq-002: FORMAT=$. */"); //	 $biq-002 // $NON-NLS-1$  //$NON-NLS-2$
    		}
    	}
	
	return sql.toString();
}


/**
 * True only for single- or multi-selection prompts. Range prompts are detected separately by
 * isPromptedRange.
 */
private boolean isPromptedValue(ExpressionInterface expression) 
{

	boolean result = false;
	if (expression instanceof Prompt)
	{
		result = ExpressionUtil.isMultiSelectionPrompt((Prompt)expression) ||
				   ExpressionUtil.isSingleSelectionPrompt((Prompt)expression);
	}

	return result;
			
}

/**
 * Builds left op value for prompt values. One value gives one comparison. Several non-character
 * values compare against Min for < and >=, and Max otherwise. Several character values give one
 * comparison per value, joined with OR for =, <= and >= and with AND otherwise.
 */
private String generateComparisonPredicate(
	int declareOrReference,
	String strLeft, 
	ComparisonOperator operator, 
	int expressionType,
	List<String> promptValues, 
	Map exprValues)
 	throws GenerationException, MetadataException
{
	String text = "";

	if( promptValues.size()==1 )
	{
		String strRight = promptValues.get(0);
		if (strRight != null)
		{
			text = MessageFormat.format(COMPARISON_PATTERN, new Object[]{
					strLeft, operator, strRight});
		}
	}
	else if( promptValues.size()>=2 )
	{
		if( expressionType != 3 )
		{
			String strRight = null;
			List<ExpressionInterface> exprs = promptValuesToExprs(promptValues, expressionType);
			// For example x < with values [3,7] gives x < Min(3,7), and x > with the same values
			// gives x > Max(3,7).
			if (operator.equals(ComparisonOperator.COMPARE_LT) ||
					operator.equals(ComparisonOperator.COMPARE_GE))
			{
				strRight = generateNonAggregateFunction("Min", "DescripStatMin", declareOrReference, exprValues, exprs );
			}
			else
			{
				strRight = generateNonAggregateFunction("Max", "DescripStatMax", declareOrReference, exprValues, exprs );	
			}
				
			if (strRight != null)
			{
				text = MessageFormat.format(COMPARISON_PATTERN, new Object[]{
					strLeft, operator, strRight});
			}
			
		}
		else
		{
			// create an or clause for each value
			boolean inclusive = 
				operator.equals(ComparisonOperator.COMPARE_EQ) ||
				operator.equals(ComparisonOperator.COMPARE_LE) ||
				operator.equals(ComparisonOperator.COMPARE_GE);

			boolean wrap = false;
			
			StringBuffer buffer = new StringBuffer(); 
			Iterator<String> iterator = promptValues.iterator();
			
	        while (iterator.hasNext()) {
	        	
	            String strRight = iterator.next();
				
				if (strRight != null)
				{
					if( buffer.length()>0 )
					{
						buffer.append(inclusive ? " OR " : " AND ");
						wrap = true;
					}
					buffer.append( MessageFormat.format(
						COMPARISON_PATTERN, //$NON-NLS-1$
						new Object[] { strLeft, operator, strRight }));
				}
				
	        }
	        
	        // Parentheses are added only when two or more comparisons were joined. For example
	        // ['A','B'] with = gives (x = 'A' OR x = 'B').
	        if( wrap )
	        {
	        	buffer.insert(0, '(');
	        	buffer.append(')');
	        }
	        
	        text = buffer.toString();
		}
	}

	return text;
}


/**
 * Wraps each non-null value as a ConstantExpression of the given type, skipping nulls. The
 * constant renderer then treats it as a number or converts it as a date literal. A missing value
 * becomes its query string first.
 */
private List<ExpressionInterface> promptValuesToExprs(
	List<?> promptValues,
	int expressionType)
{
	List<ExpressionInterface> exprs = new ArrayList<ExpressionInterface>(promptValues.size());
	
	for (int index = 0; index < promptValues.size(); index++) {
		
		Object value = promptValues.get(index);
		if (value != null) {
			
			String text;
			if (value instanceof MissingValues)
			{
				text = MissingValues.toQueryString((MissingValues)value);
			} else if (value instanceof String) 
			{
				text = (String)value;
			} else
			{
				text = String.valueOf(value);
			}
			
			ConstantExpression cExp = new ConstantExpression(text, expressionType);

			exprs.add(cExp);
			
		}
	}
	
	return exprs;
}


/**
 * Appends the rendered non-missing prompt values to extractedStrings and returns true if any value
 * was null or, when dropping is on, a simple missing value. The note about nulls is written only
 * once, for the first null.
 */
private boolean extractValues(Prompt prompt, boolean usesRangePrompts, List<String> extractedStrings, StringBuffer note, boolean dropSimpleMissingValues) throws GenerationException, MetadataException {
	
	boolean addMissingValue = false;
	
	PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
 
	Locale computationalLocale = _dataSelection.getComputationalLocale();
    
    int eType = prompt.getExpressionType();
    
    List<Object> pValues = extractPromptValues(true, pdefinition, eType);
    
    Iterator<Object> iterator = pValues.iterator();
    
    while (iterator.hasNext()) {
    	
        Object pValue = iterator.next();
 
        if (pValue == null) {
        	
        	addMissingValue |= true;
			
			if (note.length() == 0)
				note.append(usesRangePrompts ? " /* null in prompted range values */" : " /* null in prompted value */" );
			
		} else {
			
        	if (dropSimpleMissingValues) {
        		
	            // _BLANK_ and Dot are left out of the value list, because they are written as an
	            // IS NULL alternative and not as literals.
	            boolean sasSimpleMissingValue = pValue.equals(MissingValues._BLANK_) || pValue.equals(MissingValues.Dot);
				
				if (sasSimpleMissingValue) {
					
					addMissingValue |= true;
					
				} else {		
		
		            String text = extractPromptValueText(pValue, pdefinition, eType, computationalLocale);
		            extractedStrings.add(text);

				}
	            
        	} else {
        		
	            String text = extractPromptValueText(pValue, pdefinition, eType, computationalLocale);
	            extractedStrings.add(text);
	            
        	}
               
        }
        
    }
    
    return addMissingValue;
}


/**
 * Collects bound values from each side, expanding prompts or generating plain expressions, then
 * picks bounds as the Comparison overload does. It writes BETWEEN, a single = or <>, or IS NULL
 * for a lone simple missing value. An IS NULL alternative is added for nulls or a missing bound.
 */
private String generateBetweenPredicate(
	int declareOrReference,
	Map exprValues,
	int expressionType,
	boolean isNegated, 
	String strWhatToCompare,
	ExpressionInterface left,
	ExpressionInterface right, 
	boolean usesRangePrompts)
 		throws GenerationException, MetadataException
{


boolean addMissingValue = false;
StringBuffer addMissingValueNote = new StringBuffer();
List<Object> rangeValues = new ArrayList<Object>();

	if (left instanceof Prompt) {
		
		Prompt prompt = (Prompt)left;
	
		PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
		
	    int eType = prompt.getExpressionType();
	    
	    List<Object> pValues = extractPromptValues(true, pdefinition, eType);
	    
	    Iterator iterator = pValues.iterator();
	    
	    while (iterator.hasNext()) {
	    	
	        Object pValue = iterator.next();
	 
	        if (pValue == null) {
	        	
	        	addMissingValue |= true;
				
				if (addMissingValueNote.length() == 0)
					addMissingValueNote.append(usesRangePrompts ? " /* null in prompted range values */" : " /* null in prompted value */" );
				
			} else {
	
	            Object extract;
	        	
	        	// Missing values are kept as objects, so later checks can tell Dot and _BLANK_
	        	// apart from other values before they are turned into text.
	        	if (pValue instanceof MissingValues) {
	        		
		            extract = pValue;
		            
	        	} else if (pValue instanceof Date) {
	        		
			        // Prompt dates are rendered for the IOM connection type from the data
			        // selection here, not through the processor as in extractPromptValueText.
			        AbstractTimeValueExpression abstractTimeValue = AbstractTimeValueExpression.newValue((Date)pValue, eType);
			        extract = abstractTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM);            	      	
		
	        	} else if (eType == 3) {
	        		
	                String valueString = pValue.toString();
	                Locale computationalLocale = _dataSelection.getComputationalLocale();
	                valueString = applyPromptTransforms(pdefinition, valueString, computationalLocale);
	        		extract = GenerationUtil.generateQuotedLiteral(valueString);
	        		
	        	} else {
	        		
		        	extract = pValue.toString();
		        	
	        	}

	        	rangeValues.add(extract);
	        	
			}
	    	
	    }
	    
	} else if (left != null) { // unprompted 
		
        String generateExpressionSQL = generateExpressionSQL(left, declareOrReference, exprValues);
        rangeValues.add(generateExpressionSQL);	    
        
	}   
	   
	if(right instanceof Prompt) {
		
		Prompt prompt = (Prompt)right;
        PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
        int eType = prompt.getExpressionType();
        
        List<Object> pValues = extractPromptValues(true, pdefinition, eType);
        
    	Iterator<Object> iterator = pValues.iterator();
    	
        while (iterator.hasNext()) {
        	
            Object pValue = iterator.next();
 
            if (pValue == null) {
            	
            	addMissingValue |= true;
				
				if (addMissingValueNote.length() == 0)
					addMissingValueNote.append(usesRangePrompts ? " /* null in prompted range values */" : " /* null in prompted value */" );
				
			} else {

	            Object extract;
            	
            	if (pValue instanceof MissingValues) {
            		
		            extract = pValue;
		            
            	} else if (pValue instanceof Date) {
            		
			        AbstractTimeValueExpression abstractTimeValue = AbstractTimeValueExpression.newValue((Date)pValue, eType);
			        extract = abstractTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM);
			        
            	} else if (eType == 3) {
            		
	                String valueString = pValue.toString();
	                Locale computationalLocale = _dataSelection.getComputationalLocale();
	                valueString = applyPromptTransforms(pdefinition, valueString, computationalLocale);
            		extract = GenerationUtil.generateQuotedLiteral(valueString);
            		
            	} else {
            		
            		extract = pValue.toString();
            		
            	}

        		rangeValues.add(extract);
	        	
			}

        }
        
	} else {
		
		// unprompted
		
		if (right != null)
		{
			String generateExpressionSQL = generateExpressionSQL(right, declareOrReference, exprValues);
			rangeValues.add(generateExpressionSQL);
		}
		
	}
    
    Object lowerBounds = null;
    Object upperBounds = null;
    
    if (rangeValues.size() == 1) {        
        lowerBounds = rangeValues.get(0);
        upperBounds = rangeValues.get(0);
    } else if (rangeValues.size() >= 2) {
    	
		if(expressionType == 3) {
			
			/**
			 * SAS uses a CHUNK algorithm for comparisons of prompted ranges against
			 * character values.  It uses the min and max of each chunk to compare,
			 * so don't do a min and max on the entire list.
			 * 
			 * Create the between statement based on the first non null and the last non null
			 *  
			 */
			lowerBounds = null; 
			upperBounds = null; 
			
			for(int index=0;index<rangeValues.size();index++){
				
				Object value = rangeValues.get(index);
				
				if (value != null && lowerBounds == null)
				{
					lowerBounds = value;
				}
				
				Object value2 = rangeValues.get(rangeValues.size()-(index+1));
				
				if (value2 != null && upperBounds == null)
				{
					upperBounds = value2;
				}
				
				if( lowerBounds != null && upperBounds != null )
				{
					break;
				}
			
			}
			
			
		}else{
			
			if(rangeValues.size()==2){
				
				lowerBounds = rangeValues.get(0);
				upperBounds = rangeValues.get(1);			
			
			}else{
				
				List<ExpressionInterface> exprs = promptValuesToExprs(rangeValues, expressionType);
	
				lowerBounds = generateNonAggregateFunction("Min", "DescripStatMin", declareOrReference, exprValues, exprs );
				upperBounds = generateNonAggregateFunction("Max", "DescripStatMax", declareOrReference, exprValues, exprs );
				
			}
		}
		
	}
    
	// Fails only when there are no bounds and no null was seen. The message says two arguments are
	// required.
	if (!addMissingValue && lowerBounds == null && upperBounds == null){
        String msg = IQDataServicesResourceBundle.getStringResource("SQLExpressionAbstract.BetweenGeneration.RequireTwoArguments.txt");
        throw new GenerationException(msg);
	}
	
	// A missing bound also means the range is open on one side, so an IS NULL alternative is
	// added.
	addMissingValue |= (lowerBounds == null || upperBounds == null);
		
	String result = "";

	// Bounds are compared with equals. Two different values give BETWEEN, after any missing-value
	// bound has been turned into its query text, quoted for type 3.
	if (lowerBounds != null && upperBounds != null && !lowerBounds.equals(upperBounds))
	{
		
		if( lowerBounds instanceof MissingValues )
		{
			lowerBounds = MissingValues.toQueryString((MissingValues)lowerBounds);
			if( expressionType == 3 )
			{		
				lowerBounds = GenerationUtil.generateQuotedLiteral(
						(String)lowerBounds);
			}
		}
		
		if( upperBounds instanceof MissingValues ){
			upperBounds = MissingValues.toQueryString((MissingValues)upperBounds);
			if( expressionType == 3 ){
				upperBounds = GenerationUtil.generateQuotedLiteral(
						(String)upperBounds);
			}
		}

		
		String msgFormat;
		if (isNegated) {
			
			msgFormat = NOT_BETWEEN_PATTERN;
			
		} else {
			
			msgFormat = BETWEEN_PATTERN;
			
		}
			
		result = MessageFormat.format(msgFormat, new Object[] { strWhatToCompare, lowerBounds, upperBounds });
		
	} else {
		
		Object useValue = lowerBounds;
		if (lowerBounds == null)
			useValue = upperBounds; // one or the other
		
		if (useValue != null)
		{
			
			boolean isSimpleNumericMissing = 
							expressionType != 3 && 
							useValue.equals(MissingValues.Dot);
			boolean isSimpleCharacterMissing = 
							expressionType == 3 && 
							useValue.equals(MissingValues._BLANK_);
															
			// A lone Dot for a non-character type, or a lone _BLANK_ for type 3, becomes x IS NULL
			// or x IS NOT NULL instead of a comparison. For example a numeric prompt answered only
			// with Dot gives x IS NULL.
			if( isSimpleNumericMissing || isSimpleCharacterMissing )
			{
				
				if( isNegated )
				{
					result = strWhatToCompare +" IS NOT NULL";
				} else {
					result = strWhatToCompare +" IS NULL";
				}
		
				
			} else {

				String msgFormat;
				
				if (useValue instanceof MissingValues) {
					
					useValue = MissingValues.toQueryString((MissingValues)useValue);
					if (expressionType == 3) {
						useValue = GenerationUtil.generateQuotedLiteral((String)useValue);
					}
					
				}
				
				ComparisonOperator operator = isNegated ? ComparisonOperator.COMPARE_NEQ : ComparisonOperator.COMPARE_EQ;
			
				msgFormat = COMPARISON_PATTERN;
			
				// Any other single value becomes x = value, or x <> value when negated. For
				// example bounds "5" and "5" give x = 5 (operator written by its string form).
				result = MessageFormat.format(msgFormat, new Object[] { strWhatToCompare, operator, useValue });
				
			}
			
		}
		
	}
	
	if( addMissingValue )
	{
		result = addMissingValue(result, isNegated, strWhatToCompare, addMissingValueNote);
	}

return result;
}


private String addMissingValue(String result, boolean isNegated, String strWhatToCompare, StringBuffer note)
{
	boolean notEmpty = result == null ? false : result.length() > 0;
    
    StringBuffer buffer = new StringBuffer();
	
    if( notEmpty )
    {
		buffer.append('(');
		buffer.append(result);
	    buffer.append(isNegated ? " AND " : " OR ");
    }
    
	buffer.append(strWhatToCompare);
    if( isNegated )
    {
    	buffer.append(" IS NOT NULL");
    }
    else
    {
    	buffer.append(" IS NULL");
    }
    
    if( note!=null && note.length()!=0 )
    {
    	buffer.append(note);
    }
    
    if( notEmpty )
    {
		buffer.append(')');
    }
    
    return buffer.toString();
}

}
