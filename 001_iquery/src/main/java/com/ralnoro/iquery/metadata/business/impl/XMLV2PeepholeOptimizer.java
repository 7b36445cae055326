/*
 * Compacts a model XML DOM tree in place by running three passes in a fixed order from optimize.
 * The first pass replaces each relationship element whose children are all object-use elements
 * with a "refN" attribute on the owning object, and descends into every other relationship. The
 * second pass folds the Columns relationship of a DataSourceTable into one
 * dataSourceColumnMappings attribute when every column matches the collapsed form the first pass
 * leaves behind. The third pass removes "obj" attributes that start with "a" and are not keys in
 * the shared map of referenced IDs.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class XMLV2PeepholeOptimizer extends IQModelImplUtilities {

    /**
     * Root of the tree that all three passes change in place; the constructor stores the caller's
     * element rather than a copy.
     */
    private Element _modelElement;
    /**
     * Keyed by persistence ID; only containsKey is used, so the mapped values play no part here.
     */
    private HashMap _internalPersistenceIDsReferencedXMLWide;

    private static final Logger _perfWFDLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");

    XMLV2PeepholeOptimizer(Element modelElement, HashMap internalPersistenceIDsReferencedXMLWide) {
        _modelElement = modelElement;
        _internalPersistenceIDsReferencedXMLWide = internalPersistenceIDsReferencedXMLWide;
    }

    /**
     * The order matters: shrinkDataSourceColumns looks for the "ref1" attributes that
     * collapseMostUseElements writes, so running it first would leave every DataSourceTable
     * unshrunk.
     */
    void optimize() throws MetadataException {
        ExtraLoggingContexts.debugLogWriteFlowDetails("start peephole optimizations");

        ExtraLoggingContexts.debugLogWriteFlowDetails("start collapsing most Use-elements");
        collapseMostUseElements(_modelElement);
        ExtraLoggingContexts.debugLogWriteFlowDetails("end   collapsing most Use-elements");

        ExtraLoggingContexts.debugLogWriteFlowDetails("start shrinking data source columns");
        shrinkDataSourceColumns(_modelElement);
        ExtraLoggingContexts.debugLogWriteFlowDetails("end   shrinking data source columns");

        ExtraLoggingContexts.debugLogWriteFlowDetails("start removing unreferenced persistence IDs");
        removeUnreferencedInternalPersistenceIDs(_modelElement);
        ExtraLoggingContexts.debugLogWriteFlowDetails("end   removing unreferenced persistence IDs");

        ExtraLoggingContexts.debugLogWriteFlowDetails("end   peephole optimizations");
    }

    /**
     * Treats the children of objectElement as relationship elements and their children as objects
     * or object uses. Because nextRefIndex is local, numbering restarts at ref1 for every object
     * element.
     */
    private void collapseMostUseElements(Element objectElement) throws MetadataException {
        int nextRefIndex = 1;
        List relationshipElements = getSubelements(objectElement);
        int relationshipElementCount = relationshipElements.size();
        for (int i = 0; i < relationshipElementCount; i++) {
            Element relationshipElement = (Element)relationshipElements.get(i);
            List objOrObjUseElements = getSubelements(relationshipElement);
            int objCount = objOrObjUseElements.size();
            boolean collapseThisRelationshipElement = true;
            Element objOrObjUseElement;
            // Stops at the first child that is not a use element, which makes the relationship
            // non-collapsible.
            for (int j = 0; j < objCount && collapseThisRelationshipElement; j++) {
                objOrObjUseElement = (Element) objOrObjUseElements.get(j);
                collapseThisRelationshipElement = XMLV2.isIQObjectUseElement(objOrObjUseElement);
            }
            // An empty relationship is never collapsed; walking down its empty list does nothing.
            // For example, two collapsible relationships under one object become ref1 and then
            // ref2.
            if (collapseThisRelationshipElement && (objCount > 0)) {
                // yes, collapse the elements into an IQ 'ref' attribute set
                String attrName = "ref" + nextRefIndex;
                collapseRelationshipElementIntoAttr(objectElement, relationshipElement, objOrObjUseElements, attrName);
                nextRefIndex++;
            } else {
                // no, walk down further
                walkDownFurther(objOrObjUseElements);
            }
        }
    }

    /**
     * Recurses only into children that are objects or object uses and ignores any other child
     * element.
     */
    private void walkDownFurther(List objOrObjUseElements) throws MetadataException {
        int count = objOrObjUseElements.size();
        for (int i = 0; i < count; i++) {
            Element objElement = (Element)objOrObjUseElements.get(i);
            if (XMLV2.isIQObjectOrObjectUseElement(objElement)) {
                collapseMostUseElements(objElement);
            }
        }
    }

    public static char POST_RELATIONSHIP_CHAR = ':';

    /**
     * Builds a value of the form tag:Type:id,id;Type:id. For example, relationship "Columns"
     * holding uses of types A, A and B with refs x1, x2 and x3 gives "Columns:A:x1,x2;B:x3".
     */
    private void collapseRelationshipElementIntoAttr(Element objectElement,
                                                     Element relationshipElement,
                                                     List objUseElements,
                                                     String attrName) {

        int size = objUseElements.size();
        StringBuffer attrValueBuf = new StringBuffer(size * 50);
        attrValueBuf.append(relationshipElement.getTagName());
        attrValueBuf.append(POST_RELATIONSHIP_CHAR);
        String runningType = "";
        for (int i = 0; i < size; i++) {
            Element objUseElement = (Element)objUseElements.get(i);
            String useElementName = objUseElement.getTagName();
            // Drops the last three characters of the tag to get the type name, so ReposColumnUse
            // becomes ReposColumn.
            String uselessElementName = useElementName.substring(0, (useElementName.length() - 3));
            String persistenceID = getAttr(objUseElement, "ref");
            // Use elements handled earlier in this loop have already been detached when this is
            // thrown.
            if (persistenceID == null) {
                throw new IQueryServicesRuntimeException("no persistence ID found");
            }
            if (i == 0) {
                attrValueBuf.append(uselessElementName);
                attrValueBuf.append(':');
            } else {
                // Compares only with the previous child's type, so the interleaved types A, B, A
                // produce three segments rather than two.
                if (same(runningType, uselessElementName)) {
                    attrValueBuf.append(',');
                } else {
                    attrValueBuf.append(';');
                    attrValueBuf.append(uselessElementName);
                    attrValueBuf.append(':');
                }
            }
            runningType = uselessElementName;
            attrValueBuf.append(persistenceID);

            // Each use is detached as it is consumed. The now-empty relationship is then removed
            // and its content lives only in the new attribute.
            relationshipElement.removeChild(objUseElement);
        }

        objectElement.removeChild(relationshipElement);
        setAttr(objectElement, attrName, attrValueBuf.toString());
    }

    /**
     * Matches the value the collapse pass writes for a "Column" relationship holding one
     * ReposColumn use whose ID begins with "x".
     */
    private static final String prefix = "Column:ReposColumn:x"; // NLS-Ignore

    /**
     * Descends object to relationship to object. A DataSourceTable element ends the descent, so
     * its other relationships and any nested objects are not visited.
     */
    private void shrinkDataSourceColumns(Element objectElement) throws MetadataException {

        if (XMLV2.isIQObjectOrObjectUseElement(objectElement)) {

            String elementName = objectElement.getTagName();

            if ("DataSourceTable".equals(elementName)) { // NLS-Ignore

                // check for a 'Columns' relationship whose children are all DSColumn
                // elements with an 'obj' attribute and a 'ref1' attribute pointing at
                // a repository column; if so, fold them into a single attribute

                Element dstElement = objectElement;
                Element columnsElement = getFirstSubelementNamed(objectElement, "Columns"); // NLS-Ignore

                if (columnsElement != null) {
                    List columnsElements = getSubelements(columnsElement);
                    int size = columnsElements.size();
                    if (size > 0) {
                        // Collects "obj,physRef" pairs separated by ';'.
                        StringBuffer sb = new StringBuffer();
                        boolean okToOptimize = true;
                        for (int i = 0; (i < size) && okToOptimize; i++) {
                            Element colElement = (Element)columnsElements.get(i);
                            // The separator is appended before the checks run; if a check fails,
                            // the buffer is discarded anyway.
                            if (i != 0) {
                                sb.append(';');
                            }
                            if ("DSColumn".equals(colElement.getTagName())) { // NLS-Ignore
                                String objAttr = getAttr(colElement, "obj"); // NLS-Ignore
                                if (objAttr == null) {
                                    okToOptimize = false;
                                } else {
                                    sb.append(objAttr);
                                    sb.append(',');
                                    String refnAttr = getAttr(colElement, "ref1"); // NLS-Ignore
                                    if (refnAttr == null) {
                                        okToOptimize = false;
                                    } else {
                                        if (refnAttr.startsWith(prefix)) {
                                            // The prefix is 20 characters long, so substring(19)
                                            // keeps the trailing 'x'; for example,
                                            // "Column:ReposColumn:x7" yields "x7".
                                            String physRef = refnAttr.substring(prefix.length() - 1);
                                            sb.append(physRef);
                                        } else {
                                            okToOptimize = false;
                                        }
                                    }
                                }
                            } else {
                                okToOptimize = false;
                            }
                        }
                        // Changes are all or nothing: a single column that fails any check leaves
                        // the whole Columns relationship untouched.
                        if (okToOptimize) {
                            setAttr(dstElement, "dataSourceColumnMappings", sb.toString()); // NLS-Ignore
                            // okToOptimize is always true here, so every column is removed.
                            for (int i = 0; (i < size) && okToOptimize; i++) {
                                Element colElement = (Element)columnsElements.get(i);
                                columnsElement.removeChild(colElement);
                            }
                            dstElement.removeChild(columnsElement);
                        }
                    }
                }
            } else {
                List relationshipSubelements = getSubelements(objectElement);
                int relCount = relationshipSubelements.size();
                for (int i = 0; i < relCount; i++) {
                    Element relationshipSubelement = (Element)relationshipSubelements.get(i);
                    List objOrObjUseSubelements = getSubelements(relationshipSubelement);
                    int objCount = objOrObjUseSubelements.size();
                    for (int j = 0; j < objCount; j++) {
                        Element objOrObjUseSubelement = (Element)objOrObjUseSubelements.get(j);
                        shrinkDataSourceColumns(objOrObjUseSubelement);
                    }
                }
            }
        }
    }

    /**
     * Only IDs starting with "a" are candidates for removal; a null or otherwise prefixed ID is
     * always kept. This pass runs after collapsing, so use elements already folded into attributes
     * are not visited.
     */
    private void removeUnreferencedInternalPersistenceIDs(Element objOrObjUseElement) throws MetadataException {
        if (XMLV2.isIQObjectOrObjectUseElement(objOrObjUseElement)) {
            String persistenceID = getAttr(objOrObjUseElement, "obj"); // NLS-Ignore
            if (persistenceID != null && persistenceID.startsWith("a")) {
                if (!_internalPersistenceIDsReferencedXMLWide.containsKey(persistenceID)) {
                    removeAttr(objOrObjUseElement, "obj"); // NLS-Ignore
                }
            }
            List relationshipElements = getSubelements(objOrObjUseElement);
            int relCount = relationshipElements.size();
            for (int i = 0; i < relCount; i++) {
                Element relationshipElement = (Element)relationshipElements.get(i);
                List objOrObjUseSubelements = getSubelements(relationshipElement);
                int objCount = objOrObjUseSubelements.size();
                for (int j = 0; j < objCount; j++) {
                    Element objOrObjUseSubelement = (Element)objOrObjUseSubelements.get(j);
                    removeUnreferencedInternalPersistenceIDs(objOrObjUseSubelement);
                }
            }
        }
    }

}
