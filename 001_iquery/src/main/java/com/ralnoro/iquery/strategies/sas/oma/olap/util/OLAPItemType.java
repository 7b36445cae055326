package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

/**
 * Typed keys naming the properties an OLAP generated item or related generation data can carry.
 */
public class OLAPItemType extends AbstractEnumerationObject 
{
	/**
	 * Grows by one entry as each constant registers itself, so it must be declared before the
	 * constants and start empty. Static initialisers run in source order, and a later declaration
	 * would reset the array after the constants were added.
	 */
	private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];
	
	/**
	 * The DIM_NAME Enumeration Object.
	 */
	public static final OLAPItemType DIMNAME = new OLAPItemType("DIMNAME");

	/** 
   	 * The PREFILTER_LABEL Enumeration Object.
	 */
	public static final OLAPItemType PREFILTERLABEL = new OLAPItemType("PREFILTERLABEL");
	
	/** 
	 * The MEMBERNAME Enumeration Object.
	 */
	public static final OLAPItemType MEMBERNAME = new OLAPItemType("MEMBERNAME");
	
	/** 
	 * The ISACCESSIBLE Enumeration Object.
	 */
	public static final OLAPItemType ISACCESSIBLE = new OLAPItemType("ISACCESSIBLE");
	
	/** 
	 * The ISVISIBLE Enumeration Object.
	 */
	public static final OLAPItemType ISVISIBLE = new OLAPItemType("ISVISIBLE");
	
	/** 
	 * The FILTER Enumeration Object.
	 */
	public static final OLAPItemType FILTER = new OLAPItemType("FILTER");
	
	/** 
	 * The FORMAT Enumeration Object.
	 */
	public static final OLAPItemType FORMAT = new OLAPItemType("FORMAT");
	
	/** 
	 * The HIERNAME Enumeration Object.
	 */
	public static final OLAPItemType HIERNAME = new OLAPItemType("HIERNAME");
	
	/** 
	 * The RASENAME Enumeration Object.
	 */
	public static final OLAPItemType RASENAME = new OLAPItemType("RASENAME");
	/**
	 * The UNIQUENAME Enumeration Object.
	 */
	public static final OLAPItemType UNIQUENAME = new OLAPItemType("UNIQUENAME");
	
	/**
	 * The MDXVARIABLE Enumeration Object.
	 */
	public static final OLAPItemType MDXVARIABLE = new OLAPItemType("MDXVARIABLE");
	
	/**
	 * The ALL Enumeration Object.
	 */
	public static final OLAPItemType ALL = new OLAPItemType("ALL");
	
	/**
	 * The LABEL Enumeration Object.
	 */
	public static final OLAPItemType LABEL = new OLAPItemType("LABEL");
	
	/**
	 * The NAME Enumeration Object.
	 */
	public static final OLAPItemType NAME = new OLAPItemType("NAME");
	
	/**
	 * The FORMATDIFFERENCE Enumeration Object.
	 */
	public static final OLAPItemType ISFORMATDIFFERENCE = new OLAPItemType("FORMATDIFFERENCE");
	
	/**
	 * The name passed in also builds the resource key, here "OLAPItemType.ISMEASURE.txt".
	 */
	public static final OLAPItemType ISMEASURE = new OLAPItemType("ISMEASURE");
	
	/**
	 * The MDXFILTERS Enumeration Object.
	 */
	public static final OLAPItemType MDXFILTERS = new OLAPItemType("MDXFILTERS");
	
	/**
	 * The DDLFILTERS Enumeration Object.
	 */
	public static final OLAPItemType DDLFILTERS = new OLAPItemType("DDLFILTERS");
	
	/**
	 * The DDLDATAITEMS Enumeration Object.
	 */
	public static final OLAPItemType DDLDATAITEMS = new OLAPItemType("DDLDATAITEMS");
	
	/**
	 * The DDLEXPRESSION Enumeration Object.
	 */
	public static final OLAPItemType DDLEXPRESSION = new OLAPItemType("DDLEXPRESSION");
	
	/**
	 * The SLICER Enumeration Object.
	 */
	public static final OLAPItemType SLICER = new OLAPItemType("ISSLICER");
	
	/**
	 * The PROMPTROOTS Enumeration Object.
	 */
	public static final OLAPItemType PROMPTROOTS = new OLAPItemType("PROMPTROOTS");
	
	/**
	 * The DDLEXPRESSION TOTALED Enumeration Object.
	 */
	public static final OLAPItemType DDLFILTEREXPRESSIONTOTALED = new OLAPItemType("DDLEXPRTOTALED");
	
	/**
	 * The DDLDATAITEMTOTALED Enumeration Object.
	 */
	public static final OLAPItemType DDLDATAITEMTOTALED = new OLAPItemType("DDLDATAITEMTOTALED");
	
	/**
	 * The RESULTLABELS Enumeration Object.
	 */
	public static final OLAPItemType RESULTLABELS = new OLAPItemType("RESULTLABELS");
	
	/**
	 * For example, "DIMNAME" gives the resource key "OLAPItemType.DIMNAME.txt".
	 */
	private OLAPItemType(final String ttype) 
	{
		// the resource bundle key is derived from the type name
		this("OLAPItemType." + ttype + ".txt", ttype);
	}
	
	private OLAPItemType(final String resourceBundleKey, final String ttype) 
	{
		super(resourceBundleKey, ttype, ttype);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject#registerInstance()
	 */
	@Override
	protected void registerInstance()
	{
		// Copy-on-append keeps the array sized exactly to the number of defined types, with
		// entries in declaration order.
		final AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length+1];
		System.arraycopy( ALL_DEFINED, 0, target, 0, ALL_DEFINED.length );
		target[ALL_DEFINED.length] = this;
		ALL_DEFINED = target;
	}

	/**
	 * Provides an enumeration of all OLAPItemType objects.
	 *
	 * @return An {@code Enumeration} of all {@code OLAPItemType} objects.
	 */
	public static Enumeration enumeration() 
	{
		// The enumeration reads whatever array is current, so calling it while class
		// initialisation is still under way can return only part of the types.
		return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
	}
	
	/**
	 * Retrieves all of the other {@code OLAPItemType} objects.
	 *
	 * @return An {@code Enumeration} of {@code OLAPItemType} objects for all of the
	 *         defined item types.
	 */
	@Override
	public Enumeration enumerateSiblings() 
	{
		return enumeration();
	}	
}
