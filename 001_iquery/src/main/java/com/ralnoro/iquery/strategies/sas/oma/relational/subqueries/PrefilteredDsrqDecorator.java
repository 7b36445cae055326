/*
 * Wraps another relational data-source query and presents it under the same interface, forwarding
 * almost every call unchanged to the instance held in _dsrq. Identity, equality, hashing,
 * listeners, column management and the setters without a locale all act on the wrapped query's
 * state. Changes made through the decorator are therefore visible to anyone holding the wrapped
 * query. The locale-specific label, description and property methods are the exception: they
 * neither read nor change the wrapped query, and either return null or do nothing. The single
 * wrapped reference is the only state; it is set in the constructor and replaced only when
 * cloning.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrefilteredDsrqDecorator implements DataSourceRelationalQuery
{
	/**
	 * Wrapped query that receives every forwarded call; it must be non-null after construction,
	 * since each forwarding method dereferences it without a check and would throw
	 * NullPointerException.
	 */
	DataSourceRelationalQuery _dsrq = null;

	/**
	 * Stores the given query without copying or validating it, so the decorator and the caller
	 * share the same underlying object.
	 */
	public PrefilteredDsrqDecorator(DataSourceRelationalQuery dsrq)
	{
		_dsrq = dsrq;
	}
	
	/**
	 * Listeners go onto the wrapped query's own list, which getListeners and removeListener also
	 * use, so the three calls stay consistent with each other.
	 */
	public void addListener(PropertyChangeListener listener)
	{
		_dsrq.addListener(listener);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so the clone would still point at the same wrapped
		// query until the next line replaces it with that query's clone; without this step, edits
		// through either decorator would reach one shared object.
		PrefilteredDsrqDecorator clone = (PrefilteredDsrqDecorator) super.clone();
		clone._dsrq = (DataSourceRelationalQuery)_dsrq.clone();

		return clone;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Short-circuits on identity; otherwise the wrapped query decides, so passing the wrapped
		// query itself yields whatever it returns for equals on itself.
		if (this == obj)
			return true;
		
		return _dsrq.equals(obj);
	}

	public AccessPath getAbstractAccessPath()
	{
		return _dsrq.getAbstractAccessPath();
	}

	public AccessPathToRelationalData getAccessPath()
	{
		return _dsrq.getAccessPath();
	}

	public List getAccessPaths()
	{
		return _dsrq.getAccessPaths();
	}

	public BusinessModel getBusinessModel()
	{
		return _dsrq.getBusinessModel();
	}

	public BusinessQuery getBusinessQuery()
	{
		return _dsrq.getBusinessQuery();
	}

	public List getColumns() throws MetadataException
	{
		return _dsrq.getColumns();
	}

	public Date getCreated()
	{
		return _dsrq.getCreated();
	}

	public String getDataSetOptionsAsString() throws MetadataException
	{
		return _dsrq.getDataSetOptionsAsString();
	}

	public String getDbmsName() throws MetadataException
	{
		return _dsrq.getDbmsName();
	}

	public String getDescription()
	{
		return _dsrq.getDescription();
	}

	public EntityInterface getExtendedAttributes()
	{
		return _dsrq.getExtendedAttributes();
	}

	/**
	 * The decorator has no ID of its own, so it and its wrapped query report the same ID and raise
	 * the same InvalidIDException.
	 */
	public String getID() throws InvalidIDException
	{
		return _dsrq.getID();
	}

	public String getIdentityString()
	{
		return _dsrq.getIdentityString();
	}

	public String getIntraModelID()
	{
		return _dsrq.getIntraModelID();
	}

	public List getKeys() throws MetadataException
	{
		return _dsrq.getKeys();
	}

	public List getKeys(Class keyClass) throws MetadataException
	{
		return _dsrq.getKeys(keyClass);
	}

	public String getLabel()
	{
		return _dsrq.getLabel();
	}

	public List getListeners()
	{
		return _dsrq.getListeners();
	}

	public List getReasonsNotPersistable()
	{
		return _dsrq.getReasonsNotPersistable();
	}

	public List<Reason> getReasonsUnusable()
	{
		return _dsrq.getReasonsUnusable();
	}

	public RelationalSchema getRelationalSchema() throws MetadataException
	{
		return _dsrq.getRelationalSchema();
	}

	public List getResources(Class resourceType, int limit)
	{
		return _dsrq.getResources(resourceType, limit);
	}

	public String getSasName() throws MetadataException
	{
		return _dsrq.getSasName();
	}

	public SoftwareServer getServer()
	{
		return _dsrq.getServer();
	}

	public StructureOfData getStructure()
	{
		return _dsrq.getStructure();
	}

	public Table getTable()
	{
		return _dsrq.getTable();
	}

	public Date getUpdated()
	{
		return _dsrq.getUpdated();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashing the wrapped query keeps hashCode in step with the delegated equals, so objects
		// that compare equal here also hash alike.
		return _dsrq.hashCode();
	}

	public boolean isCompatibleWith(DataSource dataSource)
	{
		return _dsrq.isCompatibleWith(dataSource);
	}

	public boolean isContainedInBusinessModel()
	{
		return _dsrq.isContainedInBusinessModel();
	}

	public boolean isHidden()
	{
		return _dsrq.isHidden();
	}

	public boolean isIDOK()
	{
		return _dsrq.isIDOK();
	}

	public boolean isOrphaned()
	{
		return _dsrq.isOrphaned();
	}

	public boolean isPersistable()
	{
		return _dsrq.isPersistable();
	}

	public boolean isReadOnly()
	{
		return _dsrq.isReadOnly();
	}

	public boolean isUnresolved()
	{
		return _dsrq.isUnresolved();
	}

	public boolean isUsableInQuery()
	{
		return _dsrq.isUsableInQuery();
	}

	/**
	 * Forwards change events so the wrapped query reacts as if it had been notified directly; the
	 * decorator holds no state of its own to update.
	 */
	public void propertyChange(PropertyChangeEvent pce)
	{
		_dsrq.propertyChange(pce);
	}

	public void removeListener(PropertyChangeListener listener)
	{
		_dsrq.removeListener(listener);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel bm)
			throws MetadataException
	{
		_dsrq.replaceResource(oldResource, newResource, bm);
	}

	/**
	 * Same as the three-argument form but passes updateDependencies through unchanged; neither
	 * overload alters the decorator's reference.
	 */
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel bm,
			boolean updateDependencies) throws MetadataException
	{
		_dsrq.replaceResource(oldResource, newResource, bm, updateDependencies);
	}

	public void setAccessPath(AccessPathToRelationalData accessPath) throws MetadataException
	{
		_dsrq.setAccessPath(accessPath);
	}

	public void setBusinessQuery(BusinessQuery query) throws MetadataException
	{
		_dsrq.setBusinessQuery(query);
	}

	public void setDescription(String newDescription) throws MetadataException
	{
		_dsrq.setDescription(newDescription);
	}

	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException
	{
		_dsrq.setExtendedAttributes(attrEntity);
	}

	public void setIntraModelID(String newID) throws InvalidIDException
	{
		_dsrq.setIntraModelID(newID);
	}

	public void setIsHidden(boolean flag)
	{
		_dsrq.setIsHidden(flag);
	}

	public void setLabel(String newLabel) throws MetadataException
	{
		_dsrq.setLabel(newLabel);
	}

	public String toString()
	{
		// Text comes from the wrapped query, unlike toString(Locale) below, which returns null.
		return _dsrq.toString();
	}

	public ColumnManager getColumnMgr() throws MetadataException
	{
		return _dsrq.getColumnMgr();
	}

	public List getUsedPhysicalColumns() throws MetadataException
	{
		return _dsrq.getUsedPhysicalColumns();
	}

	public ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgt) throws MetadataException
	{
		return _dsrq.setColumnMgr(mgt);
	}

	public List getUnusedPhysicalColumns() throws MetadataException
	{
		return _dsrq.getUnusedPhysicalColumns();
	}

	public boolean isIMLETable() throws MetadataException
	{
		return _dsrq.isIMLETable();
	}

	public void setAggregateIMLEData(DataSourceTable.IMLETableAggregation data) throws MetadataException
	{
		_dsrq.setAggregateIMLEData(data);
	}

	public DataSourceTable.IMLETableAggregation getAggregateIMLEData() throws MetadataException
	{
		return _dsrq.getAggregateIMLEData();
	}

	public boolean getColumnsAreManaged()
	{
		return _dsrq.getColumnsAreManaged();
	}

	public void setColumnsAreManaged(boolean val) throws MetadataException
	{
		_dsrq.setColumnsAreManaged(val);
	}

	/**
	 * From here on the localization methods do not consult the wrapped query: getters return null
	 * and setters discard their arguments, so a label set for a locale through the decorator is
	 * not stored and reads back as null.
	 */
	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException
	{
		return null;
	}

	public String getLocalizationID() throws MetadataException
	{
		return null;
	}

	public void setDescription(String newDescription, Locale locale) throws MetadataException
	{
	}

	public void setDescriptions(LocalizableString newDescription) throws MetadataException
	{
	}

	public void setLabel(String label, Locale locale) throws MetadataException
	{
	}

	public void setLabels(LocalizableString labels) throws MetadataException
	{
	}

	public void setLocalizableProperties(Locale locale, PropertyMap attributes) throws MetadataException
	{
	}

	public String getDescription(Locale locale)
	{
		return null;
	}

	public LocalizableString getDescriptions()
	{
		return null;
	}

	public String getLabel(Locale locale)
	{
		return null;
	}

	public LocalizableString getLabels()
	{
		return null;
	}

	public String toString(Locale locale)
	{
		return null;
	}

	/**
	 * Returns an empty string instead of null, so a caller concatenating this key gets no added
	 * text rather than the literal null.
	 */
	public String getLocalizationPrependKey() {
		return "";
	}
}
