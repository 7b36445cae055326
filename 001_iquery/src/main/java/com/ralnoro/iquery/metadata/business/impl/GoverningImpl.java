package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Governing;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The governing rule of a model: limits on the rows a query returns (output observations) and
 * on the rows it reads to find them (input observations). A limit of 0 means no limit.
 */
public class GoverningImpl extends AbstractBusinessModelObject implements Governing {

    /** The value meaning "no limit". */
    static final int NO_LIMIT = 0;

    private int _outputObservations = NO_LIMIT;
    private int _inputObservations = NO_LIMIT;

    /**
     * Makes a rule without limits; used when it is read.
     */
    public GoverningImpl() {
    }

    /**
     * Makes a rule without limits in a model.
     * @param model the model
     */
    GoverningImpl(AbstractBusinessModel model) {
        super(model);
    }

    public int getOutputObservations() {
        return _outputObservations;
    }

    public void setOutputObservations(int observations) throws MetadataException {
        changeableCheck();
        // The value is set before the event is fired, so listeners read the new limit.
        _outputObservations = checkedLimit(observations);
        fireChangeEvent(EVENT_OUTPUT_OBS_CHANGED);
    }

    public int getInputObservations() {
        return _inputObservations;
    }

    /**
     * Sets the limit on the rows read.
     * @param observations the limit, 0 for none
     */
    public void setInputObservations(int observations) {
        changeableCheck();
        _inputObservations = checkedLimit(observations);
        fireChangeEvent(EVENT_INPUT_OBS_CHANGED);
    }

    /** A negative limit is taken as no limit. */
    private static int checkedLimit(int observations) {
        // For example, -5 gives 0, which means no limit. Positive values are kept as they are.
        return (observations < 0) ? NO_LIMIT : observations;
    }

    /**
     * Takes the limits of another governing rule.
     * @param source the rule to copy
     * @throws MetadataException if the source is not a governing rule or this rule may not change
     */
    public void copy(BusinessModelObject source) throws MetadataException {
        if (!(source instanceof Governing)) {
            throw new MetadataException(getMessageFormatter("GoverningImpl.CopyNotGoverning.fmt.txt",
                new Object[] { source }));
        }
        Governing governing = (Governing) source;
        // Goes through the setters, so copying into a rule that may not change is refused, each
        // limit fires its own event, and a negative source limit becomes 0.
        setOutputObservations(governing.getOutputObservations());
        setInputObservations(governing.getInputObservations());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The limits are plain ints, so nothing further needs copying.
        return super.clone();
    }

    /**
     * A governing rule refers to no resources.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * A governing rule refers to no resources.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
        // nothing to replace: the limits are plain numbers
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "GOV_";
    }

    @Override
    protected String getDefinitionElementName() {
        return "Governing";
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // NO_LIMIT is also the default given when reading below, so a limit written and read back
        // keeps its value.
        setIntAttr(thisElement, XMLV2.ATTR_GOVERNING_OUTOBS, _outputObservations, NO_LIMIT);
        setIntAttr(thisElement, XMLV2.ATTR_GOVERNING_INOBS, _inputObservations, NO_LIMIT);
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Reading assigns the fields directly: there is no changeable check, no event, and a
        // negative value is not turned into 0 here.
        _outputObservations = attrsProvider.consumeIntAttr(XMLV2.ATTR_GOVERNING_OUTOBS, NO_LIMIT);
        _inputObservations = attrsProvider.consumeIntAttr(XMLV2.ATTR_GOVERNING_INOBS, NO_LIMIT);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // The version 1 reader uses the same attribute names and defaults as the version 2 reader.
        _outputObservations = getIntAttr(thisElement, XMLV2.ATTR_GOVERNING_OUTOBS, NO_LIMIT);
        _inputObservations = getIntAttr(thisElement, XMLV2.ATTR_GOVERNING_INOBS, NO_LIMIT);
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // refers to nothing
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // refers to nothing
    }
}
