/*
 * Tracks the related-object lists read for one AbstractBase object and lets that object's reader
 * consume each list by relationship name, each at most once. Lists are added at construction,
 * through reinitialize or later, into two parallel arrays of lists and names. Consuming a list
 * nulls its name slot and lowers a remaining counter, so hasRelatedObjectsToBeConsumed and
 * getFirstUnconsumedRelationshipName can reveal lists nobody claimed. Names are compared by
 * identity alone when the parser interns strings, and also with equals otherwise. reinitialize
 * lets one holder serve another object without reallocating its arrays.
 */
package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public final class RelatedObjectListsHolder 
{
   private ReadingContextV2 _readingContext;
   private AbstractBase _object;
   
   /**
    * Starting capacity of both parallel arrays; when they are full, add grows them by
    * ROL_COUNT_INCREMENT, so capacity goes 5, 7, 9 and so on.
    */
   private static final int INITIAL_RELATIONSHIP_COUNT = 5;
   private static final int ROL_COUNT_INCREMENT = 2;
   
   /**
    * Slot i holds the name of list i until that list is consumed, then null, which is how lookups
    * skip consumed lists.
    */
   private String[] _relationshipNames = new String[INITIAL_RELATIONSHIP_COUNT];
   private RelatedObjectList[] _relatedObjectLists = new RelatedObjectList[INITIAL_RELATIONSHIP_COUNT];
   /**
    * Slots at or beyond this index are never scanned, and may still hold references from before a
    * reinitialize.
    */
   private int _relationshipsCount;
   private int _relationshipsCountRemainingToBeConsumed;
   private boolean _parserIsInterningStrings;
   
   RelatedObjectListsHolder(AbstractBase object ,ReadingContextV2 readingContext,boolean parserIsInterningStrings,RelatedObjectList[] rolsToStartWith) throws SAXException 
   {			
      _readingContext = readingContext;
      _parserIsInterningStrings = parserIsInterningStrings;
      reinitialize(object,rolsToStartWith);	
   }
   
   /**
    * Resets both counts and re-adds the given lists in order; the arrays keep their capacity and
    * are not cleared. A null array leaves the holder empty.
    */
   public void reinitialize(AbstractBase object,RelatedObjectList[] rolsToStartWith) throws SAXException 
   { 
      _object = object;
   	
      _relationshipsCount = 0;
      _relationshipsCountRemainingToBeConsumed = 0;
      if(rolsToStartWith != null) 
      {
         for(int i=0; i<rolsToStartWith.length;i++) 
         {
            add(rolsToStartWith[i]);
         }
      }
   }
   
   /**
    *  Returns the reading context object for this impending child object to access 
    *  common tools provided by the provided reading context.
    *
    *  @return ReadingContext
    */
   public ReadingContextV2 getReadingContext() 
   {	
      return _readingContext;
   }
   
   /**
    * A convenience method equivalent to getReadingContext().getModelBeingRead().
    * @return the AbstractModel being read.
    */
   public AbstractModel getModel() 
   {	
      return _readingContext.getModelBeingRead();
   }	
   
   /**
    * Stores the list and its name in the next slot and counts it as unconsumed. Example: with 5 of
    * 5 slots in use, a sixth add copies both arrays into new ones of length 7 and stores at index
    * 5. A duplicate name takes its own slot.
    */
   public void add(RelatedObjectList rol) throws SAXException 
   {	
      if( _relatedObjectLists.length == _relationshipsCount ) 
      {
      	
         int oldSize = _relatedObjectLists.length;
         int newSize = oldSize + ROL_COUNT_INCREMENT;
         RelatedObjectList[] newRol = new RelatedObjectList[newSize];
         System.arraycopy(_relatedObjectLists,0,newRol,0,oldSize);
         _relatedObjectLists = newRol;
   
         String[] newRelationshipNames  = new String[newSize];
         System.arraycopy(_relationshipNames,0,newRelationshipNames,0,oldSize);
         _relationshipNames = newRelationshipNames;
      }
      _relatedObjectLists[_relationshipsCount] = rol;
      String relationshipName = rol.getRelationshipName();
      _relationshipNames[_relationshipsCount] = relationshipName;
      _relationshipsCount++;
      _relationshipsCountRemainingToBeConsumed++;
   }
   
   public boolean hasRelatedObjectsToBeConsumed() 
   {	
      return( _relationshipsCountRemainingToBeConsumed > 0 );
   }
      
   public boolean isForModelBeingRead() 
   {	
      // Identity comparison, true only when the holder was set up for the exact model object the
      // reading context reports as being read.
      return( _object == getModel() );
   }
   
   public AbstractBase getObject() 
   {	
      return _object;
   }	
   
   public int getRelationshipsCount() 
   {	
      return _relationshipsCount;
   }
   
   /**
    * Returns the live internal array; its length can exceed getRelationshipsCount, and consuming a
    * list does not remove it from this array.
    */
   public RelatedObjectList[] trustedGetROLsStorage() {
      return _relatedObjectLists;		

   }
   
   public List consumeObjects(String relationshipName) 
   {	
      return consumeObjects(relationshipName,null);
   }
   
   /**
    * Returns the named list's objects and marks it consumed, or a new empty list when no
    * unconsumed list has that name. With allowedType given, a null or wrongly typed element fails
    * here with ClassCastException.
    */
   public List consumeObjects(String relationshipName,Class allowedType) 
   {
      List out = null;
      		
      int index = getIndexOfRelatedObjectList(relationshipName);
      
      if(index == -1) 
      {
         out = new ArrayList(0);
      } 
      else 
      {
      		
         out  = _relatedObjectLists[index].getObjects();
      		
         _relationshipNames[index]  = null;
         _relationshipsCountRemainingToBeConsumed--;
   		
         // We have to peek at the actual type of each object in the list before the caller casts the list or an item in it.
         // We both iterate through the list here to do this check, and also the caller 
         //  will iterate if the caller's cast succeeds.
         if(allowedType != null) 
         {
            typeCheckNoNulls(out,allowedType);   
         }
      }
      
      return out;
   }
   
   /**
    * Each element must be an ObjectProvider, or the cast throws ClassCastException; it is
    * overwritten in the returned list by the object it provides, and the optional type check then
    * runs on those unwrapped objects.
    */
   public List consumeForeignObjects(String relationshipName,Class allowedType) throws SAXException 
   {
      List out = null;
      		
      int index = getIndexOfRelatedObjectList(relationshipName);
      
      if(index == -1) 
      {
         out = new ArrayList(0);
      } 
      else 
      {
      		
         out  = _relatedObjectLists[index].getObjects();
      		
         _relationshipNames[index]  = null;
         _relationshipsCountRemainingToBeConsumed--;
         
         int size = out.size();
         for(int i=0;i<size; i++) 
         {
            ObjectProvider wrapper = (ObjectProvider) out.get(i);
            Object foreignObject = wrapper.getObject();
            out.set(i,foreignObject);
         }
      		
         if(allowedType != null) 
         {
            typeCheckNoNulls(out, allowedType);
         }
      }
      
      return out;
   }
   
   /**
    * Throws at the first null or non-instance element, naming its type in the message; a null list
    * passes.
    */
   private static void typeCheckNoNulls(List list, Class type) 
   {
      if(list != null) 
      {
         int size = list.size();
         for(int i=0; i<size; i++) 
         {
            Object obj = list.get(i);
            if(obj == null) 
            {
               throw new ClassCastException("Null value not allowed in list of "+type.getName()+" objects");
            }
            if(!type.isInstance(obj)) 
            {
               throw new ClassCastException("An object of type "+obj.getClass().getName()+" is not of the required type "+type.getName());
            }
         }
      }
   }
   
   public AbstractBase consumeObject(String relationshipName) throws SAXException 
   {
      return consumeObject(relationshipName,null);	
   }
     
   /**
    * Takes the single object of the named list and marks the list consumed; when no unconsumed
    * list has that name, defaultObject is returned.
    */
   public AbstractBase consumeObject(String relationshipName, AbstractBase defaultObject) throws SAXException 
   {
      AbstractBase out = defaultObject;
   		
      int index = getIndexOfRelatedObjectList(relationshipName);
      if(index != -1) 
      {
         out = _relatedObjectLists[index].getObject();
      		
         _relationshipNames[index]  = null;
         _relationshipsCountRemainingToBeConsumed--;
   		
      }
      
      return out;
   }
   
   /**
    * Same lookup and consumption as consumeObject, giving the list's foreign object, or null when
    * the name is absent.
    */
   public Object consumeForeignObject(String relationshipName) throws SAXException 
   {
      Object out = null;
   		
      int index = getIndexOfRelatedObjectList(relationshipName);
      if(index != -1) 
      {
         out = _relatedObjectLists[index].getForeignObject();
   		
         _relationshipNames[index]  = null;
         _relationshipsCountRemainingToBeConsumed--;
   		
      }
      
      return out;
   }
   
   /**
    * Returns the first unconsumed slot with the name, or -1. With interning on only identity
    * matches, which holds for string literals because Java interns them. Since consumed slots are
    * null, a name added twice is found at its second slot once the first is consumed.
    */
   private int getIndexOfRelatedObjectList(String relationshipName) 
   {
      int out = -1;	// -1 means not found.
      
      if( _relationshipsCountRemainingToBeConsumed > 0 ) 
      {	
         for(int i = 0; i<_relationshipsCount; i++) 
         {
            String slotName = _relationshipNames[i];
            if(slotName == relationshipName || ((slotName != null) && !  _parserIsInterningStrings && slotName.equals(relationshipName))) 
            {
               out = i;
               break;
            }
         }
      }
      
      return out;
   }

   /**
    * Scans in insertion order, so the result is the earliest added list still unclaimed.
    */
   public String getFirstUnconsumedRelationshipName() 
   {
      // returns the first relationship name that has not been consumed yet, or null.
      String out = null; 
      if(_relationshipsCountRemainingToBeConsumed > 0) 
      {
         for(int i=0; i < _relationshipsCount; i++) 
         {
            if(_relationshipNames[i] != null) 
            {
               out   = _relationshipNames[i];
               break;
            }
         }
      }
      
      return out;
   			
   }
}
