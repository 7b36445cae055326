package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;

import java.util.List;

// Representation of a cache entry where there is the administration necessary to determine how to use the corresponding session
public class ISessionCacheContainer {
	// Caches the key used to search it for easy reference later
	private String _cacheKey = null;
	// The cube/connection id associated with a session instance
	private String _cube = null;
	// Pre-filter for the cube associated with the given session id
	private PreFilterDLLGeneration  _preFilterDDL = null;
	// Actual session instance
	private ISession _session = null; 
	// Keeps track of the indicator that we will have to reapply a filter based on static version of a axes
	private boolean _sessionAssociatedReapplyFilterIndicator = true;
	
	// The total types for each axis of the session
	private String _totalTypeRow = "TOTAL_NONE";
	private String _totalTypeColumn = "TOTAL_NONE";

	// Keeps track of all the DDL definitions associated with a session instance
	private List _sessionAssociatedDDLDefinition = null;
	
	/**
	 * @param session
	 * @param cube
	 * @param preFilterDDL
	 * @param DDLList
	 * @param cacheKey
	 * @param businessModel
	 */
	public ISessionCacheContainer(ISession session, String cube, PreFilterDLLGeneration  preFilterDDL, List DDLList, String cacheKey, BusinessModel businessModel) {
		// The session, cube, pre-filter and cache key are stored as given; none is checked for
		// null here.
		_preFilterDDL = preFilterDDL;
		_session = session;
		_cacheKey = cacheKey;
		_cube = cube;
		
		String totalTypeRow = "TOTAL_NONE";
		String totalTypeColumn = "TOTAL_NONE";
		
		// Only a DataSelection carries per-axis total types; any other model, or null, leaves both
		// axes at "TOTAL_NONE".
		if (businessModel instanceof DataSelection) {
			totalTypeRow = ((DataSelection) businessModel).getTotalType(Role.ROW);
			totalTypeColumn = ((DataSelection) businessModel).getTotalType(Role.COLUMN);
		}
		
		// Goes through setTotalIndicator so the constructor follows the same ROW / non-ROW split
		// as later updates.
		setTotalIndicator(totalTypeRow, Role.ROW);
		setTotalIndicator(totalTypeColumn, Role.COLUMN);
		
		// Keep track of all the DDL definitions for this session.
		_sessionAssociatedDDLDefinition  = DDLList;
	}
	
	/**
	 * Returns the cache key associated with this object - normally used
	 * to make sure you retrieve the correct LRU ISessionCacheContainer from the cache 
	 * @return String
	 */
	public String getCacheKey() {
		return _cacheKey;
	}
	
	/**
	 * @return String
	 */
	public synchronized String getCube() {
		return _cube;
	}
	
	/**
	 * Returns the set of DDL Definitions currently associated with this session
	 * @return List of DDLDefinitions
	 */
	public List getDDLDefinition() {
		return _sessionAssociatedDDLDefinition;
	}
	
	/**
	 * Returns the cached ISession instance
	 * @return ISession
	 */
	public ISession getISession() {
		return _session;
	}
	
	/**
	 * Returns the cached PreFilterDDL instance
	 * @return PrefilterDDL
	 */
	public PreFilterDLLGeneration getPreFilterContainer() {
		return _preFilterDDL;
	}
	
	/**
	 * Returns true if the session instance contains the definition of a filter 
	 * @return boolean
	 */
	public boolean isPreviouslyFilter() {
		boolean isFilter = false;
		// Throws if the DDL list was given or set as null; an empty list means no filter has been
		// applied yet.
		if (_sessionAssociatedDDLDefinition.size() > 0) {
			isFilter = true;
			MDXGenerationUtil.applyDebugStatement("There was a previously applied filter", getClass());
		}	else
		MDXGenerationUtil.applyDebugStatement("There was no previously applied filter", getClass());
		
		return isFilter;
	}	
	
	/**
	 * Set the cube/Connection id associated with the session being tracked
	 * @param cube
	 */
	public synchronized void setCube(String cube) {
		_cube = cube;
		MDXGenerationUtil.applyDebugStatement("Set this cube as being tracked with its ISession. " + _cube, getClass());
	}
	
	
	/**
	 * Track the total types applied on specific axis for
	 * the lifecycle of the session container 
	 * @param totalType (String)
	 * @param role (Role)
	 */
	public void setTotalIndicator(String totalType, Role role) {
		// Any role other than Role.ROW, not just COLUMN, updates the column total type.
		if (role.equals(Role.ROW)) {
			_totalTypeRow = totalType;
		} else {
			_totalTypeColumn = totalType;
		}
	}
	
	/**
	 * Retrieve the total type associated with a session
	 * depending on the Role (ROW or Column) 
	 * @param role (Role)
	 * @return String total type
	 */
	public String getTotalIndicator(Role role) {
		String totalType = "TOTAL_NONE";
		
		// Mirrors setTotalIndicator: every role other than Role.ROW reads the column value.
		if (role.equals(Role.ROW)) {
			totalType = _totalTypeRow;
		} else {
			totalType = _totalTypeColumn;
		}
		
		return totalType;
	}
	
	/**
	 * Sets the current definitions DDL associatied with
	 * the ISession refrenced in this object
	 * @param DDLList
	 */
	public synchronized void setDDLDefinition(List DDLList) {
		_sessionAssociatedDDLDefinition  = DDLList;
		MDXGenerationUtil.applyDebugStatement("Set the DDL definition for this cube", getClass());
	}
	
	/**
	 * Sets the ISession associated with these definitions
	 * @param session
	 */
	public synchronized void setISession(ISession session) {
		_session = session; 
		MDXGenerationUtil.applyDebugStatement("Set the ISession that is associated to this pre-filter", getClass());
	}
	
	/**
	 * Sets the pre-filter container
	 * @param prefilterDDL
	 */
	public synchronized void setPreFilerContainer(PreFilterDLLGeneration prefilterDDL) {
		// The null check has no effect, because the field is overwritten with the argument either
		// way.
		if (_preFilterDDL != null)
			_preFilterDDL = null;
		
			_preFilterDDL = prefilterDDL;
	}
	
	/**
	 * Indicator that the filter needs to be reapplied
	 * 	-True indicates filter needs to be reapplied
	 * -false means the filter is assumed to still be applied
	 * @param reapply
	 */
	public synchronized void setReapply(boolean reapply) {
		// Starts true, so a new container reports that its filter must be reapplied until this is
		// set to false.
		_sessionAssociatedReapplyFilterIndicator = reapply;
		MDXGenerationUtil.applyDebugStatement("Set the indicator that the filter needs to be reapplied", getClass());
	}
	
	/**
	 * Indicator as to whether the associated session
	 * currently has a definition simillar to a statically defined filter
	 * @return boolean
	 */
	public boolean toReapply() {
		return _sessionAssociatedReapplyFilterIndicator;
	}
}
