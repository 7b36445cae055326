// Stand-in for the OLAP server's MDX command flags.
package com.ralnoro.iom.SASMDX;

/** How a session treats an MDX command. */
public enum CommandFlag
{
    /** Run the command. */
    CommandFlagExecute
}
