package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The rank step of a summary query: on the ranked axis, only the top or bottom n of its tuples (a
 * rank on the rows or columns) or of the members of a category (a rank on a category) are kept,
 * in the order of the rank's measure. PROC RANK ranks the rows of the summary table at the level
 * of the ranked tuples or members: the categories of the other axis totalled, or at the tuple
 * that the rank qualifiers name; a category's members with every other category totalled. A PROC SQL step then copies the axis tuple table without the tuples that are
 * not kept, and the copy takes the place of the axis tuple table, so that neither those tuples
 * nor their cells reach the result. The tuples of totals over the ranked categories stay.
 * <p>
 * A count rank keeps the tuples that fewer than n kept tuples come before; a percent rank those
 * whose tuples before them make up less than n percent of the measure's total; a sum rank those
 * whose tuples before them add up to less than n. Without ties, tuples of equal measure come in
 * the order of their category values; with ties, none of them comes before another.
 */
public class RankStep
{
	private static final Logger _logger = Logger.getLogger(RankStep.class);

	/** The variable PROC RANK writes the ranks to; a tuple without a measure value has none. */
	private static final String RANK_VARIABLE = "_rank_";

	/** The words of the rank types, by DataItemRankFilter's COUNT, PERCENT and SUM. */
	private static final String[] RANK_TYPES = { "count", "percent", "sum" };

	private RankStep()
	{
	}

