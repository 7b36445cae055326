/*
 * Decides whether an OLAP metadata object (schema, cube, dimension, hierarchy, level, member or
 * measure) satisfies a search Filter by comparing that filter with the Filter the object returns
 * from getFilter(). Each isCompatible overload joins a fixed set of per-field match methods with
 * &&, so evaluation stops at the first field that disagrees. Every match method is lenient. A
 * search field that is null, blank or a sentinel number imposes no constraint, and a null object
 * filter or a null object value also counts as a match. Otherwise string fields compare ignoring
 * case and numeric fields must be equal.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

final class MetadataFilterApiCompliant {

    /**
     * A schema is checked only on catalog and schema name, so cube or dimension fields set in the
     * search filter have no effect here.
     */
    static boolean isCompatible(SchemaInterface schema, Filter filter) throws OLAPException {
        Filter checkFilter = schema.getFilter();
        boolean matches = matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter);
        return matches;
    }

    /**
     * Adds the cube name to the schema-level checks, so a filter naming a different cube rejects
     * the cube even when catalog and schema agree.
     */
    static boolean isCompatible(CubeInterface cube, Filter filter) throws OLAPException {
        Filter checkFilter = cube.getFilter();
        boolean matches = matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter)
            && matchCubeName(filter, checkFilter);
        return matches;
    }

    /**
     * Checks both the plain and the unique dimension name on top of the cube-level fields, and
     * whichever of them is set in the search filter must agree.
     */
    static boolean isCompatible(DimensionInterface dimension, Filter filter) throws OLAPException {
        Filter checkFilter = dimension.getFilter();
        boolean matches = matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter)
            && matchCubeName(filter, checkFilter)
            && matchDimensionName(filter, checkFilter)
            && matchUniqueDimensionName(filter, checkFilter);
        return matches;
    }

    /**
     * This overload is declared without static, so it is called on an instance. The dimension is
     * checked here only through its unique name, alongside the plain and unique hierarchy names.
     */
    boolean isCompatible(HierarchyInterface hierarchy, Filter filter) throws OLAPException {
        Filter checkFilter = hierarchy.getFilter();
        boolean matches = matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter)
            && matchCubeName(filter, checkFilter)
            && matchUniqueDimensionName(filter, checkFilter)
            && matchHierarchyName(filter, checkFilter)
            && matchUniqueHierarchyName(filter, checkFilter);
        return matches;
    }

    /**
     * Levels are checked through unique dimension and unique hierarchy names plus plain and unique
     * level name; the level number is not part of this chain.
     */
    static boolean isCompatible(LevelInterface level, Filter filter) throws OLAPException {
        Filter checkFilter = level.getFilter();
        return matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter)
            && matchCubeName(filter, checkFilter)
            && matchUniqueDimensionName(filter, checkFilter)
            && matchUniqueHierarchyName(filter, checkFilter)
            && matchLevelName(filter, checkFilter)
            && matchUniqueLevelName(filter, checkFilter);
    }

    /**
     * Members are matched only on member fields: name, unique name, label and type. Catalog,
     * schema and cube values in the search filter have no effect on the result.
     */
    static boolean isCompatible(MemberInterface member, Filter filter) throws OLAPException {
        Filter checkFilter = member.getFilter();
        boolean matches = matchMemberName(filter, checkFilter)
            && matchUniqueMemberName(filter, checkFilter)
            && matchMemberLabel(filter, checkFilter)
            && matchMemberType(filter, checkFilter);
        return matches;
    }

    /**
     * Measures are matched on catalog, schema and cube plus plain and unique measure name, and
     * dimension or hierarchy fields in the search filter are ignored.
     */
    static boolean isCompatible(MeasureInterface measure, Filter filter) throws OLAPException {
        Filter checkFilter = measure.getFilter();
        boolean matches = matchCategoryName(filter, checkFilter)
            && matchSchemaName(filter, checkFilter)
            && matchCubeName(filter, checkFilter)
            && matchMeasureName(filter, checkFilter)
            && matchUniqueMeasureName(filter, checkFilter);
        return matches;
    }

    /**
     * Returns true unless both filters carry a catalog name and the two differ ignoring case. For
     * example, search "Sales" against object "SALES" matches, against "Orders" does not, and a
     * search value of "  " trims to length 0 and matches anything. The string match methods below
     * follow the same steps for their own field.
     */
    static boolean matchCategoryName(Filter findFilter, Filter checkFilter) {
        boolean matchCategoryName = true;
        String findCatalogName = findFilter.getCatalogName();
        if (findCatalogName != null && findCatalogName.trim().length() > 0) {
            // A null object filter carries nothing that could contradict the search value, so the
            // object is kept.
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getCatalogName();
            // A null value on the object side acts as a wildcard rather than a mismatch, so only a
            // non-null value that differs rejects the object.
            matchCategoryName = (checkValue == null) || findCatalogName.equalsIgnoreCase(checkValue);
        }
        return matchCategoryName;
    }

    /**
     * Same lenient rule as the catalog check, applied to the schema name.
     */
    static boolean matchSchemaName(Filter findFilter, Filter checkFilter) {
        boolean matchSchemaName = true;
        String findSchemaName = findFilter.getSchemaName();
        if (findSchemaName != null && findSchemaName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getSchemaName();
            matchSchemaName = (checkValue == null) || findSchemaName.equalsIgnoreCase(checkValue);
        }
        return matchSchemaName;
    }

    /**
     * Compares the plain cube name from both filters, not the normalized cube name that the Filter
     * also offers.
     */
    static boolean matchCubeName(Filter findFilter, Filter checkFilter) {
        boolean matchCubeName = true;
        String findCubeName = findFilter.getCubeName();
        if (findCubeName != null && findCubeName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getCubeName();
            matchCubeName = (checkValue == null) || findCubeName.equalsIgnoreCase(checkValue);
        }
        return matchCubeName;
    }

    static boolean matchDimensionName(Filter findFilter, Filter checkFilter) {
        boolean matchDimensionName = true;
        String findDimensionName = findFilter.getDimensionName();
        if (findDimensionName != null && findDimensionName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getDimensionName();
            matchDimensionName = (checkValue == null) || findDimensionName.equalsIgnoreCase(checkValue);
        }
        return matchDimensionName;
    }

    /**
     * Unique names follow the same rule and also ignore case, so two unique names that differ only
     * in letter case are treated as equal.
     */
    static boolean matchUniqueDimensionName(Filter findFilter, Filter checkFilter) {
        boolean matchUniqueDimensionName = true;
        String findUniqueDimensionName = findFilter.getUniqueDimensionName();
        if (findUniqueDimensionName != null && findUniqueDimensionName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getUniqueDimensionName();
            matchUniqueDimensionName = (checkValue == null) || findUniqueDimensionName.equalsIgnoreCase(checkValue);
        }
        return matchUniqueDimensionName;
    }

    /**
     * Same lenient, case-insensitive rule applied to the plain hierarchy name.
     */
    static boolean matchHierarchyName(Filter findFilter, Filter checkFilter) {
        boolean matchHierarchyName = true;
        String findHierarchyName = findFilter.getHierarchyName();
        if (findHierarchyName != null && findHierarchyName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getHierarchyName();
            matchHierarchyName = (checkValue == null) || findHierarchyName.equalsIgnoreCase(checkValue);
        }
        return matchHierarchyName;
    }

    /**
     * Same rule for the unique hierarchy name, which both the hierarchy and level checks rely on.
     */
    static boolean matchUniqueHierarchyName(Filter findFilter, Filter checkFilter) {
        boolean matchUniqueHierarchyName = true;
        String findUniqueHierarchyName = findFilter.getUniqueHierarchyName();
        if (findUniqueHierarchyName != null && findUniqueHierarchyName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getUniqueHierarchyName();
            matchUniqueHierarchyName = (checkValue == null) || findUniqueHierarchyName.equalsIgnoreCase(checkValue);
        }

        return matchUniqueHierarchyName;
    }

    static boolean matchLevelName(Filter findFilter, Filter checkFilter) {
        boolean matchLevelName = true;
        String findLevelName = findFilter.getLevelName();
        if (findLevelName != null && findLevelName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getLevelName();
            matchLevelName = (checkValue == null) || findLevelName.equalsIgnoreCase(checkValue);
        }
        return matchLevelName;
    }

    /**
     * Same rule for the unique level name, the last test in the level chain.
     */
    static boolean matchUniqueLevelName(Filter findFilter, Filter checkFilter) {
        boolean matchUniqueLevelName = true;
        String findUniqueLevelName = findFilter.getUniqueLevelName();
        if (findUniqueLevelName != null && findUniqueLevelName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getUniqueLevelName();
            matchUniqueLevelName = (checkValue == null) || findUniqueLevelName.equalsIgnoreCase(checkValue);
        }
        return matchUniqueLevelName;
    }

    static boolean matchMeasureName(Filter findFilter, Filter checkFilter) {
        boolean matchMeasureName = true;
        String findMeasureName = findFilter.getMeasureName();
        if (findMeasureName != null && findMeasureName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getMeasureName();
            matchMeasureName = (checkValue == null) || findMeasureName.equalsIgnoreCase(checkValue);
        }
        return matchMeasureName;
    }

    /**
     * Same rule for the unique measure name, the last test in the measure chain.
     */
    static boolean matchUniqueMeasureName(Filter findFilter, Filter checkFilter) {
        boolean matchUniqueMeasureName = true;
        String findUniqueMeasureName = findFilter.getUniqueMeasureName();
        if (findUniqueMeasureName != null && findUniqueMeasureName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getUniqueMeasureName();
            matchUniqueMeasureName = (checkValue == null) || findUniqueMeasureName.equalsIgnoreCase(checkValue);
        }
        return matchUniqueMeasureName;
    }

    /**
     * Numeric counterpart of the name checks, where a search level number of -1 means no
     * constraint. Any other value must equal the object's level number exactly, so search 2
     * against object 2 matches and against 3 does not.
     */
    static boolean matchLevelDepth(Filter findFilter, Filter checkFilter) {
        boolean matchLevelDepth = true;
        int findLevelDepth = findFilter.getLevelNumber();
        if (findLevelDepth != -1) {
            if (checkFilter == null) {
                return true;
            }
            int checkValue = checkFilter.getLevelNumber();
            matchLevelDepth = (findLevelDepth == -1) || (findLevelDepth == checkValue);
        }
        return matchLevelDepth;
    }

    /**
     * Same lenient, case-insensitive rule applied to the member name.
     */
    static boolean matchMemberName(Filter findFilter, Filter checkFilter) {
        boolean matchMemberName = true;
        String findMemberName = findFilter.getMemberName();
        if (findMemberName != null && findMemberName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getMemberName();
            matchMemberName = (checkValue == null) || findMemberName.equalsIgnoreCase(checkValue);
        }
        return matchMemberName;
    }

    static boolean matchUniqueMemberName(Filter findFilter, Filter checkFilter) {
        boolean matchUniqueMemberName = true;
        String findUniqueMemberName = findFilter.getUniqueMemberName();
        if (findUniqueMemberName != null && findUniqueMemberName.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getUniqueMemberName();
            matchUniqueMemberName = (checkValue == null) || findUniqueMemberName.equalsIgnoreCase(checkValue);
        }
        return matchUniqueMemberName;
    }

    /**
     * Same rule for the member label, so labels that differ only in letter case match.
     */
    static boolean matchMemberLabel(Filter findFilter, Filter checkFilter) {
        boolean matchMemberLabel = true;
        String findMemberLabel = findFilter.getMemberLabel();
        if (findMemberLabel != null && findMemberLabel.trim().length() > 0) {
            if (checkFilter == null) {
                return true;
            }
            String checkValue = checkFilter.getMemberLabel();
            matchMemberLabel = (checkValue == null) || findMemberLabel.equalsIgnoreCase(checkValue);
        }
        return matchMemberLabel;
    }

    /**
     * A search member type of 0 means no constraint, and a nonzero type must equal the object's
     * type. Because types are ints there is no null-value wildcard on the object side, so search 2
     * against object 2 matches and against 1 does not.
     */
    static boolean matchMemberType(Filter findFilter, Filter checkFilter) {
        boolean matchMemberType = true;
        int findMemberType = findFilter.getMemberType();
        if (findMemberType != 0) {
            if (checkFilter == null) {
                return true;
            }
            int checkValue = checkFilter.getMemberType();

            // A find type of 0 matches any type; otherwise the types must be equal
            matchMemberType = (findMemberType == 0) || (findMemberType == checkValue);
        }
        return matchMemberType;
    }

}
