/*
 * Validation outcome; a non-null error string carries the failure message.
 */
package io.torranix.minecraft

data class ParameterValidationResult(val error: String? = null)
