// Stand-in for the platform's SAS format: formats values as a named numeric or character format of a width and decimals.
package com.ralnoro.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A format named as in "COMMA12.2": a base name, a width and a number of decimals. Numeric
 * formats (w.d, F, BEST, COMMA, COMMAX, DOLLAR, PERCENT, Z, E, NLNUM) give text right-aligned in
 * the width, or asterisks when it does not fit; character formats ($, $CHAR, $F) pad or cut
 * text to the width. Date, time and datetime formats are {@link SASDateTimeFormat}s. A missing
 * number (null, NaN, a {@link com.ralnoro.MissingValues}) shows as ".".
 */
public class SASFormat extends Format
{
    private static final long serialVersionUID = 1L;

    /** The name: optional '$', a letter or underscore, then letters, digits or underscores. */
    private static final Pattern NAME = Pattern.compile("^(\\$?(?:[A-Za-z_][A-Za-z0-9_]*?)?)(\\d*)\\.(\\d*)$");

    /** Numeric bases with their default width and their smallest and largest width. */
    private static final Map<String, int[]> NUMERIC = new HashMap<String, int[]>();
    /** Character bases with their default width. */
    private static final Map<String, Integer> CHARACTER = new HashMap<String, Integer>();

    static
    {
        NUMERIC.put("", new int[] { 12, 1, 32 });
        NUMERIC.put("F", new int[] { 12, 1, 32 });
        NUMERIC.put("BEST", new int[] { 12, 1, 32 });
        NUMERIC.put("COMMA", new int[] { 6, 1, 32 });
        NUMERIC.put("COMMAX", new int[] { 6, 1, 32 });
        NUMERIC.put("DOLLAR", new int[] { 6, 2, 32 });
        NUMERIC.put("PERCENT", new int[] { 6, 4, 32 });
        NUMERIC.put("Z", new int[] { 1, 1, 32 });
        NUMERIC.put("E", new int[] { 12, 7, 32 });
        NUMERIC.put("NLNUM", new int[] { 6, 1, 32 });
        CHARACTER.put("$", 8);
        CHARACTER.put("$CHAR", 8);
        CHARACTER.put("$F", 8);
    }

    private final String _base;
    private final int _width;
    private final int _decimals;
    private final boolean _widthGiven;
    private final Locale _locale;

    protected SASFormat(String base, int width, int decimals, boolean widthGiven, Locale locale)
    {
        _base = base;
        _width = width;
        _decimals = decimals;
        _widthGiven = widthGiven;
        _locale = locale == null ? Locale.getDefault() : locale;
    }

    /** The format of the given name in the default locale, or null if there is no such format. */
    public static SASFormat getInstance(String name)
    {
        return getInstance(name, Locale.getDefault());
    }

    /**
     * The format of the given name ("DATE9.", "COMMA12.2", "$CHAR20.", "8.2") for the locale, or
     * null if the name is not of that form or its base is not a known format.
     */
    public static SASFormat getInstance(String name, Locale locale)
    {
        if (name == null)
            return null;
        Matcher m = NAME.matcher(name.trim());
        if (!m.matches())
            return null;
        String base = m.group(1).toUpperCase(Locale.ROOT);
        boolean widthGiven = m.group(2).length() > 0;
        int width = widthGiven ? Integer.parseInt(m.group(2)) : -1;
        int decimals = m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : 0;
        if (widthGiven && width == 0)
            return null;
        int[] numeric = NUMERIC.get(base);
        if (numeric != null)
        {
            if (base.length() == 0 && !widthGiven)
                return null;
            if (!widthGiven)
                width = numeric[0];
            if (width < numeric[1] || width > numeric[2] || decimals >= width && width > 1)
                return null;
            return new SASFormat(base, width, decimals, widthGiven, locale);
        }
        Integer charWidth = CHARACTER.get(base);
        if (charWidth != null)
            return new SASFormat(base, widthGiven ? width : charWidth.intValue(), 0, widthGiven, locale);
        return SASDateTimeFormat.newInstance(base, width, decimals, widthGiven, locale);
    }

    /** The base name, e.g. "COMMA" for "COMMA12.2" ("" for "8.2"). */
    public String getBaseFormatName()
    {
        return _base;
    }

    /** The width (the default width of the base when none was given). */
    public int getWidth()
    {
        return _width;
    }

    /** The number of decimals. */
    public int getDecimalWidth()
    {
        return _decimals;
    }

    /** Whether the name gave a width. */
    public boolean isWidthGiven()
    {
        return _widthGiven;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    /** Whether this is a character ($) format. */
    public boolean isCharacter()
    {
        return _base.startsWith("$");
    }

    /** The name of the format, e.g. "COMMA12.2". */
    public String getName()
    {
        return _base + (_widthGiven ? Integer.toString(_width) : "") + "." + (_decimals > 0 ? Integer.toString(_decimals) : "");
    }

    @Override
    public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos)
    {
        return toAppendTo.append(isCharacter() ? formatCharacter(value) : formatNumber(toNumber(value)));
    }

