package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

/**
 * The access path to relational data: the relational server that runs the queries and the
 * relational schema (library) through which the server reads the table.
 */
public class AccessPathToRelationalData extends AbstractModelItem implements AccessPath {

    /** The server that reads the data. */
    private RelationalServer _relationalServer;

    /** The schema through which the data is read. */
    private RelationalSchema _relationalSchema;

    /**
     * Builds an empty access path; the server and the schema are set afterwards.
     */
    public AccessPathToRelationalData() {
    }

    /**
     * Builds an access path.
     *
     * @param relationalServer the server that reads the data
     * @param relationalSchema the schema through which the data is read
     */
    public AccessPathToRelationalData(RelationalServer relationalServer, RelationalSchema relationalSchema) {
        // Either part may be null; getters and the identity then report null.
        _relationalServer = relationalServer;
        _relationalSchema = relationalSchema;
    }

    /**
     * Returns the server that reads the data.
     *
     * @return the relational server
     */
    public RelationalServer getRelationalServer() {
        return _relationalServer;
    }

    /**
     * Sets the server that reads the data.
     *
     * @param relationalServer the relational server
     */
    public void setRelationalServer(RelationalServer relationalServer) {
        _relationalServer = relationalServer;
    }

    /**
     * Returns the schema through which the data is read.
     *
     * @return the relational schema
     */
    public RelationalSchema getRelationalSchema() {
        return _relationalSchema;
    }

    /**
     * Sets the schema through which the data is read.
     *
     * @param relationalSchema the relational schema
     */
    public void setRelationalSchema(RelationalSchema relationalSchema) {
        _relationalSchema = relationalSchema;
    }

    /**
     * @see AccessPath#getServer()
     */
    public RelationalServer getServer() {
        return _relationalServer;
    }

    /**
     * Returns a new access path to the same server and schema.
     *
     * @return the copy
     */
    public AccessPathToRelationalData copy() {
        // The copy refers to the same server and schema objects; only the path object is new.
        return new AccessPathToRelationalData(_relationalServer, _relationalSchema);
    }

    /**
     * Replaces the server or the schema of this path when it is the old resource.
     *
     * @param oldResource the resource to replace
     * @param newResource the resource that replaces it
     * @param model the model in which the replacement happens
     * @param recursive whether the replacement goes on in the resources themselves
     * @throws MetadataException if the replacement fails
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
                                BusinessModel model, boolean recursive) throws MetadataException {
        // The server and schema are each passed on, so either, both or neither may change. The
        // casts fail if the replacement is not of the field's type.
        _relationalServer = (RelationalServer) Utils.replaceResource(_relationalServer, oldResource, newResource, model, recursive);
        _relationalSchema = (RelationalSchema) Utils.replaceResource(_relationalSchema, oldResource, newResource, model, recursive);
    }

    /**
     * The server and the schema are what the path refers to, so their reasons to be unusable are
     * the path's too.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Unset parts are left out of the references.
        if (_relationalServer != null) {
            intoList.add(_relationalServer);
        }
        if (_relationalSchema != null) {
            intoList.add(_relationalSchema);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The server and the schema are each handed to replace separately.
        _relationalServer = (RelationalServer) replace(_relationalServer, oldObject, newObject);
        _relationalSchema = (RelationalSchema) replace(_relationalSchema, oldObject, newObject);
    }

    /**
     * Access paths are written by their data source as its server and library.
     */
    @Override
    protected String getDefinitionElementName() {
        return "AccessPathToRelationalData";
    }

    /**
     * The identity of the path: its server and schema.
     */
    @Override
    public String getIdentityString() {
        // A path built empty and never set has the identity of its class name followed by [null,
        // null].
        return getClass().getName() + "[" + (_relationalServer == null ? null : _relationalServer.getIdentityString())
               + ", " + (_relationalSchema == null ? null : _relationalSchema.getIdentityString()) + "]";
    }
}
