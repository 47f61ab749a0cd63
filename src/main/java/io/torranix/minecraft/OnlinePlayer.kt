/*
 * Immutable pair of a player's identifier string and display name.
 */
package io.torranix.minecraft

@Suppress("unused")
data class OnlinePlayer(val identifier: String, val name:  String)
