package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads an expression text into its pieces (see ExpressionIdentifier) and resolves the
 * resource references against a model. The text is the one StringExpressionUtil writes:
 * <ul>
 * <li><code>&lt;&lt;A.B&gt;&gt;</code> a reference; its dotted parts may be double-quoted to
 *     hold dots or "&gt;&gt;" (<code>&lt;&lt;"Sales.Model".Item&gt;&gt;</code>, "" for a quote);</li>
 * <li><code>physical::&lt;&lt;T.C&gt;&gt;</code>, <code>prompt::&lt;&lt;P&gt;&gt;</code> references
 *     to a physical resource or a prompt;</li>
 * <li><code>&lt;!-- ... --&gt;</code> an escape, kept unread;</li>
 * <li><code>[Dim].[Hier].&amp;[Member]</code> an OLAP member name;</li>
 * <li>anything else, including quoted literals ('...' and "..."), plain text.</li>
 * </ul>
 * An unterminated reference or escape is reported with its position.
 */
public final class StringExpressionParser {

    /**
     * Each call reads one text with its own parser, because the fields below hold the reading
     * position and the collected pieces.
     */
    private static final Logger _logger = Logger.getLogger(StringExpressionParser.class);

    private static final String PHYSICAL_PREFIX = "physical::"; //$NON-NLS-1$
    private static final String PROMPT_PREFIX = "prompt::"; //$NON-NLS-1$
    private static final String OPEN_REFERENCE = "<<"; //$NON-NLS-1$
    private static final String CLOSE_REFERENCE = ">>"; //$NON-NLS-1$
    private static final String OPEN_ESCAPE = "<!--"; //$NON-NLS-1$
    private static final String CLOSE_ESCAPE = "-->"; //$NON-NLS-1$

    private static final String UNTERMINATED_REFERENCE = "StringExpressionParser.UnterminatedReference.fmt.txt"; //$NON-NLS-1$
    private static final String UNTERMINATED_ESCAPE = "StringExpressionParser.UnterminatedEscape.fmt.txt"; //$NON-NLS-1$
    private static final String EMPTY_REFERENCE = "StringExpressionParser.EmptyReference.fmt.txt"; //$NON-NLS-1$

    private final String _text;
    private final ResourceScope _scope;
    private int _pos;
    /**
     * Holds plain text waiting to become one string piece. Between steps it always equals the text
     * from _plainStart to _pos, because every other piece flushes it first.
     */
    private final StringBuffer _plain = new StringBuffer();
    private int _plainStart;
    private final ExpressionIdentifierList _list = new ExpressionIdentifierList();

    private StringExpressionParser(String text, ResourceScope scope) {
        _text = text;
        _scope = scope;
    }

