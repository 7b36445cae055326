package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Define set or member.
 */
public class MDXVariable {
	
	private static final String SET = "SET ";
	private static final String MEMBER = "MEMBER ";
	private static final String AGGREGATE = " AGGREGATE_TOTAL as '";
	private static final String SPECIAL_AGGRE = " AGGREGATE(";
	
	private static final String EMPTY_STRING = "";
	
	private static final String GROUP = " GROUP=";
	
	private boolean _aggregateOn = false;
	
	private boolean _coalesceEmpty = false;
	
	private int _counter = 0;
	private DataItem _dataItem;
	private boolean _specialAggrOn = false;
	private static final Logger _logger = Logger.getLogger(MDXVariable.class);

	private static final Logger _mdxLogger = Logger.getLogger(MDXGenerationUtil.class);

	private boolean _isSpecialLabel = false;
	private String _label;
	private MetadataInterface _metadataI;
	private String _mdxExpression = null;
	private String _type;
	private StepManager _stepManager = null;
	private boolean _stepsApplied = false;
	
	private String _format = null;
	
	
	/**
	 * Not expected to be null.
	 * DataSelection is there as part of providing back some DataItem specific information
	 */
	private DataSelection _dataSelection = null;
	
	/**
	 * A set or set member variable knows if it is a member or not based on one of two criteria:
	 * 1. The data item is not a measure and is on an axis, so use a " set " definition.
	 * 2. Otherwise use a 'member' definition.
	 * @param metadataI MetadataInterface
	 * @param dataItemWrapper DataItem or expression containing a DataItem
	 * @param isOnAxis boolean
	 * @param dataSelection DataSelection
	 * @throws GenerationException 
	 */
	public MDXVariable(MetadataInterface metadataI, Object dataItemWrapper, boolean isOnAxis, DataSelection dataSelection) throws GenerationException {
		_metadataI = metadataI;
		_dataItem = null;
		_dataSelection = dataSelection;
		DataItem generatedDataItem = null;
	
		if (dataItemWrapper instanceof DataItem) {
			generatedDataItem = (DataItem) dataItemWrapper;
		} 
		else if (dataItemWrapper instanceof ExpressionInterface) {
			// Only the first DataItem found in the expression is used; an expression with none is
			// rejected.
			List daList = ((ExpressionInterface) dataItemWrapper).getResources(DataItem.class, 0);
			if (daList.size() > 0) 
				generatedDataItem  = (DataItem) daList.get(0);
			else {
				Object[] msgArgs = { dataItemWrapper.toString(), IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNoDataItem.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			}
		} else
		{
			// Any other wrapper type is rejected, and a null wrapper throws NullPointerException
			// on toString.
			Object[] msgArgs = { dataItemWrapper.toString(), IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameBadObject.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;
		}
		
		_dataItem = generatedDataItem;
		StructureOfDataItem structure = _dataItem.getStructure();

		// Example: a non-measure item on an axis becomes a SET, while a measure always becomes a
		// MEMBER, on an axis or not.
		if (!structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)
				&& (structure == StructureOfDataItem.STRUCTURE_MEASURE || isOnAxis)) {
			_type = SET;
		} else {
			_type = MEMBER;
			// A non-measure item that is off the axis becomes an aggregated MEMBER, and
			// getMDXPhrase then skips the "MEMBER label AS" prefix.
			if (structure != StructureOfDataItem.STRUCTURE_MEASURE
					&& isOnAxis == false) {
				_aggregateOn = true;
			}
		}
	}
	
	
	/**
	 * 
	 * @return int 
	 */
	public int getCounter() {
		return _counter;
	}
	
	/**
	 * Return label associated to the object
	 * @return String
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * Return the MDX expression, wrapped in AddCalculatedMembers when the hierarchy has calculated members
	 * @return String
	 */
	public String getMDXExpression() {		
		String returnValue = _mdxExpression;
				
		// A missing DataSelection is taken lazily from the data item's business model and kept for
		// later calls.
		if (_dataSelection == null && _dataItem != null) {
			BusinessModel busModel = _dataItem.getBusinessModel();
			if (busModel instanceof DataSelection) {
				_dataSelection = (DataSelection)busModel;
			}
		}
			if (_dataSelection != null && _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS)) {
				boolean hasCalculatedMembers = false;
				ExpressionInterface expression = _dataItem.getExpression();
				// Only plain Hierarchy expressions are checked for calculated members; if that
				// lookup fails, the error is logged and the expression stays unwrapped.
				if (!(expression instanceof ResourceAwareStringExpression) && (expression instanceof Hierarchy)) {
					Hierarchy hierarchy = (Hierarchy) expression;
					try {
						if (hierarchy.getCalculatedMembers().size() > 0) {
						  hasCalculatedMembers = true;
						}
					} catch (MetadataException e) {
						if (_mdxLogger.isEnabledFor(Level.ERROR))
							_mdxLogger.error(e.getLocalizedMessage(),e);
					}
				}
				if (hasCalculatedMembers) {
					StringBuilder coreExpression = new StringBuilder();
					   coreExpression.append("AddCalculatedMembers(").append(_mdxExpression).append(")");
					   
					   returnValue = coreExpression.toString();
				}
			}
		return returnValue;
	}
	
