package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.storage.olap.TupleElementType;

import org.apache.log4j.Logger;

/**
 * ROLAPNamesUtil contains methods for generating unique names for
 * use in the ROLAPResultSetMetadata
 *
 *
 */
public final class ROLAPNamesUtil {

  /**
   * All names built here wrap each part in square brackets and join the parts with a dot, so a
   * column COL yields hierarchy H_COL and all member [H_COL].[All H_COL].
   */
  static final Logger _logger = Logger.getLogger(ROLAPNamesUtil.class);
  static final char PREFIX_BRACE = '[';
  static final char SUFFIX_BRACE = ']';
  static final String UNIQUE_NAME_DELIM = ".";
  static final String AGGREGATE_TUPLE_NAME_PREFIX = "";
  static final String PREFIX_AMP = "&";
  /**
   * Total and subtotal members get these ampersand prefixes, and escapeAmp puts a space in front
   * of any node name that itself starts with an ampersand, so a plain member can never share a
   * name with a total.
   */
  static final String SUBTOTAL_TUPLE_NAME_PREFIX = PREFIX_AMP + "S";
  static final String TOTAL_TUPLE_NAME_PREFIX = PREFIX_AMP + "T";
  static final String HIERARCHY_PREFIX = "H_";
  static final String DIMENSION_PREFIX = "D_";
  static final String MEASURES_LEVEL_NAME = "MeasuresLevel";
  static final String MEASURES_DIM_NAME = "Measures";
  static final String MEASURES_HIER_NAME = "Measures";
  static final String ALL_LEVEL_LABEL_PREFIX = "All ";
  static final String ALL_LEVEL_PREFIX = "All L_";
  static final String MEMBER_LEVEL_LABEL_PREFIX = "";
  static final String MEMBER_LEVEL_PREFIX = "All H_";
  static final String ALL_MEMBER_LABEL_PREFIX = "";
  static final String ALL_MEMBER_PREFIX = "All H_";

  /**
   * Returns the tuple's uniqueName
   * @param isGrouped True if hierarchy is grouped
   * @param namedNode the tuple member
   * @param allMemberUniqueName uniqueName of the HierarchyAllMember or root member if hier is grouped
   * @param tupleName name of the tuple
   * @return tuple uniqueName
   */
  static String getTupleUniqueName(
    boolean isGrouped, NamedNode namedNode, String allMemberUniqueName, String tupleName) {
    // Same as the member uniqueName; a tuple element is named exactly like its member.
    return
      getMemberUniqueName(isGrouped, namedNode, allMemberUniqueName, tupleName);
  }

  /**
   * Returns the tuple name of the specified tuple NamedNode
   * @param namedNode the tuple member
   * @return the tuple name
   */
  static String getTupleName(NamedNode namedNode) {
    return getMemberName(namedNode);
  }

  /**
   * For a grouped hierarchy the path runs through every ancestor of the node below the root, so
   * the same name under two parents stays unique; otherwise the name sits directly under the all
   * member.
   */
  static String getMemberUniqueName(
    boolean isGrouped, NamedNode node, String allMemberUniqueName, String name) {
    String tupleUniqueName;
    if( isGrouped ) {
      // Null when the node has no parent, and the overload below then places the name straight
      // under the all member.
      NamedNode parentNode = node.getParent();
      tupleUniqueName =  getMemberUniqueName(allMemberUniqueName, parentNode, name);
    } else {
      tupleUniqueName = getMemberUniqueName(allMemberUniqueName, name);
    }
    return tupleUniqueName;
  }

  /**
   * Constructs a Dimension name for a specified column name
   * @param columnName the name of the column
   * @return the dimension name
   */
  public static String getDimensionName(String columnName) {
    // Prefixes differ per object kind, so COL gives dimension D_COL but hierarchy H_COL, keeping
    // the two from clashing.
    return DIMENSION_PREFIX + columnName;
  }

  /**
   * Constructs a Dimension uniqueName for a specified dimension name
   * @param dimensionName the name of the dimension
   * @return the dimension uniqueName
   */
  static String getDimensionUniqueName(String dimensionName) {
    return formatUniqueName(dimensionName);
  }

  /**
   * Constructs a Hierarchy name for a specified column name
   * @param columnName the name of the column
   * @return the hierarchy name
   */
  static String getHierarchyName(String columnName) {
    return HIERARCHY_PREFIX + columnName;
  }

