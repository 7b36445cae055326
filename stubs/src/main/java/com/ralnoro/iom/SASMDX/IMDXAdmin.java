// Stand-in for the OLAP server's administration interface.
package com.ralnoro.iom.SASMDX;

/** The administration side of the OLAP server; narrow it to {@link IMDXAdmin_1_1} to use it. */
public interface IMDXAdmin extends org.omg.CORBA.Object
{
}