	/**
	 * Return clause using NAME=MEMBER FORMAT
	 * 
	 * @return String
	 * @throws GenerationException
	 */
	public String getMDXForFilter() throws GenerationException {

		
		// Unlike getMDXPhrase, this repairs no quotes and adds no aggregate, format or group
		// options.
		StringBuilder MDXClause = new StringBuilder(5000);
		MDXClause.append(MDXGenerationUtil.NEWLINE).append(_type).append(EMPTY_STRING).append(_label).append(" AS")
				.append(MDXGenerationUtil.NEWLINE).append("     ").append("'");

		// The built expression is cached, so later calls reuse it instead of rebuilding it from
		// metadata.
		if (_mdxExpression == null) {
			if (_metadataI == null ) {
				Object[] msgArgs = { _dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			}
			_mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(_dataItem, _metadataI);
		}

		// The step manager rewrites the cached expression only once, so later calls, and
		// getMDXExpression, reuse the stepped expression instead of stacking the step MDX again.
		if (_stepManager != null && !_stepsApplied) {
			_mdxExpression = _stepManager.generateMDX(_dataSelection, _mdxExpression);
			_stepsApplied = true;
		}

		if (_mdxExpression.length() > 0) {
			MDXClause.append(MDXGenerationUtil.NEWLINE).append(_mdxExpression).append("' ");
		}

		if (_logger.isInfoEnabled())
			_logger.info(MDXClause.toString());
		return MDXClause.toString();
	}
	
	/**
	 * Return the MDX expression associated with the MDX Variable for data retrieval operations
	 * @return String
	 * @throws GenerationException 
	 */	
	public String getMDXPhrase() throws GenerationException {

		
		StringBuilder MDXClause = new StringBuilder(5000);
		_logger.info("MDXPhrase being built");
		
		// Aggregated variables leave out the "TYPE label AS '" header, so their output begins with
		// " AGGREGATE_TOTAL as '" instead.
		if (!_aggregateOn) {
			MDXClause.append(MDXGenerationUtil.NEWLINE).append(_type).append(EMPTY_STRING).append(_label).append(" AS")
					.append(MDXGenerationUtil.NEWLINE).append("     ").append("'");
		}

		if (_mdxExpression == null) {
			if (_metadataI == null ) {
				Object[] msgArgs = { _dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			}
			_mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(_dataItem, _metadataI);
		}

		if (_stepManager != null && !_stepsApplied) {
			_mdxExpression = _stepManager.generateMDX(_dataSelection, _mdxExpression);
			_stepsApplied = true;
		}
		
		// Repair the quotes in the MDX expression
		String mdxExpression = MDXGenerationUtil.repairQuotes(_mdxExpression);
		
		// Adds a CoalesceEmpty string if the data item is of type measure and if it is turned on
		if (_dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE) && _coalesceEmpty ) {
			// Empty measure cells are replaced by 999999999999999999, for example
			// CoalesceEmpty([Measures].[X], 999999999999999999).
			StringBuilder tempBuilder = new StringBuilder();
			
			tempBuilder.append("CoalesceEmpty(").append(mdxExpression).append(", 999999999999999999)");
			
			mdxExpression = tempBuilder.toString();
			tempBuilder.delete(0, tempBuilder.length());
		}

		if (mdxExpression.length() > 0) {

			// The special aggregate takes precedence over the plain aggregate when both flags are
			// set.
			if (_aggregateOn == false && _specialAggrOn == false) {
				MDXClause.append(mdxExpression).append("'");
			}
			else if (_aggregateOn == true && _specialAggrOn == false ) {
				MDXClause.append(MDXGenerationUtil.NEWLINE).append(AGGREGATE).append(mdxExpression).append("' ");
			}
			else if (_specialAggrOn == true ) {
				MDXClause.append(MDXGenerationUtil.NEWLINE).append(SPECIAL_AGGRE).append(mdxExpression).append(")' ");
			}
			
			if (_format != null && _format.length()>0) {
				MDXClause.append(", FORMAT_STRING=\"").append(_format).append("\"");
			}
			
			// Here _dataSelection must be non-null or this throws; only a set or derived selection
			// avoids that.
			List<BusinessGroup> effectiveMeasureGroupsForDI = _dataSelection.getEffectiveGroupsContaining(_dataItem, BusinessGroup.Type.GROUPED_MEASURES);
			boolean groupsActiveForDI = false;
			
			if (effectiveMeasureGroupsForDI.size()>=1) {
				groupsActiveForDI = true;
			}
			
			// Properties of calculated measures are always appended, whether or not measure
			// grouping is on.
			String propertyOption = honorAnyMemberPropertiesAppliedToCalculatedMeasure();
			if (propertyOption.length() > 0) {
				MDXClause.append(", ");
				MDXClause.append(propertyOption);
			}
			
			// check for instances where we mark the data item for its grouped measure role and BQV is set to do mesure grouping
			if (_dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING)) {
				// An explicit business group takes priority over the group label stored on a
				// calculated measure.
				if (groupsActiveForDI) {
					BusinessGroup gp = effectiveMeasureGroupsForDI.get(0); // Will use the first Grouped measures up the chain of possible assignments for the data item
					String gpLabel = MDXGenerationUtil.repairQuotes(gp.getLabel());  // Repair quotes so we don't bust the expression output
					MDXClause.append(",").append(GROUP).append("'").append(gpLabel).append("'");
				}
				else {
					String groupProperty = honorUserDefinedMemberPropertiesAppliedToCalculatedMeasure();
					if (groupProperty.length() > 0) {
						MDXClause.append(", ");
						MDXClause.append(groupProperty);
					}
				}
			}
			
			if (_logger.isInfoEnabled())
				_logger.info(MDXClause.toString());
		}
		
		return MDXClause.toString();
	}
	
