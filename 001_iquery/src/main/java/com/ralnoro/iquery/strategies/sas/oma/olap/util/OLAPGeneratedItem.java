/*
 * Collects the properties used when generating MDX for one result data item, each addressed by an
 * OLAPItemType key. The constructor classifies the item as a measure from its expression type. For
 * a measure it also seeds the hierarchy name from the supplied local measure name. All other
 * properties start at defaults and are filled in later through setValue and read back through
 * getValue. Boolean properties pass through MDXGenerationUtil conversions both when stored and
 * when returned.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.Filter;

public class OLAPGeneratedItem 
{
	/**
	 * Read only by the measure-dimension lookup in setMeasure, so the constructor must assign it
	 * before that call.
	 */
	private DataSelection _model = null;
	private boolean _isMeasure = false;
	private String _label = null;
	private String _dimName = null;
	private String _preFilterDimName = null;
	private String _memberName = null;
	private String _uName = null;
	private String _RASENAME = null;
	/**
	 * Accessibility and visibility default to true until a caller sets them otherwise.
	 */
	private boolean _isAccessible = true;
	private boolean _isVisible = true;
	private Filter _filter = null;
	/**
	 * Defaults to an empty string, not null, so FORMAT reads never return null unless a caller
	 * stores null.
	 */
	private String _format = "";
	private String _hierName = null;
	private MDXVariable _mdxVariable = null;
	private boolean _formatDiff = false;
	/**
	 * Returned for the ALL key until a caller replaces it.
	 */
	private String _allMember = "[All]";
	private String _name = null;


	public OLAPGeneratedItem(DataSelection model, DataItem resultItem, String localMeasure) throws GenerationException
	{
		this._model = model;
		// The model is assigned on the line above first, because setMeasure reads it for
		// resource-aware string expressions.
		this._isMeasure = setMeasure(resultItem);
		
		// Only a measure takes its hierarchy name from localMeasure. For any other item it stays
		// null until HIERNAME is set.
		if(this._isMeasure)
		{
			this._hierName = localMeasure;
		}
	}
	
	/**
	 * Each key is compared with equals in turn. Boolean fields come back as whatever
	 * MDXGenerationUtil.BooleanValue produces, and keys with no backing field here, such as SLICER
	 * or MDXFILTERS, fall through to null.
	 */
	public Object getValue(OLAPItemType valueType)
	{
		Object value = null;
	
		if (valueType.equals(OLAPItemType.DIMNAME)) 
		{
			return this._dimName;
		}
		else if (valueType.equals(OLAPItemType.MEMBERNAME)) 
		{
			return this._memberName;
		}
		else if (valueType.equals(OLAPItemType.PREFILTERLABEL)) 
		{
			return this._preFilterDimName;
		}
		else if (valueType.equals(OLAPItemType.UNIQUENAME)) 
		{
			return this._uName;
		}
		else if (valueType.equals(OLAPItemType.ISACCESSIBLE)) 
		{
			return MDXGenerationUtil.BooleanValue(this._isAccessible);
		}
		else if (valueType.equals(OLAPItemType.RASENAME)) 
		{
			return this._RASENAME;
		}
		else if (valueType.equals(OLAPItemType.ISVISIBLE)) 
		{
			return MDXGenerationUtil.BooleanValue(this._isVisible);
		}
		else if (valueType.equals(OLAPItemType.FILTER)) 
		{
			return this._filter;
		}
		else if (valueType.equals(OLAPItemType.FORMAT)) 
		{
			return this._format;
		}
		else if (valueType.equals(OLAPItemType.HIERNAME)) 
		{
			return this._hierName;
		}
		else if (valueType.equals(OLAPItemType.LABEL)) 
		{
			return this._label;
		}
		else if (valueType.equals(OLAPItemType.NAME)) 
		{
			return this._name;
		}
		else if (valueType.equals(OLAPItemType.MDXVARIABLE)) 
		{
			return this._mdxVariable;
		}
		else if (valueType.equals(OLAPItemType.ISMEASURE)) 
		{
			return MDXGenerationUtil.BooleanValue(this._isMeasure);
		}
		else if (valueType.equals(OLAPItemType.ISFORMATDIFFERENCE)) 
		{
			return MDXGenerationUtil.BooleanValue(this._formatDiff);
		}
		else if (valueType.equals(OLAPItemType.ALL)) 
		{
			return this._allMember;
		}
		
		// Still null here, so any key not matched above yields null.
		return value;
	}
		
 	public boolean isMeasure()
	{
		return this._isMeasure;
	}
	
	/**
	 * Tests the expression's type in order: Measure, TimeExpressionMeasure and
	 * FractionOfTotalExpression count as measures, while CalculatedMember and NamedSet do not. A
	 * nested DataItem counts only if its structure equals STRUCTURE_MEASURE, and a
	 * ResourceAwareStringExpression is checked against the model's measure dimension. Any other
	 * expression type yields false.
	 */
	private boolean setMeasure(DataItem resultItem) throws GenerationException
	{
		DataItem daItem; 
		StructureOfDataItem struct;
		ExpressionInterface expression = null;
		boolean isMeasure = false;
		expression = resultItem.getExpression();
		
		if(expression instanceof Measure || expression instanceof TimeExpressionMeasure || expression instanceof FractionOfTotalExpression)
		{
			isMeasure = true;
		}
		else if(expression instanceof CalculatedMember)
		{
			isMeasure = false;
		}
		
		else if(expression instanceof NamedSet)
		{
			isMeasure = false;
		}
		else if (expression instanceof DataItem)
		{
			daItem = (DataItem)expression;
			expression = daItem.getExpression();
			struct = daItem.getStructure();
			// For a nested data item, its declared structure decides the result rather than the
			// type of its inner expression.
			if(struct.equals(StructureOfDataItem.STRUCTURE_MEASURE))
			{
				isMeasure = true;
			}
		}
		else if(expression instanceof ResourceAwareStringExpression)
		{
			try
			{				
				// Resource-aware strings carry no type information of their own, so the model is
				// consulted to see whether the item lies in the measure dimension.
				isMeasure = BusinessQueryOLAPUtil.isInMeasureDimension(this._model, resultItem);
			}
			catch(MetadataException me)
			{
				// The message takes two arguments, the expression text and a bundle message.
				// initCause keeps the metadata failure attached to the thrown GenerationException.
				Object[] msgArgs = {expression.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesNoMetadataForMeasure.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				GenerationException e = new GenerationException(msF);
				e.initCause(me);
				throw e;
			}				  
		} 
		return isMeasure;	
	}
	
	/**
	 * Casts the value to the field's type, so a value of the wrong class throws
	 * ClassCastException, and unmatched keys are silently ignored. Setting ISMEASURE here
	 * overrides the constructor's classification but leaves the hierarchy name as it was.
	 */
	public void setValue(OLAPItemType valueType, Object objectValue) 
	{
		if (valueType.equals(OLAPItemType.DIMNAME)) 
		{
			this._dimName = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.MEMBERNAME)) 
		{
			this._memberName = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.PREFILTERLABEL)) 
		{
			this._preFilterDimName = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.UNIQUENAME)) 
		{
			this._uName = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.ISACCESSIBLE)) 
		{
			this._isAccessible = MDXGenerationUtil.BooleanObjectValue(objectValue);
		}
		else if (valueType.equals(OLAPItemType.RASENAME)) 
		{
			this._RASENAME = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.ISVISIBLE)) 
		{
			 this._isVisible = MDXGenerationUtil.BooleanObjectValue(objectValue);
		}
		else if (valueType.equals(OLAPItemType.FILTER)) 
		{
			Filter filterIn = (Filter)objectValue;
			this._filter = filterIn;
		}
		else if (valueType.equals(OLAPItemType.FORMAT)) 
		{
			this._format = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.HIERNAME)) 
		{
			this._hierName = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.LABEL)) 
		{
			this._label = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.NAME)) 
		{
			this._name = (String)objectValue;
		}
		else if (valueType.equals(OLAPItemType.MDXVARIABLE)) 
		{
			MDXVariable MDXVar = (MDXVariable)objectValue;
			this._mdxVariable = MDXVar;
		}
		else if (valueType.equals(OLAPItemType.ISMEASURE)) 
		{
			this._isMeasure = MDXGenerationUtil.BooleanObjectValue(objectValue);
		}
		else if (valueType.equals(OLAPItemType.ISFORMATDIFFERENCE)) 
		{
			this._formatDiff = MDXGenerationUtil.BooleanObjectValue(objectValue);
		}
		else if (valueType.equals(OLAPItemType.ALL)) 
		{
			this._allMember = (String)objectValue;
		}
	}
}
