package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.Locale;

import org.apache.log4j.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SAS format texts such as <code>DOLLAR12.2</code>, <code>DATE9.</code>,
 * <code>$CHAR20.</code>, <code>$10.</code> or <code>8.2</code>: an optional <code>$</code> for a
 * character format, the format name, the width, a period and the decimal width. A name that is
 * not a known SAS format is taken for a user-defined format.
 */
@SASScope("ALL")
@SubjectToChange
public final class SASFormatDescriptionUtil
{
    private static final Logger _logger = Logger.getLogger(SASFormatDescriptionUtil.class);

    /** [$]name[w].[d] - a name never ends with a digit, as its trailing digits are the width. */
    private static final Pattern FORMAT_PATTERN =
        Pattern.compile("^(\\$?)([A-Za-z_](?:[A-Za-z0-9_]*[A-Za-z_])?)?(\\d*)\\.(\\d*)$");

    /** The longest name a format can have. */
    private static final int MAX_NAME_LENGTH = 32;

    /** The base name of the standard character format ($w.). */
    private static final String STANDARD_CHARACTER_FORMAT = "$";
    /** The base name of the standard numeric format (w.d). */
    private static final String STANDARD_NUMERIC_FORMAT = "F";

    private SASFormatDescriptionUtil()
    {
    }

    /**
     * Reads a SAS format text into its parts. The width and decimal width not written take the
     * defaults of the format; they are checked against the limits of a known format.
     * @param formatText the format text
     * @return the parts of the format
     * @throws SASFormatException if the text is not a valid format
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatAttributes getFormatAttributes(String formatText) throws SASFormatException
    {
        // A null text is read as empty. It then fails the match below and is reported as invalid
        // syntax.
        String text = (formatText == null) ? "" : formatText.trim();
        Matcher matcher = FORMAT_PATTERN.matcher(text);
        // Groups: 1 is "$" or empty, 2 is the name or null, 3 is the width digits, 4 is the
        // decimal digits. For example, "DOLLAR12.2" gives "", "DOLLAR", "12", "2", and "$10."
        // gives "$", null, "10", "". Names over 32 characters are rejected.
        if (!matcher.matches() || (matcher.group(2) != null && matcher.group(2).length() > MAX_NAME_LENGTH)) {
            throw invalid(formatText, "SASFormatDescriptionUtil.InvalidSyntax.fmt.txt");
        }
        boolean character = matcher.group(1).length() > 0;
        String name = (matcher.group(2) == null) ? "" : matcher.group(2).toUpperCase(Locale.ENGLISH);
        String baseName;
        // With no name, "$10." maps to the standard character format "$" and "8.2" maps to "F". A
        // named character format keeps its "$", so "$char20." looks up "$CHAR".
        if (name.length() == 0) {
            baseName = character ? STANDARD_CHARACTER_FORMAT : STANDARD_NUMERIC_FORMAT;
        } else {
            baseName = character ? "$" + name : name;
        }
        String widthText = matcher.group(3);
        String decimalText = matcher.group(4);
        // A bare "." or ".2" names no format and has no width, so it is rejected. "$." passes as
        // the standard character format with its default width.
        if (name.length() == 0 && widthText.length() == 0 && !character) {
            throw invalid(formatText, "SASFormatDescriptionUtil.InvalidSyntax.fmt.txt");
        }

        // A failure to read the descriptions is passed on as a SASFormatException.
        SASFormatDescription description =
            SASFormatDescriptionsFactory.getSASFormatDescriptions(Locale.getDefault()).getSASFormatDescription(baseName);
        // An unknown name is taken as user-defined. Its widths are not checked, a missing width
        // becomes 0, and a decimal width is kept only when written.
        if (description == null) {
            SASFormatCategory category = SASFormatCategory.USER_DEFINED_CATEGORY;
            int width = (widthText.length() == 0) ? 0 : Integer.parseInt(widthText);
            if (decimalText.length() > 0) {
                return new SASFormatAttributes(category, baseName, width, true, Integer.parseInt(decimalText));
            }
            return new SASFormatAttributes(category, baseName, width);
        }

        // Only a written width is checked against the limits; the default width is used as it
        // stands.
        int width = (widthText.length() == 0) ? description.getDefaultWidth() : Integer.parseInt(widthText);
        if (widthText.length() > 0 && (width < description.getMinWidth() || width > description.getMaxWidth())) {
            throw invalid(formatText, "SASFormatDescriptionUtil.InvalidWidth.fmt.txt");
        }
        if (!description.isDecimalWidthSupported()) {
            if (decimalText.length() > 0) {
                throw invalid(formatText, "SASFormatDescriptionUtil.DecimalWidthNotSupported.fmt.txt");
            }
            // The name returned is the one the description holds, not the text as typed.
            return new SASFormatAttributes(description.getType(), description.getBaseFormatName(), width);
        }
        int decimalWidth = (decimalText.length() == 0) ? description.getDefaultDecimalWidth() : Integer.parseInt(decimalText);
        // A written decimal width must lie within the format's limits and be less than the width.
        // For example, DOLLAR6.6 is rejected because 6 >= 6. A default decimal width is not
        // checked.
        if (decimalText.length() > 0
            && (decimalWidth < description.getMinDecimalWidth() || decimalWidth > description.getMaxDecimalWidth()
                || decimalWidth >= width)) {
            throw invalid(formatText, "SASFormatDescriptionUtil.InvalidDecimalWidth.fmt.txt");
        }
        return new SASFormatAttributes(description.getType(), description.getBaseFormatName(), width, true, decimalWidth);
    }

    /**
     * Finds the description of a SAS format, in the default locale.
     * @param baseFormatName the base name of the format (with "$" for a character format), in any
     *        case
     * @return the description, or null if the format is not known or the descriptions cannot be
     *         read (which is logged)
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatDescription getFormatDescription(String baseFormatName)
    {
        try {
            return SASFormatDescriptionsFactory.getSASFormatDescriptions(Locale.getDefault())
                .getSASFormatDescription(baseFormatName);
        }
        catch (SASFormatException e) {
            // A read failure is logged and returns null, the same as an unknown format, so callers
            // cannot tell the two apart.
            _logger.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    private static SASFormatException invalid(String formatText, String key)
    {
        // The text as passed, untrimmed and possibly null, fills the message.
        return new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(key, new Object[] { formatText }));
    }
}
