package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A DataItem for one embedded-data column. Only name, label, format, expression type, extended
 * type and hidden flag are stored. Most other members are no-ops or return fixed values.
 */
public class XMLDataItem implements DataItem {

	private String _name;
	private String _label;
	private int _expressionType = 0;
	public String _sasFormat;
	private DataItemExtendedType extendedType = DataItemExtendedType.NONE;
	private boolean _isHidden;
	
	/**
	 * Default Constructor.
	 *
	 */
	public XMLDataItem() {
		super();
	}
	
	/**
	 * 
	 * XMLDataItem.
	 *
	 * @param inputColumn EmbeddedDataColumn
	 */
	public XMLDataItem(EmbeddedDataColumn inputColumn) {
		super();
		
		// Set defaults.
		_isHidden = false;
		
		// Set values from inputColumn.
		setName(inputColumn.getName());
		
		try {
			setLabel(inputColumn.getLabel());
			setFormat(inputColumn.getSASFormat());
		} catch (MetadataException e) {
			// If either setter throws, both fields get placeholders, even when setLabel worked and
			// only setFormat failed.
			_label = "InvalidLabel";
			_sasFormat = "InvalidFormat";
		}
		
		// Set expression type based on input Type.
		if (inputColumn.getType().equalsIgnoreCase("String")) {
			setExpressionType(3);
		} else if (inputColumn.getType().equalsIgnoreCase("Numeric")) {
			setExpressionType(2);
		}		
	}
	
	/**
	 * No Valid Actions.
	 *
	 * @return List Empty list.
	 */
	public List getValidActions() {
		return new ArrayList();
	}
	
	/**
	 * No Supported Actions.
	 *
	 * @return List Empty List.
	 */
	public List getSupportedActionsList() {
		return new ArrayList();
	}

	/**
	 * No actions supported.
	 * 
	 * @return false
	 *
	 */
	public boolean isActionSupported(DataItemActionType action) {
		return false;
	}

	/**
	 * actions not supported.
	 *
	 */
	public void setActionSupported(DataItemActionType action, boolean isSupported)
		throws MetadataException {
	}

	/**
	 * No sort direction.
	 * 
	 * @return null
	 *
	 */
	public DataItemActionType getSortDirection() {
		return null;
	}

	/**
	 * No sort direction set.
	 *
	 */
	public void setSortDirection(DataItemActionType sortDirection)
		throws MetadataException {
	}
	
	/**
	 * Sort criteria not set.
	 *
	 */
	public void setSortCriteria(List sortCriteria) {
	}

	/**
	 * no sort criteria.
	 * 
	 * @return Empty list.
	 *
	 */
	public List getSortCriteria() {
		return new ArrayList();
	}

	/**
	 * No usage.
	 * 
	 * @return null
	 *
	 */
	public DataItemActionType getUsage() {
		return null;
	}

	/**
	 * no usage set.
	 *
	 */
	public void setUsage(DataItemActionType usage) throws MetadataException {
	}

	/**
	 * Formatting not forced
	 *
	 * @return false
	 */
	public boolean isFormattingForced() {
		return false;
	}

	/**
	 * 
	 * no formatting set.
	 *
	 */
	public void setFormattingForced(boolean isFormatForced) {
	}

	/**
	 * 
	 * no aggregation type set
	 *
	 * @return null
	 */
	public Function getAggregationType() {
		return null;
	}

	/**
	 * 
	 * no aggregation type set.
	 *
	 */
	public void setAggregationType(Function aggregationType)
		throws MetadataException {
	}

	/**
	 * No valid aggregation types
	 *
	 * @return null
	 */
	public List getValidAggregationTypes() {
		return null;
	}

	/**
	 * No aggregation types supported
	 *
	 * @return Empty list
	 */
	public List getSupportedAggregationTypesList() {
		return new ArrayList();
	}

	/**
	 * No aggregation types supported
	 *
	 */
	public void setAggregationTypeSupported(
		Function automaticAggregationTypes,
		boolean supportedAutomaticAggregationType)
		throws MetadataException {
	}

	/**
	 * No aggregation types supported
	 *
	 * @return false
	 */
	public boolean isAggregationTypeSupported(Function automaticAggregationTypes) {
		return false;
	}

	/**
	 * No steps supported
	 *
	 */
	public void addStep(StepInterface step) {
	}

	/**
	 * No steps supported
	 * 
	 * @return null
	 * 
	 */
	public StepInterface getStep(int stepIndex) {
		return null;
	}