    /** The number that a value stands for; null for a missing value. */
    protected static Double toNumber(Object value)
    {
        if (value == null || value instanceof com.ralnoro.MissingValues)
            return null;
        if (value instanceof Number)
        {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) ? null : Double.valueOf(d);
        }
        String s = value.toString().trim();
        if (s.length() == 0 || s.startsWith("."))
            return null;
        try
        {
            return Double.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Not a number: " + value);
        }
    }

    private String formatCharacter(Object value)
    {
        String s = value == null ? "" : value.toString();
        if (s.length() > _width)
            return s.substring(0, _width);
        if (!_widthGiven)
            return s;
        char[] pad = new char[_width - s.length()];
        Arrays.fill(pad, ' ');
        return s + new String(pad);
    }

    /** Right-aligns text in the width, or gives asterisks when it does not fit. */
    protected String fit(String text)
    {
        if (text.length() > _width)
        {
            char[] stars = new char[_width];
            Arrays.fill(stars, '*');
            return new String(stars);
        }
        char[] pad = new char[_width - text.length()];
        Arrays.fill(pad, ' ');
        return new String(pad) + text;
    }

    private String formatNumber(Double number)
    {
        if (number == null)
            return fit(".");
        double v = number.doubleValue();
        if (Double.isInfinite(v))
            return fit("*");
        DecimalFormatSymbols us = DecimalFormatSymbols.getInstance(Locale.US);
        String b = _base;
        if (b.equals("BEST"))
            return fit(best(v));
        if (b.equals("E"))
        {
            int digits = Math.max(1, _width - 7);
            return fit(String.format(Locale.US, "%." + digits + "E", v).replace("E+0", "E+").replace("E-0", "E-"));
        }
        if (b.equals("Z"))
        {
            String plain = fixed(Math.abs(v), _decimals, false, us);
            int len = _width - (v < 0 ? 1 : 0);
            StringBuilder s = new StringBuilder(plain);
            while (s.length() < len)
                s.insert(0, '0');
            return fit((v < 0 ? "-" : "") + s);
        }
        // Negative values come out with a minus sign here, so -0.05 at PERCENT6. gives "   -5%";
        // SAS PERCENTw.d instead puts negative values in parentheses, as in "(5%)".
        if (b.equals("PERCENT"))
            return fit(fixed(v * 100, _decimals, false, us) + "%");
        if (b.equals("COMMA"))
            return fit(fixed(v, _decimals, true, us));
        if (b.equals("COMMAX"))
        {
            String s = fixed(v, _decimals, true, us);
            StringBuilder out = new StringBuilder();
            for (char c : s.toCharArray())
                out.append(c == ',' ? '.' : c == '.' ? ',' : c);
            return fit(out.toString());
        }
        if (b.equals("DOLLAR"))
        {
            String s = fixed(Math.abs(v), _decimals, true, us);
            return fit((v < 0 ? "-$" : "$") + s);
        }
        if (b.equals("NLNUM"))
            return fit(fixed(v, _decimals, true, DecimalFormatSymbols.getInstance(_locale)));
        // w.d and F
        String s = fixed(v, _decimals, false, us);
        // Like w.d, fewer decimals are shown when the value does not fit with all of them.
        for (int d = _decimals - 1; s.length() > _width && d >= 0; d--)
            s = fixed(v, d, false, us);
        return fit(s);
    }

    private static String fixed(double v, int decimals, boolean grouping, DecimalFormatSymbols symbols)
    {
        StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
        if (decimals > 0)
        {
            pattern.append('.');
            for (int i = 0; i < decimals; i++)
                pattern.append('0');
        }
        DecimalFormat f = new DecimalFormat(pattern.toString(), symbols);
        f.setRoundingMode(RoundingMode.HALF_UP);
        String s = f.format(BigDecimal.valueOf(v));
        return s.equals("-0") ? "0" : s;
    }

    /** The shortest text of the value that fits the width, as BESTw. does. */
    private String best(double v)
    {
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
        {
            String s = Long.toString((long) v);
            if (s.length() <= _width)
                return s;
        }
        for (int decimals = Math.max(0, _width - 2); decimals >= 0; decimals--)
        {
            String s = new BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            if (s.length() <= _width)
                return s;
        }
        for (int digits = Math.max(0, _width - 6); digits >= 0; digits--)
        {
            String s = String.format(Locale.US, "%." + digits + "E", v).replace("E+0", "E+").replace("E-0", "E-");
            if (s.length() <= _width)
                return s;
        }
        return Double.toString(v);
    }

    /** Reads a number back from formatted text; null if the text holds none. */
    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        String s = source.substring(pos.getIndex()).trim();
        if (isCharacter())
        {
            pos.setIndex(source.length());
            return s;
        }
        boolean percent = s.endsWith("%");
        String digits = s.replace("$", "").replace("%", "").replace(",", "");
        if (digits.equals("."))
        {
            pos.setIndex(source.length());
            return Double.valueOf(Double.NaN);
        }
        try
        {
            double v = Double.parseDouble(digits);
            pos.setIndex(source.length());
            return Double.valueOf(percent ? v / 100 : v);
        }
        catch (NumberFormatException e)
        {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
