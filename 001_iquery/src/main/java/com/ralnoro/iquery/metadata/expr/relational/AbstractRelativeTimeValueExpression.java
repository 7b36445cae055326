package com.ralnoro.iquery.metadata.expr.relational;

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
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
* Abstract class for all relative time value expressions:
* constant expressions that represent relative dates & times e.g. "today"
* 
* For queries, a relative date or time is expressed by:
* <pre>
 *      [align] [adjust] [unit] [from]
 * </pre>
 * <dl>
 * <dt>[align]</dt>
 * <dd>Indicates the granularity of the value returned by this expression, e.g. 'midnight' vs 'current time'.  In the absence of an value for "align" a current time value is used.</dd> 
 * <dt>[adjust]</dt>
 * <dd>is how many 'units' to which the value is adjusted.</dd>
 * <dt>[unit]</dt>
 * <dd>the unit of time, e.g. 'date' or 'week'.</dd>
 * <dt>[from]</dt>
 * <dd>the initial date or time that acts as the starting point for the expression</dd>
 * </dl>
* <p>
 * 
 * These expression types impose further restrictions on the valid combinations of [align], [adjust], [unit] and [from],
 * e.g. some choices for [adjust] do not make sense for [from] values representing time of day.
* <p>
* <b>Unstable</b>: This interface may be revised to provide improved type-specific semantics.
 */

