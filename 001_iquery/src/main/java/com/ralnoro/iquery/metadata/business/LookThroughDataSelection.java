package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * A data selection that looks through to its parent data selection: it sees the result items of
 * the parent as its own input and refines them (more filters, fewer items).
 */
@SASScope("ALL")
@SubjectToChange
public interface LookThroughDataSelection extends DataSelection {
}
