package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;

/**
 * This is a column tied to the data source table that qualifies it within the business model.
 */
@SASScope
public interface QualifiedColumn
	extends Column, BusinessModelResource, BusinessModelResourceReferencer {

	/**
	 * Returns the data source table that qualifies this column.
	 */
	DataSourceTable getDataSource() throws MetadataException;

	/**
	 * Could be cast back to a simple column.
	 * 
	 * @return Column
	 */
	Column getColumn();
}
