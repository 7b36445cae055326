/**
 * Tags this package with the sas.platform code set.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.codepolicy.CodeSet;
