// Stand-in for the workspace server's SQL processor: rewrites one workspace SQL statement for H2.
package com.ralnoro.iom.SAS;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rewrites one SQL statement written for the workspace server into the H2 dialect, so that the
 * stand-in workspace can hand it on to H2. Only the lexical differences are rewritten:
 * <ul>
 * <li>name literals <code>'a name'n</code> become quoted identifiers;</li>
 * <li>double-quoted strings become single-quoted string literals;</li>
 * <li>date, datetime and time literals (<code>'01JAN2000'd</code>, <code>dt</code>, <code>t</code>)
 * become the numbers the workspace keeps them as (days, or seconds, since 1 January 1960);</li>
 * <li>the mnemonic operators EQ, NE, GT, LT, GE, LE, where they stand between two operands (not
 * as a table alias such as <code>as gt</code> or <code>gt.column</code>), and the operators ^=,
 * ~=, !! become their symbols;</li>
 * <li>column modifiers (LABEL=, FORMAT=, INFORMAT=, LENGTH=, TRANSCODE=) are removed and handed
 * back as column attributes;</li>
 * <li>the CALCULATED keyword is dropped;</li>
 * <li>the strings of an IN (...) list become CHAR values, so that trailing blanks do not count
 * when they are compared with a CHAR column, as in the workspace;</li>
 * <li>a table's data set option WHERE=, <code>lib.table (WHERE=(condition))</code>, becomes a query
 * of the table's rows that meet the condition, <code>(select * from lib.table where
 * (condition))</code>;</li>
 * <li>the format argument of PUT(value, format) becomes a string for the PUT function the
 * workspace defines in H2 ({@link #put});</li>
 * <li>a lone period (the missing numeric value) becomes NULL, and the repeated VALUES clauses of
 * an INSERT become one VALUES list;</li>
 * <li>the column type NUM in a CREATE TABLE column list becomes DOUBLE PRECISION;</li>
 * <li>words H2 reserves but the workspace does not (OFFSET, VALUE, KEY...) are quoted when used as
 * names.</li>
 * </ul>
 * The statement's grammar is left to H2: what H2 cannot run fails with H2's message.
 */
public final class SasSqlTranslator {

	/** Attributes a column modifier gave an output column. */
	public static final class ColumnAttributes {
		/** The column label, or null. */
		public String label;
		/** The format, for example DOLLAR12.2, or null. */
		public String format;
		/** The informat, or null. */
		public String informat;
	}

	/** A translated statement and the column attributes its modifiers gave. */
	public static final class Result {
		/** The statement in the H2 dialect. */
		public final String sql;
		/** The attributes by upper-cased output column name, in statement order. */
		public final Map<String, ColumnAttributes> attributes;

		Result(String sql, Map<String, ColumnAttributes> attributes) {
			this.sql = sql;
			this.attributes = attributes;
		}
	}

	private static final Set<String> MODIFIERS = new HashSet<String>(
			Arrays.asList("LABEL", "FORMAT", "INFORMAT", "LENGTH", "TRANSCODE"));
	private static final Set<String> H2_ONLY_KEYWORDS = new HashSet<String>(Arrays.asList("OFFSET", "VALUE", "KEY",
			"LIMIT", "MINUS", "TOP", "ROWNUM", "QUALIFY", "_ROWID_", "INTERSECTS", "YEAR", "MONTH", "DAY", "HOUR",
			"MINUTE", "SECOND"));
	private static final Set<String> SQL_KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "WHERE", "AND",
			"OR", "NOT", "ON", "BY", "HAVING", "WHEN", "THEN", "ELSE", "SET", "CASE", "AS", "FROM", "IN", "IS",
			"LIKE", "BETWEEN", "DISTINCT", "GROUP", "ORDER", "JOIN", "VALUES", "INTO", "TABLE", "VIEW", "END",
			"UNION", "EXCEPT", "INTERSECT", "ALL", "CREATE", "INSERT", "UPDATE", "DELETE", "ALTER", "ADD",
			"MODIFY", "DROP"));
	private static final Map<String, String> MNEMONICS = new LinkedHashMap<String, String>();
	static {
		MNEMONICS.put("EQ", "=");
		MNEMONICS.put("NE", "<>");
		MNEMONICS.put("GT", ">");
		MNEMONICS.put("LT", "<");
		MNEMONICS.put("GE", ">=");
		MNEMONICS.put("LE", "<=");
	}
	private static final Pattern CREATE_WITH_COLUMNS = Pattern
			.compile("(?is)^\\s*create\\s+table\\s+[^\\s(]+\\s*\\(\\s*(?!select\\b).*");
	private static final LocalDate EPOCH = LocalDate.of(1960, 1, 1);
	private static final DateTimeFormatter DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("dMMMuuuu").toFormatter(Locale.ENGLISH);
	private static final DateTimeFormatter DATE2 = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("dMMMuu").toFormatter(Locale.ENGLISH);

	private enum Kind {
		WS, WORD, NUMBER, STRING, NAME, DATE, DATETIME, TIME, OP, PUNCT
	}

	private static final class Token {
		final Kind kind;
		final String text;

		Token(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private SasSqlTranslator() {
	}

	/**
	 * @param statement one workspace SQL statement, without its closing semicolon
	 * @return the statement in the H2 dialect
	 */
	public static String translate(String statement) {
		return translateWithAttributes(statement).sql;
	}

	/**
	 * @param statement one workspace SQL statement, without its closing semicolon
	 * @return the statement in the H2 dialect, with the attributes its column modifiers gave
	 */
	public static Result translateWithAttributes(String statement) {
		List<Token> tokens = whereOptions(quotePutFormats(lex(statement)));
		boolean columnDefinitions = CREATE_WITH_COLUMNS.matcher(statement).matches();
		Map<String, ColumnAttributes> attributes = new LinkedHashMap<String, ColumnAttributes>();
		StringBuilder out = new StringBuilder();
		Token previous = null; // previous significant token of the input
		boolean seenValues = false;
		int depth = 0; // of parentheses
		int inListDepth = -1; // depth of the IN (...) list being read, or -1
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.kind == Kind.WS) {
				out.append(t.text);
				continue;
			}
			Token next = nextSignificant(tokens, i + 1);
			if (t.kind == Kind.PUNCT && "(".equals(t.text)) {
				depth++;
				if (previous != null && previous.kind == Kind.WORD && "IN".equalsIgnoreCase(previous.text)
						&& (next == null || !"SELECT".equalsIgnoreCase(next.text))) {
					inListDepth = depth;
				}
			} else if (t.kind == Kind.PUNCT && ")".equals(t.text)) {
				inListDepth = depth == inListDepth ? -1 : inListDepth;
				depth--;
			}
			if (t.kind == Kind.STRING && depth == inListDepth) {
				// the workspace ignores trailing blanks when it compares texts; a CHAR of the
				// literal's length gets H2 to pad it to the length of a CHAR column it is compared with
				out.append("CAST('").append(t.text.replace("'", "''")).append("' AS CHAR(")
						.append(Math.max(1, t.text.length())).append("))");
				previous = t;
				continue;
			}
			switch (t.kind) {
			case WORD: {
				String upper = t.text.toUpperCase(Locale.ROOT);
				if (MODIFIERS.contains(upper) && next != null && "=".equals(next.text) && endsExpression(previous)) {
					i = skipModifier(tokens, i, upper, previous, attributes);
					continue;
				}
				if ("VALUES".equals(upper)) {
					if (seenValues && previous != null && ")".equals(previous.text)) {
						out.append(',');
						previous = t;
						continue;
					}
					seenValues = true;
				}
				if (MNEMONICS.containsKey(upper) && endsExpression(previous) && next != null && !",.)".contains(next.text)) {
					out.append(MNEMONICS.get(upper));
				} else if ("CALCULATED".equals(upper)) {
					// a reference to an output column of the same query: H2 takes the bare name
				} else if (columnDefinitions && "NUM".equals(upper) && previous != null
						&& (previous.kind == Kind.WORD || previous.kind == Kind.NAME)) {
					out.append("DOUBLE PRECISION");
				} else if (H2_ONLY_KEYWORDS.contains(upper) && (next == null || !"(".equals(next.text))) {
					out.append('"').append(upper).append('"');
				} else {
					out.append(t.text);
				}
				break;
			}
			case STRING:
				out.append('\'').append(t.text.replace("'", "''")).append('\'');
				break;
			case NAME:
				out.append('"').append(t.text.replace("\"", "\"\"")).append('"');
				break;
			case DATE:
			case DATETIME:
			case TIME:
				out.append(temporalLiteral(t));
				break;
			case OP:
				if ("^=".equals(t.text) || "~=".equals(t.text) || "\u00AC=".equals(t.text)) {
					out.append("<>");
				} else if ("!!".equals(t.text)) {
					out.append("||");
				} else {
					out.append(t.text);
				}
				break;
			default:
				if (".".equals(t.text) && isMissingValue(previous, next)) {
					out.append("NULL");
				} else {
					out.append(t.text);
				}
				break;
			}
			previous = t;
		}
		return new Result(out.toString().trim(), attributes);
	}

	/**
	 * The format argument of PUT(value, format), for example BEST12. or $CHAR8., becomes a string
	 * literal, so that H2 hands it to the workspace's PUT function ({@link #put}).
	 */
	private static List<Token> quotePutFormats(List<Token> tokens) {
		List<Token> out = new ArrayList<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			out.add(t);
			Token next = nextSignificant(tokens, i + 1);
			if (t.kind != Kind.WORD || !"PUT".equalsIgnoreCase(t.text) || next == null || !"(".equals(next.text)) {
				continue;
			}
			int depth = 0;
			int comma = -1;
			int close = -1;
			for (int j = tokens.indexOf(next); j < tokens.size() && close < 0; j++) {
				String x = tokens.get(j).kind == Kind.PUNCT ? tokens.get(j).text : "";
				if ("(".equals(x)) {
					depth++;
				} else if (")".equals(x) && --depth == 0) {
					close = j;
				} else if (",".equals(x) && depth == 1) {
					comma = j;
				}
			}
			if (comma < 0 || close < 0) {
				continue;
			}
			StringBuilder format = new StringBuilder();
			for (int j = comma + 1; j < close; j++) {
				format.append(tokens.get(j).kind == Kind.WS ? "" : tokens.get(j).text);
			}
			for (int j = i + 1; j <= comma; j++) {
				out.add(tokens.get(j));
			}
			out.add(new Token(Kind.STRING, format.toString()));
			out.add(tokens.get(close));
			i = close;
		}
		return out;
	}

	/**
	 * A table's data set options that hold only WHERE=(condition), as in
	 * <code>from lib.table (WHERE=(condition)) as a</code>, become a query of the rows that meet
	 * the condition: <code>from (select * from lib.table where (condition)) as a</code>. Other
	 * data set options are left to H2, which reports them.
	 */
	private static List<Token> whereOptions(List<Token> tokens) {
		List<Token> out = new ArrayList<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			out.add(t);
			int open = significant(tokens, i + 1);
			int where = significant(tokens, open + 1);
			int equals = significant(tokens, where + 1);
			int value = significant(tokens, equals + 1);
			if ((t.kind != Kind.WORD && t.kind != Kind.NAME) || !"(".equals(text(tokens, open))
					|| !"WHERE".equalsIgnoreCase(text(tokens, where)) || !"=".equals(text(tokens, equals))
					|| !"(".equals(text(tokens, value))) {
				continue;
			}
			int depth = 0;
			int valueEnd = value;
			for (; valueEnd < tokens.size(); valueEnd++) {
				String x = tokens.get(valueEnd).kind == Kind.PUNCT ? tokens.get(valueEnd).text : "";
				if ("(".equals(x)) {
					depth++;
				} else if (")".equals(x) && --depth == 0) {
					break;
				}
			}
			int close = significant(tokens, valueEnd + 1);
			if (!")".equals(text(tokens, close))) {
				continue;
			}
			// the table reference: name, or libref.name
			int start = out.size() - 1;
			int dot = start - 1;
			if (dot > 0 && ".".equals(out.get(dot).text)
					&& (out.get(dot - 1).kind == Kind.WORD || out.get(dot - 1).kind == Kind.NAME)) {
				start = dot - 1;
			}
			List<Token> table = new ArrayList<Token>(out.subList(start, out.size()));
			out.subList(start, out.size()).clear();
			out.add(new Token(Kind.PUNCT, "("));
			out.add(new Token(Kind.WORD, "select"));
			out.add(new Token(Kind.WS, " "));
			out.add(new Token(Kind.PUNCT, "*"));
			out.add(new Token(Kind.WS, " "));
			out.add(new Token(Kind.WORD, "from"));
			out.add(new Token(Kind.WS, " "));
			out.addAll(table);
			out.add(new Token(Kind.WS, " "));
			out.add(new Token(Kind.WORD, "where"));
			out.add(new Token(Kind.WS, " "));
			out.addAll(tokens.subList(value, valueEnd + 1));
			out.add(tokens.get(close));
			i = close;
		}
		return out;
	}

	/** @return the index of the first token from the index on that is not white space, or the size */
	private static int significant(List<Token> tokens, int from) {
		int i = from;
		while (i < tokens.size() && tokens.get(i).kind == Kind.WS) {
			i++;
		}
		return i;
	}

	/** @return the text of the token at the index, or "" past the end */
	private static String text(List<Token> tokens, int i) {
		return i < tokens.size() ? tokens.get(i).text : "";
	}

	/**
	 * The workspace's PUT function: a value written with a format. Character formats ($w.,
	 * $CHARw.) pad or cut the text to w; w.d writes d decimals; BINARYw. writes w binary digits;
	 * DOLLARw.d writes a dollar sign, thousands separated by commas and d decimals; other numeric
	 * formats (BESTw. ...) write the shortest form of the number. Numbers are right-aligned in the
	 * width w.
	 * @param h2Value the value as H2 hands it on
	 * @param format the format, for example BEST12.
	 * @return the formatted value
	 */
	public static String put(org.h2.value.Value h2Value, String format) {
		Object value = h2Value == null || h2Value == org.h2.value.ValueNull.INSTANCE ? null
				: org.h2.value.DataType.isNumericType(h2Value.getValueType()) ? (Object) h2Value.getDouble()
						: h2Value.getString();
		java.util.regex.Matcher m = Pattern.compile("(\\$?)([A-Z_]*?)(\\d*)\\.(\\d*)")
				.matcher(format == null ? "" : format.trim().toUpperCase(Locale.ROOT));
		boolean known = m.matches();
		int width = known && m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : 0;
		if ((known && m.group(1).length() > 0) || (value != null && !(value instanceof Number))) {
			String text = value == null ? "" : String.valueOf(value);
			return width == 0 ? text : String.format(Locale.ROOT, "%-" + width + "." + width + "s", text);
		}
		String text;
		if (value == null) {
			text = ".";
		} else if (known && m.group(2).equals("BINARY")) {
			// BINARYw.: the whole number in w binary digits (8 by default), leading zeros kept
			String bits = Long.toBinaryString(Math.round(((Number) value).doubleValue()));
			return "0".repeat(Math.max(0, (width == 0 ? 8 : width) - bits.length())) + bits;
		} else if (known && m.group(2).equals("DOLLAR")) {
			text = String.format(Locale.ROOT, "$%,." + (m.group(4).isEmpty() ? "0" : m.group(4)) + "f", ((Number) value).doubleValue());
		} else if (known && m.group(2).isEmpty() && width > 0) {
			int decimals = m.group(4).isEmpty() ? 0 : Integer.parseInt(m.group(4));
			text = String.format(Locale.ROOT, "%." + decimals + "f", ((Number) value).doubleValue());
		} else {
			text = new java.math.BigDecimal(String.valueOf(((Number) value).doubleValue())).stripTrailingZeros()
					.toPlainString();
		}
		// A number wider than w is written whole here, unlike the workspace, whose numeric formats
		// never write more than w characters and fall back to fewer decimals, E notation or
		// asterisks.
		return width == 0 ? text : String.format(Locale.ROOT, "%" + width + "s", text);
	}

	private static Token nextSignificant(List<Token> tokens, int from) {
		for (int i = from; i < tokens.size(); i++) {
			if (tokens.get(i).kind != Kind.WS) {
				return tokens.get(i);
			}
		}
		return null;
	}

	/** A period between separators or operators is the missing numeric value. */
	private static boolean isMissingValue(Token previous, Token next) {
		boolean before = previous == null || previous.kind == Kind.OP
				|| (previous.kind == Kind.PUNCT && "(,=<>".contains(previous.text))
				|| (previous.kind == Kind.WORD && SQL_KEYWORDS.contains(previous.text.toUpperCase(Locale.ROOT)));
		boolean after = next == null || (next.kind == Kind.PUNCT && ",)".contains(next.text))
				|| (next.kind == Kind.WORD && SQL_KEYWORDS.contains(next.text.toUpperCase(Locale.ROOT)));
		return before && after;
	}

	private static boolean endsExpression(Token previous) {
		if (previous == null) {
			return false;
		}
		switch (previous.kind) {
		case WORD:
			return !SQL_KEYWORDS.contains(previous.text.toUpperCase(Locale.ROOT));
		case NAME:
		case STRING:
		case NUMBER:
			return true;
		case PUNCT:
			return ")".equals(previous.text);
		default:
			return false;
		}
	}

	/** Skips MODIFIER = value and records the value for the column the previous token names. */
	private static int skipModifier(List<Token> tokens, int i, String modifier, Token previous,
			Map<String, ColumnAttributes> attributes) {
		int j = i + 1;
		while (tokens.get(j).kind == Kind.WS) {
			j++;
		}
		j++; // the '='
		while (j < tokens.size() && tokens.get(j).kind == Kind.WS) {
			j++;
		}
		StringBuilder value = new StringBuilder();
		if (j < tokens.size() && (tokens.get(j).kind == Kind.STRING || tokens.get(j).kind == Kind.NAME)) {
			value.append(tokens.get(j).text);
			j++;
		} else {
			while (j < tokens.size()) {
				Token t = tokens.get(j);
				if (t.kind == Kind.WS || ",".equals(t.text) || ")".equals(t.text) || "(".equals(t.text)) {
					break;
				}
				value.append(t.text);
				j++;
			}
		}
		if (previous.kind == Kind.WORD || previous.kind == Kind.NAME) {
			String column = previous.text.toUpperCase(Locale.ROOT);
			ColumnAttributes a = attributes.get(column);
			if (a == null) {
				a = new ColumnAttributes();
				attributes.put(column, a);
			}
			if ("LABEL".equals(modifier)) {
				a.label = value.toString();
			} else if ("FORMAT".equals(modifier)) {
				a.format = value.toString();
			} else if ("INFORMAT".equals(modifier)) {
				a.informat = value.toString();
			}
		}
		return j - 1;
	}

	private static String temporalLiteral(Token t) {
		String v = t.text.trim();
		try {
			if (t.kind == Kind.DATE) {
				return Long.toString(ChronoUnit.DAYS.between(EPOCH, parseDate(v)));
			}
			if (t.kind == Kind.TIME) {
				return Long.toString(LocalTime.parse(padTime(v)).toSecondOfDay());
			}
			int colon = v.indexOf(':');
			LocalDate d = parseDate(v.substring(0, colon));
			LocalTime time = LocalTime.parse(padTime(v.substring(colon + 1)));
			return Long.toString(ChronoUnit.SECONDS.between(EPOCH.atStartOfDay(), LocalDateTime.of(d, time)));
		} catch (RuntimeException e) {
			// not a literal the workspace reads: H2 gets the text and reports it
			return "'" + t.text.replace("'", "''") + "'";
		}
	}

	private static LocalDate parseDate(String v) {
		// Two-digit years always fall in 2000 to 2099 here, because of the uu pattern, unlike the
		// workspace, which places them by its year cutoff window.
		return v.length() > 7 ? LocalDate.parse(v, DATE) : LocalDate.parse(v, DATE2);
	}

	private static String padTime(String v) {
		String[] parts = v.split(":");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			String p = i < parts.length ? parts[i].trim() : "0";
			if (p.contains(".")) {
				// Fractions of a second are dropped, so '9:30:15.5't gives 34215, where the
				// workspace keeps the fraction and gives 34215.5.
				p = p.substring(0, p.indexOf('.'));
			}
			if (p.length() < 2) {
				p = "0" + p;
			}
			sb.append(i > 0 ? ":" : "").append(p);
		}
		return sb.toString();
	}

	private static List<Token> lex(String s) {
		List<Token> tokens = new ArrayList<Token>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				int j = i;
				while (j < n && Character.isWhitespace(s.charAt(j))) {
					j++;
				}
				tokens.add(new Token(Kind.WS, s.substring(i, j)));
				i = j;
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int end = s.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				tokens.add(new Token(Kind.WS, " "));
			} else if (c == '\'' || c == '"') {
				StringBuilder value = new StringBuilder();
				int j = i + 1;
				while (j < n) {
					char d = s.charAt(j);
					if (d == c) {
						if (j + 1 < n && s.charAt(j + 1) == c) {
							value.append(c);
							j += 2;
							continue;
						}
						break;
					}
					value.append(d);
					j++;
				}
				j++; // closing quote
				int k = j;
				while (k < n && Character.isLetter(s.charAt(k))) {
					k++;
				}
				String suffix = s.substring(Math.min(j, n), Math.min(k, n)).toUpperCase(Locale.ROOT);
				boolean alone = k >= n || !(Character.isLetterOrDigit(s.charAt(k)) || s.charAt(k) == '_');
				Kind kind = Kind.STRING;
				if (alone && "N".equals(suffix)) {
					kind = Kind.NAME;
				} else if (alone && "D".equals(suffix)) {
					kind = Kind.DATE;
				} else if (alone && "DT".equals(suffix)) {
					kind = Kind.DATETIME;
				} else if (alone && "T".equals(suffix)) {
					kind = Kind.TIME;
				}
				if (kind != Kind.STRING) {
					j = k;
				}
				tokens.add(new Token(kind, value.toString()));
				i = Math.min(j, n);
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
					j++;
				}
				tokens.add(new Token(Kind.WORD, s.substring(i, j)));
				i = j;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
						&& (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+')) {
					j += 2;
					while (j < n && Character.isDigit(s.charAt(j))) {
						j++;
					}
				}
				tokens.add(new Token(Kind.NUMBER, s.substring(i, j)));
				i = j;
			} else if (i + 1 < n && isTwoCharOperator(s.substring(i, i + 2))) {
				tokens.add(new Token(Kind.OP, s.substring(i, i + 2)));
				i += 2;
			} else {
				tokens.add(new Token(Kind.PUNCT, String.valueOf(c)));
				i++;
			}
		}
		return tokens;
	}

	private static boolean isTwoCharOperator(String op) {
		return op.equals("^=") || op.equals("~=") || op.equals("\u00AC=") || op.equals("<=") || op.equals(">=")
				|| op.equals("<>") || op.equals("||") || op.equals("!!");
	}
}
