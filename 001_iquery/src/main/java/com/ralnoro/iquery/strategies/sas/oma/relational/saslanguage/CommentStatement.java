package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * A block comment in the generated code. The comment is collected in a buffer and written as
 * "slash-star ... star-slash", with blank lines before and after as asked; any star-slash inside
 * the text is broken up so the comment cannot end early.
 */
public class CommentStatement extends SQLComponentAbstract
{
    private final StringBuffer _comments = new StringBuffer();
    private final int _linesBefore;
    private final int _linesAfter;
    private String _commentSQL = null;

    /**
     * Creates an empty comment.
     */
    public CommentStatement()
    {
        this(0, 0);
    }

    /**
     * Creates a comment starting with a title.
     *
     * @param title the title of the comment.
     */
    public CommentStatement(String title)
    {
        // A titled comment starts on a new line: one newline is written before it and none after.
        this(1, 0);
        _comments.append(title);
    }

    /**
     * Creates an empty comment with blank lines around it.
     *
     * @param linesBefore new lines written before the comment.
     * @param linesAfter new lines written after the comment.
     */
    public CommentStatement(int linesBefore, int linesAfter)
    {
        _linesBefore = linesBefore;
        _linesAfter = linesAfter;
    }

    /**
     * Appends text to the comment.
     *
     * @param text the text.
     * @return the buffer of the comment, to append more.
     */
    public StringBuffer append(Object text)
    {
        // Every call that can change the text clears the cached result, so writeSQL formats it
        // again.
        _commentSQL = null;
        return _comments.append(text);
    }

    /**
     * Gets the buffer of the comment text.
     *
     * @return the buffer.
     */
    public StringBuffer getComments()
    {
        // The buffer is handed out for changes, so the cached text is dropped here too.
        _commentSQL = null;
        return _comments;
    }

    /**
     * Gets the length of the comment text.
     *
     * @return the number of characters.
     */
    public int length()
    {
        return _comments.length();
    }

    /**
     * Appends a description of a data selection: its label, its selected items with their roles,
     * usages and sorts, and its filters.
     *
     * @param dataSelection the data selection; null is noted as such.
     */
    public void commentOnDataSelection(com.ralnoro.iquery.metadata.business.DataSelection dataSelection)
    {
        _commentSQL = null;
        if (dataSelection == null)
        {
            _comments.append("\n data selection: none");
            return;
        }
        _comments.append("\n data selection: ").append(dataSelection.getLabel())
            .append(" (").append(dataSelection.getID()).append(')');
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        for (Iterator<SelectedItem> iter = selectedItems.iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            // Selected items without a data item are left out of the description.
            if (item == null)
            {
                continue;
            }
            _comments.append("\n   item: '").append(item.getLabel()).append("' (")
                .append(item.getResultSetID()).append(") on ").append(selectedItem.getRole())
                .append(" with ").append(item.getUsage());
            if (item.getSortDirection() != null)
            {
                _comments.append(", sort ").append(item.getSortDirection());
            }
        }
        List filters = dataSelection.getEffectiveFilters();
        for (Iterator iter = filters.iterator(); iter.hasNext();)
        {
            Object filter = iter.next();
            // Only filters that are FilterItems are described; other entries are skipped.
            if (filter instanceof FilterItem)
            {
                _comments.append("\n   filter: ").append(((FilterItem) filter).getExpression());
            }
        }
    }

    /**
     * Works out the comment text.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        _commentSQL = format();
    }

    private String format()
    {
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < _linesBefore; i++)
        {
            sql.append('\n');
        }
        String text = _comments.toString().replace("*/", "* /");
        sql.append("/*").append(text);
        if (!text.endsWith(" ") && !text.endsWith("\n"))
        {
            sql.append(' ');
        }
        sql.append("*/\n");
        for (int i = 0; i < _linesAfter; i++)
        {
            sql.append('\n');
        }
        return sql.toString();
    }

    /**
     * Writes the comment; text appended after prepareSQL is included.
     */
    @Override
    public String writeSQL()
    {
        // Formats on first use when prepareSQL did not run or the text changed since.
        if (_commentSQL == null)
        {
            _commentSQL = format();
        }
        return _commentSQL;
    }

    @Override
    public String toString()
    {
        return writeSQL();
    }
}
