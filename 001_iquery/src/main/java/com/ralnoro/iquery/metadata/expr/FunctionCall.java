package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FunctionCallOptimizer;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A function applied to expression arguments which yields a single expression value.
 * 
 */
@SASScope("ALL")
@SubjectToChange
@NotThreadSafe
public class FunctionCall extends AbstractExpression  implements DataItemContainerExpression,
                                                                 BusinessModelResourceReferencer {

    /**
     * Type constant describing a {@link #setFunction} call.
     */
    public static final String EVENT_FUNCTION_CHANGED = "The FunctionCall function has changed";
    /**
     * Type constant describing a {@link #setArguments} call.
     */
    public static final String EVENT_ARGUMENTS_CHANGED = "The FunctionCall arguments have changed";

    /**
     * The function being called.
     */
    private Function _function;
    /**
     * The arguments to the function call.
     */
    private List<ExpressionInterface> _args;

    // Caches
    private int _hashCode = -1;

    /**
     * Creates a new FunctionCall. The function is <code>null</code>,
     * and there are no arguments.
     */
    public FunctionCall() {
        // The no-function constructor starts with a growable list, so setArguments and
        // replaceResource can work on it.
        _args = new ArrayList<ExpressionInterface>(4);
    }

    /**
     * Creates a new FunctionCall having the given function. There are no arguments.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     */
    public FunctionCall(final Function function) {
        _function = function;
        // Empty but growable ArrayList, unlike the fixed-size lists built by the one-, two- and
        // three-argument constructors.
        _args = new ArrayList<ExpressionInterface>(0);
    }

    /**
     * Creates a new FunctionCall having the given function and single argument.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     * @param arg1 non-null {@link ExpressionInterface} providing the single argument
     */
    public FunctionCall(final Function function,
                        final ExpressionInterface arg1) {
        _function = function;
        // Each argument is checked before it is listened to, so a null argument fails before any
        // listener is registered.
        ensureNonNullArgument(arg1);
        arg1.addListener(this);
        // Arrays.asList gives a fixed-size list: set works, which replaceResource relies on, but
        // add or remove would throw UnsupportedOperationException.
        _args = Arrays.asList(new ExpressionInterface[] { arg1 } );
    }

    /**
     * Creates a new FunctionCall having the given function and double arguments.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     * @param arg1 non-null {@link ExpressionInterface} providing the first argument
     * @param arg2 non-null {@link ExpressionInterface} providing the second argument
     */
    public FunctionCall(final Function function,
                        final ExpressionInterface arg1,
                        final ExpressionInterface arg2) {
        _function = function;
        ensureNonNullArgument(arg1);
        arg1.addListener(this);
        ensureNonNullArgument(arg2);
        arg2.addListener(this);
        _args = Arrays.asList(new ExpressionInterface[] { arg1, arg2 } );
    }

    /**
     * Creates a new FunctionCall having the given function and triple arguments.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     * @param arg1 non-null {@link ExpressionInterface} providing the first argument
     * @param arg2 non-null {@link ExpressionInterface} providing the second argument
     * @param arg3 non-null {@link ExpressionInterface} providing the third argument
     */
    public FunctionCall(final Function function,
                        final ExpressionInterface arg1,
                        final ExpressionInterface arg2,
                        final ExpressionInterface arg3) {
        _function = function;
        ensureNonNullArgument(arg1);
        arg1.addListener(this);
        ensureNonNullArgument(arg2);
        arg2.addListener(this);
        ensureNonNullArgument(arg3);
        arg3.addListener(this);
        _args = Arrays.asList( new ExpressionInterface[] { arg1, arg2, arg3 } );
    }

    /**
     * Creates a new FunctionCall having the given function and arguments.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     * @param arguments List of ExpressionInterface values for the arguments
     */
    public FunctionCall(final Function function, final List<ExpressionInterface> arguments) {
        _function = function;
        // The caller's list is copied into a new ArrayList so later changes to it do not reach
        // this call. A null list throws NullPointerException here, and so does a null element at
        // addListener.
        _args = new ArrayList<ExpressionInterface>(arguments.size());
        for (ExpressionInterface expr : arguments) {
            expr.addListener(this);
            _args.add(expr);
        }
    }

    /**
     * Returns the function being invoked by this FunctionCall. May return
     * <code>null</code> if the function is undefined.
     *
     * @return The function (may be <code>null</code>)
     */
    public Function getFunction() { return _function; }

    /**
     * Sets the function.
     *
     * @param function The function for this FunctionCall (may be <code>null</code>)
     */
    public void setFunction(final Function function) {
        // Throws when this expression may not be changed, before any state is touched.
        changeableCheck();

        // Only a real change clears the hash and fires an event, so setting the same function
        // twice sends no notification.
        if ( ! same(_function, function) ) {
            _function = function;

            // clear cached fields
            _hashCode = -1;

            // Notify the event to listeners
            fireChangeEvent(EVENT_FUNCTION_CHANGED);

        }
    }

    /**
     * Returns the arguments to this FunctionCall, which may be empty but will not be
     * <code>null</code>.
     *
     * @return The arguments (a clone of internal store)
     */
    public List<ExpressionInterface> getArguments() {
        // A copy is returned so callers cannot modify the internal list.
        return (_args == null) ? new ArrayList<ExpressionInterface>(0)
                               : new ArrayList<ExpressionInterface>(_args);
    }

    /**
     * Sets the arguments to this FunctionCall.  If given an empty list or <code>null</code>,
     * sets the arguments to an empty list.
     * @param arguments The arguments (may be <code>null</code>). The list is copied.
     */
    public void setArguments(List<ExpressionInterface> arguments) {
        // Throws when this expression may not be changed, before any state is touched.
        changeableCheck();

        // A null argument list becomes an empty list, so _args is never left null by this method.
        if (arguments == null) {
            arguments = new ArrayList<ExpressionInterface>(0);
        } else {
            // The copy keeps the caller from changing the internal list after the call.
            arguments = new ArrayList<ExpressionInterface>(arguments);
        }

        // Only the difference between old and new lists changes listener registration, so an
        // argument kept across the call stays registered once and does not get a duplicate
        // listener.
        List<ExpressionInterface> removedArgs = inList1ButNotInList2(_args, arguments);
        List<ExpressionInterface> addedArgs = inList1ButNotInList2(arguments, _args);

        removeListeningTo(removedArgs);
        listenTo(addedArgs);

        // The list is swapped only after listeners have moved, so events from removed arguments no
        // longer reach this call.
        _args = arguments;

        // clear cached fields
        _hashCode = -1;

        // Notify the event to listeners
        fireChangeEvent(EVENT_ARGUMENTS_CHANGED);

    }

    @SASScope
    /**
     *  {@inheritDoc}
     * 
     * @see BusinessModelResourceReferencer#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModel) 
     */
    public void replaceResource(BusinessModelResource oldResource,
                                          BusinessModelResource newResource,
                                          BusinessModel model)
    throws MetadataException {
        // The three-argument form always recurses into sub-expressions.
        replaceResource(oldResource, newResource, model, true);
    }

    @SASScope
    /**
     * Replaces <code>oldResource</code> with <code>newResource</code> in each argument.
     */
    public void replaceResource(BusinessModelResource oldResource,
                                          BusinessModelResource newResource,
                                          BusinessModel model,
                                          boolean recursive)
    throws MetadataException {
        // Arguments are replaced in place, which the fixed-size lists from the short constructors
        // allow because set is supported.
        for (int i=0; i < _args.size(); i++) {
            ExpressionInterface arg = _args.get(i);
            ExpressionInterface newExpr =
                (ExpressionInterface) Utils.replaceResource(arg, oldResource,
                                                            newResource, model);
            // Identity comparison: only an argument Utils actually swapped moves its listener and
            // clears the cached hash.
            if (arg != newExpr) {
                arg.removeListener(this);
                newExpr.addListener(this);
                _args.set(i, newExpr);
                // Clear cached fields
                _hashCode = -1;
            }
        }
        // Fires even when no argument changed.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /**
     * Returns the {@link FunctionSignature} of this FunctionCall's {@link Function}
     * which is compatible with the arguments of this FunctionCall, or <code>null</code>
     * if there is none.
     *
     * @throws IllegalStateException if the function or the arguments are <code>null</code>
     */
    public FunctionSignature getFunctionSignature() {
        // A call with no function cannot pick a signature, so this throws IllegalStateException
        // instead of returning null. The message includes toString, which prints "null" in that
        // case.
        if (_function == null || _args == null) {
            String[] args = { toString() };
            String errorMsg =
                IQMetadataResourceBundle.getMessageString("FunctionCall.NotFullyDefined.fmt.txt",
                                                          args);
            throw new IllegalStateException(errorMsg);
        }

        // Picks the signature that fits the current argument expressions. The result is null when
        // none fits.
        FunctionSignature fs = _function.getCompatibleSignature(_args);
        return fs;
    }

    /**
     * {@inheritDoc}
     */
    public int getExpressionType() {
        // 0 is returned when no signature fits the arguments. It also serves as the "no type"
        // value that the loop in accumulateReasonsItemItselfIsUnusable skips.
        int expType = 0;
        FunctionSignature fs = getFunctionSignature();
        if (fs != null) { //NPE protection
            expType = fs.getReturnType().toExpressionType();
        }
        return expType;
    }

    /**
     * Returns a copy of this FunctionCall with its own argument list.
     */
    @SASScope
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares _args with the original, so the list is replaced below. The argument
        // expressions themselves are still shared, and the clone adds no listeners to them.
        FunctionCall clone = (FunctionCall)super.clone();
        clone._args = (_args == null) ? new ArrayList<ExpressionInterface>(0)
                                      : new ArrayList<ExpressionInterface>(_args);
        return clone;
    }

    /**
     * Returns a String representation of this function call.
     *
     * @return The String representation of this function call.
     */
    @SASScope
    @Override
    public String toString() {
        // Without a function or a matching signature, the template is "null" and the arguments are
        // not shown.
        String syntaxTemplate = "null";
        if (_function != null) {
            FunctionSignature signature = _function.getCompatibleSignature(_args);
            if (signature != null) //NPE protection
                syntaxTemplate = signature.getSyntaxTemplateFor(_args);
        }
        // The arguments fill the template's {0}, {1}, ... placeholders in order, so a template
        // naming more placeholders than there are arguments leaves them unfilled.
        return MessageFormat.format(syntaxTemplate, _args.toArray());
    }

    /**
     * True as soon as any container argument reports a user-typed aggregation. Arguments that are
     * not containers are skipped.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        boolean rval = false;
        for (ExpressionInterface cur : _args) {
            if (cur instanceof DataItemContainerExpression) {
                rval = ((DataItemContainerExpression)cur)
                    .containsUserTypedAggregation();
                if (rval) {
                    break;
                }
            }
        }
        return rval;
    }

    /**
     * Leaf data items are gathered from container arguments only, and an item found through two
     * arguments appears once.
     */
    public List<ExpressionInterface> getLeafDataItems() {
        List<ExpressionInterface> leafItems = new ArrayList<ExpressionInterface>();
        for (ExpressionInterface cur : _args) {
            if (cur instanceof DataItemContainerExpression) {
                addButNoDuplicates(leafItems,
                                   ((DataItemContainerExpression)cur).getLeafDataItems());
            }
        }
        return leafItems;
    }
    
    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#accumulateReasonsItemItselfIsUnusable(List) 
     */
    @Override protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_function == null) {
            // With no function no signature can match, so only this reason is added.
            reasons.add(new Reason(this, 2, 42,
                                   "FunctionCall.HasNullFunction.txt",
                                   new String[0]));
            //NOTE: if a function is null then perforce the argument-types cannot
            // match.. so no need to check for a function-signature.
        } else {
            // The function is known to be non-null here, so getFunctionSignature cannot throw.
            FunctionSignature fs = getFunctionSignature();
            if (fs == null) {
                // Lists each argument's ParameterType, or its raw type and text when no type
                // matches, for the message about unmatched arguments.
                List<Object> parmTypes = new ArrayList<Object>();

                if (_args == null) { // Null arg store..
                    parmTypes.add(null);
                } else {
                    for (ExpressionInterface arg : _args) {
                        if (arg == null) {
                            parmTypes.add(null); // Null arg..
                        } else {
                            boolean found = false;
                            int argType = arg.getExpressionType();
                            for (ParameterType parmType : ParameterType.ALL_PARAMETER_TYPES) {
                                int parmExprType = parmType.toExpressionType();
                                // Parameter types that map to 0 are skipped, so an argument of
                                // type 0 never matches them.
                                if (parmExprType != 0
                                    && parmExprType == argType
                                ) {
                                    parmTypes.add(parmType);
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false) {
                                parmTypes.add(argType + "(" + arg + ")");
                            }
                        }
                    }
                }
                // An empty list means there were no arguments, so the shorter message that names
                // only the function is used.
                if (parmTypes.size() > 0) {
                    reasons.add
                        (new Reason
                         (this, 2, 43,
                          "FunctionCall.HasNoFunctionSignatureForArgumentsGiven.fmt.txt",
                          new Object[] { getFunction().getNameID(),
                                         new ArrayMessageFormatter(0, parmTypes.toArray()),
                                         _args == null ? null
                                                       : new ArrayMessageFormatter(0, _args.toArray()) }));
                } else {
                    reasons.add(new Reason(this, 2, 43, 
                                           "FunctionCall.HasNoFunctionSignature.fmt.txt",
                                           new String[] { getFunction().getNameID() }));
                }
            } else if (!FunctionCallOptimizer.isReplaceable(_function)) {
                // functions that are not replaceable only allow single-selection prompts
                List<Prompt> prompts = getResources(Prompt.class, 0);
                // Every prompt referenced at any depth is checked, and each prompt with multiple
                // selections adds its own reason.
                for(Prompt prompt : prompts) {
                    if(!ExpressionUtil.isSingleSelectionPrompt(prompt)) {
                        Reason multiValuePromptsNotSupported = new Reason(this,
                            8,
                            88,
                            "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
                            new Object[]{
                                this,
                                prompt
                            });
                        reasons.add(multiValuePromptsNotSupported);
                    }
                }
            } else {
                // replaceable functions do not allow range prompts
                List<Prompt> prompts = getResources(Prompt.class, 0);
                // Each range prompt adds its own reason, so one call can report several.
                for(Prompt prompt : prompts) {
                    if(ExpressionUtil.isRangePrompt(prompt)) {
                        Reason multiValuePromptsNotSupported = new Reason(this,
                            8,
                            88,
                            "Expression.RangePromptsNotSupported.fmt.txt",
                            new Object[]{
                                this,
                                prompt
                            });
                        reasons.add(multiValuePromptsNotSupported);
                    }
                }
                
            }
        }
    }

    @SASScope
    /**
     *  {@inheritDoc} 
     */
    @Override
    protected String getDefinitionElementName() { return "FunctionCall"; }

    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List) 
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_args);
    }

    @SASScope
    /**
     *  {@inheritDoc}
     * 
     * @see AbstractExpression#replaceDirectReferences(java.lang.Object, java.lang.Object)
     */
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_args, oldObject, newObject);
    }

    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#writeDefinition(org.w3c.dom.Element, com.ralnoro.iquery.metadata.business.impl.WritingContext) 
     */
    @Override
    protected void writeDefinition
        (final Element thisElement, final WritingContext writingContext)
    throws MetadataException {
        if (_function != null) {
            String functionID = _function.getID();
            // With no function, no "ftn" attribute is written, and reading it back gives a null
            // function.
            setAttr(thisElement, "ftn", functionID);
        }
        writeRelatedObjects(_args, thisElement, writingContext, "Args");
    }

    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#consumeAttributes(com.ralnoro.iquery.metadata.business.impl.AttributesProvider)
     */
    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The "ftn" attribute is consumed even when absent, so it is not left unread.
        String functionID = attrsProvider.consumeAttr("ftn");
        if (functionID != null) {
            try {
                // A lookup failure is swallowed. The unknown ID still becomes a Function below, so
                // the ID survives a write and read round trip.
                _function = ServerProperties.getFunctionByFullID(functionID);
            } catch (MetadataException e) { // Ignore, a Function is created from the ID below
            }
            if (_function == null) {
                _function = new Function(functionID);
            }
        } else {
            _function = null;
        }
        
        _hashCode = -1;
    }

    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#consumeRelatedObjects(com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder)
     */
    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Listeners are not registered on the restored arguments here. The cached hash is cleared
        // because the arguments have changed.
        _args = riHolder.consumeObjects("Args", ExpressionInterface.class);
        _hashCode = -1;
    }

    @SASScope
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#readDefinitionV1(org.w3c.dom.Element, com.ralnoro.iquery.metadata.business.impl.ReadingContext) 
     */
    @Override
    protected void readDefinitionV1
        (final Element thisElement, final ReadingContext readingContext)
    throws MetadataException {
        // Version-1 definitions store the function ID under "op" rather than "ftn". Unlike
        // consumeAttributes, a MetadataException from the lookup is passed on.
        String functionID = getAttr(thisElement, "op");
        if (functionID != null) {
            _function=ServerProperties.getFunctionByFullID(functionID);
            if (_function == null) {
                _function = new Function(functionID);
            }
        } else {
            _function = null;
        }

        _args = v1_readItemListUnderSubelement
            (thisElement, readingContext, "FunctionArgs",
             new Class[] { ExpressionInterface.class });
         _hashCode = -1;
    }

    @SASScope
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // -1 marks an empty cache. A computed hash that happens to be negative is therefore
        // recomputed on every call.
        if (_hashCode < 0) {
            int result = 179;
            // Example: a null function and a null argument list give 37*(37*179+0)+0 then *37+7,
            // which is 9069518.
            result = 37 * result + (_function == null ? 0 : _function.hashCode());
            // The hash depends on the argument list, but changes inside an argument do not clear
            // the cache, so it can become stale.
            result = 37 * result + (_args == null ? 0 : _args.hashCode());
            result = 37 * result + 7;
            _hashCode = result;
        }
        return _hashCode;
    }

    @SASScope
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (null == obj) {
            return false;
        }  
        boolean results = super.equals(obj);
        if (!results && (obj instanceof FunctionCall)) {
            FunctionCall objValue = (FunctionCall)obj;
            // Equal functions and equal argument lists count as equality.
            results = (_function == null ? objValue._function == null
                                         : _function.equals(objValue._function))
                      && (_args == null ? objValue._args == null
                                        : _args.equals(objValue._args));
        }
        return results;
    }
}
