// Stand-in for the prompt framework's output file data type.
package com.ralnoro.datatypes;

/** Values that are files to write; their text is the file's location. */
public class OutputFileType extends InputFileType
{
}
