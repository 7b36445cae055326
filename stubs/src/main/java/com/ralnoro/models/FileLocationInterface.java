// Stand-in for the prompt framework's file location value.
package com.ralnoro.models;

/** A file: where it is. */
public interface FileLocationInterface
{
    String getFileLocation();
}
