package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CodeStringAdapterComponent;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CommentStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class generates the data step code for the algorithms that
 * group/unique for distinct processing.
 *
 */
public final class DistinctDataStep
{
    /**
     * Maximum line length for written out identifiers.
     */
    private static final int MAX_SIZE = 79;

    /**
     * Compared by reference (==) against the object returned from getUniqueByType, so only this
     * constant instance selects row uniqueness and an equal string built elsewhere would not.
     */
    private static final Object UNIQUE_BY_ROW = "Unique By Rows";

    /**
     * Also compared by reference; null from getUniqueByType means no distinct data step is
     * written.
     */
    private static final Object UNIQUE_BY_GROUP = "Unique By Groups";

    private static final Logger _logger = Logger.getLogger(DistinctDataStep.class);

    /**
     * Determines if the distinct data step will be needed for this query.
     *
     * @param dataSelection the data selection to check
     * @param isChildQuery if the data selection is a sub-query or not
     *
     * @return
     *   true if the distinct data step will be written; false
     *   otherwise.
     */
    public static boolean isNeeded(DataSelection dataSelection, boolean isChildQuery)
    {
        boolean isNeeded = false;
        boolean isDistinctQuery = dataSelection.getQueryProperty(
                BusinessQueryProperty.RETURN_DISTINCT_VALUES);

        try
        {
            // Passes a null comment and disables verbose output, so only the decision is computed
            // and nothing is appended to any comment.
            Object uniqueByType = getUniqueByType(dataSelection, isDistinctQuery, null, false, isChildQuery);

            isNeeded = (uniqueByType != null);
        }
        catch (GenerationException e)
        {
            // A failure to evaluate is logged and treated as not needed, so this check never
            // throws and callers fall back to no data step.
            _logger.error("Error evaluating query for distinct data step usage.", e);
        }

        return isNeeded;
    }

    /**
     * Generates the Data step algorithm if needed.
     *
     * @param compositeList the list of text statements to add to in order
     * @param dsProcessor the sas data selection processor
     * @param dataSelection the data selection to generate for
     * @param isChildQuery if the data selection is a sub-query or not
     * @param inputTableName the data step input name
     * @param outputTableName the table or view output name
     * @param alreadyInProcSql true if already in proc sql
     *
     * @return
     *   true if now inside proc sql; false otherwise.
     */
    public static boolean addCode(List compositeList,
            DataSelectionProcessorAbstract dsProcessor,
            DataSelection dataSelection,
            boolean isChildQuery,
            String inputTableName,
            String outputTableName,
            boolean alreadyInProcSql) throws GenerationException
    {
        boolean inProcSql = alreadyInProcSql;

        boolean isVerboseProc = IQSystemProperties.isVerboseProcCommentsEnabled(DistinctDataStep.class);

        CommentStatement introComment = null;

        // determine if this query is of type 'Return Distinct Values'
        boolean isDistinctQuery = dataSelection.getQueryProperty(
                BusinessQueryProperty.RETURN_DISTINCT_VALUES);

        // The intro comment exists only when verbose proc comments are enabled; in every other
        // case it stays null.
        if (isVerboseProc)
        {
            introComment = new CommentStatement("DistinctDataStep");
            introComment.append(" * Data Selection: " + dataSelection.getID() +
                    " (" + (isChildQuery ? "child" : "main") +
                    " query), ReturnsDistinctValues=" + isDistinctQuery);
        }

        Object uniqueByType = getUniqueByType(dataSelection, isDistinctQuery, introComment, isVerboseProc, isChildQuery);

        boolean isNeeded = (uniqueByType != null);

        if (isNeeded
                && compositeList != null)
        {
            List uniqueByIdentifiers = new ArrayList();
            Map ffColumnSources = new LinkedHashMap();
            Map ffColumnFormats = new LinkedHashMap();

            // Fills the three collections in selected item order, which the linked maps keep, so
            // the generated key order and put statements follow the item order.
            getDistinctByColumns(dataSelection, uniqueByType, uniqueByIdentifiers, ffColumnSources, ffColumnFormats, introComment, isVerboseProc, isChildQuery);

            if (introComment != null)
            {
                compositeList.add(introComment);
            }

            if (isNeeded)
            {
                // A data step cannot run inside proc sql, so any open proc sql is closed first and
                // the returned state reports it as closed.
                if (inProcSql)
                {
                    // generate proc sql close
                    SQLStatementFactory.addEndProcSql(compositeList,
                            dsProcessor);
                    inProcSql = false;
                }

                // generate the data step
                StringBuffer dataStep = generateDistinctValuesDataStep(
                        dsProcessor,
                        inputTableName,
                        outputTableName,
                        uniqueByIdentifiers,
                        ffColumnSources,
                        ffColumnFormats);

                compositeList.add(new CodeStringAdapterComponent(dataStep));

                // When input and output names match, case ignored, the step overwrites its own
                // input, so deleting the input would delete the result.
                if (!inputTableName.equalsIgnoreCase(outputTableName))
                {
                    // do not need the input table any more
                    SQLStatementFactory.addProcDeleteDataByName(compositeList,
                            dsProcessor,
                            inputTableName);
                }
            }
            else
            {
                // Only reached if isNeeded changed, which it cannot inside this branch; it would
                // add a possibly null comment.
                compositeList.add(introComment);

                // there is no data step being written

                if (!inputTableName.equalsIgnoreCase(outputTableName))
                {
                    if (inProcSql)
                    {
                        // generate proc sql close
                        SQLStatementFactory.addEndProcSql(compositeList,
                                dsProcessor);
                        inProcSql = false;
                    }

                    // rename the view to the planned table name
                    SQLStatementFactory.addProcDataSetsRename(compositeList,
                            inputTableName, outputTableName);
                }
            }
        }
        else
        {
            // Adds introComment only when it exists and there is a list to add it to.
            if (introComment != null
                    && compositeList != null)
            {
                compositeList.add(introComment);
            }
        }

        return inProcSql;
    }

