// Stand-in for a BungeeCord proxy, which cannot be had here: a ProxyServer of its own under the API's real
// PluginManager, which loads the plug-in jar from the plugins folder. It fires the player events and reads console lines.
package io.torranix.stubs

import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.connection.PendingConnection
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.PostLoginEvent
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.api.scheduler.ScheduledTask
import net.md_5.bungee.api.scheduler.TaskScheduler

private fun unsupported(member: String = "this member"): Nothing = throw UnsupportedOperationException("$member is not in the proxy stand-in")

/** An object of an API interface that answers with [answer], given the method's name and arguments. */
private inline fun <reified T> answering(crossinline answer: (method: String, args: Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            else -> answer(method.name, args ?: arrayOf())
        }
    } as T

/** The text of a message given as a string, a component or an array of either. */
private fun text(args: Array<Any?>): String = when (val message = args.firstOrNull()) {
    is Array<*> -> message.joinToString("") { if (it is BaseComponent) it.toPlainText() else it.toString() }
    is BaseComponent -> message.toPlainText()
    else -> message.toString()
}

/** Copies [jar] into the plugins folder under [folder], then loads and enables it. */
class BungeeHost(jar: File, folder: File) : ProxyServer() {
    private val pluginsFolder = File(folder, "plugins")
    private val logger = Logger.getLogger("Proxy")
    private val players = ConcurrentHashMap<UUID, ProxiedPlayer>()
    /**
     * Only the name and messages are answered; any other CommandSender call, such as a permission
     * check, throws, while BungeeCord's console holds every permission.
     */
    private val console = answering<CommandSender> { method, args ->
        when (method) {
            "getName", "toString" -> "CONSOLE"
            "sendMessage", "sendMessages" -> println(text(args))
            else -> unsupported(method)
        }
    }
    /**
     * Only isLogCommands is answered, with false; every other ProxyConfig getter throws, unlike
     * BungeeCord, which answers them from its configuration.
     */
    private val config = answering<ProxyConfig> { method, _ -> if (method == "isLogCommands") false else unsupported(method) }
    private val scheduler = Scheduler()
    private val pluginManager: PluginManager
    val stopped = CountDownLatch(1)

    init {
        setInstance(this)
        pluginManager = PluginManager(this)
        pluginsFolder.mkdirs()
        jar.copyTo(File(pluginsFolder, jar.name), overwrite = true)
        pluginManager.detectPlugins(pluginsFolder)
        pluginManager.loadPlugins()
        pluginManager.enablePlugins()
    }

    fun console(line: String) {
        val words = line.trim().split(" ")
        when {
            words[0] == "join" && words.size == 2 -> join(words[1])
            words[0] == "stop" -> stop()
            words[0] == "quit" || words[0] == "as" -> {
                val player = getPlayer(words.getOrElse(1) { "" }) ?: return println("No player ${words.getOrNull(1)} is online.")
                if (words[0] == "quit") quit(player) else pluginManager.dispatchCommand(player, line.substringAfter("/"))
            }
            !pluginManager.dispatchCommand(console, line) -> println("Unknown command.")
        }
    }

    /** The login waits for the intents of the LoginEvent's handlers; a cancelled one is refused. */
    private fun join(name: String) {
        val id = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val connection = answering<PendingConnection> { method, _ ->
            when (method) {
                "getName", "toString" -> name
                "getUniqueId" -> id
                else -> unsupported(method)
            }
        }
        pluginManager.callEvent(LoginEvent(connection) { event, _ ->
            if (event.isCancelled) {
                println("[refused $name] ${event.cancelReasonComponents?.let { BaseComponent.toPlainText(*it) }}")
            } else {
                val player = player(name, id)
                players[id] = player
                println("$name joined the proxy")
                pluginManager.callEvent(PostLoginEvent(player, null) { _, _ -> })
            }
        })
    }

    /**
     * Players answer only name, id, messages and disconnect; other ProxiedPlayer calls, permission
     * checks among them, throw instead of working as in BungeeCord.
     */
    private fun player(name: String, id: UUID): ProxiedPlayer = answering { method, args ->
        when (method) {
            "getName", "toString" -> name
            "getUniqueId" -> id
            "sendMessage", "sendMessages" -> println("[to $name] ${text(args)}")
            "disconnect" -> {
                println("[kick $name] ${text(args)}")
                players[id]?.let(::quit)
            }
            else -> unsupported(method)
        }
    }

    private fun quit(player: ProxiedPlayer) {
        pluginManager.callEvent(PlayerDisconnectEvent(player))
        players.remove(player.uniqueId)
        println("${player.name} left the proxy")
    }

    /**
     * Only disables the plug-ins and releases main; unlike BungeeCord's stop, players are not
     * disconnected and scheduled tasks are not cancelled.
     */
    override fun stop() {
        pluginManager.plugins.forEach { it.onDisable() }
        stopped.countDown()
    }

