/*
 * Tracks which candidate resource replaces one source BasicResource, holding the choice as an
 * index into a sorted candidate list. Mediators form a parent/child tree: a root takes its
 * candidates from the direct replacement objects of its source, and a child takes the children of
 * its parent's chosen replacement. Changing the index notifies child listeners, which clear and
 * re-derive their own choice by matching their source again. A mediator flagged as global also
 * writes its choice into the shared BasicResourceReplacementMapping and notifies global listeners,
 * which copy its index. A choice can be made by resource, by name or OMA id, by physical
 * equivalence or by file path.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;
import com.ralnoro.iquery.metadata.resourceutil.ObjectReplacementInterface;
import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BasicResourceReplacementMediator 
		extends ReplacementMediator 
		implements ObjectReplacementInterface, MappingChangedListener, GlobalMappingChangedListener
					{
	private static final Logger _clsLogger = Logger.getLogger(BasicResourceReplacementMediator.class);		

/**
 * Sentinel for "no replacement chosen"; valid indexes run from 0 to size-1 of the candidate list.
 */
static final int REPLACEMENT_NOT_SET = -1;


/**
 * Position in _replacementList; getReplacementObject reads the same position from a copy with the
 * same order.
 */
int _replacementObjectIndex = REPLACEMENT_NOT_SET;
private final BasicResource _sourceObject;
/**
 * Set only through setParentMediator; while null, candidates come from the direct replacement
 * objects of the source.
 */
BasicResourceReplacementMediator _parent;
/**
 * Children are also registered as mapping-changed listeners, so they re-derive their choice when
 * this index changes.
 */
final List _children = new ArrayList();
/**
 * Null until populated and sorted by _basicResourceComparator; a null or empty list is populated
 * again on each getReplacementObjects call.
 */
List _replacementList = null;
ExternalResourceType _type = null;
BasicResourceReplacementMapping _replacements = null;
ModelResourceToBasicResourcelMappingManager _origMapping = null;
Logger _logger = null;
/**
 * When true, index changes are written into _replacements and sent to global listeners as well as
 * to children.
 */
private boolean _globalReplacmentMediator;

/**
 * Changing the comparator does not reorder an already populated list; it applies at the next sort.
 */
Comparator <BasicResource> _basicResourceComparator = new BasicResourceComparator();

/**
 * 
 * Return an instance of of ReplacementObject of the proper type 
 * based on the initial object type (originatingType) and
 * the object type.  
 * NOTE.  This method SHOULD BE the only one used to
 * create an instance of BasicResourceReplacementMediator
 * 
 * @param originatingType
 * @param source
 * @param relationships
 * @param replacements
 * @param type
 * @param mgr
 * @param logger
 * @return
 */
public static BasicResourceReplacementMediator getInstance(
			ExternalResourceType originatingType,
			BasicResource source,
			BasicResourceRelationshipUtility relationships,
			BasicResourceReplacementMapping replacements,
			ExternalResourceType type,
			ModelResourceToBasicResourcelMappingManager mgr,
			Logger logger){
	BasicResourceReplacementMediator mediator = null;
	// When the chain starts from a column, the library, table and column levels get their logical
	// variants and every other level gets the base class, so a Dimension under a Column origin
	// gets the base class too.
	if(originatingType == ExternalResourceType.Column){
		if(type == ExternalResourceType.Library){
			mediator = new LogicalLibraryReplacementMediator(source, relationships, replacements, type, mgr, logger);
		}
		else if(type == ExternalResourceType.Table){
			mediator = new LogicalTableReplacementMediator(source, relationships, replacements, type, mgr, logger);
		}
		else if(type == ExternalResourceType.Column){
			mediator = new LogicalColumnReplacementMediator(source, relationships, replacements, type, mgr, logger);
		}
		else{
			mediator = new BasicResourceReplacementMediator(source, relationships, replacements, type, mgr, logger);					
		}
	}
	else if(type == ExternalResourceType.Dimension){
			mediator = new DimensionReplacementMediator(source, relationships, replacements, type, mgr, logger);					
	}
	else if(type == ExternalResourceType.Library && 
		source.getPhysicalResource() instanceof InMemorySASLibrary){
		mediator = new InMemoryLibraryReplacementMediator(source, relationships, replacements, type, mgr, logger);
	}
	else{
		mediator = new BasicResourceReplacementMediator(source, relationships, replacements, type, mgr, logger);
	}	
	return mediator;
}