    /**
     * Generates the distinct data step processing.
     */
    private static StringBuffer generateDistinctValuesDataStep(DataSelectionProcessorAbstract dsProcessor,
            String inputTableName,
            String outputTableName,
            List uniqueByIdentifiers,
            Map ffColumnSources,
            Map ffColumnFormats) throws GenerationException
    {
        StringBuffer dataStep = new StringBuffer();

        // create the data step
        dataStep.append("data ").append(outputTableName);

        // if there were any auto-formatted result columns
        if (ffColumnSources.size() > 0)
        {
            // Formatted-value columns are computed in the step and only their keys get dropped
            // from the output dataset, so the result keeps its original column aliases.
            dataStep.append('(').append("\n   drop=");

            // Writes the _ff aliases, wrapping at a start column of 8 to match the indentation of
            // "   drop=".
            ApplyForcedFormattingStep.writeOutputColumns(dataStep, dsProcessor, ffColumnSources.keySet(), 8);

            dataStep.append("\n   );");
        }
        else
        {
            dataStep.append(";");
        }

        dataStep.append("\n   set ").append(inputTableName).append(";\n");

        if (ffColumnSources.size() > 0)
        {
            // if there were any auto-formatted result columns
            dataStep.append("\n   /* calculate formatted output column values */");

            // Iterates the key list, not the source map, so put statements follow key order; keys
            // without a formatted source are plain columns and are skipped.
            Iterator iterator = uniqueByIdentifiers.iterator();

            while (iterator.hasNext())
            {
                String uniqueById = (String) iterator.next();

                // if there is a formatted output column by this value
                String oldColumnAlias = (String) ffColumnSources.get(uniqueById);

                if (oldColumnAlias != null)
                {
                    // calculate the ff column value
                    String newOutputIdentifier = dsProcessor.generateDataStepVar(uniqueById);

                    String format = (String) ffColumnFormats.get(uniqueById);

                    String oldColumnIdentifier = dsProcessor.generateDataStepVar(oldColumnAlias);

                    // 'new_col = put(old_col, format);'
                    String code = GenerationUtil.generateDataStepPut(oldColumnIdentifier, format);

                    dataStep.append("\n   ").append(newOutputIdentifier).append(" = ").append(code).append(';');
                }
            }

            dataStep.append("\n");
        }

        dataStep.append("\n   /* use a hash object to perform distinct processing */");
        // The hash object is declared and its keys defined only on the first iteration (_N_ = 1),
        // so it keeps every key seen across all rows.
        dataStep.append("\n   if _N_ = 1 then do;");

        dataStep.append("\n      declare hash h1();");

        dataStep.append("\n      h1.definekey(");

        // The starting length of 19 is the width of "      h1.definekey(", which is already
        // written on the line, so wrapping counts from there.
        writeHashKeyDefs(dataStep, uniqueByIdentifiers, 19);

        dataStep.append(");");

        dataStep.append("\n      h1.definedone();");

        dataStep.append("\n      end;");
        dataStep.append("\n" );

        // find() returns nonzero when the key is absent, so only the first row with each key
        // combination is added and output; later duplicates are dropped.
        dataStep.append("\n   if (h1.find()) then do;");

        dataStep.append("\n      h1.add();");

        dataStep.append("\n      output;");

        dataStep.append("\n      end;");

        dataStep.append("\nrun;");

        return dataStep;
    }

