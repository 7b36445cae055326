/*
 * Declares a contract for splitting a data source table's columns into kept and omitted lists. It
 * has single-column and collection forms of keep and omit, a switch for whether new columns are
 * kept automatically, and event name constants for column and switch changes.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;

import java.util.Collection;
import java.util.List;

@SASScope
public interface ColumnManager
{
	public static final String EVENT_COLUMNS_CHANGED = "The set of columns has changed in the data source.";
	public static final String EVENT_AUTO_KEEP_COLUMNS_SWITCH_CHANGED = "The switch that controls whether new columns are auto kept or auto omitted has changed.";

	/**
	 * Reports which columns were removed and which were added, as two raw collections.
	 */
	@SASScope
	public static interface ColumnManagerResults
	{
		Collection getRemovedColumns();

		Collection getAddedColumns();
	}

	public DataSourceTable getDataSource();

	public boolean getAutoKeepNewColumns() throws MetadataException;
	public void setAutoKeepNewColumns( boolean autoKeepStatus ) throws MetadataException;

	public List getKeptColumns() throws MetadataException;
	public List getOmittedColumns() throws MetadataException;

   
	public void omit( Column columnToOmit ) throws MetadataException;
	public void omit( Collection columnsToOmit ) throws MetadataException;

	public void keep( Column columnToKeep ) throws MetadataException;
	public void keep( Collection columnsToKeep ) throws MetadataException;

	public void deleteOmittedColumn( Column column ) throws MetadataException;
}
