package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A list of all the data source tables required by the resource size 
 * is used to limit resources shipped to any data service provider. 
 */
@SASScope
public interface RequiredDataSources extends BusinessRule {

    /**
     * Result is NOT optimised to define a minimal cover.
     * 
     * @return Prepared List
     */
    @SuppressWarnings("rawtypes")
	public List getDataSources() throws MetadataException;
    
    /**
     * The list is stored as given, so it need not be minimal or free of duplicates.
     */
    @SuppressWarnings("rawtypes")
	public void setDataSources(List dsts) throws MetadataException;
}
