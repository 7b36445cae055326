/**
 * Assigns this package to the code set named in the annotation.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.codepolicy.CodeSet;
