/**
 * Marks the package with a CodeSet annotation naming its code set.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.codepolicy.CodeSet;
