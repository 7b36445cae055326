package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinBehavior;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SQLJoinPathFormatter handles the formatting of joins as part of the overall
 * SQL statement. All join information passed to this class is expected to be in
 * a <code>List</code> of <code>Join</code> instances. These join instances are parsed to create
 * a path graph. This path graph can then be formatted to SQL.
 * 
 */
public abstract class SQLJoinPathFormatter
{

    static final String SQL_JOINTYPE_INNER = "Inner join";
    static final String SQL_JOINTYPE_FULL = "Full join";
    static final String SQL_JOINTYPE_LEFT = "Left join";

    static final String SQL_JOINTYPE_RIGHT = "Right join";

    static final String SQL_JOINTYPE_CROSS = "Cross join";

    static final String SQL_SUFFIX_JOINTYPE = " ";
    static final String SQL_PREFIX_ON_PREDICATE = "on ";
    static final String SQL_START_NESTED_JOIN = "( ";
    static final String SQL_END_NESTED_JOIN = ") ";
    static final String SQL_IMPLICIT_CROSS_JOIN = ", ";
    static final String SQL_COMPOUND_CROSS_JOIN_CONDS = " and ";
    /**
     * The newline and indent strings newLine writes between the parts of a join.
     */
    static final String SQL_FORMATTING_NEWLINE = "\n";
    static final String SQL_FORMATTING_INDENT = "";
    static final String SQL_COMPOUND_MULTI_JOIN_CONDS = "  and ";
    static final String SQL_SUFFIX_ON_PREDICATE = " ";

    /**
     * Value to temporarily take the place of a left or right operand of a JoinNode
     * being formated (when the operand was not specified).
     */
    static final String SQL_NULL_OBJECT = "/* null */";

    private static final Logger _logger = Logger.getLogger(SQLJoinPathFormatter.class);
    private boolean _optimizingSQL = true;
    /**
     * This is the marker smartAppend looks for when it measures the current line.
     */
    private static final String NEWLINE = "\n\t";

    public boolean isOptimizingSQL()
    {
        return _optimizingSQL;
    }

    public void setOptimizingSQL(boolean enableOptimizingSQL)
    {
        _optimizingSQL = enableOptimizingSQL;
    }

    /**
     * Formats a table into SQL expression.
     * 
     * @param table the table instance to format.
     * @return the SQL string for the given table.
     * @throws GenerationException if the format goes awry.
     */
    abstract public String formatTable(DataSourceTable table) throws GenerationException;

    /**
     * Formates an expression into SQL expression.
     * 
     * @param expression the expression to format.
     * @return the SQL string representing the given expression.
     * @throws GenerationException if the format goes awry.
     */
    abstract public String formatPredicate(ExpressionInterface expression) throws GenerationException;

    /**
     * Maximum length of the trailing line before smartAppend inserts a new line.
     */
    private int MAX_LINE_SIZE = 600;

    private void smartAppend(StringBuffer buffer, String value)
    {
        int sbLen = buffer.length();
        int valueLen = value.length();

        // Find Trailing Line
        int lastIndex = buffer.lastIndexOf(NEWLINE);
        if (lastIndex != -1)
        {
            sbLen -= lastIndex;
        }

        // The break goes in before the value, so a single value longer than 600 still stays on one
        // line.
        if ((sbLen + valueLen) >= MAX_LINE_SIZE)
        {
            // Insert a new line to avoid making a line too long.
            buffer.append(NEWLINE);
        }

        buffer.append(value);
    }

    /**
     * Format the join conditions from the specified list of Joins into the FROM clause
     * and append the join conditions that must be moved to the WHERE clause.
     *
     * @param fromClause  the target buffer with the FROM clause foramatted.
     * @param whereClause the buffer that receives the join conditions that must be put in WHERE clause.
     * @param joins  the joins to format
     *
     * @return array of joins from which the FROM clause was built.
     *
     * @throws MetadataException if the metadata could not be read
     * @throws GenerationException if there is no valid JoinType for a join or
     * a selected item refers to unsupported data
     */
    public PathNode[] format(StringBuffer fromClause, StringBuffer whereClause, List joins) throws MetadataException, GenerationException
    {
        return format(fromClause, whereClause, joins, null);
    }

    /**
     * Format the join conditions from the specified list of Joins into the FROM clause
     * and append the join conditions that must be moved to the WHERE clause.
     *
     * @param fromClause  the target buffer with the FROM clause foramatted.
     * @param whereClause the buffer that receives the join conditions that must be put in WHERE clause.
     * @param joins  the joins to format
     * @param selectedItems the items selected to use to calculate JoinBehaviour expected,
     *                         may be <code>null</code>
     *
     * @return array of joins from which the FROM clause was built.
     *
     * @throws MetadataException if the metadata could not be read
     * @throws GenerationException if there is no valid JoinType for a join or
     * a selected item refers to unsupported data
     */
    public PathNode[] format(StringBuffer fromClause, StringBuffer whereClause, List joins, List selectedItems) throws MetadataException, GenerationException
    {
        // Create the join trees
        PathNode[] joinTrees = createJoinTrees(joins);
        // A null list means no item behaviours, so every node widens from its default and allowed
        // types alone.
        if (selectedItems == null)
        {
            selectedItems = new ArrayList();
        }

        // Calulate JoinBehaviors of each of the DataItems
        Map joinBehaviors = getJoinWideningBehaviors(selectedItems);

        // Format the join paths into SQL and add any join conditions
        // that must be moved to the WHERE clause into the whereClause.
        format(fromClause, whereClause, joinTrees, joinBehaviors);
        return joinTrees;
    }
    
