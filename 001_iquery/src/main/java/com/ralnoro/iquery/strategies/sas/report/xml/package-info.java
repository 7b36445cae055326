/**
 * Marks the package with a CodeSet annotation carrying the value "sas.platform".
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.codepolicy.CodeSet;
