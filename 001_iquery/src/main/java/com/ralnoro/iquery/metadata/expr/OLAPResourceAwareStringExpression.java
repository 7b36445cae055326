/*
 * Resolves a free-text OLAP expression, whose identifiers may be cube members or business-model
 * resources, to the cube dimension and hierarchy it belongs to, and keeps that binding through
 * resource replacement and persistence. The four-argument constructor swaps referenced resources
 * for their unique names and builds member and set queries from the text. It runs them on the cube
 * and reads one axis of the result to fill the dimension, hierarchy, measure flag, lowest common
 * level and parent-of-children prefix. The getters later read those fields, and the replacement
 * hooks rewrite the stored level and parent strings when a dimension or hierarchy is swapped.
 * writeDefinition and the consume methods persist and restore the dimension, the hierarchy and
 * three of the scalar fields.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAPResourceAwareStringExpression contains a Dimension or Hierarchy
 * object in it's textual part enclosed in {}'s. The textual part is enclosed in single quotes ' '.
 * Examples directly returned from Expression.toString() are:
 *
 * '{dim.hier}'      - representing the dimension
 * '{dim.hier.memb}' - representing the hierarchy
 * '{dim.hier.memb}.memb' - representing the hierarchy
 * '{dim.hier.memb.memb}' - representing the hierarchy
 * '{measureA} + {measureB}'
 * and so on.
 *
 * @see Expression
 */
@SASScope
public class OLAPResourceAwareStringExpression extends ResourceAwareStringExpression implements DataItemContainerExpression {
    /**
     * Bound cube dimension. It comes from the cube query or, failing that, from the first resolved
     * dimension whose type code is 1, which may itself be null. getAllMember, getDimName and
     * replaceResource throw when it is null.
     */
    private Dimension _dimension = null;
    /**
     * Matched by name inside _dimension's hierarchies, using the hierarchy of the level the cube
     * query returned. It keeps its earlier value when no name matches; when null, getHierName
     * answers only for measure expressions.
     */
    private Hierarchy _hierarchy = null;
    /**
     * Set when the single identifier's text before its first dot equals the local measure name, or
     * when buildMDX meets a Measure resource. It makes queryCubeForDimension try the member query
     * before the set query. It is not persisted.
     */
    private boolean _isInitialMeasure = false;
    /**
     * Defaults to true. It is cleared when the query yields fewer than two tuples or when the text
     * ends in a children drill. writeDefinition writes it only when false, which matches the
     * reader's default of true.
     */
    private boolean _hasMultipleMembers = true;
    /**
     * Set by a measure fallback, by a server dimension of type 2, or by the eight-argument
     * constructor. When set, getHierName works without a hierarchy and the member analysis in
     * queryCubeForDimension is skipped.
     */
    private boolean _isMeasure = false;
    /**
     * Suffix compared case-insensitively against the text from the last dot of a comma-free
     * expression.
     */
    private final String drillIndication = ".CHILDREN";
    /**
     * Text before a trailing children drill, with '{' blanked. It is never persisted, so after
     * reading from XML it stays empty.
     */
    private String _parentOfChild = "";
    /**
     * Set only to "" for blank input and otherwise left null. The empty string is the marker that
     * makes the getters and the usability check treat the expression as empty rather than unbound.
     */
    private String _expressionText = null;
    
    // in a case of a single value expression this value stays null
    // in other cases this value should hold the
    //   unique level name of the left most element of the mdx tuple
    //   representing the lowest location in the hierarchy such that all of it's children
    //   are located in the set coming from BMA.
    private String _lowestCommonLevel = null;

    private static final Logger _logger = Logger.getLogger(OLAPResourceAwareStringExpression.class);

    /**
     * Constructor for the OLAPResourceAwareStringExpression
     */
    @SASScope
    public OLAPResourceAwareStringExpression() {
    }

    /**
     * Constructor for the OLAPResourceAwareStringExpression
     *
     * @param businessModel - Business Model
     * @param expressionString - the unprocessed expression string
     * @param expressionType - type of the expression
     * @param scope - the local and parent scope of this expression
     * @param dimension - the the sas bi dimension object (may be null)
     * @param hierarchy - the hierarchy of the dimension (may be null)
     * @param isMeasure - is the dimension a measure
     * @param hasMultipleMembers - for this dimension is there more than one member of this dimension
     * @throws MetadataException - throw this exception if there is demonstrable failure.
     */
    public OLAPResourceAwareStringExpression(BusinessModel businessModel, String expressionString, int expressionType, ResourceScope scope, Dimension dimension, Hierarchy hierarchy, boolean isMeasure, boolean hasMultipleMembers) throws MetadataException {
        // Takes the dimension, hierarchy and flags as given and runs no cube query.
        // _lowestCommonLevel and _parentOfChild keep their defaults, and _expressionText stays
        // null, so the expression never counts as empty.
        super(businessModel, expressionString, expressionType, scope);
        this._dimension = dimension;
        this._hierarchy = hierarchy;
        this._isMeasure = isMeasure;
        this._hasMultipleMembers = hasMultipleMembers;
    }