	/**
	 * Return the one and only type associated to the MDX Variable
	 * @return String
	 */	
	protected String getType() {
		return _type;
	}
	
	
	/**
	 * Checks for any Properties that are on OLAP Calculated Measures on a report
	 */
	private String honorAnyMemberPropertiesAppliedToCalculatedMeasure() {
		String propertyOption = EMPTY_STRING;
	    
	    ExpressionInterface expression = _dataItem.getExpression();
	    if (expression instanceof OMAMeasure) {
	      OMAMeasure omaMeasure = (OMAMeasure)expression;
	      CMetadata omrMetadataObjectForMeasure = omaMeasure.getOMAObject();
	      if (omrMetadataObjectForMeasure instanceof CalculatedMeasure) {
	        Root rootMetadataObject = (Root)omrMetadataObjectForMeasure;
	        List<Object> properties = null;
	        StringBuilder optionBuff = new StringBuilder();
	        try {
	          properties = AssociationListUtil.get(rootMetadataObject.getProperties(true));
	          
	          int size = properties.size();
	          for (int i=0; i<size; i++) {
	            Property olapPropertyOption = (Property)properties.get(i);
	              String defaultValue = olapPropertyOption.getDefaultValue();
	              String propertyName = olapPropertyOption.getPropertyName();
	              
	              // Blank property names are skipped, but the comma test uses the raw index, so a
	              // skipped last entry can leave a trailing comma.
	              if (propertyName.trim().length() > 0 ) {
	            	  optionBuff.append(propertyName);
		              optionBuff.append(" = ").append(defaultValue);
	              
	              if ((i+1) < size) {
	                optionBuff.append(",");
	              }
	            }
	          }
	        }
	        catch (RemoteException e) {
	          if (_logger.isEnabledFor(Level.ERROR))
	            _logger.error(e.getLocalizedMessage(), e);
	        }
	        catch (MdException e) {
	          if (_logger.isEnabledFor(Level.ERROR))
	            _logger.error(e.getLocalizedMessage(), e);
	        }
	        // On a remote or metadata error, the options gathered so far are still returned.
	        propertyOption = optionBuff.toString();
	      }
	    }
	    return propertyOption;
	  }
	