	/**
	 * no steps
	 * 
	 */
	public boolean hasSteps() {
		return false;
	}

	/**
	 * no steps
	 *
	 * @return Empty List
	 */
	public List getSteps() {
		return new ArrayList();
	}

	/**
	 * 
	 * no steps
	 * 
	 * @return Empty List.
	 */
	public List getSteps(boolean includeBaseDataItems) {
		return new ArrayList();
	}

	/**
	 * 
	 * no steps
	 *
	 */
	public void setSteps(List steps) {
	}
	
	/**
	 * 
	 * no steps
	 *
	 */
	public void removeStep(int stepIndex) {
	}
	
	/**
	 * no steps
	 *
	 */
	public void total() {
	}

	/**
	 * 
	 * no expression
	 *
	 */
	public void setExpression(ExpressionInterface expression)
		throws MetadataException {
	}
	
	/**
	 * no expression
	 * 
	 * @return null
	 *
	 */
	public ExpressionInterface getExpression() {
		return null;
	}
	
	/**
	 * no structure
	 * 
	 * @return null
	 *
	 */
	public StructureOfDataItem getStructure() {
		return null;
	}

	/**
	 * Return the SAS format.
	 * 
	 * @return _sasFormat String
	 *
	 */
	public String getFormat() {
		return _sasFormat;
	}

	/**
	 * Sets the SAS Format.
	 *
	 * @param format String
	 * 
	 */
	public void setFormat(String format) {
		_sasFormat = format;
	}

	/**
	 * All formats valid. 
	 * 
	 * @return true
	 *
	 */
	public boolean isValidFormat(String format) {
		return true;
	}
	
	/**
	 * No lookup type. 
	 *
	 */
	public void setLookupType(Lookup lookup) {
	}

	/**
	 * no lookup type.
	 * 
	 * @return null
	 *
	 */
	public Lookup getLookupType() {
		return null;
	}

	/**
	 * 
	 * whether hidden.
	 * 
	 * @return _isHidden
	 *
	 */
	public boolean isHidden() {
		return _isHidden;
	}
	
	/**
	 * Set if hidden.
	 * 
	 * @param isHidden
	 *
	 */
	public void setIsHidden(boolean isHidden) {
		_isHidden = isHidden;
	}

	/**
	 * not calculated.
	 * 
	 * @return false
	 *
	 */
	public boolean isCalculatedItem() {
		return false;
	}

	/**
	 * 
	 * return the expression type.
	 * 
	 * @return int
	 *
	 */
	public int getExpressionType() {
		return _expressionType;
	}

	/**
	 * 
	 * set the expression type.
	 *
	 * @param dataType int
	 */
	public void setExpressionType(int dataType) {
		_expressionType = dataType;
	}

	/**
	 * 
	 * return the extended type.
	 * 
	 * @return extendedType @see DataItemExtendedType
	 *
	 */
	public DataItemExtendedType getExtendedType() {
		return extendedType;
	}

	/**
	 * 
	 * Set the extend type.
	 *
	 * @param extendedType DataItemExtendedType
	 */
	public void setExtendedType(DataItemExtendedType extendedType)
		throws MetadataException {
		this.extendedType = extendedType;
	}

	/**
	 * No resources.
	 * 
	 * @return Empty list.
	 *
	 */
	public List getResources(Class type, int resourceFormat) {
		return new ArrayList();
	}

	/**
	 * 
	 * no resource.
	 *
	 */
	public void replaceResource(BusinessModelResource oldResource,
		BusinessModelResource newResource, BusinessModel businessModel)
		throws MetadataException {
		// This goes to the four-argument overload, which does nothing.
		replaceResource(oldResource, newResource, businessModel, true);
	}

	/**
	 *  no resources.
	 *
	 */
	public void replaceResource(BusinessModelResource oldResource,
		BusinessModelResource newResource, BusinessModel businessModel,
		boolean recursive) throws MetadataException {
	}

	/**
	 * 
	 * Always usable
	 * 
	 * @return true
	 *
	 */
	public boolean isUsableInQuery() {
		return true;
	}
	
	/**
	 * No reasons.
	 * 
	 * @return Empty list.
	 *
	 */
	public List getReasonsUnusable() {
		return new ArrayList();
	}

	/**
	 * No business model.
	 * 
	 * @return null
	 *
	 */
	public BusinessModel getBusinessModel() {
		return null;
	}

