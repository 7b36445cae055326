/*
 * Holds the ordered list of DataSource objects for a required-data-sources rule in a business
 * model and moves it in and out of stored form. The list is read from a version-1 DOM element or
 * from the related-object holder, written back under "DataSources", and replaced through
 * setDataSources. setDataSources and replaceResource call changeableCheck before changing
 * anything, and only setDataSources fires EVENT_REQUIRED_DATA_SOURCES_CHANGED. replaceResource and
 * replaceDirectReferences swap individual entries without changing the list's length.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RequiredDataSourcesImpl extends AbstractBusinessModelObject implements RequiredDataSources
{
    List _dataSources;

    public static final String
    EVENT_REQUIRED_DATA_SOURCES_CHANGED = "The Required Data Sources rule's list of data sources changed.";

    public RequiredDataSourcesImpl(AbstractBusinessModel businessModel)
    {
        super(businessModel);
        _dataSources = ListUtils.newList();
    }


    public RequiredDataSourcesImpl()
    {
        super();
        _dataSources = ListUtils.newList();
    }



    protected String
    getDefaultIDPrefix() {
        return "RDS_";
    }

    public Object
    clone()
    throws CloneNotSupportedException {
        RequiredDataSourcesImpl clone = (RequiredDataSourcesImpl)super.clone();
        clone._dataSources = ListUtils.newList(_dataSources);
        return clone;
    }	

    public List
    getDataSources()
    throws MetadataException {
        return ListUtils.newList(_dataSources);
    }

    static private final Class[]
    VALID_DATASOURCE_TYPES = new Class[] {DataSource.class};

    public void
    setDataSources(List dataSources)
    throws MetadataException {
        // Checked first so an unchangeable object rejects the call before any state changes; the
        // field is assigned only after the type check, and the change event fires only once the
        // new list is in place.
        changeableCheck();

        List _values = getDefensiveCopy(dataSources);
        ensureProperArgumentTypes(_values,VALID_DATASOURCE_TYPES);
        _dataSources = _values;
        fireChangeEvent(EVENT_REQUIRED_DATA_SOURCES_CHANGED);
    }		

    protected String
    getDefinitionElementName() {
        return "RequiredDataSources";
    }

    protected void
    writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException
    {
        super.writeDefinition(thisElement,writingContext);

        writeRelatedObjects(_dataSources,thisElement,writingContext,"DataSources");
    }	

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);

        // A missing DataSources list gives an empty list; a null or non-DataSource element makes
        // consumeObjects throw ClassCastException.
        _dataSources = riHolder.consumeObjects("DataSources",DataSource.class);

    }

    protected void
    readDefinitionV1(Element thisElement, ReadingContext readingContext) 
    throws MetadataException {
        super.readDefinitionV1(thisElement,readingContext);

        // Version-1 documents keep the same items under a subelement named DataSourceList rather
        // than DataSources.
        _dataSources = v1_readItemListUnderSubelement(thisElement,readingContext,"DataSourceList",VALID_DATASOURCE_TYPES);
    }

    public void
     replaceResource(BusinessModelResource oldResource,
                    BusinessModelResource newResource,
                    BusinessModel model) throws MetadataException
    {
        replaceResource(oldResource,newResource,model,true);
    }

    public void
     replaceResource(BusinessModelResource oldResource,
                    BusinessModelResource newResource,
                    BusinessModel model,
                    boolean recursive) throws MetadataException
    {
        changeableCheck();
        // Each entry is passed through Utils.replaceResource and its result written back at the
        // same index, so order and size are kept.
        for(int i=0; i<_dataSources.size(); i++) 
        {
            DataSource dataSource = (DataSource)_dataSources.get(i);	
            dataSource = (DataSource)Utils.replaceResource(dataSource, oldResource, newResource, model, recursive);
            _dataSources.set(i,dataSource);	
        }
    }

    protected void
    accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) 
    {
        // A null list adds nothing; otherwise all entries are added in list order.
        if(_dataSources != null) 
        {
            intoList.addAll(_dataSources);
        }
    }
   	
    protected void replaceDirectReferences(Object oldObject,Object newObject) {
        replaceInList(_dataSources,oldObject,newObject);
    }
}
