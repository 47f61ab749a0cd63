/*
 * Pairs an optional error message with a map of validated values.
 */
package io.torranix.minecraft

data class ValidationResult(val error: String? = null, val validated: HashMap<String, Any>)
