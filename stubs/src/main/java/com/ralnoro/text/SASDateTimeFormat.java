// Stand-in for the platform's SAS date, time and datetime formats: format SAS day and second counts via java.time.
package com.ralnoro.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The date formats (values are days since 1 January 1960: DATE, DAY, DDMMYY, MMDDYY, YYMMDD,
 * MONYY, MONNAME, MONTH, QTR, YEAR, YYQ, WEEKDATE, WORDDATE, DOWNAME, WEEKDAY, JULIAN, B8601DA,
 * E8601DA, NLDATE), time formats (seconds since midnight: TIME, HHMM, HOUR, TOD, MMSS, TIMEAMPM,
 * B8601TM, E8601TM, NLTIME) and datetime formats (seconds since 1 January 1960 00:00: DATETIME,
 * DATEAMPM, DTDATE, DTMONYY, DTYEAR, B8601DT, E8601DT, NLDATM). Java dates are first turned into
 * those numbers in the format's time zone. Text is right-aligned in the width, or asterisks when
 * it does not fit. The static conversions to Java milliseconds use the zone last set with
 * {@link #setFormatTimeZone(TimeZone)} (callers hold the class lock around the pair).
 */
public class SASDateTimeFormat extends SASFormat
{
    private static final long serialVersionUID = 1L;

    static final int DATE = 0, TIME = 1, DATETIME = 2;
    private static final LocalDate EPOCH = LocalDate.of(1960, 1, 1);
    private static final LocalDateTime EPOCH_TIME = EPOCH.atStartOfDay();

    /** Base name: kind, default width, smallest width, largest width. */
    private static final Map<String, int[]> BASES = new HashMap<String, int[]>();

    static
    {
        put(DATE, 7, 5, 11, "DATE");
        put(DATE, 2, 2, 32, "DAY");
        put(DATE, 8, 2, 10, "DDMMYY", "MMDDYY", "YYMMDD");
        put(DATE, 5, 5, 7, "MONYY");
        put(DATE, 9, 1, 32, "MONNAME", "DOWNAME");
        put(DATE, 2, 1, 32, "MONTH");
        put(DATE, 1, 1, 32, "QTR", "WEEKDAY");
        put(DATE, 4, 2, 32, "YEAR");
        put(DATE, 6, 4, 32, "YYQ");
        put(DATE, 29, 3, 37, "WEEKDATE");
        put(DATE, 18, 3, 32, "WORDDATE");
        put(DATE, 5, 5, 7, "JULIAN");
        put(DATE, 8, 8, 10, "B8601DA");
        put(DATE, 10, 10, 10, "E8601DA");
        put(DATE, 20, 10, 200, "NLDATE");
        put(TIME, 8, 2, 20, "TIME", "TOD", "E8601TM");
        put(TIME, 5, 2, 20, "HHMM", "MMSS");
        put(TIME, 2, 2, 20, "HOUR");
        put(TIME, 11, 2, 20, "TIMEAMPM");
        put(TIME, 6, 6, 20, "B8601TM");
        put(TIME, 16, 4, 200, "NLTIME");
        put(DATETIME, 16, 7, 40, "DATETIME");
        put(DATETIME, 19, 7, 40, "DATEAMPM", "E8601DT");
        put(DATETIME, 7, 5, 9, "DTDATE");
        put(DATETIME, 5, 5, 7, "DTMONYY");
        put(DATETIME, 4, 2, 4, "DTYEAR");
        put(DATETIME, 15, 15, 26, "B8601DT");
        put(DATETIME, 20, 10, 200, "NLDATM");
    }

    private static void put(int kind, int def, int min, int max, String... names)
    {
        for (String n : names)
            BASES.put(n, new int[] { kind, def, min, max });
    }

    /** The zone used by the static conversions. */
    private static volatile TimeZone _conversionZone = TimeZone.getDefault();

    private final int _kind;
    private TimeZone _zone = TimeZone.getDefault();

    private SASDateTimeFormat(String base, int kind, int width, int decimals, boolean widthGiven, Locale locale)
    {
        super(base, width, decimals, widthGiven, locale);
        _kind = kind;
    }

    /** The date, time or datetime format of the given base, or null if the base is none of them. */
    static SASDateTimeFormat newInstance(String base, int width, int decimals, boolean widthGiven, Locale locale)
    {
        int[] b = BASES.get(base);
        if (b == null)
            return null;
        int w = widthGiven ? width : b[1];
        if (w < b[2] || w > b[3])
            return null;
        return new SASDateTimeFormat(base, b[0], w, decimals, widthGiven, locale);
    }

    /** Whether this formats dates (days), times (seconds of a day) or datetimes (seconds). */
    public boolean isDate() { return _kind == DATE; }
    public boolean isTime() { return _kind == TIME; }
    public boolean isDateTime() { return _kind == DATETIME; }

    public synchronized TimeZone getTimeZone()
    {
        return _zone;
    }

    /** Sets the zone in which Java dates given to this format are read. */
    public synchronized void setTimeZone(TimeZone zone)
    {
        _zone = zone == null ? TimeZone.getDefault() : zone;
    }

    /** Sets the zone of this format and of the static conversions to Java milliseconds. */
    public void setFormatTimeZone(TimeZone zone)
    {
        setTimeZone(zone);
        _conversionZone = getTimeZone();
    }

    /** The Java milliseconds of the start of the SAS date (days since 1960) in the conversion zone. */
    public static long SASDateToJavaDate(double sasDate)
    {
        return EPOCH.plusDays((long) Math.floor(sasDate)).atStartOfDay(_conversionZone.toZoneId()).toInstant().toEpochMilli();
    }

    /** The Java milliseconds of the SAS datetime (seconds since 1960) in the conversion zone. */
    public static long SASDateTimeToJavaDate(double sasDateTime)
    {
        return toLocalDateTime(sasDateTime).atZone(_conversionZone.toZoneId()).toInstant().toEpochMilli();
    }

    /** The Java milliseconds of the SAS time (seconds since midnight) on 1 January 1970 in the conversion zone. */
    public static long SASTimeToJavaDate(double sasTime)
    {
        return LocalDate.of(1970, 1, 1).atTime(toLocalTime(sasTime)).atZone(_conversionZone.toZoneId()).toInstant().toEpochMilli();
    }

    private static LocalDateTime toLocalDateTime(double seconds)
    {
        double whole = Math.floor(seconds);
        long nanos = Math.round((seconds - whole) * 1e9);
        return EPOCH_TIME.plusSeconds((long) whole).plusNanos(nanos);
    }

    private static LocalTime toLocalTime(double seconds)
    {
        double inDay = seconds % 86400.0;
        if (inDay < 0)
            inDay += 86400.0;
        long nanos = Math.min(Math.round(inDay * 1e9), 86400L * 1000000000L - 1);
        return LocalTime.ofNanoOfDay(nanos);
    }

    /** The SAS number of a value: a number as it is, a Java date read in this format's zone. */
    private Double sasValue(Object value)
    {
        if (value instanceof java.util.Date || value instanceof Instant)
        {
            Instant instant = value instanceof Instant ? (Instant) value : Instant.ofEpochMilli(((java.util.Date) value).getTime());
            LocalDateTime local = LocalDateTime.ofInstant(instant, getTimeZone().toZoneId());
            if (_kind == DATE)
                return Double.valueOf(ChronoUnit.DAYS.between(EPOCH, local.toLocalDate()));
            if (_kind == TIME)
                return Double.valueOf(local.toLocalTime().toNanoOfDay() / 1e9);
            return Double.valueOf(ChronoUnit.NANOS.between(EPOCH_TIME, local) / 1e9);
        }
        if (value instanceof LocalDate)
            return Double.valueOf(ChronoUnit.DAYS.between(EPOCH, (LocalDate) value));
        if (value instanceof LocalTime)
            return Double.valueOf(((LocalTime) value).toNanoOfDay() / 1e9);
        if (value instanceof LocalDateTime)
            return Double.valueOf(ChronoUnit.NANOS.between(EPOCH_TIME, (LocalDateTime) value) / 1e9);
        return toNumber(value);
    }

    @Override
    public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos)
    {
        Double v = sasValue(value);
        if (v == null)
            return toAppendTo.append(fit("."));
        String text;
        switch (_kind)
        {
            case DATE: text = formatDate(EPOCH.plusDays((long) Math.floor(v.doubleValue()))); break;
            case TIME: text = formatTime(v.doubleValue()); break;
            default: text = formatDateTime(toLocalDateTime(v.doubleValue())); break;
        }
        return toAppendTo.append(fit(text));
    }

    private static String pattern(LocalDate d, String p)
    {
        return DateTimeFormatter.ofPattern(p, Locale.ENGLISH).format(d).toUpperCase(Locale.ENGLISH);
    }

    private String formatDate(LocalDate d)
    {
        int w = getWidth();
        String b = getBaseFormatName();
        if (b.equals("DATE"))
            return w >= 11 ? pattern(d, "dd-MMM-uuuu") : w >= 9 ? pattern(d, "ddMMMuuuu") : w >= 7 ? pattern(d, "ddMMMuu") : pattern(d, "ddMMM");
        if (b.equals("DAY"))
            return Integer.toString(d.getDayOfMonth());
        if (b.equals("DDMMYY") || b.equals("MMDDYY") || b.equals("YYMMDD"))
        {
            String day = "dd", month = "MM";
            String year = w >= 10 || w == 9 ? "uuuu" : "uu";
            String sep = w >= 8 ? (b.equals("YYMMDD") ? "-" : "/") : "";
            String p;
            if (b.equals("YYMMDD"))
                p = w <= 4 ? "uuMM" : year + sep + month + sep + day;
            else
            {
                String first = b.equals("DDMMYY") ? day : month, second = b.equals("DDMMYY") ? month : day;
                p = w <= 2 ? first : w <= 5 ? first + second : first + sep + second + sep + year;
            }
            return pattern(d, p);
        }
        if (b.equals("MONYY"))
            return pattern(d, w >= 7 ? "MMMuuuu" : "MMMuu");
        if (b.equals("MONNAME"))
            return cut(DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH).format(d), w);
        if (b.equals("DOWNAME"))
            return cut(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH).format(d), w);
        if (b.equals("MONTH"))
            return Integer.toString(d.getMonthValue());
        if (b.equals("QTR"))
            return Integer.toString(d.get(IsoFields.QUARTER_OF_YEAR));
        if (b.equals("YEAR"))
            return w >= 4 ? Integer.toString(d.getYear()) : pattern(d, "uu");
        if (b.equals("YYQ"))
            return (w >= 6 ? Integer.toString(d.getYear()) : pattern(d, "uu")) + "Q" + d.get(IsoFields.QUARTER_OF_YEAR);
        if (b.equals("WEEKDATE"))
            return DateTimeFormatter.ofPattern(w >= 29 ? "EEEE, MMMM d, uuuu" : w >= 17 ? "EEE, MMM d, uu" : "EEE", Locale.ENGLISH).format(d);
        if (b.equals("WORDDATE"))
            return DateTimeFormatter.ofPattern(w >= 18 ? "MMMM d, uuuu" : w >= 12 ? "MMM d, uuuu" : "MMM", Locale.ENGLISH).format(d);
        if (b.equals("WEEKDAY"))
            return Integer.toString(d.getDayOfWeek().getValue() % 7 + 1);
        if (b.equals("JULIAN"))
            return pattern(d, w >= 7 ? "uuuuDDD" : "uuDDD");
        if (b.equals("B8601DA"))
            return pattern(d, "uuuuMMdd");
        if (b.equals("E8601DA"))
            return pattern(d, "uuuu-MM-dd");
        // NLDATE
        return DateTimeFormatter.ofLocalizedDate(w >= 20 ? FormatStyle.LONG : FormatStyle.MEDIUM).withLocale(getLocale()).format(d);
    }

    private static String cut(String s, int w)
    {
        return s.length() > w ? s.substring(0, w) : s;
    }

    private String seconds(LocalTime t, boolean padHour)
    {
        StringBuilder s = new StringBuilder();
        int d = getDecimalWidth();
        s.append(padHour ? String.format("%02d", t.getHour()) : Integer.toString(t.getHour()));
        s.append(String.format(":%02d:%02d", t.getMinute(), t.getSecond()));
        if (d > 0)
        {
            String frac = String.format("%09d", t.getNano()).substring(0, Math.min(9, d));
            s.append('.').append(frac);
        }
        return s.toString();
    }

    private String formatTime(double secs)
    {
        int w = getWidth();
        String b = getBaseFormatName();
        if (b.equals("MMSS"))
        {
            long total = (long) Math.floor(secs);
            return (total / 60) + String.format(":%02d", Math.abs(total % 60));
        }
        if (b.equals("TIME") && (secs >= 86400 || secs < 0))
        {
            long total = (long) Math.floor(Math.abs(secs));
            String s = (secs < 0 ? "-" : "") + (total / 3600) + String.format(":%02d:%02d", total / 60 % 60, total % 60);
            return w < 8 ? s.substring(0, s.lastIndexOf(':')) : s;
        }
        LocalTime t = toLocalTime(secs);
        if (b.equals("HOUR"))
            return Integer.toString(t.getHour());
        if (b.equals("HHMM"))
            return t.getHour() + String.format(":%02d", t.getMinute());
        if (b.equals("TIMEAMPM"))
            return DateTimeFormatter.ofPattern(w >= 11 ? "h:mm:ss a" : w >= 8 ? "h:mm a" : "h a", Locale.ENGLISH).format(t);
        if (b.equals("B8601TM"))
            return DateTimeFormatter.ofPattern("HHmmss").format(t);
        if (b.equals("NLTIME"))
            return DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(getLocale()).format(t);
        String s = seconds(t, b.equals("TOD") || b.equals("E8601TM"));
        if (w < 8 && getDecimalWidth() == 0)
            s = w >= 5 ? s.substring(0, s.lastIndexOf(':')) : Integer.toString(t.getHour());
        return s;
    }

    private String formatDateTime(LocalDateTime dt)
    {
        int w = getWidth();
        String b = getBaseFormatName();
        LocalDate d = dt.toLocalDate();
        if (b.equals("DTDATE"))
            return pattern(d, w >= 9 ? "ddMMMuuuu" : w >= 7 ? "ddMMMuu" : "ddMMM");
        if (b.equals("DTMONYY"))
            return pattern(d, w >= 7 ? "MMMuuuu" : "MMMuu");
        if (b.equals("DTYEAR"))
            return w >= 4 ? Integer.toString(d.getYear()) : pattern(d, "uu");
        if (b.equals("E8601DT"))
            return DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss").format(dt);
        if (b.equals("B8601DT"))
            return DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss").format(dt);
        if (b.equals("NLDATM"))
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(getLocale()).format(dt);
        if (b.equals("DATEAMPM"))
            return pattern(d, "ddMMMuu") + ":" + DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH).format(dt);
        // DATETIME
        String date = pattern(d, w >= 18 ? "ddMMMuuuu" : "ddMMMuu");
        if (w < 10)
            return date;
        String time = seconds(dt.toLocalTime(), true);
        if (w < 13)
            return date + ":" + time.substring(0, 2);
        if (w < 16)
            return date + ":" + time.substring(0, 5);
        return date + ":" + time;
    }

    /** Reads back the SAS number of text this format made; null if the text holds none. */
    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        String s = source.substring(pos.getIndex()).trim();
        try
        {
            Double v = null;
            String b = getBaseFormatName();
            if (b.equals("E8601DA"))
                v = Double.valueOf(ChronoUnit.DAYS.between(EPOCH, LocalDate.parse(s)));
            else if (b.equals("DATE") || b.equals("DTDATE"))
            {
                LocalDate d = LocalDate.parse(s.replace("-", ""), new java.time.format.DateTimeFormatterBuilder()
                    .parseCaseInsensitive().appendPattern(s.replace("-", "").length() >= 9 ? "ddMMMuuuu" : "ddMMMuu")
                    .toFormatter(Locale.ENGLISH));
                v = Double.valueOf(b.equals("DATE") ? ChronoUnit.DAYS.between(EPOCH, d) : ChronoUnit.DAYS.between(EPOCH, d) * 86400.0);
            }
            else if (b.equals("E8601DT"))
                v = Double.valueOf(ChronoUnit.SECONDS.between(EPOCH_TIME, LocalDateTime.parse(s)));
            else if (b.equals("TIME") || b.equals("TOD") || b.equals("E8601TM"))
            {
                String[] parts = s.split(":");
                double secs = 0;
                for (String p : parts)
                    secs = secs * 60 + Double.parseDouble(p);
                for (int i = parts.length; i < 3; i++)
                    secs *= 60;
                v = Double.valueOf(secs);
            }
            if (v == null)
            {
                pos.setErrorIndex(pos.getIndex());
                return null;
            }
            pos.setIndex(source.length());
            return v;
        }
        catch (RuntimeException e)
        {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    /** The zone id of this format. */
    public ZoneId getZoneId()
    {
        return getTimeZone().toZoneId();
    }
}