BasicResourceReplacementMediator(
		BasicResource source, 
		BasicResourceRelationshipUtility relationships,
		BasicResourceReplacementMapping replacements,
		ExternalResourceType type,
		ModelResourceToBasicResourcelMappingManager mgr,
		Logger logger){
	super(relationships);
	_sourceObject = source;
	_replacements = replacements;
	_type = type;
	_origMapping = mgr;
	_logger = logger;
}

public void setReplacementObjectIndex(int replacementObjectIndex) throws MetadataException {
	// Compares the requested value, not the stored one, so asking for index 5 on a 3-item list
	// while unset still fires events even though the index stays -1.
	boolean changed = _replacementObjectIndex != replacementObjectIndex;  
	if(changed){
		if (_replacementList != null && _replacementList.size() > 0) {
			// Accepts only 0 to size-1; for a list of size 3, index 3 or -1 unsets the
			// replacement.
			if( (replacementObjectIndex > REPLACEMENT_NOT_SET) &&
			(replacementObjectIndex < _replacementList.size()) ){
				_replacementObjectIndex = replacementObjectIndex;
				if( _globalReplacmentMediator ){
					_replacements.addMapping(_sourceObject, getReplacementObject());
				}
				if( _clsLogger.isDebugEnabled() ){
					_clsLogger.debug("Setting Replacement based on index=" + replacementObjectIndex +
						", object=" + toString()); 
				}
			}
			else{
				_replacementObjectIndex = REPLACEMENT_NOT_SET;
				if( _globalReplacmentMediator ){
					_replacements.removeMapping(_sourceObject);
				}
				if( _clsLogger.isDebugEnabled() ){
					_clsLogger.debug("Unsetting Replacement based on index=" + replacementObjectIndex +
					", object=" + toString()); 
				}
			}
		}
		else{
			_replacementObjectIndex = REPLACEMENT_NOT_SET;
			if( _globalReplacmentMediator ){
				_replacements.removeMapping(_sourceObject);
			}
			if( _clsLogger.isDebugEnabled() ){
				_clsLogger.debug("Unsetting Replacement based on index=" + replacementObjectIndex +
			", object=" + toString()); 
			}
		}
		// Fired after both setting and unsetting, so children rebuild their candidates from the
		// new parent replacement.
		fireUpdateChildMappingFromParent();
		if( _globalReplacmentMediator ){
			fireUpdateGlobalMappingChange();
		}
	}
}	

public BasicResource getSourceObject() {
	return _sourceObject;
}

public BasicResource getReplacementObject() throws MetadataException {
	BasicResource returnObj = null;
	if (_replacementObjectIndex != REPLACEMENT_NOT_SET) {
		  returnObj = (BasicResource)getReplacementObjects().get(_replacementObjectIndex);
	}
	return returnObj;
}


/**
 * Returns a List of BasicResource objects that can "replace" the
 * SourceObject of this instance based on the relationsip information
 * with respect to the SourceObject's Parent. 
 * The replacement list is populated if it is not yet populated or is empty.
 * @return
 * @throws MetadataException
 */
public List getReplacementObjects() throws MetadataException{
	// Returns a copy, so callers cannot reorder or shrink _replacementList and break stored
	// indexes.
	List returnValues = new ArrayList();		
	if (_replacementList == null || _replacementList.size() == 0) {
		populateReplacements();
	}	
	// populateReplacements leaves the list null when the relationship lookup returns null, so the
	// result is then empty.
	if( _replacementList != null){
		returnValues.addAll(_replacementList);
	}
	return returnValues;
}	

