/*
 * Builds candidate inner joins between data source tables from registered unique and foreign keys,
 * for use in a business model. Callers first register each table's keys with addTableAndKeys, then
 * ask getPotentialJoins for one table. That walks the table's unique keys (through every foreign
 * key that references them) and its own foreign keys, and each key pair becomes a join whose
 * condition ANDs together column equalities. Before a join is built, the existing joins of the
 * source business model can be checked so that ones already present by table or by column are
 * skipped.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.UniqueKey;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the table-to-keys map shared by registration and join lookup; inherits helper behaviour
 * from IQModelImplUtilities.
 */
public class KeyRelationshipsImpl extends IQModelImplUtilities
    implements KeyRelationships
{
    /**
     * Maps each registered DataSourceTable to a two-element array: index 0 is its unique key list,
     * index 1 its foreign key list.
     */
    private HashMap dataSourceTablesKeys = new HashMap();

    /**
     * Filter modes for isJoinAlreadyInBusinessModel: none keeps every candidate, tables skips a
     * candidate if any existing join links the same two tables, and tables-columns also requires
     * the same column names.
     */
    private static final int FILTER_JOINS_NONE = 0;
	private static final int FILTER_JOINS_BASED_ON_TABLES = 1;
	private static final int FILTER_JOINS_BASED_ON_TABLES_COLUMNS = 2;

    /**
     * Package-private, so instances are created only from within this package.
     */
    KeyRelationshipsImpl() {}

    /**
     * Registering an equal table again replaces its earlier key lists rather than merging them.
     */
    public void addTableAndKeys(DataSourceTable dataSourceTable, List uniqueKeys, List foreignKeys) throws MetadataException {
        Object[] keys = new Object[] {uniqueKeys, foreignKeys};
        dataSourceTablesKeys.put(dataSourceTable, keys);
    }

    /**
     * Uses FILTER_JOINS_NONE, so joins already in the business model are not filtered out here.
     */
    public List getPotentialJoins(DataSourceTable dataSourceTable) throws MetadataException {
        return getJoinsForDataSource(dataSourceTable, FILTER_JOINS_NONE);
    }

    /**
     * Returns an empty list for a table that was never registered; otherwise joins from unique
     * keys come first, then joins from foreign keys.
     */
    private List getJoinsForDataSource(DataSourceTable dataSourceTable, int filterJoinBehavior) throws MetadataException {
        List joins = ListUtils.newList();

        UniqueKey uniqueKey = null;
        ForeignKey foreignKey = null;

        BusinessModel sourceBusinessModel = dataSourceTable.getBusinessModel();
        // The cast relies on the layout written by addTableAndKeys.
        Object[] obj = (Object[]) this.dataSourceTablesKeys.get(dataSourceTable);
        if (obj != null) {
            List uniqueKeys = (List) obj[0];
            List foreignKeys = (List) obj[1];

            // Each unique key of this table is matched against every foreign key that references
            // it, giving joins where this table is the left side.
            Iterator it = uniqueKeys.iterator();
            while (it.hasNext()) {
                uniqueKey = (UniqueKey) it.next();
                joins.addAll(getUniqueKeyJoins(uniqueKey, sourceBusinessModel, filterJoinBehavior));
            }

            // For the table's own foreign keys the referenced unique key supplies the left side,
            // so this table becomes the right side.
            uniqueKey = null;
            it = foreignKeys.iterator();
            while (it.hasNext()) {
                foreignKey = (ForeignKey) it.next();
                uniqueKey = foreignKey.getUniqueKey();
                joins.addAll(getForeignKeyJoins(uniqueKey, foreignKey, sourceBusinessModel, filterJoinBehavior));
            }
        }

        return joins;
    }

    /**
     * A null unique key yields an empty list, as does a unique key with no referencing foreign
     * keys.
     */
    private List getUniqueKeyJoins(UniqueKey uniqueKey, BusinessModel sourceBusinessModel, int filterOutJoinBehavior) throws MetadataException {
        List joinList = ListUtils.newList();

        ForeignKey foreignKey = null;

        List foreignKeys = null;
        if (uniqueKey != null) {
            foreignKeys = uniqueKey.getForeignKeys();
            Iterator it = foreignKeys.iterator();
            while (it.hasNext()) {
                foreignKey = (ForeignKey) it.next();
                joinList.addAll(getForeignKeyJoins(uniqueKey, foreignKey, sourceBusinessModel, filterOutJoinBehavior));
            }
        }
        return joinList;
    }

    /**
     * Produces at most one join: the unique key's table is the left data source and the foreign
     * key's table the right.
     */
    private List getForeignKeyJoins(UniqueKey uniqueKey, 
                                    ForeignKey foreignKey, 
                                    BusinessModel sourceBusinessModel, 
                                    int filterOutJoinBehavior) 
                                                throws MetadataException 
    {
        List joinList = ListUtils.newList();
        
        // Each pair is a two-element array, with element 0 going to the left list and element 1 to
        // the right, so both lists stay the same length and in step.
        List columnPairs = foreignKey.getColumnPairs();

        List leftColumns = ListUtils.newList();
        List rightColumns = ListUtils.newList();
        
        Iterator it = columnPairs.iterator();
        
        while (it.hasNext()) {
	        QualifiedColumn[] qualifiedColumns = (QualifiedColumn[]) it.next();
	        leftColumns.add(qualifiedColumns[0]);
	        rightColumns.add(qualifiedColumns[1]);
        }

        if ((uniqueKey != null) && (foreignKey != null)) {
            DataSourceTable leftTable = uniqueKey.getTable();
            DataSourceTable rightTable = foreignKey.getTable();


            // The business model is consulted with the caller's filter mode; only a candidate not
            // found there is built.
            if (! isJoinAlreadyInBusinessModel(leftTable, rightTable, leftColumns, rightColumns, sourceBusinessModel, filterOutJoinBehavior)) {
                Join join = buildJoin(leftTable, rightTable, leftColumns, rightColumns, sourceBusinessModel);
                joinList.add(join);
            }
        }

        return joinList;
    }

    /**
     * The join is created through the source business model and is always an allowed relationship
     * that permits only the inner join type.
     */
    private Join buildJoin(DataSourceTable leftTable, DataSourceTable rightTable, List leftColumns, List rightColumns, BusinessModel sourceBusinessModel) throws MetadataException {
        Join join = sourceBusinessModel.newJoin();
        // The description is formatted from the two table labels, left first.
        join.setLabel(IQMetadataResourceBundle.getStringResource("KeyRelationshipsImpl.JoinLabel.txt"));
        String[] msgArgs = new String[] {leftTable.getLabel(), rightTable.getLabel()};
        String msg = IQMetadataResourceBundle.getMessageString("KeyRelationshipsImpl.JoinDescription.fmt.txt", msgArgs);
        join.setDescription(msg);
        join.setRelationshipType(JoinRelationshipType.ALLOWED);
        join.setLeftDataSource(leftTable);
        join.setRightDataSource(rightTable);


        JoinTypeList joinTypeList = new JoinTypeList();
        joinTypeList.add(JoinType.INNER);

        join.setAllowedTypes(joinTypeList);
        join.setType(JoinType.INNER);

        // The condition is built as a right-nested AND chain: compoundExpression is always the
        // last node, and previousCompoundExpression is the node before it.
        CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
        compoundExpression.setRelationType(ConditionalRelationType.AND);
        CompoundConditionalExpression previousCompoundExpression = null;
        join.setJoinCondition(compoundExpression);

        Iterator it1 = leftColumns.iterator();
        Iterator it2 = rightColumns.iterator();

        while (it1.hasNext()) {
            QualifiedColumn leftColumn = (QualifiedColumn) it1.next();
            QualifiedColumn rightColumn = (QualifiedColumn) it2.next();

            SimpleConditionalExpression_Comparison expression = new SimpleConditionalExpression_Comparison();
            expression.setLeftExpression(leftColumn);
            expression.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            expression.setRightExpression(rightColumn);

            // The first equality fills the root's left side; each later one goes into a new AND
            // node hung off the current node's right side.
            if (compoundExpression.getLeftExpression() == null) {
                compoundExpression.setLeftExpression(expression);
            }
            else {
                CompoundConditionalExpression newCompoundExpression = new CompoundConditionalExpression();
                newCompoundExpression.setRelationType(ConditionalRelationType.AND);
                newCompoundExpression.setLeftExpression(expression);
                compoundExpression.setRightExpression(newCompoundExpression);
                previousCompoundExpression = compoundExpression;
                compoundExpression = newCompoundExpression;
            }
        }
        // With one column pair the root AND has only a left side, so the bare equality becomes the
        // condition. With three pairs the chain root(e1, C2), C2(e2, C3), C3(e3) is folded so that
        // C2's right side becomes e3, giving e1 AND (e2 AND e3). With no pairs the condition ends
        // up null.
        if (previousCompoundExpression == null) {
            join.setJoinCondition((ConditionalExpression)compoundExpression.getLeftExpression());
        }
        else {
            previousCompoundExpression.setRightExpression(compoundExpression.getLeftExpression());
        }
        return join;
    }
    
    
    /**
     * Returns true if some join already in the model connects the same two tables, matched by SAS
     * name ignoring case in either direction, and, in the columns mode, references the same set of
     * column names.
     */
    private boolean isJoinAlreadyInBusinessModel(DataSourceTable leftTable, DataSourceTable rightTable, List leftColumns, List rightColumns, BusinessModel sourceBusinessModel, int filterOutJoinBehavior) throws MetadataException {
        boolean returnValue = false;
        
        List<Join> businessModelJoins = sourceBusinessModel.getObjects(
                                            true, 
                                            Join.class);
        
        Iterator<Join> it = businessModelJoins.iterator();
        // With FILTER_JOINS_NONE the loop body never runs, so the result is false; the loop also
        // stops at the first match.
        while (it.hasNext() && returnValue == false && filterOutJoinBehavior != FILTER_JOINS_NONE) {
            
            Join join = it.next();
            
            DataSourceTable leftDataSource = join.getLeftDataSource();
            DataSourceTable rightDataSource = join.getRightDataSource();
            
            // The orientation of the existing join does not matter: left/right may match either
            // way round.
            ConditionalExpression joinExpression = join.getJoinCondition();
            
            // check on tables
            if ( 
                (rightTable.getSasName().equalsIgnoreCase(rightDataSource.getSasName()) 
                        && leftTable.getSasName().equalsIgnoreCase(leftDataSource.getSasName()))
                    || 
                (rightTable.getSasName().equalsIgnoreCase(leftDataSource.getSasName()) 
                        && leftTable.getSasName().equalsIgnoreCase(rightDataSource.getSasName())) 
               )
            {
                // In the tables mode a match on the two tables alone is enough.
                if (filterOutJoinBehavior == FILTER_JOINS_BASED_ON_TABLES) {
                    returnValue = true;
                }
                else
                if (filterOutJoinBehavior == FILTER_JOINS_BASED_ON_TABLES_COLUMNS)
                {
                    // check on columns: the column names referenced by the existing
                    // join and those of the key columns must match both ways

                    List joinColumnNames = ListUtils.newList();
                    
                    // Only QualifiedColumn items among the directly referenced items count; other
                    // referenced items are ignored.
                    List items = joinExpression.getDirectlyReferencedItemsInDownwardDefinition();

                    Iterator it2 = items.iterator();
                    while (it2.hasNext())
                    {
                        AbstractModelItem item = (AbstractModelItem) it2.next();
                        if (item instanceof QualifiedColumn)
                        {
                            QualifiedColumn qc = (QualifiedColumn)item;
                            joinColumnNames.add(qc.getSasName());
                        }
                    }
                    
                    // We will start by checking if all of the columns in the join
                    // are contained within the set of columns that define it
                    
                    List sourceColumnNames = ListUtils.newList();
                    
                    // Names from both key sides are pooled without table qualification, so a
                    // column name shared by both tables appears twice here.
                    it2 = leftColumns.iterator();
                    while (it2.hasNext())
                    {
                        sourceColumnNames.add(((QualifiedColumn)it2.next()).getSasName());
                    }
                    it2 = rightColumns.iterator();
                    while (it2.hasNext())
                    {
                        sourceColumnNames.add(((QualifiedColumn)it2.next()).getSasName());
                    }
                            
                    // Mutual containsAll compares the names as sets, ignoring order and repeats,
                    // so key columns A, B match a join referencing B, A, but not one referencing
                    // only A.
                    if (sourceColumnNames.containsAll(joinColumnNames)
                        && joinColumnNames.containsAll(sourceColumnNames))
                    {
                        returnValue = true;
                    }
                    
                }
            }
        }
        
        // A false result means the caller will build a new join for these tables and columns.
        return returnValue;
    }
}
