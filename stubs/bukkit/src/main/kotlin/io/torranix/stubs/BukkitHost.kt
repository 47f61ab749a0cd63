// Stand-in for a Bukkit game server, which cannot be had here: it loads the plug-in jar, runs its scheduler at
// 20 ticks a second on the main thread, fires the player events and reads console lines.
package io.torranix.stubs

import java.io.File
import java.net.URLClassLoader
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.inventory.ItemMeta
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

/** Loads the plug-in from [jar]; its data folder is plugins/<name> under [folder]. */
class BukkitHost(jar: File, folder: File) {
    val server = Server()
    val plugin: JavaPlugin
    @Volatile private var running = true

    init {
        Bukkit.server = server
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), javaClass.classLoader)
        val yml: Map<String, Any> = loader.findResource("plugin.yml").openStream().use { Yaml().load(it) }
        val commands = (yml["commands"] as? Map<*, *>)?.keys?.map { it.toString() }?.toSet() ?: setOf()
        val description = PluginDescriptionFile(yml["name"].toString(), yml["version"].toString(), yml["main"].toString(), commands)
        plugin = loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(server, description, File(folder, "plugins/${description.name}"))
        commands.forEach { server.commands[it] = plugin }
    }

    /** The main thread: enables the plug-in, then ticks until stop. */
    fun run() {
        plugin.onEnable()
        while (running) {
            server.scheduler.mainThreadHeartbeat()
            Thread.sleep(50)
        }
    }

    /** Takes one console line, on the main thread once the plug-in is enabled; a login's pre-login runs off it. */
    fun console(line: String) {
        server.scheduler.scheduleSyncDelayedTask(plugin, { onMainThread(line.trim().split(" "), line) }, 0)
    }

    private fun join(name: String) {
        val event = AsyncPlayerPreLoginEvent(name, UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()))
        server.pluginManager.callEvent(event)
        if (event.loginResult != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            println("[refused $name] ${event.kickMessage}")
            return
        }
        server.scheduler.scheduleSyncDelayedTask(plugin, {
            val player = Player(name, event.uniqueId)
            server.players[player.uniqueId] = player
            println("$name joined the game")
            server.pluginManager.callEvent(PlayerJoinEvent(player))
        }, 0)
    }

    private fun onMainThread(words: List<String>, line: String) {
        if (words[0] == "join" && words.size == 2) {
            thread { join(words[1]) }
            return
        }
        if (words[0] == "stop") {
            plugin.onDisable()
            running = false
            return
        }
        if (words[0] !in setOf("quit", "give", "as")) {
            server.dispatchCommand(server.consoleSender, line)
            return
        }
        val player = words.getOrNull(1)?.let(Bukkit::getPlayerExact) ?: return println("No player ${words.getOrNull(1)} is online.")
        when (words[0]) {
            "quit" -> server.removePlayer(player)
            "give" -> {
                val contents = player.inventory.contents
                val meta = words.drop(4).joinToString(" ").ifEmpty { null }?.let { ItemMeta(it, null) }
                contents[contents.indexOfFirst { it == null }] = ItemStack(Material(words[2]), words[3].toInt(), meta)
            }
            "as" -> server.dispatchCommand(player, line.substringAfter("/"))
        }
    }
}

/** Arguments: the plug-in jar and the server folder. */
fun main(args: Array<String>) {
    val host = BukkitHost(File(args[0]), File(args[1]))
    thread(isDaemon = true) { generateSequence(::readLine).forEach(host::console) }
    host.run()
    exitProcess(0)
}
