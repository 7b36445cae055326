package com.ralnoro.iquery.metadata.business.impl;

/**
 * Records that a repository resource (the constrainee) must be written under another one (the
 * constrainer) in the external resources of a persisted model, and under which relationship; for
 * example a column under its table.
 */
public class ResourceConstraint {

    /**
     * With the no-argument constructor, all three fields stay null until the setters run; toString
     * then prints null for them.
     */
    private AbstractModelItem _constrainer;
    private String _relationshipName;
    private AbstractModelItem _constrainee;

    /**
     * Makes an empty constraint, to be filled with the setters.
     */
    public ResourceConstraint() {
    }

    /**
     * Makes a constraint.
     * @param constrainer the resource the constrainee is written under
     * @param relationshipName the relationship between them
     * @param constrainee the constrained resource
     */
    public ResourceConstraint(AbstractModelItem constrainer, String relationshipName, AbstractModelItem constrainee) {
        // No argument is checked, and null is kept as given.
        _constrainer = constrainer;
        _relationshipName = relationshipName;
        _constrainee = constrainee;
    }

    /** @return the resource the constrainee is written under */
    public AbstractModelItem getConstrainer() {
        return _constrainer;
    }

    /** @param constrainer the resource the constrainee is written under */
    public void setConstrainer(AbstractModelItem constrainer) {
        _constrainer = constrainer;
    }

    /** @return the relationship between the constrainer and the constrainee */
    public String getRelationshipName() {
        return _relationshipName;
    }

    /** @param relationshipName the relationship between the constrainer and the constrainee */
    public void setRelationshipName(String relationshipName) {
        _relationshipName = relationshipName;
    }

    /** @return the constrained resource */
    public AbstractModelItem getConstrainee() {
        return _constrainee;
    }

    /** @param constrainee the constrained resource */
    public void setConstrainee(AbstractModelItem constrainee) {
        _constrainee = constrainee;
    }

    @Override
    public String toString() {
        // A column C under table T through relationship Columns prints as "ResourceConstraint[T
        // -Columns-> C]".
        return "ResourceConstraint[" + _constrainer + " -" + _relationshipName + "-> " + _constrainee + "]";
    }
}