  static String getHierarchyUniqueName(String dimensionName, String hierarchyName) {
    return formatUniqueName(dimensionName, hierarchyName);
  }

  static String getAllLevelName(String columnName) {
    return ALL_LEVEL_PREFIX + columnName;
  }

  static String getAllLevelUniqueName(String hierarchyName, String levelName) {
    return formatUniqueName(hierarchyName, levelName);
  }

  static String getAllMemberName(String columnName) {
    return ALL_MEMBER_PREFIX + columnName;
  }

  /**
   * Returns the uniqueName of the all member of the hierarchy built for the specified column
   * @param rsid the column name
   * @return the all member uniqueName
   */
  public static String getAllMemberUniqueName(String rsid) {
    // For rsid COL: hierarchy H_COL, member All H_COL, giving [H_COL].[All H_COL].
    String hierarchyName = getHierarchyName(rsid);
    String allMemberName = getAllMemberName(rsid);
    return getMemberUniqueName(hierarchyName, allMemberName);
  }

  static String getMemberLevelName(String columnName) {
    return MEMBER_LEVEL_PREFIX + columnName;
  }

  static String getMemberLevelUniqueName(String hierarchyName, String levelName) {
    return formatUniqueName(hierarchyName, levelName);
  }

  static String getMeasuresLevelUniqueName(String hierarchyName, String levelName) {
    return formatUniqueName(hierarchyName, levelName);
  }

  static String getMeasureUniqueName(String memberParent, String memberName) {
    return formatUniqueName(memberParent, memberName);
  }

  static String getTupleLabel(NamedNode namedNode) {
    return namedNode.getLabel();
  }
  /**
   * A TOTAL node named X becomes &TX, and a plain node named &X becomes " &X", so the two forms
   * stay distinct.
   */
  static String getMemberName(NamedNode namedNode) {
    TupleElementType type = namedNode.getType();
    String nodeName = namedNode.getName();
    String totalNamePrefix = getTotalNamePrefix(type);
    // The ampersand check runs on the raw node name, before the total prefix is added, so a
    // total's own prefix is never escaped.
    String memberName = totalNamePrefix + escapeAmp(nodeName);
    return memberName;
  }

  /**
   * construct a MemberUniqueName
   * @param memberParent the uniqueName of the parent
   * @param memberName the member name
   * @return the member uniqueName
   */
  static String getMemberUniqueName(String memberParent, String memberName) {
    return formatUniqueName(memberParent, memberName);
  }

  /**
   * Constructs an uniqueName for a member with given the specified rootMemberName
   * to which the parent node contributes. A parent node without a parent of its
   * own is treated as the root member.
   *
   * Examples:
   * rootMemberName = [A H].[All Parent]
   * parentNode name = Child1 (whose parent is the root node)
   * memberName = GrandChild1
   *   Result: [A H].[All Parent].[Child1].[GrandChild1]
   *
   *   Null parentNode
   *   Result: [A H].[All Parent].[GrandChild1]
   *
   * @param rootMemberName The root name.
   * @param parentNode NamedNode. If null, the uniqueName is rootMemberName.[memberName]
   * @param memberName A non-null name.
   * @return uniqueName
   */
  public static String getMemberUniqueName(
    String rootMemberName, NamedNode parentNode, String memberName) {

    String result;
    if( parentNode == null ) {
      result = getMemberUniqueName(rootMemberName, memberName);
    } else {
      // The root node adds no segment of its own: a parent whose own parent is null maps to
      // rootMemberName itself.
      NamedNode parentsParent = parentNode.getParent();
      String parentUniqueMemberName;
      if( parentsParent == null ) {
        parentUniqueMemberName = rootMemberName;
      } else {
          // Recursion climbs one level per call and ends at the node with no parent; a cycle in
          // the parent links would never stop.
          String parentsMemberName = getMemberName( parentNode );
          parentUniqueMemberName =
            getMemberUniqueName(rootMemberName, parentsParent, parentsMemberName);
      }
      result = getMemberUniqueName(parentUniqueMemberName, memberName);
    }
    return result;
  }