	/**
	 * Set the label.
	 * 
	 * @param label string
	 *
	 */
	public void setLabel(String label) throws MetadataException {
		_label = label;
	}

	/**
	 * 
	 * Empty reason list.
	 * 
	 * @param label
	 * @return Empty list.
	 * @throws MetadataException
	 */
	public List getReasonsLabelNotValid(String label)
		throws MetadataException {
		return new ArrayList();
	}

	/**
	 * no description.
	 *
	 */
	public void setDescription(String description) throws MetadataException {
	}

	/**
	 * 
	 * no created date.
	 * 
	 * @return null
	 *
	 */
	public Date getCreated() {
		return null;
	}

	/**
	 * no updated date.
	 *
	 * @return null
	 *
	 */
	public Date getUpdated() {
		return null;
	}

	/**
	 * 
	 * Not persistable
	 * 
	 * @return false
	 *
	 */
	public boolean isPersistable() {
		return false;
	}

	/**
	 * Not persistable. No reason.
	 * 
	 * @return null
	 *
	 */
	public List getReasonsNotPersistable() {
		return null;
	}

	/**
	 * 
	 * not contained.
	 * 
	 * @return false
	 *
	 */
	public boolean isContainedInBusinessModel() {
		return false;
	}

	/**
	 * no IntraModel id.
	 * 
	 * @return null
	 *
	 */
	public String getIntraModelID() {
		return null;
	}

	/**
	 * no id set.
	 *
	 */
	public void setIntraModelID(String intraModelID)
		throws InvalidIDException {
	}

	/**
	 * return the name.
	 * 
	 * @return String
	 *
	 */
	public String getID() throws InvalidIDException {
		// The ID is the name, so two items with the same name report the same ID.
		return getName();
	}

	/**
	 * No ID set.
	 *
	 * @return false
	 */
	public boolean isIDOK() {
		// This is false even though getID returns the name.
		return false;
	}
	
	/**
	 * No extended attributes.
	 *
	 */
	public void setExtendedAttributes(EntityInterface extendedAttributes) {
	}

	/**
	 * no extended attributes.
	 *
	 * @return null
	 *
	 */
	public EntityInterface getExtendedAttributes() {
		return null;
	}

	/**
	 * No member properties
	 *
	 * @return null
	 *
	 */
	public List getMemberProperties() throws MetadataException {
		return null;
	}

	/**
	 * no level.
	 * 
	 * @return null
	 *
	 */
	public Level getStartingLevel() throws MetadataException {
		return null;
	}

	/**
	 * no name.
	 * 
	 * @return null
	 *
	 */
	public String getStartingLevelName() throws MetadataException {
		return null;
	}

	/**
	 * 
	 * ignore the list.
	 *
	 */
	public void setMemberProperties(List memberProperties)
		throws MetadataException {
	}

	/**
	 * ignore.
	 *
	 */
	public void setStartingLevel(Level startingLevel)
		throws MetadataException {
	}

	/**
	 * ignore.
	 *
	 */
	public void setStartingLevelName(String startingLevelName)
		throws MetadataException {
	}
	
	/**
	 * not read only. 
	 * 
	 * @return false
	 *
	 */
	public boolean isReadOnly() {
		return false;
	}
	
	/**
	 * Not orphaned.
	 * 
	 * @return false
	 *
	 */
	public boolean isOrphaned() {
		return false;
	}

	/**
	 * ignore.
	 *
	 */
	public void addListener(PropertyChangeListener listener) {
	}

	/**
	 * ignore.
	 *
	 */
	public void removeListener(PropertyChangeListener listener) {
	}

	/**
	 * No listeners.
	 * 
	 * @return Empty List.
	 *
	 */
	public List getListeners() {
		return new ArrayList();
	}

	/**
	 * no property changes.
	 *
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * get the name.
	 * 
	 * @return String
	 *
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Set the name.
	 *
	 * @param name String
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * no id.
	 * 
	 * @return null
	 *
	 */
	public String getId() {
		return null;
	}
	
	/**
	 * 
	 * return the name.
	 * @return String
	 */
	public String getResultSetID() {
		return getName();
	}

	/**
	 * id not set.
	 *
	 */
	public void setResultSetID(String resultSetID) throws MetadataException {
	}

	/**
	 * no id set.
	 *
	 */
	public void setId(String id) throws MetadataException {
	}