    override fun getPlayers(): Collection<ProxiedPlayer> = players.values.toList()
    override fun getPlayer(name: String) = players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
    override fun getPlayer(uuid: UUID) = players[uuid]
    override fun getOnlineCount() = players.size
    override fun getPluginManager() = pluginManager
    override fun getPluginsFolder() = pluginsFolder
    override fun getScheduler(): TaskScheduler = scheduler
    override fun getConsole() = console
    override fun getLogger() = logger
    override fun getConfig() = config
    override fun getDisabledCommands(): Collection<String> = listOf()
    /**
     * The key comes back as is with args ignored, unlike BungeeCord, which formats the translated
     * message.
     */
    override fun getTranslation(name: String, vararg args: Any?) = name
    override fun getName() = "proxy stand-in"
    override fun getVersion() = "stand-in"
    /**
     * Broadcasts are only printed, where BungeeCord sends them to every player and the console.
     */
    override fun broadcast(message: String) = println("[broadcast] $message")
    override fun broadcast(vararg message: BaseComponent) = println("[broadcast] ${BaseComponent.toPlainText(*message)}")
    override fun broadcast(message: BaseComponent) = broadcast(*arrayOf(message))
    /**
     * From here on each member throws UnsupportedOperationException, where BungeeCord returns real
     * servers, channels, versions and handlers.
     */
    override fun getServers() = unsupported()
    override fun getServerInfo(name: String) = unsupported()
    override fun getConfigurationAdapter() = unsupported()
    override fun setConfigurationAdapter(adapter: net.md_5.bungee.api.config.ConfigurationAdapter) = unsupported()
    override fun getReconnectHandler() = unsupported()
    override fun setReconnectHandler(handler: net.md_5.bungee.api.ReconnectHandler) = unsupported()
    override fun stop(reason: String) = unsupported()
    override fun registerChannel(channel: String) = unsupported()
    override fun unregisterChannel(channel: String) = unsupported()
    override fun getChannels() = unsupported()
    override fun getGameVersion() = unsupported()
    override fun getProtocolVersion() = unsupported()
    override fun constructServerInfo(name: String, address: java.net.InetSocketAddress, motd: String, restricted: Boolean) = unsupported()
    override fun constructServerInfo(name: String, address: java.net.SocketAddress, motd: String, restricted: Boolean) = unsupported()
    override fun matchPlayer(partialName: String) = unsupported()
    override fun createTitle() = unsupported()
    override fun unsafe() = unsupported()
}

/** Runs delayed, repeating and async tasks on a thread pool, and cancels them one by one or by plug-in. */
private class Scheduler : TaskScheduler {
    private val executor = Executors.newScheduledThreadPool(4)
    private val tasks = ConcurrentHashMap<Int, Task>()
    private val ids = AtomicInteger()

    private inner class Task(private val owner: Plugin, private val task: Runnable, private val once: Boolean) : ScheduledTask, Runnable {
        private val id = ids.incrementAndGet()
        @Volatile var future: Future<*>? = null

        override fun getId() = id
        override fun getOwner() = owner
        override fun getTask() = task
        override fun cancel() {
            tasks.remove(id)
            future?.cancel(false)
        }

        override fun run() {
            try {
                task.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (once) tasks.remove(id)
        }
    }

    private fun add(owner: Plugin, runnable: Runnable, delay: Long, period: Long, unit: TimeUnit): ScheduledTask {
        val task = Task(owner, runnable, period <= 0)
        tasks[task.id] = task
        task.future = if (period > 0) executor.scheduleAtFixedRate(task, delay, period, unit) else executor.schedule(task, delay, unit)
        return task
    }

    override fun runAsync(owner: Plugin, task: Runnable) = add(owner, task, 0, 0, TimeUnit.MILLISECONDS)
    override fun schedule(owner: Plugin, task: Runnable, delay: Long, unit: TimeUnit) = add(owner, task, delay, 0, unit)
    override fun schedule(owner: Plugin, task: Runnable, delay: Long, period: Long, unit: TimeUnit) = add(owner, task, delay, period, unit)
    override fun cancel(id: Int) {
        tasks[id]?.cancel()
    }
    override fun cancel(task: ScheduledTask) = task.cancel()
    override fun cancel(owner: Plugin) = tasks.values.filter { it.owner === owner }.onEach { it.cancel() }.size
    override fun unsafe() = unsupported()
}

/** Arguments: the plug-in jar and the proxy folder. */
fun main(args: Array<String>) {
    val host = BungeeHost(File(args[0]), File(args[1]))
    thread(isDaemon = true) { generateSequence(::readLine).forEach(host::console) }
    host.stopped.await()
    exitProcess(0)
}