    /**
     * Constructor for the OLAPResourceAwareStringExpression. The input expression is a string.
     * The queries based on the expression string are made to the server to interpret 
     * the following data elements: dimension, hierarchy and the measure.
     * In some cases when the expression does not map to any of the objects listed above
     * the expression is rendered as a measure.
     *
     * @param businessModel - business model object
     * @param expressionString - raw expression string
     * @param expressionType - integer type of the expression
     * @param scope - scope of the expression
     * @throws MetadataException - throw this exception if there is demonstrable failure.
     */
    @SASScope
    public OLAPResourceAwareStringExpression(BusinessModel businessModel, String expressionString, int expressionType, ResourceScope scope) throws MetadataException {
        super(businessModel, expressionString, expressionType, scope);
        // Declared outside the try so that the finally block can release it on every exit. On the
        // early return for blank text it is still null, and nothing is released.
        MetadataInterface metaI = null;
        try {
	        // Blank text skips all cube access. The empty-string marker then makes getAllMember
	        // and getDimName return null, makes getDimType return 4, and keeps
	        // accumulateReasonsItemItselfIsUnusable from reporting a missing dimension.
	        if (expressionString.trim().length() == 0) {
	        	_expressionText = "";
	        	return;
	        }
	        DataSourceCube cube = OLAPConnectionInfoUtil.getCube(businessModel);

	        metaI = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);

	        String cubeName = cube.getCubeName();
	        List dimensions = cube.getDimensions();
	        // Fallback used when the metadata interface is missing or neither query resolves a
	        // dimension. It can be null if no resolved dimension carries type code 1.
	        Dimension measureInCube = getMeasureDimensionInCube(dimensions);       
	        List resources = getResources(BusinessModelResource.class, 65535);
	
	        //To determine the MDX string for the query:
	        //parse the expression and find all of the resources and use that information to generate the MDX strings
	        String builtExpression = buildMDX(this, resources);
	        List expressionIdentifierList = getExpressionIdentifiers();
	        if (expressionIdentifierList.size() > 0) {
	            if (expressionIdentifierList.size() == 1) {
	                Object item = expressionIdentifierList.get(0);
	                if (item instanceof ExpressionIdentifier) {
	                    ExpressionIdentifier exprIdent = (ExpressionIdentifier) item;
	                    String exprString = exprIdent.getStringValue();
	                    // Only a single-identifier expression is tested. indexOf > 1 needs at
	                    // least two characters before the first dot, so a leading dot or a
	                    // one-character prefix is skipped. For example "Measures.Sales" yields the
	                    // prefix "Measures", which is compared case-insensitively with the local
	                    // measure name.
	                    if (exprString != null && exprString.indexOf(".") > 1) {                       
	                        String memberDimension = exprString.substring(0, exprString.indexOf("."));
	
	                        if ((memberDimension.equalsIgnoreCase(MDXGenerationUtil.getLocalMeasure(businessModel, metaI))) && (expressionIdentifierList.size() == 1))
	                            _isInitialMeasure = true;
	                    }
	                }
	            }
	        }
	
	        // Logs the missing interface and presets the measure fallback. The cube query below
	        // still runs and may overwrite _dimension if it resolves one.
	        if (metaI == null) {
	            if (_logger.isEnabledFor(Level.ERROR)) {
	                Object[] msgArgs2 = {
	                    builtExpression, IQMetadataResourceBundle.getStringResource("BusinessqueryNullMetadataInterface.txt")};
	
	                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
	                _logger.error(msF.toString());
	            }
	            this._dimension = measureInCube;
	            this._isMeasure = true;
	        }
	
	        // Fills _dimension, _hierarchy, _isMeasure, _lowestCommonLevel, _hasMultipleMembers
	        // and _parentOfChild as side effects. It returns without touching them when no query
	        // yields a data set, which is what allows the retry below.
	        queryCubeForDimension(builtExpression, businessModel, cubeName, dimensions, metaI, resources);
	        if (this._dimension == null) { //retry with the raw expression string, otherwise fall back to the measure dimension
	            queryCubeForDimension(expressionString, businessModel, cubeName, dimensions, metaI, resources);
	            if (this._dimension == null) {
	                if (_logger.isEnabledFor(Level.ERROR)) {
	                    Object[] msgArgs2 = {
	                        builtExpression,
	                        IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
	                    ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
	                    _logger.error(msF.toString());
	                }
	                this._dimension = measureInCube;
	                this._isMeasure = true;
	            }
	        }
        } catch (IQueryServicesException ie){
            // Service failures from the cube or metadata lookup are wrapped together with the raw
            // text. MetadataExceptions thrown by queryCubeForDimension pass through unwrapped.
            Object[] msgArgs2 = {expressionString, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            throw new MetadataException(msF, ie);
        } finally {
        	// Release pairs with getMetadataInterface above. It runs after both query attempts,
        	// because each attempt uses the same interface.
        	if (metaI != null){
        		BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
        	}
        }
    }

    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // The dimension and hierarchy are added after the inherited references, even when either
        // is null.
        intoList.add(this._dimension);
        intoList.add(this._hierarchy);
    }

    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // An empty expression never reports a missing dimension, because it was never meant to
        // bind one. Any other expression with no dimension is reported unusable.
        if (this._expressionText != null && this._expressionText.length() == 0) {
        	return;
        }
        if (this._dimension == null) {
            reasons.add(new Reason(this, 2, 0, "OLAPResourceAwareStringDimensionIsNull.txt", new String[] {}));
        }
    }

    /**
     * Returns the unique name that fits the data item's expression kind. Levels use their level
     * unique name, and a nested resource-aware expression contributes its toString text. Any other
     * kind yields an empty string.
     */
    private String buildDataItemExpression(DataItem dataItem) throws MetadataException {
        StringBuffer diExpression = new StringBuffer();

        ExpressionInterface expression = dataItem.getExpression();
        if (expression instanceof Dimension) {
            diExpression.append(((Dimension) expression).getUniqueName());
        } else if (expression instanceof Hierarchy) {
            diExpression.append(((Hierarchy) expression).getUniqueName());
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
            diExpression.append(((com.ralnoro.iquery.metadata.physical.Level) expression).getLevelUniqueName());
        } else if (expression instanceof Measure) {
            diExpression.append(((Measure) expression).getUniqueName());
        } else if (expression instanceof ResourceAwareStringExpression) {
            diExpression.append(expression);
        }

        return diExpression.toString();
    }

    /**
     * Maps each referenced resource object to its unique name and hands the map to getText to
     * render the expression. Data items go through buildDataItemExpression, and resources of other
     * types get no entry. A Measure resource also sets _isInitialMeasure as a side effect.
     */
    private String buildMDX(OLAPResourceAwareStringExpression resourceExp, List resources) throws MetadataException {
        StringBuffer mdxExpression = new StringBuffer();

        // Keyed by the resource objects themselves, so getText can look up each identifier's
        // resource directly.
        HashMap resourceToMDXMap = new HashMap();

        for (Iterator resourceI = resources.iterator(); resourceI.hasNext();) {
            BusinessModelResource bmaResource = (BusinessModelResource) resourceI.next();

            if (bmaResource instanceof DataItem) {
                DataItem di = (DataItem) bmaResource;
                resourceToMDXMap.put(di, buildDataItemExpression(di));
            } else if (bmaResource instanceof Dimension) {
                Dimension physDimension = (Dimension) bmaResource;

                String dimName = physDimension.getUniqueName();
                resourceToMDXMap.put(physDimension, dimName);
            } else if (bmaResource instanceof Hierarchy) {
                Hierarchy physHierarchy = (Hierarchy) bmaResource;

                String hierName = physHierarchy.getUniqueName();
                resourceToMDXMap.put(physHierarchy, hierName);
            } else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
                com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;

                String levelName = physLevel.getLevelUniqueName();
                resourceToMDXMap.put(physLevel, levelName);
            } else if (bmaResource instanceof Measure) {
                Measure physMeasure = (Measure) bmaResource;
                this._isInitialMeasure = true;

                String measureName = physMeasure.getUniqueName();
                resourceToMDXMap.put(physMeasure, measureName);
            }
        }

        String resourceMDX = resourceExp.getText(resourceToMDXMap);

        mdxExpression.append(resourceMDX);

        return mdxExpression.toString();
    }

    @SASScope
    public Hierarchy getHierarchy() {
        return this._hierarchy;
    }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {
        // Replaces the dimension and hierarchy copied by super.clone with their own clones, and
        // leaves null fields null. Strings and booleans come across from super.clone unchanged.
        OLAPResourceAwareStringExpression clone = (OLAPResourceAwareStringExpression) super.clone();
        if (this._dimension != null) {
            clone._dimension = (Dimension) this._dimension.clone();
        }
        if (this._hierarchy != null) {
            clone._hierarchy = (Hierarchy) this._hierarchy.clone();
        }

        return clone;
    }
    
    /**
     * Returns the first dimension that is resolved and has type code 1, skipping unresolved
     * entries. It returns null for an empty list or when none qualifies.
     */
    private Dimension getMeasureDimensionInCube(List dimensions) throws MetadataException {
    	Dimension dim = null;
    	for (Iterator dimIter = dimensions.iterator(); dimIter.hasNext();){
            dim = (Dimension) dimIter.next();
            if (!dim.isUnresolved() && dim.getDimensionType() == 1)
            	return dim;
    	}
    	return null;
    	
    }
    
    /**
     * Compares the server dimension's name case-insensitively with each business-model dimension
     * and stores the first match. It then stores the first hierarchy of that dimension whose name
     * matches the server hierarchy. With no dimension match, neither field changes; with no
     * hierarchy match, _hierarchy keeps its previous value.
     */
    private void convertDimensionInterfaceToDimension(List dimensions, DimensionInterface dimension, HierarchyInterface hierarchy) throws MetadataException {
        try {
            Dimension dim = null;
            for (Iterator dimIter = dimensions.iterator(); dimIter.hasNext();) {
                dim = (Dimension) dimIter.next();

                if (dim != null && dimension != null) {
                    String dimName = dimension.getName();
                    if (dim.getDimensionName().equalsIgnoreCase(dimName)) {
                        this._dimension = dim;
                        if (hierarchy != null) {
                            List hiers = dim.getHierarchies();
                            Hierarchy hier = null;
                            for (Iterator hierIter = hiers.iterator(); hierIter.hasNext();) {
                                hier = (Hierarchy) hierIter.next();
                                if (hier != null && hierarchy != null
                                        && hier.getHierarchyName().equalsIgnoreCase(hierarchy.getName())) {
                                    this._hierarchy = hier;
                                    break;
                                }
                            }
                        }
                        // Stops at the first matching dimension, whether or not a hierarchy was
                        // found in it.
                        break;
                    }
                }
            }
        } catch (OLAPException oe) {
            // getName and getHierarchies can fail with OLAP or service errors. Both are rewrapped
            // with the dimension's text and the bad-query message.
            Object[] msgArgs2 = {
                dimension.toString(), IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};

            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            throw new MetadataException(msF, oe);
        } catch (IQueryServicesException ie){
            Object[] msgArgs2 = {
                dimension.toString(), IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};

            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            throw new MetadataException(msF, ie);        	
        }
    }

    @SASScope
    public boolean hasMultipleMembers() {
        return this._hasMultipleMembers;
    }

    @SASScope
    public String getParentOfChild() {
        return this._parentOfChild;
    }

    /**
     * Returns null for an empty expression. Otherwise it returns the dimension's unique name
     * qualified by its hierarchy's All member, and throws when no dimension was bound.
     */
    @SASScope
    public String getAllMember() throws MetadataException {
    	if (this._expressionText != null && this._expressionText.length() == 0) {
    		MDXGenerationUtil.applyDebugStatement("Expression Text length is zero. move on. ", getClass());
        	return null;
        }

        if (this._dimension == null) {
            MetadataException ee = new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee;
        }

        return this._dimension.getUniqueNameWithHierarchyAllMember();
    }

    @Override
    @SASScope
    protected String getDefinitionElementName() {
        // Element name under which writeDefinition's output is stored in the XML definition.
        return "OlapResourceAwareStringExpr";
    }

    @SASScope
    public String getDimName() throws MetadataException {
    	// Follows the same three cases as getAllMember: null when empty, an exception when
    	// unbound, and otherwise the dimension's plain name.
    	if (this._expressionText != null && this._expressionText.length() == 0) {
        	return null;
        }

        if (this._dimension == null) {
            MetadataException ee = new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee;
        }

        return this._dimension.getDimensionName();
    }

    /**
    * Maps the dimension type of this expression to its query type code.
    * @return int
    */
    @SASScope
    public int getDimType() throws MetadataException {
    	// 4 is returned unchanged for an empty expression and for a missing dimension (the latter
    	// is logged). Otherwise it is fed through the mapping below.
    	int dimType = 4;
    	if (this._expressionText != null && this._expressionText.length() == 0) {
        	return dimType;
        }
        if (this._dimension == null) {
        	if (_logger.isEnabledFor(Level.ERROR)){
                _logger.error(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt"));
        	}
        	return dimType;
        }

        // An unresolved dimension has no type to read. It counts as 1 only when flagged as a
        // measure; otherwise the 4 flows into the mapping.
        if (this._dimension.isUnresolved() ) {
        	if (this._isMeasure) dimType = 1;
        }
        else {
        	dimType = this._dimension.getDimensionType();
        }
        
        // Translates the dimension type code into the returned code: 1→2, 2→3, 0→1, 3→4, 4→3, and
        // any other code throws. For example, a resolved dimension of type 0 returns 1, and an
        // unresolved non-measure dimension keeps 4 and returns 3.
        if (dimType == 1) {
            dimType = 2;
        } else if (dimType == 2) {
            dimType = 3;
        } else if (dimType == 0) {
            dimType = 1;
        } else if (dimType == 3) {
            dimType = 4;
        } else if (dimType == 4){
        	dimType = 3;
        } else {
            Object[] msgArgs2 = {
                this._expressionText, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadDimType.txt")};

            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            MetadataException ee = new MetadataException(msF);
            throw ee;
        } 

        return dimType;
    }

    @SASScope
    public String getHierName(Locale locale, BusinessModel model) throws MetadataException {
        // Without a hierarchy, a measure expression answers with the local measure name, looked up
        // with no metadata interface. Any other expression throws. With a hierarchy, its unique
        // name is returned.
        if (this._hierarchy == null) {
            if (this._isMeasure) {
                return MDXGenerationUtil.getLocalMeasure(model, null);
            } else {
                MetadataException ee = new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringHierarchyIsNull.txt"));
                throw ee;
            }
        }
        return this._hierarchy.getUniqueName();
    }

    @SASScope
    public boolean isMeasure() {
        return this._isMeasure;
    }
    
    /**
     * Runs the text on the cube and reads which dimension the first dimension of a result axis
     * belongs to. The member query goes first only when _isInitialMeasure is set. Otherwise the
     * set query runs first, and the member query runs if the set query gave no data set. When no
     * attempt returns a data set, every field is left untouched.
     */
    private void queryCubeForDimension(
        String exprText,
        BusinessModel businessModel,
        String cubeName,
        List dimensions,
        MetadataInterface metaI,
        List resources)
        throws MetadataException {
        int i = 0;
        DimensionInterface dimension = null;
        if (_logger.isEnabledFor(Level.ERROR)){
            _logger.debug("Query expression generated for this OLAP item: " + exprText);
        }

        HierarchyInterface hierarchy = null;

        OLAPDataSet olapDataSet = null;

        try {
            // Blank text is rejected before any query is built, because neither builder could
            // produce a usable query from it.
            if (exprText.trim().length() == 0) {
                MetadataException ee =
                    new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadExprText.txt"));

                throw ee;
            }

            String mdxMember = MDXGenerationUtil.buildMemberQuery(
                                                  resources,  exprText, cubeName, businessModel);
            String mdxSet = MDXGenerationUtil.buildSetQuery(exprText, cubeName);
            // Null query strings are normalised to "" so that the length checks below can skip
            // them uniformly.
            if (mdxMember == null) mdxMember = "";
            if (mdxSet == null) mdxSet = "";
            
            boolean isMemberQuery = false;
            if (this._isInitialMeasure && mdxMember.trim().length() > 0) {
            	olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel, mdxMember, metaI);
            	if (olapDataSet != null) isMemberQuery = true;
            }
            // Runs only if the member query was skipped or returned nothing.
            if (mdxSet.trim().length() > 0 && olapDataSet == null) {
            	olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel, mdxSet, metaI);
            }
            // Last resort when the set query was empty or returned nothing. isMemberQuery then
            // keeps the result from switching to the second axis below.
            if (mdxMember.trim().length() > 0 && olapDataSet == null) {
            	isMemberQuery = true;
            	olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel, mdxMember, metaI);
            	if (olapDataSet != null) isMemberQuery = true;
            }

            if (olapDataSet == null) {
            	MDXGenerationUtil.applyDebugStatement("Nothing found for the value in this identifier, move on.", getClass());
                return;
            }

            ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();

            // The first axis is inspected. The second axis is used only when the first carries no
            // dimension names and a second axis exists.
            AxisInterface[] axes = resultSetMeta.getAxes(0, -1);
            AxisInterface axis = axes[0];

            String[] uNames = axis.getDimensionNames();
            String[] unNames = axis.getUniqueLevelNames();
            String uName = null;
            String unName = null;
            if (uNames.length == 0 && axes.length > 1) {
                axis = axes[1];
                uNames = axis.getDimensionNames();
                unNames = axis.getUniqueLevelNames();
            }

            // Only the first dimension name and its unique level name count. An axis with none
            // throws a bad-query error that carries the text and the cube name.
            if (uNames.length > 0) {
                uName = uNames[0];
                unName = unNames[0];
            } else {
                Object[] msgArgs2 =
                    {
                        exprText,
                        cubeName,
                        IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};

                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                MetadataException ee = new MetadataException(msF);

                throw ee;
            }

            //Get the dimension object for this particular String text
            Filter filter = new Filter();
            filter.setCubeName(cubeName);
            filter.setDimensionName(uName);
            dimension = metaI.getDimension(filter);
            // For a result not from the member query, a type 2 dimension on the first chosen axis
            // makes the code look at the second axis. The same filter is reused with that axis's
            // first dimension name. The switch is skipped when the second axis has no dimension
            // names.
            if (dimension.getType() == 2 && !isMemberQuery && axes.length > 1) {
            	axis = axes[1];
                uNames = axis.getDimensionNames();
                unNames = axis.getUniqueLevelNames();
            	if (uNames.length > 0) {
                    uName = uNames[0];
                    unName = unNames[0];
                    filter.setDimensionName(uName);
                    dimension = metaI.getDimension(filter);
                }
            }
            
            // Type 2 sets the measure flag and leaves the level name off the filter, so getLevel
            // is asked with the cube and dimension only. For any other type, the axis's unique
            // level name narrows the level lookup.
            if (dimension.getType() == 2) {
            	this._isMeasure = true;
            } else {
	            filter.setUniqueLevelName(unName);
            }
            LevelInterface level = metaI.getLevel(filter);
            // The hierarchy comes from the returned level, not from the axis, and is matched by
            // name in convertDimensionInterfaceToDimension.
            hierarchy = level.getHierarchy();

            if (dimension == null) {
                Object[] msgArgs2 = {exprText, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};

                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                MetadataException ee = new MetadataException(msF);

                throw ee;
            }
            convertDimensionInterfaceToDimension(dimensions, dimension, hierarchy);

			// Tuple analysis, the multiple-members check and the children-drill check apply only
			// to non-measure expressions.
			if (!_isMeasure) {
	            TupleInterface[] tuples = resultSetMeta.getTuples(0, 0, -1);
	
	            List returnList = new ArrayList();
	            int highLevelOfAncestor = 0;
	            TupleElementInterface[] tupleElement = null;
	        	int depthi;
  				TupleElementInterface[] tupleElementi = null;
	        	String uniqueLevelName;
	            // When the text has at least one OLAP member identifier, the last element of the
	            // deepest tuple gives _lowestCommonLevel. Because the test is strictly greater,
	            // the earliest of equally deep tuples wins. For example, with depths 2, 3 and 3
	            // the level of the second tuple's third element is kept.
	            for (i = 0; i < tuples.length; i++) {
	            	if (!isResourceOnly()){
	            		//if this olap resource is only on resources (no olap member identifiers) then skip this part
		            	depthi = tuples[i].getTupleDepth();
		                tupleElementi = tuples[i].getElements(depthi - 1, 1);
		                uniqueLevelName = tupleElementi[0].getUniqueLevelName().trim();
		                if (depthi > highLevelOfAncestor) {
		                    this._lowestCommonLevel = uniqueLevelName;
		                    highLevelOfAncestor = depthi;
		                }
		            }
		            // The first element of each tuple is copied field by field into a standalone
		            // TupleElement, so the list does not depend on the data set closed in finally.
		            // Only the list's size is read below.
		            tupleElement = tuples[i].getElements(0, 1);
		            tupleElement[0].isDrilledDown();
		            TupleElement emTupleElement = new TupleElement();
		            emTupleElement.setChildCount(tupleElement[0].getChildCount());
		            emTupleElement.setContinued(tupleElement[0].isContinued());
		            emTupleElement.setDrilledDown(tupleElement[0].isDrilledDown());
		            emTupleElement.setLabel(tupleElement[0].getLabel());
		            emTupleElement.setLevelDepth(tupleElement[0].getLevelDepth());
		            emTupleElement.setMaximumCoordinate(tupleElement[0].getMaximumCoordinate());
		            emTupleElement.setMinimumCoordinate(tupleElement[0].getMinimumCoordinate());
		            emTupleElement.setName(tupleElement[0].getName());
		            emTupleElement.setProperties(tupleElement[0].getProperties());
		            emTupleElement.setUniqueLevelName(tupleElement[0].getUniqueLevelName());
		            returnList.add(emTupleElement);
	            }
	
	            // One tuple or none means the expression names a single member.
	            if (returnList.size() < 2) {
	                this._hasMultipleMembers = false;
	            } 
	            // A comma-free text that still returned several members is checked for a trailing
	            // children drill at its last dot. For example, "{[Geo].[USA].CHILDREN}" gives
	            // ".CHILDREN}", whose first nine characters match. _parentOfChild then becomes "
	            // [Geo].[USA]", with '{' blanked to a space, and the expression is treated as a
	            // single member.
	            int presenceOfComma = exprText.indexOf(",");
	            if (this._hasMultipleMembers && presenceOfComma == -1) {
	                //check to see if there is a single string member that is a parent/child with {parent.children} notation
	                //we want to turn this into a parent child
	                int endOfDot = exprText.lastIndexOf(".");         
	                if (endOfDot > 0) {                   
	                    int start = endOfDot;
	                    int end = drillIndication.length();
	                    String expText2 = exprText.substring(start);
	                    if (expText2.length() >= end) {
	                        expText2 = expText2.substring(0, end);
	                        if (expText2.equalsIgnoreCase(this.drillIndication)) {
	                            this._parentOfChild = exprText.substring(0, endOfDot);
	                            this._parentOfChild = this._parentOfChild.replace('{',' ');
	                            this._hasMultipleMembers = false;
	                        }
	                    }
	                }
	            } 
            } // !_isMeasure
        } catch (GenerationException ge) {
            // Query-generation, OLAP and service failures all become MetadataException carrying
            // the text that was queried.
            Object[] msgArgs2 =
                {exprText, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};

            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);

            throw new MetadataException(msF, ge);
        } catch (OLAPException oe) {
            Object[] msgArgs2 =
                {exprText, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            throw new MetadataException(msF, oe);
        } catch (IQueryServicesException ie){
            Object[] msgArgs2 =
                {exprText, IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            throw new MetadataException(msF, ie);        	
        } finally {
            // The data set is closed on every exit where one was opened. If close fails, the
            // failure is logged and thrown as a MetadataException, which replaces any exception
            // already propagating from the try block.
            if (olapDataSet != null) {
                try {
                    olapDataSet.close();
                } catch (OLAPException oe) {
                	_logger.error(null, oe);
                    MetadataException me = new MetadataException(null, oe);
                    throw me;
                }
            }
        } // end try catch finally
    }
    
    /**
     * True when no identifier is an OLAP member, including when there are no identifiers at all.
     * The loop runs through the whole list, but one member identifier is enough to make the result
     * false.
     */
    private boolean isResourceOnly(){
    	boolean returnValue = true;
		Iterator it = getExpressionIdentifiers().iterator();
        while (it.hasNext()){
        	Object obj = it.next();
	        if (obj instanceof ExpressionIdentifier){
	        	if (((ExpressionIdentifier)obj).isOlapMember()){
	        		returnValue = false;
	        	}
	        }        	
        }
        return returnValue;
    }
    

    /**
     * Acts only when both objects are OMA hierarchies with equal names and the new one is
     * resolved. It first realigns _dimension to the owning dimension of the current hierarchy. It
     * then rewrites the stored level and parent strings for the new hierarchy. Metadata failures
     * are logged, and the remaining steps are skipped.
     */
    private void replacePersistedHierarchyString(Object replacedObject, Object newObject){
        	try {
            	if (newObject instanceof OMAHierarchy && replacedObject instanceof OMAHierarchy && 
            		((OMAHierarchy)replacedObject).getHierarchyName().equals(((OMAHierarchy)newObject).getHierarchyName()))
		    	{

		    		if (!((OMAHierarchy)newObject).isUnresolved()){
			    		// A hierarchy whose owning dimension differs by name from _dimension wins:
			    		// the mismatch is logged and _dimension is replaced by the owner.
			    		if (this._hierarchy != null && this._dimension != null && !_hierarchy.getOwningDimension().getDimensionName().equals(_dimension.getDimensionName())){
				            if (_logger.isEnabledFor(Level.ERROR)) {
				                String error = IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringDimensionBadReplacement.fmt.txt", new Object[] {_hierarchy.toString(), _dimension.toString()});
				                _logger.error(error);
				            }
				            this._dimension = _hierarchy.getOwningDimension();
			    		}
		    			// A non-null but empty level is left as it is and does not enter the
		    			// identifier search below.
		    			if (_lowestCommonLevel != null){
		    				if (_lowestCommonLevel.length() > 0){
				    			ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_lowestCommonLevel);
				    			BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
				    			MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from " + _lowestCommonLevel + " to " + conExp.getValue(), OLAPResourceAwareStringExpression.class);
				    			_lowestCommonLevel = conExp.getValue();   			
		    				}
		    			} else {
		    				// With no stored level, one is taken from a resolved qualified-level
		    				// resource whose level name appears, compared case-insensitively,
		    				// among the new hierarchy's levels. The loop does not stop, so the
		    				// last qualifying identifier wins.
		    				Iterator it = getExpressionIdentifiers().iterator();
		                    while (it.hasNext()){
		                    	Object obj = it.next();
		                        if (obj instanceof ExpressionIdentifier){
		                            ExpressionIdentifier exp = (ExpressionIdentifier)obj;
		                            if (exp.isResource()){
		                                BusinessModelResource bmRes = exp.getBusinessModelResource();
		                                if (bmRes instanceof OMAQualifiedLevel){
		                                	boolean found = false;
		                                	Iterator it2 = ((OMAHierarchy)newObject).getLevels().iterator();
		                                	while (it2.hasNext()){
		                                		com.ralnoro.iquery.metadata.physical.Level levell = ((com.ralnoro.iquery.metadata.physical.Level)it2.next());
		                                		if (((OMAQualifiedLevel)bmRes).getLevelName().equalsIgnoreCase(levell.getLevelName())){
		                                			found = true;
		                                			break;
		                                		}
		                                	} 
		                                	if (found && !bmRes.isUnresolved()){
		                                		this._lowestCommonLevel = ((OMAQualifiedLevel)bmRes).getLevelUniqueName();
		                                	}
		                                }
		                            }
		                        }
		                    }		                    
		    			}
			    			
		    			// The parent prefix gets the same in-string hierarchy rewrite, but only
		    			// while the multiple-members flag is still set.
		    			if (this._parentOfChild != null && this._parentOfChild.length() > 0 && this._hasMultipleMembers){
		    				ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_parentOfChild);
		    				BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
		    				MDXGenerationUtil.applyDebugStatement("Definition of parent/child string is replaced from " + _parentOfChild + " to " + conExp.getValue(), OLAPResourceAwareStringExpression.class);
		    				_parentOfChild = conExp.getValue();
		    			}
		    		} 
		    	} 
            } catch (MetadataException me){
		            if (_logger.isEnabledFor(Level.ERROR)) {
		                _logger.error("Hierarchy name could not be aquired to fix lowest common level of this expression. " + me.getLocalizedMessage(), me);
		            }
	        }
    }

    /**
     * Acts only when the dimension being replaced is an OMA dimension. The current hierarchy is
     * searched by exact name among that dimension's hierarchies; when it is absent, the first
     * hierarchy is used, and with none the field is unchanged. Failures are logged and swallowed.
     */
    private void replacePersistedDimensionString(Object replacedObject, Object newObject){
    	try {
    	
	    	if (replacedObject instanceof OMADimension){
	    		if (this._hierarchy != null){
	    			boolean found = false;
	    			// find the hierarchy within the dimension, otherwise fall back to the first one
			    	List hiers = ((OMADimension)replacedObject).getHierarchies();
			        Hierarchy hierDim;
			        Iterator it = hiers.iterator();
			        while (it.hasNext()) {
			        	hierDim = (Hierarchy)it.next();
			        	if (hierDim.getHierarchyName().equals(this._hierarchy.getHierarchyName())){
			        		found = true;
			        		break;
			        	}
			        }
			        if (!found){
			        	if (hiers.size() > 0){
			        		this._hierarchy = (Hierarchy)hiers.get(0);
			        	}
			        }
	    		}
	    		// The dimension part of a non-empty stored level is rewritten only when the text
	    		// references at least one OLAP member, because a level taken from resources alone
	    		// is not rewritten here.
	    		if (this._lowestCommonLevel != null && !isResourceOnly() && this._lowestCommonLevel.length() > 0){
	    			ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(this._lowestCommonLevel);
	    			BusinessQueryOLAPUtil.replaceDimensionInString(conExp, newObject);
	    			MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from " + this._lowestCommonLevel + " to " + conExp.getValue(), OLAPResourceAwareStringExpression.class);
	    			this._lowestCommonLevel = conExp.getValue();   			
		    	} 		    				
	    	}
    	} catch (MetadataException me){
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error("Dimension name could not be aquired to fix lowest common level of this expression. " + me.getLocalizedMessage(), me);
            }    		
    	}
    }

    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Both fields go through the inherited replace with the old and new objects. A field that
        // is not the old object stays as it is.
        this._dimension = (Dimension) replace(this._dimension, oldObject, newObject);
        this._hierarchy = (Hierarchy) replace(this._hierarchy, oldObject, newObject);
    }

    @Override
    @SASScope
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        // Acts only when the new object's name equals the name of the current field of the same
        // kind. A different name is ignored silently, while a null or non-OMA current field is
        // logged. Before the stored strings are rewritten, filters that compare against this
        // expression are flagged.
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        try {
            if (newObject instanceof OMADimension) {
                if (this._dimension != null && this._dimension instanceof OMADimension) {
                    if (((OMADimension) this._dimension).getDimensionName().equals(((OMADimension) newObject).getDimensionName())) {
                        checkForOLAPRASEInFilter();
                        replacePersistedDimensionString(this._dimension, newObject);
                    }
                } else {
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        String error = IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringDimensionBadReplacementNull.fmt.txt", new Object[] {newObject.toString()});
                        _logger.error(error);
                    }
                }
            } else if (newObject instanceof OMAHierarchy) {
                if (this._hierarchy != null && this._hierarchy instanceof OMAHierarchy) {
                    if (((OMAHierarchy) this._hierarchy).getHierarchyName().equals(((OMAHierarchy) newObject).getHierarchyName())) {
                        checkForOLAPRASEInFilter();
                        replacePersistedHierarchyString(this._hierarchy, newObject);
                    }
                } else {
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        String error = IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringHierarchyBadReplacementNull.fmt.txt", new Object[] {newObject.toString()});
                        _logger.error(error);
                    }
                }
            } else if (newObject instanceof OMAQualifiedLevel) {
                // An unresolved replacement level is ignored. Otherwise the first qualified-level
                // resource among the identifiers supplies _lowestCommonLevel, and the method
                // returns after it even if reading its name failed.
                if (((OMAQualifiedLevel) newObject).isUnresolved()) {
                    MDXGenerationUtil.applyDebugStatement("New qualified Level is not resolved. " + ((OMAQualifiedLevel) newObject).toString(), getClass());
                    return;
                }
                Iterator it = getExpressionIdentifiers().iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    if (obj instanceof ExpressionIdentifier) {
                        ExpressionIdentifier exp = (ExpressionIdentifier) obj;
                        if (exp.isResource()) {
                            BusinessModelResource bmRes = exp.getBusinessModelResource();
                            if (bmRes instanceof OMAQualifiedLevel) {
                                try {
                                    this._lowestCommonLevel = ((OMAQualifiedLevel) bmRes).getLevelUniqueName();
                                    MDXGenerationUtil.applyDebugStatement("Getting new lowest common level. " + this._lowestCommonLevel, getClass());
                                } catch (MetadataException me) {
                                    if (_logger.isEnabledFor(Level.ERROR)) {
                                        _logger.error(me.getLocalizedMessage());
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (MetadataException me) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(me.getLocalizedMessage(), me);
            }
        }
    }
    
    private void checkForOLAPRASEInFilter(){
    	//look for filters comparing against this expression and mark them for look-back replacement
    	BusinessModel businessModel = getBusinessModel();
        // Without a business model nothing is flagged. Otherwise every FilterItem is checked, so
        // the cost grows with the number of filters in the model.
        if (businessModel != null) {
        	Iterator it = businessModel.getObjects(65535, FilterItem.class).iterator();
        	while (it.hasNext()){
        		FilterItem filterItem = (FilterItem)it.next();
        		ExpressionInterface filterExpression = filterItem.getExpression();
        		if (filterExpression instanceof BaseFilterExpression){
	        		BaseFilterExpression filter = (BaseFilterExpression)filterExpression;
	        		ExpressionInterface compareItem = filter.getWhatToCompare();
	        		if (compareItem instanceof DataItem){
	        			DataItem dataItemCompare = (DataItem)compareItem;
				        ExpressionInterface typeOfDataItem = dataItemCompare.getExpression();
				        if (typeOfDataItem instanceof OLAPResourceAwareStringExpression){
				        	OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)typeOfDataItem;
				        	// Uses equals, not identity, so a distinct but equal expression also
				        	// flags its filter for look-back replacement.
				        	if (olapRASE.equals(this)){
				        		filter.setToLookBackReplace(true);
				        	}
				        }
	        		}
        		}
        	}
        }    	
    }

    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
        super.replaceResource(oldResource, newResource, model);

        // Runs the inherited three-argument version, then this class's four-argument version with
        // recursive true. That method calls the inherited four-argument version again before it
        // replaces the fields.
        this.replaceResource(oldResource, newResource, model, true);
    }

    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
        super.replaceResource(oldResource, newResource, model, recursive);
        Dimension oldDimension = this._dimension;
        // Each field is swapped through Utils.replaceResource. When the reference changes by
        // identity, moveListeningTo moves listening from the old object to the new one.
        this._dimension = (Dimension) Utils.replaceResource(this._dimension, oldResource, newResource, model, recursive);
        if (oldDimension != this._dimension) {
            moveListeningTo(oldDimension, this._dimension);
        }

        Hierarchy oldHierarchy = this._hierarchy;
        this._hierarchy = (Hierarchy) Utils.replaceResource(this._hierarchy, oldResource, newResource, model, recursive);
        if (oldHierarchy != this._hierarchy) {
            moveListeningTo(oldHierarchy, this._hierarchy);
        }

        // A null dimension after replacement throws, whether replacement cleared it or it was
        // already null.
        if (this._dimension == null) {
            MetadataException ee = new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee;
        }
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Only non-default flags are written: isMeasureOLAPRASE when true and hasMultiMembers when
        // false. consumeAttributes restores the missing ones as false and true. memberLevelRoot is
        // passed even when null, and the dimension and hierarchy go out under the names
        // consumeRelatedObjects reads.
        if (this._isMeasure)
            setBooleanAttr(thisElement, "isMeasureOLAPRASE", this._isMeasure);

        setAttr(thisElement, "memberLevelRoot", this._lowestCommonLevel);
        
        if (!this._hasMultipleMembers)
            setBooleanAttr(thisElement, "hasMultiMembers", this._hasMultipleMembers);
        
        // the parentOfChild variable is not written
        
        writeRelatedObject(this._dimension, thisElement, writingContext, "Dimension");
        writeRelatedObject(this._hierarchy, thisElement, writingContext, "Hierarchy");
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Missing attributes fall back to false for the measure flag and true for multiple
        // members. _parentOfChild and _isInitialMeasure keep their field defaults because they are
        // never written.
        this._isMeasure = attrsProvider.consumeBooleanAttr("isMeasureOLAPRASE", false);
        this._lowestCommonLevel = attrsProvider.consumeAttr("memberLevelRoot");
        this._hasMultipleMembers = attrsProvider.consumeBooleanAttr("hasMultiMembers", true);
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Related-object names must match those used by writeDefinition. The casts assume the
        // stored objects keep their dimension and hierarchy types.
        this._dimension = (Dimension) riHolder.consumeObject("Dimension");
        this._hierarchy = (Hierarchy) riHolder.consumeObject("Hierarchy");
    }

}