protected void populateReplacements() throws MetadataException {
	BasicResource targetParent = null;
	List replacementRetrieved = null;
	// A root mediator asks for direct replacements of its source; a child asks for children of the
	// type _type under its parent's current replacement.
	if( _parent == null ){
		replacementRetrieved =_relationships.getDirectReplacementObjects(_sourceObject);
	}
	else{
		targetParent = _parent.getReplacementObject();
		replacementRetrieved = _relationships.getChildren(targetParent, _type, getSourceObject());
	}
	// A null lookup keeps any previous list instead of clearing it.
	if( replacementRetrieved != null){
		_replacementList = replacementRetrieved;
		// Sorting gives a fixed order, so an index keeps pointing at the same candidate until the
		// list is rebuilt.
		Collections.sort(_replacementList, _basicResourceComparator);
		if( _logger != null && _logger.isTraceEnabled() ){
			_logger.trace("\tReplacement list populated for " + getSourceObject().getLabel());
		}
	}		
}

public int getReplacementObjectIndex() {
	return _replacementObjectIndex;
}

public ExternalResourceType getObjectType(){
	return _type;
}


public void setReplacementEqualToSource() throws MetadataException {
	setReplacementObject(getSourceObject());	
}

/**
 * Scans all candidates with isEqual; exactly one match sets its index, while none or several clear
 * the replacement.
 */
public void setReplacementObject(BasicResource in) throws MetadataException {
	List replacements = getReplacementObjects();
	boolean found = false;
	BasicResource replacement = null;
	Iterator iter = replacements.iterator();
	while( iter.hasNext() ){
		BasicResource lo = (BasicResource)iter.next();
		if( _relationships.isEqual(in, lo, false)){
			if (!found){
				found = true;   
				replacement = lo;
			}else{
				// more than one match: no unique replacement
				replacement = null;
			}
		}
	}			
	if( found && replacement != null ){
		// _replacementList is in the same order as the copy that was scanned, so indexOf gives the
		// matching position.
		int index = _replacementList.indexOf(replacement);
		setReplacementObjectIndex(index);
	}else{
		setReplacementObjectIndex(REPLACEMENT_NOT_SET);
	}
}

/**
 * Clearing first also notifies this mediator's own children, so when a new match is found they are
 * notified twice.
 */
public void updateChildMappingFromParent(MappingChangedEvent event) throws MetadataException {
	// replacement for this object will change whenever
	// the replacement for its parent changes.  
	// Reset the replacement object
	setReplacementObjectIndex(REPLACEMENT_NOT_SET);
	// Called directly rather than through getReplacementObjects, so a non-empty list built under
	// the old parent target is rebuilt.
	populateReplacements();
	if(_replacementList != null && _replacementList.size() > 0){
		setReplacementObject(getSourceObject());
	}
}

/**
 * The type check stops unsuitable pairs; setParentMediator then calls addChild back, where the
 * contains check stops a second add.
 */
public void addChildMediator(BasicResourceReplacementMediator childMediator){
	if( !_children.contains(childMediator) &&
		(ExternalResourceType.isSuitableParentType(childMediator.getObjectType(), getObjectType())) ){
		_children.add(childMediator);
		childMediator.setParentMediator(this);
	    addMappingChangedListener(childMediator);
	}
}

/**
 * Reverse half of the link made by setParentMediator; it does not set the parent again, so the two
 * calls do not recurse.
 */
private void addChild(BasicResourceReplacementMediator childMediator) {
	if( !_children.contains(childMediator) &&
		(ExternalResourceType.isSuitableParentType(childMediator.getObjectType(), getObjectType())) ){
		_children.add(childMediator);
	    addMappingChangedListener(childMediator);
	}
}

/**
 * A null or unsuitable parent is ignored and any existing parent is kept.
 */
private void setParentMediator(BasicResourceReplacementMediator parentMediator){
	if( parentMediator != null &&
		(ExternalResourceType.isSuitableParentType(getObjectType(), parentMediator.getObjectType())) ){
		_parent = parentMediator;
		_parent.addChild(this);
	}
}

public BasicResourceReplacementMediator getParent(){
	return _parent ;	
}

/**
 * Public form of the setParentMediator() method.
 * 
 * @param parent
 */
public void setParent(BasicResourceReplacementMediator parent) {
	setParentMediator(parent);
}


/**
 * Returns the live list; changes made to it by a caller bypass the listener registration in
 * addChildMediator.
 */
