package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

/**
 * The entry points for reading expression texts into parsed node trees, and for turning a
 * tree back into a model expression. The parse methods throw TokenError or ParseError
 * (unchecked) with the position where the text could not be read.
 *
 * @see NodeParserImpl for the language read
 */
public final class ParserUtil {

    /**
     * Static entry points only; no instances.
     */
    private ParserUtil() {
    }

    /**
     * Reads a condition or value expression.
     *
     * @see NodeParser#parsePredicate
     */
    public static ParsedNode parsePredicate(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                            boolean enableObjRefs) {
        // Each call uses a new parser, so no parser state carries over from one call to the next.
        // The four flags are passed on unchanged.
        return new NodeParserImpl().parsePredicate(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Reads a calculation.
     *
     * @see NodeParser#parseCalculation
     */
    public static ParsedNode parseCalculation(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                              boolean enableObjRefs) {
        return new NodeParserImpl().parseCalculation(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Reads a SAS format name.
     *
     * @see NodeParser#parseFormat
     */
    public static ParsedNode parseFormat(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                         boolean enableObjRefs) {
        return new NodeParserImpl().parseFormat(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Turns the tree below the node into an expression of the model, resolving the
     * resources it names within the scope. Conditions become condition objects where the
     * model has them.
     *
     * @param node the root of the tree
     * @param model the model the expression belongs to
     * @param scope the kinds of resources that may be named
     * @return the expression
     * @throws MetadataException if the tree holds syntax the model cannot express or names a
     * resource that is not found
     */
    public static ExpressionInterface newExpressionInterface(ParsedNode node, BusinessModel model, ResourceScope scope)
            throws MetadataException {
        // The expressionizer takes the model first and the node second, the reverse of this
        // method. Each call uses a new expressionizer.
        return new FormatterExpressionizer().newExpressionInterface(model, node, false, false, scope);
    }
}
