// Stand-in for the stored process service's remote stored process class; only a class key for callers' instanceof tests.
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

/** A stored process reached through a remote reference (here held in memory like any other). */
public class StoredProcess2_Stub extends StoredProcess2
{
    public StoredProcess2_Stub(String name, PromptGroupInterface prompts, LogicalServerInterface server)
    {
        super(name, prompts, server);
    }
}
