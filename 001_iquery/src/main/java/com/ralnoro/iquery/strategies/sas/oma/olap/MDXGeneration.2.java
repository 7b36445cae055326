package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.TimeMeasureExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generates the MDX query text for a DataSelection. buildWITHClause fills many of the row and
 * column list fields as a side effect, so it must run before any code that reads those lists.
 */
public class MDXGeneration implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface {
	private DataSelection model;
	private DataItem rtmMeasure = null;
	private BusinessModel bmModel;
	StringBuffer cummulate = new StringBuffer();
	protected Map resultItemMap;
	private Map filterDataItemMap;
	private StringBuffer multipleMeasures;
	private boolean isMultipleMeasures = false;
	private BusinessQueryTotal totalQuery = null;
	List grandTotalDimensionRowList = new ArrayList();
	List grandTotalDimensionColumnList = new ArrayList();
	List grandNameDimensionRowList = new ArrayList();
	List grandNameDimensionColumnList = new ArrayList();
	List columnTotalList = new ArrayList();
	List columnTotalLabelList = new ArrayList();
	List rowTotalLabelList = new ArrayList();
	List columnTotalNameList = new ArrayList();
	List rowTotalNameList = new ArrayList();
	List columnTotalSelectList = new ArrayList();
	List rowTotalSelectList = new ArrayList();
	List columnTotalCurrentMemberList = new ArrayList();
	List rowTotalCurrentMemberList = new ArrayList();
	List columnCurrentMemberList = new ArrayList();
	List rowCurrentMemberList = new ArrayList();
	String anyTotalInColumn;
	String anyTotalInRow;
	List columnGrandALLMemberNameList = new ArrayList();
	Map specialHierachyForSlicer = new LinkedHashMap();
	List columnMDXGrandALLMembersList = new ArrayList();
	List rowGrandALLMemberNameList = new ArrayList();
	List rowMDXGrandALLMembersList = new ArrayList();
	List measuresTotalingList = new ArrayList();
	boolean moreThanOneBackground = false;
	List columnProperty = new ArrayList();
	List hiddenResults = new ArrayList();
	List rowProperty = new ArrayList();
	List rowRelativeProperty = new ArrayList();
	List columnRelativeProperty = new ArrayList();
	List rowTotalList = new ArrayList();
	List totalPercentTemp = new ArrayList();
	boolean slicerWhereOn = false;
	boolean slicerWhereOnProperty = false;
	List sliceStepWhereList = new ArrayList();
	Map sliceStepWhereMap = new LinkedHashMap();
	boolean slicerStepWhereOn = false;
	private boolean oneMeasureTotaledRow = false;
	private boolean onlyMeasuresOnRow = false;
	private boolean manyRows = false;
	private boolean manyColumns = false;
	boolean onlyMeasuresOnColumn = true; 
	private Role roleInMeasure = null;
	private MetadataInterface metaI = null;
	boolean calculatedRowIs = false;
	boolean calculatedColumnIs = false;
	boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;
	boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;
	int numberOfRows = 0; int numberOfColumns = 0; int memberCtRow = 0; int memberCtColumn = 0; int numberOfMeasures = 0; int numberOfMeasuresCount = 0;
	String newline = System.getProperty( "line.separator" );
	String newtab = "     ";
	
	private static final Logger _logger = Logger.getLogger(MDXGeneration.class);
	private static final Level ERROR_LEVEL = Level.ERROR;
	
