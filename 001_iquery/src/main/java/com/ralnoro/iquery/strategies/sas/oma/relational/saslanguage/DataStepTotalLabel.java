package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the grand total label ("Total" or the label the query asks for) into the first
 * character category column of the totals row, which is the first row when totals are on top and
 * the last row otherwise.
 */
public class DataStepTotalLabel extends AbstractSASStatement
{
    /**
     * {test} picks the totals row: _n_ = 1 is the first row read, while _last_ comes from
     * end=_last_ and is true only on the last row.
     */
    private static final String TEMPLATE =
        "\nDATA {output};\n   set {input} end=_last_;\n   if {test} then {variable} = {label};\nrun;\n";

    private final String _outputTableName;
    private final boolean _totalsAtTop;

    /**
     * Creates the labelling step of a table.
     *
     * @param dataSelection the data selection.
     * @param inputTableName the table labelled.
     * @param outputTableName the table written; null to write the input table again.
     * @param totalsAtTop whether the totals row is the first row.
     * @throws GenerationException if the data selection is missing.
     */
    public DataStepTotalLabel(DataSelection dataSelection, String inputTableName, String outputTableName,
        boolean totalsAtTop) throws GenerationException
    {
        super(dataSelection, inputTableName);
        // A null output name makes the step read and rewrite the same table.
        _outputTableName = (outputTableName == null) ? inputTableName : outputTableName;
        _totalsAtTop = totalsAtTop;
    }

    /**
     * Gets the item that holds the total label: the first output category of character type.
     *
     * @param dataSelection the data selection.
     * @return the item, or null when no column can hold the label.
     */
    public static DataItem getTotalLabelItem(DataSelection dataSelection)
    {
        // Only the first match in selection order gets the label, so reordering the selected items
        // moves it to another column.
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            if (item != null && item.getUsage() == DataItemActionType.USAGE_CATEGORY
                && item.getExpressionType() == 3
                && Role.isOutputResultRole(dataSelection, selectedItem.getRole()))
            {
                return item;
            }
        }
        return null;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        DataItem labelItem = getTotalLabelItem(_dataSelection);
        String label = _dataSelection.getTotalLabel(Role.COLUMN, "GRANDTOTAL");
        // With no column or no label, no DATA step is written. A distinct output table is then not
        // created by this step either.
        if (labelItem == null || label == null || label.length() == 0)
        {
            return;
        }
        Map<String, String> values = new HashMap<String, String>();
        values.put("output", _outputTableName);
        values.put("input", _baseTableName);
        values.put("test", _totalsAtTop ? "_n_ = 1" : "_last_");
        values.put("variable", getDataSelectionProcessor().generateDataStepVar(labelItem.getResultSetID()));
        // The label is written as a quoted literal, so quotes inside it cannot break the generated
        // statement.
        values.put("label", GenerationUtil.generateQuotedLiteral(label));
        _stringBuff.append(TemplateFormatter.format(TEMPLATE, values));
    }
}
