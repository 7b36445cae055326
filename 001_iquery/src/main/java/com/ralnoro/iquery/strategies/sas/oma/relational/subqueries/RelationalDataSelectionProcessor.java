package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;
import com.ralnoro.iquery.util.DataSelectionOrganizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A class which performs pre-processing for a relational data selection.
 * 
 * It acts mainly as a container to transmit validation information during
 * generation of multiple data selection queries for no or post processing.
 */
public class RelationalDataSelectionProcessor extends DataSelectionProcessorAbstract {

	/** set containing which data selection (for subqueries) have been dropped */
	private final Collection _dropTablesList = new LinkedHashSet();

	/* ------------------------------------------------------------ */
	/* cache set for computation done after constructor */
	/* ------------------------------------------------------------ */

	private boolean _init = false;

	/**
	 * These flags are valid only once _init is true, after doInit or the flag constructor. The
	 * public hasXxx getters do not call doInit, so before that they answer false.
	 */
	private boolean _hasRankings;

	private boolean _hasFoTs;

	private boolean _hasSortsOnHiddenAggregates;

	private boolean _hasTotals;

	/**
	 * doInit never sets this flag. Only the flag constructor can make it true.
	 */
	private boolean _hasDetails;

	/**
	 * Constructs a new relational data selection processor with given data
	 * selection.
	 * 
	 * Computation that relies on the structure is delayed until needed
	 * ({@link #populateMultipleDataSelections(DataSelection)}).
	 * 
	 * @param dataSelection
	 */
	public RelationalDataSelectionProcessor(final DataSelection dataSelection) {
		super(dataSelection);
	}

	/**
	 * Constructs a new relational data selection processor with given data
	 * selection and processed data selection flags.
	 * 
	 * This constructor has been exposed to avoid re-processing of the data
	 * selection when allowed by the caller.
	 * 
	 * @param dataSelection
	 * @param hasRankings
	 * @param hasFoTs
	 * @param hasSortsOnHiddenAggregates
	 * @param hasTotals
	 * @param hasDetails
	 */
	public RelationalDataSelectionProcessor(DataSelection dataSelection, boolean hasRankings, boolean hasFoTs,
			boolean hasSortsOnHiddenAggregates, boolean hasTotals, boolean hasDetails) {
		// The caller vouches that the flags match the data selection. No check is made, and doInit
		// will not recompute them.
		super(dataSelection);

		_hasRankings = hasRankings;
		_hasFoTs = hasFoTs;
		_hasSortsOnHiddenAggregates = hasSortsOnHiddenAggregates;
		_hasTotals = hasTotals;
		_hasDetails = hasDetails;

		// re-use those value without looking at them again
		_init = true;
	}

	/**
	 * Perform certain computation that only should be done once.
	 * 
	 * The {@link #_init} field will be set to <code>true</code>
	 * once initialization has be done.
	 * 
	 * @throws GenerationException
	 */
	void doInit() throws GenerationException {
		// Runs the checks at most once per instance. A later change to the data selection is not
		// seen.
		if (!_init) {
			DataSelection selection = getDataSelection();

			_hasRankings = DataRetrievalUtil.isModelRanked(selection);
			_hasFoTs = FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(selection);
			_hasSortsOnHiddenAggregates = RelationalSortingStep.isModelSortedByHiddenAggregates(selection);
			_hasTotals = DataRetrievalUtil.isModelGrandTotal(selection);

			_init = true;
		}
	}

	public Collection populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException {
		doInit();
		
		// The extracted selection replaces the parameter for the rest of the method.
		dataSelection = extractCreateTableDataSelection(dataSelection);
		
		// populate dsrq subqueries ----------------------------------
		
		DataSelectionOrganizer.getInstance(getEffectiveObjectsCache());

		try
		{
			// Both subquery collections are replaced on every call; earlier results are discarded.
			this._dsrqSubqueries = DataSelectionOrganizer.getDSRQSubqueries(dataSelection);
			this._allSubqueries = DataSelectionOrganizer.getAllSubqueries(dataSelection);
		}
		catch (MetadataException e)
		{
			// A metadata failure here surfaces as a GenerationException with a localized message,
			// so callers handle a single exception type.
			throw new GenerationException(e, IQDataServicesResourceBundle
					.getStringResource("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt"));
		}

		// return list of subqueries
		return _dsrqSubqueries;
	}

