package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.AggregateDefinition;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GenerationUtil extends IQModelImplUtilities {
	
	private static final Logger _logger = Logger.getLogger(GenerationUtil.class);

    /**
	 * Generates the format to be used by SAS with the given item.
	 * Returns the item's format if it is compatible with the item's type,
	 * otherwise {@literal ""}; if the item has no format, the default format is looked up.
	 *
	 * @param  dataItem the item to generate format information for
	 * @return the format, or {@literal ""}
	 * @throws GenerationException if a metadata exception is thrown
	 *                             (most likely this will be an unresolved
	 *                             metadata exception)
	 */
	public static String generateFormat(DataItem dataItem) throws GenerationException
	{
	    return generateFormat(dataItem, true);
	}
	public static String generateFormat(DataItem dataItem, boolean lookupDefaultFormat)
	{
		String format = dataItem.getFormat();
	        if ( hasAFormatString(format) ) {
                        // An existing but incompatible format is replaced with an empty string. It
                        // is not replaced by the default.
                        boolean isFormatCompatible = isFormatCompatibleWithType(dataItem);
	                if ( ! isFormatCompatible)
	                    format = "";
	                }
	        else if ( lookupDefaultFormat ) {
	            format = generateDefaultFormat(dataItem);
		}
		return format;
	}


	/**
	 * Generates the format to be used by SAS with the given item.
	 * Returns {@code format=} plus the format if the specified item
	 * has a format specified and it is of the correct type for the item.
	 *
	 * @param  dataItem the item to generate format information for
	 * @return a format= statement, or {@literal ""}
	 */
	public static String generateFormatEqStatement(DataItem dataItem)
	{
		StringBuffer code = new StringBuffer();
		// The default is not looked up here, so an item without its own usable format produces no
		// format= text at all.
		String format = generateFormat(dataItem, false);
		if ( hasAFormatString(format) )
		{
			code.append(" format=");
			code.append(format);
		}
	    return code.toString();
	}

	/**
	 * Generates the label to be used by SAS with the given item.
	 * Returns {@code label=} plus the quoted label of the item
	 * (an empty quoted literal if the item has no label).
	 *
	 * @param  dataItem the item to generate label information for
	 * @return a label= statement
	 */
	public static String generateLabelEqStatement(DataItem dataItem)
	{
		StringBuffer code = new StringBuffer();
		String label = dataItem.getLabel();
		// A null label still produces label='' rather than omitting the clause.
		if ( label == null )
			label = "";
		code.append(" label=");
		code.append(generateQuotedLiteral(label));
	    return code.toString();
	}
	
	/**
	 * Generate a quoted literal from text.
	 * Converts the input string into a quoted literal, doubling up quote characters
	 * that are embedded inside the text.  Literals which are then generated are
	 * in single quotes (as opposed to double quotes).
	 * @param literal text needing SAS quoting rules applied
	 * @return quoted literal using proper SAS syntax rules
	 */
	public static String generateQuotedLiteral(String literal)
	{
		StringBuffer result = new StringBuffer();
		result.append("'");
		// Embedded single quotes are doubled before the control characters are split out. If the
		// order were reversed, the quotes around the inserted hex pieces would also be doubled.
		literal = literal.replaceAll("'", "''");
		literal = hexifySpecialChars(literal);
		result.append(literal);
		result.append("'");
		return result.toString();
	}
	
	/**
	 * Special characters are:
	 * \b - backspace : '08'x
	 * \t - tab : '09'x
	 * \n - newline : '0A'x
	 * \f - form feed : '0C'x
	 * \r - carriage return : '0D'x
	 * 
	 * @param s - input string  
	 * @return resulting string
	 */
	private static String hexifySpecialChars(String s) {
		// Each control character ends the current quoted piece and concatenates a hex literal. For
		// example, a tab inside a b becomes a' || '09'x || 'b once the outer quotes are added.
		Pattern p1 = Pattern.compile("\b");
		 Matcher m1 = p1.matcher(s);
		 s = m1.replaceAll("' || '08'x || '");
		
		 Pattern p2 = Pattern.compile("\t");
		 Matcher m2 = p2.matcher(s);
		 s = m2.replaceAll("' || '09'x || '");

		 Pattern p3 = Pattern.compile("\n");
		 Matcher m3 = p3.matcher(s);
		 s = m3.replaceAll("' || '0A'x || '");

		 Pattern p4 = Pattern.compile("\f");
		 Matcher m4 = p4.matcher(s);
		 s = m4.replaceAll("' || '0C'x || '");

		 Pattern p5 = Pattern.compile("\r");
		 Matcher m5 = p5.matcher(s);
		 s = m5.replaceAll("' || '0D'x || '");
	
		 if (s.endsWith(" || ")) {
			 s.concat( " ");
		 }
		 return s;
	}

	/**
	 * Helper method to generate a PUT statement.
	 * @param dsp - the data selection processor providing the server properties
	 * @param text - the expression for the value to put. 
	 * @param format - the expression for the format to put with.
	 * @return the generated SAS code
	 */
	public static String generatePut(DataSelectionProcessorAbstract dsp, String text, String format) throws GenerationException
	{
	    // The PUTQ form is used unless the system property SASQueryServices.sasDisablePutQ is set
	    // to true. TSSQL and SPDS then turn it off regardless of the property.
	    boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
	    boolean usePutQ = !disablePutQ;
	    
            boolean isTssql = dsp.isTSSQL();
            boolean isSPDS = dsp.isSPDS() || dsp.isUseConnectionTo();

            // PUTQ is not used for TSSQL or SPDS queries.
            usePutQ = (isTssql || isSPDS) ? false : usePutQ;
	    
	    ServerProperties properties = null;
	    try {
	    	properties = dsp.getDataSelection().getServerProperties();
		}
		catch (MetadataException e) {
			throw new GenerationException(e, null);
		}
	    
	    // The TSSQL flag doubles as forceCastToChar, so only TSSQL output is wrapped in a CAST to
	    // CHAR.
	    return generatePut(properties, text, format, usePutQ, isTssql);
	}
	
	
	
	/**
	 * Helper method to generate a PUT statement.
	 * @param bModel the business model providing the server properties
	 * @param string the expression for the value to put
	 * @param format the format to put the thing in
	 * @return the generated SAS code
	 */
	public static String generatePut(BusinessModel bModel, String string, String format) throws GenerationException {
	    ServerProperties properties = null;
	    try {
	    	properties = bModel.getServerProperties();
		}
		catch (MetadataException e) {
			throw new GenerationException(e, null);
		}

	    boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
        
	    return generatePut(properties, string, format, !disablePutQ, false);
	}

    /**
     * The same rule applies as in the data-selection overload. SPDS, CONNECT TO and TSSQL never
     * use PUTQ, and only TSSQL casts to CHAR. With a null processor, the property-driven default
     * is used.
     */
    public static String generatePut(DataSelectionProcessorAbstract dsProcessor, BusinessModel model, String string, String format) throws GenerationException
    {

        ServerProperties serverProperties = null;
        try
        {
            serverProperties = model.getServerProperties();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }

		String putSql;
		// A null processor is allowed and means the default PUT or PUTQ choice. The TSSQL flag is
		// passed on as the CAST to CHAR switch.
		if(dsProcessor != null && (dsProcessor.isSPDS() || dsProcessor.isUseConnectionTo() || dsProcessor.isTSSQL()))
        {
            putSql = generatePut(serverProperties,string, format, false, dsProcessor.isTSSQL());
        }
        else
        {
            putSql = generatePut(serverProperties,string, format);
        }

        return putSql;
    }

    /**
     * This is the same as the overload above, except that the caller supplies the server
     * properties directly.
     */
    public static String generatePut(DataSelectionProcessorAbstract dsProcessor, ServerProperties serverProperties, String string, String format) throws GenerationException
    {

		String putSql;
		if(dsProcessor != null && (dsProcessor.isSPDS() || dsProcessor.isUseConnectionTo() || dsProcessor.isTSSQL()))
        {
            putSql = generatePut(serverProperties,string, format, false, dsProcessor.isTSSQL());
        }
        else
        {
            putSql = generatePut(serverProperties,string, format);
        }

        return putSql;
    }

	/**
	 * Version of Put that does not use the Server properties. 
	 * Use this for data step code. 
	 * @return the resulting SAS code
	 */
	public static String generateDataStepPut(String value, String format) {
	    boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
        
	    return generatePut(null, value, format, !disablePutQ, false);
	}

	/**
	 * Generates PUT code for the given value and format. The template of the 
	 * PUT code is taken from the server properties. 
	 * 
	 * @param serverProperties the server properties providing the PUT template
	 * @param value the expression for the value to put
	 * @param format the format to put the value with
	 * @return resulting SAS code
	 */
	public static String generatePut(ServerProperties serverProperties, String value, String format) {
	   
        boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
        
	    return generatePut(serverProperties, value, format, !disablePutQ, false);
	}
	
	/**
	 * Generates PUT or PUTQ code.
	 * 
	 * @param serverProperties - context dependant server properties (e.g. the props of the libref's server)
	 * @param value - the expression for the value to put. 
	 * @param format - the expression for the format to put with.
	 * @param usePutQ - if true, the PUTQ function is generated.
	 * @param forceCastToChar - if true, generated PUT function is cast to character 
	 */
	public static String generatePut(ServerProperties serverProperties, String value,
            String format, boolean usePutQ, boolean forceCastToChar)
    {
		String result = value;
		// With no server properties, as in data step code, the fallback text below is used. The
		// fallback is also used when the properties define no PUT or PUTQ function.
		Function getPutFunction = (serverProperties == null) ? null : (usePutQ ?
				serverProperties.getFunctionByNameID(FunctionNameID.PUT_Q) : serverProperties.getFunctionByNameID(FunctionNameID.PUT));
		if (getPutFunction != null)
        {
			Object[] insertText = {value, format};
			// The two-argument template is filled with {0} as the value and {1} as the format.
			// MessageFormat also treats single quotes in the template as quoting, so quotes in the
			// value or format pass through it verbatim.
			String syntaxTemplate = getPutFunction.getSyntaxTemplateFor(2);
			result = MessageFormat.format(syntaxTemplate, insertText);
		}
        else
        {
			StringBuffer wingIt = new StringBuffer();
			// For example, the value x with the format DATE9. gives "PUT(x, DATE9.)". With PUTQ it
			// gives "PUT(x,? DATE9.)".
			wingIt.append("PUT(").append(value).append(',')
					.append(usePutQ ? "? " : " ").append(format).append(')');
	        result = (wingIt.toString());
		}
		// The cast is applied last, around whichever form was produced, for example "CAST (PUT(x,
		// DATE9.) AS CHAR)".
		if (forceCastToChar)
        {
			result = "CAST (" + result + " AS CHAR)";
		}
        return result;
	}

    /**
     * The SAS system pre-defined identifers. Neither columns nor tables should use these as a names!
     */
    private static final List<String> _SAS_PREDEFINED_IDENTIFIERS = Arrays
        .asList(new String[] { "_N_", "_ERROR_", "_CHARACTER_", "_NUMERIC_", "_ALL_", "_NULL_", "_DATA_", "_LAST_" });

    /**
	 * Basic set of SQL reserved words. It may not be complete for all scenarios. This one applies to SPDS.
	 */
    private static final List<String> _SDPS_SQL_RESERVED_WORDS = Arrays.asList(new String[] {
    "all", "alter", "and", "any", "append",
    "as", "asc", "ascending", "ascformatted", "async",
    "begin", "between", "both", "by",
    "calculated", "cascade", "case", "char", "character", "class", "clear", "column", "connect", "connection",
    "contains", "contents", "copy", "corr", "corresponding", "create", "cross",
    "data", "date", "dec", "decimal", "default", "delete", "desc", "descending", "describe", "desformatted", "dictionary",
    "dimension", "disconnect", "display", "distinct", "double", "drop", "dsorder",
    "else", "end", "engname", "engopt", "eq", "except", "execute", "exists",
    "false", "fileopts", "fileref", "float", "for", "format", "from", "full",
    "ge", "grant", "group", "gt",
    "having",
    "in", "index", "indexes", "informat", "inner", "input", "insert", "int", "integer", "intersect", "into", "is",
    "join",
    "label", "le", "leading", "left", "lib", "libref", "like", "load", "lower", "lt",
    "match", "mddb", "missing", "modify",
    "natural", "ne", "no", "not", "notin", "null", "num", "numeric",
    "on", "operation", "option", "or", "order", "outer", "output", "overlaps",
    "partial", "pgm", "precision", "privileges", "public",
    "real", "redirect", "references", "reset", "restrict", "revoke", "right",
    "select", "set", "smallint", "some",
    "table", "then", "to", "trailing", "trim", "true",
    "union", "unique", "unknown", "update", "upper", "using",
    "validate", "values", "var", "varchar", "verbose", "view",
    "weight", "when", "where", "with", "without", "yes"
    });

	/**
	 *  SQL reserved words for TSSQL.
	 */
	
    private static final List<String> _TSSQL_SQL_RESERVED_WORDS = Arrays.asList(new String[] {
            "ABORT",
            "ABSOLUTE",
            "ACCESS",
            "ACTION",
            "ADD",
            "AFTER",
            "AGGREGATE",
            "ALL",
            "ALLOCATE",
            "ALTER",
            "ANALYSE",
            "ANALYZE",
            "AND",
            "ANY",
            "ARE",
            "ARRAY",
            "AS",
            "ASC",
            "ASENSITIVE",
            "ASSERTION",
            "ASSIGNMENT",
            "ASYMMETRIC",
            "AT",
            "ATOMIC",
            "AUTORIZATION",
            "BACKWARD",
            "BEFORE",
            "BEGIN",
            "BETWEEN",
            "BIGINT",
            "BINARY",
            "BIT",
            "BLOB",
            "BOOLEAN",
            "BOTH",
            "BY",
            "CACHE",
            "CALL",
            "CALLED",
            "CARDINALITY",
            "CASCADE",
            "CASCADED",
            "CASE",
            "CAST",
            "CHAIN",
            "CHAR",
            "CHAR_LENGTH",
            "CHARACTER",
            "CHARACTER_LENGTH",
            "CHARACTERISTICS",
            "CHECK",
            "CHECKPOINT",
            "CLASS",
            "CLOB",
            "CLOSE",
            "CLUSTER",
            "COALESCE",
            "COLLATE",
            "COLLECT",
            "COLUMN",
            "COMMENT",
            "COMMIT",
            "COMMITTED",
            "CONDITION",
            "CONNECT",
            "CONSTRAINT",
            "CONSTRAINTS",
            "CONVERSION",
            "CONVERT",
            "COPY",
            "CORR",
            "CORRESPONDING",
            "COVAR_POP",
            "COVAR_SAMP",
            "CREATE",
            "CREATEDB",
            "CREATEUSER",
            "CROSS",
            "CUBE",
            "CUME_DIST",
            "CURRENT",
            "CURRENT_DATE",
            "CURRENT_DEFAULT_TRANSFORM_GROUP",
            "CURRENT_PATH",
            "CURRENT_ROLE",
            "CURRENT_TIME",
            "CURRENT_TIMESTAMP",
            "CURRENT_TRANSFORM_GROUP_FOR_TYPE",
            "CURRENT_USER",
            "CURSOR",
            "CYCLE",
            "DATABASE",
            "DAY",
            "DEALLOCATE",
            "DEC",
            "DECIMAL",
            "DECLARE",
            "DEFAULT",
            "DEFAULTS",
            "DEFERRABLE",
            "DEFERRED",
            "DEFINER",
            "DELETE",
            "DELIMITER",
            "DELIMITERS",
            "DENSE_RANK",
            "DEREF",
            "DESC",
            "DESCRIBE",
            "DETERMINISTIC",
            "DISCONNECT",
            "DISTINCT",
            "DO",
            "DOMAIN",
            "DOUBLE",
            "DROP",
            "DYNAMIC",
            "EACH",
            "ELEMENT",
            "ELSE",
            "ENCODING",
            "ENCRYPTED",
            "END",
            "END-EXEC",
            "ESCAPE",
            "EVERY",
            "EXCEPT",
            "EXCLUDING",
            "EXCLUSIVE",
            "EXEC",
            "EXECUTE",
            "EXISTS",
            "EXPLAIN",
            "EXTERNAL",
            "EXTRACT",
            "FALSE",
            "FETCH",
            "FILTER",
            "FIRST",
            "FLOAT",
            "FOR",
            "FORCE",
            "FOREIGN",
            "FORWARD",
            "FREE",
            "FREEZE",
            "FROM",
            "FULL",
            "FUNCTION",
            "FUSION",
            "GET",
            "GLOBAL",
            "GRANT",
            "GROUP",
            "GROUPING",
            "HANDLER",
            "HAVING",
            "HOLD",
            "ILIKE",
            "IMMEDIATE",
            "IMMUTABLE",
            "IMPLICIT",
            "IN",
            "INCLUDING",
            "INCREMENT",
            "INDEX",
            "INDICATOR",
            "INHERITS",
            "INITIALLY",
            "INNER",
            "INOUT",
            "INPUT",
            "INSENSITIVE",
            "INSERT",
            "INSTEAD",
            "INT",
            "INTEGER",
            "INTERSECT",
            "INTERSECTION",
            "INTERVAL",
            "INTO",
            "INVOKER",
            "IS",
            "ISNULL",
            "ISOLATION",
            "JOIN",
            "KEY",
            "LANCOMPILER",
            "LANGUAGE",
            "LARGE",
            "LAST",
            "LATERAL",
            "LEADING",
            "LEFT",
            "LEVEL",
            "LIKE",
            "LIMIT",
            "LISTEN",
            "LOAD",
            "LOCAL",
            "LOCALTIME",
            "LOCALTIMESTAMP",
            "LOCATION",
            "LOCK",
            "MATCH",
            "MAXVALUE",
            "MEMBER",
            "MERGE",
            "METHOD",
            "MINUTE",
            "MINVALUE",
            "MODE",
            "MODIFIES",
            "MODULE",
            "MONTH",
            "MOVE",
            "MULTISET",
            "NAMES",
            "NATIONAL",
            "NATURAL",
            "NCHAR",
            "NCLOB",
            "NEW",
            "NEXT",
            "NO",
            "NOCREATEDB",
            "NOCREATEUSER",
            "NONE",
            "NORMALIZE",
            "NOT",
            "NOTHING",
            "NOTIFY",
            "NOTNULL",
            "NULL",
            "NULLIF",
            "NUMERIC",
            "OF",
            "OFF",
            "OFFSET",
            "OIDS",
            "OLD",
            "ON",
            "ONLY",
            "OPEN",
            "OPERATOR",
            "OPTION",
            "OR",
            "ORDER",
            "OUT",
            "OUTER",
            "OVER",
            "OVERLAPS",
            "OVERLAY",
            "OWNER",
            "PARAMETER",
            "PARTIAL",
            "PARTITION",
            "PASSWORD",
            "PATH",
            "PENDANT",
            "PERCENT_RANK",
            "PERCENTILE_CONT",
            "PERCENTILE_DESC",
            "PLACING",
            "POLITION",
            "PRECISION",
            "PREPARE",
            "PRESERVE",
            "PRIMARY",
            "PRIOR",
            "PRIVILEGES",
            "PROCEDURAL",
            "PROCEDURE",
            "RANK",
            "READ",
            "READS",
            "REAL",
            "RECHECK",
            "RECURSIVE",
            "REF",
            "REFERENCES",
            "REFERENCING",
            "REGR_AVGX",
            "REGR_AVGY",
            "REGR_COUNT",
            "REGR_INTERCEPT",
            "REGR_R2",
            "REGR_SLOPE",
            "REGR_SXX",
            "REGR_SXY",
            "REGR_SYY",
            "REINDEX",
            "RELATIVE",
            "RENAME",
            "REPLACE",
            "RESET",
            "RESTART",
            "RESTRICT",
            "RESULT",
            "RETURN",
            "RETURNS",
            "REVOKE",
            "RIGHT",
            "ROLLBACK",
            "ROLLUP",
            "ROW",
            "ROWS",
            "ROW_NUMBER",
            "RULE",
            "SCHEMA",
            "SCOPE",
            "SCROLL",
            "SEARCH",
            "SECOND",
            "SECURITY",
            "SELECT",
            "SENSITIVE",
            "SPECIFIC",
            "SPECIFICTYPE",
            "SEQUENCE",
            "SERIALIZABLE",
            "SESSION",
            "SESSION_USER",
            "SET",
            "SETOF",
            "SHARE",
            "SHOW",
            "SIMILAR",
            "SIMPLE",
            "SMALLINT",
            "SOME",
            "SQLEXCEPTION",
            "SQLSTATE",
            "SQLWARNING",
            "STABLE",
            "START",
            "STATEMENT",
            "STATIC",
            "STATISTICS",
            "STDDEV_POP",
            "STDDEV_SAMP",
            "STDIN",
            "STDOUT",
            "STORAGE",
            "STRICT",
            "SUBMULTISET",
            "SUBSTRING",
            "SYMMETRIC",
            "SYSID",
            "SYSTEM",
            "SYSTEM_USER",
            "TABLE",
            "TABLESAMPLE",
            "TEMP",
            "TEMPLATE",
            "TEMPORARY",
            "THEN",
            "TIME",
            "TIMESTAMP",
            "TIMEZONE_HOUR",
            "TIMEZONE_MINUTE",
            "TO",
            "TOAST",
            "TRAILING",
            "TRANSACTION",
            "TRANSLATE",
            "TRANSLATION",
            "TREAT",
            "TRIGGER",
            "TRIM",
            "TRUE",
            "TRUNCATE",
            "TRUSTED",
            "TYPE",
            "UESCAPE",
            "UNENCRYPTED",
            "UNION",
            "UNIQUE",
            "UNKNOWN",
            "UNLISTEN",
            "UNNEST",
            "UNTIL",
            "UPDATE",
            "USAGE",
            "USER",
            "USING",
            "VACUUM",
            "VALID",
            "VALIDATOR",
            "VALUE",
            "VALUES",
            "VARCHAR",
            "VARYING",
            "VAR_POP",
            "VAR_SAMP",
            "VERBOSE",
            "VERSION",
            "VIEW",
            "VOLATILE",
            "WHEN",
            "WHENEVER",
            "WHERE",
            "WIDTH_BUCKET",
            "WINDOW",
            "WITH",
            "WITHIN",
            "WITHOUT",
            "WORK",
            "WRITE",
            "YEAR",
            "ZONE"
    });

	
	// Invalid characters for OLAP component names

	private static final String OLAP_INVALID_ID_CHARS = "'\"";
	
	/**
	 * No explicit language
	 */
	public static final int LANG_ID_UNSPECIFIED = 0; 

	/**
	 * SAS SQL PROC
	 */
	public static final int LANG_ID_SAS_SQL_PROC = 1; 
	
	/**
	 * SAS SQL SPDS
	 */
	public static final int LANG_ID_SAS_SQL_SPDS = 2; 
	
	/**
	 * SAS MDX
	 */
	public static final int LANG_ID_SAS_MDX = 3; 
	
	/**
	 * TSSQL
	 */
	public static final int LANG_ID_SAS_TSSQL = 4; 
	
    /**
     * Reserved words.
     * 
     * @return - array of reserved words for the specified context. Words are NOT 
     * uppercased. 
     * 
     */
	public static String[] getReservedWords(int languageID)
	{
		String[] values = null;
		
		// Only SPDS and TSSQL have reserved-word lists. Every other ID, including unknown ones,
		// gets an empty array. A fresh array is returned on each call.
		switch (languageID)
		{
			case LANG_ID_SAS_MDX:
				values = new String[0];
				break;
		
			case LANG_ID_SAS_SQL_PROC:
				values = new String[0];
				break;
				
			case LANG_ID_SAS_SQL_SPDS:
				values = _SDPS_SQL_RESERVED_WORDS.toArray(new String[0]);
				break;
				
			case LANG_ID_SAS_TSSQL:
				values = _TSSQL_SQL_RESERVED_WORDS.toArray(new String[0]);
				break;
				
			default:
				values = new String[0];
				break;
					
		}
		
		return values;
	}
	
	/**
	 * List of reserved librefs.
	 */
	private static final List<String> RESERVED_LIBREFS = Arrays.asList(new String[] {"SPDTEMP"});
	
	/**
	 * Check if provided string represents a reserved SAS libref
	 * @param libref - may be null 
	 * @return true if reserved, false if not reserved
	 */
	public static boolean isReservedLibref(@Nullable String libref)
	{
		String temp = null;
		if (libref != null)
		{
			// A null libref stays null, and contains returns false for it, so null is never
			// reserved.
			temp = libref.toUpperCase(); // prevent the reserved librefs check from failing due to case-sensitivity.
		}
		
		if (RESERVED_LIBREFS.contains(temp))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Check if identifier length is valid - length is 30 for MDX, 32 otherwise.
	 * @param identifier
	 * @return true if length is within limits
	 */
	public static boolean isValidIdentifierLength(String identifier, int languageID)
	{
		boolean valid = true;
		
		if (identifier == null)
        {
			valid = false;
        }
		else
		{
	        int len = identifier.length();
	        
	        switch (languageID)
	        {
	        	case LANG_ID_SAS_MDX:
	        		// MDX allows 1 to 30 characters, and every other language allows 1 to 32. An
	        		// empty identifier is never valid.
	        		valid = (len > 0 && len <= 30);
	        		break;
	        		
	        	case LANG_ID_SAS_SQL_PROC:
	        	case LANG_ID_SAS_SQL_SPDS:
	        	case LANG_ID_SAS_TSSQL:
	        		valid = (len > 0 && len <= 32);
	        		break;
	        		
	        	default:
	        		valid = (len > 0 && len <= 32);
	        		break;
	        		
	        }
	
		}
			
		return valid;		
	}

	/**
	 * Check if identifier is a pre-defined SAS identifier that 
	 * we allow users to type but is not allowed to be used as identifier 
	 * name (column, table, etc).
	 * For MDX, this method always returns false. 
	 * 
	 * @param identifier
	 * @param languageID
	 * @return true if identifier matches, false if it does not match 
	 */
	public static boolean isPredefinedIdentifier(String identifier, int languageID)
	{
		boolean isReserved = false;
		
		if (identifier !=  null)
		{
			switch (languageID)
			{
				case LANG_ID_SAS_MDX:
				break;
					
				default:	
					// The comparison is case-insensitive because the identifier is upper-cased and
					// matched against upper-case names, so _n_ is rejected like _N_.
					if (_SAS_PREDEFINED_IDENTIFIERS.contains(identifier.toUpperCase()))
					{
						isReserved = true;
					}
					break;
			}
		}
		return isReserved;
	}
	
	public static boolean isValidIdentifierText(String identifier, int languageID)
	{
		boolean valid = true;
		
		
		if (identifier == null)
        {
			valid = false;
        }
		else
		{
			switch (languageID)
			{
			case LANG_ID_SAS_MDX:
				
				char ch;
				
				for (int i = 0; i < identifier.length(); i++)
				{
					ch = identifier.charAt(i);
					
					// MDX names may not contain single or double quotes, ISO control characters or
					// whitespace. All other characters are accepted.
					if ((OLAP_INVALID_ID_CHARS.indexOf(ch) !=  -1) 
						 ||  Character.isISOControl(ch)
						 ||  Character.isWhitespace(ch))
					{
						valid = false;
						break;
					}
				}
				break;
				
			default:	
				// Only names that are not simple are inspected further. SPDS rejects them
				// outright, while other languages reject only control characters below 0x20,
				// except 0x00, 0x0E and 0x0F.
				boolean simpleIdentifierName = isSimpleIdentifierName(identifier);
				if (!simpleIdentifierName) {
					if (languageID == LANG_ID_SAS_SQL_SPDS) {
						valid = false;
						break;
					}

					for (int i = 0; i < identifier.length(); i++) {
						ch = identifier.charAt(i);

						if (ch < 0x20 && ch != 0x0e && ch != 0x0f && ch != 0x00) {
							valid = false;
							break;
						}
					}
				}
				break;
			}
		}

		return valid;
	}
	
	/**
	 * Determine if the identifier is what is called a "simple identifier name". 
	 * A simple identifier name is one that consists only of 
	 * <ul>
	 * <li> alphanumerics
     * <li> underscores
	 * <li> must not start with a digit
	 * </ul>   
     * @param identifier
	 * @return true if a simple identifier name, false if not 
	 */
	public static boolean isSimpleIdentifierName(String identifier) 
	{
		// The first character must be a word character that is not a digit, and the rest must be
		// word characters. For example, _a1 matches, while 1a and a-b do not. This is a full
		// match, so an empty string is false.
		boolean simpleIdentifierName = identifier.matches("[\\w&&\\D][\\w]*");
		
		return simpleIdentifierName;
	}
	
	/**
	 * Perform all identifier validation checks: length, pre-defined
	 * identifiers and identifier text.
	 * 
	 * @param identifier
	 * @param languageID
	 * @return true if valid, false if not valid  
	 */
	public static boolean isValidIdentifierName(String identifier, int languageID)
	{
		// The length check runs first, so a null identifier is rejected before the other checks.
		boolean valid = isValidIdentifierLength(identifier, languageID)
						&& ! isPredefinedIdentifier(identifier, languageID) 
						&& isValidIdentifierText(identifier, languageID);

		return valid;
	}
	
	private static final List<String> invalidTSSQLAggregateFunctions = Arrays.asList(new String[] { 
			"NMISS", "FREQ", "N", "CSS", "CV", "PRT", "RANGE", "STD", "STDERR", "SUMWGT", "T", "USS", "VAR" });
	
	private static final List<String> invalidTSSQLFunctions = Arrays.asList(new String[] { 
			"Time", "Contains", "NotContains", "LikeEscape", "NotLikeEscape", "IsMissing", "IsNotMissing",
			"Eqt", "Net", "Ltt", "Let", "Gtt", "Get", "DHMS", "DATEPART" });
	
	private static final List<FunctionNameID> invalidTSSQLAggregateFunctionNameIDs =
		Collections.unmodifiableList(Arrays.asList(
            new FunctionNameID[] { FunctionNameID.FREQ, FunctionNameID.FREQ_DISTINCT, FunctionNameID.N,
                    FunctionNameID.N_DISTINCT, FunctionNameID.NMISS, FunctionNameID.NMISS_DISTINCT,
                    FunctionNameID.COUNT_PLUS_NMISS, FunctionNameID.COUNT_PLUS_NMISS_DISTINCT, FunctionNameID.CV,
                    FunctionNameID.CV_DISTINCT, FunctionNameID.CSS, FunctionNameID.CSS_DISTINCT, FunctionNameID.PRT,
                    FunctionNameID.PRT_DISTINCT, FunctionNameID.RANGE, FunctionNameID.RANGE_DISTINCT,
                    FunctionNameID.STD, FunctionNameID.STDERR_DISTINCT, FunctionNameID.STDERR, FunctionNameID.T,
                    FunctionNameID.T_DISTINCT, FunctionNameID.USS, FunctionNameID.USS_DISTINCT, FunctionNameID.VAR,
                    FunctionNameID.VAR_DISTINCT }));

    private static final int NOT_CHARACTER = -1;
	
	static
	{
		for (Iterator<String> it = invalidTSSQLAggregateFunctions.iterator(); it.hasNext();) 
		{
			String s = it.next();
			s = s.toUpperCase();
		}
		
		for (Iterator<String> it = invalidTSSQLFunctions.iterator(); it.hasNext();) 
		{
			String s = it.next();
			s = s.toUpperCase();
		}
		
	}
	
	/**
	 * Walks the data item and everything it aggregates over, depth first on an explicit stack, and
	 * returns true as soon as one function or aggregate is found that is listed as unsupported for
	 * TSSQL. It returns false only after every reachable item and parse node has been checked.
	 * Expressions that fail to parse are logged at debug level and treated as containing nothing
	 * invalid.
	 */
	public static boolean isInvalidTSSQL(DataSelection dataSelection, DataItem dataItem) throws GenerationException
	{

		// Parse the expression for the dataItem
		// and look for any functions that are not currently supported by TSSQL.
		//
		// Approach:  put each node from the expression in a stack.
		//   Pop each node from the stack and check it, skipping to the next one
		//    if everything is o.k..  Returning immediately if there is a problem
		//   After checking the node, push all the children on to the stack.
		
		Stack<DataItem> diStack = new Stack<DataItem>();
		diStack.push(dataItem);
		
		while (diStack.size() > 0)
		{
			DataItem di = diStack.pop();
			
			// Aggregate and category usages are checked by their aggregation function;
			// other usages are checked by parsing their expression.
			
			DataItemActionType usage = di.getUsage();
			
			// Aggregate and category items are judged only by their aggregation function, and
			// their expression text is never parsed. All other usages, including a null usage, go
			// down the parsing branch.
			boolean isAggregate = ( usage != null ) ? (( usage == DataItemActionType.USAGE_AGGREGATE )
					|| ( usage == DataItemActionType.USAGE_CATEGORY )) : ( false );

			if ( isAggregate ) 
			{
				
				// If the function is one of 
				//   'N', 'NMISS', 'FREQ', 'STDERR', 'T', 'STD', 'VAR', 'PRT', 'RANGE'
				//   'USS', 'CSS', 'CV' then we don't support this request
				
				Function function = di.getAggregationType();
				
				FunctionNameID functionNameID = null;
				
				if ( function != null )
				{
					functionNameID = function.getFunctionNameID();
				}
				
				// A null function ID is not in the list, so an aggregate or category item with no
				// aggregation function passes this check.
				if ( invalidTSSQLAggregateFunctionNameIDs.contains (functionNameID) ) 
				{
					return (true);
				}
				else
				{
					// If the aggregate is one of
					//   INTERNAL_AGGREGATION or
					//   INTERNAL_AGGREGATION_ADDITIVE
					//  then we check the children for an invalid aggregate function name.
					if (FunctionNameID.INTERNAL_AGGREGATION.equals( functionNameID )
							|| FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE.equals( functionNameID ) )
					{
						// Only the internal aggregation functions have their leaf items examined.
						// Any other aggregate that is not in the invalid list ends the search for
						// this item here.
						List<DataItem> subItems = di.getLeafDataItems();
			
						// we must remove the dataItem we're currently using from the list so that
						// this data item isn't caught as a false positive.
						subItems.remove( di );
			
						// add contained items to stack for processing
						diStack.addAll(subItems);
					}
				}
			}
			else
			{				
				// now we're using the expression and looking for 
				// expressions within the expression which are an invalid function.

				boolean keepComments = false;
				boolean enableTuples = true;
				boolean enableSets = false;
				boolean enableObjRefs = false;
				
				String expressionText = null;
				ExpressionInterface expression = di.getExpression();

				if ( expression != null )
				{
					try 
					{
						expressionText = StringExpressionUtil.getInstance().getText(expression,
							ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, dataSelection);
						
						// Tuples are enabled while sets and object references are disabled. The
						// same flag values are echoed in the debug messages below, so a change
						// here should be made in both places.
						ParsedNode parent = ParserUtil.parsePredicate(expressionText, keepComments, enableTuples,
								enableSets, enableObjRefs);
						
						Stack<ParsedNode> nodeStack = new Stack<ParsedNode> ();
						
						if ( parent != null )
						{
							nodeStack.push(parent);
							
							while (nodeStack.size() > 0)
							{
								ParsedNode node = nodeStack.pop();
								
								// The children arrays pushed below may hold null entries, so they
								// are skipped here rather than dereferenced.
								if ( node == null ) 
								{
									continue;
								}
								
								int type = node.getType();
								
								// Node types not listed here are neither checked nor descended
								// into. Functions nested under such a node are therefore never
								// seen.
								switch ( type ) 
								{
									case 327682 :
									{
										// Process the children and 
										// go to next node on stack.
										
										nodeStack.addAll(Arrays.asList(node.getChildren()));
										continue;
									}
									
									case 327681 : 
									{										
										Object[] keywords = node.getKeywords();
										// The first keyword is taken as the function name and cast
										// to String. The match below is case sensitive against the
										// mixed-case names in invalidTSSQLFunctions.
										String functionName = (String) keywords[ 0 ];
										
										if ( invalidTSSQLFunctions.contains (functionName) )
										{
											return (true);
										}
										
										// keep checking for bad functions in this function's arguments.
										
										nodeStack.addAll(Arrays.asList(node.getChildren()));
										continue;
									}
									
									case 327690:
									case 327691:
									case 327692:
									{
										Object[] keywords = node.getKeywords();
										String functionName = (String) keywords[ 0 ];

										// If there are extra keywords, then we have the
										// REAL name.
										
										if (keywords.length > 1)
										{
											// The second keyword, if present, 
											// is an aggregate definition
											
											AggregateDefinition aggregateDefinition = (AggregateDefinition) keywords[ 1 ];
											
											if (aggregateDefinition != null)
											{
											// See if there is a better function name to use when checking for a match

												functionName = aggregateDefinition.getFunctionKeyword();
											}
										}
										
										// The comparison is case sensitive against the upper-case
										// names in invalidTSSQLAggregateFunctions.
										if ( invalidTSSQLAggregateFunctions.contains (functionName) )
										{
											return (true);
										}
										
										// keep checking for bad functions in this function's arguments.
										nodeStack.addAll(Arrays.asList(node.getChildren()));
										continue;
									}
								}
							}
						}
					}
					catch (MetadataException e)
					{
						throw new GenerationException(e, null);
					}
					catch (TokenError e)
					{
						if (_logger.isDebugEnabled())
						{
							_logger.debug("TokenError: " + e.getMessage() + "\n"
									+ " Parsing Options = {" + "Perserve Comments: "
									+ (keepComments ? "enabled" : "disabled") + ", Tuples Syntax: "
									+ (enableTuples ? "enabled" : "disabled") + ", Sets Syntax "
									+ (enableSets ? "enabled" : "disabled") + ", Object References: "
									+ (enableObjRefs ? "enabled" : "disabled") + "}" + "\n" +
									"*** COULD NOT PARSE [" + expressionText + "]", e);
						}
					}
					catch (ParseError e)
					{
						if (_logger.isDebugEnabled())
						{
							_logger.debug("ParseError: " + e.getMessage() + "\n"
									+ " Parsing Options = {" + "Perserve Comments: "
									+ (keepComments ? "enabled" : "disabled") + ", Tuples Syntax: "
									+ (enableTuples ? "enabled" : "disabled") + ", Sets Syntax "
									+ (enableSets ? "enabled" : "disabled") + ", Object References: "
									+ (enableObjRefs ? "enabled" : "disabled") + "}" + "\n" +
									"*** COULD NOT PARSE [" + expressionText + "]", e);
						}
					} 
				}
			}
		}	
	
		/*
		 * No invalid function was found, so this is not an invalid expression.
		 */
			
		return (false);
	}

	/**
	 * Checks the engine of the sasLibrary to see if it's SASSPDS
	 *
	 * @param sasLibrary
	 *
	 * @return true if it is SPDS
	 */
	public static boolean isSPDS(SASLibrary sasLibrary) throws MetadataException {
        boolean isSPDS = false;
        // Unresolved and preassigned libraries always report false. The engine name is compared
        // case-insensitively, so for example "sasspds" also counts as SPDS.
        if ( ( sasLibrary.isUnresolved() == false ) && ( sasLibrary.isPreassigned() == false ) )
        {
            String engineName = sasLibrary.getEngine().toUpperCase();
            if (engineName.equals("SASSPDS"))
            {
                isSPDS = true;
            }
        }
        return isSPDS;
    }

	/**
	 * Checks the engines of the qualified columns to see if they are SPDS
	 *   qualified columns. If so, reports true.
	 *
	 * @param expression the expression to search for an SPDS table
	 * @return whether a qualified column using an SPDS engine lib was found
	 * @throws MetadataException 
	 */
	public static boolean isSPDS(ExpressionInterface expression) throws MetadataException {
		
		boolean isSPDS = false;
		// The search collects qualified columns nested anywhere in the expression. It is limited
		// to a depth of 65535 levels.
		List qcolumns = expression.getResources(QualifiedColumn.class, 65535);
		// If the expression is itself a qualified column, it is added as well, so a bare column
		// reference is also checked. This adds to the list that getResources returned.
		if (expression instanceof QualifiedColumn) {
			qcolumns.add(expression);
		}
		
		Iterator iter = qcolumns.iterator();
		while (iter.hasNext()) { // for any qcolumn
			QualifiedColumn qcolumn = (QualifiedColumn) iter.next();
			// Unresolved columns, columns without a data source, and schemas that are not SAS
			// libraries are skipped rather than failing the check.
			if (qcolumn.isUnresolved())
				continue;
			DataSourceTable dstable = qcolumn.getDataSource();
			if (dstable == null)
				continue;
			AccessPathToRelationalData path = dstable.getAccessPath();
			RelationalSchema accessingSchema = path.getRelationalSchema();
			
			if (!(accessingSchema instanceof SASLibrary)) {
				continue;
			}

			
			SASLibrary sasLibrary = (SASLibrary) accessingSchema;
			if ( isSPDS(sasLibrary) )
            {
                isSPDS = true;
                break;
            }
		}
		
		return isSPDS;
	}
	
	/**
	 * Returns whether or not OptPath is using TSSQL.
	 * This is controlled by a VM argument.  
	 * "SASQueryServices.useTSSQL".
	 * 
	 * By default, TSSQL is NOT used.
	 * To use TSSQL, add to the VM
	 * "-DSASQueryServices.useTSSQL=TRUE"
	 * 
	 * @return - true if use TSSQL, false if not.
	 */
	public static boolean useTSSQL() {
	    
	    boolean useTSSQL = Boolean.getBoolean("SASQueryServices.useTSSQL");
		
		return useTSSQL;
	}

	/**
	 * Should a table or column be escaped when it is used as a column name.
	 */
	public static boolean columnNeedsEscaping(String identifier,
			int langID) {
		boolean needsEscaping = false;
		
		if (identifier != null) {
			// For SPDS only reserved words need escaping. TSSQL also escapes any name that is not
			// an ASCII letter or underscore followed by ASCII letters, digits or underscores.
			// Other languages escape anything that is not a simple identifier name.
			switch (langID) {
			case LANG_ID_SAS_SQL_SPDS:
				String[] reservedWords = getReservedWords(langID);
				for (int i = 0; i < reservedWords.length; i++) {
					if (identifier.equalsIgnoreCase(reservedWords[i])) {
						needsEscaping = true;
						break;
					}
				}
				break; 
			case LANG_ID_SAS_TSSQL :
				reservedWords = getReservedWords(langID);
				for (int i = 0; i < reservedWords.length; i++) {
					if (identifier.equalsIgnoreCase(reservedWords[i])) {
						needsEscaping = true;
						break;
					}
				}
				if (!needsEscaping) {
					// not a reserved word, so check for invalid characters
					needsEscaping = !identifier.matches("[_A-Za-z][A-Za-z0-9_]*");
				}
				break;
			default :
				// Here \w has its default, ASCII-only meaning in Java. Non-ASCII letters therefore
				// cause escaping.
				needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*");
			}
		}
		return needsEscaping;
	}

	
	/**
	 * Should a table be escaped when it is used as a table name or subselect alias.
	 * @param identifier - table name or subselect alias to check for escaping 
	 * @param langID - the query language
	 * @return true if the identifier needs to be escaped
	 */
	public static boolean tableNeedsEscaping(String identifier,
			int langID) {
		boolean needsEscaping = false;

		if (identifier != null) {
			// These are the same rules as for columnNeedsEscaping. A null identifier never needs
			// escaping.
			switch (langID) {
			case LANG_ID_SAS_SQL_SPDS:
				String[] reservedWords = getReservedWords(langID);
				for (int i = 0; i < reservedWords.length; i++) {
					if (identifier.equalsIgnoreCase(reservedWords[i])) {
						needsEscaping = true;
						break;
					}
				}
				break;

			case LANG_ID_SAS_TSSQL:
				reservedWords = getReservedWords(langID);
				for (int i = 0; i < reservedWords.length; i++) {
					if (identifier.equalsIgnoreCase(reservedWords[i])) {
						needsEscaping = true;
						break;
					}
				}
				if (!needsEscaping) {
					// not a reserved word, so check for invalid characters
					needsEscaping = !identifier.matches("[_A-Za-z][A-Za-z0-9_]*");
				}
				break;

			default:
				needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*");
			}
		}
		return needsEscaping;
	}

	
	/**
	 * Generates an escaped identifier name. Use this method when you know that 
	 * the identifier name needs to be escaped, e.g. after checking
	 * {@link #tableNeedsEscaping(String, int)} or {@link #columnNeedsEscaping(String, int)}.
	 * Escaping a simple identifier is not necessary.
	 */
	public static String generateEscapedIdentifier(String identifier, int langID)
	{
		StringBuffer result = new StringBuffer();
		
		// SPDS escapes by prefixing a backslash. It does not quote, so no embedded characters are
		// doubled.
		if (langID == LANG_ID_SAS_SQL_SPDS) {
			// In SPDS the '\' character causes the very next char to be escaped and thus treated as part of the identifier.
			result.append('\\').append(identifier);
		}
		else {
			String identifierQuoteStart = null;
			String identifierQuoteEnd = null;
			if (langID == LANG_ID_SAS_TSSQL) {
				identifierQuoteStart = "\"";
				identifierQuoteEnd  = "\"";
			}
			else {
				identifierQuoteStart = "'";
				identifierQuoteEnd = "'n";
			}
			
			// Double the quote characters embedded in the identifier.
			String escaped = identifier.replaceAll(identifierQuoteStart, identifierQuoteStart + identifierQuoteStart);
			result.append(identifierQuoteStart).append(escaped).append(identifierQuoteEnd);
		}
		
		return result.toString();
	}
	
    /**
     * Determines if the dataItem's format (if it has one) is compatible
     * with the given dataItem's expression type. 
     * 
     * @param item
     * @return true if the format is compatible with the dataItem's expression type,
     *         false otherwise.
     */

	public static boolean isFormatCompatibleWithType(DataItem item) {

		boolean isFormatCompatible = true;
		
		String format = item.getFormat();

		ExpressionInterface expression;
		DataItemActionType usage;
	    Function aggregationFunction;
	    
        try
        {
			expression = item.getExpression();
			usage = item.getUsage();
		    aggregationFunction = item.getAggregationType();
		} catch (MetadataUnresolvedException e)
        {
		    // If the item cannot be resolved, the format is kept rather than dropped.
		    return isFormatCompatible;
		}

        boolean valid = DataItemImpl.isValidFormatForType(format, expression, usage, aggregationFunction);
		
        if ( ! valid )
		{
			isFormatCompatible = false; // invalid format data item type so dont want format to be rendered
			if (_logger.isDebugEnabled())
			{
				_logger
						.debug("The data item's (" + item.getLabel()
								+ ") expression type is incompatible with the given format.  No format will be provided in the query.");
			}
		}
        else if ( item instanceof DataItemReference )
        {
            DataItemReference dir = (DataItemReference)item;

            boolean typeChanged = isTypeChanged( dir );

            // A reference is rejected only when its aggregation was modified and the new type no
            // longer matches its format.
            if ( (dir.isAggregationTypeModified()) && typeChanged == true )
            {
                isFormatCompatible = false;
                if (_logger.isDebugEnabled())
                {
                    _logger
                    .debug("The data item reference's (" + dir.getLabel()
                            + ") expression type is incompatible with the given format.  No format will be provided in the query.");
                }
            }
        }
        
		return isFormatCompatible;
	}

	/**
     * Determines if the type of the given DataItemReference is different than 
     * the type of the item it references via the differences in the aggregate 
     * function and data item action types.
     * Returns false if it can't determine whether or not the format is compatible.
     * 
     * @param di
     *            data item to check
     * @return true if the type changed and the format does not match the new type.
     */
    public static boolean isTypeChanged( DataItem di )
    {
        boolean typeChanged = false;

        try
        {
            
            DataItemActionType oldUsage = getParentUsage( di );
            Function oldAggFunction = getParentFunction( di );
            
            DataItemActionType newUsage = di.getUsage();
            ExpressionInterface expression = di.getExpression();
            Function newAggFunction = di.getAggregationType();
            
            // Check aggregation function and usage for changes
            boolean isCheckNeeded = false;
            // A change of usage matters only when aggregation is involved on one side. A change of
            // aggregate matters only when it moves between count-based and non-count-based
            // functions.
            if (oldUsage != newUsage
                    && (oldUsage == DataItemActionType.USAGE_AGGREGATE
                            || newUsage == DataItemActionType.USAGE_AGGREGATE))
            {
                isCheckNeeded = true;
            }
            if (oldUsage == DataItemActionType.USAGE_AGGREGATE
                    && newUsage == DataItemActionType.USAGE_AGGREGATE
                    && isCountBased(oldAggFunction) != isCountBased(newAggFunction))
            {
                isCheckNeeded = true;
            }
            
            // Check format compatibility with new aggregation function 
            if (isCheckNeeded == true)
            {
                int oldType = getExpressionTypeFactoringInAggregation(expression,
                        oldUsage, oldAggFunction);

                int newType = getExpressionTypeFactoringInAggregation(expression,
                        newUsage, newAggFunction);

                // The format is re-checked only when the computed type actually changes. Any
                // failure to resolve or to read the format leaves the result false.
                if ( oldType != newType )
                {
                    boolean isFormatConsistent = isFormatTypeEqExprType( di, newType );
                    if ( !isFormatConsistent )
                        typeChanged = true;
                }
            }
        }
        catch (MetadataUnresolvedException e)
        {
            if (_logger.isDebugEnabled())
            {
               String msg =
                   "Cannot determine whether the format [" + di.getFormat() +
                   "] is compatible with the expression.  " + e.getLocalizedMessage();
               _logger.debug( msg, e );
            }
        }
        catch (SASFormatException e)
        {
            if (_logger.isDebugEnabled())
            {
                String msg =
                    "Cannot determine whether the format [" + di.getFormat() +
                    "] is compatible with the expression.   " + e.getLocalizedMessage();
                _logger.debug( msg, e );
             }
        }


        return typeChanged;

    }
    
    
    /**
     * check if the measure type and detail type are different  
     * @param di
     *           dataitem to check
     * @return
     *          true if the measure type and detail type with different type
     */
    public static boolean isMeasureAndDetailTypeSame(DataItem di)
    {
        boolean typeChanged = false;
        
        // If the item cannot be resolved, false is returned. Otherwise the result compares the
        // type under its own aggregation with the type as a detail item.
        int measureType = 0;
        int detailType = 0;
        
        try
        {
            
            DataItemActionType measureUsage = DataItemActionType.USAGE_AGGREGATE;
            Function measureAggFunction = di.getAggregationType();
            ExpressionInterface expression = di.getExpression();  
            Function nullAggFunction = null;      
            DataItemActionType detailUsage = DataItemActionType.USAGE_DETAIL;
            
            measureType = getExpressionTypeFactoringInAggregation(expression,
                    measureUsage, measureAggFunction);
            detailType = getExpressionTypeFactoringInAggregation(expression,
                    detailUsage, nullAggFunction);
            
        }
        catch (MetadataUnresolvedException e)
        {
            return typeChanged;
        }
        
        if (measureType != detailType)
        {
            typeChanged = true;
        }
        
        return typeChanged;
    }
    
    
    
    
    /**
     * Determines if the given function is count based, i.e. has count as its category.
     * 
     * @param function
     * @return true a given function is count based, false otherwise
     */
    private static boolean isCountBased(Function function) {
        boolean isCountBased = false;
        if( function != null ){
        Category category = function.getCategory();
            isCountBased = (category == Category.CAT_COUNTING_AGGREGATE);
        }
        return isCountBased;
    }
	
	private static boolean isFormatTypeEqExprType(DataItem di, int newType)
        throws SASFormatException
    {
        boolean isFormatEqual = false;

        String sasFormatText = di.getFormat();
        
        // A null or empty format is consistent with any type.
        if ( sasFormatText != null && !sasFormatText.equals("")  )
        {
            SASFormatAttributes formatAttrs =
                SASFormatDescriptionUtil.getFormatAttributes( sasFormatText );

            SASFormatCategory formatCategory = null;

            if ( formatAttrs != null )
            {
                formatCategory = formatAttrs.getType();
            }

            int formatType = getFormatType( sasFormatText, formatAttrs, formatCategory );

            
            if ( newType == formatType )
                isFormatEqual = true;
            
        }
        else
        {
            isFormatEqual = true;
        }
        
        return isFormatEqual;
    }

    // Expression types: -1 unknown, 2 measure, 3 character, 4 date, 5 time, 6 datetime
    private static int getFormatType(String format, SASFormatAttributes attrs, SASFormatCategory formatCategory)
    {
        int returnValue = -1;

        if (attrs != null && formatCategory != null)
        {
            if ( formatCategory.equals(SASFormatCategory.CHARACTER_CATEGORY) )
            {
                returnValue = 3;
            }
            else if ( formatCategory.equals(SASFormatCategory.CURRENCY_CONVERSION_CATEGORY) )
            {
                returnValue = 2;
            }
            else if ( formatCategory.equals(SASFormatCategory.USER_DEFINED_CATEGORY) )
            {
                // A user-defined format counts as character only when it starts with "$".
                // Otherwise its type is unknown, which never equals a computed expression type.
                if ( format.startsWith("$") )
                    returnValue = 3; // return the type of the expression
                else 
                    returnValue = -1;
            }
            else if ( formatCategory.equals(SASFormatCategory.NUMERIC_CATEGORY) )
            {
                returnValue = 2;
            }
            else if ( formatCategory.equals(SASFormatCategory.DATE_TIME_CATEGORY) )
            {
                // The base name decides between date, time and datetime, and anything that is
                // neither date nor time is treated as datetime.
                String baseFormatName = attrs.getBaseFormatName();
                SASFormatDescription formatDescription = SASFormatDescriptionUtil.getFormatDescription(baseFormatName);
                
                if ( formatDescription.isDate() )
                {
                    returnValue = 4; 
                }
                else if ( formatDescription.isTime() )
                {
                    returnValue = 5;  
                }
                else
                {
                    returnValue = 6;   
                }
            }
             
        }
        else
        {
            // Without attributes, only the "$" prefix is used, so "$CHAR8." gives 3 and "DATE9."
            // gives -1.
            if (format.startsWith("$"))
                returnValue = 3;
            else 
                returnValue = -1;
        }

        return returnValue;
    }
    
    private static Function getParentFunction( DataItem di )
    {
        Function parentAggFunction = di.getAggregationType();
        DataItem parentItem = di;
        // This walks down the reference chain and stops at the first base item whose function
        // differs. If none differs, the item's own function is returned.
        while ( parentItem instanceof DataItemReference )
        {
            DataItemReference dir = (DataItemReference)parentItem;
            parentItem = dir.getBaseDataItem();
            Function aggFunctForItemInChain = parentItem.getAggregationType();
            if ( parentAggFunction != aggFunctForItemInChain )
            {
                parentAggFunction = aggFunctForItemInChain;
                break;
            }
        }
        return parentAggFunction;
    }
    
    private static DataItemActionType getParentUsage( DataItem di )
    {
        DataItemActionType parentUsage = di.getUsage();
        DataItem parentItem = di;
        // This is the same walk as getParentFunction, but it compares usages.
        while ( parentItem instanceof DataItemReference )
        {
            DataItemReference dir = (DataItemReference)parentItem;
            parentItem = dir.getBaseDataItem();
            DataItemActionType usageForItemInChain = parentItem.getUsage();
            if ( parentUsage != usageForItemInChain )
            {
                parentUsage = usageForItemInChain;
                break;
            }
        }
        return parentUsage;
    }
	
	/**
     * Determines if the dataItem has a format 
	 * 
	 * @param format
     *        the format to check
     *        
     * @return true if the given format is not null and not empty
	 */
	private static boolean hasAFormatString(String format) {
		boolean hasFormat = false;
		// A format made only of blanks counts as no format.
		if ( format != null && ! format.trim().equals("") )
			hasFormat = true;
		return hasFormat;
	}

	public static boolean isFormatTransforming(DataItem item) {
		String format = item.getFormat();
		ExpressionInterface expression = item.getExpression();
        int unformattedType = item.getExpressionTypeIgnoringFormattingForced();
		boolean isTransforming = isFormatTransforming(format, expression, unformattedType);
		return isTransforming;
	}

	public static boolean isFormatTransforming(String format,
			ExpressionInterface expression, int unformattedType) {
		// Only character expressions, type 3, are tested further. Every other type always counts
		// as transforming.
		boolean isTransforming = true;
		
		if ( format == null )
			format = "";
		
		// 3 is the character expression type
		if (unformattedType == 3 )
		{
			isTransforming = isCharacterFormatTransforming(isTransforming, format, expression);
		}

		return isTransforming;
	}

    public static boolean isCharacterFormatTransforming(boolean isTransforming, String format,
            ExpressionInterface expression)
    {
        format = format.toUpperCase();

        // A missing format, "$." or "$CHAR." leaves character data unchanged.
        if ( format.trim().length() == 0 || format.equals("$.") || format.equals("$CHAR.") )
        {
            isTransforming = false;
        }
        else if ( expression instanceof Column &&
                (Pattern.matches("\\$\\d+.", format) ||
                  Pattern.matches("\\$CHAR\\d+.", format)) )
            // check to see if it matches a format of the form $xx. so that
            // the format width can be compared with the column length
        {
            int length = 0;
            try
            {
                // A format could be in two forms:
                // 1. $200.
                // 2. $CHAR200.
                if ( format.indexOf("$CHAR") == 0 )
                {
                    // For example, "$CHAR200." gives 200 and "$200." also gives 200, after the
                    // prefix and the final character are removed.
                    length = Integer.parseInt( format.substring(5, format.length()-1) );
                }
                else
                {
                    length = Integer.parseInt( format.substring(1, format.length()-1) );
                }

                // check if the given column's length is not greater than the format width.
                Column column = ( Column )expression;
                // The larger of the DBMS and SAS lengths is used. For example, with a column of
                // length 150, "$200." is not transforming, but "$100." is.
                int columnLength = Math.max( column.getDbmsLength(),column.getSasLength());
                if( length == columnLength || length > columnLength )
                {
                    isTransforming = false;
                }
                
            } catch (NumberFormatException nfe)
            {
                _logger.error( "The format could not be parsed properly. ",nfe );
            }
            catch ( MetadataException me)
            {
                _logger.error("Exception while getting the DBMS length of the dataitem. ",me);
            }
        }
        return isTransforming;
    }

	/**
	 * Gets the format that should be used in the output SQL.
	 * 
	 * @param item
	 *            dataitem
	 * 
	 * @return the format to be used
	 * 
	 */
	public static String getSqlOutputFormat(DataItem item) throws GenerationException {

		String format = item.getFormat();
		
		ExpressionInterface expression = item.getExpression();
		DataItemActionType usage = item.getUsage();
		Function aggregationFunction = item.getAggregationType();
		
		boolean hasFormat = ( format != null ) && ! format.trim().equals("");
		boolean valid = hasFormat
				&& DataItemImpl.isValidFormatForType(format, expression, usage,
						aggregationFunction);

		if (!valid)
        {
			// No usable format, so pick a default format for the expression type

			int type = item.getExpressionTypeIgnoringFormattingForced();

			// A fallback is chosen by type: 4 gives DATE., 5 gives TIME., 6 gives DATETIME. and 2 gives BEST.
			// Character, unknown and all other types get "$.".
			switch (type)
            {
                case 4:
					format = "DATE.";
					break;

				case 5:
					format = "TIME.";
					break;

				case 6:
					format = "DATETIME.";
					break;

				case 2:
					format = "BEST.";
					break;

				case 3:
				case 0:
				default:
					format = "$.";
					break;
			}
		}

		return format;

	}

	/**
	 * Gets the format to be used when the dataitem specifies sorting direction.
	 * The valid format is returned only when the type of the given data item is
	 * character and the format might potentially change the data value and the format
	 * is valid for sorting. 
	 * 
	 * @param item
	 * @return a valid format to be used by SAS for sorting that item or null if
	 * 			the format is not valid/not applicable.
	 * @throws GenerationException
	 */
	public static String getSortFormat(DataItem item) throws GenerationException {
		String sortFormat = null;

		DataItemActionType sort = item.getSortDirection();

		boolean hasSortDirection = sort == DataItemActionType.SORT_ASCENDING
				|| sort == DataItemActionType.SORT_DESCENDING;
		
		if (hasSortDirection) {
			String format = item.getFormat();
			boolean hasFormat = ( format != null ) && ! format.trim().equals("");
			if (hasFormat) {
				ExpressionInterface expression = item.getExpression();
				DataItemActionType usage = item.getUsage();
				Function aggregationFunction = item.getAggregationType();
				boolean valid = DataItemImpl.isValidFormatForType(format, expression, usage,
						aggregationFunction);
				if (valid) {
					// Only character expressions with a valid, transforming format return a sort
					// format. All other cases return null.
					boolean isCharacter = item.getExpression().getExpressionType() == 3;
					if (isCharacter) {
						int expressionTypeIgnoringFormattingForced = item.getExpressionTypeIgnoringFormattingForced();
						boolean isTransforming = isFormatTransforming(format,
								expression, expressionTypeIgnoringFormattingForced);
						if (isTransforming) {
							sortFormat = format;
						}
					}
				}
			}
		}

		return sortFormat;
	}

	/**
	 * 
	 * Generate SQL code for a Dataitem if there is an analysis function or any kind of function
	 * 
	 * @param item
	 *            Dataitem object
	 * @param sql
	 *            sql code
	 * 
	 * @return String sql 
	 * @throws GenerationException
	 */
	public static String generateAnalysisFunction(DataItem item, String sql) throws GenerationException {
		String returnString = sql;

		if (_logger.isDebugEnabled()) {
			_logger.debug("generateAnalysisFunction: item=" + item);
		}

		Function function = getAnalysisFunction(item);

		if (function != null) {
			Object[] insertText = { sql };
			// The one-argument template receives the SQL as {0}.
			String syntaxTemplate = function.getSyntaxTemplateFor(1);
			returnString = MessageFormat.format(syntaxTemplate, insertText);
		}

		return returnString;
	}
	
	/**
	 * Return the analysis function if it exists otherwise return null
	 */
	public static Function getAnalysisFunction(DataItem item) {

		Function returnValue = null;
		
		DataItemActionType usage = item.getUsage();
		Function function = item.getAggregationType();

		// The aggregation function counts only when usage is aggregate. Categories with a function
		// return null here.
		if (usage == DataItemActionType.USAGE_AGGREGATE && function != null) {
			returnValue = function;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("returnAnalysisFunction: usage=" + usage);
			_logger.debug("returnAnalysisFunction: function=" + function);
		}
		return returnValue;
	}

	public static boolean useFormattedValueForReference(DataItem item) {
		boolean formattingForced = item.isFormattingForced();
		boolean formatTransforming = isFormatTransforming(item);
		return formattingForced && formatTransforming;
	}

    public static Locale getEffectiveComputationalLocale(BusinessQuery businessQuery,
            OverrideLocaleInterface computationalLocaleObject)
        {
            Locale overrideLocale = computationalLocaleObject.getComputationalLocale();
            Locale effectiveComputationalLocale = getEffectiveComputationLocale(businessQuery, overrideLocale);
            return effectiveComputationalLocale;
        }
	
	private static Locale getEffectiveComputationLocale(BusinessQuery businessQuery, Locale overrideLocale)
    {
        // If we didn't override the locale using the computational locale, go with the model default
        if (overrideLocale ==  null) 
        {
            BusinessModel model = null;

            if (businessQuery instanceof BusinessModel) {
                   model = (BusinessModel)businessQuery;
                                  } 
                   else {
                              model = businessQuery.getBusinessModel();
            }
            // guard against a null model
            if (model != null) {
                overrideLocale = model.getComputationalLocale();
            }
        }
        return overrideLocale;
    }


	/**
     * Determines whether proc does group formatting for the given data item
     * 
     * @param item
     * @return
     * @throws GenerationException
     */
	public static boolean useFormattedValueForGrouping(DataItem item)
		throws GenerationException
	{
		boolean useFormattedValueForGrouping;
	    
	    DataItemActionType usage = item.getUsage();
	    boolean isGroupBy = (usage == DataItemActionType.USAGE_CATEGORY);
        if ( !isGroupBy )
        {
             useFormattedValueForGrouping = false;
        }
        else
        {
            useFormattedValueForGrouping = _isGroupFormatted(item);
        }
        
        return useFormattedValueForGrouping;
	}
	
    /**
     * Indicates what the default is for performing group formatting on the
     * given data item
     * 
     * @param item
     * @return
     */
    public static boolean useFormattedValueForGroupingDefault(DataItem item)
        
    {
        boolean useFormattedValueForGrouping;
        
        DataItemActionType usage = item.getUsage();
        boolean isGroupBy = (usage == DataItemActionType.USAGE_CATEGORY);
        if ( !isGroupBy )
        {
             useFormattedValueForGrouping = false;
        }
        else
        {
            useFormattedValueForGrouping = _isDefaultGroupFormatted(item);
        }
        
        return useFormattedValueForGrouping;
    }

    /**
     * Figures out (using the value of property GROUP_FORMATTING if it can, otherwise
     * checking to see if the format is transforming and if so, whether or not the
     * formatted values need forcing) whether or not groups should be organized
     * by formatted value.
     * 
     * @param item
     * @return
     * @throws GenerationException
     */
    private static boolean _isGroupFormatted(DataItem item)
        throws GenerationException
    {
        DataItemActionType groupFormatting;
        try
        {
            groupFormatting = item.getGroupFormatting();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(null, e);
        }
        
        boolean useFormattedValueForGrouping;
        // An explicit group-formatting property wins. Only an unset or other value falls back to
        // the default rule.
        if (groupFormatting == DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES)
        {
            useFormattedValueForGrouping = true;
        }
        else if (groupFormatting == DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES)
        {
            useFormattedValueForGrouping = false;
        }
        else
        {
            // No property was set on the data item, so check to see if the format
            // is transforming, and if so, whether or not formatted values need forcing
            useFormattedValueForGrouping = _isDefaultGroupFormatted(item);
        }
        return useFormattedValueForGrouping;
    }

    /**
     * Whether the default behavior for group formatting of a given data item is to use formatted values.
     * Group formatting will be default if the format is transforming and format forcing is on. 
     * 
     * @param item
     * @return
     */
    private static boolean _isDefaultGroupFormatted(DataItem item)
    {
        boolean useFormattedValueForGrouping;
        
        boolean formatTransformsData = GenerationUtil.isFormatTransforming(item);
        if (!formatTransformsData)
        {
            useFormattedValueForGrouping = false;
        }
        else
        {
            // Grouping is by formatted value only when the format transforms the data and
            // formatting is forced.
            if (item.isFormattingForced())
            {
                useFormattedValueForGrouping = true;
            }
            else
            {
                useFormattedValueForGrouping = false;
            }
        }
        return useFormattedValueForGrouping;
    }
    
    
    /**
     * Determines whether proc does sort formatting for the given data item
     * 
     * @param item
     * @return
     * @throws GenerationException
     */
    public static boolean useFormattedValueForSorting(DataItem item)
        throws GenerationException
    {
    	boolean useFormattedValueForSorting = _isSortFormatted(item);
        return useFormattedValueForSorting;
    }
    
    /**
     * Indicates what the default is for performing sort formatting on the
     * given data item
     * 
     * @param item
     * @return
     */
    public static boolean useFormattedValueForSortingDefault(DataItem item)
    {
        boolean useFormattedValueForSorting;
        
        DataItemActionType sort = item.getSortDirection();
        boolean hasSortDirection = ( sort != null && sort != DataItemActionType.SORT_NONE );
        if ( !hasSortDirection )
        {
            useFormattedValueForSorting = false;
        }
        else
        {
            useFormattedValueForSorting = _isDefaultSortFormatted(item);
        }
        
        return useFormattedValueForSorting;
    }

    /**
     * Figures out (using the value of property SORT_FORMATTING if it can, otherwise
     * checking to see if the format is transforming and if so, whether or not the
     * formatted values need forcing) whether or not sorting should be done using
     * formatted values
     * 
     * @param item
     * @return
     * @throws GenerationException
     */
    private static boolean _isSortFormatted(DataItem item)
        throws GenerationException
    {
        DataItemActionType sortFormatting;
        try
        {
            sortFormatting = item.getSortFormatting();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(null, e);
        }
        
        boolean useFormattedValueForSorting;
        // An explicit sort-formatting property wins. Only an unset or other value falls back to
        // the default rule.
        if (sortFormatting == DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES)
        {
            useFormattedValueForSorting = true;
        }
        else if (sortFormatting == DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES)
        {
            useFormattedValueForSorting = false;
        }
        else
        {
            // No property was set on the data item, so check to see if the format
            // is transforming, and if so, whether or not formatted values need forcing
            useFormattedValueForSorting = _isDefaultSortFormatted(item);
        }
        return useFormattedValueForSorting;
    }

    /**
     * Whether the default behavior for sort formatting of a given data item is to use formatted values.
     * Requires a transforming format. With format forcing on, aggregates and non-category items
     * are sorted by formatted values, categories only when not of a numeric, date, time or datetime type.
     * With format forcing off, only character items are sorted by formatted values.
     * 
     * @param item
     * @return
     */
    private static boolean _isDefaultSortFormatted(DataItem item)
    {
    	boolean useFormattedValueForSorting;
        boolean formatTransformsData = GenerationUtil.isFormatTransforming(item);
        if (!formatTransformsData)
        {
            useFormattedValueForSorting = false;
        }
        else
        {
            int typeWithoutFF = item.getExpressionTypeIgnoringFormattingForced();
            
            if ( item.isFormattingForced() )
            {
            	if ( item.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                {
                	useFormattedValueForSorting = true;
                }
                else if ( item.getUsage() == DataItemActionType.USAGE_CATEGORY )
                {
                    // Forced-format categories of numeric, date, time or datetime type sort by raw
                    // value. Character and other types sort by formatted value.
                    switch ( typeWithoutFF )
                    {
                        case 4:      //  DATE:
                        case 5:      //  TIME:
                        case 6:      //  DATETIME:
                        case 2:      //  MEASURE (numeric):
                            useFormattedValueForSorting = false;
                            break;
                        default:
                			useFormattedValueForSorting = true;
                            break;
                    }
                } 
    			else
    			{
    				useFormattedValueForSorting = true;
    			}
            }
            else
            {
                // Without forced formatting, only character items, type 3, sort by formatted
                // value.
                if ( typeWithoutFF == 3 )
                {
                    useFormattedValueForSorting = true;
                }
                else
                {
                    useFormattedValueForSorting = false;
                }
            }
        }
        return useFormattedValueForSorting;
    }

    /**
	 * whether or not to use the formatted value in the select; always false.
	 * 
	 * @param item
	 *            DataItem to check
	 * 
	 * @return false
	 * 
	 */
	public static boolean useFormattedValueForSelect(DataItem item)
		throws GenerationException
	{
		return false;
	}
	
    /**
     * whether or not the output of the data item is formatted
     * 
     * @param query
     *      BusinessQuery that contains the selected item
     * @param selectedItem
     *      SelectedItem which will be checked
     * 
     * @return true if the given data item is formatted. 
     * 
     */
    public static boolean isOutputDataFormatted(BusinessQuery query, SelectedItem selectedItem, boolean isChildQuery)
    {
        DataItem dataItem = selectedItem.getItem();
        int formatType = selectedItem.getFormatType();
        return isOutputDataFormatted(query, dataItem, formatType, isChildQuery); 
    }
    
    /**
     * Determines whether or not the output of any query that allows you to set format is formatted.
     * 
     * @param query  dataItem belongs to this query
     * @param dataItem DataItem which will be checked
     * @param formatType value of the selected item
     *      
     * @return true if output data is formatted; false otherwise.
     */
    public static boolean isOutputDataFormatted(BusinessQuery query, DataItem dataItem, int formatType, boolean isChildQuery)
    {
        boolean formatOutput;
        
        boolean dataItemIsFormatted = useFormattedValueForReference(dataItem);
        if (dataItemIsFormatted)
        {
            // Forced-format categories of numeric-like type are the only case where the query and
            // selection settings can still turn formatting off.
            boolean isFFCategory = dataItem.isFormattingForced() 
                && (dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY);
            
            if ( ! isFFCategory )
            {
                formatOutput = true;
            }
            else
            { 
                int typeWithoutFF = dataItem.getExpressionTypeIgnoringFormattingForced();
                // date, time, datetime or measure
                boolean isNumericTypeWithoutFF =
                    (typeWithoutFF == 4
                    ||typeWithoutFF == 5
                    ||typeWithoutFF == 6
                    ||typeWithoutFF == 2);
                
                if ( ! isNumericTypeWithoutFF )
                {
                    formatOutput = true;
                }
                else
                {
                    boolean isUnformattedData = 
                        (isOutputUnformatted(query, isChildQuery, formatType));
                    
                    if (isUnformattedData)
                    {
                        formatOutput = false;
                    }
                    else 
                    {
                        formatOutput = true;
                    }
                }
            }
        }
        else 
        {
            formatOutput = false;
        } 
        
        return formatOutput;
    }

    /**
     * Checks the given query to see if it is to be returned unformatted.
     * For child queries, it will always bring back formatted. For non-child queries
     * it will consider both the querypropery and the selection format.
     * If either of these are set to return unformatted, it will return true.
     * 
     * @param query 
     *          the parent or child query being generated
     * @param isChildQuery
     *          if the query is a childquery or not
     * @param formatType
     *          the selection/global format type from the items reference/selected query
     * @return
     *          true if the output should not be formatted, false otherwise
     */
    private static boolean isOutputUnformatted(BusinessQuery query, boolean isChildQuery, int formatType)
    {
        boolean isOutputUnformatted = false;
        // Child queries always return formatted output. For a parent query, the query property is
        // checked first and then a selection format type of 1.
        if (isChildQuery == false)
       {
           // For parent queries we check for this property
           boolean isUnformattedDataBQ = query.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
           isOutputUnformatted = isUnformattedDataBQ;
           if ( !isUnformattedDataBQ )
           {
                // If that setting was not present then we check the item's global/select level format
                isOutputUnformatted = (formatType == 1);
           }
       }
        return isOutputUnformatted;
    }
	
    /**
     * whether or not the output of the data item is formatted. This method
     * assumes there is no parent or child query involved otherwise use the 
     * full signature with isChild specifier. (Default case is false)
     * 
     * @param query
     * @param selectedItem
     * @return true if the item is formatted, false otherwise
     */
    public static boolean isOutputDataFormatted(BusinessQuery query, SelectedItem selectedItem)
    {
        return isOutputDataFormatted(query, selectedItem, false);
    }
    
    
    public static String toString(DataItem item)
    {
    	String isFoT = null;
		try {
			// Only an exception matters here. If the check succeeds, isFoT stays null in the
			// output.
			FractionOfTotalUtilImpl.isFractionOfTotalItem( item );
		} 
        catch (GenerationException e) 
        {
			 isFoT = e.toString();
		}
    	    	
    	StringBuffer buf = new StringBuffer();
    	buf.append("Rsid=").append(item.getResultSetID());
    	buf.append(", ").append(item.getIdentityString());
    	buf.append(", Usage=").append(item.getUsage());
    	buf.append(", Aggr=").append(item.getAggregationType());
    	buf.append(", ExprType=").append(item.getExpressionType());
    	buf.append(", Format=").append(item.getFormat());
    	buf.append(", isFF=").append(item.isFormattingForced());
    	buf.append((item.isFormattingForced()) ?
    			(" (ExprType w/o FF=" + item.getExpressionTypeIgnoringFormattingForced() + ")") : (""));
    	buf.append(", isFoT=").append(isFoT);
    	return buf.toString();    	
    }
    
	/**
	 * Replaces all matches of the given pattern in the sql by the table name.
	 * If the table name needs escaping under proc SQL rules, the match (including
	 * any word characters immediately around it) is replaced by the quoted
	 * table name literal.
	 * @param sql
	 * @param aliasedTablePattern
	 * @param aliasedTable
	 * @return the sql with the table name replaced
	 */
	public static String replaceTableName(String sql, String aliasedTablePattern, String aliasedTable) 
	{
		if ( aliasedTable != null )
		{
			// This detects a name literal of the form 'name'n and strips it back to the bare name
			// before the escaping check. For example, 'my tab'n becomes my tab.
			boolean isQuotedLiteral = 
				( aliasedTable.length() > 2 
				  && aliasedTable.charAt(0) == '\''
				  && aliasedTable.charAt( aliasedTable.length() - 2 ) == '\''
				  && aliasedTable.charAt( aliasedTable.length() - 1 ) == 'n'); 
			String rawTableName = isQuotedLiteral ? 
					                aliasedTable.substring( 1, aliasedTable.length() - 2 ) 
					                   : aliasedTable; 
			if ( tableNeedsEscaping( rawTableName, LANG_ID_SAS_SQL_PROC ) ) 
			{
				Pattern p = null;
				try
				{
    				// The table name in the sql can be immediately succeeded or preceded by alphanumeric characters =>  \w* check
	    			p = Pattern.compile("(\\w*)(" + aliasedTablePattern + ")(\\w*)");
	    			Matcher m = p.matcher( sql );
	    			// The raw name is inserted into the replacement text, where "$" and "\" have
	    			// special meaning.
	    			String replacedString = m.replaceAll("'$1" + rawTableName + "$3" + "'n");  
	    			sql = replacedString;
				}catch ( IllegalStateException ise )
				{// There was a pattern match failure.
					// We won't do the escape and just replace the table name
					sql = sql.replaceAll( aliasedTablePattern, aliasedTable );
					_logger.debug( "regex pattern match failed in GenerationUtil. Pattern was \"" + p + "\"." );
				}				
			}
			else
			{
				// The aliased table is used as replacement text, so "$" or "\" in it are
				// interpreted specially. The pattern itself is a regular expression.
				sql = sql.replaceAll(aliasedTablePattern, aliasedTable);
			}
		}
        return sql;
	}
	
	
	
}
