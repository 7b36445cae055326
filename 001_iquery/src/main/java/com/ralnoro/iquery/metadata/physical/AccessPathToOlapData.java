package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.util.List;

/**
 * The access path to OLAP data: the OLAP server that answers the queries and the OLAP schema
 * that holds the cube.
 */
public class AccessPathToOlapData extends AbstractModelItem implements AccessPath {

    /** The server that answers the queries. */
    private OlapServer _olapServer;

    /** The schema that holds the cube. */
    private OlapSchema _olapSchema;

    /**
     * Builds an access path.
     *
     * @param olapServer the server that answers the queries
     * @param olapSchema the schema that holds the cube
     */
    public AccessPathToOlapData(OlapServer olapServer, OlapSchema olapSchema) {
        _olapServer = olapServer;
        _olapSchema = olapSchema;
    }

    /**
     * Returns the server that answers the queries.
     *
     * @return the OLAP server
     */
    public OlapServer getOlapServer() {
        return _olapServer;
    }

    /**
     * Returns the schema that holds the cube.
     *
     * @return the OLAP schema
     */
    public OlapSchema getOlapSchema() {
        return _olapSchema;
    }

    /**
     * @see AccessPath#getServer()
     */
    public OlapServer getServer() {
        // Same as getOlapServer; the narrower return type still satisfies AccessPath.
        return _olapServer;
    }

    /**
     * The server and the schema are what the path refers to.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Unset parts are left out, so a path with neither refers to nothing.
        if (_olapServer != null) {
            intoList.add(_olapServer);
        }
        if (_olapSchema != null) {
            intoList.add(_olapSchema);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Each reference is replaced only through replace; the cast fails if what comes back is
        // not of the field's type.
        _olapServer = (OlapServer) replace(_olapServer, oldObject, newObject);
        _olapSchema = (OlapSchema) replace(_olapSchema, oldObject, newObject);
    }

    /**
     * Access paths are written by their data source as its server and schema.
     */
    @Override
    protected String getDefinitionElementName() {
        return "AccessPathToOlapData";
    }

    /**
     * The identity of the path: its server and schema.
     */
    @Override
    public String getIdentityString() {
        // The class name keeps an OLAP path and a relational path apart even when their parts have
        // equal identities; a missing part shows as null.
        return getClass().getName() + "[" + (_olapServer == null ? null : _olapServer.getIdentityString())
               + ", " + (_olapSchema == null ? null : _olapSchema.getIdentityString()) + "]";
    }
}
