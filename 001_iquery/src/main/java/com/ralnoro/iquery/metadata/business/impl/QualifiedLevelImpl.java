package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A QualifiedLevel contains a hierarchy and an OMA-like level.
 */
public class QualifiedLevelImpl extends AbstractModelItem implements QualifiedLevel
	{
	/** The hierarchy. */
	private OMAHierarchy _hierarchy;

	/** The level. */
	private OMALevel _level;

	/**
	 * The no-argument constructor leaves both fields null until readDefinitionV1 fills them; until
	 * then, most accessors, equals and hashCode throw NullPointerException.
	 */
	public QualifiedLevelImpl()
		{
		}

	/**
	 * Constructs a QualifiedLevel from a level and a hierarchy.
	 * @param hierarchy The hierarchy to which this QualifiedLevel belongs.
	 * @param level The level.
	 */
	public QualifiedLevelImpl(OMAHierarchy hierarchy,
							  OMALevel level)
		{
		// Both parts are required here, so an item built this way always has a hierarchy and a
		// level.
		if (hierarchy == null)
			throw new IllegalArgumentException(
				IQMetadataResourceBundle.getStringResource("QualifiedLevelImplHierarchyRequired.txt"));

		if (level == null)
			throw new IllegalArgumentException(
				IQMetadataResourceBundle.getStringResource("QualifiedLevelImplLevelRequired.txt"));

		_hierarchy = hierarchy;
		_level = level;
		}

	/**
	 * Gets the hierarchy to which this qualified level belongs.
	 * @return The hierarchy to which this qualified level belongs.
	 */
	public Hierarchy getOwningHierarchy()
		throws MetadataException
		{
		return _hierarchy;
		}

	/**
	 * Gets the name of the underlying level.
	 * @return The level name.  Will not be null.
	 */
	public String getLevelName()
		throws MetadataException
		{
		return _level.getLevelName();
		}

	/**
	 * Gets the unique name for the level as referenced in MDX.
	 */
	public String getLevelUniqueName()
			throws MetadataException
	{
		Dimension dim = getOwningDimension();
		List hierarchies = dim.getHierarchies();

		// Names come from the hierarchy, while the hierarchy count comes from the level's owning
		// dimension; both must describe the same dimension for the shortened form to be correct.
		String dimName = _hierarchy.getDimensionName();
		String hierName = _hierarchy.getHierarchyName();

		StringBuffer uniqueName = new StringBuffer();

		uniqueName.append("[");

		// The dimension part is omitted when the dimension's only hierarchy shares its name.
		if (dimName.equalsIgnoreCase(hierName) && hierarchies.size()==1)
			uniqueName.append(hierName);
		else
			uniqueName.append(dimName).append("].[").append(hierName);

		// The level segment uses the level name, not the label, so renaming the label does not
		// change the MDX unique name; e.g. dimension Time, hierarchy Time as its only hierarchy,
		// level Year gives [Time].[Year].
		uniqueName.append("].[").append(this.getLevelName()).append("]");

		return uniqueName.toString();
	}

	/**
	 * Gets the display name for the level.
	 * @return The display name of the level.  Possibly null.
	 */
	public String getLevelCaption()
		throws MetadataException
		{
		return _level.getLevelCaption();
		}

	/**
	 * Get a snapshot of all of the members at the current QualifiedLevel.
	 * This list should not be kept if there is a possibility of changes to the OLAP cube.
	 * @return a List of Member objects for each dimension member in the OLAP cube for the QualifiedLevel.
	 */
	public java.util.List getMembers() throws MetadataException
		{
		java.util.List members = null;

		// get the owning dimension - for the dimension name
		Dimension dim = getOwningDimension();

		if ( dim == null )
			throw new MetadataException(
				IQMetadataResourceBundle.getStringResource("QualifiedLevelImplNoDimension.txt"));

		//  get the olapServerUtilities and set the metadata for it to the dimension.
		// get the MetadataInterface for the qualified level's parent dimension

		OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();

		// set the OLAP metadata into the OLAP server utility.
		olapServerUtil.setOlapMetadata(dim);

		MetadataInterface olapMD = olapServerUtil.getOlapMetadata();
		String cubename = dim.getCubeName();

		// The member lookup is keyed by level name rather than by unique name, within the given
		// dimension and hierarchy.
		members = olapServerUtil.getMembers(olapMD,
				   							cubename,
				   							dim,
				   							_hierarchy,
				   							this.getLevelName());

		return members;
		}

	/**
	 * Gets the level number, one level downwards in the hierarchy from the ALL level.  The ALL
	 * level is not included in this number.
	 * @return The level number.  2 would indicate the second level down from ALL.
	 */
	public int getLevelNumber()
		throws MetadataException
		{
		return _level.getLevelNumber();
		}

	/**
	 * Gets the representation in SAS format.
	 * @return The SAS format.  Possibly null.
	 */
	public String getSasFormat()
		throws MetadataException
		{
		return _level.getSasFormat();
		}

	/**
	 * Get the element name that is to be used to delimit this element in the persisted XML representation.
	 * @return The element name.
	 */
	protected String getDefinitionElementName()
		{
		return "QualifiedLevel";	// NON-NLS
		}

	/**
	 * Do not call this method.
	 */
	protected void writeDefinition(Element thisElement,
								   WritingContext writingContext)
		throws MetadataException
		{
		// Writing is refused, so a QualifiedLevel is only ever read from a definition and never
		// persisted by this class.
		throw new UnsupportedOperationException();
		}

	/**
	 * Reads the metadata definition for the model element state specified in the given reading context, assuming
	 * it was written with the first version of the format.  This method must be overridden by subclasses that
	 * intend to persist their state in readDefinition().
	 * @param thisElement The element to read; generally the implementation is free to ignore the container.
	 * @param readingContext Contains information about the file being read, such as the elements that have already
	 *						 been read.
	 */
	protected void readDefinitionV1(Element thisElement,
									ReadingContext readingContext)
		throws MetadataException
		{
		// This reads only subelements; attributes of this element are never consulted.
		List subelements = getSubelements(thisElement);
		
		for (int i = 0, stop = subelements.size(); i < stop; ++i)
			{
			Element subElement = (Element)subelements.get(i);

			AbstractModelItem item = readingContext.readModelElement(subElement);

			// Subelements are matched by type, not by position; if several of one type appear, the
			// last one read wins, and items of other types are ignored.
			if (item instanceof OMALevel)
				{
				_level = (OMALevel)item;
				}
			else if (item instanceof OMAHierarchy)
				{
				_hierarchy = (OMAHierarchy)item;
				}
			}
		}

	/**
	 * Get the equivalent of the QualifiedLevel as an OMA Level.
	 * @return An OMA Level.
	 */
	public Level getLevel()
		{
		return _level;
		}

	/**
	 * Do not call this method.
	 */
	public void replaceResource(BusinessModelResource oldResource,
								BusinessModelResource newResource,
								BusinessModel owningModel)
		throws MetadataException
		{
		replaceResource(oldResource, newResource, owningModel, true);
		}

	/**
	 * Do not call this method.
	 */
	public void replaceResource(BusinessModelResource oldResource,
								BusinessModelResource newResource,
								BusinessModel owningModel,
								boolean caresAboutVersions)
		throws MetadataException
		{
		}

	/**
	 * Get the dimension name that owns this level.
	 * @return the dimension name that owns this level.
	 */
	public String getDimensionName()
			throws MetadataException
		{
		return _level.getDimensionName();
		}

	/**
	 * Determine whether or not the level is in the measure dimension.
	 * @return true if the level is in the measure dimension.
	 */
	public boolean isInMeasureDimension()
			throws MetadataException
		{
		return _level.isInMeasureDimension();
		}

	/**
	 * Get the dimension that owns this level.
	 * @return the dimension that owns this level.
	 */
	public Dimension getOwningDimension() throws MetadataException
			{
			return _level.getOwningDimension();
			}

	/**
	 * Get the cube name.
	 */
	public String getCubeName() throws MetadataException
		{
		return _hierarchy.getCubeName();
		}

	/**
	 * Get the uniquename of the level (e.g. [Product].[Name]).
	 * @return the uniquename of the level (e.g. [Product].[Name]).
	 */
	public String getUniqueName() throws MetadataException
    	{
		return _level.getUniqueName();
    	}

	/**
	 * Get the uniquename for the level that includes the name for the all member in the hierarchy
	 * (e.g. [Product].[Name].[all member]).
	 * @return the uniquename for the level that includes the name for the all member in the hierarchy.
	 */
	 public String getUniqueNameWithHierarchyAllMember() throws MetadataException
             {
		  return _level.getUniqueNameWithHierarchyAllMember();
             }

	/**
	 * Gets the label for the combined mapping.
	 * @return The label.
	 */
	public String getLabel()
		{
		return _level.getLabel();
		}

	/**
	 * Get a string representation of the QualifiedLevel.
	 * @return The label of the combined mapping.
	 */
	public String toString()
		{
		return getLabel();
		}

	/**
	 * Gets the message describing this qualified level in the message catalogs.
	 * @return The localized identity string, for use in reporting error information.
	 */
	public String getIdentityString()
		{
		// The third message argument is a fixed "-" placeholder; the label is the only varying
		// part of the identity.
		String[] messageArguments = { "QualifiedLevel", (_level == null) ? "-" : getLabel(), "-" };
		String message = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", messageArguments);

		return message;
		}

	/**
	 * Gets the description of the underlying level.
	 * @return The description string.
	 */
	public String getDescription()
		{
		return _level.getDescription();
		}

	/**
	 * Gets the type of expression that the Level exposes.
	 */
	public int getExpressionType()
		{
		return _level.getExpressionType();
		}

	/**
	 * Clones this object.
	 */
	public Object clone() throws CloneNotSupportedException
		{
		QualifiedLevelImpl cloned = (QualifiedLevelImpl)super.clone();

		// The hierarchy and level are shared with the clone, not copied.
		cloned._hierarchy = _hierarchy;
		cloned._level = _level;

		return cloned;
		}

	/**
	 * Tests for equality with the given object.
	 * @param o The object to test.
	 * @return true if the objects are equal, false if not.
	 */
	public boolean equals(Object o)
		{
		boolean rc = false;

		if (o instanceof QualifiedLevelImpl)
			{
			QualifiedLevelImpl level = (QualifiedLevelImpl)o;

			// Assumes the other object's fields are non-null; comparing against an instance built
			// with the no-argument constructor and never read throws NullPointerException.
			if (level._hierarchy.equals(_hierarchy) && level._level.equals(_level))
				{
				rc = true;
				}
			}

		return rc;
		}

	/**
	 * Returns a hash code for this object.
	 * @return the hash code.
	 */
	public int hashCode()
		{
		// Combines the same two fields that equals compares, so equal objects give equal hash
		// codes; it depends on the hashCode of both components being consistent with their equals.
		int hashCode = 19;

		hashCode = hashCode * 7 + _level.hashCode();
		hashCode = hashCode * 7 + _hierarchy.hashCode();

		return hashCode;
		}

	/**
	 * Determines whether this item can be referenced by ID within the persisted items.
	 * @return always true.
	 */
	protected boolean isReferrableByIDWithinPersistence()
		{
		return true;
		}


	/**
	 * Add to the given list reasons why this item is not considered usable on the basis of resources
	 * this item needs to reference.
	 * @param reasons The list of reasons to populate.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
		{
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		// These null checks only matter for instances created without the checked constructor,
		// such as ones read from a definition lacking a level or hierarchy subelement.
		if (_hierarchy == null)
			{
			Reason reason = new Reason(this,
									   2,
									   52,
									   "QualifiedLevelImpl.NoHierarchyDefinedForQualifiedLevel.fmt.txt", // NON-NLS
									   new String[] { this.getIdentityString() });

			reasons.add(reason);
			}

		if (_level == null)
			{
			Reason reason = new Reason(this,
									   2,
									   53,
									   "QualifiedLevelImpl.NoLevelDefinedForQualifiedLevel.fmt.txt", // NON-NLS
									   new String[] { this.getIdentityString() });

			reasons.add(reason);
			}
		}

	/**
	 * Add to the given list items that this item directly references within its downward definition.
	 * @param intoList The list to populate.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
		{
		// Both references are added even when null, so callers of this list see null entries for
		// an incompletely read item.
		intoList.add(_hierarchy);
		intoList.add(_level);
		}

	/**
	 * Check all resources referenced downwards in this item and replace the given old value by the given
	 * new value.
	 * @param oldItem The item to replace, encountered among the existing downward references.
	 * @param newItem The item with which to replace the old item.
	 */
	protected void replaceDirectReferences(Object oldItem,
										   Object newItem)
		{
		// Each field is replaced only if it matches oldItem; the casts throw ClassCastException if
		// newItem is not of the matching OMA type.
		_hierarchy = (OMAHierarchy)replace(_hierarchy, oldItem, newItem);
		_level = (OMALevel)replace(_level, oldItem, newItem);
		}
	}
