package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * A calculated measure backed by an OMA CalculatedMeasure object.
 */
public class OMACalculatedMeasure extends OMAMeasure implements Measure {
	private static final long serialVersionUID = 1L;
	private CalculatedMeasure _omrCalculatedMeasure;

	public OMACalculatedMeasure() {
		super();
	}

	/**
	 * @param omrMeasure
	 * @param session
	 * @param metadataServer
	 * @throws MetadataException
	 */
	public OMACalculatedMeasure(final CalculatedMeasure omrMeasure,
			final SessionContextInterface session,
			final MetadataServerInterface metadataServer)
			throws MetadataException {
		super(omrMeasure, session, metadataServer);
		_omrCalculatedMeasure = omrMeasure;
	}

	/**
	 * @return The name of the XML element that defines this definition (as a
	 *         String).
	 */
	@Override
	protected String getDefinitionElementName() {
		return "ReposCalculatedMeasure";
	}

	/**
	 * Returns the caption for this member.
	 * 
	 * @return String The caption for this member.
	 * @throws MetadataException
	 */
	@Override
	public String getMeasureCaption() throws MetadataException {
		// The caption is the label of the underlying metadata object.
		return getLabel();
	}

	/**
	 * Returns the aggregation function.
	 * 
	 * @return The aggregator code used for all calculated measures.
	 * @throws MetadataException
	 */
	@Override
	public int getAggregator() throws MetadataException {
		// Every calculated measure reports this same fixed aggregator code, whatever its
		// expression.
		return 8;
	}

	/**
	 * @return String with translated value for this item's type, to display in
	 *         the GUI.
	 */
	@Override
	public String getType() {
		return getMessage("Type.CalculatedMeasure.txt");
	}

