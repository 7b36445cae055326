package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An interface that declares the copyFrom() method.
 */
@SASScope
public interface CopyFromInterface
{
   /**
    * Copies data from another object. Object being copied from must
    * be of the same or a "fully compatible" type.
    * @param o Object to copy data from
    * @throws MetadataException
    */
   public void copyFrom( Object o ) throws MetadataException;
}
