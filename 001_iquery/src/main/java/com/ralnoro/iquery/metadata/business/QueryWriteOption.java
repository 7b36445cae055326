/*
 * Enumerates a single option, SAVE_DRILLORDER, which carries the IQResultSetMetaData class and
 * hands it back through getAssociatedClass.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.execution2.IQResultSetMetaData;

import javax.annotation.Nonnull;

public enum QueryWriteOption {
	
	SAVE_DRILLORDER ( IQResultSetMetaData.class );
	
	private final Class _mappingClass;
	
	private QueryWriteOption( @Nonnull Class associatedClass ) {
		_mappingClass = associatedClass;
	}
	
	public Class getAssociatedClass() {
		return _mappingClass;
	}
	
}