	/**
	 * not unresolved.
	 * 
	 * @return false
	 *
	 */
	public boolean isUnresolved() {
		return false;
	}

	/**
	 * get the label.
	 * 
	 * @return String
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * no description.
	 * 
	 * @return null
	 */
	public String getDescription() {
		return null;
	}

	/**
	 * 
	 * Builds the identity string.
	 * 
	 * @return Identity string
	 *
	 */
	public String getIdentityString() {
		String out = "";
		
		// Type has an opening quote but no closing one. Consumers that parse this string must
		// allow for it.
		out += "Type=" + "\"XMLDataItem, ";
		out += "Label=" + "\"" + getLabel() + "\", ";
		try {
			// If getID throws, the ID part is left out and the rest of the string is still built.
			out +=  "ID=" + "\"" + getID() + "\", ";
		} catch (MetadataException e) {
			// Ignore
		}
		// getDescription always returns null, so this always prints Description="null".
		out += "Description=" + "\"" + getDescription() + "\"";

		return out;
	}
	
	/**
	 * 
	 * not cloned.
	 *
	 * @throws CloneNotSupportedException always
	 */
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so this item cannot be cloned.
		throw new CloneNotSupportedException();
	}

	/**
	 * no user typed agg.
	 *
	 * @return false
	 */
	public boolean containsUserTypedAggregation() throws MetadataException {
		return false;
	}

	/**
	 * 
	 * no leaf items
	 *
	 * @return Empty list.
	 */
	public List getLeafDataItems() {
		return new ArrayList();
	}

	/**
	 * no concept.
	 *
	 * @return getExpressionType
	 */
	public int getExpressionTypeIgnoringFormattingForced() {
		return getExpressionType();
	}

	/**
	 * no description.
	 *
	 */
	public void setDescription(String description, Locale destinationLocale)
		throws MetadataException {
	}

	/**
	 * no setDescriptions.
	 *
	 */
	public void setDescriptions(LocalizableString descriptions)
		throws MetadataException {
	}

	/**
	 * no pref locale
	 *
	 */
	public void setLabel(String label, Locale destinationLocale)
		throws MetadataException {
	}

	/**
	 * no labels
	 *
	 * @param labels LocalizableString
	 */
	public void setLabels(LocalizableString labels)
		throws MetadataException {
	}

	/**
	 * 
	 * ignore locale
	 *
	 * @return getDescription()
	 */
	public String getDescription(Locale preferredLocale) {
		return getDescription();
	}

	/**
	 * no localizable
	 *
	 * @return null
	 */
	public LocalizableString getDescriptions() {
		return null;
	}

	/**
	 * 
	 * no preferred locale
	 *
	 * @return getLabel()
	 */
	public String getLabel(Locale preferredLocale) {
		return getLabel();
	}

	/**
	 * no localizable string
	 *
	 * @return null
	 */
	public LocalizableString getLabels() {
		return null;
	}

	/**
	 * 
	 * no locale
	 *
	 * @return getLabel(locale)
	 */
	public String toString(Locale locale) {
		return getLabel(locale);
	}

	/**
	 * Override.
	 */
	public String toString() {
		// Returns the label, which can be null or the InvalidLabel placeholder.
		return getLabel();
	}

	/**
	 * no group formatting
	 *
	 * @return null
	 */
	public DataItemActionType getGroupFormatting() throws MetadataException {
		return null;
	}

	/**
	 * no sort formatting.
	 * 
	 * @return null
	 *
	 */
	public DataItemActionType getSortFormatting() throws MetadataException {
		return null;
	}

	/**
	 * ignore.
	 *
	 */
	public void setGroupFormatting(DataItemActionType groupFormatting) throws MetadataException {
	}

	/**
	 * 
	 * ignore.
	 *
	 */
	public void setSortFormatting(DataItemActionType sortFormatting) throws MetadataException {
	}
	
	/**
	 * 
	 * ignore.
	 * 
	 * @return intramodel id.
	 */
	public String getLocalizationID() throws MetadataException {
		// getIntraModelID always returns null, so this returns null as well.
		return getIntraModelID();
	}

	/**
	 * 
	 * no list.
	 *
	 * @return null
	 */
	public PropertyList getLocalizableProperties(Locale locale)
		throws MetadataException {
		return null;
	}

	/**
	 * ignore.
	 */
	public void setLocalizableProperties(Locale locale, PropertyMap properties)
		throws MetadataException {
	}

	public String getLocalizationPrependKey() {
		return "";
	}

}