public List getChildren(){
	return _children ;
}


public String toString(){
	String returnValue = _toString();
	if( _sourceObject != null ){
	returnValue += "={" + _sourceObject.getLabel() + ", Id=" + _sourceObject.getId() + 
		", Type=" + this._type + "}";
	}
	return returnValue;
}

/**
 * Short type tag used by toString().
 */
String _toString(){
	String returnValue = "BRRM";
	if( _globalReplacmentMediator ){
		returnValue += "_GLOBAL";
	}
	return returnValue;
}


public BasicResource getSourceObjectParent() throws MetadataException {
	return _relationships.getParent(getSourceObject());
}

/**
 * Slot 0 holds the physical mapping of the source and slot 1 that of the replacement; either stays
 * null when there is no mapping or no replacement.
 */
public PhysicalResource[] getMappingValue() throws MetadataException {
	PhysicalResource[] returnValue = new PhysicalResource[2];
	PhysicalResource source = _origMapping.getPhysicalResourceMapping(getSourceObject());
	if( source != null ){
		returnValue[0] = source;
	}
	BasicResource target = getReplacementObject();
	if( target != null ){
		PhysicalResource phyTarget = _origMapping.getPhysicalResourceMapping(target);
		if( phyTarget != null ){
			returnValue[1] = phyTarget;
		}
	}
	return returnValue;
}

public boolean isResolved() throws MetadataException {
	boolean returnValue = true;
	// A null source counts as resolved.
	if( (_sourceObject != null) && (_sourceObject.isUnresolved()) ){
		returnValue = false;
	}
	return returnValue;
}

public boolean isUnmatched() throws MetadataException {
	// True whenever no index is set, including when the candidate list is empty.
	boolean returnValue = true;
	BasicResource replacement = getReplacementObject();
	if( replacement != null ){
		returnValue = false;
	}
	return returnValue;
}


public PhysicalResource getPhysicalSourceObject() throws MetadataException{
	return _origMapping.getPhysicalResourceMapping(getSourceObject());		
}


/**
 * 
 * <p>
 * If "underlyingOMAObject" param is not null, OMA targets are matched 
 * by the id of the OMA object.   
 * </p>
 * 
 * <p>
 * Other targets are matched by their label against newResourceName;
 * duplicate label matches leave the replacement unset.
 * </p>		
 * 
 * @param newResourceName
 * @param underlyingOMAObject
 * @throws MetadataException
 */