    /**
     * Reads the text into its pieces and resolves each reference in the model within the
     * scope. Without a model nothing can be resolved, and references are kept as the plain
     * text they were written as.
     *
     * @param businessModel the model the references are resolved in; may be null
     * @param text the expression text; null reads as an empty list
     * @param scope the kinds of resources that may be referenced; null means business scope
     * @return the pieces
     * @throws MetadataException (a ResourceIdentificationException) if the text cannot be read
     * or a reference names no resource of the scope
     */
    public static ExpressionIdentifierList parseExpression(BusinessModel businessModel, String text, ResourceScope scope)
            throws MetadataException {
        if (scope == null) {
            scope = ResourceScope.BUSINESS_SCOPE;
        }
        // Null text reads as empty, so the loop runs zero times and the list is empty. Without a
        // model, references come back as plain text, so nothing is left to resolve.
        ExpressionIdentifierList list = new StringExpressionParser(text == null ? "" : text, scope).read(businessModel != null);
        // Resolution is skipped when the text holds no references, even when a model is given.
        if (businessModel != null && list.getResourceIdentifiers().size() > 0) {
            ResourceLocator.resolveResources(businessModel, list, scope);
        }
        if (_logger.isDebugEnabled()) {
            // The text is logged as given, so a null text shows as "null".
            _logger.debug("Parsed [" + text + "] into " + list.size() + " pieces"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return list;
    }

    // the tokenizer: one pass, plain text collected until the next special piece
    private ExpressionIdentifierList read(boolean keepReferences) throws MetadataException {
        int length = _text.length();
        // Every branch below moves _pos forward by at least one character or throws, so the loop
        // always ends.
        while (_pos < length) {
            char c = _text.charAt(_pos);
            if (_text.startsWith(OPEN_ESCAPE, _pos)) {
                readEscape();
            } else if (_text.startsWith(OPEN_REFERENCE, _pos)) {
                readReference(_pos, keepReferences, false, false);
            } else if (_text.startsWith(PHYSICAL_PREFIX + OPEN_REFERENCE, _pos)) {
                readReference(_pos, keepReferences, true, false);
            } else if (_text.startsWith(PROMPT_PREFIX + OPEN_REFERENCE, _pos)) {
                readReference(_pos, keepReferences, false, true);
            } else if (c == '\'' || c == '"') {
                readQuotedLiteral(c);
            } else if (c == '[' && !precededByWordCharacter()) {
                readOlapMember();
            } else {
                appendPlain(_text.substring(_pos, _pos + 1));
                _pos++;
            }
        }
        // Plain text left after the last special piece becomes the final piece.
        flushPlain();
        return _list;
    }

    private void appendPlain(String s) {
        if (_plain.length() == 0) {
            _plainStart = _pos;
        }
        _plain.append(s);
    }

    private void flushPlain() {
        if (_plain.length() > 0) {
            ExpressionIdentifier identifier = ExpressionIdentifier.getStringIdentifier(_plain.toString());
            // The end is the start plus the length, which holds because plain text is always
            // contiguous. Example: "ab" begun at 3 covers 3 to 5.
            identifier.setPosition(_plainStart, _plainStart + _plain.length());
            _list.add(identifier);
            _plain.setLength(0);
        }
    }

    private void add(ExpressionIdentifier identifier, int start, int end) {
        // Pending plain text goes in first so the list keeps the order of the text.
        flushPlain();
        identifier.setPosition(start, end);
        _list.add(identifier);
    }

    // <!-- content -->
    private void readEscape() throws MetadataException {
        int start = _pos;
        // The search for the closer starts after the whole opener, so "<!-->" is not taken as
        // opened and closed by overlapping characters.
        int close = _text.indexOf(CLOSE_ESCAPE, start + OPEN_ESCAPE.length());
        if (close < 0) {
            // The excerpt of an unterminated escape runs to the end of the text.
            throw error(UNTERMINATED_ESCAPE, start, _text.length());
        }
        String content = _text.substring(start + OPEN_ESCAPE.length(), close);
        _pos = close + CLOSE_ESCAPE.length();
        add(ExpressionIdentifier.getEscapeIdentifier(content), start, _pos);
    }

    // [physical::|prompt::]<<part.part."quoted.part">>
    private void readReference(int start, boolean keepReferences, boolean physical, boolean prompt) throws MetadataException {
        // p is the first character inside "<<". Example: "prompt::<<P>>" at 0 gives 0 + 8 + 2 =
        // 10.
        int p = start + (physical ? PHYSICAL_PREFIX.length() : 0) + (prompt ? PROMPT_PREFIX.length() : 0)
                + OPEN_REFERENCE.length();
        List parts = new ArrayList();
        List partStarts = new ArrayList();
        StringBuffer part = new StringBuffer();
        int partStart = p;
        boolean closed = false;
        int length = _text.length();
        while (p < length) {
            char c = _text.charAt(p);
            // A quote opens a quoted part only at the start of a part. Anywhere else it is an
            // ordinary character of the part.
            if (c == '"' && part.length() == 0) {
                // a quoted part ends at the next lone quote; "" stands for one quote
                int q = p + 1;
                boolean ended = false;
                while (q < length) {
                    if (_text.charAt(q) == '"') {
                        if (q + 1 < length && _text.charAt(q + 1) == '"') {
                            part.append('"');
                            q += 2;
                            continue;
                        }
                        ended = true;
                        break;
                    }
                    part.append(_text.charAt(q));
                    q++;
                }
                if (!ended) {
                    throw error(UNTERMINATED_REFERENCE, start, length);
                }
                // After the closing quote, reading goes on in the same part, so characters up to
                // the next dot or ">>" are added to the quoted text.
                p = q + 1;
            } else if (_text.startsWith(CLOSE_REFERENCE, p)) {
                closed = true;
                break;
            } else if (c == '.') {
                parts.add(part.toString());
                partStarts.add(Integer.valueOf(partStart));
                part.setLength(0);
                p++;
                partStart = p;
            } else {
                part.append(c);
                p++;
            }
        }
        // With no ">>" before the end, the whole rest of the text is reported.
        if (!closed) {
            throw error(UNTERMINATED_REFERENCE, start, length);
        }
        parts.add(part.toString());
        partStarts.add(Integer.valueOf(partStart));
        int end = p + CLOSE_REFERENCE.length();
        // _pos moves past the reference before the check for empty parts, but an empty part still
        // throws.
        _pos = end;
        // Empty parts, as in <<>>, <<A..B>> or <<A.>>, are rejected even when there is no model to
        // resolve against.
        for (int i = 0; i < parts.size(); i++) {
            if (((String) parts.get(i)).length() == 0) {
                throw error(EMPTY_REFERENCE, start, end);
            }
        }
        if (!keepReferences) {
            // nothing to resolve against: the reference stays the text it was written as
            appendPlainRange(start, end);
            return;
        }
        ResourceIdentifier previous = null;
        for (int i = 0; i < parts.size(); i++) {
            ResourceIdentifier current = new ResourceIdentifier((String) parts.get(i));
            int s = ((Integer) partStarts.get(i)).intValue();
            // A part ends at the dot after it, or at ">>" for the last part. Example: "<<A.B>>" at
            // 0 gives A 2 to 3 and B 4 to 5.
            int e = (i + 1 < partStarts.size()) ? ((Integer) partStarts.get(i + 1)).intValue() - 1 : p;
            current.setPosition(s, e);
            current.setPhysicalResource(physical);
            current.setPromptResource(prompt);
            if (previous != null) {
                // Only the last part goes into the list. The parts before it are reached through
                // the parent links.
                previous.setChild(current);
                current.setParent(previous);
            }
            previous = current;
        }
        // the list holds the last part; its start and end cover the whole reference
        flushPlain();
        _list.add(previous);
        previous.setPosition(start, end);
    }

    private void appendPlainRange(int start, int end) {
        if (_plain.length() == 0) {
            _plainStart = start;
        }
        _plain.append(_text.substring(start, end));
    }

    // 'it''s' or "say ""hi""": plain text, read whole so its content is not taken for pieces
    private void readQuotedLiteral(char quote) {
        int start = _pos;
        int q = start + 1;
        int length = _text.length();
        while (q < length) {
            if (_text.charAt(q) == quote) {
                // A doubled quote is content, not the end: 'it''s' is one literal of 7 characters.
                if (q + 1 < length && _text.charAt(q + 1) == quote) {
                    q += 2;
                    continue;
                }
                appendPlainRange(start, q + 1);
                _pos = q + 1;
                return;
            }
            q++;
        }
        // no closing quote: the quote is an ordinary character
        appendPlainRange(start, start + 1);
        // Reading resumes right after the lone quote, so references and members after it are still
        // found.
        _pos = start + 1;
    }

    private boolean precededByWordCharacter() {
        if (_pos == 0) {
            return false;
        }
        char before = _text.charAt(_pos - 1);
        return Character.isLetterOrDigit(before) || before == '_';
    }

    // [a].[b].&[c] : bracketed names joined by dots, "&" before a key name
    private void readOlapMember() {
        int start = _pos;
        int p = readBracketed(start);
        // An unclosed "[" is plain text, and reading goes on at the next character.
        if (p < 0) {
            appendPlainRange(start, start + 1);
            _pos = start + 1;
            return;
        }
        int length = _text.length();
        // Each further name needs a dot followed by "[" or "&[". Otherwise the member ends before
        // the dot, which stays plain. Example: [Dim].[Hier].&[Key] is one member; "[Dim]." is the
        // member [Dim] followed by a plain ".".
        while (p < length && _text.charAt(p) == '.') {
            int next = p + 1;
            if (next < length && _text.charAt(next) == '&') {
                next++;
            }
            int after = (next < length && _text.charAt(next) == '[') ? readBracketed(next) : -1;
            if (after < 0) {
                break;
            }
            p = after;
        }
        _pos = p;
        add(ExpressionIdentifier.getOlapMemberIdentifier(_text.substring(start, p)), start, p);
    }

    // the position after the "]" closing the "[" at start ("]]" stands for "]"), or -1
    private int readBracketed(int start) {
        int length = _text.length();
        int q = start + 1;
        while (q < length) {
            if (_text.charAt(q) == ']') {
                // A doubled "]" is content: "[a]]b]" is one name, and this returns 6.
                if (q + 1 < length && _text.charAt(q + 1) == ']') {
                    q += 2;
                    continue;
                }
                return q + 1;
            }
            q++;
        }
        return -1;
    }

    private ResourceIdentificationException error(String key, int start, int end) {
        // Math.min keeps the excerpt inside the text. The positions are passed to the message as
        // well as to the exception.
        String excerpt = _text.substring(start, Math.min(end, _text.length()));
        return new ResourceIdentificationException(
                IQMetadataResourceBundle.getMessageFormatter(key,
                        new Object[] { excerpt, Integer.valueOf(start), Integer.valueOf(end) }),
                _scope, start, end);
    }
}
