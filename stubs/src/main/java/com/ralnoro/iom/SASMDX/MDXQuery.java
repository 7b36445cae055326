// Stand-in for the OLAP server's MDX reader: answers the plain set forms from a described cube.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one MDX statement against the cubes of the stand-in server. It is no MDX engine; it
 * reads only these forms and refuses anything else, naming the statement:
 * <pre>
 *   [WITH {MEMBER [Measures].[name] AS number|'measure' | SET [name] AS 'set, ...'} ...]
 *   SELECT [NON EMPTY] set ON COLUMNS|ROWS|PAGES|AXIS(n)|n, ... FROM [cube] [WHERE member | (member, ...)]
 *   DRILLTHROUGH [MAXROWS n] [FIRSTROWSET n] SELECT ... FROM [cube] [WHERE ...]
 * </pre>
 * where a set is a member, <code>{set, ...}</code>, <code>(member, ...)</code>, <code>({set})</code>,
 * <code>CROSSJOIN(set, set)</code>, <code>level|hierarchy|dimension.MEMBERS</code> (or
 * ALLMEMBERS), <code>member.CHILDREN</code>, <code>DESCENDANTS(member)</code> (the member and all
 * below it) and a set named by WITH. Names are unique names,
 * case ignored. A cell is
 * the sum of the leaf values below its members for its measure (the first measure when none is
 * named); a measure defined by WITH holds its number everywhere. The session's filters on the
 * cube (FILTERED_TOTAL sets) leave only the leaf cells at or below a member of each filter's set:
 * the sums, DRILLTHROUGH rows and, under a filter, a measure defined by WITH count only those.
 */
final class MDXQuery
{
    private static final String SYMBOLS = "{}(),.";

    private final String _statement;
    private final List<String[]> _tokens = new ArrayList<String[]>();
    private final Map<String, CubeModel.Measure> _calculated = new HashMap<String, CubeModel.Measure>();
    private final Map<String, List<List<CubeModel.Member>>> _sets = new HashMap<String, List<List<CubeModel.Member>>>();
    private final List<List<List<CubeModel.Member>>> _filters = new ArrayList<List<List<CubeModel.Member>>>();
    private CubeModel _cube;
    private int _position;

    private MDXQuery(String statement)
    {
        _statement = statement;
    }

    /**
     * Reads and answers the statement against the first of the cubes named by its FROM, with the
     * session's filter sets (by "cube hierarchy") on that cube.
     */
    static MDXResult run(List<CubeModel> cubes, String statement, Map<String, List<List<CubeModel.Member>>> filters)
            throws GenericError
    {
        MDXQuery query = new MDXQuery(statement == null ? "" : statement);
        query.tokenize(query._statement);
        query.findCube(cubes);
        for (Map.Entry<String, List<List<CubeModel.Member>>> filter : filters.entrySet())
        {
            if (cubeName(filter.getKey()).equalsIgnoreCase(query._cube.getName()))
            {
                query._filters.add(filter.getValue());
            }
        }
        return query.answer();
    }

    /**
     * Reads the set of a FILTERED_TOTAL definition, <code>'set, ...'</code>, against the cube that
     * its "cube hierarchy" names.
     */
    static List<List<CubeModel.Member>> filterSet(List<CubeModel> cubes, String cubeAndHierarchy, String definition)
            throws GenericError
    {
        MDXQuery query = new MDXQuery(definition);
        query.findCube(cubes, cubeName(cubeAndHierarchy));
        query.tokenize(definition);
        if (query._tokens.size() != 1 || !query.peek(0)[0].equals("S"))
        {
            throw query.refuse("a quoted set expected");
        }
        return query.inner(query.peek(0)[1], query::setList);
    }

    /** The cube of a "cube hierarchy" filter key, without brackets. */
    private static String cubeName(String cubeAndHierarchy)
    {
        return cubeAndHierarchy.split(" ")[0].replaceAll("^\\[|\\]$", "");
    }