public void setReplacmentByName(String newResourceName, Object underlyingOMAObject) throws MetadataException{
	String sourceOMAObjID = null;
	String sourceType = null;
	// The remote CMetadata form can throw RemoteException, so it is wrapped; the local form needs
	// no wrapping.
	if( underlyingOMAObject instanceof CMetadata ){
		CMetadata uCMeta = (CMetadata)underlyingOMAObject;
		try{
			sourceOMAObjID = uCMeta.getId();
			sourceType = uCMeta.getCMetadataType();
		}catch(RemoteException e){
			throw new MetadataException(null, e);
		}
	}else if(underlyingOMAObject instanceof com.ralnoro.metadata.CMetadata){
		com.ralnoro.metadata.CMetadata uCMeta = (com.ralnoro.metadata.CMetadata)underlyingOMAObject;
		sourceOMAObjID = uCMeta.getId();
		sourceType = uCMeta.getCMetadataType();
	}
	int foundIndex = REPLACEMENT_NOT_SET;
	BasicResource targetObj = null;
	
	List replacements = getReplacementObjects();
	int numOfReplacements = replacements.size();
	// An OMA id match takes the first hit and stops, while label matches keep scanning to detect
	// duplicates.
	for(int index=0;index<numOfReplacements;index++){
		BasicResource obj = (BasicResource)replacements.get(index);
		PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);
		// When an OMA object is given, OMA targets are compared only by id and their label is
		// never checked.
		if( underlyingOMAObject != null && target instanceof OMAResource ){
			OMAResource oTarget = (OMAResource)target;
			CMetadata targetOMA = null;
			// Software servers are compared by the id of their server context rather than by their
			// own OMA object.
			if( oTarget instanceof OMASoftwareServer ){
				targetOMA = ((OMASoftwareServer)oTarget).getServerContext();
			}else{
				targetOMA = oTarget.getOMAObject();
			}
			try {
				if( sourceOMAObjID.equals(targetOMA.getId()) ){
					foundIndex = index;
					targetObj = obj;
					break;
				}
			}catch(RemoteException e){
				throw new MetadataException(null, e);
			}
		}
		else if(target != null && target.getLabel().equals(newResourceName)){
			// On a second label match the target is dropped but foundIndex is kept; for labels A,
			// B, A with name A, index 0 is recorded, then cleared at index 2, which leads to the
			// duplicate warning.
			if (foundIndex != REPLACEMENT_NOT_SET){
				targetObj = null;
			}
			else{
				foundIndex = index;
				targetObj = obj;
			}
		}
	}
	// Without a unique match the current index is left unchanged, not cleared.
	if( targetObj != null ){
		setReplacementObjectIndex(foundIndex);
	}
	if((targetObj == null) && (_logger.isEnabledFor(Level.WARN))){
		// Uses the OMR type name when present and the public type otherwise.
		String tType = _type.getOMRType();
		if( tType == null ){
			tType = _type.getPublicType();
		}
		String sMsg = getSourceObject().getPhysicalResource().getLabel() + " (" + tType + ")";
		String tMsg = newResourceName;
		if( sourceType != null ){
			tMsg += (" (" + sourceType + ")");
		}
		// foundIndex still unset means nothing matched; otherwise the match was dropped as a
		// duplicate.
		if(foundIndex == REPLACEMENT_NOT_SET){
			String message = getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt", new Object[] {sMsg, tMsg});
			_logger.warn(message);		
		}else{
			String message = "Duplicated target objects found (Source: " + sMsg + " Target: " + tMsg + ")"; 
			_logger.warn(message);
		}     
	}
}

public void setReplacmentFromSource(PhysicalResource sourceObject) throws MetadataException {
	BasicResource targetObj = null;	
	// Sources that do not implement ResourceRelationshipInterface never match, and only the trace
	// message results.
	if( sourceObject instanceof ResourceRelationshipInterface ){
		
		ResourceRelationshipInterface source = (ResourceRelationshipInterface)sourceObject;
		List replacements = getReplacementObjects();
		boolean found = false;
		Iterator iter = replacements.iterator();
		while( iter.hasNext() ){
			BasicResource obj = (BasicResource)iter.next();
			PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);
			if( source.isPhysicallyEquivalent(target) ){
				if (found){
					targetObj = null; // reset if duplicates found
				}else{
					found = true;   
					targetObj = obj;
				}
			}
		}	
	}
	if( targetObj != null ){
		// The unique physical match still goes through setReplacementObject, so the final choice
		// is made by isEqual and can end up cleared.
		setReplacementObject(targetObj);
	}
	else{
		if(_logger.isTraceEnabled()){
			String message = getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt", new Object[] {this,sourceObject});
			_logger.trace(message);	
		}
	}
}

public void setReplacementByPath(String path) throws MetadataException{
	List replacements = getReplacementObjects();
	boolean found = false;
	BasicResource targetObj = null;
	Iterator iter = replacements.iterator();
	while( iter.hasNext() ){
		BasicResource obj = (BasicResource)iter.next();
		PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);
		// Only JFS resources with a location equal to path count as matches.
		if( target instanceof JFSResource ){
			JFSResource tRes = (JFSResource)target;
			String tResLocation = tRes.getLocation();
			if( tResLocation != null &&
				tResLocation.equals(path)){
				if (found){
					targetObj = null; // reset if duplicates found
				}else{
					found = true;   
					targetObj = obj;
				}
			}
		}
	}	
	if( targetObj != null ){
		setReplacementObject(targetObj);
	}
	
	// Logged only when nothing matched; duplicate matches leave the index unchanged and produce no
	// message.
	if( !found && _clsLogger.isDebugEnabled()){
		String message = getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt",
			new Object[]{this, path});
			_clsLogger.debug(message);
	}
}


