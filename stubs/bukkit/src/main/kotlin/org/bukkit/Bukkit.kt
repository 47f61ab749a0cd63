// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit

import java.util.UUID
import org.bukkit.entity.Player

object Bukkit {
    lateinit var server: Server

    fun getPlayerExact(name: String): Player? = server.players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun getPlayer(id: UUID): Player? = server.players[id]

    fun getOnlinePlayers(): Collection<Player> = server.players.values.toList()

    fun broadcastMessage(message: String): Int {
        println("[broadcast] $message")
        return server.players.size
    }
}
