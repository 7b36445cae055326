// Stand-in for the platform's date period: a kind of period with its first and last moment.
package com.ralnoro.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A period of time of a given kind (a day, week, month, quarter or year) with its first and last
 * moment. A period made from a kind and a date is the period of that kind that holds the date.
 */
public class DatePeriod implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private final DateTypes _type;
    private final Date _start;
    private final Date _end;

    public DatePeriod(DateTypes type, Date start, Date end)
    {
        _type = type;
        _start = start == null ? null : new Date(start.getTime());
        _end = end == null ? null : new Date(end.getTime());
    }

    /** The period of the given kind (DAY, WEEK, MONTH, QUARTER or YEAR) that holds the date. */
    public static DatePeriod of(DateTypes type, Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int field;
        int amount = 1;
        switch (type)
        {
            case DAY: field = Calendar.DAY_OF_MONTH; break;
            case WEEK: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); field = Calendar.WEEK_OF_YEAR; break;
            case MONTH: c.set(Calendar.DAY_OF_MONTH, 1); field = Calendar.MONTH; break;
            case QUARTER: c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
                field = Calendar.MONTH; amount = 3; break;
            case YEAR: c.set(Calendar.DAY_OF_YEAR, 1); field = Calendar.YEAR; break;
            default: throw new IllegalArgumentException("Not a kind of period: " + type);
        }
        Date start = c.getTime();
        c.add(field, amount);
        c.add(Calendar.MILLISECOND, -1);
        return new DatePeriod(type, start, c.getTime());
    }

    /** The kind of period. */
    public DateTypes getPeriodType()
    {
        return _type;
    }

    /** The first moment of the period. */
    public Date getStartOfPeriod()
    {
        return _start == null ? null : new Date(_start.getTime());
    }

    /** The last moment of the period. */
    public Date getEndOfPeriod()
    {
        return _end == null ? null : new Date(_end.getTime());
    }

    @Override
    public String toString()
    {
        return _type + "[" + _start + " - " + _end + "]";
    }
}
