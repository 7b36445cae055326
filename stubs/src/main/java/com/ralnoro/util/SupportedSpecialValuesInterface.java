// Stand-in for the prompt framework's interface of prompts that may accept special values.
package com.ralnoro.util;

/** A prompt definition that may accept special values. */
public interface SupportedSpecialValuesInterface
{
    /** The special values accepted, or null for none. */
    SupportedSpecialValues getSupportedSpecialValues();
}
