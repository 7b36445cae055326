package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Map;

/**
    A model object that is displayed in a folder.
*/
@SASScope
public interface FolderItem {

    /**
        @see com.ralnoro.iquery.metadata.MetadataObjectMovable#moveTo
    */
    public void moveTo(MapFolder targetFolder) throws MetadataException;
    /**
        @see com.ralnoro.iquery.metadata.MetadataObjectCopyable#copyTo
    */
    public Map copyTo(MapFolder targetContainer, boolean recurse) throws MetadataException;
    /**
        @see com.ralnoro.iquery.metadata.MetadataObjectCopyable#canCopy
    */
    public boolean canCopy();
    /**
        @see com.ralnoro.iquery.metadata.MetadataObjectMovable#canMove
    */
    public boolean canMove();
    
}
