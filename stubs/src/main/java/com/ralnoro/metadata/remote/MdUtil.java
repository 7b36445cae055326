// Stand-in for the metadata server client's output utility.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/** Writes the messages of the metadata client; the stand-in keeps them and logs them. */
public interface MdUtil
{
    void printOutputln(String message) throws RemoteException;

    void printStackTrace(Exception e) throws RemoteException;

    /** @return the messages written so far */
    List getOutput() throws RemoteException;
}
