// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.event.player

import java.util.UUID
import org.bukkit.entity.Player

/** Fired off the main thread before a player joins; a handler may refuse the login. */
class AsyncPlayerPreLoginEvent(val name: String, val uniqueId: UUID) {
    enum class Result { ALLOWED, KICK_OTHER }

    var loginResult = Result.ALLOWED
    var kickMessage = ""

    fun allow() {
        loginResult = Result.ALLOWED
    }

    fun disallow(result: Result, message: String) {
        loginResult = result
        kickMessage = message
    }
}

class PlayerJoinEvent(val player: Player)

class PlayerQuitEvent(val player: Player)