    private GenericError refuse(String why)
    {
        return new GenericError("The stand-in OLAP server cannot answer the MDX statement (" + why + "): " + _statement);
    }

    // ----- tokens: {kind, text}; kinds: N name in brackets, W word, D number, S string, P symbol

    private void tokenize(String text) throws GenericError
    {
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (text.startsWith("//", i) || text.startsWith("--", i))
            {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end + 1;
            }
            else if (text.startsWith("/*", i))
            {
                int end = text.indexOf("*/", i + 2);
                if (end < 0)
                {
                    throw refuse("unclosed comment");
                }
                i = end + 2;
            }
            else if (c == '[' || c == '\'' || c == '"')
            {
                char close = c == '[' ? ']' : c;
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (true)
                {
                    if (j >= text.length())
                    {
                        throw refuse("unclosed " + c);
                    }
                    if (text.charAt(j) == close)
                    {
                        if (j + 1 < text.length() && text.charAt(j + 1) == close)
                        {
                            value.append(close);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    value.append(text.charAt(j++));
                }
                _tokens.add(new String[] {c == '[' ? "N" : "S", value.toString()});
                i = j + 1;
            }
            else if (Character.isDigit(c) || ((c == '-' || c == '+') && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))))
            {
                int j = i + 1;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.'))
                {
                    j++;
                }
                _tokens.add(new String[] {"D", text.substring(i, j)});
                i = j;
            }
            else if (Character.isLetter(c) || c == '_' || c == '&')
            {
                int j = i + 1;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '&'))
                {
                    j++;
                }
                _tokens.add(new String[] {"W", text.substring(i, j)});
                i = j;
            }
            else if (SYMBOLS.indexOf(c) >= 0)
            {
                _tokens.add(new String[] {"P", String.valueOf(c)});
                i++;
            }
            else
            {
                throw refuse("unexpected '" + c + "'");
            }
        }
    }

    private void findCube(List<CubeModel> cubes) throws GenericError
    {
        for (int i = 0; i + 1 < _tokens.size(); i++)
        {
            if (isWord(_tokens.get(i), "FROM"))
            {
                findCube(cubes, _tokens.get(i + 1)[1]);
                return;
            }
        }
        throw refuse("no FROM");
    }

    private void findCube(List<CubeModel> cubes, String name) throws GenericError
    {
        for (CubeModel cube : cubes)
        {
            if (cube.getName().equalsIgnoreCase(name))
            {
                _cube = cube;
                return;
            }
        }
        throw refuse("no cube " + name);
    }

    private static boolean isWord(String[] token, String word)
    {
        return token[0].equals("W") && token[1].equalsIgnoreCase(word);
    }

    private String[] peek(int ahead)
    {
        int at = _position + ahead;
        return at < _tokens.size() ? _tokens.get(at) : new String[] {"E", ""};
    }

    private boolean acceptWord(String word)
    {
        if (isWord(peek(0), word))
        {
            _position++;
            return true;
        }
        return false;
    }

    private boolean accept(String symbol)
    {
        String[] token = peek(0);
        if (token[0].equals("P") && token[1].equals(symbol))
        {
            _position++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws GenericError
    {
        if (!acceptWord(word))
        {
            throw refuse(word + " expected before '" + peek(0)[1] + "'");
        }
    }

    private void expect(String symbol) throws GenericError
    {
        if (!accept(symbol))
        {
            throw refuse("'" + symbol + "' expected before '" + peek(0)[1] + "'");
        }
    }

    private int number() throws GenericError
    {
        String[] token = peek(0);
        if (!token[0].equals("D"))
        {
            throw refuse("number expected before '" + token[1] + "'");
        }
        _position++;
        try
        {
            return Integer.parseInt(token[1]);
        }
        catch (NumberFormatException e)
        {
            throw refuse("whole number expected, not " + token[1]);
        }
    }

    // ----- statement

    private MDXResult answer() throws GenericError
    {
        boolean drillThrough = acceptWord("DRILLTHROUGH");
        int maxRows = -1;
        int firstRow = 1;
        while (drillThrough)
        {
            if (acceptWord("MAXROWS"))
            {
                maxRows = number();
            }
            else if (acceptWord("FIRSTROWSET"))
            {
                firstRow = number();
            }
            else
            {
                break;
            }
        }
        if (!drillThrough && acceptWord("WITH"))
        {
            do
            {
                if (acceptWord("SET"))
                {
                    defineSet();
                }
                else
                {
                    expectWord("MEMBER");
                    defineMeasure();
                }
            }
            while (isWord(peek(0), "MEMBER") || isWord(peek(0), "SET"));
        }
        expectWord("SELECT");
        Map<Integer, List<List<CubeModel.Member>>> axes = new TreeMap<Integer, List<List<CubeModel.Member>>>();
        List<Integer> nonEmpty = new ArrayList<Integer>();
        if (!isWord(peek(0), "FROM"))
        {
            do
            {
                boolean dropEmpty = acceptWord("NON");
                if (dropEmpty)
                {
                    expectWord("EMPTY");
                }
                List<List<CubeModel.Member>> set = set();
                expectWord("ON");
                int axis = axisNumber();
                if (axes.put(axis, set) != null)
                {
                    throw refuse("axis " + axis + " given twice");
                }
                if (dropEmpty)
                {
                    nonEmpty.add(axis);
                }
            }
            while (accept(","));
        }
        expectWord("FROM");
        _position++;
        List<CubeModel.Member> slicer = new ArrayList<CubeModel.Member>();
        if (acceptWord("WHERE"))
        {
            slicer = isSymbol(peek(0), "(") ? tuple() : Arrays.asList(member());
        }
        if (_position < _tokens.size())
        {
            throw refuse("unexpected '" + peek(0)[1] + "'");
        }
        List<List<List<CubeModel.Member>>> axisList = new ArrayList<List<List<CubeModel.Member>>>();
        for (Map.Entry<Integer, List<List<CubeModel.Member>>> axis : axes.entrySet())
        {
            if (axis.getKey().intValue() != axisList.size())
            {
                throw refuse("axis " + axisList.size() + " missing");
            }
            axisList.add(axis.getValue());
        }
        if (drillThrough)
        {
            axisList.addAll(_filters);
            List<Object[]> rows = _cube.leafRows(slicer, axisList);
            int from = Math.min(rows.size(), Math.max(0, firstRow - 1));
            int to = maxRows < 0 ? rows.size() : Math.min(rows.size(), from + maxRows);
            return new MDXResult(_statement, _cube, _cube.leafColumns(), new ArrayList<Object[]>(rows.subList(from, to)));
        }
        Double[] cells = cells(axisList, slicer);
        if (!nonEmpty.isEmpty())
        {
            List<List<List<CubeModel.Member>>> kept = new ArrayList<List<List<CubeModel.Member>>>();
            for (int axis = 0; axis < axisList.size(); axis++)
            {
                kept.add(nonEmpty.contains(axis) ? nonEmptyTuples(axisList, axis, cells) : axisList.get(axis));
            }
            axisList = kept;
            cells = cells(axisList, slicer);
        }
        return new MDXResult(_statement, _cube, axisList, slicer, cells);
    }

    private static boolean isSymbol(String[] token, String symbol)
    {
        return token[0].equals("P") && token[1].equals(symbol);
    }

    /** WITH MEMBER [Measures].[name] AS number (or 'number', or 'measure'). */
    private void defineMeasure() throws GenericError
    {
        List<String> parts = nameParts();
        expectWord("AS");
        String[] token = peek(0);
        _position++;
        if (parts.size() != 2 || !parts.get(0).equalsIgnoreCase("Measures"))
        {
            throw refuse("only a measure can be defined, not " + uniqueName(parts));
        }
        String uniqueName = uniqueName(parts);
        CubeModel.Measure measure;
        try
        {
            if (!token[0].equals("D") && !token[0].equals("S"))
            {
                throw new NumberFormatException(token[1]);
            }
            measure = CubeModel.Measure.calculated(_cube, uniqueName, parts.get(1), Double.parseDouble(token[1].trim()));
        }
        catch (NumberFormatException e)
        {
            CubeModel.Member other = token[0].equals("S") ? inner(token[1], this::member) : null;
            if (!(other instanceof CubeModel.Measure))
            {
                throw refuse("only a number or a measure can define a member, not " + token[1]);
            }
            measure = CubeModel.Measure.alias(_cube, uniqueName, parts.get(1), (CubeModel.Measure) other);
        }
        _calculated.put(CubeModel.key(uniqueName), measure);
    }

    /** WITH SET [name] AS 'set, ...' (or one set unquoted). */
    private void defineSet() throws GenericError
    {
        List<String> parts = nameParts();
        expectWord("AS");
        List<List<CubeModel.Member>> set;
        if (peek(0)[0].equals("S"))
        {
            set = inner(_tokens.get(_position++)[1], this::setList);
        }
        else
        {
            set = set();
        }
        _sets.put(CubeModel.key(uniqueName(parts)), set);
    }

    /** Sets separated by commas, as a quoted set definition may list them without braces. */
    private List<List<CubeModel.Member>> setList() throws GenericError
    {
        List<List<CubeModel.Member>> result = new ArrayList<List<CubeModel.Member>>();
        do
        {
            result.addAll(set());
        }
        while (accept(","));
        return result;
    }

    /** What reads one part of a statement. */
    private interface Reader<T>
    {
        T read() throws GenericError;
    }

    /** Reads the whole of a quoted expression with the given reader. */
    private <T> T inner(String text, Reader<T> reader) throws GenericError
    {
        List<String[]> outer = new ArrayList<String[]>(_tokens);
        int position = _position;
        _tokens.clear();
        tokenize(text);
        _position = 0;
        T value = reader.read();
        if (_position < _tokens.size())
        {
            throw refuse("unexpected '" + peek(0)[1] + "'");
        }
        _tokens.clear();
        _tokens.addAll(outer);
        _position = position;
        return value;
    }

    private int axisNumber() throws GenericError
    {
        String[] names = {"COLUMNS", "ROWS", "PAGES", "SECTIONS", "CHAPTERS"};
        for (int i = 0; i < names.length; i++)
        {
            if (acceptWord(names[i]))
            {
                return i;
            }
        }
        if (acceptWord("AXIS"))
        {
            expect("(");
            int axis = number();
            expect(")");
            return axis;
        }
        return number();
    }

    // ----- sets

    private List<List<CubeModel.Member>> set() throws GenericError
    {
        List<List<CubeModel.Member>> result = new ArrayList<List<CubeModel.Member>>();
        if (accept("{"))
        {
            if (!accept("}"))
            {
                do
                {
                    result.addAll(set());
                }
                while (accept(","));
                expect("}");
            }
        }
        else if (acceptWord("CROSSJOIN"))
        {
            expect("(");
            List<List<CubeModel.Member>> first = set();
            expect(",");
            List<List<CubeModel.Member>> second = set();
            expect(")");
            for (List<CubeModel.Member> left : first)
            {
                for (List<CubeModel.Member> right : second)
                {
                    List<CubeModel.Member> tuple = new ArrayList<CubeModel.Member>(left);
                    tuple.addAll(right);
                    result.add(tuple);
                }
            }
        }
        else if (isSymbol(peek(0), "(") && isSymbol(peek(1), "{"))
        {
            _position++;
            result.addAll(set());
            expect(")");
        }
        else if (isSymbol(peek(0), "("))
        {
            result.add(tuple());
        }
        else if (isWord(peek(0), "DESCENDANTS") && isSymbol(peek(1), "("))
        {
            _position += 2;
            List<CubeModel.Member> members = new ArrayList<CubeModel.Member>();
            member().addWithDescendants(members);
            expect(")");
            for (CubeModel.Member member : members)
            {
                result.add(new ArrayList<CubeModel.Member>(Arrays.asList(member)));
            }
        }
        else if (peek(0)[0].equals("W") && isSymbol(peek(1), "("))
        {
            throw refuse("function " + peek(0)[1].toUpperCase());
        }
        else if (_sets.containsKey(CubeModel.key(uniqueName(namePartsAhead()))))
        {
            for (List<CubeModel.Member> tuple : _sets.get(CubeModel.key(uniqueName(nameParts()))))
            {
                result.add(new ArrayList<CubeModel.Member>(tuple));
            }
        }
        else
        {
            List<String> parts = nameParts();
            Object named = resolve(parts);
            if (isSymbol(peek(0), ".") && isFunction(peek(1)))
            {
                _position++;
                return function(named, _tokens.get(_position++)[1]);
            }
            result.add(new ArrayList<CubeModel.Member>(Arrays.asList(asMember(named, parts))));
            return result;
        }
        while (isSymbol(peek(0), ".") && isFunction(peek(1)))
        {
            _position++;
            String function = _tokens.get(_position++)[1];
            List<List<CubeModel.Member>> applied = new ArrayList<List<CubeModel.Member>>();
            for (List<CubeModel.Member> tuple : result)
            {
                if (tuple.size() != 1)
                {
                    throw refuse(function + " of a tuple");
                }
                applied.addAll(function(tuple.get(0), function));
            }
            result = applied;
        }
        return result;
    }

    private static boolean isFunction(String[] token)
    {
        return isWord(token, "MEMBERS") || isWord(token, "ALLMEMBERS") || isWord(token, "CHILDREN");
    }

    private List<List<CubeModel.Member>> function(Object named, String function) throws GenericError
    {
        List<CubeModel.Member> members = new ArrayList<CubeModel.Member>();
        if (function.equalsIgnoreCase("CHILDREN") && named instanceof CubeModel.Member)
        {
            members.addAll(((CubeModel.Member) named).children());
        }
        else if (!function.equalsIgnoreCase("CHILDREN") && named instanceof CubeModel.Level)
        {
            for (Object member : ((CubeModel.Level) named).getMembers())
            {
                members.add((CubeModel.Member) member);
            }
        }
        else if (!function.equalsIgnoreCase("CHILDREN") && named instanceof CubeModel.Hierarchy)
        {
            members.addAll(((CubeModel.Hierarchy) named).members());
        }
        else if (!function.equalsIgnoreCase("CHILDREN") && named instanceof CubeModel.Dimension)
        {
            for (CubeModel.Hierarchy hierarchy : ((CubeModel.Dimension) named).hierarchies())
            {
                members.addAll(hierarchy.members());
            }
        }
        else
        {
            throw refuse(function + " of " + named);
        }
        List<List<CubeModel.Member>> tuples = new ArrayList<List<CubeModel.Member>>();
        for (CubeModel.Member member : members)
        {
            tuples.add(new ArrayList<CubeModel.Member>(Arrays.asList(member)));
        }
        return tuples;
    }

    private List<CubeModel.Member> tuple() throws GenericError
    {
        expect("(");
        List<CubeModel.Member> members = new ArrayList<CubeModel.Member>();
        do
        {
            members.add(member());
        }
        while (accept(","));
        expect(")");
        return members;
    }

    private CubeModel.Member member() throws GenericError
    {
        List<String> parts = nameParts();
        return asMember(resolve(parts), parts);
    }

    private CubeModel.Member asMember(Object named, List<String> parts) throws GenericError
    {
        if (!(named instanceof CubeModel.Member))
        {
            throw refuse(uniqueName(parts) + " is no member");
        }
        return (CubeModel.Member) named;
    }

    /** Name parts separated by dots, up to a set function. */
    private List<String> nameParts() throws GenericError
    {
        List<String> parts = new ArrayList<String>();
        while (true)
        {
            String[] token = peek(0);
            if (!token[0].equals("N") && !token[0].equals("W"))
            {
                throw refuse("name expected before '" + token[1] + "'");
            }
            parts.add(token[1]);
            _position++;
            if (!isSymbol(peek(0), ".") || isFunction(peek(1)))
            {
                return parts;
            }
            _position++;
        }
    }

    /** The name parts that follow, without reading them. */
    private List<String> namePartsAhead() throws GenericError
    {
        int position = _position;
        try
        {
            return nameParts();
        }
        finally
        {
            _position = position;
        }
    }

    private static String uniqueName(List<String> parts)
    {
        StringBuilder name = new StringBuilder();
        for (String part : parts)
        {
            name.append(name.length() == 0 ? "" : ".").append(CubeModel.bracket(part));
        }
        return name.toString();
    }

    private Object resolve(List<String> parts) throws GenericError
    {
        String uniqueName = uniqueName(parts);
        Object found = _calculated.get(CubeModel.key(uniqueName));
        if (found == null)
        {
            found = _cube.find(uniqueName);
        }
        if (found == null)
        {
            throw refuse("cube " + _cube.getName() + " holds no " + uniqueName);
        }
        return found;
    }

    // ----- cells

    private Double[] cells(List<List<List<CubeModel.Member>>> axes, List<CubeModel.Member> slicer)
    {
        int count = 1;
        for (List<List<CubeModel.Member>> axis : axes)
        {
            count *= axis.size();
        }
        Double[] cells = new Double[count];
        for (int ordinal = 0; ordinal < count; ordinal++)
        {
            List<CubeModel.Member> members = new ArrayList<CubeModel.Member>(slicer);
            int rest = ordinal;
            for (List<List<CubeModel.Member>> axis : axes)
            {
                members.addAll(axis.get(rest % axis.size()));
                rest /= axis.size();
            }
            cells[ordinal] = value(members);
        }
        return cells;
    }

    private Double value(List<CubeModel.Member> members)
    {
        CubeModel.Measure measure = null;
        for (CubeModel.Member member : members)
        {
            if (member instanceof CubeModel.Measure)
            {
                measure = (CubeModel.Measure) member;
            }
        }
        if (measure == null)
        {
            measure = _cube.getDefaultMeasure();
        }
        if (measure == null)
        {
            return null;
        }
        if (measure.aliasOf() != null)
        {
            measure = measure.aliasOf();
        }
        if (measure.constant() != null)
        {
            return _filters.isEmpty() || !_cube.leafRows(members, _filters).isEmpty() ? measure.constant() : null;
        }
        return _cube.valueAt(measure, members, _filters);
    }

    /** The tuples of one axis that have a value in some cell. */
    private static List<List<CubeModel.Member>> nonEmptyTuples(List<List<List<CubeModel.Member>>> axes, int axis,
            Double[] cells)
    {
        int stride = 1;
        for (int i = 0; i < axis; i++)
        {
            stride *= axes.get(i).size();
        }
        int size = axes.get(axis).size();
        boolean[] filled = new boolean[size];
        for (int ordinal = 0; ordinal < cells.length; ordinal++)
        {
            if (cells[ordinal] != null)
            {
                filled[(ordinal / stride) % size] = true;
            }
        }
        List<List<CubeModel.Member>> kept = new ArrayList<List<CubeModel.Member>>();
        for (int i = 0; i < size; i++)
        {
            if (filled[i])
            {
                kept.add(axes.get(axis).get(i));
            }
        }
        return kept;
    }
}
