/*
 * Loads per-server expression metadata (operators, functions, server attributes and server
 * identification) from an XML resource found next to this class, and answers lookups against it.
 * The static readServerProperties parses the ServerPropertiesList document and builds one instance
 * per ServerProperties element, letting an entry inherit from a base entry declared earlier. The
 * resulting list is held behind a static weak reference, so it is reparsed only after it has been
 * garbage-collected. Each instance indexes its functions and operators by category and by name ID,
 * and ID lookups check a static table of internal aggregation functions first. Further helpers
 * filter SAS format descriptions for OLAP servers, check strings against named validation rules
 * and detect aggregate functions by parsing expression text.
 */
package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptions;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionsFactory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents metadata that is not managed in the Metadata Server.
 * This is typically server/release specific metadata for Metadata & Business Layer.
 * Operator and Expression functions are examples of this metadata.
 * 
 * By default, the location of the metadata defintions is the file, IQServerProperties.xml.
 */
@SASScope(value="ALL")
@SubjectToChange
public class ServerProperties extends IQModelImplUtilities {
    /** Single comma character */
    private static final String COMMA_SEPARATOR = ",";

    /**
     * Contains an add-hoc list of functions used by the API.
     */
    private static final Map<String, Function> internalFunctions = new HashMap<String, Function>();

    static {
        // Fills internalFunctions with two aggregate functions that share this one signature list.
        // Each signature takes a single parameter of one type and returns that same type.
        List<FunctionSignature> signatures = new ArrayList<FunctionSignature>();
        String template = "{0}";
        // The template "{0}" simply renders the lone argument. For example, the PARM_DATE
        // signature takes a date and yields a date.
        _addSignature(signatures, ParameterType.PARM_BITSTRING, template);
        _addSignature(signatures, ParameterType.PARM_CHAR, template);
        _addSignature(signatures, ParameterType.PARM_DATE, template);
        _addSignature(signatures, ParameterType.PARM_NUMERIC, template);
        _addSignature(signatures, ParameterType.PARM_TIME, template);
        _addSignature(signatures, ParameterType.PARM_TIMESTAMP, template);
        _addSignature(signatures, ParameterType.PARM_INTERVAL_YM, template);
        _addSignature(signatures, ParameterType.PARM_TIMESTAMP, template);
        _addSignature(signatures, ParameterType.PARM_INTERVAL_DT, template);
        _addSignature(signatures, ParameterType.PARM_UNQUOTED_CHAR, template);
        String id = "InternalFunction";
        // Both functions use "InternalFunction" as their server ID, an empty syntax token and the
        // aggregate category. They differ only in their name ID.
        Function f = new Function(id, FunctionNameID.INTERNAL_AGGREGATION.getID(), "", false,
                Category.CAT_AGGREGATE, signatures, IQMetadataResourceBundle.defaultBundle, false);
        Function f2 = 
        	new Function(id, FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE.getID(), "", false,
                Category.CAT_AGGREGATE, signatures, IQMetadataResourceBundle.defaultBundle, false);
        // Keys are the name IDs, which are the same keys getFunctionByID and getFunctionByFullID
        // look up first. An internal entry therefore takes precedence over any server-defined
        // function with the same name ID.
        internalFunctions.put(f.getNameID(), f);
        internalFunctions.put(f2.getNameID(), f2);
    }
    
    /**
     * Builds a signature with one parameter of the given type, which is not varying and has no
     * separator or enumeration list. The signature has canParenWrap set to true and returns the
     * parameter's own type, then is appended to the caller's list.
     */
    private static void _addSignature(List<FunctionSignature> signatures, 
    		ParameterType type, String pattern) {
        Parameter param = new Parameter(type, false, null, null);
        FunctionSignature signature = new FunctionSignature(pattern, true, type, 
        		Arrays.asList(new Parameter[] { param }));
        signatures.add(signature);
        return;
    }
    
	
	/**
	 * Delegates to the ServerIdentification read from the MatchingServerIdentification element.
	 * The constructor guarantees that this field is not null.
	 */
	@SASScope
	public boolean isPropertiesFor(SoftwareServer server) throws MetadataException {
		return _serverIdentification.isPropertiesFor(server);
	}
    
    /**
     * Values taken from the entry's XML attributes. Absent attributes arrive as empty strings,
     * because DOM getAttribute returns "" for them.
     */
    private final String _name;
    private final String _id;
    private final String _description;
    /**
     * Name ID of the entry this one inherits from, or "" when there is none.
     */
    private final String _baseServerProperties;
    /**
     * The entry's own definitions come first, followed by any inherited from the base entry that
     * were not overridden.
     */
    private final List<Operator> _operatorDefinitions;
    private final List<Function> _functionDefinitions;
    private final Map<String, String> _serverAttributes;
	/**
	 * One attribute map per connection type, each read from a
	 * ServerConnectionTypeSpecificAttributes element. No fallback to _serverAttributes happens
	 * when a type is missing.
	 */
	private final Map<ConnectionType, Map<String, String>> _connectionTypeSpecificAttributeMaps;

