package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

/**
 * Factory class that returns instances specific to the repair of OLAP Member members
 * 
 */
public class OrphanMapMembers
    extends OrphanToolBase
{
    /**
     * Lazily created with no synchronization, so concurrent first calls may build more than one
     * instance.
     */
    static OrphanToolGenericInterface _factoryInstance;

    /**
     * Message key for tool description.
     */
    private static final String       TOOLDESCRIPTION = "OrphanedMapMembers.tool.desc";

    /**
     * Identifier for this tool.
     */
    private static final String       TOOLMNEMONIC    = "OrphMapMembers";

    /**
     * Name for this tool.
     */
    private static final String       TOOLNAME        = "OrphanedMapMembers.tool.name";

    /**
     * This is a static factory object
     * 
     * @return Generic interface to the tool.
     */
    public static OrphanToolGenericInterface getInstance()
    {
        if (_factoryInstance == null)
        {
            _factoryInstance = new OrphanMapMembers();
        }
        return _factoryInstance;
    }

    /**
     * Constructor
     */
    private OrphanMapMembers()
    {

    }

    /**
     * Scan the passed business model for orphaned map members and add any found to this
     * object.
     * 
     * @param mapModel The model to analyze.
     */
    @Override
    public void analyze(BusinessModel mapModel)
        throws IQueryServicesException
    {
        super.analyze(mapModel);

        // An empty orphan list after the base analysis only writes a debug note; it is not an
        // error.
        if (getOrphans().size() == 0)
        {
            MDXGenerationUtil.applyDebugStatement("No problems found during anaylsis.",
                getClass());
        }
    }

    /**
     * Return the message key of the description of what this utility scans for.
     * 
     * @return The description key.
     */
    public String getDescription()
    {
        return TOOLDESCRIPTION;
    }

    /**
     * Return a short identifier for this tool.
     * 
     * @return The ID.
     */
    public String getMnemonic()
    {
        return TOOLMNEMONIC;
    }

    /**
     * Return the message key of the name for this tool.
     * 
     * @return The name key.
     */
    public String getName()
    {
        return TOOLNAME;
    }

    /**
     * Return a new instance of the tool
     * 
     * @return New instance
     */
    public OrphanToolGenericInterface newInstance(BusinessModel busModel)
    {
        // A fresh tool each call, separate from the shared factory instance; the model argument is
        // not used.
        OrphanMapMembers newObject = new OrphanMapMembers();
        return newObject;
    }

    @Override
    public void repair()
        throws IQueryServicesException
    {
        super.repair();
        // Resolved items are cleared only after the base repair returns; if it throws, they are
        // kept.
        this.clearResolvedItems();
    }
}
