/*
 * Builds the XML Templates strings sent with metadata queries: design-time templates for the
 * tables of a library and the columns of a table, and resolution templates that find tables or
 * OLAP cubes, plus stored processes, under one server context. Each template starts as a literal
 * with brace placeholders. The attribute placeholders are filled once, when the class loads, by
 * turning an OMRAttrs name array into empty-valued XML attributes; the resolution methods then
 * fill the server name, the name-search clauses and the ComputeTasks section on each call. All
 * substitution goes through replaceFirst, which replaces only the first literal occurrence, so a
 * placeholder that appears twice needs two calls. The class keeps no mutable state, and every
 * caller shares the prepared templates as immutable strings.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.NamedObjectInterface;

import java.util.List;

public class OMRTemplates {

	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// These are the templates that are needed for GetMetadata.
	
	private static final String GET_TABLES_IN_LIBRARY_DESIGN_TIME_TEMPLATE=substituteAttrsIntoTablesInLibraryTemplate("<Templates>   <SASLibrary {SAS_LIBRARY_ATTRS}><Tables/><UsingPackages/></SASLibrary>   <DatabaseSchema {DB_SCHEMA_ATTRS}><Tables/></DatabaseSchema>   <PhysicalTable {TABLE_ATTRS}><PropertySets/></PhysicalTable>   <PropertySet {PROPERTY_SET_ATTRS}><Properties/></PropertySet>   <Property {PROPERTY_ATTRS}/></Templates>");
	private static final String INITIAL_GET_TABLES_IN_LIBRARY_DESIGN_TIME_TEMPLATE="<Templates>   <SASLibrary {SAS_LIBRARY_ATTRS}><Tables/><UsingPackages/></SASLibrary>   <DatabaseSchema {DB_SCHEMA_ATTRS}><Tables/></DatabaseSchema>   <PhysicalTable {TABLE_ATTRS}><PropertySets/></PhysicalTable>   <PropertySet {PROPERTY_SET_ATTRS}><Properties/></PropertySet>   <Property {PROPERTY_ATTRS}/></Templates>";

	
	/**
	 * Fills the five attribute placeholders of the tables-in-library template, each from its own
	 * OMRAttrs array. Each placeholder occurs exactly once, so the result has no braces left and
	 * the getter can return it as is.
	 */
	private static String substituteAttrsIntoTablesInLibraryTemplate(String initialTemplate)
	{
		String outTemplate=initialTemplate;

		outTemplate=replaceFirst(outTemplate, "{SAS_LIBRARY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_SASLibrary));
		outTemplate=replaceFirst(outTemplate, "{DB_SCHEMA_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_DatabaseSchema));
		outTemplate=replaceFirst(outTemplate, "{TABLE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_PhysicalTable));
		outTemplate=replaceFirst(outTemplate, "{PROPERTY_SET_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_PropertySet));
		outTemplate=replaceFirst(outTemplate, "{PROPERTY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Property));

		return outTemplate;
	}
	
	
	/**
	 * Prepared during class initialization, before any getter can return it. The Column element
	 * asks for its Keys, whose attributes the ForeignKey and UniqueKey entries then supply.
	 */
	private static final String GET_COLUMNS_IN_TABLE_DESIGN_TIME_TEMPLATE=substituteAttrsIntoTableAndAllBelow("<Templates>   <PhysicalTable {TABLE_ATTRS}><Columns/></PhysicalTable>   <Column {COLUMN_ATTRS}><Keys/></Column>   <ForeignKey {FOREIGN_KEY_ATTRS}/>   <UniqueKey {UNIQUE_KEY_ATTRS}/></Templates>");
	private static final String INITIAL_GET_COLUMNS_IN_TABLE_DESIGN_TIME_TEMPLATE="<Templates>   <PhysicalTable {TABLE_ATTRS}><Columns/></PhysicalTable>   <Column {COLUMN_ATTRS}><Keys/></Column>   <ForeignKey {FOREIGN_KEY_ATTRS}/>   <UniqueKey {UNIQUE_KEY_ATTRS}/></Templates>";

	
	private static String substituteAttrsIntoTableAndAllBelow(String initialTemplate)
	{
		String outTemplate=initialTemplate;
		
		outTemplate=replaceFirst(outTemplate, "{TABLE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_PhysicalTable));
		outTemplate=replaceFirst(outTemplate, "{COLUMN_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Column));
		outTemplate=replaceFirst(outTemplate, "{FOREIGN_KEY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ForeignKey));
		outTemplate=replaceFirst(outTemplate, "{UNIQUE_KEY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_UniqueKey));

		return outTemplate;
	}	
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// These are the templates that are needed for Table Resolution
	
	private static final String STORED_PROCESS_TEMPLATE_PORTION="   <LogicalServer {LOGICAL_SERVER_ATTRS}>{STORED_PROCESSES_SEARCH}<ServiceTypes/></LogicalServer>   <ClassifierMap {CLASSIFIER_MAP_ATTRS}/>   <ServiceType {SERVICE_TYPE_ATTRS}/>";
	
	/**
	 * Builds the table resolution query for one server on each call. The three lists must be
	 * non-null, since size() is called on each, and every element must implement
	 * NamedObjectInterface. The template with DataPackages and Tables searches is chosen when
	 * libraries or tables are given. If only one of those two lists is non-empty, the other one's
	 * search is filled with an empty string.
	 */
	static String getRelationalResourceResolutionTemplate(String serverName, List clientOMASASLibraries, List omaTables, List storedProcesses)
	{
		String outTemplate=null;
		
		if(clientOMASASLibraries.size()>0 || omaTables.size()>0) {
			outTemplate=RELATIONAL_RESOLUTION_TEMPLATE_WITH_TABLES;
		}
		else {
			outTemplate=RELATIONAL_RESOLUTION_TEMPLATE_NO_TABLES;
		}
		
		// The server name becomes the XMLSelect filter, e.g. Srv1 gives
		// ServerContext[@Name='Srv1'].
		String serverClause=getNameClause(serverName);		
		String libNamesClause=namedObjectsListToNamesClause(clientOMASASLibraries);
		String tableNamesClause=namedObjectsListToNamesClause(omaTables);
		
		// The no-tables template has no library or table placeholders, so on that path these calls
		// return the string unchanged.
		outTemplate=replaceFirst(outTemplate, "{SERVER_NAME}", serverClause);
		outTemplate=replaceFirst(outTemplate, "{CLIENT_SASLIBRARY_NAMES}", libNamesClause);
		outTemplate=replaceFirst(outTemplate, "{TABLE_NAMES}", tableNamesClause);
		// {TABLE_NAMES} occurs twice in the with-tables template, once under SASLibrary and once
		// under DatabaseSchema. replaceFirst handles only one occurrence per call, so the same
		// clause is inserted a second time.
		outTemplate=replaceFirst(outTemplate, "{TABLE_NAMES}", tableNamesClause);
		
		// Both relational templates carry {STORED_PROCESSES_SEARCH} inside LogicalServer, so this
		// step applies whichever template was chosen.
		outTemplate=replaceStoredProcessSearchSection(outTemplate, storedProcesses);
		
		return outTemplate;
	}
	
	
	private static String replaceStoredProcessSearchSection(String template, List storedProcesses)
	{
		String storedProcessesSearch=null;
		if(storedProcesses.size()>0) {
			String storedProcessNamesClause=namedObjectsListToNamesClause(storedProcesses);
			storedProcessesSearch="<ComputeTasks search=\""+storedProcessNamesClause+"\"/>";
		}
		else {
			storedProcessesSearch="";
		}

		template=replaceFirst(template, "{STORED_PROCESSES_SEARCH}", storedProcessesSearch);
		
		return template;
	}
	
	
	/**
	 * The UsingComponents search is fixed and limits components to two class identifiers. The
	 * DataPackages search and both Tables searches are filled on each call.
	 */
	private static final String INITIAL_RELATIONAL_RESOLUTION_TEMPLATE_WITH_TABLES="<XMLSelect search=\"ServerContext[{SERVER_NAME}]\"/> <Templates>   <ServerContext {SERVER_CONTEXT_ATTRS}><DataPackages search=\"{CLIENT_SASLIBRARY_NAMES}\"/><UsingComponents search=\"@ClassIdentifier='440196d4-90f0-11d0-9f41-00a024bb830c' OR @ClassIdentifier='620963ee-32bf-4128-bf5f-4b0df8ff90eb'\"/></ServerContext>   <SASLibrary {SAS_LIBRARY_ATTRS}><Tables search=\"{TABLE_NAMES}\"/><UsingPackages/></SASLibrary>   <DatabaseSchema {DB_SCHEMA_ATTRS}><Tables search=\"{TABLE_NAMES}\"/></DatabaseSchema>   <PhysicalTable {TABLE_ATTRS}><Columns/><PropertySets/></PhysicalTable>   <Column {COLUMN_ATTRS}/>   <PropertySet {PROPERTY_SET_ATTRS}><Properties/></PropertySet>   <Property {PROPERTY_ATTRS}/>   <LogicalServer {LOGICAL_SERVER_ATTRS}>{STORED_PROCESSES_SEARCH}<ServiceTypes/></LogicalServer>   <ClassifierMap {CLASSIFIER_MAP_ATTRS}/>   <ServiceType {SERVICE_TYPE_ATTRS}/></Templates>";
	/**
	 * Static fields initialize in text order, so this prepared form must stay below the literal it
	 * reads. It is built once and reused by every call.
	 */
	private static final String RELATIONAL_RESOLUTION_TEMPLATE_WITH_TABLES=substituteRelationalAttrs(INITIAL_RELATIONAL_RESOLUTION_TEMPLATE_WITH_TABLES);
	
	/**
	 * The same query, without the DataPackages and Tables searches and without the library,
	 * schema, table, column and property element templates.
	 */
	private static final String INITIAL_RELATIONAL_RESOLUTION_TEMPLATE_NO_TABLES="<XMLSelect search=\"ServerContext[{SERVER_NAME}]\"/> <Templates>   <ServerContext {SERVER_CONTEXT_ATTRS}><UsingComponents search=\"@ClassIdentifier='440196d4-90f0-11d0-9f41-00a024bb830c' OR @ClassIdentifier='620963ee-32bf-4128-bf5f-4b0df8ff90eb'\"/></ServerContext>   <LogicalServer {LOGICAL_SERVER_ATTRS}>{STORED_PROCESSES_SEARCH}<ServiceTypes/></LogicalServer>   <ClassifierMap {CLASSIFIER_MAP_ATTRS}/>   <ServiceType {SERVICE_TYPE_ATTRS}/></Templates>";
	private static final String RELATIONAL_RESOLUTION_TEMPLATE_NO_TABLES=substituteRelationalAttrs(INITIAL_RELATIONAL_RESOLUTION_TEMPLATE_NO_TABLES);
	
	
	/**
	 * Fills the ten attribute placeholders used across both relational templates. The no-tables
	 * template has only the server context, logical server, classifier map and service type
	 * placeholders; replaceFirst passes the text through unchanged for the others. ClassifierMap
	 * gets the attribute set for a stored process.
	 */
	private static String substituteRelationalAttrs(String initialTemplate)
	{
		String outTemplate=initialTemplate;

		outTemplate=replaceFirst(outTemplate, "{SERVER_CONTEXT_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ServerContext));
		outTemplate=replaceFirst(outTemplate, "{SAS_LIBRARY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_SASLibrary));
		outTemplate=replaceFirst(outTemplate, "{DB_SCHEMA_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_DatabaseSchema));
		outTemplate=replaceFirst(outTemplate, "{TABLE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_PhysicalTable));
		outTemplate=replaceFirst(outTemplate, "{COLUMN_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Column));
		outTemplate=replaceFirst(outTemplate, "{PROPERTY_SET_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_PropertySet));
		outTemplate=replaceFirst(outTemplate, "{PROPERTY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Property));
		outTemplate=replaceFirst(outTemplate, "{LOGICAL_SERVER_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_LogicalServer));
		outTemplate=replaceFirst(outTemplate, "{CLASSIFIER_MAP_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ClassifierMap_AsStoredProcess));
		outTemplate=replaceFirst(outTemplate, "{SERVICE_TYPE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ServiceType));
		
		return outTemplate;
		
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// These are the templates that are needed for OLAP Cube Resolution.
	
	private static final String INITIAL_OLAP_RESOLUTION_TEMPLATE_WITH_CUBES="<XMLSelect search=\"ServerContext[{SERVER_NAME}]\"/> <Templates>   <ServerContext {SERVER_CONTEXT_ATTRS}><DataPackages search=\"{OLAP_SCHEMA_NAMES}\"/><UsingComponents/></ServerContext>   <OLAPSchema {OLAP_SCHEMA_ATTRS}><Cubes search=\"{CUBE_NAMES}\"/></OLAPSchema>   <Cube {CUBE_ATTRS}><Dimensions/><Measures/><Notes/></Cube>   <Dimension {DIMENSION_ATTRS}><Cubes/><Hierarchies/></Dimension>   <SharedDimension {SHAREDDIMENSION_ATTRS}><Cubes/><Hierarchies/></SharedDimension>   <Measure {MEASURE_ATTRS}><OwningDimension/></Measure>   <CalculatedMeasure {MEASURE_ATTRS}><OwningDimension/><Properties/></CalculatedMeasure>   <Hierarchy {HIERARCHY_ATTRS}><CalculatedMembers/><Levels/><NamedSets/></Hierarchy>   <Level {LEVEL_ATTRS}/>   <NamedSet {NAMED_SET_ATTRS}/>   <CalculatedMember {CALCULATED_MEMBER_ATTRS}><AssociatedLevel/></CalculatedMember>   <Property {PROPERTY_ATTRS}/>   <LogicalServer {LOGICAL_SERVER_ATTRS}>{STORED_PROCESSES_SEARCH}<ServiceTypes/></LogicalServer>   <ClassifierMap {CLASSIFIER_MAP_ATTRS}/>   <ServiceType {SERVICE_TYPE_ATTRS}/></Templates>";
	/**
	 * Prepared once when the class loads, like the relational forms, so calls only add names.
	 */
	private static final String OLAP_RESOLUTION_TEMPLATE_WITH_CUBES=substituteOLAPAttrs(INITIAL_OLAP_RESOLUTION_TEMPLATE_WITH_CUBES);
	
	private static final String INITIAL_OLAP_RESOLUTION_TEMPLATE_NO_CUBES="<XMLSelect search=\"ServerContext[{SERVER_NAME}]\"/> <Templates>   <ServerContext {SERVER_CONTEXT_ATTRS}><UsingComponents/></ServerContext>   <LogicalServer {LOGICAL_SERVER_ATTRS}>{STORED_PROCESSES_SEARCH}<ServiceTypes/></LogicalServer>   <ClassifierMap {CLASSIFIER_MAP_ATTRS}/>   <ServiceType {SERVICE_TYPE_ATTRS}/></Templates>";
	private static final String OLAP_RESOLUTION_TEMPLATE_NO_CUBES=substituteOLAPAttrs(INITIAL_OLAP_RESOLUTION_TEMPLATE_NO_CUBES);
	
	/**
	 * Serves both OLAP templates. Placeholders missing from the no-cubes form are skipped without
	 * change.
	 */
	private static String substituteOLAPAttrs(String initialTemplate)
	{
		String outTemplate=initialTemplate;
		
		outTemplate=replaceFirst(outTemplate, "{SERVER_CONTEXT_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ServerContext));
		outTemplate=replaceFirst(outTemplate, "{OLAP_SCHEMA_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_OLAPSchema));
		outTemplate=replaceFirst(outTemplate, "{CUBE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Cube));
		outTemplate=replaceFirst(outTemplate, "{DIMENSION_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Dimension));
		// SharedDimension gets the same ATTRS_Dimension set as Dimension.
		outTemplate=replaceFirst(outTemplate, "{SHAREDDIMENSION_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Dimension));
		outTemplate=replaceFirst(outTemplate, "{MEASURE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Measure));
		// {MEASURE_ATTRS} appears on both Measure and CalculatedMeasure, so a second call is
		// needed to fill the second occurrence.
		outTemplate=replaceFirst(outTemplate, "{MEASURE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Measure));
		outTemplate=replaceFirst(outTemplate, "{HIERARCHY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Hierarchy));
		outTemplate=replaceFirst(outTemplate, "{LEVEL_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Level));
		outTemplate=replaceFirst(outTemplate, "{NAMED_SET_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_NamedSet));
		outTemplate=replaceFirst(outTemplate, "{CALCULATED_MEMBER_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_CalculatedMember));
		outTemplate=replaceFirst(outTemplate, "{PROPERTY_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_Property));
		outTemplate=replaceFirst(outTemplate, "{LOGICAL_SERVER_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_LogicalServer));
		outTemplate=replaceFirst(outTemplate, "{CLASSIFIER_MAP_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ClassifierMap_AsStoredProcess));
		outTemplate=replaceFirst(outTemplate, "{SERVICE_TYPE_ATTRS}", attrArrayToQueryAttrs(OMRAttrs.ATTRS_ServiceType));

		return outTemplate;
	}	
	
	/**
	 * The query that finds, on the server context of the named OLAP server, the OLAP schemas and
	 * their cubes and the stored processes of the map. When neither schemas nor cubes are asked
	 * for, the template without the DataPackages and Cubes searches is used, so no empty search
	 * clause is sent. All three lists must be non-null.
	 */
	static String getOLAPResourceResolutionTemplate(String serverName, List omaOlapSchemas, List omaCubes, List storedProcesses)
	{
		String outTemplate=null;
		
		// If either list is non-empty, the template with DataPackages and Cubes searches is used.
		// If one of the two is empty, its search attribute becomes an empty string.
		if(omaOlapSchemas.size()>0 || omaCubes.size()>0) {
			outTemplate=OLAP_RESOLUTION_TEMPLATE_WITH_CUBES;
		}
		else {
			outTemplate=OLAP_RESOLUTION_TEMPLATE_NO_CUBES;
		}
		
		outTemplate=replaceFirst(outTemplate, "{SERVER_NAME}", getNameClause(serverName));
		outTemplate=replaceFirst(outTemplate, "{OLAP_SCHEMA_NAMES}", namedObjectsListToNamesClause(omaOlapSchemas));
		outTemplate=replaceFirst(outTemplate, "{CUBE_NAMES}", namedObjectsListToNamesClause(omaCubes));
		
		outTemplate=replaceStoredProcessSearchSection(outTemplate, storedProcesses);
		
		return outTemplate;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static String getTablesInLibraryTemplate()
	{
		return GET_TABLES_IN_LIBRARY_DESIGN_TIME_TEMPLATE;
	}
	
	
	/**
	 * Returns the string prepared when the class loads. It holds no name searches, so no per-call
	 * substitution is needed.
	 */
	public static String getColumnsInTableTemplate()
	{
		return GET_COLUMNS_IN_TABLE_DESIGN_TIME_TEMPLATE;
	}
	
	
	/**
	 * Turns attribute names into empty-valued XML attributes joined by single spaces, e.g.
	 * {"Id","Name"} gives Id="" Name="". A null or zero-length array gives an empty string, so the
	 * element asks for no attributes. No space follows the last name, so nothing is left before
	 * the closing > or />.
	 */
	private static String attrArrayToQueryAttrs(String[] attrs)
	{
		String out="";		
		if(attrs!=null) {
		
			StringBuffer sb=new StringBuffer();
		
			for (int i = 0; i < attrs.length; i++) {
				sb.append(attrs[i]);
				sb.append("=\"\"");
				if(i!=attrs.length-1) {
					sb.append(' ');
				}
			}
			
			out=sb.toString();
		}
		
		return out;
	}
	
	
	private static String namedObjectsListToNamesClause(List namedObjects)
	{
		StringBuffer buf=new StringBuffer();
		
		int size=namedObjects.size();
		for(int i=0; i<size; i++) {
			// Even an empty label yields @Name='', so the buffer is non-empty after the first
			// element and the separator goes before every later one.
			if(buf.length()>0) {
				buf.append(" OR ");
			}
			NamedObjectInterface namedObject=(NamedObjectInterface)namedObjects.get(i);
			appendNameClause(buf, namedObject.getLabel());			
		}
		
		return buf.toString();
	}
	
	
	/**
	 * Same form as appendNameClause, returned as a string for the single server name.
	 */
	private static String getNameClause(String name)
	{
		return "@Name='"+name+"'";
	}
	
	
	private static void appendNameClause(StringBuffer buf, String name)
	{
		buf.append("@Name='").append(name).append('\'');
	}
	
	
	/**
	 * Replaces only the first literal occurrence, not a regex match, so the braces in placeholders
	 * and any $ or \ in names need no escaping, as they would with String.replaceFirst. If the
	 * target is absent, the input comes back unchanged. E.g. "a{X}b{X}" with {X} and 1 gives
	 * a1b{X}.
	 */
	private static String replaceFirst(String input, String replaceFirstValue, String replaceWithThis)
	{
		String out=input;
		int index=input.indexOf(replaceFirstValue);
		if(index>-1) {
			out=input.substring(0, index)+replaceWithThis+input.substring(index+replaceFirstValue.length());
		}
		
		return out;
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Template to get all ServerContext nodes together with their UsingComponents.
	
	private static final String GET_SERVERS_TEMPLATE="<Templates>   <ServerContext><UsingComponents/></ServerContext></Templates>";

	/**
	 * Fixed template with no placeholders and no attribute lists, unlike the other templates, so
	 * it is returned without any substitution.
	 */
	public static String getGetServersTemplate()
	{
		return GET_SERVERS_TEMPLATE;
	}

}
