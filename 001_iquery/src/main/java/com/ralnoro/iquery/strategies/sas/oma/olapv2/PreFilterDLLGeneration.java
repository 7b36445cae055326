package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A helper class for the pre filter generation of DDL's. You set a model and the OLAP values,
 * then generate the filter definitions with generateFullFilterMDX or apply them to a session
 * with applyFilter. Applied filters are taken back with removeFilter. <BR>
 * <P>
 * This class is not thread safe. Create a new instance of this class for every thread. 
 */
public class PreFilterDLLGeneration 
{

	/**
	 * The leading and trailing spaces keep the keyword separate when it is joined with ADD or
	 * REMOVE.
	 */
	private static final String PREFILTER_PREFIX = " FILTERED_TOTAL "; //the prefilter reference and the prefix string for all filter commands
	private StringBuilder _filterAddClause = new StringBuilder();
	/**
	 * Each entry is the cube, the label and the quoted set definition. ADD and the prefix are
	 * added later.
	 */
	private List<String> _filterDDLMemberList = new ArrayList<String>(); //the filter definitions, one per filtered data item
	/**
	 * Each entry is the cube and label of one applied filter. removeFilter sends one REMOVE per
	 * entry.
	 */
	private List _filterRemoveList = new ArrayList(); //we will clear the filters one at time (per expression) this way we may limit the side effects of something bad in the filter
	private DataSelection _model; //need to utilize important generation information
	private OLAPValues _olapValues;
	private List _promptedDataItems = new ArrayList(); //this keeps track of prompted filters and added to by buildWrappedPromptMember
	private boolean _isFiltered = false;
	private String _root = null; //member level root of the last generated filter expression
    private static final Logger _logger = Logger.getLogger (PreFilterDLLGeneration.class);
    private static final Level ERROR_LEVEL = Level.ERROR;

	
	/**
	 * Sets the iquery data selection model. This should be called one time per generator instance. If you
	 * wish to use the filters on a different model use a different instance of this class.
	 * @param model  The model that you would like to generate the filter statement from.
	 */
	public void setModel(DataSelection model) 
	{
	    _model = model;
	}


	/**
	 * Generates the filters of the model and applies them to the server session.
     * 
     * @param iSession the current open session
     * @param dataSelection  The data model.
     * @throws GenerationException occurs on error (can't get object, can't obey a directive etc...)
	 */
	public void applyFilter(ISession iSession, BusinessModel dataSelection) throws GenerationException
	{
		//only data selections can be filtered
		if (dataSelection instanceof DataSelection)
		{
			_model = (DataSelection) dataSelection;
		}
		else
		{
			// Only a DataSelection can be filtered. Any other model is logged and rejected.
			if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(dataSelection.toString());
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("PreFilterDLLBadModel.txt"));
		}
		// The cube name is bracketed and padded with spaces, because the filter clause puts it
		// directly before the label.
		String cubeName = " [" + OLAPConnectionInfoUtil.getCubeName(_model) + "] ";
		//assume we do this each time we apply the filters
		generateFullFilterMDX(cubeName);
		
		// The value comes from the generation just run.
		if(isFiltered()) //if no filter items were found, this may be empty
		{
			if(iSession == null)
			{
				GenerationException exception  = new GenerationException(
				        IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadISession.txt"));
				throw exception;
			}

			// All commands are built before any is sent. A failure partway through leaves the
			// earlier commands applied on the session.
			List<String> commands = new ArrayList<String>();
			for (String text : _filterDDLMemberList)
				commands.add(generateFilterMDX(text));
			//only if we have a connection will we be able to stage the filter step.
			applyFilterToISession(iSession, commands);
		}
	}
	
