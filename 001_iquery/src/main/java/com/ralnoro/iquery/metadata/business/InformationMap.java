package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
	Defines the behavior of an InformationMap.  This is the glue
    between the data autoloader (which returns a number of 
    related items, such as these new tables and 
    previous cross-table joins), are rolled up into a business layer.
*/
@SASScope("ALL") @SubjectToChange
public interface InformationMap extends BusinessModel, ExtendedAttributes {
    /**
     * Name of the root XML element for a persisted Information Map; reading and writing must use
     * the same text.
     */
    @SASScope
    public static final String ELEMENT_INFORMATIONMAP = "InformationMap";
    /**
     * Name of the element that wraps the list of change history entries.
     */
    @SASScope
    public static final String ELEMENT_CHANGE_HISTORY_LIST = "ChangeHistoryList";
    /**
     * Name of each change history entry element inside the change history list.
     */
    @SASScope
    public static final String ELEMENT_CHANGE_HISTORY_ITEM = "ChangeHistoryItem";
    /**
     * Name of the element that wraps the map's attribute entries, the ones read and written
     * through getAttributes and setAttributes.
     */
    @SASScope
    public static final String ELEMENT_INFORMATION_MAP_ATTRIBUTE_LIST = "InformationMapAttributeList";
    /**
     * Name of each attribute element; its text is "AttributeItem", which differs from the
     * constant's name, so match on the value and not on the constant name.
     */
    @SASScope
    public static final String ELEMENT_INFORMATION_MAP_ATTRIBUTE = "AttributeItem";
    
	/**
	 * SaveOption: Save should result in a major or minor version increase.
	 * Applies only to SCM enabled folders.
	 */
	@SASScope
	public static final String SAVEOPTION_ALLOW_VERSION_INCREASE = "AllowVersionIncrease";
	/**
	 * SaveOption: Save should result in a major version increase.
	 * Applies only to SCM enabled folders.
	 */
	@SASScope
	public static final String SAVEOPTION_ALLOW_MAJOR_VERSION_INCREASE = "AllowMajorVersionIncrease";
	/**
	 * SaveOption: Save should result in a minor version increase.
	 * Applies only to SCM enabled folders.
	 */
	@SASScope
	public static final String SAVEOPTION_ALLOW_MINOR_VERSION_INCREASE = "AllowMinorVersionIncrease";
	
	/**
	 * SaveResult: Save resulted in a version increase.
	 * Applies only to SCM enabled folders.
	 */
	@SASScope
	public static final String SAVERESULT_VERSION_INCREASE = "SaveResultedInVersionIncrease";

	/**
	 * Retrieve the brief open metadata associated with this map
	 * @return A small, copied version of the descriptive metadata
	 *  representing this map
	 * @exception MetadataException A metadata error has occured. 
	 */
	public BriefInformationMap getBriefMap() throws MetadataException;
	
	/**
	 * [Internal] Set the brief info map associated with this map.
	 * @param briefMap the metadata of the open and saved map
	 */
	@SASScope
	public void setBriefMap(BriefInformationMap briefMap);
	        
    /**
     * Add a keyword to this map's list of keywords.
     * @param keyword Content (a single word) to add as a keyword.
     */
    @SASScope
    public void addKeyword(String keyword);
    
    /**
     * Retrieve the map keywords.
     * @return a List of the content (a single word) of this maps keywords.
     */
    @SASScope
    public List getKeywords();
    
    /**
     * Set the keywords of this Information Map with a List of Strings.
     * @param listOfKeywords List of keyword Strings, or null to clear
     *  all keywords.
     */
    @SASScope
    public void setKeywords(List listOfKeywords);
    
    /**
     * Remove a keyword to this map's list of keywords.
     * @param keyword Content (a single word) to remove as a keyword.
     */
    @SASScope
    public void removeKeyword(String keyword);

    /**
        Retrieve the Change History entries of this map.
        
        @return A List of zero or more ChangeHistoryElements, represending
        the Change History entries of this map.  An empty list implies that
        there is no Change History entries for this map.
        
        @exception MetadataException A metadata error has occured.
        @package internal Only internal permitted to utilize this API.
    */
    public List getChangeHistory() throws MetadataException;
    /**
        Retrieve the Attributes for this map.
        
        @return A Map of Attributes for this map
        
        @exception MetadataException A metadata error has occured.
        @package internal Only internal permitted to utilize this API.
    */
    public Map<String, String> getAttributes() throws MetadataException;
    /**
        Set the Attributes for this map.
        
        @param attributes Map of Attributes for this map.
        
        @exception MetadataException A metadata error has occured.
        @package internal Only internal permitted to utilize this API.

    */
    public void setAttributes(Map<String, String> attributes) throws MetadataException;
    
    /**
     * Save the map to the repository folder with the specified name.  This method only
     * saves this Information Map, and none of its parent model objects.  For example, if
     * this Information Map is a child of a Portable Information Map, a Portable Information Map
     * model should not save this Information Map.
     * @param folder JFolder metadata object for the target folder.
     * @param mapName Name of Information Map to save in the repository.
     * @return metadata object of the saved Information Map
     *
     * @exception MetadataException A metadata error has occured.
     */
    public BriefInformationMap save(FolderInterface folder, String mapName) throws MetadataException;
    
    /**
     * Save the map to the currently logged into repository with the specified name.
     * @param name Name of Information Map to save in the repository.
     * @return metadata object of the saved Information Map
     *
     * @exception MetadataException A metadata error has occured.
     */
    @SASScope
    public BriefInformationMap save(String name) throws MetadataException;
    
