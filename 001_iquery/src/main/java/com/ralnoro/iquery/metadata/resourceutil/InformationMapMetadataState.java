package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InformationMapMetadataState
{
    public static final int IM_VALID_STATE = 1;

     /**
     * Error State - There is not exactly one TextStore sub-object associated with this Information Map.
     */
    public static final int IM_ERROR_STATE_NO_TEXTSTORE = 2;

    /**
     * Error State - This Information Map is not located in a folder.  An Information
     * Map should reside in a folder.
     */
    public static final int IM_ERROR_STATE_NOT_IN_FOLDER = 4;

    /**
     * Error State - This Information Map is in a folder, but there is another
     * Information Map with the same path in that same folder.
     */
    public static final int IM_ERROR_STATE_DUPLICATE_IN_FOLDER = 8;

    /**
     * Error State No Name.
     */
    public static final int IM_ERROR_STATE_NO_NAME = 16;

    /**
     * Error State - The TextStore of this Information Map
     * does not contain any text.
     */
    public static final int IM_ERROR_STATE_TEXTSTORE_NO_DATA = 32;

    /**
     * Error State - An error occurred retrieving the TextStore content.
     */
    public static final int IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED = 64;

    /**
     * Error State - The repository entity of this Information Map
     * could not be retrieved as a Transformation.
     */
    public static final int IM_ERROR_STATE_INVALID_SMART_OBJECT = 128;

    /**
     * Warning State - no transformation sources set for this information map.
     */
    public static final int IM_WARN_STATE_NO_TX_SOURCES = 1 << 12;

    /**
     * Warning State - no public type set for this information map.
     */
    public static final int IM_WARN_STATE_NO_PUBLICTYPE_SET = 1 << 13;

    /**
     * Warning State - no usage version set for this information map.
     */
    public static final int IM_WARN_STATE_NO_USAGEVERSION_SET = 1 << 14;



    private int _state = IM_VALID_STATE;

    /**
     * Bits 1 to 128 are errors and bits 4096 upward are warnings, so the two masks never overlap
     * with each other or with the valid bit 1.
     */
    private static int warningStates[] = {IM_WARN_STATE_NO_PUBLICTYPE_SET, IM_WARN_STATE_NO_TX_SOURCES, IM_WARN_STATE_NO_USAGEVERSION_SET};
    private static int errorStates[] = {IM_ERROR_STATE_NOT_IN_FOLDER, IM_ERROR_STATE_DUPLICATE_IN_FOLDER, IM_ERROR_STATE_NO_NAME, IM_ERROR_STATE_NO_TEXTSTORE, IM_ERROR_STATE_TEXTSTORE_NO_DATA, IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED, IM_ERROR_STATE_INVALID_SMART_OBJECT};

    //Should be done dynamically so any values you add above in the warningStates array are OR'ed into the mask
    private static final int warnMask;

    //Precompute a mask containing all error states for easier checking
    private static final int errorMask;

   static
    {
        int intmask = 0;
        // Any new state constant must be listed here to be part of the mask; with the shown arrays
        // warnMask is 28672 and errorMask is 254.
        for(int i = 0; i < warningStates.length; i++)
            intmask |= warningStates[i];
        warnMask = intmask;
        intmask = 0;
        for(int i = 0; i < errorStates.length; i++)
            intmask |= errorStates[i];
        errorMask = intmask;
   }

    private static Map getStateMaps(List maps, int stateToCheck) throws IllegalArgumentException, RemoteException, ServiceException, MdException
    {
        Map allMaps = new HashMap();
        Map returnValue = new HashMap();
        Map knownInformationMapPaths = new HashMap();
        Iterator mIterator = maps.iterator();
        while(mIterator.hasNext())
        {
            BriefInformationMap bMap = (BriefInformationMap)mIterator.next();
            InformationMapMetadataState state = null;
            if(bMap != null)
            {

                // The shared maps are passed so a later map with the same path can mark an earlier
                // one as a duplicate.
                state  = retrieveBriefInformationMapState(allMaps, knownInformationMapPaths, bMap);
                //If a map has more than one state, we will just put it in this map.
                allMaps.put(bMap, state);
            }
            else
                throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("InformationMapMetadataState.nullMap.msg.txt"));
        }
        // The filter runs only after every map is processed, because duplicate marks can be added
        // to earlier entries late.
        Iterator iter = allMaps.keySet().iterator();
        while(iter.hasNext())
        {
            BriefInformationMap bMap = (BriefInformationMap)iter.next();
            // Cannot fire, since allMaps keys are unique; it only guards against adding a map
            // twice.
            if(returnValue.keySet().contains(bMap))
                continue;
            else
            {
                InformationMapMetadataState state = (InformationMapMetadataState)allMaps.get(bMap);
                // For the error and warning masks any one matching bit selects the map.
                if(state.isStateSet(stateToCheck))
                    returnValue.put(bMap, state);
            }
        }
        return returnValue;
    }

    public static Map getInvalidMaps(List maps) throws RemoteException, MdException, IllegalStateException, ServiceException
    {
        return getStateMaps(maps, errorMask);
    }

    public static Map getWarningMaps(List maps) throws RemoteException, MdException, IllegalStateException, ServiceException
    {
        return getStateMaps(maps, warnMask);    
    }

    public static Map getValidMaps(List maps) throws RemoteException, MdException, IllegalStateException, ServiceException
    {
        return getStateMaps(maps, IM_VALID_STATE);
    }

    private static InformationMapMetadataState retrieveBriefInformationMapState(Map allKnownBriefInformationMaps,
                                                                                       Map knownInformationMapPaths,
                      BriefInformationMap bMap) throws RemoteException, MdException, ServiceException
    {
        InformationMapMetadataState state = new InformationMapMetadataState();



         Transformation tx = null;
         try
         {
                // Any failure, including a ClassCastException, leaves tx null and marks the map
                // invalid instead of stopping the scan.
                tx = (Transformation)bMap.getRepositoryEntity();
         }
         //Any failure leaves tx null, which marks the Information Map as invalid below.
         catch (Exception e)
         {
         }

         //Invalid Information Map
         if(tx == null)
         {
             state.addState(InformationMapMetadataState.IM_ERROR_STATE_INVALID_SMART_OBJECT);
         }
         else
         {
             checkAttributeStates(bMap, state);

             checkStoredTextStates(state, tx);

             checkTransformationSourcesStates(state, tx);

             checkContainingFolderStates(allKnownBriefInformationMaps, knownInformationMapPaths, bMap, state, tx);
         }
        return state;
    }

    private static void checkContainingFolderStates(Map allKnownBriefInformationMaps, Map knownInformationMapPaths,
                                                    BriefInformationMap bMap,
                          InformationMapMetadataState state, Transformation tx) throws RemoteException, MdException, ServiceException
    {
        List trees = AssociationListUtil.get(tx.getTrees(false));

         //The tree should contain info about the containing folder location
         if(trees.size() == 0)
         {
             //If there is no tree, there is no containing folder.  Check parent relationships
             //as a further indicator.
             List parents = bMap.getParents();
             //No tree and no parents, definitely not in folder.
             if(parents.size() == 0)
             {
                 state.addState(InformationMapMetadataState.IM_ERROR_STATE_NOT_IN_FOLDER);
             }
         }
         else
         {
            PathUrl pathURL = bMap.getPathUrl();
            if(pathURL != null)
            {
                String path = pathURL.toString();
                // Only the first map seen at a path is recorded; every later one is flagged, and
                // the first is flagged too.
                Object existingMap = knownInformationMapPaths.get(path);
                if(existingMap != null)
                {
                    state.addState(InformationMapMetadataState.IM_ERROR_STATE_DUPLICATE_IN_FOLDER);

                    //Mark the map already known under this path as a duplicate as well.
                    InformationMapMetadataState returnedMapState = (InformationMapMetadataState)allKnownBriefInformationMaps.get(existingMap);
                    if(returnedMapState != null)
                    {
                        returnedMapState.addState(InformationMapMetadataState.IM_ERROR_STATE_DUPLICATE_IN_FOLDER);
                    }
                    else
                    {
                        // Covers the first map's state not yet being stored, since its entry is
                        // put only after this check returns.
                        returnedMapState = new InformationMapMetadataState();
                        returnedMapState.addState(InformationMapMetadataState.IM_ERROR_STATE_DUPLICATE_IN_FOLDER);
                        allKnownBriefInformationMaps.put(existingMap, returnedMapState);
                    }
                }
                else
                {
                    knownInformationMapPaths.put(path, bMap);
                }
            }
         }
    }

    private static void checkAttributeStates(BriefInformationMap bMap, InformationMapMetadataState state) throws RemoteException
    {
        String name = bMap.getName();
        // A null name or public type throws NullPointerException rather than setting a state.
        if(name.length() == 0)
         {
              state.addState(InformationMapMetadataState.IM_ERROR_STATE_NO_NAME);
         }

        Transformation tx = (Transformation)bMap.getRepositoryEntity();

        String publicType = tx.getPublicType();
         if(publicType.length() == 0)
        {
            state.addState(InformationMapMetadataState.IM_WARN_STATE_NO_PUBLICTYPE_SET);
        }

        double usageVersion = tx.getUsageVersion();

         // Zero or a negative version is treated as unset.
         if(usageVersion <= 0.0)
        {
            state.addState(InformationMapMetadataState.IM_WARN_STATE_NO_USAGEVERSION_SET);
        }

    }

    private static void checkTransformationSourcesStates(InformationMapMetadataState state, Transformation tx) throws RemoteException, MdException
    {
        List txSources = AssociationListUtil.get(tx.getTransformationSources());

        if(txSources.size() == 0)
        {
            state.addState(InformationMapMetadataState.IM_WARN_STATE_NO_TX_SOURCES);
        }
    }

    private static void checkStoredTextStates(InformationMapMetadataState state, Transformation tx) throws RemoteException, MdException
    {
        //check data state
        List sourceCode = null;
        try
        {
            sourceCode = AssociationListUtil.get(tx.getSourceCodes());
        }
        //The source code objects of this Information Map could not be retrieved.
        catch(MdException e)
        {
            // On failure sourceCode stays null, so the TextStore count checks below are skipped.
            state.addState(InformationMapMetadataState.IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED);
        }

        if(sourceCode != null)
        {
            // Exactly one TextStore is required; zero or several set the same NO_TEXTSTORE error.
            if(sourceCode.size() == 1)
            {
                TextStore store = (TextStore)sourceCode.get(0);
                String storedText = store.getStoredText();
                if(storedText.length() <= 0)
                {
                    state.addState(InformationMapMetadataState.IM_ERROR_STATE_TEXTSTORE_NO_DATA);
                }
            }
            else
            {
                state.addState(InformationMapMetadataState.IM_ERROR_STATE_NO_TEXTSTORE);
            }
        }
    }

    public void addState(int iValue)
    {
        // Any error bit clears the valid bit, so valid and error states never coexist; warnings
        // leave it set.
        if((InformationMapMetadataState.errorMask & iValue) != 0)
        {
            //We are in an error state
            if((_state & InformationMapMetadataState.IM_VALID_STATE) != 0)
                _state = _state &  ~InformationMapMetadataState.IM_VALID_STATE;
        }

        _state |= iValue;
    }

     /**
     * Reset the state of this InformationMapMetadataState to be a newly
     * marked resource, which is completely valid.
     *
     */
    public void resetState()
    {
        _state = IM_VALID_STATE;
    }

    /**
     * Check to see if the specified state is set.
     * @param inState state to check
     * @return true if this state has been set
     */
    public boolean isStateSet(int inState)
    {
        boolean returnValue = false;
        if((_state & inState) != 0)
        {
             returnValue = true;
        }

        return  returnValue;
    }

     /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        String output = "";
        // Only the bare valid bit prints VALID; a valid map with warnings lists just the warnings.
        if(_state == IM_VALID_STATE)
            output = "VALID";
        //Check for Error States
        else
      {
          if((_state & IM_ERROR_STATE_NO_NAME) != 0)
              output += " NO_NAME ";
          if((_state & IM_ERROR_STATE_NO_TEXTSTORE) != 0)
              output += " NO_TEXTSTORE ";
          if((this._state & IM_ERROR_STATE_TEXTSTORE_NO_DATA) != 0)
              output += " NO_TEXTSTORE_CONTENT ";
          if((this._state & IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED) != 0)
              output += " ERROR_RETRIEVING_TEXTSTORE ";
          if((this._state & IM_ERROR_STATE_NOT_IN_FOLDER) != 0)
              output += " NOT_IN_FOLDER ";
          if((this._state & IM_ERROR_STATE_DUPLICATE_IN_FOLDER) != 0)
              output += " DUPLICATE_IN_FOLDER ";
          if((this._state &IM_ERROR_STATE_INVALID_SMART_OBJECT) != 0)
              output += " INVALID_SMARTOBJECT ";

      }

        //Now check for Warning States
        if((this._state & IM_WARN_STATE_NO_TX_SOURCES) != 0)
           output += " NO_TX_SOURCES_SET ";
        
        if((this._state & IM_WARN_STATE_NO_PUBLICTYPE_SET) != 0)
           output += " NO_PUBLICTYPE_SET ";
        
        if((this._state & IM_WARN_STATE_NO_USAGEVERSION_SET) != 0)
           output += " NO_USAGEVERSION_SET ";

        return output;
    }

   public static boolean isErrorState(int inState)
    {
         boolean returnValue = false;

         // A state with neither error bits nor the valid bit, for example 0, also counts as an
         // error.
         if((inState & InformationMapMetadataState.errorMask) != 0)
         {
            returnValue = true;
         }
         else //if we aren't valid, we are in an error state as well.
            returnValue = !(InformationMapMetadataState.isValidState(inState));
         
        return returnValue;
    }

    public static boolean isValidState(int inState)
    {
        boolean returnValue = true; //Optimistically initialize to true
        if((inState & IM_VALID_STATE) != 0)
         {
             returnValue = true;
         }
         else
         {
            returnValue = false;
         }

         return returnValue;
    }
    
    public static boolean isWarningState(int inState)
    {
        boolean returnValue = false;
        if((inState & InformationMapMetadataState.warnMask) != 0)
         {
             returnValue = true;
         }
        
        return returnValue;
    }

}
