// Stand-in for the workspace server's assigned library reference interface.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILibrefPackage.NoMember;
import com.ralnoro.iom.SASIOMDefs.DateTimeHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * An assigned libref: a library of data sets.
 */
public interface ILibref extends org.omg.CORBA.Object {
	/** @return the libref */
	String Name();

	/**
	 * @param names receives the names of the library's data sets
	 * @throws GenericError if they cannot be listed
	 */
	void ListDataSets(StringSeqHolder names) throws GenericError;

	/**
	 * Opens a data set of the library for reading.
	 * @param flags open flags
	 * @param name the data set
	 * @param options data set options
	 * @param passwords the read, write and alter passwords
	 * @param label receives the data set label
	 * @param type receives the data set type (DATA or VIEW)
	 * @param created receives the creation time
	 * @param modified receives the last change time
	 * @param recordLength receives the length of a record
	 * @param compression receives the compression routine, empty for none
	 * @param bookmarkLength receives the length of a bookmark
	 * @param logicalRecordCount receives the number of records
	 * @param physicalRecordCount receives the number of stored records
	 * @param attributes receives attribute flags
	 * @return the open data set; close it when done
	 * @throws NoMember if there is no such data set
	 * @throws InvalidPassword if a password does not match
	 * @throws NoReplace if the data set may not be replaced
	 * @throws GenericError for any other failure
	 */
	IDataSet OpenDataSet(int flags, String name, String options, String[] passwords, StringHolder label,
			StringHolder type, DateTimeHolder created, DateTimeHolder modified, IntHolder recordLength,
			StringHolder compression, IntHolder bookmarkLength, IntHolder logicalRecordCount,
			IntHolder physicalRecordCount, IntHolder attributes)
			throws GenericError, InvalidPassword, NoMember, NoReplace;
}
