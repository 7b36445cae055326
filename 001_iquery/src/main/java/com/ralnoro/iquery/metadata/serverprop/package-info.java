/**
 * Applies the code-set, scope and change-policy annotations to the whole package.
 */
@CodeSet("sas.platform")
@SASScope("ALL")
@SubjectToChange
package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.CodeSet;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