	/**
	 * Adds the rank of the axis that the query ranks, if it ranks one.
	 *
	 * @param code the list of components.
	 * @param dsProcessor the processor.
	 * @param summaryTable the summary table, whose rows are ranked.
	 * @param tempTableStem the stem of the temporary tables.
	 * @param tupleTableNames the tuple tables, by axis index; the ranked axis's entry becomes the
	 *            table of its kept tuples.
	 * @throws GenerationException if the rank cannot be generated.
	 */
	public static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor,
		String summaryTable, String tempTableStem, String[] tupleTableNames) throws GenerationException
	{
		DataSelection dataSelection = dsProcessor.getDataSelection();
		ROLAPFilterAndRankExaminer examiner = new ROLAPFilterAndRankExaminer(dataSelection);
		// the axis index of the columns is 0, that of the rows 1
		Role[] axisRoles = { Role.COLUMN, Role.ROW };
		// Each ranked axis gets a fresh ROLAPBuilderInformation.
		for (int axisIndex = 0; axisIndex < axisRoles.length; axisIndex++)
		{
			// an axis without categories has no tuple table to cut
			if (tupleTableNames[axisIndex] != null && examiner.hasRank(axisRoles[axisIndex]))
			{
				try
				{
					addRank(code, dsProcessor, examiner, new ROLAPBuilderInformation(dataSelection),
						axisRoles[axisIndex], summaryTable, tempTableStem, tupleTableNames, axisIndex);
				}
				catch (MetadataException e)
				{
					throw new GenerationException(e, null);
				}
			}
		}
	}

	/**
	 * Adds the PROC RANK of the summary rows of the ranked level and the PROC SQL step that cuts
	 * the axis tuple table to the kept tuples.
	 */
	private static void addRank(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor,
		ROLAPFilterAndRankExaminer examiner, ROLAPBuilderInformation rolapInfo, Role axisRole, String summaryTable,
		String tempTableStem, String[] tupleTableNames, int axisIndex) throws GenerationException, MetadataException
	{
		List<DataItem> keys; // the categories that a ranked tuple or member is known by
		int type; // the _TYPE_ of the ranked rows of the summary
		List<DataItem> whereTupleCats = new ArrayList<DataItem>();
		List<String> whereTupleValues = new ArrayList<String>();
		int rankType;
		int value;
		boolean includeTies;
		if (examiner.hasSubTotalRank(axisRole))
		{
			DataItemRankFilter rank = examiner.getSubtotalRankFilter();
			// A ranked member is known by its one category alone, so all tuples holding that
			// member are kept or dropped together.
			keys = Collections.singletonList(examiner.getSubtotalRankCategory(axisRole));
			// This is also the key mask computed below, so a subtotal rank ranks exactly the rows
			// that carry its category and total the rest.
			type = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(keys, rolapInfo);
			rankType = rank.getRankType();
			value = rank.getValue();
			includeTies = rank.isIncludeTies();
		}
		else
		{
			BusinessQueryRankFilter rank = examiner.getRowColumnRankFilter();
			AxisTupleCriteria criteria = new AxisTupleCriteria(rolapInfo, rank.getRankQualifiers());
			keys = rolapInfo.getCategoriesOnAxis(axisRole);
			type = criteria.makeRowColumnType();
			ROLAPStepGenerationUtil.getTupleCriteria(criteria.getCategoriesWithNonTotalValueCriteria(),
				criteria.getNonTotalCriteriaValues(), whereTupleCats, whereTupleValues);
			// The rank type words compare case-insensitively; any word other than percent or sum
			// ranks by count.
			rankType = BusinessQueryRankFilter.PERCENT.equalsIgnoreCase(rank.getRankType()) ? DataItemRankFilter.PERCENT
				: BusinessQueryRankFilter.SUM.equalsIgnoreCase(rank.getRankType()) ? DataItemRankFilter.SUM
				: DataItemRankFilter.COUNT;
			value = rank.getValue();
			includeTies = rank.isIncludeTies();
		}
		DataItem measure = examiner.getMeasureInRank();
		boolean descending = examiner.isSortDescending();
		// Both axes use the same rank table name; it is dropped below before the next axis is
		// ranked.
		String rankTable = tempTableStem + "RANK";
		String rankedTupleTable = tempTableStem + "AXIS" + axisIndex + "Ranked";
		if (_logger.isDebugEnabled())
		{
			_logger.debug("axis " + axisIndex + " keeps the " + (descending ? "top " : "bottom ") + value + " ("
				+ RANK_TYPES[rankType] + ") of its rows of _TYPE_ " + type + " by " + measure.getResultSetID());
		}

		StringBuffer procRank = new StringBuffer();
		procRank.append("\n/**** Rank axis ").append(axisIndex).append(" tuples: keep the ")
			.append(descending ? "top " : "bottom ").append(value).append(" (").append(RANK_TYPES[rankType])
			.append(") by ").append(measure.getResultSetID().replace("*/", "* /")).append(" ****/\n");
		procRank.append("proc rank data=").append(summaryTable).append(" out=").append(rankTable)
			.append(descending ? " descending" : "").append(" ties=low;\n");
		procRank.append("\twhere _type_=").append(type);
		ROLAPStepGenerationUtil.appendProcRankTupleFilters(procRank, dsProcessor, whereTupleCats, whereTupleValues);
		procRank.append(";\n\tvar ").append(dsProcessor.generateDataStepVar(measure.getResultSetID())).append(";\n");
		procRank.append("\tranks ").append(RANK_VARIABLE).append(";\nrun;\n");
		SQLStatementFactory.addText(code, procRank);

		int keyMask = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(keys, rolapInfo);
		List<String> keyColumns = new ArrayList<String>();
		StringBuffer select = new StringBuffer("select a.* from ").append(tupleTableNames[axisIndex]).append(" as a");
		// A tuple whose _TYPE_ lacks any key bit totals over a ranked category; it stays without
		// being ranked.
		select.append("\n\twhere band(a._TYPE_, ").append(keyMask).append(") ne ").append(keyMask);
		select.append("\n\t   or exists (select * from ").append(rankTable).append(" as r where r.").append(RANK_VARIABLE)
			.append(" >= 1");
		for (DataItem key : keys)
		{
			String column = dsProcessor.generateColumnIdentifier(key.getResultSetID());
			keyColumns.add(column);
			select.append(" and r.").append(column).append(" = a.").append(column);
		}
		// what comes before the ranked tuple r: the tuples t of a lower rank and, without ties,
		// those of the same rank and lower category values
		String measureColumn = dsProcessor.generateColumnIdentifier(measure.getResultSetID());
		// coalesce makes an empty set of earlier tuples sum to 0 rather than missing.
		select.append("\n\t\tand (select ")
			.append(rankType == DataItemRankFilter.COUNT ? "count(*)" : "coalesce(sum(t." + measureColumn + "), 0)")
			.append(" from ").append(rankTable).append(" as t where t.").append(RANK_VARIABLE).append(" >= 1 and (t.")
			.append(RANK_VARIABLE).append(" < r.").append(RANK_VARIABLE);
		// Without ties, rows of the same rank are ordered by their key values: with keys k1 and
		// k2, t comes before r when t.k1 < r.k1, or when t.k1 = r.k1 and t.k2 < r.k2. AND binds
		// tighter than OR, which gives this nesting.
		if (!includeTies)
		{
			select.append("\n\t\t\tor t.").append(RANK_VARIABLE).append(" = r.").append(RANK_VARIABLE);
			for (int i = 0; i < keyColumns.size(); i++)
			{
				if (i > 0)
				{
					select.append(" or t.").append(keyColumns.get(i - 1)).append(" = r.").append(keyColumns.get(i - 1));
				}
				select.append(" and (t.").append(keyColumns.get(i)).append(" < r.").append(keyColumns.get(i));
			}
			for (int i = 0; i < keyColumns.size(); i++)
			{
				select.append(')');
			}
		}
		// For a count rank with n = 3 and ranks 1, 2, 2, 4, with ties the counts before are 0, 1,
		// 1, 3, so the first three are kept. For ranks 1, 2, 2, 2 they are 0, 1, 1, 1, so all four
		// are kept.
		select.append(")) < ").append(value);
		if (rankType == DataItemRankFilter.PERCENT)
		{
			// For a percent rank of 50 with a measure total of 200, a tuple is kept while the
			// tuples before it sum to less than 100.
			select.append(" * (select sum(").append(measureColumn).append(") from ").append(rankTable).append(") / 100");
		}
		select.append(")");

		SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
		SQLStatementFactory.addStartSqlStatement(code, dsProcessor);
		// The create must come before the drops below, since its select reads both the rank table
		// and the old tuple table.
		SQLStatementFactory.addCreateTableAs(code, dsProcessor, rankedTupleTable);
		SQLStatementFactory.addText(code, select);
		SQLStatementFactory.addEndSqlStatement(code, dsProcessor);
		SQLStatementFactory.addDropTableByName(code, dsProcessor, rankTable);
		SQLStatementFactory.addDropTableByName(code, dsProcessor, tupleTableNames[axisIndex]);
		SQLStatementFactory.addEndProcSql(code, dsProcessor);
		// Later steps read the kept tuples through the caller's array.
		tupleTableNames[axisIndex] = rankedTupleTable;
	}
}
