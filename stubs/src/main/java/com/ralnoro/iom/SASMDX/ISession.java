// Stand-in for the OLAP server's MDX session.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.UUID;

import java.util.List;

/**
 * An MDX session on the OLAP server: it answers statements with result sets, which stay open
 * (and listed) until closed, and keeps the filter definitions its commands set.
 */
public interface ISession extends org.omg.CORBA.Object
{
    UUID UniqueIdentifier();

    /**
     * Runs a session command. The stand-in reads <code>FILTERED_TOTAL ADD cube hierarchy
     * 'set'</code> (keeps the definition under "cube hierarchy"; until removed, the statements
     * on that cube read only the leaf cells at or below a member of the set) and
     * <code>FILTERED_TOTAL REMOVE cube hierarchy</code>; it refuses any other command.
     */
    void MDXCommand(String command, CommandFlag flag) throws GenericError;

    /**
     * Finds the cubes of the given schema and name (empty or null for any).
     *
     * @param fieldInclusion which of the 16 cube fields to report
     */
    ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fieldInclusion)
            throws GenericError, InvalidMask, EmptySet;

    /** Answers an MDX statement with a result set that stays open until closed. */
    MDXResult OpenResultSet(String statement) throws GenericError;

    /** The cubes the session can reach. */
    List<CubeModel> Cubes();

    /** Closes the session and its result sets. */
    void Close() throws GenericError;
}
