package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * Container class for IQuery Function Signatures.
 * <p>
 * A FunctionSignature object controls the actual syntax being
 * generated for expressions that refer to its function.
 */
@SASScope(value = "ALL")
@SubjectToChange
@ThreadSafe()
public class FunctionSignature extends IQModelImplUtilities
{
    /**
     * Syntax template
     */
    private final String _syntaxTemplate;

    /**
     * The return type.
     */
    private final ParameterType returnType;

    /**
     * The parameters.
     */
    private final List<Parameter> parameters;

    /**
     * The number of arguments accepted. If -1, then variable number of
     * arguments.
     */
    private final int argumentCount;

    /**
     * Certain (most) expressions can be used with a single parameter
     * without being wrapped in parentheses. The exceptions are binary
     * operators, and functions taking multiple variables. For example,
     * 
     * <p>
     * <code>AND( COL1 )</code> can be written <code>COL1</code>
     * 
     * <p>
     * <code>COL1 + COL2</code> can not be written <code>+ COL1,
     * COL2</code>
     * 
     * <p>
     * <code>COL1 + COL2</code> must be written <code>(COL1 + COL2)</code>
     */
    private final boolean canParenWrap;

    /**
     * The logger object
     */
    private static final Logger _logger = Logger
        .getLogger(FunctionSignature.class);

    /**
     * Package visible constructor.
     * 
     * @param inSyntaxTemplate
     *            String
     * @param canParenWrap
     *            boolean
     * @param inReturnType
     *            ParameterType
     * @param inParameters
     *            List&lt;Parameter&gt;
     */
    FunctionSignature( final String inSyntaxTemplate,
                       final boolean canParenWrap,
                       final ParameterType inReturnType,
                       final List<Parameter> inParameters )
    {
        super();
        // A null list is rejected up front. Without this check, the copy and the loop below would
        // fail with a less descriptive NullPointerException.
        if (inParameters == null)
        {
            String errorMsg = IQMetadataResourceBundle
                .getStringResource("ServerProperties.NullParameterTypesList.txt");
            throw new IllegalArgumentException(errorMsg);
        }

        this.canParenWrap = canParenWrap;
        _syntaxTemplate = inSyntaxTemplate;
        returnType = inReturnType;
        // The list is copied, so later changes to the caller's list do not affect this signature.
        parameters = new ArrayList<Parameter>(inParameters);
        // The count starts as the list size. A single varying parameter anywhere in the list turns
        // it into -1, meaning any number of arguments.
        int argC = inParameters.size();
        for (Parameter parm : inParameters)
        {
            if (parm.isVarying())
            {
                argC = -1;
                break;
            }
        }
        argumentCount = argC;
    }

    /**
     * Check to see if the paranthesis can be ommitted.
     * 
     * @return boolean
     */
    @SASScope
    public boolean canParenWrap()
    {
        return canParenWrap;
    }

    @SubjectToChange
    public ParameterType getReturnType()
    {
        return returnType;
    }

    @SubjectToChange
    public List<Parameter> getParameters()
    {
        // Callers get a read-only view and cannot change the parameter list.
        return Collections.unmodifiableList(parameters);
    }

    @SubjectToChange
    public int getArgumentCount()
    {
        return argumentCount;
    }

    /**
     * This is the template used to instantiate a signature-specific template for
     * for function usage under the control of this signature. For example, the
     * sum function may have a signature with n arguments and template:
     * <p>
     * <code>SUM({0}{1})</code> Instantiated with two arguments, COL1 and COL2,
     * a Function usage in this signature would utilize the template: <p>
     * <code>SUM(COL1, COL2)</code>
     * <p>
     * <code>FORMAT({0}, 000.00)</code> Instantiated with two arguments, COL1
     * and COL2, a Function usage in this signature would utilize the template:
     * <p>
     * <code>FORMAT(COL1, 000.00)</code>
     * 
     * @return String
     */
    @SubjectToChange
    public String getDefaultSyntaxTemplate()
    {
        return _syntaxTemplate;
    }

    /**
     * Returns the syntax template for the given arguments, resized for a
     * varying parameter when needed, or <code>null</code> if the arguments
     * are not compatible with this signature.
     * 
     * @param parms
     *            A list of ExpressionInterface objects which contain
     *            the arguments.
     * @return String
     */
    public String getSyntaxTemplateFor(
                                        List<? extends ExpressionInterface> parms )
    {
        String template = null;

        // Incompatible arguments yield null, and no template is built.
        if ( isCompatibleWith(parms) )
        {
            template = _syntaxTemplate;
            int fntArgCount = getArgumentCount();
            if ( fntArgCount == -1 )
            {
                // With a varying parameter, the template placeholders are expanded to the actual
                // argument count.
                template = resizeTemplate(template, parms.size());
            }
        }
        return template;
    }

