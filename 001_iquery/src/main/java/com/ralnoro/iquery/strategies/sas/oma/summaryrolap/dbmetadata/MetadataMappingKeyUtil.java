/*
 * Builds string keys for metadata lookup maps by joining names with '!', with the object's own
 * name placed first.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

final class MetadataMappingKeyUtil {

    /**
     * Schema keys put schema before catalog, while the longer keys put catalog before schema. For
     * catalog "C" and schema "S" this gives "S!C", and cube "Sales" gives "Sales!C!S". A null part
     * is concatenated as the text null.
     */
    protected static String makeSchemasMapKey(String catalogName, String schemaName) {
        return schemaName + '!' + catalogName;
    }

    protected static String makeCubesMapKey(String catalogName, String schemaName, String cubeName) {
        return cubeName + '!' + catalogName + '!' + schemaName;
    }

    protected static String makeDimensionsMapKey(String catalogName, String schemaName, String cubeName, String dimensionName) {
        return dimensionName + "!" + cubeName + '!' + catalogName + '!' + schemaName;
    }

    protected static String makeMeasuresMapKey(String catalogName, String schemaName, String cubeName, String measureName) {
        // The literal Measures segment sits where other keys hold a name, so measure "Amount" in
        // cube "Sales" yields "Amount!Measures!Sales!C!S".
        return measureName + "!Measures!" + cubeName + '!' + catalogName + '!' + schemaName;
    }

    protected static String makeHierarchiesMapKey(String catalogName, String schemaName, String cubeName, String uniqueHierarchyName) {
        return uniqueHierarchyName + "!" + cubeName + '!' + catalogName + '!' + schemaName;
    }

    /**
     * Level and member keys include the unique dimension name between the object's name and the
     * cube name.
     */
    protected static String makeLevelsMapKey(String catalogName, String schemaName, String cubeName, String uniqueDimensionName, String uniqueLevelName) {
        return uniqueLevelName + "!" + uniqueDimensionName + "!" + cubeName + '!' + catalogName + '!' + schemaName;
    }

    protected static String makeMembersMapKey(String catalogName, String schemaName, String cubeName, String uniqueDimensionName, String uniqueMemberName) {
        return uniqueMemberName + "!" + uniqueDimensionName + "!" + cubeName + '!' + catalogName + '!' + schemaName;
    }
}
