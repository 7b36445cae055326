package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * <em>Purpose</em>
 * To create a layer of dimension replacement by filtering the 
 * replacement list by Dim Type, while leaving the underlying logic
 * of hierarchy traversal and triggering to the BasicResourceReplacementMediator. 
 * </p>
 */
public class DimensionReplacementMediator extends BasicResourceReplacementMediator {
	private int _dimType = -1;
	public DimensionReplacementMediator(
			BasicResource source, BasicResourceRelationshipUtility relationships,
			BasicResourceReplacementMapping replacements,
			ExternalResourceType type, 
			ModelResourceToBasicResourcelMappingManager mgr,
			Logger logger){
		super(source, relationships, replacements, type, mgr, logger);
	}
	
	/**
	 * Filters after the normal lookup, so measure and non-measure dimensions never replace each
	 * other. This assumes super left _replacementList non-null.
	 */
	protected void populateReplacements() throws MetadataException {
		super.populateReplacements();
		boolean isMeasureDimension = isMeasureDimension();
		Iterator it = _replacementList.iterator();
		while(it.hasNext()){
			BasicResource brDim = (BasicResource)it.next();
			// Every candidate is assumed to be a Dimension; any other physical resource throws
			// ClassCastException.
			Dimension dim = (Dimension)brDim.getPhysicalResource();
			if( isMeasureDimension ){
				if( !dim.isInMeasureDimension() ){
					it.remove();
				}
			}else{
				if( dim.isInMeasureDimension() ){
					it.remove();
				}
			}
		}
	}
	private boolean isMeasureDimension() throws MetadataException{
		// Cached once. An unresolved source has no dimension type, so its label decides.
		if( _dimType == -1 ){
			Dimension sourceDim = (Dimension)getSourceObject().getPhysicalResource();
			if( sourceDim.isUnresolved() ){
				// An unresolved source dimension is classified by its label:
				// "Measures" gives type 1, anything else type 3
				if( sourceDim.getLabel().equalsIgnoreCase("Measures")){
					_dimType = 1;
				}else{
					_dimType = 3;
				}
			}else{
				_dimType = sourceDim.getDimensionType();
			}				
		}
		// type 1 is the measure dimension
		return (_dimType == 1);
	}	
}
