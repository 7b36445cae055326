/*
 * Turns expression text into a ParsedNode tree in one pass. Each call builds a fresh Run that
 * holds the text, a cursor and up to two scanned tokens of lookahead, so the parser instance
 * shares only its factory between calls. The scanner cuts tokens only when the parser peeks. The
 * grammar methods, one per binding level from or() down to primary(), each call the next tighter
 * level and build nodes left-associatively. Every node is made through the factory's
 * newCustomParsedNode, with the keywords kept as written. Scanning faults throw TokenError and
 * grammar faults throw ParseError, both carrying the offset of the offending token or character.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A hand-written tokenizer and recursive-descent parser for the expression texts of the
 * model: SAS SQL value expressions and conditions in which resources are written as
 * &lt;&lt;path&gt;&gt;, physical::&lt;&lt;path&gt;&gt; or prompt::&lt;&lt;id&gt;&gt;. From the loosest
 * binding to the tightest:
 * <pre>
 *   or        := and (OR and)*
 *   and       := not (AND not)*
 *   not       := (NOT | ^ | ~) not | predicate
 *   predicate := concat [ comparison concat | [NOT] BETWEEN concat AND concat
 *                       | [NOT] IN ( list ) | [NOT] LIKE concat [ESCAPE concat]
 *                       | [NOT] CONTAINS concat | IS [NOT] (NULL | MISSING) ]
 *   concat    := sum (|| sum)*
 *   sum       := product ((+ | -) product)*
 *   product   := unary ((* | /) unary)*
 *   unary     := (+ | -) unary | power
 *   power     := primary [** unary]
 *   primary   := number | string | date literal | reference | name | format
 *              | name ( [ALL | DISTINCT] [list] ) | ( expression ) | CASE ... END | { list }
 * </pre>
 * Keywords are matched in any case; the nodes keep them as they were written so that the
 * tree writes back as the same text.
 */
public class NodeParserImpl implements NodeParser {

    /**
     * Set once at construction and used for every node of every run.
     */
    private final NodeFactory _factory;

    /**
     * Creates a parser that builds plain nodes.
     */
    public NodeParserImpl() {
        // Nodes come out as ParsedNodeImpl, the plain factory's class.
        this(new NodeFactoryImpl());
    }

    /**
     * Creates a parser that builds its nodes with the given factory.
     *
     * @param factory the node factory
     */
    public NodeParserImpl(NodeFactory factory) {
        // The factory is kept exactly as given.
        _factory = factory;
    }

    /**
     * Parses from the loosest level, or(), so a plain value such as "1 + 2" is accepted as well as
     * a condition; parseAll rejects any tokens left over.
     */
    public ParsedNode parsePredicate(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                     boolean enableObjRefs) {
        return new Run(text, enableTuples, enableSets, enableObjRefs).parseAll();
    }

    /**
     * The body is the same as parsePredicate's, so a calculation text may also hold conditions
     * such as "a > 1".
     */
    public ParsedNode parseCalculation(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                       boolean enableObjRefs) {
        return new Run(text, enableTuples, enableSets, enableObjRefs).parseAll();
    }

