/*
 * A data class that holds one message string and compares by value.
 */
package io.torranix.minecraft

data class CommandResponse(val message: String)