    /**
     * Recomputes the behaviour map from the selected items on every call.
     */
    public JoinType getJoinTypeAfterWidening(List selectedItems, JoinNode node) throws MetadataException,
            GenerationException
    {
        Map joinWideningBehaviors = getJoinWideningBehaviors(selectedItems);
        JoinType joinType = node.getJoinTypeAfterWidening(joinWideningBehaviors);
        return joinType;
    }

    /**
     * Creates a tree for the given list of joins.  Each tree represents a single
     * path of joins.  After the trees are created the FROM clause SQL can be created
     * by walking the join trees and formatting the nodes and leaves.
     * 
     * Many of the operations on nodes are recursive.
     *
     * @return array of root path nodes.
     */
    public PathNode[] createJoinTrees(List joins)
    {
        List joinTreeHeads = new ArrayList();

        // Build trees and forests from the joins.
        Iterator iter = joins.iterator();
        while (iter.hasNext())
        {
            Join join = (Join) iter.next();
            DataSourceTable leftTable = join.getLeftDataSource();
            DataSourceTable rightTable = join.getRightDataSource();
            JoinType joinType = join.getType();
            ConditionalExpression cond = join.getJoinCondition();
            JoinTypeList allowedTypes = join.getAllowedTypes();
            Cardinality cardinality = join.getCardinality();

            // search joinTreeHeads for instances of leftTable and rightTable.
            // remember locations so we can insert new JoinNodes there if necessary
            PathNode leftNode = null;
            // Trees are found by scanning. leftIndex and rightIndex hold the position of the found
            // tree so it can be replaced in place, and they equal size() when nothing is found.
            int leftIndex = 0;
            // Figure out which tree leftTable belongs to
            while (leftIndex < joinTreeHeads.size() && leftNode == null)
            {
                PathNode node = (PathNode) joinTreeHeads.get(leftIndex);
                if (node.contains(leftTable))
                {
                    leftNode = node;
                }
                else
                {
                    leftIndex++;
                }
            }

            PathNode rightNode = null;
            int rightIndex = 0;
            // Figure out which tree rightTable belongs to
            while (rightIndex < joinTreeHeads.size() && rightNode == null)
            {
                PathNode node = (PathNode) joinTreeHeads.get(rightIndex);
                if (node.contains(rightTable))
                {
                    rightNode = node;
                }
                else
                {
                    rightIndex++;
                }
            }

            if (leftNode == null && rightNode == null)
            {
                // Both new i.e. not already in any of the leaf trees that have been constructed thus far
                PathNode newHead = new JoinNode(leftTable, rightTable, joinType, cond, allowedTypes, cardinality);
                joinTreeHeads.add(newHead);
            }
            else if (leftNode == null)
            {
                // Left is new, therefore just add from left to found right tree
                PathNode newHead = new JoinNode(leftTable, rightNode, joinType, cond, allowedTypes, cardinality);
                // The right tree is replaced at its own index by a new root that wraps it, so the
                // list keeps the same count and order.
                joinTreeHeads.set(rightIndex, newHead);
            }
            else if (rightNode == null)
            {
                // Right is new, therefore just add from right to found left tree
                PathNode newHead = new JoinNode(leftNode, rightTable, joinType, cond, allowedTypes, cardinality);
                joinTreeHeads.set(leftIndex, newHead);
            }
            else if (leftIndex != rightIndex)
            {
                // Not the same tree - join the nodes
                // left node might not be root, so wrap it all
                PathNode newHead = new JoinNode(leftNode, rightNode, joinType, cond, allowedTypes, cardinality);

                // Make sure the oldest index is at the bottom.
                int removeFirst = Math.min(leftIndex, rightIndex);
                int removeSecond = Math.max(leftIndex, rightIndex);
                // Nodes in head are in order from oldest to newest for tree construction.
                // Only add all the removes and then the one header add to minimize shifting.
                joinTreeHeads.remove(removeSecond);
                joinTreeHeads.remove(removeFirst);
                joinTreeHeads.add(newHead);
            }
            else
            {
                // Both are on same tree, merge cond and types
                leftNode.merge(leftTable, rightTable, joinType, cond, allowedTypes, cardinality);
            }
        }

        // Convert results
        return (PathNode[]) joinTreeHeads.toArray(new PathNode[joinTreeHeads.size()]);
    }

