package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A business item: an object of a business model that users work with directly and that map
 * folders hold, such as a data item, a filter or a prompt.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessItem extends BusinessModelObject {
}
