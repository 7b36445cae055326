package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.Vector;

/**
 * A list of {@link JoinType}s, such as the join types a user may choose for a join. It is a
 * Vector, so copies are made with {@link #clone()} and the first entry is
 * {@link #firstElement()}.
 */
@SASScope("ALL")
@SubjectToChange
public class JoinTypeList extends Vector<JoinType> {

    /**
     * Vector is Serializable; a fixed id keeps saved lists readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every join type a join may have: inner, left, right, full and cross. Do not change it;
     * clone it to get a list of one's own.
     */
    @SASScope("ALL")
    public static final JoinTypeList ALL_JOIN_TYPES = new JoinTypeList();
    static {
        // NONE is left out: it marks that no join type was chosen, not a join a user could pick.
        ALL_JOIN_TYPES.add(JoinType.INNER);
        ALL_JOIN_TYPES.add(JoinType.LEFT);
        ALL_JOIN_TYPES.add(JoinType.RIGHT);
        ALL_JOIN_TYPES.add(JoinType.FULL);
        ALL_JOIN_TYPES.add(JoinType.CROSS);
    }

    /**
     * Makes an empty list.
     */
    @SASScope("ALL")
    public JoinTypeList() {
        super();
    }
}
