package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;

/**
 * Named and identified item.
 */
@SASScope("ALL")
@SubjectToChange
public interface ModelItemWithIdentity
	extends ModelItem, NamedObjectInterface {
    
	/**
	 * The event names share their strings with the Model events. A listener can tell them apart
	 * only by the event source.
	 */
	@SASScope("ALL")
	@SubjectToChange
    public static final String EVENT_LABEL_CHANGED = "label changed";

	@SASScope("ALL")
	@SubjectToChange
    public static final String EVENT_DESCRIPTION_CHANGED =
		"description changed";
    
	/**
	 * This is the only event string here that differs from the Model equivalent, "ID changed".
	 */
	@SASScope("ALL")
	@SubjectToChange
    public static final String EVENT_ID_CHANGED = "item identity changed";
    
	/**
	 * Updated whenever the "hidden" property is return it's name with this event!
	 */
	@SASScope("ALL")
	@SubjectToChange
    public static final String EVENT_HIDDEN_CHANGED =
		"hidden attribute changed";

	@SASScope("ALL")
	@SubjectToChange
    public void setLabel(String s) throws MetadataException;
    
	@SASScope("ALL")
	@SubjectToChange
    public void setDescription(String s) throws MetadataException;
    
	/**
	 * @return String
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getIntraModelID();
	
	/**
	 * Throws InvalidIDException when the given ID is rejected.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setIntraModelID(String id) throws InvalidIDException ;
	
	/**
	 * This may throw InvalidIDException when no valid full ID can be formed.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getID() throws InvalidIDException;
	
    /** 
     * This item be preserved in the metadata,
     * but otherwise invisible to the IntelliQuery Application.
    */
	@SASScope("ALL")
	@SubjectToChange
    public boolean isHidden();
   
    /**
     * The derived identity is fixed
     * @return a String which can be used as the identity of the item
     */
	@SASScope("ALL")
	@SubjectToChange
    public String getIdentityString();

    /**
     * Names, descriptions etc can be freely edited
     */
	@SASScope("ALL")
	@SubjectToChange
    public boolean isUnresolved();

    /**
     * This item should be preserved in the metadata,
     * but hidden from the IntelliQuery Application.
     */
	@SASScope("ALL")
	@SubjectToChange
    public void setIsHidden(boolean value);
}
