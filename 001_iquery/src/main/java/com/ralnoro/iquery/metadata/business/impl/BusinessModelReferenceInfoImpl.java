package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.services.information.metadata.PathUrl;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BusinessModelReferenceInfoImpl extends AbstractModelReference implements BusinessModelReferenceInfo {

   public BusinessModelReferenceInfoImpl(BusinessModel busModel, String ID, String loc, String locType) {
      super((AbstractModel)busModel, ID);
      this.location = loc;
      this.locationType = locType;
   }

   /**
    * With this constructor, location starts null and locationType keeps its "unknown" initial
    * value until readDefinitionV1 fills them in.
    */
   public BusinessModelReferenceInfoImpl() {}

   protected BusinessModelReferenceInfoImpl(AbstractModel model, String ID) {
      super(model, ID);
   }
   
   @Override
   public boolean equals(Object obj){
     boolean same=false;
     if (obj instanceof BusinessModelReferenceInfoImpl){
       BusinessModelReferenceInfoImpl that=(BusinessModelReferenceInfoImpl)obj;
       same =super.equals(that)&&
             same(this.getAbsolutePathPersistentLocation(),that.getAbsolutePathPersistentLocation())&&
             same(this.locationType, that.locationType);
     }
     return same;
   }
   
   /**
    * A constant hash keeps hashCode consistent with equals, which compares normalised locations
    * that a hash built from the raw fields would not reflect; any two equal references therefore
    * hash alike.
    */
   @Override
   public int hashCode(){
     return 1;
   }

   public String getPersistentLocation() {
      return this.location;
   }

   String getAbsolutePathPersistentLocation() {
      String out = this.location;
      if(this.location != null && this.location.startsWith("SBIP://")) {
         PathUrl path = new PathUrl(this.location);
         out = path.getAbsolutePath();
      }

      return out;
   }

   public String getPersistentLocationType() {
      return this.locationType;
   }

   public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      throw new UnsupportedOperationException();
   }

   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
      throw new UnsupportedOperationException();
   }

   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
      throw new UnsupportedOperationException();
   }

   /**
    * The base class reads its part of the element first. Then location and locationType are
    * overwritten with whatever the element holds.
    */
   public void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
      super.readDefinitionV1(thisElement, readingContext);
      this.location = getAttr(thisElement, "location");
      this.locationType = getAttr(thisElement, "locationType");
   }

   /**
    * The cast throws ClassCastException if the referenced container is not a BusinessModel.
    */
   public BusinessModel getBusinessModel() {
      return (BusinessModel)this.getReferencedContainer();
   }

   public String getID() {
      return this.getReferencedContainerIdentity();
   }

   protected String getDefinitionElementName() {
      throw new UnsupportedOperationException();
   }

   protected void replaceDirectReferences(Object oldObject, Object newObject) {}

   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {}

   protected String getReferencedContainerIdentityAttributeName() {
      return "bmid";
   }

   private String location;
   private String locationType = "unknown";
}