/**
 * Is this mediator the "global mediator" in a set of related 
 * mediators.  For example, the mediator that controls Database
 * replacement is the "global mediator" for replacement of Database, Schema,
 * Table and Column mediators
 * 
 * @return
 */
public boolean isGlobalReplacementMediator(){
	return _globalReplacmentMediator;
}




/**
 * Only sets the flag; the shared mapping is written at the next index change, not now.
 */
public void setGlobalReplacmentMediator(boolean globalReplacmentMediator) {
	this._globalReplacmentMediator = globalReplacmentMediator;
}

public void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException{
	BasicResourceReplacementMediator globalSource = (BasicResourceReplacementMediator)event.getSource();
	int index = globalSource.getReplacementObjectIndex();
	boolean sameTargetSet = isGlobalTargetSameAsLocal(globalSource);
	// An unset global index, or one that already points at the same target, leaves this mediator
	// unchanged.
	if( index != REPLACEMENT_NOT_SET  &&
		!sameTargetSet ){
		// disable listeners while the index is set
		disableListeners();
		// if the replacement list has not been populated then populate it with
		// the same target list as the global target list.
		if( ( _replacementList == null ) ||
			( _replacementList.size() <= index ) ){ //this is index out of bounds situation
			// A missing list, or one too short for the index, is replaced by the global
			// candidates; for a global index of 4 and a local list of size 3, the global list is
			// used.
			_replacementList = globalSource.getReplacementObjects();
			Collections.sort(_replacementList, _basicResourceComparator);
		}
		// On a list that was kept, the index picks whichever local candidate is at that position.
		setReplacementObjectIndex(index);
		enableListeners();
	}
}

private boolean isGlobalTargetSameAsLocal(BasicResourceReplacementMediator globalSource)
			throws MetadataException{
	boolean sameSource = false;
	BasicResource globalTarget = globalSource.getReplacementObject();
	BasicResource localTarget = getReplacementObject();
	// A null global target never counts as the same, even when the local target is also null.
	if( globalTarget != null ){
		if( globalTarget.equals(localTarget) ){
			sameSource = true;
		}			
	}
	return sameSource;
}


/**
 * Does not change this mediator's own index; it only passes the change on to its children and,
 * when this mediator is global, to global listeners.
 */
public void updateLocalChildren(MappingChangedEvent event) throws MetadataException{
	BasicResourceReplacementMediator globalSource = (BasicResourceReplacementMediator)event.getSource();
	int index = globalSource.getReplacementObjectIndex();
	if( index != REPLACEMENT_NOT_SET  ){
		fireUpdateChildMappingFromParent();
		if(isGlobalReplacementMediator()){
			fireUpdateGlobalMappingChange();
		}
	}
}


public void setBasicResourceComparator(Comparator basicResourceComparator) {
	this._basicResourceComparator = basicResourceComparator;
}

/**
 * Needed only when this mediator has no match, has a parent, its source is not an
 * InMemoryQueryTable, and some ancestor's replacement differs from its source.
 */
public boolean isUnresolvedTargetNeeded() throws MetadataException{
	boolean needed = false;
	if( isUnmatched() && _parent != null ){
		PhysicalResource source = getSourceObject().getPhysicalResource();
		if( !(source instanceof InMemoryQueryTable) ){
			needed = _parent.hasHierarchyChanged();
		}
	}
	return needed;
}

private boolean hasHierarchyChanged() throws MetadataException{
	boolean changed = false;
	BasicResource replacement = getReplacementObject();
	// Compares by reference, and an unset replacement (null) counts as changed; the walk goes up
	// until some mediator is not replaced by its own source object.
	if( replacement != _sourceObject ){
		changed = true;
	}else if( _parent != null ){
		changed = _parent.hasHierarchyChanged();
	}
	return changed;
}

private static class BasicResourceComparator implements Comparator <BasicResource> {
	/**
	 * Pairs for which same() holds compare as 0; all others use BasicResource.compareTo.
	 */
	public int compare(BasicResource first, BasicResource second){
		int returnValue = -1;
		if( same(first, second) ){
			returnValue = 0;
		}else{
			returnValue = first.compareTo(second);
		}
		return returnValue;
	}	
}
}