    /**
     * resizeTemplate resizes the template based on the input parameters
     * 
     * @param template
     *            String
     * @param neededArgCount
     *            int
     * @return String
     */
    String resizeTemplate(String template, int neededArgCount)
    {
        // If there are fewer arguments than parameters, the template is returned unchanged.
        int numOfParams = parameters.size();
        if ( numOfParams <= neededArgCount )
        {
            // Each parameter gets one placeholder string. A varying parameter gets a run of
            // placeholders joined by its separator.
            Object[] messageFormatArgs = new String[ numOfParams ];
            StringBuffer newTemplate = new StringBuffer();

            int faIndex = 0;
            int aIndex = 0;
            while ( faIndex < numOfParams )
            {
                Parameter param = parameters.get(faIndex);
                messageFormatArgs[ faIndex ] = "";
                newTemplate.setLength(0);

                if ( param.isVarying() )
                {
                    String separator = param.getSeparator();
                    // The varying parameter takes every argument not needed by the parameters
                    // after it. For example, with parameters [fixed, varying, fixed] and 5
                    // arguments, endIndex = 5 - (3 - 1) = 3. That gives "{0}", then "{1},{2},{3}",
                    // then "{4}".
                    int endIndex = neededArgCount - (numOfParams - faIndex);
                    for ( int index = aIndex; index <= endIndex; index++ )
                    {
                        newTemplate.append('{').append(index);
                        newTemplate.append('}');
                        if ( ( index + 1 ) <= endIndex )
                        {
                            newTemplate.append(separator);
                        }
                    }
                    // aIndex is set to the last index used. The increment below moves it to the
                    // next free argument.
                    aIndex = endIndex;
                }
                else
                {
                    newTemplate.append('{').append(aIndex).append('}');
                }
                messageFormatArgs[ faIndex ] = newTemplate.substring(0);
                faIndex++;
                aIndex++;
            }

            // A null template falls back to the signature's default template.
            if ( template == null )
            {
                template = MessageFormat.format(getDefaultSyntaxTemplate(),
                                                messageFormatArgs);
            }
            else
            {
                // The template's {n} markers are replaced with the placeholder strings built
                // above. The result is a template with one {k} per actual argument.
                template = MessageFormat.format(template, messageFormatArgs);
            }
        }
        return template;
    }

    /**
     * Return <code>true</code> if this signature is compatible with the
     * arguments.
     * 
     * @param args
     *            List&lt;ExpressionInterface&gt;
     * @return boolean
     */
    public boolean isCompatibleWith( List<? extends ExpressionInterface> args )
    {
        boolean compatible = true;
        int fntArgCount = getArgumentCount();
        // args must not be null.
        int argCount = args.size();
        int numOfParams = parameters.size();
        /*
         * With a fixed number of parameters the argument count must match
         * the parameter count exactly. With a varying parameter the argument
         * count must be equal to or greater than the parameter count, and the
         * varying parameter takes the extra arguments.
         */
        if ( ( fntArgCount != -1 && argCount != numOfParams )
             || ( fntArgCount == -1 && argCount < numOfParams ) )
        {
            if ( _logger.isDebugEnabled() )
            {
                _logger.debug("Invalid argument list for function "
                              + _syntaxTemplate);
            }
            compatible = false;
        }
        else if ( fntArgCount != -1 && argCount == numOfParams )
        {
            // In the fixed case, arguments are checked position by position and the loop stops at
            // the first mismatch.
            for ( int index = 0; index < numOfParams && compatible; index++ )
            {
                Parameter param = parameters.get(index);
                compatible = param.isCompatibleWith(args.get(index));
            }
        }
        else if ( fntArgCount == -1 && argCount >= numOfParams )
        {
            int faIndex = 0;
            int aIndex = 0;
            while ( faIndex < numOfParams && compatible )
            {
                Parameter param = parameters.get(faIndex);
                if ( param.isVarying() )
                {
                    // If a varying parameter is not last, it may only take arguments up to the
                    // point where one remains for each later parameter. This uses the same
                    // endIndex arithmetic as resizeTemplate.
                    if ( numOfParams > ( faIndex + 1 ) )
                    {
                        int endIndex = argCount - (numOfParams - faIndex);
                        for ( int index = aIndex; index <= endIndex
                                                  && compatible; index++ )
                        {
                            compatible = param.isCompatibleWith(args
                                .get(index));
                        }
                        aIndex = endIndex;
                    }
                    else
                    {
                        // If the varying parameter is last, it takes every remaining argument.
                        for ( ; aIndex < argCount && compatible; aIndex++ )
                        {
                            compatible = param.isCompatibleWith(args
                                .get(aIndex));
                        }
                    }
                }
                else
                {
                    // A fixed parameter checks the single argument at the current position.
                    compatible = param.isCompatibleWith(args.get(aIndex));
                }
                faIndex++;
                aIndex++;
            }
        }
        return compatible;
    }

    @Override
    @SASScope
    public String toString()
    {
        // Parameters are substituted into the template only for display.
        return MessageFormat.format(_syntaxTemplate, parameters.toArray());
    }
}