@SASScope("ALL")
@SubjectToChange
public abstract class AbstractRelativeTimeValueExpression
        extends AbstractExpression
{

    /**
     * Returns an empty relative date expression.
     * @return a new instance
     */
    @SubjectToChange
    public static AbstractRelativeTimeValueExpression getRelativeSASDateExpression()
    {
        return new RelativeDateValueExpression();
    }

    /**
     * Event from unit changes
     */
    @SubjectToChange
    public static final String EVENT_UNIT_CHANGED = "Unit changed";

    /**
     * Event from multiplier changes
     */
    @SubjectToChange
    public static final String EVENT_MULTIPLIER_CHANGED = "Multiplier changed";

    /**
     * Event from alignment changes
     */
    @SubjectToChange
    public static final String EVENT_ALIGNMENT_CHANGED = "Alignment changed";

    /**
     * Event from time shift direction changes
     */
    @SubjectToChange
    public static final String EVENT_SHIFT_DIRECTION_CHANGED = "Shift Direction changed";

    /**
     * Event from shifting from changes
     */
    @SubjectToChange
    public static final String EVENT_SHIFT_FROM_CHANGED = "Shift from changed";

    /**
     *  Where this time expression starts counting from.
     */
    private ExpressionInterface _shiftingFrom = null;

    /**
     *  the alignment of this time expression
     */
    private TimeShiftAlignment _shiftAlignment = null;

    /**
     *  the actual time unit of this expression
     */
    private TimeShiftUnit _shiftUnit = null;

    /**
     * the shift direction or time differential of this expression
     */
    private TimeShiftDirection _shiftDirection = null;

    /**
     * the time multiplier associated with this expression
     */
    private int _shiftMultiplier;

    /**
     * protection from unintential change
     */
    private boolean _constant = false;

    /**
     *   logger
     */
    private static final Logger _logger = Logger.getLogger(AbstractRelativeTimeValueExpression.class);

    /**
     * Concrete subclasses should implement their constructors
     * hooking the persistence and runtime facets together by
     * calling the scoped constructor below.
     */
    @SASScope
    protected AbstractRelativeTimeValueExpression()
    {
      // do nothing
    }
    
    /**
     * Create a relative date/time expression.  The expression only becomes valid
     * after the "shift from" facet or parameter is set.
     */
    @SASScope
    protected AbstractRelativeTimeValueExpression(ExpressionInterface exp,
            TimeShiftUnit unitValue, TimeShiftDirection directionValue, int multiplierValue,
            TimeShiftAlignment alignmentValue, boolean isConstant)
    {
        // The scalar facets are stored without validation; only the shift from is checked, and an
        // invalid one leaves _shiftingFrom null so the expression reports itself unusable.
        _shiftUnit = unitValue;
        _shiftDirection = directionValue;
        _shiftMultiplier = multiplierValue;
        _shiftAlignment = alignmentValue;
        // initial expression must be valid
        if (isValidShiftFrom(exp))  
        {
            _shiftingFrom = exp;            
        }
        // The constant flag is set last, so the assignments above are not blocked by it; once set,
        // every setter throws MetadataException.
        _constant = isConstant;
    }

    @SubjectToChange
    public abstract int getExpressionType();

    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
            BusinessModel model) throws MetadataException {
        // The non-recursive form delegates to the recursive one with recursive set to true.
        replaceResource(oldResource, newResource, model, true);
    }

    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model, boolean recursive) throws MetadataException {
    }

    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        List invalidReasons = buildReasonsUnusable();
        if (null != invalidReasons && invalidReasons.size() > 0)
        {
            for (int i = 0; i < invalidReasons.size(); i++)
            {
                // One Reason is added for each message from buildReasonsUnusable, on top of those
                // added by the superclass.
                reasons.add(new Reason(this, 2,
                        70, 
                            "AbstractRelativeTimeValueExpression.IllDefined.fmt.txt",
                            new Object[]{invalidReasons.get(i)}));
            }
            
        }
    }

    /**
     * Constant expressions are returned as is.
     */
    @SASScope
    public Object clone()
            throws CloneNotSupportedException
    {
        Object result = null;
        // A constant cannot be changed through its setters, so sharing the same instance is
        // treated as a clone.
        if (isConstant())
        {
            result = this;
        }
        else
        {
            AbstractRelativeTimeValueExpression clone =
                    (AbstractRelativeTimeValueExpression) super.clone();
            clone._shiftAlignment = _shiftAlignment;
            clone._shiftDirection = _shiftDirection;
            clone._shiftMultiplier = _shiftMultiplier;
            clone._shiftUnit = _shiftUnit;

            // clone related object
            clone._shiftingFrom = _shiftingFrom == null
                    ? null : (ExpressionInterface) _shiftingFrom.clone();
            result = clone;
        }
        return result;
    }

    /**
    * @return the alignment for the time expression
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftAlignment getAlignment()
    {
        return _shiftAlignment;
    }

    /**
     * Set the alignment for the Time Expression
     * @param alignment the alignment, not null
      */
    @SubjectToChange
    public void setAlignment(TimeShiftAlignment alignment)
            throws MetadataException, IllegalArgumentException
    {
        // Every setter checks the constant flag before validating its argument, so a constant
        // rejects even a null value with MetadataException.
        if (_constant)
        {
            throw new MetadataException(
                    getMessageFormatter("RelativeDateValueExpression.unableToSetValueOnConstant.txt"));
        }
        ensureNonNullArgument(alignment);
        // A change event fires only when the value actually differs, so setting the same value
        // again notifies no listeners.
        if (different(alignment, _shiftAlignment))
        {
            _shiftAlignment = alignment;
            fireChangeEvent(EVENT_ALIGNMENT_CHANGED);
        }
    }

    /**
    *  Write out a processed (low level) document of the expression
    */
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
            throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        // only values that differ from the defaults used on reading are persisted
        if (null != _shiftAlignment && !_shiftAlignment.equals(TimeShiftAlignment.NONE))
        {
            setAttr(thisElement, "shiftAlignment", _shiftAlignment
                    .getPersistentForm());
        }
        // A zero multiplier is omitted and reads back as 0.
        if (_shiftMultiplier != 0)
        {
            setIntAttr(thisElement, "shiftMultiplier", _shiftMultiplier);
        }
        // The default unit depends on getBaseTimeUnit, so a subclass that changes its base unit
        // changes how stored documents without shiftUnit are read.
        if (null != _shiftUnit && !_shiftUnit.equals(getBaseTimeUnit()))
        {
            setAttr(thisElement, "shiftUnit", _shiftUnit
                    .getPersistentForm());
        }
        if (null != _shiftDirection && !_shiftDirection.equals(TimeShiftDirection.CURRENT))
        {
            setAttr(thisElement, "shiftDirection", _shiftDirection
                    .getPersistentForm());
        }
        writeRelatedObject(_shiftingFrom, thisElement, writingContext,
                "ShiftingFrom");
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        String attr = attrsProvider.consumeAttr("shiftAlignment");
        if (attr != null)
        {
            _shiftAlignment = TimeShiftAlignment.fromPersistentForm(attr);
        }
        else
        {
            // A missing attribute means NONE, matching the value that writeDefinition omits.
            _shiftAlignment = TimeShiftAlignment.NONE;
        }
        _shiftMultiplier = attrsProvider.consumeIntAttr("shiftMultiplier", 0);
        attr = attrsProvider.consumeAttr("shiftDirection");
        if (attr != null)
        {
            _shiftDirection = TimeShiftDirection.fromPersistentForm(attr);
        }
        else
        {
            _shiftDirection = TimeShiftDirection.CURRENT;
        }

        attr = attrsProvider.consumeAttr("shiftUnit");
        if (attr != null)
        {
            _shiftUnit = TimeShiftUnit.fromPersistentForm(attr);
        }
        else
        {
            _shiftUnit = getBaseTimeUnit();
        }
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // A missing ShiftingFrom related object leaves the field null, which buildReasonsUnusable
        // reports.
        _shiftingFrom = (ExpressionInterface) riHolder
                .consumeObject("ShiftingFrom");
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException
    {
        String attr = getAttr(thisElement, "shiftAlignment");
        if (attr != null)
        {
            _shiftAlignment = TimeShiftAlignment.fromPersistentForm(attr);
        }
        else
        {
            _shiftAlignment = TimeShiftAlignment.NONE;
        }
        _shiftMultiplier = getIntAttr(thisElement, "shiftMultiplier", 0);
        attr = getAttr(thisElement, "shiftDirection");
        if (attr != null)
        {
            _shiftDirection = TimeShiftDirection.fromPersistentForm(attr);
        }
        else
        {
            _shiftDirection = TimeShiftDirection.CURRENT;
        }

        attr = getAttr(thisElement, "shiftUnit");
        if (attr != null)
        {
            _shiftUnit = TimeShiftUnit.fromPersistentForm(attr);
        }
        else
        {
            _shiftUnit = getBaseTimeUnit();
        }

        // must have ShiftingFrom object
        setShiftingFrom((ExpressionInterface) v1_readItemUnderSubelement(
                thisElement, readingContext, "ShiftingFrom", VALID_TYPES_ANY_EXPRESSION));
    }

    /**
     * Returns the generated text, for SAS orientated engines 
     * 
     * @param dataSelection the DataSelection being generated.  This value
     * shall not be null.
     * @param connectionType the connectionType being generated against.  This value
     * shall not be null
     * @param shiftFromValue the (already generatated) right hand side value for
     * this expression, used to allow parameters to derive their query text. 
     * This value shall not be null
     * 
     */
    @SASScope
    public String generateQueryText(DataSelection dataSelection,
            ConnectionType connectionType, String shiftFromValue)
            throws MetadataException
    {
        // either the dateMath string+-multipliers, or null.
        String returnValue = null;
        // if we've got the special case of a non-date shift unit that only uses a shift
        // from then we can precompute it, otherwise we have a shift unit and need
        // to put out a full statement using intnx
        returnValue = generateOutputForSimpleShiftFrom(dataSelection, connectionType,
                shiftFromValue);
        // A non-null result means the value needs no intnx call at all, so it is returned as is.
        if (null != returnValue)
        {
            return returnValue;
        }
        // Builds intnx("unit",start,signed multiplier,"alignment"); for example a WEEK unit, NEXT
        // direction, multiplier 2 and an empty alignment text gives intnx("week",start,2,"") on a
        // Sunday-start locale.
        StringBuffer output = new StringBuffer("intnx(\"");
        // output shift date time unit
        generateOutputForShiftUnit(output, dataSelection.getComputationalLocale());
        output.append("\",");
        // output starting date/datetime
        output.append(shiftFromValue);
        output.append(",");
        // output multiplier
        generateOutputForShiftMultiplier(output);
        // output alignment
        output.append(",\"");
        generateOutputForAlignment(output);
        output.append("\")");
        // done
        return output.toString();
    }

    /**
     * Returns the generated text, for SAS orientated engines.
     * 
     * @param dataSelection the DataSelection being generated.  This value
     * shall not be null.
     * @param connectionType the connectionType being generated against.  This value
     * shall not be null
     * 
     */
    @SASScope
    public String generateQueryText(DataSelection dataSelection,
            ConnectionType connectionType)
            throws MetadataException
    {
        // get the startDate
        ExpressionInterface shiftFromExpr = getShiftingFrom();

        SQLFactoryInterface factory = new SQLSASFactory();
        String shiftFromValue;
        try {
            // Macro expressions are not executed and the alternate relative-date syntax is off, so
            // the nested start value comes out as plain SAS text for intnx.
            SQLExpressionAbstract sqlExpression = factory.createSQLExpression();
            sqlExpression.setDataSelection(dataSelection);
            DataSelectionProcessorAbstract dsp =
                factory.newDataSelectionProcessor(dataSelection);
            sqlExpression.setDataSelectionProcessor(dsp);
            sqlExpression.setExecuteMacroExpressions(false);
            sqlExpression.setUseAltSyntaxForRelDate(false); // don't generate inner syntax       

            // shift from - nest the code handling similar to an operand
            shiftFromValue = sqlExpression.generateExpressionSQL(shiftFromExpr,
                    3, new HashMap<>());
        } catch (GenerationException e) {
            // Generation failures are rethrown as MetadataException so callers handle a single
            // exception type.
            throw new MetadataException(e, null);
        }

        return generateQueryText(dataSelection, connectionType, shiftFromValue);
    }

    /**
     * @return the base time shift unit for this expression type
     */
    @SASScope
    protected abstract TimeShiftUnit getBaseTimeUnit();
    
    /**
     * @return the SAS text used for this expression type when there is no shift from
     */
    @SASScope
    protected abstract String getBaseSASRelativeDateString();

    /**
     * Output the multiplier value, signed according to the TimeShiftDirection.
     */
    private void generateOutputForShiftMultiplier(StringBuffer output)
    {
        TimeShiftDirection direct = getShiftDirection();
        if (direct == null)
        {
            direct = TimeShiftDirection.CURRENT; 
        }
        if (direct.equals(TimeShiftDirection.CURRENT))
        {
            // CURRENT always emits 0 whatever the stored multiplier, so a leftover multiplier has
            // no effect on the result.
            output.append("0");
        }
        else if(direct.equals(TimeShiftDirection.PREVIOUS))
        {       
            // PREVIOUS negates the stored multiplier, e.g. a multiplier of 3 becomes -3;
            // setShiftMultiplier rejects negative values, so the sign comes only from the
            // direction.
            output.append(-1*_shiftMultiplier);
        }
        else 
        {
            output.append(_shiftMultiplier);
        }
    }

    /*
     * Add the shift date unit.
     */
    private void generateOutputForShiftUnit(StringBuffer output, Locale locale)
    {
        TimeShiftUnit shiftUnit = getShiftUnit();
        if (shiftUnit != null)
        {
            String unit = shiftUnit.getQueryText();
            // datetime expressions use the datetime interval names for date units
            if ((getExpressionType() == 6)
                    && (!shiftUnit.equals(TimeShiftUnit.SECOND))
                    && (!shiftUnit.equals(TimeShiftUnit.MINUTE))
                    && (!shiftUnit.equals(TimeShiftUnit.HOUR)))
            {
                unit = "dt" + unit;
            }
            // WEEK is compared by identity, so it relies on TimeShiftUnit constants being single
            // instances.
            if(shiftUnit == TimeShiftUnit.WEEK)
            {
                Calendar cal = Calendar.getInstance(locale);
                // this is the day the week starts on, we need to convert to an integer
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                // Week intervals default to a Sunday start; other locales append the Calendar day
                // number, e.g. a Monday-start locale gives "week.2", or "dtweek.2" for datetimes.
                if (firstDayOfWeek != Calendar.SUNDAY)
                {
                    unit = unit + "." + firstDayOfWeek;
                }
            }
            output.append(unit);
        }
        else
        {
            // A null unit falls back to the base unit's query text, with no "dt" prefix and no
            // week suffix.
            output.append(getBaseTimeUnit().getQueryText());
        }
    }

    /*
     * Output the alignment amount
     */
    private void generateOutputForAlignment(StringBuffer output)
    {
        TimeShiftAlignment align = getAlignment();
        if (null == align)
        {
            align = TimeShiftAlignment.NONE;
        }
        output.append(align.getQueryText());
    }

    /**
     * Handles the special cases where rather than specify an intnx call with
     * null or zero shift multiplier we use a simple date time
     *
     * this conditions this method handles are :
     * if we have a multi unit but just want the definite point in time unit
     *  e.g. we want seconds from a fixed time
     *    the time is the same, so we don't need to offset it further,
     *    we also don't need intnx
     */
    private String generateOutputForSimpleShiftFrom(DataSelection dataSelection,
            ConnectionType connectionType, String shiftFromValue)
            throws MetadataException, IllegalArgumentException
    {
        String returnValue = null;

        // get the startDate
        ExpressionInterface startingTime = getShiftingFrom();

        // With no shift from, only a shift unit that is null or equal to the base unit is handled
        // here; any other unit falls through to intnx with the given shiftFromValue.
        if ((null == startingTime)) 
        {
            // shift from is null, and shift unit is null or matches the base shift unit
            TimeShiftUnit shiftUnit = getShiftUnit();
            if (null == shiftUnit || shiftUnit.equals(getBaseTimeUnit()))
            {
                // all zero'd out, direct date
                returnValue = generateSimpleShiftFromWithMultiplier();                
            }                
        }
        else
        {
            // shift unit is the base unit, so plain arithmetic is enough
            if ((null == getShiftUnit() || (getShiftUnit().equals(getBaseTimeUnit())))) 
            {
                String childMachinery = generateChildTimeQueryValue(dataSelection,
                    connectionType, shiftFromValue);
                returnValue = childMachinery;
                TimeShiftDirection startModifier = getShiftDirection();
                if (null != startModifier)
                {
                    returnValue = generateStringMultiplerWithDirection(childMachinery);
                } 
 
            }
            // else the shift unit is NOT the same as the base unit,
            // so pass back null so the full intnx call gets done.
            if(returnValue == null)
            {
                // might still need to output child machinery even if base unit doesn't
                // match so long as we're actually shifting (adjusting) the value
                if((null != getAlignment()) && (getAlignment() != TimeShiftAlignment.NONE))
                {
                    // The unit test here repeats the earlier one with == rather than equals, so
                    // this branch only adds output when the earlier branch left returnValue null.
                    if((null == getShiftUnit() || (getShiftUnit() == getBaseTimeUnit()))
                        &&  _shiftMultiplier == 0)
                    {
                        // returnValue is null at this point, so the child value is built from null
                        // rather than from shiftFromValue.
                        String childMachinery = generateChildTimeQueryValue(dataSelection,
                                connectionType, returnValue);

                        returnValue = childMachinery;
                    }
                }
                else
                {
                    // if the shift multiplier is zero then the value isn't being
                    // adjusted so we can display the value as straight sas
                    // rather than using a null alignment string in intnx
                    if(_shiftMultiplier == 0 ||
                            (null != getShiftDirection() && getShiftDirection() == TimeShiftDirection.CURRENT))
                    {
                    String childMachinery = generateChildTimeQueryValue(dataSelection,
                            connectionType, shiftFromValue);
                        returnValue = childMachinery;
                    }
                }
            }
        }
        return returnValue;
    }
 
    /*
     * Append the multiplier to the value according to the shift direction.
     */
    private String generateStringMultiplerWithDirection(String returnValue)
    {
        int mod = getShiftMultiplier();
        TimeShiftDirection startModifier = getShiftDirection();
        if (startModifier != null)
        {
            // Only NEXT and PREVIOUS append anything; CURRENT returns the value unchanged, e.g.
            // "today()" with NEXT and multiplier 2 becomes "today()+2".
            if (startModifier.equals(TimeShiftDirection.NEXT))
            {
                returnValue = returnValue + "+" + mod;
            }
            else if (startModifier.equals(TimeShiftDirection.PREVIOUS))
            {
                returnValue = returnValue + "-" + mod;
            }            
        }
        return returnValue;
    }

    /**
     * Get the childTime expression values.  We have a child time,
     * so we can leverage on that to generate the query text.
     */
    private String generateChildTimeQueryValue(DataSelection dataSelection,
            ConnectionType connectionType, String returnValue)
            throws MetadataException, IllegalArgumentException
    {
        // get the startDate
        ExpressionInterface startingTime = getShiftingFrom();
        returnValue = generateShiftFromTypeChange(returnValue, startingTime);

        return returnValue;
    }

    /**
     * determines if the function call is one of the date/time functions
     * @param input the function call to test
     * @return true if the function is Today, DateTime or Date
     */
    private boolean isValidInputFunctionCall(FunctionCall input)
    {
        boolean returnValue = false;
        // A null function or name id counts as not matching rather than failing.
        Function call = input.getFunction();
        if (call != null)
        {
            String functionName = call.getNameID();
            if (functionName != null)
            {
                if (functionName.equals("Today"))
                {
                    returnValue = true;
                }
                else if (functionName.equals("DateTime"))
                {
                    returnValue = true;
                }
                else if (functionName.equals("Date"))
                {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * 
     * handle cases where a datetime start value needs to be recast to the
     * date or time form of this expression.
     */
    private String generateShiftFromTypeChange(String returnValue,
            ExpressionInterface startingTime)
    {
        // Type 4 is the date form and type 5 the time form; a datetime (type 6) start is wrapped
        // in datepart or timepart so the units match, and other combinations pass through
        // unchanged.
        if (getExpressionType() == 4)
        {
            if (startingTime.getExpressionType() == 6)
            {
                returnValue = new StringBuffer().append("datepart(").append(
                        returnValue).append(
                        ")").toString();
            }
        }
        else if (getExpressionType() == 5)
        {
            if (startingTime.getExpressionType() == 6)
            {
                returnValue = new StringBuffer().append("timepart(").append(
                        returnValue).append(
                        ")").toString();
            }
        }
        return returnValue;
    }
    
    /*
     * Generate the starting string that will be used in a sas program when this type has 
     * no shift from.  The special reference to 'today' and 'now' fall in this case when
     * they are standalone.
     */
    private String generateSimpleShiftFromWithMultiplier()
    {
        String returnValue = null;
        TimeShiftDirection shiftDirection = null;
        shiftDirection = getShiftDirection();
        // if shiftDirection is set, then construct with multiplier                    
        if (null != shiftDirection)
        {
            // let the object determine the proper base string
            returnValue = generateStringMultiplerWithDirection(getBaseSASRelativeDateString());
        }
        else
        {
            // assume the multiplier is zero and return the base type.
            returnValue = getBaseSASRelativeDateString();        
        }
        return returnValue;   
    }
    
    /*
     * construct the list of reasons the given expression may be
     * unusable; the expression must have a valid start from.
     */
    @SASScope
    protected List buildReasonsUnusable()
    {
        List invalidReasons = new ArrayList();
        // A null or unacceptable shift from is the only rule checked here; each message becomes
        // one Reason in accumulateReasonsItemItselfIsUnusable.
        if (_shiftingFrom == null || !isValidShiftFrom(_shiftingFrom))
        {
            String msg = getMessage(
                    "RelativeDateValueExpression.invalidStartDateType.fmt.txt",
                    new String[]{""});
            invalidReasons.add(msg);                
        }
        return invalidReasons;
    }

    @SASScope
    protected abstract boolean isValidShiftFrom(ExpressionInterface shiftFrom);

    /**
     * We don't know what is localized, so it's easier to compile the list here.
     */
    @SASScope
    public String toString()
    {
        // eliminate all default values any other strings will get moved to 
        // the local messages file and process.
        TimeShiftAlignment al = getAlignment();
        String alignment = "";
        // Alignment is shown only when it is not NONE and the shift unit differs from the base
        // unit.
        if (null != al && !al.equals(TimeShiftAlignment.NONE) && !getBaseTimeUnit().equals(getShiftUnit()))
        {
            alignment += al.toString();
        }
        // multiplier
        TimeShiftDirection tm = getShiftDirection();
        String modifierString = "";
        if (null != tm)
        {
            modifierString += tm.toString();
        }
        String multiplierString = "";
        String multiplierValueString = "";
        // to output multiplier, the value has to be non-zero and there has
        // to be a valid direction
        if (_shiftMultiplier != 0)
        {
            if (tm != null && !tm.equals(TimeShiftDirection.CURRENT))
            {
                multiplierString = Integer.toString(_shiftMultiplier);
            }
        }
        if (tm != null && !tm.equals(TimeShiftDirection.CURRENT))
        {
            if (multiplierString.length() > 0)
            {
                multiplierValueString = getMessage("TimeShiftModifier.toString.name.fmt.txt",
                        new String[]{modifierString, multiplierString});
            }
            else
            {
                multiplierValueString = getMessage("TimeShiftModifierNoMultiplier.toString.name.fmt.txt",
                        new String[]{modifierString});
            }
        }
        // shift unit
        TimeShiftUnit ss = getShiftUnit();
        String unitString = "";
        if (null != ss)
        {
            // Multipliers of 0 or 1 use the singular unit name and larger values the plural.
            if (_shiftMultiplier <= 1)
            {
                unitString += getMessage("TimeShiftUnit." + ss.getTypeValue() + ".name.txt");
            }
            else
            {
                unitString += getMessage("TimeShiftUnit." + ss.getTypeValue() + ".plural.name.txt");
            }
        }
        // start date
        ExpressionInterface startDate = getShiftingFrom();
        String startDateString = "";
        if (null != startDate)
        {

            String sdv = startDate.toString();
            // The base SAS string and empty text appear bare; any other start is wrapped in braces
            // to mark it as user defined.
            if (sdv.length() == 0 || sdv.equals(getBaseSASRelativeDateString()))
            {
                // empty or the base sas string has no {} around it
                startDateString = sdv;
            }
            else
            {
                // user defined
                startDateString += "{" + sdv + "}";
            }
        }
        else
        {
            // we deem null
            startDateString += getBaseSASRelativeDateString(); 
        }
        String multiplierWithUnitString = "";
        if (multiplierValueString.length() != 0 && unitString.length() != 0)
        {
            // swop positions for localized strings
            multiplierWithUnitString = getMessage(
                            "RelativeTimeShift.toString.fmt.txt",
                            new String[]{multiplierValueString, unitString});
        }
        else
        {
            // no localization here, this will be a rare case 
            if (!(multiplierValueString.length() == 0 && null != ss && ss.equals(getBaseTimeUnit())))
            {
                multiplierWithUnitString = multiplierValueString + unitString;
            }
        }
        // it's never < 0 just eq 0
        if (alignment.length() == 0)
        {
            // nothing to format, so just the start date
            if (multiplierWithUnitString.length() == 0)
            {
                return startDateString;
            }
                        
            return getMessage(
                            "AbstractRelativeTimeValueExpressionANULL.toString.name.fmt.txt",
                            new String[]{multiplierWithUnitString, startDateString});
        }
        
        return getMessage(
                            "AbstractRelativeTimeValueExpressionFNULL.toString.name.fmt.txt",
                            new String[]{alignment, multiplierWithUnitString, startDateString});
    }

    /**
     * @return the unit for the time expression
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftUnit getShiftUnit()
    {
        return _shiftUnit;
    }

    /**
     * Set the unit for the time expression
     * @param unit the time unit e.g. weeks
      */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftUnit(TimeShiftUnit unit)
            throws MetadataException, IllegalArgumentException
    {
        if (_constant)
        {
            throw new MetadataException(
                    getMessageFormatter("RelativeDateValueExpression.unableToSetValueOnConstant.txt"));
        }
        ensureNonNullArgument(unit);
        if (different(_shiftUnit, unit))
        {
            _shiftUnit = unit;
            fireChangeEvent(EVENT_UNIT_CHANGED);
        }
    }

    /**
     * @return the multiplier for the time expression
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getShiftMultiplier()
    {
        return _shiftMultiplier;
    }

    /**
     * Set the multiplier for the time expression
     * @param multiplier e.g. 1 week ago
      */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftMultiplier(int multiplier)
            throws MetadataException
    {
        if (_constant)
        {
            throw new MetadataException(
                    getMessageFormatter("RelativeDateValueExpression.unableToSetValueOnConstant.txt"));
        }
        // Negative multipliers are rejected; direction carries the sign instead.
        if (multiplier < 0)
        {
            throw new IllegalArgumentException(getMessage(
                    "AbstractRelativeTimeValueExpression.NegativeMultiplier.fmt.txt",
                    new Integer[]{Integer.valueOf(multiplier)}));
        }

        if (_shiftMultiplier != multiplier)
        {
            _shiftMultiplier = multiplier;
            fireChangeEvent(EVENT_MULTIPLIER_CHANGED);
        }
    }

    /**
     * @return the shiftingFrom for the time expression
      */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getShiftingFrom()
    {
        return _shiftingFrom;
    }

    /**
     * Set the shiftingFrom for the time expression
     * @param exp the expression to set; setting this expression itself is ignored
         */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftingFrom(ExpressionInterface exp)
            throws IllegalArgumentException, MetadataException
    {
        if (_constant)
        {
            throw new MetadataException(
                    getMessageFormatter("RelativeDateValueExpression.unableToSetValueOnConstant.txt"));
        }
        // Self-reference would make generation and toString recurse without end, so it is logged
        // and ignored.
        if (exp == this)
        {
            if (_logger.isEnabledFor(Level.WARN))
            {
                _logger.warn(
                        getMessage("RelativeDateValueExpression.unableToSetShiftFromToSelf.txt"));
            }
            return;
        }
        // Compared by identity, so an equal but distinct expression still replaces the old one and
        // fires an event.
        if (_shiftingFrom != exp)
        {
            _shiftingFrom = exp;
            fireChangeEvent(EVENT_SHIFT_FROM_CHANGED);
        }
    }

    /**
     * @return the shiftDirection for the time expression
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftDirection getShiftDirection()
    {
        return _shiftDirection;
    }

    /**
     * Set the shiftDirection for the time expression
     * @param direction one of CURRENT, PREVIOUS or NEXT
      */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftDirection(TimeShiftDirection direction)
            throws MetadataException, IllegalArgumentException
    {
        if (_constant)
        {
            throw new MetadataException(
                    getMessageFormatter("RelativeDateValueExpression.unableToSetValueOnConstant.txt"));
        }
        ensureNonNullArgument(direction);
        if (different(_shiftDirection, direction))
        {
            _shiftDirection = direction;
            fireChangeEvent(EVENT_SHIFT_DIRECTION_CHANGED);
        }
    }
    
    @SASScope
    public int hashCode()
    {
        int result = 167;

        result = 37 * result
                + (_shiftDirection == null ? 0 : _shiftDirection.hashCode());
        result = 37 * result
                + (_shiftAlignment == null ? 0 : _shiftAlignment.hashCode());
        result = 37 * result
                + (_shiftUnit == null ? 0 : _shiftUnit.hashCode());
        result = 37 * result
                + (_shiftingFrom == null ? 0 : _shiftingFrom.hashCode());
        // hashCode uses the shift from's own hash, but equals treats two calls to the same
        // function as equal, so such equal objects may not hash alike.
        result = 37 * result + _shiftMultiplier;
        result = 37 * result + 7;
        return result;
    }

    /**
     * There is one special case handled that differs from the general case of equals().
     * When both shift froms are function calls to the same function they are
     * treated as equal, to allow substitution of parameters and formulas.
    */
    @SASScope
    public boolean equals(Object obj)
    {
        boolean equals = false;
        if (null == obj)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        
        if (obj instanceof AbstractRelativeTimeValueExpression)
        {
            AbstractRelativeTimeValueExpression o2 = (AbstractRelativeTimeValueExpression)obj;
            equals = same(getShiftingFrom(), o2.getShiftingFrom());
            if (!equals)
            {
                // special case is to allow two calls of the same function to be the same thing
                if (null != getShiftingFrom() && getShiftingFrom() instanceof FunctionCall)
                {
                    if (null != o2.getShiftingFrom() && o2.getShiftingFrom() instanceof FunctionCall)
                    {
                        FunctionCall fc = (FunctionCall)getShiftingFrom(); 
                        FunctionCall o2fc = (FunctionCall)o2.getShiftingFrom();
                       // Two function-call starts with the same name id count as equal whatever
                       // their arguments; a null function here throws NullPointerException.
                       if (fc.getFunction().getNameID().equals(o2fc.getFunction().getNameID()))
                       {
                                equals = true;
                        }                        
                    }
                }                    
            }
            if (equals) 
            {
                equals = same(getAlignment(), o2.getAlignment()); 
            }
            if (equals)
            {
                equals = same(getShiftDirection(), o2.getShiftDirection());
            }
            if (equals && (getShiftMultiplier() != o2.getShiftMultiplier()))
            {
                equals = false;
            }
            if (equals)
            {
                equals = same(getShiftUnit(), o2.getShiftUnit());
            }
        }
        return equals;
    }

    /**
     * Add the shift from expression to the list of children
     */
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
            List intoList)
    {
        // A null shift from is still added to the list.
        intoList.add(_shiftingFrom);
    }
    
    /**
     * Replace out the reference to the old object with the new one.
     */
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {        
     // Only the shift from is a referenced object, so it is the only field replaced.
     _shiftingFrom = (ExpressionInterface)replace(_shiftingFrom, oldObject, newObject);
    }

    /**
     * @return true if this expression is locked down, as might be the case
     *         where it represents a single value, such as when it is an
     *         expression within expression lists as used in the opt impl.
     *         of prompts.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isConstant()
    {
        return _constant;
    }
}
