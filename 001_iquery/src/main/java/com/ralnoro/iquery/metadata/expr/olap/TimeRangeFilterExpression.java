package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Keeps the members of a time hierarchy, at a given level, that lie between a start
 * member and an end member. Either bound may be left out for an open range. The bounds are
 * member unique names (character constants) or single-selection prompts.
 */
@SASScope("ALL")
@SubjectToChange
public class TimeRangeFilterExpression extends AbstractTimeRangeFilterExpression {

    /** Fired when the start member changes. */
    public static final String EVENT_START_DATE_MEMBER_CHANGED = "The Start Date attribute has changed";

    /** Fired when the end member changes. */
    public static final String EVENT_END_DATE_MEMBER_CHANGED = "The End Date attribute has changed";

    /**
     * Null means an open bound. The setters reject null, so an open bound comes only from the
     * no-argument constructor or from reading metadata.
     */
    private ExpressionInterface _startMember = null;
    private ExpressionInterface _endMember = null;

    /**
     * The unique name of the lowest member that is an ancestor of every member in the
     * range; found from the cube on first use and persisted.
     */
    private String _memberLevelRoot = null;

    private static final Logger _logger = Logger.getLogger(TimeRangeFilterExpression.class);

    /**
     * Creates a range with no bounds and no level yet.
     */
    public TimeRangeFilterExpression() {
        super();
    }

    /**
     * Creates a range between two members.
     *
     * @param startMember the first member of the range
     * @param endMember the last member of the range
     */
    public TimeRangeFilterExpression(ExpressionInterface startMember, ExpressionInterface endMember) {
        super();
        // Both bounds must be non-null, and each setter fires its own change event.
        setStartMember(startMember);
        setEndMember(endMember);
    }

    /**
     * Sets the first member by its unique name.
     *
     * @param startDateMember the member unique name
     * @throws IllegalArgumentException if the name is null
     */
    public void setStartDateMember(String startDateMember) throws IllegalArgumentException {
        setStartMember(memberConstant(startDateMember));
    }

    /**
     * Sets the last member by its unique name.
     *
     * @param endDateMember the member unique name
     * @throws IllegalArgumentException if the name is null
     */
    public void setEndDateMember(String endDateMember) throws IllegalArgumentException {
        setEndMember(memberConstant(endDateMember));
    }

