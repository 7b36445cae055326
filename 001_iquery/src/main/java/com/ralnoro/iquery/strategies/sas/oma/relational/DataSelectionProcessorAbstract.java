package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.TempLibnameGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class DataSelectionProcessorAbstract {

	protected EffectiveObjectsCache _effectiveObjectsCache = new EffectiveObjectsCache();
	protected final DataSelection _dataSelection; // for Create Tables, this is the contained data selection
	protected final DataSelection _actualDataSelection; // for Create Tables, this is what is passed in
	
	protected Collection<DataSelection> _dsrqSubqueries = new ArrayList<DataSelection>();
	protected Collection<DataSelection> _allSubqueries = new ArrayList<DataSelection>();

	protected final TempLibnameGeneration tempLibnameGeneration;
	private final Map<DataSelection, String> _tempTableNameMap = new HashMap<DataSelection, String>();
	private final Map<DataSelection, Boolean> _tempTableIsViewMap = new HashMap<DataSelection, Boolean>();

	/**
	 * Incremented by 1 each time getNameCounter is called.
	 */
	private int _nameCount = 0;
	private int _language_id = 0;
	private boolean _disableTsSQL = false;
	private boolean _disableExplicitSPDS = false;

	private static final Logger _logger = Logger.getLogger(DataSelectionProcessorAbstract.class);

	/**
	 * Gets an integer which is incremented by 1 on each successive call to getNameCounter().
	 * Synchronized to ensure uniqueness.
	 */
	public synchronized int getNameCounter() {
	  return _nameCount++;
	}
	
	/**
	 * Incremented by 1 each time getAliasCounter is called.
	 */
	private int _aliasCounter = 0;
	
	/**
	 * Gets an integer which is incremented by 1 on each successive call to getAliasCounter().
	 * Synchronized to ensure uniqueness.
	 */
	public synchronized int getAliasCounter() {
	  return _aliasCounter++;
	}
	
	/**
	 * An expression generator used to generate constants or expressions which have no dependencies.
	 */
	protected IndependentExpressionGeneration _independentExpressionGenerator = new IndependentExpressionGeneration();
	
	private boolean _useValidVarNameAny = false;
	private boolean _useValidMemNameExtend = false;

	public DataSelectionProcessorAbstract(DataSelection dataSelection) {
		tempLibnameGeneration = new TempLibnameGeneration(this);
		_actualDataSelection = dataSelection;
		// For a CreateTableDataSelection this unwraps the contained selection, so _dataSelection
		// and _actualDataSelection differ only in that case; all language and temp-table decisions
		// below are made on the unwrapped one.
		_dataSelection = extractCreateTableDataSelection(dataSelection);
	}

	public DataSelection getDataSelection() {
		return _dataSelection;
	}

	public DataSelection getActualDataSelection() {
		return _actualDataSelection;
	}

	public DataSelection populateClonedDataSelection(DataSelection dataSelection) throws GenerationException {
		return CloneDataSelectionFactory.createCloneDataSelection(dataSelection);
	}

	public Collection<DataSelection> getDSRQSubqueries() {
		return _dsrqSubqueries;
	}

	public Collection<String> getLibnameStatements() throws GenerationException {
		Collection<String> libnameStatements = tempLibnameGeneration.getLibnameStatements();
		return libnameStatements;
	}
	
	public String getQueryTablesText() throws GenerationException {
		return tempLibnameGeneration.getQueryTablesText();
	}

	private boolean tempLibnameGenerationPopulated;
	
	public void populate() throws GenerationException {

		if (_dataSelection == null) {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RelationalDataSelectionProcessor.populate.NoDataSelection.txt"));
		}

		// Each of the following conditions forces _disableTsSQL. It must be set before
		// calcLanguageId at the end of this method, because the language is fixed on the first
		// call.
		boolean hasSelectDistinctHiddenOrderBy = hasSelectDistinctHiddenOrderBy(_dataSelection);
		if (hasSelectDistinctHiddenOrderBy) {
			_disableTsSQL = true;
		}
		boolean hasNonTsSqlAggregations = hasUnsupportedAggregations(_dataSelection);
		if (hasNonTsSqlAggregations) {
			_disableTsSQL = true;
		}

		// Skipped if calcLanguageId already populated the temp libnames. The view, SPDS and IMLE
		// checks inside this block are then not repeated here, but calcLanguageId has already
		// applied the same checks.
		if (!tempLibnameGenerationPopulated)
		{
			tempLibnameGeneration.populateTempLibnames(_dataSelection);
			tempLibnameGenerationPopulated = true;
			if (tempLibnameGeneration.usesView()) {
				_disableTsSQL = true;
			}
			if (tempLibnameGeneration.hasSPDSLibrary()) {
				_disableTsSQL = true;
			}
			if (tempLibnameGeneration.isIMLE()) {
				_disableTsSQL = true;
			}
		}
		
		boolean isView = getTempTableIsView(_dataSelection);
		if (tempLibnameGeneration.usesView() || isView) {
			_disableTsSQL = true;
		}

		// Determine which language we are going to be generating, if not already set.
		calcLanguageId();

		// Find multiple data selections to execute.
		_dsrqSubqueries = populateMultipleDataSelections(_dataSelection);
	}

	/**
	 * Check SPDS-ness, figure out if we are using TSSQL.
	 * Language IDs: 0 = not yet determined, 1 = default SQL, 2 = SPDS, 4 = TSSQL.
	 * @throws GenerationException
	 */
	private void calcLanguageId() throws GenerationException {
		// Language is computed once and cached; 0 means undetermined. Once set, later calls keep
		// the value even if _disableTsSQL changes, which is why disableTSSQL and
		// setDisableExplicitSPDS overwrite _language_id directly.
		if (_language_id == 0) {
			int language = 1;
			// Explicit SPDS or connection-to wins over TSSQL: such a processor ends up with 2, or
			// with 1 if explicit SPDS is disabled, and never with 4.
			if (isUseExplicitSPDS() || isUseConnectionTo())
			{
			  if (_disableExplicitSPDS) {
          language = 1;		    
			  } else {
			    language = 2;
        }
			}
			else
			{
				// If any of the properties disabled tssql, we stay with the default language
				if (! _disableTsSQL)
				{
					// The property specified tssql for this component, let's see if we can deliver tssql
					boolean useTSSQL = GenerationUtil.useTSSQL();
					// TSSQL (4) is chosen only when every check passes: no distinct query with a
					// hidden sort item, no aggregation invalid in TSSQL, no temp view, and no
					// view, SPDS library or IMLE among the temp libnames. These checks repeat
					// those in populate so the result holds even when calcLanguageId runs before
					// populate.
					if (useTSSQL && _dataSelection != null)
					{
						boolean hasSelectDistinctHiddenOrderBy = hasSelectDistinctHiddenOrderBy(_dataSelection);
						if (! hasSelectDistinctHiddenOrderBy) {
							boolean hasNonTsSqlAggregations = hasUnsupportedAggregations(_dataSelection);
							if (! hasNonTsSqlAggregations)
							{
								boolean isView = getTempTableIsView(_dataSelection);
								if (! isView)
								{
									// The temp libnames are populated at most once per processor;
									// the flag is shared with populate so neither path runs
									// populateTempLibnames twice.
									if (!tempLibnameGenerationPopulated)
									{
										tempLibnameGeneration.populateTempLibnames(_dataSelection);
										tempLibnameGenerationPopulated = true;
									}
									if (! tempLibnameGeneration.usesView() && ! tempLibnameGeneration.hasSPDSLibrary() && ! tempLibnameGeneration.isIMLE()) {
								      	language = 4;
									}
								}
							}
						}
					}
				}
			}
			_language_id = language;

		}
	}

	public boolean isSPDS() throws GenerationException {
		calcLanguageId();
		return getLanguageID() == 2;
	}
	
	public boolean isTSSQL() throws GenerationException {
	  calcLanguageId();
	  return (getLanguageID() == 4);
	}

	private boolean isUseExplicitSPDS() {
		return tempLibnameGeneration.isUseExplicitSPDS();
	}
	public boolean isUseConnectionTo() {
		return tempLibnameGeneration.isUseConnectionTo();
	}
	
	public String  getSPDSConnectStatement() {
		return  tempLibnameGeneration.getSPDSConnectStatement();
	}

	/**
	 * Marks TSSQL as disabled and, only when the language already was TSSQL (4), drops back to 1
	 * or 2 and throws TSSQLGenerationDisabledException, so callers can restart generation without
	 * TSSQL. If the language is not 4 the call returns normally.
	 */
	public void disableTSSQL() throws GenerationException, TSSQLGenerationDisabledException {
		_disableTsSQL = true;
		calcLanguageId();
		int languageID = getLanguageID();
		if (languageID == 4) {
		    
			// Forced out of tssql
			if( !isUseExplicitSPDS() && !isUseConnectionTo())
			{
				_language_id = 1;
			} else {
			  if(_disableExplicitSPDS) {
          _language_id = 1;
        } else {
          _language_id = 2;
        }
			}
			// The exception is logged at warn level before it is thrown, so the downgrade is
			// recorded even if the caller catches it.
			String msg = "TSSQL generation has been disabled during generation.";
			TSSQLGenerationDisabledException e = new TSSQLGenerationDisabledException(msg);
			// warn first
			_logger.warn(msg, e);

			throw e;
		}
	}

	/**
	 * Thrown only by disableTSSQL, after the language ID has already been changed away from 4.
	 */
	static class TSSQLGenerationDisabledException extends GenerationException {

		private static final long serialVersionUID = 1L;

		public TSSQLGenerationDisabledException(String message) {
			super(message);
		}
	}

	
	public boolean isTempTable(DataSelection dataSelection)
	{
		return tempLibnameGeneration.isTempTable(dataSelection);
	}
	public String getTempLibname()  throws GenerationException {
		return tempLibnameGeneration.getTempLibname();
	}
	
	public boolean isTempViewAllowed() throws GenerationException
	{
		boolean allowed =  true;
		// isSPDS computes the language first if needed, so calling this fixes the language ID.
		boolean writtingSpdsSql  =  isSPDS();
		if( writtingSpdsSql && isUseConnectionTo()) {
		  allowed = false;
		}
		else if ( !writtingSpdsSql )
		{
		  allowed = tempLibnameGeneration.isCreateViewAllowed();
		}
		return allowed;

	}
	
	
	/**
	 * Names are generated lazily and cached per selection, so the same selection always gets the
	 * same name and each new selection consumes one counter value.
	 */
	public String getTempTableName(DataSelection dataSelection) throws GenerationException {
		if (! _tempTableNameMap.containsKey(dataSelection)) {
			String tempTableName = generateTempTableName(dataSelection);
			putTempTableName(dataSelection, tempTableName);
		}
		return _tempTableNameMap.get(dataSelection);
	}
	
	public String putTempTableName(DataSelection dataSelection, String tempTableName) {
		return _tempTableNameMap.put(dataSelection, tempTableName);
	}
	
	/**
	 * Cached per selection. A CreateTableDataSelection answers from its own isView flag; any other
	 * selection uses the TEMP_IS_VIEW query property, and a null selection is cached as false.
	 */
	public boolean getTempTableIsView(DataSelection dataSelection) throws GenerationException {
		if (! _tempTableIsViewMap.containsKey(dataSelection)) {
			boolean isView = false;
			if (dataSelection instanceof CreateTableDataSelection) {
				CreateTableDataSelection ctds = (CreateTableDataSelection) dataSelection;
				isView = ctds.isView();
			} else{
				isView = (dataSelection != null && dataSelection.getQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW));
			}
			setTempTableIsView(dataSelection, isView);
		}
		return _tempTableIsViewMap.get(dataSelection);
	}
	
	public void setTempTableIsView(DataSelection dataSelection, boolean isView) throws GenerationException {
		_tempTableIsViewMap.put(dataSelection, isView);
	}
	
	private String generateTempTableName(DataSelection dataSelection) throws GenerationException {
		
		String tempLibName = tempLibnameGeneration.getTempLibname();
		
		// The first name gets no suffix and later ones get the counter: counter values 0, 1, 2
		// give "<libname>.%RESULT_TABLE_NAME%", "...%RESULT_TABLE_NAME%1",
		// "...%RESULT_TABLE_NAME%2".
		int nameCounter = getNameCounter();
		String suffix = "";
		if (nameCounter > 0) {
			suffix = Integer.toString(nameCounter);
		}

		return tempLibName + "." + getTempTablePattern() + suffix;
	}
	
	/**
	 * Placeholder text; generated names contain it literally.
	 */
	public static final String getTempTablePattern() {
		return "%RESULT_TABLE_NAME%";
	}
	
	/*
	 * Extract internal data selection contained within a CreateTableDataSelection
	 */
	protected DataSelection extractCreateTableDataSelection(DataSelection dataSelection) {
		if (dataSelection instanceof CreateTableDataSelection) {
			dataSelection = ((CreateTableDataSelection) dataSelection).getDataSelection();
		}
		return dataSelection;
	}
	
	/**
	 * Method to identify and populate the input data selection for the generator if this is a multi-problem.
	 * 
	 * @param dataSelection The input dataSelection
	 * @return A collection containing the all data selections which make up this group of data set renaming queries.
	 */
	public abstract Collection populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException;
	
	/**
	 * @return Returns the language ID.
	 */
	public int getLanguageID() {
	  return _language_id;
	}
	
	public void setLanguageID(int lang) {
	  _language_id = lang;
	}

  /**
   * Reserved words depend on the language, so the language is computed first if it is still
   * undetermined.
   */
  public String[] getSQLReservedWords() throws GenerationException {
    // Determine what language we're targeting to generate.
    calcLanguageId();
    int langID = getLanguageID();
    String[] values = GenerationUtil.getReservedWords(langID);
    return values;
  }
  
  /**
   * Gets the IndependentExpressionGeneration used by this processor.
   */
  public IndependentExpressionGeneration getIndependentExpressionGenerator() {
    return _independentExpressionGenerator;
  }
  
  /**
   * Sets the IndependentExpressionGeneration used by this processor.
   */
  public void setIndependentExpressionGenerator(IndependentExpressionGeneration independentExpressionGenerator) {
	_independentExpressionGenerator = independentExpressionGenerator;
  }
  
  /**
   * Collection of subqueries used to execute the request. This does not
   * necessarily represent the entire dataSelection and multipleDataSelection
   * unions.
   * 
   * @return Collection of subqueries (DataSelections) used to execute this
   *         request.
   */
  public Collection getAllSubqueries() {
    return _allSubqueries;
  }
  
  public boolean getUseValidVarNameAny() {
    return _useValidVarNameAny;
  }
  
  public boolean getUseValidMemNameExtend() {
    return _useValidMemNameExtend;
  }
  
  /**
   * These overloads compute the language first if needed and then pass it to the three-argument
   * form; a null table skips the table-driven quoting.
   */
  public String generateColumnIdentifier(String identifier) throws GenerationException
  {
	calcLanguageId();
    int langID = getLanguageID();
    return generateColumnIdentifier(identifier, (Table)null, langID);
  }
  
  public String generateColumnIdentifier(String identifier, Table table) throws GenerationException
  {
	calcLanguageId();
    int langID = getLanguageID();
    return generateColumnIdentifier(identifier, table,  langID);
  }

  public String generateColumnIdentifier(String identifier, boolean allowTsSql) throws GenerationException
  {
    calcLanguageId();
    int langID = getLanguageID();
    if ( (!allowTsSql) && (langID == 4) ) {
      if( !isUseExplicitSPDS() && !isUseConnectionTo() ) {
        langID = 1;  
      } else {
      	if (! _disableExplicitSPDS)
      	{
      		_language_id = 1;
      	} else {
      		_language_id = 2;
      	}
      }
    }
    return generateColumnIdentifier(identifier, (Table)null, langID);
  }
  
  /**
   * Generates the SQL string for a column, adding quote identifiers to the
   * column name if necessary.
   * <p>
   * This function is strategy-specific because of differences such as whether
   * invalid column names are quoted or not.
   *
   * @param identifier The unquoted name of the column to process.
   * @return The SQL to represent the specified identifier.
   * @throws GenerationException
   */
  public String generateColumnIdentifier(String identifier, Table table, int langID) throws GenerationException {
    try {
    	boolean mustQuoteTableColumns = false;
    	// Table-driven quoting applies except for explicit SPDS (language 2 while explicit SPDS is
    	// enabled); there only GenerationUtil's own escaping rule decides.
    	if ((langID != 2 || _disableExplicitSPDS) && table instanceof DataSourceTableImpl)
    	{
    		DataSourceTableImpl tableImp = (DataSourceTableImpl) table;
    		if (tableImp.isCaseEnabled() || tableImp.isSpecialCharEnabled()) {
    			mustQuoteTableColumns = true;
    		}
    	}
    	
      boolean needsEscaping =  GenerationUtil.columnNeedsEscaping(identifier, langID);
      if (mustQuoteTableColumns || needsEscaping) {
        identifier = GenerationUtil.generateEscapedIdentifier(identifier, langID);
        // set the flag to generate vars with dataStep parser
        if (langID != 2 || _disableExplicitSPDS) {
          _useValidVarNameAny = true;
        }
      }
      return identifier;
    } catch (MetadataException e) {
      throw new GenerationException(
          getMessageFormatter("DataSelectionProcessorAbstract.generateQuotedIdentifier.MetadataException.txt"), e);
    }
  }
  
  
  public String generateTableIdentifier(String tableIdentifier) throws GenerationException {
    calcLanguageId();
    int langID =getLanguageID();
    return generateTableIdentifier(tableIdentifier, langID);
  }
  
  public String generateTableIdentifier(String tableIdentifier, int langID) throws GenerationException {
    boolean needsEscaping =  GenerationUtil.tableNeedsEscaping(tableIdentifier, langID);
    if (needsEscaping) {
      tableIdentifier = GenerationUtil.generateEscapedIdentifier(tableIdentifier, langID);
      // set the flag to generate vars with dataStep parser
      switch (langID) {
      case 2:
    	  if (_disableExplicitSPDS) {
    		  _useValidMemNameExtend = true;
    	  }
    	  break;
      case 4:
        break;
      default:
        _useValidMemNameExtend = true;
      }
    }
    return tableIdentifier;
  }
  
  /**
   * Generates the SQL string for a table, adding quote identifiers to the
   * table name if necessary.
   * <p>
   * This function is strategy-specific because of differences such as whether
   * invalid table names are quoted or not.
   *
   * @param table The table to process.
   * @return The generated SQL for the specified table.
   */
  public String generateTableIdentifier(DataSourceTable table)  throws GenerationException{
	calcLanguageId();
	int langID =getLanguageID();
	return generateTableIdentifier(table, langID);
    
  }

  public String generateTableIdentifier(DataSourceTable table, int langID) throws GenerationException {
    try {
       String tableIdentifier = null;
    	boolean mustQuoteTableColumns = false;
    	if ((langID != 2 || _disableExplicitSPDS) && table instanceof DataSourceTableImpl)
    	{
    		DataSourceTableImpl tableImp = (DataSourceTableImpl) table;
    		if (tableImp.isCaseEnabled() || tableImp.isSpecialCharEnabled()) {
    			mustQuoteTableColumns = true;
    		}
    	}
    	// getSasName is read only after the quoting check, so the case or special-character
    	// setting of the table forces escaping even for names GenerationUtil would accept.
    	tableIdentifier = table.getSasName();
      boolean needsEscaping = GenerationUtil.tableNeedsEscaping(tableIdentifier, langID);
      if (mustQuoteTableColumns || needsEscaping) {
        tableIdentifier = GenerationUtil.generateEscapedIdentifier(tableIdentifier, langID);
        // set the flag to generate vars with dataStep parser
        switch (langID) {
        case 2:
      	  if (_disableExplicitSPDS) {
      		  _useValidMemNameExtend = true;
      	  }
      	  break;
        case 4:
          break;
        default:
          _useValidMemNameExtend = true;
        }
      }
      return tableIdentifier;
    } catch (MetadataException e) {
      throw new GenerationException(
          getMessageFormatter("DataSelectionProcessorAbstract.generateQuotedIdentifier.MetadataException.txt"), e);
    }
  }

  /**
   * Generates the SQL string for a variable name, adding quote identifiers to the
   * column name if necessary.
   * 
   * @param identifier The unquoted name of the column to process.
   * @return The SQL to represent the specified identifier.
   * @throws GenerationException
   */
  public String generateDataStepVar(String identifier) throws GenerationException {
    // Names starting with a digit, or containing anything outside [A-Za-z0-9_], become SAS name
    // literals. For example, my var's becomes 'my var''s'n: embedded single quotes are doubled,
    // then the name is wrapped in ' and 'n.
    boolean needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*"); // a non-digit word character followed by word characters
    if (needsEscaping) {
      final String identifierQuoteStart = "'";
      final String identifierQuoteEnd = "'n";
      // escape quote characters
      String escaped = identifier.replaceAll(identifierQuoteStart, identifierQuoteStart+identifierQuoteStart);
      identifier = identifierQuoteStart + escaped + identifierQuoteEnd;
      // Set whenever a name literal is produced, regardless of the language ID.
      _useValidVarNameAny = true;
    }
    return identifier;
  }
  
  public boolean getUsesPostProcess() {
    return false;
  }
  
  /**
   * 
   * @param dataSelection
   * @param dataItem
   * @param role 
   * @return Whether the dataitem and role need to be processed post-output for output,perhaps thru interactive output
   * @throws GenerationException
   */
  public abstract boolean isNeededForPostProcess(DataSelection dataSelection, DataItem dataItem, Role role) throws GenerationException;
  
  /**
   * Returns the message.
   * 
   * @param key The resource bundle message key.
   * @param args The arguments for the message.
   * @return Returns the message.
   */
  protected static String getMessage(String key, Object[] args) {
    return IQDataServicesResourceBundle.getMessageString(key, args);
  }
  
  /**
   * Returns the message formatter.
   * 
   * @param key The resource bundle message key.
   * @return Returns the message formatter.
   */
  protected static MessageFormatter getMessageFormatter(String key) {
    return IQDataServicesResourceBundle.getMessageFormatter(key);
  }
  
  /**
   * Returns the message formatter.
   * 
   * @param key The resource bundle message key.
   * @param args The arguments for the message.
   * @return Returns the message formatter.
   */
  protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
    return IQDataServicesResourceBundle.getMessageFormatter(key, args);
  }
  
  /**
   * When the generation is complete, the caller can call this to ask the processor to release retained memory.
   */
  public void dispose() { }
  
  /**
   * Returns a boolean indicating whether the {@link DataSelection} should be treated as "return distinct values".
   * @param selection The {@link DataSelection} for which distinct values is to be returned.
   * @return <code>true</code> if <code>selection</code> has the return distinct values property set, or
   *      <p>if <code>selection</code> has one or more category items and no detail or
   *      aggregated data items selected, ignoring {@link Role#BACKGROUND}
   *      and {@link Role#getInactiveRole(DataSelection)} items.
   */
  public boolean isDistinct(final DataSelection selection)
  {
    boolean returnBoolean = false;

    // The explicit property wins. Otherwise a selection counts as distinct when it has at least
    // one category item and no detail item or aggregate item. Background and inactive items are
    // ignored. For example, two category items plus one background detail item count as distinct.
    if (selection.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
      returnBoolean = true;
    }
    else {
      int groupItems = 0;
      int detailOrAnalysisItems = 0;

      final List<SelectedItem> selectedItems = selection.getSelectedItems();
      
      for (SelectedItem selectedItem : selectedItems) {
        final DataItem dataItem = selectedItem.getItem();
        final Role role = selectedItem.getRole();
        final DataItemActionType usage = dataItem.getUsage();

        // Background and inactive-role items are skipped for both counts.
        if (role == Role.BACKGROUND || role == Role.getInactiveRole(selection)) {
          continue;
        }

        if (usage == DataItemActionType.USAGE_CATEGORY) {
          groupItems++;
        }
        else if (usage == DataItemActionType.USAGE_AGGREGATE) {
          // Only an aggregate that resolves to at least one qualified column counts as analysis;
          // an aggregate without columns does not stop the selection from being distinct. 65535 is
          // passed through to getResources unchanged.
          final List<Column> cols = dataItem.getResources(QualifiedColumn.class, 65535);
          if (cols.size() != 0) {
            detailOrAnalysisItems++;
          }
        }
        else if (usage == DataItemActionType.USAGE_DETAIL) {
          detailOrAnalysisItems++;
        }
      }
      
      if (groupItems > 0 && detailOrAnalysisItems == 0) {
        returnBoolean = true;
      }
    }
    
    return returnBoolean;
  }
  
  /**
   * Also adjusts an already computed language: disabling moves 2 to 1. Enabling sets 2 whenever
   * explicit SPDS or connection-to is in use, even if the language was still 0 or had been set to
   * 1.
   */
  public void setDisableExplicitSPDS(boolean disable) throws GenerationException {
	_disableExplicitSPDS = disable;
	if (disable)
	{
		if(_language_id == 2) {
			_language_id = 1;
		}
	} else
	{
	    if(isUseExplicitSPDS() || isUseConnectionTo()) {
	    	_language_id = 2;
	    }
	}
  }
  
  public boolean getDisableExplicitSPDS() {
	  return _disableExplicitSPDS;
  }
  
  /**
   * Returns on the first effective result item that GenerationUtil rejects for TSSQL; an empty
   * item list yields false.
   */
  private boolean hasUnsupportedAggregations(DataSelection dataSelection) throws GenerationException {

	boolean found = false;
	List<DataItem> items = getEffectiveResultItems(dataSelection);
	for (DataItem di : items) {
		if (GenerationUtil.isInvalidTSSQL(dataSelection, di)) {
			found = true;
			break;
		}
	}
	
	return found;
  }
  
  /**
   * True when a distinct query sorts on an item whose role is not an output result role. SELECT
   * DISTINCT with such a hidden ORDER BY item rules out TSSQL. Non-distinct selections always
   * return false.
   */
  private boolean hasSelectDistinctHiddenOrderBy(DataSelection dataSelection) throws GenerationException {
	boolean ret = false;
	if (isDistinct(dataSelection)) {
		List<DataItem> effectiveSortOrderPrecedence = getEffectiveSortOrderPrecedence(dataSelection);
		for (DataItem item : effectiveSortOrderPrecedence) {
			
			try{
				Role role = dataSelection.getResultItemRole(item);		      	
				if (!Role.isOutputResultRole(dataSelection, role)) {
					ret = true;
				}
			} catch (MetadataException e) {
				// an item whose role can't be resolved counts as hidden
				ret = true;
			}
			
			if (ret == true)
			{
				// optimization
				break;
			}
		}
	}
	return ret;
  }
  
  /**
   * Replacing the cache changes what every getEffective* method below returns, including the
   * checks used to choose the language.
   */
  public void setEffectiveObjectsCache(EffectiveObjectsCache effectiveObjectsCache) {
    _effectiveObjectsCache = effectiveObjectsCache;
  }
  
  public EffectiveObjectsCache getEffectiveObjectsCache() {
	  return _effectiveObjectsCache;
  }

  public List<DataItem> getEffectiveSortOrderPrecedence(BusinessQuery query) {
    return _effectiveObjectsCache.getEffectiveSortOrderPrecedence(query);
  }
  
  public List<DataSource> getEffectiveDataSources(BusinessQuery query) throws MetadataException {
    return _effectiveObjectsCache.getEffectiveDataSources(query);
  }
  
  public List<DataItem> getEffectiveResultItems(BusinessQuery query) {
    return _effectiveObjectsCache.getEffectiveResultItems(query);
  }
  
  public List<FilterItem> getEffectiveFilters(BusinessQuery query) {
    return _effectiveObjectsCache.getEffectiveFilters(query);
  }

  public List<Join> getEffectiveJoinPath(BusinessQuery query) throws MetadataException {
    return _effectiveObjectsCache.getEffectiveJoinPath(query);
  }

}
