package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.MutableUserInfoInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers for the stored processes run for a query. The prompt values of a stored process are
 * attached to the query's prompt values as a delegate, marked in its user info with the ID of
 * the run stored process rule (<code>spValueRef</code>) and the modification time of the stored
 * process metadata (<code>spTimestampRef</code>).
 */
public final class StoredProcessUtils {

    /** User info key holding the ID of the run stored process rule. */
    public static final String SP_VALUE_REF = "spValueRef"; //$NON-NLS-1$

    /** User info key holding the modification time of the stored process metadata. */
    public static final String SP_TIMESTAMP_REF = "spTimestampRef"; //$NON-NLS-1$

    private static final Logger _logger = Logger.getLogger(StoredProcessUtils.class);

    private StoredProcessUtils() {
    }

    /**
     * Returns every stored process delegate of the query's prompt values.
     *
     * @param promptValues the query's prompt values, or null
     * @return the delegates marked as stored process prompt values (a new list)
     */
    public static List retrieveStoredProcessPromptValues(PromptValuesInterface promptValues) {
        // A new list is returned on every call. It is empty when there are no prompt values or no
        // delegates.
        List<PromptValuesInterface> result = new ArrayList<PromptValuesInterface>();
        if (promptValues == null || promptValues.getPromptValuesDelegates() == null) {
            return result;
        }
        for (Object delegate : promptValues.getPromptValuesDelegates()) {
            // Delegates of other types are skipped.
            if (delegate instanceof PromptValuesInterface) {
                MutableUserInfoInterface userInfo = ((PromptValuesInterface) delegate).getMutableUserInfo();
                // Only delegates whose user info holds a rule ID count as stored process prompt
                // values.
                if (userInfo != null && userInfo.get(SP_VALUE_REF) != null) {
                    result.add((PromptValuesInterface) delegate);
                }
            }
        }
        return result;
    }

    /**
     * Returns the prompt values delegate of a run stored process rule.
     *
     * @param runStoredProcess the rule
     * @param promptValues the query's prompt values, or null
     * @return the delegate marked with the rule's ID, or null when there is none (or the rule
     *         has no valid ID)
     */
    public static PromptValuesInterface retrieveStoredProcessPromptValues(RunStoredProcess runStoredProcess, PromptValuesInterface promptValues) {
        String id;
        try {
            // A rule without a valid ID is logged at debug level and treated as having no
            // delegate.
            id = runStoredProcess.getID();
        } catch (InvalidIDException e) {
            _logger.debug("The run stored process has no valid ID", e); //$NON-NLS-1$
            return null;
        }
        if (id == null) {
            return null;
        }
        // The cast holds because the list above only holds PromptValuesInterface delegates. The
        // first delegate with the rule's ID is returned.
        for (Object delegate : retrieveStoredProcessPromptValues(promptValues)) {
            PromptValuesInterface spPromptValues = (PromptValuesInterface) delegate;
            // The user info cannot be null here, because the filter above required it. A stored ID
            // that is not an equal String never matches.
            if (id.equals(spPromptValues.getMutableUserInfo().get(SP_VALUE_REF))) {
                return spPromptValues;
            }
        }
        return null;
    }

    /**
     * Tells whether the metadata of a stored process changed after a given time (or the stored
     * process no longer exists).
     *
     * @param storedProcess the stored process metadata object
     * @param lastKnownModification the modification time known, in epoch milliseconds
     * @return true if it was updated or deleted since
     * @throws ServiceException if the metadata server cannot answer
     * @throws RemoteException if the metadata server cannot be reached
     */
    public static boolean hasStoredProcessBeenUpdated(StoredProcessInterface storedProcess, long lastKnownModification)
            throws ServiceException, RemoteException {
        // A deleted stored process counts as updated, and its modify date is then not asked for.
        if (!storedProcess.isObjectAlive()) {
            return true;
        }
        Date modifyDate = storedProcess.getModifyDate();
        // A null modify date counts as unchanged. The comparison is strict: with a known time of
        // 1000, a modify time of 1000 gives false and 1001 gives true.
        return modifyDate != null && modifyDate.getTime() > lastKnownModification;
    }

    /**
     * Creates the runnable stored process of a stored process metadata object, in the session
     * of the query.
     *
     * @param storedProcess the stored process metadata object
     * @param query the query the stored process runs for
     * @return the runnable stored process, or null when the metadata gives none
     * @throws ServiceException if the stored process service fails
     * @throws RemoteException if the stored process service cannot be reached
     */
    public static StoredProcess2Interface createStoredProcessFromMetadata(StoredProcessInterface storedProcess, BusinessModel query)
            throws ServiceException, RemoteException {
        // A null query gives a null session.
        com.ralnoro.services.storedprocess.StoredProcessInterface serviceObject =
            storedProcess.newServiceObject((query == null) ? null : query.getSession());
        // A service object that is null, or that is not runnable, gives null and is logged at
        // debug level.
        if (serviceObject instanceof StoredProcess2Interface) {
            return (StoredProcess2Interface) serviceObject;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Stored process " + storedProcess.getName() + " gives no runnable stored process: " + serviceObject); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }
}
