package com.ralnoro.iquery.execution2;

/**
 * One step of a drill path of a result: the element of the result and the position (level,
 * hierarchy, dimension) it can be drilled from.
 */
public interface DrillPath {

    /**
     * Returns the name of the level this step sits on.
     *
     * @return the level name
     */
    String getLevelName();

    /**
     * Returns the name of the hierarchy this step belongs to.
     *
     * @return the hierarchy name
     */
    String getHierarchyName();

    /**
     * Returns the name of the dimension this step belongs to.
     *
     * @return the dimension name
     */
    String getDimensionName();

    /**
     * Returns the unique name of the member of this step.
     *
     * @return the member's unique name
     */
    String getMemberUniqueName();
}