    public ParsedNode parseFormat(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                  boolean enableObjRefs) {
        // Only one token is read; the text does not go through the grammar at all.
        Run run = new Run(text, enableTuples, enableSets, enableObjRefs);
        Token token = run.next();
        // Accepted: a FORMAT token such as "dollar12.2" or "$char10.", or a NAME without a dot
        // such as "best". "a.b" (a NAME with a dot) and "12" (a NUMBER) are rejected at the
        // token's start.
        if (token.kind != FORMAT && !(token.kind == NAME && token.text.indexOf('.') < 0)) {
            throw new ParseError("Not a SAS format name: '" + token.text + "'", token.start); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Anything after the single token is an error, e.g. "best12. x" fails at 'x'.
        run.expectEnd();
        // The token text, with its case and digits unchanged, becomes the only keyword of a name
        // node.
        return node(ParsedNode.NODE_NAME, new Object[] { token.text }, null);
    }

    /**
     * Every node in the tree is built here, so a factory that overrides newCustomParsedNode sees
     * all of them; the factory's other helpers are never called by this parser.
     */
    private ParsedNode node(int type, Object[] keywords, ParsedNode[] children) {
        return _factory.newCustomParsedNode(type, keywords, children);
    }

    // ------------------------------------------------------------------ tokens

    private static final int END = 0;
    private static final int NAME = 1;       // word, qualified name, OLAP member name
    private static final int NUMBER = 2;
    private static final int STRING = 3;     // quoted, no suffix
    private static final int DATELIT = 4;    // quoted with d, t or dt
    private static final int REFERENCE = 5;  // <<...>> with its prefix
    private static final int FORMAT = 6;     // best12. $char10. dollar12.2
    /**
     * Operators and punctuation, taken from the fixed symbol table in scan().
     */
    private static final int SYMBOL = 7;

    /**
     * Immutable. start is the offset of the token's first character in the text; for END it is the
     * text length, and it is the position reported in errors.
     */
    private static final class Token {
        final int kind;
        final String text;
        final int start;

        Token(int kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        /**
         * Matches only NAME tokens and ignores case, so a quoted 'AND' or a number can never act
         * as a keyword.
         */
        boolean isWord(String word) {
            return kind == NAME && text.equalsIgnoreCase(word);
        }

        /**
         * Exact, case-sensitive match, and only on SYMBOL tokens.
         */
        boolean isSymbol(String symbol) {
            return kind == SYMBOL && text.equals(symbol);
        }
    }

    /** Words that end or join operands and so cannot be operands themselves. */
    private static final Set RESERVED = new HashSet(Arrays.asList(new String[] {
            "AND", "OR", "NOT", "IN", "LIKE", "BETWEEN", "IS", "CONTAINS", "ESCAPE", //$NON-NLS-1$ ...
            "CASE", "WHEN", "THEN", "ELSE", "END" }));

    /** Comparison operators, symbols and SAS mnemonics, to node types. */
    private static final Map COMPARISONS = new HashMap();

    static {
        // Keys are symbols, plus mnemonics in upper case, because predicate() upper-cases NAME
        // text before the lookup. The int values are boxed to Integer and used unchanged as node
        // types.
        Object[][] pairs = {
                { "=", ParsedNode.NODE_EQUALS }, { "EQ", ParsedNode.NODE_EQUALS },
                { "<>", 393218 }, { "^=", 393218 }, { "~=", 393218 }, { "!=", 393218 }, { "NE", 393218 }, { "NEQ", 393218 },
                { "<", 393219 }, { "LT", 393219 }, { "<=", 393220 }, { "LE", 393220 },
                { ">", 393221 }, { "GT", 393221 }, { ">=", 393222 }, { "GE", 393222 },
                { "EQT", ParsedNode.NODE_EQUALS_TRUNC }, { "NET", 393234 }, { "LTT", 393235 },
                { "LET", 393236 }, { "GTT", 393237 }, { "GET", 393238 } };
        // The keys are distinct, so no entry overwrites another.
        for (int i = 0; i < pairs.length; i++) {
            COMPARISONS.put(pairs[i][0], pairs[i][1]);
        }
    }

    /** One reading of one text. */
    private final class Run {
        /**
         * Never null; a null text is stored as empty.
         */
        private final String _text;
        private final boolean _tuples;
        private final boolean _sets;
        private final boolean _objRefs;
        /**
         * Offset of the next unscanned character. It already lies past any peeked tokens, because
         * tokens are scanned ahead.
         */
        private int _pos = 0;
        /**
         * The next token, or null if it has not been scanned yet.
         */
        private Token _peeked = null;
        /**
         * The token after _peeked. It is filled only while _peeked is set, which keeps the two
         * slots in text order.
         */
        private Token _peeked2 = null;

        Run(String text, boolean tuples, boolean sets, boolean objRefs) {
            // A null text then fails in parseAll with "Empty expression" at offset 0.
            _text = (text == null) ? "" : text; //$NON-NLS-1$
            _tuples = tuples;
            _sets = sets;
            _objRefs = objRefs;
        }

        // -------------------------------------------------------------- tokenizer

        Token peek() {
            // Scans at most once per token, so repeated peeks do not move the cursor.
            if (_peeked == null) {
                _peeked = scan();
            }
            return _peeked;
        }

        Token peek2() {
            // Fills the first slot before the second; otherwise the second scan would take the
            // nearer token.
            peek();
            if (_peeked2 == null) {
                _peeked2 = scan();
            }
            return _peeked2;
        }

        /**
         * Shifts the buffer: the second lookahead token becomes the first, and the second slot is
         * rescanned on demand.
         */
        Token next() {
            Token t = peek();
            _peeked = _peeked2;
            _peeked2 = null;
            return t;
        }

        private Token scan() {
            // Whitespace and comments are skipped before every token, so a text ending in a
            // comment still gives an END token at the text length.
            skipBlanksAndComments();
            int length = _text.length();
            if (_pos >= length) {
                // END is returned on every scan at the end, so loops that stop on a missing word
                // or symbol always stop.
                return new Token(END, "", length); //$NON-NLS-1$
            }
            int start = _pos;
            char c = _text.charAt(start);
            // Checked before letters so that "<<" always opens a reference and never reaches the
            // symbol table as "<" twice.
            if (_text.startsWith("<<", start)) { //$NON-NLS-1$
                return scanReference(start, start);
            }
            if (Character.isLetter(c) || c == '_') {
                int p = wordEnd(start);
                String word = _text.substring(start, p);
                // A prefix counts only when "::<<" follows it with no blanks. For
                // "prompt::<<p1>>", p is 6 and the "<<" opens at 8; the token text keeps the
                // prefix.
                if ((word.equalsIgnoreCase("physical") || word.equalsIgnoreCase("prompt")) //$NON-NLS-1$ //$NON-NLS-2$
                        && _text.startsWith("::<<", p)) { //$NON-NLS-1$
                    return scanReference(start, p + 2);
                }
                // Any other word, including a physical or prompt with no "::<<" after it, is read
                // as a name or a format.
                return scanWordOrFormat(start, p);
            }
            // "$char10." gives wordEnd(1) = 7, which is a '.', so the result is FORMAT "$char10.";
            // a '$' with no dot after its word is an error.
            if (c == '$') {
                int p = wordEnd(start + 1);
                if (p < length && _text.charAt(p) == '.') {
                    return scanFormatTail(start, p);
                }
                throw new TokenError("A '$' must start a character format name", start); //$NON-NLS-1$
            }
            // A digit, or a dot followed by a digit as in ".5", starts a number.
            if (Character.isDigit(c) || (c == '.' && start + 1 < length && Character.isDigit(_text.charAt(start + 1)))) {
                return scanNumber(start);
            }
            if (c == '.') {
                // a lone period is the SAS missing value
                _pos = start + 1;
                return new Token(NUMBER, ".", start); //$NON-NLS-1$
            }
            if (c == '\'' || c == '"') {
                // Both quote characters start a string; the string ends at the same kind of quote.
                return scanString(start, c);
            }
            if (c == '[') {
                // A '[' starts a bracketed member name, which becomes a NAME token.
                return scanMember(start);
            }
            // Two-character symbols come first so that "<=" is not read as "<" then "=", and "!="
            // not as "!" then "=".
            String[] symbols = { "||", "**", "<=", ">=", "<>", "^=", "~=", "!=", "=", "<", ">", "+", "-", "*", "/", //$NON-NLS-1$ ...
                    "(", ")", ",", "{", "}", "^", "~", "!", "?" };
            for (int i = 0; i < symbols.length; i++) {
                if (_text.startsWith(symbols[i], start)) {
                    _pos = start + symbols[i].length();
                    return new Token(SYMBOL, symbols[i], start);
                }
            }
            // No token can start here; the error points at the character.
            throw new TokenError("Unexpected character '" + c + "'", start); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Loops so that runs of blanks and back-to-back comments are all skipped. It stops at the
         * first character that starts neither.
         */
        private void skipBlanksAndComments() {
            int length = _text.length();
            while (_pos < length) {
                char c = _text.charAt(_pos);
                if (Character.isWhitespace(c)) {
                    _pos++;
                } else if (_text.startsWith("/*", _pos)) { //$NON-NLS-1$
                    int close = _text.indexOf("*/", _pos + 2); //$NON-NLS-1$
                    if (close < 0) {
                        throw new TokenError("Unterminated comment", _pos); //$NON-NLS-1$
                    }
                    _pos = close + 2;
                } else if (_text.startsWith("<!--", _pos)) { //$NON-NLS-1$
                    int close = _text.indexOf("-->", _pos + 4); //$NON-NLS-1$
                    if (close < 0) {
                        throw new TokenError("Unterminated escape", _pos); //$NON-NLS-1$
                    }
                    _pos = close + 3;
                } else {
                    return;
                }
            }
        }

        /**
         * Returns the first index at or after p that is not a letter, digit or underscore; this is
         * p itself when none follow.
         */
        private int wordEnd(int p) {
            int length = _text.length();
            while (p < length && (Character.isLetterOrDigit(_text.charAt(p)) || _text.charAt(p) == '_')) {
                p++;
            }
            return p;
        }

        // [prefix::]<<part.part>>; parts may be double-quoted
        private Token scanReference(int start, int open) {
            int length = _text.length();
            int p = open + 2;
            boolean quoted = false;
            while (p < length) {
                char c = _text.charAt(p);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && _text.startsWith(">>", p)) { //$NON-NLS-1$
                    _pos = p + 2;
                    return new Token(REFERENCE, _text.substring(start, _pos), start);
                }
                p++;
            }
            // The error points at the start of the prefix or "<<", not at the end of the text.
            throw new TokenError("Unterminated resource reference", start); //$NON-NLS-1$
        }

        // word, qualified name a.b.c, or format name like best12. / dollar12.2
        private Token scanWordOrFormat(int start, int p) {
            int length = _text.length();
            while (p < length && _text.charAt(p) == '.') {
                int after = p + 1;
                if (after < length && (Character.isLetter(_text.charAt(after)) || _text.charAt(after) == '_')) {
                    p = wordEnd(after);
                } else if (_text.substring(start, p).indexOf('.') < 0) {
                    return scanFormatTail(start, p);
                } else {
                    break;
                }
            }
            _pos = p;
            return new Token(NAME, _text.substring(start, p), start);
        }

        // the "." and decimals of a format name whose name part ends at p
        private Token scanFormatTail(int start, int p) {
            p++;
            int length = _text.length();
            while (p < length && Character.isDigit(_text.charAt(p))) {
                p++;
            }
            _pos = p;
            return new Token(FORMAT, _text.substring(start, p), start);
        }

        /**
         * Digits, an optional fraction and an exponent. The exponent is taken only when a digit
         * follows the 'e' and its optional sign: "1e5" is one token, while in "1e" the 'e' is left
         * and scans next as a NAME.
         */
        private Token scanNumber(int start) {
            int length = _text.length();
            int p = start;
            while (p < length && Character.isDigit(_text.charAt(p))) {
                p++;
            }
            if (p < length && _text.charAt(p) == '.') {
                p++;
                while (p < length && Character.isDigit(_text.charAt(p))) {
                    p++;
                }
            }
            if (p < length && (_text.charAt(p) == 'e' || _text.charAt(p) == 'E')) {
                int q = p + 1;
                if (q < length && (_text.charAt(q) == '+' || _text.charAt(q) == '-')) {
                    q++;
                }
                if (q < length && Character.isDigit(_text.charAt(q))) {
                    p = q;
                    while (p < length && Character.isDigit(_text.charAt(p))) {
                        p++;
                    }
                }
            }
            _pos = p;
            return new Token(NUMBER, _text.substring(start, p), start);
        }

        // 'text' with '' for a quote, optionally followed by d, t, dt (date literal) or n, x
        private Token scanString(int start, char quote) {
            int length = _text.length();
            int p = start + 1;
            while (true) {
                if (p >= length) {
                    throw new TokenError("Unterminated string", start); //$NON-NLS-1$
                }
                if (_text.charAt(p) == quote) {
                    if (p + 1 < length && _text.charAt(p + 1) == quote) {
                        p += 2;
                        continue;
                    }
                    break;
                }
                p++;
            }
            p++;
            // The suffix is the word right after the closing quote, lower-cased. An unrecognised
            // suffix is not consumed and becomes the next token.
            int suffixEnd = wordEnd(p);
            String suffix = _text.substring(p, suffixEnd).toLowerCase(Locale.ENGLISH);
            int kind = STRING;
            if (suffix.equals("d") || suffix.equals("t") || suffix.equals("dt")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                kind = DATELIT;
                p = suffixEnd;
            } else if (suffix.equals("n")) { //$NON-NLS-1$
                // A quoted name such as 'my col'n becomes a NAME, so it parses like a plain name
                // but with its quotes kept.
                kind = NAME;
                p = suffixEnd;
            } else if (suffix.equals("x")) { //$NON-NLS-1$
                // An 'x' suffix gets the same kind as date literals, so primary() turns it into a
                // special literal node.
                kind = DATELIT;
                p = suffixEnd;
            }
            _pos = p;
            return new Token(kind, _text.substring(start, p), start);
        }

        // [a].[b].&[key].Children
        private Token scanMember(int start) {
            int p = bracketEnd(start);
            int length = _text.length();
            while (p < length && _text.charAt(p) == '.') {
                int q = p + 1;
                if (q < length && _text.charAt(q) == '&') {
                    // Member keys are accepted only when object references are enabled; the error
                    // points at the '&'.
                    if (!_objRefs) {
                        throw new TokenError("Member keys ('&[') are not enabled", q); //$NON-NLS-1$
                    }
                    q++;
                }
                if (q < length && _text.charAt(q) == '[') {
                    p = bracketEnd(q);
                } else if (q < length && (Character.isLetter(_text.charAt(q)) || _text.charAt(q) == '_')) {
                    p = wordEnd(q);
                } else {
                    // A dot followed by anything else is left for the next token.
                    break;
                }
            }
            _pos = p;
            return new Token(NAME, _text.substring(start, p), start);
        }

        /**
         * Inside brackets, "]]" stands for one ']' and does not close the name; the result is the
         * index just after the closing bracket. For "[a]]b]" that is 6.
         */
        private int bracketEnd(int open) {
            int length = _text.length();
            int p = open + 1;
            while (p < length) {
                if (_text.charAt(p) == ']') {
                    if (p + 1 < length && _text.charAt(p + 1) == ']') {
                        p += 2;
                        continue;
                    }
                    return p + 1;
                }
                p++;
            }
            throw new TokenError("Unterminated member name", open); //$NON-NLS-1$
        }

        // -------------------------------------------------------------- parser

        ParsedNode parseAll() {
            // Text that is empty or holds only blanks and comments fails here, at the text length.
            if (peek().kind == END) {
                throw new ParseError("Empty expression", peek().start); //$NON-NLS-1$
            }
            ParsedNode root = or();
            // Leftover tokens are errors; "a b" fails with "Unexpected 'b'".
            expectEnd();
            return root;
        }

        /**
         * Only peeks, so it does not consume; parseFormat relies on this after its single next().
         */
        void expectEnd() {
            Token t = peek();
            if (t.kind != END) {
                throw unexpected(t);
            }
        }

        /**
         * Builds the error and does not throw it, so callers write "throw unexpected(t)".
         */
        private ParseError unexpected(Token t) {
            return (t.kind == END)
                    ? new ParseError("Unexpected end of expression", t.start) //$NON-NLS-1$
                    : new ParseError("Unexpected '" + t.text + "'", t.start); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Consumes the token even when it does not match, before the error is thrown.
         */
        private Token expectSymbol(String symbol) {
            Token t = next();
            if (!t.isSymbol(symbol)) {
                throw new ParseError("Expected '" + symbol + "' but found '" + t.text + "'", t.start); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return t;
        }

        private Token expectWord(String word) {
            Token t = next();
            if (!t.isWord(word)) {
                throw new ParseError("Expected " + word + " but found '" + t.text + "'", t.start); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return t;
        }

        /**
         * Left-associative: "a OR b OR c" becomes OR(OR(a, b), c). The keyword is kept as written,
         * such as "or".
         */
        private ParsedNode or() {
            ParsedNode left = and();
            while (peek().isWord("OR")) { //$NON-NLS-1$
                Token op = next();
                left = node(ParsedNode.NODE_OREXP, new Object[] { op.text }, new ParsedNode[] { left, and() });
            }
            return left;
        }

        /**
         * Binds tighter than OR: "a OR b AND c" becomes OR(a, AND(b, c)).
         */
        private ParsedNode and() {
            ParsedNode left = not();
            while (peek().isWord("AND")) { //$NON-NLS-1$
                Token op = next();
                left = node(ParsedNode.NODE_ANDEXP, new Object[] { op.text }, new ParsedNode[] { left, not() });
            }
            return left;
        }

        /**
         * Only a NOT at the start of an operand is read here; it recurses, so "NOT NOT a" nests
         * twice. A NOT after a value belongs to predicate().
         */
        private ParsedNode not() {
            Token t = peek();
            if (t.isWord("NOT") || t.isSymbol("^") || t.isSymbol("~") || t.isSymbol("!")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                next();
                return node(ParsedNode.NODE_NOTEXP, new Object[] { t.text }, new ParsedNode[] { not() });
            }
            return predicate();
        }

        /**
         * At most one predicate operator follows a value, so predicates do not chain. In "a < b <
         * c", the second '<' is left over and parseAll reports "Unexpected '<'".
         */
        private ParsedNode predicate() {
            ParsedNode left = concat();
            Token t = peek();
            Token not = null;
            if (t.isWord("NOT")) { //$NON-NLS-1$
                // Two-token lookahead: NOT is consumed only before IN, LIKE, BETWEEN, CONTAINS or
                // '?'; otherwise it is left in place.
                Token after = peek2();
                if (after.isWord("IN") || after.isWord("LIKE") || after.isWord("BETWEEN") || after.isWord("CONTAINS") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        || after.isSymbol("?")) { //$NON-NLS-1$
                    not = next();
                    t = peek();
                }
            }
            // Symbols are looked up as written and NAME text in upper case, so "eq" and "Eq" both
            // match; any other token kind never compares.
            Integer comparison = (t.kind == SYMBOL) ? (Integer) COMPARISONS.get(t.text)
                    : (t.kind == NAME) ? (Integer) COMPARISONS.get(t.text.toUpperCase(Locale.ENGLISH)) : null;
            // A NOT is never consumed before a comparison, so a comparison here always has no NOT.
            // The operator keyword is stored padded, e.g. " = ".
            if (not == null && comparison != null) {
                next();
                ParsedNode right = concat();
                return node(comparison.intValue(), new Object[] { " " + t.text + " " }, new ParsedNode[] { left, right }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The bounds are read at concat level, so the AND that follows is taken as BETWEEN's
            // delimiter. "x BETWEEN 1 AND 5 AND y = 2" becomes AND(BETWEEN(x, 1, 5), y = 2).
            if (t.isWord("BETWEEN")) { //$NON-NLS-1$
                next();
                ParsedNode low = concat();
                Token and = expectWord("AND"); //$NON-NLS-1$
                ParsedNode high = concat();
                ParsedNode[] kids = { left, low, high };
                return (not == null)
                        ? node(ParsedNode.NODE_BETWEEN, new Object[] { t.text, and.text }, kids)
                        : node(ParsedNode.NODE_NOTBETWEEN, new Object[] { not.text, t.text, and.text }, kids);
            }
            if (t.isWord("IN")) { //$NON-NLS-1$
                next();
                Token open = expectSymbol("("); //$NON-NLS-1$
                // list(true) lets "x IN ()" give an empty list node with null children; one item
                // stands alone and is not wrapped in a list.
                ParsedNode list = list(true);
                Token close = expectSymbol(")"); //$NON-NLS-1$
                ParsedNode[] kids = { left, list };
                return (not == null)
                        ? node(ParsedNode.NODE_IN, new Object[] { t.text, open.text, close.text }, kids)
                        : node(ParsedNode.NODE_NOTIN, new Object[] { not.text, t.text, open.text, close.text }, kids);
            }
            if (t.isWord("LIKE")) { //$NON-NLS-1$
                next();
                ParsedNode pattern = concat();
                // ESCAPE is checked only after a LIKE pattern, and its operand is read at concat
                // level.
                if (peek().isWord("ESCAPE")) { //$NON-NLS-1$
                    Token escape = next();
                    ParsedNode[] kids = { left, pattern, concat() };
                    return (not == null)
                            ? node(ParsedNode.NODE_LIKEESCAPE, new Object[] { t.text, escape.text }, kids)
                            : node(ParsedNode.NODE_NOTLIKEESCAPE, new Object[] { not.text + " " + t.text, escape.text }, kids); //$NON-NLS-1$
                }
                ParsedNode[] kids = { left, pattern };
                return (not == null)
                        ? node(ParsedNode.NODE_LIKE, new Object[] { t.text }, kids)
                        : node(ParsedNode.NODE_NOTLIKE, new Object[] { t.text, not.text }, kids);
            }
            // The symbol '?' is accepted in place of CONTAINS, and its node keeps '?' as the
            // keyword.
            if (t.isWord("CONTAINS") || t.isSymbol("?")) { //$NON-NLS-1$ //$NON-NLS-2$
                next();
                ParsedNode[] kids = { left, concat() };
                return (not == null)
                        ? node(ParsedNode.NODE_CONTAINS, new Object[] { t.text }, kids)
                        : node(ParsedNode.NODE_NOTCONTAINS, new Object[] { t.text, not.text }, kids);
            }
            // IS takes its own NOT after the word, as in "x IS NOT NULL", so a NOT before IS is
            // never consumed here.
            if (not == null && t.isWord("IS")) { //$NON-NLS-1$
                next();
                Token isNot = peek().isWord("NOT") ? next() : null; //$NON-NLS-1$
                Token term = next();
                if (!(term.isWord("NULL") || term.isWord("MISSING"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new ParseError("Expected NULL or MISSING but found '" + term.text + "'", term.start); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // NULL or MISSING is kept, as written, in a name node that is the second child.
                ParsedNode[] kids = { left, node(ParsedNode.NODE_NAME, new Object[] { term.text }, null) };
                return (isNot == null)
                        ? node(ParsedNode.NODE_ISNULL, new Object[] { t.text }, kids)
                        : node(ParsedNode.NODE_ISNOTNULL, new Object[] { t.text, isNot.text }, kids);
            }
            // No predicate operator follows, so the value itself is returned.
            return left;
        }

        /**
         * Looser than + and -: "a || b + c" becomes CONCAT(a, ADD(b, c)).
         */
        private ParsedNode concat() {
            ParsedNode left = sum();
            while (peek().isSymbol("||")) { //$NON-NLS-1$
                Token op = next();
                left = node(ParsedNode.NODE_CONCATENATE, new Object[] { op.text }, new ParsedNode[] { left, sum() });
            }
            return left;
        }

        /**
         * Left-associative: "8 - 3 - 1" becomes SUB(SUB(8, 3), 1), which evaluates to 4.
         */
        private ParsedNode sum() {
            ParsedNode left = product();
            while (peek().isSymbol("+") || peek().isSymbol("-")) { //$NON-NLS-1$ //$NON-NLS-2$
                Token op = next();
                int type = op.text.equals("+") ? ParsedNode.NODE_ADDITION : ParsedNode.NODE_SUBTRACTION; //$NON-NLS-1$
                left = node(type, new Object[] { op.text }, new ParsedNode[] { left, product() });
            }
            return left;
        }

        /**
         * Tighter than + and -: "1 + 2 * 3" becomes ADD(1, MUL(2, 3)).
         */
        private ParsedNode product() {
            ParsedNode left = unary();
            while (peek().isSymbol("*") || peek().isSymbol("/")) { //$NON-NLS-1$ //$NON-NLS-2$
                Token op = next();
                int type = op.text.equals("*") ? ParsedNode.NODE_MULTIPLICATION : ParsedNode.NODE_DIVISION; //$NON-NLS-1$
                left = node(type, new Object[] { op.text }, new ParsedNode[] { left, unary() });
            }
            return left;
        }

        /**
         * Signs recurse, so "--a" nests twice. "-2 ** 2" becomes MINUS(POWER(2, 2)) because the
         * sign is taken before the power.
         */
        private ParsedNode unary() {
            Token t = peek();
            if (t.isSymbol("+") || t.isSymbol("-")) { //$NON-NLS-1$ //$NON-NLS-2$
                next();
                int type = t.text.equals("+") ? ParsedNode.NODE_UNARYPLUS : ParsedNode.NODE_UNARYMINUS; //$NON-NLS-1$
                return node(type, new Object[] { t.text }, new ParsedNode[] { unary() });
            }
            ParsedNode base = primary();
            if (peek().isSymbol("**")) { //$NON-NLS-1$
                Token op = next();
                // The exponent is parsed by unary(), which makes ** right-associative and allows a
                // sign: "2 ** 3 ** 2" becomes POWER(2, POWER(3, 2)), and "2 ** -1" parses.
                return node(ParsedNode.NODE_POWER, new Object[] { op.text }, new ParsedNode[] { base, unary() });
            }
            return base;
        }

        private ParsedNode primary() {
            // The token is consumed before the switch, so each error below points at the token
            // that was just read.
            Token t = next();
            switch (t.kind) {
                case NUMBER:
                    return node(ParsedNode.NODE_NUMLIT, new Object[] { t.text }, null);
                case DATELIT:
                    return node(ParsedNode.NODE_SPECIALLITERAL, new Object[] { t.text }, null);
                case FORMAT:
                    return node(ParsedNode.NODE_NAME, new Object[] { t.text }, null);
                case STRING: {
                    // the content keeps its quotes, so that it reaches the expression as a quoted constant
                    ParsedNode content = node(ParsedNode.NODE_TEXT, new Object[] { t.text }, null);
                    return node(ParsedNode.NODE_CHARLIT, new Object[] { "" }, new ParsedNode[] { content }); //$NON-NLS-1$
                }
                case REFERENCE:
                    return reference(t);
                case NAME:
                    return nameOrCall(t);
                case SYMBOL:
                    if (t.text.equals("(")) { //$NON-NLS-1$
                        // With tuples enabled, "(a, b)" yields a list node and "(a)" just a; "()"
                        // still fails, because list(false) does not accept empty. Without tuples a
                        // comma inside parentheses is an error.
                        ParsedNode inner = _tuples ? list(false) : or();
                        Token close = expectSymbol(")"); //$NON-NLS-1$
                        return node(ParsedNode.NODE_PARENTHESIS, new Object[] { t.text, close.text }, new ParsedNode[] { inner });
                    }
                    // Braces are read only when sets are enabled; otherwise '{' falls through to
                    // the error.
                    if (t.text.equals("{") && _sets) { //$NON-NLS-1$
                        ParsedNode inner = list(true);
                        Token close = expectSymbol("}"); //$NON-NLS-1$
                        return node(ParsedNode.NODE_SET, new Object[] { t.text, close.text }, new ParsedNode[] { inner });
                    }
                    throw unexpected(t);
                default:
                    throw unexpected(t);
            }
        }

        // <<a.b>> -> resource qualifier; prompt::<<p>> -> prompt qualifier
        private ParsedNode reference(Token t) {
            String text = t.text;
            int open = text.indexOf("<<"); //$NON-NLS-1$
            String prefix = text.substring(0, open);
            String path = text.substring(open + 2, text.length() - 2);
            if (prefix.toLowerCase(Locale.ENGLISH).startsWith("prompt")) { //$NON-NLS-1$
                // The prefix minus its trailing "::" keeps its written case, e.g. "Prompt"; the
                // reference keeps "<<...>>" whole in a second name node.
                ParsedNode word = node(ParsedNode.NODE_NAME, new Object[] { prefix.substring(0, prefix.length() - 2) }, null);
                ParsedNode ref = node(ParsedNode.NODE_NAME, new Object[] { text.substring(open) }, null);
                return node(ParsedNode.NODE_TERNARYQUALIFIER, new Object[] { "::" }, new ParsedNode[] { word, ref }); //$NON-NLS-1$
            }
            int lastDot = lastUnquotedDot(path);
            String qualifier = text.substring(0, open + 2 + lastDot + 1);
            String name = path.substring(lastDot + 1);
            ParsedNode nameNode = node(ParsedNode.NODE_NAME, new Object[] { name }, null);
            return node(ParsedNode.NODE_RESOURCEQUALIFIER, new Object[] { qualifier, ">>" }, new ParsedNode[] { nameNode }); //$NON-NLS-1$
        }

        /**
         * Dots inside double quotes are ignored: for a."b.c" the result is 1; it is -1 when there
         * is no unquoted dot.
         */
        private int lastUnquotedDot(String path) {
            int last = -1;
            boolean quoted = false;
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == '.' && !quoted) {
                    last = i;
                }
            }
            return last;
        }

        private ParsedNode nameOrCall(Token t) {
            String upper = t.text.toUpperCase(Locale.ENGLISH);
            // CASE is tested before the reserved set, which also contains it.
            if (upper.equals("CASE")) { //$NON-NLS-1$
                return caseExpression(t);
            }
            // Reserved words cannot be operands, so "a = AND" fails at AND.
            if (RESERVED.contains(upper)) {
                throw unexpected(t);
            }
            // Only an undotted, unbracketed word right before '(' is a call; a dotted or bracketed
            // name is always a plain name, even when '(' follows it.
            if (!peek().isSymbol("(") || t.text.indexOf('.') >= 0 || t.text.startsWith("[")) { //$NON-NLS-1$ //$NON-NLS-2$
                return node(ParsedNode.NODE_NAME, new Object[] { t.text }, null);
            }
            next(); // (
            Token modifier = null;
            // DISTINCT or ALL counts as a modifier only when a real argument follows, so "f(all)"
            // passes ALL as an ordinary name argument.
            if ((peek().isWord("DISTINCT") || peek().isWord("ALL")) && !peek2().isSymbol(")") //$NON-NLS-1$ //$NON-NLS-2$
                    && !peek2().isSymbol(",")) { //$NON-NLS-1$ //$NON-NLS-2$
                modifier = next();
            }
            List args = new ArrayList();
            if (!peek().isSymbol(")")) { //$NON-NLS-1$
                args.add(argument());
                while (peek().isSymbol(",")) { //$NON-NLS-1$
                    next();
                    args.add(argument());
                }
            }
            expectSymbol(")"); //$NON-NLS-1$
            // null for no arguments, the argument itself for one, and otherwise a list node joined
            // by ", ".
            ParsedNode argNode = (args.size() == 0) ? null : (args.size() == 1) ? (ParsedNode) args.get(0)
                    : node(ParsedNode.NODE_LIST, new Object[] { ", " }, //$NON-NLS-1$
                            (ParsedNode[]) args.toArray(new ParsedNode[args.size()]));
            // A non-null result marks the name as a summary function; the definition is also
            // stored as the node's second keyword.
            AggregateDefinition aggregate = AggregateDefinition.forName(t.text);
            // An aggregate node needs a modifier or exactly one argument. "SUM(a, b)" and "SUM()"
            // therefore become plain function nodes.
            if (aggregate != null && (modifier != null || args.size() == 1)) {
                if (modifier == null) {
                    return node(ParsedNode.NODE_AGGREGATE, new Object[] { t.text, aggregate }, new ParsedNode[] { argNode });
                }
                boolean distinct = modifier.isWord("DISTINCT"); //$NON-NLS-1$
                ParsedNode modifierNode = node(distinct ? ParsedNode.NODE_DISTINCT : ParsedNode.NODE_ALL,
                        new Object[] { modifier.text }, null);
                // The modifier node always comes first, before the argument node.
                ParsedNode[] kids = (argNode == null) ? new ParsedNode[] { modifierNode } : new ParsedNode[] { modifierNode, argNode };
                return node(distinct ? ParsedNode.NODE_AGGREGATE_DISTINCT : ParsedNode.NODE_AGGREGATE_ALL,
                        new Object[] { t.text, aggregate }, kids);
            }
            // DISTINCT or ALL before the arguments of a non-summary function is an error at the
            // modifier.
            if (modifier != null) {
                throw new ParseError(modifier.text + " is only allowed in a summary function", modifier.start); //$NON-NLS-1$
            }
            return node(ParsedNode.NODE_FUNCTION, new Object[] { t.text },
                    (argNode == null) ? null : new ParsedNode[] { argNode });
        }

        // an argument; a lone * as in COUNT(*)
        private ParsedNode argument() {
            // A lone '*' is accepted only when ')' or ',' follows, as in COUNT(*). In "f(* 2)" the
            // '*' reaches or() and fails as unexpected.
            if (peek().isSymbol("*") && (peek2().isSymbol(")") || peek2().isSymbol(","))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                Token star = next();
                return node(ParsedNode.NODE_WILDCARDCHAR, new Object[] { star.text }, null);
            }
            return or();
        }

        // items separated by commas: one item stands alone, more make a list node
        private ParsedNode list(boolean allowEmpty) {
            List items = new ArrayList();
            // Only IN and set braces pass true; an empty list node has null children.
            if (allowEmpty && (peek().isSymbol(")") || peek().isSymbol("}"))) { //$NON-NLS-1$ //$NON-NLS-2$
                return node(ParsedNode.NODE_LIST, new Object[] { ", " }, null); //$NON-NLS-1$
            }
            items.add(or());
            while (peek().isSymbol(",")) { //$NON-NLS-1$
                next();
                items.add(or());
            }
            // One item is returned alone, so "(a)" with tuples and "x IN (1)" carry no list node.
            return (items.size() == 1) ? (ParsedNode) items.get(0)
                    : node(ParsedNode.NODE_LIST, new Object[] { ", " }, //$NON-NLS-1$
                            (ParsedNode[]) items.toArray(new ParsedNode[items.size()]));
        }

        // CASE [operand] WHEN x THEN y ... [ELSE z] END
        private ParsedNode caseExpression(Token caseToken) {
            // A WHEN right after CASE makes a searched CASE; anything else is parsed as the
            // operand of a simple CASE, e.g. "CASE x WHEN 1 THEN ...".
            ParsedNode operand = peek().isWord("WHEN") ? null : or(); //$NON-NLS-1$
            int whenType = (operand == null) ? ParsedNode.NODE_WHENTHENSEARCH : ParsedNode.NODE_WHENTHENSIMPLE;
            List parts = new ArrayList();
            while (peek().isWord("WHEN")) { //$NON-NLS-1$
                Token when = next();
                ParsedNode condition = or();
                Token then = expectWord("THEN"); //$NON-NLS-1$
                // The THEN result is wrapped in its own node, which is the second child of the
                // WHEN node.
                ParsedNode thenNode = node(ParsedNode.NODE_WHENTHEN, new Object[] { then.text }, new ParsedNode[] { or() });
                parts.add(node(whenType, new Object[] { when.text }, new ParsedNode[] { condition, thenNode }));
            }
            // At least one WHEN is required; "CASE x END" fails at END.
            if (parts.isEmpty()) {
                throw new ParseError("Expected WHEN but found '" + peek().text + "'", peek().start); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (peek().isWord("ELSE")) { //$NON-NLS-1$
                Token elseToken = next();
                parts.add(node(ParsedNode.NODE_WHENTHENELSE, new Object[] { elseToken.text }, new ParsedNode[] { or() }));
            }
            Token end = expectWord("END"); //$NON-NLS-1$
            // One WHEN with no ELSE stands alone; otherwise the parts form a list node joined by
            // single spaces, with any ELSE last.
            ParsedNode list = (parts.size() == 1) ? (ParsedNode) parts.get(0)
                    : node(ParsedNode.NODE_LIST, new Object[] { " " }, //$NON-NLS-1$
                            (ParsedNode[]) parts.toArray(new ParsedNode[parts.size()]));
            // Both CASE and END are kept as written so the tree writes back as the same text.
            Object[] keywords = { caseToken.text, end.text };
            return (operand == null)
                    ? node(ParsedNode.NODE_CASESEARCH, keywords, new ParsedNode[] { list })
                    : node(ParsedNode.NODE_CASESIMPLE, keywords, new ParsedNode[] { operand, list });
        }
    }
}