	/**
	 * @return Returns ExternalResourceType.CalculatedMeasure.
	 */
	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.CalculatedMeasure;
	}

	/**
	 * @return The value of the GROUP keyword in the measure's expression, or an
	 *         empty string if there is none.
	 */
	@NonNull
	public String getGroupLabel() throws MetadataException {
		// Reading the expression needs the remote object, so an unresolved measure is rejected
		// first.
		unresolvedCheck();
		String expressionAttribute = null;
		try {
			expressionAttribute = _omrCalculatedMeasure.getExpression();
		} catch (RemoteException e) {
			// RemoteException is wrapped so callers deal only with MetadataException.
			throw new MetadataException(null, e);
		}
		return parseOutGroup(expressionAttribute);
	}

	@Override
	public String getSasFormat() throws MetadataException {
		// Same check as for the group label before reaching the remote object.
		unresolvedCheck();
		String expressionAttribute = null;
		try {
			expressionAttribute = _omrCalculatedMeasure.getExpression();
		} catch (RemoteException e) {
			throw new MetadataException(null, e);
		}
		return parseOutFormat(expressionAttribute);
	}
	/**
	 * Searches for the keyword 'GROUP' (ignoring case) in the given expression.
	 * 
	 * @param omrExpressionAttr
	 *            The expression attribute value in the item metadata.
	 * @return String with the value that follows the GROUP keyword, or an empty
	 *         string if not found.
	 */
	private static String parseOutGroup(final String omrExpressionAttr) {
		String groupLabel = null;
		if (omrExpressionAttr != null) {
			// Delimiters are returned as tokens so quotes, commas and "=" can be seen; a blank run
			// between tokens comes back as its own token.
			StringTokenizer st = new StringTokenizer(omrExpressionAttr,
					"\"', =", true);
			// Stops at the first GROUP keyword followed by "=", so a later GROUP setting is never
			// read.
			while (st.hasMoreTokens() && null == groupLabel) {
				String tok = nextNonBlankToken(st);
				// nextNonBlankToken can return "" at the end of the data, which matches no keyword
				// and leaves the loop to end on hasMoreTokens.
				if (tok.toUpperCase().equals("GROUP")) {
					tok = nextNonBlankToken(st);
					if (tok.equals("=")) {
						groupLabel = parseToNextUnquotedComma(st, null);
						// Only quote characters are stripped, so spaces inside the value stay:
						// GROUP = 'My Group' yields "My Group" with no outer quotes but the
						// leading blank kept.
						groupLabel = groupLabel.replaceAll("['\"]", "");
					} else {
						// Passing the token just read keeps a quote that opens the value in the
						// quote state, so a comma inside it does not end the clause.
						parseToNextUnquotedComma(st, tok);
						// ignore this GROUP keyword
					}
				} else {
					// Skips the rest of this comma-separated clause so a keyword inside it, or
					// inside a quoted value, is not mistaken for a setting.
					parseToNextUnquotedComma(st, tok);
					// no GROUP keyword to evaluate here
				}
			}
		}
		// Never returns null; a null expression or one with no GROUP = clause both give "".
		if (groupLabel == null) {
			groupLabel = "";
		}
		return groupLabel;
	}

	/**
	 * Searches for the keyword 'FORMAT_STRING' (ignoring case) in the given
	 * expression.
	 * 
	 * @return String with the value that follows the FORMAT_STRING keyword,
	 *         without quotes and whitespace, or an empty string if not found.
	 */
	private static String parseOutFormat(final String omrExpressionAttr) {
		String format = null;
		if (omrExpressionAttr != null) {
			StringTokenizer st = new StringTokenizer(omrExpressionAttr,
					"\"', =", true);
			while (st.hasMoreTokens() && null == format) {
				String tok = nextNonBlankToken(st);
				if (tok.toUpperCase().equals("FORMAT_STRING")) {
					tok = nextNonBlankToken(st);
					if (tok.equals("=")) {
						format = parseToNextUnquotedComma(st, null);
						// Unlike the group label, whitespace is also removed: FORMAT_STRING =
						// "DOLLAR 12.2" yields "DOLLAR12.2".
						format = format.replaceAll("['\"\\s]", "");
					} else {
						parseToNextUnquotedComma(st, tok);
						// ignore this FORMAT_STRING keyword
					}
				} else {
					parseToNextUnquotedComma(st, tok);
					// no FORMAT_STRING keyword to evaluate here
				}
			}
		}
		if (format == null) {
			format = "";
		}
		return format;
	}

	/**
	 * This code tokenizes a string and returns it to the first comma or end of
	 * the given StringTokenizer. Tokens in single or double quotes are given as
	 * is.
	 * 
	 * @param st
	 *            The stringTokenizer to parse.
	 * @param currentToken
	 *            The current token parsed out of the stringTokenizer, or null
	 *            if none has been pulled.
	 * @return String with remainder of stringTokenizer's data, up to either the
	 *         next unquoted comma or the end of the stringTokenizer's data.
	 */
	private static String parseToNextUnquotedComma(final StringTokenizer st,
			final String currentToken) {
		// A quote passed in as the current token already opens a quoted section.
		boolean inSingleQuote = (null == currentToken) ? false : currentToken
				.equals("'");
		boolean inDoubleQuote = (null == currentToken) ? false : currentToken
				.equals("\"");
		StringBuffer sb = new StringBuffer();
		String token = currentToken;
		boolean done = false;
		// The token is appended at the top of the next pass, so the comma that ends the clause is
		// read but never appended.
		while (st.hasMoreTokens() && !done) {
			if (token != null) {
				sb.append(token);
			}
			token = st.nextToken();
			// A quote of the other kind inside a quoted section is plain text and does not toggle
			// the state.
			if (token.equals("'")) {
				if (!inDoubleQuote) {
					inSingleQuote = !inSingleQuote;
				}
			} else if (token.equals("\"")) {
				if (!inSingleQuote) {
					inDoubleQuote = !inDoubleQuote;
				}
			}
			if (!inSingleQuote && !inDoubleQuote && token.equals(",")) {
				done = true;
			}
		}
		// the last token of the data has not been appended yet
		if (!done && token != null) {
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * @return next token from StringTokenizer that is not a blank or empty
	 *         string. If no non-empty string appears, an empty string is
	 *         returned.
	 */
	private static String nextNonBlankToken(final StringTokenizer st) {
		String tok = st.nextToken();
		// Skips tokens made only of whitespace, such as the blank around "=" in "GROUP = x".
		while (tok.trim().length() == 0) {
			if (st.hasMoreTokens()) {
				tok = st.nextToken();
			} else {
				tok = "";
				break;
			}
		}
		return tok;
	}
}
