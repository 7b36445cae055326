/*
 * Builds and caches the SAS format descriptions for each locale. getSASFormatDescriptions looks
 * the locale up in a shared map, and on a miss calls readFormats, which parses the XML resource
 * and turns each direct Format child into a description through readFormat. readFormat fills
 * absent attributes through number and flag with fixed defaults. The same resource is read for
 * every locale; only the locale passed into each description differs, so the cache holds one
 * parsed copy per locale asked for.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes the descriptions of the SAS formats, read from the resource {@value #FORMATS_RESOURCE}
 * beside this class, once per locale. The file lists each format with its category, widths,
 * decimal widths, example and kind (date, time, datetime); the descriptions themselves are
 * localized in the properties file that the file names.
 * <pre>
 * &lt;SASFormats descriptions="com/.../SASFormatDescriptions"&gt;
 *   &lt;Format name="DOLLAR" category="NumericFormat" minWidth="2" maxWidth="32" defaultWidth="6"
 *           decimals="1" minDecimals="0" maxDecimals="31" defaultDecimals="0" olap="1"
 *           example="$1,234.56"/&gt;
 * &lt;/SASFormats&gt;
 * </pre>
 */
@SASScope("ALL")
@SubjectToChange
public final class SASFormatDescriptionsFactory
{
    private static final Logger _logger = Logger.getLogger(SASFormatDescriptionsFactory.class);

    /** The resource that lists the SAS formats. */
    static final String FORMATS_RESOURCE = "SASFormats.xml";

    /**
     * Filled lazily and never emptied, so a failed read is retried on the next call, while a
     * successful one is kept for the life of the class.
     */
    private static final Map<Locale, SASFormatDescriptions> _byLocale = new HashMap<Locale, SASFormatDescriptions>();

    private SASFormatDescriptionsFactory()
    {
    }

    /**
     * Gets the descriptions of the SAS formats for a locale.
     * @param locale the locale; null for the default one
     * @return the descriptions
     * @throws SASFormatException if the list of formats cannot be read
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatDescriptions getSASFormatDescriptions(Locale locale) throws SASFormatException
    {
        Locale useLocale = (locale == null) ? Locale.getDefault() : locale;
        // The read happens inside the lock, so two threads asking for a new locale at the same
        // time cannot both parse the file; other locales wait meanwhile.
        synchronized (_byLocale) {
            SASFormatDescriptions out = _byLocale.get(useLocale);
            if (out == null) {
                out = new SASFormatDescriptions(useLocale, readFormats(useLocale));
                _byLocale.put(useLocale, out);
            }
            return out;
        }
    }

    private static List<SASFormatDescription> readFormats(Locale locale) throws SASFormatException
    {
        // The name has no leading slash, so the resource is looked up in this class's package.
        InputStream input = SASFormatDescriptionsFactory.class.getResourceAsStream(FORMATS_RESOURCE);
        if (input == null) {
            throw new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(
                "SASFormatDescriptionsFactory.CannotReadFormats.fmt.txt", new Object[] { FORMATS_RESOURCE }));
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
            Element top = doc.getDocumentElement();
            // getAttribute gives an empty string when the attribute is absent, so a missing
            // descriptions name reaches every description as "" rather than null.
            String descriptions = top.getAttribute("descriptions");
            List<SASFormatDescription> out = new ArrayList<SASFormatDescription>();
            NodeList kids = top.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node kid = kids.item(i);
                // Whitespace text, comments and elements with other tag names are skipped, so only
                // Format entries count.
                if (kid.getNodeType() == Node.ELEMENT_NODE && "Format".equals(((Element) kid).getTagName())) {
                    out.add(readFormat((Element) kid, descriptions, locale));
                }
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(out.size() + " SAS formats read for " + locale);
            }
            return out;
        }
        catch (SASFormatException e) {
            // Rethrown unchanged so that the message of an invalid entry is not replaced by the
            // generic cannot-read message below.
            throw e;
        }
        catch (Exception e) {
            // Covers parser setup and XML errors as well as NumberFormatException from a
            // non-integer attribute in number.
            throw new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(
                "SASFormatDescriptionsFactory.CannotReadFormats.fmt.txt", new Object[] { FORMATS_RESOURCE }), e);
        }
        finally {
            try {
                input.close();
            }
            catch (IOException e) {
                _logger.debug("Could not close " + FORMATS_RESOURCE, e);
            }
        }
    }

    private static SASFormatDescription readFormat(Element element, String descriptions, Locale locale)
        throws SASFormatException
    {
        String name = element.getAttribute("name");
        SASFormatCategory category = SASFormatCategory.getCategory(element.getAttribute("category"));
        // An unknown category name gives null from getCategory and fails the whole read, not just
        // this entry.
        if (name.length() == 0 || category == null) {
            throw new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(
                "SASFormatDescriptionsFactory.InvalidFormatEntry.fmt.txt",
                new Object[] { name, element.getAttribute("category") }));
        }
        // The decimal bounds default to 0..31 with default 0 only when decimals are supported;
        // otherwise all three become -1. An entry without a decimals attribute therefore gets -1,
        // -1, -1 even if it writes maxDecimals.
        boolean decimals = flag(element, "decimals");
        return new SASFormatDescriptionImpl(category, name,
            number(element, "minWidth", 1), number(element, "maxWidth", 32), number(element, "defaultWidth", 8),
            flag(element, "olap"), decimals,
            number(element, "minDecimals", decimals ? 0 : -1), number(element, "maxDecimals", decimals ? 31 : -1),
            number(element, "defaultDecimals", decimals ? 0 : -1),
            descriptions, locale, element.getAttribute("example"),
            flag(element, "date"), flag(element, "datetime"), flag(element, "time"));
    }

    private static int number(Element element, String attrName, int defaultValue)
    {
        String value = element.getAttribute(attrName).trim();
        // An absent or blank attribute takes the default: a Format with no widths gets 1, 32 and
        // 8.
        return (value.length() == 0) ? defaultValue : Integer.parseInt(value);
    }

    private static boolean flag(Element element, String attrName)
    {
        String value = element.getAttribute(attrName).trim();
        // Only "1" or "true" in any case is true; "yes", "0" or an absent attribute read as false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
