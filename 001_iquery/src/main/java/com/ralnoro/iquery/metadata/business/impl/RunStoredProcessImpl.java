/*
 * Business-model rule that refers to a single StoredProcess resource. The reference is set with
 * setStoredProcess, read from a version-1 DOM subelement or from the related-object holder, and
 * written back under "StoredProcess". An unset reference is reported as a reason the item is
 * unusable. replaceResource swaps the reference only when it is the exact resource being replaced.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RunStoredProcessImpl extends AbstractBusinessModelObject implements RunStoredProcess {

    private StoredProcess storedProcessRes;


    RunStoredProcessImpl(AbstractBusinessModel model) 
    throws MetadataException {
        super(model);
    }

    public RunStoredProcessImpl() {
        super();
    }

    public StoredProcess getStoredProcess() {
        return this.storedProcessRes;
    }


    public void setStoredProcess(StoredProcess spResource) throws MetadataException {	
        changeableCheck();
        // A JFS-backed resource must have its path ensured before it is stored; any other value,
        // null included, is stored as given.
        if (spResource instanceof JFSResourceImpl) {
            JFSResourceImpl jfsRes = (JFSResourceImpl)spResource;
            jfsRes.ensureHasPath();
        }
        this.storedProcessRes = spResource;
    }

    protected String getDefaultIDPrefix() {
        return "RSP_";
    }


    protected String getDefinitionElementName() {
        return "RunStoredProcess";	
    }


    public void replaceResource(BusinessModelResource oldResource,
                            BusinessModelResource newResource,
                            BusinessModel model) throws MetadataException
    {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource,
                            BusinessModelResource newResource,
                            BusinessModel model, boolean recursive) throws MetadataException
    {
        changeableCheck();	
        // Acts only when the current reference is the very object being replaced and the
        // replacement is also a StoredProcess; otherwise the reference stays as it is.
        if (oldResource == storedProcessRes && newResource instanceof StoredProcess) {
            this.storedProcessRes = (StoredProcess)Utils.replaceResource(this.storedProcessRes,oldResource,newResource, model, recursive);
        }
    }




    protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException {
        super.writeDefinition(thisElement,writingContext);
        writeRelatedObject(storedProcessRes,thisElement,writingContext,"StoredProcess");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);

        // consumeObject gives null when no StoredProcess list was read, which leaves the field
        // unset and makes accumulateReasonsItemItselfIsUnusable report it.
        storedProcessRes = (StoredProcess)riHolder.consumeObject("StoredProcess");
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) 
    throws MetadataException {
        super.readDefinitionV1(thisElement,readingContext);

        // VALID_TYPES is declared below, but as a static final field it is set when the class
        // initializes, before any instance method runs.
        storedProcessRes = (StoredProcess)v1_readItemUnderSubelement(thisElement,readingContext,"StoredProcessResource",VALID_TYPES);
    }

    private static final Class[]
    VALID_TYPES = new Class[] {StoredProcess.class};


    protected void accumulateReasonsItemItselfIsUnusable(List reasons) 
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if(storedProcessRes == null) 
        {
            // Adds one reason, keyed by a message resource and carrying this item's identity
            // string, whenever no stored process is set.
            reasons.add(new Reason(this,2,4,"RunStoredProcess.StoredProcessResourceNotSet.txt",new String[]{getIdentityString()}));
        }

    }
	
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) 
    {
        intoList.add(storedProcessRes);
    }
	
    protected void replaceDirectReferences(Object oldObject,Object newObject) {
        storedProcessRes=(StoredProcess)replace(storedProcessRes,oldObject,newObject);
    }
}
