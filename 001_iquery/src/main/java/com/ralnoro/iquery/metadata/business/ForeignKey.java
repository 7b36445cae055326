package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;

/**
    @package
    Defines the behavior of a foreign key item.
*/
@SASScope
public interface ForeignKey extends Key {
    
    /**
        Set the unique key that this foreign key points to.
    
        @param key The unique key that this foreign key points to.  
        This value may be null.
    */
    public void setUniqueKey(UniqueKey key);

    /**
        Retrieve the unique key that this foreign key points to.        
        
        @return The unique key that this foreign key points to.  The value may be null.
    */
    public UniqueKey getUniqueKey();
    
    /**
        Return the List of columns that define this foreign key.
        
        @return A list of ForeignColumnPairs.
    */
    public List getColumnPairs();
    
    /**
    Returns the underlying HTS foreign key for this business foreign key.  This
    is method is public so that other packages within metadata can access the underlying
    HTS object.
    
    @return The underlying HTS foreign key object for this business foreign key.
    */    
    public com.ralnoro.iquery.metadata.physical.ForeignKey getUnderlyingKey();
}