	//returns the set definitions of the generated filters as readable text
	public String getFilterMDXText()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(IQDataServicesResourceBundle.getMessageFormatter("PreFilterDLLCommentRoot.fmt.txt",
		        new Object[] {_root})).append(MDXGenerationUtil.NEWLINE);
		List<String> texts = new ArrayList<String>();
		for(String text : _filterDDLMemberList)
		{
		    //take the text between the first two apostrophes
			String textParse = text.substring(text.indexOf("'") + 1);
			// This cuts at the next apostrophe. An apostrophe inside the generated MDX would
			// shorten the displayed text.
			textParse = textParse.substring(0,textParse.indexOf("'"));
			texts.add(MDXGenerationUtil.NEWLINE + textParse);
		}
		stringBuilder.append(texts).append(MDXGenerationUtil.NEWLINE);
		return stringBuilder.toString();
	}

	//this method will generate the Add statement for the 
    //filtered_total prefix
	private String generateFilterMDX (String text)
	{
		return PREFILTER_PREFIX + " ADD " + text;
	}
	
	//this will loop the list of statements and apply them.
	private void applyFilterToISession(ISession iSession, List<String> commands) throws GenerationException
	{
		for(String command : commands)
		{
			// This locks the shared session for each command separately, so other users of the
			// session can run between two filter commands.
			synchronized (iSession)
			{
				try
				{
					iSession.MDXCommand(command, CommandFlag.CommandFlagExecute);
					MDXGenerationUtil.applyDebugStatement("Added parent filter:" + command, this.getClass());
				} 
				catch (GenericError e)
				{
                    if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error (command + e.getLocalizedMessage(), e);
					throw new GenerationException(
					        IQDataServicesResourceBundle.getStringResource("PreFilterDLLGenerationAddFilter.txt"));
				}
			}
		}
	}

	/**
	 * For prompted filters. This will go to the server and get the actual items the user selected and
	 * build the member list from them.
	 * 
	 * @param memberNames the prompted member names
	 * @param expression the member filter expression
	 * @return the comma separated member list
	 */
	private String buildWrappedPromptMember(List memberNames, MemberFilterExpression expression) throws GenerationException
	{
		    List memberTrimStrings = new ArrayList();
		    OLAPDataSet olapDataSet = null; //must be like this so we may attempt to close it.
		    StringBuilder mdxExpression = new StringBuilder();
		try
		{
		    olapDataSet = MDXGenerationUtil.buildResultSet(memberNames, _model.getBusinessModel(), memberTrimStrings);
		    if(olapDataSet == null)
		    {
	            if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error (expression.toString());
	            throw new GenerationException(
	                    IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt"));
		    }
		    
            OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
		    // The tuple list must be fetched first. getFilterTupleAncestor and
		    // isFilterMemberNamesOrphaned below read state that this call sets.
		    Iterator iterator = olapServerUtil.getFilterTupleList(olapDataSet, memberTrimStrings, true).iterator();
			//throw an error if no tuples were found
		    if(!iterator.hasNext())
			{
	            if (_logger.isEnabledFor (ERROR_LEVEL)) 
	                _logger.error (olapDataSet.getQueryStatement());
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberFilterNoTuplesPrompts.txt"));
			}
		    Object whatToCompare = expression.getWhatToCompare();
		    if(whatToCompare == null)
		    {
	            if (_logger.isEnabledFor (ERROR_LEVEL)) 
			          _logger.error (olapDataSet.getQueryStatement());
						throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberFilterNoWhatToCompare.txt"));
		    }
	
  		    if(whatToCompare instanceof DataItem)
			{
				//remember the prompted data item and its member level root
			    String dataItemLabel = ((DataItem)whatToCompare).getLabel();
			    // Labels are added once per prompted filter. They are cleared at the start of each
			    // generation.
			    _promptedDataItems.add(dataItemLabel);
				_olapValues.setPromptMemberLevelRoot(dataItemLabel, olapServerUtil.getFilterTupleAncestor());
			}
			while (iterator.hasNext())
		    {
				Object objectMember = iterator.next();
		        MemberTuple tempmemberTuple = (MemberTuple)objectMember;        
				String valueString = tempmemberTuple.getName();
                MDXGenerationUtil.applyDebugStatement("Prompted tuple name: " + valueString,this.getClass());
                // The orphan fix text is added just before the member's own value, with no
                // separating comma.
                if(olapServerUtil.isFilterMemberNamesOrphaned() && expression.isOrphanMembersInFilterFixed())
                {
                    mdxExpression.append(MDXGenerationUtil.fixOrphanFilterMember(tempmemberTuple));
                }
				String valString = MDXGenerationUtil.applyFilterAttributes(valueString, tempmemberTuple);
				MDXGenerationUtil.applyDebugStatement("Actual value entered" + valString,this.getClass());
				mdxExpression.append(valString);
				// A comma goes only between members, never after the last one.
				if(iterator.hasNext())
				{
					mdxExpression.append(",");
				}
			}
	    
			return mdxExpression.toString();
		}
		catch (MetadataException ge)
		{
            if (_logger.isEnabledFor (ERROR_LEVEL)) 
                _logger.error(mdxExpression.toString() + ge.getLocalizedMessage(), ge);

			throw new GenerationException(ge.getLocalizedMessage());
		}
		catch (OLAPException ge)
		{
            if (_logger.isEnabledFor (ERROR_LEVEL)) 
                _logger.error(mdxExpression.toString() + ge.getLocalizedMessage(), ge);
			throw new GenerationException(ge.getLocalizedMessage());
		}
		finally
		{
			//cleanup the data set
            try
            {
                if(olapDataSet != null)
                {
                    olapDataSet.close();
                }
            }
            catch (OLAPException e)
            {
                if (_logger.isDebugEnabled())
                    _logger.debug("Error while closing the OlapDataSet, just continue: " + e.getLocalizedMessage());
            }
    
	    }
	}
	
	//this must support prompts 
	private String generateAllForTotals(ExpressionInterface filterExpression, String coreExpression)
	{
	    String returnValue = coreExpression;
		StringBuilder wrapperWithTotal = new StringBuilder();
		if( (filterExpression instanceof MemberFilterExpression  && !(filterExpression instanceof BusinessGroupMemberFilterExpression) )
		    || 
				filterExpression instanceof TimeFilterExpression || filterExpression instanceof TimeRangeFilterExpression)
		{
			// Parents are added before the all-total label is prepended, so the label stays
			// outside the AddParents call.
			boolean shouldAddParentsToFilter = getAllOnGrandChildMembers(filterExpression);
			if (shouldAddParentsToFilter)
			{
				StringBuilder wrapperAddParents = new StringBuilder();
				wrapperAddParents.append(MDXGenerationUtil.NEWLINE).append("{AddParents({").append(MDXGenerationUtil.NEWLINE)
				    .append(coreExpression).append("}, POST)}");
				coreExpression = wrapperAddParents.toString();
			}
			String allTotalLabel = _olapValues.getAllTotalLabelForDDL(filterExpression);
			//the label may be empty
			if(allTotalLabel == null)
			{
				wrapperWithTotal.append(coreExpression);
			}
			else if(allTotalLabel.length() == 0)
			{
				wrapperWithTotal.append(coreExpression);
			}
			else
			{
				// A non-empty all-total label is put in front of the set, so the total member
				// stays in the filtered set.
				wrapperWithTotal.append(allTotalLabel).append(", ").append(coreExpression);
			}
			returnValue = wrapperWithTotal.toString();
		    Object[] msgArgs = {"Total is applied and therefore, ALL is added to string: ",wrapperWithTotal.toString()};
		    ArrayMessageFormatter formatter = new ArrayMessageFormatter(2,msgArgs);
		    MDXGenerationUtil.applyDebugStatement(formatter.toString(),this.getClass());
		}
		return returnValue;
	}
	
	private String generateFilterExpression(ExpressionInterface filterExpression, String coreExpression)
        throws GenerationException
	{
		String logInfo = filterExpression.toString();
		String returnValue = coreExpression;
		boolean isNegated = false;
		DataItem whatToCompare = null;
		String root = null;
		if(( filterExpression instanceof MemberFilterExpression )
		    && !(filterExpression instanceof BusinessGroupMemberFilterExpression )
		    ||
				filterExpression instanceof TimeFilterExpression || filterExpression instanceof TimeRangeFilterExpression )
		{
			MDXGenerationUtil.applyDebugStatement(logInfo,this.getClass()); //if we want to log lets log once
			if(filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
			{
				MemberFilterExpression mfe = (MemberFilterExpression) filterExpression;
				root = mfe.getMemberLevelRoot(); 
				isNegated = mfe.isNegated();
				Object whatToCompareObject = mfe.getWhatToCompare();
				if (whatToCompareObject instanceof DataItem) 
				    whatToCompare = (DataItem) whatToCompareObject; // can be constant
			}
			else if (filterExpression instanceof TimeFilterExpression)
			{
				TimeFilterExpression tme = (TimeFilterExpression) filterExpression;
				isNegated = tme.isNegated();
				root = tme.getMemberLevelRoot();
				Object whatToCompareObject = tme.getWhatToCompare();
				if (whatToCompareObject instanceof DataItem) 
				    whatToCompare = (DataItem) whatToCompareObject; // can be constant
			}
			else if (filterExpression instanceof TimeRangeFilterExpression)
			{
				TimeRangeFilterExpression tre = (TimeRangeFilterExpression) filterExpression;
				isNegated = tre.isNegated();
				root = tre.getMemberLevelRoot();
				Object whatToCompareObject = tre.getWhatToCompare();
				if (whatToCompareObject instanceof DataItem) 
				    whatToCompare = (DataItem) whatToCompareObject;	// can be constant
			}

			//a negated filter is the complement of the core expression within the hierarchy
			if(isNegated && whatToCompare != null)
			{
				String dimName = (String) _olapValues.getOLAPValue(whatToCompare, OLAPItemType.HIERNAME);
				StringBuilder exceptClause = new StringBuilder(900);
				// A negated filter keeps every descendant of the hierarchy's default member except
				// the filtered set. The UNION takes in the core set itself.
				exceptClause.append ("EXCEPT({UNION(  {DESCENDANTS (  ").append(dimName).append(".DEFAULTMEMBER)},")
				    .append(" {").append(MDXGenerationUtil.NEWLINE).append(coreExpression).append("} )   }")
				    .append(MDXGenerationUtil.NEWLINE);
				coreExpression = exceptClause.toString();
			}
		}
		String filterExpressionString="";
		//ORDER IS OF THE CONCERN, MUST BE MEMBER FILTER, THEN THE TIME
		if(filterExpression instanceof MemberFilterExpression  && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
		{
			//need to determine if the expression should be wrapped in a promptset
			List promptList = ((MemberFilterExpression)filterExpression).getResources(Prompt.class,65535);
			if(promptList.size() > 0)
			{
				List prompts = new ArrayList();
				String memberFilterString = MemberFilter.getMDXExpression(_model, coreExpression, (MemberFilterExpression)filterExpression,prompts);
				// Only when the member filter left prompt values is the member list fetched from
				// the server. Otherwise the generated string is used.
				if(prompts.size() > 0)
				{
					
					filterExpressionString =  buildWrappedPromptMember(prompts,(MemberFilterExpression)filterExpression );
				}
				else
				{
					filterExpressionString =  memberFilterString;
				}
			}
			else
			{
				filterExpressionString =  MemberFilter.getMDXExpression(_model, coreExpression, (MemberFilterExpression)filterExpression);
			}
	        // An empty result from the totals wrapper keeps the plain member filter string.
	        String temp= generateAllForTotals(filterExpression,filterExpressionString);
			if(temp != null && temp.length() > 0)
			{
			    filterExpressionString= temp;
			}
			returnValue =  filterExpressionString;
		}
		//do not format this, since this will make it impossible for
		//a developer to see the differences in these assignment methods
		else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression)
		{
			MDXGenerationUtil.applyDebugStatement(logInfo,this.getClass());
			returnValue =  applyTimeDescendants(TimeFirstLastPeriodsFilter.getMDXExpression((TimeFilterFirstLastPeriodsExpression)filterExpression, _model), isNegated, whatToCompare, root);
		}
		else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression)
		{
			MDXGenerationUtil.applyDebugStatement(logInfo,this.getClass());
			returnValue =  applyTimeDescendants(TimeNParallelPeriodsFilter.getMDXExpression((TimeFilterNParallelPeriodsExpression)filterExpression, _model), isNegated, whatToCompare, root);
		}
		else if (filterExpression instanceof TimeFilterNPeriodsExpression)
		{
			MDXGenerationUtil.applyDebugStatement(logInfo,this.getClass());
			returnValue =  applyTimeDescendants(TimeNPeriodsFilter.getMDXExpression((TimeFilterNPeriodsExpression)filterExpression, _model), isNegated, whatToCompare, root);
		}
		else if (filterExpression instanceof TimeRangeFilterExpression)
		{
			MDXGenerationUtil.applyDebugStatement(logInfo,this.getClass());
			returnValue =  applyTimeDescendants(TimeRangeFilter.getMDXExpression((TimeRangeFilterExpression)filterExpression, _model), isNegated, whatToCompare, root);
		}
		else //could not find an expression that is supported.
		{
		    Object[] msgArgs = {IQDataServicesResourceBundle.getStringResource("PreFilterDLLGenerationBadFilter.txt")};
			if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(filterExpression.toString());
		    ArrayMessageFormatter formatter = new ArrayMessageFormatter(2,msgArgs);
			GenerationException exception = new GenerationException(formatter);
			throw exception;
		}
		
		// Quotes are repaired after all wrapping, because the result is placed inside apostrophes
		// in the filter clause.
		returnValue = MDXGenerationUtil.repairQuotes(returnValue);
		// The root is recorded only after the expression was built without an exception.
		// getFilterMDXText reports the root of the last filter generated.
		_root = root;
		return returnValue;
	}

	private String applyTimeDescendants(String mdxExpression, boolean isNegate, DataItem whatToCompare, String root)
	{
		String returnValue = mdxExpression;
		// Descendants are added only for non-negated filters that have a root and a data item.
		// Otherwise the time expression is returned as it is.
		if(root != null && whatToCompare != null && !isNegate)
		{
			StringBuilder wrapperDescendent = new StringBuilder();
			String uniqueName = (String) _olapValues.getOLAPValue(whatToCompare, OLAPItemType.UNIQUENAME); 
			// Everything before the last dot is kept. For example, "[Time].[Year]" gives "[Time]",
			// whose currentMember's descendants below the root are added.
			String dimensionName = uniqueName.substring(0, uniqueName.lastIndexOf("."));
			wrapperDescendent.append(MDXGenerationUtil.NEWLINE).append("UNION({").append(mdxExpression).append("},{")
			    .append("Descendants(").append(dimensionName).append(".currentMember,").append(root).append(",AFTER)})");
			returnValue = wrapperDescendent.toString();
		}
		return returnValue;
	}	

	
	/**
	 * Returns a list of dataItemLabels of filters that are currently using prompts.
	 * This is used to identify filters that utilize prompts.
	 * @return  The items on which the user may be prompted.
	 */
	public List getPromptList()
	{
		return _promptedDataItems;
	}
	
	/**
	 * This is the method that will generate the filter objects
	 * @param cubeName  Cube name of the cube which is being applied.
	 * @throws GenerationException
	 */
	public void generateFullFilterMDX(String cubeName) throws GenerationException
	{
		//for model filters
		Iterator iterator = _olapValues.getFilterListForDDL().iterator();
		List dataItemFilter = new ArrayList(); //we don't want to keep filter on the same dataitem
		_filterDDLMemberList.clear();
		_filterRemoveList.clear();
		_filterAddClause.delete(0, _filterAddClause.length());
		_promptedDataItems.clear();
		_isFiltered = false;
        //leave if empty
		if(!iterator.hasNext())
		{
            return;
		}
		while( iterator.hasNext())
		{ 
			FilterItem filter = (FilterItem)iterator.next();
			DataItem filterDataItem = null;
			try
			{
				filterDataItem = _olapValues.getDataItemForDDLFilter(filter.getID());
			}
			catch (InvalidIDException ge)
			{
                if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(ge.getLocalizedMessage(), ge);
				throw new GenerationException(ge.getLocalizedMessage());
			}
			
			// Only the first filter found for a data item is used. Later filters on the same item
			// are skipped, so each data item gets at most one FILTERED_TOTAL entry.
			if(!dataItemFilter.contains(filterDataItem))
			{
				//set the boolean regardless.
				_isFiltered = true; 
				// The label is read for each new data item. An empty label ends generation for the
				// whole list, but filters built earlier stay in the lists and _isFiltered is
				// already true.
				String preFilterLabel = _olapValues.getOLAPValue(filterDataItem, OLAPItemType.PREFILTERLABEL).toString();
				if(preFilterLabel == null)
				{
					return;
				}
				else if(preFilterLabel.length() == 0)
				{
					return;
				}
				String filterMDX = generateFilterExpression(filter.getExpression(),
						MDXGenerationUtil.buildMembersDefinition(filterDataItem, _olapValues, _model));
				StringBuilder filterClause = new StringBuilder();
				// This builds text such as "\n [Cube] label '{ mdx} '". getFilterMDXText relies on
				// the first two apostrophes enclosing the set definition, so the MDX must come
				// between them.
				filterClause.append(MDXGenerationUtil.NEWLINE).append(cubeName).append(preFilterLabel).append(" '").append("{ ").append(
				    filterMDX).append("} ").append("'");
				String text = filterClause.toString();
				_filterDDLMemberList.add(text);
				_filterAddClause.append(MDXGenerationUtil.NEWLINE).append("     ").append(generateFilterMDX(text)).
				    append(MDXGenerationUtil.NEWLINE);
				StringBuilder filterRemoveClause = new StringBuilder();
				filterRemoveClause.append(cubeName).append(preFilterLabel).append(MDXGenerationUtil.NEWLINE);
				_filterRemoveList.add(filterRemoveClause.toString());
				dataItemFilter.add(filterDataItem);
			}
		}
	}

	public OLAPValues getOLAPValues()
	{
		return _olapValues;
	}

	//returns the add statements of all generated filters.
	public String getPreFilterClause()
	{
		return _filterAddClause.toString();
	}

	//this will generate the remove statements, for those instances where we want
	//to not apply a filter.
	public void removeFilter(ISession iSession)
	throws GenerationException
	{
		//remove list
		_filterAddClause.delete(0, _filterAddClause.length());
		if(_filterRemoveList == null)
		{
			MDXGenerationUtil.applyDebugStatement("The parent filter remove list was empty. ",this.getClass());
			return;
		}
		Iterator removeIterator = _filterRemoveList.iterator();
		while (removeIterator.hasNext())
		{
			// The remove command names the cube and the filter label only, as built in
			// generateFullFilterMDX.
			String command = PREFILTER_PREFIX + " REMOVE " + removeIterator.next().toString();
			try
			{
				synchronized (iSession)
				{
					iSession.MDXCommand(command, CommandFlag.CommandFlagExecute);
				}
				MDXGenerationUtil.applyDebugStatement("Filter removed: "+command,this.getClass());
			}
			catch (GenericError ge)
			{
                if (_logger.isEnabledFor (ERROR_LEVEL)) 
                    _logger.error(command + ":" + ge.getLocalizedMessage(), ge);
				throw new GenerationException(ge.getLocalizedMessage());
			}
		}
		// The list is cleared only after every remove succeeds. After a failure, all entries stay,
		// including ones already removed on the server.
		_filterRemoveList.clear();
		if(_filterDDLMemberList != null)
		{
		    _filterDDLMemberList.clear();
		}
	}
	
	/**
	 * This will return true if the filtered data item is nested inside another item on its axis, the
	 * axis is totaled and the filter's member level root lies deeper than the second level of
	 * the hierarchy, so that the parents of the filtered members should be added.
	 * @param filterExpression The filter expression on which the parent add check will be executed.
	 * @return true if parents should be added to the filter, false if we do not have to handle this condition.
	 */
	private boolean getAllOnGrandChildMembers(ExpressionInterface filterExpression)
	{
		boolean dataItemOnTheInside = false;
		Role role = Role.ROW;
		boolean shouldAddParentsToFilter = false;
		
		if ((filterExpression instanceof MemberFilterExpression) && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
		{
			MemberFilterExpression memberFilter = (MemberFilterExpression) filterExpression;
			ExpressionInterface expression = memberFilter.getWhatToCompare();
			if (expression instanceof DataItem)
			{
				MDXGenerationUtil.applyDebugStatement("Edge case for parent filter where grandchildren "
				        + "with no direct parents were applied" + filterExpression.toString(), getClass());
				DataItem dataItem = (DataItem) expression;
				List results = _model.getResultItems();
				Iterator resultsI = results.iterator();
				DataItem whatToCompare = null;
				DataItem dataItemInResultList=null;
				//find the result item for the filtered data item, resolving data item references
				while(resultsI.hasNext())
				{
					DataItem dataIt =(DataItem) resultsI.next();
					dataItemInResultList = dataIt;
					
					// References can be chained, so this unwraps until the base item is reached
					// before comparing IDs.
					while(dataIt instanceof DataItemReference)
					{
						dataIt = ((DataItemReference) dataIt).getBaseDataItem();
					}
					try
					{
						//test if it is the same item, ignoring case
						String dataItID =  dataIt.getID();
						String dataItemID = dataItem.getID();
						// IDs are compared ignoring case.
						if(!dataItemID.equalsIgnoreCase(dataItID))
								continue;
						
						//got here (a match (Case Insensitive)
						whatToCompare = dataIt;
						break;
					} 
					catch (InvalidIDException e) 
					{
			            if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(e.getLocalizedMessage(), e);
						return false;
					}
				}
				if(whatToCompare == null)
				{
					return false;
				}
				
				//get the role of the dataItem.
				
				try 
				{
					// The role is looked up with the item as it appears in the result list, which
					// may be a reference, not the unwrapped base item.
					role = _model.getResultItemRole(dataItemInResultList);
					MDXGenerationUtil.applyDebugStatement("Role for edge case check of parent filters" + role,this.getClass());
					if(role == null)
					{
						return false;
					}
					//nothing on the background or hidden axis is handled here
					if(role.equals(Role.BACKGROUND) || role.equals(Role.HIDDEN))
					{
						return false;
					}
					List resultsOnRow = _model.getResultItems(role);
					Iterator resultsOnRowI = resultsOnRow.iterator();
					//iterate to find the match of dataItem (level of nesting match
					DataItem dataIt;  //used through out loop
					int locationOfDataItem = 0;
					while(resultsOnRowI.hasNext())
					{
						dataIt = (DataItem) resultsOnRowI.next();
						// The position is 1-based. If no ID matches, it ends up equal to the
						// number of items on the axis.
						locationOfDataItem++;
						if(dataIt.getID().equalsIgnoreCase(dataItemInResultList.getID()))
						{
							break;
						}
					}
					// Position 1 is the outermost item. Any later position means the item is
					// nested inside another item on this axis.
					if(locationOfDataItem > 1) //locations are 1 based
					{
						dataItemOnTheInside = true;
					}
				} 
				catch (MetadataException e) 
				{
	                if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(e.getLocalizedMessage(), e);
					return false;
				}
				
				
				//if the dataItem is on the inside, check the level of the filter root
				if(dataItemOnTheInside)
				{
					ExpressionInterface expressionOfDataItem = whatToCompare.getExpression();
					if(expressionOfDataItem instanceof Hierarchy)
					{
						
						//if not subTotal or AllTotal then return the false statement
						String total = _model.getTotalType(role);
						// Parents are added only when the axis shows subtotals or all totals.
						if( !(total.equalsIgnoreCase("SUBTOTAL") || total.equalsIgnoreCase("ALLTOTAL")))
						{
							return shouldAddParentsToFilter;
						}
						//get the level name of the member level root
						String memberRoot = memberFilter.getMemberLevelRoot();
						// For a root such as "[Geo].[Geo].[City]", this gives "City" after the
						// brackets are replaced and the result is trimmed.
						int location = memberRoot.lastIndexOf(".") + 1;
						String levelName = memberRoot.substring(location);
						levelName = levelName.replace('[', ' ');
						levelName = levelName.replace(']', ' ');
						levelName = levelName.trim();
						Hierarchy  hierarchy = ((Hierarchy)expressionOfDataItem);
						try
						{
							List levels = hierarchy.getLevels(true);
							int levelCount=0;
							Iterator iterator
					        = levels.iterator();
							while(iterator.hasNext())
							{
								Object objectMember = iterator.next();
								// Entries that are not Level objects are not counted.
								if(!(objectMember instanceof com.ralnoro.iquery.metadata.physical.Level))
								{
									continue;
								}
								com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) objectMember;
								String levelObjectName = level.getLevelName();
								if(levelObjectName.equalsIgnoreCase(levelName))
								{
									break;
								}
								// This counts the levels before the matching one. If no level
								// matches, it counts every level.
								levelCount++;
							}
							// Counting starts at 0, so 2 or more means the root is at the third
							// level or deeper.
							if(levelCount > 1) //again levels start at position 0
							{
								shouldAddParentsToFilter = true;
							}
							return shouldAddParentsToFilter;
						} 
						catch (MetadataException e) 
						{
				            if (_logger.isEnabledFor (ERROR_LEVEL)) _logger.error(e.getLocalizedMessage(), e);
							return false;
						}
						
					}  
				} 
				else
				{
					return shouldAddParentsToFilter;
				}
			}
		}
		return shouldAddParentsToFilter;
	}
	
	/**
	 * Sets the current olap values instance for this class.
	 * @param olapValues  sets the internal cache of selection/columnLabel values.
	 */
	public void setOLAPValues(OLAPValues olapValues)
	{
		_olapValues = olapValues;
	}
	
	/**
	 * Returns true if the last filter generation found a filter to apply.
	 * @return true if a filter was generated.
	 */
	public boolean isFiltered()
	{
		return _isFiltered;
	}
}