    /**
     * Read an Information Map from the given XML Element.
     * @param xmlElementToRead The XML element to parse to retrieve the map.
     * @param session Map used while reading the map.
     * @exception MetadataException A metadata error has occured. 
     */
    @SASScope
    public void read(Element xmlElementToRead, Map session) throws MetadataException;
    /**
     * Retrieve the list of relationships have been deemed relevant 
     * for all the data items previously autoloaded.
     * <p>
     * @return The relationships that have been deemed relevant 
     *  for all the data items previously autoloaded.
     */
    @SASScope
    public KeyRelationships getKeyRelationships() throws MetadataException;
    /**
     * Add a collection of data items from a data source to this Information Map.
     * @param dataSourceToAdd The data source to retrieve data items from.
     * @return A collection of the root data items added.
     * @exception MetadataException A metadata error has occured.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
    public List newDataItems(DataSource dataSourceToAdd) throws MetadataException;
    /**
     * Add a collection of data items from a data source to this Information Map.
     * @param dataSourceToAdd The data source to retrieve data items from.     
     * @param optionalArgs (optional) Properties configured map to communicate special behavior of 
     *      the call.
     * @return A collection of the root data items added.
     * @exception MetadataException A metadata error has occured.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
    public List newDataItems(DataSource dataSourceToAdd, Properties optionalArgs) throws MetadataException;
    /**
     * Add a data item for a physical resource to this Information Map.
     * @param specificColumnToLoad The physical resource to load.
     * @return The root data item added, corresponding
     *      to the given specificColumnToLoad.
     * @exception MetadataException A metadata error has occured.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
	public RootDataItem newDataItem(PhysicalResource specificColumnToLoad) throws MetadataException;
    /**
     * Add a data item for a physical resource to this Information Map.
     * @param specificColumnToLoad The physical resource to load.
     * @param optionalArgs Properties configured map to communicate special behavior of 
     *      the call.
     * @return The root data item added, corresponding
     *      to the given specificColumnToLoad.
     * @exception MetadataException A metadata error has occured.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
	public RootDataItem newDataItem(PhysicalResource specificColumnToLoad, Properties optionalArgs) throws MetadataException;
    /**
     * Retrieve a DataSourceTable that is in the BusinessModel's scope.
     * @param tableName The table's local name.
     * @param databaseName The table's database name the table resides within, or null if n/a.
     * @param schemaName The table's (optional) name of the schema that resides within the database, or null if n/a.
     * @param serverName The table's server name which is living-on, or null.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
    public DataSourceTable newDataSourceTable(@NonNull String tableName,
                                              @NonNull String databaseName,
                                              @NonNull String schemaName,
                                              @NonNull String serverName) throws MetadataException;
    /**
     * Retrieve a DataSourceTable that is in the BusinessModel's scope.
     * @param tableName The table's local name.
     * @param databaseName The table's database name the table resides within, or null if n/a.
     * @param schemaName The table's (optional) name of the schema that resides within the database, or null if n/a.
     */
    @SASScope
    public DataSourceTable newDataSourceTable(@NonNull String tableName,
                                              @NonNull String databaseName,
                                              @NonNull String schemaName) throws MetadataException;
    /**
     * Retrieve a DataSourceCube that is in the BusinessModel's scope.
     * @param tableName The table's local name.
     * @param databaseName The table's database name the table resides within, or null if n/a.
     * @param schemaName The table's (optional) name of the schema that resides within the database, or null if n/a.
     * @param serverName The table's server name which is living-on, or null.
     * @package [Internal] Processing of this method is not guaranteed to be stable.
     */
    @SASScope
    public DataSourceCube newDataSourceCube(@NonNull String tableName,
                                              @NonNull String databaseName,
                                              @NonNull String schemaName,
                                              @NonNull String serverName) throws MetadataException;
    /**
     * Retrieve a DataSourceCube that is in the BusinessModel's scope.
     * @param tableName The table's local name.
     * @param databaseName The table's database name the table resides within, or null if n/a.
     * @param schemaName The table's (optional) name of the schema that resides within the database, or null if n/a.
     */
    @SASScope
    public DataSourceCube newDataSourceCube(@NonNull String tableName,
                                              @NonNull String databaseName,
                                              @NonNull String schemaName) throws MetadataException;
    /**
     * Returns the repository interface through which the
     * expanded view of the information maps is provided.
     * @return a repository interface that will be used to navigate and process
     *  the expansion of a particualr information map
     */
    @SASScope
	public RepositoryInterface getRepository() throws MetadataException;
    /**
     * Return a list of the dynamic metadata properties that have been 
     * dropped onto this objects model.  This list is not the list of 
     * multi-technology-aware properties, nor is it the list of properties
     * visible dynamically via the object-component viewer for the object.
     * This then includes only those properties that have been dropped 
     * onto an object's model.  This can then be used as an index or set 
     * of preferences for identity-specific (user, group, role, server) 
     * properties.
     */
    @SASScope
	public List getIdentityDrivenPropertyPrompts() throws MetadataException;
    
    /**
	 * Save the map to the designated folder, using the given save options.  
	 * @param folder JFolder metadata object for the target folder.
	 * @param mapName Name of Information Map to save in the repository.
	 * @param saveOptions Properties used to communicate behavior during the
	 * 		save process, such as setting SCM change category (major or minor).  
	 * 	    Attempts to set a save option will have no effect if the folder 
	 * 		location contains or will contain this map does not support save options.
     * @return Properties for the saved metadata object retrieved as a result of
	 * 	    the save.  This list is not resulting properties for the open map,
	 * 		but option-modifying properties for the save-state of the open
	 * 		map. At this time the return Properties can include:
	 * 		InformationMap.SAVERESULT_VERSION_INCREASE. 
	 *
	 * @exception MetadataException A metadata error has occured.
	 */
    public Map save(@NonNull FolderInterface folder, String mapName, Map saveOptions) throws MetadataException;

}
