package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Defines base/static behavior of all time value expressions
 * @see com.ralnoro.iquery.metadata.expr.DateValueExpression
 * @see com.ralnoro.iquery.metadata.expr.TimeValueExpression
 * @see com.ralnoro.iquery.metadata.expr.TimestampValueExpression
 *
 */
@SASScope("ALL")
@SubjectToChange
public abstract class AbstractTimeValueExpression extends AbstractExpression
        implements ExpressionInterface {
    /**
     * The held date; null means no value, which makes the expression unusable and makes query
     * generation fail unless an explicit double is set.
     */
    @SASScope
    protected Date _chronoValue;

    /**
     * When set, this number is emitted as the query text in place of the formatted date, even if a
     * date is also held.
     */
    @SASScope
    protected Double _explicitDoubleValue;

    //Instantiation must be per concrete class
    @SASScope("ALL")
    @SubjectToChange
    protected AbstractTimeValueExpression() { }

    @SASScope("ALL")
    @SubjectToChange
    protected AbstractTimeValueExpression(Date value) {
        if (value == null) {
            _chronoValue = null;
        } else {
            // Cloned so a caller that later mutates its Date cannot change this expression.
            _chronoValue = (Date) value.clone();
        }

    }

    /**
     * Returns an instance of an AbstractTimeValueExpression specific
     * subclass.
     * @param value  the new expression object's initial value
     * @param expressionType the type of expression to instantiate.
     *           4 for a date, 5 for a time, 6 for a timestamp
     * @return a new AbstractTimeValueExpression object based on the desired expression type,
     *           or null for any other expression type
     * @throws IllegalArgumentException if value is null
     */
    public static AbstractTimeValueExpression newValue(Date value, int expressionType) {
        Utils.ensureNonNullArgument(value);
        AbstractTimeValueExpression out = null;
        // Any type other than 4, 5 or 6 leaves out null, so callers must check the result.
        if (expressionType == 4) {
            out =  new DateValueExpression(value);
        } else if (expressionType == 5) {
            out =  new TimeValueExpression(value);
        } else if (expressionType == 6) {
            out =  new TimestampValueExpression(value);
        }
        return out;
    }

    /**
     * Returns the value of this object.
     * @return a clone copy of reference the date type based on
     * the type of expression
     */
    public Date getValue() {
        // A copy is returned so callers cannot mutate the stored value.
        return (_chronoValue==null)?null:(Date) _chronoValue.clone();
    }

    @SASScope
    protected void _trustedSetValue(Date date) {
        // Stores the reference without copying, converting or firing an event; the caller gives up
        // ownership of the Date.
        this._chronoValue=date;
    }

    public void setValue(Date value) {
        if (value == null) {
            _chronoValue = null;
        } else {
            // Rebuilt through newCoreObject from the millisecond time so the stored object is the
            // subclass's own date type, not whatever Date subclass was passed.
            _chronoValue = newCoreObject(value.getTime());
        }
        fireChangeEvent(EVENT_VALUE_CHANGED);
    }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {
        AbstractTimeValueExpression clone = (AbstractTimeValueExpression) super.clone();
        if (_chronoValue != null) {
            // Deep copy of the date; the explicit double is an immutable Double and is shared.
            clone._chronoValue = (Date) _chronoValue.clone();
        }
        return clone;
    }

    /**
     * Get the value of <Code>_explicitDoubleValue<Code>.
     */
    public Double getExplicitDoubleValue() {
        return _explicitDoubleValue;
    }

    /**
     * Set the value of <Code>_explicitDoubleValue<Code>.
     */
    public void setExplicitDoubleValue(Double doubleValue) {
        _explicitDoubleValue = doubleValue;
        fireChangeEvent(EVENT_VALUE_CHANGED);
    }

    /**
     * Generates Query text.
     *
     * @param dataSelectionProcessor the data selection processor responsible
     * for generating query text for this expression
     * @return a query string
     * @throws NullPointerException if the dataSelectionProcessor
     * is null
     * @throws MetadataException if the query text can not be
     * generated
     *
     */
    public String generateQueryText(DataSelectionProcessorAbstract dataSelectionProcessor)
            throws MetadataException {
        String queryText = generateQueryText(
                dataSelectionProcessor.getDataSelection(),
                getConnectionType(dataSelectionProcessor));
        return queryText;
    }

    public String generateQueryText(DataSelection dataSelection, ConnectionType connectionType)
            throws MetadataException {
        Utils.ensureNonNullArgument(dataSelection);
        Utils.ensureNonNullArgument(connectionType);
        String queryText = null;
        if (_explicitDoubleValue != null) {
            // The explicit double takes priority; for example 1.5 yields "1.5" with no date
            // formatting.
            queryText = ""+ _explicitDoubleValue.doubleValue();
        }else {
            if (_chronoValue == null) {
               throw new MetadataException(getMessageFormatter(
                       "AbstractTimeValueExpression.IllDefined.txt"));
            }
            SimpleDateFormat formatter = getFormatter();
            String pattern = getPattern(dataSelection, connectionType);
            // The pattern depends on the data selection and connection type, so it is applied on
            // every call rather than fixed once.
            formatter.applyPattern(pattern);
            queryText = formatter.format(_chronoValue);
        }
        return queryText;
    }

    /**
     * Subclasses wrap a millisecond time in their own Date type; all reads and setValue go through
     * this.
     */
    abstract Date newCoreObject(long time);

    @SASScope
    protected abstract String getPattern(DataSelection dataSelection, ConnectionType connectionType)
            throws MetadataException;


    @SASScope
    protected abstract SimpleDateFormat getFormatter();

    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model) throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }


    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model, boolean recursive)
              throws MetadataException {
        // nothing to do here
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
            throws MetadataException {
        // A null date is omitted, and reading back then yields null, so null round-trips.
        if (_chronoValue != null) {
            String xmlTimestamp = writingContext.getXMLTimestampToMillisecond(_chronoValue);
            setAttr(thisElement, "timestamp", xmlTimestamp);
        }
        if (_explicitDoubleValue != null) {
            setDoubleAttr(thisElement, "explicitDoubleValue", _explicitDoubleValue);
        }
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The attribute reading is always applied, so a missing timestamp clears any existing
        // value.
        Date timestamp = attrsProvider.consumeTimestampAttr("timestamp", null);
        if (timestamp != null) {
            //Convert to the subclass's date type
            _chronoValue = newCoreObject(timestamp.getTime());
        } else {
            _chronoValue = null;
        }
        _explicitDoubleValue = attrsProvider.consumeDoubleAttr("explicitDoubleValue", null);
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException {
        Long longTimeObject = getLongAttr(thisElement, "javaLongTimeValue");
        if (longTimeObject != null) {
            long longTimeValue = longTimeObject.longValue();
            // If the attribute is absent the current value is kept, unlike consumeAttributes which
            // clears it.
            _chronoValue = newCoreObject(longTimeValue);
        }
        _explicitDoubleValue = getDoubleAttr(thisElement, "explicitDoubleValue");
    }

    @Override
    public boolean equals(Object obj) {
        boolean out=false;
        if (obj ==null){//can't be same object
          return false;
        }
        // Exact class match, so a date and a timestamp with the same instant are never equal. The
        // explicit double is ignored here.
        if (obj.getClass() == this.getClass()){
          AbstractTimeValueExpression objtv = (AbstractTimeValueExpression) obj;
          if ((objtv._chronoValue ==null &&_chronoValue==null) ||  //both null
              (objtv._chronoValue!=null && _chronoValue!=null &&
              objtv._chronoValue.toString().equals(_chronoValue.toString()))){
              out=true;
          }
        }
        return out;
    }

    @Override
    @SASScope
    public int hashCode() {
        int hashCode=113;
        if (_chronoValue != null) {
          // Uses the hash of the string form, as equals compares string forms; keep the two in step
          // when changing either.
          hashCode += _chronoValue.toString().hashCode();
        }
        return hashCode;
    }

    @Override
    @SASScope
    public String toString() {
        String out =null;
        if (_chronoValue ==null){
          // "-" marks a missing date; the explicit double, if any, is appended in parentheses, for
          // example "-(1.5)".
          out="-";
        }else {
            out=_chronoValue.toString();
        }
        if (_explicitDoubleValue != null) {
          out+="(";
          out+=_explicitDoubleValue.toString();
          out+=")";
        }
        return out;
    }

    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Only a missing date is reported, even when an explicit double would let query generation
        // succeed.
        if ((_chronoValue == null)) {
            reasons.add(new Reason(this,
                    2, 4,
                    "AbstractTimeValueExpression.IllDefined.fmt.txt",
                            new String[] {getDefinitionElementName()}));
        }
    }

    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        //no directly referenced
    }

    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        //no directly referenced
    }

    /**
     * Determines the connection type from the data selection processor.
     * @param dataSelectionProcessor the data selection processor
     * @return ConnectionType.IOM_TSSQL if dataSelectionProcessor.isTSSQL() is true,
     * ConnectionType.IOM otherwise
     * @throws MetadataException if isTSSQL() throws a GenerationException
     */
    @SASScope
    protected ConnectionType getConnectionType(DataSelectionProcessorAbstract dataSelectionProcessor)
            throws MetadataException {
        try {
            // Only TSSQL processors map to IOM_TSSQL; every other processor is treated as IOM.
            return (dataSelectionProcessor.isTSSQL() ?
                    ConnectionType.IOM_TSSQL : ConnectionType.IOM);
        } catch (GenerationException e) {
            throw new MetadataException(e, null);
        }
    }

    /**
     * Event fired when the value changes - {@value}.
     */
    public static final String EVENT_VALUE_CHANGED = "Value changed";
}
