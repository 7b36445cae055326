package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A <b><i>model</i></b> is the top-level container in an IntelliQuery quick data mart.
 * <p>
 * <i><b>WARNING:</b></i> A <b><i>model</i></b> is a container, and all its content objects are private to it.
 * <p>
 * You cannot expect object identity to persist across Models; Any set of Models which need to interact with one another 
 * need some other mechanism.
 * <p>
 * Compare and contrast with other uses of the term "model" that have been (in the past) used in connection with IntelliQuery data;
 * 'You do <b><i>not</i></b> need a single database holding the sum of a set of Models!'
 * <p>
 * 'GUI' etc. users should consult with a Designer or Architect to discover just how many plausible <i><b>Models</b></i> there are.
 * <p>
 * A <b><i>Model</i></b> is expected to be small and loadable on a single processor.
 */
@SASScope("ALL")
@SubjectToChange
public interface Model extends Base {
	
	/**
	 * This delimiter joins a model ID with an item ID to form an ID that is valid across models.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String INTERMODEL_ID_DELIMITER = ".";
	
	/**
	 * Broadcast whenever this Model's label changes.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_LABEL_CHANGED = "label changed";
	
	/**
	 * Broadcast whenever this Model's description changes.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_DESCRIPTION_CHANGED = "description changed";
	
	/**
	 * Broadcast whenever the Model's Intra- Model ID is changed (identical to a Model ID Change.)
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_ID_CHANGED            = "ID changed";
	
	
	/**
	 * Updated by an Event Handler.
	 * <p>
	 * None invasive changes to the label of the Model do not break persistence: This can be edited freely.
	 * @return String Label
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getLabel();
	
	/**
	 * Label should be unique in a large deployment.
	 * 
	 * @param label
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setLabel(String label) throws MetadataException;

	/**
	 * Returns the description of this Model.
	 * 
	 * @return String
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getDescription();
	
	/**
	 * Unlike setLabel, this declares no MetadataException.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setDescription(String value);

	/**
	 * Returns the Intra-Model part of the Full ID.
	 * 
	 * @return String
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getID();
	
	/**
	 * Ideally globally unique.
	 * 
	 * @param newID
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setID(String newID) throws MetadataException;

	/**
	 * This information mostly <i>written</i> not read! 
	 * (Must be persisted & read!)
	 * @return ModelVersion
	 */
	@SASScope("ALL")
	@SubjectToChange
	public ModelVersion getLastPersistedModelVersion();

	/**
	 * An opportunity to compute a ModelVersion, which can be used to "veto" persistence.
	 * 
	 * @return Earliest ModelVersion to which this Model can be persisted.
	 * @throws MetadataException
	 */
	@SASScope("ALL")
	@SubjectToChange
	public ModelVersion computeModelVersion() throws MetadataException;
	
	/**
	 * This releases the model's contents. hasBeenDispose reports whether it has been called.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void dispose();

	/**
	 * Callers can test this before touching a model that may already have been disposed.
	 */
	public boolean hasBeenDispose();
}
