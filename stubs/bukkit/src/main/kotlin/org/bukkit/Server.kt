// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler

class Server {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val consoleSender = ConsoleCommandSender()
    val players = ConcurrentHashMap<UUID, Player>()
    /** The plug-in that owns each command its plugin.yml names. */
    val commands = HashMap<String, JavaPlugin>()

    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.trim().split(" ")
        val plugin = commands[words[0].lowercase()]
        if (plugin == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.")
            return false
        }
        plugin.onCommand(sender, Command(words[0]), words[0], words.drop(1).toTypedArray())
        return true
    }

    /** The player leaves: the quit event sees them still online, then they are gone. */
    fun removePlayer(player: Player) {
        pluginManager.callEvent(PlayerQuitEvent(player))
        players.remove(player.uniqueId)
        println("${player.name} left the game")
    }
}
