package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotDeletableException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MapFolderImpl extends AbstractModelItem implements MapFolder, FolderItem, Cloneable {

	private static final String LOCALIZATION_ID_PREFIX = "MF_LID_"; //$NON-NLS-1$
	
	public static final String INVALID_LABEL_CHARS = "\\ /"; //$NON-NLS-1$

	private	AbstractBusinessModel	_model;

	private MapFolder _parent = null;
	private	List<MapFolder>			_subfolders = new java.util.ArrayList<MapFolder>();

	private	String					_label = ""; // must never be null //$NON-NLS-1$
	private	String					_description = ""; // must never be null //$NON-NLS-1$
	private	LocalizableString		_descriptions = null;
	private	LocalizableString		_labels = null;
	private EntityInterface			_extendedAttributes = null;
	private String					_localizationId = ""; // must never be null //$NON-NLS-1$
	/**
	 * The logger for this class.
	 */
	private static final Logger _logger = Logger.getLogger(MapFolderImpl.class);

	MapFolderImpl(AbstractBusinessModel inModel) {
		_model = inModel;
		_descriptions = new LocalizablePersistableString();
		_labels = new LocalizablePersistableString();
		_localizationId = "Root"; //$NON-NLS-1$
	}
	
	//convenience constructor for a folder inside an existing model
	MapFolderImpl(AbstractBusinessModel inModel, MapFolder parent) {
		_parent = parent;
		_model = inModel;
		_descriptions = new LocalizablePersistableString();
		_labels = new LocalizablePersistableString();
		_localizationId = getDefaultLocalizationID();
	}
	
	// constructor for reading
	
	public MapFolderImpl() {
		// default constructor
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#newSubfolder()
	 */
	public MapFolder newSubfolder() {
		MapFolderImpl	subfolder;
		
		subfolder = new MapFolderImpl(_model, this);
		_subfolders.add(subfolder);
		_model.addMapFolder(subfolder);
		return subfolder;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#addBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
	public void addBusinessItem(BusinessItem businessItem) throws MetadataException {
		// An item the model does not yet hold is added to the model first, so the folder never
		// refers to an item outside its model.
		ensureNonNullArgument(businessItem);
		List<BusinessItem> list = _model.getObjects(true, BusinessItem.class);
		if(!list.contains(businessItem)) {
			_model.addBusinessItem(businessItem);
		}
		
		_model.addBusinessItemToMapFolder(businessItem, this);
	}

	/**
	 * Deletes and removes the given businessItem as well as
	 * the business items that are dependent on the given
	 * businessItem from this folder (the folder that this method
	 * is called upon).
	 * @param 	item	The business item to remove.  If null throws an IllegalArgumentException.
	 */
	public List<BusinessItem> deleteBusinessItem(BusinessItem item) throws MetadataException {
		if(item == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("MapFolderCanDeleteNullSubfolder.txt")); //$NON-NLS-1$
		}
		/*
		 * we will want to both delete this item and then iterate
		 * through and delete any items that are dependent on this item
		 * once those dependencies are removed.
		 */
		List<BusinessItem> removedItems = _model.removeBusinessItem(item);
		removeBusinessItem(item);
		if(!removedItems.isEmpty()) {
			int size = removedItems.size();
			for(int i = 0; i < size;i++) {
				removeBusinessItem(removedItems.get(i));
			}
		}
		return removedItems;
	}

	/**
	 * Removes the given item from this folder (the folder on which this
	 * method is called upon).
	 * @param 	item	The business item to remove.  If null throws an IllegalArgumentException.
	 */
	public void removeBusinessItem(BusinessItem item) {
		if(item == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("MapFolderNoBusinessItem.txt")); //$NON-NLS-1$
		}
		_model.removeBusinessItem(item, this);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#deleteSubfolder(java.lang.String)
	 */
	public void deleteSubfolder(String name) throws MetadataNotDeletableException {
		// A name that matches no subfolder gives null, which then fails as a null argument.
		MapFolder subfolder = getSubfolder(name);
		deleteSubfolder(subfolder);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#deleteSubfolder(com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void deleteSubfolder(MapFolder folder) throws MetadataNotDeletableException {
		if(folder == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("MapFolderCanDeleteNullSubfolder.txt")); //$NON-NLS-1$
		}
		/* we cannot delete folders with items at the moment because we have
		no reliable way of reparenting children,
		so only folders which are empty can be removed. */

		if ( (folder != this) && (folder.getItems().isEmpty()) && (folder.getSubfolders().isEmpty()) ) {
			_subfolders.remove(folder);
			_model.removeMapFolder(folder);
		} else {
			MessageFormatter msg = getMessageFormatter("MapFolderImpl.UnableToDeleteSubfolder.fmt.txt", new Object[] {folder}); //$NON-NLS-1$
			Reason reason = new Reason(this, 7, 81,"MapFolderImpl.UnableToDeleteSubfolder.fmt.txt", new Object[] {folder}); //$NON-NLS-1$
			MetadataNotDeletableException e = new MetadataNotDeletableException(msg, 1, Arrays.asList(new Reason[] {reason})); 
			throw e;			
		}
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getDisplayPath()
	 */
	public String getDisplayPath() {
		StringBuffer path = null;

		if (_model != null) {
			MapFolder root = null;
            try {
                root = _model.getRootMapFolder();
            } catch (MetadataException e) {
            }
			if (this.equals(root)) {
				return "/"; //$NON-NLS-1$
			}

			path = new StringBuffer("/"+_label); //$NON-NLS-1$
			for (MapFolder f=_parent; f != null; f = f.getParent()) {
				if (f.equals(root) == false) {
					path.insert(0, f.getLabel());
				}
				
				/*
				 * the path starts with /
				 */
				if(path.charAt(0)!='/') {
					
				path.insert(0, "/"); //$NON-NLS-1$
				}
			}
		}

		return (path != null) ? path.toString() : null;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void moveTo(MapFolder newParent) throws MetadataException {
		
		//perform folder move checks
		moveChecks(newParent);
		
		//move the folder
		((MapFolderImpl)newParent).addSubfolder(this);
		((MapFolderImpl)_parent).removeSubfolder(this);
		_parent = newParent;
	}

	/**
	 * Performs the checks done before moving this folder to a new parent.
	 *
	 */
	private void moveChecks(MapFolder newParent) throws MetadataException {
		//validate newParent != null
		if(newParent == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("MapFolderCantMoveNullParentFolder.txt")); //$NON-NLS-1$
		}
		
		//validate current folder is not new parent
		if(this == newParent) {
			throw new MetadataException(getMessageFormatter("MapFolderCantbeParentToSelf.txt")); //$NON-NLS-1$
		}
		
		//validate current folder is not root
		MapFolder root = getRootFolder();
		if( this == root) {
			throw new MetadataException(getMessageFormatter("MapFolderCantMoveRoot.txt")); //$NON-NLS-1$
		}
		//is the new parent below this?
		if(isFolderBelowThis(newParent)) {
			throw new MetadataException(getMessageFormatter("MapFolder.CannotMoveToSubfolder.fmt.txt", //$NON-NLS-1$
					new Object[]{getDisplayPath(), newParent.getDisplayPath()})); 
	}
	}

	/**
	 * Runs a recursive search under this folder,
	 * for the 'folder' parameter, and returns true
	 * if it is found.
	 * (Checks to make sure that you do not move a folder
	 * under itself)
	 * @param folder
	 */
	private synchronized boolean isFolderBelowThis(MapFolder folder) {
		boolean rc = false;
		Iterator i = _subfolders.iterator();
		while (i.hasNext() && (!rc) ) {
			MapFolderImpl mf = (MapFolderImpl)i.next();
			if(mf == folder) {
				rc = true;
			} else {
				rc = mf.isFolderBelowThis(folder);
			}
		}
		return rc;
	}
	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(int, com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void moveTo(int index, MapFolder newParent) throws MetadataException {
		//perform folder move checks
		moveChecks(newParent);
		
		//move the folder
		((MapFolderImpl)_parent).removeSubfolder(this);
		((MapFolderImpl)newParent).addSubfolder(index, this);
		_parent = newParent;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(int)
	 */
	public void moveTo(int index) throws MetadataException {
		//perform a folder move to index check
		Object folderAtTargetIndex = ((MapFolderImpl)_parent)._subfolders.get(index);
		
		//if it is the folder we are moving, don't do anything
		if(this == folderAtTargetIndex) {
			return;
		}
		//otherwise move the folder itself
		((MapFolderImpl)_parent).removeSubfolder(this);
		((MapFolderImpl)_parent).addSubfolder(index, this);
	}

	/**
	 * @throws MetadataException if more than one item matches the given label.   
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getItem(java.lang.String, java.lang.Class)
	 */
	public BusinessItem getItem(String label, Class objectClass) throws MetadataException {
		if(label == null || objectClass == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("MapFolderNullBusinessItem.txt")); //$NON-NLS-1$	
		}
		//only one item in the folder can have the same label
				
		BusinessItem found = null;
		List itemsInFolder = _model.getMapFolderItems(this);
		int size = itemsInFolder.size();
		for(int i = 0; i < size; i++) {
			BusinessItem item = (BusinessItem)itemsInFolder.get(i);
			if(objectClass.isInstance(item)) {
				if(label.equals(item.getLabel())) {
					if(found != null) {
						throw new MetadataException(getMessageFormatter("MapFolderDuplicateNames.txt", new Object[]{label})); //$NON-NLS-1$	
					} else {
						found = item;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Replaces the folder's items in the order given. If any add fails, the finally block calls
	 * setItems again with the items removed at the start, to put the folder back as it was. If
	 * that restore also fails, it recurses again with an empty list.
	 */
	public void setItems(List<BusinessItem> items) throws MetadataException {
		List curItemsInFolder = null;
		boolean setSucceeded = false;
		
		// The copy is taken before anything is removed, so a caller passing this folder's own item
		// list still gets that list applied.
		items = getDefensiveCopy(items);
		
		try {
			//retrieve the current list of business items before modifying anything.
			//if the set fails entirely this current list will then be used to restore the item list.
			
			curItemsInFolder = _model.removeAllBusinessItems(this);
				
			//process of removing current items from folder and adding new items
			for(Object obj : items) {
				BusinessItem item = (BusinessItem)obj;
				addBusinessItem(item);
			}
			//set must have succeeded
			setSucceeded = true;
		} catch (MetadataException e) {
			_logger.debug("Exception occurred in setItems()",e); //$NON-NLS-1$
			throw e;
		} finally {
			//if the set of items failed entirely, restore the item list to the way it was before this method was called
			if (!setSucceeded) {
				setItems(curItemsInFolder);
			}
		}
	}

	@SuppressWarnings("unchecked") 
	public List<BusinessItem> getItems() {
		return new ArrayList(_model.getMapFolderItems(this));
	}

	@SuppressWarnings("unchecked")
	public <T extends BusinessItem> List<T> getItems(Class<T> itemClass) {
		List<T> out = new ArrayList<T>();
		
		/*
		 * retrieve all of the list items for this folder
		 * irrespective of class
		 */
		List items = _model.getMapFolderItems(this);
		
		/*
		 * if no class is given, add all of the folder items to out
		 */
		if(itemClass == null) {
			out.addAll(items);
		} else {
			/*
			 * else get those folder items
			 * that are instances of the class.
			 */
			int size = items.size();
			for(int i = 0; i < size; i++) {
				Object obj = items.get(i);
				if(itemClass.isInstance(obj)) {
					out.add((T)obj);
				}
			}
		}
		return out;
	}

	public MapFolder getParent() {
		return _parent;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getSubfolder(java.lang.String)
	 */
	public MapFolder getSubfolder(String subName) {
		MapFolder ret = null;
		boolean go = true;
		int count = _subfolders.size();
		for (int i = 0; i < count && go; i++) {
			MapFolder bf = _subfolders.get(i);
			if (subName.equals(bf.getLabel())) {
				ret = bf;
				go = false;
			}
		}
		
		return ret;
	}

	public List<MapFolder> getSubfolders() {
		// Returns a separate copy, so callers can iterate safely while this folder's list is
		// changed.
		return new CopyOnWriteArrayList<MapFolder>(_subfolders);
	}

	public String getLabel() {
		return _label;
	}

	/**
	 * Labels containing '/' or '\\' are refused because they would break display paths. The stored
	 * label is trimmed, so "  A " is kept as "A".
	 */
	public void setLabel(String newName) throws MetadataException {
		if (isValidLabel(newName)) {
			_label = newName.trim();
		}
		else {
			Object[] params = {newName,INVALID_LABEL_CHARS};
			throw new MetadataException(getMessageFormatter("MapFolder.InvalidLabel.txt",params)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks if the label is valid
	 * 
	 * @param label
	 * @return True if valid, false otherwise
	 */
	public boolean isValidLabel(String label) {
		boolean isValid = true;
		
		if (label!=null) {
			char[] labelChars = label.toCharArray();
			for (char labelChar : labelChars) {
				if (labelChar =='/' || labelChar == '\\') {
					isValid = false;
					break;
				}
			}
		}
		else {
			isValid = false;
		}
		return isValid;
	}

	public String getDescription() {
		return _description;
	}

	/**
	 * No null check here, although the field is meant never to be null.
	 */
	public void setDescription(String newText) {
		_description = newText;
	}

	private MapFolder getRootFolder() {
		MapFolder result = this;

		MapFolder parent = result.getParent();
		while (parent != null) {
			result = parent;
			parent = result.getParent();
		}

		return result;
	}

	private void addSubfolder(MapFolder folder) {
		_subfolders.add(folder);
	}

	private void addSubfolder(int index, MapFolder folder) {
		_subfolders.add(index, folder);
	}
	
	private void removeSubfolder(MapFolder folder) {
		_subfolders.remove(folder);
	}

	public void setExtendedAttributes(EntityInterface openmetadata) throws MetadataException {
		_extendedAttributes = openmetadata;		
	}

	public EntityInterface getExtendedAttributes() {
		return _extendedAttributes;
	}

	protected String getDefinitionElementName() {
		return "MapFolder"; //$NON-NLS-1$
	}

	/**
	 * Labels and descriptions are written only when they hold at least one locale or a default
	 * locale. For OMR they go to the writing context under "Folders.<localization id>.Label" or
	 * ".Description"; otherwise they are written as subelements.
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttrWithEmptyDefault(thisElement, "label", _label); //$NON-NLS-1$
		setAttrWithEmptyDefault(thisElement, "desc", _description); //$NON-NLS-1$
		setAttrWithEmptyDefault(thisElement, "lid", _localizationId); //$NON-NLS-1$
		writeForeignObjectUnderNewSubelement(_extendedAttributes, thisElement, writingContext, "ExtendedAttributes"); //$NON-NLS-1$
		List items = _model.getMapFolderItems(this);
		writeRelatedObjects(items, thisElement, writingContext, "FolderItems"); //$NON-NLS-1$
		writeRelatedObjects(_subfolders, thisElement, writingContext, "Subfolders"); //$NON-NLS-1$
		
		// when writing to OMR, labels and descriptions are handed to the writing context instead of being written as subelements
		String keyValue = getLocalizationPrependKey() + "." + getLocalizationID(); //$NON-NLS-1$
		if (_labels!=null && (_labels.getLocales().size() > 0|| _labels.getDefaultLocale()!=null)) {
			if (writingContext.isWriteOperationToOMR() ) {
				String key = keyValue + "." + "Label"; //$NON-NLS-1$ //$NON-NLS-2$
				writingContext.addLocalizableString(key, _labels);
			}
			else {
				writeForeignObjectUnderNewSubelement(_labels, thisElement, writingContext, "Labels"); //$NON-NLS-1$
			}
		}
		if (_descriptions!=null && (_descriptions.getLocales().size() > 0 || _descriptions.getDefaultLocale()!=null)) {
			if (writingContext.isWriteOperationToOMR() ) {
				String key = keyValue + "." + "Description"; //$NON-NLS-1$ //$NON-NLS-2$
				writingContext.addLocalizableString(key, _descriptions);
			}
			else {
				writeForeignObjectUnderNewSubelement(_descriptions, thisElement, writingContext, "Descs"); //$NON-NLS-1$
			}
		}
	}
	
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		_label = attrsProvider.consumeAttrEmptyDefault("label"); //$NON-NLS-1$
		_description = attrsProvider.consumeAttrEmptyDefault("desc"); //$NON-NLS-1$
		_localizationId = attrsProvider.consumeAttrEmptyDefault("lid"); //$NON-NLS-1$
	}

	/**
	 * Parents are set on the read subfolders before this folder and its items are registered with
	 * the model. Missing label or description lists are replaced by empty ones, so the two fields
	 * are never null after reading.
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_extendedAttributes = (EntityInterface)riHolder.consumeForeignObject("ExtendedAttributes"); //$NON-NLS-1$
		_subfolders = riHolder.consumeObjects("Subfolders", com.ralnoro.iquery.metadata.business.impl.MapFolderImpl.class); //$NON-NLS-1$

		int size = _subfolders.size();
		for(int i = 0; i < size; i++) {
			MapFolderImpl mfi = (MapFolderImpl)_subfolders.get(i);
			mfi._parent = this;
		}
		
		_model.addMapFolder(this);

		List items = riHolder.consumeObjects("FolderItems", com.ralnoro.iquery.metadata.business.BusinessItem.class); //$NON-NLS-1$
		for(int i = 0;i < items.size(); i++) {
			_model.addBusinessItemToMapFolder((BusinessItem)items.get(i), this);
		}
		_labels = (LocalizableString)riHolder.consumeForeignObject("Labels"); //$NON-NLS-1$
		if (_labels == null) { // if empty... create
			_labels = new LocalizablePersistableString();
		}
		_descriptions = (LocalizableString)riHolder.consumeForeignObject("Descs"); //$NON-NLS-1$
		if (_descriptions == null) { // if empty... create
			_descriptions = new LocalizablePersistableString();
		}
	}
	
	protected boolean mustCallConsumeRelatedObjects() {
		return true;
	}
	
	/**
	 * Allows the model and map to be associated after construction.
	 */
	void setMap(InformationMapImpl inModel) {
		_model = inModel;
	}
	
	void setModel(AbstractModel model) {
		_model = (AbstractBusinessModel)model;
	}
	
	private static final Class[] VALID_BUSINESS_ITEM_TYPES = new Class[] { 
		com.ralnoro.iquery.metadata.business.BusinessItem.class };
	private static final Class[] VALID_MAPFOLDER_TYPES_TYPES = new Class[] { 
		com.ralnoro.iquery.metadata.business.MapFolder.class };
	private static final String FOLDER_PATH_ROOT = "Root"; //$NON-NLS-1$
	private static final String FOLDER_PATH_SEP = "."; //$NON-NLS-1$
	
	/**
	 * The model is known only from the reading context, so it must be set before this folder or
	 * its items are registered.
	 */
	protected void readDefinitionV1(Element modelItemE, ReadingContext readingContext) throws MetadataException {
		// _model is set in this method because you don't know the model until you parse the file.
		_label = getAttr(modelItemE, "label"); //$NON-NLS-1$
		_description = getAttr(modelItemE, "desc"); //$NON-NLS-1$
		_model = (InformationMapImpl)readingContext.getModelBeingRead();
		
		_model.addMapFolder(this);
				
		List items = v1_readItemListUnderSubelement(modelItemE, readingContext, "BusinessItemList", VALID_BUSINESS_ITEM_TYPES); //$NON-NLS-1$
		for (int i = 0; i < items.size(); i++) {
			_model.addBusinessItemToMapFolder((BusinessItem)items.get(i), this);
		}
		_subfolders = v1_readItemListDirectlyUnderElement(modelItemE, readingContext, "MapFolder", VALID_MAPFOLDER_TYPES_TYPES); //$NON-NLS-1$
		//set parents on new subfolders
		int size = _subfolders.size();
		for(int i = 0; i < size; i++) {
			MapFolderImpl mfi = (MapFolderImpl)_subfolders.get(i);
			mfi._parent = this;
		}
		_extendedAttributes = v1_readExtendedAttributes(modelItemE);
	}
	
	public String toDebugString() {
		return
		"Label : "+this.getLabel()+ //$NON-NLS-1$
		" Description : "+ this.getDescription()+ //$NON-NLS-1$
		" Path : "+this.getDisplayPath();		 //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		MapFolderImpl clone = null;
		/*
		 * shallow clone this object
		 */
		clone = (MapFolderImpl)super.clone();
		
		/*
		 * make sure the clones substructure is reset
		 */
		clone._subfolders = new ArrayList<MapFolder>();
		clone._labels = getLabels();
		clone._descriptions = getDescriptions();
		clone._localizationId = getDefaultLocalizationID();
		EntityInterface extendedAttributes = getExtendedAttributes();
		if (extendedAttributes != null) {
			try {
				clone._extendedAttributes = Utils.copy(extendedAttributes);
			} catch (MetadataException e) {
				String[] msgArgs = {getLabel()};
				CloneNotSupportedException cloneException = new CloneNotSupportedException(IQMetadataResourceBundle.getMessageString("MapFolderImpl.CannotCloneAttributes.fmt.txt", msgArgs)); //$NON-NLS-1$				
				cloneException.initCause(e);
				throw cloneException;
			}
		}
		
		/*
		 * attach the new cloned subfolder
		 * to this parent
		 */
		((MapFolderImpl)getParent())._subfolders.add(clone);
		_model.addMapFolder(clone);
		
		return clone;
	}
	
	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#copyTo(com.ralnoro.iquery.metadata.business.MapFolder, boolean)
	 */
	public Map copyTo(MapFolder parentFolderWhereToCopyTo, boolean recursively) throws MetadataException {
		
//		perform copy folder checks
		if (recursively && isFolderBelowThis(parentFolderWhereToCopyTo)) {
			throw new MetadataException(getMessageFormatter("MapFolder.CannotRecursivelyCopyToSubfolder.fmt.txt", //$NON-NLS-1$
					new Object[]{getDisplayPath(), parentFolderWhereToCopyTo.getDisplayPath()})); 
		}
		
		Map rules = new HashMap();
		MapFolderImpl clone = null;

		//clone the folder
		try {
			// clone() already adds the clone to this folder's parent; moveTo then moves it under
			// the target, which removes it from that parent again.
			clone = (MapFolderImpl)this.clone();
		} catch (CloneNotSupportedException e) {
			throw new MetadataException(null, e);
		}

		//move the folder to its target parent including the special processing
		clone.moveTo(parentFolderWhereToCopyTo);
		try {
//			all the clones will be added via the replacement map
			_model.ruleBasedResourceReplacement(this, clone, rules, false);

			if (recursively) {
//				copy children folders
				java.util.List subfolders = getSubfolders();
				Iterator iter = subfolders.iterator();
				while (iter.hasNext()) {
					MapFolder mf = (MapFolder)iter.next();
					if (mf instanceof FolderItem) {
						FolderItem fi = (FolderItem)mf;
						if (fi.canCopy()) {
							Map retMap = fi.copyTo(clone, recursively);
							Iterator retIter = retMap.keySet().iterator();
							while (retIter.hasNext()) {
								Object key = retIter.next();
								Object value = retMap.get(key);
								_model.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, rules, false);
							}
						}
					}
				}

//				copy folder items
				java.util.List subItems = getItems();
				Iterator subItemIter = subItems.iterator();
				while (subItemIter.hasNext()) {
					BusinessItem bi = (BusinessItem)subItemIter.next();
					if (bi instanceof FolderItem) {
						FolderItem fi = (FolderItem)bi;
						if (fi.canCopy()) {
							Map retMap = fi.copyTo(clone, recursively);
							Iterator retIter = retMap.keySet().iterator();
							while (retIter.hasNext()) {
								Object key = retIter.next();
								Object value = retMap.get(key);
								_model.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, rules, false);
							}
						}
					}
				}
			}
		} catch (MetadataException me) {
			// need to "undo" the copy - remove every new object clone that was created...
			if (recursively) {
				java.util.List folders = new ArrayList();
				Iterator iter = rules.keySet().iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					Object clonedObj = rules.get(obj);
					if (clonedObj != null) {
						if (clonedObj instanceof BusinessItem) {
							BusinessItem item = (BusinessItem)clonedObj;
							BusinessModel model = item.getBusinessModel();
							if (model != null) {
								model.removeBusinessItem(item);
							}
							iter.remove();   // remove from rules as well, since it is removed from the model
						}
						else if (clonedObj instanceof MapFolder) {
							folders.add(0,clonedObj);  // add to top of folders list so they are removed bottom/up
							iter.remove();
						}
					}				
				}
				Iterator folderIter = folders.iterator();
				while (folderIter.hasNext()) {
					MapFolder folder = (MapFolder)folderIter.next();
					MapFolder parent = folder.getParent();
					if (parent != null) {
						parent.deleteSubfolder(folder);  // delete (removes) since this is only a folder...
					}
				}
			}
			((MapFolderImpl)parentFolderWhereToCopyTo).removeSubfolder(clone);
			throw me; // rethrow exception
		}
		
		return rules;
	}
	
	/*
	 * @see com.ralnoro.iquery.metadata.business.FolderItem#canCopy()
	 */
	public boolean canCopy() {
		MapFolder rootFolder = getRootFolder();
		return (this == rootFolder) ? false : true;
	}
	
	/*
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#canMove()
	 */
	public boolean canMove() {
		MapFolder rootFolder = getRootFolder();
		return (this == rootFolder) ? false : true;
	}
	
	public Map copyFolderItems(List listOfFolderItemsToCopy) throws MetadataException {
		// Copies each folder item recursively into this folder and merges the results. If one copy
		// fails, the business items from that copy and from all earlier copies are removed from
		// this folder and the exception is rethrown, so the folder keeps none of the batch's
		// items.
		Map mapOfAllObjectsCopied = new HashMap();
		 
		for(int i = 0; i < listOfFolderItemsToCopy.size(); i++) {
			Object obj = listOfFolderItemsToCopy.get(i);
			if(obj instanceof FolderItem) {
				FolderItem folderItem = (FolderItem)obj;
				Map mapOfCurrentlyCopiedItems = null;
				try {
					// copy this folder item - recursively
					mapOfCurrentlyCopiedItems = folderItem.copyTo(this, true);
					Iterator retIter = mapOfCurrentlyCopiedItems.keySet().iterator();
					while (retIter.hasNext()) {
						Object key = retIter.next();
						Object value = mapOfCurrentlyCopiedItems.get(key);
						_model.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, mapOfAllObjectsCopied, false);
					}
				} catch (MetadataException me) {
					// one copy of one item failed - remove all items
					_logger.error("copyFolderItems", me);  //$NON-NLS-1$
					if (mapOfCurrentlyCopiedItems != null) {
						Iterator retIter = mapOfCurrentlyCopiedItems.keySet().iterator();
						while (retIter.hasNext()) {
							Object key = retIter.next();
							Object value = mapOfCurrentlyCopiedItems.get(key);
							if (value instanceof BusinessItem ) {
								removeBusinessItem((BusinessItem)value);
							}
							// Entries from the failed copy are dropped from the combined map
							// first, so the second loop only walks items from earlier, successful
							// copies.
							mapOfAllObjectsCopied.remove(key);   // this removed the key from the map
						}
					}
					Iterator retIter = mapOfAllObjectsCopied.keySet().iterator();
					while (retIter.hasNext()) {
						Object key = retIter.next();
						Object value = mapOfAllObjectsCopied.get(key);
						if (value instanceof BusinessItem) {
							removeBusinessItem((BusinessItem)value);
						}
					}
					
					throw me;
				}
			}
		}
		return mapOfAllObjectsCopied;
	}
	
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		if (_subfolders != null) {
			intoList.addAll(_subfolders);
		}
	}

	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(
			List intoList) {
		// A null parent, as for the root, is added as null.
		intoList.add(_parent);

	}

	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		_parent = (MapFolder) replace(_parent, oldObject, newObject);
		replaceInList(_subfolders, oldObject, newObject);
	}
	
    /**
     * A null locale means the JVM default. Without localized text, it falls back to the plain
     * description.
     */
    public String getDescription(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}

		LocalizableString descriptions = _getDescriptions();
		String result = null;
		if (descriptions != null) {
			result = descriptions.getText(locale);
		}

		if (result == null) {
			result = getDescription();
		}

		return result;
	}
    
    /**
     * Returns a copy of the localized descriptions, or <code>null</code>
     * if there are none.
     */
    public LocalizableString getDescriptions() {
    	LocalizableString dup = null;
    	LocalizableString descriptions = _getDescriptions();
		if (descriptions != null) {
			try {
				dup = (LocalizableString)descriptions.clone();
			} catch (CloneNotSupportedException e) {
				// try to convert
				dup = copyToLocalizablePersistableString(descriptions);
			}
		}
		return dup;
	}

	/**
	 * A null locale means the JVM default. Without localized text, it falls back to the plain
	 * label.
	 */
	public String getLabel(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}

		LocalizableString labels = _getLabels();
		String result = null;
		if (labels != null) {
			result = labels.getText(locale);
		}

		if (result == null) {
			result = getLabel();
		}

		return result;
	}
	
    /**
     * Returns a copy of the localized labels, or <code>null</code>
     * if there are none.
     */
	public LocalizableString getLabels() {
		LocalizableString dup = null;
		LocalizableString labels = _getLabels();
		if (labels != null) {
			try {
				dup = (LocalizableString)labels.clone();
			} catch (CloneNotSupportedException e) {
				dup = copyToLocalizablePersistableString(labels);
			}
		}
		return dup;
	}

	public void setDescription(java.lang.String description, java.util.Locale os) throws MetadataException {
		LocalizableString oldDescs = _getDescriptions();
		_updateLocalizableString(oldDescs, os, description, "localizable descriptions changed"); //$NON-NLS-1$
	}
    
	/**
	 * If <code>descriptions</code> is <code>null</code>, all
	 * localized descriptions are cleared.
	 */
	public void setDescriptions(LocalizableString descriptions) throws MetadataException {
		LocalizableString oldDescs = _getDescriptions();
		_updateLocalizableString(oldDescs, descriptions, "localizable descriptions changed"); //$NON-NLS-1$
	}
	
	public void setLabel(java.lang.String label, java.util.Locale os)  throws MetadataException{
		LocalizableString oldLabels = _getLabels();
		_updateLocalizableString(oldLabels, os, label, "localizable labels changed"); //$NON-NLS-1$
	}
    
    /**
     * If <code>labels</code> is <code>null</code>, all
     * localized labels are cleared.
     */
    public void setLabels(LocalizableString labels)  throws MetadataException {
    	LocalizableString oldLabels = _getLabels();
    	_updateLocalizableString(oldLabels, labels, "localizable labels changed"); //$NON-NLS-1$
	}
	
	/**
	 * A null text clears that locale's entry; a new or changed text sets it. A change event fires
	 * only when something actually changed, and changeableCheck runs before each change.
	 */
	private void _updateLocalizableString(LocalizableString localizableString, Locale locale, String text, String string) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		if (localizableString != null) {
			List knownLocales = localizableString.getLocales();
			if (text == null) {
				if (knownLocales.contains(locale)) {
					changeableCheck();
					localizableString.clearText(locale);
					fireChangeEvent(string, locale, null);
				}
			}
			else if (!knownLocales.contains(locale)) {
				changeableCheck();
				localizableString.setText(text, locale);
				fireChangeEvent(string, null, locale);
			}
			else {
				String oldText = localizableString.getText(locale);
				if (!same(oldText, text)) {
					changeableCheck();
					localizableString.setText(text, locale);
					fireChangeEvent(string, locale, locale);
				}
			}
		}
	}
	
	/**
	 * Makes copyTo match copyFrom locale by locale: it first clears locales missing from copyFrom,
	 * then sets new or differing texts, and fires a single event at the end when anything changed.
	 * A null copyFrom clears everything.
	 */
	private void _updateLocalizableString(LocalizableString copyTo, LocalizableString copyFrom, String string) {
		if (copyTo != null) {
			if (!same(copyTo, copyFrom)) {
				boolean changed = false;
				if (copyFrom == null) {// must clear all locale info in "copyTo" to match "null" copyFrom values.
					if (copyTo.getDefaultLocale() != null) {
						changeableCheck();
						copyTo.setDefaultLocale(null);
						changed = true;
					}
					if (copyTo.getLocales().size() > 0) {
						changeableCheck();
						copyTo.clearAll();
						changed = true;
					}
				}
				else {
					// check for change in default locale
					Locale fromDefaultLocale = copyFrom.getDefaultLocale();
					Locale toDefaultLocale = copyTo.getDefaultLocale();
					if (((fromDefaultLocale == null) && (toDefaultLocale != null)) ||
						((fromDefaultLocale != null) && !((toDefaultLocale != null) && fromDefaultLocale.equals(toDefaultLocale)))) {
						// different
						changeableCheck();
						copyTo.setDefaultLocale(fromDefaultLocale);
						changed = true;
					}
					List fromLocales = copyFrom.getLocales();
					List toLocales = copyTo.getLocales();
					// must go through appplying changes"
					// first pass is to look for locales in "copyTo" which are not in "copyFrom" - must be removed...
					Iterator iterToLocales = toLocales.iterator();
					while(iterToLocales.hasNext()) {
						Locale toLocale = (Locale) iterToLocales.next();
						if (!fromLocales.contains(toLocale)) {
							changeableCheck();
							copyTo.clearText(toLocale);
							changed = true;
						}
					}
					// 2nd pass is to look for locales in "copyFrom" which are in both and those only in "copyFrom" and take appropriate action
					Iterator iterFromLocales = fromLocales.iterator();
					while (iterFromLocales.hasNext()) {
						Locale fromLocale = (Locale) iterFromLocales.next();
						String fromText = copyFrom.getText(fromLocale);
						if (toLocales.contains(fromLocale)) {
							// different - possible changes...
							String toText = copyTo.getText(fromLocale);
							if ((fromText == null && toText != null) || (fromText != null && !(toText != null && fromText.equals(toText)))) {
								changeableCheck();
								copyTo.setText(fromText, fromLocale);
								changed = true;
							}
						}
						else {
							changeableCheck();
							copyTo.setText(fromText, fromLocale);
							changed = true;
						}
					}
				}
				if(changed) {
					fireChangeEvent(string, null, copyTo);	
				}
			}
		}
	}
	
	protected LocalizableString _getDescriptions() {
		return _descriptions;
	}
	
	protected LocalizableString _getLabels() {
		return _labels;
	}
	
	public String getLocalizationID() throws MetadataException {
		String id = null;
		
		// A stored id wins; only an empty stored id, as after reading a file without "lid", falls
		// back to the positional path.
		if (_localizationId != null && _localizationId.length() != 0) {
			id = _localizationId;
		}
		else {
			MapFolder root = _model.getRootMapFolder();
			StringBuffer buffer = new StringBuffer();
			getFolderUniquePath(buffer, this, root);
			id = buffer.toString();
		}
		return id;
	}
	
	/**
	 * generates a map folder unique path as the Localizable ID;
	 * 
	 * path syntax EBNF
	 * 
	 * path        ::= 'Root' ( "." index )*
	 * index       ::= [0-9]+
	 * 
	 * 
	 * @param buffer
	 * @param mapFolder
	 * @param rootFolder
	 * @throws MetadataException 
	 */
	private void getFolderUniquePath(StringBuffer buffer, MapFolder mapFolder, MapFolder rootFolder) throws MetadataException {
		MapFolder parentFolder = mapFolder.getParent();
		
		if (parentFolder == null) {
			if (mapFolder ==  _model.getRootMapFolder()) {
				buffer.append(FOLDER_PATH_ROOT);
			}
		}
		else {
			getFolderUniquePath(buffer, parentFolder, rootFolder);
			List subfolders = parentFolder.getSubfolders();
			
			int size = subfolders.size();
			for (int i = 0; i < size; i++) {
				MapFolder subFolder = (MapFolder)subfolders.get(i);
				if (subFolder == mapFolder) {
					// The position is the current index, so moving or deleting a sibling changes
					// the path of every later sibling; it is only used when no stored localization
					// id exists.
					buffer.append(FOLDER_PATH_SEP).append(i);
				}
			}
		}
	}
	
    /**
     * Returns the label of this folder.
     */
    public final java.lang.String toString() {
   		return getLabel();
    }

    /**
     * Returns the label for the given locale, falling back to
     * <code>toString()</code> when there is no locale or no label.
     */

	public String toString(final Locale loc)
	{
		String ret = null;

		if (loc == null)
			ret = toString();
		else
		{
			ret = getLabel(loc);
			if (ret == null) ret = toString();
		}
		return ret; 
	}

    /**
     * Returns the localizable label and description properties of this folder.
     */
    
    public com.ralnoro.storage.editableproperties.PropertyList getLocalizableProperties(final  Locale loc) throws MetadataException
    {
        PropertyList foldersList = new PropertyList();
        if(loc == null)
        	foldersList.addComment("Folder '" + getLabel() +"':"); //$NON-NLS-1$ //$NON-NLS-2$
        else
        	foldersList.addComment("Folder '" + getLabel(loc) +"':");
        
       		
        PropertyList folderProperties = newLocalizableProperties(loc, this);

        return folderProperties;
    }


	protected PropertyList newLocalizableProperties(Locale loc, LocalizableModelObject bi) throws MetadataException {
		PropertyList list = new PropertyList();
		if (loc == null)
		{
			list.addProperty("Label", bi.getLabel()); //$NON-NLS-1$
			list.addProperty("Description", bi.getDescription()); //$NON-NLS-1$
		}
		else
		{
			list.addProperty("Label", bi.getLabel(loc)); //$NON-NLS-1$
			list.addProperty("Description", bi.getDescription(loc)); //$NON-NLS-1$
		}
		return list;
	}


    /**
     * Applies the label and description found under this folder's
     * localization id in <code>nestedMap</code> for the given locale.
     */
    public void setLocalizableProperties(final  Locale loc, PropertyMap nestedMap) throws MetadataException {

		String localizeKey = getLocalizationID();
		if(nestedMap.containsNestedProperty(localizeKey)) {
				PropertyMap objectMap = nestedMap.getNestedProperties(localizeKey);
				try
				{				
					if (objectMap.containsProperty("Label")) { //$NON-NLS-1$
						setLabel(objectMap.getProperty("Label"), loc); //$NON-NLS-1$
					}
					
					if (objectMap.containsProperty("Description")) { //$NON-NLS-1$
						setDescription(objectMap.getProperty("Description"), loc); //$NON-NLS-1$
					}
				}
				catch(MetadataException e)
				{
					throw new UnexpectedLocalizationException(e);	
				}
		}
    }
    
	/**
	 * Picks an id of the form MF_LID_<n> that no contained item and no existing folder already
	 * uses, asking the model for new numbers until one is free; for example, if MF_LID_3 is taken
	 * and the next number is 4, the result is MF_LID_4. Folders whose id cannot be read are left
	 * out of the in-use set.
	 */
	private synchronized String getDefaultLocalizationID() {
		List<String> idsInUse = _model.getAllContainedIntraModelIDs();
		Set<MapFolder> inUseFolders = _model.getAllFolders();
		for ( MapFolder folder : inUseFolders) {
			try {
				String id = folder.getLocalizationID();
				if(id!=null&&(id.length() >0)) {
					idsInUse.add(id);
				}
			} catch (MetadataException e) {
				_logger.debug("failed getting loc id ",e); //$NON-NLS-1$
				// id can't be retrieved original default id will stand
			}
		}
		//entering this as synchronized should prevent concurrent puts on to the
		//contained id set
		//
		String defaultID = null;
		boolean inUse = true;
		// The loop runs at least once and ends only when the model hands out a number whose id is
		// not in use, so it depends on newDefaultIDNumber eventually yielding an unused value.
		while (inUse) {
			defaultID = LOCALIZATION_ID_PREFIX + _model.newDefaultIDNumber();
			inUse = idsInUse.contains(defaultID);
		}
		return defaultID;
	}

	@Override
	AbstractModel getModel() {
		return _model;
	}
	
	/**
	 * Counts as empty only with no items, no subfolders and no extended attributes; labels and
	 * descriptions are not considered.
	 */
	public boolean isEmpty() {
		List items = _model.getMapFolderItems(this);
		
		if(items!=null && !items.isEmpty()) {
			return false;
		}
		
		if(_subfolders!=null && !_subfolders.isEmpty()) {
			return false;
		}
		
		if(_extendedAttributes!=null) {
			return false;
		}
		
		return true;
	}

	public String getLocalizationPrependKey() {
		return  "Folders"; //$NON-NLS-1$
	}
}
