package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A data item that references a base data item. Most properties are taken
 * from the base data item unless they have been explicitly modified on this
 * reference.
 */
public class DataItemReferenceImpl extends AbstractDataItem implements
		DataItemReference, FolderItem {

	/** ID prefix for DataItemReference instances. */
	private static final String DEFAULT_ID_PREFIX = "DIR_";

	/** Data item to use as basis for this reference. */
	private DataItem baseDataItem;

	/** Whether this data item's label has been modified. */
	private boolean labelModified = false;

	/** Whether this data item's description has been modified. */
	private boolean descriptionModified = false;

	/** Whether this data item's labels have been modified */
	private boolean labelsModified = false;

	/** Whether this data item's descriptions have been modified */
	private boolean descriptionsModified = false;

	/** Whether the output format for this data item is modified. */
	private boolean formatModified = false;

	/** The new format, if modified. */
	private String modifiedFormat;

	/** Whether the lookup type for this data item is modified. */
	private boolean lookupModified = false;

	/** If the lookupModified is true, contains the new lookup type */
	private Lookup modifiedLookupType;

	/** Whether the extended type for this data item is modified. */
	private boolean extendedTypeModified = false;

	/** If extendedTypeModified is true, contains the new extended type */
	private DataItemExtendedType modifiedExtendedType;

	/** Whether the aggregation type for this data item is modified. */
	private boolean aggregationTypeModified = false;

	/** The new aggregation type, if modified. */
	private Function modifiedAggregationType;

	/** Whether the sort direction for this data item is modified. */
	private boolean sortDirectionModified = false;

	/** The new sort direction, if modified. */
	private DataItemActionType modifiedSortDirection;

	/**
	 * Whether the group formatting for this data item is modified.
	 */
	private boolean groupFormattingModified = false;

	/** The new group formatting, if modified */
	private DataItemActionType modifiedGroupFormatting;

	/** Whether the sort formatting for this data item is modified. */
	private boolean sortFormattingModified = false;

	/** The new sort formatting, if modified */
	private DataItemActionType modifiedSortFormatting;

	/** Whether or not the usage is modified. */
	private boolean usageModified = false;

	/** The new usage. */
	private DataItemActionType modifiedUsage;

	/** Whether or not formattingForced is modified */
	private boolean formattingForcedModified = false;

	/** If formattingForcedModified is true, then the new value */
	private boolean modifiedFormattingForced = false;

	/**
	 * Whether or not extended attributes for this data item have been changed.
	 */
	private boolean extendedAttributesModified = false;

	/**
	 * List of disabled actions; all actions of the base data item are assumed
	 * to be enabled unless listed here.
	 * 
	 * @see #_disabledAggregationTypes
	 */
	private List _disabledActions = new ArrayList(0);

	/**
	 * List of disabled aggregate functions; all functions of the base data
	 * item are assumed to be enabled unless listed here.
	 * 
	 * @see #_disabledActions
	 */
	private List _disabledAggregationTypes = new ArrayList(0);

	/**
	 * Whether the list of sort criteria for this data item has been modified.
	 */
	private boolean sortCriteriaModified = false;

	/** If sortCriteriaModified is true, the new list of sort criteria. */
	private OlapDataItemSortCriteria modifiedSortCriteria;

	/** Whether the starting level for this data item is modified. */
	private boolean startingLevelModified = false;

	/** Whether the starting level name for this data item is modified. */
	private boolean startingLevelNameModified = false;

	/** The new starting level, if modified. */
	private Level modifiedStartingLevel = null;

	/** The new starting level name, if modified. */
	private String modifiedStartingLevelName = null;

	/**
	 * Whether or not the list of member properties has been modified for this
	 * data item.
	 */
	private boolean memberPropertiesModified = false;

	/**
	 * List of member properties for this data item; only valid if
	 * memberPropertiesModified is true.
	 */
	private List modifiedMemberProperties = ListUtils.newList();

	/**
	 * List of steps for this data item reference.
	 */
	private List steps = ListUtils.newList();

	/**
	 * Whether or not the user &quot;wants&quot; this data item to be considered
	 * equivalent to its associated parent.
	 */
	private boolean userConsidersEquivalentToParent = true;

	/** Result set ID of this data item reference. */
	private String resultSetID;

	/** Logger for objects of this class. */
	private static final Logger _logger = Logger
			.getLogger(DataItemReferenceImpl.class);

	/** Constructor. */
	DataItemReferenceImpl(AbstractBusinessModel bm, DataItem baseDataItem)
			throws MetadataException {
		super(bm);
		this.setBaseDataItem(baseDataItem);
		// The result set ID starts as the intra-model ID, which writeDefinition treats as the
		// default and leaves unwritten.
		this.resultSetID = super.getIntraModelID();
	}

	/** Constructor. */
	DataItemReferenceImpl(AbstractBusinessModel bm) {
		super(bm);
	}

	/**
	 * Public no-arg constructor, used by Persistence API. Do not use for normal
	 * programming.
	 */
	public DataItemReferenceImpl() {
		super();
	}

	/**
	 * Return the default ID prefix for data item references. This is &quot;
	 * <code>DIR_</code>&quot;.
	 * 
	 * @return the default ID prefix for data item references.
	 */
	protected String getDefaultIDPrefix() {
		return DEFAULT_ID_PREFIX;
	}

	/**
	 * Replace resources recursively. Replaces the resource in the base data
	 * item and calls <code>replaceResource</code> on all steps that
	 * implement <code>BusinessModelResourceReferencer</code>.
	 * 
	 * @param oldResource
	 *            old value of the resource.
	 * @param newResource
	 *            new value of the resource.
	 * @param modelOwningResource
	 *            the business model owning the resources
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel modelOwningResource)
			throws MetadataException {
		this.replaceResource(oldResource, newResource, modelOwningResource,
				true);
	}

	/**
	 * Replace resources. Replaces the resource in the base data item and calls
	 * <code>replaceResource</code> on all steps that implement
	 * <code>BusinessModelResourceReferencer</code>.
	 * 
	 * @param oldResource
	 *            old value of the resource.
	 * @param newResource
	 *            new value of the resource.
	 * @param modelOwningResource
	 *            the business model owning the resources
	 * @param recursive
	 *            whether or not to replace resources recursively.
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel modelOwningResource,
			boolean recursive) throws MetadataException {
		changeableCheck();

		// Utils.replaceResource may return a different object, so the base item is reassigned from
		// its result.
		this.baseDataItem = (DataItem) Utils.replaceResource(this.baseDataItem,
				oldResource, newResource, modelOwningResource, recursive);

		if (this.steps != null) {
			for (int i = 0; i < this.steps.size(); i++) {
				Object obj = this.steps.get(i);
				if (obj instanceof BusinessModelResourceReferencer) {
					BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer) obj;
					refr.replaceResource(oldResource, newResource,
							modelOwningResource, recursive);
				}
			}
		}
	}

	/**
	 * Add reasons that item itself is unusable to existing list of reasons. In
	 * addition to those reported by the superclass implementation, a reason is
	 * generated if:
	 * <ul>
	 * <li>The current format is not a valid format;</li>
	 * <li>The current usage is not valid;</li>
	 * <li>The aggregate function is modified to something that is not currently
	 * allowed;</li>
	 * <li>The usage is modified to something that is not currently allowed;</li>
	 * <li>The sort direction, group formatting or sort formatting is modified
	 * to something that is not currently allowed;</li>
	 * <li>The sort criteria are modified and this item does not support that
	 * action;</li>
	 * <li>The result set ID is not valid.</li>
	 * </ul>
	 * 
	 * @param reasons
	 *            existing list of reasons; may be non-empty.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(
			java.util.List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (this.formatModified) {
			if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
				// no reason is reported for this case
			}
		}
		String currentFormat = getFormat();
		if (!isValidFormat(currentFormat)) {
			Reason reason = new Reason(this, 2, 27,
					"DataItem.InvalidFormat.fmt.txt", new String[] {
							currentFormat, getLabel() });
			reasons.add(reason);
		}
		DataItemActionType currentUsage = getUsage();
		if (!isValidUsage(currentUsage)) {
			Reason reason = new Reason(this, 2, 70,
					"DataItem.InvalidUsage.fmt.txt",
					new Object[] { currentUsage, getLabel() });
			reasons.add(reason);
		}
		// The support check is guarded for null because isAggregationTypeSupported throws on a
		// null argument.
		if (aggregationTypeModified && modifiedAggregationType != null) {
			if (!isAggregationTypeSupported(modifiedAggregationType)) {
				Reason reason = new Reason(
						this,
						2,
						57,
						"DataItemReferenceImpl.AggregationFunctionModifiedWithIllegalValue.fmt.txt",
						new String[] { getIdentityString(),
								modifiedAggregationType.toString() });
				reasons.add(reason);
			}
		}
		// The null checks come first because isActionSupported throws IllegalArgumentException on
		// null.
		if (usageModified && modifiedUsage != null
				&& !isActionSupported(modifiedUsage)) {
			Reason reason = new Reason(
					this,
					2,
					58,
					"DataItemReferenceImpl.UsageModifiedButNotAllowed.fmt.txt",
					new String[] { getIdentityString(),
							modifiedUsage.toString() });
			reasons.add(reason);
		}
		if (sortDirectionModified
				&& modifiedSortDirection != null
				&& !isActionSupported(modifiedSortDirection)) {
			Reason reason = new Reason(
					this,
					2,
					59,
					"DataItemReferenceImpl.SortDirectionModifiedButNotAllowed.fmt.txt",
					new String[] { getIdentityString(),
							modifiedSortDirection.toString() });
			reasons.add(reason);
		}
		if (this.groupFormattingModified && this.modifiedGroupFormatting != null
				&& !isActionSupported(this.modifiedGroupFormatting)) {
			Reason reason = new Reason(
					this,
					2,
					242,
					"DataItemReferenceImpl.GroupFormattingModifiedButNotAllowed.fmt.txt",
					new Object[] { getIdentityString(),
							this.modifiedGroupFormatting });
			reasons.add(reason);
		}
		if (this.sortFormattingModified && this.modifiedSortFormatting != null
				&& !isActionSupported(this.modifiedSortFormatting)) {
			Reason reason = new Reason(
					this,
					2,
					243,
					"DataItemReferenceImpl.SortFormattingModifiedButNotAllowed.fmt.txt",
					new Object[] { getIdentityString(),
							this.modifiedSortFormatting });
			reasons.add(reason);
		}

		if (this.sortCriteriaModified) {
			if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
				Reason reason = new Reason(
						this,
						2,
						60,
						"DataItemReferenceImpl.SortCriteriaModifiedButNotAllowed.fmt.txt",
						new String[] { getIdentityString() });
				reasons.add(reason);
			}
		}

		// check result set ID
		try {
			boolean isValidResultSetID = isValidResultSetID(this.resultSetID,
					this);
			if (!isValidResultSetID) {
				Reason reason = new Reason(this, 2, 229,
						"DataItem.InvalidResultID.fmt.txt",
						new Object[] { this.resultSetID });
				reasons.add(reason);
			}
		} catch (MetadataException e) {
			reasons.add(new Reason(this, 2, 229, e));
		}
	}

	/**
	 * Returns the element name to use for the definition of this model item.
	 * This implementation returns DataItemReference.
	 * 
	 * @return the element name to use for the definition of this model item.
	 */
	protected String getDefinitionElementName() {
		return "DataItemReference";
	}

	/**
	 * Return the base data item.
	 * 
	 * @return the base data item.
	 */
	public DataItem getBaseDataItem() {
		return baseDataItem;
	}

	/**
	 * Set the expression for this item. It is always illegal to call this
	 * method on this class; an exception will always be thrown.
	 * 
	 * @param expression
	 *            new expression for this item
	 * @throws MetadataException
	 *             Message ID
	 *             <code>DataItemReferenceImplIllegalUseOnExpression.txt</code>
	 *             for descriptive clue.
	 */
	public void setExpression(ExpressionInterface expression)
			throws MetadataException {
		// The expression always comes from the base item, so it can never be set on a reference.
		throw new MetadataException(
                getMessageFormatter("DataItemReferenceImplIllegalUseOnExpression.txt"));
	}

	/**
	 * Gets the expression for this data item reference, which is the expression
	 * from the base data item.
	 * 
	 * @return the expression
	 */
	public ExpressionInterface getExpression() {
		return this.baseDataItem.getExpression();
	}

	/**
	 * Returns the type of structure (column, hierarchy, level, measure)
	 * represented by this data item. This is the same as the structure of the
	 * base data item.
	 * 
	 * @return the type of structure represented by this data item.
	 */
	public StructureOfDataItem getStructure() {
		return this.baseDataItem.getStructure();
	}

	/**
	 * Returns whether or not the user &quot;wants&quot; this data item to be
	 * considered equivalent to its associated parent.
	 * 
	 * @return whether or not this item is considered equivalent to its parent.
	 */
	public boolean isEquivalentToParent() {
		return this.userConsidersEquivalentToParent;
	}

	/**
	 * Set whether or not the user considers this item to be equivalent to its
	 * parent. See documentation for
	 * <code>{@link #isEquivalentToParent}</code>.
	 * 
	 * @param equiv
	 *            whether or not equivalent.
	 */
	public void setIsEquivalentToParent(boolean equiv) {
		userConsidersEquivalentToParent = equiv;
	}

	/**
	 * Return the label for this reference.
	 * 
	 * @return label for this reference.
	 */
	public String getLabel() {
		String returnValue = null;

		if (isLabelModified()) {
			returnValue = super.getLabel();
		} else {
			// Label is the label of the base data item.
			if (baseDataItem != null) {
				returnValue = baseDataItem.getLabel();
			}
		}

		return returnValue;
	}

	/**
	 * Set the label for this item.
	 * 
	 * @param label
	 *            label for this item
	 * @throws MetadataException
	 *             if object unresolved or the label is not valid.
	 */
	public void setLabel(String label) throws MetadataException {
		changeableCheck();
		unresolvedCheck();
		List reasons = DataItemImpl.getReasonsLabelNotValid(this, label);
		if (reasons.isEmpty()) {
			labelModified = true;
			super.setLabel(label);
		} else {
			MetadataException exception = new MetadataException(
                    getMessageFormatter("AbstractBusinessModel.InvalidLabelChars.txt"), reasons);
			throw exception;
		}
	}

	/**
	 * Determine whether a potential label for this data item would be a valid
	 * one.
	 * 
	 * @param label
	 *            the potential label
	 * 
	 * @return reasons list of reason message strings, if not valid.
	 * @see AbstractBusinessModel#getReasonsLabelNotValid
	 */
	public List getReasonsLabelNotValid(String label) throws MetadataException {
		return DataItemImpl.getReasonsLabelNotValid(this, label);
	}

	/**
	 * Returns a boolean indicating whether the label has been modified. The
	 * label is initially the same as that of the base data item.
	 * 
	 * @return a boolean indicating whether the label has been modified.
	 */
	public boolean isLabelModified() {
		return labelModified;
	}

	/**
	 * Reset label to whatever it would normally be derived from. For example,
	 * from the base data item. Calling this method will cause the label to
	 * &quot;un-modified&quot;.
	 * 
	 * @throws MetadataException
	 */
	public void resetLabel() throws MetadataException {
		changeableCheck();

		this.labelModified = false;
		fireChangeEvent("label changed");
	}

	/** Return the description of this item. */
	public String getDescription() {
		String returnValue = null;

		if (isDescriptionModified()) {
			returnValue = super.getDescription();
		} else {
			// With no description override, this reads the base item's description.
			returnValue = baseDataItem.getDescription();
		}

		return returnValue;
	}

	/**
	 * Set the description of this data item.
	 * 
	 * @param description
	 *            the description
	 */
	public void setDescription(String description) throws MetadataException {
		changeableCheck();
		descriptionModified = true;
		super.setDescription(description);
	}

	/** Return a boolean indicating whether or not description is modified. */
	public boolean isDescriptionModified() {
		return descriptionModified;
	}

	/**
	 * Reset description to whatever it would normally be derived from. For
	 * example, from the base data item. Calling this method will cause the
	 * description to &quot;un-modified&quot;.
	 * 
	 * @throws MetadataException
	 */
	public void resetDescription() throws MetadataException {
		changeableCheck();

		this.descriptionModified = false;
		fireChangeEvent("description changed");
	}

	/**
	 * Gets the output format for displaying and collecting data with this item.
	 * The format may be <code>null</code>. Initially the output format is the
	 * same as that of the base data item.
	 * 
	 * @return the output format for displaying and collecting data with this
	 *         item.
	 */
	public String getFormat() {

		String returnValue = null;

		if (isFormatModified()) {
			returnValue = modifiedFormat;
		} else {
			if (baseDataItem != null) {
				returnValue = baseDataItem.getFormat();
			}
		}

		return returnValue;
	}

	/**
	 * Set the format for this data item.
	 * 
	 * 
	 * @param format
	 *            to set
	 */
	public void setFormat(String format) throws MetadataException {

		// Short-cut to no-op when no change.....
		if (format == null && modifiedFormat == null && formatModified) {
			return;
		}
		// The format is trimmed before the comparison, so " X " and "X" count as the same stored
		// format and fire no event.
		if (format != null)
			format = format.trim();
		if (format != null && modifiedFormat != null) {
			if (format.equals(modifiedFormat)) {
				// no change
				return;
			}
		}

		changeableCheck();
		if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
			throw new MetadataException(
					getMessageFormatter(
							"DataItem.FormatNotAllowed.fmt.txt",
							new Object[] { getIdentityString() }
                    )
            );
		}

		DataItemImpl.setFormatCheck(this, format);

		this.modifiedFormat = format;
		this.formatModified = true;

		fireChangeEvent("The data item's format changed.");
	}

	/** <code>true</code> if the format is modified. */
	public boolean isFormatModified() {
		return formatModified;
	}

	/**
	 * Reset format to whatever it would normally be derived from. For example,
	 * from the base data item. Calling this method will cause the format to
	 * &quot;un-modified&quot;.
	 * 
	 * @throws MetadataException
	 */
	public void resetFormat() throws MetadataException {
		changeableCheck();

		this.modifiedFormat = null;
		this.formatModified = false;

		fireChangeEvent("The data item's format changed.");
	}

	/**
	 * Determine whether a potential format for this data item is valid. The
	 * format may be null.
	 * 
	 * @param inputFormat
	 *            the new input format for the data item.
	 * @return <code>true</code> if the data item can have this input format
	 */
	public boolean isValidFormat(String inputFormat) {
        boolean usageChanged = isUsageModified();
		ExpressionInterface expression = null;
		DataItemActionType newUsage = null;
		Function aggregationFunction = null;

		try {
			expression = getExpression();
			newUsage = getUsage();
			aggregationFunction = getAggregationType();
		} catch (MetadataUnresolvedException e) {
			BusinessModelResource unresolvedRes = e.getUnresolvedResource();
			String idString = unresolvedRes.getIdentityString();
			String[] args = new String[] {
					expression == null ? "null" : idString, };
			MessageFormatter warnMsg = IQModelImplUtilities
					.getMessageFormatter(
							"DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt",
							args);
			if (_logger.isEnabledFor(org.apache.log4j.Level.WARN)) {
				_logger.warn(warnMsg.toString(), e);
			}
			// The format cannot be checked while a resource is unresolved,
			// so it is treated as valid here.
			return true;
		}
		boolean valid = DataItemImpl.isValidFormat(inputFormat, expression,
				newUsage, aggregationFunction);
        // Even when the base check fails, a changed usage can still pass if GenerationUtil reports
        // that the type has changed.
        if(!valid && usageChanged) {
            if(GenerationUtil.isTypeChanged(this))
                return true;
        }
		return valid;
	}

	/**
	 * Determine whether a new usage is valid, that is, not null and supported.
	 * 
	 * @param usage
	 *            The usage in question.
	 * @return <code>true</code> if the usage is valid.
	 */
	protected boolean isValidUsage(DataItemActionType usage) {
		boolean returnValue = true;
		if (usage == null) {
			returnValue = false;
		} else {
			if (!isActionSupported(usage)) {
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * Sets the lookup option type for the data item and indicates this had been
	 * modified.
	 * 
	 * @param lookupType
	 *            The new lookup type. It may not be null, but can be <code>{@link Lookup#LOOKUP_NONE}</code>
	 * @throws MetadataException
	 *             if modifying the lookup is not an allowed action
	 */
	public void setLookupType(Lookup lookupType) throws MetadataException {
		changeableCheck();

		if (lookupType == null) {
			throw new IllegalArgumentException(
					getMessage("DataItemReferenceImplNullLookup.txt"));
		}

        if (!isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
            throw new MetadataException(
                    getMessageFormatter("DataItemReferenceImplModLookNotAllowed.txt")
            );
        }

		this.lookupModified = true;
		this.modifiedLookupType = lookupType;

		fireChangeEvent("The data item's lookup type changed.");
	}

	/**
	 * Gets the look up for a data item. This may be explicitly defined or
	 * inferred from the base data item.
	 * 
	 * @return The lookup type specification for this data item; null if it is
	 *         not modified and there is no base data item.
	 */
	public Lookup getLookupType() {
		Lookup returnValue = null;
		if (isLookupTypeModified()) {
			returnValue = modifiedLookupType;
		} else {
			if (baseDataItem != null) {
				returnValue = baseDataItem.getLookupType();
			}
		}

		return returnValue;
	}

	/**
	 * Returns a boolean indicating whether the lookup type has been modified
	 * for this data item reference.
	 * 
	 * @return return <code>true</code> if the lookup value has been set (and
	 *         not reset), <code>false</code> otherwise
	 */
	public boolean isLookupTypeModified() {
		return this.lookupModified;
	}

	/**
	 * Resets the lookup type to what it would normally be defined
	 * by. It restores the item reference to be consistent with the base item.
	 * 
	 */
	public void resetLookupType() throws MetadataException {
		changeableCheck();
		// The stored lookup value is kept, but with the flag cleared getLookupType reads from the
		// base again.
		this.lookupModified = false;
		fireChangeEvent("The data item's lookup type changed.");
	}

	/**
	 * Determine whether the base data item is a calculated item.
	 * 
	 * @return boolean indicating if the item is calculated or not
	 * 
	 */
	public boolean isCalculatedItem() {
		boolean rc = false;
		if (baseDataItem != null) {
			rc = this.baseDataItem.isCalculatedItem();
		}
		return rc;
	}

	/**
	 * Returns a list of the actions that are valid for this type of data item.
	 * 
	 * @return A list of valid actions for this data item.
	 */
	public List getValidActions() {
		List outList;
		if (baseDataItem != null) {
			outList = baseDataItem.getSupportedActionsList();
		} else {
			outList = ListUtils.newList(0);
		}
		return outList;
	}

	/**
	 * Gets the list of supported actions for this data item. The return value
	 * can be modified without changing the actions assigned to the data item.
	 * 
	 * @return a list of supported actions (DataItemActionType).
	 */
	public List getSupportedActionsList() {
		// The list is built fresh on every call, so callers may change it without affecting this
		// reference; actions the base has that are not disabled pass through in the base's order.
		List outList = ListUtils.newList();
		List baseList = ListUtils.newList();
		if (baseDataItem != null) {
			baseList = baseDataItem.getSupportedActionsList();
		}
		Iterator it = baseList.iterator();
		while (it.hasNext()) {
			DataItemActionType action = (DataItemActionType) it.next();
			if (!_disabledActions.contains(action)) {
				outList.add(action);
			}
		}
		return outList;
	}

	/**
	 * Returns whether the specified action is supported for this data item.
	 * 
	 * @param actionType
	 *            The action in question
	 * @return true if this action is supported, false otherwise.
	 */
	public boolean isActionSupported(DataItemActionType actionType) {
        if (actionType == null) {
            throw new IllegalArgumentException(getMessage("DataItemReferenceImplNullActionType.txt"));
        }
		// This rebuilds the supported list on every call, so each check costs one walk over the
		// base's actions.
		boolean isSupported = getSupportedActionsList().contains(actionType);
		return isSupported;
	}

	/**
	 * Sets whether the action is supported/allowed or not for this data item.
	 * 
	 * @param actionType
	 *            The action to disable or enable
	 * @param actionSupported
	 *            The new enabled (<code>true</code>) or disabled (
	 *            <code>false</code>) value to set.
	 */
	public void setActionSupported(DataItemActionType actionType,
			boolean actionSupported) throws MetadataException {
		changeableCheck();

		if (actionType == null) {
			throw new IllegalArgumentException(
					getMessage("DataItemActionTypeNotSpecified.txt"));
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("DataItemReferenceImpl.setActionSupported("
					+ actionType.toString() + "," + actionSupported + ")");
		}
		// An action the base item does not offer cannot be enabled. A request to disable it is
		// ignored but still fires a change event.
		if (this.getValidActions().contains(actionType)) {
			if (!_disabledActions.contains(actionType)) {
				if (!actionSupported) {
					_disabledActions.add(actionType);
				}
			} else {
				if (actionSupported) {
					// This removes a single entry; the list never holds duplicates because actions
					// are added only when absent.
					_disabledActions.remove(actionType);
				}
			}
		} else {
			if (actionSupported) {
				throw new MetadataException(
						getMessageFormatter(
								"DataItemActionTypeInvalid.fmt.txt",
								new Object[] { actionType }
                        )
                );
			}
		}
		fireChangeEvent("The data item's supported actions changed.");
	}

	/**
	 * Gets the desired sort direction of this data item should it be used for
	 * sorting.
	 * 
	 * @return the desired sort direction of this data item should it be used
	 *         for sorting.
	 */
	public DataItemActionType getSortDirection() {
		DataItemActionType resultValue = null;

		if (isSortDirectionModified()) {
			resultValue = modifiedSortDirection;
		} else {
			resultValue = baseDataItem.getSortDirection();
		}

		return resultValue;
	}

	/**
	 * Sets the sort direction. It may not be null.
	 * 
	 * @param sortDirection
	 *            the new sort direction.
	 * @throws MetadataException
	 *             if the sort direction is not valid
	 */
	public void setSortDirection(DataItemActionType sortDirection)
			throws MetadataException {
		changeableCheck();

		if (sortDirection == null) {
			throw new IllegalArgumentException(
					getMessage("DataItemReferenceNullSortDirection.txt"));
		}

		if (!isActionSupported(sortDirection)) {
			throw new MetadataException(
					getMessageFormatter("DataItemSortDirectionNotEnabled.txt"));
		}

		this.modifiedSortDirection = sortDirection;
		sortDirectionModified = true;

		fireChangeEvent("The data item's sort direction changed.");
	}

	/**
	 * <code>true</code> if the sort direction is modified.
	 */
	public boolean isSortDirectionModified() {
		return sortDirectionModified;
	}

	/**
	 * Modification to sort direction may be undone by calling this method.
	 * 
	 * @throws MetadataException
	 */
	public void resetSortDirection() throws MetadataException {
		changeableCheck();

		this.sortDirectionModified = false;
		fireChangeEvent("The data item's sort direction changed.");
	}

	/**
	 * Returns the desired default group formatting action for this data item.
	 * 
	 * @return One of the predefined group formatting list constants.
	 * @throws MetadataException
	 * 
	 * @see DataItemActionType
	 */
	public DataItemActionType getGroupFormatting() throws MetadataException {
		DataItemActionType resultValue = null;

		if (this.isGroupFormattingModified()) {
			resultValue = this.modifiedGroupFormatting;
		} else {
			resultValue = this.baseDataItem.getGroupFormatting();
		}

		return resultValue;
	}

	/**
	 * Sets the desired group formatting options for this data item when it is
	 * displayed in a report.
	 * 
	 * @param formattingActionType
	 *            The constant value indicating the behavior when this data item
	 *            appears in a group.
	 * @throws MetadataException
	 *             thrown if the action type is not supported
	 * 
	 * @see DataItemActionType
	 */
	public void setGroupFormatting(DataItemActionType formattingActionType)
			throws MetadataException {
		changeableCheck();

		if (formattingActionType == null) {
			throw new IllegalArgumentException(
					getMessage("DataItem.GroupFormattingIsNull.txt"));
		}

		if (!this.isActionSupported(formattingActionType)) {
			throw new MetadataException(
					getMessageFormatter(
							"DataItem.GroupFormattingNotEnabled.txt"));
		}
		boolean oldModified = this.groupFormattingModified;
		DataItemActionType oldFormatting = getGroupFormatting();

		this.groupFormattingModified = true;
		this.modifiedGroupFormatting = formattingActionType;

		// The event fires on the first override even if the value matches the base item's, and on
		// later calls only when the value really changes. The comparison is by identity.
		if (!oldModified || oldFormatting != formattingActionType) {
			this.fireChangeEvent("The data item's gorup formatting changed.",
					oldFormatting, formattingActionType);
		}
	}

	/**
	 * Indicates whether the group formatting options have been modified or not.
	 * 
	 * @return <code>true</code> if the formatting options have been modified,
	 *         <code>false</code> otherwise
	 */
	public boolean isGroupFormattingModified() {
		return this.groupFormattingModified;
	}

	/**
	 * Resets the group formatting options so that they are no longer considered
	 * modified. This resets the group formatting modified to
	 * <code>false</code> and the property becomes defined by the base item.
	 * 
	 * @throws MetadataException
	 */
	public void resetGroupFormatting() throws MetadataException {
		changeableCheck();

		// Reset does nothing when the value is not modified; the old and new values are read on
		// either side of clearing the flag, so the event carries the base item's value as the new
		// one.
		if (this.groupFormattingModified) {
			DataItemActionType oldFormatting = getGroupFormatting();
			this.groupFormattingModified = false;
			DataItemActionType newFormatting = getGroupFormatting();
			this.fireChangeEvent("The data item's gorup formatting changed.",
					oldFormatting, newFormatting);
		}
	}

	/**
	 * Sets the desired sort formatting for this data item.
	 * 
	 * @param formattingActionType
	 *            new formatting action
	 * @throws MetadataException
	 *             thrown if the change is not allowed
	 * 
	 * @see com.ralnoro.iquery.metadata.business.DataItem#setSortFormatting(DataItemActionType
	 *      )
	 */
	public void setSortFormatting(DataItemActionType formattingActionType)
			throws MetadataException {
		changeableCheck();

		if (formattingActionType == null) {
			throw new IllegalArgumentException(
					getMessage("DataItem.SortFormattingIsNull.txt"));
		}

		if (!this.isActionSupported(formattingActionType)) {
			throw new MetadataException(
					getMessageFormatter(
							"DataItem.SortFormattingNotEnabled.txt"));
		}
		boolean oldModified = this.sortFormattingModified;
		DataItemActionType oldFormatting = getSortFormatting();

		this.sortFormattingModified = true;
		this.modifiedSortFormatting = formattingActionType;

		// Same rule as group formatting: always fire on the first override, and afterwards only on
		// an identity change.
		if (!oldModified || oldFormatting != formattingActionType) {
			this.fireChangeEvent("The data item's sort formatting changed.",
					oldFormatting, formattingActionType);
		}
	}

	/**
	 * Indicates the desired formatting behavior when this data item appears in
	 * a sort criteria.
	 * 
	 * @return the sort formatting of this data item
	 * @throws MetadataException
	 * 
	 * @see DataItemActionType
	 */
	public DataItemActionType getSortFormatting() throws MetadataException {
		DataItemActionType resultValue = null;

		if (this.isSortFormattingModified()) {
			resultValue = this.modifiedSortFormatting;
		} else {
			resultValue = this.baseDataItem.getSortFormatting();
		}

		return resultValue;
	}

	/**
	 * Indicates whether the sort formatting options have been modified or not.
	 * 
	 * @return <code>true</code> if the formatting options have been modified,
	 *         <code>false</code> otherwise
	 */
	public boolean isSortFormattingModified() {
		return this.sortFormattingModified;
	}

	/**
	 * Resets the sort formatting options so that they are no longer considered
	 * modified. This resets the sort formatting modified to
	 * <code>false</code> and the property becomes defined by the base item.
	 * 
	 * @throws MetadataException
	 */
	public void resetSortFormatting() throws MetadataException {
		changeableCheck();

		if (this.sortFormattingModified) {
			DataItemActionType oldFormatting = getSortFormatting();
			this.sortFormattingModified = false;
			DataItemActionType newFormatting = getSortFormatting();
			this.fireChangeEvent("The data item's sort formatting changed.",
					oldFormatting, newFormatting);
		}
	}

	/**
	 * Sets the sort criteria for this data item.
	 * 
	 * @param criteria
	 *            The list of sort criteria. This List contains ordered arrays
	 *            of Strings
	 * 
	 * @throws MetadataException
	 */
	public void setSortCriteria(List criteria) throws MetadataException {
		changeableCheck();

		if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
			throw new MetadataException(
					getMessageFormatter("DataItemSortCriteriaNotEnabled.txt"));
		}

		this.modifiedSortCriteria = new OlapDataItemSortCriteria(criteria);
		this.sortCriteriaModified = true;

		fireChangeEvent("The data item's sort criteria changed.");
	}

	/**
	 * Returns the sort criteria for this data item.
	 * 
	 * @return returns the modified sort criteria if modified else returns the
	 *         base data item sort criteria
	 */
	public List getSortCriteria() {
		List outList = null;
		if (isSortCriteriaModified()) {
			outList = this.modifiedSortCriteria.get();
		} else {
			outList = baseDataItem.getSortCriteria();
		}
		return outList;
	}

	/**
	 * Returns a boolean indicating whether the sort criteria property has been
	 * modified from the value defined by the base data item.
	 * 
	 * @return a boolean indicating whether the sort criteria property has been
	 *         modified from the value defined by the base data item.
	 */
	public boolean isSortCriteriaModified() {
		return this.sortCriteriaModified;
	}

	/**
	 * Reset the sort criteria property back to the default value defined by the
	 * base data item.
	 * 
	 * @throws MetadataException
	 */
	public void resetSortCriteria() throws MetadataException {
		changeableCheck();
		this.sortCriteriaModified = false;
		fireChangeEvent("The data item's sort criteria changed.");
	}

	/**
	 * Gets the default usage (grouping or measure) for this data item.
	 * 
	 * @return the default usage (grouping or measure) for this data item. This
	 *         may be <code>null</code>.
	 */
	public DataItemActionType getUsage() {
		DataItemActionType resultValue = null;
		if (isUsageModified()) {
			resultValue = modifiedUsage;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.getUsage();
			}
		}
		return resultValue;
	}

	/**
	 * Sets the usage for the data item.
	 * 
	 * @param usage
	 *            The usage that the data item reference is being changed to
	 *            reflect.
	 * @throws MetadataException
	 *             thrown if the usage is not allowed.
	 */
	public void setUsage(DataItemActionType usage) throws MetadataException {

		changeableCheck();

		if (_logger.isDebugEnabled()) {
			_logger.debug("DataItemReferenceImpl.setUsage(" + usage + ")");
		}

		// A null usage is not rejected up front, so isActionSupported throws
		// IllegalArgumentException for it.
		if (!isActionSupported(usage)) {
			throw new MetadataException(getMessageFormatter(
					"DataItemUsageNotEnabled.fmt.txt", new Object[] { usage,
							getIdentityString(), }));
		}

		usageModified = true;
		modifiedUsage = usage;

		fireChangeEvent("The data item's usage changed.");
	}

	/**
	 * Determine whether this data item reference has a modified usage or not.
	 * False means that it uses the base data item's usage. This is the default
	 * for this flag.
	 * 
	 * @return <code>true</code> if the usage has been modified,
	 *         <code>false</code> if it is not.
	 */
	public boolean isUsageModified() {
		return usageModified;
	}

	/**
	 * If the usage was modified, this method will reset the data item
	 * reference's usage to the value it would normally be derived from. For
	 * example, from the base data item.
	 * 
	 * @throws MetadataException
	 */
	public void resetUsage() throws MetadataException {
		changeableCheck();
		usageModified = false;
		fireChangeEvent("The data item's usage changed.");
	}

	/**
	 * Determine whether this item forces a formatted expression type. When
	 * assessing expression type, this flag overrides all other flags present.
	 * Default is <code>false</code>.
	 * 
	 * @return returns the value of the modified <code>formattingForced</code>
	 *         flag if that is set else gets it from the base data item.
	 */
	public boolean isFormattingForced() {
		boolean resultValue = false;

		if (isFormattingForcedModified()) {
			resultValue = modifiedFormattingForced;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.isFormattingForced();
			}
		}

		return resultValue;
	}

	/**
	 * This method modifies the formattingForced attribute on the data item and
	 * sets it to the value passed in. Only allowed for column data items.
	 * 
	 * @param value
	 *            the new state of formattingForced
	 */
	public void setFormattingForced(boolean value) throws MetadataException {
		changeableCheck();

		// Only column items may force formatting. choiceIndex picks the structure name in the
		// message: 1 for any other structure, 2 to 6 for hierarchy, level, measure, named set and
		// calculated member.
		if (getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {
			int choiceIndex = 1;
			StructureOfDataItem structure = getStructure();
			if (structure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
				choiceIndex = 2;
			} else if (structure == StructureOfDataItem.STRUCTURE_LEVEL) {
				choiceIndex = 3;
			} else if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
				choiceIndex = 4;
			} else if (structure == StructureOfDataItem.STRUCTURE_NAMED_SET) {
				choiceIndex = 5;
			} else if (structure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
				choiceIndex = 6;
			}

			throw new MetadataException(
					getMessageFormatter(
							"DataItem.FormattingForcedNotAllowed.fmt.txt",
							new Object[] { getLabel(), choiceIndex }));
		}

		formattingForcedModified = true;
		modifiedFormattingForced = value;

		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}

	/**
	 * Indicates whether the <code>formattingForced</code> attribute has been
	 * modified.
	 * 
	 * @return <code>true</code> if the formatting forced attribute has been
	 *         modified.
	 */
	public boolean isFormattingForcedModified() {
		return formattingForcedModified;
	}

	/**
	 * Reset the <code>formattingForced</code> attribute. This attribute will be
	 * restored to the value of the base data item.
	 * 
	 */
	public void resetFormattingForced() {
		// This reset calls changeableCheck but declares no MetadataException, unlike the other
		// reset methods.
		changeableCheck();

		formattingForcedModified = false;

		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}

	/**
	 * Indicates whether the member properties for this data item have been
	 * modified.
	 * 
	 * @return whether or not the list of member properties has been modified.
	 */
	public boolean isMemberPropertiesModified() {
		return memberPropertiesModified;
	}

	/**
	 * Indicates whether the starting level property has been modified.
	 * 
	 * @return whether or not the starting level has been modified.
	 */
	public boolean isStartingLevelModified() {
		return startingLevelModified;
	}

	/**
	 * Indicates whether the starting level name property has been modified.
	 * 
	 * @return whether or not the starting level name has been modified.
	 */
	public boolean isStartingLevelNameModified() {
		return startingLevelNameModified;
	}

	/**
	 * Reset any modifications to the member properties for this data item.
	 * 
	 * @throws MetadataException
	 */
	public void resetMemberProperties() throws MetadataException {
		changeableCheck();
		memberPropertiesModified = false;
		fireChangeEvent("The data item's list of member properties has changed.");
	}

	/**
	 * Reset any modifications to the starting level for this data item.
	 * 
	 * @throws MetadataException
	 */
	public void resetStartingLevel() throws MetadataException {
		changeableCheck();
		startingLevelModified = false;
		fireChangeEvent("The data item's starting level has changed.");
	}

	/**
	 * Reset any modifications to the starting level name property for this data
	 * item.
	 * 
	 * @throws MetadataException
	 */
	public void resetStartingLevelName() throws MetadataException {
		changeableCheck();
		this.startingLevelNameModified = false;
		fireChangeEvent("The data item's starting level name has changed.");
	}

	/**
	 * Returns the member properties for this data item. If the list of member
	 * properties has not been modified for this data item, this method returns
	 * the original list of member properties for the data item.
	 * 
	 * @return the list of member properties
	 */
	public List getMemberProperties() throws MetadataException {
		List outList = null;
		if (isMemberPropertiesModified()) {
			outList = ListUtils.newList(this.modifiedMemberProperties);
		} else {
			outList = baseDataItem.getMemberProperties();
		}
		return outList;
	}

	/**
	 * Returns the starting level for this data item. If the starting level has
	 * not been modified for this data item, this method returns the original
	 * starting level for the data item.
	 * 
	 * @return the starting level
	 */
	public Level getStartingLevel() throws MetadataException {
		Level level = null;
		if (isStartingLevelModified()) {
			level = this.modifiedStartingLevel;
		} else {
			level = baseDataItem.getStartingLevel();
		}
		return level;
	}

	/**
	 * Returns the starting level name for this data item. If the starting level
	 * name has not been modified for this data item, this method returns the
	 * original starting level name for the data item.
	 * 
	 * @return the starting level name
	 */
	public String getStartingLevelName() throws MetadataException {
		String level = null;
		if (isStartingLevelNameModified()) {
			level = this.modifiedStartingLevelName;
		} else {
			level = baseDataItem.getStartingLevelName();
		}
		return level;
	}

	/**
	 * Sets the member properties for this data item. Only valid if the
	 * expression is a hierarchy or an OLAP resource aware string expression.
	 * <code>
	 * List newItemList = ListUtils.newList();<br>
	 * newItemList.add( "Qty on Hand" );<br>
	 * newItemList.add( "Vendor" );<br>
	 * dataItem.setMemberProperties( newItemList );</code>
	 * 
	 * @param properties
	 *            new list of member properties.
	 */
	public void setMemberProperties(List properties) throws MetadataException {
		changeableCheck();
		// The list is copied before it is checked and stored, so later changes by the caller do
		// not alter this item's properties.
		properties = getDefensiveCopy(properties);
		Utils.ensureProperArgumentTypes(properties,
				new Class[] { String.class });

		// Member properties are allowed only on hierarchy expressions or OLAP resource-aware
		// strings.
		if (!(getExpression() instanceof Hierarchy)
				&& !(getExpression() instanceof OLAPResourceAwareStringExpression)) {
			throw new MetadataException(
					getMessageFormatter("DataItemExpressionInvalidForMemberProps.txt"));
		}

		// Determine whether this is a real change or not.
		if (!same(modifiedMemberProperties, properties)) {
			modifiedMemberProperties = properties;
			memberPropertiesModified = true;

			fireChangeEvent("The data item's list of member properties has changed.");
		}
	}

	/**
	 * Sets the starting level for this data item. Only valid if the expression
	 * is a hierarchy. Clears any modified starting level name.
	 * 
	 * @param level
	 *            New starting level for the data item.
	 * @throws MetadataException
	 *             Thrown if the expression is not a hierarchy, or otherwise not
	 *             allowed to be set.
	 */
	public void setStartingLevel(Level level) throws MetadataException {
		changeableCheck();

		// If this expression is not a hierarchy, don't allow it
		if (!(getExpression() instanceof Hierarchy)) {
			throw new MetadataException(
					getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt"));
		}

		// Setting a starting level clears the level name but marks both as modified, so the
		// getters return this override and never fall back to the base item's name.
		this.modifiedStartingLevel = level;
		this.startingLevelModified = true;
		this.modifiedStartingLevelName = null;
		this.startingLevelNameModified = true;
	}

	/**
	 * Sets the starting level name for this data item. Clears any modified
	 * starting level.
	 * 
	 * @param levelName
	 *            New starting level name for the data item.
	 * @throws MetadataException
	 *             Thrown if not allowed to be set.
	 */
	public void setStartingLevelName(String levelName)
			throws MetadataException {
		changeableCheck();

		// This mirrors setStartingLevel: the level object is cleared and marked modified, so only
		// the name override stays in effect.
		this.modifiedStartingLevelName = levelName;
		this.startingLevelNameModified = true;
		this.modifiedStartingLevel = null;
		this.startingLevelModified = true;
	}

	/**
	 * Gets the aggregation function type for this data item. It may be null.
	 * 
	 * @return the aggregation function type for this data item.
	 */
	public Function getAggregationType() {
		Function resultValue = null;
		if (isAggregationTypeModified()) {
			resultValue = modifiedAggregationType;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.getAggregationType();
			}
		}
		return resultValue;
	}

	/**
	 * Sets the aggregation type function for the item.
	 * 
	 * @param aggregationType
	 *            New aggregation type setting. The type may not be null.
	 */
	public void setAggregationType(Function aggregationType)
			throws MetadataException {
		changeableCheck();

		// A null type reaches isAggregationTypeSupported, which throws IllegalArgumentException.
		if (!isAggregationTypeSupported(aggregationType)) {
			throw new MetadataException(
					getMessageFormatter(
							"DataItemAggregationNotEnabled.fmt.txt",
							new Object[] { aggregationType, getIdentityString() }
							));
		}

		aggregationTypeModified = true;
		modifiedAggregationType = aggregationType;

		fireChangeEvent("The data item's aggregation type changed.");
	}

	/**
	 * Returns a boolean indicating whether the aggregation property has been
	 * modified.
	 * 
	 * @return a boolean indicating whether the aggregation property has been
	 *         modified.
	 */
	public boolean isAggregationTypeModified() {
		return aggregationTypeModified;
	}

	/**
	 * Reset the aggregation property back to the default value defined by the
	 * base data item.
	 * 
	 * @throws MetadataException
	 */
	public void resetAggregationType() throws MetadataException {
		changeableCheck();
		aggregationTypeModified = false;
		fireChangeEvent("The data item's aggregation type changed.");
	}

	/**
	 * Returns a list of the aggregate types that are valid for this type of
	 * data item.
	 * 
	 * @return A list of valid aggregation types for this data item.
	 */
	public List getValidAggregationTypes() {
		return baseDataItem.getSupportedAggregationTypesList();
	}

	/**
	 * Gets the list of enabled (supported) aggregate functions for this data
	 * item. The return value can be modified without changing the functions
	 * assigned to the data item.
	 * 
	 * @return a list of enabled (supported) aggregation types (Function).
	 */
	public List getSupportedAggregationTypesList() {
		// This uses the same filtering as getSupportedActionsList: the base item's functions,
		// minus those disabled on this reference.
		List outList = ListUtils.newList();
		List baseList = ListUtils.newList();
		if (baseDataItem != null) {
			baseList = baseDataItem.getSupportedAggregationTypesList();
		}
		Iterator it = baseList.iterator();
		while (it.hasNext()) {
			Function function = (Function) it.next();
			if (!_disabledAggregationTypes.contains(function)) {
				outList.add(function);
			}
		}
		return outList;
	}

	/**
	 * Sets whether the aggregation function is supported/allowed or not for
	 * this data item. An exception is thrown if it is currently used by the
	 * data item.
	 * 
	 * @param aggregationType
	 *            The aggregate function to disable or enable
	 * @param aggregationTypeSupported
	 *            The new enabled (<code>true</code>) or disabled (
	 *            <code>false</code>) value to set.
	 * @throws MetadataException
	 *             thrown if the supported change is not legal (for example,
	 *             disabling a function that is in use).
	 */
	public void setAggregationTypeSupported(Function aggregationType,
			boolean aggregationTypeSupported) throws MetadataException {
		changeableCheck();

		if (_logger.isDebugEnabled()) {
			_logger.debug("DataItemReferenceImpl.setAggregationTypeSupported("
					+ aggregationType.toString() + ","
					+ aggregationTypeSupported + ")");
		}
		// Only functions the base item offers can be toggled. Asking to enable one it does not
		// offer throws, while asking to disable one is silently accepted and still fires a change
		// event.
		if (this.getValidAggregationTypes().contains(aggregationType)) {
			if (!_disabledAggregationTypes.contains(aggregationType)) {
				if (!aggregationTypeSupported) {
					// A function cannot be disabled while it is the current aggregation type,
					// which keeps the effective type inside the supported list. The comparison is
					// by identity.
					if (aggregationType == this.getAggregationType()) {
						throw new MetadataException(
								getMessageFormatter(
										"DataItem.CannotDisableUsedAggregateFunction.fmt.txt",
										new Object[] { aggregationType,
												getIdentityString() }
                                ));
					}
					_disabledAggregationTypes.add(aggregationType);
				}
			} else {
				if (aggregationTypeSupported) {
					_disabledAggregationTypes.remove(aggregationType);
				}
			}
		} else {
			if (aggregationTypeSupported) {
				throw new MetadataException(
						getMessageFormatter(
								"DataItemAggregationNotValidOrSupport.fmt.txt",
								new Object[] { aggregationType }
                        ));
			}
		}
		fireChangeEvent("The data item's list of supported/enabled aggregation types changed.");
	}

	/**
	 * Returns whether the specified aggregation function is supported for this
	 * data item.
	 * 
	 * @param aggregationType
	 *            The aggregation function in question
	 * @return true if this function is supported, false otherwise.
	 */
	public boolean isAggregationTypeSupported(Function aggregationType) {
        if (aggregationType == null) {
            throw new IllegalArgumentException(getMessage("DataItemReferenceImplNullAggregation.txt"));
        }
		// A null argument throws rather than returning false, so callers check for null first.
		boolean isAggregationTypeSupported = this
				.getSupportedAggregationTypesList().contains(aggregationType);
		return isAggregationTypeSupported;
	}

	/**
	 * Return a boolean indicating whether or not this item or its base data
	 * item has steps.
	 * 
	 * @return a boolean indicating whether or not this item has steps.
	 * @see #getSteps(boolean)
	 */
	public boolean hasSteps() {
		boolean returnValue = false;

		// Local steps settle the answer first; the base item is asked only when there are none.
		if (steps.size() > 0) {
			returnValue = true;
		}

		if (!returnValue) {
			// Let base data item determine.
			if (baseDataItem != null) {
				returnValue = baseDataItem.hasSteps();
			}
		}

		return returnValue;
	}

	/**
	 * Return a List of this data item's steps.
	 * 
	 * @param recurse
	 *            whether to include the steps of the base data item.
	 * @return a List of step objects.
	 * @see #hasSteps
	 */
	public List getSteps(boolean recurse) {
		unresolvedCheck();

		List outList = ListUtils.newList();
		// Include the base data item's steps.
		if (recurse) {
			if (baseDataItem != null) {
				outList.addAll(baseDataItem.getSteps(true));
			}
		}

		// Add all steps local to this item.
		outList.addAll(StepManager.getSteps(steps));

		return outList;
	}

	/**
	 * Determine the expression type that this data item represents.
	 * 
	 * @return the expression type; 0 if there is no expression.
	 */
	public int getExpressionType() {
		// 0 means there is no expression; this happens when the base item's expression is null.
		int expressionType = 0;
		if (getExpression() != null) {

			// Forced formatting overrides usage and aggregation and always yields expression type
			// 3.
			if (isFormattingForced()) {
				expressionType = 3;
			} else {
				expressionType = getExpressionTypeFactoringInAggregation(
						getExpression(), getUsage(), getAggregationType());
			}
		}
		return expressionType;
	}

	/**
	 * This method returns the extended type to be used with this data item. If
	 * one is currently set, it is returned; otherwise it returns the extended
	 * type associated with the base data item.
	 * 
	 * @return The extended type use by this data item.
	 */
	public DataItemExtendedType getExtendedType() {
		DataItemExtendedType result = null;

		if (this.extendedTypeModified) {
			result = this.modifiedExtendedType;
		} else {
			result = this.baseDataItem.getExtendedType();
		}

		return result;
	}

	/**
	 * This method sets the extended type used by this data item. The new value
	 * set is flagged as being modified.
	 * 
	 * @param type
	 *            The new extended type value to be used by this data item.
	 * @throws MetadataException
	 *             Thrown if the item cannot be changed.
	 */
	public void setExtendedType(DataItemExtendedType type)
			throws MetadataException {
		changeableCheck();

		if (type == null) {
			throw new IllegalArgumentException(
					getMessage("DataItem.NullExtendedType.txt"));
		}

		this.extendedTypeModified = true;
		this.modifiedExtendedType = type;

		fireChangeEvent("The data item's extended type changed.");
	}

	/**
	 * This method marks this data item as not having the extended type
	 * modified. The extended type will be the value specified by the base data
	 * item.
	 */
	public void resetExtendedType() throws MetadataException {
		changeableCheck();

		this.extendedTypeModified = false;
		this.modifiedExtendedType = null;

		fireChangeEvent("The data item's extended type changed.");
	}

	/**
	 * This method returns whether the extended type of this data item has been
	 * modified.
	 * 
	 * @return true of the extended type has been modified; else false.
	 */
	public boolean isExtendedTypeModified() {
		return this.extendedTypeModified;
	}

	/**
	 * Set base data item used by this item.
	 * 
	 * @param dataItem
	 *            base data item
	 * @throws MetadataException
	 *             if this item's business model is not based upon the business
	 *             model of the base data item.
	 */
	void setBaseDataItem(DataItem dataItem) throws MetadataException {
		if (dataItem == null) {
			throw new IllegalArgumentException(
					getMessage("DataItemReferenceObjectNull.txt"));
		}
		// The base item must belong to a model that this reference's model is based upon, so
		// references cannot cross to unrelated models.
		boolean ok = getBusModel().isBasedUpon(dataItem.getBusinessModel());
		if (!ok) {
			throw new MetadataException(
					getMessageFormatter("DataItemReferenceNotLegalCreateOfDataItemRef.txt"));
		}
		this.baseDataItem = dataItem;
	}

	/**
	 * Return the ID of the current result set this data item's ID is an
	 * occurrence in.
	 * 
	 * @return the ID of the current result set this data item's ID is an
	 *         occurrence in.
	 * 
	 * @see #setResultSetID
	 */
	public String getResultSetID() {
		return resultSetID;
	}

	/**
	 * Set the ID of the current result set this data item's ID is an occurrence
	 * in. The result set ID is initially set to be this data item reference's
	 * IntraModelID.
	 * 
	 * @param id
	 *            the ID of the current result set this data item's ID is an
	 *            occurrence in.
	 */
	public void setResultSetID(String id) throws MetadataException {
		logArgs("DataItemReference.setResultSetID()", new Object[] { id });
		changeableCheck();

		if (id == null) {
			throw new IllegalArgumentException(
					getMessage("DataItemItemNull.txt"));
		}

		boolean isValidResultSetID = isValidResultSetID(id, this);
		if (!isValidResultSetID) {
			throw new IllegalArgumentException(getMessage(
					"DataItem.InvalidResultID.fmt.txt",
					new Object[] { id }));
		}

		resultSetID = id;
		fireChangeEvent("The data item's resultset ID has changed.");
	}

	/**
	 * Set extended attributes for this data item reference and mark them as
	 * modified.
	 * 
	 * @param attrEntity
	 *            entity containing extended attributes for this model item.
	 */
	public void setExtendedAttributes(EntityInterface attrEntity)
			throws MetadataException {
		super.setExtendedAttributes(attrEntity);
		extendedAttributesModified = true;

	}

	/**
	 * get extended attributes for this data item.
	 */
	public EntityInterface getExtendedAttributes() {
		EntityInterface result = null;
		if (extendedAttributesModified) {
			result = super.getExtendedAttributes();
		} else {
			result = baseDataItem.getExtendedAttributes();
		}
		return result;
	}

	/**
	 * Unlike the other reset methods, this one skips changeableCheck and fires no change event.
	 */
	public void resetExtendedAttributes() throws MetadataException {
		super.setExtendedAttributes(null);
		extendedAttributesModified = false;
	}

	public boolean isExtendedAttributesModified() {
		return extendedAttributesModified;
	}

	/**
	 * Get the labels for this reference.
	 * 
	 * @return label for this reference.
	 */
	public LocalizableString getLabels() {
		LocalizableString returnValue = null;

		if (isLabelsModified()) {
			returnValue = super.getLabels();
		} else {
			// Label is the label of the base data item.
			if (baseDataItem != null) {
				returnValue = baseDataItem.getLabels();
			}
		}

		return returnValue;
	}

	/**
	 * Set the label for this item.
	 * 
	 * @param label
	 *            label for this item
	 * @param locale
	 *            locale of this label
	 * @throws MetadataException
	 */
	public void setLabel(String label, Locale locale) throws MetadataException {
		changeableCheck();
		unresolvedCheck();

		// Mark the labels as totally modified. Copy the
		// current label localization from the base data item.

		// On the first change, the whole localized label set is copied from the base item, so that
		// changing one locale keeps the base's values for every other locale instead of leaving them empty.
		if (!this.labelsModified) {
			super.setLabels(baseDataItem.getLabels());
		}
		this.labelsModified = true;
		super.setLabel(label, locale);
	}

	/**
	 * Returns a boolean indicating whether the labels have been modified. The
	 * labels are initially the same as that of the base data item's labels.
	 * 
	 * @return a boolean indicating whether the labels have been modified.
	 */
	public boolean isLabelsModified() {
		return labelsModified;
	}

	/**
	 * Reset labels to whatever it would normally be derived from. Calling this
	 * method will cause the labels to &quot;un-modified&quot;.
	 * 
	 * @throws MetadataException
	 */
	public void resetLabels() throws MetadataException {
		changeableCheck();
		labelsModified = false;
		// Clearing the local labels keeps a later setLabel(label, locale) from mixing in stale
		// locales.
		super.setLabels(null);
	}

	/**
	 * Return the descriptions for this item.
	 * 
	 * @return descriptions for this item.
	 */
	public LocalizableString getDescriptions() {
		LocalizableString returnValue = null;

		if (isDescriptionsModified()) {
			returnValue = super.getDescriptions();
		} else {
			returnValue = baseDataItem.getDescriptions();
		}

		return returnValue;
	}

	/**
	 * Set the description of this data item for a locale.
	 * 
	 * @param description
	 *            the description
	 * @param locale
	 *            locale of this description
	 * @throws MetadataException
	 */
	public void setDescription(String description, Locale locale)
			throws MetadataException {
		changeableCheck();

		// On the first change, the base item's descriptions are copied before one locale is set, so
		// the other locales keep the values they had from the base.
		if (!this.descriptionsModified) {
			super.setDescriptions(baseDataItem.getDescriptions());
		}
		this.descriptionsModified = true;
		super.setDescription(description, locale);
	}

	/** Return a boolean indicating whether or not descriptions are modified. */
	public boolean isDescriptionsModified() {
		return descriptionsModified;
	}

	/**
	 * Reset descriptions to whatever it would normally be derived from. Calling
	 * this method will cause the descriptions to &quot;un-modified&quot;.
	 * 
	 * @throws MetadataException
	 */
	public void resetDescriptions() throws MetadataException {
		changeableCheck();

		this.descriptionsModified = false;
		super.setDescriptions(null);
	}

	/**
	 * Write definition. More specific to this model item type.
	 * 
	 * @param thisElement
	 *            empty Element to receive definition of this model item.
	 * @param writingContext
	 *            explains how to write and any consequences upon how to write
	 *            (e.g., what to do about model version)
	 */
	protected void writeDefinition(Element thisElement,
			WritingContext writingContext) throws MetadataException {

		super.writeDefinition(thisElement, writingContext);

		// BaseDataItem
		writeRelatedObject(baseDataItem, thisElement, writingContext,
				"BaseDataItem");

		// Unmodified labels and descriptions have their attributes removed, so the values
		// inherited from the base item are not persisted as overrides.
		if (labelModified) {
			setBooleanAttr(thisElement, "labelModified", true);
		} else {
			removeAttr(thisElement, "label");
		}

		if (descriptionModified) {
			setBooleanAttr(thisElement, "descModified", true);
		} else {
			removeAttr(thisElement, "desc");
		}

		if (extendedAttributesModified) {
			setBooleanAttr(thisElement, "extendedAttributesModified", true);
		} else {
			removeSubelement(thisElement, "ExtendedAttributes");
		}

		setBooleanAttr(thisElement, "equiv",
				userConsidersEquivalentToParent, true);

		if (formatModified) {
			setBooleanAttr(thisElement, "fmtModified", true);
			if (modifiedFormat != null) {
				setAttr(thisElement, "fmt", modifiedFormat);
			}
		}

		if (aggregationTypeModified) {
			setBooleanAttr(thisElement, "aggrFtnModified", true);
			if (modifiedAggregationType != null) {
				setAttr(thisElement, "aggrFtn",
						modifiedAggregationType.getID());
			}
		}

		if (sortDirectionModified) {
			setBooleanAttr(thisElement, "sortDirectionModified", true);
			if (modifiedSortDirection != null) {
				setEnumAttr(thisElement, "sortDirection", modifiedSortDirection);
			}
		}

		if (groupFormattingModified) {
			// Group formatting overrides exist only from model version 9.3a, so writing one raises
			// the version.
			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
			setBooleanAttr(thisElement, "groupFormattingModified", true);
			if (modifiedGroupFormatting != null) {
				setEnumAttr(thisElement, "groupFormatting",
						modifiedGroupFormatting);
			}
		}

		if (sortFormattingModified) {
			// Sort formatting overrides exist only from model version 9.3a, so writing one raises
			// the version.
			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
			setBooleanAttr(thisElement, "sortFormattingModified", true);
			if (modifiedSortFormatting != null) {
				setEnumAttr(thisElement, "sortFormatting",
						modifiedSortFormatting);
			}
		}

		if (usageModified) {
			setBooleanAttr(thisElement, "usageModified", true);
			if (modifiedUsage != null) {
				setEnumAttr(thisElement, "usage", modifiedUsage);
			}
		}

		if (formattingForcedModified) {
			setBooleanAttr(thisElement, "formattingForcedModified", true);
			setBooleanAttr(thisElement, "formattingForced",
					modifiedFormattingForced);
		}

		if (extendedTypeModified) {
			setBooleanAttr(thisElement, "extendedTypeModified", true);
			if (modifiedExtendedType != null) {
				setEnumAttr(thisElement, "extendedType", modifiedExtendedType);
			}
		}

		// Disallowed actions.
		// Disabled group or sort formatting actions require model version 9.3a.
		DataItemImpl.writeDisabledActions(this._disabledActions, thisElement);
		// Writing any disabled group or sort formatting action raises the model version to 9.3a.
		// One match is enough, so the loop stops early.
		if (this._disabledActions != null) {
			Iterator iterator = this._disabledActions.iterator();
			while (iterator.hasNext()) {
				DataItemActionType action = (DataItemActionType) iterator
						.next();
				if (DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS
						.contains(action)
						|| DataItemActionType.ALL_SORT_FORMATTING_ACTIONS
								.contains(action)) {
					writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
					break;
				}
			}
		}

		// Disallowed functions.
		DataItemImpl.writeDisabledAggregateFunctions(
				this._disabledAggregationTypes, thisElement);

		if (sortCriteriaModified) {
			setBooleanAttr(thisElement, "sortCriteriaModified", true);
			writeRelatedObject(modifiedSortCriteria, thisElement,
					writingContext, "SortCriteria");
		}

		// Steps
		writeRelatedObjects(steps, thisElement, writingContext, "Steps");

		// Properties
		if (memberPropertiesModified) {
			setBooleanAttr(thisElement, "memberPropertiesModified", true);
			setCommaSeparatedStringAttr(thisElement, "memberProperties",
					modifiedMemberProperties);
		}

		if (startingLevelModified) {
			setBooleanAttr(thisElement, "startingLevelModified", true);
			writeRelatedObject(modifiedStartingLevel, thisElement,
					writingContext, "StartingLevel");
		}

		if (startingLevelNameModified) {
			setBooleanAttr(thisElement, "startingLevelNameModified", true);
			setAttr(thisElement, "startingLevelName", modifiedStartingLevelName);
		}

		// rsID is written only when it differs from the intra-model ID; both readers fall back to
		// the intra-model ID when the attribute is absent, so the default round-trips without
		// being stored.
		if (!same(resultSetID, this.getIntraModelID())) {
			setAttr(thisElement, "rsID", resultSetID);
		}

		if (labelsModified) {
			setBooleanAttr(thisElement, "labelsModified", true);
		}

		if (descriptionsModified) {
			setBooleanAttr(thisElement, "descsModified", true);
		}
	}

	/**
	 * Consume attributes from XML doc and perform related initialization.
	 * 
	 * @param attrsProvider
	 *            interface through which attributes can be consumed
	 * 
	 * @exception SAXException
	 *                if consuming the attributes fails.
	 */
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {

		super.consumeAttributes(attrsProvider);

		this.labelModified = attrsProvider.consumeBooleanAttr("labelModified",
				false);
		descriptionModified = attrsProvider.consumeBooleanAttr("descModified",
				false);

		extendedAttributesModified = attrsProvider.consumeBooleanAttr(
				"extendedAttributesModified", false);

		// equiv defaults to true, matching the field's initial value, and writeDefinition passes
		// true as the default as well.
		userConsidersEquivalentToParent = attrsProvider.consumeBooleanAttr("equiv", true);

		formatModified = attrsProvider.consumeBooleanAttr("fmtModified", false);
		if (formatModified) {
			modifiedFormat = attrsProvider.consumeAttr("fmt");
		}

		aggregationTypeModified = attrsProvider.consumeBooleanAttr(
				"aggrFtnModified", false);
		if (aggregationTypeModified) {
			modifiedAggregationType = attrsProvider.consumeFunction("aggrFtn");
		}

		sortDirectionModified = attrsProvider.consumeBooleanAttr(
				"sortDirectionModified", false);
		if (sortDirectionModified) {
			modifiedSortDirection = DataItemActionType.consumeValue(
					attrsProvider, "sortDirection", null);
		}

		groupFormattingModified = attrsProvider.consumeBooleanAttr(
				"groupFormattingModified", false);
		if (this.groupFormattingModified) {
			modifiedGroupFormatting = DataItemActionType.consumeValue(
					attrsProvider, "groupFormatting", null);
		}

		sortFormattingModified = attrsProvider.consumeBooleanAttr(
				"sortFormattingModified", false);
		if (this.sortFormattingModified) {
			modifiedSortFormatting = DataItemActionType.consumeValue(
					attrsProvider, "sortFormatting", null);
		}

		usageModified = attrsProvider.consumeBooleanAttr("usageModified",
				false);
		if (usageModified) {
			modifiedUsage = DataItemActionType.consumeValue(attrsProvider,
					"usage", null);
		}

		formattingForcedModified = attrsProvider.consumeBooleanAttr(
				"formattingForcedModified", false);
		if (formattingForcedModified) {
			modifiedFormattingForced = attrsProvider.consumeBooleanAttr(
					"formattingForced", false);
		}

		extendedTypeModified = attrsProvider.consumeBooleanAttr(
				"extendedTypeModified", false);
		if (this.extendedTypeModified) {
			this.modifiedExtendedType = DataItemExtendedType.consumeValue(
					attrsProvider, "extendedType", null);
		}

		this._disabledActions = DataItemImpl
				.consumeDisabledActions(attrsProvider);

		// Disabled functions.
		this._disabledAggregationTypes = DataItemImpl
				.consumeDisabledAggregateFunctions(attrsProvider);

		// Properties
		memberPropertiesModified = attrsProvider.consumeBooleanAttr(
				"memberPropertiesModified", false);
		if (memberPropertiesModified) {
			modifiedMemberProperties = attrsProvider
					.consumeCommaSeparatedStringAsList("memberProperties");
		}

		this.resultSetID = attrsProvider.consumeAttr("rsID");
		if (this.resultSetID == null) {
			this.resultSetID = this.getIntraModelID();
		}

		this.startingLevelNameModified = attrsProvider.consumeBooleanAttr(
				"startingLevelNameModified", false);
		if (startingLevelNameModified) {
			modifiedStartingLevelName = attrsProvider
					.consumeAttr("startingLevelName");
		}

		// Only the flag is read here; the StartingLevel and SortCriteria objects are read in
		// consumeRelatedObjects, which depends on these flags.
		this.startingLevelModified = attrsProvider.consumeBooleanAttr(
				"startingLevelModified", false);

		this.sortCriteriaModified = attrsProvider.consumeBooleanAttr(
				"sortCriteriaModified", false);

		this.labelsModified = attrsProvider
				.consumeBooleanAttr("labelsModified", false);
		this.descriptionsModified = attrsProvider.consumeBooleanAttr(
				"descsModified", false);
	}

	/**
	 * Consume the related objects and perform related initialization.
	 * 
	 * @param riHolder
	 *            helper for obtaining the related objects
	 * 
	 * @exception SAXException
	 *                if obtaining the related objects errors.
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
			throws SAXException {
		super.consumeRelatedObjects(riHolder);

		// The base item is assigned directly here, without the model check done in
		// setBaseDataItem.
		baseDataItem = (DataItem) riHolder.consumeObject("BaseDataItem");

		// Steps
		steps = riHolder.consumeObjects("Steps", StepInterface.class);

		// StartingLevel
		if (startingLevelModified) {
			modifiedStartingLevel = (Level) riHolder.consumeObject("StartingLevel");
		}

		// SortCriteria
		if (this.sortCriteriaModified) {
			this.modifiedSortCriteria = (OlapDataItemSortCriteria) riHolder
					.consumeObject("SortCriteria");
		}
	}

	/**
	 * Read the definition of this object in from subelement (version 1 of XML).
	 * More specific to this model item type.
	 * 
	 * @param dataItemRefElement
	 *            element to read definition from
	 * @param readingContext
	 *            explains how to read and any consequences upon how to read.
	 */
	protected void readDefinitionV1(
            Element dataItemRefElement,
            ReadingContext readingContext)
			throws MetadataException {

		super.readDefinitionV1(dataItemRefElement, readingContext);

		// BaseDataItem
		baseDataItem = (DataItem) v1_readItemUnderSubelement(
                dataItemRefElement,
				readingContext, "BaseDataItem", new Class[] { DataItem.class });

		this.labelModified = getBooleanAttr(dataItemRefElement,
				"labelModified", false);
		descriptionModified = getBooleanAttr(dataItemRefElement,
                "descriptionModified", false);

		// Custom properties.
		this.extendedAttributesModified = getBooleanAttr(dataItemRefElement,
				"extendedAttributesModified", false);

		this.userConsidersEquivalentToParent = getBooleanAttr(dataItemRefElement,
                "equiv", true);

		formatModified = getBooleanAttr(dataItemRefElement,
				"formatModified", false);
		if (formatModified) {
			modifiedFormat = getAttr(dataItemRefElement, "format");
		}

		aggregationTypeModified = getBooleanAttr(dataItemRefElement,
				"aggregateFunctionModified", false);
		if (aggregationTypeModified) {
			String ftnID = getAttr(dataItemRefElement,
                    "aggregateFunction");
			if (ftnID != null) {
				modifiedAggregationType = ServerProperties
						.getFunctionByFullID(ftnID);
			}
		}

		sortDirectionModified = getBooleanAttr(dataItemRefElement,
				"sortDirectionModified", false);
		if (sortDirectionModified) {
			String attrValue = getAttr(dataItemRefElement,
                    "sortDirection");
			// guard against a missing value
			if (attrValue != null) {
				modifiedSortDirection = DataItemActionType
						.fromPersistentForm(attrValue);
			}
		}

		usageModified = getBooleanAttr(dataItemRefElement,
				"usageModified", false);
		if (usageModified) {
			String attrValue = getAttr(dataItemRefElement,
                    "usage");
			// guard against a missing value
			if (attrValue != null) {
				modifiedUsage = DataItemActionType.fromPersistentForm(attrValue);
			}
		}

		formattingForcedModified = getBooleanAttr(dataItemRefElement,
				"formattingForcedModified", false);
		if (formattingForcedModified) {
			modifiedFormattingForced = getBooleanAttr(dataItemRefElement,
					"formattingForced", false);
		}

		extendedTypeModified = getBooleanAttr(dataItemRefElement,
                "extendedTypeModified", false);
		if (extendedTypeModified) {
			String extendedTypePersistentForm = getAttr(dataItemRefElement,
					"extendedType");
			// checks for 'null' value
			if (extendedTypePersistentForm != null) {
				modifiedExtendedType = DataItemExtendedType
						.fromPersistentForm(extendedTypePersistentForm);
			}
		}

		// Disallowed actions: one boolean attribute per action.
		Element disallowedActionsElement = getFirstSubelementNamed(
                dataItemRefElement, "DisallowedActions");
		// The lists are cleared rather than replaced, so earlier contents never leak into the
		// result of a read.
		_disabledActions.clear();
		if (disallowedActionsElement != null
                && disallowedActionsElement.hasAttributes()) {
			NamedNodeMap map = disallowedActionsElement.getAttributes();
			int mapCount = map.getLength();
			for (int index = 0; index < mapCount; index++) {
				Node attrNode = map.item(index);
				// Each attribute name is an action's persistent form, and it counts only if its
				// value is true. Unknown names are skipped.
				if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					String nodeName = attrNode.getNodeName();
					DataItemActionType action = DataItemActionType
							.fromPersistentForm(nodeName);
					if (action != null) {
						boolean value = getBooleanAttr(
                                disallowedActionsElement, nodeName, false);
						if (value) {
							_disabledActions.add(action);
						}
					}
				}
			}
		}

		// Disallowed functions: one boolean attribute per function ID.
		Element disallowedAggregationTypesElement = getFirstSubelementNamed(
                dataItemRefElement, "DisallowedAggregateFunctions");
		_disabledAggregationTypes.clear();
		if (disallowedAggregationTypesElement != null
                && disallowedAggregationTypesElement.hasAttributes()) {
			NamedNodeMap map = disallowedAggregationTypesElement
					.getAttributes();
			int mapCount = map.getLength();
			for (int index = 0; index < mapCount; index++) {
				Node attrNode = map.item(index);
				if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					String nodeName = attrNode.getNodeName();
					Function ftn = ServerProperties
							.getFunctionByFullID(nodeName);
					if (ftn != null) {
						boolean value = getBooleanAttr(
                                disallowedAggregationTypesElement, nodeName,
                                false);
						if (value) {
							_disabledAggregationTypes.add(ftn);
						}
					}
				}
			}
		}

		Element sortCriteriaListElement = getFirstSubelementNamed(
                dataItemRefElement, "SortCriteriaList");
		// The modified flag in version 1 is inferred from whether the SortCriteriaList subelement
		// is present, not from an attribute.
		this.sortCriteriaModified = false;
		if (sortCriteriaListElement != null) {
			this.sortCriteriaModified = true;
			List readSortCriteria = new ArrayList();
			List criteriaElements = getSubelements(sortCriteriaListElement);
			Iterator it = criteriaElements.iterator();
			while (it.hasNext()) {
				Element oneCriteriaElement = (Element) it.next();
				List oneCriteria = new ArrayList();
				int index = 0;
				// The crit0, crit1, ... attributes are read until the first gap. For example
				// crit0, crit1 and crit3 give two strings, and crit3 is ignored.
				while (index != -1) {
					String attrValue = getAttr(oneCriteriaElement,
							"crit" + index);
					if (attrValue == null) {
						index = -1;
					} else {
						oneCriteria.add(attrValue);
						++index;
					}
				}
				String[] array = new String[oneCriteria.size()];
				for (int i = 0; i < oneCriteria.size(); i++) {
					array[i] = (String) oneCriteria.get(i);
				}
				readSortCriteria.add(array);
			}
			modifiedSortCriteria = new OlapDataItemSortCriteria(
					readSortCriteria);
		}

		// Steps
		this.steps = v1_readItemListUnderSubelement(dataItemRefElement,
				readingContext, "Steps", new Class[] { StepInterface.class });

		// Properties
		Element memberPropsElement = getFirstSubelementNamed(
                dataItemRefElement, "MemberProperties");
		if (memberPropsElement != null) {
			modifiedMemberProperties = getMultiValueAttr(memberPropsElement,
					"memberProps");
			memberPropertiesModified = true;
		}

		Element startingLevelElement = getFirstSubelementNamed(
                dataItemRefElement, "StartingLevel");
		if (startingLevelElement != null) {
			modifiedStartingLevel = (Level) v1_readItemUnderSubelement(
					dataItemRefElement, readingContext, "StartingLevel",
					new Class[] { Level.class });
			startingLevelModified = true;
		}

		this.resultSetID = getAttr(dataItemRefElement, "resultSetID");

		modifiedStartingLevelName = getAttr(dataItemRefElement, "startingLevelName");
		if (modifiedStartingLevelName != null) {
			startingLevelNameModified = true;
		}

		// Default the result set ID to the intra-model ID.
		if (this.resultSetID == null) {
			this.resultSetID = this.getIntraModelID();
		}
	}

    /**
     * Returns a debug string describing this reference and its base data item.
     *
     * @return String
     */
    public String toDebugString() {
        String baseString = "null";
        if (baseDataItem != null) {
            baseString = baseDataItem.toString();
        }
        return super.toString() + " ** based on DataItem: ** " + baseString;
    }

    /**
     * Return a boolean indicating whether the data item explicitly contains a user-typed aggregation.
     * <p/>
     * See {@link DataItem#containsUserTypedAggregation} for more information regarding data items that
     * <q>explicitly contain aggregations</q>.
     * <p/>
     * For a data item reference, such as <code>this</code>, the value returned is the value from the
     * base data item.
     *
     * @return a boolean indicating whether the data items contains a user-typed aggregation.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        return baseDataItem != null ? baseDataItem.containsUserTypedAggregation() : false;
    }

    /**
     * Return the leaf data items that this data item depends on. If the base data item is its own
     * only leaf, this reference itself is returned as the leaf.
     *
     * @return the leaf data items that this data item depends on.
     */
    public List getLeafDataItems() {
        List leafItems = new ArrayList();
        if (baseDataItem != null) {
            List temp = baseDataItem.getLeafDataItems();
            // When the base item is its own only leaf, this reference is reported as the leaf
            // instead, so callers see the reference and not the item it wraps.
            if (temp.size() == 1 && temp.get(0) == baseDataItem) {
                Utils.addButNoDuplicates(leafItems, this);
            } else {
                Utils.addButNoDuplicates(leafItems, temp);
            }
        }
        return leafItems;
    }

    /**
     * This value is the same as <code>getExpressionType</code> except that it ignores the
     * <b>formatting forced flag</b> that could be present in the data item reference.
     *
     * @return the type
     */
    public int getExpressionTypeIgnoringFormattingForced() {
        return getExpressionTypeFactoringInAggregation(getExpression(), getUsage(), getAggregationType());
    }

    /**
     * Return a modifiable copy of this data item reference.
     * <p/>
     * First it invokes <code>super.clone</code>. Then it clones the lookup, sort criteria,
     * lists of disabled actions and disabled aggregate functions, and steps. Cloned steps
     * get the clone as listener.
     *
     * @return a modifiable copy of this data item.
     */
    public Object clone() throws CloneNotSupportedException {

        // clone all simple stuff
        DataItemReferenceImpl clone = (DataItemReferenceImpl)super.clone();

        if (modifiedLookupType != null) {
            clone.modifiedLookupType = (Lookup) modifiedLookupType.clone();
        }
        if (modifiedSortCriteria != null) {
            clone.modifiedSortCriteria = (OlapDataItemSortCriteria)modifiedSortCriteria.clone();
        }
        // The disabled lists get fresh copies so the clone and the original do not share mutable
        // state.
        clone._disabledActions = new ArrayList(_disabledActions);
        clone._disabledAggregationTypes = new ArrayList(_disabledAggregationTypes);

        // clone all steps - if any - and correct listener link on cloned steps
        clone.steps = new ArrayList();
        for (Iterator itSteps = this.steps.iterator(); itSteps.hasNext();) {
            StepInterface step = (StepInterface)itSteps.next();
            if (step != null) {
                // Only steps that are AbstractModelItem can be cloned; any other non-null step
                // fails the whole clone. Each cloned step takes the clone as its listener.
                if (step instanceof AbstractModelItem) {
                    step = (StepInterface)((AbstractModelItem)step).clone();
                    clone.steps.add(step);
                    step.addListener(clone);
                } else {
                    String[] msgArgs = {getIdentityString()};
                    throw new CloneNotSupportedException(
                        getMessage("StepFactory.CannotCloneStep.fmt.txt", msgArgs));
                }
            }
        }
        return clone;
    }

    /**
     * Accumulate items directly referenced as part of downward definition. This implementation
     * adds the base data item to the list passed in, as well as all steps.
     *
     * @param intoList list into which to accumulate objects directly referenced in the current downward
     *        definition.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // The base item is always added, even when it is null.
        intoList.add(baseDataItem);
        if (steps != null) {
            intoList.addAll(steps);
        }
    }

    /**
     * Replace direct references in this item. Specialized for relationship to a base
     * data item and steps.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        baseDataItem = (DataItem)replace(baseDataItem, oldObject, newObject);
        replaceInList(steps, oldObject, newObject);
    }

    /**
     * Sets steps without requesting that listeners be added. Must only be invoked if caller can guarantee that
     * the list of steps already correctly lists this object as their owner.
     *
     * @param steps list of cloned steps
     */
    protected final void setStepsTrusted(List steps) {
        // The list is stored as given, with no copy and no listener registration.
        this.steps = steps;
    }

    /**
     * Returns the internal steps list.
     *
     * @return internal steps list
     */
    protected final List getStepsTrusted() {
        return steps;
    }

    /**
     * Return collection of <b>localizable</b> properties of this item for the
     * locale indicated.
     *
     * @param locale the locale to use in determining which property values to use
     */
    public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
        return
            super.newLocalizableProperties(locale, this);
    }

    /**
     * Set the locale-specific properties of this item.
     *
     * @param locale the locale to use to update flagged properties
     * @param map collection of properties to associate with the locale
     */
    public void setLocalizableProperties(Locale locale, PropertyMap map)
    throws MetadataException {
        super.setLocalizableProperties(locale, this, map);
    }

}
