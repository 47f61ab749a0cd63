/*
 * Describes one typed, keyed input, optionally required, with an optional validation callback.
 */
package io.torranix.minecraft

class Parameter<T>(val type: Class<T>, val key: String, val required: Boolean = true, val validation: ((Any) -> ParameterValidationResult)? = null)
