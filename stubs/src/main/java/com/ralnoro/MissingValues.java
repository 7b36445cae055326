// Stand-in for the platform's missing values: the blank and dot missing values and the special ones .A-.Z and ._.
package com.ralnoro;

/** The missing values: blank (text), dot (numbers), and the special missing numbers .A to .Z and ._ . */
public enum MissingValues
{
    _BLANK_(" "), Dot("."), Underscore("._"),
    A(".A"), B(".B"), C(".C"), D(".D"), E(".E"), F(".F"), G(".G"), H(".H"), I(".I"), J(".J"), K(".K"),
    L(".L"), M(".M"), N(".N"), O(".O"), P(".P"), Q(".Q"), R(".R"), S(".S"), T(".T"), U(".U"), V(".V"),
    W(".W"), X(".X"), Y(".Y"), Z(".Z");

    private final String _text;

    MissingValues(String text)
    {
        _text = text;
    }

    /** How the missing value is written in a query: " " for blank, "." for dot, ".A" and so on. */
    public static String toQueryString(MissingValues value)
    {
        return value == null ? null : value._text;
    }

    /** The missing value written so, or null. */
    public static MissingValues fromQueryString(String text)
    {
        if (text == null)
            return null;
        for (MissingValues v : values())
            if (v._text.equalsIgnoreCase(text) || (v == _BLANK_ && text.trim().length() == 0))
                return v;
        return null;
    }

    @Override
    public String toString()
    {
        return _text;
    }
}
