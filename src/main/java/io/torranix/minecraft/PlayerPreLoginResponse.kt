/*
 * Pre-login decision: whether to allow, plus an optional message.
 */
package io.torranix.minecraft

@Suppress("unused")
data class PlayerPreLoginResponse(val allow: Boolean, val message: String? = null)