  /**
   * Returns the uniqueName of the node's parent built the same way as getMemberUniqueName, or the
   * all member when the node has no parent.
   */
  static String getParentMemberUniqueName(
    NamedNode namedNode, String allMemberUniqueName) {

    NamedNode parentNode = namedNode.getParent();

    String parentMemberUniqueName;
    if( parentNode != null && parentNode.getParent() != null ) {
      String parentsMemberName = getMemberName( parentNode );
      // A parent that is the root resolves to allMemberUniqueName in the else branch,
      // as in getMemberUniqueName.
      parentMemberUniqueName =
        getMemberUniqueName(allMemberUniqueName, parentNode.getParent(), parentsMemberName);
    } else {
      parentMemberUniqueName = allMemberUniqueName;
    }

    return parentMemberUniqueName;
  }

  /**
   * Formats names to be connected with {@link ROLAPNamesUtil#UNIQUE_NAME_DELIM}.
   * Names already ending in a closing brace are not bracketed again.
   * @param names names that are appended.
   * @return [name[0]].[name[1]].....[name[name.length]]
   */
  static String formatUniqueName(String...names) {
    // No delimiter goes before the first part; every later part is preceded by a dot.
    String delim = "";
    StringBuffer buffer = new StringBuffer();
    for(String name : names) {
      // A part already ending in ']' is taken to be a formatted uniqueName and is not wrapped
      // again, so [A].[B] plus C gives [A].[B].[C] and not [[A].[B]].[C].
      if( name != null && name.length() > 0
        && name.charAt(name.length()-1) == SUFFIX_BRACE) {
        buffer.append( delim + name);
      }else{
        // A null or empty part still gets brackets, giving "[null]" or "[]".
        buffer.append( delim + PREFIX_BRACE + name + SUFFIX_BRACE);
      }
      delim = UNIQUE_NAME_DELIM;
    }
    return buffer.toString();
  }

  /**
   * The specified name is prefixed by a space if it begins with
   * {@link #PREFIX_AMP}.
   * @param elementName the specified tuple, axis name value
   * @return the elementName or elementName prefixed by a space.
   */
  static String escapeAmp(String elementName) {
    String subStituted = elementName;
    if( elementName != null && elementName.startsWith(PREFIX_AMP)) {
      subStituted = " " + elementName;
    }
    return subStituted;
  }
  /**
   * Returns the special prefix used for total and subtotal members.
   * @param type the tuple element type
   * @return the name prefix for the type
   */
  static String getTotalNamePrefix(TupleElementType type) {
    // Any type other than TOTAL or SUBTOTAL, including null, gets the empty aggregate prefix.
    if( TupleElementType.TOTAL.equals(type)) {
      return TOTAL_TUPLE_NAME_PREFIX;
    } else if( TupleElementType.SUBTOTAL.equals(type)) {
      return SUBTOTAL_TUPLE_NAME_PREFIX;
    } else {
      return AGGREGATE_TUPLE_NAME_PREFIX;
    }
  }

  /**
   * Returns the Dimension label for the specified arguments.
   * @param axisInfo AxisInformation associated with the specified arguments
   * @param namedNode NamedNode associated with the specified arguments
   * @param columnName name of column associated with the specified arguments
   * @param resultColumnDef the ResultColumnDef associated with the
   * specified arguments
   * @param dimensionName the name of the desired label
   * @return the Dimension label
   */
  static String getDimensionLabel(
    ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef, String dimensionName) {

    // The extra arguments are not used; the label is always the dimension name.
    return dimensionName;
  }

  /**
   * Returns the Hierarchy label for the specified arguments
   * @param axisInfo AxisInformation associated with the specified arguments
   * @param namedNode NamedNode associated with the specified arguments
   * @param columnName name of column associated with the specified arguments
   * @param resultColumnDef the ResultColumnDef associated with the
   * specified arguments
   * @param hierarchyName the name pf the desired label
   * @return Hierarchy label
   */
  static String getHierarchyLabel(
    ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef, String hierarchyName) {

    return hierarchyName;
  }

  /**
   * Returns the All-Level label for the specified arguments
   * @param axisInfo AxisInformation associated with the specified arguments
   * @param namedNode NamedNode associated with the specified arguments
   * @param columnName name of column associated with the specified arguments
   * @param resultColumnDef the ResultColumnDef associated with the
   * specified arguments
   * @param allLevelName the name of the desired label
   * @return All-Level label
   */
  static String getAllLevelLabel(
    ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef, String allLevelName) {

    return formatLabel(
      ALL_LEVEL_LABEL_PREFIX, resultColumnDef, axisInfo,
      columnName, namedNode, allLevelName);
  }