    /**
     * Analyze the selectedItems and determine the JoinBehaviors for each of the
     * dataSources in the selectedItems.  This Map will be used when determining the JoinType
     * to use for each JoinNode in the trees.
     *
     * @param selectedItems - the List of SelectedItem objects
     *
     * @return a Map of the JoinBehaviors for the DataSources contained within the Dataitems of the
     *         selectedItems List.
     *
     * @throws MetadataException if the metadata could not be read
     * @throws GenerationException if a column is not owned by a data source table
     */
    public Map getJoinWideningBehaviors(List selectedItems) throws MetadataException, GenerationException
    {
        // A LinkedHashMap keeps tables in the order first seen. Keys are compared with
        // DataSourceTable equals.
        Map dataSourcesJoinBehavior = new LinkedHashMap();

        for (int index = 0; index < selectedItems.size(); index++)
        {
            SelectedItem selectedItem = (SelectedItem) selectedItems.get(index);
            int itemJoinBehavior = selectedItem.getJoinBehavior();

            // Behaviour 3 adds no entry. Behaviour 4 maps to ALL, and any other value maps to
            // MATCHING.
            if (itemJoinBehavior != 3)
            {
                JoinBehavior joinBehavior;

                if (itemJoinBehavior == 4)
                {
                    joinBehavior = JoinBehavior.ALL;
                }
                else
                {
                    joinBehavior = JoinBehavior.MATCHING;
                }

                DataItem dataItem = selectedItem.getItem();
                if (dataItem != null)
                {
                    ExpressionInterface expression = dataItem.getExpression();

                    // Find QualifiedColumns.
                    // Use the expression itself if it contains none but is a QualifiedColumn.
                    List resources = expression.getResources(QualifiedColumn.class, 0);
                    // getResources found no nested column, so a bare QualifiedColumn expression
                    // stands for itself. This adds to the list that getResources returned.
                    if (resources.size() == 0 && expression instanceof QualifiedColumn)
                    {
                        resources.add(expression);
                    }
                    ListIterator i = resources.listIterator();

                    while (i.hasNext())
                    {
                        Object o = i.next();
                        // The query does not know what to do with any physical expression. Only data items that
                        // have data sources as their owning tables.
                        Column column = (Column) o;
                        Table table = column.getOwningTable();
                        // Columns whose owning table is not a DataSourceTable stop generation
                        // altogether rather than being skipped.
                        if (table instanceof DataSourceTable == false)
                        {
                            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("JoinGeneration._extractJoinBehavior.UnsupportedData.txt")); //$NON-NLS-1$
                        }
                        DataSourceTable dataSource = (DataSourceTable) table;

                        // When one table has several items, ALL always beats MATCHING, so a single
                        // outer-join request widens that table's joins.
                        if (dataSourcesJoinBehavior.containsKey(dataSource))
                        {
                            // Outer join behaviour wins if both
                            // Inner and Outer are encountered.
                            if (!(dataSourcesJoinBehavior.get(dataSource).equals(joinBehavior))
                                && (joinBehavior.equals(JoinBehavior.ALL)))
                            {
                                dataSourcesJoinBehavior.put(dataSource, joinBehavior);
                            }
                        }
                        else
                        {
                            // The dataSource is new so add it to the map.
                            dataSourcesJoinBehavior.put(dataSource, joinBehavior);
                        }
                    }
                }
            }
        }
        return dataSourcesJoinBehavior;
    }

    /**
     * Format the in order nodes of the path nodes and add any join conditions
     * that must be moved to the WHERE clause into the given whereClause.
     *
     * @param fromClause        the StringBuffer with the FROM clause formatted.
     * @param whereClause       the buffer that receives the join conditions that must be put in WHERE clause.
     * @param paths             the join paths
     * @param joinBehaviors     the Map of JoinBehaviours for DataSourceTables
     * @throws GenerationException if the format goes awry
     **/
    public void format(StringBuffer fromClause, StringBuffer whereClause, PathNode[] paths, Map joinBehaviors)
            throws GenerationException
    {
        // Collect the join conditions that must be moved to the WHERE clause.
        List condsToMoveToWhereClause = new ArrayList();

        // Format each of the paths into SQL for the FROM clause.
        for (int i = 0; i < paths.length; i++)
        {
            PathNode node = paths[i];
            // Separate trees share no join, so from the second tree on they are listed with a
            // comma as an implicit cross join.
            if (i > 0)
            {
                newLine(fromClause, 0);
                fromClause.append(SQL_IMPLICIT_CROSS_JOIN);
                newLine(fromClause, 0);
            }
            node.format(fromClause, condsToMoveToWhereClause, joinBehaviors);
        }

        // Now format the join conditions that must be moved to
        // the WHERE clause.
        if (whereClause != null)
        {
            Iterator iter = condsToMoveToWhereClause.iterator();
            while (iter.hasNext())
            {
                String exprText = (String) iter.next();
                // " and " is added only once the WHERE clause already has text, whether that text
                // came from the caller or from an earlier condition.
                if (whereClause.toString().trim().length() > 0)
                {
                    newLine(whereClause, 2);
                    whereClause.append(SQL_COMPOUND_CROSS_JOIN_CONDS);
                }
                whereClause.append(exprText);
            }
        }
    }

    /**
     * Format JoinType into String
     * 
     * @param joinType
     * @return the String representing the SQL Join Type
     */
    public String formatJoinType(JoinType joinType)
    {
        // Returns null for a null type, and toString for an unknown type after a warning.
        String sqlJoinType = null;
        if (joinType == JoinType.INNER)
        {
            sqlJoinType = SQL_JOINTYPE_INNER;
        }
        else if (joinType == JoinType.FULL)
        {
            sqlJoinType = SQL_JOINTYPE_FULL;
        }
        else if (joinType == JoinType.LEFT)
        {
            sqlJoinType = SQL_JOINTYPE_LEFT;
        }
        else if (joinType == JoinType.RIGHT)
        {
            sqlJoinType = SQL_JOINTYPE_RIGHT;
        }
        else if (joinType == JoinType.CROSS)
        {
            sqlJoinType = SQL_JOINTYPE_CROSS;
        }
        else
        {
            if (joinType != null)
            {
                sqlJoinType = joinType.toString();
                // Warn about unsupported join type
                if (_logger.isEnabledFor(Level.WARN))
                {
                    _logger.warn("Unknown JoinType = " + sqlJoinType);
                }
            }
        }
        return sqlJoinType;
    }

    /*
     * Format a SQL newline into the given buffer.
     * @param buffer the buffer to append to
     * @param indent the level of indention to apply.
     */
    void newLine(StringBuffer buffer, int indent)
    {
        buffer.append(SQL_FORMATTING_NEWLINE);
        for (int x = 0; x < indent; x++)
        {
            buffer.append(SQL_FORMATTING_INDENT);
        }
    }

    /**
     * The tree under the FROM clause.  Leaves can be joins or tables.
     *
     */
    public abstract class PathNode implements Cloneable
    {
        /**
         * @return true if this tree has the given table.
         */
        public abstract boolean contains(DataSourceTable table);

        /**
         * Incorporate the given join information into this tree.
         */
        public abstract void merge(DataSourceTable left, DataSourceTable right, 
                JoinType joinType, ConditionalExpression cond, 
                JoinTypeList validJoins, Cardinality cardinality);
                
        /**
         * @return tables from that joins in the tree.
         */
        public abstract List getJoinedTables();                

        /**
         * Gets the Join behavior for this node.
         * @return JoinBehavior Object
         */
        public abstract JoinBehavior getJoinBehavior(Map joinBehaviors);

        /**
         * Formats this node.
         */
        abstract void format(int indent, StringBuffer sqlString, 
                List condsToMoveToWhereClause, Map joinBehaviors) throws GenerationException;

        /**
         * Formats this node.
         */
        public void format(StringBuffer sqlString, List condsToMoveToWhereClause, Map joinBehaviors) throws GenerationException
        {
            format(0, sqlString, condsToMoveToWhereClause, joinBehaviors);
        }

        /**
         * Creates a clone of this object.
         * @return The cloned object
         */
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }

    /**
     * A leaf in a join path.  Leaves represent database tables.
     *
     */
    public class TableNode extends PathNode
    {
        protected DataSourceTable _table = null;

        /**
         * @param table the table this node represents.
         */
        TableNode(DataSourceTable table)
        {
            super();
            _table = table;
        }

        /**
         * Creates a clone of this object.
         * @return The cloned object
         */
        public Object clone() throws CloneNotSupportedException
        {
            TableNode clone = (TableNode) super.clone();
            return clone;
        }

        /**
         * @return debug string shwoing path.
         */
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(_table);
            return buffer.toString();
        }

        /**
         * Calling a merge on a leaf does nothing.
         */
        public void merge(DataSourceTable left, DataSourceTable right, 
                JoinType joinType, ConditionalExpression cond, 
                JoinTypeList validJoins, Cardinality cardinality)
        {
            // Nothing to do
        }

        /**
         * @return true if this tree has the given table.
         */
        public boolean contains(DataSourceTable lookForTable)
        {
            boolean found = false;
            if (lookForTable != null)
            {
                // Tables are matched by identity, not equals. A null table is never contained.
                found = (_table == lookForTable);
            }
            return found;
        }

        /**
         * @return tables from that joins in the tree.
         */
        public List getJoinedTables()
        {
            List tables = new ArrayList();
            tables.add(_table);
            return tables;
        }

        /**
         * Format the table of this node.
         *
         * @param indent            the level of indention.
         * @param sqlString         the StringBuffer with the SQL formatted.
         * @param condsToMoveToWhereClause the list of join conditions that must be put in WHERE clause.
         * @param joinBehaviors     the Map of JoinBehaviours for DataSourceTables
         *
         * @throws GenerationException if the table could not be formatted
         */
        void format(int indent, StringBuffer sqlString, List condsToMoveToWhereClause, Map joinBehaviors)
                throws GenerationException
        {
            smartAppend(sqlString, formatTable(_table));
        }

        /**
         * Gets the Join behavior for this node.
         * @return JoinBehavior Object
         */
        public JoinBehavior getJoinBehavior(Map joinBehaviors)
        {
            // Returns null for a table that no selected item names, and the caller then falls back
            // to default behaviour.
            JoinBehavior joinBehavior = (JoinBehavior) joinBehaviors.get(_table);
            return joinBehavior;
                        
        }

    }

    /**
     * A node in a join path.  Nodes represent db joins.
     *
     */
    public class JoinNode extends PathNode
    {
        protected PathNode _left = null;
        protected PathNode _right = null;
        protected JoinType _defaultType = null;
        protected JoinTypeList _allowedTypes = null;
        protected Cardinality _cardinality;
        protected List _conds = null;

        /** 
         * @param left the left side of the join
         * @param right the right side of the join.
         */
        JoinNode(PathNode left, PathNode right, JoinType joinType, 
                ConditionalExpression cond, JoinTypeList validJoins, Cardinality cardinality)
        {
            super();
            _left = left;
            _right = right;
            _conds = new ArrayList();
            // Always true because the list was just created. A null cond is still added, so
            // _conds.size() counts joins, not non-null predicates.
            if (_conds != null)
            {
                _conds.add(cond);    
            }
            
            // Note: copy the types since they're used in _flip.
            _allowedTypes = new JoinTypeList();
            if (validJoins != null)
            {
                _allowedTypes.addAll(validJoins);
            }
            
            _defaultType = joinType;
            _cardinality = cardinality;
        }

        /**
         * Create a join node from a path node for the left join node and a table for the right.
         */
        JoinNode(PathNode left, DataSourceTable right, 
                JoinType joinType, ConditionalExpression cond, JoinTypeList allowedTypes, Cardinality cardinality)
        {
            this(left, new TableNode(right), joinType, cond, allowedTypes, cardinality);
        }

        /**
         * Create a join node from a table for the left and a path node for the right.
         */
        JoinNode(DataSourceTable left, PathNode right, 
                JoinType joinType, ConditionalExpression cond, JoinTypeList allowedTypes, Cardinality cardinality)
        {
            this(new TableNode(left), right, joinType, cond, allowedTypes, cardinality);
            // Only in this form, where a new table joins an existing tree, is the node flipped, so
            // the existing tree goes left and the new table goes right. Flipping also swaps LEFT
            // and RIGHT, the allowed types and the cardinality, so the join keeps its meaning.
            if (SQLJoinPathFormatter.this.isOptimizingSQL())
            {
                _flip();
            }
        }

        /**
         * Create a join node from a node for the left table and the right table.
         */
        JoinNode(DataSourceTable left, DataSourceTable right, 
                JoinType joinType, ConditionalExpression cond, JoinTypeList allowedTypes, Cardinality cardinality)
        {
            this(new TableNode(left), new TableNode(right), joinType, cond, allowedTypes, cardinality);
        }

        /**
         * @return true if this tree has the given table.
         */
        public boolean contains(DataSourceTable lookForTable)
        {
            boolean found = false;
            if (lookForTable != null)
            {
                found = _left.contains(lookForTable);
                if (!found)
                {
                    found = _right.contains(lookForTable);
                }
            }
            return found;
        }

        /**
         * @return tables from the joins in the tree.
         */
        public List getJoinedTables()
        {
            List tables = new ArrayList();
            tables.addAll(_left.getJoinedTables());
            tables.addAll(_right.getJoinedTables());
            return tables;
        }

        /**
         * Utility method to get a list of tables corresponding to the
         * QualifiedColumns in the expression
         * 
         * @return the list of tables defining the QualifiedColumn used in the condition
         */
        public List getCondTables()
        {
            List tables = new ArrayList();

            if (_conds != null && _conds.size() > 0)
            {
                for (int i = 0; i < _conds.size(); i++)
                {
                    // Find QualifiedColumns
                    List resources = ((ExpressionInterface) _conds.get(i)).getResources(QualifiedColumn.class, 65535);
                    for (int j = 0; j < resources.size(); j++)
                    {
                        QualifiedColumn qc = (QualifiedColumn) resources.get(j);
                        try
                        {
                            // Put parent tables of any QualifiedColumns into list to check parents
                            // of QualifiedColumn list.
                            DataSourceTable table = qc.getDataSource();
                            if (!tables.contains(table))
                            {
                                tables.add(table);
                            }
                        }
                        catch (MetadataException e)
                        {
                            // Skip columns whose DataSourceTable could not be retrieved.
                        }
                    }
                }
            }

            return tables;
        }

        /**
         * Gets the Join behavior for this particular JoinNode.
         * This is a recursive call, which in the case of a single
         * child node will return that child's recursive call and in the
         * case of a double child node will favour an ALL behaviour for
         * either of those child node, or if neither are ALL, it will
         * return the left child's MATCHING behaviour if present.
         *
         * @param joinBehaviors - Map of the DataSourceTables joins behaviours
         * @return JoinBehavior for this node and it's child nodes
         */
        public JoinBehavior getJoinBehavior(Map joinBehaviors)
        {
            JoinBehavior joinBehavior = null;

            // Set the JoinBehavior to that of any children nodes.
            JoinBehavior leftJoinBehavior = null;
            if (_left != null)
            {
                leftJoinBehavior = _left.getJoinBehavior(joinBehaviors);
            }
            if (leftJoinBehavior != null)
            {
                joinBehavior = leftJoinBehavior;
            }

            JoinBehavior rightJoinBehavior = null;
            if (_right != null)
            {
                rightJoinBehavior = _right.getJoinBehavior(joinBehaviors);
            }
            // ALL from either side wins. Otherwise the left MATCHING is kept, or the right one is
            // used when the left gave none.
            if (rightJoinBehavior != null)
            {
                if (rightJoinBehavior.equals(JoinBehavior.ALL))
                {
                    // Always use an ALL over a MATCHING
                    joinBehavior = rightJoinBehavior;
                }
                else
                {
                    // t.equals(MATCHING)
                    if (joinBehavior == null)
                    {
                        // If neither are Behaviors are ALL we can just take either one.
                        joinBehavior = rightJoinBehavior;
                    }
                }
            }
            return joinBehavior;
        }

        /**
         * Incorporate the given join information into this tree if it matches.
         */
        public void merge(DataSourceTable left, DataSourceTable right, 
                JoinType joinType, ConditionalExpression cond, 
                JoinTypeList allowedTypes, Cardinality cardinality)
        {
            boolean addHere = false;
            boolean updateType = false;
            boolean flipType = false;
            if (_left != null && _left.contains(left) && 
                _right != null && _right.contains(right))
            {
                addHere = true;
                // Update type if not already set
                updateType = (_defaultType == null && joinType != null);
            }
            else if (_left != null && _left.contains(right) && 
                     _right != null && _right.contains(left))
            {
                addHere = true;
                // Update type if not already set
                updateType = (_defaultType == null && joinType != null);
                // Must flip join type to keep same semantics
                flipType = updateType && (joinType == JoinType.LEFT || joinType == JoinType.RIGHT);
            }
            else if (_left != null && _left.contains(left) && 
                     _right != null && _right.contains(left))
            {
                // left is duplicate in subtree
                _left.merge(left, right, joinType, cond, allowedTypes, cardinality);
            }
            else if (_left != null && _left.contains(right) && 
                     _right != null && _right.contains(right))
            {
                // right is duplicate in subtree
                _right.merge(left, right, joinType, cond, allowedTypes, cardinality);
            }

            if (addHere)
            {
                // Each merged join adds its condition, which is formatted later as an extra "and"
                // clause in the same ON group.
                _conds.add(cond);

                if (updateType)
                {
                    _allowedTypes.clear();
                    if (allowedTypes != null)
                    {
                        _allowedTypes.addAll(allowedTypes);
                    }
                    _defaultType = joinType;
                    if (flipType)
                    {
                        _defaultType = _flip(_defaultType);
                        // Flip the allowed join types too.
                         _flip(_allowedTypes);
                    }
                    // Note: the cardinality is not updated here.
                }
            }
        }

        /**
         * Creates a clone of this object.
         * @return The cloned object
         */
        public Object clone() throws CloneNotSupportedException
        {
            // The shallow super.clone would share the mutable lists, and rotation or flipping the
            // clone would then change this node.
            JoinNode clone = (JoinNode) super.clone();

            JoinTypeList copy = new JoinTypeList();
            copy.addAll(_allowedTypes);
            clone._allowedTypes = copy;

            clone._conds = new ArrayList(_conds);

            return clone;
        }

        /**
         * @return JoinNode in a debug string.
         */
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append('{');

            buffer.append(_left);
            buffer.append(' ');
            buffer.append(formatJoinType(_defaultType));
            buffer.append(' ');
            buffer.append(_right);
            buffer.append(" on ");
            buffer.append(_conds);
            
            buffer.append(", validTypes=[");
            for (int i = 0; i < _allowedTypes.size(); i++)
            {
                if (i > 0)
                {
                    buffer.append(',');
                }
                buffer.append(formatJoinType(_allowedTypes.get(i)));
            }
            buffer.append("], carinality=");
            buffer.append(_cardinality);
            buffer.append('}');

            return buffer.toString();
        }

        /*
         * Format node for the SQL: the left part, the join type, the right part
         * and the join conditions.  A rotated equivalent node is formatted instead
         * when one is available.
         */
        void format(int indent, StringBuffer sqlString, List condsToMoveToWhereClause, Map joinBehaviors)
                throws GenerationException
        {
            JoinType typeToFormat = getJoinTypeAfterWidening(joinBehaviors);

            // A rotated copy is formatted when one is produced. Otherwise this node prints as
            // left, then the type, then the right side.
            PathNode rotatedNode = _rotateForFormatting(typeToFormat, joinBehaviors);
            if (rotatedNode != null)
            {
                // Format the equivalently-semanticized node instead
                rotatedNode.format(indent, sqlString, condsToMoveToWhereClause, joinBehaviors);
            }
            else
            {
                // Print the left part of node
                if (_left == null)
                {
                    smartAppend(sqlString, SQL_NULL_OBJECT);
                }
                else
                {
                    _left.format(indent, sqlString, condsToMoveToWhereClause, joinBehaviors);
                }

                // On same or next line, print the join type
                newLine(sqlString, indent + 1);
                smartAppend(sqlString, formatJoinType(typeToFormat));
                smartAppend(sqlString, SQL_SUFFIX_JOINTYPE);

                // Print the right part of node
                if (_right == null)
                {
                    smartAppend(sqlString, SQL_NULL_OBJECT);
                }
                else
                {                
                    // If the right needs to be nested do so
                    if (_right instanceof JoinNode)
                    {
                        smartAppend(sqlString, SQL_START_NESTED_JOIN);
                    }
                    _right.format(indent + 1, sqlString, condsToMoveToWhereClause, joinBehaviors);
                    if (_right instanceof JoinNode)
                    {
                        smartAppend(sqlString, SQL_END_NESTED_JOIN);
                    }
                }

                // CROSS joins and joins without a type have no ON predicate,
                // so their conditions are moved to the WHERE clause.
                boolean sendToWhereClause = (typeToFormat == JoinType.CROSS || typeToFormat == null);

                // Collect the join conditions of this JoinNode into one "on" group,
                // or move them to the WHERE clause.
                StringBuffer condString = new StringBuffer();
                for (int i = 0; i < _conds.size(); i++)
                {
                    ConditionalExpression joinexp = (ConditionalExpression)_conds.get(i);
                    String exprText = formatPredicate(joinexp);
                    if (sendToWhereClause)
                    {
                        // Formatted text is compared, so the same predicate reached by several
                        // CROSS nodes appears in WHERE only once.
                        if (!condsToMoveToWhereClause.contains(exprText))
                        {
                            condsToMoveToWhereClause.add(exprText);
                        }
                    }
                    else
                    {
                        // add to the group
                        // check if one predicate already exists and add the compound join
                        if (condString.toString().trim().length() > 0)
                        {
                            newLine(condString, indent + 2);
                            condString.append(SQL_COMPOUND_MULTI_JOIN_CONDS);
                        }
                        condString.append(exprText);
                    }
                }
                
                // When every condition went to WHERE or there are none, no ON clause is written.
                if (condString.toString().trim().length() > 0)
                {
                    // Print the on predicate group
                    newLine(sqlString, indent + 2);
                    smartAppend(sqlString, SQL_PREFIX_ON_PREDICATE);
                    smartAppend(sqlString, condString.toString());
                    smartAppend(sqlString, SQL_SUFFIX_ON_PREDICATE);
                }
            }
        }

        /*
         * Reshapes the join tree into a semantically equivalent form that is
         * easier to print, reducing nesting on the right.  Only INNER and FULL
         * joins are rotated, and only when the right child has the same join type.
         * 
         * The rotation is as follows:
         * 
         *    L  X  (R mx S)  ==>  (L mx R) X S
         *    
         *    Note:  X in ( INNER, FULL )  mx in ( INNER, FULL )
         *    
         * @returns - a partial, re-shaped tree that represents something like:
         *    (a rotated child right node) ==> (a duped this node with right rotated down left),
         *    or null if no rotation is done
         *    
         */
        private PathNode _rotateForFormatting(JoinType typeToFormat, Map joinBehaviours) throws GenerationException
        {
            JoinNode rotatedNode = null;
            if (SQLJoinPathFormatter.this.isOptimizingSQL())
            {
                boolean okToRotate = false;
                boolean flipBeforeRotate = false;

                if (_right instanceof JoinNode
                        && (typeToFormat == JoinType.INNER || typeToFormat == JoinType.FULL))
                {
                    JoinType rightType = ((JoinNode)_right).getJoinTypeAfterWidening(joinBehaviours);
                    // Ensure the child right join node is same type so it can't move anything up
                    if (typeToFormat == rightType)
                    {
                        // Get left and right tables to ensures things line up below (in the raw tree)
                        List thisLeftTables = _left.getJoinedTables();
                        List rightsLeftTables = ((JoinNode)_right)._left.getJoinedTables();
                        List rightsRightTables = ((JoinNode)_right)._right.getJoinedTables();

                        // Simple check - make sure rotated subjoin conditions have all the right joined tables
                        List thisCondsTables = getCondTables();
                        List postRotateTables = new ArrayList();
                        postRotateTables.addAll(thisLeftTables);
                        postRotateTables.addAll(rightsLeftTables);
                        // Rotating moves this node's conditions onto a join of this left side and
                        // the right child's left side. Every table those conditions name must be
                        // among them, or the ON clause would refer to a table not yet joined.
                        if (postRotateTables.containsAll(thisCondsTables))
                        {
                            okToRotate = true;
                        }
                        else
                        {
                            // Either we were already messed up, or the tables in this joined to those below right
                            postRotateTables.clear();
                            postRotateTables.addAll(thisLeftTables);
                            postRotateTables.addAll(rightsRightTables);
                            // The conditions fit the right child's right side instead. Flipping
                            // the cloned child first brings those tables to its left, so they end
                            // up beside this node's left side.
                            if (postRotateTables.containsAll(thisCondsTables))
                            {
                                // This was misordered but can be fixed with a flip of the join sub (done below)
                                okToRotate = true;
                                flipBeforeRotate = true;
                            }
                        }
                    }
    
                    if (okToRotate)
                    {
                        JoinNode rotDownLeft = null;
                        try
                        {
                            // Create new right node as the rotated root - we know we aren't at a reverse join if the type is the same (inner or full)
                            rotatedNode = (JoinNode)_right.clone();
                            if (flipBeforeRotate)
                            {
                                rotatedNode._flip();
                            }
                            // Rotate this node down left side of rotated nodes
                            rotDownLeft = (JoinNode)clone();
                            // Gives L mx R as the new left of the clone of R-S. Only the clones'
                            // fields are reassigned.
                            rotDownLeft._right = rotatedNode._left;
                            rotatedNode._left = rotDownLeft;
                        }
                        catch (CloneNotSupportedException e)
                        {
                            // give up on rotation
                            rotatedNode = null;
                        }
                    }
                }
            }
            return rotatedNode;
        }

        /**
         * @return JoinType after widening the default join type by the join behaviours of both sides.
         */
        public JoinType getJoinTypeAfterWidening(Map joinBehaviours) throws GenerationException
        {
            JoinType proposedJoinType = _defaultType;
            JoinBehavior leftJoinBehavior = null;

            // Get the leftJoinBehaviour
            if (_left != null)
            {
                leftJoinBehavior = _left.getJoinBehavior(joinBehaviours);
            }
            // With no selected-item behaviour under the left side, the default type decides. LEFT,
            // CROSS or FULL keep all left rows, but only if that default is itself allowed.
            if (leftJoinBehavior == null)
            {
                // No left join behaviour was found use the default behaviours
                if ((proposedJoinType != JoinType.LEFT && 
                     proposedJoinType != JoinType.CROSS &&
                     proposedJoinType != JoinType.FULL) || 
                    !_isAllowed(proposedJoinType))
                {
                    // The default is not LEFT, CROSS or FULL or the default join is not available so set the left join behaviour to MATCHING
                    leftJoinBehavior = JoinBehavior.MATCHING;
                }
                else
                {
                    // Default is already LEFT, CROSS or FULL set the left join behaviour to ALL
                    leftJoinBehavior = JoinBehavior.ALL;
                }
            }

            // Get the rightJoinBehaviour
            JoinBehavior rightJoinBehavior = null;
            if (_right != null)
            {
                rightJoinBehavior = _right.getJoinBehavior(joinBehaviours);
            }
            // This mirrors the left side. RIGHT, CROSS or FULL keep all right rows when allowed,
            // and otherwise only matching rows are kept.
            if (rightJoinBehavior == null)
            {
                // No right join behaviour was found use the default behaviours
                if ((proposedJoinType != JoinType.RIGHT && 
                     proposedJoinType != JoinType.CROSS &&
                     proposedJoinType != JoinType.FULL
                    ) || !_isAllowed(proposedJoinType))
                {
                    // The default is not RIGHT, CROSS or FULL or the default join is not available so set the right join behaviour to MATCHING
                    rightJoinBehavior = JoinBehavior.MATCHING;
                }
                else
                {
                    // Default is already RIGHT, CROSS or FULL set the right join behaviour to ALL
                    rightJoinBehavior = JoinBehavior.ALL;
                }
            }

            // For example, left ALL and right MATCHING give LEFT. Both MATCHING give INNER even
            // when the default was LEFT. The proposed type survives only when a behaviour is
            // neither ALL nor MATCHING.
            JoinType behaviorBasedJoinType = proposedJoinType;
            // Behaviours will always be; [ALL | MATCHING] [ALL | MATCHING] for the predefined Joins
            if (leftJoinBehavior == JoinBehavior.MATCHING && rightJoinBehavior == JoinBehavior.MATCHING)
            {
                // Leave it as an inner join if there were no outer join behaviours
                behaviorBasedJoinType = JoinType.INNER;
            }
            else if ((leftJoinBehavior == JoinBehavior.MATCHING) && (rightJoinBehavior == JoinBehavior.ALL))
            {
                // Right Join was needed
                behaviorBasedJoinType = JoinType.RIGHT;
            }
            else if ((leftJoinBehavior == JoinBehavior.ALL) && (rightJoinBehavior == JoinBehavior.MATCHING))
            {
                // Left join was needed
                behaviorBasedJoinType = JoinType.LEFT;
            }
            else if (leftJoinBehavior == JoinBehavior.ALL && rightJoinBehavior == JoinBehavior.ALL)
            {
                // Both sides want all rows. With no conditions at all the only possible form is a
                // cartesian product, so CROSS is used instead of FULL.
                if (_conds.isEmpty())
                {
                    // A cross join is a cartesian product so cannot be full
                    behaviorBasedJoinType = JoinType.CROSS;
                }
                else
                {
                    // A full join is the only possible result as all values in the left table and all values in right table must be retrieved.
                    behaviorBasedJoinType = JoinType.FULL;
                }
            }
            // else we take the defialt proposed join which could be any type, but must be checked below against allowed types

            JoinType adjustedJoinType = null;
            boolean isAllowed = _isAllowed(behaviorBasedJoinType);
            if (isAllowed)
            {
                // Then the Join is allowed, so use it.
                adjustedJoinType = behaviorBasedJoinType;
            }
            else if (_allowedTypes.size() >= 1)
            {
                // With a single allowed type there is nothing to choose between, so that type is
                // used even when it differs from what the behaviours asked for.
                if (_allowedTypes.size() == 1)
                {
                    // Only one possible join type so try that..
                    // We can always return here, even though the types don't match what we want.
                    adjustedJoinType = _allowedTypes.firstElement();
                }
                else if (behaviorBasedJoinType == JoinType.FULL)
                {
                    // A full join wasn't allowed so try a Left Outer with getting all the records needed.
                    if (_isAllowed(JoinType.LEFT))
                    {
                        adjustedJoinType = JoinType.LEFT;
                    }
                    else if (_isAllowed(JoinType.RIGHT))
                    {
                        adjustedJoinType = JoinType.RIGHT;
                    }
                    else if (_isAllowed(JoinType.INNER))
                    {
                        adjustedJoinType = JoinType.INNER;
                    }
                    else if (_isAllowed(JoinType.CROSS))
                    {
                        adjustedJoinType = JoinType.CROSS;
                    }
                    // else unassignable
                }
                else if ((behaviorBasedJoinType == JoinType.LEFT) || (behaviorBasedJoinType == JoinType.RIGHT))
                {
                    // Falls back from LEFT or RIGHT to FULL first, since FULL still keeps every
                    // row the one-sided join would keep.
                    if (_isAllowed(JoinType.FULL))
                    {
                        adjustedJoinType = JoinType.FULL;
                    }
                    else if (_isAllowed(JoinType.INNER))
                    {
                        adjustedJoinType = JoinType.INNER;
                    }
                    else if (_isAllowed(JoinType.CROSS))
                    {
                        adjustedJoinType = JoinType.CROSS;
                    }
                    // else unassignable
                }
                else if (behaviorBasedJoinType == JoinType.INNER)
                {
                    // Falls back from INNER to an outer join first, since each of these still
                    // contains every matching row.
                    if (_isAllowed(JoinType.LEFT))
                    {
                        adjustedJoinType = JoinType.LEFT;
                    }
                    else if (_isAllowed(JoinType.RIGHT))
                    {
                        adjustedJoinType = JoinType.RIGHT;
                    }
                    else if (_isAllowed(JoinType.FULL))
                    {
                        adjustedJoinType = JoinType.FULL;
                    }
                    else if (_isAllowed(JoinType.CROSS))
                    {
                        adjustedJoinType = JoinType.CROSS;
                    }
                    // else unassignable
                }
                // else unassignable
            }
            // else still unassigned
            
            if (adjustedJoinType == null)
            {
                // Reached when no fallback fits, including when _allowedTypes is empty. The
                // message carries the wanted type and this node's debug string.
                throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLJoinPathFormatter.JoinNode.getJoinTypeAfterWidening.invalid.fmt.txt", //$NON-NLS-1$
                        new Object[] { formatJoinType(behaviorBasedJoinType), this}));
                
            }

            return adjustedJoinType;
        }

        /**
         * Tests if a join type is allowed for this join node.
         * @param type the join type to test
         * @return true if the join type is allowed
         */
        private boolean _isAllowed(JoinType type)
        {
            return _allowedTypes.contains(type);
        }

        /**
         * Flips this JoinNode by swapping its sides.
         */
        private void _flip()
        {
            // Swap the allowed types
            _flip(_allowedTypes);

            // Swap the default type
            _defaultType = _flip(_defaultType);

            // Swap cardinality
            _cardinality = _flip(_cardinality);

            // Swap left and right
            PathNode tmp = _left;
            _left = _right;
            _right = tmp;
        }

        /**
         * Flip many to one
         */
        private Cardinality _flip(Cardinality cardinality)
        {
            // Cardinalities other than MANY_TO_ONE and ONE_TO_MANY read the same from either side.
            if (cardinality == Cardinality.MANY_TO_ONE)
            {
                cardinality = Cardinality.ONE_TO_MANY;
            }
            else if (cardinality == Cardinality.ONE_TO_MANY)
            {
                cardinality = Cardinality.MANY_TO_ONE;
            }
            return cardinality;
        }

        /**
         * Flip left to right
         */
        private JoinType _flip(JoinType type)
        {
            // INNER, FULL, CROSS and null are symmetric and stay as they are.
            if (type == JoinType.LEFT)
            {
                type = JoinType.RIGHT;
            }
            else if (type == JoinType.RIGHT)
            {
                type = JoinType.LEFT;
            }
            return type;
        }

        /**
         * Flip just the unambiguous left to right and right to left
         */
        private void _flip(JoinTypeList allowed)
        {
            // Tests _allowedTypes, not the argument, so this is only correct when the argument is
            // _allowedTypes itself, as at every call here. A list holding both LEFT and RIGHT, or
            // neither, reads the same from either side and is left unchanged.
            if (_isAllowed(JoinType.LEFT) && !_isAllowed(JoinType.RIGHT))
            {
                allowed.remove(JoinType.LEFT);
                allowed.add(JoinType.RIGHT);
            }
            else if (_isAllowed(JoinType.RIGHT) && !_isAllowed(JoinType.LEFT))
            {
                allowed.remove(JoinType.RIGHT);
                allowed.add(JoinType.LEFT);
            }
        }

    }

}
