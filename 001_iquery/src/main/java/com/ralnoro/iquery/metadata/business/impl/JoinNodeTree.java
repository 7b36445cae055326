package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of data sources reachable by joins from one data source the auto-joiner looks for.
 * Each node is a data source; its children are the data sources joined to it, left out those
 * already on the path from the root and those of the group being looked for. The tree grows one
 * level deeper on each pass of the search, and nodes whose cost is already no better than the
 * cheapest path found are not grown further.
 */
public class JoinNodeTree {

    private final DataSource _dataSource;
    private final JoinFeeder _joinFeeder;
    private final JoinNodeTree _parent;
    /** The cost of the join from the parent to this node; 0 for the root. */
    private final int _joinCost;

    /** The children, or null while this node has not been grown. */
    private List _children = null;
    /**
     * Both stay 0 until set, so an unset root starts at cost 0.
     */
    private int _myCost;
    private int _myLevel;

    /**
     * Makes the root of a tree.
     * @param dataSource the data source looked for
     * @param joinFeeder gives the joins of each data source
     */
    public JoinNodeTree(DataSource dataSource, JoinFeeder joinFeeder) {
        this(dataSource, joinFeeder, null, 0);
    }

    private JoinNodeTree(DataSource dataSource, JoinFeeder joinFeeder, JoinNodeTree parent, int joinCost) {
        _dataSource = dataSource;
        _joinFeeder = joinFeeder;
        _parent = parent;
        _joinCost = joinCost;
    }

    /** @param cost the total cost of the joins from the root to this node */
    public void setMyCost(int cost) {
        _myCost = cost;
    }

    /** @param level the depth of this node, the root being at the starting level */
    public void setMyLevel(int level) {
        _myLevel = level;
    }

    /**
     * Recomputes the cost and level of the nodes below this one and grows the tree down to the
     * given level. A node is not grown once its cost is no lower than the cheapest path found.
     *
     * @param maxLevel the deepest level nodes may have
     * @param lowestCostFound the cost of the cheapest path found, or
     *  {@link JoinAutoJoiner#JOIN_INITIAL_COST_FOUND} if none has been found
     * @return true if any node was added
     */
    public boolean setup(int maxLevel, int lowestCostFound) {
        boolean added = false;
        // Nodes at maxLevel are neither grown nor searched. Nor are nodes whose cost is not below
        // the cheapest found: with a cheapest cost of 5, a node at cost 5 stops.
        boolean mayGrow = (_myLevel < maxLevel)
            && (lowestCostFound == JoinAutoJoiner.JOIN_INITIAL_COST_FOUND || _myCost < lowestCostFound);
        // Children are looked up once. Later passes reuse them and only recompute costs and
        // levels.
        if (mayGrow && _children == null) {
            _children = new ArrayList();
            List joins = _joinFeeder.findJoinObjectsLookfor(_dataSource);
            for (int i = 0; i < joins.size(); i++) {
                JoinInfo join = (JoinInfo) joins.get(i);
                // Skipping data sources already on the path from the root, this node included,
                // keeps cycles out of the tree. Matching is by equals.
                if (!isOnPathFromRoot(join.getDataSource())) {
                    _children.add(new JoinNodeTree(join.getDataSource(), _joinFeeder, this, join.getCost()));
                    // added is set only when a node is actually created.
                    added = true;
                }
            }
        }
        if (mayGrow && _children != null) {
            for (int i = 0; i < _children.size(); i++) {
                JoinNodeTree child = (JoinNodeTree) _children.get(i);
                // A child's cost is its parent's cost plus the join cost. Root 0, a join of 3
                // gives 3, then a join of 2 gives 5.
                child.setMyCost(_myCost + child._joinCost);
                child.setMyLevel(_myLevel + 1);
                // Uses |= so that setup runs on every child.
                added |= child.setup(maxLevel, lowestCostFound);
            }
        }
        return added;
    }

    /**
     * Adds a {@link JoinInfo} for every node below the root, down to the given level, with its
     * cost and the data sources on the way from the root.
     *
     * @param maxLevel the deepest level reported
     * @param into the list the results are added to
     */
    public void returnAllDataSources(int maxLevel, List into) {
        // A node at maxLevel reports no children, so nothing deeper than maxLevel is reported.
        if (_children != null && _myLevel < maxLevel) {
            // The path includes this node but not the child. With root A, child B and grandchild
            // C, the JoinInfo for C has path [A, B].
            List pathToChildren = getPathFromRoot();
            for (int i = 0; i < _children.size(); i++) {
                JoinNodeTree child = (JoinNodeTree) _children.get(i);
                into.add(new JoinInfo(child._dataSource, child._myCost, pathToChildren));
                child.returnAllDataSources(maxLevel, into);
            }
        }
    }

    /** The data sources from the root down to this node. */
    private List getPathFromRoot() {
        List path = new ArrayList();
        for (JoinNodeTree node = this; node != null; node = node._parent) {
            // Inserting at the front puts the root first.
            path.add(0, node._dataSource);
        }
        return path;
    }

    /** True if the data source is this node's or one of its ancestors'. */
    private boolean isOnPathFromRoot(DataSource dataSource) {
        for (JoinNodeTree node = this; node != null; node = node._parent) {
            if (node._dataSource.equals(dataSource)) {
                return true;
            }
        }
        return false;
    }
}
