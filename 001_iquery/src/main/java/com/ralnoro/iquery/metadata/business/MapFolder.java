package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotDeletableException;

import java.util.List;
import java.util.Map;

/**
 * MapFolder folders are similar to those in the Windows Explorer or the Unix
 * file explorer, where a hierarchy of folders can contain items, except that
 * MapFolder folders contain business metadata objects within MapFolders. These
 * folders also contain aliases to business items in the model in order to
 * present multiple views of the model (essentially for different user
 * communities).
 */
@SASScope("ALL")
@SubjectToChange
public interface MapFolder
	extends LocalizableNamedObjectInterface, ExtendedAttributes, LocalizableModelObject {
	/**
	 * Creates and returns a new, empty subfolder below this folder. <br>
	 * <b><i>Note:</i></b> the
	 * "new" subfolder is added to this folder, which means that it appears as a
	 * subfolder of this folder in the model. If the folder used to exist and is
	 * deleted and replaced, then the automatically generated identifier is
	 * different.
	 * 
	 * @return The newly created MapFolder folder.
	 */
	MapFolder newSubfolder();

	/**
	 * Adds the specified business item to this folder. Business items do not
	 * appear in folders unless they are in a folder.
	 * 
	 * @param bItem
	 *            - The business item to add to the folder
	 * @throws MetadataException
	 *             if the item specified was null
	 */
	void addBusinessItem(BusinessItem bItem) 
		throws MetadataException;

	/**
	 * Delete the specified business item in this folder.
	 * 
	 * @param bItem
	 *            - The business item to delete in the folder
	 * @return List of folders left after the deletion
	 * @throws MetadataException
	 */
	List<BusinessItem> deleteBusinessItem(BusinessItem bItem) 
		throws MetadataException;

	/**
	 * Remove the item from the folder. Non-static and should only be called by
	 * the item's delete method.
	 * 
	 * @param bItem
	 *            the business item that is going to be removed from the folder
	 */
	void removeBusinessItem(BusinessItem bItem);

    /**
     * Deletes the specified subfolder from this folder.  If the folder is not physically empty, an 
     * exception is thrown.  If the folder is hidden, which possibly means 
     * it does not even appear in the enterprise guide gui, then the 
     * receiver is required 
     * to delete it before removing the folder.
     * @param subfolderName The name of the subfolder
     * @throws MetadataNotDeletableException if the folder was not physically empty
     */
    void deleteSubfolder(String subfolderName)   
	    	throws MetadataNotDeletableException;
	
    /**
     * Deletes the specified subfolder from this folder.  If the folder is not physically empty, an 
     * exception is thrown.  If the folder is hidden, which possibly means 
     * it does not even appear in the enterprise guide gui, then the 
     * receiver is required 
     * to delete it before removing the folder.
     * @param subfolder The subfolder
     * @throws MetadataNotDeletableException if the folder was not physically empty
     */
    void deleteSubfolder(MapFolder subfolder)   
    	throws MetadataNotDeletableException;

	/**
	 * Returns the display path of this folder object, the same as the path
	 * presented to display in the folder pane in the GUI.
	 * 
	 * @return the display path
	 */
	String getDisplayPath();

	/**
	 * Moves this folder and its contents to the new parent folder end of the
	 * list.
	 * 
	 * @param newParentFolder
	 *            the parent folder to which the folder should be moved, or null
	 *            to move the folder to become a top-level folder
	 */
	void moveTo(MapFolder newParentFolder) 
		throws MetadataException;

	/**
	 * Moves this folder and its contents to the new parent folder position
	 * given by index.
	 * 
	 * @param index
	 *            folder number
	 * @param newParentFolder
	 *            the parent folder to which the folder should be moved, or null
	 *            to move the folder to become a top-level folder
	 */
	void moveTo(int index, MapFolder newParentFolder) 
		throws MetadataException;

	/**
	 * Moves this folder and its contents to the same parent folder position
	 * given by index.
	 * 
	 * @param index
	 *            folder number
	 */
	void moveTo(int index) 
		throws MetadataException;

	/**
     * Will get a business item by label and entity type (a BusinessItem
     * sub-interface class), such as DataItem, ListedRelationship and
     * JoinedRelationship. If the item is not found, null is returned.
     * @param label Label of the requested BusinessItem
     * @param entityClass The class of the requested BusinessItem
     * @return BusinessItem - The business item associated with this label and
     * entity class
     * @throws MetadataException 
     */
	@SASScope
    BusinessItem getItem(String label, Class entityClass) 
    	throws MetadataException;

	/**
	 * Gets the items in this folder.
	 * 
	 * @return List of all business items in this folder
	 */
	List<BusinessItem> getItems();

	/**
	 * Returns all items in the folder, or <code>null</code> if there are no items.
	 * 
	 * @param type The type of item
	 * @return All items in the folder
	 */
	<T extends BusinessItem> List<T> getItems(Class<T> type);

	/**
	 * Sets the business items in this folder.
	 * 
	 * @param bItemList
	 *            - List of business items being placed in this folder
	 */
	void setItems(List<BusinessItem> bItemList) 
		throws MetadataException;

	/**
	 * Returns the parent Business Map Folder for this Business Map Folder. It
	 * would be null for Business Map Folders directly under the Model.
	 * 
	 * @return MapFolder The parent folder of this business map folder
	 */
	MapFolder getParent();

	/**
	 * Returns the subfolder of this folder that matches the given name
	 * exactly.
	 * 
	 * @param name
	 *            the name of the desired Business Map Folder
	 * @return Business map folder that has given name, otherwise null if the
	 *         folder was not found
	 */
	MapFolder getSubfolder(String name);

	/**
	 * Returns list of MapFolder items directly under this folder object
	 * 
	 * @return List of business map folders directly under this business model
	 *         folder
	 */
	List getSubfolders();

    /**
     * Returns the label of this folder.
     * @return String 
     */
    String getLabel();

    /**
     * Sets the label of the folder.
     * @param label
     * @throws MetadataException 
     */
    void setLabel(String label)
        throws MetadataException;

    /**
     * Determines if the specified label is appropriate for this Folder.
     * @param clabel proposed label
     * @return boolean
     */
    boolean isValidLabel(String clabel);

    /**
     * Returns the description of this folder.
     * @return String
     */
    String getDescription();

    /**
     * Sets the folder's description to the specified String.
     * @param description
     */
    void setDescription(String description);

    /**
     * Copy the items into current folder
     */
    Map copyFolderItems(List objectsToCopy)  
    	throws MetadataException;

    /**
     * Determines if the folder is empty or not after having deleted
     * businessItems (that is, not physically empty).
     */
    boolean isEmpty();
}