	/**
	 * Category maps keyed by the category named on each entry. Child categories are reached only
	 * through the recursion in the private getFunctions helper.
	 */
	private final Map<Category, ArrayList<Function>> _fctnByCat;
    private final Map<Category, ArrayList<Operator>> _opsByCat;
    /**
     * Functions and operators share this single map, keyed by name ID without the server prefix.
     * That is why read rejects a name ID used twice within one entry.
     */
    private final Map<String, Function> _fctnById;
	private final ServerIdentification _serverIdentification;
	/**
	 * Filled lazily by getAggregationFunctions, already sorted by label. They stay null until the
	 * first request for that type.
	 */
	private List<Function> _numericAggregateFunctions;
	private List<Function> _charAggregateFunctions;

    
    /**
     * Throws an IllegalArgumentException if the ID, the operator or function definitions
     * or the server identification are missing.
     */
    private ServerProperties(final String name, final String id, final String description,
            final String baseServerProperties, final List<Operator> operatorDefinitions,
            final List<Function> functionDefinitions, final Map<String, String> serverAttributes,
            final Map<Category, ArrayList<Function>> fctnByCat, final Map<Category, ArrayList<Operator>> opsByCat, 
            final Map<String, Function> fctnById, final Map<ConnectionType, Map<String, String>> connSpecificMaps,
            final ServerIdentification serverIdentification) {
        // Fields are assigned before validation, but an invalid combination still never yields a
        // usable instance because the constructor throws.
        _name = name;
        _id = id;
        _description = description;
        _baseServerProperties = baseServerProperties;
        _operatorDefinitions = operatorDefinitions;
        _functionDefinitions = functionDefinitions;
        _serverAttributes = serverAttributes;
        _fctnByCat = fctnByCat;
        _opsByCat = opsByCat;
        _fctnById = fctnById;
        _connectionTypeSpecificAttributeMaps = connSpecificMaps;
        _serverIdentification = serverIdentification;
        // A missing nameId attribute arrives as an empty string and fails here. The same happens
        // to an entry without a MatchingServerIdentification element, which leaves
        // serverIdentification null.
        if (id == null || id.length() == 0 || operatorDefinitions == null || functionDefinitions == null || serverIdentification == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle
                    .getStringResource("ServerProperties.NotFullyDefined.txt")); //$NON-NLS-1$
        }
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Operator> getOperators() {
        // Returns the list held by this instance rather than a copy. _fctnById and the category
        // maps are separate structures and are not updated through it.
        return _operatorDefinitions;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Function> getFunctions() {
        return _functionDefinitions;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public Map<String, String> getServerAttributes() {
        // A copy, so callers cannot alter the stored attributes. merge also relies on this copy
        // when it reads a base entry's attributes.
        return new HashMap<String, String>(_serverAttributes);
    }
    
    @SASScope(value="ALL")
    @SubjectToChange
    public String getServerAttributeValue(ServerAttribute attribute) {
        // A null attribute, or an ID with no entry, both yield null.
        Object result = null;
        
        if (attribute != null) {
            result = _serverAttributes.get(attribute.getID());
        }
        
        return (String)result;
    }
    
    @SASScope(value="ALL")
    @SubjectToChange
    public String getServerAttributeValue(ConnectionType type, ServerAttribute attribute) {
    	String result = null;

    	// Yields null unless both arguments are given and the connection type had its own
    	// attributes element.
    	if ((type != null) && (attribute != null)) {
    		Map<String, String> map = _connectionTypeSpecificAttributeMaps.get(type);
    		
    		if (map != null) {
    			result = map.get(attribute.getID());
    		}
    	}

    	return result;
    }
    
    @SASScope
    public ServerIdentification getServerIdentification() {
    	return _serverIdentification;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public String getName() {
        return _name;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public String getDescription() {
        return _description;
    }

    @SASScope
    public String getID() {
        return _id;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Function> getFunctions(Category category) {
        // Collects the functions first and then the operators for the category and all of its
        // descendants. Because Operator is a Function subtype, both can go into one list.
        List<Function> results = new ArrayList<Function>();
        getFunctions(category, _fctnByCat, results);
        getFunctions(category, _opsByCat, results);
        // An empty result is only logged at debug level, and the caller still receives the empty
        // list.
        if (results.isEmpty()) {
            String[] args = { category.getLabel() };
            if (_logger.isDebugEnabled()) {
                _logger.debug(IQMetadataResourceBundle.getMessageString(
                        "ServerProperties.NoFunctions.fmt.txt", args));  //$NON-NLS-1$
            }
        } 
        return results;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Function> getFunctions(Category category, ParameterType type) {
        // Narrows the category's functions and operators to those that accept the given type.
        List<Function> results = getFunctions(category);
        
        if (!results.isEmpty()) {
            List<Function> tmp = new ArrayList<Function>();
            for (int i = 0; i < results.size(); i++) {
                Function fnt = results.get(i); 
                @SuppressWarnings("deprecation")
				List<FunctionSignature> fntSigList = fnt.trustedGetSignatures();
                boolean found = false;
                for (int y = 0; y < fntSigList.size() && !found; y++) {
                    FunctionSignature fntSig = fntSigList.get(y);
                    List<Parameter> params = fntSig.getParameters();
                    // Only single-parameter signatures are considered. A function with a (NUMERIC)
                    // signature matches PARM_NUMERIC, one whose only signature is (NUMERIC,
                    // NUMERIC) never matches, and a PARM_ANY parameter matches every requested
                    // type. Setting found stops the scan, so each function is added at most once.
                    if (params.size() == 1) {
                        Parameter param = params.get(0);
                        ParameterType paramType = param.getType();
                        if (paramType == type || paramType == ParameterType.PARM_ANY) { 
                            tmp.add(fnt);
                            found = true; 
                        }
                    }                    
                }
            }
            results = tmp;
        } 
        
        return results;
    } 
    

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Category> getCategories() {
        // Only categories that hold functions are listed, so a category with only operators is
        // absent. The list is sorted by Category's natural order.
        List<Category> categories = new ArrayList<Category>(_fctnByCat.keySet());
        Collections.sort(categories);
        return categories;
    }

    @SASScope(value="ALL")
    @SubjectToChange
    public List<Operator> getOperators(Category category) {
        // Operators only. Unlike getFunctions, an empty result is logged at warn level.
        List<Operator> results = new ArrayList<Operator>();
        getFunctions(category, _opsByCat, results);
        if (results.isEmpty()) {
            if (_logger.isEnabledFor(Level.WARN)) {
                String[] args = { category.getLabel() };
                _logger.warn(IQMetadataResourceBundle.getMessageString(
                        "ServerProperties.NoOps.fmt.txt", args)); //$NON-NLS-1$
            }
        }
        return results;
    }

    @SASScope
    public static Function getFunctionByFullID(String id) throws MetadataException {
        /**
         * By contract, if the string passed consists of more than one section
         * separated by one or more dots, the leftmost section represents a
         * server properties name-ID. If the server properties cannot be found,
         * null will be returned.
         */
        Function out = null;
        // The right-hand section is tried against the internal table first. Only if that fails is
        // the left-hand section used to find the owning server properties.
        String left = leftOfDot(id);
        String right = rightOfDot(id);
        if (right != null) {
            out = internalFunctions.get(right);
        }
        if (out == null && left != null) {
            // never cache the reference to the ServerProperties instance
            ServerProperties sp = getServerPropertiesWithID(left);
            if (sp != null) {
                // The full ID is passed on, and getFunctionByID drops everything up to the first
                // dot itself.
                out = sp.getFunctionByID(id);
            } else {
                if (_logger.isEnabledFor(Level.WARN)) {
                    String msg = IQMetadataResourceBundle.getMessageString(
                            "ServerProperties.NoFunctionForID.fmt.txt", //$NON-NLS-1$
                            new String[] { id });
                    _logger.warn(msg);
                }
            }
        }
        return out;
    }

    /**
     * Finds the ServerProperties with the specified ID.
     * If the ServerProperties cannot be found, null is returned.
     */
    private static ServerProperties getServerPropertiesWithID(String spid)
            throws MetadataException {
        ServerProperties out = null;
        // A linear scan where the first entry with a matching ID wins.
        List<ServerProperties> props = readServerProperties();

        int size = props.size();
        for (int i = 0; i < size && out == null; i++) {
            ServerProperties sp = props.get(i);

            if (spid.equals(sp.getID())) {
                out = sp;

            }
        }
        
        return out;
    }

    @SASScope
    public Function getFunctionByID(String id) {
    	// only the part after the first dot of the ID is used for the lookup
        String nameId = getNameID(id);
        // Internal functions are checked before this instance's own definitions.
        Object fctn = internalFunctions.get(nameId);
        if (fctn == null) {
	        fctn = _fctnById.get(nameId);
        }
        // instanceof is false for null, so every failed lookup logs a warning and returns null.
        if (!(fctn instanceof Function) && _logger.isEnabledFor(Level.WARN)) {
            String[] args = { id };
            String msg = IQMetadataResourceBundle.getMessageString(
                    "ServerProperties.InvalidFunctionId.fmt.txt", args); //$NON-NLS-1$
            _logger.warn(msg);
        }  //TODO modify to return an error to caller
        return (Function) fctn;
    }

    @SASScope
    public Operator getOperatorByID(String id) {
    	// only the part after the first dot of the ID is used for the lookup
        String nameId = getNameID(id);
        // Unlike getFunctionByID, the internal table is not consulted here. An ID that names a
        // plain function resolves to null.
        Object op = _fctnById.get(nameId);
        if (op != null && !(op instanceof Operator)) {
            op = null;
        }
        if (op == null && _logger.isEnabledFor(Level.WARN)) {
            String[] args = { id };
            String msg = IQMetadataResourceBundle.getMessageString(
                    "ServerProperties.InvalidOperatorId.fmt.txt", args); //$NON-NLS-1$
            _logger.warn(msg);
        } //TODO modify to return an error to caller
        return (Operator) op;
    }

    @SASScope(value="ALL")
    @SubjectToChange
	public Function getFunctionByNameID(FunctionNameID fntID) {
		// The ID from FunctionNameID goes through the same prefix stripping as any other ID.
		String functionID = fntID.getID();
		Function function = getFunctionByID(functionID);
		return function;
	}

	private String getNameID(String id) {
    	if (id == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle
                    .getStringResource("ServerProperties.NullId.txt")); //$NON-NLS-1$
        }
        String result = id;
        // Only the first dot counts, so any later dots remain part of the name ID.
        int indexOfDot = id.indexOf(DOT);
        if (indexOfDot != -1) {
            result = id.substring(indexOfDot + 1);
        }
		return result;
	}

	@SuppressWarnings({ "boxing", "unchecked" })
    private void getFunctions(final Category category, 
    		final Map map, final List results) {
        // The map is raw-typed so that the same recursion serves both the function map and the
        // operator map. Entries are appended to the caller's results list.
        if (map.containsKey(category)) {
            results.addAll((Collection) map.get(category));
        }
        // Depth-first order: a category's own entries come first, then each child's in getChildren
        // order.
        if (category.hasChildren()) {
            List<Category> children = category.getChildren();
            for (int index = 0; index < children.size(); index++) {
                Category child = children.get(index);
                getFunctions(child, map, results);
            }
        }
        return;
    }
    
	/**
	 * Returns a list of all format descriptions available for this
	 * ServerProperties instance, ordered alphabetically by format name.
	 * 
	 * @return An alphabetically-sorted list of {@link SASFormatDescription}
	 * instances representing all the SAS formats known to this ServerProperties
	 * instance.
	 * @throws SASFormatException
	 *             if any error occurs while constructing list of
	 *             {@link SASFormatDescription}.
	 */
    @SASScope(value="ALL")
    @SubjectToChange
	public List<SASFormatDescription> getSASFormatDescriptions() throws SASFormatException {
    	// Uses the JVM's default locale, with the same OLAP filtering as the locale overload.
    	return getSASFormatDescriptions(Locale.getDefault());
    }

	/**
	 * Returns a list of all format descriptions of the specified format
	 * category available for this ServerProperties instance, ordered
	 * alphabetically by format name.
	 * 
	 * @param type
	 *            The specific category of format descriptions that should be
	 *            returned.
	 * @return An alphabetically-sorted list of {@link SASFormatDescription}
	 * instances representing all SAS formats of the specified category known to 
	 * this ServerProperties instance.
	 * @throws SASFormatException
	 *             if any error occurs while constructing list of
	 *             {@link SASFormatDescription}.
	 */
    @SASScope(value="ALL")
    @SubjectToChange
	public List<SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type)
			throws SASFormatException {
    	return getSASFormatDescriptions(type, Locale.getDefault());
	}

	/**
	 * Returns a list of all format descriptions available for this
	 * ServerProperties instance, ordered alphabetically by format name. The
	 * returned descriptions of the SAS formats will be provided in the
	 * specified locale.
	 * 
	 * @param locale
	 *            - The locale to use for providing the description information. 
	 * @return An alphabetically-sorted list of {@link SASFormatDescription}
	 * instances representing all the SAS formats known to this ServerProperties
	 * instance.
	 * @throws SASFormatException
	 *             if any error occurs while constructing list of
	 *             {@link SASFormatDescription}.
	 */
    @SASScope(value="ALL")
    @SubjectToChange
	public List<SASFormatDescription> getSASFormatDescriptions(Locale locale)
			throws SASFormatException {

    	SASFormatDescriptions formatDescs = 
    		SASFormatDescriptionsFactory.getSASFormatDescriptions(locale);
    	// Each call asks the factory for the given locale. For OLAP server properties the list is
    	// then cut down to formats that support OLAP.
    	List<SASFormatDescription> result = formatDescs.getAllSASFormatDescriptions();
    	
    	// Filter out non-OLAP formats if we're creating an OLAP Server Prop instance
		if (isOlapServerProperties()) {
			result = getOnlyOlapFormatsFrom(result);
		}

    	return result;
    }

	/**
	 * Returns a list of all format descriptions of the specified format
	 * category available for this ServerProperties instance, ordered
	 * alphabetically by format name. The returned descriptions of the SAS
	 * formats will be provided in the specified locale.
	 * 
	 * @param type
	 *            The specific category of format descriptions that should be
	 *            returned.
	 * @param locale
	 *            - The locale to use for providing the description information.
	 * @return An alphabetically-sorted list of {@link SASFormatDescription}
	 * instances representing all SAS formats of the specified category known to 
	 * this ServerProperties instance.
	 * @throws SASFormatException
	 *             if any error occurs while constructing list of
	 *             {@link SASFormatDescription}.
	 */
    @SASScope(value="ALL")
    @SubjectToChange   //TODO Clarify Unknown category...what is the default result?
	public List<SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type,
			Locale locale) throws SASFormatException {
    	SASFormatDescriptions formatDescs = 
    		SASFormatDescriptionsFactory.getSASFormatDescriptions(locale);
    	// Same flow as the locale-only overload, but the factory's list is limited to the
    	// requested format category before the OLAP filter runs.
    	List<SASFormatDescription> result = formatDescs.getSASFormatDescriptions(type);
    	
    	// Filter out non-OLAP formats if we're creating an OLAP Server Prop instance
		if (isOlapServerProperties()) {
			result = getOnlyOlapFormatsFrom(result);
		}

    	return result;
    }

    /**
     * OLAP Server Properties have the ID prefix of "sasolaps". 
     * @return true is this properties holds information for SAS OLAP Servers.
     */
	private boolean isOlapServerProperties() {
		// _id is never null because the constructor rejects that. Pattern.matches needs the whole
		// string to match, so ".*" allows any suffix: "sasolaps9" gives true, while "xsasolaps"
		// gives false.
		boolean isOlap = Pattern.matches("^sasolaps.*", _id);
		return isOlap;
	}
	
	private List<SASFormatDescription> getOnlyOlapFormatsFrom(List<SASFormatDescription> formats) {
		// Builds a new list that keeps the input order, leaving the input list untouched.
		ArrayList<SASFormatDescription> olapFormats = new ArrayList<SASFormatDescription>();
		for (SASFormatDescription f : formats) {
			if (f.isSupportedByOlap()) {
				olapFormats.add(f);
			}
		}
		return olapFormats;
	}
	
	@SASScope
	public static synchronized List<ServerProperties> readServerProperties()
			throws MetadataException {
		// The method is static synchronized, so concurrent callers share one parse instead of each
		// reading the resource.
		List<ServerProperties> result = null;
		if (serverPropRef != null) {
			result = serverPropRef.get();
		}
		// The result is null either before the first load or after the collector has cleared the
		// weak reference.
		if (result == null) {
			long startTime = time();
			InputStream dataStream = getServerPropertiesFile(SERVER_PROPERTIES_RESOURCE);
			result = readServerProperties(dataStream);
            if (_logger.isDebugEnabled()) {
                double secondsElapsed = elapsedTimeInSeconds(startTime);
                _logger.debug(new Date().getTime() + ": *** Parsed Server Properties: took "
                        + secondsElapsed + " seconds");
                Exception e = new Exception();
                e.printStackTrace();
            }
			// A weak reference lets the list be reclaimed once no caller holds it. The next call
			// then parses the resource again.
			serverPropRef = new WeakReference<List<ServerProperties>>(result);
		}
		return result;
	}
    
	private static long time() {
		return System.currentTimeMillis();
	}
	
	private static double elapsedTimeInSeconds(long startTime) {
		// Converts milliseconds to seconds as a double. For example, 1500 elapsed milliseconds
		// give 1.5.
		long elapsedTimeMillis = time() - startTime;
		double seconds = elapsedTimeMillis;
		seconds /= 1000;
		return seconds;
	}
	
	@SuppressWarnings("boxing")
	@SASScope
	public static List<ServerProperties> readServerProperties(InputStream dataStream) throws MetadataException {
		
		try {
			
			// Any IOException from loading is rethrown as MetadataException with the CouldNotOpen
			// message.
			Document doc = Utils.loadXmlFile(dataStream);
			
			List<ServerProperties> outputList = new ArrayList<ServerProperties>();
			HashMap<String, ServerProperties> serverPropertiesMap = new HashMap<String, ServerProperties>();
			
			Element topElement = doc.getDocumentElement();
			String elementTagName = topElement.getTagName();
			// The root element must be ServerPropertiesList. Any other root aborts the whole load.
			if (elementTagName.equals(TAG_SERVER_PROP_LIST) == false) {
				String[] args = { elementTagName };
                throw new MetadataException(getMessageFormatter(
						"ServerProperties.InvalidElementName.fmt.txt", args));  //$NON-NLS-1$
			}
			List<Element> kidElements = Utils.getKidElements(topElement);
			// Children are handled in document order. An entry can therefore name as its base only
			// an entry that appears earlier in the file.
			for (Element kidElement : kidElements) {
				String elementName = kidElement.getTagName();
				if (elementName.equals(TAG_SERVER_PROPERTIES)) {
					ServerProperties sp = read(kidElement, serverPropertiesMap);
					if (sp != null) {
						// A later entry with a repeated ID replaces the earlier one in the map
						// used for base lookups, but both entries stay in outputList.
						serverPropertiesMap.put(sp.getID(), sp);
						outputList.add(sp);
					}
				} else if (elementName.equals(TAG_PARAMETER_TYPE_LIST)) {
					// Parameter types and category groups are handed to static readers on those
					// types rather than stored in this list.
					ParameterType.read(kidElement);
				} else if (elementName.equals(TAG_CATEGORY_GROUP)) {
					Category.read(kidElement);
				} else {
    				if (_logger.isEnabledFor(Level.ERROR)) {
    					String[] args = { elementName };
    					_logger.error(IQMetadataResourceBundle.getMessageString(
    							"ServerProperties.InvalidElementName.fmt.txt", args));  //$NON-NLS-1$
    				}
    				
				}
			}
			// Notifies Category only after every child element, including all category groups, has
			// been processed.
			Category.categoriesHaveBeenRead();	// notify that the categories have been read
			// The map exists only to resolve base entries during this parse.
			serverPropertiesMap.clear();
			
            return outputList;
		} catch (IOException e) {
			throw new MetadataException(
					getMessageFormatter("ServerProperties.CouldNotOpen.txt"),  //$NON-NLS-1$
					e);
		}
	}

	
	private static ServerProperties read(Element serverPropertiesElement, 
			Map<String, ServerProperties> previouslyReadServerProperties) throws MetadataException {
		ServerProperties outProperties = null;
		ServerIdentification sId = null;
        ArrayList<Operator> operators = new ArrayList<Operator>();
        ArrayList<Function> functions = new ArrayList<Function>();
        HashMap<String, String> attribMap = new HashMap<String, String>();

	    HashMap<Category, ArrayList<Function>> fctnByCat = new HashMap<Category, ArrayList<Function>>();
	    HashMap<Category, ArrayList<Operator>> opsByCat = new HashMap<Category, ArrayList<Operator>>();
	    HashMap<String, Function> fctnById = new HashMap<String, Function>();
		HashMap<ConnectionType, Map<String, String>> connectSpecificAttribMaps = new HashMap<ConnectionType, Map<String, String>>();
		
        // Absent attributes come back as "", never null, so the length test on baseServerPropID
        // below is always valid.
        String name = serverPropertiesElement.getAttribute(ATTR_NAME);
        String id = serverPropertiesElement.getAttribute(ATTR_NAME_ID);
        String description = serverPropertiesElement.getAttribute(ATTR_DESCRIPTION);
        String baseServerPropID = serverPropertiesElement.getAttribute(ATTR_BASE);
        String propFile = serverPropertiesElement.getAttribute(ATTR_VISUAL_PROP_FILE);
    	// A bundle built from the entry's visualPropertiesFile attribute is passed to every
    	// operator and function that the entry defines.
    	IQMetadataResourceBundle resource = new IQMetadataResourceBundle(propFile);
        List<Element> elements = Utils.getKidElements(serverPropertiesElement);
		for (Element e : elements) {
			String tagName = e.getTagName();
			Function function = null;
			// The operator is also assigned to function, so it is registered in fctnById under the
			// same uniqueness rule as functions.
			if (tagName.equals(TAG_OPERATOR)) {
				Operator bop = readOperators(e, resource, id);
				if (bop != null) {
                    operators.add(bop);
                    Category category = bop.getCategory();
                    if(opsByCat.containsKey(category)) {
                        ArrayList<Operator> opList = opsByCat.get(category);
                        opList.add(bop);
                    } else {
                        ArrayList<Operator> opList = new ArrayList<Operator>();
                        opList.add(bop);
                        opsByCat.put(category, opList);
                    }
                    function = bop;
				}
			} else if (tagName.equals(TAG_FUNCTION)) {
                // Each function is appended to the flat list and to its category's list, creating
                // that list on the category's first use.
                Function fctn = readFunctions(e, resource, id);
                functions.add(fctn);
                Category category = fctn.getCategory();
                if(fctnByCat.containsKey(category)) {
                    ArrayList<Function> catList = fctnByCat.get(category);
                    catList.add(fctn);
                } else {
                    ArrayList<Function> catList = new ArrayList<Function>();
                    catList.add(fctn);
                    fctnByCat.put(category, catList);
                }
               	function = fctn;
			} else if (tagName.equals(TAG_SERVER_ATTRS)) {
				// Several ServerAttributes elements add to one map, and a repeated name keeps the
				// last value.
				readAttributes(e, attribMap);
			} else if (tagName.equals(TAG_CONNECTION_TYPE_SPECIFIC_SERVER_ATTRS)) {
				HashMap<String, String> newMap = new HashMap<String, String>();
				readAttributes(e, newMap);
				
				// A second element with the same connection type replaces the first map entirely.
				String connectionTypeAttr = e.getAttribute(ATTR_CONNECTION_TYPE);
				ConnectionType connectionType = ConnectionType.fromPersistentForm(connectionTypeAttr);
				connectSpecificAttribMaps.put(connectionType, newMap);						
			} else if (tagName.equals(TAG_SERVER_IDS)) {
				// If the element appears more than once, the last one wins.
				sId = readServerId(e);
			}
            if (function != null) {
            	String fctnId = function.getNameID();
            	// A name ID used twice within one entry, whether by a function or an operator,
            	// aborts the load with AmbiguousId.
            	if(fctnById.containsKey(fctnId)) {
                    String[] args = { fctnId }; 
                    throw new MetadataException(getMessageFormatter(
                            "ServerProperties.AmbiguousId.fmt.txt", args));    //$NON-NLS-1$
                }     
                fctnById.put(fctnId, function);
            }
            function = null;
		}
		
       	// Merging runs after the entry's own definitions are in place, so those definitions take
       	// precedence over inherited ones.
       	if (baseServerPropID.length() > 0) {
       		// The base is looked up among entries already parsed from this document.
       		ServerProperties baseServerProp = previouslyReadServerProperties.get(baseServerPropID);
       		merge(baseServerProp, functions, operators, fctnByCat, opsByCat, fctnById, attribMap, connectSpecificAttribMaps);
       	}

		// Trimming releases spare capacity, because these lists are not grown after construction.
		operators.trimToSize();
        functions.trimToSize();
        ArrayList<Operator> listOfOps = null;
        Iterator<ArrayList<Operator>> it = opsByCat.values().iterator();
        while(it.hasNext()) {
            listOfOps = it.next();
            listOfOps.trimToSize();
        }
        ArrayList<Function> listOfFunctions = null;
        Iterator<ArrayList<Function>> fctnIterator = fctnByCat.values().iterator();
        while(fctnIterator.hasNext()) {
            listOfFunctions = fctnIterator.next();
            listOfFunctions.trimToSize();
        }

        // The constructor rejects an empty ID or a missing server identification.
        outProperties = new ServerProperties(name, id, description, baseServerPropID, operators, functions, attribMap, 
                                                fctnByCat, opsByCat, fctnById, connectSpecificAttribMaps, sId);
		return outProperties;
	}
	
	@SuppressWarnings("boxing")
	private static final void merge(
			ServerProperties src, 
			List<Function> fctnDest, List<Operator> opsDest, 
			Map<Category, ArrayList<Function>> fctnByCatDest, Map<Category, ArrayList<Operator>> opsByCatDest, 
			Map<String, Function> fctnByIdDest, Map<String, String> attribDest,
			Map<ConnectionType, Map<String, String>> connectSpecificAttribMapsDest) {
		
		// Copies base entries whose name ID is not yet taken. For example, if the base defines SUM
		// and AVG and the derived entry defines AVG, the derived AVG stays and only SUM is
		// appended, along with its category list.
		for (Operator op : src.getOperators()) {
			if (!fctnByIdDest.containsKey(op.getNameID())) {
				opsDest.add(op);
				fctnByIdDest.put(op.getNameID(), op);		                
				Category category = op.getCategory();
				if (opsByCatDest.containsKey(category)) {
					ArrayList<Operator> catList = opsByCatDest.get(category);
					catList.add(op);
				} else {
					ArrayList<Operator> catList = new ArrayList<Operator>();
					catList.add(op);
					opsByCatDest.put(category, catList);
				}
			}
		}
		
		// Functions follow the same rule, and they check the same ID map, so a base function
		// cannot reuse a name ID already taken by an operator.
		for (Function fctn : src.getFunctions()) {
			if (!fctnByIdDest.containsKey(fctn.getNameID())) {
				fctnDest.add(fctn);
				fctnByIdDest.put(fctn.getNameID(), fctn);		                
				Category category = fctn.getCategory();
				if (fctnByCatDest.containsKey(category)) {
					ArrayList<Function> catList = fctnByCatDest.get(category);
					catList.add(fctn);
				} else {
					ArrayList<Function> catList = new ArrayList<Function>();
					catList.add(fctn);
					fctnByCatDest.put(category, catList);
				}
			}
		}

		// An attribute is inherited only when the derived entry does not define that name.
		Map<String, String> srcAttribs = src.getServerAttributes();
		for (Map.Entry<String, String> e : srcAttribs.entrySet()) {
			if (!attribDest.containsKey(e.getKey())) {
				attribDest.put(e.getKey(), e.getValue());
			}
		}
		
		// Connection-type maps are inherited whole, per type, not merged key by key. The derived
		// entry then shares the base's map object for that type.
		Map<ConnectionType, Map<String, String>> srcConnectSpecificAttribMaps = src._connectionTypeSpecificAttributeMaps;
		for (Map.Entry<ConnectionType, Map<String, String>> e : srcConnectSpecificAttribMaps.entrySet()) {
			if (!connectSpecificAttribMapsDest.containsKey(e.getKey())) {
				connectSpecificAttribMapsDest.put(e.getKey(), e.getValue());
			}
		}
		
		return;
	}

	private static ServerIdentification readServerId(Element element) {
		String classIdentifier = element.getAttribute(ATTR_CLASS_IDENTIFIER);
		String version = element.getAttribute(ATTR_VERSION);
		
		ServerIdentification serverId = null;
		// Stores the classIdentifier and version attributes, which are "" when absent.
		serverId = new ServerIdentification(classIdentifier, version);
		return serverId;
	}

	private static Operator readOperators(Element element, 
			final IQMetadataResourceBundle resource, final String serverId) 
            					throws MetadataException {
		Operator result = null;
		// nameId is read before the try block so that the precedence error message can name the
		// operator.
		String nameId = getAttr(element, ATTR_NAME_ID);
		try {
			String syntaxToken = getAttr(element, ATTR_SYNTAX_TOKEN);
			// Precedence defaults to 0 when the attribute is absent.
			int precedence = getIntAttr(element, ATTR_PRECEDENCE, 0);
			String strCategory = getAttr(element, ATTR_CATEGORY);
			Category category = Category.fromPersistentForm(strCategory);
			ArrayList<FunctionSignature> signatures = new ArrayList<FunctionSignature>();
			List<Element> list = Utils.getKidElements(element);
			int numOfElmts = list.size();
			for (int index = 0; index < numOfElmts; index++) {
				Element e = list.get(index);
				String tagName = e.getTagName();
				// Only Signature children contribute, and any other child element is ignored.
				if (tagName.equals(TAG_SIGNATURE) == true) {
					FunctionSignature signature = 
						readFunctionSignature(e);
					signatures.add(signature);
				}
			}
			signatures.trimToSize();
			result = new Operator(serverId, nameId, precedence, syntaxToken, category,
					signatures, resource, false);
		} catch (NumberFormatException nfe) {
            throw new MetadataException(
                    getMessageFormatter("ServerProperties.InvalidPrecedenceValue.fmt.txt",  //$NON-NLS-1$
							new Object[]{nameId}), nfe);
		}
		return result;
	}
	
	private static Function readFunctions(Element element, 
			final IQMetadataResourceBundle resource, final String serverId) 
            					throws MetadataException {
		String nameId = element.getAttribute(ATTR_NAME_ID);
		String syntaxToken = element.getAttribute(ATTR_SYNTAX_TOKEN);
		String category = element.getAttribute(ATTR_CATEGORY);
		// Both flags default to false.
		boolean isDistinct = getBooleanAttr(element, ATTR_DISTINCT, false);
		boolean isIndependentEval = getBooleanAttr(element, ATTR_INDEPENDENT_EVAL, false);

		ArrayList<FunctionSignature> signatures = new ArrayList<FunctionSignature>();
		List<Element> list = Utils.getKidElements(element);
		for (Element e : list) {
			String tagName = e.getTagName();
			if (tagName.equals(TAG_SIGNATURE) == true) {
				FunctionSignature signature = 
					readFunctionSignature(e);
				signatures.add(signature);
			}
		}
        // An unknown category aborts the load. The message names the category and the qualified
        // ID, for example "base.MAX".
        Category categoryType = Category.fromPersistentForm(category);
        if (categoryType == null) {
            String[] args = { category, serverId + DOT + nameId };
            throw new MetadataException(getMessageFormatter(
                    "ServerProperties.InvalidCategory.fmt.txt", args));    //$NON-NLS-1$
        }
		signatures.trimToSize();
		return new Function(serverId, nameId, syntaxToken,
				isDistinct, Category.fromPersistentForm(category), signatures, 
				resource, isIndependentEval);
	}
	
	private static FunctionSignature readFunctionSignature(Element element)
			throws MetadataException {
		String syntaxTemplate = getAttr(element, ATTR_SYNTAX_TEMPLATE);
		String strReturnType = getAttr(element, ATTR_RETURN_TYPE);
		ParameterType rType = ParameterType.fromPersistentForm(strReturnType);
		// canParenWrap defaults to true, unlike the other boolean attributes.
		boolean canParenWrap = getBooleanAttr(element, ATTR_CANPARENWRAP, true);
		// Every child element of a signature is read as a parameter, in document order.
		List<Element> parms = Utils.getKidElements(element);
		ArrayList<Parameter> parmList = new ArrayList<Parameter>();
		for (Element pe : parms) {
			Parameter parm = readParameter(pe);
			parmList.add(parm);
		}
		parmList.trimToSize();
		return new FunctionSignature(syntaxTemplate, canParenWrap, rType, parmList);
	}
	
	private static Parameter readParameter(Element element)
							throws MetadataException {
		String strParmType = getAttr(element, ATTR_TYPE);
		boolean isVarying = getBooleanAttr(element, ATTR_IS_VARYING, false);
		String strSeparator = getAttr(element, ATTR_SEPARATOR);
		ArrayList<ExpressionInterface> enumList = null;
		ParameterType parmType = ParameterType.fromPersistentForm(strParmType);
		
		// Only enumeration parameters build a value list, and other types pass null.
		if (parmType == ParameterType.PARM_ENUMERATION) {
			enumList = new ArrayList<ExpressionInterface>();
			String strValueList =  getAttr(element, ATTR_ENUMERATION_LIST);
			int startIndex = 0;
			// Splits on commas, keeping empty pieces. For example, "A,,B" yields "A", "", "B", and
			// a value without commas yields one entry.
			int endIndex = strValueList.indexOf(COMMA_SEPARATOR.charAt(0));
			while (endIndex != -1) {
				ConstantExpression value = new ConstantExpression();
				value.setExpressionType(11);
				value.setValue(strValueList.substring(startIndex, endIndex));
				enumList.add(value);
				startIndex = endIndex+1;
				endIndex = strValueList.indexOf(COMMA_SEPARATOR.charAt(0), startIndex);
			}
			// The text after the last comma always becomes the final value, so an empty enumList
			// attribute still yields one empty value.
			ConstantExpression value = new ConstantExpression();
			value.setExpressionType(11);
			value.setValue(strValueList.substring(startIndex));
			enumList.add(value);
			enumList.trimToSize();
		}
		
		// A separator from getAttr is used as given, and null falls back to a comma.
		return Parameter.getParameter(parmType, isVarying, strSeparator == null ? COMMA_SEPARATOR : strSeparator, enumList);
	}
	
	private static void readAttributes(Element element, Map<String, String> attribMap) {
		List<Element> elements = Utils.getKidElements(element);
		for (Element e : elements) {
			String name = getAttr(e, ATTR_NAME);
			String value = getAttr(e, ATTR_VALUE);
			// A repeated name keeps the last value.
			attribMap.put(name, value);
		}
	}

    /**
     * Returns an InputStream instantiated from a standard JAR resource.
     * The resource name should be specified as a relative filename (relative to the
     * directory containing this class).
     */
    private static InputStream getServerPropertiesFile(String resourceName)
            throws MetadataException {
        InputStream dataStream = null;
        try {
        	final String resource = resourceName;
            // The resource is read inside doPrivileged, so with a security manager it loads using
            // this class's own permissions. The relative name resolves within ServerProperties'
            // package.
            dataStream = AccessController.doPrivileged(
                    new PrivilegedExceptionAction<InputStream>() {

                        public InputStream run() {
                            InputStream is 
                            	= ServerProperties.class.getResourceAsStream(resource);
                            return is;
                        }
                    });
        } catch (PrivilegedActionException e) {
            throw new MetadataException(
                    getMessageFormatter("ServerProperties.ErrorLoadingRes.fmt.txt",  //$NON-NLS-1$
							new String[]{resourceName}), e);
        } 
        // getResourceAsStream returns null rather than throwing when the resource is missing, so
        // that case is turned into the same MetadataException here.
        if (dataStream == null) {
            throw new MetadataException(
                    getMessageFormatter("ServerProperties.ErrorLoadingRes.fmt.txt",  //$NON-NLS-1$
							new String[]{resourceName}));
        }
        return dataStream;
    }

    
    //
    // Functions to support validateByRules
    //
    
    /**
     * Used when testing a string against one or more validation rules (a reason is returned only if
     * the string fails validation).
     * 
     * @param value - string to be validated
     * @param rules - comma-separated list of one or more rule names (e.g. Rule_NoSquareBrackets)
     * @return Reason with valueCategory set to Rule_Failed, or null if no rules failed
     */
    @SASScope
    public Reason validateByRules(String value, String rules) {

    	// A null value or null rule list counts as passing, and no Reason is returned.
    	if (value == null) return null;
    	if (rules == null) return null;

    	List<String> subRules = new ArrayList<String>();
		// StringTokenizer skips empty tokens. For example, "A,,B" yields the rules "A" and "B".
		final StringTokenizer tokenizer = new StringTokenizer(rules, COMMA_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			subRules.add(tokenizer.nextToken());
		}
		
		return validateByRules(value, subRules);
    }
    
    public Reason validateByRules(String value, List<String> rules) {

    	if (value == null) return null;
    	if (rules == null) return null;

    	// Rules are checked in order, and the first failure is returned.
    	Iterator<String> iterRules = rules.iterator();
    	while (iterRules.hasNext()) {
    		String rule = iterRules.next();
	    	if (rule != null && rule.length() > 0) {
	        	// A list element that itself contains commas goes through the string overload,
	        	// which splits it and checks each part.
	        	if (rule.indexOf(COMMA_SEPARATOR.charAt(0)) != -1) {
	        		//TODO need appropriate behavior: Should we break into sub-rules and validate?
	        		
	        		// For now, break into sub-rules and validate
	        		Reason reason = validateByRules(value, rule);
	        		if (reason != null) return reason;
	        		continue;
	        	}
	        	// Rule names are compared ignoring case. Unrecognised names pass silently.
	        	if (rule.compareToIgnoreCase("Rule_NoSquareBrackets") == 0) {
					char[] chars = {'[', ']'};
					// '[' is checked before ']'. For "a]b[", the result reports '[' at zero-based
					// position 3, even though ']' occurs earlier.
					for (int i = 0; i < chars.length; i++) {
						int pos = value.indexOf(chars[i]);
						if (pos != -1) {
							String msgChar = "" + chars[i];
							@SuppressWarnings("boxing")
							Object[] msgArgs = { msgChar, pos };
			           		// The Reason carries the value, a message key and the offending
			           		// character with its position as message arguments.
			           		return new Reason(value,
				                 5,
				                 0,
				                 "ServerProperties.StringFailedRuleAtChar.fmt.txt",  //$NON-NLS-1$
				                 msgArgs);
						}
					}
	        	}
	        	//TODO Add additional rules here
	    	}
    	}
    	
    	return null;
    }
	
	
    /**
     * Returns true if the given expression text contains an aggregate function.
     * Implementation first attempts to create a ParsedNode tree from expression text.
     * If the text is parsed, the result is checked for the aggregate function.
     * Otherwise, no aggregate function is assumed.
     */
    @SASScope(value="ALL")
    @SubjectToChange
	public boolean containsAggregateFunction(String expressionText) 
							throws MetadataException {
		boolean foundAgg = false;
		// Null or blank text returns false without parsing.
		if(expressionText != null && expressionText.trim().length() > 0) {
		    ParsedNode node = parse(expressionText);
		    // parse returns null when the text cannot be read as either a predicate or a format.
		    if (node == null) {
				_logger.debug("Could not parse expression text, "
						+ "evaluate it to not having an aggregation.");  //$NON-NLS-1$
            } else {
                    // The root node is checked first, and the descendants only when the root is
                    // not an aggregate.
                    foundAgg = ParsedNodeUtil.isAggFunction(node);
                    if (!foundAgg) {
                            foundAgg =
                                    ParsedNodeUtil.containsAggFunction(node);
                    }
            }
		}
		return foundAgg;
    }

	private ParsedNode parse(String expressionText) {
		boolean keepComments = false;
		boolean enableTuples = true;
		// Tuples are always enabled, but sets and object references are allowed only for OLAP
		// server properties.
		boolean enableSets = isOlapServerProperties();
		boolean enableObjRefs = this.isOlapServerProperties();
		ParsedNode node = null;
		try {
			try {
				// Tries the text as a predicate first, then as a SAS format.
				node = ParserUtil.parsePredicate(expressionText,
						keepComments, enableTuples, enableSets, enableObjRefs);
			} catch (ParseError e) {
				_logger
				.debug("Expression was not a valid SQL expression, attempting to parse it as a SAS Format.");
				try {
					node = ParserUtil.parseFormat(expressionText, keepComments, enableTuples,
							enableSets, enableObjRefs);
				} catch (ParseError formatException) {
					if(_logger.isDebugEnabled()){
						_logger.debug("Could not parse as format: " + e.getMessage());
					}
					// If the format parse also fails, the predicate error is rethrown. The outer
					// ParseError handler then logs it and node stays null.
					throw e;
				}
			}
		} catch (TokenError e) {
			if(_logger.isDebugEnabled()){
				_logger.debug("Could not parse as expression: " + e.getMessage());  //$NON-NLS-1$
				_logger.debug("Parsing Options = {" + //$NON-NLS-1$
						(keepComments ? "keep comments" : "ignore comments") + "," + //$NON-NLS-1$ //$NON-NLS-2$
						(enableTuples ? "enable tuples" : "disabled tuples") + "," + //$NON-NLS-1$ //$NON-NLS-2$
						(enableSets ? "enable sets" : "disable sets") + "," + //$NON-NLS-1$ //$NON-NLS-2$
						(enableObjRefs ? "enable object references" : "disable object references") + "}");  //$NON-NLS-1$ //$NON-NLS-2$
				_logger.debug(
						"Could not parse [" + expressionText + //$NON-NLS-1$
						"] for embedded aggregation detection.", //$NON-NLS-1$
						e);
			}
		} catch (ParseError e) {
			if(_logger.isDebugEnabled()){
				_logger.debug("Could not parse as expression: " + e.getMessage());  //$NON-NLS-1$
				_logger.debug("Parsing Options = {" + //$NON-NLS-1$
					(keepComments ? "keep comments" : "ignore comments") + "," + //$NON-NLS-1$ //$NON-NLS-2$
					(enableTuples ? "enable tuples" : "disabled tuples") + "," + //$NON-NLS-1$ //$NON-NLS-2$
					(enableSets ? "enable sets" : "disable sets") + "," + //$NON-NLS-1$ //$NON-NLS-2$
					(enableObjRefs ? "enable object references" : "disable object references") + "}");  //$NON-NLS-1$ //$NON-NLS-2$
				_logger.debug(
					"Could not parse [" + expressionText + //$NON-NLS-1$
					"] for embedded aggregation detection.", //$NON-NLS-1$
          e);
			}
		}
		return node;
	}

    /**
     * Returns a list of aggregation functions which operate on the specified parameter type.
     *
     * @param type
     *            - The parameter type which the functions should operate on.
     * @return a new list of the matching aggregation functions, sorted by label; empty for
     *         types other than numeric and character.
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    @SASScope(value="ALL")
    @SubjectToChange
    public List<Function> getAggregationFunctions(ParameterType type) {
        List<Function> returnList;
        // The first numeric request computes and sorts the cache, and later requests reuse it.
        if (type == ParameterType.PARM_NUMERIC) {
            if (_numericAggregateFunctions == null) {
	            _numericAggregateFunctions = getFunctions(Category.CAT_AGGREGATE, ParameterType.PARM_NUMERIC);
                // The sort runs once, in place, on the cached list.
                Collections.sort(_numericAggregateFunctions, FunctionLabelComparator.getInstance());
            }
            // A copy is returned, so callers can change it without disturbing the cache.
            returnList = new ArrayList(_numericAggregateFunctions);
            
        } else if (type == ParameterType.PARM_CHAR) {
            if (_charAggregateFunctions == null) {
	            _charAggregateFunctions = getFunctions(Category.CAT_AGGREGATE, ParameterType.PARM_CHAR);
                Collections.sort(_charAggregateFunctions, FunctionLabelComparator.getInstance());
            }
            returnList = new ArrayList(_charAggregateFunctions);
            
        } else {
            // Any other type, including null, gets a new empty list.
            returnList = new ArrayList();
        }
        return returnList;
    }
    
    /**
     * Utility method which sorts an array of Function objects by the objects' labels.
     *
     * @deprecated
     *      - api providers shouldn't use this method
     */
    @Deprecated
    @SASScope(value="ALL")
    @SubjectToChange
    public static Function[] sortFunctionsListByLabel(List functions) {
        // Sorts a new array by label, and the passed list keeps its order.
        Function[] funcsToSort = 
        	(Function[]) functions.toArray(new Function[functions.size()]);
        Arrays.sort(funcsToSort, FunctionLabelComparator.getInstance());
        return funcsToSort;
    }

	@SASScope
	protected static String getMessage(String key, Object[] args) {
		// Thin wrappers around IQMetadataResourceBundle used for the messages in this class.
		return IQMetadataResourceBundle.getMessageString(key, args);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

	@SASScope
	protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}

	/**
	 * A relative resource name, resolved in ServerProperties' package by getServerPropertiesFile.
	 */
	private static final String SERVER_PROPERTIES_RESOURCE = 
								"IQServerProperties.xml";  //$NON-NLS-1$
	
	/**
	 * Null until the first load. readServerProperties replaces it on each reparse.
	 */
	private static WeakReference<List<ServerProperties>> serverPropRef;
	private static final Logger _logger = Logger.getLogger(ServerProperties.class);
    
    /**
     * XML attribute names read from ServerProperties, Operator, Function, Signature and parameter
     * elements.
     */
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_NAME_ID = "nameId"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = 
								"description"; //$NON-NLS-1$
    private static final String ATTR_BASE = "baseServerProperties"; //$NON-NLS-1$
    private static final String ATTR_VISUAL_PROP_FILE = 
								"visualPropertiesFile"; //$NON-NLS-1$
	private static final String ATTR_CONNECTION_TYPE = 
								"connectionType"; //$NON-NLS-1$
	/**
	 * Tag names recognised at the list, entry and definition levels. Other tags are skipped or
	 * logged.
	 */
	private static final String TAG_OPERATOR = "Operator"; //$NON-NLS-1$

	private static final String TAG_FUNCTION = "Function"; //$NON-NLS-1$
	private static final String TAG_SERVER_ATTRS = 
								"ServerAttributes"; //$NON-NLS-1$
	private static final String TAG_SERVER_IDS = 
								"MatchingServerIdentification"; //$NON-NLS-1$
	private static final String TAG_SERVER_PROP_LIST = 
								"ServerPropertiesList"; //$NON-NLS-1$
	private static final String TAG_SERVER_PROPERTIES = 
								"ServerProperties"; //$NON-NLS-1$
	private static final String TAG_PARAMETER_TYPE_LIST = 
								"ParmTypeList"; //$NON-NLS-1$
	private static final String TAG_CATEGORY_GROUP = 
								"CategoryGroup";  //$NON-NLS-1$
	private static final String TAG_CONNECTION_TYPE_SPECIFIC_SERVER_ATTRS = 
								"ServerConnectionTypeSpecificAttributes";	//$NON-NLS-1$
	private static final String ATTR_CLASS_IDENTIFIER = 
								"classIdentifier";  //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	private static final String TAG_SIGNATURE = "Signature";    //$NON-NLS-1$

    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
    private static final String ATTR_CANPARENWRAP = "canParenWrap"; //$NON-NLS-1$
    private static final String ATTR_RETURN_TYPE = "returnType"; //$NON-NLS-1$
    private static final String ATTR_SYNTAX_TOKEN = "syntaxToken"; //$NON-NLS-1$
    private static final String ATTR_SYNTAX_TEMPLATE = 
								"syntaxTemplate"; //$NON-NLS-1$
    private static final String ATTR_PRECEDENCE = "precedence"; //$NON-NLS-1$
    
    /**
     * Separates the server-properties prefix from the name ID in getNameID and in error messages.
     */
    private static final String DOT = "."; //$NON-NLS-1$
    private static final String ATTR_CATEGORY = "category"; //$NON-NLS-1$
    private static final String ATTR_DISTINCT = "distinct"; //$NON-NLS-1$
    private static final String ATTR_VALUE = "value"; //$NON-NLS-1$
    private static final String ATTR_ENUMERATION_LIST = "enumList"; //$NON-NLS-1$
    private static final String ATTR_IS_VARYING = "isVarying"; //$NON-NLS-1$
    private static final String ATTR_SEPARATOR = "separator"; //$NON-NLS-1$
    private static final String ATTR_INDEPENDENT_EVAL = "independentEval"; //$NON-NLS-1$

    /**
     * The rule name recognised by validateByRules, which compares it ignoring case.
     */
    @SASScope
    public static final String VALIDATE_RULE_NO_SQUARE_BRACKETS = 
							   "Rule_NoSquareBrackets";
}