	/**
	 * Returns whether a data selection is dropped.
	 * 
	 * @param ds
	 * @return <code>true</code> if has been dropped, <code>false</code>
	 *         otherwise.
	 */
	public boolean isDropped(DataSelection ds) {
		// Membership follows the data selections' equals and hashCode, since the set is hash
		// based.
		return _dropTablesList.contains(ds);
	}

	/**
	 * Records that the table of a data selection has been dropped.
	 * 
	 * @param ds
	 */
	public void tableHasBeenDropped(DataSelection ds) {
		_dropTablesList.add(ds);
	}

	/**
	 * Whether an item is needed for post processing.
	 * 
	 * @param dataSelection
	 * @param item
	 * @param role
	 * @return
	 * @throws GenerationException
	 */
	public boolean isNeededForPostProcess(DataSelection dataSelection, final DataItem item, final Role role)
			throws GenerationException {
		// The FoT check comes first. When the numerator item is itself needed in post processing,
		// this item is left out even if it is an output item, because the numerator is fetched
		// instead.
		doInit();

		// check for fot before output role; regular items can be FoT
		final boolean isFoTGrandTotal = FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(item);
		if (isFoTGrandTotal) {
			DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
			Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item);

			if (numeratorRole != null) {
				// Recursive call on the numerator. It ends only if the numerator is not itself a
				// grand total FoT whose own numerator leads back here.
				boolean useNumeratorItemInstead = isNeededForPostProcess(dataSelection, numeratorItem, numeratorRole);
				if (useNumeratorItemInstead) {
					return false;
				}
			}
		}
		
		// if item is a select item, it is a Output Result Role
		final boolean isOutputItem = Role.isOutputResultRole(dataSelection, role);
		if (isOutputItem) {
			return true;
		}

		// if this item is used by FoT, fetch it
		final boolean isUsedInFoTs = FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(_dataSelection, item);
		if (isUsedInFoTs) {
			return true;
		}

		// check if that item has a rankfilter
		boolean isRankItem = false;
		final List steps = item.getSteps();
		final Iterator it = steps.iterator();
		// Stops scanning at the first rank filter found.
		while (it.hasNext() && !isRankItem) {
			final StepInterface step = (StepInterface) it.next();
			if (step instanceof DataItemRankFilter) {
				isRankItem = true;
			}
		}

		// rank items are needed
		if (isRankItem) {
			return true;
		}

		// finally check Sort
		boolean isSortItem = false;

		// BACKGROUND and inactive roles are never kept for sort, even when they appear in the sort
		// list.
		final boolean isInactiveItem = (role == Role.BACKGROUND) || Role.isInactiveRole(_dataSelection, role);

		if (!isInactiveItem) {

			// a DISTINCT select must list the items it is ordered by
			if (isSortInPostProcess() || isDistinct(_dataSelection)) {
				final boolean isValidSortItem = RelationalSortingStep.isValidInSort(_dataSelection, item, isOutputItem,
						isInactiveItem);

				// check that it is in sort list
				final List sortItems = _dataSelection.getEffectiveSortOrderPrecedence();
				// The loop does not stop on a match. If the item appears more than once, the last
				// match sets the result, though every match gives the same value.
				for (int index = 0; index < sortItems.size(); index++) {
					final DataItem sortItem = (DataItem) sortItems.get(index);

					// if same
					if (item.equals(sortItem)) {
						isSortItem = isValidSortItem;
					}
				}
			}
		}

		return isSortItem;
	}

	/**
	 * Whether the sort should be done in post processing.
	 * 
	 * It is the case when there is any ranking, first or last n, grand total
	 * comparison or sort by hidden or keep hidden aggregates.
	 * 
	 * @return <code>true</code> if sort should be done in post processing,
	 *         <code>false</code> otherwise.
	 * @throws GenerationException
	 */
	public boolean isSortInPostProcess() throws GenerationException {
		doInit();

		// Grand totals alone do not move sorting to post processing.
		return _hasRankings || _hasFoTs || _hasSortsOnHiddenAggregates;
	}

	public boolean hasRankings() {
		return _hasRankings;
	}

	public boolean hasFoTs() {
		return _hasFoTs;
	}

	public boolean hasSortsOnHiddenAggregates() {
		return _hasSortsOnHiddenAggregates;
	}

	public boolean hasTotals() {
		return _hasTotals;
	}

	public boolean hasDetails() {
		return _hasDetails;
	}
}
