/*
 * Turns tuple-filter steps into MDX set text and subtracts them from a query set.
 * createSingleBusinessQueryFilterTupleExpression maps each member qualifier's data item ID to its
 * member expression text. It maps the measure qualifier's ID to the label of the MDXVariable
 * already stored for it in OLAPValues. It then walks the role's result items in order and nests
 * the matching sets in CROSSJOINs. mergeEachTupleExceptExpression takes strings produced that way,
 * nests them in UNIONs and removes them from the current expression with EXCEPT. The measure's MDX
 * variable must therefore be registered before the first method runs.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BusinessQueryFilterTuple {

	private static final Logger _logger = Logger.getLogger(BusinessQueryFilterTuple.class);

	/**
	 * 
	 * @param model
	 * @param role
	 * @param step 
	 * @param olapValues 
	 * @return
	 */
	public static  String createSingleBusinessQueryFilterTupleExpression(	
			DataSelection model,
			Role role,
			BusinessQueryTupleFilter step,
			OLAPValues olapValues)
	throws GenerationException
	{

		List memberQualifiers = step.getMemberQualifiers();
		DataItem measure	  = step.getMeasuresQualifier();

		// If both empty, something went wrong
		if(memberQualifiers.isEmpty() && measure == null){
			MDXGenerationUtil.applyDebugStatement("There is nothing inside this BusinessQueryTupleFilter",BusinessQueryFilterTuple.class);
			// Returns null instead of throwing when the step has neither members nor a measure, so
			// callers must handle a null result.
			return null;
		}

		StringBuilder temporaryQueryString = new StringBuilder();

		TupleFilterMemberQualifier dl = null;

		Iterator it = null;
		Iterator itMem	 = memberQualifiers.iterator();

		// The Map contains the DataItem ID and the levels to sync
		Map tupleSyncResults =new HashMap();

		// Add members into results
		while(itMem.hasNext())
		{
			// Null qualifiers are skipped, but a qualifier without a data item aborts generation.
			// Entries are keyed by item ID, so a second qualifier on the same item replaces the
			// first, and the crossjoin count below follows distinct IDs.
			dl = (TupleFilterMemberQualifier) itMem.next();
			if(dl != null) {
				DataItem item = dl.getMemberItem();

				if(item == null) {
					throw new GenerationException(IQDataServicesResourceBundle.getStringResource("BusinessQueryFilterTupleNoDataItem.txt"));
				}

				try {
					tupleSyncResults.put(dl.getMemberItem().getID(),dl.getMemberExpression().getText());
				} catch (InvalidIDException e) {
					if (_logger.isEnabledFor(Level.ERROR)) {
						_logger.error(dl.toString());
					}
					throw new GenerationException(e, e.getLocalizedMessage());
				} catch (MetadataException e) {			
					if (_logger.isEnabledFor(Level.ERROR)) {
						_logger.error(dl.toString());
					}
					throw new GenerationException(e, e.getLocalizedMessage());
				}
			}
		}

		// Add measure into the result
		if(measure!=null){

			// The measure is referenced by the label of its previously created MDX variable rather
			// than by its own expression. If no variable exists, generation stops here.
			Object objectMDX = olapValues.getOLAPValue(measure, OLAPItemType.MDXVARIABLE);
			MDXVariable mdxVariable = null;

			if(objectMDX == null){
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(measure.getIdentityString());
				}
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("BusinessQueryFilterTupleNoMDXCreated.txt"));
			} else {
				mdxVariable = (MDXVariable)objectMDX;
				try {
					tupleSyncResults.put(measure.getID(),mdxVariable.getLabel());
				} catch (InvalidIDException e) {
					if (_logger.isEnabledFor(Level.ERROR)) {
						_logger.error(measure.getIdentityString());
					}
					throw new GenerationException(e, e.getLocalizedMessage());
				}
			}
		}

		// numberOfCrossjoin starts at the number of map entries and drops once per emitted set.
		// crossjoinParen counts the opened "CROSSJOIN( " calls that still need closing.
		int numberOfCrossjoin = tupleSyncResults.values().size();
		int crossjoinParen = 0;

		temporaryQueryString.append("     ").append("     ").append(MDXGenerationUtil.NEWLINE).append("{");

		// Reading the list of display items
		try {

			// The order of the role's result items fixes the operand order in the crossjoin. A map
			// entry whose ID is not among these items is never emitted.
			it = model.getResultItems(role).iterator();
			while(it.hasNext())
			{
				DataItem data = (DataItem)it.next();

				String levels = null;

				boolean isMeasure = false;
				if(measure != null && measure.getID().equals(data.getID())) isMeasure=true;

				boolean parents= false;

				//Check if the dataItem has steps
				List steps = data.getSteps();
				// An item with steps contributes DESCENDANTS of its member rather than the member
				// alone. The measure test is checked first, so a measure never gets DESCENDANTS.
				if (steps.size() > 0) {
					parents = true;
				}
				
				levels = (String)tupleSyncResults.get(data.getID());

				if(levels != null){
					// If more than one crossjoin needed...
					if(numberOfCrossjoin > 1)
					{
						temporaryQueryString. 	append(MDXGenerationUtil.NEWLINE).
												append("     ").
												append("CROSSJOIN( ");
					}
					// Create the string
					if(isMeasure) {
						temporaryQueryString.append("{").append(levels).append("}");
					} else if(parents) {
						// if the current item refers to a member (not a measure) AND that item has steps,
						// include its descendants into the Tuple query
						temporaryQueryString.append("{DESCENDANTS(").append(levels).append(")}"); 
					} else {
						temporaryQueryString.append("{").append(levels).append("}");
					}

					// Trace with entries a, b, m: a gives "CROSSJOIN( {a}, " (3 to 2, paren 1) and
					// b gives "CROSSJOIN( {b}, " (2 to 1, paren 2). m gives "{m}" (1 to 0). The
					// loop after the walk then adds two " )".
					if(--numberOfCrossjoin>0){ 
						++crossjoinParen;				
						temporaryQueryString.append(", ");						
					}
				}
			}
		} catch (MetadataException e) {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(model.getIdentityString());
			}
			throw new GenerationException(e, e.getLocalizedMessage());
		}

		// If more than one crossjoin, need parenthesis for each...
		for(int i=0; i<crossjoinParen; ++i)
			temporaryQueryString.append(" )").append(MDXGenerationUtil.NEWLINE);

		// Closes the outer set brace opened before the walk, after all pending CROSSJOIN
		// parentheses.
		temporaryQueryString.append("     ").append("     ").append("     ").append("}");

		MDXGenerationUtil.applyDebugStatement("Filter Tuple: "+temporaryQueryString.toString(),BusinessQueryFilterTuple.class);

		return temporaryQueryString.toString();
	}
	
	/**
	 * Example with two tuples t1 and t2 and no measures gives "EXCEPT({cur}, {UNION(t1, t2 )} )",
	 * plus newlines.
	 */
	public static String mergeEachTupleExceptExpression(String currentExpression,
			List listOfBQTupleExpression, String measures, boolean areMeasuresOnTop)
			throws GenerationException {

		int numberOfUnions = listOfBQTupleExpression.size();
		int unionParen = 0;

		// With no tuple expressions there is nothing to remove, and the current expression is
		// returned unchanged.
		if (numberOfUnions == 0) {
			return currentExpression;
		}

		StringBuilder returnBuffer = new StringBuilder();
		StringBuilder	clause = new StringBuilder();

		// With measures, the first EXCEPT argument is the current expression crossjoined with the
		// measures set. Otherwise it is the current expression alone.
		if (measures != null) {
			clause.append(MDXGenerationUtil.NEWLINE).append("     ").append(
					"CROSSJOIN").append("( ");
			// When measures are not on top, they become the first crossjoin operand; otherwise
			// they come second.
			if (!areMeasuresOnTop) {
				clause.append(measures).append(", ").append(
						MDXGenerationUtil.NEWLINE).append(currentExpression)
						.append(" )");
			} else {
				clause.append(currentExpression).append(",").append(
						MDXGenerationUtil.NEWLINE).append(measures).append(
						" )");
			}
		} else {
			clause.append(currentExpression);
		}

		Iterator it = listOfBQTupleExpression.iterator();

		returnBuffer.append("EXCEPT({").append(clause).append("}, ").
		append(MDXGenerationUtil.NEWLINE).append(" {");

		// For each member of the current expression
		while(it.hasNext())
		{	
			String singleExpression = (String)it.next();
			// if more than one member to union
			if(numberOfUnions > 1) {
				returnBuffer.append(MDXGenerationUtil.NEWLINE).append("UNION(");
			}

			returnBuffer.append(singleExpression).append(MDXGenerationUtil.NEWLINE);

			// As with the crossjoins above, each expression except the last opens a "UNION(" and
			// is followed by ", ". The loop below closes them, giving right-nested UNION(t1,
			// UNION(t2, t3 ) ).
			if(--numberOfUnions >0){ 
				++unionParen;
				returnBuffer.append(", ");						
			}
		}

		// If more than one member to union, need parenthesis for each...
		for(int i=0; i < unionParen; ++i)
			returnBuffer.append(" )").append(MDXGenerationUtil.NEWLINE);

		returnBuffer.append("}  ").append("     ").append(")");

		return returnBuffer.toString();
	}
}
