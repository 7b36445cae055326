package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This subclass is for schemas that have contained tables, which are
 * subordinate to the Schema.
 *
 */
public abstract class OMARelationalSchema extends OMASchema implements RelationalSchema {
	private com.ralnoro.metadata.remote.RelationalSchema omrRelationalSchema = null;

	/**
	 * Holds the tables read from a V1 definition; getContainedTables returns a copy of it only
	 * while this schema is unresolved and V2 rules do not apply.
	 */
	private List unresolvedTablesWhenUnresolved = new ArrayList(); // when first created, the list of tables
																   // contained in this schema

	public OMARelationalSchema() {
		super();
	}

	public OMARelationalSchema(	com.ralnoro.metadata.remote.RelationalSchema inputOmrRelationalSchema,
	                            SessionContextInterface session,
	                            MetadataServerInterface metadataServer) throws
	        MetadataException {
		super(inputOmrRelationalSchema, session, metadataServer);
		omrRelationalSchema = inputOmrRelationalSchema;
	}

	/**
	 * Read V1 definition for this MetadataProxy.
	 * This method is different from its super implementation only in that
	 * it also reads the list of contained Tables and links them back
	 * to this Schema.
	 */
	protected void readExternalReferenceV1(Element thisElement,
	                                       ReadingContext readingContext) throws
	        MetadataException {
		super.readExternalReferenceV1(thisElement, readingContext);

		/** Read all the contained tables */
		unresolvedTablesWhenUnresolved =
		        pre92_readExternalReferenceListDirectlyUnderElement(thisElement,
		        readingContext,
		        "ReposTable",
		        new Class[] {OMATable.class}
		);
		// Links every table read back to this schema so each knows its owner before being
		// resolved.
		setTableToSchemaLink();
	}

	private void setTableToSchemaLink() {
		int size = unresolvedTablesWhenUnresolved.size();
		for (int i = 0; i < size; i++) {
			OMATable unresolvedTable = (OMATable) unresolvedTablesWhenUnresolved.get(i);
			unresolvedTable.setOwningRelationalSchema(this);
		}
	}

	/**
	 * 	Gets the tables contained in this schema.
	 */
	public List getContainedTables() throws MetadataException {

		_logger.debug(">> getContainedTables");
		List outTables = null;

		if (!isUnresolved()) {
			try {
				// Tables come from the server only once the schema is resolved; the list is copied
				// before converting to repository objects.
				List omrTables = new ArrayList(omrRelationalSchema.getTables(true));
				outTables = getReposObjects(omrTables);
			} catch (MdException e) {
				this.error(e);
			} catch (RemoteException e) {
				this.error(e);
			}
		} else {
			// return unresolved tables.
			if (getV2ResourceResolutionRelationshipsApply()) {
				// v2 - in which Tables cannot be unresolved. Throw exception.
				unresolvedCheck();
			} else {
				// A new list is returned so callers cannot change the stored unresolved tables.
				outTables = ListUtils.newList(unresolvedTablesWhenUnresolved);
			}
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("<< getContainedTables returning: " + outTables);
		}
		// Returns null if a remote or metadata error is reported by error without throwing.
		return outTables;
	}

	public Table getTableWithLabel(String tableLabel) throws MetadataException {

		List<Table> tables = getContainedTables();

		return getTableWithLabel(tableLabel, tables);
	}

	/**
	 * Gets table with the given label from the given list of tables; throws exception
	 * if more than one matching table is found in the list.
	 *
	 * @param tableLabel
	 * @param tables
	 *
	 * @throws MetadataException
	 * @return null if there is no table that matches
	 */
	protected Table getTableWithLabel(String tableLabel, List<Table> tables) throws
	        MetadataException {
		Table outTable = null;

		// Scans the whole list rather than stopping at the first match, so that a second table
		// with the same label, ignoring case, raises an error instead of picking one silently.
		for (Table table : tables) {
			if (sameIgnoreCase(table.getLabel(), tableLabel)) {
				if (outTable != null) {
					String[] args = {tableLabel, getLabel()};
					String msgKey = "OMARelationalSchema.DuplicateTableFound.fmt.txt";
					MessageFormatter errorMsg = getMessageFormatter(msgKey, args);
					Reason reason = new Reason(this, 6, 80, errorMsg);
					MetadataException me = new MetadataException(errorMsg, Arrays.asList(new Reason[] {reason}));
					throw me;
				}
				outTable = table;
			}
		}

		return outTable;
	}

	/* *****************************************************************************
	 * PhysicalResource Implementation Methods
	 *******************************************************************************/

	public ExternalResourceType getResourceType() {
		return ExternalResourceType.RelationalSchema;
	}

	/**
	 * Implements call in PhysicalResource for the case of our
	 * direct children (Tables).
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		return getContainedTables();
	}

	/**
	 * Adds a child resource to this schema.
	 * Since we read the contained resources we don't need to do anything here.
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
	}

	/**
	 * As we are the parent this sets nothing.
	 */
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
	}

	protected boolean isRelational() {
		return true;
	}
}