	/**
	 * Checks for any grouping properties associated to measures and (if present) returns the properties if
	 * the measure grouping feature is turned on
	 */
	private String honorUserDefinedMemberPropertiesAppliedToCalculatedMeasure() {
	    StringBuilder optionBuff = new StringBuilder();
	    try {
	    	ExpressionInterface expression = _dataItem.getExpression();

	    	// Only adding the group property to normal measures that have been marked as calculated
	    	if (expression instanceof Measure && expression instanceof OMACalculatedMeasure) {
	    		OMACalculatedMeasure calcMeasure = (OMACalculatedMeasure) expression;
	    		String groupLabel = calcMeasure.getGroupLabel();
	    		if (groupLabel.trim().length() > 0 ) {
	    			optionBuff.append("GROUP").append(" = ").append("'").append(groupLabel).append("'");
	    		}
	    	}
	    } catch (MetadataException e) {
	    	if (_logger.isEnabledFor(Level.ERROR))
	    		_logger.error(e.getLocalizedMessage(),e);
	    }
	    return optionBuff.toString();
	}
	
	/**
	 * Flag to turn on aggregate 
	 * @return boolean
	 */
	public boolean isAggregateOn() {
		return _aggregateOn;
	}
	
	
	/**
	 * Flag to turn on special aggregate 
	 * @return boolean
	 */
	public boolean isSpecialAggregateOn() {
		return _specialAggrOn;
	}
	
	/**
	 * Sets a flag that specifies whether aggregate should be added to the MDX expression or not.
	 * @param aggregateOn
	 */
	
	public void setAggregateOn(boolean aggregateOn) {
		_aggregateOn = aggregateOn;

	}
	
	/**
	 * Sets a flag that specifies whether CoalesceEmpty should be added to the MDX expression or not.
	 * @param coalesceEmptyOn
	 */
	
	public void setCoalesceEmpty(boolean coalesceEmptyOn) {
		_coalesceEmpty = coalesceEmptyOn;

	}
	
	
	/**
	 * 
	 * @param counter
	 */
	
	public void setCounter(int counter) {
		_counter = counter;
	}	
	
	/**
	 * Sets the format string added to the MDX expression
	 * @param format
	 */
	
	public void setFormat(String format) {
		_format = format;

	}

