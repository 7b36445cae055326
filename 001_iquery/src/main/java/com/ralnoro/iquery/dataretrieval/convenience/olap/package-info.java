/**
 * Applies package-wide code policy annotations: the sas.platform code set, scope ALL, and
 * subject-to-change.
 */
@CodeSet("sas.platform")
@SASScope("ALL")
@SubjectToChange
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.codepolicy.CodeSet;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
