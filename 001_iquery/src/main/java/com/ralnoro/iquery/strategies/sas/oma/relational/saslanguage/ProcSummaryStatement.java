package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Computes the grand totals of a post processing table: one row summarizing every output item
 * that is summarized by default, written to a table named after the input table with "_sum".
 */
public class ProcSummaryStatement extends AbstractSASStatement
{
    private final String _outputTableName;

    /**
     * Creates the grand total step of a table.
     *
     * @param dataSelection the data selection.
     * @param inputTableName the table summarized.
     * @throws GenerationException if the data selection is missing.
     */
    public ProcSummaryStatement(DataSelection dataSelection, String inputTableName) throws GenerationException
    {
        super(dataSelection, inputTableName);
        // Example: "work.pp" gives "work.pp_sum", so the totals table stays in the input table's
        // library.
        _outputTableName = inputTableName + "_sum";
    }

    /**
     * Gets the table holding the grand totals.
     *
     * @return the output table name.
     */
    public String getOutputTableName()
    {
        return _outputTableName;
    }

    /**
     * Gets the output items summarized by default.
     *
     * @return the measures.
     * @throws GenerationException if the items cannot be examined.
     */
    protected List<DataItem> getSummarizedItems() throws GenerationException
    {
        List<DataItem> measures = new ArrayList<DataItem>();
        for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            if (item != null && Role.isOutputResultRole(_dataSelection, selectedItem.getRole())
                && DataRetrievalUtil.isSummarizableItem(item) && !measures.contains(item))
            {
                measures.add(item);
            }
        }
        return measures;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        // Group values are summed only when the model is not detailed.
        boolean sumGroupValues = !DataRetrievalUtil.isModelDetailed(_dataSelection);
        AbstractSASStatement summary = new ExpandedProcSummaryStatement(_dataSelection, _baseTableName,
            true, false, null, getSummarizedItems(), 0, _outputTableName, true, true, true,
            !IQSystemProperties.isSasSubmitAsync(), sumGroupValues);
        // The nested statement shares this step's processor, factory and join generator, so it
        // writes names and joins the same way.
        summary.setDataSelectionProcessor(getDataSelectionProcessor());
        summary.setSQLFactory(getSQLFactory());
        summary.setJoinGenerator(getJoinGenerator());
        summary.prepareSQL();
        _stringBuff.append(summary.writeSQL());
    }
}