	/**
	 * Set label where hierarch name is a possible label for a hierarchy.
	 * hierarchical name is passed on from hierarchical info from axis - (row or
	 * column)
	 * @param hierarchyName String
	 */
	public void setLabel(String hierarchyName) {

		StringBuilder label = new StringBuilder(1000);

		// Without a hierarchy name, fall back to the data item label.
		if (hierarchyName == null) {
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNotUsed.txt"));
			
			_label = _dataItem.getLabel();
			return;
		}

		_label = _dataItem.getLabel();
		String filler = "";

		// We have a non-duplicated 're-used' label, so use the measure name where possible.
		if ((_counter <= 1) && !_isSpecialLabel && 
				(_label.trim().length() != 0)) {

			ExpressionInterface expression = _dataItem.getExpression();
			if (expression instanceof Measure) {
				// Computed measure expressions keep the data item label, because only stored
				// measures have a usable measure name.
				if (!(expression instanceof ResourceAwareStringExpression)
						&& (!(expression instanceof TimeExpressionMeasure))
						&& (!(expression instanceof FractionOfTotalExpression))) {

					Measure measure = (Measure) expression;
					try {
						_label = measure.getMeasureName();
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(Level.ERROR))
							_logger.error(e.getLocalizedMessage() + ":" + _label, e);
					}
				}
			}
		} else {
			filler = "&" + _counter;
		}

		// These labels, normally in left hand panel 
		// ** may have duplicated names, inherent in base string.
		// hence we prefix the counter filler.
		if (_type.equals(MEMBER)) {
			// A MEMBER is qualified by its hierarchy, for example "[Measures].[Sales] "; a SET
			// gets only the bracketed name. Both end with a space.
			label.append(hierarchyName).append(".[").append(filler).append(_label).append("] ");
		} else {
			label.append("[").append(filler).append(_label).append("] ");
		}

		_label = label.toString();

	}

	/**
	 * Set label where hierarchy name is a possible label for a hierarchy.
	 * hierarchical name is passed on from hierarchical info from axis - (row or
	 * column)
	 * 
	 * @param hierarchyName String
	 * @param labelOfDataItem String
	 */
	public void setLabel(String hierarchyName, String labelOfDataItem) {

		StringBuilder label = new StringBuilder(1000);

		// Without a hierarchy name, fall back to the data item label.
		if (hierarchyName == null) {
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNotUsed.txt"));
			
			_label = _dataItem.getLabel();
			return;
		}

		_label = labelOfDataItem;
		String diLabel = _label;

		if (_type.equals(MEMBER)) {
			
			// An empty label is replaced with a fixed placeholder so the bracketed name is never
			// "[DATAITEM_]".
			if (_label.length() == 0) {
				diLabel = "BIQTempMem20030402";
			}
			
			// These labels, normally in left hand panel 
			// ** may have duplicated names, inherent in base string.
			// hence we prefix the term 'DATAITEM_'.
			label.append(hierarchyName).append(".[DATAITEM_").append(diLabel).append("]");
		} else {
			
			if (diLabel.length() == 0) {
				diLabel = "BIQTempSet20030402";
			}
			
			label.append("[DATAITEM_").append(diLabel).append("]");
		}

		_label = label.toString();

		_logger.info(_label);
	}

	/**
	 * Sets the MDX expression associated to the MDX Variable
	 * @param mdxExpression
	 */
	public void setMDXExpression(String mdxExpression) {
		_mdxExpression = mdxExpression;
		_stepsApplied = false;
	}

	/**
	 * Sets a flag that specifies whether special aggregate should be added to the MDX expression or not.
	 * @param aggregateOn
	 */
	
	public void setSpecialAggregateOn(boolean aggregateOn) {
		_specialAggrOn = aggregateOn;

	}
	
	public void setSpecialLabel(boolean isSpecialLabel) {

		_isSpecialLabel = isSpecialLabel;

	}

	/**
	 * This DataSelection is added to be able to access 
	 * 1. AggregateData
	 * 2. AllCounterpartData
	 * 3. dataItem 
	 * All of which related to operations for steps (aggregate, counter part test)
	 * @param sm
	 * @param ds DataSelection
	 */
	public void setSteps(StepManager sm, DataSelection ds) {
		// The step manager only takes effect when the MDX is built, and a null step manager turns
		// steps off again.
		_stepManager = sm;
		_dataSelection = ds;
	}

}
