// Stand-in for the workspace server's open data set interface.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import org.omg.CORBA.IntHolder;

/**
 * An open data set (a table, a view or a query result) whose columns and records can be read.
 * Columns are numeric (type 0) or character (type 1).
 */
public interface IDataSet extends org.omg.CORBA.Object {
	/**
	 * Describes the columns.
	 * @param columnsWanted which columns to describe; empty for all
	 * @param count receives the number of columns
	 * @param names receives the column names
	 * @param types receives the column types: 0 numeric, 1 character
	 * @param lengths receives the column lengths
	 * @param labels receives the column labels
	 * @param formatNames receives the format names
	 * @param formatWidths receives the format widths
	 * @param formatDecimals receives the format decimals
	 * @param formatLengths receives the format lengths
	 * @param informatNames receives the informat names
	 * @param informatWidths receives the informat widths
	 * @param informatDecimals receives the informat decimals
	 * @param sortedBy receives per column whether the data set is sorted by it
	 * @throws GenericError if the columns cannot be described
	 */
	void GetColumnDefs(boolean[] columnsWanted, IntHolder count, StringSeqHolder names, LongSeqHolder types,
			LongSeqHolder lengths, StringSeqHolder labels, StringSeqHolder formatNames, ShortSeqHolder formatWidths,
			ShortSeqHolder formatDecimals, ShortSeqHolder formatLengths, StringSeqHolder informatNames,
			ShortSeqHolder informatWidths, ShortSeqHolder informatDecimals, OctetSeqHolder sortedBy)
			throws GenericError;

	/**
	 * @param logicalRecordCount receives the number of records
	 * @param physicalRecordCount receives the number of stored records
	 * @throws GenericError if they cannot be counted
	 */
	void GetRecordCounts(IntHolder logicalRecordCount, IntHolder physicalRecordCount) throws GenericError;

	/**
	 * Reads records. Each record gives its character columns' values, in column order, and its
	 * numeric columns' values, in column order, with a missing flag (1) per numeric value.
	 * @param startRecord the 0-based first record to read
	 * @param flags read flags
	 * @param bookmark the bookmark to start at; empty for none
	 * @param numRecords the most records to read
	 * @param columnFlags column selection flags
	 * @param characterValues receives the character values, one array per record
	 * @param numericValues receives the numeric values, one array per record
	 * @param missingValues receives the missing flags of the numeric values
	 * @param bookmarks receives the bookmarks of the records read
	 * @param status receives the number of records read
	 * @throws GenericError if the records cannot be read
	 */
	void ReadRecords(int startRecord, int flags, byte[] bookmark, int numRecords, int columnFlags,
			VariableArray2dOfStringHolder characterValues, VariableArray2dOfDoubleHolder numericValues,
			VariableArray2dOfOctetHolder missingValues, OctetSeqHolder bookmarks, IntHolder status)
			throws GenericError;

	/**
	 * Closes the data set.
	 * @throws GenericError if it cannot be closed
	 */
	void Close() throws GenericError;
}
