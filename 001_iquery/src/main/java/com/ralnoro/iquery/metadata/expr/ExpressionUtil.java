package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.SpecialValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SelectableDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Utility class for working with expressions.
 * 
 */
@SASScope
public class ExpressionUtil implements ExpressionTypes
{
  /**
   * Forward mapping from expression type to every JDBC type it covers. Both tables are filled once
   * in the static block and must stay in agreement: every JDBC type listed under an expression
   * type must also map back to it.
   */
  private static final Hashtable<Integer, Vector<Integer>> exprToJdbcTypeMappings = new Hashtable<Integer, Vector<Integer>>();
  //Reverse mapping; several JDBC types map to the same expression type.
  private static final Hashtable<Integer, Integer> jdbcToExprTypeMappings = new Hashtable<Integer, Integer>();
  static {
    //MAPPING expression type to JDBC types
    //setup bitstring mappings
    Integer BITSTRING = Integer.valueOf(1);
    // Expression type 1 covers the binary types; for example, getExprType(Types.BLOB) returns 1,
    // and getJdbcTypes(1) returns all five types.
    Vector<Integer> bitstringValues = new Vector<Integer>();
    bitstringValues.add(new Integer(Types.BINARY));
    bitstringValues.add(new Integer(Types.BIT));
    bitstringValues.add(new Integer(Types.BLOB));
    bitstringValues.add(new Integer(Types.LONGVARBINARY));
    bitstringValues.add(new Integer(Types.VARBINARY));
    exprToJdbcTypeMappings.put(BITSTRING, bitstringValues);
    jdbcToExprTypeMappings.put(new Integer(Types.BINARY), BITSTRING);
    jdbcToExprTypeMappings.put(new Integer(Types.BIT), BITSTRING);
    jdbcToExprTypeMappings.put(new Integer(Types.BLOB), BITSTRING);
    jdbcToExprTypeMappings.put(new Integer(Types.LONGVARBINARY), BITSTRING);
    jdbcToExprTypeMappings.put(new Integer(Types.VARBINARY), BITSTRING);


    //setup boolean mappings
    Integer BOOLEAN = Integer.valueOf(9);
    Vector<Integer> booleanValues = new Vector<Integer>();
    booleanValues.add(new Integer(Types.BOOLEAN));
    exprToJdbcTypeMappings.put(BOOLEAN, booleanValues);
    jdbcToExprTypeMappings.put(new Integer(Types.BOOLEAN), BOOLEAN);

    //setup numeric mappings
    Integer NUM = Integer.valueOf(2);
    // The numeric group is the only one with more than five members; any JDBC integer or floating
    // type maps to 2.
    Vector<Integer> numericValues = new Vector<Integer>();
    numericValues.add(new Integer(Types.BIGINT));
    numericValues.add(new Integer(Types.DECIMAL));
    numericValues.add(new Integer(Types.FLOAT));
    numericValues.add(new Integer(Types.INTEGER));
    numericValues.add(new Integer(Types.NUMERIC));
    numericValues.add(new Integer(Types.REAL));
    numericValues.add(new Integer(Types.SMALLINT));
    numericValues.add(new Integer(Types.TINYINT));
    numericValues.add(new Integer(Types.DOUBLE));
    exprToJdbcTypeMappings.put(NUM, numericValues);
    jdbcToExprTypeMappings.put(new Integer(Types.BIGINT), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.DECIMAL), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.DOUBLE), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.FLOAT), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.INTEGER), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.NUMERIC), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.REAL), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.SMALLINT), NUM);
    jdbcToExprTypeMappings.put(new Integer(Types.TINYINT), NUM);


    //setup character mappings
    Integer CHARACTER = Integer.valueOf(3);
    Vector<Integer> characterValues = new Vector<Integer>();
    characterValues.add(new Integer(Types.CHAR));
    characterValues.add(new Integer(Types.CLOB));
    characterValues.add(new Integer(Types.LONGVARCHAR));
    characterValues.add(new Integer(Types.VARCHAR));
    exprToJdbcTypeMappings.put(CHARACTER, characterValues);
    jdbcToExprTypeMappings.put(new Integer(Types.CHAR), CHARACTER);
    jdbcToExprTypeMappings.put(new Integer(Types.CLOB), CHARACTER);
    jdbcToExprTypeMappings.put(new Integer(Types.LONGVARCHAR), CHARACTER);
    jdbcToExprTypeMappings.put(new Integer(Types.VARCHAR), CHARACTER);

    //setup DATE mappings
    Integer DATE = Integer.valueOf(4);
    Vector<Integer> dateValues = new Vector<Integer>();
    dateValues.add(new Integer(Types.DATE));
    exprToJdbcTypeMappings.put(DATE, dateValues);
    jdbcToExprTypeMappings.put(new Integer(Types.DATE), DATE);

    //setup TIME mappings
    Integer TIME = Integer.valueOf(5);
    Vector<Integer> timeValues = new Vector<Integer>();
    timeValues.add(new Integer(Types.TIME));
    exprToJdbcTypeMappings.put(TIME, timeValues);
    jdbcToExprTypeMappings.put(new Integer(Types.TIME), TIME);

    //setup TIMESTAMP mappings
    Integer TIMESTAMP = Integer.valueOf(6);
    Vector<Integer> timestampValues = new Vector<Integer>();
    timestampValues.add(new Integer(Types.TIMESTAMP));
    exprToJdbcTypeMappings.put(TIMESTAMP, timestampValues);
    jdbcToExprTypeMappings.put(new Integer(Types.TIMESTAMP), TIMESTAMP);
  }

  /**
   * Return the JDBC Types associated with this expression type.
   *
   * @param expressionType one of the ExpressionTypes constants
   * @return vector of JDBC Types
   */
  public static Vector getJdbcTypes(int expressionType) {
    Integer expressionTypeObj = Integer.valueOf(expressionType);
    // The stored Vector is returned directly, so a caller that modifies it changes the shared
    // mapping for every later caller.
    Vector out = ExpressionUtil.exprToJdbcTypeMappings.get(expressionTypeObj);
    // Expression types without an entry, such as 9 mapped only to BOOLEAN or any unlisted
    // constant, throw instead of returning an empty vector.
    if (out == null) {
      final String[] args = new String[1];
      args[0] = expressionTypeObj.toString();
      final String errorMsg = IQMetadataResourceBundle.getMessageString(
          "ExpressionUtil.FailedToMapExpTypeToJDBCType.fmt.txt", args);
      throw new IQueryServicesRuntimeException(errorMsg);
    }
    return out;
  }

  /**
   * Return the expression type associated with this JDBC type.
   *
   * @param jdbcType the jdbc data type
   * @return expression type
   */
  public static int getExprType(int jdbcType) {
    Integer jdbcTypeObj = Integer.valueOf(jdbcType);
    Integer exprType = ExpressionUtil.jdbcToExprTypeMappings.get(jdbcTypeObj);
    // JDBC types not listed in the static block, for example ARRAY or OTHER, throw rather than
    // defaulting to a type.
    if (exprType == null) {
      final String[] args = new String[1];
      args[0] = jdbcTypeObj.toString();
      final String errorMsg = IQMetadataResourceBundle.getMessageString(
          "ExpressionUtil.FailedToMapJDBCTypeToExpType.fmt.txt", args);
      throw new IQueryServicesRuntimeException(errorMsg);
    }
    return exprType.intValue();
  }

  /**
   * Returns a list of join triplet expressions present in an expression.
   *
   * An exception is thrown if the expression is not a valid join triplet
   * expression, or if none of its conditions references two tables.
   *
   * @param expression expression to process for join triplets
   * @return List of join triplets
   */
  public static List getJoinTriplets(ConditionalExpression expression) {

    Vector result = null;

    if(expression != null) {
      if(expression instanceof ConditionalExpressionAdapter) {
        if(ExpressionUtil.isValidJoinTriplet((ConditionalExpressionAdapter)expression)) {
          result = new Vector();
          result.add(expression);
        }
      }else if(expression instanceof SimpleConditionalExpression_Comparison) {
        if(ExpressionUtil.isValidJoinTriplet((SimpleConditionalExpression_Comparison)expression)) {
          result = new Vector();
          result.add(expression);
        }
      }else if(expression instanceof CompoundConditionalExpression) {
        try {
          result = new Vector();
          parseCompoundJoinTripletExpression((CompoundConditionalExpression)expression, result);
        } catch(RuntimeException re) {
          // The partial result is emptied before rethrowing so the triplets collected before the
          // failure are discarded.
          result.removeAllElements();
          throw re;
        }
      } else if (expression instanceof MultipleConditionalExpression){
        try {
          result = new Vector();
          parseMultipleJoinTripletExpression((MultipleConditionalExpression)expression, result);
        } catch(RuntimeException re) {
          result.removeAllElements();
          throw re;
        }
      }
    }
    // result stays null for null input, an unsupported expression class, or a single condition
    // that fails validation; all of these report an invalid join triplet.
    if(result == null) {
      final String []args = new String[1];
      args[0] = Utils.toString(expression);
      final String errorMsg =
        IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt",
                                                  args);
      throw new IQueryServicesRuntimeException(errorMsg);
    } else {
      try {
        // Validation alone is not enough: at least one collected condition must reference two
        // different tables, so a self-comparison within one table is rejected.
        if(!containsTwoTablesInACondition(result)) {
          final String []args = new String[1];
          args[0] = Utils.toString(expression);
          final String errorMsg =
                  IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidTooFewJoinTables.fmt.txt",
                          args);
          throw new IQueryServicesRuntimeException(errorMsg);
        }
      } catch (MetadataException e) {
        throw new IQueryServicesRuntimeException(e.getMessage(), e);
      }
    }

    return result;
  }

  /**
   * Determines if any of the join triplet sub-expressions have 2 tables
   * referenced within an expression.
   *
   * @param result a List of non-null ConditionalExpression objects
   * @return true if a two table join triplet exists
   * @exception MetadataException
   */
  public static boolean containsTwoTablesInACondition(List result) throws MetadataException {
    // Passing no tables accepts any condition that spans two or more distinct tables.
    ConditionalExpression expr = getEffectiveJoinCondition(null, null, result);
    return (expr != null);
  }

  /**
   * Returns the first condition in result that references two or more distinct tables, including
   * table1 and table2 when they are not null, or null if none qualifies. Elements that are not
   * conditions are skipped.
   */
  public static ConditionalExpression getEffectiveJoinCondition
    (Table table1, Table table2, List result) throws MetadataException {

    ConditionalExpression cond = null;
    boolean ok = false;
    List tables = null;
    Iterator it = result.iterator();

    while (it.hasNext()) {
      Object obj = it.next();
      if (obj instanceof ConditionalExpression) {
        cond = (ConditionalExpression) obj;
        if (obj instanceof ConditionalExpressionAdapter) {
          ConditionalExpressionAdapter adapter =
                  (ConditionalExpressionAdapter) obj;
          tables = getTables(adapter.getExpression());
          // An adapter qualifies when its wrapped expression references at least two distinct
          // tables; a comparison below needs a table on each side and two distinct tables in
          // total.
          ok = (tables != null && tables.size() > 1);
        } else if (obj instanceof SimpleConditionalExpression_Comparison) {
          SimpleConditionalExpression_Comparison comparison =
                  (SimpleConditionalExpression_Comparison) obj;

          List leftTables = getTables(comparison.getLeftExpression());
          List rightTables = getTables(comparison.getRightExpression());
          // Both sides must reference at least one table; a column compared with a literal leaves
          // one side empty and is skipped.
          if ((leftTables != null && rightTables != null) &&
              (leftTables.size() > 0 && rightTables.size() > 0)) {
            tables = new ArrayList();
            Utils.accumulate(tables, leftTables);
            Utils.accumulate(tables, rightTables);
            ok = (tables.size() > 1);
          }
        }
      }
      if (ok) {
        if (table1 != null) {
          // With a table filter, a condition counts only if its tables include that table; with
          // both filters, it must include both. The first condition that passes ends the loop, so
          // list order decides which one is returned.
          ok = tables.contains(table1);
        }
        if (ok && table2 != null) {
          ok = tables.contains(table2);
        }
        if (ok) {
          break;
        }
      }
    }

    // cond holds the last condition examined, so it is returned only when ok is still true from
    // the break; if the loop ends without a match, null is returned.
    return (ok) ? cond : null;
  }

  public static List getTables(ExpressionInterface expr) throws MetadataException {
    List tables = new ArrayList();
    List columns = new ArrayList();

    if (expr instanceof Column) {
      columns.add(expr);
    } else {
      // Non-column expressions are searched for all Column resources they reference; the 65535
      // flag is passed unchanged to getResources.
      columns.addAll(expr.getResources(Column.class, 65535));
    }
    Iterator it = columns.iterator();
    while (it.hasNext()) {
      Column column = (Column) it.next();
      Table table = column.getOwningTable();
      // Columns with no owning table are skipped, and each table is listed once, in first-seen
      // order.
      if (table != null && ! tables.contains(table)) {
        tables.add(table);
      }
    }
    return tables;
  }

  /**
   * Determines if the provided FilteringPrompt is a multi-selection prompt.<br>
   * A multi-selection prompt is a prompt that allows zero-to-many values to
   * be chosen at Business Key runtime.
   */
  public static boolean isMultiSelectionPrompt(Prompt iqPrompt) {
    boolean result = false;
    if (iqPrompt != null) {

      PromptDefinitionInterface promptDefinition = iqPrompt.getPromptDefinition();

      if (promptDefinition instanceof SelectableDefinitionInterface) {
        SelectableDefinitionInterface selectableDefinition = (SelectableDefinitionInterface) promptDefinition;

        int sType = selectableDefinition.getSelectionType();
        // Selection types 301 and 302 count as multi-selection and 300 as single-selection; any
        // other value, or a non-selectable definition, returns false from both checks.
        if (sType == 301 ||
            sType == 302) {

          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Determines if the provided FilteringPrompt is has a range type definition.  I.E. Num Min/Max, Date Min/Max.
   * A range type prompt is a prompt that allows two values for minimum and maximum to  be entered at runtime.
   */
  public static boolean isRangePrompt(Prompt iqPrompt) {
    boolean result = false;
    if (iqPrompt != null) {
      PromptDefinitionInterface pDef = iqPrompt.getPromptDefinition();

      //Check to see if the definition is range
      if (pDef instanceof BaseDefinitionRangeInterface) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Determines if the provided FilteringPrompt is a single-selection prompt.<br>
   * A single-selection prompt is a prompt where only 1 value can be chosen at Business Key runtime.
   */
  public static boolean isSingleSelectionPrompt(Prompt iqPrompt) {
    boolean result = false;
    if (iqPrompt != null) {

      PromptDefinitionInterface promptDefinition = iqPrompt.getPromptDefinition();

      if (promptDefinition instanceof SelectableDefinitionInterface) {
        SelectableDefinitionInterface selectableDefinition = (SelectableDefinitionInterface) promptDefinition;

        int sType = selectableDefinition.getSelectionType();
        if (sType == 300) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Internal helper method for determining a valid join triplet.
   * The wrapped expression must be a boolean or a numeric expression.
   */
  private static boolean isValidJoinTriplet(ConditionalExpressionAdapter adapter) {
    ExpressionInterface expr = adapter.getExpression();
    int type = expr.getExpressionType();
    // Boolean expression or Numeric expression
    if(type != 9 &&  type != 2) {
      return false;
    }
    return true;
  }

  /**
   * Internal helper method for determining a valid join triplet.
   * A comparison is a valid join triplet when both sides are columns.
   */
  private static boolean isValidJoinTriplet(SimpleConditionalExpression_Comparison triplet) {
    ExpressionInterface left = triplet.getLeftExpression();
    ExpressionInterface right = triplet.getRightExpression();
    // Both sides must be physical columns; a comparison involving a literal or a computed
    // expression is rejected.
    return (left instanceof com.ralnoro.iquery.metadata.physical.Column &&
          right instanceof com.ralnoro.iquery.metadata.physical.Column);
  }

  private static void parseCompoundJoinTripletExpression(CompoundConditionalExpression triplet,
                                                         List appendTo) {
    //only AND relations are supported
    ConditionalRelationType relationType = triplet.getRelationType();
    // Only AND is accepted, because every branch must hold for the join; OR, or any other
    // relation, throws instead of being flattened.
    if(relationType == ConditionalRelationType.AND) {
      ExpressionInterface leftExpr = triplet.getLeftExpression();
      // Left is traversed before right, so the triplets keep the expression's left-to-right order,
      // which decides the match returned by getEffectiveJoinCondition.
      traverse(leftExpr, appendTo);
      ExpressionInterface rightExpr = triplet.getRightExpression();
      traverse(rightExpr, appendTo);
    } else {
      final String []args = new String[1];
      args[0] = Utils.toString(triplet);
      final String errorMsg =
        IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidConditionalRelationType.fmt.txt",
                                                  args);
      throw new IQueryServicesRuntimeException(errorMsg);
    }
  }

  private static void parseMultipleJoinTripletExpression(MultipleConditionalExpression triplet,
                                                         List appendTo) {
    //only AND relations are supported
    ConditionalRelationType relationType = triplet.getRelationType();
    if(relationType == ConditionalRelationType.AND) {
      // Sub-expressions are traversed in index order, and nested AND groups are flattened into the
      // same list.
      for(int i = 0; i < triplet.getExpressionCount(); i++) {

        ExpressionInterface expr = triplet.getExpression(i);
        traverse(expr, appendTo);
      }
    } else {
      final String []args = new String[1];
      args[0] = Utils.toString(triplet);
      final String errorMsg =
        IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidConditionalRelationType.fmt.txt",
                                                  args);
      throw new IQueryServicesRuntimeException(errorMsg);
    }
  }

  /**
   * Recursively flattens a nested AND tree into appendTo, throwing on the first invalid leaf or on
   * any node type outside the four supported classes.
   */
  private static void traverse(ExpressionInterface expr,
                               List appendTo) {
    if(expr instanceof ConditionalExpressionAdapter) {
      if(!isValidJoinTriplet((ConditionalExpressionAdapter)expr)) {
        final String []args = new String[1];
        args[0] = Utils.toString(expr);
        final String errorMsg =
          IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt",
                                                    args);
        throw new IQueryServicesRuntimeException(errorMsg);
      }
      appendTo.add(expr);
    } else if(expr instanceof SimpleConditionalExpression_Comparison) {
      if(!isValidJoinTriplet((SimpleConditionalExpression_Comparison)expr)) {
        final String []args = new String[1];
        args[0] = Utils.toString(expr);
        final String errorMsg =
          IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt",
                                                    args);
        throw new IQueryServicesRuntimeException(errorMsg);
      }
      appendTo.add(expr);
    } else if(expr instanceof CompoundConditionalExpression) {
      parseCompoundJoinTripletExpression((CompoundConditionalExpression)expr, appendTo);
    } else if(expr instanceof MultipleConditionalExpression) {
      parseMultipleJoinTripletExpression((MultipleConditionalExpression)expr, appendTo);
    } else {
      final String []args = new String[1];
      args[0] = Utils.toString(expr);
      final String errorMsg =
        IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt",
                                                  args);
      throw new IQueryServicesRuntimeException(errorMsg);
    }
  }

  /**
   * This method determines if an expression or any contained sub expressions contain prompts that will
   * return SpecialValues.ALL.  This only applied to List/Range menu prompt types where you choose 1 or many values from.
   * @param expression Any Expression in it's base or composite form
   * @return boolean If the expression returns special values ALL prompts in general.
   * @throws GenerationException
   */
  public static boolean returnsSpecialValuesALL(ExpressionInterface expression, DataSelection dataSelection) throws GenerationException{
    boolean isSpecialValuesALL = false;

    if(expression instanceof Prompt) {
      PromptDefinitionInterface definition = ((Prompt)expression).getPromptDefinition();
      try {
        if(definition instanceof ValueProviderDefinitionInterface) {
          ValueProviderInterface valueProver = ((ValueProviderDefinitionInterface)definition).getValueProvider();
          // The definition must be dynamic to have the possibility of returning SpecialValues.ALL.
          if(valueProver instanceof DynamicValueProviderInterface) {
            PromptValuesInterface promptValues = dataSelection.getPromptValues();
            // Throws PromptValueNotFoundException when the data selection holds no value for this
            // definition; that exception is wrapped as a GenerationException.
            Object definitionValue = promptValues.getPromptValue(definition);
            isSpecialValuesALL = containsSpecialValuesALL(definitionValue);
          }
        }
      } catch (PromptValueNotFoundException e) {
        //Got a value and prompt that does not exist in data selection.
        Object[] msgArgs = {definition.getPromptName(), definition, dataSelection};
        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs);
        throw new GenerationException(msg,e);
      }
    } else if(expression != null){
      //Look for sub prompts
      List prompts = expression.getResources(Prompt.class, 65531);
      if(prompts != null && !prompts.isEmpty()) {
        Iterator iter = prompts.iterator();
        // The loop condition stops iterating as soon as one prompt reports ALL.
        while(!isSpecialValuesALL && iter.hasNext()) {
          isSpecialValuesALL = returnsSpecialValuesALL((Prompt)iter.next(),dataSelection);
        }
      }
    }
    return isSpecialValuesALL;
  }

  public static boolean containsSpecialValuesALL(Object definitionValue) {
    boolean isSpecialValuesALL = false;

    //If a 'List' search all values for SpecialValues.ALL
    if(definitionValue instanceof java.util.List) {
      Iterator it = ((java.util.List)definitionValue).iterator();
      while(it.hasNext() && !isSpecialValuesALL) {
        isSpecialValuesALL = it.next().equals(SpecialValues.ALL);
      }
    }
    //If a array of objects, search all values for SpecialValues.ALL
    else if(definitionValue instanceof Object[]) {
      Object[] arrayValues = (Object[])definitionValue;
      int length = arrayValues.length;
      for(int i=0;i<length && !isSpecialValuesALL;++i) {
        isSpecialValuesALL = arrayValues[i].equals(SpecialValues.ALL);
      }
    }
    //Just check a basic object for SpecialValues.ALL
    else {
      // A null value throws NullPointerException here, and so does a null element inside a List or
      // array above; callers must not pass null prompt values.
      isSpecialValuesALL = definitionValue.equals(SpecialValues.ALL);
    }
    return isSpecialValuesALL;
  }
}
