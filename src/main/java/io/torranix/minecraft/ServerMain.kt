/*
 * Bukkit entry point that implements MainPlugin by mapping each call from Main onto Bukkit's
 * server, scheduler, config and player APIs, and forwards join, quit, pre-login and command events
 * back to Main. Players are found by exact name or UUID string through the companion player
 * helper. onEnable must write the default config before Main starts, and onDisable stops Main
 * before cancelling this plugin's scheduled tasks.
 */
package io.torranix.minecraft

import io.torranix.minecraft.modules.Module
import io.torranix.minecraft.modules.PlayerDetails
import io.torranix.minecraft.modules.PlayerInventories
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin

class ServerMain : JavaPlugin(), MainPlugin, Listener {

    companion object {
        /**
         * Tries an exact name match first, then parses the identifier as a UUID. UUID.fromString
         * throws IllegalArgumentException for text such as a plain name, and that becomes null, so
         * an unknown or offline player also yields null.
         */
        fun player(identifier: String): Player? {
            return Bukkit.getPlayerExact(identifier) ?: try {
                Bukkit.getPlayer(UUID.fromString(identifier))
            } catch(e: IllegalArgumentException) {
                null
            }
        }
    }

    override fun onEnable() {
        super.onEnable()
        // Writes config.yml only if it is absent, so getServerToken has a file to read once Main
        // starts.
        saveDefaultConfig()
        Main.onEnable(this)
        server.pluginManager.registerEvents(this, this)
    }

    override fun onDisable() {
        super.onDisable()
        Main.onDisable()
        server.scheduler.cancelTasks(this)
    }

    override fun getPluginDirectoryPath(): String {
        return dataFolder.path
    }

    override fun getSupportedModules(): List<Module> {
        // Builds fresh module instances on each call.
        return listOf(PlayerDetails(), PlayerInventories())
    }

    override fun getServerToken(): String? {
        return config.getString("serverToken")
    }

    override fun getVersion(): String {
        return description.version
    }

    override fun updateServerToken(token: String) {
        config.set("serverToken", token)
        // Persists the token to disk right away so it survives a restart.
        saveConfig()
    }

    override fun scheduleDelayedTask(runnable: Runnable, delayInSeconds: Int) {
        // Seconds become ticks at 20 per second, e.g. 60 s gives 1200 ticks, and a delay of 0 runs
        // on the next tick on the main thread.
        server.scheduler.scheduleSyncDelayedTask(
            this, runnable, delayInSeconds * 20L)
    }

    override fun scheduleRepeatingTask(runnable: Runnable, intervalInSeconds: Int) {
        // The first run waits one full interval, since the initial delay equals the period.
        server.scheduler.scheduleSyncRepeatingTask(
            this, runnable, intervalInSeconds * 20L, intervalInSeconds * 20L)
    }

    override fun getOnlinePlayers(): List<OnlinePlayer> {
        return Bukkit.getOnlinePlayers().map {
            OnlinePlayer(it.uniqueId.toString(), it.name)
        }
    }

    override fun getOnlinePlayer(identifier: String): OnlinePlayer? {
        val player = player(identifier) ?: return null
        return OnlinePlayer(player.uniqueId.toString(), player.name)
    }

    override fun isPlayerOnline(identifier: String): Boolean {
        return player(identifier) != null
    }

    override fun disconnectPlayer(identifier: String, message: String) {
        // The kick is scheduled on the main thread so callers on other threads can request it, and
        // the player is looked up only when the task runs.
        server.scheduler.scheduleSyncDelayedTask(this, {
            player(identifier)?.kickPlayer(message)
        }, 0)
    }

    override fun sendPlayerMessage(identifier: String, message: String) {
        player(identifier)?.sendMessage(message)
    }

    override fun executeConsoleCommand(command: String) {
        server.dispatchCommand(server.consoleSender, command)
    }

    override fun broadcastMessage(message: String) {
        Bukkit.broadcastMessage(message)
    }

    @EventHandler
    fun onPlayerJoin(e: PlayerJoinEvent) {
        Main.onPlayerJoin(e.player.uniqueId.toString())
    }

    @EventHandler
    fun onPlayerQuit(e: PlayerQuitEvent) {
        Main.onPlayerQuit(e.player.uniqueId.toString())
    }

    @EventHandler(priority = EventPriority.LOW)
    fun onPlayerPreLogin(e: AsyncPlayerPreLoginEvent) {
        // Runs on Bukkit's async pre-login thread at LOW priority; a denial with a null message
        // kicks with an empty string.
        Main.onPlayerPreLogin(e.name, e.uniqueId.toString()).apply {
            if(allow)
                e.allow()
            else
                e.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    message ?: ""
                )
        }
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Matches the alias the sender typed, not the registered command name.
        if(label == "torranix") {
            // Only the console may use /torranix. Every player gets the denial message.
            if (sender is ConsoleCommandSender && sender.isOp()) {
                // A null result from Main returns false, which lets Bukkit show the command's
                // usage.
                Main.onConsoleCommand(label, args.asList())?.apply {
                    // Multi-line replies are split so each line gets its own prefix.
                    message.split("\n").forEach {
                        sender.sendMessage("[Torranix] $it")
                    }
                    return true
                } ?: return false
            }
            else {
                sender.sendMessage("[Torranix] You do not have access to this command.")
                return true
            }
        }
        else if(label == "vactarlink") {
            if (sender is Player) {
                Main.onPlayerCommand(sender.uniqueId.toString(), label, args.asList())?.apply {
                    message.split("\n").forEach {
                        sender.sendMessage("[Torranix] $it")
                    }
                    return true
                } ?: return false
            }
            else {
                sender.sendMessage("[Torranix] Only players can use this command.")
                return true
            }
        }
        // Other labels go to JavaPlugin's default handling.
        return super.onCommand(sender, command, label, args)
    }

}