    /**
     * Return the type of uniqueness needed for a data step.
     */
    private static Object getUniqueByType(DataSelection dataSelection,
            boolean isDistinctQuery,
            CommentStatement introComment,
            boolean isVerboseProc,
            boolean isChildQuery) throws GenerationException
    {
        // find out if there are any categories
        // find if there are any measures
        // find if there are any details

        boolean hasSortOnHiddenColumn = false;

        boolean hasCategories = false;

        boolean hasMeasures = false;

        boolean hasDetails = false;

        boolean hasFfOutputColumn = false;

        // A single pass over the items records which usages exist and whether a visible formatted
        // output column or a hidden sorted column is present; the flags decide the uniqueness type
        // below.
        Iterator it = dataSelection.getSelectedItems().iterator();

        while (it.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem) it.next();

            DataItem dataItem = selectedItem.getItem();

            Role role = selectedItem.getRole();

            DataItemActionType usage = dataItem.getUsage();

            DataItemActionType sort = dataItem.getSortDirection();

            boolean ffOutput = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);

            if (isVerboseProc && introComment != null)
            {
                boolean ffSort = GenerationUtil.useFormattedValueForSorting(dataItem);

                boolean ffGroup = GenerationUtil.useFormattedValueForGrouping(dataItem);

                String label = dataItem.getLabel();
                String alias = dataItem.getResultSetID();

                introComment.append("\n *   ");

                commentAppendItem(introComment, label, alias, role, usage, sort, ffOutput, ffSort, ffGroup);
            }

            // note which usages (measures, categories, details) are present

            if (usage == DataItemActionType.USAGE_AGGREGATE)
            {
                hasMeasures = true;
            }
            else if (usage == DataItemActionType.USAGE_CATEGORY)
            {
                hasCategories = true;
            }
            else if (usage == DataItemActionType.USAGE_DETAIL)
            {
                hasDetails = true;
            }

            // if not already found that formatted output needs to be generated
            if (!hasFfOutputColumn)
            {
                // Formatted output only counts for items that are not inactive, because inactive
                // items never reach the result set.
                if (ffOutput)
                {
                    // do not use a forced format column if the item should not
                    // be in the result set output
                    boolean isInactive = Role.isInactiveRole(dataSelection, role);

                    if (!isInactive)
                    {
                        hasFfOutputColumn = true;
                    }
                }
            }

