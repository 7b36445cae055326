/*
 * Decides whether an OLAP metadata object satisfies a search Filter by reading the object's own
 * names directly and then walking up its containment chain. A level check delegates to its
 * hierarchy, a hierarchy to its dimension, and a dimension or measure to its cube, so a level must
 * also match the hierarchy, dimension and cube fields of the same filter. Each method returns
 * false at the first set field that disagrees. A field counts as unset only when it is null or
 * empty, without trimming. Dimension, hierarchy, level and cube names compare case-sensitively;
 * measure, property and member fields ignore case.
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
import com.ralnoro.storage.olap.PropertyInterface;

final class MetadataFilterSasmdxCompliant {

    /**
     * Compares the filter's normalized cube name with the cube's normalized name exactly. A null
     * cube or an unset name yields true, which also ends the upward chain from dimensions and
     * measures.
     */
    static boolean isCompatible(CubeInterface cube, Filter filter) throws OLAPException {
        String name = filter.getNormalizedCubeName();
        boolean isCompatible = true;

        if (name != null && name.length() > 0 && cube != null) {
            isCompatible = cube.getNormalizedName().equals(name);
        }

        return isCompatible;
    }

    /**
     * The same search filter is reused at each step up. For a dimension "Time" in cube "Sales", a
     * filter naming dimension "Time" and cube "Other" passes here but fails at the cube step.
     */
    static boolean isCompatible(DimensionInterface dimension, Filter filter) throws OLAPException {
        String name = filter.getDimensionName();
        String uniqueName = filter.getUniqueDimensionName();
        boolean isCompatible = true;

        // A name made only of spaces is not empty here, so it is compared and will reject a
        // dimension whose name differs.
        if (name != null && name.length() > 0) {
            isCompatible = dimension.getName().equals(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueName != null && uniqueName.length() > 0) {
            isCompatible = dimension.getUniqueName().equals(uniqueName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        // Reached only when both dimension names agree or are unset, so the cube check decides the
        // final answer.
        return isCompatible(dimension.getCube(), filter);
    }

    static boolean isCompatible(HierarchyInterface hierarchy, Filter filter) throws OLAPException {
        String name = filter.getHierarchyName();
        String uniqueName = filter.getUniqueHierarchyName();
        boolean isCompatible = true;

        if (name != null && name.length() > 0) {
            isCompatible = hierarchy.getName().equals(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueName != null && uniqueName.length() > 0) {
            isCompatible = hierarchy.getUniqueName().equals(uniqueName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        // Delegates up to the dimension, which in turn checks the cube, so one filter is tested
        // against three levels of the chain.
        return isCompatible(hierarchy.getDimension(), filter);
    }

    static boolean isCompatible(LevelInterface level, Filter filter) throws OLAPException {
        String name = filter.getLevelName();
        String uniqueName = filter.getUniqueLevelName();
        boolean isCompatible = true;

        if (name != null && name.length() > 0) {
            isCompatible = level.getName().equals(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueName != null && uniqueName.length() > 0) {
            isCompatible = level.getUniqueName().equals(uniqueName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        // Delegates to the hierarchy, which continues up through dimension and cube.
        return isCompatible(level.getHierarchy(), filter);
    }

    static boolean isCompatible(MeasureInterface measure, Filter filter) throws OLAPException {
        String name = filter.getMeasureName();
        String uniqueName = filter.getUniqueMeasureName();
        boolean isCompatible = true;

        if (name != null && name.length() > 0) {
            // A filter name "sales" therefore matches measure "Sales", whereas the same difference
            // in letter case rejects a dimension, hierarchy or level.
            isCompatible = measure.getName().equalsIgnoreCase(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueName != null && uniqueName.length() > 0) {
            isCompatible = measure.getUniqueName().equalsIgnoreCase(uniqueName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        return isCompatible(measure.getCube(), filter);
    }

    /**
     * The property is judged through its own Filter rather than through getters on the object, and
     * there is no walk up to a parent. Each set field of the search filter is compared with the
     * same field of that Filter.
     */
    static boolean isCompatible(PropertyInterface property, Filter filter) throws OLAPException {

        Filter returnFilter = property.getFilter();

        String name = filter.getPropertyName();
        String uniqueMemberName = filter.getUniqueMemberName();
        String uniqueLevelName = filter.getUniqueLevelName();
        String uniqueDimensionName = filter.getUniqueDimensionName();
        String uniqueHierarchyName = filter.getUniqueHierarchyName();
        String cubeName = filter.getNormalizedCubeName();
        int propType = filter.getPropertyType();

        boolean isCompatible = true;

        if (name != null && name.length() > 0) {
            isCompatible = returnFilter.getPropertyName().equalsIgnoreCase(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueMemberName != null && uniqueMemberName.length() > 0) {
            isCompatible = returnFilter.getUniqueMemberName().equalsIgnoreCase(uniqueMemberName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueLevelName != null && uniqueLevelName.length() > 0) {
            isCompatible = returnFilter.getUniqueLevelName().equalsIgnoreCase(uniqueLevelName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueDimensionName != null && uniqueDimensionName.length() > 0) {
            isCompatible = returnFilter.getUniqueDimensionName().equalsIgnoreCase(uniqueDimensionName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueHierarchyName != null && uniqueHierarchyName.length() > 0) {
            isCompatible = returnFilter.getUniqueHierarchyName().equalsIgnoreCase(uniqueHierarchyName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (cubeName != null && cubeName.length() > 0) {
            // Only the cube comparison is case-sensitive here, as in the cube overload above.
            isCompatible = returnFilter.getNormalizedCubeName().equals(cubeName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        // Only a positive property type constrains the result; 0 or a negative type leaves the
        // result computed so far.
        if (propType > 0) {
            isCompatible = returnFilter.getPropertyType() == propType;
        }

        return isCompatible;
    }

    /**
     * Members are matched only on their own fields and do not delegate to a level, hierarchy or
     * cube.
     */
    public static boolean isCompatible(MemberInterface member, Filter filter) throws OLAPException {
        String name = filter.getMemberName();
        String uniqueName = filter.getUniqueMemberName();
        String label = filter.getMemberLabel();
        int type = filter.getMemberType();
        boolean isCompatible = true;

        if (name != null && name.length() > 0) {
            isCompatible = member.getName().equalsIgnoreCase(name);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (uniqueName != null && uniqueName.length() > 0) {
            isCompatible = member.getUniqueName().equalsIgnoreCase(uniqueName);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        if (label != null && label.length() > 0) {
            isCompatible = member.getLabel().equalsIgnoreCase(label);
        }
        if (!isCompatible) {
            return isCompatible;
        }

        // Type 0 means any type, and any other value must equal the member's type exactly.
        if (type != 0) {
            isCompatible = type == member.getType();
        }

        return isCompatible;
    }
}