  /**
   * Returns the All-Member label for the specified arguments
   * @param axisInfo AxisInformation associated with the specified arguments
   * @param namedNode NamedNode associated with the specified arguments
   * @param columnName name of column associated with the specified arguments
   * @param resultColumnDef the ResultColumnDef associated with the
   * specified arguments
   * @param allMemberName the name of the desired label
   * @return All-Member label
   */
  static String getAllMemberLabel(
    ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef, String allMemberName) {

    return formatLabel(
      ALL_MEMBER_LABEL_PREFIX, resultColumnDef, axisInfo, columnName,
      namedNode, allMemberName);
  }

  /**
   * Returns the Level label for the specified arguments
   * @param axisInfo AxisInformation associated with the specified arguments
   * @param namedNode NamedNode associated with the specified arguments
   * @param columnName name of the column associated with the specified arguments
   * @param resultColumnDef the ResultColumnDef associated with the
   * specified arguments
   * @return the Level Label
   */
  static String getMemberLevelLabel(
    ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef) {
    // The column name is the fallback label for the member level.
    return formatLabel(
      MEMBER_LEVEL_LABEL_PREFIX, resultColumnDef, axisInfo,
      columnName, namedNode, columnName);
  }

  /**
   * Returns the Member label
   * @param namedNode NamedNode whose label is returned
   * @return the label
   */
  public static String getMemberLabel(NamedNode namedNode) {
    return namedNode.getLabel();
  }

  static String getMeasuresDimensionLabel(String dimensionName) {
    return dimensionName;
  }

  static String getMeasuresHierarchyLabel(String hierarchyName) {
    return hierarchyName;
  }


  public static String getMeasuresLevelLabel(String measuresLevelName) {
    return measuresLevelName;
  }

  /**
   * Returns the measure label
   * @param axisInfo axisinformation
   * @param namedNode measures namenode
   * @param columnName the measure column name
   * @param resultColumnDef the result column
   * @param measureName the name of the measure
   * @return the measure label
   */
  static String getMeasureLabel(ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode namedNode,
    String columnName, ResultColumnDef resultColumnDef, String measureName) {

    // A null prefix leaves a found label unchanged.
    return formatLabel(
      null, resultColumnDef, axisInfo, columnName, namedNode, measureName);
  }

  /**
   * Returns formated labels.
   * <br> getLabel from ResultColumnDef will be prefixed by
   * the specified prefix (if non-null). If getLabel from ResultColumnDef is
   * null, then ROLAPBuilderInformation.getDataItemLabel
   * (if non-null) will be prefixed by
   * the specified prefix (if non-null). If
   * ROLAPBuilderInformation.getDataItemLabel is
   * null, then getLabel from the specified namedNode will be
   * be prefixed by the specified prefix (if non-null).
   * <br>Finally, if the getLabel from the namedNode is null,
   * {@link #formatLabel(String, ResultColumnDef, ROLAPBuilderInformation.AxisInformation, String, NamedNode, String)} defaults to the
   * defaultLabel.
   * @param prefix the prefix for the label
   * @param resultColumnDef the ResultColumnDef used to get the label
   * @param axisInfo AxisInformation. used to get ROLAPBuilderInformation which
   * is used to get the ROLAPBuilderInformation.getDataItemLabel label.
   * @param columnName name of column the labels are for.
   * @param node NamedNode return its label results.
   * @param defaultLabel name returned if the node label is null
   * @return formated label
   */
  static String formatLabel(
    String prefix, ResultColumnDef resultColumnDef,
    ROLAPBuilderInformation.AxisInformation axisInfo, String columnName,
    NamedNode node, String defaultLabel) {

    // The lookup order is the result column label, then the data item label for the column, then
    // the node label. The prefix applies only to a label found this way, never to defaultLabel.
    String label = null;

    if( resultColumnDef != null ) {
      label = resultColumnDef.getLabel();
    }

    if( label == null ) {
      // axisInfo must be non-null, and node must be non-null whenever no data item label is found,
      // or this throws NullPointerException.
      label = axisInfo.getROLAPBuilderInformation().getDataItemLabel(columnName);
      if( label == null) {
        label = node.getLabel();
        if( label == null ) {
          label = defaultLabel;
        } else if( prefix != null ) {
          label = prefix + label;
        }
      } else if( prefix != null ) {
        label = prefix + label;
      }

    } else if( prefix != null ) {
        label = prefix + label;
    }
    return label;
  }
}
