// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.inventory.PlayerInventory

class Player(val name: String, val uniqueId: UUID) : CommandSender {
    val inventory = PlayerInventory()

    override fun sendMessage(message: String) = println("[to $name] $message")

    override fun isOp() = false

    fun kickPlayer(message: String) {
        println("[kick $name] $message")
        Bukkit.server.removePlayer(this)
    }
}
