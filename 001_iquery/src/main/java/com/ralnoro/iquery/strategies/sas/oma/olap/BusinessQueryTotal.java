/*
 * Builds MDX text that adds subtotal, all-total, grand-total and fractional-total rows or columns
 * around one data item's axis set in an OLAP query: MEMBER and SET definitions for a WITH clause,
 * plus UNION expressions. Each instance holds one data item and its labels, and its generators
 * share state through fields. getTotalMember stores the total member name in totalingDefinition,
 * and until it has run, generateWITHMDXSet, generateWITHMDXCombinedSet and getTotalSetMDX return
 * null. generateTotalingMDX is the main path: it starts from the caller's axis set and, each time
 * it emits a new SET, moves the rowLabel field to that set so the next step wraps it. The counters
 * setCount and emptycount persist across calls so generated names stay distinct within an
 * instance, and applyTotalSort keeps accumulating sort sets for getAppliedTotalSort.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BusinessQueryTotal {

  /**
   * Only ever compared with "TOTAL_NONE", which makes the member, set and label methods return
   * null. generateTotalingMDX works from its own totalType argument instead.
   */
  String totalingType;
  int emptycount1 = 1;
  int emptycount2 = 2;
  /**
   * Set by createEmptyMDX to the number of the second member it just emitted, so the FILTER text
   * that generateTotalingMDX writes right afterwards names that member.
   */
  int emptycountOld;
  /**
   * Suffix for the intermediate [&&SETn] sets in the two-level path of generateTotalingMDX. It
   * starts at 2 and is incremented after each use, so names never repeat within one instance.
   */
  int setCount = 2;

  /**
   * Bracketed name segment of the total member: it is appended after the hierarchy's all-member
   * name, and the combined set name joins it to the item label.
   */
  String defaultTotalLabel;
  /**
   * Set expression for the item's own members. It is the first element of the combined set and the
   * argument of the fractional AGGREGATE.
   */
  String labelForDataItemInSet;
  /**
   * Filled by generateTotalingMDX from the data selection's sort direction for the role.
   * mergeMeasureWithColumn calls equals on it, so that method may only run after
   * generateTotalingMDX has set it.
   */
  BusinessQueryActionType sortType;
  String mergerMeasures;
  DataSelection dataSelection;
  DataItem dataItem;

  /**
   * Total member name produced by getTotalMember. While it is null, generateWITHMDXSet,
   * generateWITHMDXCombinedSet and getTotalSetMDX all return null.
   */
  String totalingDefinition;
  String totalingDefinition2;
  String dataItemLabel;
  /**
   * Name of the last set built by generateWITHMDXSet or getTotalSetMDX. generateWITHMDXCombinedSet
   * uses it as the second element of its set, so whichever of those two ran last decides that
   * element.
   */
  String totaledDataItemLabel;
  String totalStringUsed;
  /**
   * Starts as a single space. generateWITHGrandALLMDXMember and getTotalGrandForALLTotalMember
   * treat that value as unset and replace it with "&T" on first use.
   */
  String grandTotalLabelAllTotals = " ";
  /**
   * Name of the set the next generated step builds on. generateTotalingMDX sets it from rowLabel1
   * and moves it to each new SET it defines, and getTotalSETLabel returns the final value.
   */
  String rowLabel;
  /**
   * Whether the measure set comes before the axis set in cross-joins. generateTotalingMDX copies
   * its argument here and may force it true when the measure set text equals the braced first row
   * item.
   */
  boolean measureAtTop = false;
  /**
   * Set to true by the closing path of generateTotalingMDX when the axis is sorted and the
   * measures sit on the same role. Nothing here resets it to false.
   */
  boolean applyMergedMeasure = false;
  /**
   * Collects the [&&SORTEDMERGETOTALMEASURE...] definitions that mergeMeasureWithColumn writes for
   * sorted axes. It is never cleared, so repeated calls on one instance append more text, all of
   * which getAppliedTotalSort returns.
   */
  StringBuffer applyTotalSort = new StringBuffer();
  /**
   * Platform line separator, written before each generated definition.
   */
  String newline = System.getProperty("line.separator");
  /**
   * Five-space indent placed after the newline that precedes each definition body.
   */
  String newtab = "     ";
  private static final Logger _logger =
  Logger.getLogger(BusinessQueryTotal.class);

  /**
   * The label is copied at construction, so every name built later uses that copy. dataItem must
   * be non-null because getLabel is called on it here.
   */
  public BusinessQueryTotal(DataItem dataItem, String typeOfTotaling, String
  defaultTotalLabel, String labelForDataItemInSet) {
    totalingType = typeOfTotaling;
    dataItemLabel = dataItem.getLabel();
    this.defaultTotalLabel = defaultTotalLabel;
    this.labelForDataItemInSet = labelForDataItemInSet;
    this.dataItem = dataItem;
    totalingDefinition = null;
    totaledDataItemLabel = null;
  }

  /**
   * Reflects the last generateTotalingMDX call, which copies its isMeasureAtTop argument here and
   * may force the value to true.
   */
  public boolean isMeasureOnTop() {
    return measureAtTop;
  }
  
  public String getMergedMeasure() {
    return mergerMeasures;
  }
  
  /**
   * Returns UNION(core, totals), prefixed with NON EMPTY when nonEmptyTotal is set. With no
   * dimension totals, the second argument is the first entry of rowTotalList, so that list must
   * then be non-empty. With one or more dimension totals, the braced elements are cross-joined.
   */
  public String generateUNIONMDX(List rowTotalList, String coreMDXExpression, List dimensionTotalList, List
      column_row, List checkList, boolean nonEmptyTotal) {

    StringBuffer MDXExpression = new StringBuffer();
    int openParenthesesCount = 0;
    
    if (nonEmptyTotal) {
      MDXExpression.append("NON EMPTY UNION");
    } else {
      MDXExpression.append("UNION");
    }
    MDXExpression.append("(");

    boolean manyColumnOrRow = false;
    boolean measureInColumnOrRow = false;

    if (column_row.size() > 1) manyColumnOrRow = true;
    // Counts the '(' just written after UNION, so the closing step below emits its ')' along with
    // any CROSSJOIN closers.
    openParenthesesCount++;
    Iterator iteratorC = column_row.iterator();
    while (iteratorC.hasNext()) {
      DataItem _resultItem = (DataItem)iteratorC.next();
      StructureOfDataItem _structure = _resultItem.getStructure();
      if (_structure == StructureOfDataItem.STRUCTURE_MEASURE) {
        measureInColumnOrRow = true;
      }
    }

    // The core set becomes the first UNION argument. The ', ' after it is followed either by the
    // single row total or by braced totals, whose own trailing ', ' is replaced at the end.
    MDXExpression.append(coreMDXExpression);
    MDXExpression.append(", ");
    if (dimensionTotalList.size() == 0) {
      // This path closes UNION itself and returns early, skipping the separator replacement below.
      MDXExpression.append((String)rowTotalList.get(0));
      MDXExpression.append(")");
      return MDXExpression.toString();
    } else if (dimensionTotalList.size() == 1) {
      String totalElement = (String)dimensionTotalList.get(0);
      // A single null total returns the core expression unchanged, with no UNION wrapper and no
      // NON EMPTY prefix.
      if (totalElement == null) return coreMDXExpression;
      MDXExpression.append("{");
      MDXExpression.append(totalElement);
      MDXExpression.append("}, ");
    } else {
      // Every element except the last opens a CROSSJOIN and adds to the count, so n elements nest
      // n-1 CROSSJOINs. A null element writes no braced term.
      Iterator iterator = dimensionTotalList.iterator();

      while (iterator.hasNext()) {
        String totalElement = (String)iterator.next();
        if (iterator.hasNext()) {
          MDXExpression.append("CROSSJOIN");
          MDXExpression.append("(");
          openParenthesesCount++;
        }
        if (totalElement != null) {
          MDXExpression.append("{");
          MDXExpression.append(totalElement);
          MDXExpression.append("}, ");
        }
      }
    }

    // Replaces the final ', ' left by the last braced term with all pending closers. For totals A
    // and B the buffer holds UNION(core, CROSSJOIN({A}, {B}, and the two closers turn it into
    // UNION(core, CROSSJOIN({A}, {B})).
    if (MDXExpression.length() > 2) {
      StringBuffer closeParentheses = new StringBuffer();
      for(int i = 0; i < openParenthesesCount; i++)
        closeParentheses.append(")");
      MDXExpression.replace(MDXExpression.length() - 2, MDXExpression.length(),
                          closeParentheses.toString());
    }

    return MDXExpression.toString();
  }

  /**
   * Builds the combined set name: the label, AND and the default total label inside brackets, with
   * no spaces, so Region and Total give [RegionANDTotal]. It stores that name in
   * totaledDataItemLabel, replacing any name set by generateWITHMDXSet. For TOTAL_NONE it logs an
   * error and returns null, and it also returns null before getTotalMember has run.
   */
  public String getTotalSetMDX() {
    if (totalingType.equals("TOTAL_NONE")) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "BusinessQueryTotalNoTotaling.txt"));
      }
      return null;
    }
    
    if(totalingType.equals("TOTAL_NONE"))
      return null;

    if(totalingDefinition == null) return null;

    StringBuffer combinedSetWithTotalMember = new StringBuffer();
    combinedSetWithTotalMember.append("[");
    combinedSetWithTotalMember.append(dataItemLabel);
    combinedSetWithTotalMember.append("AND");
    combinedSetWithTotalMember.append(defaultTotalLabel);
    combinedSetWithTotalMember.append("]");

    totaledDataItemLabel = combinedSetWithTotalMember.toString();

    return totaledDataItemLabel;    
  }

  public String getTotalType() {
    return totalingType;
  }

  /**
   * Emits SET [labelANDdefault] AS '{labelForDataItemInSet, totaledDataItemLabel}', pairing the
   * item's own set with the total set. Returns null for TOTAL_NONE or before getTotalMember has
   * run.
   */
  public String generateWITHMDXCombinedSet(DataSelection model, Role role) {
    if (totalingType.equals("TOTAL_NONE")) return null;

    if(totalingDefinition == null) return null;

    StringBuffer MDXExpression = new StringBuffer();
    StringBuffer combinedSetWithTotalMember = new StringBuffer();
    combinedSetWithTotalMember.append("[");
    combinedSetWithTotalMember.append(dataItemLabel);
    combinedSetWithTotalMember.append("AND");
    combinedSetWithTotalMember.append(defaultTotalLabel);
    combinedSetWithTotalMember.append("]");

    // Read here rather than rebuilt, so generateWITHMDXSet or getTotalSetMDX must have set it
    // beforehand.
    String uncombinedTotalLabel = totaledDataItemLabel;

    MDXExpression.append(newline);
    MDXExpression.append("SET");
    MDXExpression.append(" ");
    MDXExpression.append(combinedSetWithTotalMember.toString());

    MDXExpression.append(" AS");
    MDXExpression.append(newline +newtab);
    MDXExpression.append(" '{");
    MDXExpression.append(labelForDataItemInSet);
    MDXExpression.append(", ");
    MDXExpression.append(uncombinedTotalLabel);
    MDXExpression.append("}' ");

    return MDXExpression.toString();
  }


  /**
   * Emits SET [<label>TOTAL ] AS '{totalingDefinition}', which wraps the total member from
   * getTotalMember in a one-member set. For label Region the name is [RegionTOTAL ], keeping the
   * space inside the brackets, and it is saved in totaledDataItemLabel for
   * generateWITHMDXCombinedSet.
   */
  public String generateWITHMDXSet() {
    if (totalingType == "TOTAL_NONE") return null;
    if(totalingDefinition == null) return null;

    StringBuffer MDXExpression = new StringBuffer();
    StringBuffer setWithTotalMember = new StringBuffer();
    setWithTotalMember.append("[");
    setWithTotalMember.append(dataItemLabel);
    setWithTotalMember.append("TOTAL");
    setWithTotalMember.append(" ");
    setWithTotalMember.append("]");

    totaledDataItemLabel = setWithTotalMember.toString();

    MDXExpression.append(newline);
    MDXExpression.append("SET");
    MDXExpression.append(" ");
    MDXExpression.append(totaledDataItemLabel);

    MDXExpression.append(" ");
    MDXExpression.append(" AS");
    MDXExpression.append(newline +newtab);
    MDXExpression.append(" '{");
    MDXExpression.append(totalingDefinition);
    MDXExpression.append("}' ");

    return MDXExpression.toString();
  }

  public String getTotalingLabel() {
    if(totalingType == "TOTAL_NONE") return null;
    return dataItemLabel;
  }

  /**
   * Ignored for TOTAL_NONE. Passing a single space keeps the &T default applied by the grand-total
   * methods.
   */
  public void setGrandTotalLabelForAllTotals(String label) {
    if(totalingType == "TOTAL_NONE") return;
    grandTotalLabelAllTotals = label;
  }

  public String getTotalingDefinition() {
    if(totalingType == "TOTAL_NONE") return null;
    return totalingDefinition;
  }

  public String getTotalingFractionalDefinition() {
    if(totalingType == "TOTAL_NONE") return null;
    return totalingDefinition2;
  }

  /**
   * Returns the opening of a calculated total member, MEMBER <all-member name>.[defaultTotalLabel]
   * as 'Aggregate(, and leaves the set and the closing )' to the caller. generateTotalingMDX and
   * setGrandTotalingLine finish strings from their select lists the same way, by appending
   * rowLabel and )'. Returns null for TOTAL_NONE, for an expression type that is not allowed, or
   * when the all-member lookup fails.
   */
  public String generateWITHMDXMember() {
    if(totalingType == "TOTAL_NONE") return null;

    ExpressionInterface expression = dataItem.getExpression();
    // Hierarchy, physical Level and Dimension expressions pass directly, and any other expression
    // must pass isAnAllowedCalculatedExpression. Level is written fully qualified because the
    // imported Level is log4j's.
    if (!(expression instanceof Hierarchy) && 
      !(expression instanceof com.ralnoro.iquery.metadata.physical.Level) && 
      !(expression instanceof Dimension)  ) {
      if (!isAnAllowedCalculatedExpression(expression)) {
        return null;
      }
    }

    String hierarchyNameAllMembers = null;
    try {
      // Supplies the hierarchy's unique name including its all member, to which the bracketed
      // total name is attached. A MetadataException is logged and turned into a null result
      // instead of propagating.
      hierarchyNameAllMembers =
        BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);

    } catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();

    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(hierarchyNameAllMembers);
    MDXExpression.append(".[");

    MDXExpression.append(defaultTotalLabel);
    MDXExpression.append("] as");
    MDXExpression.append(newline +newtab);
    MDXExpression.append("'Aggregate(");

    return MDXExpression.toString();
  }
   
  /**
   * Final axis set name after generateTotalingMDX. It is the caller's input set when that call
   * returned early with no totals, and null before any call.
   */
  public String getTotalSETLabel() {
    return rowLabel;
  }

  /**
   * Same opening as generateWITHMDXMember, but named with grandTotalLabelAllTotals, so it defines
   * the member whose name getTotalGrandForALLTotalMember returns.
   */
  public String generateWITHGrandALLMDXMember() {
    if(totalingType == "TOTAL_NONE") return null;

    ExpressionInterface expression = dataItem.getExpression();
    // Same type check, all-member lookup and null results as generateWITHMDXMember.
    if (!(expression instanceof Hierarchy) && 
      !(expression instanceof com.ralnoro.iquery.metadata.physical.Level) && 
      !(expression instanceof Dimension)  ) {
      if (!isAnAllowedCalculatedExpression(expression)) {
        return null;
      }
    }

    String hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers =
        BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);

    } catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();

    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(hierarchyNameAllMembers);
    MDXExpression.append(".[");
    // A still-unset label (the single-space default) becomes &T and is written back to the field,
    // so every later call on this instance also uses &T.
    if (grandTotalLabelAllTotals.equalsIgnoreCase(" ")) {
      grandTotalLabelAllTotals = "&T";
    }
    MDXExpression.append(grandTotalLabelAllTotals);
    MDXExpression.append("] as");
    MDXExpression.append(newline +newtab);
    MDXExpression.append("'Aggregate(");

    return MDXExpression.toString();
  }

  /**
   * Builds the total member's name, <all-member name>.[defaultTotalLabel], the same name
   * generateWITHMDXMember defines, and stores it in totalingDefinition. That assignment is what
   * lets generateWITHMDXSet, generateWITHMDXCombinedSet and getTotalSetMDX produce text, so this
   * method must run before them. On a null return, totalingDefinition keeps its earlier value.
   */
  public String getTotalMember() {

    if(totalingType == "TOTAL_NONE") return null;

    ExpressionInterface expression = dataItem.getExpression();
    if (!(expression instanceof Hierarchy) && 
      !(expression instanceof com.ralnoro.iquery.metadata.physical.Level) && 
      !(expression instanceof Dimension)  ) {
      if (!isAnAllowedCalculatedExpression(expression)) {
        return null;
      }
    }

    String hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers =
        BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);

    } catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer calculatedTotalMember = new StringBuffer();

    calculatedTotalMember.append(hierarchyNameAllMembers);
    calculatedTotalMember.append(".[");
    calculatedTotalMember.append(defaultTotalLabel);
    calculatedTotalMember.append("]");

    totalingDefinition = calculatedTotalMember.toString();
    return totalingDefinition;
  }

  /**
   * Only a ResourceAwareStringExpression on a non-null data item outside the measure dimension
   * counts as allowed. A MetadataException from the measure check is logged and leaves the answer
   * false, so a failed check excludes the item instead of stopping generation.
   */
  private boolean isAnAllowedCalculatedExpression(
    ExpressionInterface expression) {
    
    boolean isAnAllowedCalculatedExpr = false;
    
    if (expression instanceof ResourceAwareStringExpression) {
      try {
        if (dataItem != null) {
          if (!BusinessQueryOLAPUtil.isInMeasureDimension( 
            dataItem.getBusinessModel(), dataItem)) {
            isAnAllowedCalculatedExpr = true;
          }
        }
      } catch (MetadataException e) {
        if (_logger.isEnabledFor(Level.ERROR)) {
          _logger.error(
            IQDataServicesResourceBundle.getStringResource(
              "BusinessQueryTotalExceptionDeterminingMeasure.txt"));
        }
      }
    }
      
    return isAnAllowedCalculatedExpr;
  }

  /**
   * Main generator: returns the MEMBER and SET text that adds totals around the axis set named by
   * rowLabel1, and leaves the final set name in rowLabel. It takes one of three paths: a
   * grand-total path for GRANDTOTAL on a plain axis, a multi-row path for totals over several row
   * items, and a closing path that unions one total and merges it with the measures. An empty
   * rowTotalList yields an empty string. dataSelection must be non-null because its sort direction
   * is read at once.
   */
  public String generateTotalingMDX(String totalType,
                                    boolean calculatedRowIs,
                                    boolean onlyMeasuresOnRow,
                                    String rowLabel1, 
                                    String totalLabel,
                                    List rowTotalSelectList, 
                                    List grandTotalDimensionRowList, 
                                    List rows,
                                    List grandNameDimensionRowList, 
                                    boolean nonEmptyTotal, 
                                    List rowTotalList, 
                                    List rowTotalLabelList,
                                    List rowTotalCurrentMemberList, 
                                    List rowTotalNameList, 
                                    List rowMDXGrandALLMembersList, 
                                    List rowGrandALLMemberNameList,
                                    Role role, 
                                    List measuresColumnTotalingList, 
                                    StringBuffer measureInColumnTotaling,
                                    boolean isMeasureAtTop, 
                                    boolean isFractionalTotalExpressionTurnOnTotalingRow,
                                    Map resultItemMap, 
                                    List currentMemberList, 
                                    Role roleInMeasure, 
                                    int numberOfMeasures,
                                    boolean isFractionalTotalExpressionTurnOnTotalingColumnSub,
                                    DataSelection dataSelection) {

    // Non-measure row items only. Later conditions compare its size with rows.size() to tell
    // whether a measure item sits among the rows.
    List rows1 = new java.util.ArrayList();
    // Defaulting to HIDDEN keeps the later roleInMeasure.equals(role) calls from failing on null,
    // and makes them false unless role is HIDDEN.
    if (roleInMeasure == null)
      roleInMeasure = Role.HIDDEN;

    measureAtTop = isMeasureAtTop;
    this.dataSelection = dataSelection;
    // Stored for mergeMeasureWithColumn, which uses this value to choose between a direct
    // cross-join and a sorted alias.
    sortType = dataSelection.getSortDirection(role);
    Iterator iR = rows.iterator();
    while (iR.hasNext()) {
      DataItem rS = (DataItem)iR.next();
      if (rS.getStructure() !=
          StructureOfDataItem.STRUCTURE_MEASURE) {
        rows1.add(rS);
      }
    }
  
    StringBuffer rowSelect = new StringBuffer();
    // Every path starts from the caller's set name. Each emitted set then advances rowLabel one
    // step.
    rowLabel = rowLabel1;
    // With no totals there is nothing to add; an empty string is returned, not null.
    if (rowTotalList.size() == 0) {
      String nothing = "";
      return nothing;
    }
    boolean processSubtotalsForFractional = false;
    boolean subTotalInsideDim = false;
    // A subtotal inside the dimension means more row items than totals. The member loop then also
    // covers the first total and, when there is more than one current-member hierarchy, crosses
    // each aggregate with the first hierarchy's current member.
    if (rows.size() > rowTotalList.size() && totalType.equalsIgnoreCase("SUBTOTAL")) {
      subTotalInsideDim = true;
    }

    // Grand-total path. For role ROW the set is named [&&GRANDTOTROW&]. Calculated rows and
    // measure-only axes skip this path and reach the next branch instead.
    if (totalType.equalsIgnoreCase("GRANDTOTAL") && !calculatedRowIs &&
        !onlyMeasuresOnRow) {
      totalLabel = "[&&GRANDTOT" + _toLabelPart(role) + "&]";

      String rowSelectStr = setGrandTotalingLine(rowTotalList, rowLabel, totalLabel,
            rowTotalSelectList,
            grandTotalDimensionRowList,
            rows,
            grandNameDimensionRowList,
            isFractionalTotalExpressionTurnOnTotalingRow,
            nonEmptyTotal);
      rowSelect.append(rowSelectStr);
      // With fractional row totals only the member definitions are returned. Otherwise the axis
      // moves to the braced grand-total set and is merged with the column measures.
      if (!isFractionalTotalExpressionTurnOnTotalingRow) {
        rowLabel = "{[&&GRANDTOT" + _toLabelPart(role) + "&]}";
        String mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling, isMeasureAtTop, role);
        if (mergerMeasures.length() > 0) {
          rowSelect.append(mergerMeasures);
        }
      }
      return rowSelect.toString();
    } else if ((!totalType.equalsIgnoreCase("SUBTOTAL") &&
                !totalType.equalsIgnoreCase("ALLTOTAL") &&
                !isFractionalTotalExpressionTurnOnTotalingRow) ||
               rows.size() != 1 || calculatedRowIs || onlyMeasuresOnRow) {
      // The outer branch takes any type other than SUBTOTAL or ALLTOTAL without fractional row
      // totals, and any axis without exactly one row item, with a calculated row, or with only
      // measures. This inner test excludes one case, a single ALL total with the measures on this
      // axis and two row items of which one is a measure; that case drops to the closing path.
      // Every other case returns from this block, even when it wrote no text.
      if ((rowTotalList.size() != 1 || !totalType.equals("ALLTOTAL") ||
           !roleInMeasure.equals(role) || rows1.size() != 1 ||
           rows.size() != 2)) {
        // Only SUBTOTAL, ALLTOTAL or fractional row totals build anything here; other types leave
        // rowSelect empty.
        if (totalType.equals("ALLTOTAL") || totalType.equals("SUBTOTAL") ||
            isFractionalTotalExpressionTurnOnTotalingRow) {
          if (rowTotalList.size() > 0) {
            List subTotalLabelsList = new java.util.ArrayList();
            // ctR walks rowTotalList down from its last index. ctR3 is the position in
            // rowTotalLabelList where the current member's cross-join chain starts.
            int ctR = rowTotalList.size() - 1;
            int ctR3 = 0;
            StringBuffer allSubTotalLine = new StringBuffer();
            
            if (totalType.equals("ALLTOTAL")) {
              totalLabel = "[&&ALLTOT" + _toLabelPart(role) + "&]";
            } else if (totalType.equals("SUBTOTAL")) {
              totalLabel = "[&&SUBTOT" + _toLabelPart(role) + "&]";
            }
            // The member loop stops before index endOfSubTotaling. The value 0 skips the first
            // total, and -1 (an inside-dimension subtotal or fractional totals) includes it.
            int endOfSubTotaling = 0;

            if (totalType.equals("SUBTOTAL") && subTotalInsideDim) {
              endOfSubTotaling = -1;
            } else if (isFractionalTotalExpressionTurnOnTotalingRow || 
              isFractionalTotalExpressionTurnOnTotalingColumnSub ) {
              endOfSubTotaling = -1;
              processSubtotalsForFractional = true;
            }
            
            int endOfSubTotalingFinish = 1;
            if (rowTotalList.size() > 0) {
              int end = rowTotalLabelList.size();
              int numberPassed = 1;
              // Writes one MEMBER per total, deepest first, each aggregating rowLabel intersected
              // with a nested CROSSJOIN. With totals T0..T2, names N0..N2 and hierarchies C0..C2,
              // the first pass writes T2 over CROSSJOIN({C0.currentmember},
              // CROSSJOIN({C1.currentmember}, N2)). The second pass starts at position 1 and
              // writes T1 over CROSSJOIN({C0.currentmember}, CROSSJOIN(N1, N2)). The loop then
              // ends because ctR has reached 0.
              while (ctR > endOfSubTotaling) {
                allSubTotalLine.append(newline);
                allSubTotalLine.append("MEMBER ");
                allSubTotalLine.append((String)rowTotalList.get(ctR));
                // Member names are recorded deepest first (T2 before T1 in the example), and the
                // union chain in the multi-row path reads them in that order.
                subTotalLabelsList.add(rowTotalList.get(ctR));
                allSubTotalLine.append(" AS");
                allSubTotalLine.append(newline + newtab);
                allSubTotalLine.append("'AGGREGATE(INTERSECT(");
                allSubTotalLine.append(rowLabel);
                allSubTotalLine.append(", ");
                int paren = 0;
                
                if (subTotalInsideDim && currentMemberList.size() > 1) {
                    allSubTotalLine.append("CROSSJOIN(");
                    allSubTotalLine.append("{");
                    allSubTotalLine.append((String)currentMemberList.get(0));
                    allSubTotalLine.append(".currentmember}, ");
                    paren++;
                }

                // Positions before the last open a CROSSJOIN, and the last position writes its
                // name followed by all pending closers. On the first pass, every non-last position
                // uses a current member. On later passes names are used, except that position 1 in
                // the pass for total 1 pairs the first current member with a further CROSSJOIN,
                // which adds one more closer.
                for (; ctR3 < end; ctR3++) {
                  if (ctR3 + 1 < end) {
                    allSubTotalLine.append("CROSSJOIN(");

                    if (ctR3 == endOfSubTotalingFinish && ctR == endOfSubTotalingFinish) {
                        allSubTotalLine.append("{");
                        allSubTotalLine.append((String)rowTotalCurrentMemberList.get(0));
                        allSubTotalLine.append(".currentmember}, ");
                        allSubTotalLine.append("CROSSJOIN(");
                        paren++;
                        allSubTotalLine.append((String)rowTotalNameList.get(ctR3));
                        allSubTotalLine.append(", ");
                    } else if (numberPassed == 1) {
                        allSubTotalLine.append("{");
                        allSubTotalLine.append((String)rowTotalCurrentMemberList.get(ctR3));
                        allSubTotalLine.append(".currentmember}, ");
                    } else {
                        allSubTotalLine.append((String)rowTotalNameList.get(ctR3));
                        if (ctR3 < rowTotalNameList.size())
                          allSubTotalLine.append(", ");
                    }
                    paren++;
                  } else {
                    allSubTotalLine.append((String)rowTotalNameList.get(ctR3));
                    StringBuffer closeParentheses1 = new StringBuffer();
                    for (int i = 0; i < paren; i++)
                      closeParentheses1.append(")");
                    allSubTotalLine.append(closeParentheses1.toString());
                  }
                }
                // Closes INTERSECT, AGGREGATE and the quoted definition.
                allSubTotalLine.append("))'");
                ctR--;
                // The next, shallower total starts its chain at its own index, so deeper positions
                // keep using level names.
                ctR3 = ctR;
                numberPassed++;
              }
            }

            if (allSubTotalLine.length() > 0)
              rowSelect.append(allSubTotalLine.toString());

            // More than one subtotal level means more than two totals, or two totals over more
            // than two non-measure row items. This selects the multi-row path below over the
            // two-level one.
            boolean multipleSubtotalLines = false;
            if (rowTotalList.size() > 2)
              multipleSubtotalLines = true;
            else if (rowTotalList.size() == 2 && rows1.size() > 2)
              multipleSubtotalLines = true;

            // Two-level case: two totals, two row items, or more row items with exactly two
            // non-measures and the measures on this axis. Each alternative applies only when the
            // multi-row path is not chosen.
            if (rowTotalList.size() == 2 && !multipleSubtotalLines ||
                (rows.size() > 2 && !multipleSubtotalLines && rows1.size() == 2 &&
                 role.equals(roleInMeasure)) ||
                rows.size() == 2 && !multipleSubtotalLines) {
              // Builds [&&SETn] as the union of rowLabel with one set cross-joined to one total,
              // then a HIERARCHIZE set under totalLabel that puts the union in hierarchy order,
              // and moves rowLabel there. With setCount 2, role ROW and SUBTOTAL, this gives SET
              // [&&SET2] AS 'UNION(...)' and then SET [&&SUBTOTROW&] AS 'HIERARCHIZE([&&SET2])'.
              if ((totalType.equals("SUBTOTAL") &&
                  !isFractionalTotalExpressionTurnOnTotalingRow) ||
                  (totalType.equals("ALLTOTAL") && roleInMeasure.equals(role) &&
                   rows1.size() == 1 && rows.size() == 2) ||
                   (isFractionalTotalExpressionTurnOnTotalingColumnSub && 
                    totalType.equals("ALLTOTAL"))) {
                StringBuffer subTotalLineWithTwo = new StringBuffer();
                subTotalLineWithTwo.append(newline);
                subTotalLineWithTwo.append("SET [&&SET");
                subTotalLineWithTwo.append(setCount);
                subTotalLineWithTwo.append("] AS");
                subTotalLineWithTwo.append(newline + newtab);
                subTotalLineWithTwo.append("'UNION(");
                subTotalLineWithTwo.append(rowLabel);
                subTotalLineWithTwo.append(", CROSSJOIN(");
                // Chooses the cross-join pair. For one total over two rows, or for the case with
                // the measures on this axis, it uses the first row item's set from resultItemMap
                // with the first total. Otherwise it uses the first total name with the second
                // total.
                if (rowTotalList.size() == 1 && rows.size() == 2) {
                  subTotalLineWithTwo.append((String)resultItemMap.get(rows.get(0)));
                  subTotalLineWithTwo.append(", {");
                  subTotalLineWithTwo.append((String)rowTotalList.get(0));
                } else if (rows.size() > 2 && !multipleSubtotalLines &&
                           rows1.size() == 2 && role.equals(roleInMeasure) && 
                          !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
                  subTotalLineWithTwo.append((String)resultItemMap.get(rows.get(0)));
                  subTotalLineWithTwo.append(", {");
                  subTotalLineWithTwo.append((String)rowTotalList.get(0));
                } else {
                  subTotalLineWithTwo.append((String)rowTotalNameList.get(0));
                  subTotalLineWithTwo.append(", {");
                  subTotalLineWithTwo.append((String)rowTotalList.get(1));
                }
                subTotalLineWithTwo.append("}))'");
                subTotalLineWithTwo.append(newline);
                subTotalLineWithTwo.append("SET ");
                subTotalLineWithTwo.append(totalLabel);
                subTotalLineWithTwo.append(" AS");
                subTotalLineWithTwo.append(newline + newtab);
                subTotalLineWithTwo.append("'HIERARCHIZE([&&SET");
                subTotalLineWithTwo.append(setCount);
                subTotalLineWithTwo.append("])'");
                setCount++;
                rowLabel = totalLabel;
                rowSelect.append(subTotalLineWithTwo.toString());
              } else if (totalType.equals("ALLTOTAL") && !processSubtotalsForFractional) {
                StringBuffer allTotalLineWithTwo = new StringBuffer();
                allTotalLineWithTwo.append(newline);
                allTotalLineWithTwo.append("MEMBER ");
                allTotalLineWithTwo.append((String)rowTotalList.get(0));
                allTotalLineWithTwo.append(" AS");
                allTotalLineWithTwo.append(newline + newtab);
                allTotalLineWithTwo.append("'AGGREGATE(");
                allTotalLineWithTwo.append(rowLabel);
                allTotalLineWithTwo.append(")'");
                if (!isFractionalTotalExpressionTurnOnTotalingRow) {
                  allTotalLineWithTwo.append(newline);
                  allTotalLineWithTwo.append("SET [&&TOTALED");
                  allTotalLineWithTwo.append((String)rowTotalLabelList.get(0));
                  allTotalLineWithTwo.append("&&] AS");
                  allTotalLineWithTwo.append(newline + newtab);
                  allTotalLineWithTwo.append("'{");
                  allTotalLineWithTwo.append((String)rowTotalNameList.get(0));
                  allTotalLineWithTwo.append(",");
                  allTotalLineWithTwo.append((String)rowTotalList.get(0));
                  allTotalLineWithTwo.append("}'");
                  if(!isFractionalTotalExpressionTurnOnTotalingColumnSub) { 
                    allTotalLineWithTwo.append(newline);
                    allTotalLineWithTwo.append("SET [&&SET");
                    allTotalLineWithTwo.append(setCount);
                    allTotalLineWithTwo.append("] AS");
                    allTotalLineWithTwo.append(newline + newtab);
                    allTotalLineWithTwo.append("'UNION(");
                    allTotalLineWithTwo.append(rowLabel);
                    allTotalLineWithTwo.append(", CROSSJOIN(");
                    allTotalLineWithTwo.append("[&&TOTALED");
                    allTotalLineWithTwo.append((String)rowTotalLabelList.get(0));
                    allTotalLineWithTwo.append("&&], {");
                    allTotalLineWithTwo.append((String)rowTotalList.get(1));
                    allTotalLineWithTwo.append("}))'");
                    allTotalLineWithTwo.append(newline);
                    allTotalLineWithTwo.append("SET ");
                    allTotalLineWithTwo.append(totalLabel);
                    allTotalLineWithTwo.append(" AS");
                    allTotalLineWithTwo.append(newline + newtab);
                    allTotalLineWithTwo.append("'HIERARCHIZE([&&SET");
                    allTotalLineWithTwo.append(setCount);
                    allTotalLineWithTwo.append("])'");
                    rowLabel = totalLabel;
                  }
                }
                // Incremented even when no [&&SETn] text was written, so set numbers may skip but
                // never repeat.
                setCount++;   
                if (!processSubtotalsForFractional)
                  rowSelect.append(allTotalLineWithTwo.toString());
              }
              // For two totals, createEmptyMDX defines two helper measures, and the FILTER keeps a
              // tuple unless every totaling measure is empty and the tuple lies on a total member.
              // By createEmptyMDX's iif, only that case makes the second measure -7777777777. The
              // FILTER names that measure through emptycountOld, so createEmptyMDX must run before
              // the FILTER text is built.
              if (numberOfMeasures > 0 && rowTotalList.size() == 2) {
                String empty =
                  createEmptyMDX(rowTotalCurrentMemberList,
                                 rowTotalList, measuresColumnTotalingList,
                                 totalType);
                if (empty.length() > 0 && 
                    !isFractionalTotalExpressionTurnOnTotalingRow && 
                    !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
                  rowSelect.append(empty);

                  StringBuffer emptied = new StringBuffer();
                  emptied.append(newline);
                  emptied.append("SET ");
                  String emptyLabel = "[&&EMPTIEDTOTALED" + _toLabelPart(role) + "&&]";
                  emptied.append(emptyLabel);
                  emptied.append(" AS");
                  emptied.append(newline +newtab);
                  emptied.append("'FILTER(");
                  emptied.append(rowLabel);
                  emptied.append(
                      ",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
                  emptied.append(emptycountOld);
                  emptied.append(
                      "] <> -7777777777)' ");
                  // The filtered set replaces rowLabel, so the measure merge below wraps it.
                  rowLabel = emptyLabel;
                  rowSelect.append(emptied);
                }
              }
              // Runs on this path after the optional FILTER, so the measure merge wraps the last
              // set built.
              String mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling, isMeasureAtTop, role);
              if (mergerMeasures.length() > 0)
                rowSelect.append(mergerMeasures);

            } else if (multipleSubtotalLines && !isFractionalTotalExpressionTurnOnTotalingRow) {
              // subTotalLabelsList2 collects the [&S] member names. labelSubtotalApply ends up
              // holding the last union set's name and labelGrandTotalApply the grand-total set's
              // name, and the final HIERARCHIZE line uses both.
              List subTotalLabelsList2 = new java.util.ArrayList();
              StringBuffer labelSubtotalApply = new StringBuffer();
              StringBuffer labelGrandTotalApply = new StringBuffer();
              if (totalType.equals("SUBTOTAL") ||
                  totalType.equals("ALLTOTAL")) {

                StringBuffer subTotalLineWithMoreTwo = new StringBuffer();

                // Defines an [&S] member for each total from the last one down, stopping above
                // index 1 for ALLTOTAL and above index 0 for SUBTOTAL; totals at or below that
                // index get none.
                int ctR1 = rowTotalList.size() - 1;
                int endIt = 1;

                if (totalType.equals("SUBTOTAL"))
                  endIt = 0;
                for (; ctR1 > endIt; ctR1--) {
                  subTotalLineWithMoreTwo.append(newline);
                  subTotalLineWithMoreTwo.append("MEMBER ");
                  String label = (String)rowTotalList.get(ctR1);
                  // Drops the last dot-separated segment and names the member [&S] under the rest,
                  // so [Geo].[All].[T1] gives [Geo].[All].[&S]. Every label must contain a dot;
                  // otherwise lastIndexOf returns -1 and substring throws.
                  String modLabel =
                    label.substring(0, label.lastIndexOf("."));
                  subTotalLineWithMoreTwo.append(modLabel);
                  subTotalLineWithMoreTwo.append(".[&S] AS");
                  subTotalLineWithMoreTwo.append(newline + newtab);
                  subTotalLineWithMoreTwo.append("'AGGREGATE(INTERSECT(");

                  StringBuffer temp = new StringBuffer();
                  temp.append(modLabel);
                  temp.append(".[&S]");
                  subTotalLabelsList2.add(temp.toString());

                  subTotalLineWithMoreTwo.append(rowLabel);

                  subTotalLineWithMoreTwo.append(", ");
                  int paren1 = 0;
                  // Each [&S] member aggregates rowLabel intersected with the first current member
                  // crossed with the names of all levels from startOfTotals on. That chain does
                  // not depend on ctR1, so only the member's name changes between iterations.
                  subTotalLineWithMoreTwo.append("CROSSJOIN(");
                  subTotalLineWithMoreTwo.append("{");
                  subTotalLineWithMoreTwo.append((String)currentMemberList.get(0));
                  subTotalLineWithMoreTwo.append(".currentmember}, ");
                  paren1++;

                  int end = rowTotalLabelList.size();

                  int startOfTotals = 0;
                  // ALLTOTAL starts the name chain at the second level.
                  if (totalType.equals("ALLTOTAL"))
                    startOfTotals = 1;

                  for (; startOfTotals < end; startOfTotals++) {
                    if (startOfTotals + 1 < end) {
                      subTotalLineWithMoreTwo.append("CROSSJOIN(");
                      paren1++;
                    }
                    subTotalLineWithMoreTwo.append((String)rowTotalNameList.get(startOfTotals));
                    if (startOfTotals + 1 < end)
                      subTotalLineWithMoreTwo.append(",");
                  }

                  StringBuffer closeParentheses1 = new StringBuffer();
                  for (int i = 0; i < paren1; i++)
                    closeParentheses1.append(")");
                  subTotalLineWithMoreTwo.append(closeParentheses1.toString());
                  // Closes this &S member's INTERSECT and AGGREGATE.
                  subTotalLineWithMoreTwo.append("))'");
                }

                if (subTotalLineWithMoreTwo.length() > 0) {
                  rowSelect.append(subTotalLineWithMoreTwo);
                }
                // Chains one union set per recorded subtotal member. [ROWSubTotal1] unions
                // rowLabel, and each later [ROWSubTotalk] unions the previous set, each time with
                // the first row item's set cross-joined to a nested CROSSJOIN of level names and
                // member names.
                if (subTotalLabelsList.size() > 0 && !isFractionalTotalExpressionTurnOnTotalingRow) {
                  StringBuffer subTotalLineWithMoreTwoJoin =
                    new StringBuffer();
                  int endHold = subTotalLabelsList.size();
                  int paren3 = 0;
                  int countOfUnions = 0;
                  // Holds only the opening bracket; the number and the closing bracket are
                  // appended per set, e.g. [ROWSubTotal1] for role ROW.
                  String labelSubtotal =
                    "[" + _toLabelPart(role) + "SubTotal";
                  while (countOfUnions < endHold) {
                    countOfUnions++;
                    subTotalLineWithMoreTwoJoin.append(newline);
                    subTotalLineWithMoreTwoJoin.append("SET ");
                    subTotalLineWithMoreTwoJoin.append(labelSubtotal);
                    subTotalLineWithMoreTwoJoin.append(countOfUnions);

                    // Overwritten on every pass, so after the loop it names the last union set,
                    // which already contains all the earlier ones.
                    labelSubtotalApply.delete(0, labelSubtotalApply.length());
                    labelSubtotalApply.append(labelSubtotal);
                    labelSubtotalApply.append(countOfUnions);
                    labelSubtotalApply.append("]");
                    subTotalLineWithMoreTwoJoin.append("] AS");
                    subTotalLineWithMoreTwoJoin.append(newline + newtab);
                    subTotalLineWithMoreTwoJoin.append("'UNION(");
                    if (countOfUnions == 1) {
                      subTotalLineWithMoreTwoJoin.append(rowLabel);
                      subTotalLineWithMoreTwoJoin.append(", ");
                    } else {
                      subTotalLineWithMoreTwoJoin.append(labelSubtotal);
                      subTotalLineWithMoreTwoJoin.append(countOfUnions -
                                                         1);
                      subTotalLineWithMoreTwoJoin.append("], ");
                    }
                    subTotalLineWithMoreTwoJoin.append("CROSSJOIN(");
                    subTotalLineWithMoreTwoJoin.append((String)resultItemMap.get(rows.get(0)));
                    subTotalLineWithMoreTwoJoin.append(", ");
                    // Counts the CROSSJOIN opened for the first row item. The inner loop adds one
                    // for each non-last element, and all of them are closed together afterwards.
                    paren3++;
                    int ctt3 = subTotalLabelsList.size() - 1;
                    int countOfTotals = 0;
                    int countOfBlankUnion = countOfTotals;
                    while (countOfTotals < subTotalLabelsList.size()) {
                      if (countOfTotals < ctt3) {
                        subTotalLineWithMoreTwoJoin.append("CROSSJOIN(");
                        paren3++;
                      }
                      // In the first union, position 0 is the first level name (the second for
                      // ALLTOTAL) and later positions are the recorded members shifted back by
                      // one. In later unions, position 0 is the second recorded member and later
                      // positions are the [&S] members shifted back by one.
                      if (countOfUnions == 1) {
                        if (countOfTotals == 0) {
                          if (totalType.equals("SUBTOTAL"))
                            subTotalLineWithMoreTwoJoin.append((String)rowTotalNameList.get(countOfTotals));
                          else
                            subTotalLineWithMoreTwoJoin.append((String)rowTotalNameList.get(countOfTotals +
                                                                                            1));
                        
                        } else {
                          subTotalLineWithMoreTwoJoin.append((String)subTotalLabelsList.get(countOfTotals -
                                                                                            1));
                        }
                        if (countOfTotals < ctt3)
                          subTotalLineWithMoreTwoJoin.append(",");
                      
                      } else {
                        if (countOfTotals == 0)
                          subTotalLineWithMoreTwoJoin.append((String)subTotalLabelsList.get(countOfTotals +
                                                                                            1));
                        else
                          subTotalLineWithMoreTwoJoin.append((String)subTotalLabelsList2.get(countOfBlankUnion));

                        if (countOfTotals < ctt3)
                          subTotalLineWithMoreTwoJoin.append(",");
                      }
                      countOfTotals++;
                      countOfBlankUnion = countOfTotals;
                      countOfBlankUnion--;
                    }
                    StringBuffer closeParentheses33 = new StringBuffer();
                    for (int i = 0; i < paren3; i++)
                      closeParentheses33.append(")");
                    paren3 = 0;
                    subTotalLineWithMoreTwoJoin.append(closeParentheses33.toString());
                    // Closes UNION and the quoted definition. paren3 was reset just above, so each
                    // set counts only its own closers.
                    subTotalLineWithMoreTwoJoin.append(")'");
                  }
                  rowSelect.append(subTotalLineWithMoreTwoJoin.toString());
                }

                // ALL totals add one grand-total member per entry of rowMDXGrandALLMembersList,
                // each finished with rowLabel and )'. They then define [ROWGRANDTOTAL] as the
                // nested cross-join of the grand all-member names, e.g.
                // CROSSJOIN(G1,CROSSJOIN(G2,G3)); a single name stands alone.
                if (totalType.equals("ALLTOTAL") || isFractionalTotalExpressionTurnOnTotalingRow) {
                  StringBuffer grandTotal = new StringBuffer();
                  Iterator iTR = rowMDXGrandALLMembersList.iterator();
                  int ctt = 0;
                  while (iTR.hasNext()) {
                    grandTotal.append(iTR.next());
                    grandTotal.append(rowLabel);
                    grandTotal.append(")' ");
                    ctt++;
                  }

                  rowSelect.append(grandTotal.toString());

                  Iterator iRG = rowGrandALLMemberNameList.iterator();
                  StringBuffer grandTotalMembers = new StringBuffer();
                  grandTotalMembers.append(newline);
                  grandTotalMembers.append("SET ");
                  labelGrandTotalApply.append("[" + _toLabelPart(role) + "GRANDTOTAL]");
                  grandTotalMembers.append(labelGrandTotalApply.toString());
                  grandTotalMembers.append(" AS");
                  grandTotalMembers.append(newline + newtab);
                  grandTotalMembers.append("'");
                  int paren4 = 0;
                  while (iRG.hasNext()) {
                    String grandAllMemberLabel = (String)iRG.next();
                    if (iRG.hasNext()) {
                      grandTotalMembers.append("CROSSJOIN(");
                      paren4++;
                    }
                    grandTotalMembers.append(grandAllMemberLabel);
                    if (iRG.hasNext())
                      grandTotalMembers.append(",");
                  }
                  StringBuffer closeParentheses1 = new StringBuffer();
                  for (int i = 0; i < paren4; i++)
                    closeParentheses1.append(")");
                  grandTotalMembers.append(closeParentheses1.toString());
                  grandTotalMembers.append("' ");
                  rowSelect.append(grandTotalMembers.toString());
                }
              }

              StringBuffer allTotalFinalLine = new StringBuffer();
              // Final total set. For ALLTOTAL it is the hierarchized union of the last subtotal
              // union set and the grand-total set; for SUBTOTAL it is the hierarchized last union
              // set alone.
              if (totalType.equals("ALLTOTAL") &&
                      !isFractionalTotalExpressionTurnOnTotalingRow &&
                      !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
                allTotalFinalLine.append(newline);
                allTotalFinalLine.append("SET ");
                allTotalFinalLine.append(totalLabel);
                allTotalFinalLine.append(" AS");
                allTotalFinalLine.append(newline + newtab);
                allTotalFinalLine.append("'HIERARCHIZE(UNION(");
                allTotalFinalLine.append(labelSubtotalApply.toString());
                allTotalFinalLine.append(",");
                allTotalFinalLine.append(labelGrandTotalApply);
                allTotalFinalLine.append("))'");
              } else if (totalType.equals("SUBTOTAL") && !isFractionalTotalExpressionTurnOnTotalingRow) {
                allTotalFinalLine.append(newline);
                allTotalFinalLine.append("SET ");
                allTotalFinalLine.append(totalLabel);
                allTotalFinalLine.append(" AS");
                allTotalFinalLine.append(newline + newtab);
                allTotalFinalLine.append("'HIERARCHIZE(");
                allTotalFinalLine.append(labelSubtotalApply.toString());
                allTotalFinalLine.append(")'");
              }

              rowSelect.append(allTotalFinalLine.toString());
              // rowLabel moves to the final total set even when no final line was written, so the
              // filter, the merge and getTotalSETLabel all refer to totalLabel.
              rowLabel = totalLabel;
              // Same empty-subtotal filter as in the two-level path, but applied for any number of
              // totals.
              if (numberOfMeasures > 0) {
                String empty =
                  createEmptyMDX(rowTotalCurrentMemberList,
                                 rowTotalList, measuresColumnTotalingList,
                                 totalType);
                if (empty.length() > 0 && !isFractionalTotalExpressionTurnOnTotalingRow && 
                   !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
                  rowSelect.append(empty);

                  StringBuffer emptied = new StringBuffer();
                  emptied.append(newline);
                  emptied.append("SET ");
                  String emptyLabel = "[&&EMPTIEDTOTALED" + _toLabelPart(role) + "&&]";
                  emptied.append(emptyLabel);
                  emptied.append(" AS");
                  emptied.append(newline +newtab);
                  emptied.append("'FILTER(");
                  emptied.append(rowLabel);
                  emptied.append(
                      ",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
                  emptied.append(emptycountOld);
                  emptied.append(
                      "] <> -7777777777)' ");
                  rowLabel = emptyLabel;
                  rowSelect.append(emptied);
                }
              }
              String mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling, isMeasureAtTop, role);
              if (mergerMeasures.length() > 0)
                rowSelect.append(mergerMeasures);
            } else if (totalType.equals("ALLTOTAL") &&
                       isFractionalTotalExpressionTurnOnTotalingRow && roleInMeasure.equals(role) &&
                       (role.equals(Role.ROW) || role.equals(Role.COLUMN)) && 
                       rows.size() > 2 && rowTotalList.size() > 2) {
              // Covers fractional ALL totals on a row or column axis that holds the measures, with
              // more than two rows and more than two totals. No subtotal sets are written;
              // rowLabel is reset to the caller's set, and only the measure merge follows the
              // member definitions appended earlier.
              rowLabel = rowLabel1;
              String mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling, isMeasureAtTop, role);              
              if (mergerMeasures.length() > 0)
                rowSelect.append(mergerMeasures);
            }
          }
        }

        return rowSelect.toString();
      }
    }

    // Closing path. It is reached when the branch above was not taken (one row item, not
    // calculated and not measures-only, with SUBTOTAL, ALLTOTAL or fractional row totals) or for
    // the excluded single ALL total. It finishes the first select member over rowLabel, unions
    // rowLabel with the first total, may cross that union with the first row item, and then merges
    // it with the measures.
    if (totalType.equalsIgnoreCase("SUBTOTAL")) {
      totalLabel = "[&&SUBTOT" + _toLabelPart(role) + "&]";
    } else if (totalType.equalsIgnoreCase("ALLTOTAL")) {
      totalLabel = "[&&ALLTOT" + _toLabelPart(role) + "&]";
    }

    // For role ROW this is [&&MERGETOTALMEASUREROW&]. At the end it becomes both totalLabel and
    // rowLabel.
    String mergerLabel = "[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&]";

    StringBuffer subTotal = new StringBuffer();

    // The first select string is an open definition, finished here with rowLabel and )'.
    subTotal.append((String)rowTotalSelectList.get(0));
    subTotal.append(rowLabel);
    subTotal.append(")' ");
    String test1 = measureInColumnTotaling.toString();
    StringBuffer rS = new StringBuffer();
    rS.append("{");
    rS.append((String)resultItemMap.get(rows.get(0)));
    rS.append("}");
    // When the measure set text equals the braced first row item, ignoring case, the measures are
    // that row item and count as on top. That also rules out the MERGETOP set below.
    if (test1.equalsIgnoreCase(
        rS.toString()))
      measureAtTop = true;

    subTotal.append(newline);
    subTotal.append("SET ");
    subTotal.append(totalLabel);
    subTotal.append(" AS");
    subTotal.append(newline + newtab);
    subTotal.append("'UNION(");
    subTotal.append(rowLabel);
    subTotal.append(",");
    subTotal.append((String)rowTotalList.get(0));
    subTotal.append(")' ");
    // Same direction as stored in sortType. Only a sorted axis that holds the measures sets
    // applyMergedMeasure.
    BusinessQueryActionType sortDirect =
      dataSelection.getSortDirection(role);
    if (!sortDirect.equals(BusinessQueryActionType.SORT_NONE) &&
        roleInMeasure.equals(role)) 
        applyMergedMeasure = true;

    // Subtotals whose measures are not on top get [&&MERGETOP<role>&], the first row item's set
    // crossed with the union, and totalLabel moves to it.
    if (totalType.equalsIgnoreCase("SUBTOTAL") && !measureAtTop) {
      subTotal.append(newline);
      subTotal.append("SET ");
      String mergeWithFirst = "[&&MERGETOP" + _toLabelPart(role) + "&]";
      subTotal.append(mergeWithFirst);
      subTotal.append(" AS");
      subTotal.append(newline +newtab);
      subTotal.append("'CROSSJOIN(");
      subTotal.append(rS.toString());
      subTotal.append(",");
      subTotal.append(totalLabel);
      subTotal.append(")'");
      totalLabel = mergeWithFirst;
    }

    subTotal.append(newline);
    subTotal.append("SET ");
    subTotal.append(mergerLabel);
    subTotal.append(" AS");
    subTotal.append(newline +newtab);
    subTotal.append("'");
    // Always true here, because a null roleInMeasure was replaced by HIDDEN on entry. With the
    // measures on this axis, the merge set crosses the measure set with the total set, measures
    // first when on top, and fractional row totals use rowLabel in place of the total set. On
    // other axes the merge set simply names rowLabel or the total set.
    if (roleInMeasure != null) {
      if (roleInMeasure.equals(role) && !isFractionalTotalExpressionTurnOnTotalingRow) {
        if (measureAtTop) {
          subTotal.append("CROSSJOIN(");
          subTotal.append(test1);
          subTotal.append(",");
          subTotal.append(totalLabel);
          subTotal.append(")");
        } else {
          subTotal.append("CROSSJOIN(");
          subTotal.append(totalLabel);
          subTotal.append(",");
          subTotal.append(test1);
          subTotal.append(")");
        }
      } else {
        if (roleInMeasure.equals(role) && isFractionalTotalExpressionTurnOnTotalingRow) {
          if (measureAtTop) {
            subTotal.append("CROSSJOIN(");
            subTotal.append(test1);
            subTotal.append(",");
            subTotal.append(rowLabel);
            subTotal.append(")");
          } else {
            subTotal.append("CROSSJOIN(");
            subTotal.append(rowLabel);
            subTotal.append(",");
            subTotal.append(test1);
            subTotal.append(")");
          }
        } else {
          if (isFractionalTotalExpressionTurnOnTotalingRow) 
            subTotal.append(rowLabel);
          else
            subTotal.append(totalLabel);
        } 
      }
      subTotal.append("'");
      totalLabel = mergerLabel;
      rowLabel = totalLabel;
    }

    rowSelect.append(subTotal.toString());

    return rowSelect.toString();
  }

  /**
   * Merges the axis set in rowLabel with the measure set and moves rowLabel to
   * {[&&MERGETOTALMEASURE<role>&&]}. Unsorted axes get the CROSSJOIN directly, ordered by
   * isMeasureAtTop, or nothing when the measure text is empty. Sorted axes always get a plain
   * alias set here, and the CROSSJOIN against the role's sorted set goes into applyTotalSort
   * instead.
   */
  protected String mergeMeasureWithColumn(StringBuffer measureInColumnTotaling, boolean isMeasureAtTop, Role role) {

    StringBuffer mergerMeasures = new StringBuffer();
    
    if (sortType.equals(BusinessQueryActionType.SORT_NONE)) {
      if (measureInColumnTotaling.length() > 0) {
        mergerMeasures.append(newline);
        mergerMeasures.append("SET [&&MERGETOTALMEASURE");
        mergerMeasures.append(_toLabelPart(role));
        mergerMeasures.append("&&] AS");
        mergerMeasures.append(newline +newtab);
        mergerMeasures.append("'CROSSJOIN(");

        if (isMeasureAtTop) {
          mergerMeasures.append(measureInColumnTotaling.toString());
          mergerMeasures.append(",");
          mergerMeasures.append(rowLabel);
        } else {
          mergerMeasures.append(rowLabel);
          mergerMeasures.append(",");
          mergerMeasures.append(measureInColumnTotaling.toString());
        }

        mergerMeasures.append(")'");
        // rowLabel moves only here, where something was emitted; an empty measure set leaves it
        // unchanged and returns an empty string.
        rowLabel =
            "{[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&&]}";
      }
    } else {
      mergerMeasures.append(newline);
      mergerMeasures.append("SET [&&MERGETOTALMEASURE");
      mergerMeasures.append(_toLabelPart(role));
      mergerMeasures.append("&&] AS");
      mergerMeasures.append(newline +newtab);
      mergerMeasures.append(
          "'");
      mergerMeasures.append(rowLabel);
      mergerMeasures.append("'");
      rowLabel =
          "{[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&&]}";
      if (measureInColumnTotaling.length() > 0) {
        applyTotalSort.append(newline);
        applyTotalSort.append("SET [&&SORTEDMERGETOTALMEASURE");
        applyTotalSort.append(
            _toLabelPart(role));
        applyTotalSort.append("&&] AS");
        applyTotalSort.append(newline +newtab);
        applyTotalSort.append(
            "'CROSSJOIN(");

        if (isMeasureAtTop) {
          applyTotalSort.append(measureInColumnTotaling.toString());
          // COLUMN uses [&&SORTEDCOL&], and every other role, not only ROW, uses [&&SORTEDROW&].
          // No method in this class defines these two sets.
          if (role.equals(Role.COLUMN))
            applyTotalSort.append(
                ",[&&SORTEDCOL&])'");
          else
            applyTotalSort.append(
                ",[&&SORTEDROW&])'");
        } else {
          if (role.equals(Role.COLUMN))
            applyTotalSort.append(
                " [&&SORTEDCOL&],");
          else
            applyTotalSort.append(
                " [&&SORTEDROW&],");
          applyTotalSort.append(measureInColumnTotaling.toString());
          applyTotalSort.append(")'");
        }
      }
    }
    
    return mergerMeasures.toString();
  }    

  /**
   * Everything mergeMeasureWithColumn has added for sorted axes on this instance, in call order.
   * It is empty when no sorted merge had a measure set.
   */
  public String getAppliedTotalSort() {
    return applyTotalSort.toString();
  }

  /**
   * Defines two helper measures and returns their text. The first nests one iif per current-member
   * hierarchy and yields -99999999999 when a hierarchy's current member IS the total at the same
   * index of rowTotalList, else 0; SUBTOTAL skips the first hierarchy. The second yields
   * -7777777777 when every totaling measure is empty and the first measure equals -99999999999,
   * else 0.
   */
  protected String createEmptyMDX(List rowTotalCurrentMemberList,
                                  List rowTotalList, 
                                  List measuresTotalingList, 
                                  String totalType) {
    StringBuffer empty1 = new StringBuffer();
      empty1.append(newline);
      empty1.append("MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
      empty1.append(emptycount1);
      empty1.append("] AS");
      empty1.append(newline +newtab);
      empty1.append("'");

    Iterator i1 = rowTotalCurrentMemberList.iterator();
    int ct = 0;
    int paren = 0;
    // Example for ALLTOTAL with hierarchies H0, H1 and totals T0, T1: iif(H0.CURRENTMEMBER IS T0,
    // -99999999999,iif(H1.CURRENTMEMBER IS T1, -99999999999,0)). For SUBTOTAL only the H1 test
    // remains. rowTotalList is indexed by the same position, so it must be at least as long as the
    // hierarchy list.
    while (i1.hasNext()) {
      String it = (String)i1.next();
      if (totalType.equals("SUBTOTAL") && ct == 0) {
        ct++;
        continue;
      }
      empty1.append("iif(");
      empty1.append(it);
      empty1.append(".CURRENTMEMBER IS ");
      empty1.append((String)rowTotalList.get(ct));
      ct++;
      paren++;
      empty1.append(", -99999999999");
      if (i1.hasNext())
        empty1.append(",");
    }
    empty1.append(",0");
    StringBuffer closeParentheses1 = new StringBuffer();
    for (int i = 0; i < paren; i++)
      closeParentheses1.append(")");
    empty1.append(closeParentheses1.toString());
    empty1.append("'");

    empty1.append(newline);
    empty1.append("MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
    empty1.append(emptycount2);
    empty1.append("] AS");
    empty1.append(newline +newtab);
    empty1.append("'iif(");

    // Each measure adds ' isempty(m) and', so the last and joins the test on the first member. An
    // empty list leaves only that test.
    Iterator i2 = measuresTotalingList.iterator();

    while (i2.hasNext()) {
      empty1.append(" isempty(");
      empty1.append((String)i2.next());
      empty1.append(") and");
    }

    empty1.append(
        " [measures].[@stripEmptySubtotal");
    empty1.append(emptycount1);
    empty1.append(
        "] = -99999999999, -7777777777,0)' ");
    // Records the second member's number for the FILTER in generateTotalingMDX, then moves both
    // counters by two so the next call uses fresh names: the first call uses 1 and 2, the next 3
    // and 4.
    emptycountOld = emptycount2;
    emptycount1++;
    emptycount1++;
    emptycount2++;
    emptycount2++;
    return empty1.toString();
  }

  /**
   * Finishes each open definition in rowTotalSelectList with the rowLabel argument and )'.
   * Fractional row totals return just these. Otherwise a SET under totalLabel is added whose body
   * is generateUNIONMDX of rowLabel with the grand-total dimension members, e.g. SET
   * [&&GRANDTOTROW&] AS 'UNION(rowLabel, {G})'. The rowLabel parameter shadows the field.
   */
  protected String setGrandTotalingLine(List rowTotalList, String rowLabel, String totalLabel,
                                      List rowTotalSelectList, 
                                      List grandTotalDimensionRowList, 
                                      List rows,
                                      List grandNameDimensionList, 
                                      boolean isFractionalTotalExpressionTurnOnTotalingRow,
                                      boolean nonEmptyTotal) {

    StringBuffer grandTotal = new StringBuffer();
    Iterator iTR = rowTotalSelectList.iterator();
    int ctt = 0;
    while (iTR.hasNext()) {
      grandTotal.append(iTR.next());
      grandTotal.append(rowLabel);
      grandTotal.append(")' ");
      ctt++;
    }
    if (isFractionalTotalExpressionTurnOnTotalingRow) {
      return grandTotal.toString();        
    } else {
      grandTotal.append(newline);
      grandTotal.append("SET ");
      grandTotal.append(totalLabel);
      grandTotal.append(" AS");
      grandTotal.append(newline +newtab);
      grandTotal.append("'");
      String _tempTotalMDX =
        generateUNIONMDX(rowTotalList,
                         rowLabel,
                         grandTotalDimensionRowList, rows,
                         grandNameDimensionList, nonEmptyTotal);
      grandTotal.append(_tempTotalMDX);
    
      grandTotal.append("'");
      return grandTotal.toString();
    }
  }

  /**
   * Returns <all-member name>.[grandTotalLabelAllTotals], the name generateWITHGrandALLMDXMember
   * defines. Both methods apply and store the same &T default, so the names agree in either call
   * order.
   */
  public String getTotalGrandForALLTotalMember() {
    if(totalingType == "TOTAL_NONE") return null;

    ExpressionInterface expression = dataItem.getExpression();
    if (!(expression instanceof Hierarchy) && 
      !(expression instanceof com.ralnoro.iquery.metadata.physical.Level) && 
      !(expression instanceof Dimension)  ) {
      if (!isAnAllowedCalculatedExpression(expression)) {
        return null;
      }
    }

    String hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers =
        BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);

    } catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer calculatedTotalMember = new StringBuffer();

    calculatedTotalMember.append(hierarchyNameAllMembers);
    calculatedTotalMember.append(".[");
    if (grandTotalLabelAllTotals.equalsIgnoreCase(" ")) {
      grandTotalLabelAllTotals = "&T";
    }
    calculatedTotalMember.append(grandTotalLabelAllTotals);
    calculatedTotalMember.append("]");

    return calculatedTotalMember.toString();
  }

  /**
   * Emits a member named ".[&&FRACTIONAL$<label>]" that aggregates labelForDataItemInSet, and
   * stores that name in totalingDefinition2. Callers read it back through
   * getTotalingFractionalDefinition.
   */
  public String generateWITHMDXFractionalMember() {
    if(totalingType == "TOTAL_NONE") return null;

    // Same type check, all-member lookup and null results as generateWITHMDXMember.
    ExpressionInterface expression = dataItem.getExpression();
    if (!(expression instanceof Hierarchy) && 
      !(expression instanceof com.ralnoro.iquery.metadata.physical.Level) && 
      !(expression instanceof Dimension)  ) {
      if (!isAnAllowedCalculatedExpression(expression)) {
        return null;
      }
    }

    String hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers =
        BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);

    } catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(
          IQDataServicesResourceBundle.getStringResource(
            "MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    // Both buffers receive the same name pieces, so totalingDefinition2 matches the member defined
    // in the returned text. The text only adds the newline, MEMBER and the AGGREGATE body.
    StringBuffer MDXExpression = new StringBuffer();
    StringBuffer calculatedTotalMember = new StringBuffer();

    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(hierarchyNameAllMembers);
    calculatedTotalMember.append(hierarchyNameAllMembers);
    MDXExpression.append(".[&&FRACTIONAL$");

    calculatedTotalMember.append(".[&&FRACTIONAL$");
    MDXExpression.append(defaultTotalLabel);
    calculatedTotalMember.append(defaultTotalLabel);
    MDXExpression.append("]");
    calculatedTotalMember.append("]");

    totalingDefinition2 = calculatedTotalMember.toString();

    MDXExpression.append(" AS");
    MDXExpression.append(newline +newtab);
    MDXExpression.append("'AGGREGATE");
    MDXExpression.append("(");
    MDXExpression.append(labelForDataItemInSet);
    MDXExpression.append(")' ");

    return MDXExpression.toString();
  }
  
  /**
   * Turns a role into the word used inside generated set names, such as ROW in [&&SUBTOTROW&].
   * Roles are matched by identity. An unknown role falls back to its toString with a warning, and
   * null gives an empty string, which produces names like [&&SUBTOT&].
   */
  private String _toLabelPart(Role role) {
    String labelPart = "";
    if (role == Role.BACKGROUND) {
      labelPart = "BACKGROUND";
    } else if (role == Role.COLUMN) {
      labelPart = "COLUMN";
    } else if (role == Role.HIDDEN) {
      labelPart = "HIDDEN";
    } else if (role == Role.PAGE) {
      labelPart = "PAGE";
    } else if (role == Role.ROW) {
      labelPart = "ROW";
    } else if (role != null) {
      labelPart = role.toString();
      if (_logger.isEnabledFor(Level.WARN)) {
        _logger.warn("Unknown Role = " + role.toString());
      }
    }
    return labelPart;
  }

}