	// Builds the WITH clause: member and set definitions for the result items, totals and fraction totals.
	protected String buildWITHClause() throws GenerationException{
		try {
			StringBuffer WITHClause = new StringBuffer();
			List totalPercentASList = new ArrayList();
			List totalPercentAS2List = new ArrayList();
			WITHClause.append( " WITH ");
					
			resultItemMap = new LinkedHashMap();
			filterDataItemMap = new LinkedHashMap();
			List resultItems = model.getResultItems();
			//remove hidden items
			resultItems = this.eliminateHiddenRoles(resultItems);
			
			resultItems = this.eliminateBackgroundRoles(resultItems);
			
			
	        bmModel = model.getBusinessModel();
	        List businessItems = bmModel.getResources(BusinessItem.class);
	        Iterator modelResultItems = businessItems.iterator();
	        
			Iterator iterator = resultItems.iterator();
			// Two iterators are taken here. iterator2 drives the counting pass. iterator drives
			// the definition pass, unless it is replaced by the filtered fraction-total list
			// below.
			Iterator iterator2 = resultItems.iterator();
			
			String mdxPartsFilterExpr = this.addPartsFiltersWithoutResultItems(resultItems);
			if (mdxPartsFilterExpr.length() != 0){
				WITHClause.append(mdxPartsFilterExpr);
			}
			
			String mdxPartsStepExpr = this.addPartsStepsWithoutResultItems(resultItems);
			if (mdxPartsStepExpr.length() != 0){
				WITHClause.append(mdxPartsStepExpr);
			}
			
			
			this.multipleMeasures = new StringBuffer();
			boolean _multipleCheck = false;
			int measureCt = 0;
			String typeOfTotal = "TOTAL_NONE";
			this.anyTotalInColumn = this.model.getTotalType(Role.COLUMN);
			this.anyTotalInRow = this.model.getTotalType(Role.ROW);
			int mCtR = 0;int mCtC = 0;
			boolean onlyMeasuresTotaledRow = true;
			DataItem fractionDemAtTop = null;
			int counter = 1;
			int numberOfPass = 0;
			int hiddenItems = 0;
			
			//count hidden items
			Iterator iteratorhotFix = resultItems.iterator();
			while (iteratorhotFix.hasNext()){
				DataItem _resultItem = (DataItem) iteratorhotFix.next();
				Role _role = this.model.getResultItemRole(_resultItem);
				if (_role != null){
				  if (_role.equals(Role.HIDDEN)){
					  hiddenItems++;
				  }
				}
			}
			
			while (iterator2.hasNext()){
				DataItem _resultItem = (DataItem)iterator2.next();
				Role _role = model.getResultItemRole(_resultItem);
				
				StructureOfDataItem struct = _resultItem.getStructure();
				ExpressionInterface ex = _resultItem.getExpression();
				if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  numberOfMeasuresCount++;
				}else{
				  // The first non-measure result item is remembered as the top dimension. A
				  // fraction whose denominator is this item is the only case that turns a SUBTOTAL
				  // axis into ALLTOTAL.
				  if (numberOfPass == 0){
					  fractionDemAtTop = _resultItem;
					  numberOfPass++;
				  }else{
					  numberOfPass++;
				  }	
				}
				if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  this.roleInMeasure = _role;
				}
				
				if (_role == Role.COLUMN){
				  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){this.numberOfColumns++;}
				  if (!calculatedColumnIs && (ex instanceof TimeExpressionMeasure && (struct == StructureOfDataItem.STRUCTURE_HIERARCHY || struct==StructureOfDataItem.STRUCTURE_DIMENSION || struct==StructureOfDataItem.STRUCTURE_LEVEL))){
					  calculatedColumnIs = true;
				  }
				}else if (_role == Role.ROW){
				  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){this.numberOfRows++;}
				  if (!calculatedRowIs && (ex instanceof TimeExpressionMeasure && (struct == StructureOfDataItem.STRUCTURE_HIERARCHY || struct==StructureOfDataItem.STRUCTURE_DIMENSION || struct==StructureOfDataItem.STRUCTURE_LEVEL))){
					  calculatedRowIs = true;
				  }
				}					
				
	  		  // A measure is counted here only when its axis has a total type other than
	  		  // TOTAL_NONE, or when it is not on a row or column axis at all. numberOfMeasures ==
	  		  // 1 later decides oneMeasureTotaledRow.
	  		  if (((!anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE") && anyTotalInColumn != null) || _role != Role.COLUMN)&&((!anyTotalInRow.equalsIgnoreCase("TOTAL_NONE") && anyTotalInRow != null) || _role != Role.ROW)){
			    if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  this.numberOfMeasures++;
	  		    }
			  }  
				
	  		  // manyColumns becomes true on the second COLUMN item. The row counter is tested
	  		  // before it is incremented, so manyRows needs a third ROW item.
	  		  if (_role == Role.COLUMN){mCtC++;if (mCtC>1){manyColumns = true;}}
	  		  else if (_role == Role.ROW){if (struct != StructureOfDataItem.STRUCTURE_MEASURE){onlyMeasuresTotaledRow = false;}if (mCtR > 1){manyRows = true;}mCtR++;}
				  
		  	  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){if (_role == Role.COLUMN){onlyMeasuresOnColumn = false;}}
				  
			  // A fraction of total needs a total member on its denominator's axis. If that axis
			  // has no total, or has only subtotals with the denominator at the top, the model is
			  // switched to ALLTOTAL and a flag records that the change was made here.
			  // anyTotalInRow and anyTotalInColumn were read before the loop, so later items are
			  // tested against the original settings, not the changed ones.
			  if (ex instanceof FractionOfTotalExpression){
					FractionOfTotalExpression fe = (FractionOfTotalExpression) ex;
					DataItem dFe = fe.getDenominator();
					Role rFe = model.getResultItemRole(dFe);
					if(rFe != null){
						if(rFe.equals(Role.ROW) && anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
							this.isFractionalTotalExpressionTurnOnTotalingRow = true;
							this.model.setTotalType("ALLTOTAL", Role.ROW);
						}else if (rFe.equals(Role.COLUMN) && anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE")){
							this.isFractionalTotalExpressionTurnOnTotalingColumn = true;
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
						}else if (rFe.equals(Role.ROW) && anyTotalInRow.equalsIgnoreCase("SUBTOTAL")){
							if (dFe.equals(fractionDemAtTop)){
								this.isFractionalTotalExpressionTurnOnTotalingRowSub = true;
								this.model.setTotalType("ALLTOTAL", Role.ROW);
							}
						}else if (rFe.equals(Role.COLUMN) && anyTotalInColumn.equalsIgnoreCase("SUBTOTAL")){
							if (dFe.equals(fractionDemAtTop)){
								this.isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
								this.model.setTotalType("ALLTOTAL", Role.COLUMN);
							}
						}else if (rFe.equals(Role.BACKGROUND)){
							if (this.anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE") || this.anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
								if (this.anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
									this.isFractionalTotalExpressionTurnOnTotalingRow = true;
									this.model.setTotalType("ALLTOTAL", Role.ROW);
								}else if (this.anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE")){
									this.isFractionalTotalExpressionTurnOnTotalingColumn = true;
									this.model.setTotalType("ALLTOTAL", Role.COLUMN);
								}
							}
						}
					}else{
						String tFe1 = this.model.getTotalType(Role.ROW);
						String tFe2 = this.model.getTotalType(Role.COLUMN);
						if (tFe1.equalsIgnoreCase("TOTAL_NONE") || tFe1 == null || tFe1.length()==0){
							this.model.setTotalType("ALLTOTAL", Role.ROW);
							this.isFractionalTotalExpressionTurnOnTotalingRow=true;
						}
						if (tFe2.equalsIgnoreCase("TOTAL_NONE") || tFe2 == null || tFe2.length()==0){
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
							this.isFractionalTotalExpressionTurnOnTotalingColumn=true;
						}
						if (tFe1.equalsIgnoreCase("SUBTOTAL")){
							this.isFractionalTotalExpressionTurnOnTotalingRowSub = true;
							this.model.setTotalType("ALLTOTAL", Role.ROW);
						}
						if (tFe2.equalsIgnoreCase("SUBTOTAL")){
							this.isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
						}
					}
			     }  
			}
			
			//apply hidden items
	        if (this.hiddenResults.size() > 0){
			    WITHClause.append(this.applyHiddenInWith());
			}
			
			// When eliminateInvalidFractionTotals returns null, the definition pass keeps the
			// unfiltered iterator taken earlier.
			List res = this.eliminateInvalidFractionTotals(resultItems);
			if (res != null){
			  iterator = res.iterator();
			}
			
			// This covers one totaled measure on rows with at most two row items. The GRANDTOTAL
			// branches below depend on it: they skip the subtotal labels and do not add the item
			// to the row grand-total lists.
			if (mCtR < 3 && this.numberOfMeasures==1 && roleInMeasure == Role.ROW){
				this.oneMeasureTotaledRow = true;
			}
			
			if (onlyMeasuresTotaledRow && roleInMeasure == Role.ROW){
				onlyMeasuresOnRow = true;
			}
			
	        // Business-model measures that are not result items, but are referenced by a row or
	        // column step, still need a calculated member so the step's MDX can resolve. Items are
	        // matched by label, ignoring case. The check list stops the same item from being
	        // emitted twice.
	        List check = new ArrayList();
	        Iterator it = resultItems.iterator();
	        while (modelResultItems.hasNext()){
	        	Object o = modelResultItems.next();
	        	if (o instanceof DataItem){
	        		DataItem dat = (DataItem)o;
	        		boolean foundIt = false;
	        		while (it.hasNext()){
	        			Object ot = it.next();
	        			if (ot instanceof DataItem){
	        			 DataItem dat2 = (DataItem)ot;
	        			 if (dat.getLabel().equalsIgnoreCase(dat2.getLabel())){
	        				 foundIt = true;
	        				 break;
	        			 }
	        			}
	        		}
	        		// The inner iterator is recreated for each business item because the label
	        		// search uses it up.
	        		it = resultItems.iterator();
	        		if (!foundIt){
	        			  ExpressionInterface e = dat.getExpression();
	        			  StructureOfDataItem rSt = dat.getStructure();
  		        		  if (e instanceof StringExpression || e instanceof ConstantExpression || e instanceof FractionOfTotalExpression || e instanceof TimeExpressionMeasure || e instanceof ResourceAwareStringExpression){
  		        			 if (rSt == StructureOfDataItem.STRUCTURE_MEASURE && !check.contains(dat)){
  		        				 String checkLabel = dat.getLabel();
  		        				 List checkStepsR = this.model.getSteps(Role.ROW);
  		        				 boolean isInSteps = false;
  		        				 Iterator checkSIR = checkStepsR.iterator();
  		        				 while (checkSIR.hasNext()){
  		        					 BaseFilter step = (BaseFilter)checkSIR.next();
  		        					 List dataItemsInStepR = step.getResources(DataItem.class, 65535);
  		        					 Iterator dataIR = dataItemsInStepR.iterator();
  		        					 while (dataIR.hasNext()){
  		        						 Object ott = dataIR.next();
  		        						 if (ott instanceof DataItem){
  		        							 DataItem datt = (DataItem)ott;
  		        							
  		        							 if (datt.getLabel().equalsIgnoreCase(checkLabel)){
  		        								 isInSteps = true;
  		        								 break;
  		        							 }
  		        						 }
  		        					 }
  		        				 }
  		        				 if (!isInSteps){
  		        				   List checkStepsC = this.model.getSteps(Role.COLUMN);
  		        				   Iterator checkSIC = checkStepsC.iterator();
	  		        				while (checkSIC.hasNext()){
	  		        					 BaseFilter step = (BaseFilter)checkSIC.next();
	  		        					 List dataItemsInStepC = step.getResources(DataItem.class, 65535);
	  		        					 Iterator dataIC = dataItemsInStepC.iterator();
	  		        					 while (dataIC.hasNext()){
	  		        						 Object ott = dataIC.next();
	  		        						 if (ott instanceof DataItem){
	  		        							 DataItem datt = (DataItem)ott;
	  		        							 if (datt.getLabel().equalsIgnoreCase(checkLabel)){
	  		        								 isInSteps = true;
	  		        								 break;
	  		        							 }
	  		        						 }
	  		        					 }
	  		        				 }
  		        				 }
  		        				 if (isInSteps){
  		        					 if (!this.isHiddenItem(dat)){
			  		        		  WITHClause.append(newline);
			  		        		  // These measures always take the prefix &1, because they are
			  		        		  // not part of the per-label prefix numbering below.
			  		        		  WITHClause.append("MEMBER [Measures].[&1");
			  		        		  
			  		        		  // Quotes in the label are doubled so the label can sit
			  		        		  // inside the MDX name brackets.
			  		        		  String _newCheckLabel = replaceQuoteWithDoubleQuote (checkLabel);
			  		        		  WITHClause.append(_newCheckLabel);
			  		        		  
			  		        		  WITHClause.append("] ");
			  		        		  check.add(dat);
			  		        		  WITHClause.append(" AS");
			  		        		  WITHClause.append( newline+ newtab);
			  		        		  WITHClause.append("'");
  			  		        		  String M = this.buildCoreExpressionWithMetaI(dat, this.metaI, this.totalPercentTemp);
			  		        		  WITHClause.append(M);
			  		        		  WITHClause.append(" '");
  		        					 }
  		        				 }
  		        			 }
  		        		  }
	        		  it = resultItems.iterator();
	        		}
	        	}
	        }
	        
	        Map prefixMap = new LinkedHashMap();
	        
			while (iterator.hasNext()){
				boolean _checkForTotal = false;
				
				DataItem resultItem = (DataItem)iterator.next();
				
				ExpressionInterface eeF = resultItem.getExpression();
				
				//prefix to tell apart result items with the same label
				String checkLabel = resultItem.getLabel();
				boolean foundLabel = prefixMap.containsKey(checkLabel.toLowerCase());
				if (foundLabel){
					String countera = (String)prefixMap.get(checkLabel.toLowerCase());
					//remove
					prefixMap.remove(checkLabel.toLowerCase());
					counter = Integer.parseInt(countera);
					counter++;
				}
				
				String realPrefix = Integer.toString(counter);
				prefixMap.put(checkLabel.toLowerCase(), realPrefix);
				
				StringBuffer label = new StringBuffer();
				Role _role = this.model.getResultItemRole(resultItem);
				StructureOfDataItem resultItemStructure = resultItem.getStructure();
								
				//Properties may be assigned to Levels or Hierarchies
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY){
					List rPropList = resultItem.getMemberProperties();
					ExpressionInterface dE = resultItem.getExpression();
					String memberLabel = null;
				    if (rPropList.size() > 0){
					  if (dE instanceof Hierarchy){
							Hierarchy dH = (Hierarchy) dE;
							memberLabel = dH.getDimensionName();
					  }
					  else if (dE instanceof com.ralnoro.iquery.metadata.physical.Level)	{
							com.ralnoro.iquery.metadata.physical.Level dL = (com.ralnoro.iquery.metadata.physical.Level) dE;
							 memberLabel = dL.getDimensionName();
					  }
					  else if (dE instanceof ResourceAwareStringExpression){
							ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)dE;
							Map resourceMap = new LinkedHashMap();
							List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
							for (int i=0;i<resources.size();i++){
								BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
								if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Dimension)	{
									Dimension physDimension = (Dimension) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
								}
								else if (bmaResource instanceof Hierarchy){
									Hierarchy physHierarchy = (Hierarchy) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
								}
								else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level){
									com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
								}else{
									memberLabel = resultItem.getLabel();
								}
							}
						}else{
			  		          memberLabel = resultItem.getLabel();
						}
						if (_role == Role.COLUMN){
							this.columnProperty.add(rPropList);
							this.columnRelativeProperty.add(memberLabel);
						}else if (_role == Role.ROW){
							this.rowProperty.add(rPropList);
							this.rowRelativeProperty.add(memberLabel);
						}
		        }
				}
				
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					// Fraction-of-total measures and background measures do not get their MEMBER
					// keyword here. Fractions are written later from totalPercentASList, and
					// background measures take the keyword from the else branch near the end.
					if (!(eeF instanceof FractionOfTotalExpression) && _role != Role.BACKGROUND){
					  WITHClause.append(newline);
					  WITHClause.append("MEMBER ");
					}
					label.append("[Measures].[");
					
					// The first measure opens the set text. Each measure then appends
					// "[Measures].[&<prefix><label>], ". The trailing ", " is replaced when the
					// set is closed after the loop.
					if (!_multipleCheck){
						 _multipleCheck = true;
						 this.multipleMeasures.append(newline);
						 this.multipleMeasures.append("SET [MultipleMeasures] AS");
						 this.multipleMeasures.append(newline + newtab);
						 this.multipleMeasures.append("'{");
					}
					 this.multipleMeasures.append("[Measures].[");
					 this.multipleMeasures.append("&");
					 this.multipleMeasures.append(realPrefix);
					 
	        		 String _newCheckLabel = replaceQuoteWithDoubleQuote (checkLabel);
	        		 String multipleMeasureName = _newCheckLabel;
					 this.multipleMeasures.append(multipleMeasureName);
					 this.multipleMeasures.append("], ");
					 measureCt++;
					 if (_role == Role.COLUMN){
						_checkForTotal = true;
					 }else if (_role == Role.ROW){
						_checkForTotal = true;
					 }
				}else{
					//non-output roles are labeled under their hierarchy, output roles get a SET definition
					if (!Role.isOutputResultRole(model, _role)){
						String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, resultItem);
						label.append(hierarchyName);
						label.append(".[&");
						label.append(realPrefix);
					}else{
						WITHClause.append(newline);
						WITHClause.append("SET ");
						label.append("[&");
						label.append(realPrefix);
						_checkForTotal = true;
						if (_role == Role.COLUMN){
							memberCtColumn++;
						}else if (_role == Role.ROW){
							memberCtRow++;
						}
						
					}
				}
					
				// Measures get the prefix after "[Measures].[", because the prefix was not
				// appended in the measure branch above.
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					label.append("&");
					label.append(realPrefix);
				}
				label.append(checkLabel);
				
				label.append("]");
				boolean applyResultMapUsingDataItemLabelSet = true;
				String totalLabel = null;
				// Once a fraction has switched an axis to ALLTOTAL, totals are computed for every
				// item. Even so, non-axis roles are excluded again just below.
				if (this.isFractionalTotalExpressionTurnOnTotalingRow){
				  _checkForTotal = true;
				}
				if (this.isFractionalTotalExpressionTurnOnTotalingColumn){
					_checkForTotal = true;
				}
				
				if (_role == Role.HIDDEN || _role == Role.BACKGROUND || _role == Role.PAGE || _role == null || Role.isInactiveRole(model, _role)){
					_checkForTotal = false;
				}
				// Every measure's full member name is recorded, whether or not it is totaled.
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					measuresTotalingList.add(label.toString());
				}
				
				String totalLabeling = null;
				
				if (_checkForTotal){
					typeOfTotal = model.getTotalType(_role);
					if (!typeOfTotal.equalsIgnoreCase("TOTAL_NONE") && typeOfTotal != null && typeOfTotal.length()!=0){
						String labelString = label.toString();
						//&T All Total
						String totalPrefix = "&T";
						String subtotalPrefix = "&S";
						String defaultTotalLabel;
						String defaultTotalGrandLabel;
						if (typeOfTotal.equals("SUBTOTAL")){
							defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, typeOfTotal);
							defaultTotalGrandLabel = defaultTotalLabel;
						}else{
							defaultTotalLabel = totalPrefix+model.getTotalLabel(_role, typeOfTotal);
							defaultTotalGrandLabel = defaultTotalLabel;
						}
						// With ALLTOTAL and more than one dimension on the axis, each inner level
						// gets a subtotal label and the grand total gets the bare &T. A single
						// dimension keeps the ALLTOTAL label for both.
						if (typeOfTotal.equals("ALLTOTAL")){
						    if (_role == Role.ROW && memberCtRow>1){
						    	defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, "SUBTOTAL");
						    	defaultTotalGrandLabel = totalPrefix;
						    }else if (_role == Role.COLUMN && memberCtColumn>1){
						    	defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, "SUBTOTAL");
						    	defaultTotalGrandLabel = totalPrefix;
						    }
						}else{
							if (_role == Role.COLUMN){
							   if (typeOfTotal.equals("GRANDTOTAL") && memberCtColumn>1){
								    defaultTotalLabel = subtotalPrefix;
								    defaultTotalGrandLabel = totalPrefix;
							   }
							}else{
							   // On rows, GRANDTOTAL keeps its own label when a single totaled
							   // measure is on the row, even if there are several row members.
							   if (typeOfTotal.equals("GRANDTOTAL") && memberCtRow>1 && !this.oneMeasureTotaledRow){
								   defaultTotalLabel = subtotalPrefix;
								   defaultTotalGrandLabel = totalPrefix;
							   }
							}
						}

						totalQuery = new BusinessQueryTotal(resultItem, typeOfTotal, defaultTotalLabel, labelString);
						totalQuery.setGrandTotalLabelForAllTotals(defaultTotalGrandLabel);
				        totalLabeling = totalQuery.getTotalMember();
				        
				        String grandALLMemberName = totalQuery.getTotalGrandForALLTotalMember();
			        	
				        String MDXGrandALLMembers = totalQuery.generateWITHGrandALLMDXMember();
			        	
				        String MDXTotalMember = totalQuery.generateWITHMDXMember();
				        
				        int memberCt = 0;
						if (_role == Role.COLUMN){
							memberCt = this.memberCtColumn;
							// if only one for a subtotal just do not run it
							if (typeOfTotal.equals("SUBTOTAL") && this.memberCtColumn == 1 && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
								totalLabeling = null;
							}
						    if (totalLabeling != null){
						       this.columnTotalList.add(totalLabeling);
						       this.columnTotalNameList.add(labelString);
						       this.columnTotalLabelList.add(resultItem.getLabel());
							   this.columnTotalSelectList.add(MDXTotalMember);
							   this.columnGrandALLMemberNameList.add(grandALLMemberName);
							   this.columnMDXGrandALLMembersList.add(MDXGrandALLMembers);
						    }
						} else if (_role == Role.ROW){
							memberCt = this.memberCtRow;
							 if (typeOfTotal.equals("SUBTOTAL") && this.memberCtRow == 1 && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
									totalLabeling = null;
							 }
						     // Row measures are never added to the row total lists. Column
						     // measures are added.
						     if (totalLabeling != null && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
						 		this.rowTotalList.add(totalLabeling);
						 		this.rowTotalNameList.add(labelString);
						 		this.rowTotalLabelList.add(resultItem.getLabel());
						 		this.rowTotalSelectList.add(MDXTotalMember);
						 		this.rowGrandALLMemberNameList.add(grandALLMemberName);
						 		this.rowMDXGrandALLMembersList.add(MDXGrandALLMembers);
							 }
						}
							
					    // When a total member was produced for ALLTOTAL, or for SUBTOTAL with more
					    // than one axis member, resultItemMap still gets the plain label.
					    // totalLabel is set from the total member.
					    if (typeOfTotal.equals("ALLTOTAL") || (typeOfTotal.equals("SUBTOTAL") && memberCt>1)){
					    	totalLabel = totalLabeling;
					        if (totalLabel != null){
					            applyResultMapUsingDataItemLabelSet = false;
					        }
					    }
					    
					    if (typeOfTotal.equals("GRANDTOTAL")){
					    	totalLabel = totalLabeling;
							if (_role == Role.ROW){
								// GRANDTOTAL with exactly two row items and one totaled row
								// measure bypasses the grand-total dimension lists.
								if (mCtR == 2 && this.oneMeasureTotaledRow){
									if (totalLabel != null){
								        applyResultMapUsingDataItemLabelSet = false;
									}
								}else{
									if (totalLabel != null){
								        grandTotalDimensionRowList.add(totalLabel);
									}
							        if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
							            this.grandNameDimensionRowList.add(resultItem);
							        }
								}
							}else if (_role == Role.COLUMN){
								if (totalLabel != null){
								   grandTotalDimensionColumnList.add(totalLabel);
								}
						        if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
						            this.grandNameDimensionColumnList.add(resultItem);
						        }
							}
					    }
					}
				}
				
				resultItemMap.put(resultItem, label.toString());
				
				String MDXExpression = null;
				
				if (eeF instanceof TimeExpressionMeasure){
					TimeExpressionMeasure tcmExpress = (TimeExpressionMeasure)eeF;
					DataItem rtmMeasureT = tcmExpress.getMeasure();
					boolean checkCalculatedInMeasure = true;
					// The time measure is told to emit its calculated measure only when its base
					// measure differs, by label ignoring case, from the base measure of the
					// previous time-measure item.
					if (this.rtmMeasure != null && rtmMeasureT.getLabel().equalsIgnoreCase(this.rtmMeasure.getLabel())){
						checkCalculatedInMeasure = false;
					}
					this.rtmMeasure = rtmMeasureT;
					MDXExpression = TimeMeasureExpression.generateMDX(this.model, tcmExpress, resultItem, this.cummulate, checkCalculatedInMeasure, realPrefix, this.metaI);
				}else{
					MDXExpression = buildCoreExpressionWithMetaI(resultItem, this.metaI, this.totalPercentTemp);
				}
				
					    // A resource-aware expression that starts with the fraction placeholder is
					    // treated as a measure. Only the first placeholder is replaced, and it
					    // takes the most recent label in totalPercentTemp, written as
					    // [Measures].[&1<label>].
					    if (MDXExpression.startsWith("( ##Fraction##Total") && this.totalPercentTemp.size() > 0 && eeF instanceof ResourceAwareStringExpression){
					    	int ctta = totalPercentTemp.size() - 1;
					    	StringBuffer frL = new StringBuffer();
					    	frL.append("[Measures].[&1");
					    	String fracLabel = this.totalPercentTemp.get(ctta).toString();
					    	frL.append(fracLabel);
					    	frL.append("]");
		  		        	resultItemStructure = StructureOfDataItem.STRUCTURE_MEASURE;
					    	 Pattern p = Pattern.compile("##Fraction##Total");
					            StringBuffer sb = new StringBuffer();
					 		    Matcher m = p.matcher(MDXExpression);
							    boolean found = m.find();
				            	if (found) {
				            		m.appendReplacement(sb, frL.toString());
				            	}
					            m.appendTail(sb);
					            MDXExpression = sb.toString();
					    }
		  		      // A dot means the expression is qualified, so the current-member list gets
		  		      // the hierarchy name instead of the whole expression.
		  		      int pointPosition = MDXExpression.indexOf(".");
		  		      if (_role == Role.COLUMN && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
		  		    	  if (pointPosition>-1){
		  		    		  	String subExpression = this.getHierarchyNameForExpression(resultItem);
		  		  		        this.columnCurrentMemberList.add(subExpression);
		  		    	  }else{
		  		           this.columnCurrentMemberList.add(MDXExpression);
		  		    	  }
		  		      }else if (_role == Role.ROW && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
		  		    	  if (pointPosition>-1){
		  		    		  	String subExpression = this.getHierarchyNameForExpression(resultItem);
		  		  		        this.rowCurrentMemberList.add(subExpression);
		  		  		        
		  		    	  }else{
		  		    		   this.rowCurrentMemberList.add(MDXExpression);
		  		    	  }
		  		      }
		  		        
					    if (_checkForTotal){
							 typeOfTotal = model.getTotalType(_role);
						     if (!typeOfTotal.equalsIgnoreCase("TOTAL_NONE") && typeOfTotal != null && typeOfTotal.length()!=0){
							     String tL = this.totalQuery.getTotalMember();
							     
							     if (_role == Role.COLUMN){
						  	  		 if (tL != null && totalLabeling != null){
						  	  			String qualifiedName = this.getHierarchyNameForExpression(resultItem);
		  		     	          	  	this.columnTotalCurrentMemberList.add(qualifiedName);
						  	  		 }
						  	  	    }else if (_role == Role.ROW){
				  	  				if (tL != null && totalLabeling != null){
						  	  			String qualifiedName = this.getHierarchyNameForExpression(resultItem);
		  		     	          	  	this.rowTotalCurrentMemberList.add(qualifiedName);
				  	  				}
						  	  	}
						     }
					    }
		  		      
		  		        // An expression that is exactly the placeholder is a plain fraction of
		  		        // total. Its definition is split into a head and a body, which
		  		        // FractionTotalExpression joins after the loop.
		  		        if (!MDXExpression.equals("##Fraction##Total")){
		  		            MDXExpression = this.addFilterItemToDataItem(resultItem, MDXExpression);
		  		            
		  		            List steps = resultItem.getSteps();
		  		            if (steps != null && steps.size() > 0){
		  		              StepManager stepManager = new StepManager(resultItem);
		  		              MDXExpression = stepManager.generateMDX(this.model, MDXExpression);
		  		            }
		  		            
		  		  		    String _tempMDX = DataItemSort.generateMDX(MDXExpression, resultItem, this.model);
		  		  		    MDXExpression = _tempMDX;
		  		  		    // Non-measure items outside the output roles are wrapped in an
		  		  		    // AGGREGATE member, except in the cases handled just below.
		  		  		    if(!(resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) && !(Role.isOutputResultRole(model, _role))){
	    		                boolean isRASE = false;
	    		                if (resultItem.getExpression() instanceof ResourceAwareStringExpression){
	    		                	isRASE = true;
	    		                }
		  		                boolean aggregrateIsOn = true;
		  		  		        List stepsR = resultItem.getSteps();
		  		  		        if (stepsR.size() > 0){
		  		  		        	  // The last step decides whether a slicer can be used. A
		  		  		        	  // member-filter type of 1 asks the data service for the
		  		  		        	  // members. Any other type uses the stored member names.
		  		  		        	  StepInterface lastStep = resultItem.getStep(-999);
		  		  		        	  if (lastStep instanceof DataItemMemberFilter){
		  		  		        		  int type = ((DataItemMemberFilter)lastStep).getMemberFilterType();
		  		  		        		  List members = null;
		  		  		        		  if (type == 1){
  	                                		IQDataServices iqDataService = IQDataServicesFactory.newService(this.model.getMetadataService());
  	                                	    members = iqDataService.getMembers(resultItem, -999);
		  		  		        		  }else{
		  		  		        			members = ((DataItemMemberFilter)lastStep).getMemberNames();	
		  		  		        		  }
		  		  		        		  boolean isNegate = ((DataItemMemberFilter)lastStep).isNegated();
		  		  		        		  boolean continueIt = this.checkHierSecurity(resultItem);
		  		        		  
		  		  		        		  // a single selected member goes to the slicer instead of an AGGREGATE member
		  		  		        		  if (!isNegate && members.size()==1 && continueIt){
					        		  String core = this.buildCoreExpressionWithMetaI(resultItem,this.metaI, this.totalPercentTemp);
			  		  		          aggregrateIsOn = false;
					        		  String whereStep = MemberFilter.getMDXExpression(this.model, core,(DataItemMemberFilter)lastStep);
			  		  		          if (whereStep.startsWith("{")){
			  		  		        	  whereStep = whereStep.substring(1);
			  		  		          }
			  		  		          if (whereStep.endsWith("}")){
			  		  		        	  int end = whereStep.length();
			  		  		        	  whereStep = whereStep.substring(0, end-1);
			  		  		          }
			  		  		          this.slicerStepWhereOn = true;
			  		  		          this.sliceStepWhereMap.put(resultItem, whereStep);
			  		  		          this.sliceStepWhereList.add(resultItem);
		  		  		        	  }
		  		  		        	  if (isNegate){
		  		  		        		  aggregrateIsOn = true;
		  		  		        	  }
		  		  		          }
		  		  		        }else if (stepsR.size() == 0){
		  		  		        	// A hidden item with no steps, no resource-aware expression,
		  		  		        	// and no special slicer entry gets no AGGREGATE member.
		  		  		        	if (!isRASE && !this.specialHierachyForSlicer.containsKey(resultItem.getLabel()) && ((Object)_role).equals(Role.HIDDEN)){
		  		  		        		aggregrateIsOn = false;
		  		  		        	}
		  		  		        }
		  		  		        
		  		  		      if (aggregrateIsOn){
		  		  		          WITHClause.append(newline);
		  		  		          WITHClause.append("MEMBER ");
		  		  		          WITHClause.append(label.toString());
			  		              WITHClause.append(" AS");
			  		              WITHClause.append(newline+ newtab);
			  		              WITHClause.append("'");
			  		              WITHClause.append("AGGREGATE(");
			  		              WITHClause.append(MDXExpression);
			  		              WITHClause.append(")");
			  		              WITHClause.append("'");
			  		              
			  		              String format = resultItem.getFormat();
			  		              if (format!=null && format.length() > 0){
			  		  				WITHClause.append(", FORMAT_STRING=\""); 
			  		  				WITHClause.append(format);
			  		  				WITHClause.append("\"");
			  		  		      }
			  		              // Text that the time-measure generation adds to cummulate goes
			  		              // right after this member's definition. It is cleared so it is
			  		              // not repeated on the next member.
			  		              if (cummulate.length() > 0){
			  		            	  WITHClause.append(this.cummulate);
			  		            	  this.cummulate.delete(0, this.cummulate.length());
			  		              }
		  		  		      }
		  		            }else{
		  		            	
		  		            	if (!Role.isOutputResultRole(model, _role)){
		  		            	  WITHClause.append(newline);
		  		            	  WITHClause.append("MEMBER ");
		  		            	}
		  		              
		  		              WITHClause.append(label.toString());
			  		              WITHClause.append(" AS");
			  		              WITHClause.append(newline+ newtab);
			  		              WITHClause.append("'");
			  		              WITHClause.append(MDXExpression);
			  		              WITHClause.append("'");
			  		              
			  		              String format = resultItem.getFormat();
			  		              if (format!=null && format.length() > 0){
			  		  				WITHClause.append(", FORMAT_STRING=\""); 
			  		  				WITHClause.append(format);
			  		  				WITHClause.append("\"");
			  		  		      }
			  		              if (cummulate.length() > 0){
			  		            	  WITHClause.append(this.cummulate);
			  		            	  this.cummulate.delete(0, this.cummulate.length());
			  		              }
		  		            }
		  		   } else{
					  StringBuffer tempPercent = new StringBuffer();
					  StringBuffer tempPercent2 = new StringBuffer();
				  
					  tempPercent.append(newline);
					  tempPercent.append("MEMBER ");
						
					  tempPercent.append(label.toString());
	  		          
					  tempPercent.append(" AS");
					  tempPercent.append( newline+ newtab);
					  tempPercent.append("'");
					   
						  
					  String A1 = tempPercent.toString();
					  totalPercentASList.add(A1);
							    
		    		  // The fraction body begins as the placeholder. Filters, steps and sorting
		    		  // are applied to it just as they are for an ordinary expression.
		    		  String tempA = this.addFilterItemToDataItem(resultItem, "##Fraction##Total");
					
					  List steps = resultItem.getSteps();
				      if (steps != null && steps.size() > 0){
				          StepManager stepManager = new StepManager(resultItem);
				          tempA = stepManager.generateMDX(this.model, tempA);
				      }
					  
	    		 	  String _tempMDX = DataItemSort.generateMDX(tempA, resultItem, this.model);
	    		 	  tempA = _tempMDX;
	  				  tempPercent2.append(tempA);
			  		  		          
					  tempPercent2.append("'");
			  				
					  String format = resultItem.getFormat();
					  if (format!=null && format.length() > 0){
				  		  tempPercent2.append(", FORMAT_STRING=\""); 
				  		  tempPercent2.append(format);
				  	      tempPercent2.append("\"");
					  }
					  
					  String A2 = tempPercent2.toString();
					  totalPercentAS2List.add(A2);
			   }
        }
        
		String mdxExpr = this.addFiltersWithoutResultItems(resultItems);
		DataItem filterDa = null;
		// A slicer that filters produce is kept only if every remaining result item is on an
		// output role and there is an orphaned filter. Reaching the first non-output item clears
		// the flag. If there is more than one background item, the property form of the slicer is
		// turned on instead.
		if (this.slicerWhereOn){
			boolean needWHEREKeywordA = true;
			List re = this.model.getResultItems();
			re = this.eliminateHiddenRoles(re);
			re = this.eliminateBackgroundRoles(re);
    		Iterator iter = re.iterator();
    		DataItem singleUnassignedMeasureA = null;
    		int measureCount = 0;
    		while (iter.hasNext()){
    			DataItem resultItem = (DataItem)iter.next();
    			Role role = this.model.getResultItemRole(resultItem);
    			measureCount++;
    			if (!Role.isOutputResultRole(model, role)){
    				if (needWHEREKeywordA){
    					this.slicerWhereOn = false;
    					if (this.moreThanOneBackground){
    						this.slicerWhereOnProperty = true;
    					}
    					continue;
    				}
				   StructureOfDataItem structure = resultItem.getStructure();
		  	  	   if (structure == StructureOfDataItem.STRUCTURE_MEASURE){
				      if (role == null && measureCount == 1){
					   singleUnassignedMeasureA = resultItem;
				      }
		  	       }else{
		  	    	  singleUnassignedMeasureA = null;
		  	       }
    		   }
    		}
			
			
			if (singleUnassignedMeasureA != null && needWHEREKeywordA == true){
				this.slicerWhereOn = false;
			}
			
	 		List filters = this.model.getEffectiveFilters();
	 		Iterator filIt = filters.iterator();
	        FilterItem filter = null;
	 		while (filIt.hasNext()){
	 			filter = (FilterItem)filIt.next();
	 			//only concerned with filters that are not tied into resultItems
	 			filterDa = this.getOrphanedFilterDataItem(resultItems, filter);
	 			if (filterDa != null){
	 				break;
	 			}
	        }
		}		

		// With no filter that is left outside the result items, there is nothing to slice on.
		if (filterDa == null){
			this.slicerWhereOn = false;
		}
		
		if (mdxExpr.length() != 0){
				WITHClause.append(mdxExpr);
		}
		
		if (this.totalPercentTemp.size() > 0){
			FractionTotalExpression fE = new FractionTotalExpression(this.model, this.totalPercentTemp, this.columnTotalList, this.rowTotalList, totalPercentASList, totalPercentAS2List);
			String fractionTotalExpression = fE.getFractionTotalExpression();
			if (fractionTotalExpression.length() > 0){
				WITHClause.append(fractionTotalExpression);
			}
		}
			   
	    // The set is emitted only when there are at least two measures. The last two characters,
	    // ", ", become "}' " to close the brace list and the quoted definition.
	    if (_multipleCheck && measureCt > 1){
	    	this.isMultipleMeasures = true;
	    	this.multipleMeasures.replace(this.multipleMeasures.length()-2, this.multipleMeasures.length(), "}' ");
	    	WITHClause.append(" ");
	    	WITHClause.append(this.multipleMeasures.toString());
	    }
		  
	    return WITHClause.toString();
		  
		} catch (Exception ex){
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(ex.getLocalizedMessage(), ex);
			}
			throw new GenerationException(ex, ex.getMessage());
		}
	  	  
	}
}
