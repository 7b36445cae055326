/*
 * Exposes a remote foreign key as a physical ForeignKey: its table, its partner unique key and the
 * column pairs linking the two. Each remote object is turned into its local resource through
 * getReposObject. getTable passes lookup failures to error(), while the other methods wrap them in
 * a new MetadataException.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.KeyAssociation;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

/**
 * The language-specific Models implementation of the ForeignKey interface.
 * 
 * @see OMAKey
 */
public class OMAForeignKey extends OMAKey implements ForeignKey {

    /**
     * Typed reference to the same remote object handed to the superclass constructor, kept so
     * foreign-key-specific calls can be reached.
     */
    private com.ralnoro.metadata.remote.ForeignKey _omrForeignKey;

    /**
     * Constructor.
     * 
     * @param omrForeignKey
     *            The remote metadata object containing the ForeignKey
     * @param session
     *            The Information Services' session context interface to the metadata server
     * @param metadataServer
     *            The Information Services' metadata server interface
     */
    public OMAForeignKey(com.ralnoro.metadata.remote.ForeignKey omrForeignKey,
            SessionContextInterface session, MetadataServerInterface metadataServer) {
        super(omrForeignKey, session, metadataServer);
        _omrForeignKey = omrForeignKey;
    }

    /**
     * @see ForeignKey
     */
    @Override
    public Table getTable() throws MetadataException {
        _logger.debug(">> getTable");
        Table outTable = null;
        try {
            outTable = (Table) getReposObject(_omrForeignKey.getTable());
        } catch (MetadataException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        } catch (MdException e) {
            error(e);
        }
        // The return message is built only when debug logging is on, so Utils.toString runs only
        // then.
        if (_logger.isDebugEnabled()) {
            _logger.debug("<< getTable returning: " + Utils.toString(outTable));
        }
        return outTable;
    }

    /*
     * @see ForeignKey#getColumnPairs
     */
    public List getColumnPairs() throws MetadataException {
        // Each key association yields one two-element array, with the unique-key column first and
        // the foreign-key column second, in the order the associations are returned. No
        // associations gives an empty list. For example, orders.customer_id referencing
        // customers.id gives {customers.id, orders.customer_id}.
        List results = ListUtils.newList();
        try {
            List keyAssociations = _omrForeignKey.getKeyAssociations();
            for (Iterator it = keyAssociations.iterator(); it.hasNext();) {
                KeyAssociation keyAssociation = (KeyAssociation) it.next();
                Column uniqueColumn = (Column)getReposObject(keyAssociation
                        .getUniqueKeyColumn());
                Column foreignColumn = (Column) getReposObject(keyAssociation
                        .getForeignKeyColumn());
                Column[] columnsArray = { uniqueColumn, foreignColumn };
                results.add(columnsArray);
            }
            return results;

        } catch (RemoteException e) {
            // Remote and repository failures are wrapped with a null first argument and the
            // original exception as cause.
            throw new MetadataException(null, e);
        } catch (MdException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * @see ForeignKey#getUniqueKey
     */
    public UniqueKey getUniqueKey() throws MetadataException {
        OMAUniqueKey omaUniqueKey;
        try {
            CMetadata uniqueKey = _omrForeignKey.getPartnerUniqueKey();
            // The partner key is cast to OMAUniqueKey, so getReposObject must map it to that
            // class. A MetadataException from the lookup is itself wrapped again.
            omaUniqueKey = (OMAUniqueKey) getReposObject(uniqueKey);
            return omaUniqueKey;
        } catch (MetadataException e) {
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        } catch (MdException e) {
            throw new MetadataException(null, e);
        }
    }

}
