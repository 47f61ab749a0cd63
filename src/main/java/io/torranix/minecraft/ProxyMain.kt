/*
 * Connects a BungeeCord proxy to the platform-neutral Main, in both directions. On enable it makes
 * sure the data folder and config.yml exist, loads the configuration, hands itself to Main, and
 * only then registers itself as an event listener and registers two commands. Proxy events and
 * commands are forwarded to Main with player UUID strings, and any text Main returns is split into
 * lines and sent as chat components. In the other direction, the MainPlugin methods let Main look
 * up players, send messages, dispatch commands, schedule tasks and persist the server token. The
 * shared configuration field must be loaded before Main.onEnable runs, and token updates are
 * written back to disk at once.
 */
package io.torranix.minecraft

import io.torranix.minecraft.modules.Module
import io.torranix.minecraft.modules.PlayerDetails

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.PostLoginEvent
import net.md_5.bungee.api.plugin.Command
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.config.Configuration
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration
import net.md_5.bungee.event.EventHandler
import net.md_5.bungee.event.EventPriority

class ProxyMain : Plugin(), MainPlugin, Listener {

    companion object {

        fun player(identifier: String): ProxiedPlayer? {
            // Looks the identifier up as a player name first, then as a UUID. For "Steve" with no
            // such online name, UUID.fromString throws IllegalArgumentException and the result is
            // null instead of an exception.
            return ProxyServer.getInstance().getPlayer(identifier) ?: try {
                ProxyServer.getInstance().getPlayer(UUID.fromString(identifier))
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        fun prepareTextComponent(string: String) : Array<BaseComponent> {
            // Parses legacy formatting codes in the string into chat components.
            return TextComponent.fromLegacyText(string)
        }

    }

    lateinit var configuration: Configuration

    override fun onEnable() {
        super.onEnable()

        if (!dataFolder.exists()) {
            dataFolder.mkdir()
        }

        val configFile = File(dataFolder, "config.yml")

        if (!configFile.exists()) {
            try {
                // Copies the bundled default only when no config.yml exists, so an edited file is
                // never overwritten.
                getResourceAsStream("config.yml").use { input -> Files.copy(input, configFile.toPath()) }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        // Must run before Main.onEnable, since reading the lateinit field earlier throws
        // UninitializedPropertyAccessException.
        configuration = ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(File(dataFolder, "config.yml"))

        Main.onEnable(this)

        proxy.pluginManager.registerListener(this, this)
        proxy.pluginManager.registerCommand(this, object : Command("torranix") {
            override fun execute(sender: CommandSender, args: Array<String>) {
                // Only the console gets past this check; players and any other sender get the
                // refusal.
                if (sender is ProxiedPlayer || sender != proxy.console) {
                    val components = prepareTextComponent("[Torranix] You do not have access to this command.")
                    sender.sendMessage(*components)
                } else {
                    val torranixResponse = Main.onConsoleCommand("torranix", args.asList())
                    if (torranixResponse != null) {
                        // Each line of Main's reply is prefixed and sent separately, so "a\nb"
                        // arrives as two chat lines.
                        torranixResponse.message.split("\n").forEach {
                            val components = prepareTextComponent("[Torranix] $it")
                            sender.sendMessage(*components)
                        }
                    }
                }
            }
        })
        proxy.pluginManager.registerCommand(this, object : Command("vactarlink") {
            override fun execute(sender: CommandSender, args: Array<String>) {
                if (sender is ProxiedPlayer) {
                    // The player's UUID string is passed as the identifier, which player()
                    // resolves through its UUID fallback.
                    val torranixResponse = Main.onPlayerCommand(sender.uniqueId.toString(), "vactarlink", args.asList())
                    if (torranixResponse != null) {
                        torranixResponse.message.split("\n").forEach {
                            val components = prepareTextComponent("[Torranix] $it")
                            sender.sendMessage(*components)
                        }
                    }
                } else {
                    val components = prepareTextComponent("[Torranix] Only players can use this command.")
                    sender.sendMessage(*components)
                }
            }
        })
    }

    override fun onDisable() {
        super.onDisable()
        Main.onDisable()
        // Cancels every task this plugin scheduled, including repeating ones from
        // scheduleRepeatingTask.
        proxy.scheduler.cancel(this)
    }

    override fun getPluginDirectoryPath() = dataFolder.path

    override fun getSupportedModules(): List<Module> {
        return listOf(PlayerDetails())
    }

    override fun getServerToken(): String? {
        // A missing or non-string value yields null.
        return configuration["serverToken"] as? String
    }

    override fun getVersion() = description.version

    override fun updateServerToken(token: String) {
        configuration["serverToken"] = token
        // Saved straight away, so the new token survives a restart.
        ConfigurationProvider.getProvider(YamlConfiguration::class.java).save(configuration, File(dataFolder, "config.yml"))
    }

    override fun scheduleDelayedTask(runnable: Runnable, delayInSeconds: Int) {
        proxy.scheduler.schedule(this, runnable, delayInSeconds.toLong(), TimeUnit.SECONDS)
    }

    override fun scheduleRepeatingTask(runnable: Runnable, intervalInSeconds: Int) {
        // The interval is also used as the initial delay: with 30, runs happen at 30s, 60s, 90s
        // and so on.
        proxy.scheduler.schedule(this, runnable, intervalInSeconds.toLong(), intervalInSeconds.toLong(), TimeUnit.SECONDS)
    }

    override fun getOnlinePlayers(): List<OnlinePlayer> {
        // Identifiers are UUID strings, which player() accepts.
        return proxy.players.map { OnlinePlayer(it.uniqueId.toString(), it.name) }
    }

    override fun getOnlinePlayer(identifier: String): OnlinePlayer? {
        return player(identifier)?.let { OnlinePlayer(it.uniqueId.toString(), it.name) }
    }

    override fun isPlayerOnline(identifier: String): Boolean {
        return player(identifier) != null
    }

    override fun disconnectPlayer(identifier: String, message: String) {
        // An unknown identifier makes this a no-op.
        player(identifier)?.disconnect(*prepareTextComponent(message))
    }

    override fun sendPlayerMessage(identifier: String, message: String) {
        player(identifier)?.sendMessage(*prepareTextComponent(message))
    }

    override fun executeConsoleCommand(command: String) {
        // Runs with console permissions.
        proxy.pluginManager.dispatchCommand(proxy.console, command)
    }

    override fun broadcastMessage(message: String) {
        proxy.broadcast(*prepareTextComponent(message))
    }

    @EventHandler
    fun onPlayerJoin(e: PostLoginEvent) {
        Main.onPlayerJoin(e.player.uniqueId.toString())
    }

    @EventHandler
    fun onPlayerQuit(e: PlayerDisconnectEvent) {
        Main.onPlayerQuit(e.player.uniqueId.toString())
    }

    /**
     * BungeeCord runs lower priorities first, so LOW sees the login before NORMAL (default)
     * handlers.
     */
    @EventHandler(priority = EventPriority.LOW)
    fun onPlayerLogin(e: LoginEvent) {
        // Holds the login open until completeIntent is called, so the async check below can decide
        // before the player connects.
        e.registerIntent(this)
        proxy.scheduler.runAsync(this) {
            // Runs off the event thread, so Main can take its time without stalling the proxy.
            val response = Main.onPlayerPreLogin(e.connection.name, e.connection.uniqueId.toString())
            if (!response.allow) {
                e.isCancelled = true
                // If Main gives no message, the kick reason is empty.
                e.setCancelReason(*prepareTextComponent(response.message ?: ""))
            }
            // Releases the intent whether the login was allowed or cancelled.
            e.completeIntent(this)
        }
    }

}
