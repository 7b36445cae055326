package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;

/**
	Defines the behavior of a relationship between two dataTables. 
*/
@SASScope
public interface Join extends BusinessRule {
    /**
        Retrieve one of the tables that have been fused
        as a logical data source based on this join.
        @return One of the tables that have been fused
        as a logical data source based on this join.
    */
    public DataSourceTable getLeftDataSource();
    /**
        Set one of the tables that have been fused
        as a logical data source based on this join.
        @param source Left table of the join.
    */
    void setLeftDataSource(DataSourceTable source);
    /**
        Retrieve one of the tables that have been fused
        as a logical data source based on this join.
        @return One of the tables that have been fused
        as a logical data source based on this join.
    */
    public DataSourceTable getRightDataSource();
    /**
        Set one of the tables that have been fused
        as a logical data source based on this join.
        @param source Right table of the join.
    */
    void setRightDataSource(DataSourceTable source);
    /**
        Retrieve the JoinType for this Join, where the 
        type defines the look/feel of the relationship, 
        sepecifically if it is only spanning common items
        or not (touching unmatch items, like outer joins.)
        @return The relationship type.
    */
    JoinRelationshipType getRelationshipType();
    /**
        Set the RelationshipType for this Join, where the 
        type defines the look/feel of the relationship, 
        sepecifically if it is only spanning common items
        or not (touching unmatched items, like outer joins.)
        @param joinType The relationship type.
    */
    void setRelationshipType(JoinRelationshipType joinType);
    /**
        Retrieve the cost weight of this join used in by the query builder
        to resolve disjointed paths.  Join cost does not impact the end-user's
        result set, it allows distance paths to be made.
        @return An int that represents the user's coefficient for the given
        join.
    */
    public int getCost();
    /**
        Set the cost weight of this join used in by the query builder
        to resolve disjointed paths.  Join cost does not impact the end-user's
        result set, it allows distance paths to be made.
        @param cost An int that represents the user's coefficient for this 
        join.
    */
    void setCost(final int cost);
    /**
        @return A {@link com.ralnoro.iquery.metadata.Cardinality} that determines
		the relationship
		between duplicate key values in the "one" table and the "many" table.
    */
    Cardinality getCardinality();
    /**
        Set the {@link com.ralnoro.iquery.metadata.Cardinality} that determines
		the relationship
		between duplicate key values in the "one" table and the "many" table.
    */
    void setCardinality(Cardinality cardinality);
    /**
        For Many-To-One Key, What type of join the user wants to use.
        @return The type of join the user wants to use.
    */
    JoinType getType();
    /**
        Set For Many-To-One Key, What type of join the user wants to use.
    */
    void setType(JoinType type);
    /**
       Retrieve the list of JoinTypes that are available by user 
       override when adding joins between data sources.  
       @return The allowed differentiations of inner-join type that a user 
       may assign to this join.
    */
    JoinTypeList getAllowedTypes();
    /**
       Set the list of JoinTypes that are available by user 
       override when adding joins between data sources.  
       @param types The allowed differentiations of inner-join type that a user 
       may assign to this join.
    */
    void setAllowedTypes(JoinTypeList types);
    /**
        Retrieve the expression that relates the two tables of this join.
        @package Internal API.
        @return The expression that defines a discrete join point for
        unjoined tables, if needed.
     */
    public ConditionalExpression getJoinCondition();
    /**
        Set the expression that relates the two tables of this join.
     * @package Internal API.
     * @param cond The expression that defines a discrete join point for
     * unjoined tables, if needed.
     */
	public void setJoinCondition(ConditionalExpression cond);

}