    /**
     * Sets the first member of the range.
     *
     * @param startMember a character constant or a prompt
     * @throws IllegalArgumentException if the member is null
     */
    public void setStartMember(ExpressionInterface startMember) throws IllegalArgumentException {
        if (startMember == null) {
            throw nullMember();
        }
        _startMember = startMember;
        // A new bound changes the member set, so the cached root is dropped and looked up again on
        // the next getMemberLevelRoot call.
        _memberLevelRoot = null;
        fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);
    }

    /**
     * Sets the last member of the range.
     *
     * @param endMember a character constant or a prompt
     * @throws IllegalArgumentException if the member is null
     */
    public void setEndMember(ExpressionInterface endMember) throws IllegalArgumentException {
        if (endMember == null) {
            throw nullMember();
        }
        _endMember = endMember;
        // Dropped for the same reason as in setStartMember.
        _memberLevelRoot = null;
        fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);
    }

    /** @return the first member, or null for a range open at the start */
    public ExpressionInterface getStartMember() {
        return _startMember;
    }

    /** @return the last member, or null for a range open at the end */
    public ExpressionInterface getEndMember() {
        return _endMember;
    }

    /** @return the unique name of the first member, or null when it is not a constant */
    public String getStartDateMember() {
        // Null both for an open bound and for a prompt bound.
        return (_startMember instanceof ConstantExpression) ? ((ConstantExpression) _startMember).getValue() : null;
    }

    /** @return the unique name of the last member, or null when it is not a constant */
    public String getEndDateMember() {
        return (_endMember instanceof ConstantExpression) ? ((ConstantExpression) _endMember).getValue() : null;
    }

    /**
     * Returns the unique name of the lowest member that is an ancestor of every member in
     * the range. It is found by running the range's set against the cube the first time it
     * is asked for; a range with prompts has no fixed members, and then, or when the cube
     * cannot be asked, the root stays unknown.
     *
     * @return the member unique name, or null when unknown
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getMemberLevelRoot() {
        ExpressionInterface whatToCompare = getWhatToCompare();
        // Looked up only while unknown, only for a data item and only with no prompts among the
        // resources. A failed lookup leaves null, so each later call queries the cube again.
        if (_memberLevelRoot == null && whatToCompare instanceof DataItem
                && getResources(Prompt.class, 65535).size() == 0) {
            _memberLevelRoot = findMemberLevelRoot(((DataItem) whatToCompare).getBusinessModel());
        }
        return _memberLevelRoot;
    }

    // runs the range's member set against the cube of the model and reads the common ancestor
    private String findMemberLevelRoot(BusinessModel model) {
        String root = null;
        OLAPDataSet olapDataSet = null;
        try {
            // The range's member set as an MDX set, wrapped in a query on the model's cube.
            String expSet = TimeRangeFilter.getMDXExpression(this, null);
            String mdxSet = MDXGenerationUtil.buildSetQuery(expSet, OLAPConnectionInfoUtil.getCubeName(model));
            olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
            if (olapDataSet != null) {
                OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
                // Runs before getFilterTupleAncestor, which is given no data set of its own; keep
                // the two calls together and in this order.
                olapServerUtil.getFilterTupleList(olapDataSet, new ArrayList(), false);
                root = olapServerUtil.getFilterTupleAncestor();
            }
        } catch (Exception e) {
            // the root stays unknown and is looked for again on the next call
            if (_logger.isDebugEnabled()) {
                _logger.debug("No member level root for " + getStartDateMember() + " - " + getEndDateMember(), e);
            }
        } finally {
            // Closed on success and on failure alike. A close error is only logged, so it cannot
            // replace the root found.
            if (olapDataSet != null) {
                try {
                    olapDataSet.close();
                } catch (Exception e) {
                    _logger.debug("Error while closing the OlapDataSet", e);
                }
            }
        }
        return root;
    }

    private ConstantExpression memberConstant(String member) {
        if (member == null) {
            throw nullMember();
        }
        ConstantExpression constant = new ConstantExpression();
        // The same type code that checkCharacter accepts, so a bound set by name never yields a
        // type reason.
        constant.setExpressionType(3);
        constant.setValue(member);
        return constant;
    }

    private IllegalArgumentException nullMember() {
        // Callers throw the returned exception; the message is logged at error level each time a
        // null member is rejected.
        String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
        _logger.error(errmsg);
        return new IllegalArgumentException(errmsg);
    }

    /**
     * Returns the readable text of this filter.
     */
    @Override
    public String toString() {
        try {
            return StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            _logger.debug("Exception getting readable text for TimeRangeFilterExpression", me);
            // Fallback when no readable text can be built. A prompt bound prints as null, e.g.
            // "TimeRangeFilterExpression(level: null - [Time].[2005])".
            return "TimeRangeFilterExpression(" + getLevel() + ": " + getStartDateMember() + " - " + getEndDateMember() + ")";
        }
    }

    @Override
    protected String getDefinitionElementName() {
        return "TimeRangeFilterExpr"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_startMember, thisElement, writingContext, "StartDateMember"); //$NON-NLS-1$
        writeRelatedObject(_endMember, thisElement, writingContext, "EndDateMember"); //$NON-NLS-1$
        setAttr(thisElement, "memberLevelRoot", _memberLevelRoot); //$NON-NLS-1$
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Reads back the persisted root, so a loaded range need not query the cube for it.
        _memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Assigned directly rather than through the setters: there is no null check and no change
        // event, and the root read by consumeAttributes is kept rather than reset.
        _startMember = (ExpressionInterface) riHolder.consumeObject("StartDateMember"); //$NON-NLS-1$
        _endMember = (ExpressionInterface) riHolder.consumeObject("EndDateMember"); //$NON-NLS-1$
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Open bounds are skipped, so no null enters the list.
        if (_startMember != null) {
            intoList.add(_startMember);
        }
        if (_endMember != null) {
            intoList.add(_endMember);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _startMember = (ExpressionInterface) replace(_startMember, oldObject, newObject);
        _endMember = (ExpressionInterface) replace(_endMember, oldObject, newObject);
    }

    /**
     * Each bound given must be a character value.
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Types are checked only once references are resolved; an open bound passes.
        if (!isUnresolved()) {
            checkCharacter(_startMember, reasons);
            checkCharacter(_endMember, reasons);
        }
    }

    private void checkCharacter(ExpressionInterface member, List reasons) {
        if (member != null && member.getExpressionType() != 3) {
            List expTypes = ExpressionUtil.getJdbcTypes(member.getExpressionType());
            // Arguments are the bound, the name of the type expected, and the name of the first
            // JDBC type of the bound's expression type.
            Object[] reasonArgs = { member, JDBCDataTypeInfo.getJDBCTypeString(1),
                    JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0)) };
            reasons.add(new Reason(this, 2, 226, "DataItemTimeFilterBadExpressionType.txt", reasonArgs));
        }
    }

    /**
     * A bound given by a prompt needs a prompt for one member name.
     */
    @Override
    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        super.accumulateReasonsPromptsAreUnusable(reasons);
        // Only prompt bounds are checked, resolved or not; constants and open bounds pass.
        checkPrompt(_startMember, reasons);
        checkPrompt(_endMember, reasons);
    }

    private void checkPrompt(ExpressionInterface member, List reasons) {
        if (member instanceof Prompt && !isValidOlapMemberPrompt((Prompt) member)) {
            reasons.add(new Reason(this, 8, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
                    new Object[] { this, member }));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TimeRangeFilterExpression clone = (TimeRangeFilterExpression) super.clone();
        // The bounds go through cloneReferencedExpression instead of staying shared from
        // super.clone(); the root string is shared as it stands.
        clone._startMember = cloneReferencedExpression(_startMember);
        clone._endMember = cloneReferencedExpression(_endMember);
        return clone;
    }
}
