package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class represents a change history item, which is one specific change
 * event for a business item. It contains a timestamp and an optional description. 
 */
@SASScope("ALL")
@SubjectToChange
public class ChangeHistoryItem extends AbstractModelItem
{
   /**
    * Null until it is set by the one- or two-argument constructor or read from stored metadata.
    * getTimestamp returns it as is.
    */
   private Date _timestamp;
   /**
    * Starts as "" so the getters return an empty string rather than null when nothing has been
    * set. The setters store whatever they are given, including null.
    */
   private String _userName = "";
   private String _description = "";
   
   /** 
    * Creates a new change history item.
    */
   @SASScope
   public ChangeHistoryItem()
   {
   }
   
   /** 
    * Creates a new change history item with the specified timestamp information.
    * @param timestamp the timestamp for the change
    */
   
   @SASScope
   public ChangeHistoryItem( Date timestamp )
   {
      _timestamp = timestamp;
   }
   
   /** 
    * Creates a new change history item with the specified timestamp information.
    * @param timestamp the timestamp for the change
    * @param timezoneID the tiem zone ID for teh timestamp. 
    */   
   @SASScope
   public ChangeHistoryItem( Date timestamp, String timezoneID )
   {
      // Only the timestamp is stored. The time zone argument is not kept, so getTimeZone returns
      // null and getTimeZoneID returns "" for every instance.
      _timestamp = timestamp;
   }
   
   /**
    * Returns the timestamp for this change. If no timestamp has been specified, null is returned. 
    * @return timestamp 
    */
   @SASScope("ALL")
   @SubjectToChange
   public Date getTimestamp()
   {
      return _timestamp;
   }
   
   /**
    * Returns the time zone as a TimeZone. Returns null if none could be determined.
    * @return timeZone
    */
   @SASScope
   public TimeZone getTimeZone()
   {
      return null;
   }
   
   /**
    * Returns the time zone ID. If not set, empty string "" is returned. 
    * @return timeZoneId
    */
   @SASScope
   public String getTimeZoneID()
   {
      return "";
   }
   
   /**
    * Returns the name of the user who performed the change.
    * @return name of the user who performed the change. 
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getUserName()
   {
      return _userName;
   }
   
   /**
    * Sets the name of the user who performed the change. 
    * @param userName the name of the user who performed the change.
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setUserName( String userName )
   {
      _userName = userName;
   }
   
   /**
    * Returns the description of this change. If not set, empty string "" is returned. 
    * @return the change description
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getDescription()
   {
      return _description;
   }
   
   /**
    * Sets the description of this change. 
    * @param description
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setDescription( String description )
   {
      _description = description;
   }
   
   /**
    * @inheritDoc
    */
   @Override
   @SASScope
   protected void writeDefinition( Element thisElement, WritingContext writingContext ) throws MetadataException
   {
      super.writeDefinition( thisElement, writingContext );
      // The timestamp attribute is written only when a timestamp exists. On read,
      // consumeTimestampAttr defaults to null, so an item with no timestamp comes back with no
      // timestamp.
      if (_timestamp!=null)
      {
         // Written at millisecond precision, so sub-millisecond detail is not kept through a write
         // and read.
         String xmlTimestamp = writingContext.getXMLTimestampToMillisecond( _timestamp );
         setAttr( thisElement, "timestamp", xmlTimestamp );
      }
      // The attribute names "user" and "desc" must match the ones consumed in consumeAttributes,
      // or the values are lost when the item is read back.
      setAttrWithEmptyDefault( thisElement, "user", _userName );
      setAttrWithEmptyDefault( thisElement, "desc", _description );
   }
   
   /**
    * @inheritDoc
    */
   @Override
   @SASScope
   protected String getDefinitionElementName()
   {
      return "Change";
   }
   
   /**
    * @inheritDoc
    */
   @Override
   @SASScope
   public void consumeAttributes( AttributesProvider attrsProvider ) throws SAXException
   {
      // The superclass consumes its attributes first, in the same order that writeDefinition
      // writes them.
      super.consumeAttributes( attrsProvider );
      _timestamp = attrsProvider.consumeTimestampAttr( "timestamp", null );
      _userName = attrsProvider.consumeAttrEmptyDefault( "user" );
      _description = attrsProvider.consumeAttrEmptyDefault( "desc" );
   }
   
   /**
    * @inheritDoc
    */   
   @Override
   @SASScope
   protected void readDefinitionV1( Element thisElement, ReadingContext readingContext ) throws MetadataException
   {
      _timestamp = getTimestampAttrV1( thisElement, "timestamp" );
      // In the V1 format the user name is read from the "label" attribute, not from "user" as in
      // the current format.
      _userName = getAttr( thisElement, "label" );
      _description = getAttr( thisElement, "desc" );
   }
   
   /**
    * @inheritDoc
    */   
   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
   {
      // do nothing
   }

   /**
    * @inheritDoc
    */
   @Override
   @SASScope
   protected void replaceDirectReferences( Object oldObject, Object newObject )
   {
      // do nothing
   }
   
   /**
    * @inheritDoc
    */
   @Override
   @SASScope
   protected boolean isReferrableToWithinModel()
   {
      // Because this item is not referrable, the empty accumulate and replace overrides above have
      // no references to track.
      return false; // we do not have an ID, and are not referrable
   }

}
