/**
 * Applies the CodeSet annotation with value sas.platform to this package.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.codepolicy.CodeSet;
