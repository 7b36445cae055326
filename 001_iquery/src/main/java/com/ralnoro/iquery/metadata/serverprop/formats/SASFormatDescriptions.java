package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The descriptions of the SAS formats known to the query layer, for one locale, sorted by format
 * name. Instances come from {@link SASFormatDescriptionsFactory}.
 */
@SASScope("ALL")
@SubjectToChange
public class SASFormatDescriptions
{
    private final Locale _locale;
    /** The descriptions by upper-case base format name, sorted by name. */
    private final Map<String, SASFormatDescription> _byName = new LinkedHashMap<String, SASFormatDescription>();

    /**
     * Creates the set of descriptions.
     * @param locale the locale of the descriptions
     * @param descriptions the descriptions
     */
    SASFormatDescriptions(Locale locale, List<SASFormatDescription> descriptions)
    {
        _locale = locale;
        // Sorting a copy leaves the caller's list in its own order.
        List<SASFormatDescription> sorted = new ArrayList<SASFormatDescription>(descriptions);
        Collections.sort(sorted, new Comparator<SASFormatDescription>() {
            public int compare(SASFormatDescription d1, SASFormatDescription d2)
            {
                // Sorting before the puts below lets the LinkedHashMap keep name order for every
                // getter.
                return d1.getBaseFormatName().compareToIgnoreCase(d2.getBaseFormatName());
            }
        });
        for (SASFormatDescription description : sorted) {
            // Keys are upper-cased with Locale.ENGLISH so lookups don't depend on locale casing
            // rules. For two names equal ignoring case, the entry keeps its first position but
            // takes the later description.
            _byName.put(description.getBaseFormatName().toUpperCase(Locale.ENGLISH), description);
        }
    }

    /**
     * @return the locale of the descriptions
     */
    @SASScope("ALL")
    public Locale getLocale()
    {
        return _locale;
    }

    /**
     * @return all the descriptions, sorted by format name (a new list)
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<SASFormatDescription> getAllSASFormatDescriptions()
    {
        // A new list, so callers cannot change the map.
        return new ArrayList<SASFormatDescription>(_byName.values());
    }

    /**
     * Gets the descriptions of the formats of a category.
     * @param category the category
     * @return those descriptions, sorted by format name (a new list)
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<SASFormatDescription> getSASFormatDescriptions(SASFormatCategory category)
    {
        List<SASFormatDescription> out = new ArrayList<SASFormatDescription>();
        for (SASFormatDescription description : _byName.values()) {
            if (description.getType() == category) {
                out.add(description);
            }
        }
        return out;
    }

    /**
     * Finds the description of a format.
     * @param baseFormatName the base name of the format (with its "$" for a character format),
     *        in any case
     * @return the description, or null if the format is not known
     */
    @SASScope("ALL")
    public SASFormatDescription getSASFormatDescription(String baseFormatName)
    {
        // The lookup ignores case. A null name returns null.
        return (baseFormatName == null) ? null : _byName.get(baseFormatName.toUpperCase(Locale.ENGLISH));
    }
}