            // if not already found that an 'order by' column is used which is not in result set
            if (!hasSortOnHiddenColumn)
            {
                // check for hidden columns being used for 'order by'
                // if found a sort on an item in the result set, then the order by will
                // be part of the outer result sql query
                boolean isInactive = Role.isInactiveRole(dataSelection, role);

                // A sort on an active item that is not an output result column means the ordering
                // needs a column the final select drops, which can produce duplicate visible rows.
                if (!isInactive)
                {
                    boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);

                    if (!isOutputResultItem)
                    {
                        if ((sort != null) && !sort.equals(DataItemActionType.SORT_NONE))
                        {
                            hasSortOnHiddenColumn = true;
                        }
                    }
                }
            }
        }

        // determine if must do distinct processing by rows
        boolean byRows1 = (hasSortOnHiddenColumn
                && !hasCategories
                && !hasMeasures
                && hasDetails
                && isDistinctQuery);

        // determine if must do distinct processing by rows
        boolean byRows2 = (hasFfOutputColumn
                && !hasCategories
                && !hasMeasures
                && hasDetails
                && isDistinctQuery);

        // determine if must do distinct processing by groups
        boolean byGroups = (hasSortOnHiddenColumn
                && hasCategories
                && !hasMeasures
                && !hasDetails);

        // determine if do any special processing
        Object uniqueByType = null;

        if (byRows1
                || byRows2)
        {
            uniqueByType = UNIQUE_BY_ROW;

            if (introComment != null)
            {
                introComment.append("\n * Calculate distinct rows:");
            }
        }
        else if (byGroups)
        {
            uniqueByType = UNIQUE_BY_GROUP;

            if (introComment != null)
            {
                introComment.append("\n * Calculate distinct by groups categories:");
            }
        }
        else
        {
            if (introComment != null)
            {
                introComment.append("\n * Do not do distinct values processing.");
            }
        }

        return uniqueByType;
    }

    /**
     * Gathers the list of columns
     */
    private static void getDistinctByColumns(DataSelection dataSelection,
            Object uniqueByType,
            List uniqueByIdentifiers,
            Map ffColumnSources,
            Map ffColumnFormats,
            CommentStatement introComment,
            final boolean isVerboseProc,
            final boolean isChildQuery) throws GenerationException
    {
        Map tooLongAlias = new HashMap();

        Iterator it = dataSelection.getSelectedItems().iterator();

        while (it.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem) it.next();

            Role role = selectedItem.getRole();

            DataItem dataItem = selectedItem.getItem();

            DataItemActionType usage = dataItem.getUsage();

            // check if the data is formatted or not
            boolean ffOutput = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);

            boolean isPartialUniqueKey = false;

            // For rows the key is every output result column; for groups it is every output
            // result category item, the hidden sort items only ordering the rows.
            if (uniqueByType == UNIQUE_BY_ROW)
            {
                isPartialUniqueKey = Role.isOutputResultRole(dataSelection, role);
            }
            else if (uniqueByType == UNIQUE_BY_GROUP)
            {
                if (Role.isOutputResultRole(dataSelection, role))
                {
                    isPartialUniqueKey = (usage == DataItemActionType.USAGE_CATEGORY);
                }
            }

            if (isPartialUniqueKey)
            {
                String label = dataItem.getLabel();
                String alias = dataItem.getResultSetID();

                if (isVerboseProc && introComment != null)
                {
                    DataItemActionType sort = dataItem.getSortDirection();

                    boolean ffSort = GenerationUtil.useFormattedValueForSorting(dataItem);

                    boolean ffGroup = GenerationUtil.useFormattedValueForGrouping(dataItem);

                    introComment.append("\n *   using ");

                    commentAppendItem(introComment, label, alias, role, usage, sort, ffOutput, ffSort, ffGroup);
                }

                if (uniqueByType == UNIQUE_BY_ROW)
                {
                    if (ffOutput)
                    {
                        // if the row-by-row is used for formatting, the data will be brought in
                        // with original values, but then is formatted in the data step
                        // at this point

                        // get the alias of a view/table column to add a '_ff' to

                        String format = GenerationUtil.generateFormat(dataItem);

                        // A null or blank format leaves the raw alias as the key, and no _ff
                        // column is made.
                        boolean useFormat = ((format != null) && (format.trim().length() > 0));

                        if (useFormat)
                        {
                            // The bare "$." character format is replaced with "$char." before it
                            // is used in the put call.
                            if ("$.".equals(format))
                            {
                                // convert default character format to explicit character format
                                format = "$char.";
                            }

                            // need to use the ff alias
                            String ffColumnAlias = ApplyForcedFormattingStep.createAlias(tooLongAlias, "", alias, "_ff");

                            uniqueByIdentifiers.add(ffColumnAlias);

                            ffColumnSources.put(ffColumnAlias, alias);

                            ffColumnFormats.put(ffColumnAlias, format);
                        }
                        else
                        {
                            uniqueByIdentifiers.add(alias);
                        }
                    }
                    else
                    {
                        uniqueByIdentifiers.add(alias);
                    }
                }
                else
                {
                    uniqueByIdentifiers.add(alias);
                }
            }
        }
    }

    /**
     * This routine appends common item attributes to the comment statement.
     */
    private static void commentAppendItem(CommentStatement introComment,
            String label,
            String alias,
            Role role,
            DataItemActionType usage,
            DataItemActionType sort,
            boolean ffOutput,
            boolean ffSort,
            boolean ffGroup)
    {
        introComment.append("item: '" + label + "' (" + alias + ") on " + role + " with " + usage);

        if (usage == DataItemActionType.USAGE_CATEGORY)
        {
            if (ffGroup)
            {
                introComment.append("[Formatted]");
            }
        }

        if ((sort != null) && (sort != DataItemActionType.SORT_NONE))
        {
            introComment.append(" and sort " + sort + (ffSort ? "[Formatted]" : ""));
        }

        if (ffOutput)
        {
            introComment.append(", output is formatted");
        }
    }

    /**
     * Writes out the hash key definitions in a wrappable format.
     */
    private static void writeHashKeyDefs(StringBuffer dataStep, List uniqueByIdentifiers, int len)
    {
        // Each identifier is quoted and comma separated; len tracks the current line width so
        // names wrap before going past MAX_SIZE (79).
        for (int i = 0; i < uniqueByIdentifiers.size(); i++)
        {
            String identifier = GenerationUtil.generateQuotedLiteral((String) uniqueByIdentifiers.get(i));

            len += identifier.length();

            // When wrapping, the indentation of 9 spaces replaces the separating space, and len
            // restarts at 9 plus the identifier length.
            if (len > MAX_SIZE)
            {
                // correct for whole line length

                dataStep.append("\n         ");

                len = 9 + identifier.length();
            }
            else if (i > 0)
            {
                dataStep.append(' ');

                len++;
            }

            dataStep.append(identifier);

            // Adds a comma after every identifier except the last, and counts it in len.
            if (i < uniqueByIdentifiers.size() - 1)
            {
                dataStep.append(',');

                len++;
            }
        }
    }
}
